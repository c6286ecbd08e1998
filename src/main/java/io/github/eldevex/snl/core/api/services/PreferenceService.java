/*
 * Contract for storing and deleting preference rows and for reading one by category and key. A
 * read returns either the whole row or its value converted to a number, text, boolean, date or
 * JSON tree, each wrapped in an Optional.
 */
package io.github.eldevex.snl.core.api.services;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.eldevex.snl.core.api.domain.Preference;

import java.time.LocalDate;
import java.util.Optional;

public interface PreferenceService {

  Preference save(Preference preference);

  void delete(Preference preference);

  Optional<Preference> getPreference(String category, String key);

  Optional<Double> getNumericValue(String category, String key);

  Optional<String> getStringValue(String category, String key);

  Optional<Boolean> getBoolValue(String category, String key);

  Optional<LocalDate> getDateValue(String category, String key);

  Optional<JsonNode> getJsonValue(String category, String key);
}
