/*
 * Binds the dialog_new_dir layout, whose only required child is the dirname EditText; bind checks
 * for it and throws with its resource name if it is absent, and the binding exposes just the
 * LinearLayout root through getRoot.
 */
package com.zendera.tcaudio.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendera.tcaudio.R;

public final class DialogNewDirBinding {
  @NonNull
  private final LinearLayout rootView;

  private DialogNewDirBinding(@NonNull LinearLayout rootView, @NonNull EditText dirname) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNewDirBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNewDirBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the root is added to parent by hand below, so parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.dialog_new_dir, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNewDirBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view
    int id;
    missingId: {
      id = R.id.dirname;
      EditText dirname = rootView.findViewById(id);
      if (dirname == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogNewDirBinding((LinearLayout) rootView, dirname);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
