// Stand-in, not the stores' own data: the catalogue that both stand-in stores sell from.
package jp.co.gu3.purchasekit.stubs;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One product a line: "sku|type|title|description|price|currency", type inapp or subs, and for a
 * subscription an ISO 8601 billing period as a seventh field (P1M when left out).
 */
public final class StandInCatalog {
    public static final class Item {
        public final String sku, type, title, description, currency, period;
        public final double price;

        Item(String[] fields) {
            sku = fields[0];
            type = fields[1];
            title = fields[2];
            description = fields[3];
            price = Double.parseDouble(fields[4]);
            currency = fields[5];
            period = fields.length > 6 ? fields[6] : "P1M";
        }

        public long priceMicros() {
            return Math.round(price * 1000000);
        }

        /** The price as a store shows it, e.g. "$1,299.99". */
        public String formattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currency));
            return format.format(price);
        }
    }

    public static final Map<String, Item> items = new LinkedHashMap<String, Item>();

    public static void add(String line) {
        Item item = new Item(line.split("\\|", -1));
        items.put(item.sku, item);
    }

    public static void reset() {
        items.clear();
    }
}
