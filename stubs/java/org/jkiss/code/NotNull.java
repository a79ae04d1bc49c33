/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.code;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a value that is never null.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
