/*
 * Wraps the in-app billing service behind one shared instance that reports results to a single
 * PurchaseListener. initPurchase must run first. Each public request then calls connectService,
 * which binds the billing service, shows an optional blocking spinner and runs the request's
 * callback once the binder arrives. The callback queries products or owned items, consumes a
 * purchase, or opens PurchaseActivity to drive the buy flow. Results and errors reach the listener
 * and an optional alert. Only one binding exists at a time: mIsConnecting stays true until
 * disconnectService, so overlapping requests are rejected as double requests.
 */
package com.renralia.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final boolean mDebugLog				= false;
	private final String mDebugTag				= "Purchase";
	private static final String PURCHASE_MESSAGE_FILE = "purchase_message_aos.json";	// 購入系のメッセージファイル
	private static final String PURCHASE_CONNECTING_MESSAGE_KEY = "CONNECTING";			// 接続中のアラートダイアログ用のメッセージキー
	private static final String PURCHASE_PURCHASED_MESSAGE_KEY = "PURCHASED";			// 購入完了時のアラートダイアログ用のメッセージキー
	private static final String PURCHASE_CONFIRM_BUTTON_KEY = "BUTTON";					// アラートダイアログ用のメッセージキー
	/**
	 * Error codes passed to failedListener. Each code's decimal string is also the key looked up
	 * in the message file for the error alert, so code 3 shows the text stored under "3".
	 */
	public static final int PURCHASE_ERROR_NETWORK				= 0;	//  0:ネットワークエラー
	public static final int PURCHASE_ERROR_UNKNOWN				= 1;	//  1:不明なエラー
	public static final int PURCHASE_ERROR_PAYMENT_CANCELLED	= 3;	//  3:購入キャンセルされた
	public static final int PURCHASE_ERROR_INIT					= 100;	// 100:初期化されていない
	public static final int PURCHASE_ERROR_INPUT				= 101;	// 101:引数が異常
	public static final int PURCHASE_ERROR_DOUBLE_REQUEST		= 102;	// 102:二重でリクエストされた


	/**
	 * Most queries run once for each type and merge the results. The buy intent and consumption
	 * use only the in-app type.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";


	/**
	 * Receives every result. Each notification is skipped while it is null.
	 */
	public PurchaseListener listener;

	private IInAppBillingService mBillingService;
	private ServiceConnection mServiceConnection;
	/**
	 * Activity that made the current request. Alerts for later results are shown on it, and its
	 * application context unbinds the service.
	 */
	private Activity mServiceRequestActivity;
	private Context mContext;
	/**
	 * True from the moment a bind starts until disconnectService. It makes connectService refuse a
	 * second request, and it lets PurchaseActivity confirm that the binding opened by
	 * startPurchase is still live.
	 */
	private boolean mIsConnecting;
	private boolean mIsInit;
	/**
	 * When false, neither the connecting spinner nor any confirm alert is shown.
	 */
	private boolean mShowAlert;

	/**
	 * Request code for the buy intent. catchActivityResult handles only results carrying this
	 * value.
	 */
	private static final int PURCHASE_REQUEST_CODE_PAYMENT = 12345;

	private static Purchase sPurchaseInstance = null;

	public interface PurchaseListener {
		public void getProductsListener(String productsInfo);
		public void checkPurchasedListener(String purchasedProducts);
		public void purchasedListener(String productId, String purchaseData, String dataSignature,boolean isRestore);
		public void failedListener(int errorType);
	}
	private interface ServiceConnectionListener {
		public void stateListener(boolean isConnect);
	}

	private Purchase() {
	}

	/**
	 * Creates the instance lazily on first call, so all callers, PurchaseActivity included, share
	 * one connection state and listener.
	 */
	public static Purchase sharedManager(){
		if (sPurchaseInstance == null) {
			sPurchaseInstance = new Purchase();
		}

		return sPurchaseInstance;
	}
	public void initPurchase(Activity activity, boolean showAlert) {

		if(activity == null) {
			Log.d("PURCHASE_ERROR", "initPurchase:Activity is null");
			return;
		}

		// Only the first successful call takes effect, so a later showAlert value is ignored. A
		// null activity returns before mIsInit is set, so later requests fail with
		// PURCHASE_ERROR_INIT.
		if (mIsInit) {
			//既に初期化済みの場合何もしない
			return;
		}

		// getPurchaseMessage and every service call read the package name and assets from this
		// application context.
		mContext = activity.getApplicationContext();
		mIsInit = true;
		mIsConnecting = false;
		mShowAlert =  showAlert;
	}
	/**
	 * Looks up details for productIds as both in-app items and subscriptions. It reports them as
	 * one JSON object keyed by productId, each value holding price, description and title.
	 */
	public void getProducts(final ArrayList<String> productIds, final Activity activity) {
		logDebug("getProducts");
		if (!mIsInit) {
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}
		connectService(new ServiceConnectionListener() {
			@Override
			public void stateListener(boolean isConnect) {
				// A false state means connectService already reported the failure through
				// returnError, so the callback only stops.
				if (!isConnect) {
					return;
				}

				JSONObject products = new JSONObject();

				try {
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", productIds);
					Bundle response;

					// 最新のプロダクト情報の取得
					response = mBillingService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
					// 3 is the billing API version used for every service call. A nonzero response
					// code aborts the whole lookup as a network error, which also unbinds the
					// service.
					int responseCode = response.getInt("RESPONSE_CODE");
					if(responseCode != 0) {
						returnError(PURCHASE_ERROR_NETWORK, activity);
						return;
					}

					Bundle responseSubs = mBillingService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_SUBS, querySkus);
					responseCode = responseSubs.getInt("RESPONSE_CODE");
					if(responseCode != 0) {
						returnError(PURCHASE_ERROR_NETWORK, activity);
						return;
					}

					ArrayList<String> responseList = response.getStringArrayList("DETAILS_LIST");
					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
						JSONObject value = new JSONObject();
						value.put("price", object.getString("price"));
						value.put("description", object.getString("description"));
						value.put("title", object.getString("title"));
						// For example, querying ["a"] where "a" is an in-app item yields
						// {"a":{"price":...,"description":...,"title":...}}.
						products.put(object.getString("productId"), value);
					}

					ArrayList<String> subsResponseList = responseSubs.getStringArrayList("DETAILS_LIST");
					for (String thisResponse : subsResponseList) {
						JSONObject object = new JSONObject(thisResponse);
						JSONObject value = new JSONObject();
						value.put("price", object.getString("price"));
						value.put("description", object.getString("description"));
						value.put("title", object.getString("title"));
						// Subscriptions are merged after in-app items, and put replaces an
						// existing key, so an id present in both lists keeps the subscription
						// details.
						products.put(object.getString("productId"), value);
					}

				} catch (RemoteException e) {
					returnError(PURCHASE_ERROR_NETWORK, activity);
					return;
				} catch (JSONException e) {
					returnError(PURCHASE_ERROR_NETWORK, activity);
					return;
				}
				// Unbinding before notifying clears mIsConnecting, so the listener can start a new
				// request from inside its callback without it being refused as a double request.
				disconnectService();
				if (listener!=null) {
					listener.getProductsListener(products.toString());
				}
			}
		}, activity);
	}
	/**
	 * Reports, for each entry of productKeys, whether it appears among the owned in-app or
	 * subscription ids, as a JSON object of booleans. For example, keys ["a","b"] with owned
	 * in-app ["b"] give {"a":false,"b":true}.
	 */
	public void checkPurchased(final ArrayList<String> productKeys, final Activity activity) {
		logDebug("checkPurchased");
		if (!mIsInit) {
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}

		connectService(new ServiceConnectionListener() {
			@Override
			public void stateListener(boolean isConnect) {
				if (!isConnect) {
					return;
				}
				JSONObject isPurchased = new JSONObject();
				try {

					Bundle response = mBillingService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					Bundle responseSubs = mBillingService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, null);
					// If either query fails or lacks the item list, no keys are added and the
					// listener still receives "{}" rather than an error.
					if ( response.getInt("RESPONSE_CODE") == 0 && response.containsKey("INAPP_PURCHASE_ITEM_LIST")
							&& responseSubs.getInt("RESPONSE_CODE") == 0 && responseSubs.containsKey("INAPP_PURCHASE_ITEM_LIST")) {

						ArrayList<String> purchasedProductKeys = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> subsPurchasedProductKeys = responseSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");


						for (String productKey : productKeys) {
							boolean purchased = false;
							for (String purchasedProductKey : purchasedProductKeys) {
								if (productKey.equals(purchasedProductKey)) {
									purchased = true;
									break;
								}
							}
							for (String subsPurchasedProductKey : subsPurchasedProductKeys) {
								if (productKey.equals(subsPurchasedProductKey)) {
									purchased = true;
									break;
								}
							}
							isPurchased.put(productKey, purchased);
						}
					}
				} catch (RemoteException e) {
					returnError(PURCHASE_ERROR_NETWORK, activity);
					return;
				} catch (JSONException e) {
					// A JSON failure here can come only from put, and it is reported as bad input.
					returnError(PURCHASE_ERROR_INPUT, activity);
					return;
				}

				disconnectService();
				if (listener!=null) {
					listener.checkPurchasedListener(isPurchased.toString());
				}
			}
		}, activity);
	}
	/**
	 * Reports an already owned product as a restore instead of buying it again. Otherwise it opens
	 * PurchaseActivity with the product id and payload, leaving the binding open for that
	 * activity.
	 */
	public void startPurchase(final String productId, final String developerPayload, final Activity activity) {
		logDebug("startPurchase");
		if (!mIsInit) {
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}

		connectService(new ServiceConnectionListener() {
			@Override
			public void stateListener(boolean isConnect) {
				if(!isConnect) return;

				boolean restored = false;
				try {
					// 購入済みの商品を取得しイベントを終了
					Bundle response;
					int responseCode;

					// The in-app list is checked first. A match hands its data and signature to
					// responsePurchased with isRestore true, which unbinds and notifies.
					response = mBillingService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					responseCode = response.getInt("RESPONSE_CODE");
					if(responseCode == 0 && response.containsKey("INAPP_PURCHASE_ITEM_LIST"))
					{
						ArrayList<String> ids = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> signatureDatas = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> responseSignatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The three lists are read in parallel, so index i of the data and
						// signature lists belongs to ids.get(i).
						for(int i = 0;i < ids.size();i++) {
							if(productId.equals(ids.get(i))) {
								String purchaseData = signatureDatas.get(i);
								String dataSignature = responseSignatures.get(i);
								responsePurchased(purchaseData, dataSignature, true, activity);
								restored = true;
								break;
							}
						}
					}
					if(restored)return;



					// Subscriptions are checked only when no in-app match was found.
					response = mBillingService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, null);
					responseCode = response.getInt("RESPONSE_CODE");
					if(responseCode == 0 && response.containsKey("INAPP_PURCHASE_ITEM_LIST"))
					{
						final ArrayList<String> ids = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						final ArrayList<String> signatureDatas = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> responseSignatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						for(int i = 0;i < ids.size();i++) {
							if(productId.equals(ids.get(i))) {
								String purchaseData = signatureDatas.get(i);
								String dataSignature = responseSignatures.get(i);
								responsePurchased(purchaseData, dataSignature, true, activity);
								restored = true;
								break;
							}
						}
					}
					if(restored) return;

				} catch (RemoteException e) {
					returnError(PURCHASE_ERROR_NETWORK, activity);
					return;
				}

				// No disconnect happens on this path. mIsConnecting and mServiceRequestActivity
				// stay set, so startPurchaseFromPurchaseActivity can use the live binding and
				// report results to the calling activity.
				Intent purchase = new Intent(mContext, PurchaseActivity.class);
				// 未購入の場合購入画面を呼び出す
				purchase.putExtra("productId", productId);
				purchase.putExtra("uniqueId", developerPayload);
				activity.startActivity(purchase);
			}
		}, activity);
	}
	/**
	 * Consumes the owned in-app purchase of productId when isFinished is true. Failures here are
	 * only logged and never reach the listener or an alert.
	 */
	public void finishPurchase(final String productId, final boolean isFinished, final Activity activity) {
		logDebug("finishPurchase");
		if (!mIsInit) {
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}
		// Returning before connectService means no binding or spinner is started.
		if (!isFinished) {
			// finish処理を行わない場合はそのまま処理を終える
			return;
		}
		connectService(new ServiceConnectionListener() {
			@Override
			public void stateListener(boolean isConnect) {
				if (!isConnect) {
					return;
				}

				try {

					Bundle response = mBillingService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int responseCode = response.getInt("RESPONSE_CODE");
					// Stays empty when productId is not among the owned in-app items, so the
					// branch below logs an input error instead of consuming.
					String signatureData = "";
					if(responseCode == 0 && response.containsKey("INAPP_PURCHASE_ITEM_LIST"))
					{
						ArrayList<String> ids = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> signatureDatas = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						for(int i = 0;i < ids.size();i++) {
							if(productId.equals(ids.get(i))) {
								signatureData = signatureDatas.get(i);
								break;
							}
						}
					}

					if (signatureData == null || signatureData.length() == 0){
						Log.d("PURCHASE_ERROR", String.valueOf(PURCHASE_ERROR_INPUT));
					} else {
						// consumePurchase needs the purchaseToken field of the stored purchase
						// data. optString yields an empty token if that field is absent.
						JSONObject object = new JSONObject(signatureData);
						String purchaseToken = object.optString("purchaseToken");
						mBillingService.consumePurchase(3, mContext.getPackageName(), purchaseToken);
					}
				} catch (RemoteException e) {
					Log.d("PURCHASE_ERROR", String.valueOf(PURCHASE_ERROR_NETWORK));
				} catch (JSONException e) {
					Log.d("PURCHASE_ERROR", String.valueOf(PURCHASE_ERROR_NETWORK));
				}
				// Runs after success and after both caught failures, so the binding is released on
				// each of these paths.
				disconnectService();
			}
		}, activity);
	}
	/**
	 * Called by PurchaseActivity while the binding opened by startPurchase is still live. It
	 * requests a buy intent for an in-app item and launches it, so the result returns to that
	 * activity's onActivityResult. Returns true only when the intent was launched.
	 */
	public boolean startPurchaseFromPurchaseActivity(String productId, String developerPayload, PurchaseActivity activity) {
		logDebug("startPurchaseFromPurchaseActivity");
		// ここはすでに接続後の想定なので接続へのコールバックを通る必要はない
		if (!mIsConnecting) {
			Log.d("PURCHASE_ERROR", "startPurchaseFromPurchaseActivity disconnectedService");
			return false;
		}

		try {
			Bundle response = mBillingService.getBuyIntent(3, mContext.getPackageName(), productId, ITEM_TYPE_INAPP, developerPayload);
			int responseCode = response.getInt("RESPONSE_CODE");
			if (responseCode == 0) {
				PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
				// The result comes back to PurchaseActivity carrying
				// PURCHASE_REQUEST_CODE_PAYMENT, which catchActivityResult matches.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE_PAYMENT, new Intent(), 0, 0, 0);
				return true;
			} else {
				// Errors are shown on the activity that called startPurchase, not on
				// PurchaseActivity. The false return makes PurchaseActivity mark itself resulted,
				// so its onDestroy does not report a second error.
				returnError(PURCHASE_ERROR_NETWORK, mServiceRequestActivity);
			}
		} catch (RemoteException e) {
			returnError(PURCHASE_ERROR_NETWORK, mServiceRequestActivity);
		} catch (IntentSender.SendIntentException e) {
			returnError(PURCHASE_ERROR_NETWORK, mServiceRequestActivity);
		}
		// 購入画面の起動に失敗した
		return false;
	}
	/**
	 * Handles a result forwarded by PurchaseActivity. resultCode is not consulted: the outcome
	 * depends only on the returned extras. Returns true for the payment request code whatever the
	 * outcome, so the caller knows to finish.
	 */
	public boolean catchActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("catchActivityResult");
		if (PURCHASE_REQUEST_CODE_PAYMENT == requestCode) {
			// データが帰ってきている場合は完了通知をする
			if (null != data) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// A missing or empty receipt or signature counts as a cancellation (code 3).
				if (purchaseData == null || dataSignature == null || purchaseData.length() == 0 || dataSignature.length() == 0) {
					// レシートが返ってきていないのでキャンセル扱いにする
					returnError(PURCHASE_ERROR_PAYMENT_CANCELLED, mServiceRequestActivity);
				} else {
					responsePurchased(purchaseData, dataSignature, false, mServiceRequestActivity);
				}
			} else {
				// データが帰ってきていない場合は不明なエラーとする
				returnError(PURCHASE_ERROR_UNKNOWN, mServiceRequestActivity);
			}
			return true;
		}
		return false;
	}
	/**
	 * Lets PurchaseActivity report an error, such as a cancellation when it closes without a
	 * result, against the requesting activity.
	 */
	public void catchActivityError(int errorType) {
		logDebug("catchActivityError");
		returnError(errorType, mServiceRequestActivity);
	}
	/**
	 * Binds the billing service and calls stateListener(true) once the binder is available. Every
	 * refusal or disconnect both reports an error and calls stateListener(false), so callbacks
	 * must treat false as already handled.
	 */
	private void connectService(final ServiceConnectionListener listener, final Activity activity) {
		logDebug("connectService");
		if (!mIsInit) {
			listener.stateListener(false);
			returnError(PURCHASE_ERROR_INIT, activity);
			return;
		}

		// A request made while another is bound is refused. PURCHASE_ERROR_DOUBLE_REQUEST skips
		// the unbind in returnError, so the first request keeps its binding.
		if (mIsConnecting) {
			listener.stateListener(false);
			// すでに接続処理中
			returnError(PURCHASE_ERROR_DOUBLE_REQUEST, activity);
			return;
		}

		// Set before binding, so a request made while the bind is still pending is also refused.
		mIsConnecting = true;

		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("onServiceDisconnected");
				// Losing the service mid-request unbinds and reports a network error before
				// telling the callback to stop.
				returnError(PURCHASE_ERROR_NETWORK, activity);
				listener.stateListener(false);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("onServiceConnected");
				// mBillingService is valid only from here until disconnectService clears it.
				mBillingService = IInAppBillingService.Stub.asInterface(service);
				listener.stateListener(true);
			}

		};
		// Stored because disconnectService unbinds through this activity's application context,
		// and later results show alerts on it.
		mServiceRequestActivity = activity;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Binding through the application context matches the unbind in disconnectService. The
		// spinner shown next stays up until that unbind.
		mServiceRequestActivity.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		enableBlockerAlert(getPurchaseMessage(PURCHASE_CONNECTING_MESSAGE_KEY), mServiceRequestActivity);
	}

	/**
	 * Releases the binding and resets the connection state. The null check makes a repeated call
	 * do nothing, which matters because an error path can call it again after a result path
	 * already did.
	 */
	public void disconnectService() {
		logDebug("disconnectService");
		if (mServiceConnection != null) {
			// This must run before mServiceRequestActivity is cleared below, since unbinding uses
			// its context.
			mServiceRequestActivity.getApplicationContext().unbindService(mServiceConnection);
			mServiceConnection = null;
			mBillingService = null;
			mIsConnecting = false;
			disableBlockerAlert();
			mServiceRequestActivity = null;
		}
	}
	/**
	 * Unbinds, takes productId from the purchase JSON and notifies the listener. It then shows the
	 * purchased message, or "FINISH" if the message file has none.
	 */
	private void responsePurchased(String purchaseData, String dataSignature, boolean isRestore, Activity activity) {
		// activity arrives as a parameter, so the alert below still has a target after
		// disconnectService clears mServiceRequestActivity.
		disconnectService();
		try {
			JSONObject object = new JSONObject(purchaseData);
			String productId = object.optString("productId");
			if (listener!=null) {
				listener.purchasedListener(productId, purchaseData, dataSignature, isRestore);
			}

			String message = getPurchaseMessage(PURCHASE_PURCHASED_MESSAGE_KEY);
			if (message.length() <= 0) {
				message = "FINISH";
			}
			showConfirmAlert("", message, activity);
		} catch (JSONException e) {
			// Unparseable purchase data becomes a network error. The disconnect inside returnError
			// then does nothing, because the binding is already gone.
			returnError(PURCHASE_ERROR_NETWORK, activity);
		}
	}
	/**
	 * Reports errorType to the listener and shows the matching message, falling back to "ERROR"
	 * when the file has no entry for that code.
	 */
	private void returnError(int errorType, Activity activity) {
		// A double request must not tear down the binding still used by the request in progress.
		if (errorType != PURCHASE_ERROR_DOUBLE_REQUEST) {
			disconnectService();
		}
		if (listener!=null) {
			listener.failedListener(errorType);
		}
		String message = getPurchaseMessage(String.valueOf(errorType));
		if (message.length() <= 0) {
			message = "ERROR";
		}
		showConfirmAlert("", message, activity);
	}
	private void logDebug(String logstring) {
	}


	// 以降BlockerUI補助
	private ProgressDialog blockerAlert = null;
	/**
	 * Shows a non-cancelable spinner over activity while connecting. Only the latest dialog is
	 * referenced, so disableBlockerAlert closes just that one.
	 */
	private void enableBlockerAlert(String message, Activity activity) {

		if (!mShowAlert) {
			return;
		}

		if(activity == null) {
			Log.d("PURCHASE_ERROR", "enableBlockerAlert:Activity is null");
			return;
		}

		blockerAlert = new ProgressDialog(activity);
		blockerAlert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		blockerAlert.setMessage(message);
		blockerAlert.setCancelable( false);
		blockerAlert.show();
	}
	private void disableBlockerAlert() {
		if (blockerAlert!=null) {
			blockerAlert.cancel();
			blockerAlert = null;
		}
	}
	/**
	 * Shows a single-button alert. The button label comes from the message file under BUTTON,
	 * defaulting to "OK", and the button's null listener just dismisses the dialog.
	 */
	private void showConfirmAlert(String title, String message, Activity activity) {

		if (!mShowAlert) {
			return;
		}

		if(activity == null) {
			Log.d("PURCHASE_ERROR", "showConfirmAlert:Activity is null");
			return;
		}

		String buttonTitle = getPurchaseMessage(PURCHASE_CONFIRM_BUTTON_KEY);
		if (buttonTitle.length() <= 0) {
			buttonTitle = "OK";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(buttonTitle, null);
		builder.setCancelable(false);
		builder.create().show();
	}
	/**
	 * Reads the message file from the app assets on every call and returns the string under key.
	 * It returns an empty string when the file cannot be read or lacks the key, and callers
	 * replace empty results with their own defaults.
	 */
	private String getPurchaseMessage(String key)
	{
		String value = "";
		// Before initPurchase there is no context, so a fixed text is returned instead of reading
		// assets.
		if(mContext == null) return "Initialization error";

		InputStream is = null;
		BufferedReader reader = null;
		try {
			is = mContext.getAssets().open(PURCHASE_MESSAGE_FILE);
			String data = "";
			reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while (( line = reader.readLine()) != null )
			{
				// Lines are joined without separators, then the whole file is parsed as one JSON
				// object.
				data += line;
			}
			JSONObject jsonObj = new JSONObject(data);
			// getString throws for a missing key, and the JSONException branch turns that into an
			// empty result.
			value = jsonObj.getString(key);
		} catch (IOException e) {
			Log.d("PURCHASE_ERROR", "purchase_message_aos.json Read Error");
		} catch (JSONException e) {
			Log.d("PURCHASE_ERROR", "purchase_message_aos.json Format Error KEY:" + key);
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return value;
	}
}
