/*
 * Shows a list of saved audio tracks, lets the user pick several for deletion or for adding to a
 * list, and starts playback or queue changes through the main activity's audio service. onCreate
 * fills the shared items list from savedList in the stored sort order, and onCreateView then wraps
 * that same list in a FileAdapter. Item clicks and long clicks change the isSelected flags on the
 * tracks, and the footer buttons read those flags to decide whether they are enabled and what they
 * act on. Each row's side menu can delete, tag, share, add to a list, or add the track to the play
 * queue.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendera.tcaudio.R
import com.zendera.tcaudio.TcAudioApplication
import com.zendera.tcaudio.model.Track
import com.zendera.tcaudio.swipe.CoinStore
import com.zendera.tcaudio.swipe.DialogHelper
import com.zendera.tcaudio.swipe.SortSettings
import com.zendera.tcaudio.util.ImageLoader
import com.zendera.tcaudio.util.Logger.logInfo
import com.zendera.tcaudio.util.Logger.showToast

/**
 * Extends MediaBaseFragment, which provides items, savedList, the edit-mode helpers and the
 * buttons this fragment wires up in onCreateView.
 */
class SavedlistFragment : MediaBaseFragment() {

    /**
     * Number of grid columns, read from the "column-count" argument. A value of 1 or less gives a
     * single-column linear list.
     */
    private var columnCount = 1
    /**
     * Read from the "saved-file-path" argument. The shown code only logs it.
     */
    private var savedFilePath: String? = null

    /**
     * Rebuilds items from savedList rather than reordering the current list. Type 11 gives
     * descending fileName order, and 10 or any other value gives ascending order. When savedList
     * is null or empty, items ends up empty.
     */
    fun applySort(sortType: Int) {
        items.clear()
        val freshItems = savedList?.takeIf { it.isNotEmpty() }

        when (sortType) {
            10 -> {
                items.addAll(freshItems?.sortedBy { it.fileName } ?: emptyList())
            }
            11 -> {
                items.addAll(freshItems?.sortedBy { it.fileName }?.reversed() ?: emptyList())
            }
            else -> {
                items.addAll(freshItems?.sortedBy { it.fileName } ?: emptyList())
            }
        }
        // Runs on the rebuilt list so every new entry gets its tag data before it is shown.
        attachTags(items)
    }

    /**
     * Scrolls to a track chosen elsewhere in the app, passed through the application's
     * selectedValue, and then switches the parent to tab 0.
     */
    override fun onResume() {
        super.onResume()
        logInfo(TAG, "onResume() > mSavedFilePath > $savedFilePath")

        val tcaApp = TcAudioApplication.getInstance()
        val savedNewFilePath: String? = tcaApp.selectedValue
        logInfo(TAG, "onResume() > savedNewFilePath > $savedNewFilePath")

        if (savedNewFilePath != null && savedNewFilePath.isNotEmpty()) {
            logInfo(TAG, "onResume() > savedNewFilePath > scrollTo")
            // Turns encoded spaces back into plain spaces before comparing, so "/a/My%20Song.mp3"
            // matches a fileFullPath of "/a/My Song.mp3".
            val filePath = savedNewFilePath.replace("%20", " ")
            // Starts at items.size, so when no path matches, the scroll target is one past the
            // last index.
            var targetListPosition = items.size
            for (i in items.indices) {
                val audioItem = items[i]
                logInfo(TAG, "File Path : ${audioItem.fileFullPath}")
                logInfo(TAG, "File songId: ${audioItem.trackId} - ${audioItem.fileName}")
                if (audioItem.fileFullPath == filePath) {
                    targetListPosition = i
                    break
                }
            }
            logInfo(TAG, "playIndex : $targetListPosition")
            filesRecyclerView.scrollToPosition(targetListPosition)
            // Clearing the value means the scroll happens only on the first resume after a
            // selection.
            tcaApp.selectedValue = null
        }

        // Runs on every resume, whether or not a scroll took place, as long as there is a parent
        // fragment.
        parentFragment?.let { it1 -> selectTab(0, it1) }
    }

