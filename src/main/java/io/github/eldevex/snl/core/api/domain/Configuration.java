/*
 * Persists a settings category as an entity whose key/value entries are stored in an element
 * collection, each entry also carrying a regex. The same entity is exposed through
 * Blaze-Persistence create and update views, which services pass to the entity view manager to
 * insert or change it.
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

import lombok.Getter;
import lombok.Setter;

/**
 * A category of key/value settings, owned by a plugin or by the application.
 */
@Entity
@Getter
@Setter
public class Configuration {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String category;

  /**
   * Not serialized to JSON, so a configuration sent to a client does not carry its plugin.
   */
  @JsonIgnore
  @ManyToOne
  private Plugin plugin;

  /**
   * Loaded together with the configuration, and starts as an empty set rather than null.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  private Set<Data> data = new HashSet<>();

  /**
   * Lombok Data gives equality over key, value and regex, so the set drops an entry identical in
   * all three but keeps two entries with the same key and different values.
   */
  @Embeddable
  @lombok.Data
  public static class Data {
    @Column(name = "data_key")
    private String key;

    @Column(name = "data_value")
    private String value;

    private String regex;
  }

  @EntityView(Configuration.class)
  @CreatableEntityView
  public interface CreateView {
    @IdMapping
    Long getId();

    String getCategory();

    void setCategory(String category);

    Set<Data> getData();

    void setData(Set<Data> data);
  }

  /**
   * Inherits every attribute of the create view; the annotation makes them writable when an
   * existing configuration is saved.
   */
  @EntityView(Configuration.class)
  @UpdatableEntityView
  public interface UpdateView extends CreateView {
  }
}
