// Stand-in for the org.dorlerio framework's Java comment (the framework can't be had).
package org.dorlerio.java.tree;

public interface Comment {
    /**
     * The whitespace after the comment, up to the next comment or the tree.
     */
    String getSuffix();

    String print();
}
