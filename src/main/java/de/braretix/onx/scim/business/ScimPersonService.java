package de.braretix.onx.scim.business;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.business.PersonService;

import org.springframework.stereotype.Service;

/**
 * Carries out SCIM's deletes. A deleted person keeps its row and its external id mapping.
 */
@Service
public class ScimPersonService
{
  private final PersonService _personService;

  public ScimPersonService(final PersonService personService)
  {
    _personService = personService;
  }

  public void deleteFromScim(final PersonId personId)
  {
    _personService.savePerson(personId, person ->
    {
      person.setDeleted(true);
      return person;
    }, PersonService.FeedMessageControl.DONT_GENERATE_FEED_MESSAGE);
  }
}
