/*
 * Signals that plugin dependencies form a cycle by raising a 424 Failed Dependency problem
 * response. Its title and detail both hold the same message key, not readable text.
 */
package io.github.eldevex.snl.core.services.errors;

import io.github.eldevex.snl.core.api.services.errors.ProblemDetailWithCause;

import java.net.URI;

import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponseException;

public class CyclicDependencyException extends ErrorResponseException {
  public CyclicDependencyException() {
    // The null last argument is the cause, so no underlying exception is attached.
    super(HttpStatus.FAILED_DEPENDENCY, ProblemDetailWithCause.ProblemDetailWithCauseBuilder.instance()
        .withStatus(HttpStatus.FAILED_DEPENDENCY.value())
        .withType(URI.create("https://www.jhipster.tech/problem/failed-dependencies"))
        .withTitle("CORE.ERRORS.PLUGIN.CYCLIC_DEPENDENCIES")
        .withDetail("CORE.ERRORS.PLUGIN.CYCLIC_DEPENDENCIES")
        .build(), null);
  }
}
