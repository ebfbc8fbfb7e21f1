/*
 * Exercises MainActivity under Robolectric with a prepared media provider, two generated audio
 * files and a bound audio service: the permission gate before the playlist screen, shutdown
 * without storage, navigation, the coin balance and what it buys, the toolbar menu, the
 * now-playing bar, audio opened from other apps, the rewarded-ad load button and launches from
 * notifications. Helpers launch the activity with the media permissions granted, rebuild and
 * search the toolbar menu, and reach the fragment in the main container and the tab fragment
 * nested inside the playlist screen. CoinStore.instance holds the balance across tests, so tests
 * that depend on it set it first with setCoins.
 */
package com.zendera.tcaudio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.TcAudioApplication;
import com.zendera.tcaudio.TestFiles;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.swipe.CoinStore;
import com.zendera.tcaudio.util.AlbumArtUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * launch grants both permissions together; the permission test answers requests for the same
     * pair in this order.
     */
    private static final String[] MEDIA = {"android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS"};
    private Application app;
    private IAudioService service;
    private File wav;
    private File mp3;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shared-audio test later finds the generated MP3 through the content resolver by its
        // path.
        TestFiles.mediaProvider();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        wav = TestFiles.wav("Beta Tone.wav", 2);
        mp3 = TestFiles.mp3("Alpha Tone.mp3", 2);
        // Tests use this same service object to queue tracks and to check the queue and playing
        // state the activity leaves behind.
        service = TestFiles.bindAudioService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch(Intent intent) {
        // Permissions are granted before the build, so the launch skips the request path that
        // playlistScreenWaitsForTheMediaPermissions covers.
        shadowOf(app).grantPermissions(MEDIA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private MainActivity launch() {
        // Uses the package's launcher intent, the plain start the home screen would make.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static void setCoins(int coins) {
        Application app = RuntimeEnvironment.getApplication();
        // Spends the whole current balance to reach zero, then adds the wanted amount; for
        // example, a balance of 7 and setCoins(5) spends 7, then adds 5.
        CoinStore.instance.spendCoins(CoinStore.instance.getCoins(app), app);
        CoinStore.instance.addCoins(coins, app);
    }

    /** The toolbar's menu as MainActivity builds it when it opens. */
    private static Menu menu(MainActivity activity) {
        // Invalidating and idling rebuilds the menu, so its items reflect the current balance and
        // tab before they are searched.
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Depth-first search by title that descends into submenus; it returns null when nothing
     * matches, which editModeActsOnTheVisibleTab uses to show an item is hidden.
     */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares the String with the item's CharSequence title, which need not
            // be a String.
            if (title.contentEquals(item.getTitle())) {
                return item;
            }
            MenuItem inner = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static void click(MainActivity activity, int title) {
        Menu menu = menu(activity);
        MenuItem item = item(menu, activity.getString(title));
        // The title doubles as the failure message, so a missing item names itself.
        assertNotNull(activity.getString(title), item);
        ((MenuBuilder) menu).performItemAction(item, 0);
        idle();
    }

    private static Fragment main(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static Fragment tab(MainActivity activity) {
        // The tab fragment lives in the playlist screen's child fragment manager, so this only
        // works while the main container holds a PlaylistFragment.
        return main(activity).getChildFragmentManager().findFragmentById(R.id.tabContentPlaylist);
    }

    private static void selectTab(MainActivity activity, int index) {
        ((PlaylistFragment) main(activity)).tabLayout.getTabAt(index).select();
        // Selecting a tab swaps the child fragment in a posted transaction, so idling is needed
        // before tab() sees it.
        idle();
    }

    @Test
    public void playlistScreenWaitsForTheMediaPermissions() {
        // Built without granted permissions, so MainActivity asks for them with request code 0x66
        // and shows no main fragment yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(0x66, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(main(activity));

        // A result with the second permission denied (-1) keeps the playlist screen away and shows
        // the restart toast.
        activity.onRequestPermissionsResult(0x66, MEDIA, new int[]{0, -1});
        idle();
        assertNull(main(activity));
        assertEquals(activity.getString(R.string.permission_setting_approval_restart_message), ShadowToast.getTextOfLatestToast());

        // Once both results are 0 (PERMISSION_GRANTED), the playlist screen appears with the My
        // tab first and its fragment shown.
        activity.onRequestPermissionsResult(0x66, MEDIA, new int[]{0, 0});
        idle();
        assertTrue(main(activity) instanceof PlaylistFragment);
        assertEquals("My", ((PlaylistFragment) main(activity)).tabLayout.getTabAt(0).getText().toString());
        assertTrue(tab(activity) instanceof MylistFragment);
    }

    @Test
    public void withoutStorageTheAppShutsDownAndLostMediaIsReported() {
        // With storage unmounted at launch, the activity sends the all-kill broadcast as its first
        // broadcast, finishes and kills the process.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity gone = launch();
        assertTrue(gone.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("com.zendera.tcaudio.intent.action.appAllKill", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Clears the recorded kill so the second launch is judged on its own.
        ShadowProcess.clearKilledProcesses();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch();
        // Resetting toasts ensures the toast checked next comes from the eject broadcast rather
        // than from launch.
        ShadowToast.reset();
        // A media-eject broadcast for the external storage directory is answered with the
        // no-SD-card toast.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
        idle();
        assertEquals(activity.getString(R.string.no_sdcard_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomNavigationAndToolbarOpenTheirScreens() {
        MainActivity activity = launch();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation_view);
        // Each selection replaces the fragment in the main container.
        nav.setSelectedItemId(R.id.fragment_search);
        idle();
        assertTrue(main(activity) instanceof SearchFragment);
        nav.setSelectedItemId(R.id.fragment_store);
        idle();
        assertTrue(main(activity) instanceof StoreFragment);
        nav.setSelectedItemId(R.id.fragment_playlist);
        idle();
        assertTrue(main(activity) instanceof PlaylistFragment);

        // Clicking the toolbar itself opens a web page through a view intent.
        activity.findViewById(R.id.toolbar).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.audio-player.example"), web.getData());
    }

    @Test
    public void coinIconFollowsTheBalanceAndOpensTheStore() {
        // A balance of zero at launch shows the flash-off icon on the coin item.
        setCoins(0);
        MainActivity activity = launch();
        MenuItem coin = menu(activity).findItem(R.id.coin);
        assertEquals(R.drawable.ic_baseline_flash_off_24_white, shadowOf(coin.getIcon()).getCreatedFromResId());

        // Adding coins while the activity runs switches the same item's icon after idling, without
        // a relaunch.
        CoinStore.instance.addCoins(3, activity);
        idle();
        assertEquals(R.drawable.ic_baseline_flash_on_24_white, shadowOf(coin.getIcon()).getCreatedFromResId());

        click(activity, R.string.label_coins);
        assertTrue(main(activity) instanceof StoreFragment);
    }

    @Test
    public void newPlaylistCostsFiveCoins() {
        // Four coins is one short of the five a new playlist costs, so the shortage dialog appears
        // and its positive button leads to the store.
        setCoins(4);
        MainActivity activity = launch();
        click(activity, R.string.menu_new_playlist);
        AlertDialog shortage = (AlertDialog) ShadowDialog.getLatestDialog();
        shortage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main(activity) instanceof StoreFragment);

        // With exactly five coins the create dialog appears; the test first returns to the
        // playlist screen so the rebuilt fragment can be told apart from it.
        setCoins(5);
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation_view).setSelectedItemId(R.id.fragment_playlist);
        idle();
        Fragment before = main(activity);
        click(activity, R.string.menu_new_playlist);
        // The name gets a nanoTime suffix so repeated runs do not collide with an existing
        // playlist of the same name.
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.dirname)).setText("Road" + System.nanoTime() % 100000);
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Five minus five leaves zero, and the playlist screen is replaced by a new instance.
        assertEquals(0, CoinStore.instance.getCoins(activity));
        assertTrue(main(activity) instanceof PlaylistFragment);
        assertTrue(main(activity) != before);
    }

    @Test
    public void editModeActsOnTheVisibleTab() {
        // the sort items are covered tab by tab in SongListsTest.theSortMenuReordersEachList
        MainActivity activity = launch();
        // Index 6 is the All tab, as the cast on the next line requires.
        selectTab(activity, 6);
        AllListFragment all = (AllListFragment) tab(activity);

        click(activity, R.string.menu_edit_mode);
        assertTrue(all.isEditMode());
        // With edit mode on, the Edit item is gone from the rebuilt menu.
        assertNull(item(menu(activity), activity.getString(R.string.menu_edit_mode)));
    }

    @Test
    public void settingsAndQuitMenuItems() {
        MainActivity activity = launch();
        click(activity, R.string.menu_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(activity, R.string.menu_app_quit);
        // The quit menu uses the platform AlertDialog, not the appcompat one imported for the
        // other dialogs.
        android.app.AlertDialog quit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, so the activity keeps running.
        quit.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        click(activity, R.string.menu_app_quit);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** The Beta Tone song as a one-track queue. */
    private void queueWav() throws Exception {
        // Only the file name and path are set; the now-playing bar shows them as title and folder.
        Track track = new Track();
        track.setFileName(wav.getName());
        track.setFileFullPath(wav.getAbsolutePath());
        service.addToQueue(Collections.singletonList(track));
        service.setPlayIndex(0);
    }

    @Test
    public void nowPlayingBarShowsTheQueuedTrackAndPlaysAndPauses() throws Exception {
        MainActivity activity = launch();
        View bar = activity.findViewById(R.id.main_playing_info_ll);
        // The bar stays hidden while the queue is empty.
        assertEquals(View.GONE, bar.getVisibility());
        queueWav();
        // This broadcast makes the activity refresh the bar from the service's queue.
        activity.sendBroadcast(new Intent("com.zendera.tcaudio.intent.action.refreshByAudioService"));
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Beta Tone.wav", ((TextView) activity.findViewById(R.id.main_title_txt)).getText().toString());
        assertEquals(wav.getParent(), ((TextView) activity.findViewById(R.id.main_folderpath_txt)).getText().toString());

        View playPause = activity.findViewById(R.id.main_play_pause_img_btn);
        // Each click toggles playback on the service and swaps the button between the pause and
        // play icons.
        playPause.performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(((android.widget.ImageButton) playPause).getDrawable()).getCreatedFromResId());
        playPause.performClick();
        idle();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play_black_24dp, shadowOf(((android.widget.ImageButton) playPause).getDrawable()).getCreatedFromResId());

        // Tapping the bar opens the player with the dontplay origin extra.
        bar.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("com.zendera.tcaudio.intent.from.AudioListActivity.dontplay", player.getStringExtra("com.zendera.tcaudio.intent.from.where"));
    }

    @Test
    public void audioSharedByAnotherAppIsQueuedAndOpensThePlayer() throws Exception {
        long id;
        // Looks up the generated MP3's row id in the audio provider by its _data path, to build
        // the kind of content URI another app would share.
        try (Cursor cursor = app.getContentResolver().query(AlbumArtUtil.getAudioContentUri(), new String[]{"_id"}, "_data = ?", new String[]{mp3.getAbsolutePath()}, null)) {
            cursor.moveToFirst();
            id = cursor.getLong(0);
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(AlbumArtUtil.getAudioContentUri(), Long.toString(id)));
        // Launching with that view intent queues exactly that one track and starts the player with
        // the newplay origin.
        MainActivity activity = launch(view);
        List<Track> queue = service.getQueue();
        assertEquals(1, queue.size());
        assertEquals(mp3.getAbsolutePath(), queue.get(0).getFileFullPath());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("com.zendera.tcaudio.intent.from.AudioListActivity.newplay", player.getStringExtra("com.zendera.tcaudio.intent.from.where"));
    }

    @Test
    public void aSharedUriWhoseSongIsGoneOpensThePlayerWithoutPlaying() throws Exception {
        // Id 999 has no row in the provider; the activity still queues one entry and starts the
        // player, which is built here and does not start playback.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(AlbumArtUtil.getAudioContentUri(), "999")));
        Robolectric.buildActivity(AudioPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        assertEquals(1, service.getQueue().size());
        assertFalse(service.isPlaying());
    }

    @Test
    public void aSharedFileUriThatNoProviderServesOpensThePlayerWithoutPlaying() throws Exception {
        // A file URI that no provider serves still leads to the player and a one-track queue, with
        // nothing playing.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(mp3)));
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, service.getQueue().size());
        assertFalse(service.isPlaying());
    }

    @Test
    public void storeLoadButtonEarnsTheRewardOrReportsNoNetwork() {
        setCoins(0);
        MainActivity activity = launch();
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation_view).setSelectedItemId(R.id.fragment_store);
        idle();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = network.getActiveNetworkInfo();
        // A null active network makes the load button show the network error dialog instead of an
        // ad.
        shadowOf(network).setActiveNetworkInfo(null);
        activity.findViewById(R.id.load_ad_btn).performClick();
        idle();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.network_connection_error_notice),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.dismiss();

        // Restores the network info saved above so the next click can load an ad.
        shadowOf(network).setActiveNetworkInfo(up);
        activity.findViewById(R.id.load_ad_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().dismiss(); // the user closes the rewarded ad
        idle();
        // One finished rewarded ad adds 10 coins to the zero balance, and the store's label shows
        // the new total.
        assertEquals(10, CoinStore.instance.getCoins(activity));
        assertEquals("Coins: 10", ((TextView) activity.findViewById(R.id.coin_txt)).getText().toString());

        // the user leaves the store before the next ad has loaded
        activity.findViewById(R.id.load_ad_btn).performClick();
        // Leaves the store straight after the click, while the ad is still loading.
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation_view).setSelectedItemId(R.id.fragment_playlist);
        // executePendingTransactions applies the switch at once, before idling runs whatever the
        // ad load posted.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertTrue(main(activity) instanceof PlaylistFragment);
        // The balance stays at 10, so leaving before the ad loads earns nothing and does not break
        // the screen switch.
        assertEquals(10, CoinStore.instance.getCoins(activity));
    }

    @Test
    public void notificationsOpenThePlayerOrTheSavedTab() throws Exception {
        queueWav();
        // The AudioService origin extra makes the launch open the player with the dontplay origin.
        Intent fromService = new Intent(app, MainActivity.class).putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.AudioService");
        MainActivity activity = launch(fromService);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("com.zendera.tcaudio.intent.from.AudioListActivity.dontplay", player.getStringExtra("com.zendera.tcaudio.intent.from.where"));
        // A later refresh broadcast must not start the player a second time.
        activity.sendBroadcast(new Intent("com.zendera.tcaudio.intent.action.refreshByAudioService"));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // onNewIntent and then handleStartedFromWhere are called directly, acting on the
        // FileSaveService origin and saved path as a relaunch would.
        activity.onNewIntent(new Intent(app, MainActivity.class)
                .putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.FileSaveService")
                .putExtra("com.zendera.tcaudio.intent.key.saved.filepath.string", mp3.getAbsolutePath()));
        activity.handleStartedFromWhere();
        idle();
        // Tab 3 is the Saved tab.
        assertEquals(3, ((PlaylistFragment) main(activity)).tabLayout.getSelectedTabPosition());
        assertTrue(tab(activity) instanceof SavedlistFragment);
        assertNull(TcAudioApplication.getInstance().getSelectedValue()); // the Saved tab took the path to scroll to

        // From another tab, selectSavedTab switches back and returns the Saved tab's fragment.
        selectTab(activity, 0);
        assertTrue(((PlaylistFragment) main(activity)).selectSavedTab(mp3.getAbsolutePath()) instanceof SavedlistFragment);
    }
}
