/*
 * Holds one text search hit: its page number and x/y position. Page size and matched content are
 * set by neither constructor and are assigned directly.
 */
package app.search.model;

public class MatchItem {
    public Integer pageNum;
    public Float posX;
    public Float posY;

    public Float pageWidth;
    public Float pageHeight;

    public String content;

    public MatchItem() {
    }

    public MatchItem(Integer pageNum, Float posX, Float posY) {
        this.pageNum = pageNum;
        this.posX = posX;
        this.posY = posY;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public Float getPosX() {
        return posX;
    }

    public Float getPosY() {
        return posY;
    }

    @Override
    public String toString() {
        // Ends with a newline so consecutive outputs show one match per line.
        return "MatchItem [pageNum=" + pageNum + ", x=" + posX + ", y=" + posY + ", pageWidth=" + pageWidth
                + ", pageHeight=" + pageHeight + ", content=" + content + "]\n";
    }
}
