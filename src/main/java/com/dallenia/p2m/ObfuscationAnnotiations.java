/*
 * Declares six annotations nested in one interface, each with an optional string value that
 * defaults to empty. All of them use runtime retention, so they can be read through reflection
 * while the app runs. KeepName may be placed on types, methods and fields; the other five may be
 * placed on types only.
 */
package com.dallenia.p2m;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SuppressWarnings("unused")
public interface ObfuscationAnnotiations {
    @Documented
    @Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface KeepName {
        String value() default "";
    }

    @Documented
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface KeepClassMethods {
        String value() default "";
    }

    @Documented
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface KeepClassSetters {
        String value() default "";
    }

    @Documented
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface KeepClassGetters {
        String value() default "";
    }

    @Documented
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface KeepClassPublicMethods {
        String value() default "";
    }

    @Documented
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface KeepEntireClass {
        String value() default "";
    }
}
