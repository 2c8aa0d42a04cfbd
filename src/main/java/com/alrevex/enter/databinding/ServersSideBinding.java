/*
 * Binds the servers_side layout by inflating it and finding its card, close button, list and two
 * text views by id, then keeping typed references to them. inflate creates the view and passes it
 * to bind, and callers can also call bind on a view that is already inflated. getRoot returns the
 * outer FrameLayout. bind stops at the first id it cannot find and throws a NullPointerException
 * naming that id.
 */
package com.alrevex.enter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.alrevex.enter.R;

public final class ServersSideBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final MaterialButton closeIconButton;

  @NonNull
  public final RecyclerView sideRecyclerView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView5;

  /**
   * Holds the same object as rootView, because bind passes the root for both.
   */
  @NonNull
  public final FrameLayout verticallyScrollingSideSheetContainer;

  private ServersSideBinding(@NonNull FrameLayout rootView, @NonNull MaterialCardView card,
      @NonNull MaterialButton closeIconButton, @NonNull RecyclerView sideRecyclerView,
      @NonNull TextView textView, @NonNull TextView textView5,
      @NonNull FrameLayout verticallyScrollingSideSheetContainer) {
    this.rootView = rootView;
    this.card = card;
    this.closeIconButton = closeIconButton;
    this.sideRecyclerView = sideRecyclerView;
    this.textView = textView;
    this.textView5 = textView5;
    this.verticallyScrollingSideSheetContainer = verticallyScrollingSideSheetContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ServersSideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServersSideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, so the view takes layout params from parent without being
    // added to it. It is added below only on request, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.servers_side, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServersSideBinding bind(@NonNull View rootView) {
    // id keeps the last id tried, so the code after the block can name the view that was not
    // found.
    int id;
    // Each lookup that returns null breaks out of this block, so the return runs only when all
    // five views are found. For example, if card exists but close_icon_button does not, id stays
    // at R.id.close_icon_button and the exception names it.
    missingId: {
      id = R.id.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.close_icon_button;
      MaterialButton closeIconButton = ViewBindings.findChildViewById(rootView, id);
      if (closeIconButton == null) {
        break missingId;
      }

      id = R.id.sideRecyclerView;
      RecyclerView sideRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (sideRecyclerView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      // The root itself serves as this container, and the cast throws ClassCastException if the
      // root is not a FrameLayout.
      FrameLayout verticallyScrollingSideSheetContainer = (FrameLayout) rootView;

      return new ServersSideBinding((FrameLayout) rootView, card, closeIconButton, sideRecyclerView,
          textView, textView5, verticallyScrollingSideSheetContainer);
    }
    // Reached only after a break, this turns the numeric id into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
