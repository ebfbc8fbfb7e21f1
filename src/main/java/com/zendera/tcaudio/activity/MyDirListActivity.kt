/*
 * Shows the user's playlists, the directory rows of PlaylistDatabase, in a RecyclerView and adds
 * the tracks passed in the "new" intent extra to the playlist the user taps or names. onCreate
 * first builds dirItemMap for the per-playlist track counts, then fills dirList sorted by
 * playOrder, and finally reads newItems from the intent. Tapping a row, or confirming a new name
 * in the dialog, calls insertItems and then finishes the activity. When the coin balance is too
 * low, the activity instead finishes with RESULT_OK and the isNeededCoin extra, and adds nothing.
 */
package com.zendera.tcaudio.activity

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.zendera.tcaudio.R
import com.zendera.tcaudio.TcAudioApplication
import com.zendera.tcaudio.database.PlaylistDatabase
import com.zendera.tcaudio.model.Track
import com.zendera.tcaudio.swipe.CoinStore
import com.zendera.tcaudio.swipe.DialogHelper
import com.zendera.tcaudio.util.ImageLoader
import com.zendera.tcaudio.util.Logger

class MyDirListActivity : AppCompatActivity() {
    private var adView: AdView? = null
    /**
     * With 1 or less, onCreate uses a LinearLayoutManager; above 1, a grid with this many columns.
     */
    private var spanCount = 1
    lateinit var dirsRecyclerView : RecyclerView
    val rootDir = "/"
    /**
     * Maps a playlist name to its tracks. It is filled once in onCreate and read when rows bind,
     * to show each row's count.
     */
    var dirItemMap : Map<String, List<Track>> = HashMap<String, List<Track>>()
    /**
     * FolderAdapter keeps this same list as its items, so adding rows here and calling
     * notifyDataSetChanged is how rows appear.
     */
    private val dirList = mutableListOf<Track>()
    /**
     * Tracks to add, taken from the "new" intent extra at the end of onCreate; they are read only
     * from click handlers.
     */
    var newItems : List<Track> = ArrayList()

    /**
     * Each item is counted against a fresh load, so inserting 2 tracks into a dir holding 3 gives
     * playOrder 3, then 4. If an insert fails, the count stays put and the next item gets the same
     * number. The method returns true whatever the insert results were.
     */
    fun insertItems(items:List<Track>, dir: String):Boolean{
        for(item in items){
            Logger.logInfo(logTag, "INSERT audioItem : $dir")
            item.dirName = dir
            // The dir's items are reloaded inside the loop, and their count becomes the new item's
            // playOrder, which sets its place in the dir. An empty dir gives 0 to its first item.
            var curItemList = PlaylistDatabase.getInstance(applicationContext).loadItemsByParentDir(dir)
            Logger.logInfo(logTag, ">>>>>>>> curItemList.size > ${curItemList.size}" )
            item.playOrder = curItemList.size.toLong()
            // A negative insertItem result means failure; only a success spends a coin, so one
            // coin leaves per stored track.
            if(PlaylistDatabase.getInstance(applicationContext).insertItem(item)<0){
                Logger.logDebug(DialogHelper.instance.tag, "DB Insert Failed.")
            } else {
                Logger.logInfo(DialogHelper.instance.tag, "DB Insert Success.")
                // 코인 회수처리
                CoinStore.instance.spendCoins(1, applicationContext)
            }
        }
        // 신규등록된 동적플레이목록을 선택상태로 유지처리...
        TcAudioApplication.getInstance().selectedKey = dir
        return true
    }

    /**
     * Returns the directory rows in the order the database gives; onCreate sorts them by
     * playOrder.
     */
    fun loadMyDirs():MutableList<Track>{
        //load mylistDirs from DB
        var myDirs : List<Track>
        myDirs = PlaylistDatabase.getInstance(this).loadDirectoryList()
        Logger.logInfo(logTag, "myDirs.size() : ${myDirs.size}")
        return myDirs
    }

