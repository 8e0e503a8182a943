package org.zaldatec.seal.sdk.pdfviewer.bean;

import android.graphics.Bitmap;

/**
 * A signature picture placed on the document: imgPage is 0-based, and imgX and imgY are the
 * picture's lower left in unzoomed view px, y measured up from the page bottom.
 */
public class PdfImg {
    private final Bitmap bitmap;
    private final int imgPage;
    private final float imgWidth;
    private final float imgHeight;
    private final float imgX;
    private final float imgY;

    public PdfImg(Bitmap bitmap, int imgPage, float imgWidth, float imgHeight, float imgX, float imgY) {
        this.bitmap = bitmap;
        this.imgPage = imgPage;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.imgX = imgX;
        this.imgY = imgY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getImgPage() {
        return imgPage;
    }

    public float getImgX() {
        return imgX;
    }

    public float getImgY() {
        return imgY;
    }
}
