/*
 * Base fragment for audio list screens. It reads the device's audio rows from MediaStore, turns
 * each row into a Track, and groups the tracks by folder, album, artist, favourite colour tag or
 * saved playlist. Every MediaStore scan first calls bindColumnIndices, which stores column
 * positions in fields that cursorToItem reads, so binding must come before conversion on the same
 * cursor. Favourite tags are stored in FavoriteDatabase, keyed by file path, and are copied into
 * each Track's favoriteTag, which the popup helpers check and uncheck. On Android Q and later,
 * deleting selected tracks through MediaStore may stop to ask the user for consent through
 * deleteLauncher.
 */
package com.zendera.tcaudio.activity

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.Intent
import android.content.IntentSender
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zendera.tcaudio.R
import com.zendera.tcaudio.TcAudioApplication
import com.zendera.tcaudio.database.FavoriteDatabase
import com.zendera.tcaudio.database.PlaylistDatabase
import com.zendera.tcaudio.model.Track
import com.zendera.tcaudio.swipe.CoinStore
import com.zendera.tcaudio.swipe.DialogHelper
import com.zendera.tcaudio.util.AlbumArtUtil
import com.zendera.tcaudio.util.ImageLoader
import com.zendera.tcaudio.util.Logger
import com.zendera.tcaudio.util.TimeFormatter
import java.io.File

open class MediaBaseFragment : Fragment() {

    /**
     * Column positions stay 0 until bindColumnIndices runs. After binding they are -1 for any
     * column the cursor lacks.
     */
    private var displayNameColumn: Int = 0
    private var albumColumn: Int = 0

    private var artistColumn: Int = 0

    private var pathColumn: Int = 0

    private var durationColumn: Int = 0

    /**
     * Subclasses must assign these lateinit views before calling setEditMode, updateButtons or
     * updateNoDataVisibility. Otherwise access throws UninitializedPropertyAccessException.
     */
    lateinit var prevListButton: Button

    lateinit var editView: RelativeLayout
    lateinit var editDoneButton: Button
    lateinit var deleteButton: Button
    lateinit var addToMylistButton: Button
    lateinit var noDataText: TextView
    /**
     * Set only through setEditMode and read through isEditMode.
     */
    private var editMode = false

