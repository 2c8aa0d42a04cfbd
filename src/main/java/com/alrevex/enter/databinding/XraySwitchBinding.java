/*
 * Wraps the xray_switch layout, whose root is a single MaterialSwitch with no children to look up,
 * and getRoot returns that switch.
 */
package com.alrevex.enter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.alrevex.enter.R;

public final class XraySwitchBinding implements ViewBinding {
  @NonNull
  private final MaterialSwitch rootView;

  private XraySwitchBinding(@NonNull MaterialSwitch rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialSwitch getRoot() {
    return rootView;
  }

  @NonNull
  public static XraySwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static XraySwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent supplies layout params and receives the view only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.xray_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static XraySwitchBinding bind(@NonNull View rootView) {
    // A null root is rejected with a labelled NullPointerException, and a root of any other type
    // fails the MaterialSwitch cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new XraySwitchBinding((MaterialSwitch) rootView);
  }
}
