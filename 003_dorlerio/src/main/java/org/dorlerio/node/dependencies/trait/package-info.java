@NullMarked
@NonNullFields
package org.dorlerio.node.dependencies.trait;

import org.jspecify.annotations.NullMarked;
import org.dorlerio.internal.lang.NonNullFields;
