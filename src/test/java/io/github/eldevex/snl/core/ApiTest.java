/*
 * Base for the HTTP tests: boots the whole application on a random port and sends requests through
 * MockMvc as one of two identities. status gives the code without judging it, for expected
 * failures such as 404. json insists on 200 and turns the body into a tree the assertions read.
 */
package io.github.eldevex.snl.core;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * Calls the running application over HTTP as the stand-in admin or as a plain user.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ApiTest {

  /**
   * Sent as an HTTP Basic header, so the request goes through the application's real login.
   */
  protected static final RequestPostProcessor ADMIN = httpBasic("admin", "admin");

  /**
   * Puts a ready authenticated user with role USER into the request, skipping any login.
   */
  protected static final RequestPostProcessor USER = user("user").roles("USER");

  @Autowired
  protected MockMvc mockMvc;

  @Autowired
  protected ObjectMapper objectMapper;

  /** Sends the request with a JSON body (or none) and answers its status. */
  protected int status(MockHttpServletRequestBuilder request, RequestPostProcessor who, String body) throws Exception {
    // Without a body no content type is set. The builder is changed in place, so one builder
    // serves one call.
    if (body != null) {
      request.contentType(MediaType.APPLICATION_JSON).content(body);
    }
    return mockMvc.perform(request.with(who)).andReturn().getResponse().getStatus();
  }

  /** Sends the request as the admin and answers its JSON (or text) body, failing unless it answers 200. */
  protected JsonNode json(MockHttpServletRequestBuilder request, String body) throws Exception {
    if (body != null) {
      request.contentType(MediaType.APPLICATION_JSON).content(body);
    }
    // A non-200 answer fails the test with the status and body in the message, which shows why the
    // call was refused.
    String response = mockMvc.perform(request.with(ADMIN)).andExpect(r -> {
      if (r.getResponse().getStatus() != 200) {
        throw new AssertionError(r.getResponse().getStatus() + " " + r.getResponse().getContentAsString());
      }
    }).andReturn().getResponse().getContentAsString();
    try {
      return objectMapper.readTree(response);
    } catch (JsonProcessingException e) {
      // A body that is not JSON, such as plain text, comes back as a single text node.
      return TextNode.valueOf(response);
    }
  }
}
