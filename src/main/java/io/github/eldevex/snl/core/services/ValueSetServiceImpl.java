/*
 * Serves value sets, each named by a system string, as Blaze-Persistence entity views. Admins
 * read, save, page through and delete them, while any caller may fetch the values of a system for
 * a language. getValuesForSystem is the core lookup; the category/key and display methods resolve
 * a system name through the configuration service and then call it. Each query is built with the
 * criteria builder factory on the entity manager and mapped by the entity view manager. The
 * admin-only methods are guarded by PreAuthorize role checks.
 */
package io.github.eldevex.snl.core.services;

import com.blazebit.persistence.CriteriaBuilder;
import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.EscapeBuilder;
import com.blazebit.persistence.PagedList;
import com.blazebit.persistence.PaginatedCriteriaBuilder;
import com.blazebit.persistence.WhereAndBuilder;
import com.blazebit.persistence.WhereOrBuilder;
import com.blazebit.persistence.view.EntityViewManager;
import com.blazebit.persistence.view.EntityViewSetting;

import io.github.eldevex.snl.core.api.domain.ValueSet;
import io.github.eldevex.snl.core.api.domain.ValueSet.CreateView;
import io.github.eldevex.snl.core.api.domain.ValueSet.SystemView;
import io.github.eldevex.snl.core.api.domain.ValueSet.Value;
import io.github.eldevex.snl.core.api.domain.ValueSet.ValueSetPluginView;
import io.github.eldevex.snl.core.api.domain.ValueSet.ValueView;
import io.github.eldevex.snl.core.api.services.ConfigurationService;
import io.github.eldevex.snl.core.api.services.ValueSetService;
import io.github.eldevex.snl.core.api.services.errors.BadRequestException;
import io.github.eldevex.snl.core.api.services.errors.RecordNotFoundException;
import io.github.eldevex.snl.core.api.services.util.PagedResult;
import io.github.eldevex.snl.core.repositories.ValueSetRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ValueSetServiceImpl implements ValueSetService {
    private static final Logger LOG = LoggerFactory.getLogger(ValueSetServiceImpl.class);

    /**
     * The entity view manager, entity manager and criteria builder factory are used together on
     * every query in this class.
     */
    private final EntityViewManager evm;
    private final EntityManager em;
    private final CriteriaBuilderFactory cbf;

    private final ConfigurationService configurationService;
    private final ValueSetRepository valueSetRepository;

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @Override
    public Optional<CreateView> getById(final Long id) {
        // evm.find gives null when no row has the id, and ofNullable turns that into an empty
        // Optional.
        return Optional.ofNullable(evm.find(em, CreateView.class, id));
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public <T extends CreateView> T saveValue(T value) {
        // The view's changes are written through the entity view manager within the transaction,
        // and the same instance is handed back to the caller.
        evm.save(em, value);
        return value;
    }

    /**
     * Of all sets that pass the system, language and plugin filters (sets with no plugin, or whose
     * plugin is both started and enabled), only the one with the highest order contributes values.
     * For example, a set with order 1 and a plugin set with order 5 for the same system yields
     * only the plugin set's values. If nothing matches, the result is an empty set.
     */
    @Override
    public Set<Value> getValuesForSystem(final String system, final String lang, final Boolean active) {
        // Setup
        final EntityViewSetting<ValueSet.ValueView, CriteriaBuilder<ValueView>> settings = EntityViewSetting.create(ValueView.class);
        CriteriaBuilder<ValueView> cb = cbf.create(em, ValueView.class).from(ValueSet.class);

        // Filters
        cb.where("system").eq(system);
        // If the configured SYSTEM_LANGUAGE is also absent, newLang stays null and no language
        // filter is added, so sets of every language match.
        String newLang = lang;
        if (StringUtils.isBlank(newLang)) {
            // Fall back to the configured system language
            newLang = configurationService.getValueAsStringForKey("CORE.SYSTEM.CONFIGURATION", "SYSTEM_LANGUAGE").orElse(null);
        }

        // Sets with a null lang match alongside the requested language, so language-neutral sets
        // are never excluded.
        if(newLang != null) {
            cb.whereOr() //
                    .where("lang").eq(newLang) //
                    .where("lang").isNull() //
                    .endOr();
        }

        // Plugin enabled predicate
        cb.whereOr() //
                .where("plugin").isNull() //
                .whereAnd() //
                .where("plugin.started").eq(true).where("plugin.enabled").eq(true) // Select the valueset from the installed started plugin only.
                .endAnd() //
                .endOr();

        // Execute
        return evm.applySetting(settings, cb).getResultList() //
                .stream().max(Comparator.comparing(ValueView::getOrder)) //
                .stream().flatMap(c -> c.getValues().stream()) //
                .filter(d -> {
                    // A null active keeps every value; otherwise only values whose flag equals it
                    // remain, so Boolean.TRUE drops both inactive values and those with a null
                    // flag.
                    if (active != null) {
                        return Objects.equals(d.getActive(), active);
                    } else {
                        return true;
                    }
                }).collect(Collectors.toSet());
    }

    @Override
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public PagedResult<SystemView> getValueSets(final String keyword, int start, final int pageSize) {
        // start arrives as a zero-based page index and becomes a row offset: page 2 with pageSize
        // 20 starts at row 40.
        start = pageSize * start;
        final EntityViewSetting<ValueSet.SystemView, PaginatedCriteriaBuilder<SystemView>> settings = EntityViewSetting.create(SystemView.class, start, pageSize);
        CriteriaBuilder<SystemView> cb = cbf.create(em, SystemView.class).from(ValueSet.class);
        if (StringUtils.isNotBlank(keyword)) {
            final String likeWord = "%" + keyword + "%";
            // The keyword is wrapped in % and not escaped, so any % or _ it contains also act as
            // wildcards; like(false) makes the match case-insensitive.
            cb.where("system").like(false).value(likeWord).noEscape();
        }
        // Ordering by id after system gives rows with an equal system a fixed order, so
        // consecutive pages neither overlap nor skip rows.
        cb.orderByAsc("system").orderByAsc("id");
        final PagedList<SystemView> values = evm.applySetting(settings, cb).getResultList();
        // The paged list carries the total row and page counts across all pages, not just the rows
        // of this slice.
        return new PagedResult<>(values, values.getTotalSize(), values.getTotalPages());
    }

    @Override
    public Set<Value> getValuesByCategoryKey(final String category, final String key, final String lang, final Boolean active) {
        // The configuration value under category and key names the system; if there is none, the
        // result is an empty set and no value set query runs.
        return configurationService.getValueAsStringForKey(category, key).map(system -> {
            return getValuesForSystem(system, lang, active);
        }).orElse(new HashSet<>());
    }

    @Override
    public String getDisplayByCategoryKey(final String category, final String key, final String code, final String lang) {
        // An unconfigured category and key give an empty string without querying value sets.
        return configurationService.getValueAsStringForKey(category, key).map(system -> {
            return getDisplay(system, code, lang);
        }).orElse("");
    }

    @Override
    public String getDisplay(final String system, final String code, final String lang) {
        // Values of every active state are searched; the first whose code equals the given code
        // supplies the display, and no match gives an empty string.
        final Set<Value> result = getValuesForSystem(system, lang, null);
        if (!result.isEmpty()) {
            return result.stream().filter(value -> {
                return value.getCode().equals(code);
            }).map(Value::getDisplay).findFirst().orElse("");
        }
        return "";
    }

    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @Transactional
    @Override
    public void deleteById(final Long id) {
        // Only value sets not owned by a plugin may be deleted
        final EntityViewSetting<ValueSetPluginView, CriteriaBuilder<ValueSetPluginView>> settings = EntityViewSetting.create(ValueSetPluginView.class);
        CriteriaBuilder<ValueSetPluginView> cb = cbf.create(em, ValueSetPluginView.class).from(ValueSet.class);
        cb.where("id").eq(id);

        try {
            // getSingleResult throws NoResultException when the id matches no row, and the catch
            // reports that as a missing record.
            final ValueSetPluginView result = evm.applySetting(settings, cb).getSingleResult();
            if (result.getPlugin() != null) {
                throw new BadRequestException("CORE.ERRORS.VALUE_SET.INVALID_DELETE");
            }
            // The repository delete runs only after the plugin check passes, inside the same
            // transaction.
            valueSetRepository.deleteById(id);
        } catch (NoResultException e) {
            // Valueset not found
            throw new RecordNotFoundException("CORE.ERRORS.VALUE_SET.RECORD_NOT_FOUND");
        }
    }

    public ValueSetServiceImpl(final EntityViewManager evm, final EntityManager em, final CriteriaBuilderFactory cbf,
            final ConfigurationService configurationService, final ValueSetRepository valueSetRepository) {
        this.evm = evm;
        this.em = em;
        this.cbf = cbf;

        this.configurationService = configurationService;
        this.valueSetRepository = valueSetRepository;
    }

}
