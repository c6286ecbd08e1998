/*
 * Entity for an individual whose name parts are embedded into the person's own row. Creatable and
 * updatable views carry every field, and a read-only View, whose active attribute takes an
 * equality filter, serves listings.
 */
package io.github.eldevex.snl.core.api.domain;

import com.blazebit.persistence.view.AttributeFilter;
import com.blazebit.persistence.view.CreatableEntityView;
import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;
import com.blazebit.persistence.view.UpdatableEntityView;
import com.blazebit.persistence.view.filter.EqualFilter;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.util.UUID;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * An individual; only active ones are listed unless asked otherwise.
 */
@Entity
@Getter
@Setter
public class Person {

  @Id
  @GeneratedValue
  private UUID id;

  /**
   * Embedded: the given, family and middle names become columns of the person row, not a separate
   * table.
   */
  @Embedded
  private Name name;

  private String email;

  private String phone;

  private Boolean active;

  /**
   * Lombok Data gives value equality over all three name parts.
   */
  @Embeddable
  @Data
  public static class Name {
    private String givenName;

    private String familyName;

    private String middleName;
  }

  @EntityView(Person.class)
  @CreatableEntityView
  public interface CreateView {
    @IdMapping
    UUID getId();

    Name getName();

    void setName(Name name);

    String getEmail();

    void setEmail(String email);

    String getPhone();

    void setPhone(String phone);

    Boolean getActive();

    void setActive(Boolean active);
  }

  @EntityView(Person.class)
  @UpdatableEntityView
  public interface UpdateView extends CreateView {
  }

  /**
   * Read-only projection that PersonService.list returns in its pages.
   */
  @EntityView(Person.class)
  public interface View {
    @IdMapping
    UUID getId();

    Name getName();

    String getEmail();

    String getPhone();

    /**
     * EqualFilter lets a query keep only rows whose active equals a given value; filtering on true
     * drops both inactive persons and those with a null flag.
     */
    @AttributeFilter(EqualFilter.class)
    Boolean getActive();
  }
}
