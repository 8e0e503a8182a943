// Stand-in for pdfium's com.shockwave.pdfium.PdfDocument (the pdfium Android renderer ships only
// native libraries): an open document as PdfiumCore keeps it, its page sizes and open pages.
package com.shockwave.pdfium;

import java.util.HashSet;
import java.util.Set;

public class PdfDocument {
    /** Width and height of each page in points, rotation applied. */
    float[][] pageSizes;
    final Set<Integer> openedPages = new HashSet<>();
}
