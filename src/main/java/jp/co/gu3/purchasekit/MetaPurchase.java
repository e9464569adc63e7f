package jp.co.gu3.purchasekit;

/**
 * What a market reports beside its purchases.
 */
public class MetaPurchase {
	public String data0;
}
