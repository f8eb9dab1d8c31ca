/*
 * Keeps at most one SAML configuration in the "config" database through the configuration entity
 * adapter. doStart registers the adapter's schema on a short-lived connection. load, create,
 * update and delete are guarded and need the component to be STARTED. create rejects a second
 * configuration, assigns a random UUID id and inserts the record; update and delete find the
 * record by id and do nothing when it is absent. Reads copy the browsed entities into an immutable
 * list inside a transaction.
 */
package com.telralix.nexus.saml.persist.internal.orient;

import com.google.common.collect.ImmutableList;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;
import com.telralix.nexus.saml.persist.SamlConfigurationException;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;
import com.telralix.nexus.saml.persist.internal.SamlConfigurationStore;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.transaction.OrientTransactional;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SCHEMAS;
import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;

/**
 * An orient implementation of the {@link SamlConfigurationStore}.
 */
@Named("orient")
@Priority(Integer.MAX_VALUE)
@ManagedLifecycle(phase = SCHEMAS)
@Singleton
public class OrientSamlConfigurationStore
    extends StateGuardLifecycleSupport
    implements SamlConfigurationStore
{
  private final Provider<DatabaseInstance> databaseInstance;

  private final OrientSamlConfigurationEntityAdapter entityAdapter;

  @Inject
  public OrientSamlConfigurationStore(@Named("config") final Provider<DatabaseInstance> databaseInstance,
                                      final OrientSamlConfigurationEntityAdapter entityAdapter) {
    this.databaseInstance = checkNotNull(databaseInstance);
    this.entityAdapter = checkNotNull(entityAdapter);
  }

  @Override
  protected void doStart() {
    // The connection is used only for schema registration and is closed by try-with-resources once
    // registration is done.
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      entityAdapter.register(db);
    }
  }

  @Nullable
  @Override
  @Guarded(by = STARTED)
  public SamlConfiguration load() {
    // Returns the first record browsed, or null when none exists.
    return loadAll().stream().findFirst().orElse(null);
  }

  @Override
  @Guarded(by = STARTED)
  public synchronized void create(final SamlConfiguration configuration) {
    checkArgument(configuration instanceof OrientSamlConfiguration, "Not an instance of OrientSamlConfiguration");
    if (load() != null) {
      throw new SamlConfigurationException("Can only have one SAML configuration.");
    }

    try {
      OrientTransactional.inTxRetry(databaseInstance).call(db -> {
          // The id is assigned inside the retried lambda, so each retry generates a fresh UUID.
          // Any id already set on the configuration is overwritten.
          configuration.setId(UUID.randomUUID().toString());
          entityAdapter.addEntity(db, (OrientSamlConfiguration) configuration);
          return configuration.getId();
      });
    }
    catch (ORecordDuplicatedException e) {
      // Raised by the unique id index; the message carries the id and entityId that were being
      // inserted.
      throw new IllegalArgumentException(
          String.format("Duplicated record: id=%s , entityId=%s", configuration.getId(), configuration.getEntityId()), e);
    }
  }

  @Override
  @Guarded(by = STARTED)
  public void update(final SamlConfiguration configuration) {
    checkArgument(configuration instanceof OrientSamlConfiguration, "Not an instance of OrientSamlConfiguration");
    try {
      OrientTransactional.inTxRetry(databaseInstance).call(db -> {
            // When no record has this id the lambda returns false and the result is discarded, so
            // updating a missing configuration does nothing. writeEntity may also generate a
            // keystore, as the adapter's writeFields does.
            ODocument doc = entityAdapter.selectById(db, configuration.getId());
            if (doc != null) {
              entityAdapter.writeEntity(doc, (OrientSamlConfiguration) configuration);
              return true;
            }
            else {
              return false;
            }
          });
    }
    catch (OConcurrentModificationException e) {
      // A record changed concurrently is reported to the caller as IllegalArgumentException.
      throw new IllegalArgumentException(String.format("Stale update attempt id=%s, entityId=%s", configuration.getId(),
          configuration.getEntityId()), e);
    }
  }

  @Override
  @Guarded(by = STARTED)
  public void delete(final String id) {
    // Deleting an id with no record returns false inside the transaction and has no other effect.
    OrientTransactional.inTxRetry(databaseInstance).call(db -> {
          ODocument doc = entityAdapter.selectById(db, id);
          if (doc != null) {
            db.delete(doc);
            return true;
          }
          else {
            return false;
          }
        });
  }

  @Override
  public SamlConfiguration newEntity() {
    // Returns the concrete type that the instanceof checks in create and update accept.
    return new OrientSamlConfiguration();
  }

  /**
   * The browsed entities are copied into an immutable list so the result stays usable after the
   * transaction ends.
   */
  private List<SamlConfiguration> loadAll() {
    return OrientTransactional.inTx(databaseInstance)
        .call(db -> ImmutableList.copyOf(entityAdapter.browse(db)));
  }

}
