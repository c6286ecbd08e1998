/*
 * Entity for a plugin's web remote that owns its exposed components and modules. Both sets are
 * mapped by the child's webRemote field, cascade every operation and load eagerly with the remote.
 */
package io.github.eldevex.snl.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.github.eldevex.snl.core.api.domain.Plugin;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A web remote of a plugin, with the modules and components it exposes.
 */
@Entity
@Getter
@Setter
public class WebRemote implements SNLDomain {

  @Id
  @GeneratedValue
  private UUID id;

  /**
   * Not serialized, so a remote's JSON does not carry its plugin.
   */
  @JsonIgnore
  @ManyToOne
  private Plugin plugin;

  /**
   * The component's webRemote field owns the link, so a component must point back to this remote
   * to be stored against it; removing the remote cascades to its components and modules.
   */
  @OneToMany(mappedBy = "webRemote", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  private Set<ExposedComponent> components = new HashSet<>();

  @OneToMany(mappedBy = "webRemote", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  private Set<ExposedModule> modules = new HashSet<>();
}
