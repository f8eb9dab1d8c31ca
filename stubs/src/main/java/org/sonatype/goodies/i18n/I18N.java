package org.sonatype.goodies.i18n;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the host's I18N: each bundle method answers its {@link MessageBundle.DefaultMessage}.
 */
public final class I18N
{
  private I18N() {}

  public static <T extends MessageBundle> T create(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
        (proxy, method, args) -> method.getAnnotation(MessageBundle.DefaultMessage.class).value()));
  }
}
