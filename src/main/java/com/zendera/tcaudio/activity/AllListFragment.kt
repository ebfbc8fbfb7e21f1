/*
 * Shows every track in a list, lets the user play, queue, tag, share or delete tracks, and lets
 * them pick several tracks in an edit mode. sortItems fills the shared items list from allItems,
 * and AudioAdapter draws that same list, so sorting it in place and notifying the adapter is
 * enough to reorder the rows. A long-click turns on edit mode, and each tap after that flips a
 * track's isSelected flag. The delete and add buttons stay enabled only while at least one flag is
 * set. Adding tracks to a personal list costs one coin per track; when the coins run short, the
 * Store screen opens instead of MyDirListActivity.
 */
package com.zendera.tcaudio.activity

import android.content.DialogInterface
import android.content.Intent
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
import com.zendera.tcaudio.util.Logger
import com.zendera.tcaudio.util.ThumbnailLoader

class AllListFragment : MediaBaseFragment() {
    /**
     * Grid column count; it starts at 1 and nothing here changes it, so onCreateView uses the
     * LinearLayoutManager branch.
     */
    private var spanCount = 1

    /**
     * Rebuilds items from allItems rather than reordering it, so tracks missing from items come
     * back; attachTags still runs when allItems is empty and items ends up empty.
     */
    fun sortItems(sortType: Int) {
        items.clear()
        if (allItems.isNotEmpty()) {
            // Every comparator orders by fileName, so 10 and any other value give the same
            // ascending order; 11 sorts ascending and then reverses, e.g. "b","a","c" becomes
            // "c","b","a".
            val sortedList = when (sortType) {
                10 -> allItems.sortedWith(NameSortKeyComparator())
                11 -> allItems.sortedWith(AscendingKeyComparator()).reversed()
                else -> allItems.sortedWith(DefaultSortKeyComparator())
            }
            items.addAll(sortedList)
        }
        attachTags(items)
    }

