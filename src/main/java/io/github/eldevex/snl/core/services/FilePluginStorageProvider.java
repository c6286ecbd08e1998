/*
 * Stores and removes raw bytes per name under one folder taken from configuration, with the folder
 * path as the only state.
 */
package io.github.eldevex.snl.core.services;

import io.github.eldevex.snl.core.api.services.PluginStorageProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Keeps each plugin's data in a file named after the plugin, in the folder snl.plugins.storage.
 */
@Service
public class FilePluginStorageProvider implements PluginStorageProvider {

  private final Path storage;

  @Override
  public void saveData(final String name, final byte[] data) throws IOException {
    // Creating the folder on every save lets the first save work on a fresh install. Files.write
    // with no options creates or truncates the file, so saving a name again replaces its bytes.
    Files.write(Files.createDirectories(storage).resolve(name), data);
  }

  @Override
  public void deleteData(final String name) {
    // Missing files and failed deletes are ignored, so deleting a name never saved does nothing.
    FileUtils.deleteQuietly(storage.resolve(name).toFile());
  }

  public FilePluginStorageProvider(@Value("${snl.plugins.storage}") final Path storage) {
    this.storage = storage;
  }
}
