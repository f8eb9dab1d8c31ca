package com.telralix.nexus.bootstrap.entrypoint.conditional;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host's edition condition: a plain marker, the stand-in host runs one edition.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConditionalOnEdition
{
  boolean pro() default false;
}
