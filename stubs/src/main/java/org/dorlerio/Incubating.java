// Stand-in for the org.dorlerio framework's incubating annotation (the framework can't be had).
package org.dorlerio;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Incubating {
    String since();
}