    /**
     * A row with isDir 1 whose fileName is not yet a key registers a playlist under its fileName,
     * possibly with no tracks. Any other row, including a second isDir row with the same fileName,
     * is a track grouped under its dirName. The LinkedHashMap keeps the database order.
     */
    fun buildDirMap() : Map<String, List<Track>> {
        // DIR SET
        var allList = listOf<Track>()
        var mylistMap : MutableMap<String, MutableList<Track>> = LinkedHashMap()
        allList = PlaylistDatabase.getInstance(this).loadPlaylist()
        Logger.logInfo(logTag, "allList.size() : ${allList.size}")
        for(i in allList.indices){
            Logger.logInfo(logTag, "allList[i].isDir.toInt() : ${allList[i].isDir.toInt()}")
            // A dir row must carry a fileName: the non-null assertion below throws on a null one.
            if(allList[i].isDir.toInt()==1 && !mylistMap.containsKey(allList[i].fileName)){
                mylistMap.put(allList[i].fileName!!, mutableListOf())
                Logger.logInfo(logTag, "mylistMap.put : ${allList[i].fileName}")
            } else {
                var isValid = allList[i].fileFullPath?.let { it1 -> ImageLoader.fileExists(it1) }
                // A track row must carry a dirName, or this throws.
                var dirName = allList[i].dirName!!
                Logger.logInfo(logTag, "allList[i].dirName : $dirName")
                if(!mylistMap.containsKey(dirName)){
                    mylistMap.put(dirName, mutableListOf())
                }
                mylistMap.get(dirName)!!.add(allList[i])
                Logger.logInfo(logTag, "${allList[i].fileName} >>> add to my >>> ${dirName}")
            }
        }
        return mylistMap
    }

