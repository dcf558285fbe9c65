package jp.co.evrevan.utility.ore_library.google;

/**
 * Static hook to call when a purchase completes, reporting product and yen price to Tapjoy.
 */
public class Ad {

    /**
     * 購入完了時に呼ぶ。
     * @param inPriceInJPYen
     * @param inProductId
     * @param inSkuTitle
     */
    public static void payment(int inPriceInJPYen, String inProductId, String inSkuTitle) {
        // Tapjoyに購入を通達する
        TapjoyMager.trackPurchase(inProductId, inPriceInJPYen);
     }

}
