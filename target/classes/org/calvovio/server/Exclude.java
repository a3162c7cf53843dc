package org.calvovio.server;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation which should be used to indicate that certain classes should be excluded when being serialized.
 * <p>
 * This should be applied to methods of an implementation of a JSONServer.
 */
@Target( value = ElementType.METHOD)
@Retention( value = RetentionPolicy.RUNTIME)
public @interface Exclude
{
	/**
	 * The classes that are to be excluded when being serialized.
	 */
	public Class<? extends Annotation>[] value();
}
