/*
 * Serializable holder for a PDF, given as a path or an InputStream, together with a stamper path
 * and the list of sites, with Lombok-generated accessors.
 */
package com.zaldatec.seal.config;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class SealConfig implements Serializable {

    public static final long serialVersionUID = 1L;

    public String pdfPath;

    public InputStream pdfIn;

    public String stamperPath;

    public List<Site> siteList;


}
