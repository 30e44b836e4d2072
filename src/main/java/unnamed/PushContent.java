package unnamed;

/**
 * The notification part of a push message; each text is null when the sender left it out.
 */
public final class PushContent {
    public final String title;
    public final String body;

    public PushContent(BundleData data) {
        this.title = data.getString("title");
        this.body = data.getString("body");
    }
}