    override fun onStart() {
        super.onStart()
        // Tells the parent container that tab 0 is showing; when this fragment is not nested, the
        // call is skipped.
        parentFragment?.let { selectTab(0, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            it.getString("param1")
            it.getString("param2")
        }

        // Sorting here fills items before onCreateView builds the adapter, so the first layout
        // already shows the saved order.
        sortItems(SortSettings.instance.getSortType(requireContext()))
    }

    // 현재 목록을 정렬 기준에 맞게 다시 정렬
    override fun onSortTypeChanged(sortType: Int) {
        // Sorts items in place instead of rebuilding from allItems, which keeps the current
        // selection flags and the list reference the adapter holds.
        when (sortType) {
            10 -> items.sortWith(NameResortKeyComparator())
            // Swaps the arguments to fileName, giving the same descending order that sortItems
            // gets by reversing an ascending sort.
            11 -> items.sortWith(DescendingKeyComparator())
            else -> items.sortWith(DefaultResortKeyComparator())
        }
        // A full refresh is needed because a re-sort can move any row.
        filesRecyclerView.adapter?.notifyDataSetChanged()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_alllist, container, false)

        // songs_recyclerview 초기화
        val recyclerView = view.findViewById<RecyclerView>(R.id.songs_recyclerview)
        recyclerView?.let {
            it.layoutManager = if (spanCount > 1) {
                GridLayoutManager(it.context, spanCount) // 기본값: 1 (리스트 화면)
            } else {
                LinearLayoutManager(it.context)
            }
            // The adapter gets the fragment's own items list, not a copy, so later in-place sorts
            // and deletions show after a notify.
            val adapter = AudioAdapter(items)
            // Runs after every row tap or long-click, after the selection toggles, so the count it
            // reads already includes the change.
            adapter.setClickListener { _ ->
                Logger.logInfo("fileAdapter", "getSelectedItemCount > ${adapter.getSelectedCount()}")

                // 선택 숫자에 따른 버튼 활성화 로직
                deleteButton.isEnabled = (adapter.getSelectedCount() > 0)
                addToMylistButton.isEnabled = (adapter.getSelectedCount() > 0)
            }
            it.adapter = adapter
            // filesRecyclerView is only assigned when the layout contains songs_recyclerview; the
            // button handlers below read it unconditionally.
            filesRecyclerView = it
        }

        // 편집 메뉴바 초기화
        editView = view.findViewById<RelativeLayout>(R.id.rl_edit)

        // 편집 완료 버튼 초기화
        editDoneButton = view.findViewById<Button>(R.id.btn_editdone)
        // Flags are cleared before the refresh so every row redraws unhighlighted, and edit mode
        // is switched off last.
        editDoneButton.setOnClickListener {
            editView.visibility = View.GONE  // 편집 메뉴바 숨김
            unselectAll(items)
            filesRecyclerView.adapter?.notifyDataSetChanged()
            updateButtons()
            setEditMode(false)
        }

        // 삭제 버튼 초기화
        deleteButton = view.findViewById<Button>(R.id.btn_del)
        deleteButton.isEnabled = false
        deleteButton.setOnClickListener {
            // The message starts with the live selected count, e.g. three flags give "3 " followed
            // by the confirm question.
            val adapter = filesRecyclerView.adapter as MediaBaseFragment.EditableAdapter
            val selectedItemCount = adapter.getSelectedCount()
            val message = "$selectedItemCount ${getString(R.string.item_del_confirm_question)}"
            // Only the positive button deletes; any other choice closes the dialog and leaves the
            // list as it is.
            DialogHelper.instance.showDeleteConfirm(requireContext(), message) { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        Logger.logInfo(logTag, "아이템 리스트 리프레시")
                        this@AllListFragment.deleteFiles(items)
                        this@AllListFragment.updateButtons()
                    }
                }
            }
        }

        // 추가 버튼 초기화
        addToMylistButton = view.findViewById<Button>(R.id.btn_addto)
        addToMylistButton.isEnabled = false
        addToMylistButton.setOnClickListener {
            // The add flow sends the playable tracks that getPlayableItems returns, while the
            // button's enabled state comes from the selection count.
            val selectedItems = getPlayableItems(items)
            val currentCoins = CoinStore.instance.getCoins(requireContext())

            // Cost is one coin per track: three tracks with two coins open the shortage dialog,
            // and three coins go on to MyDirListActivity.
            if (currentCoins < selectedItems.size * 1) {
                DialogHelper.instance.showCoinShortageDialog(requireContext()) { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Uses the manager that holds the parent fragment, so StoreFragment
                        // replaces the whole screen in main_container, not just this tab.
                        val fragmentManager = requireParentFragment().parentFragmentManager

                        fragmentManager.beginTransaction().apply {
                            replace(R.id.main_container, StoreFragment())
                            commit()
                        }
                    }
                }
            } else {
                val intent = Intent(requireContext(), MyDirListActivity::class.java)
                intent.putParcelableArrayListExtra("new", selectedItems)
                // The tracks travel under the "new" key, and coinResultLauncher handles whatever
                // MyDirListActivity returns.
                coinResultLauncher.launch(intent)
            }
        }

        return view
    }

    companion object {
        /**
         * Tag used for every log line from this fragment and its adapter.
         */
        val logTag: String = AllListFragment::class.java.simpleName
    }

    /**
     * An inner class, so rows can reach the fragment's edit mode, popup helpers and launchers
     * directly.
     */
    inner class AudioAdapter (
        private val items: MutableList<Track>,
    ) : RecyclerView.Adapter<AudioAdapter.AudioViewHolder>(), MediaBaseFragment.EditableAdapter {

        /**
         * Set by the fragment to refresh the button states after a row interaction.
         */
        private var clickListener: ((Track) -> Unit)? = null
        /**
         * Tracks picked in edit mode, added and removed in step with the isSelected flags.
         */
        private val selectedItems = ArrayList<Track>()
        /**
         * Keeps a list in step with the Track.isSelected flags. toggleItemAt flips the flag and this
         * updates the list, so both are always called together.
         */
        private fun toggleSelectedItem(track: Track) {
            // 선택된 항목 추가/삭제
            Logger.logInfo(logTag, "applySelection > ${track.rowId}")
            if (selectedItems.contains(track)) {
                selectedItems.remove(track)
            } else {
                selectedItems.add(track)
            }
        }

        /**
         * Only the touched row is redrawn, so its highlight changes without rebinding the rest of
         * the list.
         */
        private fun toggleItemAt(position: Int) {
            items[position].isSelected = !items[position].isSelected
            notifyItemChanged(position)
        }

        fun setClickListener(listener: (Track) -> Unit) {
            this.clickListener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitemlayout_type1, parent, false)
            return AudioViewHolder(view)
        }

        /**
         * Listeners are set again on every bind and capture this bind's position, so a recycled
         * view never keeps the handlers of its earlier row.
         */
        override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item, position)

            holder.itemView.setOnTouchListener(selectionTouchListener)
            // 아이템 클릭 이벤트 설정
            holder.itemView.setOnClickListener {
                Logger.logInfo(logTag, "item 클릭 > $position")
                // In edit mode a tap only changes the selection; otherwise it starts playback.
                if (isEditMode()) {
                    toggleItemAt(position)
                    toggleSelectedItem(item)
                } else {
                    val parent = requireParentFragment()
                    when (val activity = parent.activity) {
                        is MainActivity -> {
                            if (activity.isAudioServiceEnabled) {
                                // The queue becomes the whole list in its current order, with the
                                // tapped row as the start, e.g. tapping row 4 plays it and then
                                // continues with rows 5 onward.
                                activity.audioService?.clearQueue()
                                activity.audioService?.addToQueue(items)
                                activity.audioService?.setPlayIndex(position)
                                // The extra tells AudioPlayerActivity that this is a new play
                                // started from a list.
                                val intent = Intent(this@AllListFragment.context, AudioPlayerActivity::class.java).apply {
                                    putExtra("com.zendera.tcaudio.intent.from.where",
                                        "com.zendera.tcaudio.intent.from.AudioListActivity.newplay")
                                }
                                startActivity(intent)
                            } else {
                                Logger.showToast(context,
                                    "재생 클릭 > 실패 > AudioService not enable > $position",
                                    Toast.LENGTH_SHORT)
                            }
                        }
                        else -> {
                            Logger.showToast(context,
                                "재생 시도 > 실패 > invalid activity > $position",
                                Toast.LENGTH_SHORT)
                        }
                    }
                }
                // Called in both modes, so the button states follow every tap.
                clickListener?.invoke(item)
            }
            // Returning true consumes the long-click, so the normal click handler does not run and
            // toggle the same row twice.
            holder.itemView.setOnLongClickListener {
                Logger.logInfo(logTag, "item 롱클릭 > $position")
                setEditMode(true)
                toggleItemAt(position)
                toggleSelectedItem(item)
                clickListener?.invoke(item)
                true
            }

            // Applies the highlight from the flag, so a recycled view does not show the previous
            // row's selection.
            setItemSelected(item.isSelected, holder.itemView)
        }

        override fun getItemCount(): Int = items.size

        override fun getSelectedCount(): Int {
            // Counts the flags on the fragment's items rather than the size of selectedItems.
            return this@AllListFragment.items.count { it.isSelected == true }

        }

        /**
         * Looks up the row views once per holder, so bind only assigns values.
         */
        inner class AudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val titleText = view.findViewById<TextView>(R.id.listitemlayout_type1_title_txt)
            private val subtitleText = view.findViewById<TextView>(R.id.listitemlayout_type1_subtitle_txt)
            private val thumbView = view.findViewById<ImageView>(R.id.listitemlayout_type1_thumb_img)
            private val rightIconView = view.findViewById<ImageView>(R.id.listitemlayout_type1_rightside_img)

            /**
             * The title comes from Track's toString and the subtitle from artist.
             */
            fun bind(audioItem: Track, position: Int) {
                titleText.text = audioItem.toString()
                subtitleText.text = audioItem.artist

                // Hiding the menu icon in edit mode keeps taps on the row for selection.
                if (isEditMode()) {
                    // 편집 모드일 때는 메뉴 버튼을 안보이게
                    rightIconView.visibility = View.GONE
                } else {
                    rightIconView.visibility = View.VISIBLE
                }
                // Tags 1 to 4 choose a colored icon; 0 or any other value shows the white,
                // untagged icon.
                when (audioItem.favoriteTag.toInt()) {
                    1 -> rightIconView.setImageResource(R.drawable.ic_list_tag_agedred_inside_48dp)
                    2 -> rightIconView.setImageResource(R.drawable.ic_list_tag_agedblue_inside_48dp)
                    3 -> rightIconView.setImageResource(R.drawable.ic_list_tag_agedgreen_inside_48dp)
                    4 -> rightIconView.setImageResource(R.drawable.ic_list_tag_agedorange_inside_48dp)
                    else -> {
                        rightIconView.setImageResource(R.drawable.ic_list_tag_white_48dp)
                    }
                }

                // 각 아이템의 메뉴 버튼 클릭 이벤트 설정
                rightIconView.setOnClickListener { view ->
                    Logger.logInfo(logTag, "item 사이드 메뉴 클릭")
                    // The popup is built on each icon tap and anchored to the tapped icon.
                    val popup = PopupMenu(requireActivity(), view)
                    requireActivity().menuInflater.inflate(R.menu.menu_alllist_file, popup.menu)

                    popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            when (item.itemId) {
                                R.id.addto_lastplay_menu_item -> {
                                    // 재생 목록을 복사해 맨 뒤에 추가
                                    val parent = requireParentFragment()
                                    when (val activity = parent.activity) {
                                        is MainActivity -> {
                                            if (activity.isAudioServiceEnabled) {
                                                // Copies the service queue, appends the track, then
                                                // replaces the whole queue; if the service is null,
                                                // the copy is null too.
                                                val currentList = activity.audioService?.queue?.toMutableList()
                                                currentList?.add(audioItem)
                                                activity.audioService?.clearQueue()
                                                activity.audioService?.addToQueue(currentList)
                                                // Shuffle is set again after the queue is replaced when
                                                // it was on before.
                                                if (activity.audioService?.isRandomMode == true) {
                                                    activity.audioService?.setRandomMode(true)
                                                }
                                            } else {
                                                Toast.makeText(requireActivity(), "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                        else -> {
                                            Logger.showToast(requireActivity(),
                                                "잘못된 호출(Invalid Activity)",
                                                Toast.LENGTH_SHORT)
                                        }
                                    }
                                    // Returning without notifyItemChanged, because adding to the
                                    // queue does not change how this row looks.
                                    return false
                                }
                                R.id.addto_nextplay_menu_item -> {
                                    // 재생 목록을 복사해 현재 곡 다음에 추가
                                    val parent = (requireParentFragment())
                                    when (val activity = parent.activity) {
                                        is MainActivity -> {
                                            if (activity.isAudioServiceEnabled) {
                                                // An empty or missing queue becomes an empty list,
                                                // which goes to the no-playlist toast below.
                                                val currentList = activity.audioService?.queue?.toMutableList() ?: mutableListOf()
                                                if (currentList.size > 0) {
                                                    val index = activity.audioService?.queueIndex!!
                                                    // The track goes straight after the playing one:
                                                    // with index 2 in a 5-track queue it lands at 3, and
                                                    // with index 4 (the last) it is appended at the end.
                                                    if (index < currentList.size - 1) {
                                                        currentList.add(index + 1, audioItem)
                                                    } else {
                                                        currentList.add(audioItem)
                                                    }
                                                    activity.audioService?.clearQueue()
                                                    activity.audioService?.addToQueue(currentList)
                                                    // Shuffle is set on again after the replacement, the
                                                    // same as in the append branch.
                                                    if (activity.audioService?.isRandomMode == true) {
                                                        activity.audioService?.setRandomMode(true)
                                                    }
                                                } else {
                                                    Toast.makeText(requireActivity(), "재생중인 플레이리스트가 없습니다.", Toast.LENGTH_SHORT).show()
                                                }
                                            } else {
                                                Toast.makeText(requireActivity(), "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
                                            }

                                        }
                                        else -> Logger.showToast(context, "잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT)
                                    }
                                    return false
                                }
                                R.id.addto_mylist_menu_item -> {
                                    Logger.logInfo(logTag, "popop 메뉴 클릭 : app_share_menu_item")
                                    Logger.logInfo(logTag, "My 리스트 추가 > 현재 폴더리스트 화면 Open!")
                                    val currentCoins = CoinStore.instance.getCoins(requireContext())
                                    // A single track costs one coin, so any balance below 1 opens
                                    // the shortage dialog.
                                    if (currentCoins < 1) {
                                        DialogHelper.instance.showCoinShortageDialog(requireContext()) { _, which ->
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                val fragmentManager = requireParentFragment().parentFragmentManager

                                                fragmentManager.beginTransaction().apply {
                                                    replace(R.id.main_container, StoreFragment())
                                                    commit()
                                                }
                                            }
                                        }
                                    } else {
                                        // Sends a one-track list under the same "new" key that the
                                        // add button uses, so MyDirListActivity gets one input
                                        // format.
                                        val intent = Intent(requireContext(), MyDirListActivity::class.java)

                                        val selectedItems = ArrayList<Track>()
                                        selectedItems.add(audioItem)
                                        intent.putParcelableArrayListExtra("new", selectedItems)
                                        coinResultLauncher.launch(intent)
                                    }
                                    return false
                                }
                                R.id.del_menu_item -> {
                                    Logger.logInfo(logTag, "popup 메뉴 클릭 : del_menu_item")
                                    // Sets the flag before deleteFiles gets the whole list, which
                                    // is the same list form the edit-mode delete button passes.
                                    audioItem.isSelected = true
                                    this@AllListFragment.deleteFiles(this@AudioAdapter.items)
                                    return false
                                }
                                R.id.share_menu_item -> {
                                    // Shares the file by its full path, using the manager that
                                    // holds the parent fragment.
                                    shareFile(audioItem.fileFullPath, requireParentFragment().parentFragmentManager)
                                    return false
                                }
                                R.id.addto_colortag_menu_item -> {
                                    Logger.logInfo(logTag, "addto_colortag_menu_item")
                                    // Marks the track's current tag in the popup; nothing is
                                    // stored until one of the colortag items is chosen.
                                    checkColorTagMenu(audioItem, popup)
                                    return false
                                }
                                // The color-tag and remove branches fall through to notifyItemChanged so
                                // the row redraws its tag. The branches above return early and
                                // skip that refresh.
                                R.id.colortag1_menu_item -> {
                                    Logger.logInfo(logTag, "colortag1_menu_item")
                                    // The checked state marks the chosen tag, and addToFavorites
                                    // stores it as 1 to 4, the same values bind maps to colored
                                    // icons.
                                    item.isChecked = true
                                    addToFavorites(audioItem, 1L)
                                }
                                R.id.colortag2_menu_item -> {
                                    Logger.logInfo(logTag, "colortag2_menu_item")
                                    item.isChecked = true
                                    addToFavorites(audioItem, 2L)
                                }
                                R.id.colortag3_menu_item -> {
                                    Logger.logInfo(logTag, "colortag3_menu_item")
                                    item.isChecked = true
                                    addToFavorites(audioItem, 3L)
                                }
                                R.id.colortag4_menu_item -> {
                                    Logger.logInfo(logTag, "colortag4_menu_item")
                                    item.isChecked = true
                                    addToFavorites(audioItem, 4L)
                                }
                                R.id.colortag_remove_menu_item -> {
                                    Logger.logInfo(logTag, "colortag_remove_menu_item")
                                    // Clears the popup's tag marks before the stored tag is
                                    // removed.
                                    resetTagPopup(audioItem, popup)
                                    removeFavoriteTag(audioItem)
                                }
                                else -> return false
                            }
                            // Uses the position captured at bind time to redraw the row with its
                            // new tag icon.
                            this@AllListFragment.notifyItemChanged(position)
                            return false
                        }
                    })
                    popup.show()
                }

                // Loads the row thumbnail with mode 1 for this track into the thumb view.
                ThumbnailLoader.loadThumbnail(1, audioItem, thumbView, this@AllListFragment.context)
            }

            override fun toString(): String {
                // Adds the row title to the default holder text so log output shows which row a
                // holder is showing.
                return super.toString() + " '" + titleText.text + "'"
            }
        }
    }

    /**
     * Every comparator casts to Track, so a list holding any other type fails with
     * ClassCastException. compareValues puts a null fileName before any name.
     */
    class NameSortKeyComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as Track).fileName, (o2 as Track).fileName)
        }
    }

    /**
     * Orders by fileName ascending; sortItems reverses its result to get sort type 11.
     */
    class AscendingKeyComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as Track).fileName, (o2 as Track).fileName)
        }
    }

    /**
     * Swapping o1 and o2 gives descending fileName order, e.g. "c","b","a".
     */
    class DescendingKeyComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as Track).fileName, (o1 as Track).fileName)
        }
    }
    /**
     * Ascending fileName order, used by sortItems for any sort type other than 10 and 11.
     */
    class DefaultSortKeyComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as Track).fileName, (o2 as Track).fileName)
        }
    }
    /**
     * Ascending fileName order, used when onSortTypeChanged re-sorts for type 10.
     */
    class NameResortKeyComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as Track).fileName, (o2 as Track).fileName)
        }
    }
    /**
     * Ascending fileName order, used by onSortTypeChanged for any type other than 10 and 11.
     */
    class DefaultResortKeyComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as Track).fileName, (o2 as Track).fileName)
        }
    }
}
