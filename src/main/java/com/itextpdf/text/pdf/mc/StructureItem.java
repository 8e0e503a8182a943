/*
 * Abstract base that holds a page reference and two check hooks.
 */
package com.itextpdf.text.pdf.mc;

public abstract class StructureItem {

    /**
     * Starts at -1; getPageref returns it as stored.
     */
    public int pageref = -1;

    /**
     * Returns 0 whatever arguments are passed, unless a subclass overrides it.
     */
    public int checkStructParent(int structParent, int currentPageref) {
        return 0;
    }

    public int checkMCID(int mcid, int currentPageref) {
        return 0;
    }

    public int getPageref() {
        return pageref;
    }
}
