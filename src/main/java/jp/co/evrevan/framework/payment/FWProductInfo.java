package jp.co.evrevan.framework.payment;

/**
 * A product: the server's item (id, productId, name, icon, message) and the store's details
 * (price, title, description).
 */
public class FWProductInfo implements Cloneable {
	public String id;
	public String productId;
	public String name;
	public String icon;
	public String message;
	public String price;
	public String title;
	public String description;

	@Override
	public FWProductInfo clone() {
		try {
			return (FWProductInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
