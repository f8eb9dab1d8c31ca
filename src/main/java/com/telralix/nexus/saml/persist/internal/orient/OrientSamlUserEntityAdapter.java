/*
 * Maps SAML user entities to OrientDB documents in their own class, with a unique index on id.
 * Read, delete and update by id go through OrientDB entity actions keyed on the id property.
 * selectById instead returns the raw document, for callers that write fields into it directly.
 * Roles are stored as an embedded set.
 */
package com.telralix.nexus.saml.persist.internal.orient;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;
import org.sonatype.nexus.orient.entity.action.DeleteEntityByPropertyAction;
import org.sonatype.nexus.orient.entity.action.ReadEntityByPropertyAction;
import org.sonatype.nexus.orient.entity.action.UpdateEntityByPropertyAction;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.orientechnologies.orient.core.metadata.schema.OType.EMBEDDEDSET;
import static com.orientechnologies.orient.core.metadata.schema.OType.STRING;

/**
 * An entity adapter for implementation of {@link SamlUser} object.
 */
@Named
@Singleton
public class OrientSamlUserEntityAdapter
    extends IterableEntityAdapter<OrientSamlUser>
{
  private static final String DB_CLASS = new OClassNameBuilder().type("saml_user").build();

  private static final String P_ID = "id";

  private static final String P_FIRST_NAME = "firstName";

  private static final String P_LAST_NAME = "lastName";

  private static final String P_STATUS = "status";

  private static final String P_EMAIL = "email";

  private static final String P_ROLES = "roles";

  private static final String I_ID = new OIndexNameBuilder()
      .type(DB_CLASS)
      .property(P_ID)
      .build();

  /**
   * Each of the three actions is bound to this adapter and to the id property, so read, delete and
   * update look up records by id value rather than by record id.
   */
  private final ReadEntityByPropertyAction<OrientSamlUser> readEntity = new ReadEntityByPropertyAction<>(this, P_ID);

  private final DeleteEntityByPropertyAction delete = new DeleteEntityByPropertyAction(this, P_ID);

  private final UpdateEntityByPropertyAction<OrientSamlUser> update = new UpdateEntityByPropertyAction<>(this, P_ID);

  public OrientSamlUserEntityAdapter() {
    super(DB_CLASS);
  }

  @Override
  protected void defineType(final OClass type) {
    // The id is required and indexed unique; a duplicate insert surfaces in the store as
    // IllegalArgumentException.
    type.createProperty(P_ID, STRING).setNotNull(true);
    type.createProperty(P_FIRST_NAME, STRING);
    type.createProperty(P_LAST_NAME, STRING);
    type.createProperty(P_EMAIL, STRING);
    // Status and roles are required, so a user must carry a non-null status and a non-null roles
    // set, which may be empty.
    type.createProperty(P_STATUS, STRING).setNotNull(true);
    type.createProperty(P_ROLES, EMBEDDEDSET).setNotNull(true);
    type.createIndex(I_ID, OClass.INDEX_TYPE.UNIQUE, P_ID);
  }

  @Override
  protected OrientSamlUser newEntity() {
    return new OrientSamlUser();
  }

  @Override
  protected void readFields(final ODocument document, final OrientSamlUser entity) throws Exception {
    entity.setId(document.field(P_ID, STRING));
    entity.setFirstName(document.field(P_FIRST_NAME, STRING));
    entity.setLastName(document.field(P_LAST_NAME, STRING));
    entity.setEmail(document.field(P_EMAIL, STRING));
    entity.setStatus(document.field(P_STATUS, STRING));
    // The embedded set is read straight into the entity's roles.
    entity.setRoles(document.field(P_ROLES, EMBEDDEDSET));
  }

  @Override
  protected void writeFields(final ODocument document, final OrientSamlUser entity) throws Exception {
    document.field(P_ID, entity.getId());
    document.field(P_FIRST_NAME, entity.getFirstName());
    document.field(P_LAST_NAME, entity.getLastName());
    document.field(P_EMAIL, entity.getEmail());
    document.field(P_STATUS, entity.getStatus());
    document.field(P_ROLES, entity.getRoles());
  }

  /**
   * Binds id to the query's placeholder and returns the single matching document or null. A null
   * db or id throws NullPointerException before any query runs.
   */
  public ODocument selectById(final ODatabaseDocumentTx db, final String id) {
    checkNotNull(db);
    checkNotNull(id);
    List<ODocument> results = (List<ODocument>) db.command(selectAllById()).execute(id);
    return results.stream().findFirst().orElse(null);
  }

  private OSQLSynchQuery<ODocument> selectAllById() {
    // Produces "SELECT FROM <user class> WHERE id = ?", with the id bound as a parameter.
    return new OSQLSynchQuery<>(String.format("SELECT FROM %s WHERE %s = ?", DB_CLASS, P_ID));
  }

  @Nullable
  public OrientSamlUser read(ODatabaseDocumentTx db, String id) {
    return readEntity.execute(db, id);
  }

  public boolean delete(ODatabaseDocumentTx db, String id) {
    // Returns the action's boolean result, which the store's deleteUser passes back from its
    // transaction.
    return delete.execute(db, id);
  }

  public boolean update(ODatabaseDocumentTx db, OrientSamlUser entity) {
    // The record to overwrite is located by the entity's own id.
    return update.execute(db, entity, entity.getId());
  }
}
