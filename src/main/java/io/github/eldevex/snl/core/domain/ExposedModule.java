package io.github.eldevex.snl.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A module of a web remote; one that names authorities is shown only to a principal holding one.
 */
@Entity
@Getter
@Setter
public class ExposedModule implements SNLDomain {

  @Id
  @GeneratedValue
  private UUID id;

  /**
   * Hidden from JSON so the back-reference to WebRemote does not loop.
   */
  @JsonIgnore
  @ManyToOne
  private WebRemote webRemote;

  @ElementCollection(fetch = FetchType.EAGER)
  private Set<String> authorities = new HashSet<>();
}
