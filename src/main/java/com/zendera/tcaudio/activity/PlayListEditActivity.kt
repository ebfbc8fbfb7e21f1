/*
 * Shows the bound audio service's playback queue as an editable list where a row can be tapped to
 * play, deleted from a popup menu, or dragged to a new place. onCreate sets up the list and
 * swipe/drag helper, then starts and binds AudioService. Once the connection arrives,
 * refreshPlayList copies the service queue into mPlayList, which the adapter displays by
 * reference. Each delete or move edits the list locally, shifts the service's play index so the
 * current track keeps pointing at the same item, and then sends the whole list back through
 * updatePlayList. Until the service connects, mAudioService is null, so every service-dependent
 * action silently does nothing.
 */
package com.zendera.tcaudio.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.zendera.tcaudio.IAudioService
import com.zendera.tcaudio.R
import com.zendera.tcaudio.model.Track
import com.zendera.tcaudio.service.AudioService
import com.zendera.tcaudio.swipe.SwipeCallback
import com.zendera.tcaudio.swipe.SwipeListener
import com.zendera.tcaudio.swipe.SwipeRevealCallback
import com.zendera.tcaudio.util.ImageLoader
import com.zendera.tcaudio.util.Logger

class PlayListEditActivity : AppCompatActivity() {

    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected; callers reach
     * it only through safe calls, so nothing runs before binding.
     */
    var mAudioService: IAudioService? = null
    /**
     * First takes bindService's return value in onCreate, then follows the connection callbacks;
     * onDestroy unbinds only while it is true.
     */
    var serviceBound = false
    private var adView: AdView? = null

    val isReady: Boolean
        get() = serviceBound && mAudioService != null

    lateinit var mPlaysRecyclerView: RecyclerView
    /**
     * Stays 1 here, so onCreate picks a LinearLayoutManager; a value above 1 would switch to a
     * grid with that many columns.
     */
    private var spanCount = 1

    /**
     * Passed by reference as the adapter's items, so refreshPlayList's clear and addAll change
     * what the adapter shows.
     */
    private val mPlayList = mutableListOf<Track>()

    // Drag & Drop, Swipe Actions
    private val mTouchCallback = SwipeRevealCallback()
    /**
     * Drag and swipe handling only takes effect once attachToRecyclerView runs in onCreate.
     */
    private val mItemTouchHelper = ItemTouchHelper(mTouchCallback)

    /**
     * A single instance is shared by every row view.
     */
    var dragTouchListener: View.OnTouchListener = DragTouchListener()

