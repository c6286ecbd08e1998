/*
 * Entity for an organisation with contact details, a type, an optional validity date and an active
 * flag. Three Blaze-Persistence views sit on it: a creatable one with every field, an updatable
 * one with the same attributes, and a read-only projection of id, name and type for listings.
 */
package io.github.eldevex.snl.core.api.domain;

import com.blazebit.persistence.view.CreatableEntityView;
import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;
import com.blazebit.persistence.view.UpdatableEntityView;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.time.LocalDate;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * An organisation; it is valid while it has no validity date or one not passed, and listed by
 * its active flag when one is asked for.
 */
@Entity
@Getter
@Setter
public class Organisation {

  /**
   * The persistence provider generates the UUID when the entity is persisted.
   */
  @Id
  @GeneratedValue
  private UUID id;

  private String name;

  private String phone;

  private String email;

  private String type;

  private LocalDate validityDate;

  /**
   * A boxed Boolean, so the column may hold null as well as true and false.
   */
  private Boolean active;

  @EntityView(Organisation.class)
  @CreatableEntityView
  public interface CreateView {
    @IdMapping
    UUID getId();

    String getName();

    void setName(String name);

    String getPhone();

    void setPhone(String phone);

    String getEmail();

    void setEmail(String email);

    String getType();

    void setType(String type);

    LocalDate getValidityDate();

    void setValidityDate(LocalDate validityDate);

    Boolean getActive();

    void setActive(Boolean active);
  }

  @EntityView(Organisation.class)
  @UpdatableEntityView
  public interface UpdateView extends CreateView {
  }

  /**
   * Read-only projection that OrganisationService.list returns in its pages; it leaves out contact
   * details and dates.
   */
  @EntityView(Organisation.class)
  public interface ShortView {
    @IdMapping
    UUID getId();

    String getName();

    String getType();
  }
}
