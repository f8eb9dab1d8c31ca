/*
 * Turns IdP metadata text into Keycloak's metadata model and finds the identity-provider role in
 * it. parseEntityDescriptor both parses and rejects metadata without that role. Callers such as
 * SamlDeploymentManager then use the static findIdpDescriptor on the result, relying on the check
 * already made.
 */
package com.telralix.nexus.saml.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.annotation.Nullable;

import org.keycloak.dom.saml.v2.metadata.EntityDescriptorType;
import org.keycloak.dom.saml.v2.metadata.IDPSSODescriptorType;
import org.keycloak.saml.common.exceptions.ParsingException;
import org.keycloak.saml.processing.core.parsers.saml.SAMLParser;
import org.springframework.stereotype.Component;

/**
 * Reads IdP metadata with Keycloak's SAML parser.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class SamlMetadataTool
{
  /**
   * Gives the entity descriptor of the metadata; IllegalArgumentException, saying what is wrong, when
   * the metadata can't be parsed or describes no identity provider.
   */
  public EntityDescriptorType parseEntityDescriptor(final String idpMetadata) {
    Object parsed;
    try {
      // The text is parsed as UTF-8 bytes. Runtime exceptions from the parser are wrapped too, so
      // callers see IllegalArgumentException for every parse failure.
      parsed = SAMLParser.getInstance().parse(new ByteArrayInputStream(idpMetadata.getBytes(StandardCharsets.UTF_8)));
    }
    catch (ParsingException | RuntimeException e) {
      throw new IllegalArgumentException("IdP metadata could not be parsed: " + e.getMessage(), e);
    }
    // An EntitiesDescriptor grouping several entities, or any other SAML document, is rejected
    // here.
    if (!(parsed instanceof EntityDescriptorType)) {
      throw new IllegalArgumentException("IdP metadata must be a single EntityDescriptor");
    }
    EntityDescriptorType entityDescriptor = (EntityDescriptorType) parsed;
    if (findIdpDescriptor(entityDescriptor) == null) {
      throw new IllegalArgumentException("IdP metadata must contain an IDPSSODescriptor");
    }
    return entityDescriptor;
  }

  @Nullable
  static IDPSSODescriptorType findIdpDescriptor(final EntityDescriptorType entityDescriptor) {
    // Searches the descriptors of every choice, skipping choices with no list, and returns the
    // first IDP SSO descriptor. An entity with only other roles gives null.
    return entityDescriptor.getChoiceType().stream()
        .filter(choice -> choice.getDescriptors() != null)
        .flatMap(choice -> choice.getDescriptors().stream())
        .map(EntityDescriptorType.EDTDescriptorChoiceType::getIdpDescriptor)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }
}
