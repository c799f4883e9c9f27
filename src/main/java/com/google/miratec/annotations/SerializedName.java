package com.google.miratec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that indicates this member should be serialized to JSON with
 * the provided name value as its field name.  WARNING: Using this annotation on two 
 * fields that are part of a class hierarchy will most likely cause serialization errors.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {
  /**
   * No default is given, so every use must supply the name; RUNTIME retention keeps it readable
   * through reflection.
   */
  String value();
}
