/*
 * Builds ActivityC for one activity. activity must be set first: a null is rejected at once by
 * checkNotNull, and build throws IllegalStateException if it was never set. The activity is only
 * checked; ActivityC receives just the singleton and retained components.
 */
package unnamed;

import android.app.Activity;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.internal.Preconditions;

public final class ActivityCBuilder implements ActivityComponentBuilder {
  private final SingletonC singletonC;

  private final ActivityRetainedC activityRetainedC;

  private Activity activity;

  ActivityCBuilder(SingletonC singletonC, ActivityRetainedC activityRetainedC) {
    this.singletonC = singletonC;
    this.activityRetainedC = activityRetainedC;
  }

  @Override
  public ActivityCBuilder activity(Activity activity) {
    this.activity = Preconditions.checkNotNull(activity);
    return this;
  }

  @Override
  public ActivityC build() {
    Preconditions.checkBuilderRequirement(activity, Activity.class);
    return new ActivityC(singletonC, activityRetainedC);
  }
}
