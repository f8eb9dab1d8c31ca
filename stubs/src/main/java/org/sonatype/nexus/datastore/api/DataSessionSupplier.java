package org.sonatype.nexus.datastore.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.JdbcType;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.datastore.mybatis.SecretTypeHandler;
import org.sonatype.nexus.datastore.mybatis.StringSetTypeHandler;

/**
 * Stand-in for the host's datastore: MyBatis sessions over an H2 database. A DAO's mapper XML is
 * loaded, and its {@code createSchema} statement run, the first time that DAO is used.
 */
public class DataSessionSupplier
{
  private final SqlSessionFactory sessionFactory;

  private final Set<Class<?>> registered = ConcurrentHashMap.newKeySet();

  public DataSessionSupplier(final String jdbcUrl, final SecretsService secretsService) {
    Configuration configuration = new Configuration(new Environment("nexus", new JdbcTransactionFactory(),
        new PooledDataSource("org.h2.Driver", jdbcUrl, "sa", "")));
    configuration.setJdbcTypeForNull(JdbcType.NULL);
    configuration.getTypeHandlerRegistry().register(Secret.class, new SecretTypeHandler(secretsService));
    configuration.getTypeHandlerRegistry().register(Set.class, new StringSetTypeHandler());
    sessionFactory = new SqlSessionFactoryBuilder().build(configuration);
  }

  public SqlSession openSession(final Class<?> daoType) {
    if (!registered.contains(daoType)) {
      synchronized (this) {
        if (!registered.contains(daoType)) {
          sessionFactory.getConfiguration().addMapper(daoType);
          try (SqlSession session = sessionFactory.openSession()) {
            session.update(daoType.getName() + ".createSchema");
            session.commit();
          }
          registered.add(daoType);
        }
      }
    }
    return sessionFactory.openSession();
  }
}
