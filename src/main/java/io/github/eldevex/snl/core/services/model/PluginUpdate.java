/*
 * Groups the releases found for one plugin id. releases starts as an empty list, so it is null
 * only if setReleases is given null.
 */
package io.github.eldevex.snl.core.services.model;

import java.util.ArrayList;
import java.util.List;

public class PluginUpdate {

  private String id;

  private List<Release> releases = new ArrayList<>();

  public String getId() {
    return id;
  }

  public List<Release> getReleases() {
    return releases;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public void setReleases(final List<Release> releases) {
    this.releases = releases;
  }
}
