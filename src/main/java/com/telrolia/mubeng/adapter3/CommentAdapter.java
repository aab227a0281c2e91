package com.telrolia.mubeng.adapter3;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Comment;

import java.util.ArrayList;

/**
 * Backs a list of discussion comments, each with the writer's round photo, name, comment and date.
 */
public class CommentAdapter extends ArrayAdapter<Comment> {

    protected Context context;
    private int layoutId;
    protected ArrayList<Comment> items;

    public CommentAdapter(Context context, int resource, ArrayList<Comment> list) {
        // The list is not given to ArrayAdapter. getCount and getView read items, so
        // ArrayAdapter's own add and clear do not change the rows.
        super(context, resource);

        this.context = context;
        this.layoutId = resource;
        this.items = list;
    }

    @Override
    public int getCount() {
        // items must not be null. The list is held by reference, so changes to it show on the next
        // refresh.
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Comment item = items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.layoutId, parent, false);
        }

        // A new holder is built on every call, even for a recycled row, and it replaces the tag.
        final CommentViewHolder holder = new CommentViewHolder(convertView);
        convertView.setTag(holder);

        // Writer types 0 and 2 are users; any other type is the app, whose icon is shown instead.
        String url;
        if (item.type == 0 || item.type == 2) {
            url = AppHelper.userPhotoUrl + item.photo;
        } else {
            url = AppHelper.appIconUrl + item.photo;
        }
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(AppHelper.centerCropImageOptions())
                .into(new BitmapImageViewTarget(holder.photo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        drawable.setCircular(true);
                        holder.photo.setImageDrawable(drawable);
                    }
                });
        holder.name.setText(item.name);
        holder.comment.setText(item.comment);
        holder.date.setText(item.creationDate);

        return convertView;
    }

    public static class CommentViewHolder {

        public final ImageView photo;
        public final TextView name;
        public final TextView comment;
        public final TextView date;

        public CommentViewHolder(View view) {
            this.photo = (ImageView) view.findViewById(R.id.photo);
            this.name = (TextView) view.findViewById(R.id.name);
            this.comment = (TextView) view.findViewById(R.id.comment);
            this.date = (TextView) view.findViewById(R.id.date);
        }
    }
}
