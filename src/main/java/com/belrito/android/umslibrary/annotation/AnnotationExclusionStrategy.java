/*
 * A Gson exclusion strategy that leaves out any field carrying the Exclude annotation and never
 * skips a whole class.
 */
package com.belrito.android.umslibrary.annotation;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class AnnotationExclusionStrategy implements ExclusionStrategy {

  @Override
  public boolean shouldSkipField(FieldAttributes f) {
    return f.getAnnotation(Exclude.class) != null;
  }

  @Override
  public boolean shouldSkipClass(Class<?> clazz) {
    return false;
  }
}
