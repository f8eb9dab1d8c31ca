/*
 * Covers the SAML configuration lifecycle through the host wiring. newConfiguration gives defaults
 * drawn from the base URL, and create validates, stores and deploys the configuration. Update and
 * delete change both the stored record and the SamlDeployment held by SamlDeploymentManager, and
 * change events can rebuild the deployment. SamlConfigurationExport writes the record to JSON and
 * restores it. configure from SamlMessages fills a configuration with the given IdP metadata, and
 * isConfigured also depends on SamlRealm being held by the active security manager.
 */
package com.telralix.nexus.saml.persist.internal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import com.google.common.eventbus.EventBus;
import com.telralix.nexus.bootstrap.host.HostConfiguration;
import com.telralix.nexus.saml.events.SamlConfigurationChangedEvent;
import com.telralix.nexus.saml.internal.SamlDeploymentManager;
import com.telralix.nexus.saml.internal.SamlRealm;
import com.telralix.nexus.saml.persist.SamlConfigurationException;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.adapters.saml.SamlDeployment;
import org.keycloak.adapters.saml.SamlDeployment.Binding;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.telralix.nexus.saml.SamlMessages.IDP_METADATA;
import static com.telralix.nexus.saml.SamlMessages.configure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stored configuration, its validation, deployment and export, through the host's wiring.
 */
class DefaultSamlConfigurationManagerTest
{
  private AnnotationConfigApplicationContext context;

  private SamlConfigurationManager manager;

  private SamlDeploymentManager deploymentManager;

  @BeforeEach
  void start() {
    // Expected entity ids and consumer URLs below are built on this base URL.
    BaseUrlHolder.set("http://localhost:8081");
    context = new AnnotationConfigApplicationContext(HostConfiguration.class);
    SecurityUtils.setSecurityManager(new DefaultSecurityManager(context.getBean(SamlRealm.class)));
    manager = context.getBean(SamlConfigurationManager.class);
    deploymentManager = context.getBean(SamlDeploymentManager.class);
  }

  @AfterEach
  void stop() {
    context.close();
  }

  @Test
  void createValidatesStoresAndDeploys() throws Exception {
    SamlConfiguration fresh = manager.newConfiguration();
    // The default entity id is the base URL plus "/service/rest/v1/security/saml/metadata".
    assertEquals("http://localhost:8081/service/rest/v1/security/saml/metadata", fresh.getEntityId());
    assertNull(fresh.getMapping().getUsernameAttributeName());
    assertFalse(manager.isConfigured());

    // Creating generates a key store with a key entry under the alias "saml", and gives the record
    // an id.
    SamlConfiguration created = manager.create(configure(fresh, IDP_METADATA));

    assertNotNull(created.getId());
    assertTrue(created.getKeyStore().isKeyEntry("saml"));
    assertTrue(manager.isConfigured());
    SamlDeployment deployment = deploymentManager.getSamlDeployment();
    assertEquals(created.getEntityId(), deployment.getEntityID());
    assertEquals("http://localhost:8180/idp", deployment.getIDP().getEntityID());
    assertEquals(Binding.REDIRECT, deployment.getIDP().getSingleSignOnService().getRequestBinding());
    assertEquals("http://localhost:8180/idp/sso", deployment.getIDP().getSingleSignOnService().getRequestBindingUrl());
    // The assertion consumer URL is the base URL plus "/saml".
    assertEquals("http://localhost:8081/saml",
        deployment.getIDP().getSingleSignOnService().getAssertionConsumerServiceUrl().toString());
    assertFalse(deployment.getIDP().getSingleSignOnService().validateResponseSignature());
    // The deployment signs with the private key stored under "saml", which is read with the
    // password decrypted from its Secret.
    assertEquals(deployment.getSigningKeyPair().getPrivate(), created.getKeyStore()
        .getKey("saml", created.getKeyStorePassword().decrypt()));

    // With only a realm named "other" installed, isConfigured turns false even though the
    // configuration is still stored.
    SecurityUtils.setSecurityManager(new DefaultSecurityManager(new SimpleAccountRealm("other")));
    assertFalse(manager.isConfigured());
  }

  @Test
  void onlyOneConfigurationAndFailedCreateDropsItsSecret() {
    // Without SingleSignOn elements, create throws, yet a record with a key store is already
    // stored. delete clears it so the next step starts empty.
    SamlConfiguration noSso = configure(manager.newConfiguration(), IDP_METADATA.replaceAll("<md:SingleSignOn[^>]*>", ""));
    assertThrows(RuntimeException.class, () -> manager.create(noSso));
    assertNotNull(manager.loadConfiguration().getKeyStore());
    manager.delete();

    manager.create(configure(manager.newConfiguration(), IDP_METADATA));
    SamlConfiguration second = configure(manager.newConfiguration(), IDP_METADATA);

    // A second create is refused while one configuration exists. The secret made for its key-store
    // password is removed, so decrypt throws.
    assertThrows(SamlConfigurationException.class, () -> manager.create(second));

    Secret secret = second.getKeyStorePassword();
    assertThrows(IllegalStateException.class, secret::decrypt);
  }

