package org.calvovio.client.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is a method annotation kept at runtime so it can be read by reflection.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cache {
    public enum Behaviour {
        AUTO, SINGLETON
    }

    String value() default "#class";

    Behaviour key() default Behaviour.AUTO;
}
