/*
 * Wraps the Tapjoy SDK behind static state that all calls share. init reads the key, placement and
 * GCM sender from ConstData and connects; the connect callback is the only place isInit becomes
 * true. setUserID derives a user ID from mail plus text. isInit() registers that ID with Tapjoy
 * once both the connection and the ID exist, and the offer wall, session and purchase calls act
 * only after that. offersOpen shows a notice, which can be turned off through shared preferences,
 * before it requests the placement content.
 */
package jp.co.evrevan.utility.ore_library.google;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import jp.co.lanrotec.sunsoft.lib.LibDialog;
import jp.co.evrevan.framework.util.FrameworkUtility;
import jp.co.evrevan.utility.ore_library.ConstData;
import jp.co.evrevan.utility.ore_library.CustomWebView;

/**
 * Tapjoyの処理を簡素化するクラスです。
 */
public class TapjoyMager {

	/**
	 * True after Tapjoy reports a successful connect; each init call resets it.
	 */
	private static boolean isInit = false;
	/**
	 * True once the derived ID has been passed to Tapjoy.setUserID; isInit() returns false until
	 * then.
	 */
	private static boolean isSetUserID = false;
	private static String GCM_SENDER_ID;
	private static String placement;
	/**
	 * Kept so that isInit() can register the ID later when setUserID ran before the connection
	 * finished.
	 */
	private static String userID;

	/**
	 * Preferences file and key that record whether the notice should still be shown; a missing key
	 * means show it.
	 */
	private static final String FILE_NAME = "tapjoy";
	private static final String SAVE_DIALOG = "dialog";

	/**
	 * TapjoyのオファーウォールとSDKを初期化します。<p>
	 * ConstDataクラスのtapjoySDKKeyメソッドとtapjoySDKPlacementメソッドをオーバーライドした場合にのみ動作します。
	 * @param context コンテキスト
	 */
	public static void init( final Context context, ConstData data ){
		String key;

		// Clearing both flags first means a second init reports not ready until the new connection
		// succeeds and the ID is registered again.
		isInit = false;
		isSetUserID = false;
		key = data.tapjoySDKKey();
		placement = data.tapjoySDKPlacement();
		GCM_SENDER_ID = data.GCM_SENDER_ID();

		// A missing or empty key or placement skips the connect, so isInit stays false and every
		// wrapper call does nothing.
		if( key == null || placement == null || key.length() <= 0 || placement.length() <= 0){
			return;
		}

		Hashtable<String,Object> flags;
		TJConnectListener listener;

		// The connect flags table is passed empty.
		flags = new Hashtable<String,Object>();
		listener = new TJConnectListener(){
			@Override
			public void onConnectSuccess() {
				isInit = true;
				// The GCM sender is registered only after a successful connect, and only when it
				// is non-empty.
				if( GCM_SENDER_ID != null && GCM_SENDER_ID.length() > 0 )
					Tapjoy.setGcmSender( GCM_SENDER_ID );
			}
			@Override
			public void onConnectFailure() {
			}
		};

		// The application context is passed rather than the given context, which may be an
		// activity.
		Tapjoy.connect( context.getApplicationContext(), key, flags, listener );
	}

