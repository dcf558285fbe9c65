/*
 * Connects the app to the Google Play in-app billing service through a bound AIDL interface, and
 * builds product lookup, purchase, server verification, consumption and restore on top of it. Each
 * service call is wrapped in an IRunnableBillingService and handed to execServiceFunciton. When
 * the service is bound, that work runs at once under syncBindLockObject; otherwise a bind starts
 * first and the work runs from the connection callback. Purchases from onActivityResultByBilling
 * and from restorePayments are both posted with their signature to the framework server's
 * payment/paymentgoogle endpoint, then consumed unless the server marks them nonconsumable. Tokens
 * that are not consumed are recorded in the finish_purchaselist preferences, and restore consults
 * that record to skip them.
 */
package jp.co.evrevan.framework;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.ICallbackConnection;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackGetPurchases;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayConnection {
	/**
	 * Passed as the purchase type and API version on every service call, so only the inapp type is
	 * ever queried or bought here.
	 */
	static public final String TYPE_INAPP = "inapp";
	static public final int API_VERSION = 3;
	
	/**
	 * Keys of the service's request and response bundles; getPurchaseList returns its lists under
	 * the same keys, so callers index its result map with them.
	 */
	static public final String REQUEST_KEY_ITEM_LIST = "ITEM_ID_LIST";
	static public final String RESPONSE_KEY_DETAIL_LIST = "DETAILS_LIST";
	static public final String RESPONSE_KEY_RESULT_CODE = "RESPONSE_CODE";
	static public final String RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static public final String RESPONSE_KEY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static public final String RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static public final String RESPONSE_KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static public final String RESPONSE_KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static public final String RESPONCE_KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	/**
	 * billingService is non-null only from onServiceConnected until a connection loss or
	 * unbindService. billingServiceConn is set as soon as a bind is requested, so a connection
	 * with a null service means a bind is pending. Both are read and written under
	 * syncBindLockObject.
	 */
	private IInAppBillingService billingService;
	private ServiceConnection billingServiceConn;
	private Object syncBindLockObject = new Object();
	/**
	 * Set on each connection from isBillingSupported; false until the first connection completes.
	 */
	private boolean canBilling;
	
	/**
	 * Replaced on every bindService call. A callback given while a bind is still pending runs
	 * after the earlier ones, once the connection arrives.
	 */
	private ICallbackConnection bindCallback = new CallbackConnectionNull();
	/**
	 * Notified only from onServiceDisconnected; unbindService itself does not call it.
	 */
	private ICallbackConnection unbindCallback = new CallbackConnectionNull();
	private MobaFrameworkLib parent = null;
	
	public GooglePlayConnection(MobaFrameworkLib parent) {
		this.parent = parent;
	}
	
	public interface IRunnableBillingService {
		public void run(final IInAppBillingService service) throws MobaFrameworkException;
		public void onFrameworkException(MobaFrameworkException ex);
	}
	
	/**
	 * The callback fires only when a new connection is made. If the service is already bound, this
	 * returns without calling it. If no billing service resolves, it is never called either. While
	 * a bind is pending, no second bind is made and the callback joins the pending ones.
	 */
	public void bindService(ICallbackConnection callback) {
		// The new callback is stored before the lock is taken, so even when the service is already
		// bound it becomes the callback the next onServiceConnected invokes.
		final ICallbackConnection pending = bindCallback;
		final ICallbackConnection next = callback == null ? new CallbackConnectionNull() : callback;
		bindCallback = next;
		
		DLog.debug("start bidService");
		
		synchronized(this.syncBindLockObject) {
			if(billingService != null) {
				return;
			}
			// Example of chaining: three calls A, B, C during one pending bind leave a chain of
			// chain(A, B) then C, so one onServiceConnected runs A, B and C in that order.
			if(billingServiceConn != null) {
				bindCallback = new ICallbackConnection() {
					@Override
					public void onServiceConnected() {
						pending.onServiceConnected();
						next.onServiceConnected();
					}
					@Override
					public void onServiceDisconnected() {
						pending.onServiceDisconnected();
						next.onServiceDisconnected();
					}
				};
				return;
			}
			
			// The connection object stays set after a connection loss, so a later bindService
			// treats the state as pending and chains onto the reconnection that BIND_AUTO_CREATE
			// brings, instead of binding a second time.
			try {
				// join service connecntion
				billingServiceConn = new ServiceConnection() {
					// Android calls this when a bound connection is lost, not on unbindService;
					// bindCallback is not told here, only unbindCallback.
					@Override
					public void onServiceDisconnected(ComponentName name) {
						synchronized(syncBindLockObject) {
							DLog.info("disconnect billing service");
							billingService = null;
							unbindCallback.onServiceDisconnected();
						}
					}
					
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						// Only publishing the service is done under the lock; the support check
						// and the callback run after releasing it. bindCallback is read at this
						// point, so it includes every callback chained while the bind was pending.
						synchronized(syncBindLockObject) {
							billingService = IInAppBillingService.Stub.asInterface(service);
							DLog.info("connect billing service");
						}

						// get billing support info
						try {
							int resultCode = billingService.isBillingSupported(API_VERSION, parent.getPackageName(), TYPE_INAPP);
							// Only result code 0 counts as supported.
							canBilling = resultCode == 0;
						} catch (RemoteException e) {
							e.printStackTrace();
							canBilling = false;
						}
						DLog.debug("is billing: " + canBilling);
						
						bindCallback.onServiceConnected();
					}
				};
				// The bind intent is pinned to the Play Store package, and queryIntentServices is
				// checked first. On a device without that service the connection is cleared
				// instead of bound, and no callback ever runs.
				Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				intent.setPackage("com.android.vending");
				Context context = this.parent.getContext();
				final PackageManager packageManager = context.getPackageManager();
				final List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
				if (!services.isEmpty()) {
					DLog.debug("conn intent " + intent);

					context.bindService(intent, billingServiceConn, Context.BIND_AUTO_CREATE);
				} else {
					DLog.error("empty intent " + intent);
					billingServiceConn = null;
				}
			} catch (Exception e) {
				// Any failure while setting up the bind resets both fields, so the next
				// bindService starts a fresh bind.
				e.printStackTrace();
				billingServiceConn = null;
				billingService = null;

			}
		}
	}
	
	/**
	 * The callback is only stored for a later connection loss and is not called here. Clearing
	 * both fields makes the next execServiceFunciton start a new bind.
	 */
	public void unbindService(ICallbackConnection callback) {
		unbindCallback = callback == null ? new CallbackConnectionNull() : callback;
		DLog.info("unbind play service");
		
		// free play service
		synchronized(this.syncBindLockObject) {
			if(billingServiceConn != null) {
				Context context = this.parent.getContext();
				context.unbindService(billingServiceConn);
				billingServiceConn = null;
				billingService = null;
			}
		}
		

	}
	
	/**
	 * When bound, the work runs immediately while holding syncBindLockObject, so service calls are
	 * serialized with bind and unbind. Otherwise the work is handed to bindService (re-entering
	 * the same monitor, which Java allows) and runs from onServiceConnected. A
	 * MobaFrameworkException from run goes to onFrameworkException on either path. If no bind can
	 * be started, the work never runs.
	 */
	public void execServiceFunciton(final IRunnableBillingService callback) {
		DLog.debug("start execServiceFunction");
		if(callback == null) {
			return;
		}
		
		synchronized(this.syncBindLockObject) {
			if(billingService == null) {
				bindService(
					new ICallbackConnection() {
						@Override
						public void onServiceConnected() {
							DLog.debug("execServiceFunciton onServiceConnected");
							try {
								callback.run(billingService);
							} catch(MobaFrameworkException e) {
								e.printStackTrace();
								callback.onFrameworkException(e);
							}
						}
						@Override
						public void onServiceDisconnected() {
							DLog.debug("execServiceFunciton onServiceDisconnected");
						}
					}
				);
			} else {
				try {
					DLog.debug("execServiceFunciton run");
					callback.run(billingService);
				} catch(MobaFrameworkException e) {
					e.printStackTrace();
					callback.onFrameworkException(e);
				}
			}
			
		}
	}
	
	public boolean canBilling() {
		return this.canBilling;
	}
	
	/**
	 * Sends a GET to payment/itemlist with the given type and maps each key of the returned list
	 * object to an FWProductInfo; entries that are not JSON objects are skipped. Returns null when
	 * the response is not enabled, and an empty map when list is absent. Example: a list of
	 * {"a":{"product_id":"p1","name":"N"}} yields key a with productId p1 and name N, and empty
	 * id, icon and message, since optString gives "" for missing keys.
	 */
	public Map<String, FWProductInfo> pullItemListFromServer(String type) throws MobaFrameworkException {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("type", type);
		
		FWHttpResponse officialResponse = new FWHttpResponse();
		byte[] response = this.parent.getFrameworkConnection().requestGet("payment", "itemlist", param, officialResponse);
		MobaFrameworkData receiveData = new MobaFrameworkData(response);

		if(receiveData.isEnable) {
			JSONObject list = receiveData.returnDataJson.optJSONObject("list");
			HashMap<String, FWProductInfo> result = new HashMap<String, FWProductInfo>();

			JSONArray key_list = list == null ? null : list.names();
			int nItemList = key_list == null ? 0 : key_list.length();
			for(int i = 0; i < nItemList; i++) {
				String key = key_list.optString(i);
				JSONObject item = list.optJSONObject(key);
				
				if(item != null){
					FWProductInfo productInfo = new FWProductInfo();
					productInfo.id = item.optString("id");
					productInfo.productId = item.optString("product_id");
					productInfo.name = item.optString("name");
					
					productInfo.icon = item.optString("icon");
					productInfo.message = item.optString("message");
					
					result.put(key, productInfo);
				}
			}
			
			return result;
		}
		
		return null;
	}
	
	/**
	 * A null callback throws code 3 at once. Entries without a productId go to
	 * onProductRequestNotId, and ids the store does not return go to onProductRequestInvalid.
	 * onProductRequestInfo receives clones of every input entry under their original keys, and
	 * service failures arrive at onProductRequestException. Callbacks may run before this returns
	 * (service already bound) or later from the connection callback.
	 */
	public void requestProductInfo(final Map<String, FWProductInfo> item_list, final ICallbackRequestProductInfo callback) throws FWBillingServiceException {
		if(callback == null) {
			throw new FWBillingServiceException(3);
		}
		
		final Map<String, FWProductInfo> newList = new HashMap<String, FWProductInfo>();
		if(item_list == null || item_list.size() == 0) {
			callback.onProductRequestInfo(newList);
			return;
		}
		
		// Only set ids are sent to the store. A productId shared by two entries is sent twice, and
		// both entries are filled from the same details.
		final ArrayList<String> idlist = new ArrayList<String>();
		final ArrayList<FWProductInfo> notIdList = new ArrayList<FWProductInfo>();
		for(Map.Entry<String, FWProductInfo> e : item_list.entrySet()) {
			final String productId = e.getValue().productId;
			if(FrameworkUtility.empty(productId)) {
				notIdList.add(e.getValue().clone());
			} else {
				idlist.add(productId);
			}
		}
		
		/// 有効なアイテムがない場合
		if(idlist.size() == 0) {
			// Every item lacks a productId, so they are all reported, the service is not queried
			// and an empty map is returned.
			callback.onProductRequestNotId(notIdList);
			callback.onProductRequestInfo(newList);
			return;
		}
		
		// アイテムが無効な場合があるので無効アイテムを通知
		if(notIdList.size() > 0) {
			callback.onProductRequestNotId(notIdList);
		}
		
		this.execServiceFunciton(new IRunnableBillingService() {
			@Override
			public void run(final IInAppBillingService service) throws FWBillingServiceException {
				Bundle queryProducts = new Bundle();
				queryProducts.putStringArrayList(GooglePlayConnection.REQUEST_KEY_ITEM_LIST, idlist);

				try {
					Bundle skuDetails = service.getSkuDetails(GooglePlayConnection.API_VERSION, parent.getPackageName(), TYPE_INAPP, queryProducts);
					// A nonzero RESPONSE_CODE throws code 103 here and a RemoteException becomes
					// code 102 below; both reach onProductRequestException through
					// onFrameworkException.
					validateBillingBundle(skuDetails);
					
					// バンドルに格納された文字列を回収
					ArrayList<String> skuDetailData = skuDetails.getStringArrayList(GooglePlayConnection.RESPONSE_KEY_DETAIL_LIST);
					
					// 製品アイテム情報をリストに格納
					HashMap<String, JSONObject> map_productinfo = new HashMap<String, JSONObject>();
					// Details are indexed by their productId. A string that fails to parse is
					// logged and dropped, so its item later lands in invalidList.
					for(String data : skuDetailData) {
						try {
							JSONObject obj = new JSONObject(data);
							map_productinfo.put(obj.optString("productId"), obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					ArrayList<FWProductInfo> invalidList = new ArrayList<FWProductInfo>();
					
					// Walks the original input rather than idlist, so entries without a productId
					// are cloned into newList unchanged. Example: inputs a(p1), b(p2) and c(no
					// id), with details returned only for p1, give newList {a with price, title
					// and description set, b unchanged, c unchanged} and invalidList [b].
					for(Map.Entry<String, FWProductInfo> e : item_list.entrySet()) {
						FWProductInfo productInfo = e.getValue().clone();
						newList.put(e.getKey(), productInfo);

						if(FrameworkUtility.empty(productInfo.productId)) {
							continue;
						}

						JSONObject item = map_productinfo.get(productInfo.productId);
						if(item == null) {
							invalidList.add(productInfo);
						} else {
							productInfo.price = item.optString("price");
							productInfo.title = item.optString("title");
							productInfo.description = item.optString("description");
						}
					}

					if(invalidList.size() > 0) {
						callback.onProductRequestInvalid(invalidList);
					}

					callback.onProductRequestInfo(newList);
				} catch (RemoteException e1) {
					e1.printStackTrace();
					throw new FWBillingServiceException(102, Error.ERROR_MSG.get(102), e1);
				}
			}
			
			@Override
			public void onFrameworkException(MobaFrameworkException ex) {
				callback.onProductRequestException(ex);
			}
		});
	}
	

	/**
	 * item must be non-null, because its productId is read before any check. A null callback is
	 * replaced by a no-op.
	 */
	public void startBillingByProduct(
			final StartBillingActivity activity,
			final FWProductInfo item,
			final ICallbackStartBilling callback
	) {
		DLog.debug("start BillingByProduct: " + item.productId);
		DLog.printStackTrace();
		
		final ICallbackStartBilling f_callback2 = callback == null ? new CallbackStartBillingNull() : callback;
		this.execServiceFunciton(new IRunnableBillingService() {
			@Override
			public void run(final IInAppBillingService service) throws MobaFrameworkException {
				DLog.debug("intent BUY_INTENT to service");
				DLog.debug("activity: " + activity);
				DLog.debug("  isPaused: " + activity.paused());
				DLog.debug("  isDestroyed: " + activity.destroyed());

				// A destroyed activity ends the work with no callback at all.
				if(activity.destroyed()){
					DLog.debug("activity is destroyed");
					return;
				}
				// A digest of the current time in milliseconds is sent as the developer payload of
				// the buy request.
				String nonce = FrameworkUtility.digestMD5String(System.currentTimeMillis());
				try {
					// 既に購入済みかを確認する
					Bundle buyIntent = service.getBuyIntent(
							GooglePlayConnection.API_VERSION, 
							parent.getPackageName(), 
							item.productId, 
							GooglePlayConnection.TYPE_INAPP, 
							nonce
					);

					// 既に購入済みの場合はアクションの実行をしない
					if(buyIntent.getInt(GooglePlayConnection.RESPONSE_KEY_RESULT_CODE) == 7) {
						f_callback2.onItemAlreadyOwnerd(item);
						return;
					}

					// Code 7 must be checked before this call, because validateBillingBundle would
					// turn it, like any nonzero code, into a 103 exception instead of
					// onItemAlreadyOwnerd.
					validateBillingBundle(buyIntent);
					PendingIntent pIntent = buyIntent.getParcelable("BUY_INTENT");

					// Request code 1000 must match the check in onActivityResultByBilling.
					// onSuccess only means the purchase screen was launched; the outcome arrives
					// later through that method.
					activity.startIntentSenderForResult(pIntent.getIntentSender(), 1000, new Intent(), 0, 0, 0);
					f_callback2.onSuccess(item);
				} catch (RemoteException e1) {
					e1.printStackTrace();
					throw new FWBillingServiceException(102, e1);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					throw new FWBillingServiceException(104, e);
				}
			}
			
			@Override
			public void onFrameworkException(MobaFrameworkException ex) {
				f_callback2.onException(item, ex);
			}
		});
	}

	/**
	 * Handles the result of the purchase screen. Returns false when a hook declines or the server
	 * post fails. Returns true for other request codes, on cancel, and once the purchase is
	 * recorded or handed to consumption. The server post runs on the calling thread, and
	 * consumption may complete after this returns.
	 */
	public boolean onActivityResultByBilling(
			int requestCode,
			int resultCode,
			Intent data,
			final ICallbackPaymentProduct callback1, 
			final ICallbackConsumePurchase callback2
	) throws MobaFrameworkException {
		// Other request codes are left to other handlers.
		if(requestCode != 1000) {
			return true;
		}
		
		DLog.debug("result code: " + resultCode + " request code: " + requestCode);
		
		final ICallbackPaymentProduct f_callback = (callback1 == null ? new CallbackPaymentProductNull() : callback1);
		final ICallbackConsumePurchase f_consumeCallback = (callback2 == null ? new CallbackConsumePurchaseNull() : callback2);
		
		// 購入に失敗・キャンセル
		if(resultCode == 0) {
			// A resultCode of 0 is Activity.RESULT_CANCELED; any other code, not only RESULT_OK,
			// continues to read the purchase data.
			f_callback.onPaymentTransactionCancel();
			return true;
		}
		
		// Missing data with a non-cancel result throws code 105 rather than calling a callback.
		if(data == null) {
			throw new FWBillingServiceException(105, String.format(Error.ERROR_MSG.get(105), "data intent null"));
		}
		
		final String inappPurchaseData = data.getStringExtra(RESPONCE_KEY_INAPP_PURCHASE_DATA);
		final String inappDataSignature = data.getStringExtra(RESPONSE_KEY_INAPP_DATA_SIGNATURE);
		
		final FWPurchaseData returnData = new FWPurchaseData(inappPurchaseData);
		
		// A false from the prepare hook stops before anything is sent. The purchase stays
		// unconsumed in the store, where restorePayments can find it later.
		if(!f_callback.onPaymentTransactionPurchasedPrepareRequest(returnData)) {
			DLog.debug("onActivityResult onPaymentTransactionPurchasedPrepareRequest failed");
			return false;
		}
		
		// Requestのparameterを作成
		Map<String, Object> requestParameter = new HashMap<String, Object>();
		// The server receives the text from getPurchaseJsonText and the store's signature under
		// the names signatedData and signature.
		requestParameter.put("signatedData", returnData.getPurchaseJsonText());
		requestParameter.put("signature", inappDataSignature);
		
		FWHttpResponse officialResponse = new FWHttpResponse();
		byte[] byteResponse = parent.getFrameworkConnection().requestPost("payment", "paymentgoogle", requestParameter, officialResponse);
		
		final MobaFrameworkData retData = new MobaFrameworkData(byteResponse);

		if(!retData.isEnable) {
			// error
			DLog.debug("onActivityResult request post failed");
			f_callback.onPaymentTransactionPurchasedRequestFailed(returnData, retData, officialResponse);
			return false;
		}
		
		// サーバへのpostに成功した場合はtrue以外が返却される場合、すでに訂正印済みにするかコンシュームをするなど、処理を考えなければ成らない
		if(!f_callback.onPaymentTransactionPurchasedPostRequest(returnData, retData, officialResponse)) {
			DLog.debug("onActivityResult onPaymentTransactionPurchasedPostRequest failed");
			return false;
		}

		// コンシュームしない
		if(!FrameworkUtility.empty(retData.returnSysDataJson.optString("nonconsumable")) && !retData.returnSysDataJson.optString("nonconsumable").equals("0")) {
			// Any nonconsumable value other than empty or "0" skips consumption: the purchase is
			// reported finished at once and its token recorded, so restore ignores it. Example:
			// "1" records the token, while "0" or a missing key leads to consumePurchase.
			f_callback.onPaymentTransactionPurchasedFinished(returnData, retData);
			// コンシュームしないから手動で完了済みリストに入れる
			addFinishPurchaseList(returnData.purchaseToken());
			
			return true;
		}

		// コンシュームする
		this.consumePurchase(returnData.purchaseToken(), new ICallbackConsumePurchase() {
			// Finished is reported only after a successful consume. A failed or throwing consume
			// reaches only the consume callback, and the purchase remains in the store for a later
			// restore.
			@Override
			public void onConsumeSuccess() {
				f_consumeCallback.onConsumeSuccess();
				
				f_callback.onPaymentTransactionPurchasedFinished(
						returnData, 
						retData
				);
			}

			@Override
			public void onConsumeFailed(int nResultConsume) {
				f_consumeCallback.onConsumeFailed(nResultConsume);
			}

			@Override
			public void onConsumeException(MobaFrameworkException ex) {
				f_consumeCallback.onConsumeException(ex);
			}
		});
		
		// Returned once consumption is requested, possibly before its result is known.
		return true;
	}
	
	/**
	 * Counts owned purchases whose tokens are not recorded as finished and passes the count to
	 * onRestoreNum. Example: three owned purchases, one of them recorded by addFinishPurchaseList,
	 * give 2. A null callback returns without querying the service.
	 */
	public void restoreItemNum(
			final ICallbackRestorePaymentNum callback
	) throws FWBillingServiceException{
		if(callback == null) {
			return;
		}
		
		DLog.debug("call restoreItemNum");
		this.getPurchaseList(new ICallbackGetPurchases() {
			@Override
			public void onSuccess(Map<String, ArrayList<String>> list) {
				ArrayList<String> nonprocessList = list.get(GooglePlayConnection.RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
				int nADD = 0;
				FWPurchaseData pdata;
				// Only the data list was requested, so it is the only key in the map.
				for(int i = 0; i < nonprocessList.size(); i++) {
					String _data = nonprocessList.get(i);
					pdata = new FWPurchaseData(_data);
					
					if(!isFinishedPurchaseProduct(pdata.purchaseToken())) {
						++nADD;
					}
				}
				
				callback.onRestoreNum(nADD);
			}
			@Override
			public void onException(MobaFrameworkException ex) {
				ex.printStackTrace();
				callback.onException(ex);
			}
		}, GooglePlayConnection.RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
	}
	
	/**
	 * Restores only purchases whose productId equals product_info.productId.
	 */
	public void restoreProduct(final FWProductInfo product_info, final ICallbackRestore restoreCallback, final ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException{
		this.restorePayments(restoreCallback, product_info.productId, consumeCallback);
	}
	
	/**
	 * Passes "" as the product id so the per-product filter is skipped when FrameworkUtility.empty
	 * reports it empty, and every owned purchase is considered.
	 */
	public void restorePayments(final ICallbackRestore callback, final ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException{
		this.restorePayments(callback, "", consumeCallback);
	}
	
	/**
	 * Fetches owned purchases with their signatures, then handles them one by one on a new thread,
	 * so the server posts do not run on the thread that delivered the list. Each purchase goes
	 * through the same prepare, post and consume-or-record steps as onActivityResultByBilling. The
	 * first declined hook, failed post or post exception ends the loop without onRestoreFinished,
	 * leaving the remaining purchases for another restore.
	 */
	private void restorePayments(final ICallbackRestore callback, final String product_id, final ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException{
		final ICallbackRestore f_callback = callback == null ? new CallbackRestoreNull() : callback;
		final ICallbackConsumePurchase f_consumeCallback = (consumeCallback == null ? new CallbackConsumePurchaseNull() : consumeCallback);
		
		// ユーザーの購入済み一覧を取得
		this.getPurchaseList(new ICallbackGetPurchases() {
			@Override
			public void onSuccess(final Map<String, ArrayList<String>> list) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						MobaFrameworkData retData;
						ArrayList<String> nonprocessList = list.get(GooglePlayConnection.RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> data_signature_list = list.get(GooglePlayConnection.RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST);
						
						// Data and signatures are matched by index; getPurchaseList appends both
						// from the same pages in the same order.
						for(int i = 0; i < nonprocessList.size(); i++) {
							String _data = nonprocessList.get(i);
							String _signature = data_signature_list.get(i);
							
							FWPurchaseData pdata = new FWPurchaseData(_data);
							pdata.debugInfo();
							
							// 特定の製品のリストアのみの場合
							if(!FrameworkUtility.empty(product_id)) {
								if(!product_id.equals(pdata.productId())) {
									continue;
								}
							}

							// 既に完了済みの処理の場合はサーバへの要求を行わない
							if(isFinishedPurchaseProduct(pdata.purchaseToken())) {
								DLog.debug("product_id " + pdata.productId() + " already purchased");
								continue;
							}
							
							// A false here stops the whole restore, not just this purchase.
							if(!f_callback.onRestorePrepareRequest(pdata)) {
								DLog.debug("restore onRestorePrepareRequest failed");
								return;
							}
							
							// Requestのparameterを作成
							Map<String, Object> requestParameter = new HashMap<String, Object>();
							requestParameter.put("signatedData", pdata.getPurchaseJsonText());
							requestParameter.put("signature", _signature);
							
							FWHttpResponse officialResponse = new FWHttpResponse();
							byte[] response;
							try {
								// A post exception goes to onException, and a response that is not
								// enabled goes to onRestoreFailed; either one ends the loop.
								response = parent.getFrameworkConnection().requestPost("payment", "paymentgoogle", requestParameter, officialResponse);
							} catch (MobaFrameworkException e) {
								e.printStackTrace();
								f_callback.onException(e);
								return;
							}
							
							retData = new MobaFrameworkData(response);
							
							// サーバーとの通信が失敗
							if(!retData.isEnable) {
								DLog.debug("restore request post failed");
								if(f_callback != null) {
									f_callback.onRestoreFailed(pdata, retData, officialResponse);
								}
								return;
							}
							
							// サーバへのpostに成功した場合はtrue以外が返却される場合、すでに訂正印済みにするかコンシュームをするなど、処理を考えなければ成らない
							if(!f_callback.onRestorePostRequest(pdata, retData, officialResponse)) {
								DLog.debug("restore onRestorePostRequest failed");
								return;
							}
							
							// nonconsumable が未指定または0ならコンシュームする
							if(FrameworkUtility.empty(retData.returnSysDataJson.optString("nonconsumable")) || retData.returnSysDataJson.optString("nonconsumable").equals("0")) {
								// consumePurchase goes through execServiceFunciton. When the
								// service is bound it runs on this thread before the next
								// purchase; otherwise the loop moves on without waiting for its
								// result.
								consumePurchase(pdata.purchaseToken(), f_consumeCallback);
							} else {
								// コンシュームしないから手動で完了済みリストに入れる
								addFinishPurchaseList(pdata.purchaseToken());
							}
						}
						// Reached when every pending purchase was posted and consumed, recorded as
						// non-consumable or skipped.
						f_callback.onRestoreFinished();
					}
				}).start();
			}
			
			@Override
			public void onException(MobaFrameworkException ex) {
				f_callback.onException(ex);
			}
		}, GooglePlayConnection.RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST, GooglePlayConnection.RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST);
	}

	/**
	 * Consumes the purchase with the given token. Result 0 calls onConsumeSuccess, and any other
	 * code goes to onConsumeFailed. A RemoteException becomes code 102, delivered through
	 * onConsumeException. A consumed purchase drops out of getPurchases, so restore does not see
	 * it again without a local record.
	 */
	public void consumePurchase(final String purchaseToken, final ICallbackConsumePurchase callback) {
		final ICallbackConsumePurchase f_callback = callback == null ? new CallbackConsumePurchaseNull() : callback;
		
		// 製品をコンシュームする
		this.execServiceFunciton(new IRunnableBillingService() {
			@Override
			public void run(IInAppBillingService service) throws MobaFrameworkException {
				try {
					int result = service.consumePurchase(
							GooglePlayConnection.API_VERSION, 
							parent.getPackageName(), 
							purchaseToken
					);
					
					if(result != 0) {
						f_callback.onConsumeFailed(result);
					} else {
						f_callback.onConsumeSuccess();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					throw new FWBillingServiceException(102, e);
				}
			}
			
			@Override
			public void onFrameworkException(MobaFrameworkException ex) {
				f_callback.onConsumeException(ex);
			}
		});
	}
	
	/**
	 * 購入処理資格確認を行う
	 */
	private static void validateBillingBundle(Bundle b) throws FWBillingServiceException {
		// Bundle.getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE passes. Any
		// nonzero code is thrown as 103 with the store's code in the message and the exception.
		int resultCode = b.getInt(GooglePlayConnection.RESPONSE_KEY_RESULT_CODE);
		if(resultCode != 0) {
			throw new FWBillingServiceException(103, String.format(Error.ERROR_MSG.get(103), resultCode), resultCode);
		}
	}
	
	/**
	 * Gathers, across all pages of getPurchases, the string lists named in keylist, and passes
	 * them to onSuccess under the same names; unnamed keys are dropped. A store error (103) or
	 * RemoteException (102) stops paging and goes to onException instead.
	 */
	private void getPurchaseList(final ICallbackGetPurchases callback, final String... keylist) throws FWBillingServiceException {
		final ICallbackGetPurchases f_callback = callback == null ? new CallbackGetPurchasesNull() : callback;
		
		// get product list
		this.execServiceFunciton(new IRunnableBillingService() {
			@Override
			public void run(final IInAppBillingService service) throws MobaFrameworkException {
				HashMap<String, ArrayList<String>> retval = new HashMap<String, ArrayList<String>>();
				// A null token asks for the first page; each response's continuation token fetches
				// the next page, until the token comes back empty.
				String continuationToken = null;
				do {
					// すべてのアイテムリストをトークンを利用して取得する
					try {
						// アイテムの所持状態を取得する
			            Bundle ownedItems = service.getPurchases(GooglePlayConnection.API_VERSION, parent.getPackageName(), GooglePlayConnection.TYPE_INAPP, continuationToken);

			            validateBillingBundle(ownedItems);

			            Iterator<String> it = ownedItems.keySet().iterator();
			            while(it.hasNext()) {
			            	DLog.debug("bundle key: " + it.next());
			            }

			            // Each page's list is appended after the earlier pages', so lists for
			            // different keys stay index-aligned.
			            for(String key : keylist) {
			            	ArrayList<String> ownedSkus = ownedItems.getStringArrayList(key);
			            	if(retval.get(key) == null) {
			            		retval.put(key, new ArrayList<String>());
			            	}
			            	DLog.debug("key: " + key + " list: " + ownedSkus + " / retrn:" + retval.get(key));
			            	retval.get(key).addAll(ownedSkus);
			            }
			            continuationToken = ownedItems.getString(GooglePlayConnection.RESPONSE_KEY_INAPP_CONTINUATION_TOKEN);
			        } catch (RemoteException e) {
			        	e.printStackTrace();
			        	throw new FWBillingServiceException(102, Error.ERROR_MSG.get(102), e);
					}
		        } while (!FrameworkUtility.empty(continuationToken));
				
				f_callback.onSuccess(retval);
			}
			
			@Override
			public void onFrameworkException(MobaFrameworkException ex) {
				ex.printStackTrace();
				f_callback.onException(ex);
			}
		});
	}
	
	/**
	 * Records a token as finished under its digestMD5String_old key in the finish_purchaselist
	 * preferences. commit writes synchronously, so the record exists before the caller moves on.
	 * isFinishedPurchaseProduct must derive the key the same way, or lookups miss.
	 */
	private void addFinishPurchaseList(String purchase_token) {
		String key = FrameworkUtility.digestMD5String_old(purchase_token);
		SharedPreferences accountPref = parent.getContext().getSharedPreferences("finish_purchaselist", Context.MODE_PRIVATE);
		SharedPreferences.Editor editer = accountPref.edit();
		editer.putString(key, "1");
		editer.commit();
	}
	
	/**
	 * Any non-empty stored value counts as finished; a token never recorded yields the default and
	 * counts as not finished.
	 */
	private boolean isFinishedPurchaseProduct(String purchase_token) {
		String key = FrameworkUtility.digestMD5String_old(purchase_token);
		SharedPreferences accountPref = parent.getContext().getSharedPreferences("finish_purchaselist", Context.MODE_PRIVATE);
		
		String result = accountPref.getString(key, "");
		return !FrameworkUtility.empty(result);
	}
	
	// null objects
	static class CallbackConnectionNull implements ICallbackConnection {
		/**
		 * No-op callbacks substituted where a caller passes null.
		 */
		@Override public void onServiceConnected() {}
		@Override public void onServiceDisconnected() {}
	}

	static class CallbackStartBillingNull implements ICallbackStartBilling {

		@Override
		public void onItemAlreadyOwnerd(FWProductInfo product_info) {
		}

		@Override
		public void onSuccess(FWProductInfo product_info) {
		}

		@Override
		public void onException(FWProductInfo product_info, MobaFrameworkException ex) {
		}
		
	}

	/**
	 * The boolean hooks return true, so a purchase proceeds to posting and consumption as though
	 * every step were approved.
	 */
	static class CallbackPaymentProductNull implements ICallbackPaymentProduct {
		@Override public void onPaymentTransactionPurchasedFinished(FWPurchaseData data, MobaFrameworkData responseData) {}
		@Override public void onPaymentTransactionCancel() {}
		@Override public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData data) {
			return true;
		}
		@Override public boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData data, MobaFrameworkData responseData, FWHttpResponse officialResponse) {
			return true;
		}
		@Override public void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData data, MobaFrameworkData responseData, FWHttpResponse officialResponse) {}
	}
	
	static class CallbackConsumePurchaseNull implements ICallbackConsumePurchase {
		@Override public void onConsumeSuccess() {}
		@Override public void onConsumeFailed(int nResultConsume) {}
		@Override public void onConsumeException(MobaFrameworkException ex) {}
	}

	static class CallbackGetPurchasesNull implements ICallbackGetPurchases {

		@Override
		public void onSuccess(Map<String, ArrayList<String>> list) {
			
		}

		@Override
		public void onException(MobaFrameworkException ex) {
			
		}
		
	}
	
	/**
	 * Returns true from every hook, so a restore without a callback runs every pending purchase
	 * through.
	 */
	static class CallbackRestoreNull implements ICallbackRestore {

		@Override
		public boolean onRestorePrepareRequest(FWPurchaseData data) {
			return true;
		}

		@Override
		public boolean onRestorePostRequest(FWPurchaseData data, MobaFrameworkData responseData, FWHttpResponse officialResponse) {
			return true;
		}

		@Override
		public boolean onRestoreFailed(FWPurchaseData data, MobaFrameworkData responseData, FWHttpResponse officialResponse) {
			return true;
		}

		@Override
		public void onException(MobaFrameworkException ex) {
			
		}

		@Override
		public void onRestoreFinished() {
			
		}
		
	}
}
