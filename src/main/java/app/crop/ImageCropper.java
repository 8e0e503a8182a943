package app.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Cuts parts out of an encoded image (PNG, JPEG or GIF) and hands each back encoded, as JPEG for a
 * JPEG and as PNG otherwise.
 */
public class ImageCropper {
    private final Bitmap image;
    private final Bitmap.CompressFormat format;

    public ImageCropper(byte[] encodedImage, String type) {
        image = BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.length);
        format = "JPEG".equals(type) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    }

    /**
     * The part w wide and h high from (x, y), the top left corner being (0, 0). A part reaching
     * past the image is cut back to its edges.
     */
    public byte[] crop(int x, int y, int w, int h) throws IOException {
        if (image == null) {
            throw new IOException("not a decodable image");
        }
        int left = Math.max(0, Math.min(x, image.getWidth() - 1));
        int top = Math.max(0, Math.min(y, image.getHeight() - 1));
        int width = Math.max(1, Math.min(w, image.getWidth() - left));
        int height = Math.max(1, Math.min(h, image.getHeight() - top));
        Bitmap part = Bitmap.createBitmap(image, left, top, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.compress(format, 100, out);
        return out.toByteArray();
    }
}
