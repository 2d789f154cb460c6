package org.dorlerio.java.struts.internal;

import org.dorlerio.xml.tree.Xml;

public class TagUtils {
    private TagUtils() {
    }

    /**
     * The value of the tag's first attribute with this name, or the default when it has none.
     */
    public static String getAttribute(Xml.Tag tag, String name, String defaultValue) {
        for (Xml.Attribute attr : tag.getAttributes()) {
            if (name.equals(attr.getKeyAsString())) {
                return attr.getValueAsString();
            }
        }
        return defaultValue;
    }
}
