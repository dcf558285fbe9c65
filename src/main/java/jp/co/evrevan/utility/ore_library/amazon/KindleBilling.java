/*
 * Billing subclass whose constructor passes the activity, framework object and billing callback to
 * Billing and does not use the payment callback argument.
 */
package jp.co.evrevan.utility.ore_library.amazon;

import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.utility.ore_library.Billing;

public class KindleBilling extends Billing {

    public KindleBilling( StartBillingActivity inActivity, MobaFrameworkLib inFWObj, BillingCallback inBillingCallback, PaymentCallback inPaymentCallback ) {
        super(inActivity, inFWObj, inBillingCallback);

    }

}
