/*
 * Service for configurations built on Blaze-Persistence: entity views to fetch and save, criteria
 * queries to list and to read one entry's value, and the Spring Data repository to delete. The
 * typed getters all go through getValueAsStringForKey and convert its first match. Each returns
 * empty when no entry matches, and the numeric and date getters also return empty when the text
 * does not parse.
 */
package io.github.eldevex.snl.core.services;

import com.blazebit.persistence.CriteriaBuilder;
import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.view.EntityViewManager;
import com.blazebit.persistence.view.EntityViewSetting;

import io.github.eldevex.snl.core.api.domain.Configuration;
import io.github.eldevex.snl.core.api.domain.Configuration.CreateView;
import io.github.eldevex.snl.core.api.services.ConfigurationService;
import io.github.eldevex.snl.core.repositories.ConfigurationRepository;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Configurations by id or category; typed values are converted the way PreferenceServiceImpl
 * does it, empty when a value does not convert.
 */
@Service
public class ConfigurationServiceImpl implements ConfigurationService {

  private final EntityViewManager evm;

  private final EntityManager em;

  private final CriteriaBuilderFactory cbf;

  private final ConfigurationRepository configurationRepository;

  public Optional<CreateView> getById(final Long id) {
    // find returns null when no row has that id, which becomes an empty Optional.
    return Optional.ofNullable(evm.find(em, CreateView.class, id));
  }

  @Transactional
  public <T extends CreateView> T save(final T configuration) {
    // Saves within the surrounding transaction and returns the same view object that was passed
    // in.
    evm.save(em, configuration);
    return configuration;
  }

  @Transactional
  public void deleteById(final Long id) {
    configurationRepository.deleteById(id);
  }

  /**
   * Both filters are optional: a null category or key adds no condition, so list(null, null)
   * returns every configuration ordered by id.
   */
  public List<CreateView> list(final String category, final String key) {
    CriteriaBuilder<Configuration> cb = cbf.create(em, Configuration.class);
    if (category != null) {
      cb.where("category").eq(category);
    }
    if (key != null) {
      // Filtering on data.key joins the element collection, keeping configurations that have an
      // entry with that key.
      cb.where("data.key").eq(key);
    }
    cb.orderByAsc("id");
    return evm.applySetting(EntityViewSetting.create(CreateView.class), cb).getResultList();
  }

  @Override
  public Optional<String> getValueAsStringForKey(final String category, final String key) {
    // Joins the entries and selects their values by equality on category and key; with no
    // ordering, the first result wins when several match.
    return cbf.create(em, String.class).from(Configuration.class)
        .select("data.value")
        .where("category").eq(category)
        .where("data.key").eq(key)
        .getResultList().stream().findFirst();
  }

  @Override
  public Optional<Double> getValueAsNumericForKey(final String category, final String key) {
    return getValueAsStringForKey(category, key).flatMap(value -> {
      try {
        // Double.valueOf accepts text such as "2.5" or "1e3"; text such as "abc" throws and gives
        // empty.
        return Optional.of(Double.valueOf(value));
      } catch (Exception e) {
        return Optional.empty();
      }
    });
  }

  @Override
  public Optional<Boolean> getValueAsBooleanForKey(final String category, final String key) {
    // Boolean.valueOf never fails: "true" in any letter case gives true and any other text, "yes"
    // included, gives false, so a present value never yields empty here.
    return getValueAsStringForKey(category, key).map(Boolean::valueOf);
  }

  @Override
  public Optional<LocalDate> getValueAsDateForKey(final String category, final String key) {
    return getValueAsStringForKey(category, key).flatMap(value -> {
      try {
        // ISO_DATE takes a yyyy-MM-dd value, optionally followed by an offset; any other text
        // throws and gives empty.
        return Optional.of(LocalDate.parse(value, DateTimeFormatter.ISO_DATE));
      } catch (Exception e) {
        return Optional.empty();
      }
    });
  }

  /**
   * Constructor injection fills all four final collaborators.
   */
  public ConfigurationServiceImpl(final EntityViewManager evm, final EntityManager em, final CriteriaBuilderFactory cbf,
      final ConfigurationRepository configurationRepository) {
    this.evm = evm;
    this.em = em;
    this.cbf = cbf;
    this.configurationRepository = configurationRepository;
  }
}
