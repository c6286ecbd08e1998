/*
 * Reports plugin dependencies with mismatched versions as a 417 Expectation Failed problem
 * response, not the 424 used for missing or cyclic dependencies.
 */
package io.github.eldevex.snl.core.services.errors;

import io.github.eldevex.snl.core.api.services.errors.ProblemDetailWithCause;

import java.net.URI;
import java.util.List;

import org.pf4j.DependencyResolver;
import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponseException;

public class DependenciesWrongVersionException extends ErrorResponseException {
  /**
   * The pf4j mismatch entries go out under dependencies, and the dependents flag is passed through
   * unchanged as a property of its own; its meaning is set by whoever throws.
   */
  public DependenciesWrongVersionException(
      List<DependencyResolver.WrongDependencyVersion> wrongDependencyVersions,
      boolean dependents) {
    super(HttpStatus.EXPECTATION_FAILED, ProblemDetailWithCause.ProblemDetailWithCauseBuilder.instance()
        .withStatus(HttpStatus.EXPECTATION_FAILED.value())
        .withType(URI.create("https://www.jhipster.tech/problem/failed-dependencies"))
        .withTitle("CORE.ERRORS.PLUGIN.WRONG_DEPENDENCY_VERSION")
        .withDetail("CORE.ERRORS.PLUGIN.WRONG_DEPENDENCY_VERSION")
        .withProperty("dependencies", wrongDependencyVersions)
        .withProperty("dependents", dependents)
        .build(), null);
  }
}
