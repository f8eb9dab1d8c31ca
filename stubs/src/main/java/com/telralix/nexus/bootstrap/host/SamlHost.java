package com.telralix.nexus.bootstrap.host;

import java.io.File;
import java.util.EnumSet;

import javax.annotation.Nullable;
import javax.servlet.DispatcherType;

import com.telralix.nexus.saml.internal.SamlFilter;
import com.telralix.nexus.saml.internal.SamlRealm;
import com.telralix.nexus.saml.persist.internal.SamlConfigurationExport;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.web.filter.mgt.DefaultFilterChainManager;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

/**
 * Stand-in for the host program: loads the plug-in into a Spring context, makes a Shiro security
 * manager with the SAML realm, restores the SAML configuration from the directory given as the
 * argument (if any) and serves the Shiro filter chain, {@code /saml} through the active SAML filter,
 * with Jetty on {@code nexus.port} (default 8081).
 */
public final class SamlHost
{
  private SamlHost() {}

  public static void main(final String[] args) throws Exception {
    start(Integer.getInteger("nexus.port", 8081), args.length > 0 ? new File(args[0]) : null);
  }

  /**
   * Starts the host; port 0 takes a free one. Closing the returned context stops Jetty.
   */
  public static AnnotationConfigApplicationContext start(final int port, @Nullable final File configurationDir)
      throws Exception
  {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(HostConfiguration.class);
    DefaultWebSecurityManager securityManager = new DefaultWebSecurityManager(context.getBean(SamlRealm.class));
    SecurityUtils.setSecurityManager(securityManager);

    DefaultFilterChainManager filterChainManager = new DefaultFilterChainManager();
    filterChainManager.addFilter(SamlFilter.NAME, context.getBean(SamlFilter.class));
    filterChainManager.createChain("/saml", SamlFilter.NAME);
    PathMatchingFilterChainResolver filterChainResolver = new PathMatchingFilterChainResolver();
    filterChainResolver.setFilterChainManager(filterChainManager);
    AbstractShiroFilter shiroFilter = new AbstractShiroFilter() { };
    shiroFilter.setSecurityManager(securityManager);
    shiroFilter.setFilterChainResolver(filterChainResolver);

    Server server = new Server(port);
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.addFilter(new FilterHolder(shiroFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
    server.setHandler(handler);
    server.start();
    context.addApplicationListener((ContextClosedEvent event) -> {
      try {
        server.stop();
      }
      catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });

    BaseUrlHolder.set("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    if (configurationDir != null) {
      context.getBean(SamlConfigurationExport.class).restore(configurationDir);
    }
    return context;
  }
}
