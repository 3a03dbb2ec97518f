/*
 * Runs one HTTP request on an AsyncTask background thread. It applies the stored headers and, if
 * any params were set, sends them form-encoded as a POST body. It then reads the whole response
 * into memory while publishing fractional progress, and hands the status code and bytes to the
 * listener on the UI thread. Headers, params and timeout must be set before execution, because
 * doInBackground copies and then drops the header and param maps. Failures become status codes,
 * with the exception message as the body.
 */
package com.renralia;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VHttp extends AsyncTask<Void, Float, Integer> {
	public interface VHttpListener {
		void progress(float value);
		void finished(int code, byte[] data);
	}
	
	private VHttpListener listener;
	private int mTimeout = 8000; // 8 seconds (Default)
	private Map<String, String> mHeaderMap;
	private Map<String, String> mParamMap;
	private String mUrl;
	/**
	 * Starts empty, and every error path assigns a non-null array, so the listener never receives
	 * null.
	 */
	private byte[] mResponse = new byte[0];

	public VHttp(String url, VHttpListener lis) {
		listener = lis;
		mUrl = url;
	}
	
	public void setTimeout(int seconds) {
		// Converts seconds to milliseconds and applies the result to both the connect and read
		// timeouts, so 5 becomes 5000.
		mTimeout = seconds * 1000;
	}
	
	public void setHeader(String key, String val) {
		if (mHeaderMap == null) {
			mHeaderMap = new HashMap<String, String>();
		}
		// A later call with the same key replaces the earlier value; there is no multi-valued
		// header support.
		mHeaderMap.put(key, val);
	}
	
	public void setParam(String key, String val) {
		if (mParamMap == null) {
			mParamMap = new HashMap<String, String>();
		}
		mParamMap.put(key, val);
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		URL url;
		HttpURLConnection con = null;
		int code = 0;
		try {
			url = new URL(mUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(mTimeout);
			con.setReadTimeout(mTimeout);
			con.setUseCaches(false);
			// Set the Request Headers
			if (mHeaderMap != null) {
				Iterator<String> it = mHeaderMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					con.setRequestProperty(key, mHeaderMap.get(key));
				}
				mHeaderMap.clear();
				mHeaderMap = null;
			}
			// Set the Post Params
			if (mParamMap != null) {
				StringBuilder postData = new StringBuilder();
		        for (Iterator<String> itr = mParamMap.keySet().iterator(); itr.hasNext();) {
		            if (postData.length() > 0) postData.append("&");
		            String key = itr.next();
		            postData.append(commonEncode(key))
		            	.append("=")
		            	.append(commonEncode(mParamMap.get(key)));
		        }
		        mParamMap.clear();
		        mParamMap = null;
	        	// The percent-encoded string is pure ASCII, so its byte count matches the fixed
	        	// streaming length declared below.
	        	byte[] postDataBytes = postData.toString().getBytes();
				con.setDoOutput(true);
				con.setFixedLengthStreamingMode(postDataBytes.length);
				OutputStream os = con.getOutputStream();
				try {
					os.write(postDataBytes);
					os.flush();
				} catch (IOException e) {
					try {
						os.close();
						os = null;
					} catch (Exception ex) { }
					throw e;
				} finally {
					if (os != null) {
						os.close();
					}
				}
			}
			ByteArrayOutputStream baos = null;
			// getContentLength returns -1 when the length is unknown, which selects the
			// read-until-end branch.
			int contentLength = con.getContentLength();
			// For status 400 and above getInputStream throws, so such responses end in the
			// IOException branch with code 404 and the message as body.
			code = con.getResponseCode();
			InputStream is = con.getInputStream();
			if (contentLength <= 0) {
				baos = new ByteArrayOutputStream();
				// Reads chunks of up to 1 MiB until the stream ends; with no known total, progress
				// is published only once, as 1.0.
				byte[] data = new byte[1024 * 1024];
				int n = 0;
				try {
					while ((n = is.read(data)) >= 0 ) {
						baos.write(data, 0, n);
					}
					mResponse = baos.toByteArray();
				} catch (IOException e) {
					try {
						baos.close();
						is.close();
						is = null;
					} catch (Exception ex) { }
					throw e;
				} finally {
					if (baos != null) {
						baos.close();
					}
					if (is != null) {
						is.close();
					}
                }
				publishProgress(1.0f);
			} else {
				mResponse = new byte[contentLength];
				int n = 0;
				int at = 0;
				try {
					// Stops when the declared length is filled or read returns -1. For example,
					// 4000 bytes arriving as 1500 then 2500 publish 0.375 and then 1.0. If the
					// stream ends early, the rest of the array stays zero.
					while (at < contentLength && (n = is.read(mResponse, at, contentLength - at)) >= 0) {
				        at += n;
				        publishProgress((float)at/contentLength);
				    }
				} catch (IOException e) {
					try {
						is.close();
						is = null;
					} catch (Exception ex) { }
					throw e;
                } finally {
					if (is != null) {
						is.close();
					}
                }
			}
		} catch (SocketTimeoutException ste) {
			// A timeout maps to 408, other I/O errors to 404 and memory exhaustion to 1001, each
			// with the message bytes as the response.
			code = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			if (ste.getMessage() != null)
				mResponse = ste.getMessage().getBytes();
			else
				mResponse = new byte[0];
		} catch (IOException ie) {
			code = HttpURLConnection.HTTP_NOT_FOUND;
			if (ie.getMessage() != null)
				mResponse = ie.getMessage().getBytes();
			else
				mResponse = new byte[0];
		} catch (OutOfMemoryError oome) {
			code = 1001;
			if (oome.getMessage() != null)
				mResponse = oome.getMessage().getBytes();
			else
				mResponse = new byte[0];
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		// Keeps a finished request from ever reporting 0, the value VHttpPlugin holds while no
		// result has arrived.
		if (code == 0) {
			code = 9999; 
		}
		return code;
	}
	
	@Override
	protected void onProgressUpdate(Float... values) {
		if (listener != null) {
			// Runs on the UI thread; each publishProgress call here passes exactly one value.
			listener.progress(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (listener != null) { 
			listener.finished(result, mResponse);
		}
	}
	
	/**
	 * URLEncoder produces form encoding, with spaces as + and * and - left literal; the
	 * replacements make these strict percent escapes. A literal + is already %2B, so only spaces
	 * turn into %20, e.g. "a b*" becomes "a%20b%2a".
	 */
	private String commonEncode(String src) {
		try {
			return URLEncoder.encode(src, "UTF-8")
			.replace("*", "%2a")
			.replace("-", "%2d")
			.replace("+", "%20")
			.replace(" ", "%20");
		}
		catch (UnsupportedEncodingException e) {
			return src;
		}
	}
}
