// Stand-in for the org.dorlerio framework's package nullness annotation (the framework can't be
// had).
package org.dorlerio.internal.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PACKAGE)
public @interface NonNullFields {
}
