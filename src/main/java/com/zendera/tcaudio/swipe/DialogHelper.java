/*
 * Builds the app's alert dialogs and toasts, most importantly the new-playlist dialog. Its
 * positive button trims the typed name, checks it against the name pattern and for duplicates in
 * the playlist database, then inserts a directory-flagged Track, spends coins on success, and
 * notifies the caller's listener and callback. Any rejected name shows a toast and reopens the
 * same dialog with the same listener and callback. The flow repeats until a valid name is created
 * or the user cancels.
 */
package com.zendera.tcaudio.swipe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.binding.DialogNewDirBinding;
import com.zendera.tcaudio.database.PlaylistDatabase;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.util.Logger;

import java.util.ArrayList;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class DialogHelper {

    private static final String TAG = DialogHelper.class.getSimpleName();

    /**
     * Shared dialog helper; Dialogs has a private constructor, so callers go through this
     * instance.
     */
    public static final Dialogs instance = new Dialogs();

    public static final String getTag() {
        return TAG;
    }

    /**
     * Receives a result code and the trimmed name after a playlist has been created from the
     * dialog.
     */
    public interface NameCallback {
        void onNameSelected(int result, String newName);
    }

    public static final class Dialogs {
        
        public final String getTag() {
            return DialogHelper.getTag();
        }
        
        public final void showNewPlaylistDialog(final Context context, final LayoutInflater inflater, final OnClickListener listener) {
            this.showNewPlaylistDialogWithCallback(context, inflater, listener, null);
        }

        /**
         * The inflated view must contain an EditText with id dirname; the listener and callback
         * are captured so the create path and every retry share them.
         */
        public final void showNewPlaylistDialogWithCallback(final Context context, final LayoutInflater inflater, final OnClickListener listener, final DialogHelper.NameCallback callback) {
            DialogNewDirBinding dialogBinding = DialogNewDirBinding.inflate(inflater);
            LinearLayout root = dialogBinding.getRoot();
            final EditText text = (EditText)root.findViewById(R.id.dirname);
            // One listener serves both buttons, but only the positive button does anything, so
            // cancel just closes the dialog.
            final OnClickListener clickListener = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // -1: the "create" (positive) button
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Whitespace around the name is dropped before all checks, so "  ab " is
                        // validated and stored as "ab".
                        CharSequence trimmed = StringsKt.trim(text.getText());
                        // An empty or all-space entry falls to the last branch, which asks for a
                        // name.
                        if (trimmed != null && trimmed.length() > 0) {
                            if (!DialogHelper.Dialogs.this.isValidName(trimmed.toString())) {
                                CharSequence reason = context.getText(R.string.check_playlist_name_length);
                                DialogHelper.Dialogs.this.showReasonToast(context, inflater, reason, listener, callback);
                            } else {
                                // A playlist is stored as a Track with the name as both fileFullPath and
                                // fileName, isDir 1, and playOrder and fileCount 0.
                                Track track = new Track();
                                track.setFileFullPath(trimmed.toString());
                                track.setFileName(trimmed.toString());
                                track.setPlayOrder(0L);
                                track.setIsDir(1L);
                                track.setFileCount(0L);
                                // Looks up existing items matching the new Track's name; a single
                                // match is enough to reject the name.
                                ArrayList<Track> itemList = PlaylistDatabase.getInstance(context).findItemsByName(track);
                                if (itemList != null && itemList.size() > 0) {
                                    CharSequence reason = context.getText(R.string.duplicated_playlist_name);
                                    DialogHelper.Dialogs.this.showReasonToast(context, inflater, reason, listener, callback);
                                } else {
                                    PlaylistDatabase playlistDB = new PlaylistDatabase(context);
                                    long id = playlistDB.insertItem(track);
                                    String tag = DialogHelper.Dialogs.this.getTag();
                                    // A negative id means the insert failed; coins are spent only
                                    // after a successful insert, 5 per playlist.
                                    if (id < 0L) {
                                        Logger.logDebug(tag, "DB Insert Failed.");
                                    } else {
                                        Logger.logInfo(tag, "DB Insert Success.");
                                        CoinStore.instance.spendCoins(5, context);
                                    }

                                    // The listener and callback run whether or not the insert
                                    // succeeded, once the name has passed both checks.
                                    if (listener != null) {
                                        listener.onClick(dialog, which);
                                    }

                                    if (callback != null) {
                                        // The callback receives BUTTON_NEUTRAL as its result code,
                                        // not the positive button code that the listener gets.
                                        callback.onNameSelected(DialogInterface.BUTTON_NEUTRAL, trimmed.toString());
                                    }
                                }
                            }
                        } else {
                            CharSequence reason = context.getText(R.string.please_new_playlist_name);
                            DialogHelper.Dialogs.this.showReasonToast(context, inflater, reason, listener, callback);
                        }
                    }

                }
            };
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.new_playlist);
            dialogBuilder.setView(root);
            dialogBuilder.setPositiveButton(context.getText(R.string.create), clickListener);
            dialogBuilder.setNegativeButton(context.getText(R.string.cancel_btn_name), clickListener);
            // The dialog object is not kept, so callers learn of the outcome only through the
            // listener and callback.
            dialogBuilder.show();
        }

        /**
         * Both buttons report to the same listener, which tells them apart by its which argument.
         */
        public final void showDeleteConfirm(Context context, String msg, OnClickListener listener) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(context.getText(R.string.edit_del));
            dialogBuilder.setMessage(msg);
            dialogBuilder.setPositiveButton(context.getText(R.string.ok_btn_name), listener);
            dialogBuilder.setNegativeButton(context.getText(R.string.cancel_btn_name), listener);
            dialogBuilder.show();
        }

        public final void showCoinShortageDialog(Context context, OnClickListener listener) {
            this.showCoinShortageDialogWithCallback(context, listener, null);
        }

        public final void showCoinShortageDialogWithCallback(Context context, OnClickListener listener, DialogHelper.NameCallback callback) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            // The title shows the balance read when the dialog is built: for example, the label
            // followed by " 3".
            dialogBuilder.setTitle(context.getText(R.string.coins_remaing).toString() + " " + CoinStore.instance.getCoins(context));
            dialogBuilder.setMessage(context.getText(R.string.coins_shortage_msg));
            dialogBuilder.setPositiveButton(context.getText(R.string.ok_btn_name), listener);
            dialogBuilder.setNegativeButton(context.getText(R.string.cancel_btn_name), listener);
            dialogBuilder.show();
        }

        public final void showReasonToast(Context context, LayoutInflater inflater, CharSequence reasonMsg, OnClickListener listener) {
            // Reopens the new-playlist dialog without a name callback.
            this.showReasonToast(context, inflater, reasonMsg, listener, null);
        }

        /**
         * The dialog is reopened with the same listener and callback, so a retry reports to both.
         */
        public final void showReasonToast(Context context, LayoutInflater inflater, CharSequence reasonMsg, OnClickListener listener, DialogHelper.NameCallback callback) {
            Toast.makeText(context, reasonMsg, Toast.LENGTH_LONG).show();
            // Reopen the new playlist dialog so the user can try again
            this.showNewPlaylistDialogWithCallback(context, inflater, listener, callback);
        }

        public final void showMessageDialog(Context context, String msg) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(msg);
            // A null listener means OK only dismisses the dialog.
            dialogBuilder.setPositiveButton(context.getText(R.string.ok_btn_name), null);
            dialogBuilder.show();
        }

        /**
         * The whole string must match, so a name of 1 or 21 characters fails, and any other
         * symbol, such as '-', rejects it.
         */
        public final boolean isValidName(String newName) {
            // 2 to 20 Hangul syllables, Latin letters, digits, underscores or spaces
            return (new Regex("^[\\s\uac00-\ud7a3a-zA-Z0-9_]{2,20}$")).matches(newName);
        }

        private Dialogs() {
        }

    }
}