    // 파일 삭제 요청 ActivityResultLauncher
    private val deleteLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Once the user grants consent, this runs the deletion again over the items field,
                // not over the list that first raised the exception. Rows already removed are
                // gone, and rows that are still selected are retried.
                deleteFiles(items)
                updateButtons()
            }
        }

    // StartActivityForResult
    open val coinResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A missing extra reads as false. A null data intent gives null. Only an explicit
                // true opens the store.
                val value = result.data?.getBooleanExtra("isNeededCoin", false)
                if (value == true) {
                    // requireParentFragment throws if this fragment is not nested inside another
                    // fragment. The transaction goes to the parent's own manager, so the
                    // replacement happens one level up.
                    val trans: FragmentTransaction = requireParentFragment().parentFragmentManager.beginTransaction()
                    trans.replace(R.id.main_container, StoreFragment())
                    trans.commit()
                }
            }
        }

    lateinit var filesRecyclerView: RecyclerView

    private var isMusicColumn: Int = 0

    private var idColumn = 0

    private var dataColumn: Int = 0

    private var titleColumn: Int = 0

    /**
     * Adapters that implement this let updateButtons enable or disable the delete and add-to-list
     * buttons from their selection count.
     */
    interface EditableAdapter {
        fun getSelectedCount(): Int
    }

    /**
     * Subclasses can read and modify the contents but cannot replace the list. deleteLauncher
     * reruns deletion on this same instance.
     */
    var items: MutableList<Track> = ArrayList()
        private set

    /**
     * Clears the in-memory selection flag only. Views are not redrawn until the adapter is
     * notified.
     */
    fun unselectAll(items: List<Track>) {
        for (track in items) {
            track.isSelected = false
        }
    }

    /**
     * Column indices must have been bound to this same cursor by bindColumnIndices. The file's
     * display name, not TITLE, becomes the track's fileName.
     */
    private fun cursorToItem(cursor: Cursor): Track {
        // Any column that bindColumnIndices could not find has index -1, and reading it throws.
        // The scanning loops catch this per row and skip the row.
        val id = cursor.getLong(idColumn)
        val artist = cursor.getString(artistColumn)
        val album = cursor.getString(albumColumn)
        val thisData = cursor.getString(dataColumn)
        val title = cursor.getString(displayNameColumn)
        // For example, "/storage/emulated/0/Music/a.mp3" gives "/storage/emulated/0/Music". A path
        // without a slash makes substring(0, -1) throw.
        val dir = thisData.substring(0, thisData.lastIndexOf("/"))

        cursor.getString(titleColumn)
        var duration = ""
        try {
            // If the duration cannot be read or formatted, the track keeps an empty duration
            // string instead of failing.
            duration = TimeFormatter.formatDuration(cursor.getLong(durationColumn), true)
        } catch (e: Exception) {
        }

        // The id is passed twice, both as the first and as the last argument. favoriteTag starts
        // at 0 here, and attachTags can fill it in later.
        return Track(
            id,
            title,
            thisData,
            dir,
            0,
            "",
            "",
            null,
            0,
            duration,
            artist,
            album,
            "",
            id
        )
    }

    /**
     * Must run on each new cursor before cursorToItem or any field-based column read. Every scan
     * in this class opens its own cursor and binds it again.
     */
    fun bindColumnIndices(cursor: Cursor) {
        idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
        dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
        titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
        displayNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
        cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
        cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
        cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)
        cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
        albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
        artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
        durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
        isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)
    }

    /**
     * Each fragment instance gets its own listener objects, which can be shared across all of its
     * rows.
     */
    val touchListener: View.OnTouchListener = TouchHighlightListener()

    val selectionTouchListener: View.OnTouchListener = SelectionTouchListener()

    /**
     * These two colours must match the ones SelectionTouchListener restores on ACTION_CANCEL.
     * Otherwise a cancelled touch leaves a row in the wrong colour.
     */
    fun setItemSelected(isSelected: Boolean, view: View) {
        val color = if (isSelected) "#00FF00" else "#00EF9A9A"
        view.setBackgroundColor(Color.parseColor(color))
        view.isSelected = isSelected
    }

    /**
     * Reads the tag from the database rather than from targetItem.favoriteTag. A tag of 0, or any
     * value outside 1–4, leaves every menu item unchanged.
     */
    open fun checkColorTagMenu(targetItem: Track, popup: PopupMenu) {
        val tagNo = getTagNumber(targetItem).toInt()
        if (tagNo == 1) {
            Logger.logInfo(TAG, "tagNo 1 > ")
            val tag = popup.menu.findItem(R.id.colortag1_menu_item)
            tag.setChecked(true)
        } else if (tagNo == 2) {
            Logger.logInfo(TAG, "tagNo 2 > ")
            val tag = popup.menu.findItem(R.id.colortag2_menu_item)
            tag.setChecked(true)
        } else if (tagNo == 3) {
            Logger.logInfo(TAG, "tagNo 3 > ")
            val tag = popup.menu.findItem(R.id.colortag3_menu_item)
            tag.setChecked(true)
        } else if (tagNo == 4) {
            Logger.logInfo(TAG, "tagNo 4 > ")
            val tag = popup.menu.findItem(R.id.colortag4_menu_item)
            tag.setChecked(true)
        }
    }

    /**
     * Requires at least one coin. With none, it shows the shortage dialog, whose positive button
     * opens the store, and nothing is shared.
     */
    fun shareFile(fileFullPath: String, fragmentManager: FragmentManager) {
        val rewardCoin = CoinStore.instance.getCoins(requireContext())
        Logger.logInfo(TAG, "rewardCoin remain: $rewardCoin")
        if (rewardCoin < 1) {
            val listener = FragmentReplaceClickListener(fragmentManager)
            DialogHelper.instance.showCoinShortageDialog(requireContext(), listener)
            return
        }
        val shareFile = File(fileFullPath)
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "audio/*"
        // If the file is missing, the chooser still opens with an intent that carries no stream.
        if (shareFile.exists()) {
            val fileUri: Uri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                FileProvider.getUriForFile(
                    requireContext(),
                    "com.zendera.tcaudio.fileprovider", shareFile
                )
            } else {
                Uri.fromFile(shareFile)
            }
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        }
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_txt_name)))
    }

    open fun addToFavorites(targetItem: Track, tagNo: Long): Int {
        // tagNo is stored in favoriteTag. Throughout this class, favoriteTag
        // holds the colour tag number 1–4 of a favourite, not a play count.
        try {
            // This is set before any database work, so the in-memory tag keeps the new value even
            // when the method returns -1.
            targetItem.favoriteTag = tagNo
            val savedItem =
                FavoriteDatabase(context).selectByColumn("path", targetItem.fileFullPath)
            // Favourites are keyed by path: an existing row has its tag updated, otherwise a new
            // row is inserted. Returns -1 when the update touches no row or the insert returns a
            // negative id, and when the database throws.
            if (savedItem != null && savedItem.size > 0) {
                val result = FavoriteDatabase(context).updateTagNo(targetItem)
                if (result < 1) {
                    Logger.logDebug(TAG, "DB Update Failed.")
                    return -1
                }
            } else {
                val result = FavoriteDatabase(context).insert(targetItem)
                if (result < 0) {
                    Logger.logDebug(TAG, "DB Insert Failed.")
                    return -1
                }
            }
            Logger.logInfo(TAG, "add tag tried : ${getString(R.string.success_to_add_favor_list)}")
        } catch (ex: Exception) {
            Logger.logDebug(TAG, "add tag Exception : $ex")
            Toast.makeText(context, getString(R.string.fail_to_add_favor_list), Toast.LENGTH_SHORT)
                .show()
            return -1
        }
        return 0
    }

    /**
     * getTagNumber catches its own failures and returns 0, so a database error clears an item's
     * tag rather than skipping it.
     */
    open fun attachTags(fileList: MutableList<Track>) {
        for (item in fileList) {
            try {
                item.favoriteTag = getTagNumber(item)
            } catch (ex: Exception) {
                Logger.logDebug(TAG, "Attach Tag Exception : $ex")
            }
        }
    }

    /**
     * The empty text appears only when the list view itself is visible and holds no items. In
     * every other case it is hidden.
     */
    fun updateNoDataVisibility() {
        if (filesRecyclerView.visibility == View.VISIBLE && (items == null || items.size <= 0)) {
            noDataText.visibility = View.VISIBLE
        } else {
            noDataText.visibility = View.GONE
        }
    }

    /**
     * Matches the exact DATA path and uses the first matching row only. Returns false when no
     * MediaStore row has that path or the delete removes none.
     */
    fun deleteFromMediaStore(fileFullPath: String): Boolean {
        Logger.logDebug(TAG, "삭제 시도 fileFullPath == $fileFullPath")
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE
        )
        // This is an exact string match on the file path, so a path that differs in case or in
        // separators finds no row.
        val selection = MediaStore.MediaColumns.DATA + " == ?"
        val selectionArgs = arrayOf(fileFullPath)

        var uriToDel: Uri? = null
        requireContext().contentResolver.query(
            AlbumArtUtil.getAudioContentUri(), projection, selection, selectionArgs, null
        )?.use { c ->
            val idColumn = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val dataColumn = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            val displayNameColumn =
                c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val sizeColumn = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val mimeTypeColumn =
                c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            while (c.moveToNext()) {
                val id = c.getLong(idColumn)
                val data: String = c.getString(dataColumn)
                val displayName: String = c.getString(displayNameColumn)
                val size = c.getInt(sizeColumn)
                val mimeType: String = c.getString(mimeTypeColumn)
                Logger.logDebug(TAG, "data : $data")
                Logger.logDebug(TAG, "mime : $mimeType")
                // Only the first matching row's id is used. The loop breaks immediately after it.
                uriToDel = ContentUris.withAppendedId(AlbumArtUtil.getAudioContentUri(), id)
                break
            }
        }
        Logger.logDebug(TAG, "삭제 uriToDel == $uriToDel")
        if (uriToDel == null) return false
        val contentResolver = requireContext().contentResolver
        // On Android Q and later, deleting a row the app does not own throws
        // RecoverableSecurityException. deleteFiles catches this and asks the user for consent.
        val numAudioRemoved = contentResolver.delete(uriToDel!!, null, null)
        Logger.logDebug(TAG, "numAudioRemoved : $numAudioRemoved")
        if (numAudioRemoved > 0) {
            // Notifying the audio collection URI lets observers of MediaStore audio refresh after
            // the removal.
            contentResolver.notifyChange(AlbumArtUtil.getAudioContentUri(), null)
            return true
        }
        return false
    }

    /**
     * Only tracks with isSelected set are deleted. Each one is removed from the list and from the
     * adapter only after MediaStore reports that a row was deleted.
     */
    open fun deleteFiles(fileList: MutableList<Track>) {
        // Iterate over a reversed snapshot so removals do not shift pending indices
        for ((idx, track) in fileList.withIndex().reversed()) {
            if (track.isSelected) {
                try {
                    val fileFullPath = track.fileFullPath
                    val result = deleteFromMediaStore(fileFullPath)
                    if (result) {
                        Logger.logInfo(TAG, "삭제 성공: ${track.fileName}")
                        // After removing index 0 from 3 items, the size is 2, so rows 0–1 are
                        // rebound.
                        fileList.removeAt(idx)
                        filesRecyclerView.adapter?.notifyItemRemoved(idx)
                        // The rows below hold the positions they were bound with: rebind them.
                        filesRecyclerView.adapter?.notifyItemRangeChanged(idx, fileList.size - idx)
                    } else {
                        Logger.logInfo(TAG, "삭제 실패: ${track.fileName}")
                        Toast.makeText(context, "삭제 실패: ${track.fileName}", Toast.LENGTH_SHORT)
                            .show()
                    }
                } catch (securityEx: SecurityException) {
                    Logger.logInfo(TAG, "삭제 실패(Security issue): ${track.fileName}\n${securityEx.toString()}")
                    // The RuntimeException thrown here is not caught by the generic catch below,
                    // which belongs to the same try. It leaves deleteFiles and stops the loop.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        throw RuntimeException(securityEx.message, securityEx)
                    } else {
                        if (securityEx is RecoverableSecurityException) {
                            val intentSender = securityEx.userAction.actionIntent.intentSender
                            try {
                                // The loop keeps going after the launch. Every further track that
                                // raises a recoverable exception launches its own request.
                                deleteLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
                            } catch (sendIntentEx: IntentSender.SendIntentException) {
                                Logger.logDebug(TAG, "deleteAudioFile IntentSender issue : $sendIntentEx")
                                sendIntentEx.printStackTrace()
                            }
                        } else {
                            throw RuntimeException(securityEx.message, securityEx)
                        }
                    }
                } catch (ex: Exception) {
                    // Any other failure is only logged. The track stays in the list and stays
                    // selected.
                    Logger.logDebug(TAG, "삭제 에러(Exception): ${track.fileName}\n에러 내용: $ex")
                }
            }
        }
    }

    /**
     * Returns tracks grouped by album name, with albums in the order they first appear, or an
     * empty map when there are no audio rows.
     */
    fun getAlbumMap(): Map<String, List<Track>> {
        var itemMap: Map<String, List<Track>> = LinkedHashMap()
        val cursor =
            context?.contentResolver?.query(
                AlbumArtUtil.getAudioContentUri(),
                null,
                null,
                null,
                null
            )

        if (cursor == null || cursor.count == 0) {
            Logger.logDebug(TAG, "getAlbumMap > 재생 아이템이 존재하지 않습니다.")
        } else {
            bindColumnIndices(cursor)
            // This index comes from this cursor but is applied to the new cursor that
            // getMapGroupByColumn opens. That works because both cursors query the same URI with
            // the same all-columns projection.
            itemMap = getMapGroupByColumn(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))
        }
        // If the cursor has rows, getMapGroupByColumn has already bound the column fields to its
        // own cursor, which it has closed.
        cursor?.close()
        return itemMap
    }

    fun getArtistMap(): Map<String, List<Track>> {
        var itemMap: Map<String, List<Track>> = LinkedHashMap()
        val cursor =
            context?.contentResolver?.query(
                AlbumArtUtil.getAudioContentUri(),
                null,
                null,
                null,
                null
            )
        if (cursor == null || cursor.count == 0) {
            Logger.logDebug(TAG, "getArtistMap > 재생 아이템이 존재하지 않습니다.")
        } else {
            bindColumnIndices(cursor)
            itemMap = getMapGroupByColumn(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
        }

        cursor?.close()
        return itemMap
    }

    /**
     * Every read runs a new MediaStore query. The result maps each parent directory to its tracks,
     * keeping the directories in the order they first appear.
     */
    val folderMap: Map<String, List<Track>> get() {
        val folderMap: MutableMap<String, List<Track>> = LinkedHashMap()
        var musicFileCount = 0
        val cursor =
            context?.contentResolver?.query(
                AlbumArtUtil.getAudioContentUri(),
                null,
                null,
                null,
                null
            )

        if (cursor == null || cursor.count == 0) {
            Logger.logDebug(TAG, "getFolderMap > 재생 아이템이 존재하지 않습니다.")
        } else {
            bindColumnIndices(cursor)
            // Each row is handled inside its own try block, so one row with a missing column or a
            // path without '/' is skipped, and the scan continues until moveToNext returns false.
            if (cursor.moveToFirst()) {
                while (true) {
                    try {
                        val isMusic = cursor.getInt(isMusicColumn)
                        val album = cursor.getString(albumColumn)
                        val fileFullPath = cursor.getString(dataColumn)
                        val idx = fileFullPath.lastIndexOf('/')
                        val dirName = fileFullPath.substring(0, idx)
                        Logger.logInfo(TAG, "getFolderMap > mediaScan fileFullPath : $fileFullPath")
                        // Skips rows whose album is "tc.audio" ignoring case, rows whose directory
                        // ends in "tc.audio" (those rows make up savedList), and WMA files. Unlike
                        // allItems, IS_MUSIC does not filter here.
                        if (!album.equals(
                                "tc.audio",
                                true
                            ) && !dirName.endsWith("tc.audio")
                            && !fileFullPath.endsWith(".wma")
                            && !fileFullPath.endsWith(".WMA")
                        ) {
                            if (!folderMap.containsKey(dirName)) {
                                folderMap[dirName] = ArrayList()
                            }
                            // The cast is safe because every value in this map is created as an
                            // ArrayList just above.
                            val fileList = folderMap[dirName] as ArrayList<Track>
                            val fileItem = cursorToItem(cursor)
                            if (fileItem != null) {
                                Logger.logInfo(TAG, "${fileItem.fileName} >>> add to >>> $dirName")
                                fileList.add(fileItem)
                            }
                            musicFileCount++
                        }
                    } catch (ex: Exception) {
                        Logger.logDebug(TAG, "getFolderMap exception : $ex")
                    }
                    if (!cursor.moveToNext()) {
                        break
                    }
                }
            }

            Logger.logInfo(TAG, "getFolderMap music file count : $musicFileCount")
            Logger.logInfo(TAG, "getFolderMap Scan complete.")
        }
        cursor?.close()
        return folderMap
    }

    /**
     * Groups rows by the value in columnIndex, in cursor order. For example, three rows with
     * albums A, B, A give {A: [row1, row3], B: [row2]}. WMA files are skipped.
     */
    fun getMapGroupByColumn(columnIndex: Int): Map<String, List<Track>> {
        val itemMap: MutableMap<String, List<Track>> = LinkedHashMap()
        var musicFileCount = 0
        val cursor =
            context?.contentResolver?.query(
                AlbumArtUtil.getAudioContentUri(),
                null,
                null,
                null,
                null
            )
        if (cursor == null || cursor.count == 0) {
            Logger.logDebug(TAG, "getMap > 아이템이 존재하지 않습니다.")
        } else {
            // Rebinding overwrites the shared column fields with this cursor's positions.
            // cursorToItem below depends on that.
            bindColumnIndices(cursor)
            if (cursor.moveToFirst()) {
                while (true) {
                    try {
                        val groupName = cursor.getString(columnIndex)
                        val fileFullPath = cursor.getString(dataColumn)
                        Logger.logInfo(TAG, "getMapGroupByColumn > fileFullPath : $fileFullPath")
                        if (!fileFullPath.endsWith(".wma") && !fileFullPath.endsWith(".WMA")) {
                            if (!itemMap.containsKey(groupName)) {
                                itemMap[groupName] = ArrayList()
                            }
                            val list = itemMap[groupName] as ArrayList<Track>
                            val item = cursorToItem(cursor)
                            if (item != null) {
                                Logger.logInfo(TAG, "${item.fileName} >>> add to >>> $groupName")
                                list.add(item)
                            }
                            musicFileCount++
                        }
                    } catch (ex: Exception) {
                        Logger.logDebug(TAG, "getMapGroupByColumn exception : $ex")
                    }
                    if (!cursor.moveToNext()) {
                        break
                    }
                }
            }
            Logger.logError("Scan complete > Song count : $musicFileCount")
        }
        cursor?.close()
        return itemMap
    }

    /**
     * Returns a flat list with the same exclusions as folderMap, plus a filter that drops rows
     * whose IS_MUSIC value is 0, such as ringtones or notifications.
     */
    val allItems: List<Track> get() {
        val itemList = ArrayList<Track>()
        val cursor =
            context?.contentResolver?.query(
                AlbumArtUtil.getAudioContentUri(),
                null,
                null,
                null,
                null
            )

        if (cursor == null || cursor.count == 0) {
            Logger.logDebug(TAG, "getAllList > item 이 존재하지 않습니다.")
        } else {
            var itemCount = 0
            bindColumnIndices(cursor)
            if (cursor.moveToFirst()) {
                while (true) {
                    try {
                        val isMusic = cursor.getInt(isMusicColumn)
                        val album = cursor.getString(albumColumn)
                        val fileFullPath = cursor.getString(dataColumn)
                        val dirName =
                            fileFullPath.substring(0, fileFullPath.lastIndexOf('/'))

                        if (!album.equals(
                                "tc.audio",
                                true
                            ) && !dirName.endsWith("tc.audio")
                            && !fileFullPath.endsWith(".wma")
                            && !fileFullPath.endsWith(".WMA")
                            && isMusic != 0
                        ) {
                            val track = cursorToItem(cursor)
                            if (track != null) {
                                itemList.add(track)
                            }
                            itemCount++
                        }
                    } catch (ex: Exception) {
                        Logger.logDebug(TAG, "getAllList exception : $ex")
                    }

                    if (!cursor.moveToNext()) {
                        break
                    }
                }
            }

            Logger.logInfo(TAG, "getAllList item count : $itemCount")
        }
        cursor?.close()
        return itemList
    }

    /**
     * Builds the saved playlists from PlaylistDatabase. Rows with isDir 1 create empty groups
     * named after their fileName. Every other row is added under its dirName, so grouping relies
     * on each file's dirName matching the fileName of a directory row.
     */
    val myListMap: Map<String, List<Track>>
        get() {
            val mylistMap: MutableMap<String, List<Track>> = LinkedHashMap()
            val allList = PlaylistDatabase.getInstance(context).loadPlaylist()
            Logger.logInfo(TAG, "allList.size() : " + allList.size)
            for (i in allList.indices) {
                Logger.logInfo(TAG, "allList[i].isDir.toInt() : " + allList[i].isDir.toInt())

                // A directory row whose name is already a key does not hit the continue. It falls
                // through and is added as an entry under its own dirName.
                if (allList[i].isDir.toInt() == 1) {
                    if (!mylistMap.containsKey(allList[i].fileName)) {
                        mylistMap[allList[i].fileName] = ArrayList()
                        Logger.logInfo(TAG, "mylistMap.put : " + allList[i].fileName)
                        continue
                    }
                }
                val isExist: Boolean = ImageLoader.fileExists(allList[i].fileFullPath)
                val dirName = allList[i].dirName
                Logger.logInfo(TAG, "allList[i].dirName : $dirName")
                if (!mylistMap.containsKey(dirName)) {
                    mylistMap[dirName] = ArrayList()
                }
                val fileList = mylistMap[dirName] as ArrayList<Track>
                Logger.logInfo(TAG, "${allList[i].fileName} >>> add to my >>> $dirName")
                fileList.add(allList[i])
            }
            return mylistMap
        }

    /**
     * Returns the complement of the folderMap filter: only rows in the "tc.audio" album or in a
     * directory ending with that name. WMA files and non-music rows are kept here.
     */
    val savedList: List<Track> get() {
        val itemList = ArrayList<Track>()
        val cursor =
            context?.contentResolver?.query(
                AlbumArtUtil.getAudioContentUri(),
                null,
                null,
                null,
                null
            )

        if (cursor == null || cursor.count == 0) {
            Logger.logDebug(TAG, "getSavedList > item 이 존재하지 않습니다.")
        } else {
            var itemCount = 0
            bindColumnIndices(cursor)
            if (cursor.moveToFirst()) {
                while (true) {
                    try {
                        val album = cursor.getString(albumColumn)
                        val fileFullPath = cursor.getString(dataColumn)
                        val dirName =
                            fileFullPath.substring(0, fileFullPath.lastIndexOf('/'))
                        Logger.logInfo(TAG, "getSavedList mediaScan fileFullPath : $fileFullPath")

                        if (album.equals(
                                "tc.audio",
                                true
                            ) || dirName.endsWith("tc.audio")
                        ) {
                            val track = cursorToItem(cursor)
                            if (track != null) {
                                itemList.add(track)
                            }
                            itemCount++
                        }
                    } catch (ex: Exception) {
                        Logger.logDebug(TAG, "getSavedList exception : $ex")
                    }

                    if (!cursor.moveToNext()) {
                        break
                    }
                }
            }

            Logger.logInfo(TAG, "getSavedList item count : $itemCount")
        }
        cursor?.close()
        return itemList
    }

    /**
     * Returns the selected tracks in their input order, as a new list that the caller can pass on
     * or change.
     */
    fun getPlayableItems(items: List<Track>): ArrayList<Track> {
        val playableItems = ArrayList<Track>()
        items.forEach {
            if (it.isSelected) {
                try {
                    playableItems.add(it)
                } catch (ex: Exception) {
                    Logger.logDebug(
                        TAG,
                        "아이템 추가 에러(Exception): ${it.fileName}\n에러 내용: ${ex.toString()}"
                    )
                }
            }
        }
        return playableItems
    }

    /**
     * Always returns keys 1–4, in that order, even when a group is empty. Entries whose file no
     * longer exists get tag 0 in the first pass, and the second pass deletes them from the
     * database.
     */
    fun getTagMap(): Map<Int, List<Track>> {
        val tagMap: MutableMap<Int, List<Track>> = LinkedHashMap()
        val tagList = FavoriteDatabase.getInstance(context).selectAll()
        Logger.logInfo(TAG, "tagList.size() : " + tagList.size)
        for (i in tagList.indices) {
            val isExist: Boolean = ImageLoader.fileExists(tagList[i].fileFullPath)
            if (!isExist) {
                // Changing the tag in memory is enough to send the entry to the removal branch
                // below.
                tagList[i].favoriteTag = 0
            }
        }
        tagMap[1] = ArrayList()
        tagMap[2] = ArrayList()
        tagMap[3] = ArrayList()
        tagMap[4] = ArrayList()
        val list1 = tagMap[1] as ArrayList<Track>
        val list2 = tagMap[2] as ArrayList<Track>
        val list3 = tagMap[3] as ArrayList<Track>
        val list4 = tagMap[4] as ArrayList<Track>
        for (i in tagList.indices) {
            val tagNo = tagList[i].favoriteTag.toInt()
            if (tagNo == 1) {
                list1.add(tagList[i])
            } else if (tagNo == 2) {
                list2.add(tagList[i])
            } else if (tagNo == 3) {
                list3.add(tagList[i])
            } else if (tagNo == 4) {
                list4.add(tagList[i])
            } else {
                // Tags outside 1–4 are also removed from the database, not only missing files.
                Logger.logInfo(TAG, "getTag 0 or other")
                try {
                    FavoriteDatabase(context).removeByPath(tagList[i])
                    Logger.logInfo(TAG, getString(R.string.remove_done_from_favorites))
                } catch (ex: Exception) {
                    Logger.logDebug(TAG, "remove tag Exception : $ex")
                }
            }
        }
        return tagMap
    }

    /**
     * notifyDataSetChanged rebinds every row so each one can redraw for the new mode.
     */
    open fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        editView.visibility = if (editMode) {
            View.VISIBLE
        } else {
            View.GONE
        }
        filesRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Returns the first matching favourite's tag. It returns 0 when the path has no favourite row
     * or when the lookup throws, so callers cannot tell "untagged" from "failed".
     */
    open fun getTagNumber(targetItem: Track): Long {
        try {
            val savedItem =
                FavoriteDatabase(context).selectByColumn("path", targetItem.fileFullPath)
            var retTag = 0L
            if (savedItem != null && savedItem.size > 0) {
                retTag = savedItem[0].favoriteTag
            }
            return retTag
        } catch (ex: Exception) {
            Logger.logDebug(TAG, "Search Tag Exception : $ex")
            return 0
        }
    }

    /**
     * Clears the in-memory tag before removing the row from the database. If removal throws, the
     * tag stays 0 even though the database row may remain. Returns 0 on success and -1 on failure.
     */
    open fun removeFavoriteTag(targetItem: Track): Int {
        return try {
            try {
                targetItem.favoriteTag = 0
                FavoriteDatabase(context).removeByPath(targetItem)
                Logger.logInfo(TAG, getString(R.string.remove_done_from_favorites))
                0
            } catch (ex: Exception) {
                Logger.logDebug(TAG, "remove tag Exception : $ex")
                Toast.makeText(
                    context, getString(R.string.fail_to_remove_from_favorites),
                    Toast.LENGTH_SHORT
                ).show()
                -1
            }
        } finally {
        }
    }

    /**
     * Does nothing here. Subclasses that support sorting override it.
     */
    open fun onSortTypeChanged(sortType: Int) {
    }

    open fun notifyItemChanged(pos: Int) {
        filesRecyclerView.adapter?.notifyItemChanged(pos)
    }

    /**
     * Does nothing unless the application's selectedKey is non-empty and the fragment's view is
     * created and contains tabsPlaylist. An out-of-range position makes getTabAt return null, so
     * nothing is selected.
     */
    fun selectTab(position: Int, fragment: Fragment) {
        val instance = TcAudioApplication.getInstance()
        val key = instance.selectedKey
        if (key != null && key.isNotEmpty()) {
            val v = fragment.view
            if (v != null) {
                val tabs = v.findViewById<TabLayout>(R.id.tabsPlaylist)
                if (tabs != null) {
                    val child = tabs.getTabAt(position)
                    if (child != null) {
                        child.select()
                    }
                }
            }
        }
    }

    /**
     * Both buttons are enabled only while at least one row is selected.
     */
    open fun updateButtons() {
        // Buttons are left as they are when the adapter does not implement EditableAdapter.
        if (filesRecyclerView.adapter is EditableAdapter) {
            val selectedCount = (filesRecyclerView.adapter as EditableAdapter).getSelectedCount()
            if (selectedCount > 0) {
                deleteButton.isEnabled = true
                addToMylistButton.isEnabled = true
            } else {
                deleteButton.isEnabled = false
                addToMylistButton.isEnabled = false
            }
        }
    }

    /**
     * Unchecks the item matching the track's current in-memory tag, so call it before favoriteTag is
     * changed.
     */
    open fun resetTagPopup(targetItem: Track, popup: PopupMenu) {
        Logger.logInfo(TAG, "resetTagPopup tagNo > ")
        val tagNo = targetItem.favoriteTag.toInt()
        if (tagNo == 1) {
            Logger.logInfo(TAG, "tagNo 1 > " + targetItem.favoriteTag.toInt())
            val tag = popup.menu.findItem(R.id.colortag1_menu_item)
            tag.setChecked(false)
        } else if (tagNo == 2) {
            Logger.logInfo(TAG, "tagNo 2 > " + targetItem.favoriteTag.toInt())
            val tag = popup.menu.findItem(R.id.colortag2_menu_item)
            tag.setChecked(false)
        } else if (tagNo == 3) {
            Logger.logInfo(TAG, "tagNo 3 > " + targetItem.favoriteTag.toInt())
            val tag = popup.menu.findItem(R.id.colortag3_menu_item)
            tag.setChecked(false)
        } else if (tagNo == 4) {
            Logger.logInfo(TAG, "tagNo 4 > " + targetItem.favoriteTag.toInt())
            val tag = popup.menu.findItem(R.id.colortag4_menu_item)
            tag.setChecked(false)
        }
    }

    /**
     * Always returns false so the view's own click and long-click handling still receives the
     * gesture. ACTION_MOVE returns before any colour change.
     */
    class TouchHighlightListener : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            var color = ""
            if (event != null) {
                val x = event.x
                val y = event.y
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        Logger.logInfo(TAG, "ACTION_MOVE: X->$x")
                        Logger.logInfo(TAG, "ACTION_MOVE: Y->$y")
                        return false
                    }
                    MotionEvent.ACTION_DOWN -> {
                        Logger.logInfo(TAG, "ACTION_DOWN")
                        color = "#90CAF9"
                    }
                    MotionEvent.ACTION_UP -> {
                        Logger.logInfo(TAG, "ACTION_UP")
                        // ACTION_UP and every other action except MOVE set the same release
                        // colour.
                        color = "#00ff00ff"
                    }
                    else -> {
                        color = "#00ff00ff"
                    }
                }
                view?.setBackgroundColor(Color.parseColor(color))
            }
            return false
        }
    }

    /**
     * ACTION_DOWN keeps the initial colour, which is the same one TouchHighlightListener uses on
     * press. ACTION_MOVE and unlisted actions return without changing the background.
     */
    class SelectionTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            var color = "#90CAF9"
            if (event != null) {
                val x = event.x
                val y = event.y
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Logger.logInfo(TAG, "ACTION_DOWN")

                    }
                    MotionEvent.ACTION_MOVE -> {
                        Logger.logInfo(TAG, "ACTION_MOVE: X->$x")
                        Logger.logInfo(TAG, "ACTION_MOVE: Y->$y")
                        return false
                    }
                    // Sets the unselected colour whatever the view's selection state. Callers that
                    // select on tap are expected to recolour through setItemSelected afterwards.
                    MotionEvent.ACTION_UP -> {
                        Logger.logInfo(TAG, "ACTION_UP")
                        color = "#00EF9A9A"
                    }
                    // On a cancelled gesture, the colour is restored from view.isSelected, using
                    // the same two colours as setItemSelected.
                    MotionEvent.ACTION_CANCEL -> {
                        Logger.logInfo(TAG, "ACTION_CANCEL")
                        if (view != null && view.isSelected) {
                            Logger.logInfo(TAG, "ACTION_isSelected")
                            color = "#00FF00"
                        } else {
                            Logger.logInfo(TAG, "ACTION_isNotSelected")
                            color = "#00EF9A9A"
                        }
                    }
                    else -> {
                        Logger.logInfo(TAG, "ACTION_ELSE")
                        return false
                    }
                }
                view?.setBackgroundColor(Color.parseColor(color))
            }
            return false
        }
    }

    /**
     * The argument values are read into locals and not kept.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val param1 = it.getString(ARG_PARAM1)
            val param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_media_base, container, false)
    }

    companion object {
        /**
         * Nested listener classes log with this tag through the companion object.
         */
        val TAG: String = MediaBaseFragment::class.java.simpleName

        private const val ARG_PARAM1 = "param1"

        private const val ARG_PARAM2 = "param2"
    }

    /**
     * Reports the flag last set by setEditMode. It is false until that method is called.
     */
    open fun isEditMode(): Boolean {
        return editMode
    }
}
