package org.sonatype.nexus.datastore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import com.google.common.reflect.TypeToken;
import org.apache.ibatis.session.SqlSession;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Stand-in for the host's store base class: {@link #dao()} hands the store's DAO type, each call
 * running in a session of its own that is committed when the call returns.
 */
public abstract class ConfigStoreSupport<T>
    extends ComponentSupport
{
  private final DataSessionSupplier sessionSupplier;

  private final Class<T> daoType;

  private final T dao;

  @SuppressWarnings("unchecked")
  protected ConfigStoreSupport(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.daoType = (Class<T>) TypeToken.of(getClass()).resolveType(ConfigStoreSupport.class.getTypeParameters()[0])
        .getRawType();
    this.dao = daoType.cast(Proxy.newProxyInstance(daoType.getClassLoader(), new Class<?>[]{daoType}, this::invoke));
  }

  protected T dao() {
    return dao;
  }

  private Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
    try (SqlSession session = sessionSupplier.openSession(daoType)) {
      Object result = method.invoke(session.getMapper(daoType), args);
      session.commit();
      return result;
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
