package org.sonatype.nexus.security.privilege;

/**
 * Stand-in for the host's privilege.
 */
public class Privilege
{
}
