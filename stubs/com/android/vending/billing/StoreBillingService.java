// Stand-in for the store's billing service (the store can't be had here). Its caller fills the
// product catalogue. It answers unpaid: nothing is owned until a test's own setPurchase call, and
// the buy screen that getBuyIntent points at takes no payment.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the catalogue and the owned purchases in two maps, which all four billing calls read, and
 * returns plain response Bundles. Unlike the store's service, it ignores apiVersion and
 * packageName, and getBuyIntent hands out a buy intent even for a product already owned instead of
 * answering that it is owned.
 */
public class StoreBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    /** productId → details JSON (productId, type, title, description, price) */
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    /** purchaseToken → purchase data JSON */
    private final Map<String, JSONObject> mPurchases = new LinkedHashMap<String, JSONObject>();

    public StoreBillingService(Context context) {
        mContext = context;
    }

    public void addProduct(String productId, String type, String title, String description,
            String price) throws JSONException {
        mCatalogue.put(productId, new JSONObject().put("productId", productId).put("type", type)
                .put("title", title).put("description", description).put("price", price));
    }

    /** For tests only: records productId as owned and returns its purchase data. */
    public String setPurchase(String productId, String developerPayload) throws JSONException {
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject().put("packageName", mContext.getPackageName())
                .put("productId", productId).put("purchaseToken", token)
                .put("developerPayload", developerPayload);
        mPurchases.put(token, purchase);
        return purchase.toString();
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = mCatalogue.get(productId);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle response = new Bundle();
        JSONObject product = mCatalogue.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return response;
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyScreen,
                PendingIntent.FLAG_UPDATE_CURRENT));
        return response;
    }

    /**
     * Unlike the store, which pages its answer through continuationToken, this stub ignores the
     * token and puts every owned product of the type in one Bundle with no continuation token.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : mPurchases.values()) {
            JSONObject product = mCatalogue.get(purchase.optString("productId"));
            if (product != null && type.equals(product.optString("type"))) {
                ids.add(purchase.optString("productId"));
                data.add(purchase.toString());
                // The stand-in holds no store key, so it signs nothing.
                signatures.add("");
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mPurchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
