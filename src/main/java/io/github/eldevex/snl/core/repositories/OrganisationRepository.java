/*
 * Spring Data JPA repository for organisations keyed by UUID, using only inherited CRUD methods.
 */
package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.Organisation;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OrganisationRepository extends JpaRepository<Organisation, UUID> {

}
