/*
 * Manages the single stored SAML configuration. It validates entities, writes them through
 * SamlConfigurationStore, and after each create or update reloads the stored copy and pushes it
 * into SamlDeploymentManager, clearing the deployment when nothing is stored. Loading also
 * rebuilds the key store from the decrypted password and the stored bytes. Key store password
 * secrets are removed from SecretsService when creation fails and on delete. Remote change events
 * run the same reload-and-deploy path, while local ones are ignored.
 */
package com.telralix.nexus.saml.persist.internal;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.events.SamlConfigurationChangedEvent;
import com.telralix.nexus.saml.internal.SamlDeploymentManager;
import com.telralix.nexus.saml.persist.SamlConfigurationException;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.SamlConfigurationValidator;
import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.realm.RealmManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@Primary
@Singleton
@ConditionalOnEdition(pro = true)
public class DefaultSamlConfigurationManager
    extends ComponentSupport implements SamlConfigurationManager, EventAware, EventAware.Asynchronous {

  private final SamlConfigurationStore configurationStore;

  private final SamlConfigurationValidator configurationValidator;

  private final SamlDeploymentManager samlDeploymentManager;

  private final RealmManager realmManager;

  private final SamlSecurityHelper samlSecurityHelper;

  private final SecretsService secretsService;

  @Inject
  public DefaultSamlConfigurationManager(
      final SamlConfigurationStore configurationStore,
      final SamlConfigurationValidator configurationValidator,
      final SamlDeploymentManager samlDeploymentManager,
      @Lazy final RealmManager realmManager,
      final SecretsService secretsService,
      final SamlSecurityHelper samlSecurityHelper)
  {
    this.configurationStore = checkNotNull(configurationStore);
    this.configurationValidator = checkNotNull(configurationValidator);
    this.samlDeploymentManager = checkNotNull(samlDeploymentManager);
    this.realmManager = checkNotNull(realmManager);
    this.secretsService = checkNotNull(secretsService);
    this.samlSecurityHelper = checkNotNull(samlSecurityHelper);
  }

  @Override
  public SamlConfiguration newConfiguration() {
    // The store only builds the entity; nothing is persisted until create is called.
    SamlConfiguration samlConfiguration = configurationStore.newEntity();

    setDefaults(samlConfiguration);

    return samlConfiguration;
  }

  @Override
  public SamlConfiguration loadConfiguration() {
    SamlConfiguration configuration = configurationStore.load();
    // A configuration without a password is returned without a key store set on it; with one, the
    // secret is decrypted again on every load.
    if (configuration != null && configuration.getKeyStorePassword() != null) {
      samlSecurityHelper.setKeyStore(configuration, configuration.getKeyStorePassword().decrypt(),
          configuration.getKeyStoreBytes());
    }
    return configuration;
  }

  @Override
  public SamlConfiguration create(final SamlConfiguration configuration) {
    try {
      checkNotNull(configuration);
      configurationValidator.validate(configuration);
      // A key store is generated only when both password and bytes are absent; if only one of them
      // is supplied, none is generated and the entity is stored as given.
      if (configuration.getKeyStorePassword() == null && configuration.getKeyStoreBytes() == null) {
        samlSecurityHelper.newKeyStore(configuration);
      }

      configurationStore.create(configuration);
    }
    catch (Exception e) {
      // This runs for a failure at any step up to storing, including validation, so it also removes
      // a password the caller supplied, not only one created by newKeyStore. The original exception
      // is then rethrown.
      if (configuration.getKeyStorePassword() != null) {
        // delete secret
        log.debug("Deleting key store password secret after failed configuration creation", e);
        secretsService.remove(configuration.getKeyStorePassword());
      }

      throw e;
    }
    // Returns the configuration reloaded from the store, not the argument, so the caller sees the
    // persisted state with its key store applied.
    return updateDeploymentManager();
  }

  @Override
  public SamlConfiguration update(final SamlConfiguration configuration) {
    checkNotNull(configuration);
    configurationValidator.validate(configuration);
    // Validation runs before the existence check, so an invalid entity fails with a constraint
    // violation even when no configuration exists.
    checkExistenceForUpdate(configuration);

    configurationStore.update(configuration);
    return updateDeploymentManager();
  }

  @Nullable
  private synchronized SamlConfiguration updateDeploymentManager() {
    SamlConfiguration samlConfiguration = loadConfiguration();
    // An empty store clears the deployment, so a configuration deleted on another node does not
    // stay deployed here.
    if (samlConfiguration == null) {
      log.debug("No persisted SAML Configuration found, clearing deployment.");
      samlDeploymentManager.clearSamlDeployment();
    }
    else {
      log.debug("Updating SamlDeploymentManager with persisted configuration", samlConfiguration);
      samlDeploymentManager.updateFromConfiguration(samlConfiguration);
    }
    return samlConfiguration;
  }

  @Override
  public void delete() {
    // Loaded straight from the store rather than through loadConfiguration, so no key store is
    // rebuilt for an entity that is about to be deleted.
    SamlConfiguration configuration = configurationStore.load();
    if (configuration != null) {
      // delete db records
      configurationStore.delete(configuration.getId());

      // The deployment is cleared after the records are deleted, and the secret is removed last;
      // when nothing is stored, delete does nothing.
      samlDeploymentManager.clearSamlDeployment();

      if (configuration.getKeyStorePassword() != null) {
        // delete secret
        secretsService.remove(configuration.getKeyStorePassword());
      }
    }
  }

  @Override
  public boolean isConfigured() {
    // Returns true only when the SamlRealm realm is enabled and a configuration is stored; if
    // either is missing, the result is false.
    if (realmManager.isRealmEnabled("SamlRealm")) {
      SamlConfiguration configuration = this.loadConfiguration();
      if (configuration != null) {
        return true;
      }
    }
    return false;
  }

  @Subscribe
  public void on(final SamlConfigurationChangedEvent event) {
    // Events marked local are skipped, because create and update on this node already redeploy
    // directly; only remote changes need a reload here.
    if (event.isLocal()) {
      return;
    }
    log.info("Processing remote change to SAML configuration.");
    updateDeploymentManager();
  }

  private void checkExistenceForUpdate(final SamlConfiguration configuration) {
    // Ids are compared with Objects.equals. An update carrying the stored entity's id passes, any
    // other id throws, and a null id on both sides also counts as a match.
    SamlConfiguration existingConfiguration = this.loadConfiguration();
    if (Objects.isNull(existingConfiguration)) {
      throw new SamlConfigurationException("No SAML configuration existed to update.");
    }
    if (!Objects.equals(existingConfiguration.getId(), configuration.getId())) {
      throw new SamlConfigurationException(
          "The SAML configuration to update does not match the existing SAML configuration");
    }
  }

  private void setDefaults(final SamlConfiguration configuration) {
    // set defaults
    configuration.setEntityId(BaseUrlHolder.get() + "/service/rest/v1/security/saml/metadata");
    configuration.setMapping(new Mapping());
  }
}
