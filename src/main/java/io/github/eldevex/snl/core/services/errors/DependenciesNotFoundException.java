/*
 * Reports plugin dependencies that could not be found as a 424 Failed Dependency problem response,
 * carrying the missing identifiers.
 */
package io.github.eldevex.snl.core.services.errors;

import io.github.eldevex.snl.core.api.services.errors.ProblemDetailWithCause;

import java.net.URI;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponseException;

public class DependenciesNotFoundException extends ErrorResponseException {
  public DependenciesNotFoundException(List<String> dependencies) {
    // The list is stored as given under the dependencies property, so a client can show which ones
    // are absent; title and detail repeat one message key.
    super(HttpStatus.FAILED_DEPENDENCY, ProblemDetailWithCause.ProblemDetailWithCauseBuilder.instance()
        .withStatus(HttpStatus.FAILED_DEPENDENCY.value())
        .withType(URI.create("https://www.jhipster.tech/problem/failed-dependencies"))
        .withTitle("CORE.ERRORS.PLUGIN.DEPENDENCIES_NOT_FOUND")
        .withDetail("CORE.ERRORS.PLUGIN.DEPENDENCIES_NOT_FOUND")
        .withProperty("dependencies", dependencies)
        .build(), null);
  }
}
