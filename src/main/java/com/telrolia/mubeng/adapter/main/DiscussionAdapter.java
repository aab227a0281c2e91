/*
 * Renders Comment rows for an AccountDiscussionFragment host, showing the list title, list image,
 * date, author name and comment text. Each row offers two ways out. The view-discussion button
 * starts itdca through the host with requestCodeDiscussion, so the result returns to that
 * fragment. Tapping the title or icon starts ItmVActivity directly from the context, with no
 * result expected. Both intents carry the item's listViewUid under selectedListViewIdKey.
 */
package com.telrolia.mubeng.adapter.main;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.itm.ItmVActivity;
import com.telrolia.mubeng.act.itm.itdca;
import com.telrolia.mubeng.account.AccountDiscussionFragment;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Comment;

import java.util.ArrayList;

public class DiscussionAdapter extends ArrayAdapter<Comment> {

    private static final String TAG = DiscussionAdapter.class.getSimpleName();

    private Context context;
    private int layoutId;
    private ArrayList<Comment> items;
    /**
     * The fragment that launches the discussion screen, so onActivityResult arrives at that
     * fragment rather than only at the enclosing activity.
     */
    private AccountDiscussionFragment host;

    public DiscussionAdapter(Context context, int resource, ArrayList<Comment> list, AccountDiscussionFragment host) {
        super(context, resource);

        this.context = context;
        this.layoutId = resource;
        this.items = list;
        this.host = host;
    }

    @Override
    public int getCount() {
        // Counts come from items, not from the superclass, because the constructor never hands the
        // list to ArrayAdapter.
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Comment item = items.get(position);
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(this.layoutId, parent, false);
        }

        final DiscussionViewHolder holder = new DiscussionViewHolder(convertView);
        convertView.setTag(holder);

        // Theme colouring is applied on every bind, so recycled rows get it as well as newly
        // inflated ones.
        AppHelper.setThemedTextColor(getContext(), holder.viewDiscussionButton);
        AppHelper.setThemedTextColor(getContext(), holder.title);

        // Set data
        holder.title.setText(item.listTitle);
        // The image address is the shared prefix AppHelper.listImageUrl followed by the item's
        // listImage. Glide loads it asynchronously into the icon using the app's default request
        // options.
        String url = AppHelper.listImageUrl + item.listImage;
        Glide.with(this.context).load(url).apply(AppHelper.defaultImageOptions()).into(holder.icon);
        holder.date.setText(item.creationDate);
        holder.name.setText(item.name);
        holder.comment.setText(item.comment);

        // Listeners are replaced on every bind and capture the final item, so a recycled row
        // always opens the entry it now shows.
        holder.viewDiscussionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), itdca.class);
                intent.putExtra(AppHelper.selectedListViewIdKey, item.listViewUid);
                // Besides the list id, the discussion screen receives the comment's own viewUid
                // under selectedDiscussionViewIdKey.
                intent.putExtra(AppHelper.selectedDiscussionViewIdKey, item.viewUid);
                host.startActivityForResult(intent, AppHelper.requestCodeDiscussion);
            }
        });

        View.OnClickListener viewListListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ItmVActivity.class);
                intent.putExtra(AppHelper.selectedListViewIdKey, item.listViewUid);
                context.startActivity(intent);
            }
        };
        // One listener serves both the title and the icon, so either tap opens the same list
        // screen.
        holder.title.setOnClickListener(viewListListener);
        holder.icon.setOnClickListener(viewListListener);

        return convertView;
    }

    public static class DiscussionViewHolder {

        public final ImageView icon;
        public final TextView title;
        public final TextView name;
        public final TextView comment;
        public final TextView date;
        public final Button viewDiscussionButton;

        public DiscussionViewHolder(View view) {
            this.icon = (ImageView)view.findViewById(R.id.icon);
            this.title = (TextView)view.findViewById(R.id.title_text);
            this.name = (TextView)view.findViewById(R.id.name);
            this.comment = (TextView)view.findViewById(R.id.comment);
            this.date = (TextView)view.findViewById(R.id.date);
            this.viewDiscussionButton = (Button)view.findViewById(R.id.view_discussion);
        }
    }
}
