package org.sonatype.nexus.supportzip;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the host's type of configuration that is exported to a directory.
 */
public interface ExportConfigData
{
  void export(File exportDir) throws IOException;
}
