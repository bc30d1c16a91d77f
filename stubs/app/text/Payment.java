package app.text;

import java.util.Hashtable;

import battle.MainScreen;

/**
 * STAND-IN for the carrier billing service, which cannot be had here. It keeps the request's
 * parameters and always answers unpaid: paid stays false, getText() says the activation did not
 * go through, and after send() the game goes back from the waiting screen to the payment prompt.
 */
public final class Payment {
    public static boolean paid;
    public static boolean active;
    public static final Hashtable params = new Hashtable();

    public static String getText() {
        if (params.isEmpty()) {
            return "\u8bd5\u73a9\u5df2\u7ed3\u675f\uff0c\u6fc0\u6d3b\u540e\u53ef\u7ee7\u7eed\u6e38\u620f\u3002\u6309\u8fd4\u56de\u67e5\u770b\u6fc0\u6d3b\u8bf4\u660e\u3002";
        }
        return "\u6fc0\u6d3b\u672a\u6210\u529f\uff0c\u672a\u6263\u8d39\u3002\u6309\u8fd4\u56de\u67e5\u770b\u6fc0\u6d3b\u8bf4\u660e\u3002";
    }

    public static void begin() {
        params.clear();
    }

    public static void setParam(final String name, final String value) {
        params.put(name, value);
    }

    /** The request goes nowhere: the answer is unpaid, and the prompt comes back. */
    public static void send() {
        paid = false;
        new Thread() {
            public void run() {
                try {
                    // the answer comes after 2 s
                    Thread.sleep(2000);
                } catch (InterruptedException e) {}
                MainScreen.queueScene(120);
            }
        }.start();
    }
}
