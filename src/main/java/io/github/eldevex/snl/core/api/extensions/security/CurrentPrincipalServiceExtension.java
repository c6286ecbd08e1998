package io.github.eldevex.snl.core.api.extensions.security;

import java.util.List;

import org.pf4j.ExtensionPoint;

/**
 * Implemented by a security plugin: the authorities of the current principal.
 */
public interface CurrentPrincipalServiceExtension extends ExtensionPoint {

  /**
   * Names compared with the authorities an exposed component or module lists.
   */
  List<String> grantedAuthorities();
}
