/*
 * Serves internal SCIM user endpoints that read, create-or-update, replace and delete person
 * profiles, each scoped by a tenantId query parameter that must match the person's stored tenant.
 * A POST first looks for an existing person, through the external-id mapping or else by email
 * within the tenant. It then either creates a new person or hands over to the PUT path. Create and
 * replace save through PersonService with commands that generate no feed message, then rewrite and
 * publish the external-id mapping, and answer with the profile read back through getById.
 */
package de.braretix.profile.migration.api.controller;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.model.ValidatableException;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.migration.business.model.ImportMethod;
import de.braretix.onx.migration.integration.persistence.PersonImportMappingDAO;
import de.braretix.onx.person.business.PersonExternalIdPublisher;
import de.braretix.onx.person.business.PersonInsertCommand;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.business.PersonUpdateCommand;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.scim.business.ScimPersonService;
import de.braretix.profile.migration.api.model.ProfileForSCIM;
import de.braretix.profile.migration.api.model.ProfileFromSCIM;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/internal/profile/scim/users")
public class SCIMProfileController
{
  private static final Logger LOG = LoggerFactory.getLogger(SCIMProfileController.class);

  private final PersonService _personService;

  private final ScimPersonService _scimPersonService;

  /**
   * Holds the link between internal person ids and per-tenant external ids; it is read for lookups
   * and written on every create and replace.
   */
  private final PersonImportMappingDAO _externalIdDAO;

  /**
   * Publishes each external-id mapping right after it is stored.
   */
  private final PersonExternalIdPublisher _personExternalIdPublisher;

  /**
   * Supplies the timestamp recorded with each inserted id mapping.
   */
  private final Clock _clock;

  /**
   * Hashes a plain password from the request before it is set on the person.
   */
  private final PasswordEncoder _passwordEncoder;

  @Autowired
  public SCIMProfileController(final PersonService personService,
                               final ScimPersonService scimPersonService,
                               final PersonImportMappingDAO externalIdDAO,
                               final PersonExternalIdPublisher personExternalIdPublisher,
                               final Clock clock,
                               final PasswordEncoder passwordEncoder)
  {
    _personService = personService;
    _scimPersonService = scimPersonService;
    _externalIdDAO = externalIdDAO;
    _personExternalIdPublisher = personExternalIdPublisher;
    _clock = clock;
    _passwordEncoder = passwordEncoder;
  }

