/*
 * Gson exclusion strategy that drops fields carrying any listed annotation and never skips whole
 * classes. ParseExclude is put in the list by both constructors, and the add methods can extend it
 * afterwards. shouldSkipField checks the listed annotations in order and returns true at the first
 * one present on the field.
 */
package org.calvovio.parser.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.calvovio.client.server.ParseExclude;

public class AnnotationExclusionStrategy implements ExclusionStrategy {
    /**
     * Duplicates are harmless, because one match is enough to skip a field.
     */
    private final Collection<Class<? extends Annotation>> annotations = new ArrayList<Class<? extends Annotation>>();


    public AnnotationExclusionStrategy()
    {
        annotations.add(ParseExclude.class);
    }

    /**
     * Called with no annotations, this gives the same list as the no-argument constructor.
     */
    public AnnotationExclusionStrategy(Class<? extends Annotation> ...annotations)
    {
        this.annotations.add(ParseExclude.class);
        for (Class<? extends Annotation> annotation : annotations)
        {
            this.annotations.add(annotation);
        }
    }

    public void add(final Class<? extends Annotation> annotation) {
        this.annotations.add(annotation);
    }

    public void add(final Class<? extends Annotation> ...annotations) {
        for (Class<? extends Annotation> annotation : annotations)
        {
            this.annotations.add(annotation);
        }
    }


    public boolean shouldSkipClass(Class<?> clazz) {
        // No class should be skipped simply because of its type
        return false;
    }

    public boolean shouldSkipField(FieldAttributes field) {
        Iterator<Class<? extends Annotation>> annIt = annotations.iterator();
        while (annIt.hasNext()) {
            if (field.getAnnotation(annIt.next()) != null)
                return true;
        }
        return false;
    }
}
