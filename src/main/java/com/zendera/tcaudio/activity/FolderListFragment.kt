/*
 * Shows the tracks held in folderMap as two lists on one screen, a list of folder keys and a list
 * of the tracks in the chosen folder, with only one of them visible at a time. loadFolders copies
 * folderMap into foldersMap and refills folderNames, and FolderAdapter reads that same list
 * instance. A folder click refills the items list, which FileAdapter and the edit buttons share. A
 * long click turns on edit mode; in edit mode, clicks flip each track's isSelected flag, and the
 * delete and add buttons follow the selected count. onCreate must load the folders before
 * onCreateView builds the adapters, and onSortTypeChanged relies on the views that onCreateView
 * sets.
 */
package com.zendera.tcaudio.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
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
import com.zendera.tcaudio.util.Logger
import com.zendera.tcaudio.util.StringUtils

/**
 * A fragment listing audio folders and the files inside them.
 */
class FolderListFragment : MediaBaseFragment() {

    /**
     * Comes from the "column-count" argument in onCreate. A value of 1 or less gives a
     * single-column list, and anything larger gives a grid with that many columns, so 3 gives
     * three columns.
     */
    private var columnCount = 1

    /**
     * Snapshot of folderMap taken at the last loadFolders call. Folder rows and folder clicks read
     * track lists from this snapshot, not from folderMap, so later changes to folderMap appear
     * only after a reload.
     */
    var foldersMap: Map<String, List<Track>> = HashMap()
        private set
    /**
     * The sorted folder keys. This same instance is handed to FolderAdapter, so it is only ever
     * cleared and refilled, never replaced.
     */
    private val folderNames = mutableListOf<String>()

    /**
     * Set in onCreateView. Its visibility tells onSortTypeChanged which of the two lists is on
     * screen.
     */
    lateinit var foldersRecyclerView: RecyclerView

    /**
     * After the base class applies the mode, hides the back-to-folders button while editing and
     * shows it again when editing ends.
     */
    override fun setEditMode(isEdit: Boolean) {
        super.setEditMode(isEdit)
        prevListButton.visibility = if (isEdit) View.GONE else View.VISIBLE
    }

    /**
     * Logs the application's selected key. After the base resume runs, it asks the parent
     * fragment, if there is one, to select tab 0; with no parent fragment, no tab is selected.
     */
    override fun onResume() {
        val app = TcAudioApplication.getInstance()
        Logger.logInfo(TAG, "onResume : ${app.selectedKey}")
        super.onResume()
        parentFragment?.let { parent -> selectTab(0, parent) }
    }

