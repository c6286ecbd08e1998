/*
 * Subclass of Spring's ProblemDetail filled in by a fluent nested builder. Each with method sets
 * one field on a single instance and returns the builder, and build hands back that same instance.
 * The exception classes use it to build 400 and 404 bodies whose title and detail carry a message
 * key.
 */
package io.github.eldevex.snl.core.api.services.errors;

import java.net.URI;

import org.springframework.http.ProblemDetail;

/**
 * A problem detail built step by step by its builder.
 */
public class ProblemDetailWithCause extends ProblemDetail {

  public static class ProblemDetailWithCauseBuilder {

    /**
     * Created once per builder, so a second build returns the same object, and with calls made
     * after build still change it.
     */
    private final ProblemDetailWithCause problemDetail = new ProblemDetailWithCause();

    /**
     * Each call returns a fresh builder with its own problem detail, so responses never share one.
     */
    public static ProblemDetailWithCauseBuilder instance() {
      return new ProblemDetailWithCauseBuilder();
    }

    public ProblemDetailWithCauseBuilder withStatus(int status) {
      problemDetail.setStatus(status);
      return this;
    }

    public ProblemDetailWithCauseBuilder withType(URI type) {
      problemDetail.setType(type);
      return this;
    }

    public ProblemDetailWithCauseBuilder withTitle(String title) {
      problemDetail.setTitle(title);
      return this;
    }

    public ProblemDetailWithCauseBuilder withDetail(String detail) {
      problemDetail.setDetail(detail);
      return this;
    }

    /**
     * Adds a member to the problem's property map; setting the same name again replaces the
     * earlier value.
     */
    public ProblemDetailWithCauseBuilder withProperty(String name, Object value) {
      problemDetail.setProperty(name, value);
      return this;
    }

    public ProblemDetail build() {
      return problemDetail;
    }
  }
}
