/*
 * Moves the SAML configuration into and out of JSON files for support-zip export and restore.
 * Export loads the current configuration through the manager and writes it with the inherited
 * JsonExporter helper. Restore reads a SamlConfigurationData back and passes it to the manager's
 * create, so it goes through the same validation and key store handling as any new configuration.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.sonatype.nexus.supportzip.ExportConfigData;
import org.sonatype.nexus.supportzip.ImportData;
import org.sonatype.nexus.supportzip.datastore.JsonExporter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Component that is responsible for exporting and importing (alias restoring) SAML
 * configuration to and from JSON.
 */
@Singleton
@Qualifier("samlConfigurationExport")
@Component
@ConditionalOnEdition(pro = true)
public class SamlConfigurationExport
    extends JsonExporter implements ExportConfigData, ImportData
{

  private final SamlConfigurationManager samlConfigurationManager;

  @Inject
  public SamlConfigurationExport(final SamlConfigurationManager samlConfigurationManager) {
    this.samlConfigurationManager = checkNotNull(samlConfigurationManager);
  }

  public void export(final File exportDir)
      throws IOException
  {
    log.debug("Export SamlConfiguration data to {}", exportDir);
    // The configuration comes from loadConfiguration, so its key store has been set from the
    // decrypted password before it is written; a null result is passed to the exporter unchanged.
    SamlConfiguration configuration = samlConfigurationManager.loadConfiguration();
    exportObjectToJson(configuration, exportDir);
  }

  public void restore(final File restoreDir)
      throws IOException
  {
    log.debug("Restoring SamlConfiguration data from {}", restoreDir);
    Optional<SamlConfigurationData> configuration = importObjectFromJson(restoreDir, SamlConfigurationData.class);
    // Nothing is created when the import yields no object. Otherwise the restore always goes
    // through create, not update, and any validation failure from create propagates out of
    // restore.
    configuration.ifPresent(samlConfigurationManager::create);
  }
}
