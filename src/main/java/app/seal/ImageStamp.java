package app.seal;

import app.stamp.base.SealConfig;

/**
 * An image seal of the given size, centred on (centerX, centerY) of a 1-based page. Its text is
 * kept as the seal's base info.
 */
public class ImageStamp extends SealConfig {

    public ImageStamp(String imageBase64, float width, float height, float centerX, float centerY, int page) {
        this.imageBase64 = imageBase64;
        this.width = width;
        this.height = height;
        this.x = centerX;
        this.y = centerY;
        this.page = page;
    }

    public void setText(String text) {
        setBaseInfo(text);
    }
}
