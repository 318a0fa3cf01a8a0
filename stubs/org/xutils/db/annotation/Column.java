// Replacement for xUtils 3's @Column annotation, written from this app's calls.
package org.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    /** Extra column constraint appended to the column definition, e.g. "NOT NULL". */
    String property() default "";

    boolean isId() default false;

    boolean autoGen() default true;
}
