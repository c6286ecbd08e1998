/*
 * Entity for a plugin's menu entry with a name, level and type, forming a tree through a parent
 * reference and a set of children. Saving or deleting a menu cascades to its sub-menus, and
 * children load eagerly, so reading a top entry pulls its whole subtree.
 */
package io.github.eldevex.snl.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.domain.enumeration.MenuLevel;
import io.github.eldevex.snl.core.domain.enumeration.MenuType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A menu entry brought by a plugin's plugin.yml, with its sub-menus.
 */
@Entity
@Getter
@Setter
public class Menu implements SNLDomain {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String name;

  /**
   * Stored as the enum constant's name, so renaming a constant leaves existing rows that no longer
   * map.
   */
  @Enumerated(EnumType.STRING)
  private MenuLevel level;

  @Enumerated(EnumType.STRING)
  private MenuType type;

  @JsonIgnore
  @ManyToOne
  private Plugin plugin;

  /**
   * Ignoring the back-reference keeps JSON serialization of a parent and its subs from looping.
   */
  @JsonIgnore
  @ManyToOne
  private Menu parent;

  /**
   * The child's parent field owns the link, so a sub added here without its parent set is stored
   * with no parent.
   */
  @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  private Set<Menu> subs = new HashSet<>();
}
