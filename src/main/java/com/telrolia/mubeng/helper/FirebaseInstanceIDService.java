/*
 * Sends the device's Firebase token to the server each time Firebase reports a new one.
 * onTokenRefresh reads the token, and sendRegistrationToServer posts it to
 * AppHelper.firebaseRefreshTokenUrl through AppController's queue, which uses a 60-second timeout
 * and no retries. The response body is ignored, and a failure is only logged.
 */
package com.telrolia.mubeng.helper;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.telrolia.mubeng.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
	private static final String TAG = FirebaseInstanceIDService.class.getSimpleName();
	private SessionPrefs sessionPrefs;

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		uploadToken(refreshedToken);
	}

	private void uploadToken(final String token) {
		sendRegistrationToServer(token);
	}

	private void sendRegistrationToServer(final String token) {
		// Assigned here, before the request is queued, because getParams reads it later when
		// Volley builds the POST body.
		sessionPrefs = new SessionPrefs(FirebaseInstanceIDService.this);

		String tag_string_req = "refresh_token";
		StringRequest postRequest = new StringRequest(
				Request.Method.POST,
				AppHelper.firebaseRefreshTokenUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, String.format("[%s][%s] %s", tag_string_req, AppHelper.errorStatusKey, error.getMessage()));
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				// SessionPrefs returns "-" when no user is logged in, so the token is still sent
				// without a user.
				params.put(AppHelper.tokenKey, sessionPrefs.getUserToken());
				// The language name is given in the default locale's own language, for example
				// "English" for an English locale or "Deutsch" for a German one.
				params.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
				params.put("firebase_token", token);
				// Identifies the app view to the server, alongside the user and device token.
				params.put(AppHelper.appUidKey, getString(R.string.app_view_uid));
				return params;
			}
		};
		AppController.getInstance().addToRequestQueue(postRequest, tag_string_req);
	}
}