    /**
     * Sort type 10 and any unknown value sort keys ascending by StringUtils.getLastToken of each
     * key; 11 reverses that ascending result. Because the sort is stable and 11 reverses its
     * output, keys with equal last tokens come out in the opposite order from type 10.
     */
    fun loadFolders(sortType: Int) {
        foldersMap = folderMap
        // Clear and refill in place rather than reassigning, because FolderAdapter holds this
        // same list instance and only sees changes made to it. An empty map leaves it empty.
        folderNames.clear()
        if (foldersMap != null && foldersMap.size > 0) {
            // The keys are copied into a new list, and sortedWith returns another new list, so
            // foldersMap itself is never reordered.
            val folderList = ArrayList(foldersMap.keys)

            if (folderList.size > 0) {
                Logger.logInfo(TAG, "폴더갯수 : ${folderList.size}")
                // 10: 이름 오름차순, 11: 이름 내림차순
                val folders = when (sortType) {
                    10 -> {
                        folderList.sortedWith { s1, s2 ->
                            compareValues(StringUtils.getLastToken(s1), StringUtils.getLastToken(s2))
                        }
                    }
                    11 -> {
                        folderList.sortedWith { s1, s2 ->
                            compareValues(StringUtils.getLastToken(s1), StringUtils.getLastToken(s2))
                        }.reversed()
                    }
                    else -> {
                        folderList.sortedWith { s1, s2 ->
                            compareValues(StringUtils.getLastToken(s1), StringUtils.getLastToken(s2))
                        }
                    }
                }
                folderNames.addAll(folders)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Bundle.getInt returns 0 when the key is absent, and onCreateView treats 0 as a
            // single column. With no arguments at all, columnCount stays 1.
            columnCount = it.getInt("column-count")
        }

        // Folders are loaded here so that folderNames is already filled when onCreateView hands it
        // to FolderAdapter.
        val sortType = SortSettings.instance.getSortType(requireContext())
        loadFolders(sortType)
    }

    /**
     * When the folder list is showing, only the folder names are re-sorted and the track list is
     * left alone; it is sorted again the next time a folder is opened. Otherwise items is sorted
     * in place, and the file adapter sees the change because it holds the same list.
     */
    override fun onSortTypeChanged(sortType : Int) {

        if (foldersRecyclerView.visibility == View.VISIBLE) {
            loadFolders(sortType)
            foldersRecyclerView.adapter?.let { foldersAdapter ->
                foldersAdapter.notifyDataSetChanged()
                return
            }
            return
        }

        val files = items

        // Type 11 swaps the comparator arguments instead of reversing the result, so tracks with
        // equal file names keep their current relative order under every sort type here.
        when (sortType) {
            10 -> {
                if (files.size > 1) {
                    files.sortWith { s1, s2 -> compareValues(s1.fileName, s2.fileName) }
                }
            }
            11 -> {
                if (files.size > 1) {
                    files.sortWith { s1, s2 -> compareValues(s2.fileName, s1.fileName) }
                }
            }
            else -> {
                if (files.size > 1) {
                    files.sortWith { s1, s2 -> compareValues(s1.fileName, s2.fileName) }
                }
            }
        }

        filesRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_folder_list, container, false)

        // Set the adapter
        val foldersRV = view.findViewById<RecyclerView>(R.id.folders_recyclerview)
        val filesRV = view.findViewById<RecyclerView>(R.id.files_recyclerview)

        // The is-check is false for a null lookup, and foldersRecyclerView is then never
        // initialised. Any later read of it throws, so the layout must contain both list ids.
        if (foldersRV is RecyclerView) {
            with(foldersRV) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // FolderAdapter receives folderNames itself, not a copy, so calling loadFolders
                // and then notifyDataSetChanged is enough to refresh it.
                adapter = FolderAdapter(folderNames)
            }
            foldersRecyclerView = foldersRV
        }

