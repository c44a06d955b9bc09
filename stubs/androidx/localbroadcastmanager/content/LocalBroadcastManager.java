/*
 * Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager, which no registry here
 * serves as a jar: only the calls the SDK makes. A broadcast reaches, on the main thread, each
 * receiver whose filter matches the intent, until the receiver unregisters.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();
    private final List<IntentFilter> mFilters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        mContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.add(receiver);
        mFilters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = mReceivers.size() - 1; i >= 0; i--) {
            if (mReceivers.get(i) == receiver) {
                mReceivers.remove(i);
                mFilters.remove(i);
            }
        }
    }

    /**
     * @return true when at least one receiver matched
     */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (int i = 0; i < mReceivers.size(); i++) {
            if (mFilters.get(i).match(mContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                final BroadcastReceiver receiver = mReceivers.get(i);
                // Unlike the library, which skips receivers that unregister before a pending
                // broadcast is delivered, this stub still calls onReceive for any runnable already
                // posted.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceive(mContext, intent);
                    }
                });
                matched = true;
            }
        }
        return matched;
    }
}
