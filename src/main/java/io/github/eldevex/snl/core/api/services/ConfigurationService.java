package io.github.eldevex.snl.core.api.services;

import java.time.LocalDate;
import java.util.Optional;

/**
 * Typed values of a key in a configuration category; empty when missing or not convertible.
 */
public interface ConfigurationService {

  Optional<String> getValueAsStringForKey(String category, String key);

  Optional<Double> getValueAsNumericForKey(String category, String key);

  /**
   * Text other than "true", in any case, gives false rather than empty.
   */
  Optional<Boolean> getValueAsBooleanForKey(String category, String key);

  /**
   * ISO date text, with an optional offset; other text gives empty.
   */
  Optional<LocalDate> getValueAsDateForKey(String category, String key);
}
