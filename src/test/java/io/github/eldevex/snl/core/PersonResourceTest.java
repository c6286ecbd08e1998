/*
 * Exercises the person REST endpoints with JSON bodies built by string concatenation. It covers
 * creation, update, lookup by id, keyword search over name, phone and email, and paging with the
 * default activity filter.
 */
package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * J6: persons over /api/individuals.
 */
class PersonResourceTest extends ApiTest {

  private JsonNode create(String given, String family, String phone, boolean active) throws Exception {
    // The email is the given name in lower case, which the email keyword search relies on.
    return json(post("/api/individuals"), "{\"name\":{\"givenName\":\"" + given + "\",\"familyName\":\"" + family
        + "\"},\"email\":\"" + given.toLowerCase() + "@example.org\",\"phone\":\"" + phone + "\",\"active\":" + active + "}");
  }

  private JsonNode list(String query) throws Exception {
    return json(get("/api/individuals?" + query), null);
  }

  @Test
  void personsAreCreatedUpdatedReadAndFoundByKeyword() throws Exception {
    String id = create("Zelda", "J6", "111", true).get("id").asText();
    create("Yann", "J6", "222", true);

    // The update is a PUT with no id in the path; the id travels in the body.
    json(put("/api/individuals"), "{\"id\":\"" + id + "\",\"name\":{\"givenName\":\"Zelda\",\"familyName\":\"J6\","
        + "\"middleName\":\"Mae\"},\"email\":\"zelda@example.org\",\"phone\":\"111\",\"active\":true}");
    assertThat(json(get("/api/individuals/" + id), null).at("/name/middleName").asText()).isEqualTo("Mae");

    // A keyword matches part of a name, the phone number, or part of the email regardless of case.
    assertThat(list("keyword=zeld").findValuesAsText("givenName")).containsExactly("Zelda");
    assertThat(list("keyword=222").findValuesAsText("givenName")).containsExactly("Yann");
    assertThat(list("keyword=YANN@example").findValuesAsText("givenName")).containsExactly("Yann");
    assertThat(status(get("/api/individuals/" + UUID.randomUUID()), ADMIN, null)).isEqualTo(404);
  }

  @Test
  void listsActivePersonsByDefaultInPages() throws Exception {
    create("Ann", "J6.PAGE", "1", true);
    create("Cid", "J6.PAGE", "2", true);
    create("Bea", "J6.PAGE", "3", true);
    create("Dan", "J6.PAGE", "4", false);

    // With no active parameter only active persons count. Dan is left out, so the totals are 3
    // rows in 2 pages.
    JsonNode page = list("keyword=J6.PAGE&pageSize=2&startPage=1");
    assertThat(page.get("totalSize").asInt()).isEqualTo(3);
    assertThat(page.get("totalPages").asInt()).isEqualTo(2);
    // Results sort by given name as Ann, Bea, Cid, although they were created in another order, so
    // the second page of size 2 holds only Cid.
    assertThat(page.findValuesAsText("givenName")).containsExactly("Cid");
    assertThat(list("keyword=J6.PAGE").findValuesAsText("givenName")).containsExactly("Ann", "Bea", "Cid");
    assertThat(list("keyword=J6.PAGE&active=false").findValuesAsText("givenName")).containsExactly("Dan");
  }
}
