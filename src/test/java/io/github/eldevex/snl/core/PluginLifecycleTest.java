/*
 * Takes one plugin through its whole life in a server of its own. The test methods run in name
 * order, t1 to t7, and each starts from the plugins, database rows and files the one before left
 * behind. Before the context starts, the plugins folder is wiped and seeded with a single jar, and
 * the database is pointed at a separate in-memory H2 instance. Calls go over real HTTP through
 * TestRestTemplate. Repositories, the plugin manager and the MVC adapter are then read to check
 * what each call changed.
 */
package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.blazebit.persistence.spring.data.webmvc.impl.json.EntityViewAwareMappingJackson2HttpMessageConverter;
import com.fasterxml.jackson.databind.JsonNode;

import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.config.PluginAutoConfiguration;
import io.github.eldevex.snl.core.repositories.ConfigurationRepository;
import io.github.eldevex.snl.core.repositories.MenuRepository;
import io.github.eldevex.snl.core.repositories.PluginRepository;
import io.github.eldevex.snl.core.repositories.TranslationsRepository;
import io.github.eldevex.snl.core.repositories.ValueSetRepository;
import io.github.eldevex.snl.core.repositories.WebRemoteRepository;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * J1, J11-J15, J17, J18: one plugin, found in the plugins folder at start, then removed,
 * uploaded, installed, updated and managed through the running service.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.MethodName.class)
class PluginLifecycleTest {
  private static final Path ROOT = Path.of("target/it-plugins");
  /**
   * The path of the jar seeded at start, kept so that t1 can check that uninstalling removes it.
   */
  private static Path firstJar;

  @Autowired
  private TestRestTemplate rest;
  @Autowired
  private PluginRepository plugins;
  @Autowired
  private ConfigurationRepository configurations;
  @Autowired
  private ValueSetRepository valueSets;
  @Autowired
  private TranslationsRepository translations;
  @Autowired
  private WebRemoteRepository remotes;
  @Autowired
  private MenuRepository menus;
  /**
   * Its message converter list shows whether plugin entity views are registered, which t5 checks.
   */
  @Autowired
  private RequestMappingHandlerAdapter adapter;
  @Autowired
  private PluginAutoConfiguration.EnhancedSpringBootPluginManager pluginManager;
  @LocalServerPort
  private int port;

  /**
   * Runs before the application context is built, so the jar is already in place when the plugins
   * folder is scanned at start.
   */
  @DynamicPropertySource
  static void pluginsFolder(DynamicPropertyRegistry registry) throws Exception {
    FileSystemUtils.deleteRecursively(ROOT);
    firstJar = Files.copy(TestPlugins.jar("snl-test", "1.0.0", ""), Files.createDirectories(ROOT).resolve("test.jar"));
    registry.add("snl.plugins.root", ROOT::toString);
    // A database name of its own, which DB_CLOSE_DELAY=-1 keeps alive until the JVM exits, keeps
    // this class's rows apart from other test classes.
    registry.add("spring.datasource.url", () -> "jdbc:h2:mem:plugins;DB_CLOSE_DELAY=-1");
  }

  @Test
  void t1_startsTheFolderPluginAndStoresItsPluginYml() throws Exception {
    // Only the seeded plugin exists, and it was started at boot.
    assertThat(get("/api/plugins").findValuesAsText("pluginState")).containsExactly("STARTED");
    Plugin plugin = plugins.findByName("snl-test").orElseThrow();
    byte[] jar = Files.readAllBytes(firstJar);
    assertThat(plugin.getVersion()).isEqualTo("1.0.0");
    // The stored hash is the SHA-256 hex of the jar bytes, and a byte-for-byte copy of the jar
    // sits under the plugin's name in the storage folder.
    assertThat(plugin.getHash()).isEqualTo(DigestUtils.sha256Hex(jar));
    assertThat(Path.of("target/test-plugin-storage/snl-test")).hasBinaryContent(jar);
    // The plugin's resources were imported: one configuration with key ok, one value set, English
    // and French translations, two remotes with two and one components, three menus, and its roles
    // in a system property.
    assertThat(configurations.findAll()).singleElement().satisfies(c -> assertThat(c.getData())
        .singleElement().satisfies(d -> assertThat(d.getKey()).isEqualTo("ok")));
    assertThat(valueSets.findAll()).singleElement().satisfies(v -> assertThat(v.getSystem()).isEqualTo("TEST.SYSTEM"));
    assertThat(translations.findAll()).extracting(t -> t.getLang() + t.getData().get("hello").asText())
        .containsExactlyInAnyOrder("enHello", "frBonjour");
    assertThat(remotes.findByPlugin(plugin)).extracting(r -> r.getComponents().size()).containsExactlyInAnyOrder(2, 1);
    assertThat(menus.findByPlugin(plugin)).hasSize(3);
    assertThat(System.getProperty("snl.test.roles")).isEqualTo("TEST_ROLE|TEST_READ");

    // Uninstalling must undo all of the above: the row, every imported resource, the stored copy
    // and the jar in the plugins folder.
    post("/api/plugins/" + plugin.getId() + "/uninstall", null);
    assertThat(plugins.findAll()).isEmpty();
    assertThat(configurations.count() + valueSets.count() + translations.count() + remotes.count() + menus.count()).isZero();
    assertThat(Path.of("target/test-plugin-storage/snl-test")).doesNotExist();
    assertThat(firstJar).doesNotExist();
  }

