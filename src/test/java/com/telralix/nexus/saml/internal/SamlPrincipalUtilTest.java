/*
 * Checks how SamlPrincipalUtil reads a SamlPrincipal built with two attribute maps, one keyed by
 * attribute name and one keyed by friendly name. It covers user-name lookup, group and role
 * extraction, single-attribute lookup and the friendly map as returned.
 */
package com.telralix.nexus.saml.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.telralix.nexus.saml.persist.entity.Mapping;
import org.junit.jupiter.api.Test;
import org.keycloak.adapters.saml.SamlPrincipal;
import org.keycloak.common.util.MultivaluedHashMap;
import org.sonatype.nexus.security.role.RoleIdentifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SamlPrincipalUtilTest
{
  @Test
  void attributesByNameThenFriendlyName() {
    MultivaluedHashMap<String, String> attributes = new MultivaluedHashMap<>();
    attributes.addAll("groups", "dev", "ops", "");
    attributes.add("mail", "jane@example.org");
    MultivaluedHashMap<String, String> friendly = new MultivaluedHashMap<>();
    friendly.addAll("groups", "ops", " ", "qa");
    friendly.add("uid", "jane");
    friendly.add("mail", "other@example.org");
    // The principal's name is "name-id"; the assertion and the name id format are left null.
    SamlPrincipal principal = new SamlPrincipal(null, "name-id", "name-id", null, attributes, friendly);
    Mapping mapping = new Mapping();
    mapping.setGroupsAttributeName("groups");

    mapping.setUsernameAttributeName("uid");
    // "uid" exists only in the friendly map yet is found. A mapped attribute that is missing falls
    // back to the principal's name.
    assertEquals("jane", SamlPrincipalUtil.getUserName(principal, mapping));
    mapping.setUsernameAttributeName("missing");
    assertEquals("name-id", SamlPrincipalUtil.getUserName(principal, mapping));

    // By-name values dev, ops and "" merge with friendly values ops, " " and qa to give dev, ops,
    // qa. Blanks are dropped, the second ops is kept once, and the first-seen order stays.
    assertEquals(List.of("dev", "ops", "qa"), List.copyOf(SamlPrincipalUtil.extractGroups(principal, mapping)));
    assertEquals(Set.of(new RoleIdentifier("SAML", "dev"), new RoleIdentifier("SAML", "ops"),
        new RoleIdentifier("SAML", "qa")), SamlPrincipalUtil.extractRoleIdentifiers(principal, mapping));
    assertEquals("jane@example.org", SamlPrincipalUtil.extractAttribute(principal, "mail").orElseThrow());
    assertNull(SamlPrincipalUtil.extractAttribute(principal, "missing").orElse(null));
    // The friendly map comes back as given, with the blank " " value kept.
    assertEquals(Map.of("groups", List.of("ops", " ", "qa"), "uid", List.of("jane"), "mail",
        List.of("other@example.org")), SamlPrincipalUtil.extractFriendlyAttributes(principal));
  }
}
