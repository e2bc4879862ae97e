package util.googleiap;

import java.io.Serializable;

/**
 * This class contains the information needed to handle a state change for one
 * purchase.
 */
class PurchaseStateChangeItem implements Serializable {
	/** The product ID for the item that was purchased. */
	public String productId;

	/** The state of the purchase request. */
	public Consts.PurchaseState purchaseState;

	/**
	 * The developer-specified information that was sent in the purchase
	 * request.
	 */
	public String developerPayload;

	/** The time of the purchase. */
	public long purchaseTime;

	/** The quantity that was purchased. */
	public int quantity;
}
