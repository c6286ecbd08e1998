/*
 * Drives the configuration REST endpoints end to end. One test follows a configuration from
 * creation to deletion; the other checks how stored text values are read back as dates, numbers,
 * booleans or strings.
 */
package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.junit.jupiter.api.Test;

/**
 * J4: configurations over /api/configurations.
 */
class ConfigurationResourceTest extends ApiTest {

  /**
   * The first placeholder picks the type and the second the key, so formatted("numeric", "NUMBER")
   * asks get-as-numeric for key NUMBER in category J4.TYPED.
   */
  private static final String TYPED = "/api/configurations/get-as-%s?category=J4.TYPED&key=%s";

  @Test
  void createsReadsUpdatesListsAndDeletesAConfiguration() throws Exception {
    long id = json(post("/api/configurations"), "{\"category\":\"J4\",\"data\":[{\"key\":\"TEXT\",\"value\":\"hello\"}]}")
        .get("id").asLong();
    assertThat(json(get("/api/configurations/" + id), null).at("/data/0/value").asText()).isEqualTo("hello");

    // The id goes in both the path and the body, and the whole data list is sent, so the old value
    // is replaced.
    json(put("/api/configurations/" + id),
        "{\"id\":" + id + ",\"category\":\"J4\",\"data\":[{\"key\":\"TEXT\",\"value\":\"changed\"}]}");
    assertThat(json(get("/api/configurations?category=J4&key=TEXT"), null).findValuesAsText("value"))
        .containsExactly("changed");
    // Without a category, other configurations with a TEXT key may answer too, so only containment
    // is checked.
    assertThat(json(get("/api/configurations?key=TEXT"), null).findValuesAsText("category")).contains("J4");

    json(delete("/api/configurations/" + id), null);
    // status is used here because json would fail the test on anything but 200.
    assertThat(status(get("/api/configurations/" + id), ADMIN, null)).isEqualTo(404);
  }

  @Test
  void typedValuesConvertOrAnswerNotFound() throws Exception {
    json(post("/api/configurations"), "{\"category\":\"J4.TYPED\",\"data\":[{\"key\":\"DATE\",\"value\":\"2024-02-29\"},"
        + "{\"key\":\"NUMBER\",\"value\":\"12.5\"},{\"key\":\"FLAG\",\"value\":\"true\"},{\"key\":\"BAD\",\"value\":\"abc\"}]}");

    assertThat(json(get(TYPED.formatted("date", "DATE")), null).asText()).isEqualTo("2024-02-29");
    assertThat(json(get(TYPED.formatted("numeric", "NUMBER")), null).asDouble()).isEqualTo(12.5);
    assertThat(json(get(TYPED.formatted("boolean", "FLAG")), null).asBoolean()).isTrue();
    assertThat(json(get(TYPED.formatted("string", "BAD")), null).asText()).isEqualTo("abc");

    // Text that does not parse as the asked type answers 404, just as a missing key does, while
    // reading the same text as a string works.
    assertThat(status(get(TYPED.formatted("numeric", "BAD")), ADMIN, null)).isEqualTo(404);
    assertThat(status(get(TYPED.formatted("date", "BAD")), ADMIN, null)).isEqualTo(404);
    assertThat(status(get(TYPED.formatted("string", "MISSING")), ADMIN, null)).isEqualTo(404);
  }
}
