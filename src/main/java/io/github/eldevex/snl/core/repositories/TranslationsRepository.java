/*
 * Spring Data JPA repository for translation entities keyed by Long; its one added method deletes
 * all translations of a plugin within a transaction.
 */
package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.api.domain.Translation;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface TranslationsRepository extends JpaRepository<Translation, Long> {

    @Modifying
    @Transactional
    void deleteByPlugin(final Plugin plugin);

}
