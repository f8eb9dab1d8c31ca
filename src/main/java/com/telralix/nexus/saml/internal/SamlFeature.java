/*
 * Registers SAML as a sub-feature of the professional licensing feature and supplies its id and
 * display texts. The constructor registers the instance with the injected
 * NexusProfessionalFeature. The getters return static values read once, at class load, from an
 * I18N message bundle.
 */
package com.telralix.nexus.saml.internal;

import com.telralix.nexus.licensing.ext.AbstractNexusFeature;
import com.telralix.nexus.licensing.ext.NexusProfessionalFeature;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;

@Named("saml")
public class SamlFeature
    extends AbstractNexusFeature
{
  public static final String ID = "saml";

  @Inject
  public SamlFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    // Registration is a side effect of injection, so every constructed instance registers itself.
    nexusProfessionalFeature.registerSubFeature(this);
  }

  /**
   * Must stay declared above the constants below, since static initializers run in textual order
   * and those constants read from it.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("SAML Plugin")
    String description();

    @DefaultMessage("SAML")
    String name();

    @DefaultMessage("SAML")
    String shortName();
  }
}
