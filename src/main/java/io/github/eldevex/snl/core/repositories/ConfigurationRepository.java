/*
 * Spring Data JPA repository for configuration entries; its one added method removes every entry
 * linked to a plugin inside a transaction, joining an existing one if present.
 */
package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.Configuration;
import io.github.eldevex.snl.core.api.domain.Plugin;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ConfigurationRepository extends JpaRepository<Configuration, Long> {

    @Modifying
    @Transactional
    void deleteByPlugin(final Plugin plugin);
}
