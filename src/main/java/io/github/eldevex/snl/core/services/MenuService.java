/*
 * Builds the menu list shown to users from the plugins that are both started and enabled, asking
 * the menu repository for each such plugin's level-one menus.
 */
package io.github.eldevex.snl.core.services;

import io.github.eldevex.snl.core.domain.Menu;
import io.github.eldevex.snl.core.domain.enumeration.MenuLevel;
import io.github.eldevex.snl.core.repositories.MenuRepository;
import io.github.eldevex.snl.core.repositories.PluginRepository;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The top menus of the started and enabled plugins, each with its sub-menus.
 */
@Service
public class MenuService {

  private final MenuRepository menuRepository;

  private final PluginRepository pluginRepository;

  @Transactional(readOnly = true)
  public List<Menu> getMenu() {
    // Menus come grouped in the order the plugins are returned and are flattened into one list.
    // With no started and enabled plugin the list is empty, and the read-only transaction covers
    // every repository query.
    return pluginRepository.findByStartedIsTrueAndEnabledIsTrue().stream()
        .flatMap(plugin -> menuRepository.findByPluginAndLevel(plugin, MenuLevel.LEVEL_1).stream())
        .toList();
  }

  public MenuService(final MenuRepository menuRepository, final PluginRepository pluginRepository) {
    this.menuRepository = menuRepository;
    this.pluginRepository = pluginRepository;
  }
}
