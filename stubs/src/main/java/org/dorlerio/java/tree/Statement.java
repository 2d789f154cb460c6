// Stand-in for the org.dorlerio framework's Java statement type (the framework can't be had).
package org.dorlerio.java.tree;

public interface Statement extends J {
}
