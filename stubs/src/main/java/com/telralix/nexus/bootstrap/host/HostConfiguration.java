package com.telralix.nexus.bootstrap.host;

import java.util.List;
import java.util.UUID;

import javax.validation.Validation;
import javax.validation.Validator;

import com.google.common.eventbus.EventBus;
import com.telralix.nexus.licensing.ext.NexusProfessionalFeature;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.security.JwtHelper;
import org.sonatype.nexus.security.config.SecurityConfigurationSource;
import org.sonatype.nexus.security.realm.RealmManager;
import org.sonatype.nexus.validation.ConstraintViolationFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Stand-in for the host's wiring: the host beans the plug-in needs, and a scan of the plug-in.
 * Settings are read from the environment (system properties included):
 * {@code nexus.datastore.url}, the H2 JDBC URL (default: a new in-memory database).
 */
@Configuration
@ComponentScan("com.telralix.nexus.saml")
public class HostConfiguration
{
  @Bean
  public SecretsService secretsService() {
    return new SecretsService();
  }

  @Bean
  public DataSessionSupplier dataSessionSupplier(final Environment environment, final SecretsService secretsService) {
    String jdbcUrl = environment.getProperty("nexus.datastore.url",
        "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    return new DataSessionSupplier(jdbcUrl, secretsService);
  }

  @Bean
  public LicenseFeatureVerifier licenseFeatureVerifier() {
    return new LicenseFeatureVerifier();
  }

  @Bean
  public NexusProfessionalFeature nexusProfessionalFeature() {
    return new NexusProfessionalFeature();
  }

  @Bean
  public SecurityConfigurationSource securityConfigurationSource() {
    return new SecurityConfigurationSource();
  }

  /**
   * A realm is enabled when the active Shiro security manager holds it.
   */
  @Bean
  public RealmManager realmManager() {
    return realmName -> ((RealmSecurityManager) SecurityUtils.getSecurityManager()).getRealms().stream()
        .anyMatch(realm -> realm.getName().equals(realmName));
  }

  @Bean
  public JwtHelper jwtHelper() {
    return new JwtHelper();
  }

  @Bean
  public ConstraintViolationFactory constraintViolationFactory() {
    return new ConstraintViolationFactory();
  }

  @Bean
  public Validator validator() {
    return Validation.buildDefaultValidatorFactory().getValidator();
  }

  /**
   * Delivers events to every {@link EventAware} bean, on the posting thread.
   */
  @Bean
  public EventBus eventBus(final List<EventAware> subscribers) {
    EventBus eventBus = new EventBus("nexus");
    subscribers.forEach(eventBus::register);
    return eventBus;
  }
}
