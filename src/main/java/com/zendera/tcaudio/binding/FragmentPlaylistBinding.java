/*
 * Binds the fragment_playlist layout: inflate creates the view tree, and bind checks that both the
 * tab content container and the tab strip are present. Only then does it build a binding that
 * exposes the container as tabContentPlaylist and the FrameLayout root through getRoot. Only the
 * three-argument inflate exists, so callers must pass the parent and the attach flag.
 */
package com.zendera.tcaudio.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.zendera.tcaudio.R;

public final class FragmentPlaylistBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout tabContentPlaylist;

  private FragmentPlaylistBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout tabContentPlaylist, @NonNull TabLayout tabsPlaylist) {
    this.rootView = rootView;
    this.tabContentPlaylist = tabContentPlaylist;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; when attachToParent is set, the root is added to parent below, which
    // then must be non-null.
    View root = inflater.inflate(R.layout.fragment_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaylistBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view
    int id;
    missingId: {
      id = R.id.tabContentPlaylist;
      FrameLayout tabContentPlaylist = rootView.findViewById(id);
      if (tabContentPlaylist == null) {
        break missingId;
      }

      id = R.id.tabsPlaylist;
      TabLayout tabsPlaylist = rootView.findViewById(id);
      if (tabsPlaylist == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the root must itself be a FrameLayout for this
      // cast.
      return new FragmentPlaylistBinding((FrameLayout) rootView, tabContentPlaylist, tabsPlaylist);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
