/*
 * Manages plugins for administrators. It lists stored plugins merged with their live pf4j runtime
 * state, and it enables, disables, starts, stops, reloads and uninstalls them by id. Installing
 * takes two calls in order. uploadPlugins copies the upload into a shared temp directory and
 * returns an UploadState describing each plugin jar it finds. installPlugins writes that state as
 * a plugins.json index beside the jars, has an UpdateManager read it, resolves dependencies,
 * installs or updates in dependency order, then starts the remaining plugins. Changes are
 * signalled through a replaying sink, and getWebRemotes trims each remote to what the current
 * principal may see.
 */
package io.github.eldevex.snl.core.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.api.extensions.security.CurrentPrincipalServiceExtension;
import io.github.eldevex.snl.core.config.PluginAutoConfiguration;
import io.github.eldevex.snl.core.config.yml.PluginConfig;
import io.github.eldevex.snl.core.domain.ExposedModule;
import io.github.eldevex.snl.core.domain.WebRemote;
import io.github.eldevex.snl.core.repositories.PluginRepository;
import io.github.eldevex.snl.core.repositories.WebRemoteRepository;
import io.github.eldevex.snl.core.services.errors.CyclicDependencyException;
import io.github.eldevex.snl.core.services.errors.DependenciesNotFoundException;
import io.github.eldevex.snl.core.services.errors.DependenciesWrongVersionException;
import io.github.eldevex.snl.core.services.errors.PluginInstallationException;
import io.github.eldevex.snl.core.services.model.InstallState;
import io.github.eldevex.snl.core.services.model.PluginDetail;
import io.github.eldevex.snl.core.services.model.PluginUpdate;
import io.github.eldevex.snl.core.services.model.Release;
import io.github.eldevex.snl.core.services.model.UploadState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.laxture.sbp.spring.boot.PluginStartingError;
import org.pf4j.DependencyResolver;
import org.pf4j.PluginDescriptor;
import org.pf4j.PluginDescriptorFinder;
import org.pf4j.PluginManager;
import org.pf4j.PluginRuntimeException;
import org.pf4j.PluginState;
import org.pf4j.PluginWrapper;
import org.pf4j.update.DefaultUpdateRepository;
import org.pf4j.update.PluginInfo;
import org.pf4j.update.UpdateManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

@Service
public class PluginService {
    private static final Logger LOG = LoggerFactory.getLogger(PluginService.class);
    /**
     * Created once when the class initializes and shared by every upload and by the plugins.json
     * index; release URLs are stored relative to it.
     */
    private static final Path PLUGIN_DESTINATION_PATH;

    private final PluginRepository pluginRepository;
    private final WebRemoteRepository webRemoteRepository;
    private final PluginAutoConfiguration.EnhancedSpringBootPluginManager pluginManager;
    private final ObjectMapper objectMapper;
    /**
     * Starting errors already reported by an earlier install, kept across calls so a later install
     * throws only for errors not seen before; membership relies on PluginStartingError equality.
     */
    private final Set<PluginStartingError> previousStartingErrors = new HashSet<>();

    /**
     * Replays only the latest value, starting at false, so a new subscriber immediately gets false
     * or the last emitted value.
     */
    private final Sinks.Many<Boolean> behaviorSubject = Sinks.many().replay().latestOrDefault(false);

