/*
 * Hosts the buy flow for Purchase. On creation it asks the shared instance to launch the buy
 * intent, then it forwards the result and finishes.
 */
package com.renralia.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity
{
	/**
	 * Set once the outcome has been reported, so onDestroy does not also report a cancellation.
	 */
	private boolean mIsResulted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String productId = intent.getStringExtra("productId");
		String uniqueId = intent.getStringExtra("uniqueId");
		
		
		//このActivityは購入ウィンドウを開くだけ（失敗したら消えちゃえ）
		if(!Purchase.sharedManager().startPurchaseFromPurchaseActivity(productId, uniqueId, this)){
			mIsResulted = true;
			this.finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 結果を受け取らずに終了した場合はキャンセル扱いにする
		if (!mIsResulted) {
			// Closing before any result was forwarded counts as a cancelled payment.
			Purchase.sharedManager().catchActivityError(Purchase.PURCHASE_ERROR_PAYMENT_CANCELLED);
		}
	}
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	  	super.onActivityResult(requestCode, resultCode, data);  
	  	if (Purchase.sharedManager().catchActivityResult(requestCode,resultCode,data)) {
	  		mIsResulted = true;
	    	this.finish();  
	  	}
	  	
	}  
}
