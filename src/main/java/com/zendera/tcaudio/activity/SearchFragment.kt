/*
 * Searches the fragment's tracks by text and lists the matches. onCreate copies allItems into
 * audioItems in the stored sort order. onCreateView builds autocomplete suggestions from that
 * copy, and performSearch fills the shared `items` list, which the RecyclerView adapter holds by
 * reference. The search button, the Enter key and picking a suggestion all run the same search.
 * onResume either jumps to PlaylistFragment when a key is selected, or focuses the field and
 * raises the keyboard after 100 ms. Each row can start playback, change the player queue, delete,
 * share, colour-tag, or add to a list that costs coins.
 */
package com.zendera.tcaudio.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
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
import com.zendera.tcaudio.util.Logger
import java.util.Timer
import java.util.TimerTask

class SearchFragment : MediaBaseFragment() {
    /**
     * Stays 1 here, so the results use a LinearLayoutManager; a value above 1 would pick a grid
     * with that many columns.
     */
    private var columnCount = 1
    /**
     * Sorted copy of allItems that feeds both the suggestions and the search; it must be filled in
     * onCreate before onCreateView calls updateSuggestions.
     */
    private var audioItems: MutableList<Track> = ArrayList()
    private var searchView: AutoCompleteTextView? = null
    private var clearButton: ImageButton? = null
    private var searchButton: ImageButton? = null
    /**
     * Only assigned inside the onResume timer task, so the `?.` keyboard calls elsewhere do
     * nothing until that task has run once.
     */
    var inputMethodManager: InputMethodManager? = null
    /**
     * Replaced on every onResume and cancelled in onPause, so at most one delayed keyboard task is
     * pending.
     */
    private var keyboardTimer: Timer? = null

    override fun onResume() {
        Logger.logInfo(TAG, "onResume : ")
        super.onResume()
        val application = TcAudioApplication.getInstance()

        // A null key counts as empty, so search is shown unless selectedKey holds at least one
        // character.
        if (application.selectedKey?.isNotEmpty() == true) {
            parentFragmentManager
                .beginTransaction()
                .replace(R.id.main_container, PlaylistFragment())
                .commit()
        } else {
            // 1. 포커스 강제 요청
            searchView?.requestFocus()

            // (선택사항) 2. UI 렌더링 직후에 키보드를 올리고 싶다면 약간의 딜레이를 줌
            keyboardTimer = Timer()
            // The task runs on the Timer's own thread 100 ms later; requireActivity() throws
            // IllegalStateException if the fragment is detached by then, which is why onPause
            // cancels it.
            keyboardTimer!!.schedule(object : TimerTask() {
                override fun run() { // 자동으로 검색창 포커싱 및 키보드 ON
                    inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager!!.showSoftInput(
                        searchView,
                        0
                    )
                }
            }, 100)
        }
    }

    /**
     * Registered as a property initializer, so it happens while the fragment is constructed,
     * before it reaches CREATED, as registerForActivityResult requires.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only a RESULT_OK reply whose isNeededCoin extra is true opens StoreFragment; any
            // other reply is ignored.
            result.data?.let { intent ->
                if (intent.getBooleanExtra("isNeededCoin", false)) {
                    // navigation
                    parentFragmentManager.beginTransaction().replace(R.id.main_container, StoreFragment()).commit()

                }
            }
        }
    }
    /**
     * Lets code outside this class launch through the single launcher registered above, for
     * example the my-list menu item below.
     */
    override val coinResultLauncher: ActivityResultLauncher<Intent> get() {
        return resultLauncher
    }

    /**
     * Clears first, so an empty allItems leaves audioItems empty. For file names b, a, c: type 10
     * gives a, b, c; type 11 sorts ascending then reverses, giving c, b, a; any other type gives
     * a, b, c.
     */
    fun sortAudioItems(sortType: Int) {
        audioItems.clear()

        val items = allItems

        if (items.isNotEmpty()) {
            when (sortType) {
                10 -> audioItems.addAll(items.sortedWith(SortByNameComparator()))
                11 -> audioItems.addAll(items.sortedWith(SortByNameDescComparator()).reversed())
                else -> audioItems.addAll(items.sortedWith(SortByDefaultComparator()))
            }
        }
    }