    static {
        try {
            // If the directory cannot be created, class initialization fails and the service
            // cannot be constructed at all.
            PLUGIN_DESTINATION_PATH = Files.createTempDirectory("pf4j-plugins-update");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public PluginService(
            final PluginRepository pluginRepository,
            final WebRemoteRepository webRemoteRepository,
            final PluginAutoConfiguration.EnhancedSpringBootPluginManager pluginManager,
            final ObjectMapper objectMapper) {
        this.pluginRepository = pluginRepository;
        this.webRemoteRepository = webRemoteRepository;
        this.pluginManager = pluginManager;
        this.objectMapper = objectMapper;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public List<PluginDetail> getPlugins() {
        // The parallel stream calls pluginToPluginDetail concurrently, but toList keeps the
        // repository's order.
        return this.pluginRepository.findAll().stream().parallel().map(this::pluginToPluginDetail).toList();
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public Optional<PluginDetail> getById(UUID id) {
        return this.pluginRepository.findById(id)
                .map(this::pluginToPluginDetail);
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @Transactional
    public Optional<PluginDetail> enable(UUID id) {
        return this.pluginRepository.findById(id).map(plugin -> {
            // The stored plugin name is used as the pf4j plugin id. The flag is set only when the
            // runtime knows the plugin; otherwise the entity is unchanged but a detail is still
            // returned and listeners are still notified.
            if (this.pluginManager.getPlugin(plugin.getName()) != null) {
                this.pluginManager.enablePlugin(plugin.getName());
                // Unlike disable, no save is called, so the flag reaches the database only if the
                // transaction tracks the loaded entity.
                plugin.setEnabled(true);
            }
            this.pluginsChanged();
            return this.pluginToPluginDetail(plugin);
        });
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @Transactional
    public Optional<PluginDetail> disable(UUID id) {
        return this.pluginRepository.findById(id).map(plugin -> {
            // The flag is saved before the runtime is touched, whether or not the runtime knows
            // the plugin.
            plugin.setEnabled(false);
            this.pluginRepository.save(plugin);
            this.pluginManager.disablePlugin(plugin.getName());
            this.pluginsChanged();
            return this.pluginToPluginDetail(plugin);
        });
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public void uninstallPlugin(UUID id) {
        this.pluginRepository.findById(id).ifPresent(plugin -> {
            // Only the runtime plugin is deleted; the repository row is left in place.
            // resolvePlugins then re-resolves the plugins that remain.
            this.pluginManager.deletePlugin(plugin.getName());
            this.pluginManager.resolvePlugins();
        });
        // Listeners are notified even when no plugin has this id.
        this.pluginsChanged();
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public int startPlugin(UUID pluginId) {
        this.pluginRepository.findById(pluginId).ifPresent(plugin -> this.pluginManager.startPlugin(plugin.getName()));
        this.pluginsChanged();
        // Returns 0 whatever happened; unknown ids are silently ignored.
        return 0;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public int stopPlugin(UUID pluginId) {
        this.pluginRepository.findById(pluginId).ifPresent(plugin -> this.pluginManager.stopPlugin(plugin.getName()));
        this.pluginsChanged();
        return 0;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public int reloadPlugin(UUID pluginId) {
        // An unknown id maps to FAILED, so the result is 1; only a reload ending in STARTED gives
        // 0.
        var pluginState = this.pluginRepository.findById(pluginId).map(plugin -> this.pluginManager.reloadPlugins(plugin.getName())).orElse(PluginState.FAILED);
        this.pluginsChanged();
        return pluginState == PluginState.STARTED ? 0 : 1;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public int reloadAll() {
        this.pluginManager.reloadPlugins(false);
        this.pluginsChanged();
        return 0;
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public UploadState uploadPlugins(MultipartFile file) throws Exception {

        PLUGIN_DESTINATION_PATH.toFile().deleteOnExit();
        // The upload is written to its own file so ZipFile and JarFile can open it by path.
        var tempFile = Files.createTempFile(PLUGIN_DESTINATION_PATH, "plugin-", ".jar");

        file.transferTo(tempFile);
        List<PluginUpdate> updates = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(tempFile.toFile())) {
            var resource = zipFile.getEntry("plugin.yml");
            // A jar with plugin.yml at its root is one plugin. Otherwise the upload is treated as
            // an archive of jars, and each entry is checked separately.
            if (resource != null) {
                this.buildPluginUpdate(updates, tempFile.toFile().getAbsolutePath());
            } else {
                try (ZipInputStream zip = new ZipInputStream(new FileInputStream(tempFile.toFile()))) {
                    ZipEntry entry;

                    while ((entry = zip.getNextEntry()) != null) {
                        String name = entry.getName();
                        // Every entry, including directories and non-jar files, is extracted to a
                        // new temp file before its name is checked.
                        tempFile = Files.createTempFile(PLUGIN_DESTINATION_PATH, "plugin-", ".jar");
                        try (FileOutputStream out = new FileOutputStream(tempFile.toFile())) {
                            // ZipInputStream stops at the end of the current entry, so only this
                            // entry's bytes are copied.
                            zip.transferTo(out);
                        }

                        // hasConfigFile closes the FileInputStream it is given, so this stream is
                        // not left open.
                        if (name.endsWith(".jar") && hasConfigFile(new FileInputStream(tempFile.toFile()))) {
                            buildPluginUpdate(updates, tempFile.toAbsolutePath().toString());
                        }
                    }
                }
            }
        }
        // If nothing matched, the list is empty and no error is raised.
        return new UploadState(updates);
    }

    private void buildPluginUpdate(List<PluginUpdate> updates, String url) throws IOException {
        // Builds one PluginUpdate with a single release from the manifest's Plugin-* attributes
        // and plugin.yml. JarFile.getManifest returns null for a jar without a manifest, and the
        // next call then throws.
        try (JarFile jarFile = new JarFile(new File(url))) {
            var update = new PluginUpdate();
            var entry = jarFile.getEntry("plugin.yml");
            var attributes = jarFile.getManifest().getMainAttributes();

            update.setId(attributes.getValue("Plugin-Id"));

            var release = new Release();

            Yaml yaml = new Yaml(new Constructor(PluginConfig.class, new LoaderOptions()));

            // A YAML error is swallowed, leaving name and description unset while version,
            // dependencies and provider still come from the manifest.
            try {
                PluginConfig config = yaml.load(jarFile.getInputStream(entry));

                if (config != null) {
                    release.setName(config.getName());
                    // The manifest's Plugin-Description wins, and plugin.yml's description is used
                    // only when the manifest value is null or empty.
                    release.setDescription(StringUtils.firstNonEmpty(attributes.getValue("Plugin-Description"), config.getDescription()));
                }
            } catch (Exception ignored) {
            }

            // For example, with url /tmp/pf4j-plugins-update123/plugin-456.jar, removing the
            // directory leaves /plugin-456.jar, and dropping the separator gives plugin-456.jar.
            // This relative name is later resolved against the file repository set up in
            // buildInstallPluginInfo.
            release.setUrl(StringUtils.removeStart(StringUtils.remove(url, PLUGIN_DESTINATION_PATH.toAbsolutePath().toString()), String.valueOf(IOUtils.DIR_SEPARATOR)));
            release.setVersion(attributes.getValue("Plugin-Version"));
            // The raw manifest string is passed through unparsed.
            release.setDependencies(attributes.getValue("Plugin-Dependencies"));
            release.setProvider(attributes.getValue("Plugin-Provider"));

            update.setReleases(List.of(release));
            updates.add(update);
        }

    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public List<InstallState> installPlugins(UploadState uploadState) throws IOException {
        // The repositories are replaced in buildInstallPluginInfo, so this manager only sees the
        // uploaded plugins.
        UpdateManager updateManager = new UpdateManager(this.pluginManager, (Path) null);
        List<PluginInfo> pluginInfos = this.buildInstallPluginInfo(updateManager, uploadState);
        PluginDescriptorFinder pluginDescriptorFinder = pluginManager.getPluginDescriptorFinder();

        // Starts from the descriptors of all loaded plugins, so the resolution covers the existing
        // plugins together with the uploaded ones.
        var descriptorRef = new DescriptorRef(this.pluginManager);

        this.resolveRelatedPlugins(pluginInfos, pluginDescriptorFinder, descriptorRef);

        // Resolving before anything is installed means a cycle, a missing dependency or a wrong
        // version aborts the install with nothing changed.
        DependencyResolver.Result result = this.pluginManager.resolve(descriptorRef.descriptors);

        if (result.hasCyclicDependency()) {
            throw new CyclicDependencyException();
        }

        validateDependencies(result);

        // Paths of loaded plugins, kept in dependency order, so a plugin found unloaded after an
        // update can be loaded again from its old file.
        Map<String, Path> pluginPaths = new LinkedHashMap<>();

        result.getSortedPlugins().forEach(id -> {
            var wrapper = pluginManager.getPlugin(id);

            if (wrapper != null) {
                pluginPaths.put(id, wrapper.getPluginPath());
            }
        });

        // result is reassigned later, and the lambda needs an effectively final reference to the
        // first resolution.
        DependencyResolver.Result finalResult = result;
        List<String> triedPlugins = new ArrayList<>();
        List<PluginStartingError> errors = new ArrayList<>();

        var installStateRef = new InstallStateRef();

        // Plugins are processed in the resolver's order, dependencies first; sorted ids with no
        // matching PluginInfo (existing plugins not in the upload) are skipped.
        result.getSortedPlugins().forEach(plugin -> pluginInfos.stream().filter(pf -> pf.id.equals(plugin)).findFirst().ifPresent(pluginInfo -> installOrUpdatePlugin(installStateRef, updateManager, descriptorRef, pluginPaths, finalResult, triedPlugins, errors, pluginInfo)));

        // Resolves again with the new descriptors. This validation can throw after plugins have
        // already been installed.
        result = this.pluginManager.resolve(descriptorRef.descriptors);
        validateDependencies(result);
        startOrRestartResolvedPlugins(result, triedPlugins, errors);
        // Not reached when an exception is thrown above, so listeners are only notified after a
        // successful install.
        this.pluginsChanged();
        return installStateRef.states;
    }

    static class InstallStateRef {
        /**
         * A mutable holder, so lambdas can add to it.
         */
        List<InstallState> states = new ArrayList<>();
    }

    static class DescriptorRef {
        final List<PluginDescriptor> descriptors;

        DescriptorRef(PluginManager pluginManager) {
            // Copies the manager's descriptors into a new list, so the removals and additions
            // below work on a separate list.
            this.descriptors = new ArrayList<>(pluginManager.getPlugins().stream().map(PluginWrapper::getDescriptor).toList());
        }
    }

    private void resolveRelatedPlugins(List<PluginInfo> pluginInfos, PluginDescriptorFinder pluginDescriptorFinder, DescriptorRef descriptorRef) {
        // For each uploaded plugin, any loaded descriptor with the same id is replaced by the one
        // read from the release file. For example, if foo 1.0 is loaded and foo 1.1 is uploaded,
        // only 1.1 remains, so dependents are checked against the new version.
        pluginInfos.forEach(pluginInfo -> {
            var path = pluginInfo.releases.get(0).url;
            try {
                // Removal happens before find, so if reading the file fails, the fallback below
                // re-adds the loaded descriptor.
                descriptorRef.descriptors.stream().filter(descriptor -> descriptor.getPluginId().equals(pluginInfo.id)).findFirst().ifPresent(descriptorRef.descriptors::remove);
                descriptorRef.descriptors.add(pluginDescriptorFinder.find(Paths.get(new URI(path))));
            } catch (PluginRuntimeException e) {
                try {
                    // For a plugin that is not loaded, getPlugin yields null. The resulting
                    // exception is swallowed and no descriptor is added.
                    descriptorRef.descriptors.add(this.pluginManager.getPlugin(pluginInfo.id).getDescriptor());
                } catch (Exception ignored) {

                }
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Installs a plugin that is not loaded, or updates one that is, to the latest release the
     * UpdateManager offers. It collects any starting errors and records an InstallState when the
     * plugin ends up loaded.
     */
    private void installOrUpdatePlugin(InstallStateRef installStateRef, UpdateManager updateManager, DescriptorRef descriptorRef, Map<String, Path> pluginPaths, DependencyResolver.Result finalResult, List<String> triedPlugins, List<PluginStartingError> errors, PluginInfo pluginInfo) {
        var installState = new InstallState();

        installState.setPluginId(pluginInfo.id);

        var lastRelease = updateManager.getLastPluginRelease(pluginInfo.id);
        var lastVersion = lastRelease.version;

        // The id is marked as tried before the attempt, so startOrRestartResolvedPlugins skips it
        // even if the attempt fails.
        triedPlugins.add(pluginInfo.id);

        if (this.pluginManager.getPlugin(pluginInfo.id) != null) {
            installState.setOldVersion(this.pluginManager.getPlugin(pluginInfo.id).getDescriptor().getVersion());
            try {
                installState.setUpdated(updateManager.updatePlugin(pluginInfo.id, lastVersion));
                // The manager can record a starting error without throwing, so the error is
                // checked even after a successful update.
                var error = this.pluginManager.getPluginStartingError(pluginInfo.id);


                if (error != null) {
                    errors.add(error);
                }
            } catch (Exception e) {
                errors.add(this.pluginManager.getPluginStartingError(pluginInfo.id));
                LOG.error("Failed to update plugin: {}", e.getMessage());
            }

            // Restore updated plugins that are deleted
            finalResult.getSortedPlugins().forEach(plg -> {
                // Any plugin from the first resolution that is no longer loaded, other than the
                // one just updated, is loaded again from its remembered path.
                var optional = descriptorRef.descriptors.stream().filter(dsc -> dsc.getPluginId().equals(plg)).findFirst();

                optional.ifPresent(descriptor -> {
                    if (this.pluginManager.getPlugin(descriptor.getPluginId()) == null && !plg.equals(pluginInfo.id)) {
                        try {
                            // pluginPaths holds only plugins loaded before this install; for
                            // others the lookup gives null. Any loading failure here is ignored.
                            this.pluginManager.loadPlugin(pluginPaths.get(descriptor.getPluginId()));
                        } catch (Exception e) {

                        }
                    }
                });
            });
        } else {
            // The installed flag is whatever installPlugin reports; the starting error is checked
            // the same way as for updates.
            installState.setInstalled(updateManager.installPlugin(pluginInfo.id, lastVersion));
            var error = this.pluginManager.getPluginStartingError(pluginInfo.id);

            if (error != null) {
                errors.add(error);
            }
        }

        // A state is recorded only if the plugin is loaded afterwards, so the returned list can be
        // shorter than the upload.
        if (this.pluginManager.getPlugin(pluginInfo.id) != null) {
            installState.setVersion(lastVersion);
            installState.setState(this.pluginManager.getPlugin(pluginInfo.id).getPluginState());
            installStateRef.states.add(installState);
        }
    }

    /**
     * Missing dependencies are checked first, so when both kinds of problem exist, only
     * DependenciesNotFoundException is thrown.
     */
    private static void validateDependencies(DependencyResolver.Result result) {
        List<String> notFoundDependencies = result.getNotFoundDependencies();
        if (!notFoundDependencies.isEmpty()) {

            throw new DependenciesNotFoundException(notFoundDependencies);
        }
        List<DependencyResolver.WrongDependencyVersion> wrongVersionDependencies = result.getWrongVersionDependencies();
        if (!wrongVersionDependencies.isEmpty()) {
            throw new DependenciesWrongVersionException(wrongVersionDependencies, false);
        }
    }

    private void startOrRestartResolvedPlugins(DependencyResolver.Result result, List<String> triedPlugins, List<PluginStartingError> errors) {
        // Only plugins that were not installed in this call are started, which covers dependents
        // and unrelated plugins in the resolved graph. Disabled plugins, and dependents that could
        // not be loaded again after an update, are left stopped.
        result.getSortedPlugins().stream().filter(pluginId -> !triedPlugins.contains(pluginId)).forEach(pluginId -> {
            // Skips plugins that are not loaded and plugins in the DISABLED state.
            if (this.pluginManager.getPlugin(pluginId) != null && this.pluginManager.getPlugin(pluginId).getPluginState() != PluginState.DISABLED) {
                try {
                    this.pluginManager.startPlugin(pluginId);
                    // The starting error is read whether startPlugin returns or throws, since a
                    // failure may be recorded either way.
                    var error = this.pluginManager.getPluginStartingError(pluginId);

                    if (error != null) {
                        errors.add(error);
                    }
                } catch (Exception e) {
                    var error = this.pluginManager.getPluginStartingError(pluginId);

                    if (error != null) {
                        errors.add(error);
                    }
                }
            }
        });
        // Only errors not reported before cause a failure. For example, with errors A and B where
        // A was seen earlier, startupErrors is [B] and the install throws. If every error was seen
        // before, nothing is deleted and no exception is raised.
        var startupErrors = errors.stream().filter(error -> !previousStartingErrors.contains(error)).toList();

        if (!startupErrors.isEmpty()) {
            // All current errors are remembered, not just the new ones, and every failing plugin
            // is deleted below, including any installed in this call.
            this.previousStartingErrors.addAll(errors);

            errors.forEach(error -> {
                try {
                    // Each delete and re-resolve is attempted separately, and failures are ignored
                    // so the remaining errors are still handled.
                    this.pluginManager.deletePlugin(error.pluginId);
                    this.pluginManager.resolvePlugins();
                } catch (Exception e) {}
            });

            throw new PluginInstallationException(startupErrors);
        }
    }

    /**
     * Returns true only for an entry named exactly plugin.yml, which means at the archive root. A
     * read error gives false, and the given stream is closed on return.
     */
    public static boolean hasConfigFile(InputStream zip) {
        try (ZipInputStream zin = new ZipInputStream(zip)) {
            ZipEntry entry;

            while ((entry = zin.getNextEntry()) != null) {
                if (entry.getName().equals("plugin.yml")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * After authority filtering, a remote is dropped only when both its modules and its components
     * are empty.
     */
    @PostFilter("!filterObject.components.empty || !filterObject.modules.empty")
    public List<WebRemote> getWebRemotes() {
        // Takes the first principal extension, if any. Without one, the authority list stays
        // empty, so only modules and components that need no authority remain.
        var principalService = this.pluginManager.getExtensions(CurrentPrincipalServiceExtension.class).stream().findFirst().orElse(null);

        return this.pluginRepository.findByStartedIsTrueAndEnabledIsTrue().stream().flatMap(plugin -> this.webRemoteRepository.findByPlugin(plugin).stream().map(remote -> {
            // A local holder, so the lambda can replace the list; grantedAuthorities is called
            // once per remote.
            class AuthorityHolder {
                List<String> authorities = new ArrayList<>();
            }

            var ref = new AuthorityHolder();

            if (principalService != null) {
                ref.authorities = principalService.grantedAuthorities();
            }

            // An item with null or empty authorities is visible to everyone; otherwise at least
            // one granted authority must match.
            Set<ExposedModule> modules = remote.getModules().stream()
                    .filter(module -> {
                        if (module.getAuthorities() != null && !module.getAuthorities().isEmpty()) {
                            return authoritiesIntersect(ref.authorities, module.getAuthorities());
                        }

                        return true;
                    })
                    .collect(Collectors.toSet());

            // The filtered sets replace the remote's own sets on the object returned by the
            // repository.
            remote.setModules(modules);

            // Components follow the same rule as modules.
            var components = remote.getComponents().stream()
                    .filter(module -> {
                        if (module.getAuthorities() != null && !module.getAuthorities().isEmpty()) {
                            return authoritiesIntersect(ref.authorities, module.getAuthorities());
                        }

                        return true;
                    })
                    .collect(Collectors.toSet());

            remote.setComponents(components);

            return remote;
        })).collect(Collectors.toList());
    }

    /**
     * True when any granted authority appears in the required set. For example, granted
     * [ROLE_USER, ROLE_ADMIN] against required {ROLE_ADMIN} gives true, and an empty granted list
     * always gives false.
     */
    private boolean authoritiesIntersect(List<String> granted, Collection<String> required) {
        return !granted.stream().distinct().filter(required::contains).toList().isEmpty();
    }

    private PluginDetail pluginToPluginDetail(Plugin plugin) {
        // Looks up the runtime plugin by its stored name. When found, the detail combines the
        // descriptor, the live state, the starting error and the plugin.yml fields read through
        // the plugin's class loader.
        PluginWrapper pluginWrapper = this.pluginManager.getPlugin(plugin.getName());

        if (pluginWrapper != null) {
            PluginDescriptor descriptor = pluginWrapper.getDescriptor();
            // These start empty, and stay empty if plugin.yml is missing or fails to parse. A
            // parsed config replaces all three, even with null values.
            String logo = StringUtils.EMPTY;
            String description = StringUtils.EMPTY;
            String name = StringUtils.EMPTY;
            var resource = pluginWrapper.getPluginClassLoader().getResource("plugin.yml");

            if (resource != null) {
                Yaml yaml = new Yaml(new Constructor(PluginConfig.class, new LoaderOptions()));

                try (InputStream in = resource.openConnection().getInputStream()) {
                    PluginConfig config = yaml.load(in);

                    if (config != null) {
                        logo = config.getLogo();
                        description = config.getDescription();
                        name = config.getName();
                    }
                } catch (Exception ignored) {
                }
            }

            return PluginDetail.build(plugin.getId(), descriptor, pluginWrapper.getPluginState(), this.pluginManager.getPluginStartingError(pluginWrapper.getPluginId()), logo, plugin.getEnabled(), description, name);
        }

        // When the runtime does not know the plugin, it is reported as FAILED, with a message key
        // as its description and the stored name as its name.
        return PluginDetail.build(plugin.getId(), null, PluginState.FAILED, null, null, plugin.getEnabled(), "CORE.ERRORS.PLUGIN.INVALID_PACKAGE", plugin.getName());
    }

    public Flux<Boolean> getGenerator() {
        return this.behaviorSubject.asFlux();
    }

    private void pluginsChanged() {
        // Emits a true-then-false pulse. Subscribers see true for each change, while late
        // subscribers replay only false, the latest value.
        this.behaviorSubject.tryEmitNext(true);
        this.behaviorSubject.tryEmitNext(false);
    }

    private List<PluginInfo> buildInstallPluginInfo(UpdateManager updateManager, UploadState uploadState) throws IOException {
        // Serializes the upload's updates into plugins.json, replacing any earlier index, so each
        // install sees only this upload.
        Files.write(PLUGIN_DESTINATION_PATH.resolve("plugins.json").toAbsolutePath(), objectMapper.writeValueAsString(uploadState.getUpdates()).getBytes(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);

        // For example, the path /tmp/x becomes file:/tmp/x/. The trailing slash makes relative
        // release URLs such as plugin-456.jar resolve inside the directory.
        updateManager.setRepositories(List.of(new DefaultUpdateRepository("fs", new URL("file:" + StringUtils.prependIfMissing(PLUGIN_DESTINATION_PATH.toAbsolutePath().toString(), "/") + "/"))));
        updateManager.refresh();

        // Updates for loaded plugins are merged with available plugins that are not yet installed,
        // giving one list for resolution and install.
        List<PluginInfo> pluginInfos = updateManager.getUpdates();

        pluginInfos.addAll(updateManager.getAvailablePlugins());

        return pluginInfos;
    }
}
