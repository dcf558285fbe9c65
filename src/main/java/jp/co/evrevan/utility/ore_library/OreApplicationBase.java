/*
 * Application base that builds the shared framework instance from subclass-supplied constants and
 * fetches one JSON document from the server in the background. onCreate reads the constants first.
 * If storage write permission is granted, it then starts setupJsonData. The fetch's outcome is
 * stored by setJsonResult and handed to the registered JsonResultCallback, whether that callback
 * was registered before or after the fetch ended. Fetch state lives in instance fields updated
 * from onPostExecute, and a static reference to the constructed instance gives access without a
 * Context.
 */
package jp.co.evrevan.utility.ore_library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.adjust.sdk.bridge.AdjustBridge;

import java.util.HashMap;
import java.util.Map;

import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.MobaFrameworkLibApplication;
import jp.co.evrevan.utility.application.Package;
import jp.co.evrevan.utility.log.DLog;

import org.json.JSONObject;

public abstract class OreApplicationBase extends MobaFrameworkLibApplication {

    /**
     * Called in onCreate. The result becomes constData, which createFrameworkInstance, the JSON
     * fetch and TabImageView read.
     */
    protected abstract ConstData getConstData();

    /**
     * Exactly one of the two methods runs per delivery, chosen by the enabled flag passed to
     * setJsonResult.
     */
    public interface JsonResultCallback {
        void onJsonSuccess(JSONObject json);

        void onJsonFailed();
    }

    /**
     * Null until onCreate assigns it, so any read before then fails.
     */
    public ConstData constData = null;

    private boolean mIsSuccessInitialization = false;

    /**
     * mIsExecuting blocks a second fetch while one runs. mIsSuccess blocks every later fetch once
     * a body has parsed. mIsJsonFinished marks that a result, good or bad, is stored for delivery.
     */
    private boolean mIsExecuting = false;
    private boolean mIsSuccess = false;
    private JSONObject mJson = null;
    private boolean mIsJsonFinished = false;
    private boolean mIsJsonEnabled = false;
    private JsonResultCallback mJsonResultCallback = null;

    /**
     * Set by the constructor, so it stays null until the application object exists and then points
     * at the last instance built.
     */
    private static OreApplicationBase self = null;
    static public OreApplicationBase getInstance(){
        return self;
    }

    public OreApplicationBase(){
	    super();
        self = this;
    }

	/**
	 * Works only when the application class is a subclass of this one; otherwise the cast throws
	 * ClassCastException.
	 */
	public static OreApplicationBase instance(final Context context) {
		return (OreApplicationBase) context.getApplicationContext();
	}

    @Override
    public MobaFrameworkLib createFrameworkInstance() throws MobaFrameworkException {
        final Context context = getApplicationContext();
        final MobaFrameworkLib mobaFrameworkLib;

        try {
            mobaFrameworkLib =
                    MobaFrameworkLib.createInstance(context, constData.LOGIN_SERVER(),
                            Package.info(getApplicationContext()).versionName,
                            constData.ACCESS_KEY_CRYPTO(), constData.ACCESS_KEY_IV(), constData.SHARED_KEY_CRYPTO(), constData.SHARED_KEY_IV(),
                            constData.SERVICE(), constData.ACCESS_GROUP(), constData.SIGNATURE());

            DLog.d("uuid: " + mobaFrameworkLib.getUUID());
        } catch (MobaFrameworkException e) {
            e.printStackTrace();
            return null;
        }

        mIsSuccessInitialization = true;

        return mobaFrameworkLib;
    }

    public boolean isSuccessInitialization(){
        return mIsSuccessInitialization;
    }

    /**
     * Returns at once while a fetch is running or after one has succeeded, so at most one request
     * runs at a time and none runs after a success.
     */
    public void setupJsonData(){
        if(mIsExecuting || mIsSuccess)
            return;

        mIsExecuting = true;
        new AsyncTask<Void, Void, Void>() {
            String mJsonString = null;
            boolean mIsError = false;
            Map<String, Object> params = new HashMap<String, Object>();

            @Override
            protected Void doInBackground(Void... arg0) {
                // The app's version name is sent as the "version" request parameter.
                params.put("version", Package.info(getApplicationContext()).versionName);
                byte[] response = null;

                try {

                    MobaFrameworkLib mobaFramework = MobaFrameworkLib.getInstance(getApplicationContext());
                    // The base host path is set up before getBaseHostPath reads it to build the
                    // URL, with URL_FOR_JSON appended.
                    mobaFramework.setupBaseHostPath();

                    response = mobaFramework.requestGet(mobaFramework.getBaseHostPath() + constData.URL_FOR_JSON(), params, null);

                } catch (MobaFrameworkException e) {
                    e.printStackTrace();
                }

                // A null response covers both a thrown MobaFrameworkException and a request that
                // returned nothing; either one marks the task as failed.
                if (response != null) {
                    mJsonString = new String(response);
                    DLog.d("Json data load is success! json data is " + mJsonString);
                } else {
                    DLog.d("Json data load is failure!");
                    mIsError = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mIsExecuting = false;
                // mIsSuccess is set once the body is parsed. A body that fails to parse ends in
                // setJsonResult(null, false) with mIsSuccess still false, so setupJsonData can
                // fetch again.
                try {
                    if (!mIsError) {
                        JSONObject json = new JSONObject(mJsonString);
                        mIsSuccess = true;
                        setJsonResult(json, true);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setJsonResult(null, false);
            }
        }.execute();
    }

    /**
     * Each registration replaces the previous callback. If a result is already stored, the new
     * callback is called at once; otherwise it waits for setJsonResult.
     */
    public void setJsonResultCallback(JsonResultCallback jsonResultCallback){
        mJsonResultCallback = jsonResultCallback;
        if(!mIsJsonFinished)
            return;

        if(mIsJsonFinished)
            checkJsonCallback();
    }

    /**
     * Public, so callers can store a result directly. A callback that is already registered is
     * called immediately; otherwise delivery waits for setJsonResultCallback.
     */
    public void setJsonResult(JSONObject json, boolean isEnabled){
        mJson = json;
        mIsJsonEnabled = isEnabled;
        mIsJsonFinished = true;

        if(mJsonResultCallback != null)
            checkJsonCallback();
    }

    /**
     * Clears the stored result so a newly registered callback is not called until the next
     * setJsonResult. mIsSuccess is untouched, so after a successful fetch setupJsonData still does
     * nothing.
     */
    public void resetJsonResult(){
        mJson = null;
        mIsJsonFinished = false;
        mIsJsonEnabled = false;
    }

    @Override
    public void onCreate() {
        DLog.d();

        // Assigned before super.onCreate() so constData is ready for anything that runs from there
        // on.
        constData = getConstData();

        super.onCreate();

        DLog.d("start application!!");

        AdjustBridge.setApplicationContext(this);

        // Without this permission no fetch starts here, and a later explicit setupJsonData call is
        // needed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setupJsonData();
        }
    }

    @Override
    public void onTerminate() {
        DLog.d();
        super.onTerminate();
    }

    /**
     * Calls mJsonResultCallback without a null check. setJsonResult checks it first, and
     * setJsonResultCallback has just assigned it.
     */
    private void checkJsonCallback(){
        if(mIsJsonEnabled){
            mJsonResultCallback.onJsonSuccess(mJson);
        }
        else{
            mJsonResultCallback.onJsonFailed();
        }
    }
}
