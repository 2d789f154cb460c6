// Stand-in for the org.dorlerio framework's template coordinates (the framework can't be had):
// where JavaTemplate.apply puts its result, relative to one tree.
package org.dorlerio.java.tree;

import lombok.Value;

@Value
public class Coordinates {
    J tree;
    Mode mode;

    public enum Mode {
        REPLACE, BEFORE, AFTER, FIRST_STATEMENT, LAST_STATEMENT, REPLACE_ARGUMENTS
    }

    public Coordinates replace() {
        return new Coordinates(tree, Mode.REPLACE);
    }

    public Coordinates before() {
        return new Coordinates(tree, Mode.BEFORE);
    }

    public Coordinates after() {
        return new Coordinates(tree, Mode.AFTER);
    }

    public Coordinates firstStatement() {
        return new Coordinates(tree, Mode.FIRST_STATEMENT);
    }

    public Coordinates lastStatement() {
        return new Coordinates(tree, Mode.LAST_STATEMENT);
    }

    public Coordinates replaceArguments() {
        return new Coordinates(tree, Mode.REPLACE_ARGUMENTS);
    }
}
