/*
 * Entity tying a language code to a plugin and holding that language's translations as one JSON
 * document.
 */
package io.github.eldevex.snl.core.api.domain;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The translations of one language brought by a plugin.
 */
@Entity
@Getter
@Setter
public class Translation {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String lang;

  @ManyToOne
  private Plugin plugin;

  /**
   * Hibernate maps the Jackson tree to the JSON SQL type, so the whole tree is read and written as
   * one column value.
   */
  @JdbcTypeCode(SqlTypes.JSON)
  private JsonNode data;
}
