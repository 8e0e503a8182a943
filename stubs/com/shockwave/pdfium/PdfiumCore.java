// Stand-in for pdfium's com.shockwave.pdfium.PdfiumCore, a native PDF renderer whose served
// package holds only Android native libraries. It opens the document with iText's PdfReader and
// answers the real page count and page sizes; a page is rendered as plain white.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.shockwave.pdfium.util.Size;

import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /** Data that is not a PDF, or a wrong password, throws. */
    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        PdfReader reader = new PdfReader(data, password == null ? null : password.getBytes());
        try {
            PdfDocument document = new PdfDocument();
            document.pageSizes = new float[reader.getNumberOfPages()][];
            for (int i = 0; i < document.pageSizes.length; i++) {
                Rectangle size = reader.getPageSizeWithRotation(i + 1);
                document.pageSizes[i] = new float[]{size.getWidth(), size.getHeight()};
            }
            return document;
        } finally {
            reader.close();
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.length;
    }

    /** In points, rounded. */
    public Size getPageSize(PdfDocument doc, int index) {
        float[] size = doc.pageSizes[index];
        return new Size(Math.round(size[0]), Math.round(size[1]));
    }

    public void openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.pageSizes.length) {
            throw new IllegalArgumentException("No page " + pageIndex);
        }
        synchronized (doc.openedPages) {
            doc.openedPages.add(pageIndex);
        }
    }

    /** Draws the page scaled to drawSizeX x drawSizeY at (startX, startY) of the bitmap: white. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        synchronized (doc.openedPages) {
            if (!doc.openedPages.contains(pageIndex)) {
                throw new IllegalStateException("Page " + pageIndex + " is not open");
            }
        }
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
    }

    /** Pages of a closed document can no longer be rendered. */
    public void closeDocument(PdfDocument doc) {
        synchronized (doc.openedPages) {
            doc.openedPages.clear();
        }
    }
}
