/*
 * Sets up the application process and gives the app one shared Volley request queue. onCreate
 * stores the singleton, turns on WebView cookie acceptance, then starts Firebase with an API key
 * and app id from string resources and subscribes to the AppHelper.appSlug topic. The two enqueue
 * methods tag each request, turn off its cache and give it a policy with no retries. One has a
 * 60-second timeout and the other a one-hour timeout.
 */
package com.telrolia.mubeng.helper;

import android.app.Application;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telrolia.mubeng.R;

public class AppController extends Application {
	public static final String TAG = AppController.class.getSimpleName();

	private RequestQueue requestQueue;

	private static AppController mInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be assigned before initFirebase, which reads mInstance for its resources and
		// context.
		mInstance = this;

		//enable cookies
		CookieManager.getInstance().setAcceptCookie(true);

		initFirebase();
	}

	/**
	 * Returns null until onCreate has run in this process.
	 */
	public static synchronized AppController getInstance() {
		return mInstance;
	}

	private static void initFirebase() {
		FirebaseOptions options = new FirebaseOptions.Builder()
				.setApiKey(mInstance.getString(R.string.firebase_api_key))
				.setApplicationId(mInstance.getString(R.string.firebase_application_id))
				.build();
		FirebaseApp.initializeApp(mInstance.getApplicationContext(), options);
		FirebaseMessaging.getInstance().subscribeToTopic(AppHelper.appSlug);
	}

	/**
	 * Created on first use from the application context, so the queue lives as long as the process
	 * and is not tied to any activity.
	 */
	public RequestQueue getRequestQueue() {
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so untagged requests can still be cancelled as a
		// group.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

		//disable cache
		req.setShouldCache(false);

		//set long timeout
		req.setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				// 60000 ms is 60 seconds for the single attempt.
				return 60000;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError {
				// No retries: the timeout or auth failure goes to the request's error listener.
				throw error;
			}

			@Override
			public int getCurrentRetryCount() {
				return 0;
			}
		});

		getRequestQueue().add(req);
	}

	public <T> void addLongToRequestQueue(Request<T> req, String tag) {
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		//disable cache
		req.setShouldCache(false);

		//set longer timeout
		req.setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				// 3600000 ms is one hour, for requests that may run long.
				return 3600000;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError {
				// No retries: the timeout or auth failure goes to the request's error listener.
				throw error;
			}

			@Override
			public int getCurrentRetryCount() {
				return 0;
			}
		});

		getRequestQueue().add(req);
	}
}
