/**
 * Makes unannotated types in this package non-null under JSpecify, plus NonNullFields.
 */
@NullMarked
@NonNullFields
package org.dorlerio.java.struts.internal;

import org.jspecify.annotations.NullMarked;
import org.dorlerio.internal.lang.NonNullFields;
