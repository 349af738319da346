package de.braretix.onx.common.shared.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Id of a profile as the SCIM side sees it. Spring binds it from the path through valueOf, and JSON holds it
 * as its plain number.
 */
public record ProfileId(@JsonValue long value)
{
  public static ProfileId valueOf(final String value)
  {
    return new ProfileId(Long.parseLong(value));
  }
}
