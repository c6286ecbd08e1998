package io.github.eldevex.snl.core.api.services;

import java.io.IOException;

/**
 * Keeps the data (the jar) of each plugin under its name.
 */
public interface PluginStorageProvider {

  /**
   * Throws IOException when the data cannot be written; deleteData declares none.
   */
  void saveData(String name, byte[] data) throws IOException;

  void deleteData(String name);
}
