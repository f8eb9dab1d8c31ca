/*
 * Stores SAML users in the "security" database through the user entity adapter, whose schema is
 * registered at start. Writes run in retried transactions and reads in plain ones. list copies
 * every user into an immutable list, and listUserIds and searchUsers are built on it, so each of
 * them loads all users. update converts a generic User into a new SAML user entity and writes it
 * over the existing document with the same id. Unlike the configuration store, none of these
 * methods is guarded by lifecycle state.
 */
package com.telralix.nexus.saml.persist.internal.orient;

import com.google.common.collect.ImmutableList;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;
import com.telralix.nexus.saml.persist.entity.SamlUser;
import com.telralix.nexus.saml.persist.internal.SamlUserStore;
import com.telralix.nexus.saml.persist.internal.SamlUserUtil;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.transaction.OrientTransactional;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserSearchCriteria;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SCHEMAS;

/**
 * An orient implementation of the {@link SamlUserStore}.
 */
@Named("orient")
@Priority(Integer.MAX_VALUE)
@ManagedLifecycle(phase = SCHEMAS)
@Singleton
public class OrientSamlUserStore
    extends StateGuardLifecycleSupport
    implements SamlUserStore
{
  private final Provider<DatabaseInstance> databaseInstance;

  private final OrientSamlUserEntityAdapter entityAdapter;

  @Inject
  public OrientSamlUserStore(@Named("security") final Provider<DatabaseInstance> databaseInstance,
                             final OrientSamlUserEntityAdapter entityAdapter) {
    this.databaseInstance = checkNotNull(databaseInstance);
    this.entityAdapter = checkNotNull(entityAdapter);
  }

  @Override
  protected void doStart() {
    // Registers the user schema on a connection that is closed once registration finishes.
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      entityAdapter.register(db);
    }
  }

  @Override
  public void create(final SamlUser samlUser) {
    checkArgument(samlUser instanceof OrientSamlUser, "Not an instance of OrientSamlUser");
    try {

      OrientTransactional.inTxRetry(databaseInstance).call(db -> {
            // The caller must have set the id; a duplicate id trips the unique index and is
            // rethrown as IllegalArgumentException.
            entityAdapter.addEntity(db, (OrientSamlUser) samlUser);
            return samlUser.getId();
      });
    }
    catch (ORecordDuplicatedException e) {
      throw new IllegalArgumentException(String.format("Duplicated record: id=%s", samlUser.getId()), e);
    }
  }

  @Override
  public List<SamlUser> list() {
    return OrientTransactional.inTx(databaseInstance)
        .call(db -> ImmutableList.copyOf(entityAdapter.browse(db)));
  }

  @Override
  public void deleteUser(final String userId) {
    checkNotNull(userId);

    log.trace("Removing user: {}", userId);
    try {
      // When no user has this id the delete action's result is discarded, so the call has no
      // effect.
      OrientTransactional.inTxRetry(databaseInstance).call(db -> entityAdapter.delete(db, userId));
    }
    catch (OConcurrentModificationException e) {
      // OrientDB's concurrency exception is rethrown as java.util.ConcurrentModificationException
      // with the user id in the message.
      throw new ConcurrentModificationException("SamlUser '" + userId + "' updated in the meantime", e);
    }
  }

  @Override
  public Set<String> listUserIds() {
    // Loads every user in order to collect the ids.
    return list().stream().map(SamlUser::getId).collect(Collectors.toSet());
  }

  @Override
  public SamlUser newEntity() {
    return entityAdapter.newEntity();
  }

  @Override
  public void update(final User user) {
    // The conversion runs once, outside the transaction, so retries reuse the same converted
    // entity.
    SamlUser samlUser = toSamlUser(user);
    OrientTransactional.inTxRetry(databaseInstance).call(db -> {
          // If no stored user has this id nothing is written and the false result is discarded.
          ODocument doc = entityAdapter.selectById(db, samlUser.getId());
          if (doc != null) {
            entityAdapter.writeEntity(doc, (OrientSamlUser) samlUser);
            return true;
          }
          else {
            return false;
          }
        });
  }

  @Override
  public Set<User> searchUsers(final UserSearchCriteria criteria) {
    // Filtering happens in memory over the full list of users.
    return SamlUserUtil.filterUsers(criteria, list());
  }

  @Override
  public SamlUser getUser(final String userId) {
    // Returns null when no user has this id.
    return OrientTransactional.inTx(databaseInstance).call(db -> entityAdapter.read(db, userId));
  }

  private SamlUser toSamlUser(final User user) {
    // Fills a fresh entity from the adapter with the User's data, producing the OrientSamlUser
    // instance that update casts to.
    return SamlUserUtil.userToSamlUser(user, entityAdapter.newEntity());
  }
}
