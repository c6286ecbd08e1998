/*
 * Wraps the starting errors gathered while installing plugins into a 409 Conflict problem
 * response, with its own installation-error type and the errors as a property.
 */
package io.github.eldevex.snl.core.services.errors;

import io.github.eldevex.snl.core.api.services.errors.ProblemDetailWithCause;

import java.net.URI;
import java.util.List;

import org.laxture.sbp.spring.boot.PluginStartingError;
import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponseException;

public class PluginInstallationException extends ErrorResponseException {
  /**
   * The list is attached without any check, so an empty list still produces the exception with an
   * empty errors property.
   */
  public PluginInstallationException(List<PluginStartingError> errors) {
    super(HttpStatus.CONFLICT, ProblemDetailWithCause.ProblemDetailWithCauseBuilder.instance()
        .withStatus(HttpStatus.CONFLICT.value())
        .withType(URI.create("https://www.jhipster.tech/problem/installation-error"))
        .withTitle("CORE.ERRORS.PLUGIN.PLUGIN_INSTALLATION")
        .withDetail("CORE.ERRORS.PLUGIN.PLUGIN_INSTALLATION")
        .withProperty("errors", errors)
        .build(), null);
  }
}