    /**
     * A missing "column-count" argument makes getInt return 0, which also gives the linear layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        logInfo(TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        arguments?.let {
            columnCount = it.getInt("column-count")
            savedFilePath = it.getString("saved-file-path")
            logInfo(TAG, "onCreate() > mSavedFilePath: $savedFilePath")
        }
        // Fills items before onCreateView builds the adapter, so the first layout already shows
        // the sorted list.
        applySort(SortSettings.instance.getSortType(requireContext()))
    }

    /**
     * Sorts the current items in place instead of reloading them, which keeps their selection
     * flags. It uses the same sort codes as applySort: 11 is descending and anything else is
     * ascending.
     */
    override fun onSortTypeChanged(sortType: Int) {
        when (sortType) {
            10 -> {
                if (items.size > 1) {
                    items.sortBy { it.fileName }
                }
            }
            11 -> {
                if (items.size > 1) {
                    items.sortByDescending { it.fileName }
                }
            }
            else -> {
                if (items.size > 1) {
                    items.sortBy { it.fileName }
                }
            }
        }
        // A full refresh is needed because an in-place sort can move every row.
        filesRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the list and the edit bar. All listeners here act on the same items list that the
     * adapter holds.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logInfo(TAG, "onCreateView()")
        val root = inflater.inflate(R.layout.fragment_saved_list, container, false)

        val rv = root.findViewById<RecyclerView>(R.id.files_recyclerview)
        if (rv is RecyclerView) {
            with(rv) {
                // For example, a column count of 3 gives a three-column grid, while 0 or 1 gives a
                // vertical list.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                val fileAdapter = FileAdapter(items)
                // Runs after every row click and long click. It enables Delete and Add only while
                // at least one track is selected.
                fileAdapter.setOnItemClickListener {
                    logInfo("fileAdapter", "getSelectedItemCount > ${fileAdapter.getSelectedCount()}")
                    val isEnabled = fileAdapter.getSelectedCount() > 0
                    deleteButton.isEnabled = isEnabled
                    addToMylistButton.isEnabled = isEnabled
                }
                adapter = fileAdapter
            }
            filesRecyclerView = rv
        }

        editView = root.findViewById(R.id.rl_edit)
        editDoneButton = root.findViewById(R.id.btn_editdone)
        // Leaves edit mode. Selections are cleared and the rows are redrawn before updateButtons
        // and setEditMode(false) run, so the buttons and row icons match the empty selection.
        editDoneButton.setOnClickListener {
            editView.visibility = View.GONE
            unselectAll(items)
            filesRecyclerView.adapter?.notifyDataSetChanged()
            updateButtons()
            setEditMode(false)
        }

        deleteButton = root.findViewById(R.id.btn_del)
        deleteButton.isEnabled = false
        // Asks for confirmation with the selected count at the front of the message, for example
        // "3 " followed by the question string.
        deleteButton.setOnClickListener {
            val fileAdapter = filesRecyclerView.adapter as MediaBaseFragment.EditableAdapter
            val selectedCount = fileAdapter.getSelectedCount()
            DialogHelper.instance.showDeleteConfirm(
                requireContext(),
                "$selectedCount ${getString(R.string.item_del_confirm_question)}",
                DialogInterface.OnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        logInfo(logTag, "아이템 리스트 리프레시")
                        // Runs only for the positive button. Any other button closes the dialog
                        // without changing anything.
                        deleteFiles(items)
                        updateButtons()
                    }
                }
            )
        }

        addToMylistButton = root.findViewById(R.id.btn_addto)
        addToMylistButton.isEnabled = false
        // Sends the selected playable tracks to MyDirListActivity, which costs one coin per track.
        addToMylistButton.setOnClickListener {
            val selectedAudios = getPlayableItems(items)
            // For example, with 3 tracks selected and 2 coins, the shortage dialog appears instead
            // of the activity.
            if (CoinStore.instance.getCoins(requireContext()) < selectedAudios.size * 1) {
                DialogHelper.instance.showCoinShortageDialog(requireContext(), DialogInterface.OnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The positive button replaces main_container with StoreFragment, using
                        // the parent fragment's own manager.
                        val fragTransaction = requireParentFragment().parentFragmentManager.beginTransaction()
                        fragTransaction.replace(R.id.main_container, StoreFragment())
                        fragTransaction.commit()
                    }
                })
            } else {
                val intent = Intent(requireContext(), MyDirListActivity::class.java)
                intent.putParcelableArrayListExtra("new", selectedAudios)
                // The launch goes through coinResultLauncher, so the result of MyDirListActivity
                // comes back to that launcher.
                coinResultLauncher.launch(intent)
            }
        }

        return root
    }

    /**
     * Holds a reference to the fragment's items list, not a copy, so sorts and deletions in the
     * fragment show up here after a notify call.
     */
    inner class FileAdapter(private val items: MutableList<Track>) :
        RecyclerView.Adapter<FileAdapter.FileViewHolder>(), MediaBaseFragment.EditableAdapter {

        /**
         * Tracks that were clicked in edit mode, added or removed on each toggle.
         */
        private val selectedItems = ArrayList<Track>()
        private var onItemClick: ((Track) -> Unit)? = null

        /**
         * Counts flagged tracks in the fragment's list, which is the same list the adapter holds.
         */
        override fun getSelectedCount(): Int {
            return this@SavedlistFragment.items.count { it.isSelected }
        }

        override fun getItemCount(): Int = items.size

        fun setOnItemClickListener(listener: (Track) -> Unit) {
            onItemClick = listener
        }

        /**
         * Toggles membership: a first click adds the track and a second click removes it.
         */
        private fun applySelection(item: Track) {
            logInfo(logTag, "applySelection > ${item.rowId}")
            if (selectedItems.contains(item)) {
                selectedItems.remove(item)
            } else {
                selectedItems.add(item)
            }
        }

        /**
         * Flips the track's own isSelected flag. That flag is what getSelectedCount and the row
         * highlight read.
         */
        private fun toggleItemAt(position: Int) {
            items[position].apply { isSelected = !isSelected }
            notifyItemChanged(position)
        }

        /**
         * The listeners capture position and item at bind time, so they act on the row as it was
         * last bound.
         */
        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item, position)
            // Installs the touch listener shared by the fragment before the click handlers are
            // set.
            holder.itemView.setOnTouchListener(selectionTouchListener)
            holder.itemView.setOnClickListener {
                logInfo(logTag, "item 클릭 > $position")
                // In edit mode a click only toggles the selection. Outside edit mode it starts
                // playback.
                if (isEditMode()) {
                    toggleItemAt(position)
                    applySelection(item)
                } else {
                    val activity = requireParentFragment().activity
                    if (activity is MainActivity) {
                        val mainActivity = activity
                        if (mainActivity.isAudioServiceEnabled) {
                            // Replaces the service queue with the whole visible list and starts at
                            // the clicked row, so tapping row 4 plays items[4] and then continues
                            // down the list.
                            mainActivity.getAudioService()?.clearQueue()
                            mainActivity.getAudioService()?.addToQueue(items)
                            mainActivity.getAudioService()?.setPlayIndex(position)
                            val detailsIntent = Intent(context, AudioPlayerActivity::class.java)
                            detailsIntent.putExtra(
                                "com.zendera.tcaudio.intent.from.where",
                                "com.zendera.tcaudio.intent.from.AudioListActivity.newplay"
                            )
                            startActivity(detailsIntent)
                        } else {
                            showToast(context, "재생 클릭 > 실패 > AudioService not enable > $position", Toast.LENGTH_SHORT)
                        }
                    } else {
                        showToast(context, "재생 시도 > 실패 > invalid activity > $position", Toast.LENGTH_SHORT)
                    }
                }
                // Called in both modes, so the footer buttons are rechecked even after a playback
                // click.
                onItemClick?.invoke(item)
            }
            // A long click switches on edit mode and selects the pressed row in one step.
            holder.itemView.setOnLongClickListener {
                logInfo(logTag, "item 롱클릭 > $position")
                setEditMode(true)
                toggleItemAt(position)
                applySelection(item)
                onItemClick?.invoke(item)
                true // Return true to indicate the event was handled
            }
            // Applies the highlight from the isSelected flag, because recycled views may still
            // show an earlier row's state.
            setItemSelected(item.isSelected, holder.itemView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitemlayout_type1, parent, false)

            return FileViewHolder(view)
        }

        inner class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val titleText: TextView = view.findViewById(R.id.listitemlayout_type1_title_txt)
            private val subtitleText: TextView = view.findViewById(R.id.listitemlayout_type1_subtitle_txt)
            private val thumbImage: ImageView = view.findViewById(R.id.listitemlayout_type1_thumb_img)
            private val rightSideImage: ImageView = view.findViewById(R.id.listitemlayout_type1_rightside_img)

            /**
             * Fills one row and attaches its side menu. All popup actions work on this audioItem,
             * and any notify calls use the bound position.
             */
            fun bind(audioItem: Track, position: Int) {
                titleText.text = audioItem.toString()
                subtitleText.text = audioItem.artist

                // The side menu icon is hidden in edit mode, so the popup can only be opened
                // outside edit mode.
                rightSideImage.visibility = if (isEditMode()) View.GONE else View.VISIBLE

                // Color tag icon
                val drawableResId = when (audioItem.favoriteTag.toInt()) {
                    1 -> R.drawable.ic_list_tag_agedred_inside_48dp
                    2 -> R.drawable.ic_list_tag_agedblue_inside_48dp
                    3 -> R.drawable.ic_list_tag_agedgreen_inside_48dp
                    4 -> R.drawable.ic_list_tag_agedorange_inside_48dp
                    else -> R.drawable.ic_list_tag_white_48dp
                }
                // favoriteTag values 1 to 4 choose the red, blue, green and orange tag icons. Any
                // other value, including 0, shows the white icon.
                rightSideImage.setImageResource(drawableResId)


                // A new PopupMenu is built on each tap, filled from menu_savedlist_file.
                rightSideImage.setOnClickListener { view ->
                    logInfo(logTag, "item 사이드 메뉴 클릭")
                    val popup = PopupMenu(requireActivity(), view)
                    val menuInflater = requireActivity().menuInflater
                    menuInflater.inflate(R.menu.menu_savedlist_file, popup.menu)

                    popup.setOnMenuItemClickListener { theMenuItem ->
                        when (theMenuItem.itemId) {
                            R.id.del_menu_item -> {
                                logInfo(logTag, "popup 메뉴 클릭 : del_menu_item")
                                // Flags only this track before calling deleteFiles on the whole
                                // list. deleteFiles receives the list, and the flag marks this
                                // track as the one to act on.
                                audioItem.isSelected = true
                                deleteFiles(items)
                            }
                            R.id.addto_colortag_menu_item -> {
                                logInfo(logTag, "addto_colortag_menu_item")
                                // Prepares the tag submenu for this track. The early false leaves
                                // the event unconsumed so the submenu can open.
                                checkColorTagMenu(audioItem, popup)
                                return@setOnMenuItemClickListener false
                            }
                            R.id.colortag1_menu_item -> {
                                logInfo(logTag, "colortag1_menu_item")
                                // Each tag choice checks its menu entry, stores the tag number,
                                // and redraws the row so the new icon appears.
                                theMenuItem.isChecked = true
                                addToFavorites(audioItem, 1)
                                notifyItemChanged(position)
                            }
                            R.id.colortag2_menu_item -> {
                                logInfo(logTag, "colortag2_menu_item")
                                theMenuItem.isChecked = true
                                addToFavorites(audioItem, 2)
                                notifyItemChanged(position)
                            }
                            R.id.colortag3_menu_item -> {
                                logInfo(logTag, "colortag3_menu_item")
                                theMenuItem.isChecked = true
                                addToFavorites(audioItem, 3)
                                notifyItemChanged(position)
                            }
                            R.id.colortag4_menu_item -> {
                                logInfo(logTag, "colortag4_menu_item")
                                theMenuItem.isChecked = true
                                addToFavorites(audioItem, 4)
                                notifyItemChanged(position)
                            }
                            R.id.colortag_remove_menu_item -> {
                                logInfo(logTag, "colortag_remove_menu_item")
                                // Resets the tag menu state before removing the stored tag, then
                                // redraws the row.
                                resetTagPopup(audioItem, popup)
                                removeFavoriteTag(audioItem)
                                notifyItemChanged(position)
                            }
                            R.id.share_menu_item -> {
                                // Shares the file by its full path through the parent fragment's
                                // manager.
                                shareFile(audioItem.fileFullPath, requireParentFragment().parentFragmentManager)
                            }
                            R.id.addto_mylist_menu_item -> {
                                logInfo(logTag, "popop 메뉴 클릭 : app_share_menu_item")
                                logInfo(logTag, "My 리스트 추가 > 현재 폴더리스트 화면 Open!")

                                // 코인 부족하면
                                if (CoinStore.instance.getCoins(requireContext()) < 1) {
                                    DialogHelper.instance.showCoinShortageDialog(requireContext(), DialogInterface.OnClickListener { _, buttonWhich ->
                                        if (buttonWhich == DialogInterface.BUTTON_POSITIVE) {
                                            val fragTransaction = requireParentFragment().parentFragmentManager.beginTransaction()
                                            fragTransaction.replace(R.id.main_container, StoreFragment())
                                            fragTransaction.commit()
                                        }
                                    })
                                } else {
                                    // A single track costs one coin, so any balance of 1 or more
                                    // opens MyDirListActivity with a one-item list.
                                    val intent = Intent(requireContext(), MyDirListActivity::class.java)
                                    val selectedArrayList = ArrayList<Track>()
                                    selectedArrayList.add(audioItem)
                                    intent.putParcelableArrayListExtra("new", selectedArrayList)
                                    coinResultLauncher.launch(intent)
                                }
                            }
                            R.id.addto_nextplay_menu_item -> {
                                val activity = requireParentFragment().activity
                                if (activity is MainActivity) {
                                    val mainActivity = activity
                                    if (mainActivity.isAudioServiceEnabled) {
                                        // Works on a mutable copy of the service queue, which is
                                        // rebuilt and then handed back.
                                        val nextPlayList: MutableList<Track>? = mainActivity.getAudioService()?.getQueue()?.toMutableList()
                                        if (nextPlayList != null && nextPlayList.size > 0) {
                                            val currentPlayIndex: Int = mainActivity.getAudioService()?.getQueueIndex()!!
                                            // Inserts the track right after the current one. With
                                            // 5 tracks at index 2, it goes to index 3. At index 4,
                                            // the last track, it is appended instead.
                                            if (currentPlayIndex < nextPlayList.size - 1) {
                                                nextPlayList.add(currentPlayIndex + 1, audioItem)
                                            } else {
                                                nextPlayList.add(audioItem)
                                            }
                                            // The queue is emptied before the new copy is added. The
                                            // random mode is then applied again after addToQueue
                                            // when the service already reports it on.
                                            mainActivity.getAudioService()?.clearQueue()
                                            mainActivity.getAudioService()?.addToQueue(nextPlayList)
                                            if (mainActivity.getAudioService()?.isRandomMode == true) {
                                                mainActivity.getAudioService()?.setRandomMode(true)
                                            }
                                        } else {
                                            Toast.makeText(requireActivity(), "재생중인 플레이리스트가 없습니다.", Toast.LENGTH_SHORT).show()
                                        }
                                    } else {
                                        Toast.makeText(requireActivity(), "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    showToast(context, "잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT)
                                }
                            }
                            R.id.addto_lastplay_menu_item -> {
                                val activity = requireParentFragment().activity
                                if (activity is MainActivity) {
                                    val mainActivity = activity
                                    if (mainActivity.isAudioServiceEnabled) {
                                        val nextPlayList: MutableList<Track>? = mainActivity.getAudioService()?.getQueue()?.toMutableList()
                                        // Appends the track to a copy of the queue, which is then
                                        // written back through clearQueue and addToQueue.
                                        nextPlayList?.add(audioItem)
                                        mainActivity.getAudioService()?.clearQueue()
                                        mainActivity.getAudioService()?.addToQueue(nextPlayList)
                                        // Random mode is turned on again after the queue is
                                        // rebuilt if the service reported it on.
                                        if (mainActivity.getAudioService()?.isRandomMode == true) {
                                            mainActivity.getAudioService()?.setRandomMode(true)
                                        }
                                    } else {
                                        Toast.makeText(requireActivity(), "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    showToast(requireActivity(), "잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT)
                                }
                            }
                        }
                        // Every branch ends by returning false, so no menu click is marked as
                        // consumed.
                        false // Return false to indicate the event was not consumed, or true if it was.
                    }
                    popup.show()
                }
                // Loads the thumbnail for this track into thumbImage after the rest of the row is
                // set.
                ImageLoader.loadThumbnail(1, audioItem, thumbImage, context)
            }
            /**
             * Adds the current title to the default holder text, which makes log output easier to
             * read.
             */
            override fun toString(): String {
                return super.toString() + " '" + titleText.text + "'"
            }
        }
    }

    companion object {
        /**
         * The simple class name, "SavedlistFragment", used as the log tag.
         */
        private val TAG = SavedlistFragment::class.java.simpleName

        /**
         * Gives the inner adapter and holder classes access to the private TAG through a public
         * getter.
         */
        val logTag: String
            get() = TAG
    }
}
