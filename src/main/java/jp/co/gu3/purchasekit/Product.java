package jp.co.gu3.purchasekit;

/**
 * A product as the game receives it; each market's data class fills it.
 */
public class Product {
	public String id;
	public String localizedTitle;
	public String localizedDescription;
	public String localizedPrice;
	public String currency;
	public String type;
	public String subscriptionPeriod;
	public double price;
}
