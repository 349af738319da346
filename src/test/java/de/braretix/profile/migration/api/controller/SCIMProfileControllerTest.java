/*
 * Drives the SCIM users endpoint through MockMvc against the running application and its H2
 * schema. Every test first calls create, which posts a person to tenant 7 and returns the id from
 * the response. The tests then check status codes, the returned JSON, the events published, and
 * the stored rows. Because the class is @Transactional, each test's rows are rolled back, so rows
 * and recorded events belong to that test alone.
 */
package de.braretix.profile.migration.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.person.business.PersonExternalIdPublisher.ExternalIdMapped;
import de.braretix.onx.person.business.PersonExternalIdPublisher.TenantMembership;
import de.braretix.onx.person.business.PersonService;

import com.jayway.jsonpath.JsonPath;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.web.servlet.assertj.MockMvcTester;
import org.springframework.test.web.servlet.assertj.MvcTestResult;
import org.springframework.transaction.annotation.Transactional;

/**
 * The four SCIM jobs over HTTP, against the application with its H2 schema. Each test is rolled back.
 */
@SpringBootTest
@AutoConfigureMockMvc
@RecordApplicationEvents
@Transactional
class SCIMProfileControllerTest
{
  /**
   * The helpers build every request from this base path, appending the id and the tenant query.
   */
  private static final String USERS = "/internal/profile/scim/users";

  @Autowired
  private MockMvcTester _mvc;

  @Autowired
  private PersonService _personService;

  @Autowired
  private PasswordEncoder _passwordEncoder;

  @Autowired
  private JdbcClient _jdbcClient;

  @Autowired
  private ApplicationEvents _events;

  /**
   * Builds a user body with fixed names and prefix. A null argument becomes JSON null, for example
   * user(null, "a@b", null) gives "externalId": null and "password": null.
   */
  private static String user(final @Nullable String externalId, final @Nullable String email,
                             final @Nullable String password)
  {
    return String.format("{\"externalId\": %s, \"firstName\": \"Ada\", \"lastName\": \"Lovelace\", "
                         + "\"honorificPrefix\": \"Dr.\", \"email\": %s, \"active\": true, \"password\": %s}",
                         quoted(externalId), quoted(email), quoted(password));
  }

  /**
   * Only adds quotes and does no escaping, so values must not contain quotes or backslashes.
   */
  private static String quoted(final @Nullable String value)
  {
    return value == null ? "null" : "\"" + value + "\"";
  }

  /**
   * The tenant query is appended as given; "" sends the request with no tenant at all.
   */
  private MvcTestResult post(final String tenantQuery, final String body)
  {
    return _mvc.post().uri(USERS + tenantQuery).contentType(MediaType.APPLICATION_JSON).content(body).exchange();
  }

  private MvcTestResult put(final long id, final String tenantQuery, final String body)
  {
    return _mvc.put().uri(USERS + "/" + id + tenantQuery).contentType(MediaType.APPLICATION_JSON).content(body)
               .exchange();
  }

  private MvcTestResult get(final long id, final String tenantQuery)
  {
    return _mvc.get().uri(USERS + "/" + id + tenantQuery).exchange();
  }

  private MvcTestResult delete(final long id, final String tenantQuery)
  {
    return _mvc.delete().uri(USERS + "/" + id + tenantQuery).exchange();
  }

  // Creates a profile in tenant 7 with the password "secret" and returns its id.
  private long create(final String externalId, final String email) throws Exception
  {
    // Besides 201, the response must contain neither the plain password nor "$2a$", the prefix of
    // BCrypt hashes.
    final MvcTestResult result = post("?tenantId=7", user(externalId, email, "secret"));
    assertThat(result).hasStatus(201).bodyText().doesNotContain("secret", "$2a$");
    return JsonPath.<Number>read(result.getResponse().getContentAsString(), "$.id").longValue();
  }

  @Test
  void postCreatesAProfileThenUpdatesTheOneItsExternalIdMaps() throws Exception
  {
    final long id = create("ext-1", "ada@example.com");
    // A single create publishes exactly one mapping event and one membership event.
    assertThat(_events.stream(ExternalIdMapped.class))
        .containsExactly(new ExternalIdMapped(new PersonId(id), "ext-1", new TenantId(7)));
    assertThat(_events.stream(TenantMembership.class))
        .containsExactly(new TenantMembership(new PersonId(id), new TenantId(7)));

    // The same external id posted again gives 200 and the same id, so the existing person was
    // updated rather than a second one created.
    assertThat(post("?tenantId=7", user("ext-1", "new@example.com", null))).hasStatus(200).bodyJson()
        .isLenientlyEqualTo("{\"id\": %d, \"email\": \"new@example.com\"}".formatted(id));
  }

