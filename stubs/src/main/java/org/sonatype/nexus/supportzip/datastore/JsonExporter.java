package org.sonatype.nexus.supportzip.datastore;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.goodies.common.ComponentSupport;

/**
 * Stand-in for the host's JSON exporter: one JSON file for each exporter, named after its class, in the
 * given directory.
 */
public abstract class JsonExporter
    extends ComponentSupport
{
  private final ObjectMapper objectMapper = new ObjectMapper();

  protected void exportObjectToJson(final Object object, final File exportDir) throws IOException {
    objectMapper.writeValue(jsonFile(exportDir), object);
  }

  protected <T> Optional<T> importObjectFromJson(final File importDir, final Class<T> type) throws IOException {
    File file = jsonFile(importDir);
    if (!file.isFile()) {
      return Optional.empty();
    }
    return Optional.ofNullable(objectMapper.readValue(file, type));
  }

  private File jsonFile(final File dir) {
    return new File(dir, getClass().getSimpleName() + ".json");
  }
}
