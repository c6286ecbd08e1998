/*
 * Entity for a division that points to its country and, through a self-reference, to the division
 * containing it, so divisions form a tree within a country.
 */
package io.github.eldevex.snl.core.api.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * A division of a country; top divisions have no parent.
 */
@Entity
@Getter
@Setter
public class AdministrativeDivision {

  /**
   * The database assigns the key on insert, so id stays null until the row is flushed.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String name;

  @ManyToOne
  private Country country;

  @ManyToOne
  private AdministrativeDivision parent;
}
