package org.zaldatec.seal.sdk.pdfviewer.scroll;

import org.zaldatec.seal.sdk.pdfviewer.PDFView;

/** A marker that PDFView moves along its edge while the document scrolls. */
public interface ScrollHandle {

    /** Adds the handle to the view once a document is loaded. */
    void setupLayout(PDFView pdfView);

    /** Removes it again when the document is recycled. */
    void destroyLayout();

    /** position runs from 0 (document start) to 1 (end). */
    void setScroll(float position);

    /** pageNum is 1-based. */
    void setPageNum(int pageNum);

    void show();

    void hide();

    void hideDelayed();
}
