/*
 * A display object whose children are kept in insertion order; getChildren returns the live list,
 * not a copy.
 */
package rs.lib.gl;

import java.util.ArrayList;
import java.util.List;

public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public void addChild(DisplayObject child) {
        children.add(child);
    }

    public List<DisplayObject> getChildren() {
        return children;
    }
}
