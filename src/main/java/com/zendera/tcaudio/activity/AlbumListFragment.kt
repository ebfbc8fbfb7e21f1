/*
 * Shows albums, grouped as a map from album name to tracks, in one RecyclerView, and after an
 * album is tapped shows that album's tracks in a second RecyclerView from the same layout.
 * loadAlbums fills folderList from getAlbumMap in the stored sort order, and AlbumAdapter renders
 * it. Tapping an album refills the inherited items list, which SongAdapter renders, then swaps
 * which list is visible and shows the back button, which swaps them back. A long press on a track
 * enters edit mode, where taps flip each track's selected flag and the Delete and add buttons are
 * enabled only while at least one track is selected. Outside edit mode a tap hands the visible
 * tracks to the audio service and opens the player, and each row's popup menu sets or clears a
 * colour tag, deletes, shares, or adds the track to a list or to the playback queue.
 */
package com.zendera.tcaudio.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendera.tcaudio.R
import com.zendera.tcaudio.model.Track
import com.zendera.tcaudio.swipe.CoinStore
import com.zendera.tcaudio.swipe.DialogHelper
import com.zendera.tcaudio.swipe.SortSettings
import com.zendera.tcaudio.util.ImageLoader
import com.zendera.tcaudio.util.Logger
import java.util.ArrayList
import java.util.Comparator
import java.util.HashMap

class AlbumListFragment : MediaBaseFragment() {
    /**
     * Column count for both lists, read only in onCreateView.
     */
    private var spanCount: Int = 1
    /**
     * Album name to its tracks, replaced on each loadAlbums. AlbumAdapter reads it for the count
     * under each name and for the tracks loaded on a tap, so it has to stay in step with
     * folderList.
     */
    private var albumMap: Map<String, List<Track>> = HashMap()
    /**
     * Ordered album names shown by AlbumAdapter; assigning a new list to this field would leave
     * the adapter drawing the old one.
     */
    private var folderList: MutableList<String> = ArrayList()
    /**
     * Assigned in onCreateView, so getAlbumsRecyclerView and everything calling it need the view
     * to exist first; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var albumsRecyclerView: RecyclerView

    /**
     * Returns the map object held right now; loadAlbums assigns a new map to the field, so callers
     * should call again rather than keep an earlier reference.
     */
    fun getLoadedAlbumMap(): Map<String, List<Track>> {
        return albumMap
    }
    fun getAlbumsRecyclerView(): RecyclerView {
        return albumsRecyclerView
    }


    companion object {
        /**
         * Simple class name, used as the log tag by this class and its adapters.
         */
        val TAG: String = AlbumListFragment::class.java.simpleName
    }

    /**
     * Besides the base-class change, hides the back button while editing and shows it again when
     * editing ends.
     */
    override fun setEditMode(editMode: Boolean) {
        super.setEditMode(editMode)
        if (editMode) {
            prevListButton.visibility = View.GONE
        } else {
            prevListButton.visibility = View.VISIBLE
        }
    }

    /**
     * Marks tab 0 as selected in the parent fragment every time this fragment starts; with no
     * parent fragment nothing is marked.
     */
    override fun onStart() {
        super.onStart()
        // 탭 선택 상태 업데이트
        val parentFragment = getParentFragment()
        if (parentFragment != null) {
            selectTab(0, parentFragment)
        }
    }

    /**
     * Rebuilds albumMap and folderList together but does not notify the adapter, so callers such
     * as onSortTypeChanged and the back button call notifyDataSetChanged afterwards. Example: keys
     * b, a, c give a, b, c for sort type 10, c, b, a for type 11 and a, b, c for any other value.
     */
    fun loadAlbums(sortType: Int) {
        albumMap = getAlbumMap()
        // folderList is cleared and refilled in place because AlbumAdapter holds this same list
        // object. An empty album map leaves it empty.
        folderList.clear()
        if (albumMap != null && (albumMap?.isNotEmpty() == true)) {
            // Copies the key set into a list so it can be sorted; the map's own key order is not
            // kept.
            val albums = ArrayList(albumMap?.keys)
            if (albums.size > 0) {
                Logger.logDebug(TAG, "앨범 갯수 : " + albums.size)

                when(sortType) {
                    10 -> {
                        folderList.addAll(albums.sortedWith(FolderNameComparator()))
                    }
                    11 -> {
                        // An ascending sort followed by reversed gives descending order, so type
                        // 11 lists names from last to first.
                        folderList.addAll(albums.sortedWith(AlbumNameComparator()).reversed())
                    }
                    else -> {
                        folderList.addAll(albums.sortedWith(FolderNameDefaultComparator()))
                    }
                }
            }
        }
    }

