/*
 * Persists SAML users through a MyBatis-backed DAO supplied by ConfigStoreSupport, and every
 * public operation except newEntity runs in a transaction. Writes hand the DAO SamlUserData
 * instances. Updates first convert a platform User into a fresh entity through SamlUserUtil.
 * Searches load the full stored list and filter it in memory.
 */
package com.telralix.nexus.saml.persist.internal;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.entity.SamlUser;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserSearchCriteria;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * {@link SamlUserStore} implementation with transactional (persistent database) store.
 */
@Component
@Qualifier("mybatis")
@Singleton
@ConditionalOnEdition(pro = true)
public class SamlUserStoreImpl extends ConfigStoreSupport<SamlUserDAO> implements SamlUserStore {

    @Inject
    public SamlUserStoreImpl(final DataSessionSupplier sessionSupplier) {
        super(sessionSupplier);
    }

    @Override
    @Transactional
    public void create(final SamlUser samlUser) {
        // The DAO accepts SamlUserData, so the argument should come from newEntity(); any other
        // SamlUser implementation fails this cast with ClassCastException.
        dao().create((SamlUserData) samlUser);
    }

    @Override
    @Transactional
    public List<SamlUser> list() {
        // Copies the browse result into an immutable list, so callers cannot change it.
        return ImmutableList.copyOf(dao().browse());
    }

    @Override
    @Transactional
    public void deleteUser(final String userId) {
        dao().delete(userId);
    }

    @Override
    @Transactional
    public Set<String> listUserIds() {
        // Collecting into a Set keeps each id once, in no particular order.
        return ImmutableList.copyOf(dao().browse()).stream().map(SamlUser::getId).collect(Collectors.toSet());
    }

    @Override
    public SamlUser newEntity() {
        return new SamlUserData();
    }

    @Transactional
    @Override
    public SamlUser getUser(String userId) {
        // Returns null rather than an empty Optional when no row matches the id.
        return dao().read(userId).orElse(null);
    }

    @Override
    @Transactional
    public void update(final User user) {
        // Builds a new entity from the User's fields and passes it to the DAO to update the stored
        // row.
        dao().update((SamlUserData) toSamlUser(user));
    }

    @Override
    @Transactional
    public Set<User> searchUsers(final UserSearchCriteria criteria) {
        // Loads every stored user, then filters them in memory by the criteria's user id.
        return SamlUserUtil.filterUsers(criteria, list());
    }

    private SamlUser toSamlUser(User user) {
        return SamlUserUtil.userToSamlUser(user, newEntity());
    }
}
