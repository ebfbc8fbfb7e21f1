package com.zendera.tcaudio.swipe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.Editable;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.binding.DialogNewDirBinding;
import com.zendera.tcaudio.database.PlaylistDatabase;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.util.Logger;

import java.util.ArrayList;

public final class DialogHelper {

    private static final String TAG = "d";

    public static final Dialogs instance = new Dialogs();

    public static final String getTag() {
        return TAG;
    }

    /**
     * Called only for a new, non-duplicate name, after the insert attempt, with result -3 and the
     * processed name.
     */
    public interface NameCallback {
        void onNameSelected(int result, String newName);
    }

    public static final class Dialogs {
        
        public final String getTag() {
            return DialogHelper.getTag();
        }
        
        /**
         * Same flow with no name callback.
         */
        public final void showNewPlaylistDialog(final Context context, final LayoutInflater inflater, final OnClickListener listener) {
            this.showNewPlaylistDialogWithCallback(context, inflater, listener, (DialogHelper.NameCallback) null);
        }

        /**
         * Each call inflates a fresh layout, so a reopened dialog starts with an empty field. Both
         * buttons share clickListener, but only the positive button does anything.
         */
        public final void showNewPlaylistDialogWithCallback(final Context context, final LayoutInflater inflater, final OnClickListener listener, final DialogHelper.NameCallback callback) {
            DialogNewDirBinding dialogBingding = DialogNewDirBinding.inflate(inflater);
            LinearLayout root = dialogBingding.getRoot();
            final EditText text = (EditText)root.findViewById(R.id.dirname);
            final OnClickListener clickListener = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // -1: the "create" (positive) button
                    if (which == -1) {
                        Editable editable = text.getText();
                        CharSequence trimmed = e.t.d_2.x(editable);
                        // Empty or null input shows a toast and reopens the dialog; nothing is
                        // stored.
                        if (trimmed != null && trimmed.length() > 0) {
                            // A name that fails validation reopens the dialog after a toast;
                            // nothing is stored.
                            if (!DialogHelper.Dialogs.this.isValidName(trimmed.toString())) {
                                CharSequence reason = context.getText(R.string.check_playlist_name_length);
                                DialogHelper.Dialogs.this.showReasonDialog(context, inflater, reason, listener);
                            } else {
                                // A playlist is stored as a Track with the name as both artist and
                                // title, bookmark 1 and zero positions.
                                Track track = new Track();
                                track.setArtist(trimmed.toString());
                                track.setTitle(trimmed.toString());
                                track.setLastPlayed(0L);
                                track.setBookmark(1L);
                                track.setResumePosition(0L);
                                PlaylistDatabase db = PlaylistDatabase.getInstance(context);
                                ArrayList<Track> itemList = db.findItemsByName(track);
                                // Any existing match rejects the name.
                                if (itemList != null && itemList.size() > 0) {
                                    CharSequence reason = context.getText(R.string.duplicated_playlist_name);
                                    DialogHelper.Dialogs.this.showReasonDialog(context, inflater, reason, listener);
                                } else {
                                    PlaylistDatabase playlistDB = new PlaylistDatabase(context);
                                    long id = playlistDB.insertItem(track);
                                    String tag = DialogHelper.Dialogs.this.getTag();
                                    // A negative id means the insert failed; coins are only spent
                                    // on success.
                                    if (id < 0L) {
                                        Logger.logDebug(tag, "DB Insert Failed.");
                                    } else {
                                        Logger.logInfo(tag, "DB Insert Success.");
                                        // The result is not checked: with fewer than 5 coins the
                                        // playlist stays and the balance is unchanged.
                                        CoinStore.instance.spendCoins(5, context);
                                    }

                                    // Runs whether or not the insert succeeded.
                                    if (listener != null) {
                                        listener.onClick(dialog, which);
                                    }

                                    if (callback != null) {
                                        callback.onNameSelected(-3, trimmed.toString());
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
            androidx.appcompat.app.b_2.a_2 dialogBuilder = new androidx.appcompat.app.b_2.a_2(context);
            dialogBuilder.k(R.string.new_playlist);
            dialogBuilder.m(root);
            dialogBuilder.i(context.getText(R.string.create), clickListener);
            dialogBuilder.g(context.getText(R.string.cancel_btn_name), clickListener);
            dialogBuilder.n();
        }

        /**
         * OK and cancel share one listener; it must tell them apart by its which argument.
         */
        public final void showDeleteConfirm(Context context, String msg, OnClickListener listener) {
            androidx.appcompat.app.b_2.a_2 dialogBuilder = new androidx.appcompat.app.b_2.a_2(context);
            dialogBuilder.l(context.getText(R.string.edit_del));
            dialogBuilder.f(msg);
            dialogBuilder.i(context.getText(R.string.ok_btn_name), listener);
            dialogBuilder.g(context.getText(R.string.cancel_btn_name), listener);
            dialogBuilder.n();
        }

        public final void showCoinShortageDialog(Context context, OnClickListener listener) {
            this.showCoinShortageDialogWithCallback(context, listener, (DialogHelper.NameCallback)null);
        }

        public final void showCoinShortageDialogWithCallback(Context context, OnClickListener listener, DialogHelper.NameCallback callback) {
            androidx.appcompat.app.b_2.a_2 dialogBuilder = new androidx.appcompat.app.b_2.a_2(context);
            // Title is the label followed by the current balance, e.g. label plus " 3".
            dialogBuilder.l(context.getText(R.string.coins_remaing).toString() + " " + CoinStore.instance.getCoins(context));
            dialogBuilder.f(context.getText(R.string.coins_shortage_msg));
            dialogBuilder.i(context.getText(R.string.ok_btn_name), listener);
            dialogBuilder.g(context.getText(R.string.cancel_btn_name), listener);
            dialogBuilder.n();
        }

        /**
         * Shows a toast rather than a dialog, then reopens the new-playlist dialog.
         */
        public final void showReasonDialog(Context context, LayoutInflater inflater, CharSequence reasonMsg, OnClickListener listener) {
            this.showReasonToast(context, inflater, reasonMsg, listener, (DialogHelper.NameCallback)null);
        }

        /**
         * The dialog is reopened without the callback, so a retry reports only through listener.
         */
        public final void showReasonToast(Context context, LayoutInflater inflater, CharSequence reasonMsg, OnClickListener listener, DialogHelper.NameCallback callback) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(context, reasonMsg, 1).show();
            // Reopen the new playlist dialog so the user can try again
            this.showNewPlaylistDialog(context, inflater, listener);
        }

        public final void showMessageDialog(Context context, String msg) {
            androidx.appcompat.app.b_2.a_2 dialogBuilder = new androidx.appcompat.app.b_2.a_2(context);
            dialogBuilder.f(msg);
            dialogBuilder.i(context.getText(R.string.ok_btn_name), null);
            dialogBuilder.n();
        }

        /**
         * Inner spaces count toward the 2–20 length. "My List" is made only of allowed characters;
         * "a-b" is not, because '-' is outside the class.
         */
        public final boolean isValidName(String newName) {
            // 2 to 20 Hangul syllables, Latin letters, digits, underscores or spaces
            return (new e.t.c_2("^[\\s\uac00-\ud7a3a-zA-Z0-9_]{2,20}$")).a(newName);
        }

        private Dialogs() {
        }

    }
}