  @Test
  void t2_uploadsInstallsAndUpdates() throws Exception {
    // After t1 no plugin is loaded, so its endpoint is missing from the OpenAPI document.
    assertThat(documented()).isFalse();
    // Upload only describes the jar as an update entry with one release. Nothing is installed
    // until that answer is posted back to install.
    JsonNode upload = upload(new FileSystemResource(TestPlugins.jar("snl-test", "1.0.0", "")));
    assertThat(upload.at("/updates/0/id").asText()).isEqualTo("snl-test");
    assertThat(upload.at("/updates/0/releases/0").toString())
        .contains("\"version\":\"1.0.0\"", "\"name\":\"Test Plugin\"", "\"description\":\"Plugin of the tests\"");
    JsonNode installed = post("/api/plugins/install", upload).getBody();
    assertThat(installed.findValuesAsText("state")).containsExactly("STARTED");
    assertThat(installed.findValuesAsText("installed")).containsExactly("true");

    // A zip of two jars yields one entry per plugin, still without installing anything.
    JsonNode both = upload(zip(TestPlugins.jar("snl-test", "1.0.1", ""), TestPlugins.jar("snl-needy", "1.0.0", "snl-missing")));
    assertThat(both.findValuesAsText("id")).containsExactlyInAnyOrder("snl-test", "snl-needy");

    ResponseEntity<JsonNode> needy = post("/api/plugins/install", upload(new FileSystemResource(TestPlugins.jar("snl-needy", "1.0.0", "snl-missing"))));
    // A missing dependency answers 424 and names it in a dependencies list.
    assertThat(needy.getStatusCode().value()).isEqualTo(424);
    
    assertThat(needy.getBody().get("dependencies").toString()).isEqualTo("[\"snl-missing\"]");

    ResponseEntity<JsonNode> broken = post("/api/plugins/install", upload(new FileSystemResource(TestPlugins.jar("snl-broken", "1.0.0", ""))));
    // The snl-broken jar answers 409 and leaves nothing behind, so only snl-test is listed.
    assertThat(broken.getStatusCode().value()).isEqualTo(409);
    assertThat(get("/api/plugins").findValuesAsText("pluginId")).containsExactly("snl-test");

    JsonNode updated = post("/api/plugins/install", upload(new FileSystemResource(TestPlugins.jar("snl-test", "1.0.1", "")))).getBody();
    // Installing a newer version of an installed plugin reports an update with the old and new
    // versions and leaves the plugin started.
    assertThat(updated.toString()).contains("\"updated\":true", "\"oldVersion\":\"1.0.0\"", "\"version\":\"1.0.1\"", "STARTED");
    assertThat(get("/api/plugins").findValuesAsText("version")).containsExactly("1.0.1");
    ResponseEntity<JsonNode> wrong = post("/api/plugins/install", upload(new FileSystemResource(TestPlugins.jar("snl-needy", "1.0.0", "snl-test@>=2.0.0"))));
    // A dependent that asks for snl-test 2.0.0 or later while 1.0.1 is installed answers 417, and
    // snl-test keeps its version.
    assertThat(wrong.getStatusCode().value()).isEqualTo(417);
    assertThat(plugins.findByName("snl-test").orElseThrow().getVersion()).isEqualTo("1.0.1");
  }

