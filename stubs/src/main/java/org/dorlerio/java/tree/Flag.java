// Stand-in for the org.dorlerio framework's Java declaration flags (the framework can't be had).
package org.dorlerio.java.tree;

public enum Flag {
    Public, Private, Protected, Static, Final, Abstract
}
