/*
 * Spring Data JPA repository for administrative divisions keyed by Long; its derived queries walk
 * the division tree level by level, starting from a country's entries that have no parent.
 */
package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.AdministrativeDivision;
import io.github.eldevex.snl.core.api.domain.Country;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AdministrativeDivisionRepository extends JpaRepository<AdministrativeDivision, Long> {

    List<AdministrativeDivision> findByCountryAndParentIsNull(Country country);

    List<AdministrativeDivision> findByParent(AdministrativeDivision parent);

}
