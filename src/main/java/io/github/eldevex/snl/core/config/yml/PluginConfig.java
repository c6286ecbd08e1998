/*
 * Mutable bean for the fields read from a plugin.yml: descriptive text, paths to the configuration
 * and value-set files, and the translations, web remotes, menus, permissions and roles it
 * declares. Each collection starts empty rather than null when it is never set.
 */
package io.github.eldevex.snl.core.config.yml;

import io.github.eldevex.snl.core.api.config.yml.Permission;
import io.github.eldevex.snl.core.api.config.yml.Role;
import io.github.eldevex.snl.core.domain.Menu;
import io.github.eldevex.snl.core.domain.WebRemote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The content of a plugin's plugin.yml.
 */
@Getter
@Setter
public class PluginConfig {

  private String name;

  private String description;

  private String logo;

  private String configurationsPath;

  private String valueSetsPath;

  private List<Translation> translations = new ArrayList<>();

  private List<WebRemote> webRemotes = new ArrayList<>();

  private List<Menu> menus = new ArrayList<>();

  /**
   * Permission and Role define no equals, so these sets hold entries by identity and keep two
   * entries with the same name.
   */
  private Set<Permission> permissions = new HashSet<>();

  private Set<Role> roles = new HashSet<>();
}
