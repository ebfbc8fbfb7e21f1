/*
 * Shows color tags with the number of tracks under each and, on a tag tap, swaps to a list of that
 * tag's tracks. sortTags loads the tag map into tagFiles and refills sortedTagsList in place,
 * which TagAdapter renders. A tag tap refills the getItems() list and hides the tag list behind
 * the file list, and the previous-list button swaps back. Tapping a track replaces the audio
 * service's queue and opens the player, and each track's side menu deletes, shares, queues,
 * color-tags or adds it to a user list. Sort order is read from SortSettings.
 */
package com.zendera.tcaudio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.swipe.CoinStore;
import com.zendera.tcaudio.swipe.DialogHelper;
import com.zendera.tcaudio.swipe.SortSettings;
import com.zendera.tcaudio.util.ImageLoader;
import com.zendera.tcaudio.util.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

// 컬러 tag 목록과 tag별 file 갯수를 보여주고, tag 클릭 시 해당 tag의 file 목록을 보여줌
public final class TagListFragment extends MediaBaseFragment {

    /**
     * Static holder exposing the class's log tag; its private constructor leaves the Companion
     * field below as its only instance.
     */
    static public final class Companion {
        private Companion() {
        }

        public final String getTag() {
            return TagListFragment.TAG;
        }
    }

    /**
     * The single Companion instance; every logInfo and logDebug call in this class gets its tag
     * through it.
     */
    static public final Companion Companion = new Companion();

    /**
     * Simple class name, returned by Companion.getTag() as the log tag.
     */
    private static final String TAG = TagListFragment.class.getSimpleName();

    /**
     * Assigned only here, so spanCount stays 1 and onCreateView gives both lists a
     * LinearLayoutManager; a value above 1 would switch both to a grid with that many columns.
     */
    private int spanCount = 1; // Grid Column count
    /**
     * Tag number to the tracks under it. Each sortTags call replaces the whole map, and TagAdapter
     * reads it on every bind and tap, so counts and file lists follow the latest map.
     */
    private Map<Integer, List<Track>> tagFiles = new HashMap<>();
    /**
     * Set in onCreateView only when tags_recyclerview is found, so it is null before the view
     * exists.
     */
    public RecyclerView mTagsRecyclerView;//children Recylerview object
    /**
     * Tag numbers in display order. TagAdapter keeps this very list, so sortTags clears and
     * refills it rather than assigning a new one; a new list here would leave the adapter showing
     * the old contents.
     */
    private List<Integer> sortedTagsList = new ArrayList<>();

