package de.braretix.onx.container.shared.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Id of a tenant. Spring binds it from the query through valueOf, and JSON holds it as its plain number.
 */
public record TenantId(@JsonValue long value)
{
  public static TenantId valueOf(final String value)
  {
    return new TenantId(Long.parseLong(value));
  }
}
