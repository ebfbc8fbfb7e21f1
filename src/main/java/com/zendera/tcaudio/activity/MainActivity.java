/*
 * Hosts the app's main screen: a fragment container switched by bottom navigation, a now-playing
 * bar fed by the bound audio service, and a toolbar menu rebuilt for whichever fragment is
 * showing. onCreate reads the launch intent into fromWhere, savedFilePath and sharedAudioItem,
 * registers the broadcast receivers and asks for media permissions, and only a grant installs the
 * bottom navigation and its first fragment. onResume starts and binds the service, and the
 * connection callback stores the binder, sends the refresh broadcast and calls
 * handleStartedFromWhere. fromWhere is shared between those paths and is cleared once a branch has
 * acted on it, so a branch that cannot act yet is retried on the next resume or connection.
 */
package com.zendera.tcaudio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.TcAudioApplication;
import com.zendera.tcaudio.binding.ActivityMainBinding;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.service.AudioService;
import com.zendera.tcaudio.swipe.CoinStore;
import com.zendera.tcaudio.swipe.DialogHelper;
import com.zendera.tcaudio.swipe.Prefs;
import com.zendera.tcaudio.swipe.SortSettings;
import com.zendera.tcaudio.util.AlbumArtUtil;
import com.zendera.tcaudio.util.ImageLoader;
import com.zendera.tcaudio.util.Logger;
import com.zendera.tcaudio.util.StorageUtil;
import com.zendera.tcaudio.util.TimeFormatter;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Receivers, click listeners and the service connection are built as fields in the constructor, so
 * they exist before onCreate registers or attaches them.
 */
public final class MainActivity extends AppCompatActivity {
    private final String tag;
    /**
     * Holds the view binding, created by BindingFactory the first time getBinding is called;
     * onCreate makes that first call when it sets the content view.
     */
    private final Lazy bindingLazy;
    private SharedPreferences prefs;
    /**
     * Request code for the pre-API-33 storage read permission; onRequestPermissionsResult tells
     * the two requests apart by comparing against this field and mediaPermissionRequestCode.
     */
    private final int readPermissionRequestCode;
    private final int mediaPermissionRequestCode;
    /**
     * Requested together on API 33 and later, and a grant there needs every entry in this array
     * granted; a single refusal makes the whole request count as denied.
     */
    private final String[] mediaPermissions;
    private Context context;
    /**
     * Set only by the service connection callbacks, together with audioService;
     * isAudioServiceEnabled needs both to be set before any binder call is made.
     */
    private boolean serviceBound;
    private IAudioService audioService;
    /**
     * Starts true, is replaced by the saved preference in onCreate and later by screenOnReceiver,
     * but takes effect on the window only at the next onResume.
     */
    private boolean keepScreenOn;
    private BroadcastReceiver sdCardReceiver;
    private BroadcastReceiver coinReceiver;
    private BroadcastReceiver screenOnReceiver;
    private BroadcastReceiver killReceiver;
    private BroadcastReceiver audioServiceReceiver;
    private TextView folderPathText;
    private LinearLayout playingInfoLayout;
    private ImageButton thumbButton;
    private ImageButton playPauseButton;
    private TextView titleText;
    /**
     * Null until onPrepareOptionsMenu runs, so coinReceiver checks it before changing the icon.
     */
    private MenuItem coinMenuItem;
    /**
     * Snapshot of the service queue taken on each refresh broadcast; the current item is picked
     * from it by the service's queue index.
     */
    private List<Track> playingAudioFileList;
    private Track currentAudioItem;
    private View.OnClickListener playingInfoClickListener;
    private View.OnClickListener playPauseClickListener;
    /**
     * Origin marker taken from the launch intent's extra, or forced to the other-app marker for
     * ACTION_VIEW intents; each handler that consumes it sets it back to null so it acts only
     * once.
     */
    private String fromWhere;
    private String savedFilePath;
    /**
     * Track resolved from an ACTION_VIEW URI; it stays set until the service is bound and the
     * track has been queued.
     */
    private Track sharedAudioItem;
    private final ServiceConnection serviceConnection;
    private View mainLayout;
    private AdView adView;
    private com.google.android.gms.ads.interstitial.InterstitialAd adInterstitial;

