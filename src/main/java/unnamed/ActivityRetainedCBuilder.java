/*
 * Builds ActivityRetainedC over the singleton component. savedStateHandleHolder must be set before
 * build. A null argument fails at once in checkNotNull, and build throws IllegalStateException
 * when the holder was never set.
 */
package unnamed;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.internal.Preconditions;

public final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
  private final SingletonC singletonC;

  private SavedStateHandleHolder savedStateHandleHolder;

  ActivityRetainedCBuilder(SingletonC singletonC) {
    this.singletonC = singletonC;
  }

  @Override
  public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
    this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
    return this;
  }

  @Override
  public ActivityRetainedC build() {
    Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
    // Each build returns a new component, and the builder keeps its holder for further builds.
    return new ActivityRetainedC(singletonC, savedStateHandleHolder);
  }
}
