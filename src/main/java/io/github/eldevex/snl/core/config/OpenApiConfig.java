/*
 * Builds the OpenAPI description and customises springdoc for this application. The document's
 * title, description, version and contact come from `ConfigurationService` lookups, each with a
 * built-in default, and one bearer JWT scheme is required for every operation. Two beans replace
 * springdoc's defaults. The resource bean also accepts controllers whose bean `toString()` is not
 * the registered bean name. The provider bean rebuilds its handler-method map from every
 * `RequestMappingHandlerMapping` in the context each time it is asked.
 */
package io.github.eldevex.snl.core.config;

import io.github.eldevex.snl.core.api.services.ConfigurationService;
import io.swagger.v3.core.jackson.TypeNameResolver;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.customizers.SpringDocCustomizers;
import org.springdoc.core.properties.SpringDocConfigProperties;
import org.springdoc.core.providers.SpringDocProviders;
import org.springdoc.core.providers.SpringWebProvider;
import org.springdoc.core.service.AbstractRequestService;
import org.springdoc.core.service.GenericResponseService;
import org.springdoc.core.service.OpenAPIService;
import org.springdoc.core.service.OperationService;
import org.springdoc.webmvc.api.OpenApiWebMvcResource;
import org.springdoc.webmvc.core.providers.SpringWebMvcProvider;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.AbstractHandlerMethodMapping;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
@RequiredArgsConstructor
public class OpenApiConfig {
  /**
   * Category under which every OpenAPI info key below is looked up.
   */
  private static final String OPEN_API_CATEGORY = "SPRINGDOC.OPEN_API.CONFIGURATION";

  private final ConfigurationService configurationService;

  @Bean
  public OpenAPI openAPI() {

    // This is a static, process-wide switch: schemas are named by fully qualified class name, so
    // classes with the same simple name in different packages do not collide.
    TypeNameResolver.std.setUseFqn(true);

    // The requirement name must match the key given to `addSecuritySchemes`. When a lookup returns
    // an empty `Optional`, the literal default is used.
    return new OpenAPI()
        .addSecurityItem(new SecurityRequirement().addList("Bearer Authentication"))
        .components(new Components().addSecuritySchemes("Bearer Authentication", createBearerScheme()))
        .info(new Info()
            .title(configurationService.getValueAsStringForKey(OPEN_API_CATEGORY, "SPRINGDOC.OPEN_API.TITLE").orElse("SNL REST API"))
            .description(configurationService.getValueAsStringForKey(OPEN_API_CATEGORY, "SPRINGDOC.OPEN_API.DESCRIPTION").orElse("API description of endpoint found in the base application and available plugins."))
            .version(configurationService.getValueAsStringForKey(OPEN_API_CATEGORY, "SPRINGDOC.OPEN_API.VERSION").orElse("1.0"))
            .contact(
                new Contact()
                    .name(configurationService.getValueAsStringForKey(OPEN_API_CATEGORY, "SPRINGDOC.OPEN_API.NAME").orElse("Project Maintainer"))
                    .email(configurationService.getValueAsStringForKey(OPEN_API_CATEGORY, "SPRINGDOC.OPEN_API.EMAIL").orElse("maintainer@project.example"))
                    .url(configurationService.getValueAsStringForKey(OPEN_API_CATEGORY, "SPRINGDOC.OPEN_API.WEBSITE").orElse("www.project.example"))
            )
        );
  }

  @Bean
  @Primary
  OpenApiWebMvcResource openApiResource(ObjectFactory<OpenAPIService> openAPIBuilderObjectFactory,
                                        AbstractRequestService requestBuilder,
                                        GenericResponseService responseBuilder,
                                        OperationService operationParser,
                                        SpringDocConfigProperties springDocConfigProperties,
                                        SpringDocProviders springDocProviders,
                                        SpringDocCustomizers springDocCustomizers) {
    return new OpenApiWebMvcResource(openAPIBuilderObjectFactory, requestBuilder,
        responseBuilder, operationParser, springDocConfigProperties, springDocProviders,
        springDocCustomizers) {


      @Override
      protected boolean isRestController(Map<String, Object> restControllers,
                                         HandlerMethod handlerMethod,
                                         String operationPath) {
        // The custom name matching below runs only when springdoc's own check rejects the handler.
        boolean isController = super.isRestController(restControllers, handlerMethod, operationPath);

        if (!isController) {
          // The bean name is derived from `toString()`. Default `Object.toString` gives
          // "pkg.FooController@1a2b", which is cut to "pkg.FooController", then "FooController",
          // then "fooController". Without an '@' the whole string is kept. Without a '.' the part
          // before '@' is kept without uncapitalising.
          String beanName = handlerMethod.getBean().toString();
          if (beanName.contains("@")) {
            int idx = beanName.indexOf("@");
            beanName = beanName.substring(0, idx);

            if (beanName.contains(".")) {
              idx = beanName.lastIndexOf(".");
              beanName = StringUtils.uncapitalize(
                  StringUtils.substring(beanName, idx + 1, beanName.length()));
            }
          }

          // `&&` binds tighter than `||`. The handler passes if it has a response body and a known
          // bean name, or if its type is an additional rest controller; either way the path must
          // also start with "/".
          isController =
              (containsResponseBody(handlerMethod) && restControllers.containsKey(beanName)
                  || isAdditionalRestController(handlerMethod.getBeanType()))
                  && operationPath.startsWith("/");
        }
        return isController;
      }
    };
  }

  @Bean
  SpringWebProvider springWebProvider() {
    return new SpringWebMvcProvider() {

      @Override
      public Map getHandlerMethods() {

        // `handlerMethods` is the inherited cache. It is emptied and rebuilt on every call, so
        // mappings registered after startup are included.
        if (handlerMethods != null) {
          handlerMethods.clear();
        }

        Map<String, RequestMappingHandlerMapping> beansOfTypeRequestMappingHandlerMapping =
            applicationContext.getBeansOfType(RequestMappingHandlerMapping.class);

        // Merges the handler methods of all mappings. On a duplicate key the first mapping's
        // method is kept, and `LinkedHashMap` keeps the order in which entries are encountered.
        handlerMethods = beansOfTypeRequestMappingHandlerMapping.values().stream().map(
                AbstractHandlerMethodMapping::getHandlerMethods).map(Map::entrySet)
            .flatMap(Collection::stream).collect(
                Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a1, a2) -> a1,
                    LinkedHashMap::new));

        return handlerMethods;
      }
    };
  }

  /**
   * HTTP bearer scheme; "JWT" is only a format hint shown in the document.
   */
  private SecurityScheme createBearerScheme() {
    return new SecurityScheme()
        .type(SecurityScheme.Type.HTTP)
        .bearerFormat("JWT")
        .scheme("bearer");
  }
}
