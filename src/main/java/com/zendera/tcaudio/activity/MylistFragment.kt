/*
 * Shows the user's saved playlists as a list of playlist rows and switches to a second list of the
 * tracks in the opened playlist, swapping the two RecyclerViews by visibility. Rows come from
 * PlaylistDatabase.loadDirectoryList, and tracks come from myListMap, copied into dirFileMap and
 * keyed by the playlist row's fileName. Opening a playlist, either by a tap or through the
 * application's selected key in onResume, refills the shared items list sorted by playOrder, and
 * prevListButton returns to the playlist view. Every reorder, swipe or menu delete first writes to
 * the database and then calls saveRowOrder, which renumbers playOrder to the list index. In edit
 * mode, row clicks toggle isSelected, and SelectionCountListener enables the delete and add
 * buttons from that count; coin checks gate adding tracks to a list (one per track) and creating a
 * playlist (five).
 */
package com.zendera.tcaudio.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendera.tcaudio.R
import com.zendera.tcaudio.TcAudioApplication
import com.zendera.tcaudio.database.PlaylistDatabase
import com.zendera.tcaudio.model.Track
import com.zendera.tcaudio.swipe.CoinStore
import com.zendera.tcaudio.swipe.DialogHelper
import com.zendera.tcaudio.swipe.ItemMoveCallback
import com.zendera.tcaudio.swipe.SwipeActionCallback
import com.zendera.tcaudio.swipe.SwipeListener
import com.zendera.tcaudio.util.ImageLoader
import com.zendera.tcaudio.util.Logger.logDebug
import com.zendera.tcaudio.util.Logger.logInfo
import com.zendera.tcaudio.util.Logger.showToast

class MylistFragment : MediaBaseFragment() {
		
		companion object {
				val TAG = MylistFragment::class.java.simpleName
		}
		
		/**
		 * The back-to-playlists button is hidden while edit mode is on and shown again when it
		 * ends; the rest of the switch is done by the superclass call.
		 */
		override fun setEditMode(enabled: Boolean) {
				super.setEditMode(enabled)
				
				if (enabled) {
						prevListButton.visibility = View.GONE
				} else {
						prevListButton.visibility = View.VISIBLE
				}
		}
		/**
		 * A value of 1 or less gives a linear list and any larger value gives a grid with that
		 * many columns, for both RecyclerViews.
		 */
		private var columnCount = 1
		
		/**
		 * Backing list of the playlist adapter; reloadDirs clears and refills this same instance,
		 * so the adapter never needs a new list.
		 */
		private val dirList: MutableList<Track> = ArrayList()
		/**
		 * Maps a playlist name (the playlist row's fileName) to its tracks; it is replaced on each
		 * reloadDirs and read for row counts, for opening a playlist and for deleting its tracks.
		 */
		var dirFileMap: Map<String, List<Track>> = HashMap()
				private set
		lateinit var mDirsRecyclerView: RecyclerView
		
		/**
		 * sortType is not read here; reloadDirs always orders by playOrder, and nothing is
		 * reloaded while the track list is the one on screen.
		 */
		override fun onSortTypeChanged(sortType: Int) {
				if (mDirsRecyclerView.visibility == View.VISIBLE) {
						// 폴더 리스트 갱신
						reloadDirs()
				}
		}
		
		/**
		 * Drag-to-reorder callback for the playlist list; its move listener, set in onCreateView,
		 * persists the new order.
		 */
		private val dirReorderManager = ItemMoveCallback()
		
		/**
		 * Serves the track list for both dragging and the swipe-revealed button, and it also draws
		 * through the item decoration added in onCreateView.
		 */
		private val fileReorderManager = SwipeActionCallback()
				
		/**
		 * Both helpers are built with the fragment and attached to their RecyclerViews only in
		 * onCreateView.
		 */
		private val dirTouchHelper = ItemTouchHelper(dirReorderManager)

		private val fileTouchHelper = ItemTouchHelper(fileReorderManager)
		
		/**
		 * getInt returns 0 when "column-count" is absent, and the <= 1 branch then picks a linear
		 * layout.
		 */
		override fun onCreate(savedInstanceState: Bundle?) {
				logInfo(TAG, "onCreate")
				super.onCreate(savedInstanceState)
				if (arguments != null) {
						columnCount = requireArguments().getInt("column-count")
				}
		}
		
