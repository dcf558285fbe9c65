/*
 * Runs an in-app purchase and a recovery ("restore") of purchases not yet delivered, through the
 * framework library in mLib, and turns each outcome into a tagged alert dialog or a
 * PaymentCallback call. toPaymentIntent starts a purchase and raises the mIsPayment guard. The
 * activity result is handed to fromPaymentIntent, which runs the framework's result handling on a
 * background thread and picks one outcome on the UI thread. restoreCheck asks how many purchases
 * are pending, and restore redelivers them. onPositiveButton maps a dialog's tag to its follow-up:
 * restore, finishing the activity, or nothing. Purchase and restore runs call
 * mBillingCallback.onBillingStart and onBillingFinish around their work.
 */
package jp.co.evrevan.utility.ore_library;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.utility.dialog.SimpleAlertDialog;
import jp.co.evrevan.utility.dialog.SimpleProgressDialog;
import jp.co.evrevan.utility.log.DLog;
import jp.co.evrevan.utility.ore_library.google.Ad;

public class Billing
{

	/**
	 * Each group of four constants is one dialog's tag, title, message and button label; the tag
	 * is what onPositiveButton compares to choose the button's action.
	 */
	protected final String TAG_FOR_PERMISSION							= "Billing.tagForPermission";
	protected final String TITLE_FOR_PERMISSION							= "エラー";
	protected final String MESSAGE_FOR_PERMISSION						= "購入が許可されていない端末です。";
	protected final String OK_BUTTON_FOR_PERMISSION						= "OK";

	protected final String TAG_FOR_ALREADY_BOUGHT						= "Billing.tagForAlreadyBought";
	protected final String TITLE_FOR_ALREADY_BOUGHT						= "エラー";
	protected final String MESSAGE_FOR_ALREADY_BOUGHT					= "前回購入したコインがまだゲームに反映されていません。通信を確認の上、反映を行なって下さい。";
	protected final String OK_BUTTON_FOR_ALREADY_BOUGHT					= "反映する";

	protected final String TAG_FOR_PAYMENT_EXCEPTION					= "Billing.tagForPaymentException";
	protected final String TITLE_FOR_PAYMENT_EXCEPTION					= "エラー";
	protected final String MESSAGE_FOR_PAYMENT_EXCEPTION				= "不明なエラーが発生しました。通信を確認の上、アプリの再起動をお試しください。";
	protected final String OK_BUTTON_FOR_PAYMENT_EXCEPTION				= "アプリを終了する";

	protected final String TAG_FOR_PAYMENT_ERROR						= "Billing.tagForPaymentError";
	protected final String TITLE_FOR_PAYMENT_ERROR						= "エラー";
	protected final String MESSAGE_FOR_PAYMENT_ERROR					= "購入したコインが正しくゲームに反映されませんでした。通信を確認の上、反映を行なって下さい。";
	protected final String OK_BUTTON_FOR_PAYMENT_ERROR					= "反映する";

	protected final String TAG_FOR_PAYMENT_UNKNOWN						= "Billing.tagForPaymentUnknown";
	protected final String TITLE_FOR_PAYMENT_UNKNOWN					= "不明なエラー";
	protected final String MESSAGE_FOR_PAYMENT_UNKNOWN					= "エラーが発生しました。アプリの再起動をお試しください。お支払いが既に完了していた場合には、再起動後にメッセージが表示されます。";
	protected final String OK_BUTTON_FOR_PAYMENT_UNKNOWN				= "アプリを終了する";

	protected final String TAG_FOR_RESTORE_CHECK						= "Billing.tagForRestoreCheck";
	protected final String TITLE_FOR_RESTORE_CHECK						= "購入済みのコイン";
	protected final String MESSAGE_FOR_RESTORE_CHECK					= "通信エラーでゲームに反映されていない購入済みコインがあります。通信を確認の上、反映を行なって下さい。";
	protected final String OK_BUTTON_FOR_RESTORE_CHECK					= "反映する";

