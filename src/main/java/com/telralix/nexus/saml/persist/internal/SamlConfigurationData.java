/*
 * Mutable bean behind SamlConfiguration, and the row type SamlConfigurationStoreImpl writes
 * through its DAO. Bean validation requires the entity id, the metadata and a mapping, and it also
 * checks the mapping's own fields. The three key-store getters carry @JsonIgnore, so Jackson
 * output leaves out the password, the bytes and the loaded store.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import java.security.KeyStore;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import org.sonatype.nexus.crypto.secrets.Secret;

/**
 * {@link SamlConfiguration} data. The key store password, bytes and key store stay out of the JSON
 * export, so a restored configuration gets a new key store.
 */
public class SamlConfigurationData
    implements SamlConfiguration
{
  /**
   * Null until SamlConfigurationStoreImpl.create assigns a random UUID.
   */
  private String id;

  @NotNull
  private String entityId;

  @NotNull
  private String idpMetadata;

  @NotNull
  @Valid
  private Mapping mapping;

  /**
   * A Boolean so that null means unset; SamlDeploymentManager treats null like false.
   */
  private Boolean validateResponseSignature;

  private Boolean validateAssertionSignature;

  /**
   * The store password as an encrypted secret; decrypting it gives the chars that open the store
   * and its key.
   */
  private Secret keyStorePassword;

  /**
   * The serialized PKCS12 store, the form kept with the configuration. SamlSecurityHelper builds
   * the loaded keyStore from these bytes.
   */
  private byte[] keyStoreBytes;

  /**
   * The loaded store. It must be set before SamlDeploymentManager reads the signing key from it.
   */
  private KeyStore keyStore;

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(final String id) {
    this.id = id;
  }

  @Override
  public String getEntityId() {
    return entityId;
  }

  @Override
  public void setEntityId(final String entityId) {
    this.entityId = entityId;
  }

  @Override
  public String getIdpMetadata() {
    return idpMetadata;
  }

  @Override
  public void setIdpMetadata(final String idpMetadata) {
    this.idpMetadata = idpMetadata;
  }

  @Override
  public Mapping getMapping() {
    return mapping;
  }

  @Override
  public void setMapping(final Mapping mapping) {
    this.mapping = mapping;
  }

  @Override
  public Boolean getValidateResponseSignature() {
    return validateResponseSignature;
  }

  @Override
  public void setValidateResponseSignature(final Boolean validateResponseSignature) {
    this.validateResponseSignature = validateResponseSignature;
  }

  @Override
  public Boolean getValidateAssertionSignature() {
    return validateAssertionSignature;
  }

  @Override
  public void setValidateAssertionSignature(final Boolean validateAssertionSignature) {
    this.validateAssertionSignature = validateAssertionSignature;
  }

  @JsonIgnore
  @Override
  public Secret getKeyStorePassword() {
    return keyStorePassword;
  }

  @Override
  public void setKeyStorePassword(final Secret keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
  }

  @JsonIgnore
  @Override
  public byte[] getKeyStoreBytes() {
    return keyStoreBytes;
  }

  @Override
  public void setKeyStoreBytes(final byte[] keyStoreBytes) {
    this.keyStoreBytes = keyStoreBytes;
  }

  @JsonIgnore
  @Override
  public KeyStore getKeyStore() {
    return keyStore;
  }

  @Override
  public void setKeyStore(final KeyStore keyStore) {
    this.keyStore = keyStore;
  }
}
