/*
 * Keeps the database in step with the plugin lifecycle by listening to plugin manager state events
 * after `init` registers it. When a plugin starts, its `Plugin` row is created or updated. If the
 * version differs from the stored one, the plugin archive is hashed, stored through
 * `PluginStorageProvider`, and its `plugin.yml` is imported: configurations, value sets,
 * translations, web remotes and menus are replaced, and roles and permissions are handed to every
 * `RolePermissionProcessorExtension`. When a plugin stops, its row is only marked not started if
 * the manager still knows it. Otherwise all rows it owns, its stored data and its row are deleted.
 */
package io.github.eldevex.snl.core.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.eldevex.snl.core.api.config.yml.Permission;
import io.github.eldevex.snl.core.api.config.yml.Role;
import io.github.eldevex.snl.core.api.domain.Configuration;
import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.api.domain.ValueSet;
import io.github.eldevex.snl.core.api.extensions.security.RolePermissionProcessorExtension;
import io.github.eldevex.snl.core.api.services.PluginStorageProvider;
import io.github.eldevex.snl.core.config.yml.PluginConfig;
import io.github.eldevex.snl.core.domain.ExposedComponent;
import io.github.eldevex.snl.core.domain.ExposedModule;
import io.github.eldevex.snl.core.domain.Menu;
import io.github.eldevex.snl.core.domain.WebRemote;
import io.github.eldevex.snl.core.repositories.ConfigurationRepository;
import io.github.eldevex.snl.core.repositories.MenuRepository;
import io.github.eldevex.snl.core.repositories.PluginRepository;
import io.github.eldevex.snl.core.repositories.TranslationsRepository;
import io.github.eldevex.snl.core.repositories.ValueSetRepository;
import io.github.eldevex.snl.core.repositories.WebRemoteRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.laxture.sbp.SpringBootPluginManager;
import org.pf4j.PluginState;
import org.pf4j.PluginStateEvent;
import org.pf4j.PluginStateListener;
import org.pf4j.PluginWrapper;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

@Component
@RequiredArgsConstructor
public class PluginConfigurationProcessor implements PluginStateListener {

  private final MenuRepository menuRepository;

  private final WebRemoteRepository webRemoteRepository;

  private final TranslationsRepository translationsRepository;

  private final ConfigurationRepository configurationRepository;

  private final ValueSetRepository valueSetRepository;

  private final PluginRepository pluginRepository;

  private final PluginStorageProvider pluginStorageProvider;

  private final SpringBootPluginManager pluginManager;

  @Override
  public void pluginStateChanged(PluginStateEvent event) {

    if (event.getPluginState().equals(PluginState.STARTED)) {
      // With no existing row a new `Plugin` is used, so `currentVersion` is null and the first
      // start always imports.
      Plugin plugin = pluginRepository.findByName(event.getPlugin().getPluginId()).orElse(new Plugin());

      final String currentVersion = plugin.getVersion();

      plugin.setStarted(true);

      plugin.setEnabled(true);

      plugin.setName(event.getPlugin().getPluginId());

      final String version = event.getPlugin().getDescriptor().getVersion();
      // `Objects.equals` handles a null version. If the version is unchanged, the archive and
      // config are not reprocessed, but the started and enabled flags are still saved below.
      if (!Objects.equals(currentVersion, version)) {
        Path pluginPath = event.getPlugin().getPluginPath();

        try {
          byte[] data = IOUtils.toByteArray(pluginPath.toUri());

          // Hex SHA-256 of the archive bytes, stored with the version to identify this build.
          String hash = DigestUtils.sha256Hex(data);

          plugin.setHash(hash);

          plugin.setVersion(version);
          // The save comes first so the plugin has an id; `requireNonNull` then guards the reload
          // that feeds `processConfig`.
          plugin = pluginRepository.save(plugin);
          pluginStorageProvider.saveData(plugin.getName(), data);
          pluginRepository.findById(Objects.requireNonNull(plugin.getId())).ifPresent(p -> processConfig(p, event.getPlugin()));
        } catch (Exception e) {
          // A failure reading, hashing, saving or storing ends the event with an unchecked
          // exception, and the final save is not reached. Errors inside `processConfig` are mostly
          // swallowed there instead.
          throw new IllegalStateException(e);
        }
      }

      // Persists the started and enabled flags; on the version-changed path this saves the
      // already-saved entity again.
      pluginRepository.save(plugin);
    }

    if (event.getPluginState().equals(PluginState.STOPPED)) {
      pluginRepository.findByName(event.getPlugin().getPluginId()).ifPresent(plugin -> {
        // A null from the manager means the plugin was unloaded, not just stopped, so everything
        // it owns is removed before its own row.
        if (pluginManager.getPlugin(event.getPlugin().getPluginId()) == null) {
          menuRepository.deleteByPlugin(plugin);
          webRemoteRepository.deleteByPlugin(plugin);
          translationsRepository.deleteByPlugin(plugin);
          configurationRepository.deleteByPlugin(plugin);
          valueSetRepository.deleteByPlugin(plugin);
          pluginManager.getExtensions(RolePermissionProcessorExtension.class).forEach(processor -> processor.delete(plugin));
          pluginStorageProvider.deleteData(plugin.getName());
          pluginRepository.delete(plugin);
        } else {
          plugin.setStarted(false);
          pluginRepository.save(plugin);
        }
      });
    }
  }

