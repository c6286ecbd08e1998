package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Packs the plugin of src/test/plugin into a pf4j jar. Its classes are compiled here, apart from
 * the test classes, because the plugin class loader asks the application's class path first.
 */
final class TestPlugins {
  private static final Path SRC = Path.of("src/test/plugin");
  private static final Path OUT = Path.of("target/test-plugin-classes");
  private static final String PLUGIN = "io.github.eldevex.snl.core.testplugin.TestPlugin";

  static Path jar(String id, String version, String dependencies) throws IOException {
    return jar(id, version, dependencies, true);
  }

  /**
   * Without extensions, for a plugin beside or depending on one that lists them (its class loader
   * finds that list too): sbp registers them by class name.
   */
  static synchronized Path jar(String id, String version, String dependencies, boolean extensions) throws IOException {
    // Compiled once per run: while target/test-plugin-classes exists, edits to TestPlugin.java are
    // not picked up.
    if (!Files.exists(OUT)) {
      // -proc:none stops any annotation processor on the test class path from running; the
      // extension index is written by hand below.
      List<String> args = new ArrayList<>(List.of("-proc:none", "-d", OUT.toString(), "-cp",
          System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
          SRC.resolve("TestPlugin.java").toString()));
      // A non-zero result means the compile failed, and the test stops here instead of packing an
      // empty jar.
      assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new))).isZero();
    }
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.putValue("Plugin-Id", id);
    attributes.putValue("Plugin-Version", version);
    attributes.putValue("Plugin-Class", PLUGIN);
    attributes.putValue("Plugin-Provider", "tests");
    attributes.putValue("Plugin-Dependencies", dependencies);
    // createTempFile gives every jar a unique name, so repeated calls with the same id do not
    // overwrite each other.
    Path jar = Files.createTempFile(Files.createDirectories(Path.of("target/test-jars")), id, ".jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
        Stream<Path> files = Stream.concat(Files.walk(OUT), Files.list(SRC))) {
      for (Path file : files.filter(f -> Files.isRegularFile(f) && !f.toString().endsWith(".java")).toList()) {
        // Classes keep their package path relative to OUT; other files from SRC go to the jar root
        // under their bare name.
        out.putNextEntry(new JarEntry(file.startsWith(OUT) ? OUT.relativize(file).toString() : file.getFileName().toString()));
        Files.copy(file, out);
      }
      if (extensions) {
        out.putNextEntry(new JarEntry("META-INF/extensions.idx"));
        // The nested extension classes are listed by binary name, with '$'.
        out.write((PLUGIN + "$Principal\n" + PLUGIN + "$Roles\n").getBytes());
      }
    }
    return jar;
  }
}
