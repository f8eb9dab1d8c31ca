package org.sonatype.nexus.supportzip;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the host's type of data that is restored from a directory.
 */
public interface ImportData
{
  void restore(File restoreDir) throws IOException;
}