  private void processConfig(Plugin plugin, PluginWrapper wrapper) {
    // When no `plugin.yml` is found, nothing is imported but the role processors still run, with
    // empty sets.
    URL resource = wrapper.getPluginClassLoader().getResource("plugin.yml");
    Set<Permission> permissions = new HashSet<>();
    Set<Role> roles = new HashSet<>();
    if (resource != null) {
      // Any exception while parsing or saving is swallowed. Roles and permissions are added only
      // after all saves succeed, so on failure the processors receive empty sets; a null
      // permission or role list also ends here, because `addAll(null)` throws.
      try (InputStream in = resource.openConnection().getInputStream()) {
        // Binds the YAML root directly to `PluginConfig`.
        Yaml yaml = new Yaml(new Constructor(PluginConfig.class, new LoaderOptions()));
        PluginConfig config = yaml.load(in);

        saveConfigurations(plugin, wrapper, config);

        saveValueSets(plugin, wrapper, config);

        saveTranslations(plugin, wrapper, config);

        saveWebRemotes(plugin, config);

        saveMenus(plugin, config);

        permissions.addAll(config.getPermissions());
        roles.addAll(config.getRoles());
      } catch (Exception ignored) {
      }
    }

    pluginManager.getExtensions(RolePermissionProcessorExtension.class).forEach(processor -> processor.process(plugin, roles, permissions));
  }

  private void saveConfigurations(Plugin plugin, PluginWrapper wrapper, PluginConfig config) {
    // Existing rows are deleted first so a re-import replaces them; this also happens when no path
    // is configured.
    configurationRepository.deleteByPlugin(plugin);

    if (config.getConfigurationsPath() != null) {
      try {
        ClassLoader classLoader = wrapper.getPluginClassLoader();
        // The plugin's class loader is tried first, then this class's loader.
        URL url = classLoader.getResource(config.getConfigurationsPath());

        if (url == null) {
          url = getClass().getClassLoader().getResource(config.getConfigurationsPath());
        }

        if (url != null) {
          List<Configuration> configurations = new ObjectMapper().readValue(url, new TypeReference<List<Configuration>>() {
          });
          configurations = configurations.stream().map(configuration -> {
            configuration.setPlugin(plugin);
            // The id is cleared so `saveAll` inserts new rows instead of using ids from the JSON
            // file.
            configuration.setId(null);
            // An entry with a regex is kept only if the whole value matches. For example "\\d+"
            // with "12a" is dropped. An invalid regex or a null value throws and the entry is
            // kept.
            Set<Configuration.Data> data = configuration.getData().stream().filter(d -> {
              if (d.getRegex() != null) {
                try {
                  Pattern pattern = Pattern.compile(d.getRegex());
                  Matcher matcher = pattern.matcher(d.getValue());
                  return matcher.matches();
                } catch (Exception e) {
                  return true;
                }
              }
              return true;
            }).collect(Collectors.toSet());

            configuration.setData(data);

            // A configuration whose data entries were all filtered out is not saved at all.
            if (data.isEmpty()) {
              return null;
            }

            return configuration;
          }).filter(Objects::nonNull).toList();
          configurationRepository.saveAll(configurations);
        }
      } catch (Exception ignored) {

      }
    }
  }

