package de.braretix.onx.common.shared.model;

/**
 * Thrown when a person to be saved lacks a field that must be set.
 */
public class ValidatableException extends RuntimeException
{
  public ValidatableException(final String message)
  {
    super(message);
  }
}
