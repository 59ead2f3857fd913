package billing;

/**
 * Stand-in for in-app billing, which is not rebuilt: every purchase answers unpaid. Only a test's
 * own call to setPaid(true) makes it answer paid.
 */
public class BillingStandIn {
	private static boolean paid = false;

	public static void setPaid(boolean value) {
		paid = value;
	}

	private static String lastPayload;

	/** Returns the order id of the purchase, or null when it is unpaid. */
	public static String buy(String sku, String payload) {
		lastPayload = payload;
		return paid ? "standin-" + System.currentTimeMillis() : null;
	}

	/** The payload the app handed to the last purchase. */
	public static String lastPayload() {
		return lastPayload;
	}
}
