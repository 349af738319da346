/*
 * Turns a person's external id mapping and its tenant membership into small record events. Each
 * one is logged and then handed to Spring's ApplicationEventPublisher. Both public methods build
 * their record and go through the same publish step, so every event is logged before it is
 * published.
 */
package de.braretix.onx.person.business;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Tells the rest of the platform of a person's external id and tenant membership, as Spring application
 * events.
 */
@Component
public class PersonExternalIdPublisher
{
  private static final Logger LOG = LoggerFactory.getLogger(PersonExternalIdPublisher.class);

  /**
   * Being a record, it compares by value, which lets the test's recorded events be checked with
   * equals against a freshly built instance.
   */
  public record ExternalIdMapped(PersonId personId, String externalId, TenantId tenantId)
  {}

  public record TenantMembership(PersonId personId, TenantId tenantId)
  {}

  private final ApplicationEventPublisher _eventPublisher;

  public PersonExternalIdPublisher(final ApplicationEventPublisher eventPublisher)
  {
    _eventPublisher = eventPublisher;
  }

  public void publishMapping(final PersonId personId, final String externalId, final TenantId tenantId)
  {
    publish(new ExternalIdMapped(personId, externalId, tenantId));
  }

  public void publishTenantMembership(final PersonId personId, final TenantId tenantId)
  {
    publish(new TenantMembership(personId, tenantId));
  }

  /**
   * The log line uses the record's generated toString, so every field of the event shows in the
   * log.
   */
  private void publish(final Object event)
  {
    LOG.info("Publishing {}", event);
    _eventPublisher.publishEvent(event);
  }
}
