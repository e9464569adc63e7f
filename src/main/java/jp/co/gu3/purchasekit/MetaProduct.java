package jp.co.gu3.purchasekit;

/**
 * What a market reports beside its products.
 */
public class MetaProduct {
}