		override fun onCreateView(
				inflater: LayoutInflater, container: ViewGroup?,
				savedInstanceState: Bundle?
		): View? {
				logInfo(TAG, "onCreateView")
				val view = inflater.inflate(R.layout.fragment_my_list, container, false)
				
				// Set the adapter
				
				// dir list recyclerview
				val dirs_recyclerview = view.findViewById<RecyclerView>(R.id.dirs_recyclerview)
				if (dirs_recyclerview != null) {
						// For example, a columnCount of 0 or 1 gives a LinearLayoutManager, and 3
						// gives a GridLayoutManager with 3 spans.
						dirs_recyclerview.layoutManager = when {
								columnCount <= 1 -> LinearLayoutManager(dirs_recyclerview.context)
								else -> GridLayoutManager(dirs_recyclerview.context, columnCount)
						}
						// The adapter wraps dirList itself, so reloadDirs only has to refill the
						// list and call notifyDataSetChanged.
						dirs_recyclerview.adapter = DirItemRecyclerViewAdapter(dirList)
						this.mDirsRecyclerView = dirs_recyclerview
				}
				
				// file list recyclerview
				val files_recyclerview = view.findViewById<RecyclerView>(R.id.files_recyclerview)
				if (files_recyclerview != null) {
						files_recyclerview.layoutManager = when {
								columnCount <= 1 -> LinearLayoutManager(files_recyclerview.context)
								else -> GridLayoutManager(files_recyclerview.context, columnCount)
						}
						// The adapter wraps the shared items list, the same instance that
						// onResume, playlist clicks and removeFiles change in place.
						val fileAdapter = FileItemRecyclerViewAdapter(items)
						// Runs after every row click so the delete and add buttons follow the
						// current selection count.
						fileAdapter.setItemClickListener(SelectionCountListener(fileAdapter, this))
						files_recyclerview.adapter = fileAdapter
						this.filesRecyclerView = files_recyclerview
				}
				
				// dir reordering callback
				dirReorderManager.setMoveListener(object : ItemMoveCallback.OnItemMovedListener {
						// movedList is the list in its new order, and saveRowOrder writes
						// index-based orders for every row in it, not only the two positions
						// logged.
						override fun onItemMoved(
								fromPosition: Int,
								toPosition: Int,
								movedList: List<Track>
						) {
								logInfo(TAG, "from Position : $fromPosition, to Position : $toPosition" )
								logInfo(TAG, "movedList: $movedList" )
								saveRowOrder(movedList)
						}
				})
				
				// file reordering callback
				fileReorderManager.setMoveListener(object : ItemMoveCallback.OnItemMovedListener {
						// Same as the playlist case: after a drag, every track in the open
						// playlist is renumbered from 0.
						override fun onItemMoved(
								fromPosition: Int,
								toPosition: Int,
								movedList: List<Track>
						) {
								logInfo(TAG, "from Position : $fromPosition, to Position : $toPosition" )
								logInfo(TAG, "movedList: $movedList" )
								saveRowOrder(movedList)
						}
				})
				
				// file swipe button callback: deletes the item
				fileReorderManager.setListener(object : SwipeListener() {
						// Deletes the swiped track's database row by its rowId, drops it from the
						// list, renumbers the remaining tracks and reloads the playlists so
						// dirFileMap and the row counts follow; for example, swiping position 1 of
						// 4 leaves 3 tracks with orders 0, 1 and 2.
						override fun onRightButtonClick(position: Int) {
								val fadapter = filesRecyclerView.adapter as FileItemRecyclerViewAdapter
								
								// 삭제 row
								val rowId = fadapter.items[position].rowId
								
								// 삭제 쿼리
								PlaylistDatabase.getInstance(context).deleteByColumn("_id",rowId)
								
								// 객체 삭제
								fadapter.items.removeAt(position)
								
								// item 컬렉션 정보 업데이트
								fadapter.notifyItemRemoved(position)
								// Rebinding from the removed position onward matters because the
								// click and menu listeners capture the row position at bind time;
								// without this, later rows would keep their old, shifted
								// positions.
								fadapter.notifyItemRangeChanged(position, fadapter.items.size)
								
								// 순서 저장
								saveRowOrder(fadapter.items)
								
								// 최신화
								reloadDirs()
						}
				})
				
				// Both RecyclerViews must already be assigned by the blocks above, since these
				// helpers and the decoration use them directly.
				dirTouchHelper.attachToRecyclerView(mDirsRecyclerView)
				fileTouchHelper.attachToRecyclerView(filesRecyclerView)
				// On every draw pass of the track list, the canvas is passed to fileReorderManager
				// so it can paint its swipe state.
				filesRecyclerView.addItemDecoration(object: RecyclerView.ItemDecoration(){
						override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
								fileReorderManager.draw(c)
						}
				})
				
				editView = view.findViewById(R.id.rl_edit)
				editDoneButton = view.findViewById(R.id.btn_editdone)
				// Leaves edit mode: hides the edit bar, clears every isSelected flag, rebinds all
				// rows, refreshes the buttons and turns edit mode off.
				editDoneButton.setOnClickListener {
						editView.visibility = View.GONE
						prevListButton.visibility = View.VISIBLE
						
						// Flags are cleared before the full rebind so that setItemSelected in
						// onBindViewHolder shows every row as unselected.
						unselectAll(items)
						filesRecyclerView.adapter?.notifyDataSetChanged()
						updateButtons()
						setEditMode(false)
						
						// update place holder
						updateNoDataVisibility()
				}
				
