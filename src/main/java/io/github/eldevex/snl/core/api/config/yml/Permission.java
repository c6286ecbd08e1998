package io.github.eldevex.snl.core.api.config.yml;

import lombok.Getter;
import lombok.Setter;

/**
 * A permission declared in a plugin's plugin.yml, handed to the RolePermissionProcessorExtension.
 */
@Getter
@Setter
public class Permission {

  /**
   * Read from the name entry of a permission in plugin.yml.
   */
  private String name;
}
