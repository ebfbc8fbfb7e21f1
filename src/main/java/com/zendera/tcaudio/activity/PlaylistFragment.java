/*
 * Hosts the playlist tabs: the selected tab decides which list fragment fills the
 * tabContentPlaylist container, and MylistFragment is placed there on first creation. One tab
 * listener replaces the child fragment on each selection. The same listener is replayed when a
 * refresh broadcast arrives, so a refresh rebuilds the shown list from scratch. A refresh that
 * arrives after state has been saved is parked in a flag and replayed in onStart. selectSavedTab
 * switches to the tab at position 3, runs the pending replace and returns the visible child list.
 */
package com.zendera.tcaudio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.binding.FragmentPlaylistBinding;
import com.zendera.tcaudio.util.Logger;

import java.util.Iterator;
import java.util.Objects;

public final class PlaylistFragment extends Fragment {
    private static final String TAG = PlaylistFragment.class.getSimpleName();

    private FragmentPlaylistBinding binding;

    public TabLayout tabLayout;

    private TabLayout.OnTabSelectedListener tabSelectedListener;

    /** Set by a refresh that arrives while this screen is stopped; onStart rebuilds the tab then. */
    private boolean refreshPending;

    /**
     * A Refresh, or a finished save, rebuilds the selected tab's list as choosing that tab does.
     * Registered for the life of the view, as a Refresh is pressed on a screen that covers this one.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo(TAG, "refreshReceiver > " + intent.getAction());
            // Committing a fragment transaction after state has been saved throws
            // IllegalStateException, so the rebuild waits for onStart.
            if (isStateSaved()) {
                refreshPending = true;
            } else {
                // With no tab selected the position is -1 and getTabAt returns null, so the
                // listener falls into its no-tab branch.
                tabSelectedListener.onTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
            }
        }
    };

    /**
     * Returns the last visible child found, or null when none is visible; the count is only
     * logged. If tab 3 is already selected, select() fires the empty onTabReselected, so the
     * current child is kept. Each visible child is cast to MediaBaseFragment.
     */
    public final MediaBaseFragment selectSavedTab(String savedFilePath) {
        Logger.logInfo(TAG, "replaceToSavedFragment > savedFilePath: " + savedFilePath);

        TabLayout.Tab tabAt = tabLayout.getTabAt(3);

        if (tabAt != null) {
            // Selecting a different tab runs onTabSelected, whose replace is committed
            // asynchronously; it is run now, so the scan below sees the tab's new list.
            tabAt.select();
            getChildFragmentManager().executePendingTransactions();
        }

        MediaBaseFragment mediaActiveFragment = null;

        int visibleFragmentCount = 0;

        FragmentManager fragmentManager = getChildFragmentManager();

        Iterator<Fragment> iterator = fragmentManager.getFragments().iterator();

        while (iterator.hasNext()) {
            Fragment fragment = iterator.next();
            if (fragment.isVisible()) {
                ++visibleFragmentCount;
                mediaActiveFragment = (MediaBaseFragment) fragment;
            }
        }

        Logger.logInfo(TAG, "doHandleByStartedFromWhere > visibleFragmentCount is " + visibleFragmentCount);

        return mediaActiveFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.getString("param1");
            arguments.getString("param2");
        }

        // On recreation the child manager restores its own children, so adding again would stack a
        // second list in the container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.add(R.id.tabContentPlaylist, new MylistFragment());
            transaction.commit();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = FragmentPlaylistBinding.inflate(inflater, container, false);
        FrameLayout view = this.binding.getRoot();
        this.tabLayout = view.findViewById(R.id.tabsPlaylist);

        // Each new view gets a new listener, and the receiver and onStart use the one made most
        // recently.
        this.tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Logger.logInfo("onTabSelected", String.valueOf(tab != null ? tab.getText() : null));
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                Fragment fragment;
                // Tab labels are compared exactly with these literals; a tab with any other text,
                // or a null tab, falls to the last branch.
                if (Objects.equals(tab != null ? tab.getText() : null, "My")) {
                    fragment = new MylistFragment();
                } else if (Objects.equals(tab != null ? tab.getText() : null, "Folder")) {
                    fragment = new FolderListFragment();
                } else if (Objects.equals(tab != null ? tab.getText() : null, "Tag")) {
                    fragment = new TagListFragment();
                } else if (Objects.equals(tab != null ? tab.getText() : null, "Saved")) {
                    fragment = new SavedlistFragment();
                } else if (Objects.equals(tab != null ? tab.getText() : null, "Album")) {
                    fragment = new AlbumListFragment();
                } else if (Objects.equals(tab != null ? tab.getText() : null, "Artist")) {
                    fragment = new ArtistListFragment();
                } else if (Objects.equals(tab != null ? tab.getText() : null, "All")) {
                    fragment = new AllListFragment();
                } else {
                    Logger.logInfo("playlist", "no tab");

                    // An empty transaction is committed and the current child stays in place.
                    transaction.commit();
                    return;
                }
                // replace drops whatever child is in the container, so the old list and its state
                // are discarded and a new instance starts fresh.
                transaction.replace(R.id.tabContentPlaylist, fragment);

                transaction.commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        this.tabLayout.addOnTabSelectedListener(this.tabSelectedListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zendera.tcaudio.intent.action.refresh.filelist");
        filter.addAction("com.zendera.tcaudio.intent.action.refresh.favorlist");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(refreshReceiver, filter);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (refreshPending) {
            refreshPending = false;
            tabSelectedListener.onTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView. The receiver lives only as long as the view
        // because its work needs tabLayout.
        requireContext().unregisterReceiver(refreshReceiver);
        super.onDestroyView();
        this.binding = null;
    }
}
