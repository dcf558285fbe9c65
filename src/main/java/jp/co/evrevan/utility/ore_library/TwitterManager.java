/*
 * Posts a status, optionally with an image, through twitter4j after OAuth sign-in. tweet() first
 * runs init, which sets the consumer key and loads any access token saved in SharedPreferences.
 * Without a token, it gets a request token in the background and opens the authorization URL in a
 * browser; the Activity must pass the returning intent to onNewIntent, which exchanges the
 * verifier for an access token, saves it and calls tweet again with the stored message. With a
 * token, any image URL is downloaded first, then openEditDialog shows an editable preview and
 * sendMessage posts it. Message, callback and image sit in instance fields across these steps, so
 * one instance handles one pending tweet at a time.
 */
package jp.co.evrevan.utility.ore_library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import jp.co.evrevan.framework.FrameworkConnection;
import jp.co.evrevan.framework.MobaFrameworkLib;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * 機能：共有ライブラリでTwitterと連携するクラス.
 */
public class TwitterManager {


    /**
     * Created once by init with the consumer key and secret, and stays null if either is missing.
     */
    private Twitter twitter = null;
    /**
     * True once an access token is attached to twitter. While it is false, tweet() goes to browser
     * sign-in.
     */
    private boolean token_set = false;
    /**
     * Kept between the browser step and onNewIntent, which needs it to exchange the verifier.
     */
    private RequestToken request_token = null;

    /**
     * Kept from the last tweet call so onNewIntent can resume that tweet after sign-in.
     */
    private TwitterCallBack callBack = null;
    private String message = null;

    /**
     * Image bytes for the next post. Cleared after a post attempt or when the dialog is cancelled.
     */
    private byte[] image = null;
    /**
     * Cleared once downloaded, or when a tweet gives its image as bytes.
     */
    private String image_url = null;

    /**
     * Preference file and key names; changing them loses any token already saved.
     */
    private static final String FILE_NAME = "twitter";
    private static final String TOKEN = "token";
    private static final String SECRET = "seret";

    private static final String ERROR_TITLE_TWEET = "ツイートに失敗しました。";
    private static final String ERROR_TITLE_NO_TOKEN = "認証に失敗しました。";
    private static final String ERROR_TITLE_UNKNOWN = "不明なエラーが発生しました。";

    private static final String ERROR_MESSAGE_TWEET = "しばらく時間をおいてから、再度お試しください。\n\n同じ内容をつぶやいている場合は、つぶやく内容を変更してください。";
    private static final String ERROR_MESSAGE_NO_TOKEN = "しばらく時間をおいてから、再度お試しください。";
    private static final String ERROR_MESSAGE_UNKNOWN = "端末の再起動をお試しください。";

    /**
     * Used for the browser intent, the dialog and its views, and the preference file.
     */
    private Activity activity = null;
    private ConstData constData = null;

    public TwitterManager(Activity activity, ConstData constData) {
        this.activity = activity;
        this.constData = constData;
    }

    /**
     * twitter連携の初期化を行う.
     *
     * @return true...初期化成功
     */
    private boolean init() {
        // Returns false only when the consumer key or secret is missing. A missing saved token
        // still returns true, with token_set left false.
        if (this.twitter == null) {
            String token = constData.twitterKey();
            String secret = constData.twitterSecret();
            if (token == null || secret == null) {
                return false;
            }

            this.twitter = new TwitterFactory().getInstance();
            this.twitter.setOAuthConsumer(token, secret);
        }

        // The saved token is looked up on every call until one is found.
        if (!this.token_set) {
            AccessToken accessToken = this.loadToken(this.activity);
            if (accessToken != null) {
                this.twitter.setOAuthAccessToken(accessToken);
                this.token_set = true;
            }
        }

        return true;
    }

    /**
     * Twitter連携でツイートする.
     *
     * @param message 本文
     * @param image   画像
     */
    public boolean tweet(String message, byte[] image, TwitterCallBack callBack) {
        // Clearing image_url makes sure these bytes are posted rather than replaced by a download.
        this.image = image;
        this.image_url = null;
        return this.tweet(message, callBack);
    }

    public boolean tweet(String message, String image_url, TwitterCallBack callBack) {
        // The image field is left as it is: a successful download overwrites it, and a failed one
        // sets it to null.
        this.image_url = image_url;
        return this.tweet(message, callBack);
    }

