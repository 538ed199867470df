/*
 * Stores a name and five plain float values with getters and setters. The setters only store the
 * value, with no range checks, no change events and no link to a parent.
 */
package rs.lib.gl;

/**
 * A node of the display tree: position, pivot and rotation relative to its parent.
 */
public class DisplayObject {
    /**
     * An optional label, null unless it is set.
     */
    public String name;
    private float x;
    private float y;
    private float pivotX;
    private float pivotY;
    private float rotation;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