    public MainActivity() {
        super();
        this.tag = MainActivity.class.getSimpleName();
        this.bindingLazy = LazyKt.lazy(new BindingFactory());
        this.readPermissionRequestCode = 0x65;
        this.mediaPermissionRequestCode = 0x66;
        this.mediaPermissions = new String []{"android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS"};
        this.keepScreenOn = true;
        this.sdCardReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo(MainActivity.this.tag, ("onReceive : " + intent.getAction()));
                // Of the actions the sdCard filters let through, only the unmounted, removed,
                // bad-removal and eject actions produce the toast; mounted, checking, shared and
                // provider-changed broadcasts are only logged.
                if (!Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()) && !Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction()) && !Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction()) && !Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) return;
                Toast.makeText(MainActivity.this.getContext(), MainActivity.this.getString(R.string.no_sdcard_alert), 1).show();
            }
        };
        this.coinReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo(MainActivity.this.tag, ("onReceive: " + (intent != null ? intent.getAction() : null)));
                if (context == null || intent == null) return;
                // The action is checked again here even though the local filter registered in
                // onCreate accepts only this action.
                if (!"com.zendera.tcaudio.intent.action.coin.amount.changed".equals(intent.getAction())) return;
                Logger.logInfo(MainActivity.this.tag, "INTENT_ACTION_COIN_AMOUNT_CHANGED");
                // The icon reflects the stored coin count: for example 3 coins shows the flash-on
                // icon and 0 coins the flash-off icon, matching the choice made in
                // onPrepareOptionsMenu.
                int coins = CoinStore.instance.getCoins(context);
                MenuItem menuItem = MainActivity.this.getCoinMenuItem();
                if (menuItem == null) return;
                menuItem.setIcon(coins > 0 ? R.drawable.ic_baseline_flash_on_24_white : R.drawable.ic_baseline_flash_off_24_white);
            }
        };
        this.screenOnReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo(MainActivity.this.tag, ("onReceive: " + (intent != null ? intent.getAction() : null)));
                if (context == null || intent == null) return;
                Logger.logInfo(MainActivity.this.tag, ("onReceive : " + intent.getAction()));
                if (!"com.zendera.tcaudio.intent.from.setting.screenon.checking".equals(intent.getAction())) return;
                // A missing extra counts as true; the new value is only stored here, and the
                // window flag changes at the next onResume.
                MainActivity.this.setKeepScreenOn(intent.getBooleanExtra("com.zendera.tcaudio.intent.key.screenon.checking", true));
                Logger.logInfo(MainActivity.this.tag, ("keep screen on check: " + MainActivity.this.isKeepScreenOn()));
            }
        };
        this.killReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo(MainActivity.this.tag, ("onReceive: " + (intent != null ? intent.getAction() : null)));
                // A finishing activity ignores kill broadcasts, so finish is not called on it a
                // second time.
                if (MainActivity.this.isFinishing()) {
                    return;
                }
                if (context == null) return;
                if (intent == null) return;
                // killByError and forceKill go to forcedFinish, appAllKill goes to shutdown, and
                // any other action is ignored; both targets finish the activity and then kill the
                // process.
                if (!"com.zendera.tcaudio.intent.action.killByError".equals(intent.getAction()) && !"com.zendera.tcaudio.intent.action.forceKill".equals(intent.getAction())) {
                    if (!"com.zendera.tcaudio.intent.action.appAllKill".equals(intent.getAction())) return;
                    MainActivity.this.shutdown();
                    return;
                }
                MainActivity.this.forcedFinish();
            }
        };
        // Refreshes the now-playing bar from the state of the audio service.
        this.audioServiceReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                // Until the connection callback has stored the binder, refresh broadcasts are
                // dropped and the bar keeps its previous state.
                if (!MainActivity.this.isAudioServiceEnabled()) return;
                try {
                    IAudioService service = MainActivity.this.getAudioService();
                    MainActivity.this.setPlayingAudioFileList(service != null ? service.getQueue() : null);
                    Logger.logInfo(MainActivity.this.tag, ("mAudioServiceReqReceiver > mPlayingAudioFileList.size: " + (MainActivity.this.getPlayingAudioFileList() != null ? Integer.valueOf(MainActivity.this.getPlayingAudioFileList().size()) : null)));
                    if (MainActivity.this.getPlayingAudioFileList() != null && MainActivity.this.getPlayingAudioFileList().size() > 0) {
                        // The service's queue index picks the current track from the snapshot;
                        // with four queued tracks and index 2 the bar shows the third one.
                        MainActivity.this.currentAudioItem = MainActivity.this.getPlayingAudioFileList().get(MainActivity.this.getAudioService().getQueueIndex());
                        ImageLoader.loadSongArtworkFallback(MainActivity.this.currentAudioItem, MainActivity.this.thumbButton, MainActivity.this);
                        if (MainActivity.this.titleText != null) {
                            MainActivity.this.titleText.setText(MainActivity.this.currentAudioItem != null ? MainActivity.this.currentAudioItem.getFileName() : null);
                        }
                        // The folder line shows whatever TimeFormatter.getFolder derives from the
                        // track's full path.
                        MainActivity.this.folderPathText.setText(TimeFormatter.getFolder(MainActivity.this.currentAudioItem != null ? MainActivity.this.currentAudioItem.getFileFullPath() : null));
                        Drawable drawable;
                        // The button shows the action a tap will take: a pause icon while playing
                        // and a play icon while stopped or paused.
                        if (MainActivity.this.getAudioService().isPlaying()) {
                            drawable = MainActivity.this.getResources().getDrawable(R.drawable.ic_pause_black_24dp);
                        } else {
                            drawable = MainActivity.this.getResources().getDrawable(R.drawable.ic_play_black_24dp);
                        }
                        MainActivity.this.playPauseButton.setImageDrawable(drawable);
                        MainActivity.this.playingInfoLayout.setVisibility(View.VISIBLE);
                        // Only the AudioService origin, matched without regard to case, opens the
                        // player here; fromWhere is cleared first so later refresh broadcasts do
                        // not open it again.
                        if (MainActivity.this.fromWhere == null) return;
                        if (!kotlin.text.StringsKt.equals(MainActivity.this.fromWhere, "com.zendera.tcaudio.intent.from.AudioService", true)) return;
                        MainActivity.this.fromWhere = null;
                        Intent intent2 = new Intent(MainActivity.this.getApplicationContext(), AudioPlayerActivity.class);
                        // The dontplay marker asks the player screen to show the current track
                        // without starting a new one.
                        intent2.putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.AudioListActivity.dontplay");
                        MainActivity.this.startActivity(intent2);
                        return;
                    }
                    // fromWhere is dropped because there is nothing to show.
                    MainActivity.this.playingInfoLayout.setVisibility(View.GONE);
                    MainActivity.this.fromWhere = null;
                    return;
                }
                catch (RemoteException ex) {
                    ex.printStackTrace();
                    Logger.logDebug(MainActivity.this.tag, ex.toString());
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logDebug(MainActivity.this.tag, ("onReceive : " + ex));
                }
            }
        };
        // Shared by the bar layout and its thumbnail, both of which open the player with the
        // dontplay marker, just as the refresh path does.
        this.playingInfoClickListener = v -> {
            Intent intent = new Intent(MainActivity.this.getApplicationContext(), AudioPlayerActivity.class);
            intent.putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.AudioListActivity.dontplay");
            MainActivity.this.startActivity(intent);
        };
        this.playPauseClickListener = new View.OnClickListener(){

            @Override
            public final void onClick(View view) {
                try {
                    // A playing track is paused. Otherwise play() starts it, and a failed start
                    // only gets a toast. In every case the refresh broadcast then updates the bar.
                    if (MainActivity.this.getAudioService().isPlaying()) {
                        MainActivity.this.getAudioService().pause();
                    } else if (!MainActivity.this.getAudioService().play()) {
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.cant_play_alert), 1).show();
                    }
                    // This action is in the filter audioServiceReceiver registers in onCreate, so
                    // the bar is redrawn with the new play state.
                    MainActivity.this.sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioServiceInMain"));
                }
                catch (Exception ex) {
                    Logger.logDebug(MainActivity.this.getString(R.string.app_name), ex.getMessage());
                }
            }
        };
        // Bridges binding to the UI: the binder is stored before the refresh broadcast and before
        // handleStartedFromWhere, since both read the service through isAudioServiceEnabled and
        // getAudioService.
        this.serviceConnection = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Logger.logInfo(MainActivity.this.tag, ("onServiceConnected() with " + className.getShortClassName()));
                MainActivity.this.setAudioService(IAudioService.Stub.asInterface(service));
                MainActivity.this.setServiceBound(true);
                MainActivity.this.sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioServiceInMain"));
                MainActivity.this.handleStartedFromWhere();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Logger.logInfo(MainActivity.this.tag, ("onServiceDisconnected() with " + className.getShortClassName()));
                // Clearing both fields makes isAudioServiceEnabled false, so later refresh
                // broadcasts and shared-file handling skip the service.
                MainActivity.this.setAudioService(null);
                MainActivity.this.setServiceBound(false);
            }
        };
    }

    /**
     * Casts the lazily created binding; the first call inflates the layout and later calls return
     * that same instance.
     */
    private ActivityMainBinding getBinding() {
        return (ActivityMainBinding) this.bindingLazy.getValue();
    }

    /**
     * Returns the first fragment, in list order, for which isVisible() is true. Returns null for an empty
     * list or no match.
     */
    private final Fragment findTopFragment(List<? extends Fragment> list) {
        for (Fragment fragment : list) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Confirming sends appAllKill, which the kill receiver turns into shutdown; cancelling shows
     * the interstitial ad only when one has been set on the field.
     */
    public final void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.app_quit_notice);
        builder.setPositiveButton(this.getString(R.string.ok_btn_name), (dialogInterface, n) -> this.sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.appAllKill")));
        builder.setNegativeButton(this.getString(R.string.cancel_btn_name), (dialogInterface, n) -> {
            com.google.android.gms.ads.interstitial.InterstitialAd interstitial = this.getAdInterstitial();
            if (interstitial == null) return;
            interstitial.show(this);
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setTitle(this.getString(R.string.app_name));
        alertDialog.show();
    }

    /**
     * finish is called first and then the process is killed, so code placed after this call in a
     * caller is not expected to run.
     */
    public final void shutdown() {
        Logger.logInfo(this.tag, "shutdown()");
        this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Adds a never-shown-as-action item that switches the playlist tab's content fragment into
     * edit mode, found through the child manager of the fragment in main_container.
     */
    public final void addEditModeMenu(Menu menu) {
        MenuItem menuItem = menu != null ? menu.add(0, 0, 0, R.string.menu_edit_mode) : null;
        if (menuItem != null) {
            menuItem.setShowAsActionFlags(0);
        }
        if (menuItem == null) return;
        menuItem.setOnMenuItemClickListener(it -> {
            Fragment fragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.main_container);
            Logger.logInfo(MainActivity.this.tag, "play list");
            FragmentManager childManager;
            Fragment tabFragment;
            if (fragment != null && (childManager = fragment.getChildFragmentManager()) != null) {
                tabFragment = childManager.findFragmentById(R.id.tabContentPlaylist);
            } else {
                tabFragment = null;
            }
            // Only a MediaBaseFragment in the tab slot can take edit mode; any other fragment or
            // an empty slot leaves the click with no effect, though it still counts as handled.
            if (tabFragment instanceof MediaBaseFragment) {
                Logger.logInfo(MainActivity.this.tag, "play list > my list");
                ((MediaBaseFragment) tabFragment).setEditMode(true);
            }
            return true;
        });
    }

    /**
     * n is the coin count passed in from onPrepareOptionsMenu: with 4 coins the item opens the
     * coin shortage dialog, and with 5 or more it opens the new playlist dialog.
     */
    public final void addNewPlaylistMenu(Menu object, int n) {
        MenuItem menuItem = object != null ? object.add(0, 0, 0, R.string.menu_new_playlist) : null;
        if (menuItem != null) {
            menuItem.setShowAsActionFlags(0);
        }
        if (menuItem == null) return;
        menuItem.setOnMenuItemClickListener(menuItem2 -> {
            if (n < 5) {
                DialogHelper.Dialogs dialogs = DialogHelper.instance;
                Context dialogContext = this.getContext();
                dialogs.showCoinShortageDialog(dialogContext, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // -1 is DialogInterface.BUTTON_POSITIVE; only that button replaces the
                        // container with the store, and any other button just closes the dialog.
                        if (i != -1) return;
                        FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_container, new StoreFragment());
                        transaction.commit();
                    }
                });
                return true;
            }
            MainActivity.this.showNewPlaylistDialog();
            return true;
        });
    }

    public final void addQuitMenu(Menu menu) {
        MenuItem menuItem = menu != null ? menu.add(0, 0, 0, R.string.menu_app_quit) : null;
        if (menuItem != null) {
            menuItem.setShowAsActionFlags(0);
        }
        if (menuItem == null) return;
        menuItem.setOnMenuItemClickListener(it -> {
            Logger.logInfo(MainActivity.this.tag, "addMenuQuitApp > finish() > killProcess");
            MainActivity.this.showQuitDialog();
            return true;
        });
    }

    public final void addSettingMenu(Menu menu) {
        MenuItem menuItem = menu != null ? menu.add(0, 0, 0, R.string.menu_setting) : null;
        if (menuItem != null) {
            menuItem.setShowAsActionFlags(0);
        }
        if (menuItem == null) return;
        menuItem.setOnMenuItemClickListener(menuItem2 -> {
            Logger.logInfo(MainActivity.this.tag, "addMenuSettingApp");
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            MainActivity.this.startActivity(intent);
            return true;
        });
    }

    /**
     * Builds a submenu in group 1 with ids 10 and 11, the same ids onOptionsItemSelected switches
     * on; the stored sort type decides which one starts checked.
     */
    public final void addSortMenu(Menu menu) {
        SubMenu subMenu = menu != null ? menu.addSubMenu(R.string.menu_sort) : null;
        MenuItem ascendItem = subMenu != null ? subMenu.add(1, 10, 0, R.string.menu_sort_name_ascend) : null;
        MenuItem descendItem = subMenu != null ? subMenu.add(1, 11, 0, R.string.menu_sort_name_descend) : null;
        if (ascendItem != null) {
            ascendItem.setCheckable(true);
        }
        if (descendItem != null) {
            descendItem.setCheckable(true);
        }
        // An exclusive checkable group, so checking one sort item unchecks the other.
        subMenu.setGroupCheckable(1, true, true);
        int sortType = SortSettings.instance.getSortType(this.context);
        // Stored type 11 checks descending; 10 and any other value, such as one never saved, check
        // ascending.
        if (sortType != 10) {
            if (sortType != 11) {
                if (ascendItem == null) return;
            } else {
                if (descendItem == null) return;
                descendItem.setChecked(true);
                return;
            }
        } else if (ascendItem == null) return;
        ascendItem.setChecked(true);
    }

    /**
     * Runs from onResume and from onServiceConnected, and acts only on the FileSaveService and
     * other-app origins; any other origin, or none, leaves everything unchanged.
     */
    public final void handleStartedFromWhere() {
        Logger.logInfo(this.tag, ("doHandleByStartedFromWhere > mFromWhere: " + this.fromWhere));
        String s = this.fromWhere;
        if (s == null) {
            return;
        }
        if (kotlin.text.StringsKt.equals(s, "com.zendera.tcaudio.intent.from.FileSaveService", true)) {
            Logger.logInfo(this.tag, ("doHandleByStartedFromWhere > mSavedFilePath: " + this.savedFilePath));
            // The fragment list is read again below only to log its size; the top fragment comes
            // from the first read.
            List<Fragment> list = this.getSupportFragmentManager().getFragments();
            Fragment fragment = this.findTopFragment(list);
            String s2 = this.tag;
            list = this.getSupportFragmentManager().getFragments();
            Logger.logInfo(s2, ("doHandleByStartedFromWhere > supportFragmentManager.fragments.count(): " + list.size()));
            // Unless PlaylistFragment is the visible top fragment, fromWhere is kept, so the next
            // resume or service connection tries again.
            if (!(fragment instanceof PlaylistFragment)) return;
            Logger.logInfo(this.tag, "doHandleByStartedFromWhere > topFragment is PlaylistFragment");
            // The saved path is stored app-wide before the Saved tab is shown, which scrolls to it
            // when it resumes, and before fromWhere is cleared.
            TcAudioApplication.getInstance().setSelectedValue(this.savedFilePath);
            // selectSavedTab receives the same path and returns the child fragment it shows, which
            // is checked below only for logging.
            MediaBaseFragment childTopFragment = ((PlaylistFragment) fragment).selectSavedTab(this.savedFilePath);
            this.fromWhere = null;
            if (!(childTopFragment instanceof MediaBaseFragment)) return;
            Logger.logInfo(this.tag, "doHandleByStartedFromWhere > topFragment child is MediaBaseFragment");
            Logger.logInfo(this.tag, ("doHandleByStartedFromWhere > childTopFragment.mFileList.count: " + childTopFragment.getItems().size()));
        } else {
            // The other-app branch also needs the track resolved by handleIntent; without one
            // nothing happens and fromWhere stays set.
            if (!kotlin.text.StringsKt.equals(this.fromWhere, "com.zendera.tcaudio.intent.from.other.app", true)) return;
            if (this.sharedAudioItem == null) return;
            Track sharedItem = this.sharedAudioItem;
            Logger.logInfo(this.tag, ("From other app call -> shared audio : " + sharedItem.getFileName()));
            Track[] trackArray = new Track[]{this.sharedAudioItem};
            // A one-element queue holding just the shared track.
            List list = kotlin.collections.CollectionsKt.mutableListOf(trackArray);
            // When the service is not bound yet, a toast is shown and fromWhere and
            // sharedAudioItem are kept, so onServiceConnected repeats this branch once the binder
            // arrives.
            if (this.isAudioServiceEnabled()) {
                try {
                    if (this.audioService != null) {
                        // The queue is emptied before the new list is added.
                        this.audioService.clearQueue();
                    }
                    if (this.audioService != null) {
                        this.audioService.addToQueue(list);
                    }
                    if (this.audioService != null) {
                        // Index 0 is the shared track, the only entry in the new queue.
                        this.audioService.setPlayIndex(0);
                    }
                } catch (RemoteException ex) {
                    // A failed binder call is rethrown unchecked and is not caught anywhere in
                    // this method.
                    throw new RuntimeException(ex);
                }
                Intent intent = new Intent(this.context, AudioPlayerActivity.class);
                // The newplay marker, unlike dontplay, asks the player screen to start the newly
                // queued track.
                intent.putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.AudioListActivity.newplay");
                this.startActivity(intent);
                this.fromWhere = null;
                this.sharedAudioItem = null;
            } else {
                Logger.showToast(this.context, "isAudioServiceEnable() -> false", 0);
            }
        }
    }

    /**
     * The kill receiver's target for killByError and forceKill; it does the same two steps as
     * shutdown.
     */
    public final void forcedFinish() {
        Logger.logInfo(this.tag, "forcedFinish()");
        this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Resolves a content URI in two queries: first the display name from the URI itself, then the
     * media store audio row with that same name. Either lookup coming up empty returns a Track
     * with no id, path or name set.
     */
    public final Track getAudioItemFromContentUri(Uri uri) {
        Logger.logInfo(this.tag, ("getAudioItemFromContentUri : " + uri));
        Track track = new Track();
        Context applicationContext = this.getApplicationContext();
        Cursor cursor = applicationContext.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
        // A URI that no provider serves, such as a file:// one, gives no cursor: the lookup fails.
        if (cursor == null) return track;
        String displayName;
        Throwable error = null;
        try {
            // getColumnIndexOrThrow throws when the provider lacks the column; closeFinally closes
            // the cursor on every path and rethrows the original error.
            int displayNameColumn = cursor.getColumnIndexOrThrow("_display_name");
            // Only the first row is read; with no rows the name is null and the second query is
            // skipped.
            if (cursor.moveToNext()) {
                displayName = cursor.getString(displayNameColumn);
            } else {
                displayName = null;
            }
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            CloseableKt.closeFinally(cursor, error);
        }
        Logger.logInfo(this.tag, ("getAudioItemFromContentUri > displayName : " + displayName));
        if (displayName != null) {
            String[] stringArray2 = new String[]{"_id", "_data", "_display_name"};
            String[] stringArray3 = new String[]{displayName};
            Context applicationContext2 = this.getApplicationContext();
            // The display name is bound as a selection argument rather than joined into the
            // clause, so quotes in the name cannot change the query.
            Cursor dataCursor = applicationContext2.getContentResolver().query(AlbumArtUtil.getAudioContentUri(), stringArray2, "_display_name = ?", stringArray3, null);
            Throwable dataError = null;
            try {
                int idColumn = dataCursor.getColumnIndexOrThrow("_id");
                int dataColumn = dataCursor.getColumnIndexOrThrow("_data");
                int nameColumn = dataCursor.getColumnIndexOrThrow("_display_name");
                // If several audio files share the display name, the first row the provider
                // returns supplies the id and path.
                if (dataCursor.moveToNext()) {
                    long id = dataCursor.getLong(idColumn);
                    String data = dataCursor.getString(dataColumn);
                    String name = dataCursor.getString(nameColumn);
                    Logger.logInfo(this.tag, ("getAudioItemFromContentUri > data : " + data));
                    track.setTrackId(id);
                    // The _data path goes into the fileFullPath field, and handleIntent reads it back
                    // from there as the path.
                    track.setFileFullPath(data);
                    track.setFileName(name);
                }
            } catch (Throwable ex) {
                dataError = ex;
                throw ex;
            } finally {
                CloseableKt.closeFinally(dataCursor, dataError);
            }
        }
        return track;
    }

    public final IAudioService getAudioService() {
        return this.audioService;
    }

    public final Context getContext() {
        return this.context;
    }

    public final com.google.android.gms.ads.interstitial.InterstitialAd getAdInterstitial() {
        return this.adInterstitial;
    }

    public final boolean isKeepScreenOn() {
        return this.keepScreenOn;
    }

    public final MenuItem getCoinMenuItem() {
        return this.coinMenuItem;
    }

    public final List<Track> getPlayingAudioFileList() {
        return this.playingAudioFileList;
    }

    /**
     * True only after onServiceConnected and before onServiceDisconnected, when both the bound
     * flag and the binder are set.
     */
    public final boolean isAudioServiceEnabled() {
        if (!this.serviceBound) return false;
        if (this.audioService == null) return false;
        return true;
    }

    /**
     * Looks up the same tab slot as the edit-mode menu; when there is no MediaBaseFragment there,
     * the answer is false.
     */
    public final boolean isPlaylistEditMode() {
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.main_container);
        FragmentManager childManager;
        Fragment tabFragment;
        if (fragment != null && (childManager = fragment.getChildFragmentManager()) != null) {
            tabFragment = childManager.findFragmentById(R.id.tabContentPlaylist);
        } else {
            tabFragment = null;
        }
        if (tabFragment instanceof MediaBaseFragment) {
            return ((MediaBaseFragment) tabFragment).isEditMode();
        }
        return false;
    }

    /**
     * Reached from the toolbar click listener set in onCreate; it opens a fixed web address in
     * whichever app handles ACTION_VIEW.
     */
    public final void openHomepage() {
        this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.audio-player.example")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo(this.tag, "onCreate()");
        super.onCreate(savedInstanceState);
        // The binding is inflated here by its first use, and the layout views that bindViews looks
        // up exist from this point on.
        this.setContentView(this.getBinding().getRoot());
        // The context field must be set before handleIntent, which passes it to a toast, and
        // before the receiver and permission calls below use it.
        this.context = this;
        Intent startIntent = this.getIntent();
        this.handleIntent(startIntent);
        // Without mounted external storage the user is warned, every kill receiver is told to
        // quit, and this process is killed.
        if (!StorageUtil.isExternalStorageMounted()) {
            Toast.makeText(this.context, this.getString(R.string.no_sdcard_alert), 1).show();
            this.sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.appAllKill"));
            this.shutdown();
        }
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setOnClickListener(v -> {
            Logger.logInfo(this.tag, "toolbar click");
            this.openHomepage();
        });
        // bindViews has to run before the ad check because it is the step that assigns adView.
        this.bindViews();
        if (this.adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // The media broadcasts carry a file:// URI, which only a filter with that scheme matches.
        intentFilter.addDataScheme("file");
        // A second filter without a data scheme, registered to the same receiver, which logs and
        // ignores this action.
        IntentFilter providerFilter = new IntentFilter("android.intent.action.PROVIDER_CHANGED");

        int sdkInt = android.os.Build.VERSION.SDK_INT;
        // From API 33 on, registerReceiver takes an export flag: the media filters are exported
        // since the system sends them, while the app's own actions are not.
        if (sdkInt >= android.os.Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(sdCardReceiver, intentFilter, RECEIVER_EXPORTED);
            this.registerReceiver(sdCardReceiver, providerFilter, RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(sdCardReceiver, intentFilter);
            this.registerReceiver(sdCardReceiver, providerFilter);
        }

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService");
        intentFilter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioServiceInMain");
        intentFilter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService.trackend");
        intentFilter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed");

        if (sdkInt >= android.os.Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(audioServiceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(audioServiceReceiver, intentFilter);
        }

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.zendera.tcaudio.intent.action.killByError");
        intentFilter.addAction("com.zendera.tcaudio.intent.action.forceKill");
        intentFilter.addAction("com.zendera.tcaudio.intent.action.appAllKill");

        if (sdkInt >= android.os.Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(killReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 this overload lets through only senders holding the named permission.
            this.registerReceiver(killReceiver, intentFilter, "com.zendera.tcaudio.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.zendera.tcaudio.intent.from.setting.screenon.checking");

        if (sdkInt >= android.os.Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(screenOnReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(screenOnReceiver, intentFilter, "com.zendera.tcaudio.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Registered with the local manager, so only broadcasts sent through LocalBroadcastManager
        // in this process reach the coin receiver.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.coinReceiver, new IntentFilter("com.zendera.tcaudio.intent.action.coin.amount.changed"));

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the preference has never been saved, matching the field's initial
        // value.
        this.keepScreenOn = prefs.getBoolean("prefkey_setting_check_screenon", true);

        // The permission result decides whether onPermissionGranted sets up navigation; until then
        // the container shows no fragment.
        if (sdkInt >= android.os.Build.VERSION_CODES.TIRAMISU) {
            this.requestStoragePermissions(this.mediaPermissions, this.mediaPermissionRequestCode);
        } else {
            this.requestStoragePermissions(new String[]{ "android.permission.READ_EXTERNAL_STORAGE" }, readPermissionRequestCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logInfo(this.tag, "onCreateOptionsMenu");
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo(this.tag, "onDestroy()");
        Logger.logInfo(this.tag, "unbindService()");
        this.unbindService(this.serviceConnection);
        this.serviceBound = false;

        Logger.logInfo(this.tag, "unregisterReceiver()");
        unregisterReceiver(sdCardReceiver);
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(killReceiver);
        unregisterReceiver(screenOnReceiver);

        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(coinReceiver);

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logInfo(this.tag, "onNewIntent()");
        super.onNewIntent(intent);
        if (intent != null) {
            handleIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.main_container);

        Fragment tabFragment = null;
        FragmentManager childManager = (fragment != null) ? fragment.getChildFragmentManager() : null;
        if (childManager != null) {
            tabFragment = childManager.findFragmentById(R.id.tabContentPlaylist);
        }

        switch (item.getItemId()) {
            // Ids 10 and 11 come from addSortMenu; each one checks its item, tells the tab
            // fragment, and saves the id, which addSortMenu reads back to pick the checked item
            // next time.
            case 10: {
                Logger.showToast(this, this.getString(R.string.menu_sort_name_ascend), 0);
                item.setChecked(true);
                // The sort id reaches the tab fragment through onSortTypeChanged.
                if (tabFragment instanceof MediaBaseFragment) {
                    ((MediaBaseFragment) tabFragment).onSortTypeChanged(item.getItemId());
                }

                SortSettings.SortStore sortStore = SortSettings.instance;
                int itemId = item.getItemId();

                Context applicationContext = this.getApplicationContext();
                sortStore.setSortType(itemId, applicationContext);
                return true;
            }
            case 11: {
                Logger.showToast(this, this.getString(R.string.menu_sort_name_descend), 0);
                item.setChecked(true);
                if (tabFragment instanceof MediaBaseFragment) {
                    ((MediaBaseFragment) tabFragment).onSortTypeChanged(item.getItemId());
                }

                SortSettings.SortStore sortStore = SortSettings.instance;
                int itemId = item.getItemId();

                Context applicationContext = this.getApplicationContext();
                sortStore.setSortType(itemId, applicationContext);
                return true;
            }
            // Toolbar items 1 to 3 only toast their name; any other id, including the edit,
            // playlist, setting and quit items added with id 0, goes to the superclass.
            default:
                String toastMsg;
                switch (item.getItemId()) {
                    case R.id.item1:
                        toastMsg = "item1";
                        break;
                    case R.id.item2:
                        toastMsg = "item2";
                        break;
                    case R.id.item3:
                        toastMsg = "item3";
                        break;
                    default:
                        return super.onOptionsItemSelected(item);
                }

                Logger.showToast(this, toastMsg, 0);
                return true;
        }
    }

    @Override
    protected void onPause() {
        // Pauses the banner ad while the activity is not in the foreground; onResume resumes it.
        AdView currentAdView = this.adView;
        if (currentAdView != null) {
            currentAdView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.logInfo(this.tag, "onPrepareOptionsMenu");
        if (menu != null) {
            menu.clear();
        }
        this.getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        // Kept so coinReceiver can change this item's icon when the coin count changes while the
        // menu exists.
        this.coinMenuItem = menu != null ? menu.findItem(R.id.coin) : null;

        // The same count drives the icon and the coin gate in addNewPlaylistMenu.
        int coinCount = CoinStore.instance.getCoins(this.context);
        if (this.coinMenuItem != null) {
            this.coinMenuItem.setIcon(coinCount > 0 ? R.drawable.ic_baseline_flash_on_24_white : R.drawable.ic_baseline_flash_off_24_white);
        }
        if (this.coinMenuItem != null) {
            this.coinMenuItem.setOnMenuItemClickListener(item -> {
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new StoreFragment());
                transaction.commit();
                return true;
            });
        }

        List<Fragment> list = this.getSupportFragmentManager().getFragments();
        Fragment topFragment = this.findTopFragment(list);
        String s;

        if (topFragment instanceof PlaylistFragment) {
            List<Fragment> childList = ((PlaylistFragment) topFragment).getChildFragmentManager().getFragments();
            Fragment childTopFragment = this.findTopFragment(childList);
            if (childTopFragment instanceof MylistFragment) {
                s = "MylistFragment";
                Logger.showToast(this, s, 0);
                // With the directory list showing, only the coin-gated new playlist item is added;
                // inside a list, the edit item appears only when edit mode is off.
                if (((MylistFragment) childTopFragment).getMDirsRecyclerView().getVisibility() == View.VISIBLE) {
                    this.addNewPlaylistMenu(menu, coinCount);
                } else if (!this.isPlaylistEditMode()) {
                    this.addEditModeMenu(menu);
                }
            } else if (childTopFragment instanceof FolderListFragment) {
                s = "PlaylistFragment > FolderlistFragment";
                Logger.showToast(this, s, 0);
                // The folder, album and artist tabs follow one rule: at their top-level list only
                // sort is offered, and inside an entry sort and edit are offered unless edit mode
                // is already on, in which case neither is added.
                if (((FolderListFragment) childTopFragment).getFoldersRecyclerView().getVisibility() == View.VISIBLE) {
                    this.addSortMenu(menu);
                } else if (!this.isPlaylistEditMode()) {
                    this.addSortMenu(menu);
                    this.addEditModeMenu(menu);
                }
            } else if (childTopFragment instanceof TagListFragment) {
                s = "PlaylistFragment > TaglistFragment";
                Logger.showToast(this, s, 0);
                this.addSortMenu(menu);
            } else if (childTopFragment instanceof SavedlistFragment) {
                s = "PlaylistFragment > SavedlistFragment";
                Logger.showToast(this, s, 0);
                if (!this.isPlaylistEditMode()) {
                    this.addSortMenu(menu);
                    this.addEditModeMenu(menu);
                }
            } else if (childTopFragment instanceof AlbumListFragment) {
                s = "PlaylistFragment > AlbumlistFragment";
                Logger.showToast(this, s, 0);
                if (((AlbumListFragment) childTopFragment).getAlbumsRecyclerView().getVisibility() == View.VISIBLE) {
                    this.addSortMenu(menu);
                } else if (!this.isPlaylistEditMode()) {
                    this.addSortMenu(menu);
                    this.addEditModeMenu(menu);
                }
            } else if (childTopFragment instanceof ArtistListFragment) {
                s = "PlaylistFragment > ArtistlistFragment";
                Logger.showToast(this, s, 0);
                if (((ArtistListFragment) childTopFragment).getArtistsRecyclerView().getVisibility() == View.VISIBLE) {
                    this.addSortMenu(menu);
                } else if (!this.isPlaylistEditMode()) {
                    this.addSortMenu(menu);
                    this.addEditModeMenu(menu);
                }
            } else if (childTopFragment instanceof AllListFragment) {
                s = "PlaylistFragment > AlllistFragment";
                Logger.showToast(this, s, 0);
                if (!this.isPlaylistEditMode()) {
                    this.addSortMenu(menu);
                    this.addEditModeMenu(menu);
                }
            } else {
                s = "PlaylistFragment > No Fragment!";
                Logger.showToast(this, s, 0);
            }
        } else {
            // Outside the playlist screen no fragment-specific items are added; the toast only
            // names the top fragment.
            s = (topFragment instanceof StoreFragment ? "StoreFragment" : (topFragment instanceof SettingsFragment ? "SettingsFragment" : "No Fragment!"));
            Logger.showToast(this, s, 0);
        }

        // Every rebuilt menu ends with the settings and quit items, whatever fragment is showing.
        this.addSettingMenu(menu);
        this.addQuitMenu(menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int length = grantResults.length;
        if (requestCode == this.mediaPermissionRequestCode) {
            Logger.logInfo(this.tag, "grantResults.size for 33: " + length);
            // No results means the request was cancelled, which grants nothing.
            boolean granted = length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false; // PERMISSION_GRANTED은 0입니다. 하나라도 거부되면 false
                    break;
                }
            }
            if (granted) {
                this.onPermissionGranted(requestCode);
                Logger.logInfo(this.tag, "grantResults for 33: PERMISSION_GRANTED");
            } else {
                this.onPermissionDenied(requestCode);
                Logger.logInfo(this.tag, "grantResults for 33: NO PERMISSION_GRANTED");
            }
        } else if (requestCode == this.readPermissionRequestCode) {
            boolean granted = length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false; // PERMISSION_GRANTED은 0입니다. 하나라도 거부되면 false
                    break;
                }
            }
            if (granted) {
                this.onPermissionGranted(requestCode);
            } else {
                this.onPermissionDenied(requestCode);
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.logInfo(this.tag, "onResume()");
        super.onResume();
        if (this.adView != null)
        {
            this.adView.resume();
        }

        Intent intent = new Intent(this.getApplicationContext(), AudioService.class);
        intent.setAction("com.zendera.tcaudio.service.action.audioservice");

        ComponentName componentName;

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            // From API 26 on, a service started while the app is in the background must be started
            // as a foreground service.
            componentName = this.startForegroundService(intent);
        } else {
            componentName = this.startService(intent);
        }

        if(componentName != null)
        {
            Logger.logInfo(this.tag, "bindService()");
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Applies the stored preference, including a change the screen-on receiver saved while
        // another screen was on top.
        if (this.keepScreenOn) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The service may not be bound yet at this point; a branch that needs it then waits for
        // onServiceConnected, which calls this method again.
        this.handleStartedFromWhere();
    }

    /**
     * The positive button replaces the container with a fresh PlaylistFragment so the list is
     * rebuilt with the new playlist.
     */
    public final void showNewPlaylistDialog() {
        DialogHelper.Dialogs dialogs = DialogHelper.instance;
        Context context = this.context;
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        dialogs.showNewPlaylistDialog(context, layoutInflater, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) return;
                Logger.logInfo(MainActivity.this.tag, "\ub9ac\uc2a4\ud2b8 \ub9ac\ud504\ub808\uc2dc");
                FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new PlaylistFragment());
                transaction.commit();
            }
        });
    }

    /**
     * Denial shows two toasts and sets up no navigation, so the main container stays empty until
     * the activity is recreated with the permission granted.
     */
    public final void onPermissionDenied(int requestCode) {
        Toast.makeText(this.getBaseContext(), this.getString(R.string.permission_denied), 0).show();
        Toast.makeText(this.getBaseContext(), this.getString(R.string.permission_setting_approval_restart_message), 1).show();
    }

    /**
     * The listener must be installed before the selection, because selecting the item calls it and
     * that call is what loads PlaylistFragment.
     */
    public final void onPermissionGranted(int requestCode) {
        Logger.logInfo(this.getBaseContext().toString(), ("\uad8c\ud55c \ud68d\ub4dd\ud568 : " + requestCode));
        this.setupBottomNavigation();
        BottomNavigationView bottomNavigation = this.getBinding().bottomNavigationView;
        bottomNavigation.setSelectedItemId(R.id.fragment_playlist);
    }

    /**
     * On API 33 and later the check and the request use the mediaPermissions field; on API 23 to
     * 32 the list passed in is used with a rationale, first-ask or settings path; below API 23
     * permissions come with the install and it goes straight to onPermissionGranted.
     */
    public final void requestStoragePermissions(String[] permissionList, int requestCode) {
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            boolean allPermissionsGranted = true;
            for (String permission : this.mediaPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            Context context = this.context;
            if (!allPermissionsGranted) {
                Logger.showToast(context, "\uad8c\ud55c \ud68d\ub4dd \uc2dc\ub3c4: " + this.mediaPermissionRequestCode, 0);
                this.requestPermissions(this.mediaPermissions, this.mediaPermissionRequestCode);
                return;
            }
            Logger.showToast(context, "\uad8c\ud55c \ud68d\ub4dd\ud568: " + this.mediaPermissionRequestCode, 0);
        } else if (sdkVersion >= Build.VERSION_CODES.M) {
            boolean hasPermission = true;
            for (String permission : permissionList) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }

            if (!hasPermission) {
                // Records whether the system request was already made once, which separates the
                // first ask from the later settings path.
                boolean isChecked = Prefs.getInstance(this.context).getBoolean("is_checked_permission_read_storage");

                // True when the user has refused before but has not blocked further prompts; the
                // snackbar's button then repeats the system request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionList[0].toString())) {
                    View layout = this.mainLayout;

                    Snackbar snackbarShow = layout != null
                            ? Snackbar.make(layout, this.getString(R.string.read_storage_permission_message), Snackbar.LENGTH_INDEFINITE)
                            : null;
                    if (snackbarShow != null) {
                        snackbarShow.setAction(this.getString(R.string.ok_btn_name), v -> {
                            Activity activity = (Activity) MainActivity.this.getContext();
                            ActivityCompat.requestPermissions(activity, permissionList, requestCode);
                        });
                        snackbarShow.show();
                    }
                    return;
                }

                // On the first ask the flag is saved before requesting, so a later refusal with
                // prompts blocked leads to the settings snackbar below.
                if (!isChecked) {
                    Prefs.getInstance(this.context).putBoolean("is_checked_permission_read_storage", true);
                    Activity activity = (Activity) this.context;
                    ActivityCompat.requestPermissions(activity, permissionList, requestCode);
                    return;
                }

                View view = this.mainLayout;
                Snackbar snackbarMake = Snackbar.make(view, this.getString(R.string.permission_setting_approval_restart_message), Snackbar.LENGTH_INDEFINITE);
                snackbarMake.setAction(this.getString(R.string.ok_btn_name), v -> {
                    Intent stAppDetail = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Context applicationContext = this.getApplicationContext();

                    // The package URI opens this app's details page in system settings, where the
                    // permission can be granted by hand.
                    Intent settingPermission = stAppDetail.setData(Uri.parse("package:" + applicationContext.getPackageName()));
                    MainActivity.this.startActivity(settingPermission);
                });
                snackbarMake.show();
                return;
            }
        }

        // Reached only when nothing had to be requested, so navigation is set up right away.
        this.onPermissionGranted(requestCode);
    }

    /**
     * Each of the three items replaces the container with a new fragment instance; returning true
     * marks the item selected, and any other id returns false so it is not selected.
     */
    public final void setupBottomNavigation() {
        this.getBinding().bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener(){

            @Override
            public final boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.fragment_playlist: {
                        FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_container, new PlaylistFragment());
                        transaction.commit();
                        break;
                    }
                    case R.id.fragment_search: {
                        FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_container, new SearchFragment());
                        transaction.commit();
                        break;
                    }
                    case R.id.fragment_store: {
                        FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_container, new StoreFragment());
                        transaction.commit();
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    public final void setAudioService(IAudioService audioService) {
        this.audioService = audioService;
    }

    public final void setServiceBound(boolean serviceBound) {
        this.serviceBound = serviceBound;
    }

    public final void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    public final void setPlayingAudioFileList(List<Track> list) {
        this.playingAudioFileList = list;
    }

    /**
     * Both the bar layout and the thumbnail get the player-opening listener, and the play button
     * gets the play or pause listener.
     */
    public final void bindViews() {
        this.mainLayout = this.findViewById(R.id.main_container);
        this.adView = (AdView)this.findViewById(R.id.main_ad_view);
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.main_playing_info_ll);
        this.playingInfoLayout = linearLayout;
        linearLayout.setOnClickListener(this.playingInfoClickListener);
        this.thumbButton = (ImageButton)this.findViewById(R.id.main_thumb_img_btn);
        ImageButton imageButton = this.thumbButton;
        imageButton.setOnClickListener(this.playingInfoClickListener);
        this.playPauseButton = (ImageButton)this.findViewById(R.id.main_play_pause_img_btn);
        ImageButton imageButton2 = this.playPauseButton;
        imageButton2.setOnClickListener(this.playPauseClickListener);
        this.titleText = (TextView)this.findViewById(R.id.main_title_txt);
        this.folderPathText = (TextView)this.findViewById(R.id.main_folderpath_txt);
    }

    /**
     * Extras are read first; an ACTION_VIEW intent with data then overrides fromWhere with the
     * other-app marker and resolves the URI into sharedAudioItem for handleStartedFromWhere.
     */
    public final void handleIntent(Intent intent) {
        this.fromWhere = intent.getStringExtra("com.zendera.tcaudio.intent.from.where");
        this.savedFilePath = intent.getStringExtra("com.zendera.tcaudio.intent.key.saved.filepath.string");
        if (intent.getAction() != null && "android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null) {
            Uri data = intent.getData();
            Context applicationContext = this.getApplicationContext();
            // Notifies observers of the audio content URI before the shared file is looked up in
            // it.
            applicationContext.getContentResolver().notifyChange(AlbumArtUtil.getAudioContentUri(), null);
            this.fromWhere = "com.zendera.tcaudio.intent.from.other.app";
            Track sharedItem = null;
            // A failed lookup still gives a Track, just with its fields unset, so sharedAudioItem
            // is non-null whenever the intent carried data.
            if (data != null) {
                sharedItem = this.getAudioItemFromContentUri(data);
            }
            this.sharedAudioItem = sharedItem;
            if (sharedItem != null) {
                String path = sharedItem.getFileFullPath();
                // The toast depends on the path read back from the fileFullPath field passing this
                // check.
                if (path != null && !kotlin.text.StringsKt.isBlank(path)) {
                    Toast.makeText(this.context, "Play Shared Audio", 1).show();
                }
            }
        }
        Logger.logInfo(this.tag, ("mFromWhere: " + this.fromWhere));
        Logger.logInfo(this.tag, ("mSavedFilePath: " + this.savedFilePath));
    }

    /**
     * Static accessors read or write private fields of the given instance, for callers outside
     * this class's instance methods.
     */
    public static final String access$getTag$p(MainActivity mainActivity) {
        return mainActivity.tag;
    }

    public static final Track access$getCurrentItem$p(MainActivity mainActivity) {
        return mainActivity.currentAudioItem;
    }

    public static final TextView access$getFolderPathText$p(MainActivity mainActivity) {
        return mainActivity.folderPathText;
    }

    public static final String access$getFromWhere$p(MainActivity mainActivity) {
        return mainActivity.fromWhere;
    }

    public static final ImageButton access$getPlayPauseButton$p(MainActivity mainActivity) {
        return mainActivity.playPauseButton;
    }

    public static final LinearLayout access$getPlayingInfoLayout$p(MainActivity mainActivity) {
        return mainActivity.playingInfoLayout;
    }

    public static final ImageButton access$getThumbButton$p(MainActivity mainActivity) {
        return mainActivity.thumbButton;
    }

    public static final TextView access$getTitleText$p(MainActivity mainActivity) {
        return mainActivity.titleText;
    }

    public static final void access$setCurrentItem$p(MainActivity mainActivity, Track track) {
        mainActivity.currentAudioItem = track;
    }

    public static final void access$setFromWhere$p(MainActivity mainActivity, String string) {
        mainActivity.fromWhere = string;
    }

    // Creates the view binding on first access.
    final class BindingFactory extends Lambda<ActivityMainBinding> implements Function0<ActivityMainBinding> {

        /**
         * The superclass argument 0 is the arity of this function, which takes no parameters.
         */
        BindingFactory() {
            super(0);
        }

        @Override
        public final ActivityMainBinding invoke() {
            // Inflates with the activity's own layout inflater; the lazy holder keeps the result,
            // so this runs once.
            return ActivityMainBinding.inflate(MainActivity.this.getLayoutInflater());
        }
    }
}
