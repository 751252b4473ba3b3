/*
 * A plain mutable rectangle of four ints, with a getter and setter for each. Nothing checks the
 * values, so zero or negative width and height are stored exactly as given.
 */
package zalmeno.desktop;

/**
 * A rectangle in whole units: top-left corner, width and height.
 */
public class Region {

    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Arguments come in x, y, width, height order, and each is stored unchanged.
     */
    public Region(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
