package com.valmeza.livingdetection.bean;

/** Language of the detection screen's titles. */
public enum EsTitleLanguage {
    CN, JP
}
