/*
 * Binds a list of Option rows, each showing a description and one styled call-to-action button.
 * The Option's numeric type selects the button's colors, label, icon and click action: types 0 and
 * 1 open chat apps, 2 dials a number, 3 writes an email, 4 to 6 open social profiles, and 7 opens
 * a web link. Any other type hides the button. Every click action builds an Intent from the
 * option's value and starts it through the stored Context, some with a fallback when the target
 * app is missing.
 */
package com.telrolia.mubeng.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Option;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class CtaListAdapter extends ArrayAdapter<Option> {
    /**
     * Used for colors, strings, the package manager and starting every click intent, so it must be
     * able to start activities.
     */
    private Context context;
    private int layoutResId;
    /**
     * The caller's own list, held by reference; it is the only data source, since the base adapter
     * is given no items.
     */
    private ArrayList<Option> items;


    /**
     * The super constructor gets only the context and layout, so ArrayAdapter's internal list
     * stays empty and getCount and getView must read items instead.
     */
    public CtaListAdapter(Context context, int layoutResourceId, ArrayList<Option> data) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = data;
    }

    @Override
    public int getCount() {
        // Row count comes from items rather than the base adapter's empty list.
        return items.size();
    }


    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as is. A new one is inflated with the parent for layout params
        // but not attached, because the list view attaches it.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(layoutResId, parent, false);
        }
        // A new holder is built on every call, recycled or not, and stored as the row's tag.
        CtaViewHolder holder = new CtaViewHolder(row);
        row.setTag(holder);
        final Option item = items.get(position);
        holder.description.setText(item.description);


        //setup
        if (item.type == 0) { //wa
            // Each type branch repeats the same steps: show the button, set background, label,
            // icon and listener. Because rows are recycled, every branch must set all of them or a
            // row would keep the previous option's look and action.
            holder.ctaLayout.setVisibility(View.VISIBLE);

            // A fresh GradientDrawable per bind, with a 1-pixel border color and a fill color, so
            // no two rows share one background object.
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(context, R.color.cta_wa_border));
            gd.setColor(ContextCompat.getColor(context, R.color.cta_wa_background));
            // setBackground only exists from API 16, so older devices fall back to the deprecated
            // setBackgroundDrawable with the same drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                holder.ctaLayout.setBackgroundDrawable(gd);
            else
                holder.ctaLayout.setBackground(gd);

            holder.callText.setTextColor(ContextCompat.getColor(context, R.color.cta_wa_text));
            holder.callText.setText(context.getString(R.string.my_component_cta_button_wa_call));
            // All caps is applied at display time, so the string resource's own casing does not
            // matter.
            holder.callText.setAllCaps(true);

            holder.image.setImageResource(R.drawable.ic_wa);

            // The listener captures the final item from this bind; binding the row again replaces
            // it, so a click always acts on the option currently shown.
            holder.ctaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The value is appended unencoded as the phone query parameter, e.g. value
                        // 6281234 gives the URL ending in send?phone=6281234.
                        String phone = item.value;
                        PackageManager pm = context.getPackageManager();
                        Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                        String url = "https://api.whatsapp.com/send?phone=" + phone;
                        // Setting the package restricts resolution to that one app, so
                        // resolveActivity returns null when it is not installed and the toast is
                        // shown instead.
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.setData(Uri.parse(url));
                        if (whatsappIntent.resolveActivity(pm) != null) {
                            context.startActivity(whatsappIntent);
                        } else {
                            Toast.makeText(context, "Kamu belum memiliki WhatsApp", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Any exception while building or starting the intent ends in the same
                        // long toast as the not-installed case.
                        e.printStackTrace();
                        Toast.makeText(context, "Kamu belum memiliki WhatsApp", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else if (item.type == 1) { //line
            holder.ctaLayout.setVisibility(View.VISIBLE);

            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(context, R.color.cta_line_border));
            gd.setColor(ContextCompat.getColor(context, R.color.cta_line_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                holder.ctaLayout.setBackgroundDrawable(gd);
            else
                holder.ctaLayout.setBackground(gd);

            holder.callText.setTextColor(ContextCompat.getColor(context, R.color.cta_line_text));
            holder.callText.setText(context.getString(R.string.my_component_cta_button_line_call));
            holder.callText.setAllCaps(true);

            holder.image.setImageResource(R.drawable.ic_line_messenger);

            holder.ctaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The value is appended after the fixed prefix, and parseUri with
                    // URI_INTENT_SCHEME turns that string into an Intent.
                    String linkUri = "line://ti/p/~" + item.value;
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(linkUri, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    context.startActivity(intent);
                }
            });

        } else if (item.type == 2) { //phone
            holder.ctaLayout.setVisibility(View.VISIBLE);

            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(context, R.color.cta_phone_border));
            gd.setColor(ContextCompat.getColor(context, R.color.cta_phone_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                holder.ctaLayout.setBackgroundDrawable(gd);
            else
                holder.ctaLayout.setBackground(gd);

            holder.callText.setTextColor(ContextCompat.getColor(context, R.color.cta_phone_text));
            holder.callText.setText(context.getString(R.string.my_component_cta_button_phone_call));
            holder.callText.setAllCaps(true);

            holder.image.setImageResource(R.drawable.ic_phone);

            holder.ctaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call; the value is appended after tel: without encoding.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + item.value));
                    context.startActivity(intent);
                }
            });

        } else if (item.type == 3) { //email
            holder.ctaLayout.setVisibility(View.VISIBLE);

            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(context, R.color.cta_email_border));
            gd.setColor(ContextCompat.getColor(context, R.color.cta_email_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                holder.ctaLayout.setBackgroundDrawable(gd);
            else
                holder.ctaLayout.setBackground(gd);

            holder.callText.setTextColor(ContextCompat.getColor(context, R.color.cta_email_text));
            holder.callText.setText(context.getString(R.string.my_component_cta_button_email_call));
            holder.callText.setAllCaps(true);

            holder.image.setImageResource(R.drawable.ic_mail);

            holder.ctaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_SENDTO with a mailto URI limits handlers to email apps. The address
                    // and description are Uri.encode'd, so a description of Ask price becomes
                    // subject=Ask%20price.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + Uri.encode(item.value)
                            + "?subject=" + Uri.encode(item.description)));
                    try {
                        // The chooser wraps the intent. If nothing can handle it,
                        // ActivityNotFoundException is caught and a short toast is shown.
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.my_component_cta_email_chooser)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, "Belum ada aplikasi untuk kirim E-mail.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else if (item.type == 4) { //facebook
            holder.ctaLayout.setVisibility(View.VISIBLE);

            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(context, R.color.cta_facebook_border));
            gd.setColor(ContextCompat.getColor(context, R.color.cta_facebook_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                holder.ctaLayout.setBackgroundDrawable(gd);
            else
                holder.ctaLayout.setBackground(gd);

            holder.callText.setTextColor(ContextCompat.getColor(context, R.color.cta_facebook_text));
            holder.callText.setText(context.getString(R.string.my_component_cta_button_facebook_call));
            holder.callText.setAllCaps(true);

            holder.image.setImageResource(R.drawable.ic_facebook);

            holder.ctaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String facebookUrl = "https://www.facebook.com/" + item.value;
                    Uri uri = Uri.parse(facebookUrl);
                    Intent faceBookIntent;
                    try {
                        boolean app_installed = context.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled;
                        if (app_installed) {
                            uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                            faceBookIntent = new Intent(Intent.ACTION_VIEW, uri);
                        } else
                            faceBookIntent = new Intent(Intent.ACTION_VIEW, uri);
                    } catch (PackageManager.NameNotFoundException e) {
                        faceBookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    }
                    context.startActivity(faceBookIntent);
                }
            });

        } else if (item.type == 5) { //twitter
            holder.ctaLayout.setVisibility(View.VISIBLE);

            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(context, R.color.cta_twitter_border));
            gd.setColor(ContextCompat.getColor(context, R.color.cta_twitter_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                holder.ctaLayout.setBackgroundDrawable(gd);
            else
                holder.ctaLayout.setBackground(gd);

            holder.callText.setTextColor(ContextCompat.getColor(context, R.color.cta_twitter_text));
            holder.callText.setText(context.getString(R.string.my_component_cta_button_twitter_call));
            holder.callText.setAllCaps(true);

            holder.image.setImageResource(R.drawable.ic_twitter);

            holder.ctaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The value is used as a screen name in both the app URI and the browser URL.
                    final String screenName = item.value;
                    Intent intent;
                    try {
                        // get the Twitter app if possible
                        context.getPackageManager().getPackageInfo("com.twitter.android", 0);
                        // Reaching this line means getPackageInfo found the app; if it is absent
                        // it throws and the catch builds the browser URL. Only the app intent gets
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("twitter://user?screen_name=" + screenName));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Exception e) {
                        // no Twitter app, revert to browser
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/" + screenName));
                    }
                    context.startActivity(intent);
                }
            });

        } else if (item.type == 6) { //instagram
            holder.ctaLayout.setVisibility(View.VISIBLE);

            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(context, R.color.cta_instagram_border));
            gd.setColor(ContextCompat.getColor(context, R.color.cta_instagram_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                holder.ctaLayout.setBackgroundDrawable(gd);
            else
                holder.ctaLayout.setBackground(gd);

            holder.callText.setTextColor(ContextCompat.getColor(context, R.color.cta_instagram_text));
            holder.callText.setText(context.getString(R.string.my_component_cta_button_instagram_call));
            holder.callText.setAllCaps(true);

            holder.image.setImageResource(R.drawable.ic_instagram);

            holder.ctaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String ig = item.value;
                    Uri uri = Uri.parse("http://instagram.com/_u/" + ig);
                    Intent igIntent = new Intent(Intent.ACTION_VIEW, uri);
                    igIntent.setPackage("com.instagram.android");
                    try {
                        context.startActivity(igIntent);
                    } catch (android.content.ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://instagram.com/" + ig)));
                    }
                }
            });


        } else if (item.type == 7) { //link
            holder.ctaLayout.setVisibility(View.VISIBLE);

            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(context, R.color.cta_link_border));
            gd.setColor(ContextCompat.getColor(context, R.color.cta_link_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                holder.ctaLayout.setBackgroundDrawable(gd);
            else
                holder.ctaLayout.setBackground(gd);

            holder.callText.setTextColor(ContextCompat.getColor(context, R.color.cta_link_text));
            holder.callText.setText(context.getString(R.string.my_component_cta_button_link_call));
            holder.callText.setAllCaps(true);

            holder.image.setImageResource(R.drawable.ic_link);

            holder.ctaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Here the value is a complete URL, not a handle. It is opened only when
                    // AppHelper.isValidUrl accepts it; otherwise a short toast shows the
                    // wrong_url_format string.
                    String url = item.value;
                    if (AppHelper.isValidUrl(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    } else
                        Toast.makeText(context, context.getString(R.string.wrong_url_format), Toast.LENGTH_SHORT).show();
                }
            });

        } else
            holder.ctaLayout.setVisibility(View.GONE);

        // The same row object, reused or newly inflated, is returned so the list can recycle it.
        return row;
    }


    /**
     * Holds the four child views of one row. The casts require the layout's ids to be a TextView,
     * a RelativeLayout, a TextView and an ImageView.
     */
    public static class CtaViewHolder {
        public final TextView description;
        public final RelativeLayout ctaLayout;
        public final TextView callText;
        public final ImageView image;

        public CtaViewHolder(View view) {
            description = (TextView) view.findViewById(R.id.description);
            ctaLayout = (RelativeLayout) view.findViewById(R.id.cta_button_layout);
            callText = (TextView) view.findViewById(R.id.call_text);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }
}