	/**
	 * TapjoyのオファーウォールとSDKの初期化状態を取得します。
	 * @return 初期化されていれば true 、 ただし以下の場合は false
	 * ・ConstDataクラスのtapjoySDKKeyメソッドとtapjoySDKPlacementメソッドを未定義とした場合
	 */
	public static boolean isInit(){
		if( isInit ){
			// ユーザIDを登録済みの場合には初期化成功で良し
			if( isSetUserID )
				return true;
			// ユーザIDが設定されていない場合にはチェックして問題なければ、登録
			if( userID != null ){
				int length = userID.length();
				// Only IDs of 1 to 189 characters are registered; a longer ID leaves isInit()
				// returning false.
				if( length > 0 && length < 190 ){
					Tapjoy.setUserID( userID );
					isSetUserID = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tapjoyのユーザ情報を設定します。<p>
	 * mail、textに空文字を指定した場合には無視されます。<p>
	 * なお、パラメータに設定された文字列にはパスワードなどの秘匿情報は含めないようにしてください。
	 * @param mail サーバーから発行されたメールアドレス
	 * @param text サーバーから発行されたテキストID
	 * @param view Tapjoyで取得したポイントを確認させるWebView
	 */
	public static void setUserID( String mail, String text, final CustomWebView view ){

		if( mail == null || text == null || mail.length() <= 0 || text.length() <= 0 )
			return;

		// Mail and text are joined with no separator before encoding, and getBytes uses the
		// platform default charset.
		userID = FrameworkUtility.encodeBase64Url( (mail + text).getBytes() );

		// 初期化済みで未設定の場合
		if( isSetUserID == false && isInit ){

			if( userID != null ){
				int length = userID.length();
				if( length > 0 && length < 190 ){
					Tapjoy.setUserID( userID );
					isSetUserID = true;
				}

				// Tapjoyのポイント更新時のリスナー
				TJEarnedCurrencyListener listener = new TJEarnedCurrencyListener(){
					@Override
					public void onEarnedCurrency( String currencyName, int amount ) {
						view.reload();
					}
				};

				// リスナーの設定
				Tapjoy.setEarnedCurrencyListener( listener );
			}

		}
	}

	/**
	 * Tapjoyのオファーウォールを起動します。<p>
	 * ユーザが設定されていない場合にはエラー表示が出る場合があります。<p>
	 * Tapjoyの初期化に失敗した場合にはエラー表示がされます。<p>
	 * Tapjoyの初期化状態を取得します。
	 * @param view アプリが実行されている画面
	 */
	public static void offersOpen( final View view ){
		final Context context = view.getContext();
		final boolean init = isInit();

		if( init ){
			final SharedPreferences save = context.getSharedPreferences( FILE_NAME, Context.MODE_PRIVATE );
			boolean showNotice = true;
			// チェックしてあり次回から出さない場合に成立
			try {
				// If the key holds a value of another type, getBoolean throws and showNotice stays
				// true.
				showNotice = save.getBoolean( SAVE_DIALOG, true );
			} catch ( Exception e ) { }

			if( showNotice ){
				// 先に注釈を表示
				view.post( new Runnable(){
					// Carries the checkbox state from the change listener to the OK handler.
					boolean check = false;
					@Override
					public void run() {
						final AlertDialog.Builder builder = new AlertDialog.Builder( context );
						builder.setTitle( "Tapjoy" );
						builder.setMessage( "獲得したコインはすぐに反映されないことがあります。" );

						CheckBox box = new CheckBox( context );
						box.setGravity( Gravity.CENTER_VERTICAL );
						box.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
							@Override
							public void onCheckedChanged( CompoundButton view, boolean checked ) {
								check = checked;
							}
						});

						TextView text = new TextView( context );
						text.setText( "次回から表示しない" );
						text.setGravity( Gravity.CENTER_VERTICAL );

						LinearLayout layout = new LinearLayout( context );
						layout.setOrientation( LinearLayout.HORIZONTAL );
						layout.setGravity( Gravity.RIGHT );

						layout.addView( box, LinearLayout.LayoutParams.WRAP_CONTENT );
						layout.addView( text, LinearLayout.LayoutParams.WRAP_CONTENT );

						builder.setView( layout );

						builder.setNeutralButton( "OK", new DialogInterface.OnClickListener(){
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// Only a checked box stores false, which hides the notice on later
								// calls; commit writes synchronously.
								if( check ){
									SharedPreferences.Editor editor = save.edit();
									editor.putBoolean( SAVE_DIALOG, false );
									editor.commit();
								}
								// The offer wall is requested only after the user presses OK.
								showOffers( view );
							}
						});
						builder.show();
					}
				});
			}
			else {
				showOffers( view );
			}
		}
		else {
			// Also shown when the connection succeeded but no valid user ID has been registered
			// yet.
			view.post( new Runnable(){
				@Override
				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder( context );
					builder.setTitle( "Tapjoy" );
					builder.setMessage( "初期化に失敗しました。\nアプリを再起動してください。" );
					builder.setNeutralButton( "OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick( DialogInterface dialog, int which ) {
						}
					});
					builder.show();
				}
			});
		}
	}

	/**
	 * Requests content for the stored placement and shows it as soon as the request succeeds; on
	 * failure it shows the SDK's error message in an OK dialog, and the other callbacks do
	 * nothing.
	 */
	private static void showOffers( final View view ) {
		TJPlacementListener placementListener = new TJPlacementListener(){
			@Override
			public void onRequestSuccess(TJPlacement placement) {
				placement.showContent();
			}
			@Override
			public void onRequestFailure(TJPlacement placement, final TJError error) {
				LibDialog.showDialog( view, "エラー", error.message, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				}, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}, "OK", null, null );
			}
			@Override
			public void onContentReady(TJPlacement placement) {
			}
			@Override
			public void onContentShow(TJPlacement placement) {
			}
			@Override
			public void onContentDismiss(TJPlacement placement) {
			}
			@Override
			public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
			}
			@Override
			public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
			}
			@Override
			public void onClick(TJPlacement placement) {
			}
		};

		// Uses the placement name that init saved.
		Tapjoy.getPlacement( placement, placementListener ).requestContent();
	}

	/**
	 * Tapjoyのセッションを開始します。
	 */
	public static void startSession(){
		// Skipped unless the connection succeeded and a user ID is registered.
		if( isInit() ){
			Tapjoy.startSession();
		}
	}

	/**
	 * Tapjoyのセッションを終了します。
	 */
	public static void endSession(){
		if( isInit() ){
			Tapjoy.endSession();
		}
	}

	/**
	 * Reports a purchase with the price in yen when isInit() holds, passing null as the last
	 * argument.
	 */
	public static void trackPurchase( String storeName, int price ){
		if( isInit() ){
			Tapjoy.trackPurchase( storeName, "JPY", price, null );
		}
	}
}
