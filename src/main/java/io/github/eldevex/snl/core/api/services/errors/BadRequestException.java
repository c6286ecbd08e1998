package io.github.eldevex.snl.core.api.services.errors;

import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponseException;

/**
 * Answers 400; the title and detail are the message key for the client to translate.
 */
public class BadRequestException extends ErrorResponseException {
  /**
   * The status appears in both arguments and the two must agree; the null cause leaves none
   * attached.
   */
  public BadRequestException(String messageKey) {
    super(HttpStatus.BAD_REQUEST, ProblemDetailWithCause.ProblemDetailWithCauseBuilder.instance()
        .withStatus(HttpStatus.BAD_REQUEST.value())
        .withTitle(messageKey)
        .withDetail(messageKey)
        .build(), null);
  }
}
