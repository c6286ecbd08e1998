/*
 * Spring Data JPA repository for menus keyed by Long: finds a plugin's menus, optionally at one
 * MenuLevel, finds menus by level and parent name, and deletes a plugin's menus transactionally.
 */
package io.github.eldevex.snl.core.repositories;

import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.domain.Menu;
import io.github.eldevex.snl.core.domain.enumeration.MenuLevel;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface MenuRepository extends JpaRepository<Menu, Long> {

    List<Menu> findByPluginAndLevel(Plugin plugin, MenuLevel level);

    List<Menu> findByLevelAndParentName(MenuLevel level, String parentName);

    List<Menu> findByPlugin(Plugin plugin);

    @Modifying
    @Transactional
    void deleteByPlugin(final Plugin plugin);

}
