// Stand-in for the org.dorlerio framework's Java comment (the framework can't be had).
package org.dorlerio.java.tree;

public interface Comment {
    String print();
}
