/*
 * Shows the account balance, takes a whole amount, posts it as a top-up and opens the order screen
 * for the result. The host must inject account, session and context before the view is built,
 * since onCreateView reads the account at once and submit casts the context to Activity. A tap
 * runs submit, which checks connection, login and the amount in that order and calls requestTopup
 * only for a positive value. requestTopup keeps the button disabled until a reply arrives, and
 * onDestroy cancels whatever is still queued under the request's tag.
 */
package com.telrolia.mubeng.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ord.ordcpact;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.helper.SessionPrefs;
import com.telrolia.mubeng.model.UserProfile;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that reads a positive whole number and posts a balance top-up request; setAccount,
 * setSession and setContext must be called before it is shown.
 */
public class BalanceTopupDialog extends DialogFragment {
    private static final String TAG = BalanceTopupDialog.class.getSimpleName();

    /** Context */
    private Context context;

    /** Session Preferences */
    private SessionPrefs session;

    /** View Holder */
    private ViewHolder viewHolder;

    /** Account object */
    private UserProfile account;

    /** Volley Request */
    private StringRequest request;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_balance_topup, container);
        // Must run before the dialog's content is set, which the fragment does after this method
        // returns; requestFeature throws if called later.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        viewHolder = new ViewHolder(v);

        v.setTag(viewHolder);

        // The total uses the default locale's digit grouping, e.g. 1500000 in an English locale
        // shows as the currency followed by 1,500,000.
        viewHolder.balanceText.setText(
                String.format(Locale.getDefault(), "%s %s",
                account.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balanceTotal)));

        AppHelper.setThemedBackground(getContext(), viewHolder.submitButton);
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });

        return v;
	}

    private void submit()
    {
        // Each failed check shows its own toast and sends nothing.
        if (AppHelper.isNetworkConnected((Activity) context))
        {
            if (session.isLoggedIn())
            {
                try
                {
                    // Anything Integer.parseInt rejects lands in the catch below with the same
                    // toast as zero: empty text, letters, 2.5, or any value above 2147483647.
                    int val = Integer.parseInt(viewHolder.amountInput.getText().toString());

                    if (val > 0)
                    {
                        // The value is re-serialised from the parsed int, so typing 007 sends 7.
                        requestTopup(String.valueOf(val));
                    }
                    else
                    {
                        Toast.makeText(getContext(),
                                R.string.dialog_balance_value_error, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(getContext(),
                            R.string.dialog_balance_value_error, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }


        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request Topup
     */
    private void requestTopup(final String value)
    {
        // Disabled until a reply or a network error arrives, so repeated taps do not queue
        // duplicate top-ups.
        viewHolder.submitButton.setEnabled(false);

        request =
                new StringRequest(Request.Method.POST,
                        AppHelper.orderCheckoutTopupUrl,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                Log.d(TAG,
                                        String.format("[%s][%s] %s", "balance_topup", AppHelper.responseKey, response));

                                try
                                {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // A missing error key throws JSONException, which re-enables
                                    // the button and shows the connection error.
                                    boolean error = jsonObject.getBoolean(AppHelper.errorKey);
                                    if (viewHolder != null)
                                    {
                                        viewHolder.submitButton.setEnabled(true);

                                        // On success the server's order_unique_id goes to the
                                        // order screen and the dialog closes; on an error flag the
                                        // server's own message is shown and the dialog stays open
                                        // for another try.
                                        if (!error)
                                        {
                                            String id = jsonObject.getString("order_unique_id");
                                            Intent intent = new Intent(getContext(), ordcpact.class);
                                            intent.putExtra(AppHelper.selectedOrderIdKey, id);
                                            startActivity(intent);
                                            dismiss();
                                        }
                                        else
                                        {
                                            String message = jsonObject.getString(AppHelper.errorMessageKey);
                                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    viewHolder.submitButton.setEnabled(true);
                                    Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A network failure only re-enables the button and logs; the user sees no
                        // toast.
                        if (viewHolder != null)
                        {
                            Log.e(TAG,
                                    String.format("[%s][%s] %s", "balance_topup", AppHelper.errorStatusKey, error.getMessage()));

                            viewHolder.submitButton.setEnabled(true);
                        }
                    }
                })
                {
                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> data = new HashMap<>();
                        // Volley calls getParams when it builds the form body, so token and value
                        // are read at send time rather than when the request object is made.
                        data.put(AppHelper.tokenKey, session.getUserToken());
                        // getDisplayLanguage sends the language's name as shown in the default
                        // locale, e.g. English, not a code such as en.
                        data.put(AppHelper.languageKey, Locale.getDefault().getDisplayLanguage());
                        data.put("value", value);
                        data.put(AppHelper.appUidKey, BalanceTopupDialog.this.getString(R.string.app_view_uid));

                        return data;
                    }
                };
        // onDestroy cancels by this same tag, so the two strings have to match.
        AppController.getInstance().addToRequestQueue(request, "balance_topup");
    }

    @Override
    public void onDestroy()
    {
        // Cancelled by its tag with the dialog, so a late reply does not reach a detached fragment.
        // The request field may still hold the host's request, which is left alone.
        AppController.getInstance().getRequestQueue().cancelAll("balance_topup");
        super.onDestroy();
    }

    /**
     * requestTopup overwrites this field each time it sends a request.
     */
    public void setRequest(StringRequest request)
	{
		this.request = request;
	}

	public void setAccount(UserProfile account)
	{
		this.account = account;
	}

    public void setSession(SessionPrefs session)
    {
        this.session = session;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Holds the three views looked up once in onCreateView so that submit and the Volley callbacks
     * reuse them.
     */
    public static class ViewHolder
    {
        public final TextView balanceText;
        public final EditText amountInput;
        public final Button submitButton;

        public ViewHolder(View v)
        {
            balanceText = (TextView) v.findViewById(R.id.dialog_balance_value);
            amountInput = (EditText) v.findViewById(R.id.dialog_topup_type_value);
            submitButton = (Button) v.findViewById(R.id.dialog_topup_submit);
        }
    }
}
