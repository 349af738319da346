/*
 * Reads persons from the person table and writes them back. getPersonById and
 * getPersonByEmailAndTenant turn rows into DBPerson through toPerson. savePerson first lets a
 * PersonUpdateCommand shape either a fresh or a loaded person, then checks the required fields,
 * then inserts or updates the same ten columns. An insert returns the generated key as the new
 * PersonId. Tenant membership events are only forwarded to PersonExternalIdPublisher.
 */
package de.braretix.onx.person.business;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ValidatableException;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.person.model.DBPerson;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

/**
 * Reads and stores persons in the person table.
 */
@Service
public class PersonService
{
  /**
   * Whether saving a person generates a feed message. No feed is kept by this service.
   */
  public enum FeedMessageControl
  {
    /**
     * This is the only constant. savePerson accepts it but never reads it, so passing it changes
     * nothing here.
     */
    DONT_GENERATE_FEED_MESSAGE
  }

  // The columns that savePerson writes, in the order of its values.
  private static final String COLUMNS =
      "(uid, tenant_id, first_name, last_name, title, additional_title, email, active, deleted, password_hash)";

  /**
   * There is one placeholder per column in COLUMNS. INSERT and UPDATE both use the pair, so a new
   * column needs a "?" here and a value at the same place in savePerson's values array.
   */
  private static final String VALUES = "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  private final JdbcClient _jdbcClient;

  private final PersonExternalIdPublisher _personExternalIdPublisher;

  public PersonService(final JdbcClient jdbcClient, final PersonExternalIdPublisher personExternalIdPublisher)
  {
    _jdbcClient = jdbcClient;
    _personExternalIdPublisher = personExternalIdPublisher;
  }

  /**
   * Returns null when no row has the id. The whole row is read, including blocked and image, which
   * savePerson never writes.
   */
  public @Nullable DBPerson getPersonById(final PersonId personId)
  {
    return _jdbcClient.sql("SELECT * FROM person WHERE id = ?")
                      .param(personId.value())
                      .query(PersonService::toPerson)
                      .optional()
                      .orElse(null);
  }

  public @Nullable DBPerson getPersonByEmailAndTenant(final String email, final TenantId tenantId)
  {
    // A live person comes before a deleted one with the same email.
    return _jdbcClient.sql("SELECT * FROM person WHERE email = ? AND tenant_id = ? ORDER BY deleted LIMIT 1")
                      .params(email, tenantId.value())
                      .query(PersonService::toPerson)
                      .optional()
                      .orElse(null);
  }

  /**
   * Inserts the person that the command builds from a new, empty person when personId is null. Else the
   * command changes the stored person, which is then updated. Returns the id of the stored person.
   */
  public PersonId savePerson(final @Nullable PersonId personId, final PersonUpdateCommand command,
                             final FeedMessageControl feedMessageControl)
  {
    // For an update, an unknown id makes getPersonById return null, and requireNonNull then throws
    // NullPointerException before the command runs. For an insert, the command gets a DBPerson
    // whose fields are all null or false.
    final DBPerson person =
        command.execute(personId == null ? new DBPerson() : Objects.requireNonNull(getPersonById(personId)));
    // The check runs on what the command returned and before any SQL, so a person that fails it is
    // neither inserted nor changed. Title, additional title and password hash may stay null.
    if (person.getFirstName() == null || person.getLastName() == null || person.getEmail() == null)
    {
      // For a new person getId() is still null, so the message reads "Person null needs ...".
      throw new ValidatableException(
          String.format("Person %s needs a first name, a last name and an email", person.getId()));
    }
    // The order must match COLUMNS. If the command left the tenant unset, getTenantId().value()
    // throws NullPointerException at this point.
    final Object[] values = {person.getUid(), person.getTenantId().value(), person.getFirstName(),
                             person.getLastName(), person.getTitle(), person.getAdditionalTitle(), person.getEmail(),
                             person.isActive(), person.isDeleted(), person.getPasswordHash()};
    if (personId == null)
    {
      final KeyHolder keyHolder = new GeneratedKeyHolder();
      // Passing "id" asks the driver to return only that column as the generated key, which is
      // what getKey() reads.
      _jdbcClient.sql("INSERT INTO person " + COLUMNS + " VALUES " + VALUES).params(values).update(keyHolder, "id");
      return new PersonId(Objects.requireNonNull(keyHolder.getKey()).longValue());
    }
    // All ten columns are assigned at once as a row. The id bound by param() comes after the ten
    // values, so it fills the eleventh placeholder, the one in WHERE.
    _jdbcClient.sql("UPDATE person SET " + COLUMNS + " = " + VALUES + " WHERE id = ?")
               .params(values)
               .param(personId.value())
               .update();
    return personId;
  }

  /**
   * Forwards only: nothing is stored.
   */
  public void publishTenantMembership(final PersonId personId, final TenantId tenantId)
  {
    _personExternalIdPublisher.publishTenantMembership(personId, tenantId);
  }

  /**
   * Maps one result row. blocked and image are read here but not written by savePerson, so an
   * update keeps their stored values.
   */
  private static DBPerson toPerson(final ResultSet row, final int rowNumber) throws SQLException
  {
    final DBPerson person = new DBPerson();
    person.setId(new PersonId(row.getLong("id")));
    person.setUid(row.getObject("uid", UUID.class));
    person.setTenantId(new TenantId(row.getLong("tenant_id")));
    person.setFirstName(row.getString("first_name"));
    person.setLastName(row.getString("last_name"));
    person.setTitle(row.getString("title"));
    person.setAdditionalTitle(row.getString("additional_title"));
    person.setEmail(row.getString("email"));
    person.setActive(row.getBoolean("active"));
    person.setBlocked(row.getBoolean("blocked"));
    person.setDeleted(row.getBoolean("deleted"));
    person.setImage(row.getString("image"));
    person.setPasswordHash(row.getString("password_hash"));
    return person;
  }
}
