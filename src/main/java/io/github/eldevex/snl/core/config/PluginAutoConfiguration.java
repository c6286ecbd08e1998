package io.github.eldevex.snl.core.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.laxture.sbp.SpringBootPluginManager;
import org.laxture.sbp.internal.MainAppReadyListener;
import org.laxture.sbp.internal.MainAppStartedListener;
import org.laxture.sbp.internal.webmvc.PluginRequestMappingHandlerMapping;
import org.pf4j.DependencyResolver;
import org.pf4j.PluginDescriptor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The plugin host: the plugin manager on the snl.plugins.root folder, which loads the plugins
 * found there and starts them once the application has started; plugins' controllers are mapped
 * by the main request mapping.
 */
@Configuration
@Import({MainAppStartedListener.class, MainAppReadyListener.class})
public class PluginAutoConfiguration {

  // Creates the folder and missing parents first; an existing folder is kept, but a file at that
  // path fails startup.
  @Bean
  public EnhancedSpringBootPluginManager pluginManager(@Value("${snl.plugins.root}") final Path pluginsRoot)
      throws IOException {
    return new EnhancedSpringBootPluginManager(Files.createDirectories(pluginsRoot));
  }

  // Replaces the main request mapping so plugin controllers can register and be served.
  @Bean
  public WebMvcRegistrations pluginWebMvcRegistrations() {
    return new WebMvcRegistrations() {
      @Override
      public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
        return new PluginRequestMappingHandlerMapping();
      }
    };
  }

  public static class EnhancedSpringBootPluginManager extends SpringBootPluginManager {

    public EnhancedSpringBootPluginManager(final Path pluginsRoot) {
      super(pluginsRoot);
    }

    /**
     * Resolves the given descriptors apart from the loaded plugins' own dependency graph.
     */
    public DependencyResolver.Result resolve(final List<PluginDescriptor> descriptors) {
      // A fresh resolver sharing only the version manager, so checking candidates leaves loaded
      // plugins untouched.
      return new DependencyResolver(versionManager).resolve(descriptors);
    }

    /**
     * Only calls super; the override makes it public, so callers outside the manager can
     * re-resolve.
     */
    @Override
    public void resolvePlugins() {
      super.resolvePlugins();
    }
  }
}
