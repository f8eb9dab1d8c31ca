/*
 * Maps the single SAML configuration entity to and from an OrientDB document, with the attribute
 * mapping stored as an embedded sub-document of its own class. Schema setup runs through the
 * two-argument defineType: it creates the mapping class first, then the main class's properties
 * and a unique index on id. On write, a keystore is generated when the entity has none, and the
 * keystore password is encrypted with PasswordHelper. On read, the password is passed through
 * tryDecrypt and handed with the raw bytes to SamlSecurityHelper, which rebuilds the keystore on
 * the entity. selectById returns the raw document so the store can write over an existing record.
 */
package com.telralix.nexus.saml.persist.internal.orient;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.internal.SamlSecurityHelper;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;
import org.sonatype.nexus.security.PasswordHelper;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.orientechnologies.orient.core.metadata.schema.OType.BINARY;
import static com.orientechnologies.orient.core.metadata.schema.OType.BOOLEAN;
import static com.orientechnologies.orient.core.metadata.schema.OType.EMBEDDED;
import static com.orientechnologies.orient.core.metadata.schema.OType.STRING;

/**
 * An entity adapter for the SAML configuration record.
 */
@Named
@Singleton
public class OrientSamlConfigurationEntityAdapter
    extends IterableEntityAdapter<OrientSamlConfiguration>
{
  private static final String P_ID = "id";

  private static final String P_ENTITY_ID = "entityId";

  private static final String P_IDP_METADATA = "idpMetadata";

  private static final String P_MAPPING = "mapping";

  private static final String P_VALIDATE_RESPONSE_SIGNATURE = "validateResponseSignature";

  private static final String P_VALIDATE_ASSERTION_SIGNATURE = "validateAssertionSignature";

  private static final String P_KEY_STORE_PASSWORD = "keyStorePassword";

  private static final String P_KEY_STORE_BYTES = "keyStoreBytes";

  private static final String USERNAME_ATTRIBUTE_NAME = "usernameAttributeName";

  private static final String FIRST_NAME_ATTRIBUTE_NAME = "firstNameAttributeName";

  private static final String LAST_NAME_ATTRIBUTE_NAME = "lastNameAttributeName";

  private static final String EMAIL_ATTRIBUTE_NAME = "emailAttributeName";

  private static final String GROUPS_ATTRIBUTE_NAME = "groupsAttributeName";

  /**
   * The main class is built from type "saml", and the mapping class uses "saml" as prefix and
   * "mapping" as type, so the embedded documents get a class name distinct from the configuration
   * records.
   */
  private static final String DB_CLASS = new OClassNameBuilder().type("saml").build();

  private static final String DB_MAPPING_CLASS = new OClassNameBuilder().prefix("saml").type("mapping").build();

  /**
   * Index name derived from the main class and the id property; defineType uses it to make id
   * unique.
   */
  private static final String I_ID = new OIndexNameBuilder().type(DB_CLASS).property(P_ID).build();

  private final PasswordHelper passwordHelper;

  private final SamlSecurityHelper samlSecurityHelper;

  @Inject
  public OrientSamlConfigurationEntityAdapter(final PasswordHelper passwordHelper,
                                              final SamlSecurityHelper samlSecurityHelper) {
    super(DB_CLASS);

    this.passwordHelper = checkNotNull(passwordHelper);
    this.samlSecurityHelper = checkNotNull(samlSecurityHelper);
  }

  /**
   * Binds id to the query's single placeholder and returns the first matching document, or null
   * when nothing matches. Because of the unique index on id there is at most one match. A null db
   * or id fails at once with NullPointerException.
   */
  public ODocument selectById(final ODatabaseDocumentTx db, final String id) {
    checkNotNull(db);
    checkNotNull(id);
    List<ODocument> results = (List<ODocument>) db.command(selectAllById()).execute(id);
    return results.stream().findFirst().orElse(null);
  }

  @Override
  protected void defineType(final ODatabaseDocumentTx db, final OClass type) {
    // Create the Mapping type
    OSchema schema = db.getMetadata().getSchema();
    // The mapping class must exist before the embedded mapping property below can name it as its
    // linked class.
    OClass mappingType = schema.createClass(DB_MAPPING_CLASS);

    // Of the five mapping attributes, only the username attribute name is required; the other four
    // may be null.
    mappingType.createProperty(USERNAME_ATTRIBUTE_NAME, OType.STRING).setNotNull(true);
    mappingType.createProperty(FIRST_NAME_ATTRIBUTE_NAME, OType.STRING);
    mappingType.createProperty(LAST_NAME_ATTRIBUTE_NAME, OType.STRING);
    mappingType.createProperty(EMAIL_ATTRIBUTE_NAME, OType.STRING);
    mappingType.createProperty(GROUPS_ATTRIBUTE_NAME, OType.STRING);

    // Create SAML type
    type.createProperty(P_ID, OType.STRING).setNotNull(true);
    type.createProperty(P_ENTITY_ID, OType.STRING).setNotNull(true);
    type.createProperty(P_IDP_METADATA, OType.STRING).setNotNull(true);
    // The mapping is embedded in the configuration record as a document of the mapping class, not
    // stored as a separate record, and every configuration must carry one.
    type.createProperty(P_MAPPING, OType.EMBEDDED, mappingType).setNotNull(true);
    // Neither signature flag is required, so readFields may set them to null.
    type.createProperty(P_VALIDATE_RESPONSE_SIGNATURE, OType.BOOLEAN);
    type.createProperty(P_VALIDATE_ASSERTION_SIGNATURE, OType.BOOLEAN);
    // Password and keystore bytes are both required, which is why writeFields generates a keystore
    // before writing when the entity has neither.
    type.createProperty(P_KEY_STORE_PASSWORD, OType.STRING).setNotNull(true);
    type.createProperty(P_KEY_STORE_BYTES, OType.BINARY).setNotNull(true);

    // A second record with an existing id is rejected with ORecordDuplicatedException, which the
    // store's create turns into IllegalArgumentException.
    type.createIndex(I_ID, OClass.INDEX_TYPE.UNIQUE, P_ID);
  }

  @Override
  protected void defineType(final OClass type) {
    // The schema needs the database handle to create the mapping class, so only the two-argument
    // overload defines the type.
    throw new UnsupportedOperationException();
  }

  @Override
  protected OrientSamlConfiguration newEntity() {
    return new OrientSamlConfiguration();
  }

  @Override
  protected void readFields(final ODocument document, final OrientSamlConfiguration entity) {
    entity.setId(document.field(P_ID, STRING));
    entity.setEntityId(document.field(P_ENTITY_ID, STRING));
    entity.setIdpMetadata(document.field(P_IDP_METADATA, STRING));
    // toMapping reads the embedded document directly; the not-null constraint on the mapping
    // property is what keeps it present.
    entity.setMapping(toMapping(document.field(P_MAPPING, EMBEDDED)));
    entity.setValidateResponseSignature(document.field(P_VALIDATE_RESPONSE_SIGNATURE, BOOLEAN));
    entity.setValidateAssertionSignature(document.field(P_VALIDATE_ASSERTION_SIGNATURE, BOOLEAN));
    // The stored value is the encrypted form written by writeFields, so it is decrypted here. The
    // keystore is rebuilt by the helper from password and bytes together rather than by setting
    // the two fields separately.
    String keyStorePassword = passwordHelper.tryDecrypt((String) document.field(P_KEY_STORE_PASSWORD, STRING));
    byte[] keyStoreBytes = document.field(P_KEY_STORE_BYTES, BINARY);
    samlSecurityHelper.setKeyStore(entity, keyStorePassword, keyStoreBytes);
  }

  @Override
  protected void writeFields(final ODocument document, final OrientSamlConfiguration entity) {
    // A keystore is generated only when both password and bytes are null. If exactly one of them
    // is set, it is written unchanged.
    if (entity.getKeyStorePassword() == null && entity.getKeyStoreBytes() == null) {
      samlSecurityHelper.newKeyStore(entity);
    }
    document.field(P_ID, entity.getId());
    document.field(P_ENTITY_ID, entity.getEntityId());
    document.field(P_IDP_METADATA, entity.getIdpMetadata());
    document.field(P_MAPPING, fromMapping(entity.getMapping()));
    document.field(P_VALIDATE_RESPONSE_SIGNATURE, entity.getValidateResponseSignature());
    document.field(P_VALIDATE_ASSERTION_SIGNATURE, entity.getValidateAssertionSignature());
    // The password is encrypted before it is stored; readFields reverses this with tryDecrypt.
    document.field(P_KEY_STORE_PASSWORD, passwordHelper.encrypt(entity.getKeyStorePassword()));
    document.field(P_KEY_STORE_BYTES, entity.getKeyStoreBytes());
  }

  private OSQLSynchQuery<ODocument> selectAllById() {
    // Produces "SELECT FROM <main class> WHERE id = ?", with the id supplied as a bound parameter
    // at execute time.
    return new OSQLSynchQuery<>(String.format("SELECT FROM %s WHERE %s = ?", DB_CLASS, P_ID));
  }

  /**
   * Copies the five attribute names from the embedded document into a fresh Mapping; absent fields
   * come back as null.
   */
  private Mapping toMapping(ODocument document) {
    Mapping mapping = new Mapping();
    mapping.setUsernameAttributeName(document.field(USERNAME_ATTRIBUTE_NAME, STRING));
    mapping.setFirstNameAttributeName(document.field(FIRST_NAME_ATTRIBUTE_NAME, STRING ));
    mapping.setLastNameAttributeName(document.field(LAST_NAME_ATTRIBUTE_NAME, STRING));
    mapping.setEmailAttributeName(document.field(EMAIL_ATTRIBUTE_NAME, STRING));
    mapping.setGroupsAttributeName(document.field(GROUPS_ATTRIBUTE_NAME, STRING));
    return mapping;
  }

  private ODocument fromMapping(Mapping mapping) {
    // Creating the document with the mapping class name makes the embedded value match the linked
    // class declared on the mapping property.
    ODocument document = new ODocument(DB_MAPPING_CLASS);
    document.field(USERNAME_ATTRIBUTE_NAME, mapping.getUsernameAttributeName());
    document.field(FIRST_NAME_ATTRIBUTE_NAME, mapping.getFirstNameAttributeName());
    document.field(LAST_NAME_ATTRIBUTE_NAME, mapping.getLastNameAttributeName());
    document.field(EMAIL_ATTRIBUTE_NAME, mapping.getEmailAttributeName());
    document.field(GROUPS_ATTRIBUTE_NAME, mapping.getGroupsAttributeName());
    return document;
  }
}
