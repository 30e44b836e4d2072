/*
 * Supplies the singleton-scoped DomainFrontingInterceptor to Dagger. Both get() and the static
 * provideDomainFrontingInterceptor() call
 * NetworkModule.INSTANCE.provideDomainFrontingInterceptor() and reject a null result. create()
 * hands out one shared factory object kept by InstanceHolder.
 */
package cc.syvono.loude.di;

import cc.syvono.loude.core.api.DomainFrontingInterceptor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class NetworkModule_ProvideDomainFrontingInterceptorFactory implements Factory<DomainFrontingInterceptor> {
  @Override
  public DomainFrontingInterceptor get() {
    return provideDomainFrontingInterceptor();
  }

  public static NetworkModule_ProvideDomainFrontingInterceptorFactory create() {
    return InstanceHolder.getInstance();
  }

  public static DomainFrontingInterceptor provideDomainFrontingInterceptor() {
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so callers never receive a null interceptor.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDomainFrontingInterceptor());
  }

  /**
   * The factory keeps no state, so a single instance serves every create() call.
   */
  public static final class InstanceHolder {
    private static final NetworkModule_ProvideDomainFrontingInterceptorFactory INSTANCE = new NetworkModule_ProvideDomainFrontingInterceptorFactory();

    private InstanceHolder() {
    }

    public static NetworkModule_ProvideDomainFrontingInterceptorFactory getInstance() {
      return INSTANCE;
    }
  }
}