  /**
   * Returns the profile only when the supplied tenantId equals the person's own tenant. A missing
   * tenantId or a mismatch is logged and answered with 500, and an unknown id gives 404. The
   * external id comes from the mapping table and may be null. The email goes through
   * requireNonNull, so a person without one raises NullPointerException instead of producing a
   * response.
   */
  @GetMapping("/{id}")
  public ResponseEntity<ProfileForSCIM> getById(@PathVariable("id") final ProfileId id,
                                                @RequestParam("tenantId") @Nullable final TenantId tenantId)
  {
    final PersonId personId = PersonId.valueOf(id);
    DBPerson person = _personService.getPersonById(personId);
    if (person == null)
    {
      return ResponseEntity.notFound().build();
    }

    final TenantId actualTenantId = person.getTenantId();
    if (tenantId != null && tenantId.equals(actualTenantId))
    {
      String externalId = _externalIdDAO.getExternalId(personId);
      return ResponseEntity.ok(new ProfileForSCIM(externalId, person.getId().asProfileId(), person.getUid(), tenantId,
                                                  person.getFirstName(), person.getLastName(), person.getFullName(),
                                                  person.getTitle(), person.getAdditionalTitle(),
                                                  Objects.requireNonNull(person.getEmail()), person.isActive(),
                                                  person.isBlocked(), person.isDeleted(), person.getImage()));
    }
    else
    {
      LOG.error("Tried to retrieve profile from wrong tenant: "
                + "ProfileId {} - Supplied TenantId: {}, Actual TenantId: {}", id, tenantId, actualTenantId);
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Chooses among four outcomes. No match creates a person. A match marked deleted loses its
   * mapping and a fresh person is created. A live match in the same tenant is replaced in place. A
   * match in another tenant raises IllegalStateException. Example: a POST with tenantId A and the
   * email of an active person in tenant A, sent without a mapped external id, is found by the
   * email lookup and ends in replaceUser with that person's id.
   */
  @PostMapping
  public ResponseEntity<ProfileForSCIM> createOrUpdateUser(@RequestBody final ProfileFromSCIM user,
                                                           @RequestParam(value = "tenantId") @Nullable
                                                           final TenantId tenantId)
  {
    // The tenant is checked first because the lookup, any new person and the id mapping all depend
    // on it.
    if (tenantId == null)
    {
      LOG.error("Tried to create/update user without supplying a tenantId");
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
    DBPerson person = getExistingProfile(user, tenantId);
    if (person == null)
    {
      return createUser(user, tenantId);
    }
    else if (person.isDeleted())
    {
      LOG.info("Profile marked as 'deleted' found for user with id {}. Removing importedperson mapping.",
               person.getId());
      // Dropping the deleted person's mapping before createUser means the external id afterwards
      // maps to the newly created person.
      _externalIdDAO.removeIdMapping(person.getId());
      return createUser(user, tenantId);
    }
    else if (tenantId.equals(person.getTenantId()))
    {
      return replaceUser(person.getId().asProfileId(), tenantId, user);
    }
    else
    {
      throw new IllegalStateException(
          String.format("Account with id %s is already present in tenant %s, but tried to add it in tenant %s",
                        person.getId(), person.getTenantId(), tenantId));
    }
  }

  // Looks the profile up via the external id mapping, falling back to the email address within the tenant.
  private @Nullable DBPerson getExistingProfile(final ProfileFromSCIM user, final TenantId tenantId)
  {
    final @Nullable String externalId = user.externalId();
    // With no external id in the request the mapping is never consulted; when the mapping has no
    // entry for this tenant, the email lookup below is used.
    final PersonId internalId = externalId == null ? null : _externalIdDAO.getInternalId(externalId, tenantId);

    final DBPerson existingProfile;
    if (internalId != null)
    {
      // A mapped id whose person no longer exists yields null here, and the email lookup is not
      // tried in that case.
      existingProfile = _personService.getPersonById(internalId);
    }
    else
    {
      existingProfile = _personService.getPersonByEmailAndTenant(user.email(), tenantId);
    }
    return existingProfile;
  }

  /**
   * Requires an external id and raises IllegalArgumentException without one. Builds the person,
   * stores the SCIM mapping, publishes it and the tenant membership, then answers 201 with the
   * profile read back via getById. A ValidatableException thrown inside the try block becomes a
   * 400 with no body.
   */
  private ResponseEntity<ProfileForSCIM> createUser(final ProfileFromSCIM user, final TenantId tenantId)
  {
    final @Nullable String externalId = user.externalId();
    if (externalId == null)
    {
      throw new IllegalArgumentException(String.format(
          "ExternalId is mandatory for creating a new user, was missing for user %s", user.email()));
    }
    try
    {
      // The command ignores the person passed to it and builds a new one with a random uid in the
      // requested tenant, since savePerson receives no existing id here.
      final PersonInsertCommand insertCommand = new PersonInsertCommand()
      {
        @Override
        public DBPerson execute(final DBPerson ignored)
        {
          final DBPerson importedPerson = new DBPerson();
          importedPerson.setUid(UUID.randomUUID());
          importedPerson.setTenantId(tenantId);
          return setProfileAttributes(importedPerson, user);
        }
      };

      PersonId personId = _personService.savePerson(null, insertCommand,
                                                    PersonService.FeedMessageControl.DONT_GENERATE_FEED_MESSAGE);
      // The mapping can only be written after savePerson has returned the new person's id; the
      // order is save, map, publish mapping, publish membership.
      _externalIdDAO.insertIdMapping(personId, externalId, Date.from(Instant.now(_clock)), ImportMethod.SCIM, tenantId);
      _personExternalIdPublisher.publishMapping(personId, externalId, tenantId);
      _personService.publishTenantMembership(personId, tenantId);

      // Re-reading through getById makes the body reflect the stored person, including the
      // external id just mapped.
      return ResponseEntity.status(HttpStatus.CREATED).body(getById(personId.asProfileId(), tenantId).getBody());
    }
    catch (ValidatableException e)
    {
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
    }
  }

  /**
   * Copies the request fields onto the given person and returns that same instance; it serves both
   * new and existing persons. honorificPrefix and honorificSuffix become title and additional
   * title. The password hash changes only when a password is sent, so a replace without one keeps
   * the stored hash.
   */
  private DBPerson setProfileAttributes(final DBPerson profile, final ProfileFromSCIM input)
  {
    profile.setFirstName(input.firstName());
    profile.setLastName(input.lastName());
    profile.setTitle(input.honorificPrefix());
    profile.setAdditionalTitle(input.honorificSuffix());
    profile.setEmail(input.email());
    profile.setActive(input.active());
    Optional.ofNullable(input.password()).map(_passwordEncoder::encode).ifPresent(profile::setPasswordHash);
    return profile;
  }

  /**
   * Applies the same tenant check as getById, then deletes through ScimPersonService. An unknown
   * id is logged and still answered with 200, while a missing or mismatched tenantId gives 500.
   */
  @DeleteMapping("/{id}")
  public ResponseEntity<Void> deleteUser(@PathVariable("id") final ProfileId id,
                                         @RequestParam("tenantId") @Nullable final TenantId tenantId)
  {
    final PersonId personId = PersonId.valueOf(id);
    final DBPerson person = _personService.getPersonById(personId);

    if (person == null)
    {
      LOG.warn("Tried to delete profile {}, but was not found in database", id);
      return new ResponseEntity<>(HttpStatus.OK);
    }

    final TenantId actualTenantId = person.getTenantId();
    if (tenantId != null && tenantId.equals(actualTenantId))
    {
      _scimPersonService.deleteFromScim(personId);
      return ResponseEntity.ok().build();
    }
    else
    {
      LOG.error("Tried to delete profile from wrong tenant: "
                + "ProfileId {} - Supplied TenantId: {}, Actual TenantId: {}", id, tenantId, actualTenantId);
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Overwrites the person's attributes from the request and replaces its external-id mapping. The
   * checks run in order: 404 for an unknown person, then 400 for a missing tenantId, a tenant
   * mismatch or a missing external id. On success the response is whatever getById returns for the
   * same id and tenant.
   */
  @PutMapping("/{id}")
  public ResponseEntity<ProfileForSCIM> replaceUser(@PathVariable("id") final ProfileId id,
                                                    @RequestParam("tenantId") @Nullable final TenantId tenantId,
                                                    @RequestBody final ProfileFromSCIM replacement)
  {
    try
    {
      PersonId personId = PersonId.valueOf(id);
      DBPerson person = _personService.getPersonById(personId);
      String externalId = replacement.externalId();
      if (person == null)
      {
        LOG.error("Tried to replace profile {}, but was not found in database", id);
        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
      }
      else if (tenantId == null)
      {
        LOG.error("Tried to replace profile {} without supplying a tenant", id);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
      }
      else if (!tenantId.equals(person.getTenantId()))
      {
        LOG.error("Person {} is not a member in tenant {}", id, tenantId);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
      }
      else if (externalId == null)
      {
        LOG.error("Tried to replace existing profile {} without providing an external id.", id);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
      }
      // The update command applies the request onto the stored person that savePerson passes in.
      final PersonUpdateCommand updateCommand = new PersonUpdateCommand()
      {
        @Override
        public DBPerson execute(final DBPerson existing)
        {
          return setProfileAttributes(existing, replacement);
        }
      };
      _personService.savePerson(personId, updateCommand, PersonService.FeedMessageControl.DONT_GENERATE_FEED_MESSAGE);
      // Removing and then reinserting the mapping lets the request change the person's external
      // id; an unchanged one is written again with a new timestamp.
      _externalIdDAO.removeIdMapping(personId);
      _externalIdDAO.insertIdMapping(personId, externalId, Date.from(Instant.now(_clock)), ImportMethod.SCIM, tenantId);
      _personExternalIdPublisher.publishMapping(personId, externalId, tenantId);
    }
    catch (ValidatableException e)
    {
      // A ValidatableException from the save or the mapping steps ends in a 400, so any step after
      // the failing one is skipped.
      LOG.error(e.getMessage());
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
    }
    return getById(id, tenantId);
  }
}