    /**
     * Used for sort type 10.
     */
    internal class FolderNameComparator : Comparator<String> {
        override fun compare(_item1: String, _item2: String): Int {
            // compareValues orders by natural String order. Comparators that use getFileName put a
            // null file name before any non-null one.
            return compareValues(_item1, _item2)
        }
    }
    /**
     * Sorts ascending; type 11 reverses its result to get descending order.
     */
    internal class AlbumNameComparator : Comparator<String> {
        override fun compare(_item1: String, _item2: String): Int {
            return compareValues(_item1, _item2)
        }
    }

    /**
     * Used for every sort type other than 10 and 11.
     */
    internal class FolderNameDefaultComparator : Comparator<String> {
        override fun compare(_item1: String, _item2: String): Int {
            return compareValues(_item1, _item2)
        }
    }


    /**
     * Albums are loaded here, before the view exists, so folderList is already filled when
     * onCreateView hands it to AlbumAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString("param1")
            it.getString("param2")
        }

        loadAlbums(SortSettings.instance.getSortType(requireContext()))
    }

    /**
     * Re-sorts whichever list is showing: the album names if the album list is visible, otherwise
     * the current album's tracks in place, skipping lists of one track or none. Example: tracks
     * named b, a, c become a, b, c for type 10, c, b, a for type 11 and a, b, c otherwise. It
     * needs the view to have been created.
     */
    override fun onSortTypeChanged(sortType: Int) {
        if (getAlbumsRecyclerView().visibility == View.VISIBLE) {
            loadAlbums(sortType)
            // loadAlbums leaves notifying to its caller, so this call is what redraws the album
            // rows.
            getAlbumsRecyclerView().adapter?.notifyDataSetChanged()
        } else {
            when (sortType) {
                10 -> {
                    val items = this@AlbumListFragment.items
                    if (items.size > 1) {
                        // sortWith sorts the list in place, which keeps the same list object
                        // SongAdapter reads from.
                        items.sortWith(SongTitleComparator())
                    }
                }
                11 -> {
                    val items = this@AlbumListFragment.items
                    if (items.size > 1) {
                        items.sortWith(SongTitleDescComparator())
                    }
                }
                else -> {
                    val items = this@AlbumListFragment.items
                    if (items.size > 1) {
                        items.sortWith(SongTitleDefaultComparator())
                    }
                }
            }
            filesRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Inflates the layout, wires both lists and the edit bar, and stores each view in the
     * inherited fields the other methods read. The album list starts from the folderList filled in
     * onCreate, and the song list from whatever items holds.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_albumlist, container, false)

        val albumsRecyclerView: RecyclerView = view.findViewById(R.id.albums_recyclerview)
        if (albumsRecyclerView is RecyclerView) {
            // A spanCount of 1 or less gives a single vertical list; for example 3 would give a
            // grid three columns wide.
            albumsRecyclerView.layoutManager = if (spanCount <= 1) {
                LinearLayoutManager(albumsRecyclerView.context)
            } else {
                GridLayoutManager(albumsRecyclerView.context, spanCount)
            }
            albumsRecyclerView.adapter = AlbumAdapter(folderList)
            this.albumsRecyclerView = albumsRecyclerView
        }

        // The song adapter is built over this@AlbumListFragment.items, the same list the album click refills.
        val fileAdapter: SongAdapter = SongAdapter(this@AlbumListFragment.items)
        val filesRecyclerView: RecyclerView = view.findViewById(R.id.songs_recyclerview)
        if (filesRecyclerView is RecyclerView) {
            filesRecyclerView.setLayoutManager(
                if (spanCount <= 1) {
                    LinearLayoutManager(filesRecyclerView.getContext())
                } else {
                    GridLayoutManager(filesRecyclerView.getContext(), spanCount)
                }
            )
            // SongAdapter calls this after every tap and long press, in edit mode or not. It
            // counts selected tracks again and enables Delete and add-to-list only when the count
            // is above zero, so selecting two tracks and then deselecting both disables them
            // again.
            fileAdapter.setOnItemClickListener { songItem: Track ->
                Logger.logDebug(
                    "fileAdapter",
                    "getSelectedItemCount > " + fileAdapter.getSelectedCount().toString()
                )
                val enableBtn = fileAdapter.getSelectedCount() > 0
                deleteButton.setEnabled(enableBtn)
                addToMylistButton.setEnabled(enableBtn)
            }
            filesRecyclerView.setAdapter(fileAdapter)
            this.filesRecyclerView = filesRecyclerView
        }

        val editView = view.findViewById<RelativeLayout>(R.id.rl_edit)
        this.editView = editView
        val editDoneButton: Button = view.findViewById(R.id.btn_editdone)
        this.editDoneButton = editDoneButton
        // Leaves edit mode: hides the edit bar, shows the back button, clears every track's
        // selection and redraws the song list before updateButtons and setEditMode(false) run.
        // Clearing first means the redraw shows every row unselected.
        editDoneButton.setOnClickListener { view: View? ->
            editView.visibility = View.GONE
            prevListButton.visibility = View.VISIBLE
            unselectAll(this@AlbumListFragment.items)
            this@AlbumListFragment.filesRecyclerView.adapter?.notifyDataSetChanged()
            updateButtons()
            setEditMode(false)
        }
        val deleteButton: Button = view.findViewById(R.id.btn_del)
        this.deleteButton = deleteButton
        // Starts disabled because nothing is selected yet; the song adapter's click listener turns
        // it on.
        deleteButton.isEnabled = false
        // Asks for confirmation with the selected count leading the message, for example 3 gives
        // "3 " followed by the question string. Only the positive button goes on to delete; the
        // negative and any other button do nothing.
        deleteButton.setOnClickListener {
            val adapter = this@AlbumListFragment.filesRecyclerView.adapter as MediaBaseFragment.EditableAdapter
            val selected = adapter.getSelectedCount()
            DialogHelper.instance.showDeleteConfirm(
                requireContext(),
                selected.toString() + " " + getString(R.string.item_del_confirm_question)
            ) { dialog: DialogInterface?, which: Int ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        Logger.logDebug(
                            TAG,
                            "아이템 리스트 리프레시"
                        )
                        // Passes the fragment's whole items list, in which the chosen tracks carry
                        // their selected flag, and then refreshes the buttons.
                        deleteFiles(this@AlbumListFragment.items) // 삭제할 아이템 목록 넣음
                        updateButtons()
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {}
                    else -> {}
                }
            }
        }
        val addToMylistButton: Button = view.findViewById(R.id.btn_addto)
        this.addToMylistButton = addToMylistButton
        addToMylistButton.isEnabled = false
        // Needs one coin for each track getPlayableItems returns: with 4 such tracks and 3 coins
        // the shortage dialog appears, while 4 or more coins opens MyDirListActivity with the
        // tracks under the "new" extra, and the result comes back through coinResultLauncher.
        addToMylistButton.setOnClickListener {
            val items = getPlayableItems(this@AlbumListFragment.items)
            val currentCoins = CoinStore.instance.getCoins(requireContext())
            val requiredCoins = items.size * 1
            if (currentCoins < requiredCoins) {
                DialogHelper.instance.showCoinShortageDialog(requireContext())
                { dialog: DialogInterface?, which: Int ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // 스토어 화면으로 전환
                            val transaction = requireParentFragment().parentFragmentManager.beginTransaction()
                            // The replace goes through the parent fragment's manager, so the
                            // container holding this fragment switches to the store; the
                            // transaction is committed without being added to the back stack.
                            transaction.replace(R.id.main_container, StoreFragment())
                            transaction.commit()
                        }

                        DialogInterface.BUTTON_NEGATIVE -> {}
                        else -> {}
                    }
                }
            } else {
                val intent = Intent(requireContext(), MyDirListActivity::class.java)
                intent.putParcelableArrayListExtra("new", items)
                coinResultLauncher.launch(intent)
            }
        }

        // Returns to the album list: reloads albums with the stored sort type, so it shows
        // whatever getAlbumMap now returns, redraws them and swaps visibility back. items is left
        // as it is until the next album tap clears it.
        prevListButton = view.findViewById(R.id.prevlist)
        prevListButton.setOnClickListener {
            loadAlbums(SortSettings.instance.getSortType(requireContext()))
            getAlbumsRecyclerView().adapter?.notifyDataSetChanged()
            prevListButton.visibility = View.GONE
            filesRecyclerView.visibility = View.GONE
            getAlbumsRecyclerView().visibility = View.VISIBLE
        }
        return view
    }

    /**
     * Draws folderList; each row shows an album name with its track count from albumMap, and a tap
     * loads that album's tracks into the song list.
     */
    inner class AlbumAdapter internal constructor(private val folders: List<String>) :
        RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder?>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_folder_list_item, parent, false)
            return AlbumViewHolder(view)
        }

        override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
            val folder = folders[position]
            // A name missing from albumMap shows a count of 0 rather than failing.
            holder.bind(folder, albumMap[folder]?.size ?: 0)
            holder.itemView.setOnTouchListener(touchListener)
            holder.itemView.setOnClickListener(View.OnClickListener {
                Logger.logDebug(
                    TAG,
                    "Album 클릭 : " + position
                )

                // Cleared before the lookup, so a name missing from albumMap leaves items empty
                // while the album list stays on screen.
                this@AlbumListFragment.items.clear()

                val tracks = albumMap[folder];
                if (tracks != null) {
                    Logger.logDebug(
                        TAG,
                        "앨범 내 file 갯수 : " + tracks.size
                    )
                    // The sort type is read again at tap time; 10 sorts ascending by file name, 11
                    // sorts ascending and reverses, and any other value sorts ascending.
                    val sortType = SortSettings.instance.getSortType(requireContext())
                    when(sortType) {
                        10 -> {
                            this@AlbumListFragment.items.addAll(tracks.sortedWith(AlbumTrackByTitleComparator()))
                        }
                        11 -> {
                            this@AlbumListFragment.items.addAll(tracks.sortedWith(AlbumTrackByTitleAscendingComparator()).reversed())
                        }
                        else -> {
                            this@AlbumListFragment.items.addAll(tracks.sortedWith(AlbumTrackByTitleDefaultComparator()))
                        }
                    }

                    // Colour tags are attached after the list has been refilled and sorted, so they
                    // apply to the tracks now shown.
                    this@AlbumListFragment.attachTags(this@AlbumListFragment.items)

                    getAlbumsRecyclerView().visibility = View.GONE
                    // The adapter is notified before the song list is made visible, so it appears
                    // already holding the new tracks.
                    filesRecyclerView.adapter?.notifyDataSetChanged()
                    filesRecyclerView.visibility = View.VISIBLE

                    prevListButton.visibility = View.VISIBLE
                }
            })
        }

        override fun getItemCount(): Int {
            return folders.size
        }

        /**
         * Holds one album row's views and the title's original colours, captured once so bind can
         * restore them on a reused row.
         */
        inner class AlbumViewHolder internal constructor(view: View) :
            RecyclerView.ViewHolder(view) {
            private val titleTextView: TextView

            private val subtitleTextView: TextView

            private val titleColors: ColorStateList

            init {
                titleTextView = view.findViewById(R.id.folder_title_txt)
                subtitleTextView = view.findViewById(R.id.folder_subtitle_txt)
                titleColors = titleTextView.textColors
                view.setOnClickListener(NoOpClickListener())
            }

            fun bind(name: String, size: Int) {
                titleTextView.text = name
                // Only the exact name "tc.audio" gets the fixed colour; every other name goes back
                // to the saved colours, which a holder reused from a "tc.audio" row needs.
                if (name == "tc.audio") {
                    titleTextView.setTextColor(Color.parseColor("#708090"))     // slateGray
                } else {
                    titleTextView.setTextColor(titleColors)
                }
                // Example: a size of 12 shows "12 " followed by the item string resource.
                subtitleTextView.text =
                    size.toString() + " " + getString(R.string.item)
            }

            override fun toString(): String {
                return super.toString() + " '" + titleTextView.text + "'"
            }

            /**
             * Placeholder set in init; onBindViewHolder replaces it with the real click listener
             * on every bind.
             */
            private inner class NoOpClickListener : View.OnClickListener {
                override fun onClick(v: View) { /* no-op */
                }
            }
        }
    }

    /**
     * Used for sort type 10 when an album is opened.
     */
    internal class AlbumTrackByTitleComparator : Comparator<Track> {
        override fun compare(item1: Track, item2: Track): Int {
            return compareValues(item1.getFileName(), item2.getFileName())
        }
    }

    /**
     * Used for sort type 11 with reversed applied to its result, so the tracks end up in
     * descending order.
     */
    internal class AlbumTrackByTitleAscendingComparator : Comparator<Track> {
        override fun compare(item1: Track, item2: Track): Int {
            return compareValues(item1.getFileName(), item2.getFileName())
        }
    }

    /**
     * Used when an album is opened with any sort type other than 10 and 11.
     */
    internal class AlbumTrackByTitleDefaultComparator : Comparator<Track> {
        override fun compare(item1: Track, item2: Track): Int {
            return compareValues(item1.getFileName(), item2.getFileName())
        }
    }

    /**
     * Draws the shared items list and implements EditableAdapter for selection counting. Selection
     * is tracked twice: each track's own selected flag, which drives row highlighting and the
     * count, and the selectedItems list, which toggleSelection keeps in step.
     */
    inner class SongAdapter internal constructor(private val items: MutableList<Track>) :
        RecyclerView.Adapter<SongAdapter.SongViewHolder?>(), MediaBaseFragment.EditableAdapter {
        private val selectedItems: ArrayList<Track> = ArrayList()
        private var onItemClickListener: ((Track) -> Unit)? = null

        /**
         * Adds the track if absent and removes it if present, so two calls for one track cancel
         * out; contains and remove match by Track's equals.
         */
        private fun toggleSelection(audioItem: Track) {
            Logger.logDebug(TAG, "applySelection > " + audioItem.getFileName())
            if (selectedItems.contains(audioItem)) {
                selectedItems.remove(audioItem)
            } else {
                selectedItems.add(audioItem)
            }
        }

        /**
         * Flips the track's flag and redraws only that row, so setItemSelected in onBindViewHolder
         * shows the new state.
         */
        private fun toggleItemAt(position: Int) {
            items[position].setSelected(!items[position].isSelected)
            notifyItemChanged(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
            val layout = R.layout.listitemlayout_type1
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return SongViewHolder(view)
        }

        override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
            val audioItem = items[position]
            holder.bind(audioItem, position)
            holder.itemView.setOnTouchListener(selectionTouchListener)
            holder.itemView.setOnClickListener(View.OnClickListener {
                Logger.logDebug(
                    TAG,
                    "item 클릭 > " + position
                )
                // In edit mode a tap only toggles selection; outside it the tap starts playback.
                if (isEditMode()) {
                    toggleItemAt(position)
                    toggleSelection(audioItem)
                } else {
                    val parentFragment = requireParentFragment()
                    val activity_parent = parentFragment.activity
                    if (activity_parent is MainActivity) {
                        val mainActivity = activity_parent
                        if (mainActivity.isAudioServiceEnabled()) {
                            mainActivity.getAudioService()?.clearQueue()
                            // Tapping a track queues the whole visible list and passes the tapped
                            // position to setPlayIndex.
                            mainActivity.getAudioService()?.addToQueue(items) // 재생목록 설정
                            mainActivity.getAudioService()?.setPlayIndex(position)
                            val intent = Intent(context, AudioPlayerActivity::class.java)
                            intent.putExtra(
                                "com.zendera.tcaudio.intent.from.where",
                                "com.zendera.tcaudio.intent.from.AudioListActivity.newplay"
                            )
                            startActivity(intent)
                        } else {
                            // If the audio service is not enabled, or the activity is not
                            // MainActivity, only a toast appears and nothing is queued.
                            Logger.showToast(
                                context,
                                "재생 클릭 > 실패 > AudioService not enable > " + position,
                                Toast.LENGTH_SHORT
                            )
                        }
                    } else {
                        Logger.showToast(
                            context,
                            "재생 시도 > 실패 > invalid activity > " + position,
                            Toast.LENGTH_SHORT
                        )
                    }
                }

                // Runs in both modes, after any selection change, so the fragment's listener sees
                // the updated count.
                onItemClickListener?.invoke(audioItem)
            })
            // Enters edit mode and toggles the pressed track in one gesture, so pressing an
            // already selected track deselects it. Returning true consumes the long press, so no
            // ordinary click follows it.
            holder.itemView.setOnLongClickListener(View.OnLongClickListener {
                Logger.logDebug(
                    TAG,
                    "item 롱클릭 > " + position
                )
                setEditMode(true)
                toggleItemAt(position)
                toggleSelection(audioItem)
                if (onItemClickListener != null) {
                    onItemClickListener!!.invoke(audioItem)
                }
                true
            })

            // Applied on every bind because holders are reused; otherwise a highlight left from
            // one track would show on another.
            setItemSelected(audioItem.isSelected, holder.itemView)
        }

        fun setOnItemClickListener(listener: (Track) -> Unit) {
            this.onItemClickListener = listener
        }

        /**
         * The count comes from each track's own selected flag in the fragment's items, not from
         * selectedItems.
         */
        override fun getSelectedCount(): Int {
            // Example: five tracks with two of them flagged gives 2.
            var count = 0
            for (item in this@AlbumListFragment.items) {
                if (item.isSelected) {
                    count++
                }
            }
            return count
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class SongViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            private val titleTextView: TextView
            private val subtitleTextView: TextView
            private val iconImageView: ImageView
            private val menuImageView: ImageView

            init {
                titleTextView = view.findViewById(R.id.listitemlayout_type1_title_txt)
                subtitleTextView = view.findViewById(R.id.listitemlayout_type1_subtitle_txt)
                iconImageView = view.findViewById(R.id.listitemlayout_type1_thumb_img)
                menuImageView = view.findViewById(R.id.listitemlayout_type1_rightside_img)
            }

            /**
             * The title comes from the track's toString and the subtitle from its artist. The menu
             * icon is hidden in edit mode, so the popup cannot be opened while tracks are being
             * selected.
             */
            fun bind(audioItem: Track, position: Int) {
                titleTextView.text = audioItem.toString()
                subtitleTextView.text = audioItem.getArtist()
                menuImageView.visibility = if (isEditMode()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                // The integer value of favoriteTag (the colour tag) picks the tag icon: 1 to 4 give the four
                // colored tags, and any other value gives the white one.
                when (audioItem.favoriteTag.toInt()) {
                    1 -> menuImageView.setImageResource(R.drawable.ic_list_tag_agedred_inside_48dp)
                    2 -> menuImageView.setImageResource(R.drawable.ic_list_tag_agedblue_inside_48dp)
                    3 -> menuImageView.setImageResource(R.drawable.ic_list_tag_agedgreen_inside_48dp)
                    4 -> menuImageView.setImageResource(R.drawable.ic_list_tag_agedorange_inside_48dp)
                    else -> {
                        menuImageView.setImageResource(R.drawable.ic_list_tag_white_48dp)
                    }
                }
                // A fresh listener on each bind makes the popup act on the track and position this
                // row shows now.
                menuImageView.setOnClickListener(SongMenuButtonClickListener(audioItem, position))
                ImageLoader.loadSongArtworkForSize(1, audioItem, iconImageView, context)
            }

            override fun toString(): String {
                return super.toString() + " '" + titleTextView.text + "'"
            }

            /**
             * Opens the row's popup from menu_albumlist_file and routes choices to
             * MenuItemClickListener.
             */
            private inner class SongMenuButtonClickListener internal constructor(
                private val track: Track,
                private val position: Int
            )
                : View.OnClickListener {
                override fun onClick(view: View) {
                    Logger.logDebug(TAG, "item 사이드 메뉴 클릭")
                    val popup = PopupMenu(requireActivity(), view)
                    requireActivity().menuInflater.inflate(R.menu.menu_albumlist_file, popup.menu)
                    popup.setOnMenuItemClickListener(MenuItemClickListener(popup, track, position))
                    popup.show()
                }

                private inner class MenuItemClickListener internal constructor(
                    private val popup: PopupMenu,
                    private val track: Track,
                    private val position: Int
                )
                    : PopupMenu.OnMenuItemClickListener {
                    /**
                     * Every branch falls through to a return of false, handled items included.
                     */
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.colortag1_menu_item,
                            R.id.colortag2_menu_item,
                            R.id.colortag3_menu_item,
                            R.id.colortag4_menu_item -> {
                                // The four colour-tag items map to tag values 1 to 4, the same
                                // values bind turns into the four coloured icons; for example the
                                // third item stores 3 and the row then shows the agedgreen icon.
                                var index = 0L
                                when(item.itemId) {
                                    R.id.colortag1_menu_item -> {
                                        Logger.logDebug(TAG, "colortag1_menu_item")
                                        index = 0x00000001L
                                    }
                                    R.id.colortag2_menu_item -> {
                                        Logger.logDebug(TAG, "colortag2_menu_item")
                                        index = 0x00000002L
                                    }
                                    R.id.colortag3_menu_item -> {
                                        Logger.logDebug(TAG, "colortag3_menu_item")
                                        index = 0x00000003L
                                    }
                                    R.id.colortag4_menu_item -> {
                                        Logger.logDebug(TAG, "colortag4_menu_item")
                                        index = 0x00000004L
                                    }
                                }
                                item.isChecked = true
                                addToFavorites(track, index)
                                // Only this row is redrawn, which is enough to show the new tag
                                // icon.
                                notifyItemChanged(position)
                            }
                            R.id.addto_colortag_menu_item -> {
                                Logger.logDebug(TAG, "addto_colortag_menu_item")
                                checkColorTagMenu(track, popup)
                            }
                            R.id.del_menu_item -> {
                                Logger.logDebug(TAG, "popup 메뉴 클릭 : del_menu_item")
                                // The track is marked selected and then the whole adapter list is
                                // passed to deleteFiles, which matches how the Delete button
                                // passes this@AlbumListFragment.items.
                                track.setSelected(true)
                                deleteFiles(this@SongAdapter.items)
                            }
                            R.id.share_menu_item -> {
                                shareFile(track.fileFullPath, requireParentFragment().parentFragmentManager)
                            }
                            R.id.addto_mylist_menu_item -> {
                                Logger.logDebug(TAG, "popop 메뉴 클릭 : app_share_menu_item")
                                Logger.logDebug(TAG, "My 리스트 추가 > 현재 폴더리스트 화면 Open!")

                                // 일단 금액부터 체크
                                val currentCoins = CoinStore.instance.getCoins(requireContext())
                                // A single track needs one coin, against one per track for the Add
                                // button.
                                val requiredCoins = 1
                                if (currentCoins < requiredCoins) {
                                    DialogHelper.instance.showCoinShortageDialog(requireContext())
                                    { dialog: DialogInterface?, which: Int ->
                                        when (which) {
                                            DialogInterface.BUTTON_POSITIVE -> {
                                                // 스토어 화면으로 전환
                                                val transaction = requireParentFragment().parentFragmentManager.beginTransaction()
                                                transaction.replace(R.id.main_container, StoreFragment())
                                                transaction.commit()
                                            }

                                            DialogInterface.BUTTON_NEGATIVE -> {}
                                            else -> {}
                                        }
                                    }
                                } else {
                                    val intent = Intent(requireContext(), MyDirListActivity::class.java)
                                    // Wraps the one track in an ArrayList so the extra has the
                                    // same form the Add button sends.
                                    intent.putParcelableArrayListExtra("new", arrayListOf(track))
                                    coinResultLauncher.launch(intent)
                                }
                            }
                            R.id.addto_lastplay_menu_item -> {
                                val parentFragment = requireParentFragment()
                                val parentActivity = parentFragment.activity
                                if (parentActivity is MainActivity) {
                                    val mainActivity = parentActivity
                                    if (mainActivity.isAudioServiceEnabled()) {
                                        // toMutableList builds a new list, so the track is added
                                        // to a copy, and the service only sees the change through
                                        // addToQueue.
                                        val queue = mainActivity.getAudioService()?.getQueue()?.toMutableList()
                                        // The track goes at the end of the copy; if the service
                                        // gives back no queue, queue stays null and that null is
                                        // what addToQueue receives.
                                        queue?.add(track)
                                        // The queue is emptied before the new copy is added.
                                        mainActivity.getAudioService()?.clearQueue()
                                        mainActivity.getAudioService()?.addToQueue(queue) // 재생목록 설정
                                        // Random mode is set again only when it is already on;
                                        // when it is off nothing changes.
                                        if (mainActivity.getAudioService()?.isRandomMode() == true) {
                                            mainActivity.getAudioService()?.setRandomMode(true)
                                        }
                                    } else {
                                        Toast.makeText(requireActivity(), "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Logger.showToast(
                                        requireActivity(),
                                        "잘못된 호출(Invalid Activity)",
                                        Toast.LENGTH_SHORT
                                    )
                                }
                            }
                            R.id.addto_nextplay_menu_item -> {
                                val parentFragment = requireParentFragment()
                                val parentActivity = parentFragment.activity
                                if (parentActivity is MainActivity) {
                                    val mainActivity = parentActivity
                                    if (mainActivity.isAudioServiceEnabled()) {
                                        // A missing queue becomes an empty list here, which only
                                        // leads to the toast below.
                                        val queue = mainActivity.getAudioService()?.getQueue()?.toMutableList() ?: mutableListOf()
                                        if (queue.size > 0) {
                                            val playing_pos = mainActivity.getAudioService()?.getQueueIndex()!!
                                            // Inserts right after the playing index, or appends
                                            // when the playing track is last. Example: in a queue
                                            // of 5 with index 1 playing the track goes to index 2,
                                            // while with index 4 playing it is appended as the
                                            // sixth entry.
                                            if (playing_pos < queue.size - 1) {
                                                queue.add(playing_pos+1, track)
                                            } else {
                                                queue.add(track)
                                            }
                                            mainActivity.getAudioService()?.clearQueue()
                                            mainActivity.getAudioService()?.addToQueue(queue) // 재생목록 설정
                                            if (mainActivity.getAudioService()?.isRandomMode() == true) {
                                                mainActivity.getAudioService()?.setRandomMode(true)
                                            }
                                        } else {
                                            Toast.makeText(requireActivity(), "재생중인 플레이리스트가 없습니다.", Toast.LENGTH_SHORT).show()
                                        }
                                    } else {
                                        Toast.makeText(requireActivity(), "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Logger.showToast(
                                        context,
                                        "잘못된 호출(Invalid Activity)",
                                        Toast.LENGTH_SHORT
                                    )
                                }
                            }
                            R.id.colortag_remove_menu_item -> {
                                Logger.logDebug(TAG, "colortag_remove_menu_item")
                                // The popup's tag state is reset before the stored tag is cleared,
                                // then the row is redrawn so bind picks the icon from the track's
                                // new tag.
                                resetTagPopup(track, popup)
                                removeFavoriteTag(track)
                                notifyItemChanged(position)
                            }
                            else -> {}
                        }
                        return false
                    }
                }
            }
        }
    }

    /**
     * Used by onSortTypeChanged for type 10, ordering the shown tracks by file name ascending.
     */
    internal class SongTitleComparator : Comparator<Track> {
        override fun compare(item1: Track, item2: Track): Int {
            return compareValues(item1.getFileName(), item2.getFileName())
        }
    }

    /**
     * Used by onSortTypeChanged for every sort type other than 10 and 11.
     */
    internal class SongTitleDefaultComparator : Comparator<Track> {
        override fun compare(item1: Track, item2: Track): Int {
            return compareValues(item1.getFileName(), item2.getFileName())
        }
    }

    /**
     * The arguments are swapped, so this sorts by file name descending in place without a separate
     * reverse; onSortTypeChanged uses it for type 11.
     */
    internal class SongTitleDescComparator : Comparator<Track> {
        override fun compare(item1: Track, item2: Track): Int {
            return compareValues(item2.getFileName(), item1.getFileName())
        }
    }
}
