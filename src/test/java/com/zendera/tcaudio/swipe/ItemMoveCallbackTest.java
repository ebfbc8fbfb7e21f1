package com.zendera.tcaudio.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendera.tcaudio.activity.MylistFragment;
import com.zendera.tcaudio.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItemMoveCallbackTest {

    /** A list adapter that hands its rows to the callback, as MylistFragment's adapters do. */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MylistFragment.ItemListProvider {
        final List<Track> items = new ArrayList<>();

        public List<Track> getItems() {
            return items;
        }

        public int getItemCount() {
            return items.size();
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position).getTitle());
        }
    }

    @Test
    public void dragMovesTheItemAndTellsTheListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        Rows rows = new Rows();
        for (String name : new String[] {"a", "b", "c"}) {
            Track track = new Track();
            track.setTitle(name);
            rows.items.add(track);
        }
        list.setAdapter(rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        List<String> moves = new ArrayList<>();
        ItemMoveCallback callback = new ItemMoveCallback();
        callback.setMoveListener((from, to, tracks) -> moves.add(from + ">" + to + " " + tracks.get(to).getTitle()));

        assertTrue(callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1)));
        assertEquals("b", rows.items.get(0).getTitle());
        assertEquals("a", rows.items.get(1).getTitle());
        assertEquals(Arrays.asList("0>1 a"), moves);
    }
}
