package io.github.eldevex.snl.core.api.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored value under a category and key, read back typed by PreferenceService.
 */
@Entity
@Getter
@Setter
public class Preference {

  /**
   * Generated when the row is first saved.
   */
  @Id
  @GeneratedValue
  private UUID id;

  private String category;

  /**
   * The entity path stays key; only the column is pref_key.
   */
  @Column(name = "pref_key")
  private String key;

  @Column(name = "pref_value")
  private String value;
}
