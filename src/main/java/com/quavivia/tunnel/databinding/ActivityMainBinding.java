/*
 * Wraps the main screen's view tree so its buttons, status rows, badges and text fields are
 * reachable through typed final fields. inflate builds the tree from R.layout.activity_main and
 * passes it to bind; bind can also be called on an existing tree. bind looks up eighteen child
 * views by id, one after another, and only when all are present does it cast the root to
 * LinearLayout and construct the binding. The first lookup that returns null stops the sequence
 * and leads to an exception carrying that view's resource name.
 */
package com.quavivia.tunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.quavivia.tunnel.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private and returned by getRoot as a LinearLayout, matching the cast applied to the root in
   * bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCheckAdb;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnWirelessPair;

  @NonNull
  public final LinearLayout remoteStatusBadge;

  /**
   * Declared as a plain View, so the lookup accepts any widget class under this id and callers get
   * only the members of View.
   */
  @NonNull
  public final View remoteStatusIndicator;

  @NonNull
  public final LinearLayout statusRows;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout tunnelStatusBadge;

  /**
   * Also a plain View, like the remote indicator, so whatever view class the layout uses under
   * this id passes the lookup.
   */
  @NonNull
  public final View tunnelStatusIndicator;

  @NonNull
  public final TextView tvAdbStatus;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvRegistrationStatus;

  @NonNull
  public final TextView tvRemoteStatus;

  @NonNull
  public final TextView tvStatusDetail;

  @NonNull
  public final TextView tvTunnelStatus;

  /**
   * Only bind calls this, after confirming each of the eighteen views is non-null, so every public
   * field is set to a found view.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCheckAdb,
      @NonNull MaterialButton btnConnect, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnRegister, @NonNull MaterialButton btnWirelessPair,
      @NonNull LinearLayout remoteStatusBadge, @NonNull View remoteStatusIndicator,
      @NonNull LinearLayout statusRows, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayout tunnelStatusBadge, @NonNull View tunnelStatusIndicator,
      @NonNull TextView tvAdbStatus, @NonNull TextView tvAppVersion, @NonNull TextView tvPhone,
      @NonNull TextView tvRegistrationStatus, @NonNull TextView tvRemoteStatus,
      @NonNull TextView tvStatusDetail, @NonNull TextView tvTunnelStatus) {
    this.rootView = rootView;
    this.btnCheckAdb = btnCheckAdb;
    this.btnConnect = btnConnect;
    this.btnLogout = btnLogout;
    this.btnRegister = btnRegister;
    this.btnWirelessPair = btnWirelessPair;
    this.remoteStatusBadge = remoteStatusBadge;
    this.remoteStatusIndicator = remoteStatusIndicator;
    this.statusRows = statusRows;
    this.toolbar = toolbar;
    this.tunnelStatusBadge = tunnelStatusBadge;
    this.tunnelStatusIndicator = tunnelStatusIndicator;
    this.tvAdbStatus = tvAdbStatus;
    this.tvAppVersion = tvAppVersion;
    this.tvPhone = tvPhone;
    this.tvRegistrationStatus = tvRegistrationStatus;
    this.tvRemoteStatus = tvRemoteStatus;
    this.tvStatusDetail = tvStatusDetail;
    this.tvTunnelStatus = tvTunnelStatus;
  }

  /**
   * Returns the same LinearLayout that bind received, not a copy or a child.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflated root gets no layout params from a container, so use the
   * three-argument form when a parent is known.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, so root is always the inflated layout and not
    // the parent that inflate would otherwise return; the parent, if given, still supplies layout
    // params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every lookup runs beneath rootView, and rootView must be a LinearLayout for the cast at the
   * end to succeed.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Setting id ahead of each lookup keeps it pointing at the view just requested; if toolbar
      // is the first null, id holds R.id.toolbar after the break.
      id = R.id.btnCheckAdb;
      // The generic return is cast to MaterialButton at this assignment, so a view of a different
      // class under this id throws ClassCastException instead of breaking out.
      MaterialButton btnCheckAdb = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckAdb == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnWirelessPair;
      MaterialButton btnWirelessPair = ViewBindings.findChildViewById(rootView, id);
      if (btnWirelessPair == null) {
        break missingId;
      }

      id = R.id.remoteStatusBadge;
      LinearLayout remoteStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (remoteStatusBadge == null) {
        break missingId;
      }

      id = R.id.remoteStatusIndicator;
      // Typed as View, so this lookup can fail only on absence, never on the view's class.
      View remoteStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (remoteStatusIndicator == null) {
        break missingId;
      }

      id = R.id.statusRows;
      LinearLayout statusRows = ViewBindings.findChildViewById(rootView, id);
      if (statusRows == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tunnelStatusBadge;
      LinearLayout tunnelStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tunnelStatusBadge == null) {
        break missingId;
      }

      id = R.id.tunnelStatusIndicator;
      View tunnelStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tunnelStatusIndicator == null) {
        break missingId;
      }

      id = R.id.tvAdbStatus;
      TextView tvAdbStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAdbStatus == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvRegistrationStatus;
      TextView tvRegistrationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRegistrationStatus == null) {
        break missingId;
      }

      id = R.id.tvRemoteStatus;
      TextView tvRemoteStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRemoteStatus == null) {
        break missingId;
      }

      id = R.id.tvStatusDetail;
      TextView tvStatusDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusDetail == null) {
        break missingId;
      }

      id = R.id.tvTunnelStatus;
      TextView tvTunnelStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTunnelStatus == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups found their view; a root that is not a LinearLayout
      // throws ClassCastException here rather than the missing-view error.
      return new ActivityMainBinding((LinearLayout) rootView, btnCheckAdb, btnConnect, btnLogout,
          btnRegister, btnWirelessPair, remoteStatusBadge, remoteStatusIndicator, statusRows,
          toolbar, tunnelStatusBadge, tunnelStatusIndicator, tvAdbStatus, tvAppVersion, tvPhone,
          tvRegistrationStatus, tvRemoteStatus, tvStatusDetail, tvTunnelStatus);
    }
    // Yields "package:type/entry", e.g. "com.quavivia.tunnel:id/toolbar" if the toolbar is
    // absent. The message is carried by a NullPointerException, which callers need not declare or
    // catch.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only by a break, so views checked after the failing one were never looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
