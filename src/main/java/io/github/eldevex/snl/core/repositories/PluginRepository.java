package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.Plugin;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PluginRepository extends JpaRepository<Plugin, UUID> {

    /**
     * Get {@link Plugin} by name
     * @param name Plugin Name
     * @return {@link Plugin}
     */
    Optional<Plugin> findByName(final String name);

    /**
     * Get all plugins that are started and enabled
     * @return {@link List} of {@link Plugin}
     */
    List<Plugin> findByStartedIsTrueAndEnabledIsTrue();


}
