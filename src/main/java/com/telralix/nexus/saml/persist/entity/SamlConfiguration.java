package com.telralix.nexus.saml.persist.entity;

import java.security.KeyStore;

import org.sonatype.nexus.crypto.secrets.Secret;

/**
 * The SAML configuration: this service provider's entity id, the IdP's metadata, the attribute
 * mapping, the signature checks and the key store. The loaded key store itself is never stored.
 */
public interface SamlConfiguration
{
  String getId();

  void setId(String id);

  String getEntityId();

  void setEntityId(String entityId);

  String getIdpMetadata();

  void setIdpMetadata(String idpMetadata);

  Mapping getMapping();

  void setMapping(Mapping mapping);

  Boolean getValidateResponseSignature();

  void setValidateResponseSignature(Boolean validateResponseSignature);

  Boolean getValidateAssertionSignature();

  void setValidateAssertionSignature(Boolean validateAssertionSignature);

  Secret getKeyStorePassword();

  void setKeyStorePassword(Secret keyStorePassword);

  byte[] getKeyStoreBytes();

  void setKeyStoreBytes(byte[] keyStoreBytes);

  KeyStore getKeyStore();

  void setKeyStore(KeyStore keyStore);
}
