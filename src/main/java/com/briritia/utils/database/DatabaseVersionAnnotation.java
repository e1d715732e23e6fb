/*
 * Runtime-visible annotation on a type that carries a database version number, which can be read
 * by reflection.
 */
package com.briritia.utils.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DatabaseVersionAnnotation {
	int version();
}