  @Test
  void getReadsTheProfileInItsTenant() throws Exception
  {
    final long id = create("ext-1", "ada@example.com");
    // The comparison is lenient, so response fields not listed here are ignored.
    assertThat(get(id, "?tenantId=7")).hasStatus(200).bodyJson().isLenientlyEqualTo(
        ("{\"id\": %d, \"externalId\": \"ext-1\", \"tenantId\": 7, \"fullName\": \"Ada Lovelace\", "
         + "\"honorificPrefix\": \"Dr.\", \"email\": \"ada@example.com\", \"active\": true, \"deleted\": false}")
            .formatted(id));
  }

  @Test
  void putReplacesTheProfileAndItsExternalIdAndKeepsTheHashWithoutPassword() throws Exception
  {
    final long id = create("ext-1", "ada@example.com");
    assertThat(put(id, "?tenantId=7", user("ext-2", "byron@example.com", null))).hasStatus(200).bodyJson()
        .isLenientlyEqualTo("{\"id\": %d, \"externalId\": \"ext-2\", \"email\": \"byron@example.com\"}".formatted(id));
    // The put sent a null password, yet the stored hash still matches "secret".
    assertThat(_passwordEncoder.matches("secret", _personService.getPersonById(new PersonId(id)).getPasswordHash()))
        .isTrue();
  }

  @Test
  void deleteMarksTheProfileDeletedAndAPostForItsExternalIdCreatesANewOne() throws Exception
  {
    final long id = create("ext-1", "ada@example.com");
    assertThat(delete(id, "?tenantId=7")).hasStatus(200);
    // After the delete the person can still be read, now with deleted set to true.
    assertThat(get(id, "?tenantId=7")).bodyJson().extractingPath("$.deleted").isEqualTo(true);
    // Posting the external id again after the delete stores a new person with a different id.
    assertThat(create("ext-1", "ada@example.com")).isNotEqualTo(id);
  }

  @Test
  void aMissingOrForeignTenantIsRefused() throws Exception
  {
    final long id = create("ext-1", "ada@example.com");
    // An empty query and the foreign tenant 8 must both be refused.
    for (final String tenantQuery : new String[] {"", "?tenantId=8"})
    {
      assertThat(get(id, tenantQuery)).hasStatus(500);
      assertThat(put(id, tenantQuery, user("ext-1", "ada@example.com", null))).hasStatus(400);
      assertThat(delete(id, tenantQuery)).hasStatus(500);
    }
    assertThat(post("", user("ext-1", "ada@example.com", null))).hasStatus(500);
    // None of the refused calls deleted the person in its own tenant.
    assertThat(get(id, "?tenantId=7")).bodyJson().extractingPath("$.deleted").isEqualTo(false);
  }

  @Test
  void anUnknownIdIsNotFoundButDeletingItSucceeds()
  {
    // An unknown id yields 404 on read and replace, while delete still answers 200.
    assertThat(get(999999, "?tenantId=7")).hasStatus(404);
    assertThat(put(999999, "?tenantId=7", user("ext-1", "ada@example.com", null))).hasStatus(404);
    assertThat(delete(999999, "?tenantId=7")).hasStatus(200);
  }

  @Test
  void aPostWithoutMappedExternalIdIsMatchedByEmailAndNeedsAnExternalIdOtherwise() throws Exception
  {
    final long id = create("ext-1", "ada@example.com");
    // An unmapped external id whose email matches in the tenant reaches the existing person and
    // maps it to "ext-2".
    assertThat(post("?tenantId=7", user("ext-2", "ada@example.com", null))).hasStatus(200).bodyJson()
        .isLenientlyEqualTo("{\"id\": %d, \"externalId\": \"ext-2\"}".formatted(id));
    assertThat(post("?tenantId=7", user(null, "ada@example.com", null))).hasStatus(400);
    // With no external id and no email match, the request fails with an IllegalArgumentException
    // as its root cause instead of returning a status.
    assertThat(post("?tenantId=7", user(null, "bob@example.com", null))).hasFailed().failure()
        .hasRootCauseInstanceOf(IllegalArgumentException.class);
  }

  @Test
  void aPersonWithoutEmailIsRefusedAndNotStored() throws Exception
  {
    final long id = create("ext-1", "ada@example.com");
    assertThat(post("?tenantId=7", user("ext-2", null, "secret"))).hasStatus(400);
    assertThat(put(id, "?tenantId=7", user("ext-1", null, null))).hasStatus(400);
    // With the rollback, the table holds only the row that create stored, so neither refused
    // request added or changed a row.
    assertThat(_jdbcClient.sql("SELECT email FROM person").query(String.class).list())
        .containsExactly("ada@example.com");
  }
}
