package app.stamp.base;

import com.pdf.enmu.PoistionEnum;
import com.pdf.enmu.QfzModeEnum;

/**
 * One seal for SealSigner: its image, its size in points (or in millimetres when mmUnit is set),
 * its centre, its page (0 means every page) and how it is placed. baseInfo, when not empty, is
 * written to the seal's /Info/BaseInfo stream.
 */
public class SealConfig {
    public String imageBase64;
    public String baseInfo;
    public float width;
    public float height;
    public boolean mmUnit;
    public float mmWidth;
    public float mmHeight;
    public float x;
    public float y;
    public int page;
    /** 0, 90, 180 or 270. */
    public int rotation;
    /** Turns the seal with the page instead of by its own rotation. */
    public boolean pageRotation;
    public PoistionEnum position = PoistionEnum.XY;
    public QfzModeEnum qfzMode = QfzModeEnum.ALLPAGE;
    /** First page of a split seal, 1-based. */
    public int startPage = 1;
    /** Strips of a QFZ2 seal; the drawer cuts at most 32 and never more than the pages. */
    public int splitCount = 32;
    /** Only the first page gets a signature field, the other pages plain annotations. */
    public boolean singleSignature;
    /** Certifies the document, with no changes allowed, on the seal's last page. */
    public boolean lock;

    public String getImageBase64() {
        return imageBase64;
    }

    public String getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(String baseInfo) {
        this.baseInfo = baseInfo;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean isMmUnit() {
        return mmUnit;
    }

    public float getMmWidth() {
        return mmWidth;
    }

    public float getMmHeight() {
        return mmHeight;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getPage() {
        return page;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isPageRotation() {
        return pageRotation;
    }

    public PoistionEnum getPosition() {
        return position;
    }

    public void setPosition(PoistionEnum position) {
        this.position = position;
    }

    public QfzModeEnum getQfzMode() {
        return qfzMode;
    }

    public int getStartPage() {
        return startPage;
    }

    public int getSplitCount() {
        return splitCount;
    }

    public boolean isSingleSignature() {
        return singleSignature;
    }

    public boolean isLock() {
        return lock;
    }
}
