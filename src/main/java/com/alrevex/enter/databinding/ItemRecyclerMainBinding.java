/*
 * Binds one row inflated from item_recycler_main: a flag image, the server's remarks and its ping
 * text. bind finds the three children by id under the row's LinearLayout root. It either returns
 * the binding or throws, naming the first id it could not find.
 */
package com.alrevex.enter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrevex.enter.R;

/**
 * View binding for item_recycler_main, one server row of the side sheet.
 */
public final class ItemRecyclerMainBinding implements ViewBinding {
  /**
   * The row itself, returned by getRoot. It is cast to LinearLayout only once all three children
   * exist.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageFlag;

  @NonNull
  public final TextView textPing;

  @NonNull
  public final TextView textRemarks;

  private ItemRecyclerMainBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageFlag, @NonNull TextView textPing, @NonNull TextView textRemarks) {
    this.rootView = rootView;
    this.imageFlag = imageFlag;
    this.textPing = textPing;
    this.textRemarks = textRemarks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecyclerMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false, parent only lends layout params and the caller adds the row itself.
   * When it is true the row is added here, which needs parent to be non-null.
   */
  @NonNull
  public static ItemRecyclerMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recycler_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up imageFlag, textPing and textRemarks in that order and stops at the first absent one.
   * The id set before each lookup is what the error message reports.
   */
  @NonNull
  public static ItemRecyclerMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.imageFlag;
      ImageView imageFlag = ViewBindings.findChildViewById(rootView, id);
      if (imageFlag == null) {
        break missingId;
      }

      id = R.id.textPing;
      TextView textPing = ViewBindings.findChildViewById(rootView, id);
      if (textPing == null) {
        break missingId;
      }

      id = R.id.textRemarks;
      TextView textRemarks = ViewBindings.findChildViewById(rootView, id);
      if (textRemarks == null) {
        break missingId;
      }

      return new ItemRecyclerMainBinding((LinearLayout) rootView, imageFlag, textPing, textRemarks);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
