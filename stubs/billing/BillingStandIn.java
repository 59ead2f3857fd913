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

	/** Returns the order id of the purchase, or null when it is unpaid. */
	public static String buy(String sku, String payload) {
		return paid ? "standin-" + System.currentTimeMillis() : null;
	}
}
