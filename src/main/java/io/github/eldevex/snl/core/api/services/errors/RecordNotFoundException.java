package io.github.eldevex.snl.core.api.services.errors;

import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponseException;

/**
 * Answers 404; the title and detail are the message key for the client to translate.
 */
public class RecordNotFoundException extends ErrorResponseException {
  /**
   * The status appears in both arguments and the two must agree; no cause is attached.
   */
  public RecordNotFoundException(String messageKey) {
    super(HttpStatus.NOT_FOUND, ProblemDetailWithCause.ProblemDetailWithCauseBuilder.instance()
        .withStatus(HttpStatus.NOT_FOUND.value())
        .withTitle(messageKey)
        .withDetail(messageKey)
        .build(), null);
  }
}
