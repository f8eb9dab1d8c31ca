package com.telralix.nexus.saml.persist.internal;

import org.sonatype.nexus.datastore.api.IdentifiedDataAccess;

/**
 * SAML configuration data access object.
 */
public interface SamlConfigurationDAO
    extends IdentifiedDataAccess<SamlConfigurationData>
{
}
