/*
 * Serializable carrier for a PDF template ID, data type, file path, signature-position keywords
 * and key/value text entries; Lombok's @Data generates accessors, equals, hashCode and toString.
 */
package com.zaldatec.seal.dto;

import com.pdf.keyword.Keyword;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class SourceData implements Serializable {

    @ApiModelProperty(value = "pdf模板ID")
    public String templateId;

    @ApiModelProperty(value = "数据类型")
    public String dataTypeCode;

    @ApiModelProperty(value = "数据类型描述")
    public String dataDescribe;

    @ApiModelProperty("签名位置")
    public List<Keyword> siteKeywords;

    @ApiModelProperty("文件路径")
    public String pdfPath;

    @ApiModelProperty("签名原文")
    public List<SourceText> sourceText;

    /**
     * Lombok's generated equals calls this on the other object, so only SourceData instances can
     * compare equal.
     */
    public boolean canEqual(Object o) {
        return o instanceof SourceData;
    }
}