    /**
     * Twitter連携でツイートする.
     *
     * @param message 本文
     */
    public boolean tweet(String message, TwitterCallBack callBack) {

        // False means no consumer key or secret. True means the sign-in, download or dialog step
        // has started, not that anything was posted. Whatever image or image_url the instance
        // still holds is used.
        if (!this.init()) {
            return false;
        }

        if (this.twitter == null) {
            return false;
        }

        // Stored before the token check so onNewIntent can replay this tweet once signed in.
        this.message = message;
        this.callBack = callBack;

        // With no stored token, true is returned after only starting sign-in; the tweet resumes
        // from onNewIntent.
        if (!this.token_set) {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String url = null;
                    try {
                        // The callback URL from constData is where the browser is sent back to,
                        // carrying the oauth_verifier that onNewIntent reads.
                        request_token = twitter.getOAuthRequestToken(constData.twitterCallBack());
                        url = request_token.getAuthorizationURL();
                    } catch (Exception e) {
                        // This runs on the background thread, so onError may be called off the
                        // main thread.
                        if (callBack != null) {
                            callBack.onError(e, ERROR_TITLE_UNKNOWN, ERROR_MESSAGE_UNKNOWN);
                        }
                    }
                    return url;
                }

                @Override
                protected void onPostExecute(String url) {
                    // A null url means the request failed and onError was already called, so
                    // nothing opens.
                    if (url != null) {

                        // インテント
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(i);

                    }
                }
            }.execute();