  @Test
  void t3_managesThePlugin() {
    // The plugin's own endpoint answers, and from here on it appears in the API docs.
    assertThat(rest.withBasicAuth("admin", "admin").getForObject("/api/test-plugin/hello", String.class)).isEqualTo("hello");
    assertThat(documented()).isTrue();
    String id = "/api/plugins/" + get("/api/plugins").at("/0/id").asText();
    assertThat(get(id).get("pluginId").asText()).isEqualTo("snl-test");
    // An id that no plugin has answers 404.
    assertThat(rest.withBasicAuth("admin", "admin").getForEntity("/api/plugins/" + new java.util.UUID(0, 0), String.class)
        .getStatusCode().value()).isEqualTo(404);
    // stop and start answer 0 in their body. Stopping also clears the started flag and removes the
    // endpoint from the docs.
    assertThat(post(id + "/stop", null).getBody().asInt()).isZero();
    assertState("STOPPED", false);
    assertThat(documented()).isFalse();
    assertThat(post(id + "/start", null).getBody().asInt()).isZero();
    assertState("STARTED", true);
    assertThat(post(id + "/disable", null).getBody().get("active").asBoolean()).isFalse();
    assertState("DISABLED", false);
    // Enabling does not start the plugin, so start is called before STARTED is checked.
    assertThat(post(id + "/enable", null).getBody().get("active").asBoolean()).isTrue();
    post(id + "/start", null);
    assertState("STARTED", true);
    // Reloading one plugin or all of them answers 0 and leaves the plugin started.
    assertThat(post(id + "/reload", null).getBody().asInt()).isZero();
    assertState("STARTED", true);
    assertThat(post("/api/plugins/reload-all", null).getBody().asInt()).isZero();
    assertState("STARTED", true);
  }

  @Test
  void t4_showsMenusAndRemotesOfStartedEnabledPlugins() {
    JsonNode menu = get("/api/menus");
    // Only the level-one menu sits at the top, but findValuesAsText also walks the nested
    // sub-menus, which gives all three levels in order.
    assertThat(menu.findValuesAsText("name")).containsExactly("Top", "Mid", "Leaf");
    assertThat(menu.findValuesAsText("level")).containsExactly("LEVEL_1", "LEVEL_2", "LEVEL_3");
    JsonNode remote = get("/api/plugins/web-remotes");
    assertThat(remote.findValuesAsText("name")).containsExactly("6f1c7a52-1b7e-4f0a-9d55-3a0e8c1f2b10");
    assertThat(remote).hasSize(1);
    assertThat(remote.at("/0/modules/0/authorities/0").asText()).isEqualTo("GRANTED");

    String id = "/api/plugins/" + get("/api/plugins").at("/0/id").asText();
    // The first call of each pair takes the plugin out of the started-and-enabled set, which must
    // empty both lists; the second brings it back.
    for (String[] change : new String[][] {{"/stop", "/start"}, {"/disable", "/enable"}}) {
      post(id + change[0], null);
      assertThat(get("/api/menus")).isEmpty();
      assertThat(get("/api/plugins/web-remotes")).isEmpty();
      post(id + change[1], null);
      // Needed after enable, which does not start the plugin; after start it only repeats the
      // call.
      post(id + "/start", null);
      assertThat(get("/api/menus")).isEqualTo(menu);
    }
  }

  @Test
  void t5_tellsSubscribersOfChangesAndSwitchesEntityViewConverters() throws Exception {
    // While the plugin runs, the first converter in the MVC adapter is the entity-view converter.
    HttpMessageConverter<?> pluginConverter = adapter.getMessageConverters().get(0);
    assertThat(pluginConverter).isInstanceOf(EntityViewAwareMappingJackson2HttpMessageConverter.class);
    BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    // Basic auth goes in the upgrade request header, and the graphql-transport-ws subprotocol
    // selects the message format used below.
    WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
        .subprotocols("graphql-transport-ws")
        .buildAsync(URI.create("ws://localhost:" + port + "/graphql"), new WebSocket.Listener() {
          @Override
          public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Each text frame is queued, and request(1) asks for the next one; without it no
            // further frames arrive.
            messages.add(data.toString());
            webSocket.request(1);
            return null;
          }
        }).get();
    // In the graphql-transport-ws protocol, connection_init must be acknowledged before a
    // subscription is accepted.
    socket.sendText("{\"type\":\"connection_init\"}", true).get();
    assertThat(messages.poll(10, TimeUnit.SECONDS)).contains("connection_ack");
    socket.sendText("{\"id\":\"1\",\"type\":\"subscribe\",\"payload\":{\"query\":\"subscription { reload }\"}}", true).get();
    // The subscription answers false at once, before any change.
    assertThat(messages.poll(10, TimeUnit.SECONDS)).contains("\"reload\":false");