				deleteButton = view.findViewById(R.id.btn_del)
				// The button starts disabled, and SelectionCountListener enables it once at least
				// one row is selected.
				deleteButton.isEnabled = false
				deleteButton.setOnClickListener {
						// delete selected items
						val selectedCnt = (filesRecyclerView.adapter as EditableAdapter).getSelectedCount()
						DialogHelper.instance.showDeleteConfirm (
								requireContext(),
								"$selectedCnt ${getString(R.string.item_del_confirm_question)}",
								DialogInterface.OnClickListener { _, which ->
										if (which == DialogInterface.BUTTON_POSITIVE) {
												logInfo(TAG, "아이템 리스트 리프레시")
												// removeFiles deletes every row whose isSelected
												// flag is set, so nothing is deleted unless the
												// positive button is pressed.
												removeFiles(items, filesRecyclerView.adapter as FileItemRecyclerViewAdapter)
												updateButtons()
										}
								}
						)
				}
				
				addToMylistButton = view.findViewById(R.id.btn_addto)
				// Disabled until a selection exists, just like the delete button.
				addToMylistButton.isEnabled = false
				addToMylistButton.setOnClickListener {

						// Whatever getPlayableItems returns from the shared list is sent on as the
						// "new" extra and priced by its size.
						val tobeadded = getPlayableItems(items)
						
						// 코인 확인
						if (CoinStore.instance.getCoins(requireContext()) < tobeadded.size * 1) {
								
								// On the positive button, the parent fragment's container
								// main_container is replaced with StoreFragment.
								DialogHelper.instance.showCoinShortageDialog(requireContext()) { _, which ->
										if (which == DialogInterface.BUTTON_POSITIVE) {
												// 상점으로 이동
								
												requireParentFragment().parentFragmentManager
														.beginTransaction()
														.replace(R.id.main_container, StoreFragment())
														.commit()
										}
								}
								
						}else {
								// Opens MyDirListActivity with the tracks as the "new" parcelable
								// list; it is launched through coinResultLauncher so the result
								// comes back to that launcher.
								val intent = Intent(requireContext(), MyDirListActivity::class.java)
								intent.putParcelableArrayListExtra("new", tobeadded)
								coinResultLauncher.launch(intent)
						}
				}
				
				prevListButton = view.findViewById(R.id.prevlist)
				// Returns to the playlist view and reloads it, so counts changed while a playlist
				// was open are shown.
				prevListButton.setOnClickListener {
						prevListButton.visibility = View.GONE
						filesRecyclerView.visibility = View.GONE
						mDirsRecyclerView.visibility = View.VISIBLE
						reloadDirs()
				}
				
				noDataText = view.findViewById(R.id.nodata_txt)
				
				val fab: FloatingActionButton = view.findViewById(R.id.fab)
				
				// Creating a playlist needs at least 5 coins; with 4 or fewer, only the shortage
				// dialog appears.
				fab.setOnClickListener {
						if (CoinStore.instance.getCoins(requireContext()) < 5) {
								
								DialogHelper.instance.showCoinShortageDialog(requireContext()) { _, which ->
										if (which == DialogInterface.BUTTON_POSITIVE) {
												// 상점으로 이동
												requireParentFragment().parentFragmentManager
														.beginTransaction()
														.replace(R.id.main_container, StoreFragment())
														.commit()
										}
								}
						} else {
								// 리스트 이름 수집
								DialogHelper.instance.showNewPlaylistDialog(
										requireContext(),
										inflater,
										DialogInterface.OnClickListener { _, which ->
												if (which == DialogInterface.BUTTON_POSITIVE) {
														logInfo(TAG, "리스트 리프레시")
														// Only the positive button of the new-playlist
														// dialog triggers a reload, so the new playlist row
														// appears.
														reloadDirs()
												}
										}
								)
						}
				}
				
				// The first load happens here, after mDirsRecyclerView has been assigned, because
				// reloadDirs notifies its adapter.
				reloadDirs()
				
