/*
 * Holds one signature placement, a page number with X and Y coordinates, which signAtPositions
 * turns into a match item.
 */
package app.cert;

public class SignLocation {
    public Integer page;
    public Float x;
    public Float y;

    public SignLocation() {

    }

    public SignLocation(Integer page, Float x, Float y) {
        this.page = page;
        this.x = x;
        this.y = y;
    }

    public Integer getPage() {
        return page;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }
}
