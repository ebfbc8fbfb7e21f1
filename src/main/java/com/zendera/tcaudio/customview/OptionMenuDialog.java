/*
 * Shows a menu of four buttons that share one click listener, which first dismisses the dialog and
 * then acts on the clicked view's id. Sharing opens a chooser for a plain-text send intent,
 * refresh sends two broadcasts, settings starts SettingActivity, and the kill option sets message
 * code 5. After each of these four, a Message goes to the caller's Handler, so the receiver gets
 * what 0 for the first three.
 */
package com.zendera.tcaudio.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.activity.SettingActivity;
import com.zendera.tcaudio.util.Logger;

public class OptionMenuDialog extends Dialog {
    private static final String TAG = OptionMenuDialog.class.getSimpleName();

    private Context context;
    private Resources resources;
    private Handler handler;

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissing first means the menu is already closed when the chosen action opens
            // another screen or throws.
            dismiss();

            int id = v.getId();
            Message message = new Message();

            switch(id) {
                case R.id.app_share_menu :
                    // A failure to build or start the share chooser is logged and the switch still
                    // ends normally, so the handler message is sent either way.
                    try {
                        String title = resources.getString(R.string.app_share_txt_name);
                        String msg = "http://audioapp.example/p/app.html";

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        intent.putExtra(Intent.EXTRA_TEXT, msg);

                        context.startActivity(Intent.createChooser(intent,
                                resources.getString(R.string.app_share_txt_name)));
                        break;
                    } catch(Exception ex) {
                        Logger.logDebug(TAG, "app_share_menu_item onOptionsItemSelected() -> " +
                                ex.toString());
                    }
                    break;
                case R.id.refresh_menu :
                    // Ask the file list and the favorite list to refresh
                    context.sendBroadcast(new Intent().setAction(
                            "com.zendera.tcaudio.intent.action.refresh.filelist"));
                    context.sendBroadcast(new Intent().setAction(
                            "com.zendera.tcaudio.intent.action.refresh.favorlist"));
                    break;
                case R.id.settings_menu:
                    Intent intent = new Intent(context, SettingActivity.class);
                    context.startActivity(intent);
                    break;
                case R.id.allkill_menu :
                    message.what = 5;
                    break;
                default :
                    // An id outside the four buttons returns without messaging the handler.
                    return;
            }

            handler.sendMessage(message);
        }
    };

    /**
     * The given context starts the share chooser and the settings screen and sends the broadcasts;
     * the handler receives every message this dialog sends.
     */
    public OptionMenuDialog(Context context, Resources resources, Handler handler) {
        super(context);

        this.context = context;
        this.resources = resources;
        this.handler = handler;

        setContentView(R.layout.option_menu);

        ((Button) findViewById(R.id.app_share_menu)).setOnClickListener(menuClickListener);
        ((Button) findViewById(R.id.refresh_menu)).setOnClickListener(menuClickListener);
        ((Button) findViewById(R.id.settings_menu)).setOnClickListener(menuClickListener);
        ((Button) findViewById(R.id.allkill_menu)).setOnClickListener(menuClickListener);
    }
}
