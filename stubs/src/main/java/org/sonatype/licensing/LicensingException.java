package org.sonatype.licensing;

/**
 * Stand-in for the host's licensing failure.
 */
public class LicensingException
    extends Exception
{
  public LicensingException(final String message) {
    super(message);
  }
}
