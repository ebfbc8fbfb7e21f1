/*
 * Shows the artists returned by the base class's getArtistMap as one list. After an artist is
 * tapped, it shows that artist's tracks in a second list in the same layout. Only one of the two
 * RecyclerViews is visible at a time, and the back button returns from the tracks to the artists.
 * ArtistAdapter reads artists and artistMap, which loadArtists rebuilds, while SongAdapter reads
 * the base items list, which a tap on an artist or a sort change refills in place. Tracks can be
 * played, queued, tagged, shared, deleted or sent to a user list, and a long press starts the edit
 * mode whose buttons act on the selected tracks.
 */
package com.zendera.tcaudio.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendera.tcaudio.R
import com.zendera.tcaudio.model.Track
import com.zendera.tcaudio.swipe.CoinStore
import com.zendera.tcaudio.swipe.DialogHelper
import com.zendera.tcaudio.swipe.SortSettings
import com.zendera.tcaudio.util.ImageLoader
import com.zendera.tcaudio.util.Logger

/**
 * The "Artist" tab: the artists of the media store (base getArtistMap), then an artist's tracks.
 * Built like AlbumListFragment, on the album layout and the same row popup. Sort types are 10
 * (ascending) and 11 (descending), as in the other tabs.
 */
class ArtistListFragment : MediaBaseFragment() {
    /**
     * Keyed by artist name; each loadArtists call replaces it as a whole, and nothing edits it in
     * place.
     */
    private var artistMap: Map<String, List<Track>> = HashMap()
    /**
     * Display order of artistMap's keys; the same list object is cleared and refilled, so
     * ArtistAdapter keeps reading it.
     */
    private val artists: MutableList<String> = ArrayList()
    /**
     * Set only in onCreateView; because it is lateinit, reading it earlier, such as a sort change
     * before the view exists, throws.
     */
    lateinit var artistsRecyclerView: RecyclerView
        private set

