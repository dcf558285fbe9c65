package jp.co.evrevan.kemokare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StoreBillingService;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;

import standin.StandInServer;

/**
 * The host's part of a start under Robolectric, as a device and the store give it to the app:
 * mounted external storage, a device certificate for the package (any: it is not the one
 * ConstData.SIGNATURE() names), a billing service for the store's bind intent, twitter4j pointed at
 * the stand-in server, and the stand-in server itself on localhost.
 */
public final class Host {
    public static final String SERVER = "http://localhost:" + StandInServer.DEFAULT_PORT;
    static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /** A certificate of this device's build; any bytes serve, none passes the signature check. */
    private static final String DEVICE_CERTIFICATE = "308201a4308201";

    private Host() {
    }

    /** @param storeKey the store's public key the server verifies purchases with; null: it refuses all */
    public static StandInServer startServer(String accessKey, String storeKey) throws IOException {
        return StandInServer.start(StandInServer.DEFAULT_PORT, Paths.get("stubs/server"), accessKey, storeKey);
    }

    public static void prepare(Application app, IBinder billingService) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(DEVICE_CERTIFICATE)};
        if (billingService != null) {
            Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = StoreBillingService.class.getName();
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", StoreBillingService.class.getName()), billingService);
        }
        System.setProperty("twitter4j.restBaseURL", SERVER + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", SERVER + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", SERVER + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", SERVER + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", SERVER + "/oauth/authenticate");
    }

    /** Grants what the activity asked for and hands it the answer, as the permission screen does. */
    public static void grantRequestedPermissions(Application app, Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        Intent screen = shadowOf(activity).peekNextStartedActivity();
        if (screen != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(screen.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Lets time pass on the main thread while background work (AsyncTask, HTTP) finishes. */
    public static void waitFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestAlert() {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    public static String describe(AlertDialog dialog) {
        return dialog == null ? "(no dialog)" : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
    }

    /** Saves what the view shows as target/screens/NAME.png. */
    public static File screenshot(View view, String name) throws IOException {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
