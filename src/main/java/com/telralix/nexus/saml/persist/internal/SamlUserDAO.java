package com.telralix.nexus.saml.persist.internal;

import org.sonatype.nexus.datastore.api.IdentifiedDataAccess;

/**
 * SAML user data access object.
 */
public interface SamlUserDAO
    extends IdentifiedDataAccess<SamlUserData>
{
}
