/*
 * Drives the value-set REST endpoints through the inherited json and status helpers, with request
 * bodies written as JSON strings. The tests cover create, update, read and keyword search. They
 * also show how values-for-system picks values by language, falls back when no set matches, and
 * filters on active. Lookups go through a configuration entry that names the system, and
 * plugin-owned value sets have their own visibility and deletion rules. Status codes are checked
 * for a caller with only the USER role.
 */
package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import io.github.eldevex.snl.core.api.domain.Plugin;
import io.github.eldevex.snl.core.api.domain.ValueSet;
import io.github.eldevex.snl.core.repositories.PluginRepository;
import io.github.eldevex.snl.core.repositories.ValueSetRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J5: value sets over /api/value-sets.
 */
class ValueSetResourceTest extends ApiTest {

  @Autowired
  private PluginRepository pluginRepository;

  @Autowired
  private ValueSetRepository valueSetRepository;

  /**
   * Posts a new value set and returns the id from the response. A null lang is written as JSON
   * null, not the string "null", and the language fallback test depends on that.
   */
  private long create(String system, String lang, int order, String values) throws Exception {
    String langJson = lang == null ? "null" : "\"" + lang + "\"";
    return json(post("/api/value-sets"), "{\"system\":\"" + system + "\",\"lang\":" + langJson + ",\"order\":" + order
        + ",\"values\":[" + values + "]}").get("id").asLong();
  }

  /**
   * Code and display are pasted into the JSON unescaped, so they must not contain quotes.
   */
  private static String value(String code, String display, boolean active) {
    return "{\"code\":\"" + code + "\",\"display\":\"" + display + "\",\"active\":" + active + "}";
  }

  @Test
  void valueSetsAreCreatedUpdatedReadAndListed() throws Exception {
    long id = create("J5.A", "en", 1, value("A", "Alpha", true));
    // The PUT carries the id in the body, not in the path, and sends the whole values list again,
    // which changes the display to Alpha 2.
    json(put("/api/value-sets"), "{\"id\":" + id + ",\"system\":\"J5.A\",\"lang\":\"en\",\"order\":1,\"values\":["
        + value("A", "Alpha 2", true) + "]}");

    assertThat(json(get("/api/value-sets/" + id), null).at("/values/0/display").asText()).isEqualTo("Alpha 2");
    // The lower-case keyword j5.a finds system J5.A, so the search ignores case.
    assertThat(json(get("/api/value-sets?keyword=j5.a"), null).findValuesAsText("system")).containsExactly("J5.A");
    // totalSize reports the single match even when page=1 is requested.
    assertThat(json(get("/api/value-sets?keyword=j5.a&page=1"), null).get("totalSize").asInt()).isEqualTo(1);
  }

  @Test
  void valuesFollowLanguageOrderActiveAndConfiguration() throws Exception {
    // Three value sets share system J5.B: one with no language, one for en and one for fr, with
    // orders 1, 2 and 3.
    create("J5.B", null, 1, value("N", "Neutral", true));
    create("J5.B", "en", 2, value("E", "English", true) + "," + value("I", "Inactive", false));
    create("J5.B", "fr", 3, value("F", "French", true));

    assertThat(json(get("/api/value-sets/values-for-system?system=J5.B&lang=en"), null).findValuesAsText("code"))
        .containsExactly("E");
    assertThat(json(get("/api/value-sets/values-for-system?system=J5.B&lang=en&active=false"), null)
        .findValuesAsText("code")).containsExactly("I");
    // No set exists for de, so the result falls back to the set without a language and gives N.
    assertThat(json(get("/api/value-sets/values-for-system?system=J5.B&lang=de"), null).findValuesAsText("code"))
        .containsExactly("N");
    // display-text still resolves the inactive code I, so this lookup does not filter on active.
    assertThat(json(get("/api/value-sets/display-text?system=J5.B&code=I&lang=en"), null).asText())
        .isEqualTo("Inactive");

    // Stores configuration J5.CAT with key SYSTEM pointing at J5.B, and the by-category-key
    // endpoints resolve the system through that entry.
    json(post("/api/configurations"), "{\"category\":\"J5.CAT\",\"data\":[{\"key\":\"SYSTEM\",\"value\":\"J5.B\"}]}");
    assertThat(json(get("/api/value-sets/by-category-key?category=J5.CAT&key=SYSTEM&lang=fr"), null)
        .findValuesAsText("code")).containsExactly("F");
    assertThat(json(get("/api/value-sets/display-text-by-category-key?category=J5.CAT&key=SYSTEM&code=E&lang=en"),
        null).asText()).isEqualTo("English");

    // Without lang, and before a system language is configured, this call returns F from the fr
    // set.
    assertThat(json(get("/api/value-sets/values-for-system?system=J5.B"), null).findValuesAsText("code"))
        .containsExactly("F");
    // Once SYSTEM_LANGUAGE under CORE.SYSTEM.CONFIGURATION is en, the same call without lang
    // answers like lang=en and gives E.
    json(post("/api/configurations"),
        "{\"category\":\"CORE.SYSTEM.CONFIGURATION\",\"data\":[{\"key\":\"SYSTEM_LANGUAGE\",\"value\":\"en\"}]}");
    assertThat(json(get("/api/value-sets/values-for-system?system=J5.B"), null).findValuesAsText("code"))
        .containsExactly("E");
  }

  @Test
  void pluginValueSetsAreHiddenWhenStoppedAndCannotBeDeleted() throws Exception {
    // The plugin row is saved directly through the repository, enabled but not started, so no
    // plugin code runs.
    Plugin plugin = new Plugin();
    plugin.setName("j5-plugin");
    plugin.setStarted(false);
    plugin.setEnabled(true);
    ValueSet owned = new ValueSet();
    owned.setSystem("J5.C");
    owned.setOrder(1);
    owned.setPlugin(pluginRepository.save(plugin));
    // One value is added so the set is not empty; the empty result below then comes from the
    // owning plugin being stopped.
    owned.getValues().add(new ValueSet.Value());
    long ownedId = valueSetRepository.save(owned).getId();

    assertThat(json(get("/api/value-sets/values-for-system?system=J5.C&lang=en"), null)).isEmpty();
    // Deleting a plugin-owned set is refused with 400 and the error key
    // CORE.ERRORS.VALUE_SET.INVALID_DELETE, while an unknown id gives 404.
    assertThat(status(delete("/api/value-sets/" + ownedId), ADMIN, null)).isEqualTo(400);
    assertThat(mockMvc.perform(delete("/api/value-sets/" + ownedId).with(ADMIN)).andReturn().getResponse()
        .getContentAsString()).contains("CORE.ERRORS.VALUE_SET.INVALID_DELETE");
    assertThat(status(delete("/api/value-sets/999999"), ADMIN, null)).isEqualTo(404);

    long id = create("J5.D", "en", 1, value("D", "Delete me", true));
    // A USER may read values-for-system but may neither delete nor list value sets; both of those
    // give 403.
    assertThat(status(delete("/api/value-sets/" + id), USER, null)).isEqualTo(403);
    assertThat(status(get("/api/value-sets"), USER, null)).isEqualTo(403);
    assertThat(status(get("/api/value-sets/values-for-system?system=J5.D&lang=en"), USER, null)).isEqualTo(200);
    // After the json helper's delete, reading the same id as admin gives 404.
    json(delete("/api/value-sets/" + id), null);
    assertThat(status(get("/api/value-sets/" + id), ADMIN, null)).isEqualTo(404);
  }
}
