package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationException;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;

import org.keycloak.common.util.CertificateUtils;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Makes and loads the key store that holds this service provider's signing and decryption key.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class SamlSecurityHelper
{
  private static final String KEY_STORE_TYPE = "PKCS12";

  private static final String KEY_ALIAS = "saml";

  private final SecretsService secretsService;

  @Inject
  public SamlSecurityHelper(final SecretsService secretsService) {
    this.secretsService = checkNotNull(secretsService);
  }

  /**
   * Generates an RSA key pair with a self-signed certificate in a new key store under a random
   * password, and sets the password (as a secret), the key store bytes and the key store on the
   * configuration.
   */
  public void newKeyStore(final SamlConfiguration configuration) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keyPair = generator.generateKeyPair();
      Certificate certificate = CertificateUtils.generateV1SelfSignedCertificate(keyPair, KEY_ALIAS);

      byte[] random = new byte[24];
      new SecureRandom().nextBytes(random);
      char[] password = Base64.getEncoder().encodeToString(random).toCharArray();

      KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
      keyStore.load(null, null);
      keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), password, new Certificate[]{certificate});
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      keyStore.store(bytes, password);

      configuration.setKeyStorePassword(secretsService.encrypt(password));
      configuration.setKeyStoreBytes(bytes.toByteArray());
      configuration.setKeyStore(keyStore);
    }
    catch (GeneralSecurityException | IOException e) {
      throw new SamlConfigurationException("Unable to create the SAML key store", e);
    }
  }

  /**
   * Loads the key store from its bytes and password onto the configuration.
   */
  public void setKeyStore(final SamlConfiguration configuration, final char[] password, final byte[] keyStoreBytes) {
    try {
      KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
      keyStore.load(new ByteArrayInputStream(keyStoreBytes), password);
      configuration.setKeyStore(keyStore);
    }
    catch (GeneralSecurityException | IOException e) {
      throw new SamlConfigurationException("Unable to load the SAML key store", e);
    }
  }
}
