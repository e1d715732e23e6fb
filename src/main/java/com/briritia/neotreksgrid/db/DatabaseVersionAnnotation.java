/*
 * Runtime-visible class annotation holding a schema version number, read by reflection and passed
 * to SQLiteOpenHelper as the database version.
 */
package com.briritia.neotreksgrid.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 *
 * Annotation: Database Version Annotation
 *
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface DatabaseVersionAnnotation {
    int version();
}
