package io.github.eldevex.snl.core.api.extensions.security;

import io.github.eldevex.snl.core.api.config.yml.Permission;
import io.github.eldevex.snl.core.api.config.yml.Role;
import io.github.eldevex.snl.core.api.domain.Plugin;

import java.util.Set;

import org.pf4j.ExtensionPoint;

/**
 * Implemented by a security plugin: takes the roles and permissions a plugin declares, and drops
 * them when the plugin is removed.
 */
public interface RolePermissionProcessorExtension extends ExtensionPoint {

  /**
   * Receives the sets read from the plugin's plugin.yml.
   */
  void process(Plugin plugin, Set<Role> roles, Set<Permission> permissions);

  /**
   * Called when the plugin is removed, for the same Plugin given to process.
   */
  void delete(Plugin plugin);
}
