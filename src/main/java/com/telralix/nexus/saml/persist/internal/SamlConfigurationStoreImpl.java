/*
 * Persists the single SAML configuration through a SamlConfigurationDAO, and every operation
 * except newEntity runs in a transaction. create refuses a second configuration by loading first.
 * create and update cast their argument to SamlConfigurationData, so they need objects from
 * newEntity or from load.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationException;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.UUID;

import javax.annotation.Nullable;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * {@link SamlConfigurationStore} implementation with transactional (persistent database) store.
 */
@Component
@Qualifier("mybatis")
@Singleton
@ConditionalOnEdition(pro = true)
public class SamlConfigurationStoreImpl extends ConfigStoreSupport<SamlConfigurationDAO> implements SamlConfigurationStore {

    @Inject
    public SamlConfigurationStoreImpl(final DataSessionSupplier sessionSupplier) {
        super(sessionSupplier);
    }

    /**
     * browse reads every row, and only the first is returned.
     */
    @Nullable
    @Override
    @Transactional
    public SamlConfiguration load() {
        // Returns null when no configuration exists; there is never more than one.
        return dao().browse().stream().findFirst().orElse(null);
    }

    /**
     * Synchronized so that two create calls on this node can't both pass the existence check. It
     * gives no exclusion across nodes.
     */
    @Override
    @Transactional
    public synchronized void create(final SamlConfiguration configuration) {
        if (load() != null) {
            throw new SamlConfigurationException("Can only have one SAML configuration.");
        }
        // Every stored configuration gets a fresh random id, set on the caller's object.
        configuration.setId(UUID.randomUUID().toString());
        // A configuration of another class fails this cast with ClassCastException.
        dao().create((SamlConfigurationData) configuration);
    }

    @Override
    @Transactional
    public void update(final SamlConfiguration configuration) {
        dao().update((SamlConfigurationData) configuration);
    }

    @Override
    @Transactional
    public void delete(final String id) {
        // Deletes by id without checking that the row exists.
        dao().delete(id);
    }

    @Override
    public SamlConfiguration newEntity() {
        return new SamlConfigurationData();
    }
}
