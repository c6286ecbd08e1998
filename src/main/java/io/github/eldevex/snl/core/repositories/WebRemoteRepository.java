/*
 * Spring Data JPA repository for web remotes keyed by UUID; lists the web remotes belonging to a
 * plugin and deletes them all within a transaction.
 */
package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.domain.WebRemote;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface WebRemoteRepository extends JpaRepository<WebRemote, UUID> {

    List<WebRemote> findByPlugin(final Plugin plugin);

    @Modifying
    @Transactional
    void deleteByPlugin(final Plugin plugin);

}