	protected final String TAG_FOR_RESTORE_SUCCESS						= "Billing.tagForRestoreSuccess";
	protected final String TITLE_FOR_RESTORE_SUCCESS					= "反映の完了";
	protected final String MESSAGE_FOR_RESTORE_SUCCESS					= "前回購入したコインの、ゲームへの反映が正常に完了しました。引き続きアプリをお楽しみ下さい。";
	protected final String OK_BUTTON_FOR_RESTORE_SUCCESS				= "OK";

	protected final String TAG_FOR_RESTORE_FAILED						= "Billing.tagForRestoreFailed";
	protected final String TITLE_FOR_RESTORE_FAILED						= "エラー";
	protected final String MESSAGE_FOR_RESTORE_FAILED					= "購入したコインの、ゲームへの反映に失敗しました。再度通信を確認の上、反映を行なって下さい。";
	protected final String OK_BUTTON_FOR_RESTORE_FAILED					= "反映する";

	protected final String TAG_FOR_RESTORE_UNKNOWN						= "Billing.tagForRestoreUnknown";
	protected final String TITLE_FOR_RESTORE_UNKNOWN					= "不明なエラー";
	protected final String MESSAGE_FOR_RESTORE_UNKNOWN					= "エラーが発生しました。通信を確認の上、アプリの再起動をお試しください。";
	protected final String OK_BUTTON_FOR_RESTORE_UNKNOWN				= "アプリを終了する";

	/**
	 * The same tag is passed to both show and hide of the progress dialog in restore, so the two
	 * calls must keep using this one string.
	 */
	protected final String TAG_FOR_RESTORE_PROGRESS_DIALOG				= "Billing.tagForRestoreProgressDialog";

	protected MobaFrameworkLib				mLib							= null;
	protected StartBillingActivity			mFragmentActivity				= null;
	protected BillingCallback				mBillingCallback				= null;
	/**
	 * Set true when a purchase starts. It is cleared by the start-billing error callbacks, by the
	 * permission check, or in fromPaymentIntent, and while it is true toPaymentIntent returns at
	 * once.
	 */
	protected boolean						mIsPayment						= false;
	/**
	 * Product of the latest purchase attempt; restore targets only this product when it is set,
	 * then nulls it so the next restore covers all payments.
	 */
	protected FWProductInfo					lastFWProductInfo				= null;


	/**
	 * Notified when a purchase or restore begins and ends; each start on the paths below is
	 * matched by a finish.
	 */
	public interface BillingCallback
	{
		public void onBillingStart();
		public void onBillingFinish();
	}

	/**
	 * Receives the result of fromPaymentIntent when that result is a cancel with data or a
	 * success, rather than an error dialog.
	 */
	public interface PaymentCallback
	{
		public void onSuccess(FWPurchaseData purchaseData);
		public void onCancel();
	}

	/**
	 * All three arguments are used later without null checks, so they must be non-null.
	 */
	public Billing(StartBillingActivity activity, MobaFrameworkLib lib, BillingCallback callback)
	{
		super();
		mFragmentActivity	= activity;
		mLib				= lib;
		mBillingCallback	= callback;
	}

	public void toPaymentIntent(String productId)
	{
		DLog.d("productID is "+productId);

		// A second tap while a purchase is in flight is ignored, without calling onBillingStart.
		if (mIsPayment)
		{
			return;
		}

		mIsPayment = true;

		// Start is signalled before the permission check, so the early return below must also call
		// onBillingFinish to keep the pair balanced.
		mBillingCallback.onBillingStart();

		if(!mLib.canBillingGooglePlay())
		{
			DLog.d("not allowed billing.");
			SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_PERMISSION, TITLE_FOR_PERMISSION, MESSAGE_FOR_PERMISSION, OK_BUTTON_FOR_PERMISSION, null);
			mIsPayment = false;

			mBillingCallback.onBillingFinish();

			return;
		}

		// Only productId is filled in; the same object is kept for a later targeted restore.
		FWProductInfo info = new FWProductInfo();
		info.productId = productId;
		lastFWProductInfo = info;

