/**
 * Sets the table package's default to non-null types and fields.
 */
@NullMarked
@NonNullFields
package org.dorlerio.node.dependencies.table;

import org.jspecify.annotations.NullMarked;
import org.dorlerio.internal.lang.NonNullFields;
