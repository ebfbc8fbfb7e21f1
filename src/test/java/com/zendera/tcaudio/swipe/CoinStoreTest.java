/*
 * Checks that CoinStore refuses to spend more coins than the current balance. spendCoins returns
 * false, the balance read back is unchanged, and no coin-amount-changed local broadcast reaches
 * the registered receiver.
 */
package com.zendera.tcaudio.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    public void aSpendBeyondTheBalanceIsRefusedWithoutAChange() {
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("com.zendera.tcaudio.intent.action.coin.amount.changed"));
        // The starting balance is read rather than assumed, so coins + 1 is always one more than
        // there is.
        int coins = CoinStore.instance.getCoins(context);

        assertFalse(CoinStore.instance.spendCoins(coins + 1, context));
        assertEquals(coins, CoinStore.instance.getCoins(context));
        // LocalBroadcastManager delivers through a main-thread handler, so the looper is idled
        // before counting; any broadcast sent by the refused spend would be counted here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, broadcasts);
    }
}
