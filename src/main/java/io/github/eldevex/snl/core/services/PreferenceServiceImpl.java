/*
 * Reads and writes stored preferences through the repository and turns a preference's string value
 * into typed results. Every typed getter first calls getPreference and then parses the value. A
 * parse failure gives an empty Optional instead of an exception, so callers cannot tell a missing
 * preference from an unparsable one. Save and delete run in transactions; the reads declare none.
 */
package io.github.eldevex.snl.core.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.eldevex.snl.core.api.domain.Preference;
import io.github.eldevex.snl.core.api.services.PreferenceService;
import io.github.eldevex.snl.core.repositories.PreferenceRepository;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PreferenceServiceImpl implements PreferenceService {

    private final PreferenceRepository repository;

    @Override
    @Transactional
    public Preference save(@Valid Preference preference) {
        return repository.save(preference);
    }

    @Override
    @Transactional
    public void delete(Preference preference) {
        repository.delete(preference);
    }

    @Override
    public Optional<Preference> getPreference(@NotNull final String category, @Nullable final String key) {
        if (key != null) {
            return repository.findByCategoryAndKey(category, key);
        } else {
            return repository.findFirstByCategory(category);
        }
    }

    @Override
    public Optional<Double> getNumericValue(@NotNull String category, @Nullable final String key) {
        return getPreference(category, key).flatMap(preference -> {
            final String value = preference.getValue();
            try {
                // Double.valueOf throws on text such as "abc" or on a null value, and the catch
                // turns both into an empty result, while "3.5" yields 3.5.
                return Optional.of(Double.valueOf(value));
            } catch (Exception e) {
                return Optional.empty();
            }
        });
    }

    @Override
    public Optional<String> getStringValue(@NotNull final String category, @Nullable final String key) {
        return getPreference(category, key).map(Preference::getValue);
    }

    @Override
    public Optional<Boolean> getBoolValue(@NotNull final String category, @Nullable final String key) {
        return getPreference(category, key).flatMap(preference -> {
            final String value = preference.getValue();
            try {
                // Boolean.valueOf never throws: "true" in any letter case gives true and every
                // other string, null included, gives false, so this getter is empty only when no
                // preference is found.
                return Optional.of(Boolean.valueOf(value));
            } catch (Exception e) {
                return Optional.empty();
            }
        });
    }

    @Override
    public Optional<LocalDate> getDateValue(@NotNull final String category, @Nullable final String key) {
        return getPreference(category, key).flatMap(preference -> {
            final String value = preference.getValue();
            try {
                // ISO_DATE accepts a plain year-month-day string and also one followed by an
                // offset; any other form throws and becomes an empty result.
                return Optional.of(LocalDate.parse(value, DateTimeFormatter.ISO_DATE));
            } catch (Exception e) {
                return Optional.empty();
            }
        });
    }

    @Override
    public Optional<JsonNode> getJsonValue(@NotNull final String category, @Nullable final String key) {
        return getPreference(category, key).flatMap(preference -> {
            final String value = preference.getValue();
            try {
                // readTree parses the whole value as JSON with the injected mapper; malformed text
                // gives an empty result.
                return Optional.of(objectMapper.readTree(value));
            } catch (Exception e) {
                return Optional.empty();
            }
        });
    }

    /**
     * Injected mapper, used only by getJsonValue to parse values as JSON.
     */
    private final ObjectMapper objectMapper;

    public PreferenceServiceImpl(final PreferenceRepository repository, final ObjectMapper objectMapper) {
        this.repository = repository;
        this.objectMapper = objectMapper;
    }
}
