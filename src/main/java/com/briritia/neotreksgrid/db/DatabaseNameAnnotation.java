/*
 * Runtime-visible class annotation holding a database name, read by reflection to key a helper in
 * the registry.
 */
package com.briritia.neotreksgrid.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 *
 * Annotation: Database Name Annotation
 *
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface DatabaseNameAnnotation {
    String name();
}