				return view
		}

		
		// dir 아이템을 삭제한다.
		fun removeDir(targetDir: Track, dirAdapter: DirItemRecyclerViewAdapter) {
				// Walks backwards so that removeAt(index) only shifts entries already visited; the
				// match is by rowId, which is the row id passed as "_id".
				for ((index, a) in dirAdapter.items.withIndex().reversed()) {
						// Every row with a matching rowId is removed, each together with its
						// tracks.
						if (targetDir.rowId == a.rowId) {
								logInfo(TAG, "삭제 할 dir: ${a.fileName}")
								// delete all rows which belong to this dir
								val trackList = dirFileMap[a.fileName]
								// If the playlist name has no entry in dirFileMap, only the
								// playlist row itself is deleted.
								if (trackList != null) {
										logInfo(TAG, "재생목록 내 item 갯수 : ${trackList.size}")
										for ((_, t) in trackList.withIndex().reversed()) {
												PlaylistDatabase.getInstance(context).deleteByColumn("_id", t.rowId)
												logInfo(TAG, "삭제 한 item: ${t.fileName}, rowId: ${t.rowId}")
										}
								}
								
								// delete the dir row itself
								PlaylistDatabase.getInstance(context).deleteByColumn("_id", a.rowId)
								
								logInfo(TAG, "삭제 한 dir: ${a.fileName}, rowId: ${a.rowId}")
								// The list index comes from the reversed snapshot, so removing at
								// this index does not shift the entries still to be visited.
								dirAdapter.items.removeAt(index)
								dirAdapter.notifyItemRemoved(index)
								// Rows after the removed one rebind, refreshing the item captured
								// by each of their menu listeners.
								dirAdapter.notifyItemRangeChanged(index, dirAdapter.items.size)
								
								// 재정렬 값일 ROW_ORDER 업데이트 한다.
								saveRowOrder(dirAdapter.items)
						}
				}
		}
		
		// item을 삭제한다.
		fun removeFiles(itemList: MutableList<Track>, fileAdapter: FileItemRecyclerViewAdapter) {
				// Precondition: itemList must be the same list as fileAdapter.items, since an
				// index found in one is removed from the other; both callers pass items. Walking
				// backwards keeps the indices valid, so with 5 tracks and positions 1 and 3
				// selected, 3 is removed first, then 1.
				for ((index, a) in itemList.withIndex().reversed()) {
						if (a.isSelected) {
								logInfo(TAG, "삭제 할 item(selected): ${a.fileName}")
								// The database row goes first, and then the in-memory entry; the
								// order is saved again after each removal, so k selected tracks
								// mean k renumbering passes.
								PlaylistDatabase.getInstance(context).deleteByColumn("_id", a.rowId)
								
								fileAdapter.items.removeAt(index)
								fileAdapter.notifyItemRemoved(index)
								fileAdapter.notifyItemRangeChanged(index, fileAdapter.items.size)
								
								// 재정렬 값일 ROW_ORDER 업데이트 한다.
								saveRowOrder(fileAdapter.items)
						}
				}
		}
		
		/**
		 * A playlist name left in the application's selected key is opened once on resume.
		 */
		override fun onResume() {
				logInfo(TAG, "onResume : ")
				super.onResume()
				val app = TcAudioApplication.getInstance()
				val key = app.getSelectedKey()
				// A null or empty key leaves the current view untouched.
				if (key != null && key.isNotEmpty()) {
						// 최신화
						reloadDirs()
						// items is cleared before the lookup, so a key with no playlist leaves an
						// empty track list, keeps the playlist view and does not clear the key.
						items.clear()
						
						val trackList = dirFileMap[key]
						if (trackList != null) {
								logInfo(TAG, "재생목록 내 file 갯수 : ${trackList.size}")
								// Tracks are shown in their saved order (playOrder).
								items.addAll(trackList.sortedBy { it.playOrder })
								
								mDirsRecyclerView.visibility = View.GONE
								filesRecyclerView.adapter?.notifyDataSetChanged()
								filesRecyclerView.visibility = View.VISIBLE
								prevListButton.visibility = View.VISIBLE
								
								// The key is cleared only after the playlist has been opened, so
								// the next resume does not reopen it.
								TcAudioApplication.getInstance().setSelectedKey(null)
						}
						updateNoDataVisibility()
				}
		}
		
		/**
		 * Needs an attached context because of requireContext, so it may only run while the
		 * fragment is attached.
		 */
		fun reloadDirs() {
				// 전체 동기화 목록
				dirFileMap = this.myListMap
				
				// 그냥 다시가져와서 작업
				val directories = PlaylistDatabase.getInstance(requireContext()).loadDirectoryList()
				dirList.clear()
				// Playlist rows are shown in their saved playOrder, the values written by
				// saveRowOrder.
				dirList.addAll(directories.sortedBy { it.playOrder })
				mDirsRecyclerView.adapter?.notifyDataSetChanged()
				
				// update place holder
				updateNoDataVisibility()
		}
		
		/**
		 * Rewrites the order so that it equals the list index: a list of three tracks gets orders
		 * 0, 1 and 2. Both the database row and the in-memory playOrder are updated, so later
		 * sortedBy { it.playOrder } calls give back this same order.
		 */
		fun saveRowOrder(movedList: List<Track>) {
				for (i in 0 until movedList.size) {
						val item = movedList[i]
						println("item at $i is $item")
						logInfo(TAG, "item at $i is $item, rowId: ${item.rowId}, playOrder: ${item.playOrder}")
						
						// The row is updated with the list index as its new order; the returned
						// count says how many rows changed.
						val updatedRowCount = PlaylistDatabase.getInstance(context).updatePlayOrder(item, i.toLong())
						
						// A return below 1 means no row took the new order; this is only logged,
						// and playOrder is still changed on the object.
						val nothingUpdated = 1 > updatedRowCount
						if (nothingUpdated) {
								logDebug(TAG, "No Updated Row!")
						}
						// item 객체 값도 업데이드
						item.playOrder = i.toLong()
				}
		}
		
		/**
		 * Both adapters expose their backing list through this interface.
		 */
		interface ItemListProvider {
				val items: MutableList<Track>
		}
		
		inner class DirItemRecyclerViewAdapter(
				override val items: MutableList<Track>
		): RecyclerView.Adapter<DirItemRecyclerViewAdapter.DirViewHolder>(), ItemListProvider {
				
				override fun getItemCount(): Int {
						return items.size
				}
				
				override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirViewHolder = DirViewHolder(
						LayoutInflater.from(parent.context).inflate(R.layout.fragment_folder_list_item, parent, false)
				)
				
				/**
				 * The subtitle count is the number of tracks mapped to the row's name, or 0 when
				 * the name has no entry.
				 */
				override fun onBindViewHolder(holder: DirViewHolder, position: Int) {
						val item = items[position]
						logInfo(TAG,"재생목록 아이템 : " + item.fileName)
						val trackList = dirFileMap[item.fileName]
						if (trackList != null) {
								holder.bind(item, trackList.size)
						}else {
								holder.bind(item, 0)
						}
						// The same shared touchListener is set on every playlist row.
						holder.itemView.setOnTouchListener(touchListener)
						// Opens the tapped playlist: the shared items list is cleared, refilled in
						// playOrder and shown in place of the playlist list. If the name has no
						// entry, items stays empty and the playlist list stays visible.
						holder.itemView.setOnClickListener {
								logInfo(TAG, "재생목록 클릭 : $position")
								this@MylistFragment.items.clear()
								val trackLists = dirFileMap[item.fileName]
								if (trackLists != null) {
										logInfo(TAG, "재생목록 내 file 갯수 : ${trackLists.size}")
										this@MylistFragment.items.addAll(trackLists.sortedBy { it.playOrder })
										
										// Colour tags are attached to the new list before the file
										// adapter is notified.
										attachTags(this@MylistFragment.items)

										// 리스트 전환이니 adapter 리셋하고 변수 객체도 리셋
										mDirsRecyclerView.visibility = View.GONE
										filesRecyclerView.adapter?.notifyDataSetChanged()
										filesRecyclerView.visibility = View.VISIBLE
										prevListButton.visibility = View.VISIBLE
								}
								// The placeholder is updated in both outcomes, including the empty
								// one.
								updateNoDataVisibility()
						}
				}
				
				inner class DirViewHolder(view: View): RecyclerView.ViewHolder(view) {
						private val dragImg: ImageView = view.findViewById(R.id.folder_drag_img)
						private val titleTxt: TextView = view.findViewById(R.id.folder_title_txt)
						private val subtitleTxt: TextView = view.findViewById(R.id.folder_subtitle_txt)
						private val rightsideImg: ImageView = view.findViewById(R.id.folder_rightside_img)
						
						init {
								// This empty listener is replaced on every bind by the one set in
								// onBindViewHolder.
								view.setOnClickListener { }
						}
						
						/**
						 * count is passed in by the adapter, not read from the track, so it
						 * reflects the current dirFileMap.
						 */
						fun bind(audioItem: Track, count: Int) {
								dragImg.visibility = View.VISIBLE
								titleTxt.text = audioItem.toString()
								subtitleTxt.text = "$count ${getString(R.string.item)}"

								// The tag menu button is hidden in edit mode; the drag handle
								// stays visible in both modes.
								rightsideImg.visibility = if (isEditMode()) View.GONE else View.VISIBLE
								rightsideImg.setImageResource(R.drawable.ic_list_tag_white_48dp)
								rightsideImg.setOnClickListener(DirMenuClickListener(audioItem))
						}
						
						override fun toString(): String {
								return super.toString() + " '" + titleTxt.text + "'"
						}
						
						/**
						 * Each playlist row gets its own listener holding that row's track, so the
						 * menu acts on the tapped playlist.
						 */
						inner class DirMenuClickListener(val audioItem: Track): View.OnClickListener {
								override fun onClick(v: View) {
										logInfo(TAG,"item 사이드 메뉴 클릭")
										val popup = PopupMenu(requireActivity(), v)
										requireActivity().menuInflater.inflate(R.menu.menu_mylist_dir, popup.menu)
										popup.setOnMenuItemClickListener(DirMenuItemListener())
										popup.show()
								}
								
								inner class DirMenuItemListener: PopupMenu.OnMenuItemClickListener {
										/**
										 * Only the delete entry is handled here, and false is
										 * always returned, leaving further handling of the item to
										 * the popup.
										 */
										override fun onMenuItemClick(menuItem: MenuItem): Boolean {
												when (menuItem.itemId) {
														R.id.del_menu_item -> {
																logInfo(TAG,"popup 메뉴 클릭 : del_menu_item")

																DialogHelper.instance.showDeleteConfirm(
																		requireContext(),
																		"${dirFileMap[audioItem.fileName]?.size ?: 0} ${getString(R.string.my_playlist_del_confirm_question)}",
																		DirDeleteConfirmListener()
																)
														}
												}
												return false
										}
										
										/**
										 * removeDir runs only on the positive button, using the
										 * playlist adapter looked up at that moment.
										 */
										inner class DirDeleteConfirmListener: DialogInterface.OnClickListener {
												override fun onClick(dialog: DialogInterface?, which: Int) {
														if (which == DialogInterface.BUTTON_POSITIVE) {
																logInfo(TAG, "아이템 리스트 리프레시")
																removeDir(audioItem, mDirsRecyclerView.adapter as DirItemRecyclerViewAdapter)
														}
												}
										}
								}
						}
				}
		}
		
		inner class FileItemRecyclerViewAdapter(
				override val items: MutableList<Track>
		) : RecyclerView.Adapter<FileItemRecyclerViewAdapter.FileViewHolder>() , ItemListProvider, EditableAdapter {
				
				/**
				 * Toggled together with each row's isSelected flag; getSelectedCount reads the
				 * flags in items, not this list.
				 */
				private val selectedItems = ArrayList<Track>()
				private var itemClickListener: ((Track) -> Unit)? = null
				
				private val itemCallback = FileItemCallback()
				
				init {
						AsyncListDiffer(this, itemCallback)
				}
				
				/**
				 * Membership is tested with Track equality, so a second click on the same track
				 * removes it again.
				 */
				private fun applySelection(item: Track) {
						logInfo(TAG,"applySelection > ${item.rowId}")
						if (selectedItems.contains(item)) {
								selectedItems.remove(item)
						} else {
								selectedItems.add(item)
						}
				}
				
				/**
				 * Counts over the fragment's items, which is the same list this adapter wraps.
				 */
				override fun getSelectedCount(): Int {
						return this@MylistFragment.items.count { it.isSelected }
				}
				
				/**
				 * Flips the flag and rebinds only that row, so setItemSelected shows the new
				 * state.
				 */
				private fun toggleSelection(position: Int) {
						items[position].isSelected = !items[position].isSelected
						notifyItemChanged(position)
				}
				
				override fun getItemCount(): Int {
						return items.size
				}
				
				override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
						val view = LayoutInflater.from(parent.context)
								.inflate(R.layout.listitemlayout_type1, parent, false)
						return FileViewHolder(view)
				}
				
				override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
						val item = items[position]
						holder.bind(item, position)
						// Every track row uses the shared selectionTouchListener.
						holder.itemView.setOnTouchListener(selectionTouchListener)
						holder.itemView.setOnClickListener {
								
								logInfo(TAG, "item 클릭 > $position")
								
								// In edit mode a click only toggles selection; outside it, the
								// click starts playback.
								if (isEditMode()) {
										
										toggleSelection(position)
										applySelection(item)
										
								} else {
										// 편집모드가 아닐때의 클릭 처리 - 실행
										val parent = requireParentFragment().activity
										// Playback needs MainActivity as the host activity and an
										// enabled audio service; otherwise only a toast appears.
										if (parent is MainActivity) {
												if (parent.isAudioServiceEnabled()) {
														// 플레이 목록 큐 넣고 플레이어 화면 시작하기!
														parent.getAudioService()?.clearQueue()
														// The service queue receives this list itself and
														// starts at the tapped position; the queue is emptied
														// first.
														parent.getAudioService()?.addToQueue(items)
														// position is the value captured at bind time and
														// indexes into the list just queued.
														parent.getAudioService()?.setPlayIndex(position)
														val intent = Intent(context, AudioPlayerActivity::class.java)
														// This extra tells AudioPlayerActivity which screen
														// and action it was started from.
														intent.putExtra(
																"com.zendera.tcaudio.intent.from.where",
																"com.zendera.tcaudio.intent.from.AudioListActivity.newplay"
														)
														startActivity(intent)
														
												}else {
														
														// 토스트를 띄운다.
														showToast(context,"재생 클릭 > 실패 > AudioService not enable > $position", Toast.LENGTH_SHORT)
												}
										}else {
												showToast(context,"재생 시도 > 실패 > invalid activity > $position", Toast.LENGTH_SHORT)
										}
								}
								// Runs in both modes after the click is handled, which is how the
								// buttons follow each selection change.
								itemClickListener?.invoke(item)
						}
						// The row's look follows isSelected on every bind, so recycled views do
						// not keep a stale selection.
						setItemSelected(item.isSelected, holder.itemView)
				}

				fun setItemClickListener(listener: (Track) -> Unit) {
						itemClickListener = listener
				}
				
				private inner class FileItemCallback: DiffUtil.ItemCallback<Track>() {
						/**
						 * Two tracks count as the same entry when their file path matches; their
						 * contents match when equals() holds.
						 */
						override fun areItemsTheSame(oldItem: Track, newItem: Track): Boolean {
								return oldItem.fileFullPath == newItem.fileFullPath
						}
						
						override fun areContentsTheSame(oldItem: Track, newItem: Track): Boolean {
								return oldItem == newItem
						}
				}
				
				inner class FileViewHolder(view: View): RecyclerView.ViewHolder(view) {
						private val dragImg: ImageView = view.findViewById(R.id.listitemlayout_type1_drag_img)
						private val titleTxt: TextView = view.findViewById(R.id.listitemlayout_type1_title_txt)
						private val subtitleTxt: TextView = view.findViewById(R.id.listitemlayout_type1_subtitle_txt)
						private val thumbImg: ImageView = view.findViewById(R.id.listitemlayout_type1_thumb_img)
						private val rightsideImg: ImageView = view.findViewById(R.id.listitemlayout_type1_rightside_img)
						
						fun bind(audioItem: Track, position: Int) {
								// The drag handle and the tag button are both hidden in edit mode.
								dragImg.visibility = if (isEditMode()) View.GONE else View.VISIBLE
								titleTxt.text = audioItem.toString()
								subtitleTxt.text = audioItem.artist
								
								rightsideImg.visibility = if (isEditMode()) View.GONE else View.VISIBLE
								
								// A favoriteTag of 1 to 4 picks a colored tag; any other value,
								// including 0, shows the white tag.
								val imageId = when (audioItem.favoriteTag.toInt()) {
										1 -> R.drawable.ic_list_tag_agedred_inside_48dp
										2 -> R.drawable.ic_list_tag_agedblue_inside_48dp
										3 -> R.drawable.ic_list_tag_agedgreen_inside_48dp
										4 -> R.drawable.ic_list_tag_agedorange_inside_48dp
										else -> R.drawable.ic_list_tag_white_48dp
								}
								rightsideImg.setImageResource(imageId)
								
								rightsideImg.setOnClickListener(FileMenuClickListener(audioItem, position))
								// Artwork is requested again on every bind, so a recycled view
								// gets the artwork of its new track.
								ImageLoader.loadSongArtworkForSize(
										3,
										audioItem, thumbImg, context
								)
						}
						
						override fun toString(): String {
								return super.toString() + " '" + titleTxt.text + "'"
						}
						
						/**
						 * audioItem and position are fixed at bind time; the rebinding in removal
						 * paths keeps position current.
						 */
						inner class FileMenuClickListener(val audioItem: Track, val position: Int): View.OnClickListener {
								override fun onClick(v: View) {
										logInfo(TAG,"item 사이드 메뉴 클릭")
										val popup = PopupMenu(requireActivity(), v)
										requireActivity().menuInflater.inflate(R.menu.menu_mylist_file, popup.menu)
										popup.setOnMenuItemClickListener(FileMenuItemListener(popup))
										popup.show()
								}
								
								/**
								 * The popup is kept so the colour-tag entries can read or reset
								 * its check marks.
								 */
								inner class FileMenuItemListener(val popup: PopupMenu): PopupMenu.OnMenuItemClickListener {
										override fun onMenuItemClick(menuItem: MenuItem): Boolean {
												when (menuItem.itemId) {
														R.id.del_menu_item -> {
																logInfo(TAG,"popup 메뉴 클릭 : del_menu_item")
																audioItem.isSelected = true // 삭제 대상으로 표시
																// removeFiles removes every row with isSelected set,
																// so rows already selected in edit mode are deleted
																// along with this one.
																removeFiles(items, filesRecyclerView.adapter as FileItemRecyclerViewAdapter)
														}
														
														R.id.share_menu_item -> {
																// The share request uses the track's full file path.
																shareFile(audioItem.fileFullPath, requireParentFragment().parentFragmentManager)
														}
														
														R.id.addto_mylist_menu_item -> {
																logInfo(TAG,"popop 메뉴 클릭 : app_share_menu_item")

																logInfo(TAG,"My 리스트 추가 > 현재 폴더리스트 화면 Open!")
																// Adding one track needs at least 1 coin; with 0
																// coins, the shortage dialog opens with
																// FileAddConfirmListener.
																if (CoinStore.instance.getCoins(requireContext()) < 1) {

																		DialogHelper.instance.showCoinShortageDialog(requireContext(), FileAddConfirmListener())

																} else {
																		val intent = Intent(requireContext(), MyDirListActivity::class.java)
																		val itemlist = ArrayList<Track>()
																		itemlist.add(audioItem)
																		// A one-element list is sent as the "new" extra, the
																		// same extra name as for a multi-track add.
																		intent.putParcelableArrayListExtra("new", itemlist)
																		coinResultLauncher.launch(intent)
																}

														}
														
														R.id.addto_colortag_menu_item -> {
																logInfo(TAG,"addto_colortag_menu_item")
																// Passes the popup so checkColorTagMenu can work on
																// the tag entries of this open menu.
																checkColorTagMenu(audioItem, popup)
														}
														
														// For each colour entry: the item is checked, its
														// number 1 to 4 is stored through addToFavorites,
														// and the row is rebound so the matching coloured
														// tag drawable is shown.
														R.id.colortag1_menu_item -> {
																logInfo(TAG,"colortag1_menu_item")
																menuItem.isChecked = true
																addToFavorites(audioItem, 1)
																notifyItemChanged(position)
														}

														R.id.colortag2_menu_item -> {
																logInfo(TAG,"colortag2_menu_item")
																menuItem.isChecked = true
																addToFavorites(audioItem, 2)
																notifyItemChanged(position)
														}

														R.id.colortag3_menu_item -> {
																logInfo(TAG,"colortag3_menu_item")
																menuItem.isChecked = true
																addToFavorites(audioItem, 3)
																notifyItemChanged(position)
														}
														
														R.id.colortag4_menu_item -> {
																logInfo(TAG,"colortag4_menu_item")
																menuItem.setChecked(true)
																addToFavorites(audioItem, 4)
																notifyItemChanged(position)
														}
														
														R.id.colortag_remove_menu_item -> {
																logInfo(TAG,"colortag_remove_menu_item")
																// The popup's tag checks are reset before the tag is
																// removed; the rebind then shows the white tag.
																resetTagPopup(audioItem, popup)
																removeFavoriteTag(audioItem)
																notifyItemChanged(position)
														}
														
														// Inserts the track right after the one now playing.
														// For example, with a queue of 5 and queueIndex 2 it
														// goes to index 3, and with queueIndex 4 it is
														// appended.
														R.id.addto_nextplay_menu_item -> {
																val parent = requireParentFragment().activity
																if (parent is MainActivity) {
																		if (parent.isAudioServiceEnabled()) {
																				// 현재 플레이리스트 가져 오기
																				var orgQueue = parent.getAudioService()?.queue?.toMutableList()
																				if (orgQueue != null && orgQueue.size > 0) {
																						// 현재 플레이어 실행 위치 가져 오기
																						val qidx =
																								parent.getAudioService()?.queueIndex

																						// 현재 플레이어 실행 위치 다음이 없으면 끝에 넣기
																						// 현재 플레이어 실행 위치 다음이 있으면 다음에 넣기
																						if (qidx!! < orgQueue.size - 1) {
																								// qidx + 1 is at most size - 1 here, so the insert
																								// always lands within the list.
																								orgQueue.add(qidx + 1, audioItem)
																						} else {
																								orgQueue.add(audioItem)
																						}

																						// The queue is emptied before it is refilled
																						// with the new copy.
																						parent.getAudioService()?.clearQueue()
																						parent.getAudioService()?.addToQueue(
																								orgQueue)
																						if (parent.getAudioService()?.isRandomMode ?: false) {
																								parent.getAudioService()?.isRandomMode =
																										true
																						}
																				} else {
																						// With no queue or an empty one, a toast is shown
																						// and the queue is not changed.
																						val toast =
																								Toast.makeText(
																										this@MylistFragment.requireActivity(),
																										"재생중인 플레이리스트가 없습니다.",
																										Toast.LENGTH_SHORT
																								)
																						toast.show()
																				}
																		} else {
																				// 비정상적인 실행 방식
																				// 아이템 클릭 > 시도 > 실패 > AudioService not enable
																				val toast = Toast.makeText(
																						this@MylistFragment.requireActivity(),
																						"사용중인 플레이어가 없습니다.",
																						Toast.LENGTH_SHORT
																				)
																				toast.show()
																		}
																} else {
																		// 비정상적인 실행 방식
																		// 아이템 클릭 > 시도 > 실패 > invalid activity
																		showToast(context,"잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT)
																}
														}
														
														// Appends the track to the end of the copied queue
														// and then rebuilds the service queue from that
														// copy.
														R.id.addto_lastplay_menu_item -> {
																val parent = requireParentFragment().activity
																if (parent is MainActivity) {
																		if (parent.isAudioServiceEnabled()) {
																				// 현재 플레이리스트 가져 오기
																				var orgQueue = parent.getAudioService()?.queue?.toMutableList()
																				// If the service has no queue, the copy is null and
																				// nothing is appended to it.
																				orgQueue?.add(audioItem)
																				
																				parent.getAudioService()?.clearQueue()
																				parent.getAudioService()?.addToQueue(
																						orgQueue)
																				if (parent.getAudioService()?.isRandomMode ?: false) {
																						parent.getAudioService()?.isRandomMode =
																								true
																				}
																		} else {
																				// 비정상적인 실행 방식
																				// 아이템 클릭 > 시도 > 실패 > AudioService not enable
																				val toast = Toast.makeText(
																						this@MylistFragment.requireActivity(),
																						"사용중인 플레이어가 없습니다.",
																						Toast.LENGTH_SHORT
																				)
																				toast.show()
																		}
																} else {
																		// 비정상적인 실행 방식
																		// 아이템 클릭 > 시도 > 실패 > invalid activity
																		showToast(requireActivity(),"잘못된 호출(Invalid Activity)", Toast.LENGTH_SHORT)
																}
														}
												}
												return false
										}
										
										/**
										 * Leads to StoreFragment on the positive button, just like
										 * the other shortage dialogs.
										 */
										inner class FileAddConfirmListener: DialogInterface.OnClickListener {
												override fun onClick(dialog: DialogInterface?, which: Int) {
														if (which == DialogInterface.BUTTON_POSITIVE) {
																// 상점으로 이동
												
																requireParentFragment().parentFragmentManager
																		.beginTransaction()
																		.replace(R.id.main_container, StoreFragment())
																		.commit()
														}
												}
										}
								}
						}
				}
		}
		
		/**
		 * Enables the delete and add buttons only while the selected count is above zero;
		 * deselecting the last row gives 0 and disables both.
		 */
		private class SelectionCountListener(private val adapter: FileItemRecyclerViewAdapter, private val fragment: MylistFragment): (Track) -> Unit {

				override fun invoke(item: Track) {
						logInfo("fileAdapter", "getSelectedItemCount > ${adapter.getSelectedCount()}")
						fragment.deleteButton.isEnabled = adapter.getSelectedCount() > 0
						fragment.addToMylistButton.isEnabled = adapter.getSelectedCount() > 0
				}
		}
		
		
		
}
