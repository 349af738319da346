package de.braretix.onx.migration.business.model;

/**
 * How a person's external id mapping came in.
 */
public enum ImportMethod
{
  SCIM
}
