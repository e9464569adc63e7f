package jp.co.gu3.purchasekit;

/**
 * A purchase as the game receives it; data0 and data1 carry what the market gives for checking it.
 */
public class Purchase {
	public String id;
	public String productId;
	public String data0;
	public String data1;
}
