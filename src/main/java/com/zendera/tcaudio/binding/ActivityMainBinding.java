/*
 * Wraps the activity_main layout so callers reach its bottom navigation view and main container as
 * typed fields instead of repeated lookups. Either inflate overload inflates the layout and passes
 * the root to bind. bind looks up nine required child ids in a fixed order and throws as soon as
 * one is absent, so only a fully resolved layout yields an instance. The instance holds the root
 * and returns it from getRoot.
 */
package com.zendera.tcaudio.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zendera.tcaudio.R;

public final class ActivityMainBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigationView;

  @NonNull
  public final FrameLayout mainContainer;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNavigationView, @NonNull AdView mainAdView,
      @NonNull LinearLayout mainBriefInfoLayout, @NonNull FrameLayout mainContainer,
      @NonNull TextView mainFolderpathTxt, @NonNull ImageButton mainPlayPauseImgBtn,
      @NonNull LinearLayout mainPlayingInfoLl, @NonNull ImageButton mainThumbImgBtn,
      @NonNull TextView mainTitleTxt) {
    this.rootView = rootView;
    this.bottomNavigationView = bottomNavigationView;
    this.mainContainer = mainContainer;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // left to the step below, which runs only when attachToParent is set and then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view
    int id;
    missingId: {
      // Each step stores the id before looking it up, so after any break id names exactly the
      // missing view; e.g. if main_container is absent, the first three lookups pass and id holds
      // R.id.main_container.
      id = R.id.bottom_navigation_view;
      BottomNavigationView bottomNavigationView = rootView.findViewById(id);
      if (bottomNavigationView == null) {
        break missingId;
      }

      id = R.id.main_ad_view;
      AdView mainAdView = rootView.findViewById(id);
      if (mainAdView == null) {
        break missingId;
      }

      id = R.id.main_brief_info_layout;
      LinearLayout mainBriefInfoLayout = rootView.findViewById(id);
      if (mainBriefInfoLayout == null) {
        break missingId;
      }

      id = R.id.main_container;
      FrameLayout mainContainer = rootView.findViewById(id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.main_folderpath_txt;
      TextView mainFolderpathTxt = rootView.findViewById(id);
      if (mainFolderpathTxt == null) {
        break missingId;
      }

      id = R.id.main_play_pause_img_btn;
      ImageButton mainPlayPauseImgBtn = rootView.findViewById(id);
      if (mainPlayPauseImgBtn == null) {
        break missingId;
      }

      id = R.id.main_playing_info_ll;
      LinearLayout mainPlayingInfoLl = rootView.findViewById(id);
      if (mainPlayingInfoLl == null) {
        break missingId;
      }

      id = R.id.main_thumb_img_btn;
      ImageButton mainThumbImgBtn = rootView.findViewById(id);
      if (mainThumbImgBtn == null) {
        break missingId;
      }

      id = R.id.main_title_txt;
      TextView mainTitleTxt = rootView.findViewById(id);
      if (mainTitleTxt == null) {
        break missingId;
      }

      // The cast requires the inflated root itself to be a ConstraintLayout; any other root type
      // fails here with ClassCastException rather than with the missing-view message.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNavigationView, mainAdView,
          mainBriefInfoLayout, mainContainer, mainFolderpathTxt, mainPlayPauseImgBtn,
          mainPlayingInfoLl, mainThumbImgBtn, mainTitleTxt);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the exception
    // message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
