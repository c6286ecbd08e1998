/*
 * Spring Data JPA repository for exposed components keyed by UUID, adding a derived delete of all
 * components matched through the WebRemotePlugin property path.
 */
package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.domain.ExposedComponent;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;

@Repository
public interface ExposedComponentRepository extends JpaRepository<ExposedComponent, UUID> {

    @Modifying
    void deleteByWebRemotePlugin(final Plugin plugin);

}
