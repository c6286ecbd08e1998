/*
 * Starts the Spring Boot application from this class and turns on Spring's caching support for the
 * beans it loads.
 */
package io.github.eldevex.snl.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

@SpringBootApplication
@EnableCaching
public class SNLApplication {
  public static void main(String[] args) {
    SpringApplication.run(SNLApplication.class, args);
  }
}
