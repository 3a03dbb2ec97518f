/*
 * Bridges VHttp to a caller that polls. vhttpRequest parses JSON objects of string headers and
 * params, starts a VHttp, and the listener callbacks store progress, status and bytes in fields
 * that the getters return. A status of 0 with null data means no result yet.
 */
package com.renralia;

import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VHttpPlugin {
	private int mStatusCode = 0;
	private float mProgress = 0.0f;
	private byte[] mData = null;
	private VHttp.VHttpListener mListener = null;

	public void vhttpRequest(String url, int timeout, String headers, String params) {
		// Each request starts again from state 0, and only the latest request reports its results.
		mStatusCode = 0;
		mProgress = 0.0f;
		mData = null;
		VHttp.VHttpListener listener = new VHttp.VHttpListener() {
			public void progress(float value) {
				if (mListener == this) {
					mProgress = value;
				}
			}

			public void finished(int code, byte[] data) {
				if (mListener == this) {
					mStatusCode = code;
					mData = data;
				}
			}
		};
		mListener = listener;

		VHttp vh = new VHttp(url, listener);
		vh.setTimeout(timeout);

		try {
			// An empty string skips parsing. Invalid JSON returns before execution, so the state
			// stays 0.
			if (headers.length() > 0) {
				JSONObject jsonHeaders = new JSONObject(headers);
				Iterator<String> it = jsonHeaders.keys();
				while (it.hasNext()) {
					String key = it.next();
					String val = (String)jsonHeaders.get(key);
					vh.setHeader(key, val);
				}
			}
		} catch (JSONException e) {
			return;
		}

		try {
			if (params.length() > 0) {
				JSONObject jsonParams = new JSONObject(params);
				Iterator<String> it = jsonParams.keys();
				while (it.hasNext()) {
					String key = it.next();
					String val = (String)jsonParams.get(key);
					vh.setParam(key, val);
				}
			}
		} catch (JSONException e) {
			return;
		}

		// Uses the thread pool rather than AsyncTask's default serial executor, so a new request
		// does not wait behind an older one.
		vh.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public int vhttpGetState() {
		return mStatusCode;
	}

	public float vhttpGetProgress() {
		return mProgress;
	}

	public byte[] vhttpGetResponse() {
		return mData;
	}
}