    override fun setEditMode(editMode: Boolean) {
        super.setEditMode(editMode)
        // The back-to-artists button is hidden for as long as edit mode lasts and shown again when
        // it ends.
        prevListButton.visibility = if (editMode) View.GONE else View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, and only when this fragment sits inside a parent fragment.
        parentFragment?.let { selectTab(0, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the artists before any view exists, so the artist list has rows at its first bind.
        loadArtists(SortSettings.instance.getSortType(requireContext()))
    }

    private fun loadArtists(sortType: Int) {
        artistMap = getArtistMap()
        // Names sort ascending as strings; sort type 11 reverses that order and any other value
        // keeps it.
        val names = artistMap.keys.sorted()
        artists.clear()
        artists.addAll(if (sortType == 11) names.reversed() else names)
    }

    private fun sortTracks(tracks: List<Track>, sortType: Int): List<Track> {
        // sortedWith returns a new list, so the caller's list is left as it was.
        val sorted = tracks.sortedWith(SortByNameComparator())
        return if (sortType == 11) sorted.reversed() else sorted
    }

    /** MainActivity's sort hook: re-sorts the artists, or the shown tracks. */
    override fun onSortTypeChanged(sortType: Int) {
        // Only the visible list is re-sorted; the hidden one gets the saved sort type when it is
        // shown again, through the back button or an artist tap.
        if (artistsRecyclerView.visibility == View.VISIBLE) {
            // Rebuilds from getArtistMap, not only the order.
            loadArtists(sortType)
            artistsRecyclerView.adapter?.notifyDataSetChanged()
        } else {
            // Sorting into a new list first matters because items is cleared next, and refilling
            // it in place keeps the list SongAdapter reads.
            val sorted = sortTracks(items, sortType)
            items.clear()
            items.addAll(sorted)
            filesRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reuses the album tab's layout; its album list holds the artists here.
        val view = inflater.inflate(R.layout.fragment_albumlist, container, false)
        artistsRecyclerView = view.findViewById(R.id.albums_recyclerview)
        artistsRecyclerView.layoutManager = LinearLayoutManager(context)
        artistsRecyclerView.adapter = ArtistAdapter()
        filesRecyclerView = view.findViewById(R.id.songs_recyclerview)
        filesRecyclerView.layoutManager = LinearLayoutManager(context)
        filesRecyclerView.adapter = SongAdapter()

        editView = view.findViewById(R.id.rl_edit)
        editDoneButton = view.findViewById(R.id.btn_editdone)
        editDoneButton.setOnClickListener {
            // Leaving edit mode clears every selection first, so no hidden selection carries into
            // the next edit.
            unselectAll(items)
            updateButtons()
            setEditMode(false)
        }
        deleteButton = view.findViewById(R.id.btn_del)
        deleteButton.isEnabled = false
        deleteButton.setOnClickListener {
            // Counted from the adapter at click time for the confirmation text, e.g. "3 " followed
            // by the question string.
            val count = (filesRecyclerView.adapter as EditableAdapter).getSelectedCount()
            DialogHelper.instance.showDeleteConfirm(requireContext(),
                "$count ${getString(R.string.item_del_confirm_question)}") { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Runs only on the dialog's positive button; updateButtons then refreshes the
                    // edit buttons.
                    deleteFiles(items)
                    updateButtons()
                }
            }
        }
        addToMylistButton = view.findViewById(R.id.btn_addto)
        addToMylistButton.isEnabled = false
        // The coin check in addToMylist is made against the number of tracks getPlayableItems
        // returns.
        addToMylistButton.setOnClickListener { addToMylist(getPlayableItems(items)) }

        prevListButton = view.findViewById(R.id.prevlist)
        prevListButton.setOnClickListener {
            // Rebuilds from getArtistMap with the saved sort type instead of reusing the old map,
            // then shows the artist list in place of the tracks.
            loadArtists(SortSettings.instance.getSortType(requireContext()))
            artistsRecyclerView.adapter?.notifyDataSetChanged()
            prevListButton.visibility = View.GONE
            filesRecyclerView.visibility = View.GONE
            artistsRecyclerView.visibility = View.VISIBLE
        }
        return view
    }

    /** One coin per track, as in the other tabs; MyDirListActivity spends them. */
    private fun addToMylist(tracks: ArrayList<Track>) {
        // Needs one coin per track: with 2 coins, 3 tracks open the shortage dialog, while 3 coins
        // are enough.
        if (CoinStore.instance.getCoins(requireContext()) < tracks.size) {
            DialogHelper.instance.showCoinShortageDialog(requireContext(),
                FragmentReplaceClickListener(requireParentFragment().parentFragmentManager))
        } else {
            // The tracks go to MyDirListActivity under the "new" extra, and coinResultLauncher
            // receives its result.
            val intent = Intent(requireContext(), MyDirListActivity::class.java)
            intent.putParcelableArrayListExtra("new", tracks)
            coinResultLauncher.launch(intent)
        }
    }

    /** Puts the track after the playing one (next) or at the end of the service's queue. */
    private fun addToQueue(track: Track, next: Boolean) {
        val main = requireParentFragment().activity as? MainActivity
        val service = main?.audioService
        // Without a MainActivity host, an enabled service and a service object, nothing is queued
        // and a short toast is shown.
        if (main == null || !main.isAudioServiceEnabled || service == null) {
            Toast.makeText(requireActivity(), "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
            return
        }
        // Works on a copy, since the whole queue is handed back to the service after the insert.
        val queue = service.queue?.toMutableList() ?: mutableListOf()
        // Playing next needs a current queue; appending to the end also works on an empty one.
        if (next && queue.isEmpty()) {
            Toast.makeText(requireActivity(), "재생중인 플레이리스트가 없습니다.", Toast.LENGTH_SHORT).show()
            return
        }
        val index = service.queueIndex
        // With a queue of 5 and queueIndex 2, next inserts at 3; with queueIndex 4, the last slot,
        // it appends, which is the same place.
        if (next && index < queue.size - 1) queue.add(index + 1, track) else queue.add(track)
        // The service gets the whole edited queue back: clearQueue, then addToQueue with every
        // track.
        service.clearQueue()
        service.addToQueue(queue)
        // When random mode is on, it is set again after the queue has been replaced.
        if (service.isRandomMode) service.setRandomMode(true)
    }

    /**
     * Rows of artist names with their track counts, read from artists and artistMap.
     */
    inner class ArtistAdapter : RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ArtistViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_folder_list_item, parent, false))

        override fun getItemCount() = artists.size

        override fun onBindViewHolder(holder: ArtistViewHolder, position: Int) {
            val artist = artists[position]
            // A name missing from the map shows as 0 items and opens an empty track list.
            val tracks = artistMap[artist] ?: emptyList()
            holder.title.text = artist
            holder.subtitle.text = "${tracks.size} ${getString(R.string.item)}"
            holder.itemView.setOnTouchListener(touchListener)
            holder.itemView.setOnClickListener {
                items.clear()
                // Uses the sort type saved at tap time, not the one in use when the artists were
                // loaded.
                items.addAll(sortTracks(tracks, SortSettings.instance.getSortType(requireContext())))
                attachTags(items)
                // Swaps lists: the artist list hides, and the track list and back button show.
                artistsRecyclerView.visibility = View.GONE
                filesRecyclerView.adapter?.notifyDataSetChanged()
                filesRecyclerView.visibility = View.VISIBLE
                prevListButton.visibility = View.VISIBLE
            }
        }

        inner class ArtistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.folder_title_txt)
            val subtitle: TextView = view.findViewById(R.id.folder_subtitle_txt)
        }
    }

    /**
     * Rows of the tracks in items; the delete button also asks it for the selected count.
     */
    inner class SongAdapter : RecyclerView.Adapter<SongAdapter.SongViewHolder>(), EditableAdapter {
        /**
         * Counts every item with isSelected set, whether or not its row is on screen.
         */
        override fun getSelectedCount() = items.count { it.isSelected }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SongViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.listitemlayout_type1, parent, false))

        /**
         * Flips one track's selection, redraws its row, and lets updateButtons refresh the edit
         * buttons.
         */
        private fun toggle(position: Int) {
            items[position].isSelected = !items[position].isSelected
            notifyItemChanged(position)
            updateButtons()
        }

        override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
            val track = items[position]
            holder.title.text = track.toString()
            holder.subtitle.text = track.artist
            holder.menu.visibility = if (isEditMode()) View.GONE else View.VISIBLE
            // favoriteTag 1 to 4 picks a colored tag icon; 0 or any other value shows the white
            // one.
            holder.menu.setImageResource(when (track.favoriteTag.toInt()) {
                1 -> R.drawable.ic_list_tag_agedred_inside_48dp
                2 -> R.drawable.ic_list_tag_agedblue_inside_48dp
                3 -> R.drawable.ic_list_tag_agedgreen_inside_48dp
                4 -> R.drawable.ic_list_tag_agedorange_inside_48dp
                else -> R.drawable.ic_list_tag_white_48dp
            })
            ImageLoader.loadSongArtworkForSize(1, track, holder.thumb, context)
            setItemSelected(track.isSelected, holder.itemView)
            holder.itemView.setOnTouchListener(selectionTouchListener)
            holder.itemView.setOnClickListener {
                // Read at click time rather than bind time, so the position stays current if rows
                // moved since binding.
                val pos = holder.bindingAdapterPosition
                if (isEditMode()) {
                    toggle(pos)
                    return@setOnClickListener
                }
                // Plays the whole shown list: the service's queue is replaced by items, and
                // playback starts at the tapped position.
                val main = requireParentFragment().activity as? MainActivity
                if (main != null && main.isAudioServiceEnabled) {
                    main.audioService?.clearQueue()
                    main.audioService?.addToQueue(items)
                    main.audioService?.setPlayIndex(pos)
                    startActivity(Intent(context, AudioPlayerActivity::class.java).putExtra(
                        "com.zendera.tcaudio.intent.from.where",
                        "com.zendera.tcaudio.intent.from.AudioListActivity.newplay"))
                } else {
                    // Without an enabled service, only a toast with the position is shown.
                    Logger.showToast(context, "재생 클릭 > 실패 > AudioService not enable > $pos", Toast.LENGTH_SHORT)
                }
            }
            holder.itemView.setOnLongClickListener {
                // read before setEditMode rebinds the rows, which leaves no adapter position
                val pos = holder.bindingAdapterPosition
                setEditMode(true)
                toggle(pos)
                true
            }
            holder.menu.setOnClickListener { anchor ->
                val popup = PopupMenu(requireActivity(), anchor)
                requireActivity().menuInflater.inflate(R.menu.menu_albumlist_file, popup.menu)
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.addto_lastplay_menu_item -> addToQueue(track, false)
                        R.id.addto_nextplay_menu_item -> addToQueue(track, true)
                        R.id.addto_mylist_menu_item -> addToMylist(arrayListOf(track))
                        R.id.share_menu_item -> shareFile(track.fileFullPath, requireParentFragment().parentFragmentManager)
                        R.id.addto_colortag_menu_item -> checkColorTagMenu(track, popup)
                        // Marks this track selected, then hands the whole list to deleteFiles, the
                        // same call the delete button makes.
                        R.id.del_menu_item -> {
                            track.isSelected = true
                            deleteFiles(items)
                        }
                        R.id.colortag_remove_menu_item -> {
                            resetTagPopup(track, popup)
                            removeFavoriteTag(track)
                            // Uses the row's position at menu-click time to redraw it without its
                            // tag.
                            notifyItemChanged(holder.bindingAdapterPosition)
                        }
                        else -> {
                            // colortag1 to colortag4 become tags 1 to 4, matching the icons in
                            // onBindViewHolder; any other id gives indexOf -1, so 0, and is
                            // ignored.
                            val tag = listOf(R.id.colortag1_menu_item, R.id.colortag2_menu_item,
                                R.id.colortag3_menu_item, R.id.colortag4_menu_item).indexOf(item.itemId) + 1L
                            if (tag > 0) {
                                item.isChecked = true
                                addToFavorites(track, tag)
                                notifyItemChanged(holder.bindingAdapterPosition)
                            }
                        }
                    }
                    // Every handled item returns false, leaving the event unconsumed.
                    false
                }
                popup.show()
            }
        }

        inner class SongViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.listitemlayout_type1_title_txt)
            val subtitle: TextView = view.findViewById(R.id.listitemlayout_type1_subtitle_txt)
            val thumb: ImageView = view.findViewById(R.id.listitemlayout_type1_thumb_img)
            val menu: ImageView = view.findViewById(R.id.listitemlayout_type1_rightside_img)
        }
    }
}
