/*
 * Serializable placement record with an index, a page number and float x and y coordinates. The
 * Integer fields may be null, while the coordinates default to zero.
 */
package com.zaldatec.seal.config;

import java.io.Serializable;

import lombok.Data;

@Data
public class Site implements Serializable {

    public static final long serialVersionUID = 1L;

    public Integer index;
    public Integer pageNum;
    public float x;
    public float y;

}
