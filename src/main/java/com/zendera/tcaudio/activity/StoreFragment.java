/*
 * Store screen where the user watches a rewarded ad to earn coins kept in CoinStore's wallet. The
 * load button first checks the network. It then either loads an ad through the Google Mobile Ads
 * SDK and shows it as soon as it arrives, or shows an ad already held. Earned rewards are added to
 * the wallet, and the coin text is refreshed from the wallet's total. The rewardedAd field and the
 * loading flag together stop a second load from starting while one is pending or an ad is waiting.
 * A dismissed or failed ad clears the field, so the next press loads a new one.
 */
package com.zendera.tcaudio.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.swipe.CoinStore;
import com.zendera.tcaudio.swipe.DialogHelper;
import com.zendera.tcaudio.util.Logger;
import com.zendera.tcaudio.util.NetworkUtil;

public final class StoreFragment extends Fragment {
    /**
     * Static holder reached as StoreFragment.Companion; its only method returns TAG for the log
     * calls.
     */
    public static final Companion Companion = new Companion();

    private static final String TAG = StoreFragment.class.getSimpleName();

    private final String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Non-null from onAdLoaded until the ad is dismissed or fails to show. While it is set, the
     * load button shows this ad instead of loading another.
     */
    private RewardedAd rewardedAd;

    // ad showing btn
    private Button showAdBtn;

    // coins textview
    private TextView coinTxt;

    // load noti textview
    private TextView loadNotiTxt;

    // load noti progressbar
    private ProgressBar loadProgressBar;

    // true while a load is pending
    private boolean loading;

    /**
     * 지갑에 코인 더하기
     * @param addCoins 더할 코인 수
     */
    private final void addCoins(int addCoins) {
        // The wallet is read back after the add, so the text shows the stored total rather than a
        // locally computed sum.
        CoinStore.CoinWallet coinWallet = CoinStore.instance;
        Context context = requireContext();
        coinWallet.addCoins(addCoins, context);

        coinTxt.setText("Coins: " + coinWallet.getCoins(requireContext()));
    }

    private final void loadRewardedAd() {
        // Does nothing while an ad is held or loading. A loaded ad is shown at once, so one press
        // of the load button both loads and plays.
        if (rewardedAd == null && !loading) {
            setLoading(true);
            AdRequest adRequest = (new AdRequest.Builder()).build();
            RewardedAd.load(requireContext(), this.adUnitId, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Logger.logInfo(StoreFragment.Companion.getTag(), adError.toString());
                    // Clearing the flag lets the next press of the load button try again.
                    StoreFragment.this.setLoading(false);
                    StoreFragment.this.rewardedAd = null;
                    showAdBtn.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAdLoaded(RewardedAd ad) {
                    Logger.logInfo(StoreFragment.Companion.getTag(), "Ad was loaded.");
                    StoreFragment.this.rewardedAd = ad;
                    StoreFragment.this.setLoading(false);
                    // A store screen left while the ad loaded has no activity to show it in.
                    if (StoreFragment.this.isAdded()) {
                        StoreFragment.this.showRewardedAd();
                    }
                }
            });
        }
    }

    /**
     * The flag and the notice views change together, so the notice is visible whenever a load is
     * pending.
     */
    private final void setLoading(boolean isLoading) {
        loading = isLoading;
        if (isLoading) {
            loadNotiTxt.setVisibility(View.VISIBLE);
            loadProgressBar.setVisibility(View.VISIBLE);
        } else {
            loadNotiTxt.setVisibility(View.GONE);
            loadProgressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing when no ad is held. requireActivity throws if the fragment is detached, which
     * is why onAdLoaded checks isAdded before calling this.
     */
    private final void showRewardedAd() {
        if (this.rewardedAd != null) {
            RewardedAd ad = this.rewardedAd;
            if (ad != null) {
                // The callback is set before show so that the dismiss and failure events reach it.
                // Both clear rewardedAd, so the next press loads a fresh ad, since a rewarded ad
                // can be shown only once.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        Logger.logInfo(StoreFragment.Companion.getTag(), "Ad showed fullscreen content.");
                        showAdBtn.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        Logger.logInfo(StoreFragment.Companion.getTag(), "Ad failed to show fullscreen content.");
                        rewardedAd = null;
                        showAdBtn.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Logger.logInfo(StoreFragment.Companion.getTag(), "Ad dismissed fullscreen content.");
                        rewardedAd = null;
                        showAdBtn.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAdImpression() {
                        Logger.logInfo(StoreFragment.Companion.getTag(), "Ad recorded an impression.");
                    }

                    @Override
                    public void onAdClicked() {
                        Logger.logInfo(StoreFragment.Companion.getTag(), "Ad was clicked.");
                    }
                });
            }

            ad = this.rewardedAd;
            if (ad != null) {
                // The reward listener runs when the SDK grants the reward, which can be before the
                // ad is dismissed. For example, an item with amount 10 passes 10 to addCoins.
                ad.show(this.requireActivity(), new OnUserEarnedRewardListener() {
                    @Override
                    public final void onUserEarnedReward(RewardItem rewardItem) {
                        int rewardAmount = rewardItem.getAmount();
                        String rewardType = rewardItem.getType();
                        StoreFragment.this.addCoins(rewardAmount);
                        Logger.logInfo(StoreFragment.Companion.getTag(), "User earned the reward : " + rewardAmount + rewardType);
                    }
                });
            } else {
                Log.d(TAG, "The rewarded ad wasn't ready yet.");
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.getString("param1");
            arguments.getString("param2");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion());
        View view = inflater.inflate(R.layout.fragment_store, container, false);
        Button loadAdBtn = view.findViewById(R.id.load_ad_btn);
        showAdBtn = view.findViewById(R.id.show_ad_btn);
        coinTxt = view.findViewById(R.id.coin_txt);
        loadNotiTxt = view.findViewById(R.id.load_noti_txt);
        loadProgressBar = view.findViewById(R.id.load_ad_progressBar);

        loadAdBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View it) {
                Logger.logInfo(StoreFragment.Companion.getTag(), "광고 불러오기 버튼 클릭함");

                // Without a connection only a notice is shown and nothing is loaded.
                if(!NetworkUtil.isConnected(requireContext())) {
                    DialogHelper.instance.showMessageDialog(requireContext(), getString(R.string.network_connection_error_notice));

                } else {
                    // With no ad held, this loads an ad and shows it once it arrives; with one
                    // held, it is shown directly.
                    if (rewardedAd == null) {
                        Logger.logInfo(StoreFragment.Companion.getTag(), getString(R.string.load_ad));

                        StoreFragment.this.loadRewardedAd();
                    } else {
                        Logger.logInfo(StoreFragment.Companion.getTag(), "불러온 rewardedAd 이미 있음 > " + getString(R.string.please_ad_click));
                        StoreFragment.this.showRewardedAd();
                    }
                }
            }
        });

        // The show button starts hidden, and the ad callbacks above hide it again.
        showAdBtn.setVisibility(View.INVISIBLE);
        showAdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                StoreFragment.this.showRewardedAd();
            }
        });

        // The total is read from the wallet each time the view is made, so coins earned on an
        // earlier visit are shown.
        coinTxt.setText("Coins: " + CoinStore.instance.getCoins(requireContext()));

        this.setLoading(false);

        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        public final String getTag() {
            return TAG;
        }
    }
}
