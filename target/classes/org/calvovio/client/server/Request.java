package org.calvovio.client.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Request {
    public enum Method {
        POST, GET, PUT, FILE
    }

    String value();

    /**
     * The default here is GET, unlike JSONRequest, which starts as POST.
     */
    Method method() default Method.GET;
}
