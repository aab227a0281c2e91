package com.telrolia.mubeng.act.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.HostAct;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.messages.MessageFragment;

/**
 * Hosts MessageFragment, the conversation given by the selectedMessage* extras. A pushed message
 * for this conversation arrives as the messageBroadcastAction broadcast and reloads it.
 */
public class msgcvnac extends HostAct {

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            Intent intent = getIntent();
            String fromViewUid = intent.getStringExtra(AppHelper.selectedMessageFromViewIdKey);
            // A conversation opened from an item page has no own view uid, so only the other
            // three keys are compared then.
            if (broadcast.getIntExtra(AppHelper.selectedMessageFromTypeKey, 0) == intent.getIntExtra(AppHelper.selectedMessageFromTypeKey, 0)
                    && broadcast.getIntExtra(AppHelper.selectedMessageToTypeKey, 0) == intent.getIntExtra(AppHelper.selectedMessageToTypeKey, 0)
                    && String.valueOf(broadcast.getStringExtra(AppHelper.selectedMessageToViewIdKey)).equals(intent.getStringExtra(AppHelper.selectedMessageToViewIdKey))
                    && (fromViewUid == null || fromViewUid.equals(broadcast.getStringExtra(AppHelper.selectedMessageFromViewIdKey)))) {
                ((MessageFragment) getSupportFragmentManager().findFragmentById(R.id.container)).reload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(AppHelper.messageBroadcastAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter);
        }
    }

    @Override
    protected Fragment newFragment() {
        return new MessageFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showFragment();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }
}
