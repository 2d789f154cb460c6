// Stand-in for the org.dorlerio framework's XML content type (the framework can't be had).
package org.dorlerio.xml.tree;

/**
 * What a tag's body holds: tags, text, JSP directives and the parts kept as written.
 */
public interface Content extends Xml {
}
