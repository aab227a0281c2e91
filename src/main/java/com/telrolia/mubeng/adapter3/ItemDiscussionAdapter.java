/*
 * Reuses the row that CommentAdapter builds for each discussion and sets a click handler on its
 * replies view. The handler starts itdca with two extras: the listing uid given at construction
 * and the clicked comment's viewUid.
 */
package com.telrolia.mubeng.adapter3;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.itm.itdca;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.model.Comment;

import java.util.ArrayList;

/**
 * Backs the discussions of one listing: the rows of CommentAdapter plus a button that opens
 * the replies of the discussion shown.
 */
public class ItemDiscussionAdapter extends CommentAdapter {

    private String listViewUid;

    public ItemDiscussionAdapter(Context context, int resource, ArrayList<Comment> list, String listViewUid) {
        super(context, resource, list);

        this.listViewUid = listViewUid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // item is final so the listener created below captures this position's comment;
        // setOnClickListener replaces any listener a recycled convertView still holds, so a row
        // never opens a previous row's discussion.
        final Comment item = items.get(position);
        convertView = super.getView(position, convertView, parent);

        convertView.findViewById(R.id.replies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, itdca.class);
                intent.putExtra(AppHelper.selectedListViewIdKey, listViewUid);
                intent.putExtra(AppHelper.selectedDiscussionViewIdKey, item.viewUid);
                context.startActivity(intent);
            }
        });

        return convertView;
    }
}
