package com.pdf.enmu;

/**
 * Which pages a split seal covers from its start page on: all of them, every other page from the
 * start page, or every other page from the one after it.
 */
public enum QfzModeEnum {
    ALLPAGE,
    ODDPAGE,
    EVENPAGE
}
