package io.github.eldevex.snl.core.services.model;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
 * One release of an uploaded plugin, as written to plugins.json for pf4j-update, which reads a
 * date from every release.
 */
@Getter
@Setter
public class Release {

  private String name;

  private String description;

  private String url;

  private String version;

  private String dependencies;

  private String provider;

  /**
   * Set when the object is built, in ISO form such as 2024-02-29, so every release carries a date.
   */
  private String date = LocalDate.now().toString();
}