    /**
     * Each time the fragment resumes it asks its parent fragment, through selectTab, to select tab
     * 0; without a parent fragment nothing happens.
     */
    @Override
    public void onResume() {
        super.onResume();

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            selectTab(0, parentFragment);
        }
    }

    /**
     * Returns the live map, not a copy; because sortTags may replace it, callers should read it
     * again rather than keep the reference.
     */
    public final Map<Integer, List<Track>> getTagFiles() {
        return this.tagFiles;
    }

    /**
     * Null until onCreateView has found the tag list view.
     */
    public final RecyclerView getTagsRecyclerView() {
        return this.mTagsRecyclerView;
    }

    /**
     * Reloads the map from getTagMap and rebuilds sortedTagsList from its keys. Sort type 11 gives
     * descending tag numbers and any other value ascending: keys {3, 1, 4} become [4, 3, 1] for 11
     * and [1, 3, 4] otherwise. When the map is null or empty, sortedTagsList keeps its previous
     * contents. The method notifies no adapter, so callers refresh the tag list themselves.
     */
    public final void sortTags(int sortType) {
        this.tagFiles = getTagMap();
        if ( (this.tagFiles != null) && (this.tagFiles.size() > 0) ) {
            List<Integer> tags = new ArrayList<>(this.tagFiles.keySet());
            if (tags.size() > 0) {
                Logger.logInfo(Companion.getTag(), "Tag 갯수 : " + tags.size());
                this.sortedTagsList.clear();
                // Type 10 and every value other than 11 go down the same ascending path.
                if (sortType == 10) {
                    this.sortedTagsList.addAll(CollectionsKt.sortedWith(tags, new Comparator<Integer>() {
                        @Override
                        public final int compare(Integer o, Integer o1) {
                            return ComparisonsKt.compareValues(o, o1);
                        }
                    }));
                } else if (sortType != 11) {
                    this.sortedTagsList.addAll(CollectionsKt.sortedWith(tags, new Comparator<Integer>() {
                        @Override
                        public final int compare(Integer o, Integer o1) {
                            return ComparisonsKt.compareValues(o, o1);
                        }
                    }));
                } else {
                    // Descending order is built by sorting ascending and then reversing the
                    // result.
                    this.sortedTagsList.addAll(CollectionsKt.reversed(CollectionsKt.sortedWith(tags, new Comparator<Integer>() {
                        @Override
                        public final int compare(Integer o, Integer o1) {
                            return ComparisonsKt.compareValues(o, o1);
                        }
                    })));
                }
            }
        }

    }

    /**
     * Sorting here, before onCreateView, means the TagAdapter built there starts with a filled
     * sortedTagsList; the sort type comes from SortSettings for this context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 전달받은 Fragment 생성 인자(pass arguments) 처리
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String param1 = bundle.getString("param1");
            String param2 = bundle.getString("param2");
        }

        SortSettings.SortStore sortStore = SortSettings.instance;
        Context requireContext = this.requireContext();
        this.sortTags(sortStore.getSortType(requireContext));
    }

    /**
     * Re-sorts whichever list is on screen after the sort type changes and refreshes only that list's
     * adapter. Nothing is notified when that adapter is missing.
     */
    @Override
    public void onSortTypeChanged(int sortType) {
        RecyclerView.Adapter adapter;
        // The visible list picks the branch: the tag list is re-sorted through sortTags, otherwise
        // the list from getItems() is sorted in place by file name.
        if (this.getTagsRecyclerView().getVisibility() == View.VISIBLE) {
            this.sortTags(sortType);
            adapter = this.getTagsRecyclerView().getAdapter();
            if (adapter == null) {
                return;
            }
        } else {
            List<Track> items = this.getItems();
            // Type 11 sorts file names descending; 10 and all other values sort ascending. Lists
            // with zero or one item are left untouched.
            if (sortType != 10) {
                if (sortType != 11) {
                    if (items.size() > 1) {
                        CollectionsKt.sortWith(items, new Comparator<Track>() {
                            @Override
                            public final int compare(Track o, Track o1) {
                                return ComparisonsKt.compareValues(o.getFileName(), o1.getFileName());
                            }
                        });
                    }
                } else if (items.size() > 1) {
                    CollectionsKt.sortWith(items, new Comparator<Track>() {
                        @Override
                        public final int compare(Track o, Track o1) {
                            // Arguments are swapped, o1 before o, which reverses the order, so
                            // "b.mp3" comes before "a.mp3".
                            return ComparisonsKt.compareValues(o1.getFileName(), o.getFileName());
                        }
                    });
                }
            } else if (items.size() > 1) {
                CollectionsKt.sortWith(items, new Comparator<Track>() {
                    @Override
                    public final int compare(Track o, Track o1) {
                        return ComparisonsKt.compareValues(o.getFileName(), o1.getFileName());
                    }
                });
            }

            // In this branch only the file list's adapter is refreshed; the tag list keeps its
            // order until it is shown again.
            RecyclerView filesRecyclerView = this.getFilesRecyclerView();
            adapter = filesRecyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
        }

        // A single full refresh serves whichever adapter the branch above picked.
        adapter.notifyDataSetChanged();
    }

    /**
     * Inflates the layout holding both lists, sets their layout managers and adapters and wires
     * the previous-list button. The tag adapter binds sortedTagsList and the file adapter binds
     * the list getItems() returns at this moment, so later changes reach the screen only when made
     * in those lists and followed by a notify.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_taglist, container, false);
        RecyclerView mainRecyclerView = rootView.findViewById(R.id.tags_recyclerview);
        RecyclerView subRecyclerView = rootView.findViewById(R.id.files_recyclerview);
        // instanceof is also false for null, so when the view is missing this setup is skipped and
        // mTagsRecyclerView stays unset.
        if (mainRecyclerView instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = this.spanCount <= 1 ? new LinearLayoutManager(mainRecyclerView.getContext()) : new GridLayoutManager(mainRecyclerView.getContext(), this.spanCount);
            mainRecyclerView.setLayoutManager(layoutManager);
            mainRecyclerView.setAdapter(new TagAdapter(this.sortedTagsList));
            this.mTagsRecyclerView = mainRecyclerView;
        }

        // The file list gets the same setup and is handed to the base fragment through
        // setFilesRecyclerView, which is where getFilesRecyclerView() finds it later.
        if (subRecyclerView instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = this.spanCount <= 1 ? new LinearLayoutManager(subRecyclerView.getContext()) : new GridLayoutManager(subRecyclerView.getContext(), this.spanCount);
            subRecyclerView.setLayoutManager(layoutManager);
            subRecyclerView.setAdapter(new FileAdapter(this.getItems()));
            this.setFilesRecyclerView(subRecyclerView);
        }

        // Going back re-reads the tag map and the stored sort type before the tag list is shown,
        // so it reappears with current counts and order.
        this.setPrevListButton(rootView.findViewById(R.id.prevlist));
        this.getPrevListButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                TagListFragment fragment = TagListFragment.this;
                SortSettings.SortStore sortStore = SortSettings.instance;
                Context context = fragment.requireContext();
                fragment.sortTags(sortStore.getSortType(context));
                RecyclerView.Adapter tagsAdapter = TagListFragment.this.getTagsRecyclerView().getAdapter();
                if (tagsAdapter != null) {
                    tagsAdapter.notifyDataSetChanged();
                }

                // Undoes the swap done by a tag tap: the button and the file list are hidden and
                // the tag list is shown.
                TagListFragment.this.getPrevListButton().setVisibility(View.GONE);
                TagListFragment.this.getFilesRecyclerView().setVisibility(View.GONE);
                TagListFragment.this.getTagsRecyclerView().setVisibility(View.VISIBLE);
            }
        });

        return rootView;
    }

    /**
     * Renders tag numbers from the shared sortedTagsList. Each row's count and its tap target are
     * looked up in getTagFiles() when the row is bound or tapped, not stored in the adapter.
     */
    public final class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        private final List<Integer> values;

        public TagAdapter(List<Integer> values) {
            super();
            this.values = values;
        }

        @Override
        public int getItemCount() {
            return this.values.size();
        }

        @Override
        public void onBindViewHolder(TagListFragment.TagAdapter.TagViewHolder holder, final int position) {
            // The tag value selects the files. The tap handler only logs the captured position.
            final int tag = this.values.get(position);
            List<Track> files = TagListFragment.this.getTagFiles().get(tag);
            // A tag that is missing from the map is shown with a count of 0.
            holder.bind(String.valueOf(tag), files != null ? files.size() : 0);
            holder.itemView.setOnTouchListener(TagListFragment.this.getTouchListener());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Logger.logInfo(TagListFragment.Companion.getTag(), "Tag 클릭 : " + position);
                    // The file list is cleared first. The swap below runs only when the tag still
                    // has files, so for a vanished tag the list is left empty and the tag list
                    // stays on screen.
                    TagListFragment.this.getItems().clear();
                    // Files are looked up again at tap time, so a map replaced by sortTags since
                    // the row was bound is used.
                    List<Track> tagFileList = TagListFragment.this.getTagFiles().get(tag);
                    if (tagFileList != null) {
                        Logger.logInfo(TagListFragment.Companion.getTag(), "Tag 내 file 갯수 : " + tagFileList.size());
                        SortSettings.SortStore sortStore = SortSettings.instance;
                        Context context = TagListFragment.this.requireContext();
                        // Sort type 11 copies the tag's files in descending file-name order and
                        // every other type in ascending order. sortedWith returns a new list, so
                        // the map's own lists keep their order.
                        int sortType = sortStore.getSortType(context);
                        if (sortType == 10) {
                            TagListFragment.this.getItems().addAll(CollectionsKt.sortedWith(tagFileList, new Comparator<Track>() {
                                @Override
                                public final int compare(Track o, Track o1) {
                                    return ComparisonsKt.compareValues(o.getFileName(), o1.getFileName());
                                }
                            }));
                        } else if (sortType == 11) {
                            TagListFragment.this.getItems().addAll(CollectionsKt.reversed(CollectionsKt.sortedWith(tagFileList, new Comparator<Track>() {
                                @Override
                                public final int compare(Track o, Track o1) {
                                    return ComparisonsKt.compareValues(o.getFileName(), o1.getFileName());
                                }
                            })));
                        } else {
                            TagListFragment.this.getItems().addAll(CollectionsKt.sortedWith(tagFileList, new Comparator<Track>() {
                                @Override
                                public final int compare(Track o, Track o1) {
                                    return ComparisonsKt.compareValues(o.getFileName(), o1.getFileName());
                                }
                            }));
                        }
                        // Hide the tags, refresh the file adapter, then show the files and the
                        // back button; the previous-list button undoes exactly this state.
                        TagListFragment.this.getTagsRecyclerView().setVisibility(View.GONE);
                        RecyclerView.Adapter filesAdapter = TagListFragment.this.getFilesRecyclerView().getAdapter();
                        if (filesAdapter != null) {
                            filesAdapter.notifyDataSetChanged();
                        }
                        TagListFragment.this.getFilesRecyclerView().setVisibility(View.VISIBLE);
                        TagListFragment.this.getPrevListButton().setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * Tag rows reuse the folder row layout.
         */
        @Override
        public TagListFragment.TagAdapter.TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_folder_list_item, parent, false);
            return new TagViewHolder(view);
        }

        /**
         * Caches the folder-row title, subtitle and thumbnail views of one tag row.
         */
        public final class TagViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleText;
            private final TextView subtitleText;
            private final ImageView thumbImage;

            public TagViewHolder(View view) {
                super(view);
                this.titleText = view.findViewById(R.id.folder_title_txt);
                this.subtitleText = view.findViewById(R.id.folder_subtitle_txt);
                this.thumbImage = view.findViewById(R.id.folder_thumb_img);
                // placeholder listener, replaced in onBindViewHolder
                view.setOnClickListener(EmptyClickListener.INSTANCE);
            }

            /**
             * Maps keys "1" to "4" to color names and matching icons; for example "2" gives "Blue"
             * with the blue icon. Any other key leaves the title empty and skips setImageResource,
             * so the thumbnail keeps whatever image the recycled view already had. The subtitle is
             * the count, a space and the R.string.item text, so a count of 3 starts with "3 ".
             */
            public final void bind(String tagKey, int count) {
                String colorName;
                switch (tagKey) {
                    case "1":
                        colorName = "Red";
                        break;
                    case "2":
                        colorName = "Blue";
                        break;
                    case "3":
                        colorName = "Green";
                        break;
                    case "4":
                        colorName = "Orange";
                        break;
                    default:
                        colorName = "";
                        break;
                }
                this.titleText.setText(colorName);
                int iconRes;
                switch (tagKey) {
                    case "1":
                        iconRes = R.drawable.ic_list_tag_agedred_inside_48dp;
                        break;
                    case "2":
                        iconRes = R.drawable.ic_list_tag_agedblue_inside_48dp;
                        break;
                    case "3":
                        iconRes = R.drawable.ic_list_tag_agedgreen_inside_48dp;
                        break;
                    case "4":
                        iconRes = R.drawable.ic_list_tag_agedorange_inside_48dp;
                        break;
                    default:
                        iconRes = 0;
                        break;
                }
                if (iconRes != 0) {
                    this.thumbImage.setImageResource(iconRes);
                }
                this.subtitleText.setText(String.valueOf(count) + " " + TagListFragment.this.getString(R.string.item));
            }

            /**
             * Appends the title currently shown, in single quotes, to the holder's default
             * description.
             */
            @Override
            public String toString() {
                return super.toString() + " '" + this.titleText.getText() + "'";
            }
        }
    }

    /**
     * Renders tracks and, on a tap, queues the whole list and plays it from the tapped row. Each
     * track's right-side icon opens a popup menu that acts on that track.
     */
    public final class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
        private final List<Track> items;

        public FileAdapter(List<? extends Track> values) {
            super();
            // The cast only changes the static type; the adapter keeps the caller's list itself,
            // so changes made to that list show up here after a notify.
            this.items = (List<Track>)values;
        }

        @Override
        public TagListFragment.FileAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitemlayout_type1, parent, false);
            return new FileViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(TagListFragment.FileAdapter.FileViewHolder holder, final int position) {
            // The listener below captures this bind's position, and that position becomes the play
            // index in the new queue.
            holder.bind(this.items.get(position), position);
            holder.itemView.setOnTouchListener(TagListFragment.this.getSelectionTouchListener());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Logger.logInfo(TagListFragment.Companion.getTag(), "파일 클릭 : " + position);
                    try {
                    // The host activity is reached through the parent fragment; only a
                    // MainActivity whose audio service is enabled can start playback.
                    Fragment parentFragment = TagListFragment.this.requireParentFragment();
                    FragmentActivity activity = parentFragment.getActivity();
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity)activity;
                        if (mainActivity.isAudioServiceEnabled()) {
                            IAudioService service = mainActivity.getAudioService();
                            if (service != null) {
                                // Order matters: the old playlist is cleared, this list is added,
                                // and then the index is set, so position must index into the new
                                // playlist. getAudioService() is re-read and null-checked before
                                // each call.
                                service.clearQueue();
                            }

                            // The queue receives the adapter's whole list, not just the tapped
                            // track, so position indexes into it: tapping row 2 of 5 queues all 5
                            // tracks and sets index 2.
                            service = mainActivity.getAudioService();
                            if (service != null) {
                                service.addToQueue(TagListFragment.FileAdapter.this.items);
                            }

                            service = mainActivity.getAudioService();
                            if (service != null) {
                                service.setPlayIndex(position);
                            }

                            // Opens AudioPlayerActivity with the from-where extra set to the
                            // newplay value.
                            Intent intent = new Intent(TagListFragment.this.getContext(), AudioPlayerActivity.class);
                            intent.putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.AudioListActivity.newplay");
                            TagListFragment.this.startActivity(intent);
                        } else {
                            // A disabled service or a non-MainActivity host ends in a toast that
                            // shows the tapped position.
                            Logger.showToast(TagListFragment.this.getContext(),
                                    "재생 클릭 > 실패 > AudioService not enable > " + position, Toast.LENGTH_SHORT);
                        }

                    } else {
                        Context context = TagListFragment.this.getContext();
                        String message = "재생 시도 > 실패 > invalid activity > " + position;
                        Logger.showToast(context, message, Toast.LENGTH_SHORT);
                    }
                    } catch (RemoteException e) {
                        Logger.logDebug(TagListFragment.Companion.getTag(), "service call failed: " + e);
                    }
                }
            });
        }

        /**
         * Caches the title, subtitle, artwork and right-side tag icon views of one track row.
         */
        public final class FileViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleText;
            private final TextView subtitleText;
            private final ImageView thumbImage;
            private final ImageView rightsideImage;

            public FileViewHolder(View view) {
                super(view);
                this.titleText = view.findViewById(R.id.listitemlayout_type1_title_txt);
                this.subtitleText = view.findViewById(R.id.listitemlayout_type1_subtitle_txt);
                this.thumbImage = view.findViewById(R.id.listitemlayout_type1_thumb_img);
                this.rightsideImage = view.findViewById(R.id.listitemlayout_type1_rightside_img);
            }

            /**
             * Fills one track row. The right-side icon shows the color tag held in favoriteTag and
             * opens the item's popup menu.
             */
            public final void bind(final Track audioItem
                    , final int position) {
                // The title uses the track's toString and the subtitle its artist.
                titleText.setText(audioItem.toString());
                subtitleText.setText(audioItem.getArtist());
                // In edit mode the tag icon is hidden, so the popup menu cannot be opened from
                // that row.
                rightsideImage.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
                long cnt_long = audioItem.getFavoriteTag();
                // favoriteTag is a long cast to int. Values 1 to 4 pick a colored icon, and any
                // other value, 0 included, shows the white one.
                switch ((int) cnt_long ) {
                    case 1:
                        rightsideImage.setImageResource(R.drawable.ic_list_tag_agedred_inside_48dp);
                        break;
                    case 2:
                        rightsideImage.setImageResource(R.drawable.ic_list_tag_agedblue_inside_48dp);
                        break;
                    case 3:
                        rightsideImage.setImageResource(R.drawable.ic_list_tag_agedgreen_inside_48dp);
                        break;
                    case 4:
                        rightsideImage.setImageResource(R.drawable.ic_list_tag_agedorange_inside_48dp);
                        break;
                    default:
                        rightsideImage.setImageResource(R.drawable.ic_list_tag_white_48dp);
                }
                // A new listener is set on every bind, so the popup acts on the track and position
                // of the latest bind of this row.
                rightsideImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.logInfo(TagListFragment.Companion.getTag(),"item 사이드 메뉴 클릭" );
                        // The popup is anchored to the tapped icon and filled from
                        // menu_taglist_file.
                        final PopupMenu popup = new PopupMenu(TagListFragment.this.requireActivity(), view);
                        Activity activity = TagListFragment.this.requireActivity();
                        activity.getMenuInflater().inflate(R.menu.menu_taglist_file, popup.getMenu());

                        // 메뉴아이템 클릭에 대한 처리
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                try {
                                // Only the color-tag and remove cases break out of the switch and
                                // reach the row refresh after it; every other case returns false
                                // straight away.
                                switch (item.getItemId()) {
                                    case R.id.del_menu_item :
                                        Logger.logInfo(TagListFragment.Companion.getTag(),"popup 메뉴 클릭 : del_menu_item" );
                                        // The track is flagged as selected before deleteFiles
                                        // receives the adapter's whole list.
                                        audioItem.setSelected(true);
                                        deleteFiles(TagListFragment.FileAdapter.this.items);
                                        return false;
                                    case R.id.share_menu_item:
                                        // Shares by the track's full file path, passing the
                                        // fragment manager of the parent fragment's parent.
                                        TagListFragment.this.shareFile(audioItem.getFileFullPath(), requireParentFragment().getParentFragmentManager());
                                        return false;
                                    // Appends the track to the end of a copy of the service
                                    // playlist. It then replaces the playlist and turns shuffle
                                    // (setRandomMode) on again when it was on.
                                    case R.id.addto_lastplay_menu_item: {
                                        // Works on a copy of the queue, so the track is added to
                                        // the copy and not to the service's own list: a queue [a,
                                        // b] with track t becomes [a, b, t]. When the service has
                                        // no queue, newPlaylist stays null, t is not added, and
                                        // clearQueue and addToQueue still run with that null.
                                        FragmentActivity hostActivity = requireParentFragment().getActivity();
                                        if (hostActivity instanceof MainActivity) {
                                            MainActivity hostMain = (MainActivity) hostActivity;
                                            if (hostMain.isAudioServiceEnabled()) {
                                                List<Track> newPlaylist = null;
                                                IAudioService currentService = hostMain.getAudioService();
                                                if (currentService != null) {
                                                    List<Track> currentList = currentService.getQueue();
                                                    if (currentList != null) {
                                                        newPlaylist = CollectionsKt.toMutableList(currentList);
                                                    }
                                                }
                                                if (newPlaylist != null) {
                                                    newPlaylist.add(audioItem);
                                                }
                                                currentService = hostMain.getAudioService();
                                                if (currentService != null) {
                                                    currentService.clearQueue();
                                                }
                                                currentService = hostMain.getAudioService();
                                                if (currentService != null) {
                                                    currentService.addToQueue(newPlaylist);
                                                }
                                                currentService = hostMain.getAudioService();
                                                if (currentService != null && currentService.isRandomMode()) {
                                                    currentService = hostMain.getAudioService();
                                                    if (currentService != null) {
                                                        currentService.setRandomMode(true);
                                                    }
                                                }
                                            } else {
                                                Toast noPlayerToast = Toast.makeText(requireActivity(),
                                                        "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT);
                                                noPlayerToast.show();
                                            }
                                        } else {
                                            Logger.showToast(requireActivity(),
                                                    "잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT);
                                        }
                                        return false;
                                    }
                                    // Inserts the track right after the current queue index, or
                                    // appends it when that index is the last one. In a queue of 5,
                                    // index 2 puts it at 3 and index 4 appends it at 5. An empty
                                    // or missing queue only shows a toast.
                                    case R.id.addto_nextplay_menu_item:
                                        FragmentActivity parentActivity = requireParentFragment().getActivity();
                                        if (parentActivity instanceof MainActivity) {
                                            MainActivity mainActivity = (MainActivity) parentActivity;
                                            if (mainActivity.isAudioServiceEnabled()) {
                                                List<Track> playlist = null;
                                                IAudioService service =  mainActivity.getAudioService();
                                                if ( (service != null) ) {
                                                    List<Track> plist = service.getQueue();
                                                    if (plist != null) {
                                                        playlist = CollectionsKt.toMutableList(plist);
                                                    }
                                                }

                                                if ( (playlist != null) && (playlist.size() > 0) ) {
                                                    service = mainActivity.getAudioService();
                                                    Integer playIndex = service != null ? service.getQueueIndex() : null;
                                                    int currentIdx = playIndex;
                                                    // currentIdx is pre-incremented, so the insert lands
                                                    // one past the playing track.
                                                    if (currentIdx < (playlist.size()-1)) {
                                                        playlist.add(++currentIdx, audioItem);
                                                    } else {
                                                        playlist.add(audioItem);
                                                    }
                                                    // The rebuilt list replaces the queue by clearing
                                                    // and then adding, and random mode is switched on
                                                    // again when it was on, the same way as for the
                                                    // last-play item.
                                                    service = mainActivity.getAudioService();
                                                    if (service != null) {
                                                        service.clearQueue();
                                                    }
                                                    service = mainActivity.getAudioService();
                                                    if (service != null) {
                                                        service.addToQueue(playlist);
                                                    }
                                                    service = mainActivity.getAudioService();
                                                    if (service != null && service.isRandomMode()) {
                                                        service = mainActivity.getAudioService();
                                                        if (service != null) {
                                                            service.setRandomMode(true);
                                                        }
                                                    }
                                                } else {
                                                    Toast toast = Toast.makeText(requireActivity(),
                                                            "재생중인 플레이리스트가 없습니다.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(requireActivity(),
                                                        "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        } else {
                                            Logger.showToast(getContext(),
                                                    "잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT);
                                        }
                                        return false;
                                    // Passes the track and the popup to checkColorTagMenu, then
                                    // returns without the row refresh.
                                    case R.id.addto_colortag_menu_item:
                                        Logger.logInfo(TagListFragment.Companion.getTag(),"addto_colortag_menu_item" );
                                        checkColorTagMenu(audioItem, popup);
                                        return false;
                                    // Each color item checks itself, stores tag 1 to 4 as the
                                    // track's favorite through addToFavorites, then breaks to the
                                    // row refresh.
                                    case R.id.colortag1_menu_item:
                                        Logger.logInfo(TagListFragment.Companion.getTag(),"colortag1_menu_item" );
                                        item.setChecked(true);
                                        addToFavorites(audioItem, 1L);
                                        break;
                                    case R.id.colortag2_menu_item:
                                        Logger.logInfo(TagListFragment.Companion.getTag(),"colortag2_menu_item" );
                                        item.setChecked(true);
                                        addToFavorites(audioItem, 2L);
                                        break;
                                    case R.id.colortag3_menu_item:
                                        Logger.logInfo(TagListFragment.Companion.getTag(),"colortag3_menu_item" );
                                        item.setChecked(true);
                                        addToFavorites(audioItem, 3L);
                                        break;
                                    case R.id.colortag4_menu_item:
                                        Logger.logInfo(TagListFragment.Companion.getTag(),"colortag4_menu_item" );
                                        item.setChecked(true);
                                        addToFavorites(audioItem, 4L);
                                        break;
                                    // Resets the popup's tag items before the favorite tag is
                                    // removed, then breaks to the row refresh.
                                    case R.id.colortag_remove_menu_item:
                                        Logger.logInfo(TagListFragment.Companion.getTag(),"colortag_remove_menu_item" );
                                        resetTagPopup(audioItem, popup);
                                        removeFavoriteTag(audioItem);
                                        break;
                                    case R.id.addto_mylist_menu_item:
                                        Logger.logInfo(TagListFragment.Companion.getTag(),"popop 메뉴 클릭 : app_share_menu_item" );
                                        Logger.logInfo(TagListFragment.Companion.getTag(),"My 리스트 추가 > 현재 폴더리스트 화면 Open!" );

                                        // Adding to a user list needs a balance of at least one
                                        // coin; the balance is only read here. The track goes to
                                        // MyDirListActivity as a one-item parcelable list under
                                        // the "new" key, started through getCoinResultLauncher().
                                        CoinStore.CoinWallet coinWallet = CoinStore.instance;
                                        Context requireContext = requireContext();
                                        if (coinWallet.getCoins(requireContext) >= 1) {
                                            Intent mylibIntent = new Intent(requireContext(), MyDirListActivity.class);
                                            ArrayList arrayList = new ArrayList();
                                            arrayList.add(audioItem);
                                            mylibIntent.putParcelableArrayListExtra("new", arrayList);
                                            getCoinResultLauncher().launch(mylibIntent);
                                        } else {
                                            DialogHelper.Dialogs dialogHelper = DialogHelper.instance;
                                            Context dialogContext = requireContext();
                                            dialogHelper.showCoinShortageDialog(dialogContext, new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(DialogInterface dialog, int buttonIndex
                                                ) {
                                                    // -1 is DialogInterface.BUTTON_POSITIVE. Only that
                                                    // button replaces main_container with a
                                                    // StoreFragment through the parent fragment's parent
                                                    // manager; any other button just closes the dialog.
                                                    if (buttonIndex == -1) {
                                                        Fragment parentFragment = requireParentFragment();
                                                        FragmentTransaction transaction = parentFragment.getParentFragmentManager().beginTransaction();
                                                        transaction.replace(R.id.main_container, new StoreFragment());
                                                        transaction.commit();
                                                    }
                                                }
                                            });
                                        }

                                        return false;
                                    default:
                                        return false;
                                }
                                } catch (RemoteException e) {
                                    // A failed service call is only logged and the handler returns
                                    // false, skipping the row refresh.
                                    Logger.logDebug(TagListFragment.Companion.getTag(), "service call failed: " + e);
                                    return false;
                                }

                                // 컬러 tag 변경 후 해당 항목 갱신
                                TagListFragment.this.notifyItemChanged(position);
                                return false;
                            }
                        });

                        // 팝업 메뉴를 보여줍니다.
                        popup.show();
                    }
                });


                // The track's artwork is loaded into the thumbnail through ImageLoader with the
                // size argument 3, after the listeners have been set.
                ImageLoader.loadSongArtworkForSize(3,audioItem,this.thumbImage, getContext());
            }

            /**
             * Appends the title currently shown, in single quotes, to the holder's default
             * description.
             */
            @Override
            public String toString() {
                return super.toString() + " '" + this.titleText.getText() + "'";
            }
        }
    }

}
