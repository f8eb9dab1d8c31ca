package org.sonatype.licensing.feature;

import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.licensing.LicensingException;

/**
 * Stand-in for the host's licence verifier. No licence can be had here, so every check is refused.
 */
public class LicenseFeatureVerifier
{
  public void verifyLicenseAndFeature(final AbstractNexusFeature feature) throws LicensingException {
    throw new LicensingException("No licence for feature " + feature.getId());
  }
}
