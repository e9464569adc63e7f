/*
 * Runs PurchaseKit through one whole session as a Robolectric test and prints every result. It
 * loads the catalog file into StandInCatalog and picks the store, the SKUs and the product to buy
 * from system properties. It then installs a printing listener and calls init, updateProducts,
 * purchase twice, consume for each reported purchase, resume and restore. After each step it
 * drains the main looper, so queued work and its printed results finish before the next step
 * starts. purchaseIds is the only state shared between the listener and the test body.
 */
import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.StandInBillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.gu3.purchasekit.Delegate;
import jp.co.gu3.purchasekit.MetaProduct;
import jp.co.gu3.purchasekit.MetaPurchase;
import jp.co.gu3.purchasekit.Product;
import jp.co.gu3.purchasekit.Purchase;
import jp.co.gu3.purchasekit.PurchaseKit;
import jp.co.gu3.purchasekit.stubs.ShadowPurchasingService;
import jp.co.gu3.purchasekit.stubs.StandInCatalog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game's part against a stand-in store:
 * mvn test -Dtest=PurchaseKitExample [-Dstore=googleplay|amazon] [-Dcatalog=FILE] [-Dskus=a,b]
 * [-Dbuy=a] [-Duser=ID -Dmarketplace=JP (Amazon)]
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseKitExample {
    /**
     * Filled by onPurchaseResult. It is read after the purchase step so that each reported
     * purchase gets consumed.
     */
    private final List<String> purchaseIds = new ArrayList<String>();

    @Test
    public void run() throws Exception {
        // Reset the static settings of all three classes first, so an earlier test in the same JVM
        // leaves no catalog entries, purchases or user settings behind.
        StandInCatalog.reset();
        StandInBillingClient.reset();
        ShadowPurchasingService.reset();
        // The path is relative to the working directory and defaults to example/catalog.txt. Each
        // non-blank line is passed to add exactly as read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("catalog", "example/catalog.txt")))) {
            if (!line.trim().isEmpty()) {
                StandInCatalog.add(line);
            }
        }
        // A property overrides the value; without one, the value left by reset is kept.
        ShadowPurchasingService.userId = System.getProperty("user", ShadowPurchasingService.userId);
        ShadowPurchasingService.marketplace = System.getProperty("marketplace", ShadowPurchasingService.marketplace);
        // Without -Dskus, every catalog key is joined and split again, so both paths give an
        // array. An empty catalog gives one empty string, because "".split(",") returns [""].
        String[] skus = System.getProperty("skus", String.join(",", StandInCatalog.items.keySet())).split(",");
        String buy = System.getProperty("buy", skus[0]);

        // A started Activity is needed because the purchase flow is launched against PurchaseKit's
        // current activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseKit.setCurrentActivity(activity);
        // Any value other than the two names, including the empty default, skips setService and
        // keeps whatever service PurchaseKit already has.
        String store = System.getProperty("store", "");
        if (store.equals("amazon")) {
            PurchaseKit.setService("jp.co.gu3.purchasekit.services.amazon.AmazonAppStoreService");
        } else if (store.equals("googleplay")) {
            PurchaseKit.setService("jp.co.gu3.purchasekit.services.googleplay.GooglePlayService");
        }
        Delegate.setListener(new Delegate.Listener() {
            @Override
            public void onInitResult(int status) {
                System.out.println("initResult: " + status);
            }

            @Override
            public void onUpdateProductResult(int status, MetaProduct meta, Product[] products) {
                System.out.println("updateProductResult: " + status);
                // Failed results pass null arrays, and those print no product lines.
                for (Product p : products == null ? new Product[0] : products) {
                    System.out.println("  product id=" + p.id + " localizedTitle=" + p.localizedTitle
                            + " localizedDescription=" + p.localizedDescription + " price=" + p.price
                            + " localizedPrice=" + p.localizedPrice + " currency=" + p.currency
                            + " type=" + p.type + " subscriptionPeriod=" + p.subscriptionPeriod);
                }
            }

            @Override
            public void onPurchaseResult(int status, MetaPurchase meta, Purchase[] purchases) {
                System.out.println("purchaseResult: " + status + (meta == null ? "" : " meta.data0=" + meta.data0));
                for (Purchase p : purchases == null ? new Purchase[0] : purchases) {
                    System.out.println("  purchase id=" + p.id + " productId=" + p.productId
                            + " data0=" + p.data0 + " data1=" + p.data1);
                    // Recorded so the consume loop below can consume every purchase reported so
                    // far.
                    purchaseIds.add(p.id);
                }
            }
        });

        System.out.println("init(" + String.join(",", skus) + ")");
        PurchaseKit.init(skus);
        idle();
        System.out.println("updateProducts(" + String.join(",", skus) + ")");
        PurchaseKit.updateProducts(skus);
        idle();
        // The second purchase is made before the looper is drained, while the first is still
        // queued; the printed return values show how purchase answers that case.
        System.out.println("purchase(" + buy + ") returned " + PurchaseKit.purchase(buy, "example"));
        System.out.println("purchase(" + buy + ") again returned " + PurchaseKit.purchase(buy, "example"));
        idle();
        // The loop iterates a copy, so the listener can keep adding ids during idle() without
        // disturbing the iteration.
        for (String id : new ArrayList<String>(purchaseIds)) {
            System.out.println("consume(" + id + ")");
            PurchaseKit.consume(id);
            idle();
        }
        System.out.println("resume()");
        PurchaseKit.resume();
        idle();
        System.out.println("restore()");
        PurchaseKit.restore();
        idle();
    }

    /**
     * Runs everything queued on the main looper now, which is where the asynchronous results are
     * delivered in these runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