    fun updateSuggestions() {
        // A LinkedHashSet, so duplicate strings collapse to one entry and insertion order is kept.
        // For example, a dirName equal to another track's fileName appears once.
        var suggs = mutableSetOf<String>()
        for(entry in audioItems) {
            suggs.add(entry.fileName)
            suggs.add(entry.fileFullPath)
            suggs.add(entry.dirName)
        }

        // Rebuilt only when this is called from onCreateView, so the suggestions reflect
        // audioItems at view creation.
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, suggs.toList())
        searchView?.setAdapter(adapter)
    }

    fun performSearch() {
        // Cleared before checking the query, so a blank query or an empty audioItems still empties
        // the visible results.
        items.clear()
        // Trimmed, so input of only spaces becomes "" and is treated as no query.
        val checkString = searchView?.text?.toString()?.trim()

        if (checkString?.isNotEmpty() == true) {
            if (audioItems.size > 0) {
                Logger.logInfo(TAG, "All Files : " + audioItems.size.toString())

                // The else-if chain adds each track at most once, on its first matching field. A
                // query of "live" matches "Live.mp3" by name (case ignored); a track matching only
                // through its path is added by the path branch.
                for (audioFile in audioItems) {
                    // 파일의 이름에서 검색어를 포함하는지 확인
                    if (audioFile.fileName.contains(checkString, ignoreCase = true)) {
                        Logger.logInfo(TAG, "Searched fileName : " + audioFile.fileName)
                        items.add(audioFile)
                    }
                    else if (audioFile.fileFullPath.contains(checkString, ignoreCase = true)) {
                        items.add(audioFile)
                        Logger.logInfo(TAG, "Searched fileFullPath : " + audioFile.fileFullPath)
                    }
                    else if (audioFile.fileFullPath.contains(checkString, ignoreCase = true)) {
                        items.add(audioFile)
                        Logger.logInfo(TAG, "Searched Artist : " + audioFile.fileFullPath)
                    }
                    else if (audioFile.dirName.contains(checkString, ignoreCase = true)) {
                        items.add(audioFile)
                        Logger.logInfo(TAG, "Searched Album : " + audioFile.dirName)
                    }
                }
            }
        }

        // Runs on the final result list before the view is refreshed.
        attachTags(items)

        Logger.logInfo(TAG, "Searched Files : " + items.size.toString())
        // The adapter holds this same `items` list, so notifyDataSetChanged is enough to show the
        // new contents.
        filesRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString("param1")
            it.getString("param2")

        }

        // Runs in onCreate so that audioItems is ready before onCreateView builds the suggestions.
        sortAudioItems(SortSettings.instance.getSortType(requireContext()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.search_result_recyclerview)
        if (recyclerView is RecyclerView) {
            with(recyclerView) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // The list passed in is the fragment's `items`; performSearch and the clear button
                // mutate it in place rather than replacing it.
                adapter = SearchResultAdapter(items)
            }

            filesRecyclerView = recyclerView
        }

        // Pressing on the list hides the keyboard. Returning false leaves the touch unconsumed, so
        // scrolling and row clicks still work.
        filesRecyclerView.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    Logger.logInfo(logTag, "mFilesRecyclerView > ACTION_DOWN")

                    inputMethodManager?.hideSoftInputFromWindow(
                        searchView!!.windowToken,
                        0
                    )
                }
            }

            false
        }

        searchView = view.findViewById<AutoCompleteTextView?>(R.id.auto_complete_txtview)
        clearButton = view.findViewById<ImageButton?>(R.id.search_del_btn)
        searchButton = view.findViewById<ImageButton?>(R.id.search_start_btn)

        // AutoCompleteTextView writes the chosen suggestion into the field before calling this
        // listener, so performSearch searches for the picked text.
        searchView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            // 선택된 아이템의 텍스트를 가져옵니다 (필요 시 활용 가능)
            Logger.logInfo(logTag, "selected item : " + searchView!!.text.toString())

            performSearch()

            inputMethodManager?.hideSoftInputFromWindow(
                searchView?.windowToken,
                0
            )

            searchView?.dismissDropDown()
        }

        searchView?.setOnClickListener(NoOpClickListener)
        // Acts only on ACTION_DOWN of Enter. Input made only of whitespace just hides the
        // keyboard; otherwise it searches. Returning false lets the key continue to default
        // handling.
        searchView?.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val removedWhiteSpacesWord: String = searchView?.text.toString().replace(Regex("\\p{Space}"), "")

                if (removedWhiteSpacesWord == "") {
                    inputMethodManager?.hideSoftInputFromWindow(searchView?.windowToken, 0)
                }
                else {
                    Logger.logInfo(logTag, "search by : " + searchView?.text.toString())

                    performSearch()

                    inputMethodManager?.hideSoftInputFromWindow(searchView?.windowToken, 0)
                    searchView?.dismissDropDown()
                }
            }

            // 리스너가 이벤트를 소비했다면 true, 아니면 false를 반환합니다.
            // 일반적으로 텍스트 입력 처리를 위해 시스템에 전달하려면 false로 둡니다.
            return@setOnKeyListener false
        }

        // Only logs; selection through the keys has no other effect.
        searchView?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                Logger.logInfo(logTag, "onItemSelected() : " + searchView?.text.toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Logger.logInfo(logTag, "onNothingSelected() : " + searchView?.text.toString())
            }
        }

        updateSuggestions()

        clearButton?.setOnClickListener(clearClickListener)

        searchButton?.setOnClickListener(searchClickListener)

        return view
    }

    override fun onPause() {
        super.onPause()
        // onResume schedules a new timer each time: this one's thread ends here.
        keyboardTimer?.cancel()

        // Also hides the keyboard and the suggestion dropdown, so neither stays on screen after
        // the fragment leaves the foreground.
        inputMethodManager?.hideSoftInputFromWindow(
            searchView?.windowToken,
            0
        )
        searchView?.dismissDropDown()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * An inner class, so rows can reach the fragment's members. Its `items` parameter shadows the
     * fragment property, but both refer to the same list.
     */
    inner class SearchResultAdapter(private val items: MutableList<Track>) : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listitemlayout_type1, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position], position)

            // The click listener below captures `position` at bind time; it is not re-read when
            // the row is clicked.
            holder.itemView.setOnTouchListener(selectionTouchListener)

            // Replaces the service queue with every current result and starts at the tapped one.
            // With results A, B, C, tapping B queues A, B, C and sets play index 1.
            holder.itemView.setOnClickListener {
                val logMessage = "item 클릭 > " + position.toString()
                Logger.logInfo(logTag, logMessage)

                // requireActivity() throws instead of returning null, so the "invalid activity"
                // toast only appears for a host that is not MainActivity.
                val activity: Activity? = requireActivity()

                // 음악 재생
                if (activity is MainActivity && activity.isAudioServiceEnabled()) {
                    activity.audioService?.clearQueue()
                    activity.audioService?.addToQueue(items)
                    activity.audioService?.setPlayIndex(position)

                    val intent = Intent(context, AudioPlayerActivity::class.java)
                    intent.putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.AudioListActivity.newplay")
                    startActivity(intent)
                }
                else {
                    var message = ""

                    message = if (activity is MainActivity) {
                        "재생 클릭 > 실패 > AudioService not enable > "
                    } else {
                        "재생 시도 > 실패 > invalid activity > "
                    }
                    message += position.toString()

                    Logger.showToast(context, message, Toast.LENGTH_SHORT)
                }
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val dragHandle: ImageView = view.findViewById(R.id.listitemlayout_type1_drag_img)  // 예비
            private val titleView: TextView = view.findViewById(R.id.listitemlayout_type1_title_txt)
            private val subtitleView: TextView = view.findViewById(R.id.listitemlayout_type1_subtitle_txt)
            private val thumbView: ImageView = view.findViewById(R.id.listitemlayout_type1_thumb_img)
            private val rightIconView: ImageView = view.findViewById(R.id.listitemlayout_type1_rightside_img)

            fun bind(audioItem: Track, position: Int) {
                dragHandle.visibility = View.GONE
                // The title is the track's own toString(); the subtitle shows its full path.
                titleView.text = audioItem.toString()
                subtitleView.text = audioItem.fileFullPath // artists name
                ImageLoader.loadSongArtworkForSize(1, audioItem, thumbView, context)

                rightIconView.visibility = View.VISIBLE

                // Tag values 1–4 pick a coloured tag icon; 0 or any other value shows the white
                // icon.
                val colorId =
                    when (audioItem.favoriteTag.toInt()) {
                        1 -> R.drawable.ic_list_tag_agedred_inside_48dp
                        2 -> R.drawable.ic_list_tag_agedblue_inside_48dp
                        3 -> R.drawable.ic_list_tag_agedgreen_inside_48dp
                        4 -> R.drawable.ic_list_tag_agedorange_inside_48dp
                        else -> R.drawable.ic_list_tag_white_48dp
                    }
                rightIconView.setImageResource(colorId)
                rightIconView.setOnClickListener {
                    Logger.logInfo(logTag, "item 사이드 메뉴 클릭")

                    // The popup is anchored to the tapped tag icon and inflated from the
                    // search-list file menu.
                    val popup = PopupMenu(requireActivity(), it)
                    val inflater = requireActivity().menuInflater
                    inflater.inflate(R.menu.menu_searchlist_file, popup.menu)

                    popup.setOnMenuItemClickListener { item ->

                        when (item.itemId) {
                            R.id.addto_nextplay_menu_item -> {
                                val activity: Activity? = requireActivity()
                                if (activity is MainActivity) {
                                    if (activity.isAudioServiceEnabled()) {
                                        // toMutableList always makes a new list, so the edits
                                        // below are kept when the service queue is cleared.
                                        var arrayList = activity.audioService?.queue?.toMutableList()

                                        if (arrayList != null && arrayList.size > 0) {
                                            // Inserts the track right after the one playing. With
                                            // a queue of 5 and playIndex 2, it goes to index 3;
                                            // with playIndex 4 (the last), it is appended.
                                            val playIndex = activity.audioService?.queueIndex!!

                                            if (playIndex < arrayList.size - 1) {
                                                arrayList.add(playIndex + 1, audioItem)
                                            } else {
                                                arrayList.add(audioItem)
                                            }

                                            // The queue is rebuilt by clearing and then adding the
                                            // whole edited list back.
                                            activity.audioService?.clearQueue()

                                            activity.audioService?.addToQueue(arrayList)

                                            if (activity.audioService?.isRandomMode == true) {
                                                activity.audioService?.isRandomMode = true
                                            }
                                        } else {
                                            val toast = Toast.makeText(activity, "재생중인 플레이리스트가 없습니다.", Toast.LENGTH_SHORT)
                                            toast.show()
                                        }
                                    } else {
                                        val toast = Toast.makeText(activity, "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT)
                                        toast.show()
                                    }
                                } else {
                                    Logger.showToast(context, "잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT)
                                }

                                // Every branch up to colour-tag handling returns false here, so
                                // none of them reaches notifyItemChanged below.
                                return@setOnMenuItemClickListener false
                            }

                            R.id.addto_lastplay_menu_item -> {
                                val activity: Activity? = requireActivity()
                                if (activity is MainActivity) {
                                    if (activity.isAudioServiceEnabled()) {
                                        // Always appends at the end, whatever track is playing; if
                                        // the service has no queue, the list stays null.
                                        var arrayList = activity.audioService?.queue?.toMutableList()
                                        arrayList?.add(audioItem)

                                        activity.audioService?.clearQueue()

                                        activity.audioService?.addToQueue(arrayList)

                                        if (activity.audioService?.isRandomMode == true) {
                                            activity.audioService?.isRandomMode = true
                                        }
                                    } else {
                                        val toast = Toast.makeText(activity, "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT)
                                        toast.show()
                                    }
                                } else {
                                    Logger.showToast(activity, "잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT)
                                }

                                return@setOnMenuItemClickListener false
                            }
                            R.id.del_menu_item -> { // Delete
                                Logger.logInfo(logTag, "popup 메뉴 클릭 : del_menu_item")
                                // Marks this track as selected before deleteFiles receives the
                                // whole result list.
                                audioItem.isSelected = true
                                deleteFiles(items)

                                return@setOnMenuItemClickListener false
                            }
                            R.id.addto_mylist_menu_item -> {
                                Logger.logInfo(logTag, "popop 메뉴 클릭 : app_share_menu_item")
                                Logger.logInfo(logTag, "My 리스트 추가 > 현재 폴더리스트 화면 Open!")

                                // Adding to a list needs at least 1 coin. With 0, a dialog whose
                                // positive button opens StoreFragment is shown instead.
                                val rewardCoin = CoinStore.instance.getCoins(requireContext())

                                Logger.logInfo(logTag, "rewardCoin > " + rewardCoin)

                                if (rewardCoin < 1) {
                                    DialogHelper.instance.showCoinShortageDialog(requireContext(),
                                        DialogInterface.OnClickListener { dialog, which ->
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                parentFragmentManager
                                                    .beginTransaction()
                                                    .replace(R.id.main_container, StoreFragment())
                                                    .commit()
                                            }
                                        })
                                }
                                else {
                                    val intent = Intent(requireContext(), MyDirListActivity::class.java)

                                    val list: MutableList<Track> = ArrayList<Track>()
                                    list.add(audioItem)

                                    // Wrapped in an ArrayList because putParcelableArrayListExtra
                                    // takes that type. The one-track list goes under the key
                                    // "new".
                                    intent.putParcelableArrayListExtra("new", ArrayList(list))

                                    // The reply comes back to resultLauncher, which may redirect
                                    // to StoreFragment.
                                    coinResultLauncher.launch(intent)
                                }

                                return@setOnMenuItemClickListener false
                            }
                            R.id.share_menu_item -> { // Share File
                                shareFile(audioItem.fileFullPath, parentFragmentManager)

                                return@setOnMenuItemClickListener false
                            }
                            R.id.addto_colortag_menu_item -> {
                                Logger.logInfo(logTag, "addto_colortag_menu_item")

                                // Gets the popup itself, so the tag submenu can be prepared before
                                // it is shown.
                                checkColorTagMenu(audioItem, popup)

                                return@setOnMenuItemClickListener false
                            }
                            R.id.colortag1_menu_item -> {
                                Logger.logInfo(logTag, "colortag1_menu_item")
                                // The colour-tag branches (1–4) and tag removal fall through to
                                // notifyItemChanged below instead of returning early.
                                item.setChecked(true)

                                addToFavorites(audioItem, 1)
                            }
                            R.id.colortag2_menu_item -> {
                                Logger.logInfo(logTag, "colortag2_menu_item")
                                item.setChecked(true)

                                addToFavorites(audioItem, 2)
                            }
                            R.id.colortag3_menu_item -> {
                                Logger.logInfo(logTag, "colortag3_menu_item")
                                item.setChecked(true)

                                addToFavorites(audioItem, 3)
                            }
                            R.id.colortag4_menu_item -> {
                                Logger.logInfo(logTag, "colortag4_menu_item")
                                item.setChecked(true)

                                addToFavorites(audioItem, 4)
                            }
                            R.id.colortag_remove_menu_item -> {
                                Logger.logInfo(logTag, "colortag_remove_menu_item")

                                // The popup is reset before the tag is removed from the track.
                                resetTagPopup(audioItem, popup)

                                removeFavoriteTag(audioItem)
                            }
                            else -> {
                                return@setOnMenuItemClickListener false
                            }
                        }

                        // Reached only by the four colour tags and the remove-tag item. It is
                        // called on the fragment with the position captured when the row was
                        // bound.
                        this@SearchFragment.notifyItemChanged(position)

                        return@setOnMenuItemClickListener false
                    }
                    popup.show()
                }
            }

            override fun toString(): String {
                return super.toString() + " '" + titleView.text + "'"
            }
        }
    }

    companion object {
        /**
         * Private; the public logTag getter below exposes the same value to the inner classes.
         */
        private val TAG: String = SearchFragment::class.java.simpleName

        val logTag: String
            get() {
                return TAG
            }
    }

    /**
     * Empties the field and the results, restores the hint and refreshes the list, then reopens
     * the keyboard if the input service is already known.
     */
    private val clearClickListener =
        View.OnClickListener {
            searchView!!.setText("")
            searchView!!.setHint(R.string.search_word_hint)

            items.clear()

            filesRecyclerView.adapter?.notifyDataSetChanged()

            inputMethodManager?.showSoftInput(
                searchView,
                0
            )
        }

    /**
     * Runs the same search as the Enter key, but without the blank-input check, then hides the
     * keyboard and the dropdown.
     */
    private val searchClickListener =
        View.OnClickListener {
            // Search Result 보여주기.
            performSearch()

            inputMethodManager!!.hideSoftInputFromWindow(
                searchView!!.windowToken,
                0
            )
            searchView!!.dismissDropDown()

        }
}
