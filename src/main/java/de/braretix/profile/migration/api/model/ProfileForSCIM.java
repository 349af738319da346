/*
 * Outgoing profile view returned by the SCIM endpoints, joining person data with its optional
 * external id. honorificPrefix and honorificSuffix carry the stored title fields; externalId, id,
 * both honorifics and imageUrl may be null.
 */
package de.braretix.profile.migration.api.model;

import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.TenantId;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record ProfileForSCIM(@Nullable String externalId, @Nullable ProfileId id, UUID uid, TenantId tenantId,
                             String firstName, String lastName, String fullName, @Nullable String honorificPrefix,
                             @Nullable String honorificSuffix, String email, boolean active, boolean blocked,
                             boolean deleted, @Nullable String imageUrl)
{}
