/*
 * Hilt module in the singleton component: one DomainFrontingInterceptor, made with its no-argument
 * constructor, is shared by everything that injects it.
 */
package cc.syvono.loude.di

import cc.syvono.loude.core.api.DomainFrontingInterceptor
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides
    @Singleton
    fun provideDomainFrontingInterceptor(): DomainFrontingInterceptor = DomainFrontingInterceptor()
}
