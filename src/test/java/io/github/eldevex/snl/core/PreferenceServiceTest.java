/*
 * Exercises PreferenceService end to end: the save helper stores string values under the J8
 * category, and the typed getters read them back as Optional results. One test checks that each
 * getter parses its value and that delete removes a preference. The other checks that a missing
 * key, or a value that cannot be parsed as the requested type, gives an empty Optional and no
 * exception.
 */
package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;

import io.github.eldevex.snl.core.api.domain.Preference;
import io.github.eldevex.snl.core.api.services.PreferenceService;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J8: preferences through the PreferenceService that plugins call.
 */
class PreferenceServiceTest extends ApiTest {

  @Autowired
  private PreferenceService preferenceService;

  /**
   * Builds a preference in category J8 and returns the entity the service saved, so a caller can
   * later pass that same object to delete.
   */
  private Preference save(String key, String value) {
    Preference preference = new Preference();
    preference.setCategory("J8");
    preference.setKey(key);
    preference.setValue(value);
    return preferenceService.save(preference);
  }

  @Test
  void preferencesAreReadTypedAndDeleted() {
    // The saved number is kept so the test can delete that exact entity at the end.
    Preference number = save("NUMBER", "3.5");
    save("DATE", "2024-01-31");
    save("FLAG", "true");
    save("JSON", "{\"a\":1}");
    save("TEXT", "abc");

    assertThat(preferenceService.getNumericValue("J8", "NUMBER")).contains(3.5);
    assertThat(preferenceService.getDateValue("J8", "DATE")).contains(LocalDate.of(2024, 1, 31));
    assertThat(preferenceService.getBoolValue("J8", "FLAG")).contains(true);
    assertThat(preferenceService.getJsonValue("J8", "JSON").map(json -> json.get("a").asInt())).contains(1);
    assertThat(preferenceService.getStringValue("J8", "TEXT")).contains("abc");
    // With "J8" and null this lookup finds something after the saves above, in contrast to the
    // empty result for "J8.NONE" in the next test.
    assertThat(preferenceService.getPreference("J8", null)).isPresent();

    preferenceService.delete(number);
    // After delete the numeric getter is empty, the same result as for a key never saved.
    assertThat(preferenceService.getNumericValue("J8", "NUMBER")).isEmpty();
  }

  @Test
  void missingOrUnparseableValuesAreEmpty() {
    save("WORD", "abc");

    // "abc" is not a number, a date or a JSON document, so each of these typed getters gives empty
    // instead of throwing.
    assertThat(preferenceService.getNumericValue("J8", "WORD")).isEmpty();
    assertThat(preferenceService.getDateValue("J8", "WORD")).isEmpty();
    assertThat(preferenceService.getJsonValue("J8", "WORD")).isEmpty();
    assertThat(preferenceService.getStringValue("J8", "NONE")).isEmpty();
    assertThat(preferenceService.getPreference("J8.NONE", null)).isEmpty();
  }
}
