package com.telralix.nexus.saml.internal;

import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlUser;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.adapters.saml.SamlPrincipal;
import org.sonatype.nexus.security.role.RoleIdentifier;

public class SamlPrincipalUtil
{
  private SamlPrincipalUtil() {}

  /**
   * Extracts a username for the User entity from the supplied {@code SamlPrincipal}.
   * Uses correct SAML attribute for finding the user name based on the mapping. If the attribute is not available,
   * falls back to the {@code SamlPrincipal.getName()} method.
   *
   * @param samlPrincipal SAML assertion subject.
   * @return Username.
   */
  @Nullable
  public static String getUserName(SamlPrincipal samlPrincipal, Mapping samlMapping) {
    // Tries the mapped attribute by name, then by friendly name, then the principal's own name;
    // the result may still be null.
    return extractAttribute(samlPrincipal, samlMapping.getUsernameAttributeName())
        .orElseGet(samlPrincipal::getName);
  }

  /**
   * Pulls all groups from attributes based on name and friendly name.
   *
   * @param samlPrincipal SAML assertion subject.
   * @return Unique list of groups.
   */
  public static Set<String> extractGroups(SamlPrincipal samlPrincipal, Mapping samlMapping) {
    // LinkedHashSet keeps first-seen order and drops groups found under both name and friendly
    // name. Example: names ["dev","ops"] and friendly ["ops",""] give {dev, ops}.
    Set<String> groups = new LinkedHashSet<>();
    // Add groups from a defined attribute name from either the name, or friendly name
    Optional.ofNullable(samlPrincipal.getAttributes(samlMapping.getGroupsAttributeName()))
        .ifPresent(groups::addAll);
    Optional.ofNullable(samlPrincipal.getFriendlyAttributes(samlMapping.getGroupsAttributeName()))
        .ifPresent(groups::addAll);
    // Blank entries are removed only after both sources are merged.
    groups.removeIf(StringUtils::isBlank);

    return groups;
  }

  /**
   * Pulls all groups from attributes based on name and friendly name and then maps them to new role identifiers.
   *
   * @param samlPrincipal SAML assertion subject.
   * @return Unique list of role identifiers.
   */
  public static Set<RoleIdentifier> extractRoleIdentifiers(SamlPrincipal samlPrincipal, Mapping samlMapping) {
    // Source "SAML" must match SamlAuthorizationManager.getSource(). The resulting set keeps no
    // order.
    return extractGroups(samlPrincipal, samlMapping).stream()
        .map(group -> new RoleIdentifier("SAML", group))
        .collect(Collectors.toSet());
  }

  /**
   * Parses out a single attribute value by attribute name. It first attempts to find the attribute based on the
   * {@code attribute.getAttribute()} name, and then falls back to the {@code attribute.getFriendlyName()}.
   *
   * @param samlPrincipal SAML assertion subject.
   * @param attributeName Name of attribute to extract.
   * @return Optional with attribute value, or empty if no attribute value is returned from any lookups.
   */
  public static Optional<String> extractAttribute(SamlPrincipal samlPrincipal, String attributeName) {
    // The friendly name is consulted only when the plain attribute name gives no value.
    Optional<String> attributeValue = Optional.ofNullable(samlPrincipal.getAttribute(attributeName));
    return attributeValue.isPresent() ? attributeValue : extractFriendlyAttribute(samlPrincipal, attributeName);
  }


  /**
   * Collectors.toMap throws if any friendly name maps to a null list.
   */
  public static Map<String, List<String>> extractFriendlyAttributes(SamlPrincipal samlPrincipal) {
    return samlPrincipal.getFriendlyNames().stream()
        .collect(Collectors.toMap(Function.identity(), samlPrincipal::getFriendlyAttributes));
  }

  /**
   * Fills in and returns the same user instance; its id is null when no username could be found.
   */
  public static SamlUser toNewSamlUser(SamlPrincipal samlPrincipal, Mapping samlMapping, SamlUser user) {
    user.setId(getUserName(samlPrincipal, samlMapping));
    mapAttributes(samlPrincipal, samlMapping, user);
    return user;
  }

  /**
   * Attributes missing from the assertion leave the user's existing values unchanged.
   */
  public static void mapAttributes(SamlPrincipal samlPrincipal, Mapping samlMapping, SamlUser user) {
    mapAttribute(samlPrincipal, samlMapping::getEmailAttributeName, user::setEmail);
    mapAttribute(samlPrincipal, samlMapping::getFirstNameAttributeName, user::setFirstName);
    mapAttribute(samlPrincipal, samlMapping::getLastNameAttributeName, user::setLastName);
  }

  private static void mapAttribute(
      final SamlPrincipal samlPrincipal,
      final Supplier<String> attributeNameSupplier,
      final Consumer<String> attributeValueConsumer)
  {
    // A null mapped attribute name skips the lookup entirely.
    Optional.ofNullable(attributeNameSupplier.get())
        .ifPresent(attributeName ->
            SamlPrincipalUtil.extractAttribute(samlPrincipal, attributeName)
                .ifPresent(attributeValueConsumer));
  }

  private static Optional<String> extractFriendlyAttribute(SamlPrincipal samlPrincipal, String attributeName) {
    return Optional.ofNullable(samlPrincipal.getFriendlyAttribute(attributeName));
  }
}
