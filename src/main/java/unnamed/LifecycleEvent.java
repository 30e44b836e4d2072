package unnamed;

/** Library leftover: a lifecycle event sent to a LifecycleStateObserver. */
public final class LifecycleEvent {
}
