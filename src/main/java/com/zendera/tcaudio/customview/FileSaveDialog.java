/*
 * Shows a save dialog prefilled from the current song's name, pitch and tempo, with a spinner of
 * four save types and labels for pitch, tempo and loop range. The result goes back only through
 * the Handler given at construction. The save button sends the edited name and the chosen type
 * index, and the cancel button sends a message whose obj is null. Both buttons then dismiss the
 * dialog.
 */
package com.zendera.tcaudio.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendera.tcaudio.R;

import java.util.ArrayList;

public class FileSaveDialog extends Dialog {
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // obj is the EditText's Editable, not a String, so the receiver must convert it. arg1
            // is the chosen type's index: 0 music, 1 alarm, 2 notification, 3 ringtone.
            Message message = new Message();
            message.obj = fileNameEdit.getText();
            message.arg1 = typeSpinner.getSelectedItemPosition();
            handler.sendMessage(message);
            dismiss();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message message = new Message();
            // A null obj is what marks a cancel; arg1 stays 0, the same value as the music type,
            // so arg1 alone cannot tell cancel from save.
            message.obj = null;
            handler.sendMessage(message);
            dismiss();
        }
    };

    private ArrayList<String> ringtoneTypes;
    private EditText fileNameEdit;
    private Handler handler;
    private String loopText;
    private String pitchText;
    private String songName;
    private String tempoText;

    private Spinner typeSpinner;
    private TextView pitchLabel;
    private TextView tempoLabel;
    private TextView loopLabel;

    public FileSaveDialog(Context context, Resources r, String songName, float pitch, float tempo,
                          String loopStart, String loopEnd, Handler h) {
        super(context);

        /* Initialize UI */
        setContentView(R.layout.file_save);
        setTitle(r.getString(R.string.file_save_title));

        /* Initialize ring tone types */
        ringtoneTypes = new ArrayList<String>();
        // The add order fixes the spinner index the save listener sends, so reordering these
        // changes what arg1 means.
        ringtoneTypes.add(r.getString(R.string.type_music));
        ringtoneTypes.add(r.getString(R.string.type_alarm));
        ringtoneTypes.add(r.getString(R.string.type_notification));
        ringtoneTypes.add(r.getString(R.string.type_ringtone));

        /* Initialize text edit box */
        fileNameEdit = (EditText)findViewById(R.id.filename);

        /* Get Parameter */
        this.songName = songName;
        // The + flag always prints a sign and .0f rounds, e.g. pitch 2.0 gives Key+2 and -1.4
        // gives Key-1; String.format uses the default locale, so the tempo's decimal separator can
        // vary by device.
        pitchText = String.format("Key%+.0f", pitch);
        tempoText = String.format("x%.2f", tempo);
        // The loop text stays empty when the start is still a or the end is still b, ignoring
        // case; otherwise e.g. 0:10 and 0:20 give 0:10 ~ 0:20.
        loopText = ((loopStart.equalsIgnoreCase("a") == true)
                || (loopEnd.equalsIgnoreCase("b") == true)) ? "" :
                loopStart + " ~ " + loopEnd;

        /* Initialize components */
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String> (context,
                android.R.layout.simple_spinner_item, ringtoneTypes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner = (Spinner)findViewById(R.id.ringtone_type);
        typeSpinner.setAdapter(dataAdapter);
        typeSpinner.setSelection(0);
        pitchLabel = (TextView)findViewById(R.id.pitch_txt);
        pitchLabel.setText(pitchText);
        tempoLabel = (TextView)findViewById(R.id.tempo_txt);
        tempoLabel.setText(tempoText);
        loopLabel = (TextView)findViewById(R.id.loop_txt);
        loopLabel.setText(loopText);
        updateFileName();

        /* Add click listener */
        ((Button)findViewById(R.id.watch_ad_and_save)).setOnClickListener(saveClickListener);
        ((Button)findViewById(R.id.cancel)).setOnClickListener(cancelClickListener);

        // The handler is set last, but the listeners only read it on a click, which comes after
        // construction.
        handler = h;
    }

    /* Fill the file name from the song name, pitch and tempo */
    private void updateFileName() {
        // The loop range appears on its label but not in the name, e.g. Song Key+2 x1.25.
        fileNameEdit.setText(songName + " " + pitchText + " " + tempoText);
    }
}
