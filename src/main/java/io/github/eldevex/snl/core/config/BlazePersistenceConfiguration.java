/*
 * Builds the Blaze-Persistence CriteriaBuilderFactory from the JPA EntityManagerFactory, and then
 * the EntityViewManager from that factory, so services can run criteria queries and fetch or save
 * entity views. EnableEntityViews scans the io.github.eldevex.snl.core package tree for view
 * interfaces, and the resulting configuration is what the second bean receives.
 */
package io.github.eldevex.snl.core.config;

import com.blazebit.persistence.Criteria;
import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.integration.view.spring.EnableEntityViews;
import com.blazebit.persistence.view.EntityViewManager;
import com.blazebit.persistence.view.spi.EntityViewConfiguration;

import jakarta.persistence.EntityManagerFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Blaze-Persistence: the criteria builder factory and the entity view manager with the
 * application's entity views.
 */
@Configuration
@EnableEntityViews("io.github.eldevex.snl.core")
public class BlazePersistenceConfiguration {

  @Bean
  public CriteriaBuilderFactory criteriaBuilderFactory(final EntityManagerFactory entityManagerFactory) {
    // Uses the default criteria configuration; the entity view manager bean depends on this
    // factory, so the factory is created first.
    return Criteria.getDefault().createCriteriaBuilderFactory(entityManagerFactory);
  }

  @Bean
  public EntityViewManager entityViewManager(final CriteriaBuilderFactory criteriaBuilderFactory,
      final EntityViewConfiguration entityViewConfiguration) {
    return entityViewConfiguration.createEntityViewManager(criteriaBuilderFactory);
  }
}
