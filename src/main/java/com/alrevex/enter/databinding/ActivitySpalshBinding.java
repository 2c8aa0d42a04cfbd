/*
 * Gives typed access to the four required children of the activity_spalsh layout: the progress
 * indicator, textInfo, textPercentage and textView2. The inflate methods build the layout without
 * letting the inflater attach it, then pass the root to bind. bind checks each id in turn and
 * either returns the binding or throws, naming the first id that was missing.
 */
package com.alrevex.enter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.alrevex.enter.R;

/**
 * View binding for activity_spalsh, the progress screen that SplashActivity and InfoActivity share.
 */
public final class ActivitySpalshBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the root to LinearLayout only after all four children are
   * found.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final TextView textInfo;

  @NonNull
  public final TextView textPercentage;

  @NonNull
  public final TextView textView2;

  private ActivitySpalshBinding(@NonNull LinearLayout rootView, @NonNull LinearProgressIndicator progress, @NonNull TextView textInfo, @NonNull TextView textPercentage, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.progress = progress;
    this.textInfo = textInfo;
    this.textPercentage = textPercentage;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySpalshBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the root itself, so parent only supplies layout params. When
   * attachToParent is true the root is added by hand, which needs parent to be non-null.
   */
  @NonNull
  public static ActivitySpalshBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_spalsh, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up progress, textInfo, textPercentage and textView2 in that order and gives up at the
   * first one absent. A root of another type than LinearLayout throws a ClassCastException at the
   * final cast, not the missing-view error.
   */
  @NonNull
  public static ActivitySpalshBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set just before each lookup so that, when the block is left early, it still names
      // the missing view for the message below.
      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.textInfo;
      TextView textInfo = ViewBindings.findChildViewById(rootView, id);
      if (textInfo == null) {
        break missingId;
      }

      id = R.id.textPercentage;
      TextView textPercentage = ViewBindings.findChildViewById(rootView, id);
      if (textPercentage == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new ActivitySpalshBinding((LinearLayout) rootView, progress, textInfo, textPercentage, textView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
