/*
 * Keeps one coin balance in the app's preferences under a single key, reached through the shared
 * wallet instance. Adding and spending both read the current balance, write the new total back,
 * and then send a local broadcast so that in-process listeners can refresh. Spending refuses and
 * logs instead when the balance is too small.
 */
package com.zendera.tcaudio.swipe;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendera.tcaudio.util.Logger;

public final class CoinStore {

    private static final String TAG = CoinStore.class.getSimpleName();

    /**
     * Shared wallet; its constructor is private, so this is the only instance.
     */
    public static final CoinWallet instance = new CoinWallet();

    public static final String getTag() {
        return TAG;
    }

    public static final class CoinWallet {

        public final String getTag() {
            return CoinStore.getTag();
        }

        public final void addCoins(int amount, Context context) {
            Prefs p = Prefs.getInstance(context);
            // The new balance is computed from the value stored now: for example, 12 stored plus 5
            // gives 17.
            int coinValue = this.getCoins(context);
            int totalCoins = coinValue + amount;
            p.putInt("key_reward_coin", totalCoins);
            // Let listeners know that the coin balance changed
            Intent intent = new Intent();
            intent.setAction("com.zendera.tcaudio.intent.action.coin.amount.changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        public final int getCoins(Context context) {
            return Prefs.getInstance(context).getInt("key_reward_coin");
        }

        public final boolean spendCoins(int amount, Context context) {
            Prefs p = Prefs.getInstance(context);
            int coinValue = this.getCoins(context);
            // Spending exactly the balance is allowed, so 5 of 5 leaves 0; only a larger amount is
            // refused, with nothing written or broadcast.
            if(coinValue < amount) {
                Logger.logInfo(this.getTag(), "남은 Coin 부족!");
                return false;
            } else {
                int totalCoins = coinValue - amount;
                p.putInt("key_reward_coin", totalCoins);
                // Let listeners know that the coin balance changed
                Intent intent = new Intent();
                intent.setAction("com.zendera.tcaudio.intent.action.coin.amount.changed");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return true;
            }
        }

        private CoinWallet() {
        }

    }
}
