package com.zendera.tcaudio.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoinStoreTest {
    private int broadcasts;

    @Test
    public void addAndSpendChangeTheBalanceAndBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("com.zendera.tcaudio.intent.action.coin.amount.changed"));
        int start = CoinStore.instance.getCoins(context);

        CoinStore.instance.addCoins(12, context);
        assertEquals(start + 12, CoinStore.instance.getCoins(context));
        assertTrue(CoinStore.instance.spendCoins(5, context));
        assertEquals(start + 7, CoinStore.instance.getCoins(context));
        assertFalse(CoinStore.instance.spendCoins(start + 8, context));
        assertEquals(start + 7, CoinStore.instance.getCoins(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts);
    }
}
