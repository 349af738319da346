/*
 * Keeps the imported_person mapping between a stored person and the external id it came in with,
 * per tenant. Each method is a single SQL statement run through the injected JdbcClient. Lookups
 * go either way: from person to external id, or from external id and tenant back to the person.
 * Insert writes a mapping together with its date and import method, and delete drops a person's
 * mappings.
 */
package de.braretix.onx.migration.integration.persistence;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.migration.business.model.ImportMethod;

import java.util.Date;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;

/**
 * Maps a person to the external id it was imported with, in the imported_person table.
 */
@Repository
public class PersonImportMappingDAO
{
  private final JdbcClient _jdbcClient;

  public PersonImportMappingDAO(final JdbcClient jdbcClient)
  {
    _jdbcClient = jdbcClient;
  }

  /**
   * Matches on person id only, not on tenant. When no row matches, optional() is empty and the
   * method returns null.
   */
  public @Nullable String getExternalId(final PersonId personId)
  {
    return _jdbcClient.sql("SELECT external_id FROM imported_person WHERE person_id = ?")
                      .param(personId.value())
                      .query(String.class)
                      .optional()
                      .orElse(null);
  }

  /**
   * The external id is matched only inside the given tenant, so "ext-1" in tenant 7 and "ext-1" in
   * tenant 8 can point to different persons. Returns null when nothing matches.
   */
  public @Nullable PersonId getInternalId(final String externalId, final TenantId tenantId)
  {
    return _jdbcClient.sql("SELECT person_id FROM imported_person WHERE external_id = ? AND tenant_id = ?")
                      .params(externalId, tenantId.value())
                      .query(Long.class)
                      .optional()
                      .map(PersonId::new)
                      .orElse(null);
  }

  /**
   * The five values are bound in the column order of the INSERT. The import method is stored by
   * its enum name, for example "SCIM".
   */
  public void insertIdMapping(final PersonId personId, final String externalId, final Date importDate,
                              final ImportMethod importMethod, final TenantId tenantId)
  {
    _jdbcClient.sql("INSERT INTO imported_person (person_id, external_id, tenant_id, import_date, import_method) "
                    + "VALUES (?, ?, ?, ?, ?)")
               .params(personId.value(), externalId, tenantId.value(), importDate, importMethod.name())
               .update();
  }

  /**
   * Deletes every mapping row of the person, whatever its tenant. A person with no mapping changes
   * nothing and raises no error.
   */
  public void removeIdMapping(final PersonId personId)
  {
    _jdbcClient.sql("DELETE FROM imported_person WHERE person_id = ?").param(personId.value()).update();
  }
}
