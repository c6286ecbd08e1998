/*
 * REST endpoints under /api/individuals for creating, updating, paging through and fetching
 * persons. Each passes its bound input straight to PersonServiceImpl, and Jakarta validation runs
 * first on create and update bodies.
 */
package io.github.eldevex.snl.core.web;

import io.github.eldevex.snl.core.api.domain.Person;
import io.github.eldevex.snl.core.api.services.util.PagedResult;
import io.github.eldevex.snl.core.services.PersonServiceImpl;
import io.github.eldevex.snl.core.web.model.SearchParams;

import jakarta.validation.Valid;

import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/individuals")
public class PersonResource {

  private final PersonServiceImpl personService;

  @PostMapping
  public Person.CreateView create(@RequestBody @Valid Person.CreateView individual) {
    return personService.save(individual);
  }

  @PutMapping
  public Person.CreateView update(@RequestBody @Valid Person.UpdateView individual) {
    // The input is an UpdateView, but the reply is a CreateView, because that is the type the
    // service's save returns for it.
    return personService.save(individual);
  }

  /**
   * SearchParams has no annotation, so Spring binds its fields from query parameters. Keyword,
   * active, start page and page size then go to the service in that order.
   */
  @GetMapping
  public PagedResult<Person.View> list(SearchParams searchParams) {
    return personService.list(
        searchParams.getKeyword(), searchParams.getActive(), searchParams.getStartPage(), searchParams.getPageSize()
    );
  }

  @GetMapping("/{id}")
  public ResponseEntity<Person.CreateView> getById(@PathVariable UUID id) {
    // ResponseEntity.of answers 404 Not Found when the Optional lookup is empty.
    return ResponseEntity.of(personService.getById(id));
  }

  public PersonResource(final PersonServiceImpl personService) {
    this.personService = personService;
  }
}
