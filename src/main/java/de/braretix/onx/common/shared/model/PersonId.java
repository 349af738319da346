package de.braretix.onx.common.shared.model;

/**
 * Id of a stored person. It has the same number as the profile id of that person.
 */
public record PersonId(long value)
{
  public static PersonId valueOf(final ProfileId profileId)
  {
    return new PersonId(profileId.value());
  }

  public ProfileId asProfileId()
  {
    return new ProfileId(value);
  }
}
