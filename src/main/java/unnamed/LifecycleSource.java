package unnamed;

/** Library leftover: whatever sends lifecycle events to a LifecycleStateObserver. */
public interface LifecycleSource {
}
