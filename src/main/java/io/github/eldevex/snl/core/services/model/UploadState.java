/*
 * Wraps the plugin updates that an upload returns and that install takes back. The no-argument
 * constructor leaves updates null.
 */
package io.github.eldevex.snl.core.services.model;

import java.util.List;

public class UploadState {
  private List<PluginUpdate> updates;

  public List<PluginUpdate> getUpdates() {
    return updates;
  }

  public void setUpdates(final List<PluginUpdate> updates) {
    this.updates = updates;
  }

  public UploadState(final List<PluginUpdate> updates) {
    this.updates = updates;
  }

  public UploadState() {
  }
}
