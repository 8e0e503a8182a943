/*
 * Serializable key/value pair; Lombok's @Data generates its accessors, equals and hashCode.
 */
package com.zaldatec.seal.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;

@Data
public class SourceText implements Serializable {

    @ApiModelProperty("键")
    public String key;

    @ApiModelProperty("值")
    public String value;

    /**
     * The generated equals calls this to reject any object that is not a SourceText.
     */
    public boolean canEqual(Object o) {
        return o instanceof SourceText;
    }
}
