/*
 * Declares Jackson modules as beans for `java.time` types, JDK 8 types such as `Optional`, and
 * Blackbird accessors; Spring Boot adds any `Module` beans to the `ObjectMapper` it builds. It
 * also holds a formatting conversion service that it receives lazily.
 */
package io.github.eldevex.snl.core.config;

import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.blackbird.BlackbirdModule;

import jakarta.annotation.PostConstruct;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.format.datetime.standard.DateTimeFormatterRegistrar;
import org.springframework.format.support.FormattingConversionService;

@Configuration
public class JacksonConfiguration {

  @Lazy private final FormattingConversionService conversionService;

  public JacksonConfiguration(@Lazy final FormattingConversionService conversionService) {
    this.conversionService = conversionService;
  }

  @Bean
  public JavaTimeModule javaTimeModule() {
    return new JavaTimeModule();
  }

  @Bean
  public Jdk8Module jdk8Module() {
    return new Jdk8Module();
  }

  @Bean
  public BlackbirdModule blackbirdModule() {
    return new BlackbirdModule();
  }

  @PostConstruct
  public void init() {
    DateTimeFormatterRegistrar dateTimeRegistrar = new DateTimeFormatterRegistrar();
    dateTimeRegistrar.setUseIsoFormat(true);
  }
}
