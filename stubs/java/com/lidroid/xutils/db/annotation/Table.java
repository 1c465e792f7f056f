// Stand-in for xUtils 2 (not served): @Table, marks a class DbUtils stores; the table is named
// name(), or the class's simple name when that is empty. Written for this project's callers only.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	String name() default "";
}
