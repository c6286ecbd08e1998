/*
 * Contract for value sets. It fetches and saves them through entity views, pages their systems,
 * resolves the values of a system or of a configuration entry for a language and active flag,
 * looks up a code's display, and deletes by id.
 */
package io.github.eldevex.snl.core.api.services;

import io.github.eldevex.snl.core.api.domain.ValueSet;
import io.github.eldevex.snl.core.api.services.util.PagedResult;

import java.util.Optional;
import java.util.Set;

public interface ValueSetService {

  Optional<ValueSet.CreateView> getById(Long id);

  <T extends ValueSet.CreateView> T saveValue(T value);

  Set<ValueSet.Value> getValuesForSystem(String system, String lang, Boolean active);

  PagedResult<ValueSet.SystemView> getValueSets(String keyword, int start, int pageSize);

  Set<ValueSet.Value> getValuesByCategoryKey(String category, String key, String lang, Boolean active);

  String getDisplayByCategoryKey(String category, String key, String code, String lang);

  String getDisplay(String system, String code, String lang);

  void deleteById(Long id);
}
