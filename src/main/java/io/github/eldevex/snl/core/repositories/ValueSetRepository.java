/*
 * Spring Data JPA repository for value sets keyed by Long; its one added method deletes all value
 * sets of a plugin within a transaction.
 */
package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.api.domain.ValueSet;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ValueSetRepository extends JpaRepository<ValueSet, Long> {

    @Modifying
    @Transactional
    void deleteByPlugin(final Plugin plugin);

}
