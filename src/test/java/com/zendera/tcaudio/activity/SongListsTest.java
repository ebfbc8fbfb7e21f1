/*
 * Robolectric tests that drive the main screen's playlist tabs, Search and the playlist picker
 * through their views. They use a bound audio service and short wav files made in the music
 * directory. setUp resets the singleton database and preference holders, grants media and
 * notification permissions, creates four files across the music root, a Rock folder and a tc.audio
 * folder, gives one file an artist, sets sort type 10 and zero coins, and only then builds
 * MainActivity. Helpers select tabs, lay out RecyclerViews so their rows exist, read row titles,
 * open row popups and press dialog buttons, and each user action ends by draining the main looper.
 * The play queue is read back from the service as file names.
 */
package com.zendera.tcaudio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.TcAudioApplication;
import com.zendera.tcaudio.TestFiles;
import com.zendera.tcaudio.database.FavoriteDatabase;
import com.zendera.tcaudio.database.PlaylistDatabase;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.swipe.CoinStore;
import com.zendera.tcaudio.swipe.Prefs;
import com.zendera.tcaudio.swipe.SortSettings;
import com.zendera.tcaudio.util.AlbumArtUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The song list tabs, Search and the playlist picker, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SongListsTest {
    /**
     * The service is the one bound in setUp; a, b and c are songs in the music tree, and saved is
     * the only file under tc.audio.
     */
    private Application app;
    private IAudioService service;
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    private File a, b, c, saved;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the database and preference holders outlive one test's application: start them afresh
        for (Class<?> holder : new Class<?>[]{PlaylistDatabase.class, FavoriteDatabase.class, Prefs.class}) {
            // Clears each class's private static "instance" so that getInstance builds a new
            // holder for this test's application instead of reusing one from an earlier test.
            java.lang.reflect.Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Mounted storage and the granted READ_MEDIA_AUDIO and POST_NOTIFICATIONS permissions must
        // be in place before MainActivity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        TestFiles.mediaProvider();
        service = TestFiles.bindAudioService();
        new File(TestFiles.music(), "Rock").mkdirs();
        new File(TestFiles.music(), "tc.audio").mkdirs();
        // b is created before a, so the order in which the lists show them comes from sorting, not
        // from creation order.
        b = TestFiles.wav("b song.wav", 0.2);
        a = TestFiles.wav("a song.wav", 0.2);
        // c is the only file in the Rock folder, and saved is the only one in tc.audio, the folder
        // the Saved tab lists.
        c = TestFiles.wav("Rock/c rock.wav", 0.2);
        saved = TestFiles.wav("tc.audio/saved.wav", 0.2);
        // the stand-in's songs are untagged: give the Rock song an artist
        app.getContentResolver().query(AlbumArtUtil.getAudioContentUri(), null, null, null, null).close();
        ContentValues artist = new ContentValues();
        artist.put(MediaStore.Audio.Media.ARTIST, "Band");
        // The update matches rows by their _data path, so only c gets the artist "Band" and the
        // other songs stay without one.
        app.getContentResolver().update(AlbumArtUtil.getAudioContentUri(), artist, "_data=?", new String[]{c.getPath()});
        // Sort type 10 is the same id as the ascending sort menu item clicked later, so every list
        // starts in ascending title order.
        SortSettings.instance.setSortType(10, app);
        coins(0);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        idle();
    }

    @After
    public void tearDown() {
        // The picker sets this key to the chosen playlist's name; clearing it stops that value
        // from carrying into the next test through the application's static instance.
        TcAudioApplication.getInstance().setSelectedKey(null);
    }

    /**
     * Adds the difference between the target and the current balance, e.g. a balance of 3 and a
     * target of 1 gives addCoins(-2), so the balance ends at exactly n.
     */
    private void coins(int n) {
        CoinStore.instance.addCoins(n - CoinStore.instance.getCoins(app), app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A playlist row, then a row per track under it. */
    private void playlist(String name, long order, File... songs) {
        PlaylistDatabase db = PlaylistDatabase.getInstance(app);
        Track dir = new Track(name, name, "", 0, "", "", null, 0, "", "", "", "", 0, 0);
        dir.setIsDir(1);
        dir.setPlayOrder(order);
        db.insertItem(dir);
        for (int i = 0; i < songs.length; i++) {
            Track song = new Track(songs[i].getName(), songs[i].getPath(), name, 0, "", "", null, 0, "", "", "", "", 0, 0);
            song.setPlayOrder(i);
            db.insertItem(song);
        }
    }

    /**
     * The cast holds only while the playlist screen is in main_container, not while Search or the
     * store is shown there.
     */
    private PlaylistFragment playlists() {
        return (PlaylistFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Selects the playlist tab with that label and returns the fragment it shows. */
    private Fragment tab(String label) {
        TabLayout tabs = playlists().tabLayout;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (label.contentEquals(tabs.getTabAt(i).getText())) {
                if (tabs.getSelectedTabPosition() == i) {
                    tabs.getTabAt((i + 1) % tabs.getTabCount()).select();
                    idle();
                }
                tabs.getTabAt(i).select();
            }
        }
        idle();
        return playlists().getChildFragmentManager().findFragmentById(R.id.tabContentPlaylist);
    }

    private static View row(RecyclerView list, int i) {
        // Laying out at 1000×8000 px gives every row of these short lists a view holder; without
        // it, findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The title of each row: a track's or a group's. */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView title = row.findViewById(R.id.listitemlayout_type1_title_txt);
            // Track rows carry the type1 title view; group rows (albums, folders, tags, playlists)
            // have only folder_title_txt.
            out.add(String.valueOf((title != null ? title : (TextView) row.findViewById(R.id.folder_title_txt)).getText()));
        }
        return out;
    }

    private static void click(RecyclerView list, String title) {
        // A title that is not in the list gives index -1, and row then fails.
        row(list, titles(list).indexOf(title)).performClick();
        idle();
    }

    /**
     * The tab fragments switch between a group list and a track list by visibility, so the first
     * visible id among those given is the one on screen.
     */
    private static RecyclerView shown(View root, int... ids) {
        for (int id : ids) {
            View list = root.findViewById(id);
            if (list != null && list.getVisibility() == View.VISIBLE) {
                return (RecyclerView) list;
            }
        }
        throw new AssertionError("no list shown");
    }

    /** Opens a track row's popup and picks an item, as a tap on it would. */
    private void popup(RecyclerView list, int i, int itemId) {
        row(list, i).findViewById(R.id.listitemlayout_type1_rightside_img).performClick();
        idle();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListAdapter adapter = findList(window.getContentView()).getAdapter();
        MenuBuilder menu = ((MenuAdapter) adapter).getAdapterMenu();
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Depth-first search through the view tree; returns null when there is no ListView.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private List<String> queue() throws Exception {
        List<String> out = new ArrayList<>();
        for (Track t : service.getQueue()) {
            out.add(t.getFileName());
        }
        return out;
    }

    /**
     * Each call consumes the next started activity, so later calls check the intents that come
     * after.
     */
    private void assertPlayerOpened() {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.zendera.tcaudio.intent.from.AudioListActivity.newplay",
                started.getStringExtra("com.zendera.tcaudio.intent.from.where"));
    }

    private boolean inMediaStore(File file) {
        try (Cursor cursor = app.getContentResolver().query(AlbumArtUtil.getAudioContentUri(), null,
                "_data=?", new String[]{file.getPath()}, null)) {
            return cursor.getCount() > 0;
        }
    }

    /**
     * The resource the tag image's drawable was made from shows the row's colour tag, e.g. the
     * aged-blue icon for tag 2.
     */
    private static int icon(View row) {
        ImageView tag = row.findViewById(R.id.listitemlayout_type1_rightside_img);
        return shadowOf(tag.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachTabListsItsTracks() {
        Track blue = new Track();
        blue.setFileName(a.getName());
        blue.setFileFullPath(a.getPath());
        // Tag 2 is Blue, the second entry of the Tag tab's Red, Blue, Green, Orange list.
        blue.setFavoriteTag(2);
        FavoriteDatabase.getInstance(app).insert(blue);
        playlist("Mine", 0, b);
        playlist("Empty", 1);

        AllListFragment all = (AllListFragment) tab("All");
        assertEquals(List.of("a song.wav", "b song.wav", "c rock.wav"), titles(all.getFilesRecyclerView()));

        View album = tab("Album").getView();
        // The Album tab shows one group per folder here: Music holds a and b, Rock holds c, and
        // tc.audio holds saved.
        assertEquals(List.of("Music", "Rock", "tc.audio"), titles(shown(album, R.id.albums_recyclerview)));
        click(shown(album, R.id.albums_recyclerview), "Music");
        RecyclerView songs = shown(album, R.id.songs_recyclerview);
        assertEquals(List.of("a song.wav", "b song.wav"), titles(songs));
        assertEquals(R.drawable.ic_list_tag_agedblue_inside_48dp, icon(row(songs, 0)));

        View artist = tab("Artist").getView();
        // Songs with no artist fall under MediaStore's unknown string, listed before "Band".
        assertEquals(List.of(MediaStore.UNKNOWN_STRING, "Band"), titles(shown(artist, R.id.albums_recyclerview)));
        click(shown(artist, R.id.albums_recyclerview), "Band");
        assertEquals(List.of("c rock.wav"), titles(shown(artist, R.id.songs_recyclerview)));

        View folder = tab("Folder").getView();
        // The Folder tab leaves out tc.audio, whose file the Saved tab shows instead.
        assertEquals(List.of("Music", "Rock"), titles(shown(folder, R.id.folders_recyclerview)));
        click(shown(folder, R.id.folders_recyclerview), "Rock");
        assertEquals(List.of("c rock.wav"), titles(shown(folder, R.id.files_recyclerview)));

        assertEquals(List.of("saved.wav"), titles(shown(tab("Saved").getView(), R.id.files_recyclerview)));

        View tags = tab("Tag").getView();
        assertEquals(List.of("Red", "Blue", "Green", "Orange"), titles(shown(tags, R.id.tags_recyclerview)));
        click(shown(tags, R.id.tags_recyclerview), "Blue");
        assertEquals(List.of("a song.wav"), titles(shown(tags, R.id.files_recyclerview)));

        View my = tab("My").getView();
        assertEquals(List.of("Mine", "Empty"), titles(shown(my, R.id.dirs_recyclerview)));
        click(shown(my, R.id.dirs_recyclerview), "Mine");
        assertEquals(List.of("b song.wav"), titles(shown(my, R.id.files_recyclerview)));
        // The no-data text is hidden for a playlist with tracks; after prevlist goes back, it
        // shows for the empty one.
        assertEquals(View.GONE, my.findViewById(R.id.nodata_txt).getVisibility());
        my.findViewById(R.id.prevlist).performClick();
        click(shown(my, R.id.dirs_recyclerview), "Empty");
        assertEquals(View.VISIBLE, my.findViewById(R.id.nodata_txt).getVisibility());
    }

    @Test
    public void tappingATrackQueuesTheShownListAndOpensThePlayer() throws Exception {
        playlist("Mine", 0, b, a);
        Track red = new Track();
        red.setFileName(c.getName());
        red.setFileFullPath(c.getPath());
        red.setFavoriteTag(1);
        FavoriteDatabase.getInstance(app).insert(red);

        // Tapping b in All queues the whole shown list, and index 1 points at b.
        click(((AllListFragment) tab("All")).getFilesRecyclerView(), "b song.wav");
        assertEquals(List.of("a song.wav", "b song.wav", "c rock.wav"), queue());
        assertEquals(1, service.getQueueIndex());
        assertPlayerOpened();

        View my = tab("My").getView();
        click(shown(my, R.id.dirs_recyclerview), "Mine");
        click(shown(my, R.id.files_recyclerview), "a song.wav");
        // The queue follows the playlist's play order (b, then a), not alphabetical order.
        assertEquals(List.of("b song.wav", "a song.wav"), queue());
        assertEquals(1, service.getQueueIndex());
        assertFalse("the player screen starts playback, not the list", service.isPlaying());
        assertPlayerOpened();

        View tags = tab("Tag").getView();
        click(shown(tags, R.id.tags_recyclerview), "Red");
        click(shown(tags, R.id.files_recyclerview), "c rock.wav");
        assertEquals(List.of("c rock.wav"), queue());
        assertEquals(0, service.getQueueIndex());
        assertPlayerOpened();

        View artist = tab("Artist").getView();
        click(shown(artist, R.id.albums_recyclerview), MediaStore.UNKNOWN_STRING);
        click(shown(artist, R.id.songs_recyclerview), "b song.wav");
        // The unknown-artist group holds every song except c, so saved joins a and b in the queue.
        assertEquals(List.of("a song.wav", "b song.wav", "saved.wav"), queue());
        assertEquals(1, service.getQueueIndex());
        assertPlayerOpened();
    }

    @Test
    public void theTappedSongShowsInThePlayerAndInTheNowPlayingBar() throws Exception {
        // This file is 20 seconds long, so the player screen, built from the intent the tap
        // started, still has it loaded when the titles are read.
        TestFiles.wav("long song.wav", 20);
        click(((AllListFragment) tab("All")).getFilesRecyclerView(), "long song.wav");
        Intent open = shadowOf(main).getNextStartedActivity();
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().get();
        idle();
        service.pause();
        assertEquals("long song.wav", ((TextView) player.findViewById(R.id.player_title_txt)).getText().toString());

        // The now-playing bar on the main screen shows the same title.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_playing_info_ll).getVisibility());
        assertEquals("long song.wav", ((TextView) main.findViewById(R.id.main_title_txt)).getText().toString());
    }

    @Test
    public void longPressEditsAndDeleteAsksThenRemovesFromTheMediaStore() {
        AllListFragment all = (AllListFragment) tab("All");
        RecyclerView list = all.getFilesRecyclerView();
        // A long press turns on edit mode and selects row 0; clicking row 1 twice selects it and
        // then deselects it.
        row(list, 0).performLongClick();
        idle();
        assertTrue(all.isEditMode());
        assertEquals(View.VISIBLE, all.getEditView().getVisibility());
        assertTrue(all.getDeleteButton().isEnabled());
        row(list, 1).performClick();
        row(list, 1).performClick();
        assertTrue(row(list, 0).isSelected());
        assertFalse(row(list, 1).isSelected());

        all.getDeleteButton().performClick();
        // The negative button keeps the file; the positive button deletes it from disk and from
        // the media store, and the delete button is disabled once nothing is selected.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.exists());
        all.getDeleteButton().performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertFalse(inMediaStore(a));
        assertEquals(List.of("b song.wav", "c rock.wav"), titles(list));
        assertFalse(all.getDeleteButton().isEnabled());
        // In edit mode a tap selects the row instead of opening the player.
        click(list, "c rock.wav");
        assertTrue(row(list, 1).isSelected());

        all.getEditDoneButton().performClick();
        idle();
        assertFalse(all.isEditMode());
        assertEquals(View.GONE, all.getEditView().getVisibility());

        SavedlistFragment savedTab = (SavedlistFragment) tab("Saved");
        // The Saved and Artist tabs enter edit mode the same way, and the long-pressed row is
        // selected.
        row(savedTab.getFilesRecyclerView(), 0).performLongClick();
        idle();
        assertEquals(View.VISIBLE, savedTab.getEditView().getVisibility());

        ArtistListFragment artistTab = (ArtistListFragment) tab("Artist");
        click(artistTab.getArtistsRecyclerView(), "Band");
        row(artistTab.getFilesRecyclerView(), 0).performLongClick();
        idle();
        assertTrue(artistTab.isEditMode());
        assertTrue(row(artistTab.getFilesRecyclerView(), 0).isSelected());
    }

    @Test
    public void addToMyListCostsACoinPerTrackAndThePickerFilesThem() {
        playlist("Mine", 0);
        AllListFragment all = (AllListFragment) tab("All");
        RecyclerView list = all.getFilesRecyclerView();
        // Selects two tracks, rows 0 and 1, for adding.
        row(list, 0).performLongClick();
        row(list, 1).performClick();
        idle();

        // With one coin for two tracks nothing opens; with two coins the picker opens with both
        // tracks in its "new" extra.
        coins(1);
        all.getAddToMylistButton().performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        coins(2);
        all.getAddToMylistButton().performClick();
        idle();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(MyDirListActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<Track> chosen = pick.getParcelableArrayListExtra("new", Track.class);
        assertEquals(2, chosen.size());

        // the picker: an existing playlist takes the tracks and a coin each
        MyDirListActivity picker = Robolectric.buildActivity(MyDirListActivity.class, pick).setup().get();
        // Adding to an existing playlist costs one coin per track (2 → 0), closes the picker and
        // makes "Mine" the selected key.
        click(picker.getDirsRecyclerView(), "Mine");
        assertTrue(picker.isFinishing());
        assertEquals(2, PlaylistDatabase.getInstance(app).loadItemsByParentDir("Mine").size());
        assertEquals(0, CoinStore.instance.getCoins(app));
        assertEquals("Mine", TcAudioApplication.getInstance().getSelectedKey());

        // a new playlist costs 5 more; short of them, the picker sends the user to the store
        coins(6);
        picker = Robolectric.buildActivity(MyDirListActivity.class, pick).setup().get();
        picker.findViewById(R.id.newdir).performClick();
        idle();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("isNeededCoin", false));
        // Hands the picker's result back to the main screen as if the picker had returned, and the
        // main screen then shows the store.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof StoreFragment);

        // With exactly 7 coins the new playlist "Fresh" gets both tracks and the balance ends at
        // 0.
        coins(7);
        picker = Robolectric.buildActivity(MyDirListActivity.class, pick).setup().get();
        picker.findViewById(R.id.newdir).performClick();
        idle();
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.dirname)).setText("Fresh");
        press(name, AlertDialog.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        assertEquals(2, PlaylistDatabase.getInstance(app).loadItemsByParentDir("Fresh").size());
        assertEquals(0, CoinStore.instance.getCoins(app));
    }

    @Test
    public void rowPopupItemsDoTheirJobs() throws Exception {
        AllListFragment all = (AllListFragment) tab("All");
        RecyclerView list = all.getFilesRecyclerView();
        // Tapping a queues a, b, c with index 0; the started player intent is discarded so later
        // checks see only new intents.
        click(list, "a song.wav");
        shadowOf(main).getNextStartedActivity();
        // Add-last appends c at the end (a, b, c, c); add-next puts b right after index 0, giving
        // a, b, b, c, c.
        popup(list, 2, R.id.addto_lastplay_menu_item);
        assertEquals(List.of("a song.wav", "b song.wav", "c rock.wav", "c rock.wav"), queue());
        popup(list, 1, R.id.addto_nextplay_menu_item);
        assertEquals(List.of("a song.wav", "b song.wav", "b song.wav", "c rock.wav", "c rock.wav"), queue());

        // Colour tag 3 is stored as favourite tag 3 with the aged-green icon; removing the tag
        // deletes the row and the icon goes back to white.
        popup(list, 0, R.id.colortag3_menu_item);
        assertEquals(3, FavoriteDatabase.getInstance(app).selectByColumn("path", a.getPath()).get(0).getFavoriteTag());
        assertEquals(R.drawable.ic_list_tag_agedgreen_inside_48dp, icon(row(list, 0)));
        popup(list, 0, R.id.colortag_remove_menu_item);
        assertTrue(FavoriteDatabase.getInstance(app).selectByColumn("path", a.getPath()).isEmpty());
        assertEquals(R.drawable.ic_list_tag_white_48dp, icon(row(list, 0)));

        // Sharing with no coins starts nothing. With one coin it starts an intent wrapping
        // ACTION_SEND for a content URI from the app's file provider, and the balance stays at 1.
        popup(list, 1, R.id.share_menu_item);
        assertNull(shadowOf(main).getNextStartedActivity());
        coins(1);
        popup(list, 1, R.id.share_menu_item);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.zendera.tcaudio.fileprovider", stream.getAuthority());
        assertEquals(1, CoinStore.instance.getCoins(app));

        // From the popup, add-to-my-list opens the picker with only that row's track.
        popup(list, 1, R.id.addto_mylist_menu_item);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(MyDirListActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(b.getPath(), pick.getParcelableArrayListExtra("new", Track.class).get(0).getFileFullPath());

        // The delete item removes c from disk and from the list without a confirmation dialog.
        popup(list, 2, R.id.del_menu_item);
        assertFalse(c.exists());
        assertEquals(List.of("a song.wav", "b song.wav"), titles(list));

        SavedlistFragment savedTab = (SavedlistFragment) tab("Saved");
        popup(savedTab.getFilesRecyclerView(), 0, R.id.colortag4_menu_item);
        assertEquals(4, FavoriteDatabase.getInstance(app).selectByColumn("path", saved.getPath()).get(0).getFavoriteTag());
        assertEquals(R.drawable.ic_list_tag_agedorange_inside_48dp, icon(row(savedTab.getFilesRecyclerView(), 0)));

        // the Tag tab's own popup reaches the same queue
        Track red = new Track();
        red.setFileName(b.getName());
        red.setFileFullPath(b.getPath());
        red.setFavoriteTag(1);
        FavoriteDatabase.getInstance(app).insert(red);
        View tags = tab("Tag").getView();
        click(shown(tags, R.id.tags_recyclerview), "Red");
        // With the queue a, b, b, c, c and index 3, add-next inserts b at 4, giving a, b, b, c, b,
        // c.
        service.setPlayIndex(3);
        popup(shown(tags, R.id.files_recyclerview), 0, R.id.addto_nextplay_menu_item);
        assertEquals(List.of("a song.wav", "b song.wav", "b song.wav", "c rock.wav", "b song.wav", "c rock.wav"), queue());
        // Deleting the Red list's only track leaves that list empty.
        popup(shown(tags, R.id.files_recyclerview), 0, R.id.del_menu_item);
        assertFalse(b.exists());
        assertEquals(0, shown(tags, R.id.files_recyclerview).getAdapter().getItemCount());
    }

    @Test
    public void refreshRebuildsTheShownList() {
        tab("All");
        assertTrue(b.delete());
        // The list is rebuilt on resume without b, and the fragment is looked up again in case the
        // rebuild replaced it.
        mainScreen.pause().stop(); // the player covers the main screen while Refresh is pressed
        main.sendBroadcast(new Intent("com.zendera.tcaudio.intent.action.refresh.filelist"));
        idle();
        mainScreen.restart().resume();
        idle();
        AllListFragment all = (AllListFragment) playlists().getChildFragmentManager().findFragmentById(R.id.tabContentPlaylist);
        assertEquals(List.of("a song.wav", "c rock.wav"), titles(all.getFilesRecyclerView()));

        Track blue = new Track();
        blue.setFileName(a.getName());
        blue.setFileFullPath(a.getPath());
        blue.setFavoriteTag(2);
        FavoriteDatabase.getInstance(app).insert(blue);
        // The favourite-list broadcast updates tag icons while the screen is visible.
        main.sendBroadcast(new Intent("com.zendera.tcaudio.intent.action.refresh.favorlist"));
        idle();
        all = (AllListFragment) playlists().getChildFragmentManager().findFragmentById(R.id.tabContentPlaylist);
        assertEquals(R.drawable.ic_list_tag_agedblue_inside_48dp, icon(row(all.getFilesRecyclerView(), 0)));
    }

    @Test
    public void theSortMenuReordersEachList() throws Exception {
        // A second saved file gives the Saved tab more than one row, so its order can be checked.
        TestFiles.wav("tc.audio/saved2.wav", 0.2);
        for (String label : new String[]{"All", "Album", "Artist", "Folder", "Saved", "Tag"}) {
            View view = tab(label).getView();
            RecyclerView list = shown(view, R.id.songs_recyclerview, R.id.albums_recyclerview,
                    R.id.folders_recyclerview, R.id.files_recyclerview, R.id.tags_recyclerview);
            // Menu id 10 sorts ascending and 11 descending; the descending list reversed must
            // equal the ascending one, and every list but Tag must be in alphabetical order.
            shadowOf(main).clickMenuItem(10);
            idle();
            List<String> ascending = titles(list);
            shadowOf(main).clickMenuItem(11);
            idle();
            List<String> descending = new ArrayList<>(titles(list));
            java.util.Collections.reverse(descending);
            assertTrue(label, ascending.size() > 1);
            assertEquals(label, ascending, descending);
            if (!label.equals("Tag")) { // tags keep their colour order, 1 to 4
                assertEquals(label, ascending.stream().sorted().collect(java.util.stream.Collectors.toList()), ascending);
            }
        }
        // The last choice, 11, is kept in SortSettings.
        assertEquals(11, SortSettings.instance.getSortType(app));
    }

    @Test
    public void playlistsAndTheirTracksReorderByDragAndKeepTheOrder() throws Exception {
        playlist("One", 0, a, b);
        playlist("Two", 1);
        MylistFragment my = (MylistFragment) tab("My");
        RecyclerView dirs = my.getMDirsRecyclerView();
        // Dragging the first playlist onto the second gives Two, One, and reloadDirs shows the new
        // order was stored.
        drag(my, "dirReorderManager", dirs);
        assertEquals(List.of("Two", "One"), titles(dirs));
        my.reloadDirs();
        assertEquals(List.of("Two", "One"), titles(dirs));

        click(dirs, "One");
        RecyclerView files = my.getFilesRecyclerView();
        // After the tracks are reordered to b, a, tapping a queues them in that order, and
        // reopening the playlist still lists b first.
        drag(my, "fileReorderManager", files);
        click(files, "a song.wav");
        assertEquals(List.of("b song.wav", "a song.wav"), queue());
        assertEquals(1, service.getQueueIndex());
        my.getPrevListButton().performClick();
        click(dirs, "One");
        assertEquals(List.of("b song.wav", "a song.wav"), titles(files));
    }

    /** Moves the first row onto the second through the fragment's drag callback. */
    private static void drag(MylistFragment my, String callbackField, RecyclerView list) throws Exception {
        // The drag callback is read by reflection from the named private field of the fragment.
        java.lang.reflect.Field field = MylistFragment.class.getDeclaredField(callbackField);
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(my);
        // Laying out the list first gives rows 0 and 1 view holders; clearView then ends the drag
        // as a release would.
        row(list, 1);
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(0);
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(1));
        callback.clearView(list, dragged);
        idle();
    }

    @Test
    public void searchFindsTracksByTheTypedTextAndPlaysOne() throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.fragment_search);
        idle();
        View search = main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        EditText text = search.findViewById(R.id.auto_complete_txtview);
        RecyclerView results = search.findViewById(R.id.search_result_recyclerview);

        // Matching ignores case ("ROCK" finds "c rock.wav"), and the Enter key runs the search.
        text.setText("ROCK");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(List.of("c rock.wav"), titles(results));
        click(results, "c rock.wav");
        assertEquals(List.of("c rock.wav"), queue());
        assertPlayerOpened();

        text.setText("nothing like it");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        // Text matching no file leaves the results empty.
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test
    public void backToTheFoldersAndAlbumsShowsThemInTheSortChosenMeanwhile() {
        View folder = tab("Folder").getView();
        click(shown(folder, R.id.folders_recyclerview), "Rock");
        // The sort chosen while a folder's files are shown applies when going back: descending
        // shows Rock before Music.
        shadowOf(main).clickMenuItem(11);
        idle();
        folder.findViewById(R.id.prevlist).performClick();
        idle();
        assertEquals(List.of("Rock", "Music"), titles(shown(folder, R.id.folders_recyclerview)));

        View album = tab("Album").getView();
        click(shown(album, R.id.albums_recyclerview), "Music");
        // Ascending chosen inside the Music album puts the album list back in Music, Rock,
        // tc.audio order.
        shadowOf(main).clickMenuItem(10);
        idle();
        album.findViewById(R.id.prevlist).performClick();
        idle();
        assertEquals(List.of("Music", "Rock", "tc.audio"), titles(shown(album, R.id.albums_recyclerview)));
    }
}
