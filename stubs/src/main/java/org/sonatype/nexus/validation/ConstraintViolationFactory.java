package org.sonatype.nexus.validation;

import java.util.Collections;

import javax.validation.ConstraintViolation;

import org.hibernate.validator.internal.engine.ConstraintViolationImpl;
import org.hibernate.validator.internal.engine.path.PathImpl;

/**
 * Stand-in for the host's factory of violations that no bean constraint made.
 */
public class ConstraintViolationFactory
{
  public ConstraintViolation<?> createViolation(final String path, final String message) {
    return ConstraintViolationImpl.forBeanValidation(message, Collections.emptyMap(), Collections.emptyMap(),
        message, Object.class, null, null, null, PathImpl.createPathFromString(path), null, null);
  }
}
