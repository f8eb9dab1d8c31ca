/*
 * Checks a SAML configuration before it is stored, in two stages. Bean constraints are checked
 * first with a Validator taken fresh from the provider on each call, and the identity provider
 * metadata is checked only if none of them fail. The metadata check first parses the text as XML
 * with a SafeXml-built parser, then hands it to SamlMetadataTool as an entity descriptor. Every
 * failure leaves as a ConstraintViolationException, so callers can handle field errors and
 * metadata errors the same way.
 */
package com.telralix.nexus.saml.persist;

import com.google.common.collect.Sets;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.internal.SamlMetadataTool;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;

import javax.annotation.Nullable;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;
import javax.validation.constraints.NotNull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.sonatype.nexus.common.io.SafeXml;
import org.sonatype.nexus.validation.ConstraintViolationFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import static com.google.common.base.Preconditions.checkNotNull;

@Singleton
@Component
@ConditionalOnEdition(pro = true)
public class SamlConfigurationValidator
{
  /**
   * Held as a Provider rather than a Validator; get() is called once per validate call.
   */
  private final Provider<Validator> validatorProvider;

  private final ConstraintViolationFactory constraintViolationFactory;

  private final SamlMetadataTool samlMetadataTool;

  @Inject
  public SamlConfigurationValidator(
      final ConstraintViolationFactory constraintViolationFactory,
      final Provider<Validator> validatorProvider,
      final SamlMetadataTool samlMetadataTool)
  {
    this.constraintViolationFactory = constraintViolationFactory;
    this.validatorProvider = validatorProvider;
    // Only the metadata tool is null-checked here; the other two dependencies are stored as given.
    this.samlMetadataTool = checkNotNull(samlMetadataTool);
  }

  @Nullable
  public void validate(@NotNull final SamlConfiguration samlConfiguration) {
    // Runs the entity's annotation constraints; any violation ends validation here, so the
    // metadata is never parsed.
    Set<ConstraintViolation<SamlConfiguration>> constraintViolations = validatorProvider.get()
        .validate(samlConfiguration);
    if (!constraintViolations.isEmpty()) {
      throw new ConstraintViolationException(constraintViolations);
    }

    // Reached only when every bean constraint passes.
    validateIdpMetadata(samlConfiguration);
  }

  private void validateIdpMetadata(final SamlConfiguration samlConfiguration) {
    // First check that the metadata is well-formed XML
    try {
      DocumentBuilderFactory dbFactory = SafeXml.newdocumentBuilderFactory();
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      // The parsed Document is discarded; the call serves only to prove that the text is
      // well-formed before the SAML-specific parse.
      dBuilder.parse(new InputSource(new StringReader(samlConfiguration.getIdpMetadata())));

      // then parse it as a SAML entity descriptor
      samlMetadataTool.parseEntityDescriptor(samlConfiguration.getIdpMetadata());
    }
    catch (ParserConfigurationException | SAXException | IOException e) {
      // Parser setup, syntax and read errors all become one fixed message on the idpMetadata path,
      // so the parser's own detail does not reach the caller.
      throw new ConstraintViolationException(
          Sets.newHashSet(createViolation("idpMetadata", "must be valid XML")));
    }
    catch (IllegalArgumentException e) {
      // An IllegalArgumentException raised anywhere in the try block, such as from
      // parseEntityDescriptor, keeps its own message as the violation text on idpMetadata.
      throw new ConstraintViolationException(
          Sets.newHashSet(createViolation("idpMetadata", e.getMessage())));
    }
  }

  /**
   * Turns each metadata error into a violation keyed by field path, which the callers above wrap
   * in a one-element set.
   */
  private ConstraintViolation<?> createViolation(String path, String message) {
    return constraintViolationFactory.createViolation(path, message);
  }
}
