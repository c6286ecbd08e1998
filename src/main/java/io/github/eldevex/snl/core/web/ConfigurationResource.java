/*
 * REST endpoints under /api/configurations to read, list, create, update and delete configuration
 * entries. Each call goes straight to ConfigurationServiceImpl. The typed getters find an entry by
 * category and key and return its value as a string, date, boolean or number. Each Optional lookup
 * is wrapped with ResponseEntity.of, which answers 404 Not Found when it is empty and 200 with the
 * value otherwise.
 */
package io.github.eldevex.snl.core.web;

import io.github.eldevex.snl.core.api.domain.Configuration;
import io.github.eldevex.snl.core.services.ConfigurationServiceImpl;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/configurations")
public class ConfigurationResource {
  private final ConfigurationServiceImpl configurationService;

  @GetMapping("/{id}")
  public ResponseEntity<Configuration.CreateView> getById(@PathVariable Long id) {
    return ResponseEntity.of(configurationService.getById(id));
  }

  /**
   * The path has no leading slash, but Spring still joins it to the class mapping as
   * /api/configurations/get-as-string; the same holds for the other typed getters.
   */
  @GetMapping("get-as-string")
  public ResponseEntity<String> getAsString(@RequestParam String category, @RequestParam String key) {
    return ResponseEntity.of(configurationService.getValueAsStringForKey(category, key));
  }

  @GetMapping("get-as-date")
  public ResponseEntity<LocalDate> getAsDate(@RequestParam String category, @RequestParam String key) {
    return ResponseEntity.of(configurationService.getValueAsDateForKey(category, key));
  }

  @GetMapping("get-as-boolean")
  public ResponseEntity<Boolean> getAsBool(@RequestParam String category, @RequestParam String key) {
    return ResponseEntity.of(configurationService.getValueAsBooleanForKey(category, key));
  }

  @GetMapping("get-as-numeric")
  public ResponseEntity<Double> getAsNumeric(@RequestParam String category, @RequestParam String key) {
    // The value comes back as a Double whatever the stored form, so whole numbers arrive in JSON
    // with a decimal point.
    return ResponseEntity.of(configurationService.getValueAsNumericForKey(category, key));
  }

  @PutMapping("{id}")
  public Configuration.UpdateView updateConfiguration(@Valid @RequestBody Configuration.UpdateView configuration,
      @PathVariable Long id) {
    return configurationService.save(configuration);
  }

  @PostMapping
  public Configuration.CreateView saveConfiguration(@Valid @RequestBody Configuration.CreateView configuration) {
    return configurationService.save(configuration);
  }

  /**
   * The method returns void, so a successful delete answers 200 with an empty body; exceptions
   * from the service reach the error handling unchanged.
   */
  @DeleteMapping("{id}")
  public void deleteById(@PathVariable Long id) {
    configurationService.deleteById(id);
  }

  /**
   * Both filters are optional and reach the service as null when omitted; the service decides what
   * a null filter means.
   */
  @GetMapping
  public List<Configuration.CreateView> list(@RequestParam(required = false) String category,
      @RequestParam(required = false) String key) {
    return configurationService.list(category, key);
  }

  /**
   * Spring injects the service through this single constructor without needing an annotation.
   */
  public ConfigurationResource(final ConfigurationServiceImpl configurationService) {
    this.configurationService = configurationService;
  }
}
