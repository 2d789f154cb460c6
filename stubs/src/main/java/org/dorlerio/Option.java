// Stand-in for the org.dorlerio framework's recipe option annotation (the framework can't be
// had).
package org.dorlerio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Option {
    String displayName() default "";

    String description() default "";

    String example() default "";

    boolean required() default true;
}