    /**
     * Binds the playlist rows; items is the list passed in, here dirList itself.
     */
    inner class FolderAdapter(values:List<Track>) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>(){

        private val items = values

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_folder_list_item, parent, false)
            return FolderViewHolder(view)
        }

        inner class FolderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val titleText : TextView = view.findViewById(R.id.folder_title_txt)
            private val subtitleText : TextView = view.findViewById(R.id.folder_subtitle_txt)
            fun bind(audioItem : Track, count : Int){
                // A dir stored with an empty fileName is shown as rootDir.
                titleText.text = if (audioItem.fileName == "") rootDir else audioItem.fileName
                subtitleText.text = "${count.toString()} ${getString(R.string.item)}"
            }

            init {
                // This listener does nothing. onBindViewHolder replaces it on every bind, so a tap
                // always acts on the row's current item.
                view.setOnClickListener(NoOpClickListener)
            }

            override fun toString(): String {
                return super.toString() + " '" + titleText.text + "'"
            }
        }

        /**
         * Each bind sets fresh touch and click listeners. The click handler captures this bind's
         * item and position.
         */
        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            val item = items[position]
            Logger.logInfo(logTag, "dir 아이템 : ${item}")
            var itemCount = 0
            // Counts come from the map built by buildDirMap, keyed by fileName. A dir with no tracks
            // shows 0.
            dirItemMap.get(item.fileName)?.let { itemCount = it.size }
            holder.bind(item, itemCount)
            holder.itemView.setOnTouchListener(touchListener)
            holder.itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    Logger.logInfo(logTag, "dir 선택 : ${position} - ${item.fileName}")
                    // A null fileName becomes the text "null" through toString, and the tracks go
                    // into a playlist of that name.
                    insertItems(newItems, item.fileName.toString())
                    this@MyDirListActivity.finish()
                }
            })
        }
    }

    val touchListener: View.OnTouchListener = HighlightTouchListener()
    /**
     * Colours a row while a finger is down and restores it on ACTION_UP or any other action except
     * ACTION_MOVE, which only logs.
     */
    internal class HighlightTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (event != null) {
                val x = event.x
                val y = event.y

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Logger.logInfo(logTag, "ACTION_DOWN")
                        view?.setBackgroundColor(Color.parseColor("#90CAF9"))
                    }
                    MotionEvent.ACTION_MOVE -> {
                        Logger.logInfo(logTag, "ACTION_MOVE: X->$x")
                        Logger.logInfo(logTag, "ACTION_MOVE: Y->$y")
                    }
                    MotionEvent.ACTION_UP -> {
                        Logger.logInfo(logTag, "ACTION_UP")
                        view?.setBackgroundColor(Color.parseColor("#00ff00ff"))
                    }
                    else -> view?.setBackgroundColor(Color.parseColor("#00ff00ff"))
                }
            }
            // Returning false leaves the event unconsumed, so the row's click listener still
            // receives the tap.
            return false
        }
    }

    /**
     * Stateless placeholder shared by every view holder.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) = Unit
    }

    /**
     * Orders by playOrder, ascending.
     */
    class PlayOrderComparator : Comparator<Track> {
        /**
         * For example, playlists with playOrder 2, 0 and 1 are listed as 0, 1, 2.
         */
        override fun compare(a: Track, b: Track): Int {
            return compareValues(a.playOrder, b.playOrder)
        }
    }

    companion object {
        /**
         * Kept in the companion so the nested HighlightTouchListener, which has no outer instance,
         * can log with it.
         */
        val logTag: String = MyDirListActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_dir_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_mydirs))
        supportActionBar?.title = "My Playlist"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The ad view may be absent from the layout; the lifecycle methods below check for null
        // before using it.
        adView = findViewById(R.id.mydirs_ad_view)
        if (adView != null) {
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
        }

        // Set the adapter
        val dirlist_view = findViewById<View>(R.id.mydirs_recyclerview)
        // dirsRecyclerView is set only in this branch. The notifyDataSetChanged call later in
        // onCreate reads it, so the layout must supply a RecyclerView here.
        if(dirlist_view is RecyclerView){
            with(dirlist_view){
                layoutManager = when{
                    spanCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, spanCount)
                }
                adapter = FolderAdapter(dirList)
            }
            dirsRecyclerView = dirlist_view
        }

        var newDirButton =  findViewById<Button>(R.id.newdir)
        //클릭리스너 등록
        newDirButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {

                // Coin 변수확인
                val coinWallet = CoinStore.instance

                val coinFee = 1

                // 잔액부족
                val totalCoin = newItems.size * coinFee + 5
                if (coinWallet.getCoins(this@MyDirListActivity) < totalCoin) {

                    DialogHelper.instance.showCoinShortageDialog(
                        this@MyDirListActivity,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                when (which) {
                                    // Sends the launching intent back with isNeededCoin set to
                                    // true, so the caller can act on the shortage; no tracks are
                                    // added.
                                    DialogInterface.BUTTON_POSITIVE -> {
                                        this@MyDirListActivity.intent.putExtra("isNeededCoin", true)
                                        this@MyDirListActivity.setResult(
                                            Activity.RESULT_OK,
                                            this@MyDirListActivity.intent
                                        )
                                        this@MyDirListActivity.finish()
                                    }
                                }
                            }
                        })
                } else {
                    // 잔액충분
                    DialogHelper.instance.showNewPlaylistDialogWithCallback(
                        this@MyDirListActivity,
                        this@MyDirListActivity.layoutInflater,
                        null,
                        object : DialogHelper.NameCallback {
                            override fun onNameSelected(which: Int, text: String?) {
                                when (which) {
                                    // Only the neutral button adds the tracks; a null name becomes
                                    // the text "null" through toString.
                                    DialogInterface.BUTTON_NEUTRAL -> {
                                        Logger.logInfo(logTag, "새 재생목록 생성하고 ITEM 추가")
                                        insertItems(newItems, text.toString())
                                        this@MyDirListActivity.finish()
                                    }
                                }
                            }
                        })
                }
            }
        })

        // The map is built before rows are added and bound, so every row's count is ready at its
        // first bind.
        dirItemMap = buildDirMap()
        dirList.addAll(loadMyDirs().sortedWith(PlayOrderComparator()))
        dirsRecyclerView.adapter?.notifyDataSetChanged()

        // activity 시작할때 인텐트로 넘어온 데이터를 받기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            newItems = intent.getParcelableArrayListExtra("new", Track::class.java) as ArrayList<Track>
        } else {
            newItems = intent.getParcelableArrayListExtra<Track>("new") as ArrayList<Track>
        }
    }

    /**
     * Destroys the ad view before the activity itself is torn down.
     */
    override fun onDestroy() {
        if (adView != null) 
            adView!!.destroy()
        super.onDestroy()
    }

    /**
     * Pauses the ad before calling super.onPause.
     */
    override fun onPause() {
        if (adView != null) 
            adView!!.pause()
        super.onPause()
    }

    /**
     * Resumes the ad only after super.onResume has run.
     */
    override fun onResume() {
        super.onResume()
        if (adView != null) 
            adView!!.resume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                Logger.logInfo(logTag, "onOptionsItemSelected : ${item.itemId}" )
                // Returning false leaves the Home button unhandled here, so the framework's
                // default handling applies.
                return false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
