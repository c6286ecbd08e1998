/*
 * Mutable result for one plugin installation step. It pairs a pf4j state and plugin identifier
 * with installed and updated flags and two version strings, oldVersion and version, all set
 * through setters.
 */
package io.github.eldevex.snl.core.services.model;

import org.pf4j.PluginState;

public class InstallState {

  private PluginState state;
  private String pluginId;

  /**
   * The flags are boxed Boolean, so they stay null when never set, and any caller that unboxes
   * them must allow for that.
   */
  private Boolean installed;
  private Boolean updated;
  private String oldVersion;
  private String version;

  public PluginState getState() {
    return state;
  }

  public String getPluginId() {
    return pluginId;
  }

  public Boolean getInstalled() {
    return installed;
  }

  public Boolean getUpdated() {
    return updated;
  }

  public String getOldVersion() {
    return oldVersion;
  }

  public String getVersion() {
    return version;
  }

  public void setState(final PluginState state) {
    this.state = state;
  }

  public void setPluginId(final String pluginId) {
    this.pluginId = pluginId;
  }

  public void setInstalled(final Boolean installed) {
    this.installed = installed;
  }

  public void setUpdated(final Boolean updated) {
    this.updated = updated;
  }

  public void setOldVersion(final String oldVersion) {
    this.oldVersion = oldVersion;
  }

  public void setVersion(final String version) {
    this.version = version;
  }
}
