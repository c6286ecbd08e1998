/*
 * Exposes GET /api/menus and returns the menu list built by MenuService unchanged as the response
 * body.
 */
package io.github.eldevex.snl.core.web;

import io.github.eldevex.snl.core.domain.Menu;
import io.github.eldevex.snl.core.services.MenuService;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MenuResource {

  private final MenuService menuService;

  @GetMapping("/api/menus")
  public List<Menu> getMenus() {
    return menuService.getMenu();
  }

  /**
   * Spring injects the service through this single constructor.
   */
  public MenuResource(final MenuService menuService) {
    this.menuService = menuService;
  }
}
