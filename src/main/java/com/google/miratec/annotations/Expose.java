package com.google.miratec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that a field should be exposed to external serializers and deserializers.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {
  /**
   * If true, the field marked with this annotation is written out in the JSON, default is true.
   */
  public boolean serialize() default true;
  
  /**
   * If true, the field marked with this annotation is deserialzed from the JSON, default is true.
   */
  public boolean deserialize() default true;
}
