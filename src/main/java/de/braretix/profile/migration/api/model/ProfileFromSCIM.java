/*
 * Incoming user body for the SCIM create and replace endpoints, with each component bound from
 * JSON by an explicit property name. externalId, both honorifics and password may be null; the
 * controller treats a null password as keeping the existing hash.
 */
package de.braretix.profile.migration.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import org.jspecify.annotations.Nullable;

public record ProfileFromSCIM(@JsonProperty("externalId") @Nullable String externalId,
                              @JsonProperty("firstName") String firstName,
                              @JsonProperty("lastName") String lastName,
                              @JsonProperty("honorificPrefix") @Nullable String honorificPrefix,
                              @JsonProperty("honorificSuffix") @Nullable String honorificSuffix,
                              @JsonProperty("email") String email, @JsonProperty("active") boolean active,
                              @JsonProperty("password") @Nullable String password)
{
  /**
   * Masks the password with a fixed placeholder whether or not one was sent, so the string form of
   * this record never contains the password itself.
   */
  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
                      .add("externalId", externalId)
                      .add("firstName", firstName)
                      .add("lastName", lastName)
                      .add("honorificPrefix", honorificPrefix)
                      .add("honorificSuffix", honorificSuffix)
                      .add("email", email)
                      .add("active", active)
                      .add("password", "***")
                      .toString();
  }
}
