/*
 * Read-only snapshot of a plugin for the web layer. It joins the pf4j descriptor fields with the
 * runtime state, the last starting error and display data such as logo, name, description and an
 * active flag. There are no setters, so the static build method is the only place the fields are
 * filled. It copies the descriptor fields first and then assigns the rest. Because the class
 * implements PluginDescriptor, an instance can go to any code that expects a descriptor.
 */
package io.github.eldevex.snl.core.services.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.laxture.sbp.spring.boot.PluginStartingError;
import org.pf4j.PluginDependency;
import org.pf4j.PluginDescriptor;
import org.pf4j.PluginState;

public class PluginDetail implements PluginDescriptor {

  /**
   * A UUID kept apart from the string pluginId, which is read from the descriptor.
   */
  private UUID id;
  private String pluginId;

  private Boolean active;

  private String pluginDescription;

  private String pluginClass;

  /**
   * description is whatever build receives as an argument, distinct from pluginDescription, which
   * comes from the descriptor.
   */
  private String description;
  private String version;
  private String requires;
  private String provider;
  private String license;
  private List<PluginDependency> dependencies;

  private PluginState pluginState; // the plugin current state
  private PluginStartingError startingError; // last starting error

  private String logo;
  private String name;

  public static PluginDetail build(UUID id, PluginDescriptor descriptor, PluginState pluginState,
      PluginStartingError startingError, String logo, Boolean active, String description, String name) {
    PluginDetail pluginDetail = new PluginDetail();
    pluginDetail.id = id;

    // With a null descriptor, every descriptor-derived field stays null, including pluginId,
    // version and dependencies. State, error, logo, active, description and name are still
    // assigned.
    if (descriptor != null) {
      pluginDetail.pluginId = descriptor.getPluginId();
      pluginDetail.pluginDescription = descriptor.getPluginDescription();
      pluginDetail.pluginClass = descriptor.getPluginClass();

      pluginDetail.version = descriptor.getVersion();
      pluginDetail.requires = descriptor.getRequires();
      pluginDetail.provider = descriptor.getProvider();
      pluginDetail.license = descriptor.getLicense();
      // The dependencies go into a new list, so later changes to the descriptor's list do not show
      // here, though the elements are shared. A null source leaves dependencies null rather than
      // empty.
      if (descriptor.getDependencies() != null) {
        pluginDetail.dependencies = new ArrayList<>(descriptor.getDependencies());
      }
    }
    pluginDetail.pluginState = pluginState;
    pluginDetail.startingError = startingError;
    pluginDetail.logo = logo;
    pluginDetail.active = active;
    pluginDetail.description = description;
    pluginDetail.name = name;
    return pluginDetail;
  }

  public UUID getId() {
    return id;
  }

  @Override
  public String getPluginId() {
    return pluginId;
  }

  public Boolean getActive() {
    return active;
  }

  @Override
  public String getPluginDescription() {
    return pluginDescription;
  }

  @Override
  public String getPluginClass() {
    return pluginClass;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getRequires() {
    return requires;
  }

  @Override
  public String getProvider() {
    return provider;
  }

  @Override
  public String getLicense() {
    return license;
  }

  @Override
  public List<PluginDependency> getDependencies() {
    return dependencies;
  }

  public PluginState getPluginState() {
    return pluginState;
  }

  public PluginStartingError getStartingError() {
    return startingError;
  }

  public String getLogo() {
    return logo;
  }

  public String getName() {
    return name;
  }
}
