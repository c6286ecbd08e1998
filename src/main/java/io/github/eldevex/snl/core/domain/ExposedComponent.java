package io.github.eldevex.snl.core.domain;

import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;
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
 * A component of a web remote, looked up by its name; one that names authorities is shown only to
 * a principal holding one.
 */
@Entity
@Getter
@Setter
public class ExposedComponent implements SNLDomain {

  @Id
  @GeneratedValue
  private UUID id;

  /**
   * A UUID kept apart from the generated id; lookups use this one.
   */
  private UUID name;

  /**
   * Hidden from JSON so the back-reference to WebRemote does not loop.
   */
  @JsonIgnore
  @ManyToOne
  private WebRemote webRemote;

  @ElementCollection(fetch = FetchType.EAGER)
  private Set<String> authorities = new HashSet<>();

  /**
   * Exposes only id and name, leaving authorities and the web remote out.
   */
  @EntityView(ExposedComponent.class)
  public interface View {
    @IdMapping
    UUID getId();

    UUID getName();
  }
}
