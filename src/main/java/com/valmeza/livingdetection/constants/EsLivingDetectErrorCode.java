package com.valmeza.livingdetection.constants;

/** Result codes; their names are the codes the script caller receives. */
public enum EsLivingDetectErrorCode {
    ELD_SUCCESS, ELD_FAILED, ELD_PARAME_ERROR, ELD_EXCEPTION
}