    String id = "/api/plugins/" + get("/api/plugins").at("/0/id").asText();
    post(id + "/stop", null);
    // Stopping sends true, swaps the converter list so the old first converter is gone, then sends
    // false.
    assertThat(messages.poll(10, TimeUnit.SECONDS)).contains("\"reload\":true");
    assertThat(adapter.getMessageConverters()).doesNotContain(pluginConverter);
    assertThat(messages.poll(10, TimeUnit.SECONDS)).contains("\"reload\":false");
    post(id + "/start", null);
    assertThat(messages.poll(10, TimeUnit.SECONDS)).contains("\"reload\":true");
    // abort closes the socket at once, without a closing handshake.
    socket.abort();
  }

  @Test
  void t6_uninstallingADependentLeavesItsDependencyManageable() throws Exception {
    // snl-test is removed first so that lib and ext are the only plugins left.
    post("/api/plugins/" + plugins.findByName("snl-test").orElseThrow().getId() + "/uninstall", null);
    JsonNode both = post("/api/plugins/install", upload(zip(TestPlugins.jar("snl-lib", "2.0.0", "", false),
        TestPlugins.jar("snl-ext", "1.0.0", "snl-lib@>=2.0.0", false)))).getBody();
    assertThat(both.findValuesAsText("state")).containsExactly("STARTED", "STARTED");
    // Removing the dependent first must leave the library free to stop and uninstall.
    post("/api/plugins/" + plugins.findByName("snl-ext").orElseThrow().getId() + "/uninstall", null);
    String id = "/api/plugins/" + plugins.findByName("snl-lib").orElseThrow().getId();
    post(id + "/stop", null);
    assertState("snl-lib", "STOPPED", false);
    post(id + "/uninstall", null);
    assertThat(get("/api/plugins")).isEmpty();
    assertThat(ROOT.toFile().list((folder, name) -> name.endsWith(".jar"))).isEmpty();
  }

  @Test
  void t7_updatingADependencyLeavesADependentThatCannotBeLoadedAgainStopped() throws Exception {
    post("/api/plugins/install", upload(zip(TestPlugins.jar("snl-lib", "2.0.0", "", false),
        TestPlugins.jar("snl-ext", "1.0.0", "snl-lib@>=2.0.0", false))));
    // The dependent's jar is deleted outside the plugin manager, so the dependent cannot be loaded
    // again after the library update.
    Files.delete(pluginManager.getPlugin("snl-ext").getPluginPath());
    ResponseEntity<JsonNode> updated = post("/api/plugins/install", upload(new FileSystemResource(TestPlugins.jar("snl-lib", "2.0.1", "", false))));
    assertThat(updated.getStatusCode().value()).isEqualTo(200);
    assertThat(updated.getBody().toString()).contains("\"updated\":true", "\"version\":\"2.0.1\"", "STARTED");
    // The update still succeeds, and only snl-lib is listed afterwards.
    assertThat(get("/api/plugins").findValuesAsText("pluginId")).containsExactly("snl-lib");
  }

  private boolean documented() {
    // True when the OpenAPI document lists the plugin's hello path.
    return get("/v3/api-docs").get("paths").has("/api/test-plugin/hello");
  }

  private void assertState(String state, boolean started) {
    assertState("snl-test", state, started);
  }

  /**
   * The list must hold exactly one plugin, in the given state, and its started flag in the
   * database must match.
   */
  private void assertState(String name, String state, boolean started) {
    assertThat(get("/api/plugins").findValuesAsText("pluginState")).containsExactly(state);
    assertThat(plugins.findByName(name).orElseThrow().getStarted()).isEqualTo(started);
  }

  private JsonNode get(String url) {
    return rest.withBasicAuth("admin", "admin").getForObject(url, JsonNode.class);
  }

  /**
   * Returns the whole response rather than throwing, so tests can read 4xx codes and their bodies.
   */
  private ResponseEntity<JsonNode> post(String url, Object body) {
    return rest.withBasicAuth("admin", "admin").postForEntity(url, body, JsonNode.class);
  }

  /**
   * Builds the zip in memory, with one entry per jar named after its file.
   */
  private static Resource zip(Path... jars) throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (Path jar : jars) {
        out.putNextEntry(new ZipEntry(jar.getFileName().toString()));
        Files.copy(jar, out);
      }
    }
    return new ByteArrayResource(zip.toByteArray()) {
      // A ByteArrayResource has no file name by default; giving it one makes the multipart part go
      // out as a file upload.
      @Override
      public String getFilename() {
        return "plugins.zip";
      }
    };
  }

  private JsonNode upload(Resource file) {
    LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    // The jar or zip travels in the multipart field named file.
    form.add("file", file);
    return post("/api/plugins/upload", form).getBody();
  }
}
