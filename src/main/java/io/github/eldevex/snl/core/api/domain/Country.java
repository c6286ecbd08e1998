package io.github.eldevex.snl.core.api.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.Getter;
import lombok.Setter;

/**
 * A country, by its code, that administrative divisions belong to.
 */
@Entity
@Getter
@Setter
public class Country {

  /**
   * Not generated: the code must be set before the country is saved.
   */
  @Id
  private String code;
}
