/*
 * Gives typed access to the views of the activity_main2 layout. The inflate methods build the
 * layout and pass its root to bind. bind looks up each required child by id in a fixed order and
 * either returns a binding with all fifteen public fields set or throws, naming the first id it
 * could not find. getRoot and drawerLayout return the same DrawerLayout object. The host drives
 * the main screen through the ids behind several of these fields: cardServers opens the server
 * list, btnConnect connects and disconnects, linGetPing tests the connection and
 * textConnectionStatus2 shows each outcome.
 */
package com.alrevex.enter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.alrevex.enter.R;

/**
 * View binding for activity_main2. slideSheetBah is the CoordinatorLayout that the servers_side
 * sheet is inflated into.
 */
public final class ActivityMain2Binding implements ViewBinding {
  /**
   * The root as inflated: getRoot returns it, and drawerLayout refers to the same object because
   * bind casts the root for both.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final FrameLayout adFrame;

  @NonNull
  public final AppBarLayout appBarLayout;

  /**
   * Each click toggles the connection. The host clicks it once to connect, which may first start
   * the system VPN permission request, and clicks it again to disconnect.
   */
  @NonNull
  public final MaterialButton btnConnect;

  /**
   * A click opens the server side sheet inside slideSheetBah. The host closes the sheet again
   * through close_icon_button.
   */
  @NonNull
  public final MaterialCardView cardServers;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ImageView imageFlag;

  /**
   * A click measures the delay to the connected server. The host then waits for
   * textConnectionStatus2 to contain "ms".
   */
  @NonNull
  public final LinearLayout linGetPing;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final CircularProgressIndicator progressConnection;

  @NonNull
  public final CoordinatorLayout slideSheetBah;

  @NonNull
  public final TextView textConnectionStatus;

  /**
   * Holds the connected or not_connected string, or a delay after a ping. The host polls this text
   * to know when a connect, disconnect or ping has finished.
   */
  @NonNull
  public final TextView textConnectionStatus2;

  @NonNull
  public final TextView textSelectedServerName;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView version;

  /**
   * Private, so instances come only from bind, which has already checked that none of these views
   * is null.
   */
  private ActivityMain2Binding(@NonNull DrawerLayout rootView, @NonNull FrameLayout adFrame, @NonNull AppBarLayout appBarLayout, @NonNull MaterialButton btnConnect, @NonNull MaterialCardView cardServers, @NonNull DrawerLayout drawerLayout, @NonNull ImageView imageFlag, @NonNull LinearLayout linGetPing, @NonNull NavigationView navView, @NonNull CircularProgressIndicator progressConnection, @NonNull CoordinatorLayout slideSheetBah, @NonNull TextView textConnectionStatus, @NonNull TextView textConnectionStatus2, @NonNull TextView textSelectedServerName, @NonNull MaterialToolbar toolbar, @NonNull TextView version) {
    this.rootView = rootView;
    this.adFrame = adFrame;
    this.appBarLayout = appBarLayout;
    this.btnConnect = btnConnect;
    this.cardServers = cardServers;
    this.drawerLayout = drawerLayout;
    this.imageFlag = imageFlag;
    this.linGetPing = linGetPing;
    this.navView = navView;
    this.progressConnection = progressConnection;
    this.slideSheetBah = slideSheetBah;
    this.textConnectionStatus = textConnectionStatus;
    this.textConnectionStatus2 = textConnectionStatus2;
    this.textSelectedServerName = textSelectedServerName;
    this.toolbar = toolbar;
    this.version = version;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityMain2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so a parent only shapes the root's layout params.
   * The root is then added by hand, which is why attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ActivityMain2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works through the ids in a fixed order and stops at the first absent view, so only one missing
   * id is reported even when several are absent. A root that is not a DrawerLayout fails at the
   * drawerLayout cast with a ClassCastException instead of the missing-view error.
   */
  @NonNull
  public static ActivityMain2Binding bind(@NonNull View rootView) {
    int id;
    // Leaving this labelled block early is the failure path. Reaching its end returns a complete
    // binding.
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the id of the
      // view that was not found.
      id = R.id.adFrame;
      FrameLayout adFrame = ViewBindings.findChildViewById(rootView, id);
      if (adFrame == null) {
        break missingId;
      }

      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.cardServers;
      MaterialCardView cardServers = ViewBindings.findChildViewById(rootView, id);
      if (cardServers == null) {
        break missingId;
      }

      // drawerLayout is the root itself, so it is cast rather than looked up.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.imageFlag;
      ImageView imageFlag = ViewBindings.findChildViewById(rootView, id);
      if (imageFlag == null) {
        break missingId;
      }

      id = R.id.linGetPing;
      LinearLayout linGetPing = ViewBindings.findChildViewById(rootView, id);
      if (linGetPing == null) {
        break missingId;
      }

      id = R.id.navView;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.progressConnection;
      CircularProgressIndicator progressConnection = ViewBindings.findChildViewById(rootView, id);
      if (progressConnection == null) {
        break missingId;
      }

      id = R.id.slideSheetBah;
      CoordinatorLayout slideSheetBah = ViewBindings.findChildViewById(rootView, id);
      if (slideSheetBah == null) {
        break missingId;
      }

      id = R.id.textConnectionStatus;
      TextView textConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (textConnectionStatus == null) {
        break missingId;
      }

      id = R.id.textConnectionStatus2;
      TextView textConnectionStatus2 = ViewBindings.findChildViewById(rootView, id);
      if (textConnectionStatus2 == null) {
        break missingId;
      }

      id = R.id.textSelectedServerName;
      TextView textSelectedServerName = ViewBindings.findChildViewById(rootView, id);
      if (textSelectedServerName == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      return new ActivityMain2Binding((DrawerLayout) rootView, adFrame, appBarLayout, btnConnect, cardServers, drawerLayout, imageFlag, linGetPing, navView, progressConnection, slideSheetBah, textConnectionStatus, textConnectionStatus2, textSelectedServerName, toolbar, version);
    }
    // getResourceName turns the numeric id into its package:type/name form, for example
    // com.alrevex.enter:id/btnConnect, so the message names the absent view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
