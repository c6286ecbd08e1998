/*
 * Contract for saving, updating and fetching persons through their entity views, and for paging
 * them by keyword and active flag.
 */
package io.github.eldevex.snl.core.api.services;

import io.github.eldevex.snl.core.api.domain.Person;
import io.github.eldevex.snl.core.api.services.util.PagedResult;

import java.util.Optional;
import java.util.UUID;

public interface PersonService {

  Person.CreateView save(Person.CreateView value);

  Person.CreateView update(Person.UpdateView value);

  Optional<Person.CreateView> getById(UUID id);

  /**
   * Returns one page of read-only views together with the totals.
   */
  PagedResult<Person.View> list(String keyword, Boolean active, int start, int pageSize);
}