  @Test
  void validationChecksConstraintsBeforeMetadata() {
    // The errors are keyed by property path. Only entityId and the username mapping are reported,
    // and the "not xml" metadata is not, because metadata is checked only after the bean
    // constraints pass.
    SamlConfiguration configuration = configure(manager.newConfiguration(), "not xml");
    configuration.setEntityId(null);
    configuration.getMapping().setUsernameAttributeName(null);
    assertEquals(Set.of("entityId", "mapping.usernameAttributeName"), violations(configuration).keySet());

    // Metadata that is not well-formed gives the single message "must be valid XML".
    assertEquals(Set.of("must be valid XML"), violations(configure(manager.newConfiguration(), "<oops")).values()
        .stream().collect(Collectors.toSet()));
    // Renames the IdP descriptor and its service into SP ones, so the metadata parses but holds no
    // IDPSSODescriptor.
    String spOnly = IDP_METADATA.replace("IDPSSODescriptor", "SPSSODescriptor")
        .replace("SingleSignOnService", "AssertionConsumerService")
        .replace("Location", "index=\"0\" Location");
    assertEquals("IdP metadata must contain an IDPSSODescriptor",
        violations(configure(manager.newConfiguration(), spOnly)).get("idpMetadata"));
    // Well-formed XML that is not metadata gives a message starting with "IdP metadata could not
    // be parsed".
    assertTrue(violations(configure(manager.newConfiguration(), "<foo/>")).get("idpMetadata")
        .startsWith("IdP metadata could not be parsed"));
    // None of the failed creates above stored a record.
    assertNull(manager.loadConfiguration());
  }

  @Test
  void updateNeedsTheExistingConfiguration() {
    SamlConfiguration absent = configure(manager.newConfiguration(), IDP_METADATA);
    // update fails when nothing is stored, and again when the id differs from the stored record's.
    assertThrows(SamlConfigurationException.class, () -> manager.update(absent));

    SamlConfiguration configuration = manager.create(configure(manager.newConfiguration(), IDP_METADATA));
    SamlConfiguration other = configure(manager.newConfiguration(), IDP_METADATA);
    other.setId("other");
    assertThrows(SamlConfigurationException.class, () -> manager.update(other));

    configuration.setEntityId("urn:changed");
    configuration.setValidateAssertionSignature(true);
    // update also rebuilds the deployment, so the new entity id and the assertion-signature flag
    // appear there.
    manager.update(configuration);

    assertEquals("urn:changed", manager.loadConfiguration().getEntityId());
    assertEquals("urn:changed", deploymentManager.getSamlDeployment().getEntityID());
    assertTrue(deploymentManager.getSamlDeployment().getIDP().getSingleSignOnService().validateAssertionSignature());
  }

  @Test
  void deleteDropsRecordDeploymentAndSecret() {
    // The Secret is kept so the test can check after delete that it no longer decrypts.
    Secret secret = manager.create(configure(manager.newConfiguration(), IDP_METADATA)).getKeyStorePassword();

    manager.delete();

    assertNull(manager.loadConfiguration());
    assertNull(deploymentManager.getSamlDeployment());
    assertThrows(IllegalStateException.class, secret::decrypt);
  }

  @Test
  void onlyRemoteChangeEventsRedeploy() {
    manager.create(configure(manager.newConfiguration(), IDP_METADATA));
    // The deployment is cleared so that any rebuild becomes visible. The EventBus delivers on the
    // posting thread, so each post's effect can be checked right after it.
    deploymentManager.clearSamlDeployment();
    EventBus eventBus = context.getBean(EventBus.class);

    eventBus.post(new SamlConfigurationChangedEvent(true));
    // An event built with true leaves the deployment cleared; one built with false rebuilds it.
    assertNull(deploymentManager.getSamlDeployment());

    eventBus.post(new SamlConfigurationChangedEvent(false));
    assertNotNull(deploymentManager.getSamlDeployment());
  }

  @Test
  void exportThenRestoreCreatesWithNewKeyStore(@TempDir final Path dir) throws Exception {
    SamlConfigurationExport export = context.getBean(SamlConfigurationExport.class);
    SamlConfiguration original = manager.create(configure(manager.newConfiguration(), IDP_METADATA));
    export.export(dir.toFile());
    String json = Files.readString(dir.resolve("SamlConfigurationExport.json"));
    // The export leaves out the key store.
    assertFalse(json.contains("keyStore"));
    manager.delete();

    // Restoring from a directory that does not exist creates nothing and throws nothing.
    export.restore(new File(dir.toFile(), "missing"));
    assertNull(manager.loadConfiguration());
    export.restore(dir.toFile());

    SamlConfiguration restored = manager.loadConfiguration();
    // Restore creates the record anew: a new id, a new key-store secret and a rebuilt deployment,
    // while the metadata and the mapping are carried over.
    assertNotEquals(original.getId(), restored.getId());
    assertEquals(original.getIdpMetadata(), restored.getIdpMetadata());
    assertEquals("groups", restored.getMapping().getGroupsAttributeName());
    assertNotEquals(original.getKeyStorePassword().getId(), restored.getKeyStorePassword().getId());
    assertNotNull(deploymentManager.getSamlDeployment());
  }

  /**
   * create must throw ConstraintViolationException, and each violation is mapped from its property
   * path to its message. Two violations on the same path would make toMap throw.
   */
  private Map<String, String> violations(final SamlConfiguration configuration) {
    ConstraintViolationException e = assertThrows(ConstraintViolationException.class,
        () -> manager.create(configuration));
    return e.getConstraintViolations().stream()
        .collect(Collectors.toMap(violation -> violation.getPropertyPath().toString(), ConstraintViolation::getMessage));
  }
}
