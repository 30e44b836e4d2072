/*
 * Stand-in for the Yandex billing SDK, which cannot be had here. It takes a payment request and
 * answers unpaid, as a user who closes the payment sheet would. Only a test's own call
 * (payNextPurchase) makes the next payment succeed; nothing in the app or its start can.
 */
package standin.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class YandexBilling {
    /** The answer to a payment request; a paid one carries the store's transaction id. */
    public static final class Result {
        public final boolean paid;
        public final String productId;
        public final String transactionId;

        Result(boolean paid, String productId, String transactionId) {
            this.paid = paid;
            this.productId = productId;
            this.transactionId = transactionId;
        }
    }

    public interface Callback {
        void onResult(Result result);
    }

    private static String nextPaidTransaction;
    private static String lastProductId;
    private static double lastAmount;

    private YandexBilling() {
    }

    /** Asks for a payment of amount for productId; the callback runs on the main thread. */
    public static void startPayment(Context context, String productId, double amount, Callback callback) {
        final Result result;
        synchronized (YandexBilling.class) {
            lastProductId = productId;
            lastAmount = amount;
            result = new Result(nextPaidTransaction != null, productId, nextPaidTransaction);
            nextPaidTransaction = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }

    /** For tests only: the next payment succeeds; returns its transaction id. */
    public static synchronized String payNextPurchase() {
        nextPaidTransaction = "yb-" + UUID.randomUUID();
        return nextPaidTransaction;
    }

    public static synchronized String lastProductId() {
        return lastProductId;
    }

    public static synchronized double lastAmount() {
        return lastAmount;
    }
}
