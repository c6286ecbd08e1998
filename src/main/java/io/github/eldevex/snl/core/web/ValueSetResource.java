/*
 * REST endpoints under /api/value-sets for reading coded values and their display text, paging
 * through value sets, and creating, updating or deleting entries. All of them go to
 * ValueSetServiceImpl. Values are found either by system or by a category and key pair, with an
 * optional language and active flag.
 */
package io.github.eldevex.snl.core.web;

import io.github.eldevex.snl.core.api.domain.ValueSet;
import io.github.eldevex.snl.core.api.services.util.PagedResult;
import io.github.eldevex.snl.core.services.ValueSetServiceImpl;

import jakarta.validation.Valid;

import java.util.Set;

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
@RequestMapping("/api/value-sets")
public class ValueSetResource {

  /**
   * The field is public but final, so other code can read it and not reassign it.
   */
  public final ValueSetServiceImpl valueSetService;

  /**
   * When omitted, active defaults to true here, while getValuesByCategoryKey passes null instead;
   * an absent lang always reaches the service as null.
   */
  @GetMapping("/values-for-system")
  public Set<ValueSet.Value> getValuesFor(@RequestParam String system, @RequestParam(required = false) String lang,
      @RequestParam(required = false, defaultValue = "true") Boolean active) {
    return valueSetService.getValuesForSystem(system, lang, active);
  }

  @GetMapping("/by-category-key")
  public Set<ValueSet.Value> getValuesByCategoryKey(@RequestParam String category, @RequestParam String key,
      @RequestParam(required = false) String lang, @RequestParam(required = false) Boolean active) {
    return valueSetService.getValuesByCategoryKey(category, key, lang, active);
  }

  @GetMapping("/display-text-by-category-key")
  public String getDisplayTextByCategoryKey(@RequestParam String category, @RequestParam String key,
      @RequestParam String code, @RequestParam(required = false) String lang) {
    return valueSetService.getDisplayByCategoryKey(category, key, code,  lang);
  }

  @GetMapping("/{id}")
  public ResponseEntity<ValueSet.CreateView> getById(@PathVariable Long id) {
    return ResponseEntity.of(valueSetService.getById(id));
  }

  @GetMapping("/display-text")
  public String getDisplayText(@RequestParam String system, @RequestParam String code,
                               @RequestParam(required = false) String lang) {
    return valueSetService.getDisplay(system, code, lang);
  }

  @GetMapping
  public PagedResult<ValueSet.SystemView> list(@RequestParam(required = false) String keyword,
      @RequestParam(required = false, defaultValue = "0") Integer page,
      @RequestParam(required = false, defaultValue = "10") Integer size) {
    return valueSetService.getValueSets(keyword, page, size);
  }

  @PostMapping
  public ResponseEntity<ValueSet.CreateView> createValue(@RequestBody @Valid ValueSet.CreateView value) {
    ValueSet.CreateView result = valueSetService.saveValue(value);
    return ResponseEntity.ok(result);
  }

  @PutMapping
  public ResponseEntity<ValueSet.UpdateView> updateValue(@RequestBody @Valid ValueSet.UpdateView value) {
    ValueSet.UpdateView result = valueSetService.saveValue(value);
    return ResponseEntity.ok(result);
  }

  @DeleteMapping("/{id}")
  public void deleteById(@PathVariable Long id) {
    valueSetService.deleteById(id);
  }

  /**
   * Spring injects the service through this single constructor.
   */
  public ValueSetResource(final ValueSetServiceImpl valueSetService) {
    this.valueSetService = valueSetService;
  }
}
