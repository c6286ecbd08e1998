/*
 * Checks two lookups against the real database: divisions by country and parent, and exposed
 * components by their name.
 */
package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;

import io.github.eldevex.snl.core.api.domain.AdministrativeDivision;
import io.github.eldevex.snl.core.api.domain.Country;
import io.github.eldevex.snl.core.domain.ExposedComponent;
import io.github.eldevex.snl.core.domain.WebRemote;
import io.github.eldevex.snl.core.repositories.AdministrativeDivisionRepository;
import io.github.eldevex.snl.core.repositories.WebRemoteRepository;
import io.github.eldevex.snl.core.services.WebComponentService;

import jakarta.persistence.EntityManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * J10 and J16: lookups that plugins call.
 */
class LookupTest extends ApiTest {

  @Autowired
  private AdministrativeDivisionRepository divisionRepository;

  @Autowired
  private EntityManager em;

  @Autowired
  private WebRemoteRepository webRemoteRepository;

  @Autowired
  private WebComponentService webComponentService;

  /**
   * Saves through the repository and returns the saved entity, which the later equality checks
   * compare against.
   */
  private AdministrativeDivision division(String name, Country country, AdministrativeDivision parent) {
    AdministrativeDivision division = new AdministrativeDivision();
    division.setName(name);
    division.setCountry(country);
    division.setParent(parent);
    return divisionRepository.save(division);
  }

  /**
   * The transaction rolls back after the test, so the country and divisions stay out of other
   * tests; em.persist also needs an open transaction.
   */
  @Test
  @Transactional
  void divisionsAreFoundByCountryAndParent() {
    Country country = new Country();
    country.setCode("J10");
    em.persist(country);
    AdministrativeDivision region = division("Region", country, null);
    AdministrativeDivision district = division("District", country, region);
    division("Village", country, district);

    // Region is the only root. Village is a grandchild of Region, so findByParent returns only the
    // direct child District.
    assertThat(divisionRepository.findByCountryAndParentIsNull(country)).containsExactly(region);
    assertThat(divisionRepository.findByParent(region)).containsExactly(district);
  }

  @Test
  void componentsAreFoundByName() {
    // A random name keeps this component apart from rows other tests leave behind, since this test
    // has no rollback.
    UUID name = UUID.randomUUID();
    WebRemote remote = new WebRemote();
    ExposedComponent component = new ExposedComponent();
    component.setName(name);
    component.setWebRemote(remote);
    // Both sides of the link are set but only the remote is saved, so finding the component by
    // name shows that the save stored it too.
    remote.getComponents().add(component);
    webRemoteRepository.save(remote);

    assertThat(webComponentService.findByName(name).map(ExposedComponent.View::getName)).contains(name);
    assertThat(webComponentService.findByName(UUID.randomUUID())).isEmpty();
  }
}
