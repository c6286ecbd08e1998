/*
 * Gives each started plugin a Blaze-Persistence entity-view-aware Jackson converter at the front
 * of Spring MVC's message converter list. The converter is built from the plugin's own
 * `EntityViewManager` and the host's `ObjectMapper`. `converterMap` remembers it by plugin id so
 * it can be removed when the plugin stops.
 */
package io.github.eldevex.snl.core.config;

import com.blazebit.persistence.integration.jackson.EntityViewIdValueAccessor;
import com.blazebit.persistence.spring.data.webmvc.impl.json.EntityViewAwareMappingJackson2HttpMessageConverter;
import com.blazebit.persistence.spring.data.webmvc.impl.json.EntityViewIdValueHolder;
import com.blazebit.persistence.view.EntityViewManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.laxture.sbp.SpringBootPluginManager;
import org.laxture.spring.util.ApplicationContextProvider;
import org.pf4j.PluginState;
import org.pf4j.PluginStateEvent;
import org.pf4j.PluginStateListener;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.convert.ConversionService;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * Configure EntityViewAwareMappingJackson2HttpMessageConverter.
 */
@Component
public class PluginEntityViewMessageConverterConfigurer implements PluginStateListener,
    WebMvcConfigurer {

  private final SpringBootPluginManager pluginManager;

  /**
   * Reset on every plugin event to the adapter's live converter list.
   */
  private List<HttpMessageConverter<?>> converters;

  /**
   * Plugin id to the converter added for it at start. Entries are only looked up on stop, not
   * removed.
   */
  private final Map<String, HttpMessageConverter<?>> converterMap = new HashMap<>();

  @Lazy
  @Qualifier("mvcConversionService")
  private final ConversionService conversionService;

  private final ObjectMapper objectMapper;

  public PluginEntityViewMessageConverterConfigurer(final SpringBootPluginManager pluginManager,
      @Lazy @Qualifier("mvcConversionService") final ConversionService conversionService,
      final ObjectMapper objectMapper) {
    this.pluginManager = pluginManager;
    this.conversionService = conversionService;
    this.objectMapper = objectMapper;
  }

  @Override
  public void pluginStateChanged(PluginStateEvent event) {
    // Each plugin has its own application context, which supplies its `EntityViewManager`.
    ApplicationContext context = ApplicationContextProvider.getApplicationContext(
        event.getPlugin().getPlugin());
    // The adapter copied the list given to extendMessageConverters, so its own list is changed.
    this.converters = pluginManager.getMainApplicationContext()
        .getBean("requestMappingHandlerAdapter", RequestMappingHandlerAdapter.class).getMessageConverters();
    if (event.getPluginState().equals(PluginState.STARTED)) {
      try {
        // A plugin without an `EntityViewManager` bean throws here and gets no converter; the
        // exception is ignored.
        final EntityViewManager evm = context.getBean(EntityViewManager.class);
        EntityViewAwareMappingJackson2HttpMessageConverter converter = new EntityViewAwareMappingJackson2HttpMessageConverter(
            evm, blazeWebmvcIdAttributeAccessor()) {
          // Serialises with the host's shared `ObjectMapper` instead of the converter's own
          // instance.
          @Override
          public ObjectMapper getObjectMapper() {
            return PluginEntityViewMessageConverterConfigurer.this.objectMapper;
          }
        };
        converterMap.put(event.getPlugin().getPluginId(), converter);
        // Index 0 lets this converter be consulted before the defaults, so the most recently
        // started plugin is tried first.
        this.converters.add(0, converter);
      } catch (Exception ignored) {

      }
    }

    if (event.getPluginState().equals(PluginState.STOPPED)) {
      // Looks up the converter added when this plugin started and removes that same instance from
      // the list.
      HttpMessageConverter<?> converter = converterMap.get(
          event.getPlugin().getPluginId());
      this.converters.remove(converter);
    }
  }

  // Keeps the converter list MVC builds; plugin events use the adapter's copy of it.
  @Override
  public void extendMessageConverters(final List<HttpMessageConverter<?>> converters) {
    this.converters = converters;
  }

  /**
   * Builds the accessor the converter uses for entity view ids, backed by the lazily injected MVC
   * conversion service.
   */
  public EntityViewIdValueAccessor blazeWebmvcIdAttributeAccessor() {
    return new EntityViewIdValueHolder(conversionService);
  }

  @SuppressWarnings("unused")
  @PostConstruct
  public void init() {
    // Registers with the plugin manager once the bean is built; earlier plugin events are not
    // seen.
    pluginManager.addPluginStateListener(this);
  }
}
