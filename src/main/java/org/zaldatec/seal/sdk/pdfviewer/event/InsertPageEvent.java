/*
 * Immutable carrier of an iText Image together with its target page and placement; every value is
 * fixed at construction and only read back through getters.
 */
package org.zaldatec.seal.sdk.pdfviewer.event;

import com.itextpdf.text.Image;

/** A picture to put on a page (1-based) at a place and size in PDF points. */
public class InsertPageEvent {
    private final Image image;
    /**
     * 1-based, unlike PdfImg's 0-based imgPage, so page numbers differ by one between the two
     * types.
     */
    private final int page;
    /**
     * absoluteX and absoluteY give the picture's position; width and height give its size, in the
     * same units.
     */
    private final float absoluteX;
    private final float absoluteY;
    private final float width;
    private final float height;

    public InsertPageEvent(Image image, int page, float absoluteX, float absoluteY, float width, float height) {
        this.image = image;
        this.page = page;
        this.absoluteX = absoluteX;
        this.absoluteY = absoluteY;
        this.width = width;
        this.height = height;
    }

    public Image getImage() {
        return image;
    }

    public int getPage() {
        return page;
    }

    public float getAbsoluteX() {
        return absoluteX;
    }

    public float getAbsoluteY() {
        return absoluteY;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
