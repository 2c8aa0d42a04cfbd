/*
 * Wraps the widget_switch layout, whose root LinearLayout is the only bound view, so layoutSwitch
 * and getRoot return the same object.
 */
package com.alrevex.enter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alrevex.enter.R;

public final class WidgetSwitchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutSwitch;

  private WidgetSwitchBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout layoutSwitch) {
    this.rootView = rootView;
    this.layoutSwitch = layoutSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view only on request, so parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSwitchBinding bind(@NonNull View rootView) {
    // The explicit check throws a NullPointerException labelled rootView before the cast runs.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is needed because the named view is the root itself, and a root that is not
    // a LinearLayout fails this cast.
    LinearLayout layoutSwitch = (LinearLayout) rootView;

    return new WidgetSwitchBinding((LinearLayout) rootView, layoutSwitch);
  }
}
