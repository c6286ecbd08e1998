/*
 * Entity recording a plugin's name, version, hash and its started and enabled flags, compared by
 * id alone.
 */
package io.github.eldevex.snl.core.api.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A plugin known to the application, by its pf4j plugin id.
 */
@Entity
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Plugin {

  /**
   * Equality and hash code use only the id, so two unsaved plugins, both with null ids, compare
   * equal.
   */
  @Id
  @EqualsAndHashCode.Include
  @GeneratedValue
  private UUID id;

  /**
   * A second plugin row with the same name fails on insert.
   */
  @Column(unique = true)
  private String name;

  private String version;

  private String hash;

  private Boolean started;

  private Boolean enabled;
}
