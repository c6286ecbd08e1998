/*
 * Contract for saving, updating and fetching organisations through their entity views, and for
 * paging them with filters on keyword, type, active flag and validity.
 */
package io.github.eldevex.snl.core.api.services;

import io.github.eldevex.snl.core.api.domain.Organisation;
import io.github.eldevex.snl.core.api.services.util.PagedResult;

import java.util.Optional;
import java.util.UUID;

public interface OrganisationService {

  Organisation.CreateView save(Organisation.CreateView value);

  Organisation.CreateView update(Organisation.UpdateView value);

  Optional<Organisation.CreateView> getById(UUID id);

  /**
   * start and pageSize pick the page; the result holds short views along with the total size and
   * page count.
   */
  PagedResult<Organisation.ShortView> list(String keyword, String type, Boolean active, Boolean valid, int start,
      int pageSize);
}
