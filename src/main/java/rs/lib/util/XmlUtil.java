/*
 * Reads a named value from an element, first as an attribute and then as a direct child element's
 * text, with a float variant built on top.
 */
package rs.lib.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reading values from XML elements.
 */
public class XmlUtil {
    /**
     * The attribute, else the text of the first child element of that name; null when neither exists.
     */
    public static String getString(Element element, String name) {
        // The DOM returns an empty string for a missing attribute, so presence is checked first.
        if (element.hasAttribute(name)) return element.getAttribute(name);
        NodeList children = element.getChildNodes();
        for (int k = 0; k < children.getLength(); k++) {
            // Only direct children are searched, but the returned text includes all text nested in
            // the matching child.
            if (children.item(k) instanceof Element && name.equals(((Element) children.item(k)).getTagName())) {
                return children.item(k).getTextContent();
            }
        }
        return null;
    }

    /**
     * The value as a float; NaN when missing or not a number.
     */
    public static float getFloat(Element element, String name) {
        // Surrounding whitespace in the text is trimmed before parsing.
        return RsUtil.parseFloat(getString(element, name));
    }
}
