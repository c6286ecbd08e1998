/*
 * Entity for one set of coded values of a system, kept as an eager element collection of code,
 * display and active entries, with a language, an optional owning plugin and a sort order.
 * Blaze-Persistence views cover creation and update, a system/language projection for listings, a
 * projection of order and values, and one exposing only the owning plugin.
 */
package io.github.eldevex.snl.core.api.domain;

import com.blazebit.persistence.view.CreatableEntityView;
import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;
import com.blazebit.persistence.view.UpdatableEntityView;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * The coded values of a system in one language, or language-neutral when lang is null; among the
 * rows of a system the highest order wins.
 */
@Entity
@Getter
@Setter
public class ValueSet {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String system;

  private String lang;

  /**
   * Stored in sort_order; among a system's rows the higher order wins, so a row with order 20 is
   * chosen over one with order 10.
   */
  @Column(name = "sort_order")
  private Integer order;

  /**
   * Not serialized, so a value set sent to a client does not carry its plugin.
   */
  @JsonIgnore
  @ManyToOne
  private Plugin plugin;

  /**
   * Loaded together with the set, and starts as an empty set rather than null.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  private Set<Value> values = new HashSet<>();

  /**
   * Lombok Data equality covers code, display and active, so the same code with a different
   * display is a separate element of the set.
   */
  @Embeddable
  @Data
  public static class Value {
    private String code;

    private String display;

    private Boolean active;
  }

  @EntityView(ValueSet.class)
  @CreatableEntityView
  public interface CreateView {
    @IdMapping
    Long getId();

    String getSystem();

    void setSystem(String system);

    String getLang();

    void setLang(String lang);

    Integer getOrder();

    void setOrder(Integer order);

    Set<Value> getValues();

    void setValues(Set<Value> values);
  }

  @EntityView(ValueSet.class)
  @UpdatableEntityView
  public interface UpdateView extends CreateView {
  }

  /**
   * Projection of system and language, as returned in the pages of getValueSets.
   */
  @EntityView(ValueSet.class)
  public interface SystemView {
    @IdMapping
    Long getId();

    String getSystem();

    String getLang();
  }

  /**
   * Carries the order together with the values, so a caller can choose among several rows of one
   * system.
   */
  @EntityView(ValueSet.class)
  public interface ValueView {
    @IdMapping
    Long getId();

    Integer getOrder();

    Set<Value> getValues();
  }

  /**
   * Exposes only the plugin that owns a set.
   */
  @EntityView(ValueSet.class)
  public interface ValueSetPluginView {
    @IdMapping
    Long getId();

    Plugin getPlugin();
  }
}