            return true;
        }

        if (this.image_url != null) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    MobaFrameworkLib mobaFramework = MobaFrameworkLib.getInstance(activity.getApplicationContext());
                    FrameworkConnection connection = mobaFramework.getFrameworkConnection();
                    // A failed download leaves image null, so the dialog then shows and posts text
                    // only.
                    image = connection.requestGet(image_url, null, null);
                    return (image != null);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Cleared so a later tweet without a new URL does not download again. The
                    // dialog opens whether or not the download worked.
                    image_url = null;
                    openEditDialog();
                }
            }.execute();
        } else {

            this.openEditDialog();
        }
        return true;
    }

    private AccessToken loadToken(Context context) {
        // The same private preference file that saveToken writes.
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
        String token = null;
        String secret = null;
        try {
            token = preferences.getString(TOKEN, null);
            secret = preferences.getString(SECRET, null);
        } catch (Exception e) {
            token = null;

        }
        // Both parts are needed; a read error leaves token null and so returns null.
        if (token != null && secret != null) {
            return new AccessToken(token, secret);
        } else {
            return null;
        }
    }

    private void saveToken(Context context, AccessToken token) {
        this.saveToken(context, token.getToken(), token.getTokenSecret());
    }

    /**
     * A null token or secret clears the whole file, which the Logout button relies on. commit
     * writes synchronously.
     */
    private void saveToken(Context context, String token, String secret) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (token == null || secret == null) {
            editor.clear();
        } else {
            editor.putString(TOKEN, token);
            editor.putString(SECRET, secret);
        }
        editor.commit();
    }

    public void onNewIntent(Intent intent) {

        // Ignores intents unless this instance started sign-in and the intent carries a URI.
        if (this.twitter == null || this.request_token == null || intent == null || intent.getData() == null) {
            return;
        }

        // TwitterOAuthからのUriを解析
        String verifier = intent.getData().getQueryParameter("oauth_verifier");
        new AsyncTask<String, Void, AccessToken>() {

            @Override
            protected AccessToken doInBackground(String... verifiers) {
                AccessToken token = null;
                try {
                    token = twitter.getOAuthAccessToken(request_token, verifiers[0]);

                    // A token with an empty or null part counts as a failure.
                    if (token.getToken() == null || token.getTokenSecret() == null || token.getToken().length() <= 0 || token.getTokenSecret().length() <= 0) {
                        token = null;
                        if (callBack != null) {
                            callBack.onError(new NullPointerException(), ERROR_TITLE_NO_TOKEN, ERROR_MESSAGE_NO_TOKEN);
                        }
                    }

                } catch (Exception e) {
                    token = null;
                    if (callBack != null) {
                        // As in tweet(), onError runs here on the background thread.
                        callBack.onError(e, ERROR_TITLE_NO_TOKEN, ERROR_MESSAGE_NO_TOKEN);
                    }
                }
                return token;
            }

            @Override
            protected void onPostExecute(AccessToken token) {
                if (token != null) {
                    // 保存
                    saveToken(OreApplicationBase.getInstance(), token);
                    twitter.setOAuthAccessToken(token);

                    token_set = true;

                    // token_set is now true, so this call goes straight to the edit dialog.
                    if (message != null) {
                        // Passes only message and callBack, so the image or image_url left on the
                        // instance from the first call is reused.
                        tweet(message, callBack);
                    }
                }

            }
        }.execute(verifier);
    }

    private void openEditDialog() {
        // Views are built on the UI thread, since this is reached from onPostExecute or from
        // whichever thread called tweet.
        activity.runOnUiThread(new Runnable() {

            // Held on the Runnable so the listeners can reach them. dialog is assigned near the
            // end of run(), before show(), so it is set by the time any click arrives.
            Dialog dialog = null;
            TextView len;
            EditText text;

            @Override
            public void run() {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                TextView title = new TextView(activity);
                title.setText(" Twitter");
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
                title.setTextColor(Color.WHITE);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                Button logout = new Button(activity);
                logout.setText("Logout");
                logout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Clears the saved token and the client's token, so the next tweet starts
                        // sign-in again. The cancel that follows also drops the image.
                        saveToken(activity, null, null);
                        twitter.setOAuthAccessToken(null);
                        token_set = false;

                        if (dialog != null) {
                            dialog.cancel();
                        }

                    }
                });

                LinearLayout titleBar = new LinearLayout(activity);
                titleBar.setOrientation(LinearLayout.HORIZONTAL);
                titleBar.setBackgroundColor(0xFF55ACEE);
                titleBar.setMinimumWidth((int) (metrics.widthPixels * 0.8));
                titleBar.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                titleBar.addView(logout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                len = new TextView(activity);
                // message must be non-null here; "hello" shows "5/140 ".
                len.setText(message.length() + "/140 ");
                len.setTextColor(Color.BLACK);
                len.setGravity(Gravity.RIGHT);

                text = new EditText(activity);
                text.setText(message, TextView.BufferType.EDITABLE);
                text.setFocusable(true);
                text.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Counts chars with length(). A count of 141 or more turns the counter red
                        // but does not stop typing.
                        int count = s.length();
                        len.setText(count + "/140 ");
                        if (count <= 140) {
                            len.setTextColor(Color.BLACK);
                        } else {
                            len.setTextColor(Color.RED);
                        }
                    }
                });

                Button tweet = new Button(activity);
                tweet.setText("Tweet");
                tweet.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String tweet = text.getText().toString();

                        int count = tweet.length();

                        // Empty text or text over 140 chars only shows a toast and leaves the
                        // dialog open.
                        if (count == 0 || count > 140) {
                            Toast.makeText(activity, "文字数を確認してください。", Toast.LENGTH_SHORT).show();
                        } else {
                            if (dialog != null) {
                                // Uses dismiss rather than cancel, so the cancel listener does not
                                // clear image before sendMessage reads it.
                                dialog.dismiss();
                            }
                            sendMessage(tweet);
                        }
                    }
                });

                Button cancel = new Button(activity);
                cancel.setText("Cancel");
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                });

                LinearLayout buttons = new LinearLayout(activity);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                buttons.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                buttons.addView(tweet, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                LinearLayout linear = new LinearLayout(activity);
                linear.setOrientation(LinearLayout.VERTICAL);
                linear.setBackgroundColor(0xFFCCD6DD);
                linear.addView(titleBar);

                if (image != null) {
                    // ダイアログに画像を表示
                    try {
                        ImageView image_view = new ImageView(activity);
                        Bitmap image_bmp = BitmapFactory.decodeByteArray(image, 0, image.length);

                        // スケールを設定
                        double widthScale = 1;
                        double heightScale = 1;

                        final int IMAGE_WIDTH = image_bmp.getWidth();                     // 画像の幅
                        final int IMAGE_HEIGHT = image_bmp.getHeight();                    // 画像の高さ
                        final int DISPLAY_WIDTH = metrics.widthPixels;                           // ディスプレイの幅
                        final int DISPLAY_HEIGHT = metrics.heightPixels / 4;                          // ディスプレイの高さ（1/4ぐらいに抑えよう）
                        final int MAX_SCALE = 4;                          // 画像スケール最大値

                        // 画像が小さい場合の自動拡大を行う。
                        if (DISPLAY_WIDTH < IMAGE_WIDTH) {
                            widthScale = (DISPLAY_WIDTH / (double) IMAGE_WIDTH);
                        } else if (DISPLAY_WIDTH > (IMAGE_WIDTH * MAX_SCALE)) {
                            widthScale = MAX_SCALE;
                        } else if (DISPLAY_WIDTH > (IMAGE_WIDTH * (MAX_SCALE - 1))) {
                            widthScale = MAX_SCALE - 1;
                        } else if (DISPLAY_WIDTH > (IMAGE_WIDTH * (MAX_SCALE - 2))) {
                            widthScale = MAX_SCALE - 2;
                        } else {
                            widthScale = 1;
                        }
                        if (DISPLAY_HEIGHT < IMAGE_HEIGHT) {
                            heightScale = (DISPLAY_HEIGHT / (double) IMAGE_HEIGHT);
                        } else if (DISPLAY_HEIGHT > (IMAGE_HEIGHT * MAX_SCALE)) {
                            heightScale = MAX_SCALE;
                        } else if (DISPLAY_HEIGHT > (IMAGE_HEIGHT * (MAX_SCALE - 1))) {
                            heightScale = MAX_SCALE - 1;
                        } else if (DISPLAY_HEIGHT > (IMAGE_HEIGHT * (MAX_SCALE - 2))) {
                            heightScale = MAX_SCALE - 2;
                        } else {
                            heightScale = 1;
                        }

                        // Each axis picks a factor: shrink to fit when the image is larger than
                        // the limit, else 4, 3 or 2 if the limit still exceeds the image times
                        // that factor, else 1. The smaller factor wins. For example, with a 1080 x
                        // 1920 screen and a 200 x 150 image, width 1080 > 800 gives 4, height
                        // limit 480 > 450 gives 3, and scale 3 makes the image 600 x 450.
                        double scale = Math.min(widthScale, heightScale);
                        int imageWidth = (int) (IMAGE_WIDTH * scale);
                        int imageHeight = (int) (IMAGE_HEIGHT * scale);
                        image_bmp = Bitmap.createScaledBitmap(image_bmp, imageWidth, imageHeight, false);
                        image_view.setImageBitmap(image_bmp);
                        LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Centres the image within 80% of the screen width, the title bar's
                        // minimum width. With 864 px available and a 600 px image, the margin is
                        // 132 px on each side.
                        int leftSpace = (int) (metrics.widthPixels * 0.8) - imageWidth;
                        if (leftSpace < 0) {
                            leftSpace = 0;
                        }
                        imageViewLayoutParams.setMargins(leftSpace / 2, 0, leftSpace / 2, 0);
                        linear.addView(image_view, imageViewLayoutParams);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                linear.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                linear.addView(len);
                linear.addView(buttons);

                dialog = new Dialog(activity);
                // requestFeature has to come before setContentView, which follows.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                // Outside touches are ignored. The back key, Cancel and Logout all cancel the
                // dialog, which runs the listener below.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                // A cancelled tweet drops its image, so a later tweet does not show or post it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        image = null;
                    }
                });
                dialog.setContentView(linear);
                dialog.show();
            }
        });
    }

    /**
     * Posts in the background. The image is attached and then set to null, so it is not reused
     * even if the post fails. onTweeted runs on the main thread, and only after updateStatus
     * returned.
     */
    private void sendMessage(final String mes) {

        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... message) {
                Boolean success = false;
                try {
                    StatusUpdate updates = new StatusUpdate(message[0]);
                    if (image != null) {
                        updates.media("image", new ByteArrayInputStream(image));
                        image = null;
                    }
                    twitter.updateStatus(updates);
                    success = true;
                } catch (Exception e) {
                    // onError runs here on the background thread.
                    if (callBack != null) {
                        callBack.onError(e, ERROR_TITLE_TWEET, ERROR_MESSAGE_TWEET);
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result && callBack != null) {
                    callBack.onTweeted(mes);
                }
            }
        }.execute(mes);
    }

    /**
     * onError may be called from a background thread during sign-in or posting. onTweeted is
     * called on the main thread with the text actually sent, which may differ from the original
     * message after editing.
     */
    public interface TwitterCallBack {
        public void onError(final Exception e, final String error_title, final String error_message);

        public void onTweeted(final String message);
    }

}
