/*
 * Starts the whole application on a random port and checks it from two sides. TestRestTemplate
 * sends real HTTP requests with basic credentials, while MockMvc injects a user with chosen roles
 * and no password. One test reads the generated OpenAPI document; the other checks who may call
 * the plugin endpoint.
 */
package io.github.eldevex.snl.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.web.servlet.MockMvc;

/**
 * J1-J3: the service starts on a port, signs in its stand-in user and describes its API.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ServiceStartTest {

  /**
   * TestRestTemplate is bound to the random port, so relative paths reach the running server.
   */
  @Autowired
  private TestRestTemplate rest;

  @Autowired
  private MockMvc mockMvc;

  @Test
  void describesItsApiToTheSignedInUser() {
    // The document is fetched with the admin's basic credentials and parsed straight into a JSON
    // tree, so fields can be reached by JSON Pointer.
    JsonNode docs = rest.withBasicAuth("admin", "admin").getForObject("/v3/api-docs", JsonNode.class);

    assertThat(docs.at("/info/title").asText()).isEqualTo("SNL REST API");
    // The security scheme name contains spaces, and JSON Pointer takes them literally as part of
    // the key.
    assertThat(docs.at("/components/securitySchemes/Bearer Authentication/scheme").asText()).isEqualTo("bearer");
    assertThat(docs.get("paths").fieldNames()).toIterable().contains("/api/configurations", "/api/value-sets",
        "/api/individuals", "/api/plugins", "/api/menus");
  }

  @Test
  void adminCallsNeedTheAdminRole() throws Exception {
    // No credentials gives 401, valid admin credentials give 200, and a signed-in user without the
    // admin role gives 403. Together the three cases separate authentication from authorization.
    assertThat(rest.getForEntity("/api/plugins", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    assertThat(rest.withBasicAuth("admin", "admin").getForEntity("/api/plugins", String.class).getStatusCode())
        .isEqualTo(HttpStatus.OK);
    // roles("USER") grants only ROLE_USER, so the request is authenticated but not allowed.
    mockMvc.perform(get("/api/plugins").with(user("user").roles("USER"))).andExpect(status().isForbidden());
  }
}