  /**
   * Works like `saveConfigurations`, without the data filtering: rows are deleted, then loaded
   * from JSON with cleared ids, and any error is ignored.
   */
  private void saveValueSets(Plugin plugin, PluginWrapper wrapper, PluginConfig config) {
    valueSetRepository.deleteByPlugin(plugin);

    if (config.getValueSetsPath() != null) {
      try {
        ClassLoader classLoader = wrapper.getPluginClassLoader();
        URL url = classLoader.getResource(config.getValueSetsPath());

        if (url == null) {
          url = getClass().getClassLoader().getResource(config.getValueSetsPath());
        }

        if (url != null) {
          List<ValueSet> valueSets = new ObjectMapper().readValue(url, new TypeReference<List<ValueSet>>() {
          });
          valueSets = valueSets.stream().map(valueSet -> {
            valueSet.setPlugin(plugin);
            valueSet.setId(null);
            return valueSet;
          }).toList();
          valueSetRepository.saveAll(valueSets);
        }
      } catch (Exception ignored) {

      }
    }
  }

  private void saveTranslations(Plugin plugin, PluginWrapper wrapper, PluginConfig config) {
    translationsRepository.deleteByPlugin(plugin);

    // `getTranslations()` must not be null here; otherwise the exception ends the rest of the
    // import in `processConfig`.
    if (!config.getTranslations().isEmpty()) {
      config.getTranslations().forEach(tran -> {
        String path = tran.getPath();
        String lang = tran.getLang();

        // One `Translation` row per YAML entry, holding its language and the parsed JSON tree.
        io.github.eldevex.snl.core.api.domain.Translation translation = new io.github.eldevex.snl.core.api.domain.Translation();

        translation.setLang(lang);

        translation.setPlugin(plugin);

        ClassLoader classLoader = wrapper.getPluginClassLoader();
        URL url = classLoader.getResource(path);

        if (url == null) {
          url = getClass().getClassLoader().getResource(path);
        }

        if (url != null) {
          try {
            // `new String(byte[])` decodes with the platform default charset.
            String data = new String(FileCopyUtils.copyToByteArray(url.openConnection().getInputStream()));
            JsonNode node = new ObjectMapper().readTree(data);

            translation.setData(node);

            translationsRepository.save(translation);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      });


    }
  }

  private void saveWebRemotes(Plugin plugin, PluginConfig pluginConfig) {
    webRemoteRepository.deleteByPlugin(plugin);

    // Sets the back-references from the YAML objects so each component and module is tied to its
    // web remote and each remote to the plugin.
    List<WebRemote> webRemotes = pluginConfig.getWebRemotes().stream()
        .map(webRemote -> {

          webRemote.setPlugin(plugin);

          Set<ExposedComponent> components = webRemote.getComponents().stream().map(c -> {
            c.setWebRemote(webRemote);
            return c;
          }).collect(Collectors.toSet());
          webRemote.setComponents(components);

          Set<ExposedModule> modules = webRemote.getModules().stream().map(c -> {
            c.setWebRemote(webRemote);
            return c;
          }).collect(Collectors.toSet());
          webRemote.setModules(modules);

          return webRemote;
        })
        .toList();

    webRemoteRepository.saveAll(webRemotes);
  }

  /**
   * Links the menu tree from the YAML to the plugin. Only top-level menus and two levels of
   * sub-menus get plugin and parent set; deeper entries keep whatever the YAML gave them.
   */
  private void saveMenus(Plugin plugin, PluginConfig pluginConfig) {
    menuRepository.deleteByPlugin(plugin);

    Set<Menu> menus = pluginConfig.getMenus().stream()
        .map(menuItem -> {
          menuItem.setPlugin(plugin);
          return menuItem;
        })
        .map(menu -> {
          Set<Menu> subs1 = menu.getSubs();
          subs1 = subs1.stream()
              .map(sub -> {
                sub.setPlugin(menu.getPlugin());
                sub.setParent(menu);
                return sub;
              }).map(sub -> {
                Set<Menu> subs2 = sub.getSubs();
                subs2 = subs2.stream()
                    .map(sub2 -> {
                      sub2.setPlugin(menu.getPlugin());
                      sub2.setParent(sub);
                      return sub2;
                    }).collect(Collectors.toSet());
                // The existing sub-menu set is refilled rather than replaced. `subs2` was
                // collected before the clear, so its elements survive.
                sub.getSubs().clear();
                sub.getSubs().addAll(subs2);
                return sub;
              }).collect(Collectors.toSet());
          menu.getSubs().clear();
          menu.getSubs().addAll(subs1);
          return menu;
        }).collect(Collectors.toSet());

    menuRepository.saveAll(menus);
  }

  @SuppressWarnings("unused")
  @PostConstruct
  public void init() {
    // Registers with the plugin manager once the bean is built; state changes before this are not
    // seen.
    pluginManager.addPluginStateListener(this);
  }
}