		mLib.startBillingByProduct(mFragmentActivity, info, new ICallbackStartBilling()
		{

			// mIsPayment stays true here; it is cleared only once fromPaymentIntent finishes.
			@Override
			public void onSuccess(FWProductInfo product)
			{
				DLog.d("onSuccess(). product "+product.name);
				// onActivityResultで処理
			}

			@Override
			public void onItemAlreadyOwnerd(FWProductInfo product)
			{
				DLog.d("product "+product.name);
				// This dialog's button leads to restore() through onPositiveButton, so the owned
				// purchase can be delivered.
				SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_ALREADY_BOUGHT, TITLE_FOR_ALREADY_BOUGHT, MESSAGE_FOR_ALREADY_BOUGHT, OK_BUTTON_FOR_ALREADY_BOUGHT, null);

				mIsPayment = false;

				mBillingCallback.onBillingFinish();
			}

			@Override
			public void onException(FWProductInfo product, MobaFrameworkException e)
			{
				DLog.d("Error. product "+product.name+", message "+e.getMessage());
				// This dialog's button finishes the activity, via onPositiveButton.
				SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_PAYMENT_EXCEPTION, TITLE_FOR_PAYMENT_EXCEPTION, MESSAGE_FOR_PAYMENT_EXCEPTION, OK_BUTTON_FOR_PAYMENT_EXCEPTION, null);

				mIsPayment = false;

				mBillingCallback.onBillingFinish();
			}
		});
	}

	/**
	 * The callbacks only record flags and purchase data during doInBackground. onPostExecute then
	 * checks them in a fixed order: cancel first, then error, then unknown, then success. So a
	 * cancel hides any error that was also flagged.
	 */
	public void fromPaymentIntent(final int requestCode, final int resultCode, final Intent data, final PaymentCallback callback)
	{
		new AsyncTask<Void, Void, Void>()
		{
			// Written from the framework callbacks during doInBackground and read only in
			// onPostExecute.
			boolean			mIsError		= false;
			boolean			mIsCancel		= false;
			boolean			mIsUnknown		= false;
			FWPurchaseData	mPurchaseData	= null;

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					mLib.onActivityResultByBilling(requestCode, resultCode, data, new ICallbackPaymentProduct()
					{
						@Override
						public void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData purchaseData, MobaFrameworkData frameworkData, FWHttpResponse response)
						{
							DLog.d();
							mIsError = true;
						}

						@Override
						public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData purchaseData)
						{
							DLog.d();
							return true;
						}

						@Override
						public boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData data, MobaFrameworkData frameworkData, FWHttpResponse response)
						{
							DLog.d();
							return true;
						}

						@Override
						public void onPaymentTransactionPurchasedFinished(FWPurchaseData purchaseData, MobaFrameworkData frameworkData)
						{
							DLog.d();
							// This purchase data is what the success branch passes to
							// callback.onSuccess.
							mPurchaseData = purchaseData;
						}

						@Override
						public void onPaymentTransactionCancel()
						{
							DLog.d();
							mIsCancel = true;
						}
					},
					new ICallbackConsumePurchase()
					{
						@Override
						public void onConsumeSuccess()
						{
							DLog.d();
						}

						@Override
						public void onConsumeFailed(int code)
						{
							DLog.d("Error. code: "+code);
							// A failed consume counts as an error, giving the dialog whose button
							// restores.
							mIsError = true;
						}

						@Override
						public void onConsumeException(MobaFrameworkException e)
						{
							DLog.d("Error. error message is "+e.getMessage());
							// A consume exception counts as unknown, not error, giving the dialog
							// whose button finishes the activity.
							mIsUnknown = true;
						}
					});
				}
				catch (MobaFrameworkException e)
				{
					e.printStackTrace();
					DLog.d("Throw exception");
					// An exception thrown by the call itself is treated the same as a consume
					// exception.
					mIsUnknown = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// The guard is cleared before any dialog or callback, so the caller may start a
				// new purchase from within onCancel or onSuccess.
				mIsPayment = false;

				mBillingCallback.onBillingFinish();

				if (mIsCancel)
				{
					// A cancel with no result Intent shows the permission dialog; a cancel with
					// data is passed on to callback.onCancel.
					if (data == null)
					{
						SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_PERMISSION, TITLE_FOR_PERMISSION, MESSAGE_FOR_PERMISSION, OK_BUTTON_FOR_PERMISSION, null);
					}
					else
					{
						callback.onCancel();
					}
				}
				else if (mIsError)
				{
					SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_PAYMENT_ERROR, TITLE_FOR_PAYMENT_ERROR, MESSAGE_FOR_PAYMENT_ERROR, OK_BUTTON_FOR_PAYMENT_ERROR, null);
				}
				else if (mIsUnknown)
				{
					SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_PAYMENT_UNKNOWN, TITLE_FOR_PAYMENT_UNKNOWN, MESSAGE_FOR_PAYMENT_UNKNOWN, OK_BUTTON_FOR_PAYMENT_UNKNOWN, null);
				}
				else
				{

					String item_id = mPurchaseData.productId();
					try
					{
						// The text after the last dot is parsed as an int: for "a.b.120" the value
						// is 120. With no dot, lastIndexOf gives -1 and the whole id is parsed. A
						// parse failure is caught here, so onSuccess below still runs.
						Ad.payment(Integer.parseInt(item_id.substring(item_id.lastIndexOf(".")+1)), item_id, item_id);
					}
					catch(Exception e)
					{

					}

					callback.onSuccess(mPurchaseData);
				}
			}
		}.execute();
	}

	/**
	 * Shows the restore dialog only when the framework reports a non-zero count. Exceptions are
	 * only printed, no dialog is shown, and mBillingCallback is not called.
	 */
	public void restoreCheck()
	{
		DLog.d();
		try
		{
			mLib.restoreItemNum(new ICallbackRestorePaymentNum()
			{

				@Override
				public void onRestoreNum(int num)
				{
					DLog.d("restore num = "+num);

					if (num == 0)
					{
						return;
					}

					SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_RESTORE_CHECK, TITLE_FOR_RESTORE_CHECK, MESSAGE_FOR_RESTORE_CHECK, OK_BUTTON_FOR_RESTORE_CHECK, null);
				}

				@Override
				public void onException(MobaFrameworkException e)
				{
					e.printStackTrace();
				}
			});
		}
		catch (MobaFrameworkException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows a progress dialog and signals start, then blocks a background thread on the latch
	 * until the restore run reports its end.
	 */
	protected void restore()
	{
		DLog.d();

		mBillingCallback.onBillingStart();
		SimpleProgressDialog.show(mFragmentActivity, TAG_FOR_RESTORE_PROGRESS_DIALOG);

		new AsyncTask<Void, Void, Void>()
		{
			private boolean mIsError	= false;
			private boolean mIsUnknown	= false;

			/** Counted down when the run reports its end: finished, failed or an exception. */
			private final CountDownLatch mEnd	= new CountDownLatch(1);

			@Override
			protected Void doInBackground(Void... params)
			{
				// Each of the three ending callbacks sets its flag, where it has one, before
				// counting down. This way the flag is in place when await returns.
				ICallbackRestore restoreCallback = new ICallbackRestore()
				{
					@Override
					public boolean onRestorePrepareRequest(FWPurchaseData data)
					{
						DLog.d();
						return true;
					}

					@Override
					public boolean onRestorePostRequest(FWPurchaseData data, MobaFrameworkData frameworkData, FWHttpResponse response)
					{
						DLog.d();
						return true;
					}

					@Override
					public void onRestoreFinished()
					{
						DLog.d();
						mEnd.countDown();
					}

					@Override
					public boolean onRestoreFailed(FWPurchaseData data, MobaFrameworkData frameworkData, FWHttpResponse response)
					{
						// A failed restore request sets error, so the failed dialog appears and
						// its button calls restore again.
						DLog.d();
						mIsError = true;
						mEnd.countDown();
						return true;
					}

					@Override
					public void onException(MobaFrameworkException e)
					{
						DLog.d("Error. error message is "+e.getMessage());
						mIsUnknown = true;
						mEnd.countDown();
					}					
				};

				// These only set flags and never count down the latch; the end of the run is taken
				// from the restore callbacks alone.
				ICallbackConsumePurchase consumeCallback = new ICallbackConsumePurchase()
				{
					@Override
					public void onConsumeSuccess()
					{
						DLog.d();
					}

					@Override
					public void onConsumeFailed(int code)
					{
						DLog.d("Error. code: "+code);
						mIsError = true;
					}

					@Override
					public void onConsumeException(MobaFrameworkException e)
					{
						DLog.d("Error. error message is "+e.getMessage());
						mIsUnknown = true;
					}
				};

				try
				{
					// With no remembered product every payment is restored. Otherwise only that
					// product is restored, and it is forgotten at once.
					if (lastFWProductInfo == null)
					{
						mLib.restorePayments(restoreCallback, consumeCallback);
					}
					else
					{
						mLib.restoreProduct(lastFWProductInfo, restoreCallback, consumeCallback);
						lastFWProductInfo = null;
					}
					// The latch count is 1, so the first ending callback releases it. An interrupt
					// while waiting counts as unknown.
					mEnd.await();
				}
				catch (InterruptedException e)
				{
					mIsUnknown = true;
				}
				catch (MobaFrameworkException e)
				{
					e.printStackTrace();
					mIsUnknown = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// The progress dialog is hidden and finish signalled before the result dialog.
				// Error takes priority over unknown, and success is shown only when neither is
				// set.
				SimpleProgressDialog.hide(mFragmentActivity, TAG_FOR_RESTORE_PROGRESS_DIALOG);

				mBillingCallback.onBillingFinish();

				if (mIsError)
				{
					SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_RESTORE_FAILED, TITLE_FOR_RESTORE_FAILED, MESSAGE_FOR_RESTORE_FAILED, OK_BUTTON_FOR_RESTORE_FAILED, null);
				}
				else if (mIsUnknown)
				{
					SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_RESTORE_UNKNOWN, TITLE_FOR_RESTORE_UNKNOWN, MESSAGE_FOR_RESTORE_UNKNOWN, OK_BUTTON_FOR_RESTORE_UNKNOWN, null);
				}
				else
				{
					SimpleAlertDialog.showAlert(mFragmentActivity, TAG_FOR_RESTORE_SUCCESS, TITLE_FOR_RESTORE_SUCCESS, MESSAGE_FOR_RESTORE_SUCCESS, OK_BUTTON_FOR_RESTORE_SUCCESS, null);
				}

			}
		}.execute();
	}

	/**
	 * Called by the host on resume; it does nothing.
	 */
	public void onResumeView()
	{

	}

	/**
	 * Tags for already-bought, payment error, restore check and restore failed call restore().
	 * Tags for payment exception and both unknown errors finish the activity. Permission, restore
	 * success and unmatched tags do nothing. nameTag must be non-null, since equals is called on
	 * it.
	 */
	public void onPositiveButton(String nameTag, Bundle param)
	{
		if (nameTag.equals(TAG_FOR_PERMISSION))
		{
			// 特に何もしない
		}
		else if (nameTag.equals(TAG_FOR_ALREADY_BOUGHT))
		{
			restore();
		}
		else if (nameTag.equals(TAG_FOR_PAYMENT_EXCEPTION))
		{
			mFragmentActivity.finish();
		}
		else if (nameTag.equals(TAG_FOR_PAYMENT_ERROR))
		{
			restore();
		}
		else if (nameTag.equals(TAG_FOR_PAYMENT_UNKNOWN))
		{
			mFragmentActivity.finish();
		}
		else if (nameTag.equals(TAG_FOR_RESTORE_CHECK))
		{
			restore();
		}
		else if (nameTag.equals(TAG_FOR_RESTORE_SUCCESS))
		{
			// 特に何もしない
		}
		else if (nameTag.equals(TAG_FOR_RESTORE_FAILED))
		{
			restore();
		}
		else if (nameTag.equals(TAG_FOR_RESTORE_UNKNOWN))
		{
			mFragmentActivity.finish();
		}
	}

	/**
	 * Negative, neutral and cancel do nothing, so closing a dialog any way but its positive button
	 * starts no follow-up.
	 */
	public void onNegativeButton(String nameTag, Bundle param)
	{

	}

	public void onNeutralButton(String nameTag, Bundle param)
	{

	}

	public void onCancel(String nameTag, Bundle param)
	{

	}

}