        if (filesRV is RecyclerView) {
            with(filesRV) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // 아이템 기능 처리 Listener 설정
                val adapter = FileAdapter(items)
                // Runs after every click and long click on a track, in edit mode or not. As a
                // result, both buttons are enabled exactly when at least one track in items is
                // flagged selected.
                adapter.setOnItemClickListener { file ->
                    Logger.logInfo("fileAdapter", "getSelectedItemCount > ${adapter.getSelectedCount()}")

                    // 3. Button 활성화 조건: 선택한 아이템이 1개 이상인 경우 - deleteButton, addToMylistButton,
                    val isEnableButtons = adapter.getSelectedCount() > 0
                    deleteButton.isEnabled = isEnableButtons
                    addToMylistButton.isEnabled = isEnableButtons
                }
                this.adapter = adapter
            }
            filesRecyclerView = filesRV
        }

        editView = view.findViewById(R.id.rl_edit)
        editDoneButton = view.findViewById(R.id.btn_editdone)
        // Ends editing. It clears every selection flag in items and redraws the list before
        // updateButtons runs, so updateButtons sees the cleared state. Only after that is the base
        // edit mode switched off.
        editDoneButton.setOnClickListener {

            editView.visibility = View.GONE

            prevListButton.visibility = View.VISIBLE

            // 1. 현재 리스트의 아이템 선택 상태 해지
            unselectAll(items)
            filesRecyclerView.adapter?.notifyDataSetChanged()

            // 2. Button 활성화 조건: 선택한 아이템이 1개 이상인 경우 - deleteButton, addToMylistButton,
            updateButtons()

            setEditMode(false)
        }

        deleteButton = view.findViewById(R.id.btn_del)
        deleteButton.isEnabled = false
        deleteButton.setOnClickListener {
            // The count comes from the isSelected flags in items, read through the adapter. Three
            // flagged tracks make the dialog read "3 " followed by the confirmation string. The
            // cast throws if the files list has no adapter.
            val num = (filesRecyclerView.adapter as MediaBaseFragment.EditableAdapter).getSelectedCount()
            // Confirm deletion
            DialogHelper.instance.showDeleteConfirm(requireContext(), "$num " + getString(R.string.item_del_confirm_question),
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Logger.logInfo(TAG, "아이템 리스트 리프레시")
                        deleteFiles(items) // 선택 아이템 삭제(액티비티)
                        updateButtons()
                    }
                })
        }
        addToMylistButton = view.findViewById(R.id.btn_addto)
        addToMylistButton.isEnabled = false
        addToMylistButton.setOnClickListener {
            // Each playable item costs one coin, and only a balance strictly below the total
            // blocks. Five items with three coins opens the shortage dialog, while three items
            // with three coins goes straight to MyDirListActivity.
            val selectedItems = getPlayableItems(items)
            val requiredCoins = 1
            // 코인이 부족할 경우 구매 페이지로 이동
            val context = requireContext()
            val currentCoins = CoinStore.instance.getCoins(context)
            val totCoins: Int = selectedItems.size * requiredCoins
            if (currentCoins < totCoins) {
                // Not enough coins, show dialog to navigate to purchase page
                val context = requireContext()
                DialogHelper.instance.showCoinShortageDialog(context,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Navigate to purchase fragment
                                val parentFragment: Fragment = requireParentFragment()
                                val fragmentManager: FragmentManager = parentFragment.parentFragmentManager
                                val transaction: FragmentTransaction = fragmentManager.beginTransaction()
                                val newFragment: Fragment = StoreFragment()
                                transaction.replace(R.id.main_container, newFragment)
                                transaction.commit()
                            }
                        }
                    })
            } else {
                // Sufficient coins, launch MyDirList activity
                val intent = Intent(requireContext(), MyDirListActivity::class.java)
                // The chosen tracks travel under the "new" extra, and the result comes back
                // through coinResultLauncher. No coins are taken within this fragment.
                intent.putParcelableArrayListExtra("new", selectedItems)
                coinResultLauncher.launch(intent)
            }
        }
        prevListButton = view.findViewById(R.id.prevlist)
        // Reloads the folders using the saved sort type so that changes to folderMap since the
        // last load appear. It then hides the track list and this button, and shows the folder
        // list.
        prevListButton.setOnClickListener { view ->
            val sortType = SortSettings.instance.getSortType(requireContext())
            loadFolders(sortType)
            foldersRecyclerView.adapter?.notifyDataSetChanged()

            prevListButton.visibility = View.GONE
            filesRecyclerView.visibility = View.GONE
            foldersRecyclerView.visibility = View.VISIBLE
        }
        return view
    }

    /**
     * 폴더 어댑터 - 파일 리스트 추출
     */
    inner class FolderAdapter(private val folderNames: List<String>) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            return FolderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.fragment_folder_list_item, parent, false)
            )
        }

        /**
         * Each row shows the key's last token and the size of its list in foldersMap, or 0 when
         * the key has no entry. The click listener set here replaces the empty one set in
         * FolderViewHolder's init.
         */
        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            val folderName = folderNames[position]

            val lastToken = StringUtils.getLastToken(folderName)

            var trackCount = 0
            val folderTracks = foldersMap[folderName]
            if (folderTracks != null) {
                trackCount = folderTracks.size
            }
            holder.bindFolder(lastToken, trackCount)
            holder.itemView.setOnTouchListener(touchListener)
            // 폴더 클릭 시 파일 리스트 갱신
            holder.itemView.setOnClickListener {
                Logger.logInfo(TAG, "폴더 클릭 : $position")
                // items is emptied before the lookup. A key missing from foldersMap therefore
                // leaves the track list empty while the folder list stays on screen.
                items.clear()

                val fileItems = foldersMap[folderName]
                if (fileItems != null) {
                    Logger.logInfo(TAG, "폴더 내 file 갯수 : ${fileItems.size}")

                    // 10: 이름 오름차순, 11: 이름 내림차순
                    val sortType = SortSettings.instance.getSortType(requireContext())
                    val sorted = when (sortType) {
                        10 -> {
                            fileItems.sortedWith { s1, s2 -> compareValues(s1.fileName, s2.fileName) }
                        }
                        11 -> {
                            fileItems.sortedWith { s1, s2 -> compareValues(s1.fileName, s2.fileName) }.reversed()
                        }
                        else -> {
                            fileItems.sortedWith { s1, s2 -> compareValues(s1.fileName, s2.fileName) }
                        }
                    }
                    items.addAll(sorted)
                    // attachTags runs on the refilled list before the adapter is told about the
                    // change.
                    attachTags(items)

                    // The folder list is hidden before the track list is shown. onSortTypeChanged
                    // reads this visibility to decide which list to sort.
                    foldersRecyclerView.visibility = View.GONE
                    filesRecyclerView.adapter?.notifyDataSetChanged()
                    filesRecyclerView.visibility = View.VISIBLE
                    prevListButton.visibility = View.VISIBLE
                }
            }
        }

        override fun getItemCount(): Int {
            return folderNames.size
        }

        inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val titleText: TextView = itemView.findViewById(R.id.folder_title_txt)
            private val subtitleText: TextView = itemView.findViewById(R.id.folder_subtitle_txt)

            init {
                itemView.setOnClickListener {
                    // Handle item click if needed
                }
            }

            /**
             * Only a title exactly equal to "tc.audio" has its text colour set here. The subtitle
             * reads, for example, "12 " followed by the item string.
             */
            fun bindFolder(folderName: String, trackCount: Int) {
                titleText.text = folderName
                if (folderName.equals("tc.audio")) {
                    titleText.setTextColor(Color.parseColor("#708090"))
                }
                subtitleText.text = trackCount.toString() + " " + getString(R.string.item)
            }

            override fun toString(): String {
                return super.toString() + " '" + titleText.text + "'"
            }
        }
    }

    /**
     * 파일 어댑터
     */
    inner class FileAdapter(private val items: MutableList<Track>) :
        RecyclerView.Adapter<FileAdapter.FileViewHolder>(), MediaBaseFragment.EditableAdapter {

        /**
         * Set once from onCreateView, then called after every click and every long click on a
         * track.
         */
        private var itemClickListener:((Track) -> Unit)? = null
        /**
         * Tracks toggled by applySelection(track). The selected count and the row's drawn state
         * come from each track's isSelected flag instead, not from this list.
         */
        private var selectedItems: MutableList<Track> = mutableListOf()

        fun setOnItemClickListener(listener: (Track) -> Unit) {
            itemClickListener = listener
        }

        /**
         * Counts the flags over the fragment's items, which is the same list this adapter holds.
         * Two flagged tracks out of ten gives 2.
         */
        override fun getSelectedCount(): Int {
            val selectedItems = this@FolderListFragment.items.filter{ item -> item.isSelected }
            return selectedItems.size
        }

        /**
         * Adds the track on the first call and removes it on the next, matching by Track equality.
         */
        private fun applySelection(track: Track) {
            Logger.logInfo(TAG, "applySelection > ${track.rowId}")
            val isSelected = selectedItems.contains(track)
            if (isSelected) {
                selectedItems.remove(track)
            } else {
                selectedItems.add(track)
            }
        }

        /**
         * Flips the flag in place and redraws only that row. The row's rebind then applies the new
         * state through setItemSelected.
         */
        private fun applySelection(position: Int) {
            items[position].isSelected = !(items[position].isSelected)
            notifyItemChanged(position)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Listeners are set again on every bind so that the position and item they capture match
         * this row. After the list changes, the adapter must be notified so that stale positions
         * get rebound.
         */
        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            val item = items[position]
            holder.bindFile(item, position)
            holder.itemView.setOnTouchListener(selectionTouchListener)
            holder.itemView.setOnClickListener {
                Logger.logInfo(TAG, "item 클릭 > $position")

                // In edit mode, a click only toggles selection. Otherwise, if the parent's
                // activity is a MainActivity with its audio service enabled, the queue is replaced
                // by the whole current track list and the play index is set to the clicked
                // position. For example, the third row starts playback at index 2.
                if (isEditMode() == true) {
                    // 아이템 선택 처리
                    applySelection(position)
                    applySelection(item)
                } else {
                    val fatherFrag = requireParentFragment()
                    if (fatherFrag.activity is MainActivity) {
                        val ac = fatherFrag.activity as MainActivity?

                        if (ac?.isAudioServiceEnabled == true) {
                            ac.audioService?.clearQueue() // 이전 곡 - 있으면...처리
                            ac.audioService?.addToQueue(items)
                            ac.audioService?.setPlayIndex(position)

                            // AudioPlayerActivity 시작
                            val detailViewIntent =
                                Intent(context, AudioPlayerActivity::class.java)
                            detailViewIntent.putExtra(
                                "com.zendera.tcaudio.intent.from.where",
                                "com.zendera.tcaudio.intent.from.AudioListActivity.newplay"
                            )
                            startActivity(detailViewIntent)
                        } else {
                            Logger.showToast(context, "재생 클릭 > 실패 > AudioService not enable > $position", Toast.LENGTH_SHORT)
                        }
                    } else {
                        Logger.showToast(context, "재생 시도 > 실패 > invalid activity > $position", Toast.LENGTH_SHORT)
                    }
                }

                itemClickListener?.invoke(item)
            }
            holder.itemView.setOnLongClickListener {
                Logger.logInfo(TAG, "item 롱클릭 > $position")

                // A long click turns edit mode on and then toggles the pressed track. A long click
                // on a track that is already selected in edit mode therefore clears it.
                setEditMode(true)

                // 아이템 선택 처리
                applySelection(position)
                applySelection(item)

                itemClickListener?.invoke(item)
                true // 이벤트 처리를 완료함을 나타냄
            }

            // Applied on every bind because a recycled row may previously have shown a track in
            // another selection state.
            setItemSelected(item.isSelected, holder.itemView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitemlayout_type1, parent, false)
            return FileViewHolder(itemView)
        }

        inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val swipeView = itemView.findViewById<LinearLayout>(R.id.swipe_view)
            private val titleText = itemView.findViewById<TextView>(R.id.listitemlayout_type1_title_txt)
            private val subtitleText = itemView.findViewById<TextView>(R.id.listitemlayout_type1_subtitle_txt)
            private val thumbImage = itemView.findViewById<ImageView>(R.id.listitemlayout_type1_thumb_img)
            private val rightSideImage = itemView.findViewById<ImageView>(R.id.listitemlayout_type1_rightside_img)

            /**
             * The side image that opens the popup menu is hidden in edit mode.
             */
            fun bindFile(audioItem: Track, position: Int) {
                titleText.text = audioItem.toString()
                subtitleText.text = audioItem.artist
                rightSideImage.visibility = if (isEditMode() == true) View.GONE else View.VISIBLE

                var resourceId:Int = R.drawable.ic_list_tag_white_48dp
                // favoriteTag 1 to 4 picks a coloured tag, e.g. 2 gives the blue one; any other
                // value shows the white tag.
                when (audioItem.favoriteTag.toInt()) {
                    1 -> {
                        resourceId = R.drawable.ic_list_tag_agedred_inside_48dp
                    }
                    2 -> {
                        resourceId = R.drawable.ic_list_tag_agedblue_inside_48dp
                    }
                    3 -> {
                        resourceId = R.drawable.ic_list_tag_agedgreen_inside_48dp
                    }
                    4 -> {
                        resourceId = R.drawable.ic_list_tag_agedorange_inside_48dp
                    }
                    else -> {
                        resourceId = R.drawable.ic_list_tag_white_48dp
                    }
                }
                rightSideImage.setImageResource(resourceId)

                // The popup acts on the track and position captured at bind time. The listener
                // returns false for every item, handled or not, which leaves the menu framework to
                // continue with its own handling.
                rightSideImage.setOnClickListener { view ->
                    Logger.logInfo(TAG, "item 사이드 메뉴 클릭")
                    val popup = PopupMenu(requireActivity(), view)
                    val inflater = requireActivity().menuInflater
                    inflater.inflate(R.menu.menu_folderlist_file, popup.menu)
                    popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.colortag_remove_menu_item -> {
                                Logger.logInfo(TAG, "colortag_remove_menu_item")
                                resetTagPopup(audioItem, popup)
                                removeFavoriteTag(audioItem ) // 즐겨찾기 태그 삭제
                                // The row is redrawn so that bindFile picks the side image again
                                // from the changed favoriteTag.
                                this@FolderListFragment.notifyItemChanged(position)
                            }
                            R.id.colortag1_menu_item -> {
                                Logger.logInfo(TAG, "colortag1_menu_item")
                                item.isChecked = true
                                // Tag values 1 to 4 are the same values bindFile maps to the four
                                // coloured tag images.
                                addToFavorites(audioItem ,1L) // 즐겨찾기 태그 추가
                                this@FolderListFragment.notifyItemChanged(position) // 특정 아이템 갱신
                            }
                            R.id.colortag2_menu_item -> {
                                Logger.logInfo(TAG, "colortag2_menu_item")
                                item.isChecked = true
                                addToFavorites(audioItem ,2L) // 즐겨찾기 태그 추가
                                this@FolderListFragment.notifyItemChanged(position)
                            }
                            R.id.colortag3_menu_item -> {
                                Logger.logInfo(TAG, "colortag3_menu_item")
                                item.isChecked = true
                                addToFavorites(audioItem ,3L) // 즐겨찾기 태그 추가
                                this@FolderListFragment.notifyItemChanged(position)
                            }
                            R.id.colortag4_menu_item -> {
                                Logger.logInfo(TAG, "colortag4_menu_item")
                                item.isChecked = true
                                addToFavorites(audioItem ,4L) // 즐겨찾기 태그 추가
                                this@FolderListFragment.notifyItemChanged(position)
                            }
                            R.id.addto_colortag_menu_item -> {
                                Logger.logInfo(TAG, "addto_colortag_menu_item")
                                checkColorTagMenu(audioItem, popup)
                                return@OnMenuItemClickListener false
                            }
                            R.id.addto_mylist_menu_item -> {
                                Logger.logInfo(TAG, "popop 메뉴 클릭 : " + "app_share_menu_item")
                                Logger.logInfo(TAG, "My 리스트 추가 > 현재 폴더리스트 화면 Open!")
                                // A single track costs one coin, so only a balance below 1 opens
                                // the shortage dialog. With enough coins, this track alone goes to
                                // MyDirListActivity in a one-element list.
                                val requiredCoins = 1
                                // 코인이 부족할 경우 구매 페이지로 이동
                                val context = requireContext()
                                val currentCoins = CoinStore.instance.getCoins(context)
                                if (currentCoins < requiredCoins) {
                                    val context = requireContext()
                                    DialogHelper.instance.showCoinShortageDialog(context,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface, which: Int) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    // Navigate to purchase fragment
                                                    val parentFragment: Fragment = requireParentFragment()
                                                    val fragmentManager: FragmentManager = parentFragment.parentFragmentManager
                                                    val transaction: FragmentTransaction = fragmentManager.beginTransaction()
                                                    val newFragment: Fragment = StoreFragment()
                                                    transaction.replace(R.id.main_container, newFragment)
                                                    transaction.commit()
                                                }
                                            }
                                        })
                                    return@OnMenuItemClickListener false
                                }

                                // Sufficient coins, launch MyDirList activity
                                val intent = Intent(requireContext(), MyDirListActivity::class.java)
                                val selectedItems =  ArrayList<Track>()
                                selectedItems.add(audioItem)
                                intent.putParcelableArrayListExtra("new", selectedItems)
                                coinResultLauncher.launch(intent)
                            }
                            R.id.share_menu_item -> {
                                // Shares the track by its full file path, using the parent
                                // fragment's own fragment manager.
                                shareFile(audioItem.fileFullPath, requireParentFragment().parentFragmentManager)
                            }
                            R.id.addto_nextplay_menu_item -> {
                                val fatherFrag: Fragment = requireParentFragment()
                                if (fatherFrag.activity is MainActivity) {
                                    val ac = fatherFrag.activity as MainActivity

                                    if (ac.isAudioServiceEnabled == true) {
                                        // 플레이리스트 갱신 - 다음 재생 위치에 추가
                                        val newQueue = ac.audioService?.queue?.toMutableList()
                                        if (newQueue != null && newQueue.size > 0) {
                                            val currentIndex = ac.audioService?.queueIndex!!
                                            if (currentIndex < newQueue.size - 1) {
                                                newQueue.add(currentIndex + 1, audioItem)
                                            } else {
                                                newQueue.add(audioItem)
                                            }

                                            // The queue is emptied before it is refilled with
                                            // the extended copy.
                                            ac.audioService?.clearQueue() // 이전 곡 - 있으면...처리
                                            ac.audioService?.addToQueue(newQueue)
                                            // 아이템 추가 후에도 Random On 상태를 유지
                                            if (ac.audioService?.isRandomMode == true) {
                                                ac.audioService?.setRandomMode(true)
                                            }
                                        } else {
                                            Toast.makeText(requireActivity(), "재생중인 플레이리스트가 없습니다.", Toast.LENGTH_SHORT).show()
                                        }
                                    } else {
                                        Toast.makeText(requireActivity(), "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Logger.showToast(context, "잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT)
                                }
                            }
                            R.id.addto_lastplay_menu_item -> {
                                val fatherFrag: Fragment = requireParentFragment()
                                if (fatherFrag.activity is MainActivity) {
                                    val ac = fatherFrag.activity as MainActivity

                                    // Appends after every queued track whatever the current index
                                    // is, then rebuilds the service queue in the same
                                    // clear-then-add order as the next-play case.
                                    if (ac.isAudioServiceEnabled == true) {
                                        // 플레이리스트 갱신 - 마지막에 추가
                                        val newQueue = ac.audioService?.queue?.toMutableList()
                                        // With no current queue nothing is added, and null is
                                        // handed back to the service queue.
                                        if (newQueue != null)
                                            newQueue?.add(audioItem)
                                        ac.audioService?.clearQueue() // 이전 곡 - 있으면...처리
                                        ac.audioService?.addToQueue(newQueue)
                                        // 아이템 추가 후에도 Random On 상태를 유지
                                        if (ac.audioService?.isRandomMode == true) {
                                            ac.audioService?.setRandomMode(true)
                                        }
                                    } else {
                                        Toast.makeText(requireActivity(), "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Logger.showToast(requireActivity(), "잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT)
                                }
                            }
                            R.id.del_menu_item -> {
                                Logger.logInfo(TAG, "popup 메뉴 클릭 : " + "del_menu_item")
                                // The track is flagged before the whole list goes to deleteFiles,
                                // which receives no other hint of which track was picked. Any
                                // other tracks already flagged in items are in that same list.
                                audioItem.isSelected = true
                                deleteFiles(items) // 선택 아이템 삭제(액티비티)
                            }
                            else -> return@OnMenuItemClickListener false
                        }
                        false
                    })
                    popup.show()
                }

                // Artwork is requested on every bind, after the menu wiring is in place.
                ImageLoader.loadSongArtworkForSize(1, audioItem, thumbImage, context)
            }

            override fun toString(): String {
                return super.toString() + " '" + titleText.text + "'"
            }
        }
    }

    companion object {
        /**
         * The class's simple name, used as the log tag throughout this file.
         */
        val TAG = FolderListFragment::class.java.simpleName
    }
}
