package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.Preference;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PreferenceRepository extends JpaRepository<Preference, UUID> {

    /**
     * Get first preference by category
     * @param category Category
     * @return {@link Optional} of {@link Preference}
     */
    Optional<Preference> findFirstByCategory(final String category);

    Optional<Preference> findByCategoryAndKey(final String category, final String key);

}
