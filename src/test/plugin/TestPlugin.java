/*
 * Defines a pf4j plugin, built on sbp, that starts its own Spring context from the Beans class.
 * That context reuses the main application's EntityViewManager and registers HelloController. The
 * plugin id snl-broken throws during startup, and a plugin that declares dependencies registers no
 * controller. The two extensions hook into core security: one reports a fixed authority, the other
 * writes the first role and permission it receives into a system property.
 */
package io.github.eldevex.snl.core.testplugin;

import com.blazebit.persistence.view.EntityViewManager;

import io.github.eldevex.snl.core.api.config.yml.Permission;
import io.github.eldevex.snl.core.api.config.yml.Role;
import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.api.extensions.security.CurrentPrincipalServiceExtension;
import io.github.eldevex.snl.core.api.extensions.security.RolePermissionProcessorExtension;

import java.util.List;
import java.util.Set;

import org.laxture.sbp.SpringBootPlugin;
import org.laxture.sbp.spring.boot.SpringBootstrap;
import org.pf4j.Extension;
import org.pf4j.PluginWrapper;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** The plugin the tests pack into a jar; compiled by TestPlugins, so it is not on the classpath. */
public class TestPlugin extends SpringBootPlugin {

  public TestPlugin(PluginWrapper wrapper) {
    super(wrapper);
  }

  @Override
  protected SpringBootstrap createSpringBootstrap() {
    // Beans is the only configuration class of the plugin's context.
    return new SpringBootstrap(this, Beans.class);
  }

  public static class Beans {
    @Bean
    public EntityViewManager entityViewManager(SpringBootPlugin plugin) {
      // Returns the main application's bean instead of building a second one, so the plugin works
      // with the same manager.
      return plugin.getMainApplicationContext().getBean(EntityViewManager.class);
    }

    @Bean
    public HelloController helloController(SpringBootPlugin plugin) {
      // Throwing during bean creation keeps the context of a plugin with this id from starting.
      if (plugin.getWrapper().getPluginId().equals("snl-broken")) {
        throw new IllegalStateException("The plugin under the id snl-broken fails to start");
      }
      // A dependent copy leaves the controller to the plugin it depends on: both map the same path.
      return plugin.getWrapper().getDescriptor().getDependencies().isEmpty() ? new HelloController() : null;
    }
  }

  @Extension
  public static class Principal implements CurrentPrincipalServiceExtension {
    public List<String> grantedAuthorities() {
      // Each call returns the single authority GRANTED.
      return List.of("GRANTED");
    }
  }

  @Extension
  public static class Roles implements RolePermissionProcessorExtension {
    public void process(Plugin plugin, Set<Role> roles, Set<Permission> permissions) {
      // Records the first element each set iterates as "roleName|permissionName".
      System.setProperty("snl.test.roles", roles.iterator().next().getName() + "|"
          + permissions.iterator().next().getName());
    }

    /**
     * Does nothing when the plugin is deleted.
     */
    public void delete(Plugin plugin) {
    }
  }
}

@RestController
class HelloController {
  @GetMapping("/api/test-plugin/hello")
  public String hello() {
    return "hello";
  }
}