    /**
     * Only tints the touched row and logs; it plays no part in the actual reordering.
     */
    private class DragTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event != null) {
                val x = event.x
                val y = event.y

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Logger.logInfo(TAG, "ACTION_DOWN")
                        v?.setBackgroundColor(Color.parseColor("#90CAF9"))
                    }
                    MotionEvent.ACTION_MOVE -> {
                        Logger.logInfo(TAG, "ACTION_MOVE: X->$x")
                        Logger.logInfo(TAG, "ACTION_MOVE: Y->$y")
                    }
                    MotionEvent.ACTION_UP -> {
                        Logger.logInfo(TAG, "ACTION_UP")
                        v?.setBackgroundColor(Color.parseColor("#00EF9A9A"))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        Logger.logInfo(TAG, "ACTION_CANCEL")
                        // On cancel, a selected view gets a third color and any other view gets
                        // the release color.
                        if (v != null && v.isSelected) {
                            Logger.logInfo(TAG, "ACTION_isSelected")
                            v.setBackgroundColor(Color.parseColor("#00FF00"))
                        } else {
                            Logger.logInfo(TAG, "ACTION_isNotSelected")
                            v?.setBackgroundColor(Color.parseColor("#00EF9A9A"))
                        }
                    }
                    else -> {
                        Logger.logInfo(TAG, "ACTION_ELSE")
                    }
                }
            }

            // Returning false leaves the event unconsumed, so the row's click listener and the
            // ItemTouchHelper still receive the gesture.
            return false
        }
    }

    /**
     * Declared inner so it can reach the activity's service proxy, mPlaysRecyclerView, removeItems
     * and dragTouchListener.
     */
    inner class PlayItemRecyclerViewAdapter(
        val items: MutableList<Track>
    ) :
        RecyclerView.Adapter<PlayItemRecyclerViewAdapter.PlayItemViewHolder>() {

        private val callback = PlayItemCallback()
        private val differ = AsyncListDiffer(this, callback)

        private var onItemClickListener: ((Track) -> Unit)? = null

        private inner class PlayItemCallback : DiffUtil.ItemCallback<Track>() {
            /**
             * Both checks use Track equality, so an item counts as unchanged only when it is equal
             * to its old value.
             */
            override fun areItemsTheSame(oldItem: Track, newItem: Track): Boolean = oldItem == newItem

            override fun areContentsTheSame(oldItem: Track, newItem: Track): Boolean = oldItem == newItem
        }

        inner class PlayItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            private val dragImg: ImageView = itemView.findViewById(R.id.listitemlayout_type1_drag_img)
            private val titleTxt: TextView = itemView.findViewById(R.id.listitemlayout_type1_title_txt)
            private val subTitleTxt: TextView = itemView.findViewById(R.id.listitemlayout_type1_subtitle_txt)
            private val thumbImg: ImageView = itemView.findViewById(R.id.listitemlayout_type1_thumb_img)
            private val righSideImage: ImageView = itemView.findViewById(R.id.listitemlayout_type1_rightside_img)

            fun bind(audioItem: Track) {
                dragImg.visibility = View.VISIBLE
                titleTxt.text = audioItem.toString()
                subTitleTxt.text = audioItem.artist
                righSideImage.visibility = View.VISIBLE
                righSideImage.setImageResource(R.drawable.ic_list_tag_white_48dp)

                /* item의 right side 이미지 클릭 리스너 등록 */
                righSideImage.setOnClickListener {
                    Logger.logInfo(TAG, "item 사이드 메뉴 클릭")
                    PopupMenu(this@PlayListEditActivity, it).apply {
                        this@PlayListEditActivity.menuInflater.inflate(R.menu.menu_playlist_item, menu)
                        setOnMenuItemClickListener {
                            when (it.itemId) {
                                R.id.del_menu_item -> {
                                    Logger.logInfo(TAG, "popup 메뉴 클릭 : del_menu_item")
                                    // item 삭제
                                    if (items.size > 1) {
                                        // Deleting works by flagging the track and letting
                                        // removeItems scan for flagged items; the size check means
                                        // the last remaining track can't be deleted.
                                        audioItem.isSelected = true
                                        removeItems(items, mPlaysRecyclerView.adapter as PlayItemRecyclerViewAdapter)
                                    }
                                }
                            }
                            // Reports the menu click to PopupMenu as not handled.
                            return@setOnMenuItemClickListener false
                        }
                        show()
                    }
                }
                ImageLoader.loadSongArtworkForSize(3, audioItem, thumbImg, this@PlayListEditActivity)
            }

            override fun toString(): String {
                return super.toString() + " '" + titleTxt.text + "'"
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PlayItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitemlayout_type1, parent, false)
            return PlayItemViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: PlayItemViewHolder,
            position: Int
        ) {
            // The position is captured at bind time and reused by the click handler below, so it
            // is only current until the row is rebound.
            val item = items[position]
            holder.bind(item)

            // 아이템 drag용 touch listener 등록
            holder.itemView.setOnTouchListener(dragTouchListener)

            /** item 클릭 리스너 등록 */
            holder.itemView.setOnClickListener {
                Logger.logInfo(TAG, "item 클릭 > $position")
                // A false result, or null when no service is bound, falls through to the
                // can't-play toast.
                if (mAudioService?.prepareTrack(position) == true) {
                    Logger.logInfo(TAG, "mAudioService.play() call")
                    mAudioService?.play()
                } else {
                    Toast.makeText(applicationContext, getString(R.string.cant_play_alert), Toast.LENGTH_LONG).show()
                }

                // Sent whether or not playback started.
                sendBroadcast(
                    Intent()
                        .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed")
                )

                onItemClickListener?.let { click ->
                    click(item)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * Walks an indexed copy of the list so removing from the live list does not disturb the
     * iteration. Example: with queueIndex 3, deleting index 1 removes it and moves the play index
     * to 2, so the same track stays current; deleting index 5 leaves the play index alone. A
     * flagged item at the playing index is unflagged, a toast is shown, and the method returns.
     */
    fun removeItems(itemList: MutableList<Track>, playlistAdapter: PlayItemRecyclerViewAdapter) {
        for ((i, item) in itemList.toMutableList().withIndex()) {
            if (item.isSelected) {
                Logger.logInfo(TAG, "삭제 할 item(selected): ${item.fileName}")

                // Without a bound service the loop stops and nothing is removed.
                val audioService = mAudioService ?: break
                val currentPlayingPosition = audioService.queueIndex
                if (i == currentPlayingPosition) {
                    item.isSelected = false
                    Toast.makeText(this@PlayListEditActivity, "현재 재생중인 콘텐츠 입니다.", Toast.LENGTH_SHORT).show()
                    return
                }

                playlistAdapter.items.removeAt(i)
                playlistAdapter.notifyItemRemoved(i)
                // Rebinding the rows from i onward refreshes the positions their click handlers
                // captured.
                playlistAdapter.notifyItemRangeChanged(i, playlistAdapter.items.size)

                if (i < currentPlayingPosition) {
                    mAudioService?.setPlayIndex(currentPlayingPosition - 1)
                }

                // The service receives the full list after each removal, not only once at the end.
                updatePlayList(playlistAdapter.items)
            }
        }
    }

    /**
     * The list is cleared before the null check, so a null queue leaves the screen empty rather
     * than stale.
     */
    fun refreshPlayList() {
        if (isReady) {

            // mPlayList 현재 뮤직 리스트
            val mediaItems = mAudioService?.queue?.toList()
            mPlayList.clear()

            mediaItems?.let { mediaItems ->
                mPlayList.addAll(mediaItems)
                // The whole list is replaced, so the entire adapter is invalidated instead of
                // individual rows.
                mPlaysRecyclerView.adapter?.notifyDataSetChanged()
            }
        } else {
            Toast.makeText(this, "사용중인 플레이어가 없습니다.", Toast.LENGTH_SHORT).show()
        }
    }

    fun updatePlayList(changedList: List<Track>) {
        // Every queue change empties the service's queue before the new list is handed to it.
        mAudioService?.clearQueue()
        mAudioService?.addToQueue(changedList)
        // When random mode is on after the queue is rebuilt, true is assigned to it again so the
        // service gets the setting with the new queue.
        if (mAudioService?.isRandomMode == true) {
            mAudioService?.apply {
                isRandomMode = true
            }
        }
    }

    /**
     * Handed to the swipe callback in onCreate; the right-button click is deliberately a no-op.
     */
    class PlayListEditListener : SwipeListener() {
        override fun onRightButtonClick(index: Int) {
            // No action for the right button
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Logger.logInfo(TAG, "onServiceConnected() with ${className.shortClassName}")
            mAudioService = IAudioService.Stub.asInterface(service)
            serviceBound = true
            // The refresh comes after the proxy and flag are set, because refreshPlayList checks
            // isReady.
            refreshPlayList()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            Logger.logInfo(TAG, "onServiceDisconnected() with ${className.shortClassName}")
            mAudioService = null
            // The displayed list is not cleared, so it keeps its last contents while disconnected.
            serviceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_list_edit)
        setSupportActionBar(findViewById(R.id.toolbar_play_list_edit))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adView = findViewById(R.id.player_editor_ad_view)
        adView?.let {
            val adRequest = AdRequest.Builder()
                .build()
            it.loadAd(adRequest)
        }

        // set up a recycler view
        val view = findViewById<View>(R.id.play_list_edit_recyclerview)

        // The layout must supply a RecyclerView here, because mPlaysRecyclerView is lateinit and
        // is read unconditionally below.
        if (view is RecyclerView) {
            view.run {
                layoutManager = if (spanCount <= 1) {
                    LinearLayoutManager(context)
                } else {
                    GridLayoutManager(context, spanCount)
                }
                adapter = PlayItemRecyclerViewAdapter(
                    mPlayList
                )
            }
            mPlaysRecyclerView = view
        }

        // Swipe Drag&Drop listener
        mTouchCallback.apply {
            listener = object : SwipeCallback.OnItemMovedListener {
                // Keeps the service pointing at the same playing track after a move. With current
                // index 2, moving 0 to 4 shifts it to 1, moving 5 to 1 shifts it to 3, and moving
                // the current item 2 to 6 sets it to 6. Moves that don't cross the current index
                // leave it unchanged.
                override fun onItemMoved(fromPosition: Int, toPosition: Int, movedList: List<Track>) {
                    Logger.logInfo(TAG, "from Position : $fromPosition, to Position : $toPosition")
                    Logger.logInfo(TAG, "movedList: $movedList")

                    mAudioService?.let { mAudioService ->
                        mAudioService.queueIndex.let { currentPlayPosition ->
                            when {
                                fromPosition == currentPlayPosition -> {
                                    mAudioService.setPlayIndex(toPosition)
                                }
                                fromPosition < currentPlayPosition && toPosition >= currentPlayPosition -> {
                                    mAudioService.setPlayIndex(currentPlayPosition - 1)
                                }
                                fromPosition > currentPlayPosition && toPosition <= currentPlayPosition -> {
                                    mAudioService.setPlayIndex(currentPlayPosition + 1)
                                }
                            }
                        }
                        // The moved list reaches the service only when it is bound.
                        updatePlayList(movedList)
                    }
                }
            }
            setCallback(PlayListEditListener())
        }
        mItemTouchHelper.attachToRecyclerView(mPlaysRecyclerView)

        mPlaysRecyclerView.addItemDecoration(
            // Draw the "hidden" background, provided by the items SwipeCallback
            object : RecyclerView.ItemDecoration() {
                override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    // Draws the callback's revealed background under the rows on every frame.
                    mTouchCallback.drawOverlay(c)
                }
            }
        )

        val i = Intent(applicationContext, AudioService::class.java)
        i.action = "com.zendera.tcaudio.service.action.audioservice"

        // From Android 8.0 the service is started as a foreground service; older versions use
        // startService.
        val result = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> startForegroundService(i)
            else -> startService(i)
        }

        // Binds only when starting returned a component name, i.e. the service was found.
        result?.let {
            Logger.logInfo(TAG, "bindService()");
            serviceBound = bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onDestroy() {
        adView?.destroy()
        // Unbinding a connection that was never bound throws, hence the flag check.
        if (serviceBound) unbindService(serviceConnection)
        super.onDestroy()
    }

    override fun onPause() {
        // The ad view is paused and resumed along with the activity.
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    companion object {
        /**
         * Also reachable from the nested DragTouchListener, which has no activity reference.
         */
        private val TAG = PlayListEditActivity::class.java.simpleName
    }
}
