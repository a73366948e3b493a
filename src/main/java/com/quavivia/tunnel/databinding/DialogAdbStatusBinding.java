package com.quavivia.tunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavivia.tunnel.R;

/**
 * View binding class for the ADB Status dialog layout.
 * Provides type-safe access to views defined in R.layout.dialog_adb_status.
 */
public final class DialogAdbStatusBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout containerActions;

    /**
     * The four status rows are bindings for included layouts, each wrapping its own LinearLayout
     * root.
     */
    @NonNull
    public final ItemStatusCheckBinding statusDeveloper;

    @NonNull
    public final ItemStatusCheckBinding statusTcp;

    @NonNull
    public final ItemStatusCheckBinding statusUsb;

    @NonNull
    public final ItemStatusCheckBinding statusWireless;

    @NonNull
    public final TextView tvReady;

    private DialogAdbStatusBinding(@NonNull ScrollView rootView,
            @NonNull LinearLayout containerActions,
            @NonNull ItemStatusCheckBinding statusDeveloper,
            @NonNull ItemStatusCheckBinding statusTcp,
            @NonNull ItemStatusCheckBinding statusUsb,
            @NonNull ItemStatusCheckBinding statusWireless,
            @NonNull TextView tvReady) {
        this.rootView = rootView;
        this.containerActions = containerActions;
        this.statusDeveloper = statusDeveloper;
        this.statusTcp = statusTcp;
        this.statusUsb = statusUsb;
        this.statusWireless = statusWireless;
        this.tvReady = tvReady;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflate a new DialogAdbStatusBinding using the passed in LayoutInflater.
     *
     * @param inflater The LayoutInflater used to inflate the layout.
     * @return A new DialogAdbStatusBinding.
     */
    @NonNull
    public static DialogAdbStatusBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so layout_* attributes on the XML root are not applied.
        return inflate(inflater, null, false);
    }

    /**
     * Inflate a new DialogAdbStatusBinding using the passed in LayoutInflater.
     *
     * @param inflater The LayoutInflater used to inflate the layout.
     * @param parent The parent view used for the root view's LayoutParams and,
     *        if attachToParent is true, to attach the layout to.
     * @param attachToParent Whether the inflated hierarchy should be attached to the
     *        parent view. If false, parent is only used to create the correct subclass
     *        of LayoutParams for the root view in the XML.
     * @return A new DialogAdbStatusBinding.
     */
    @NonNull
    public static DialogAdbStatusBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and adding afterwards means root is always the layout's own root
        // rather than parent, which is what bind expects; parent still supplies the LayoutParams.
        View root = inflater.inflate(R.layout.dialog_adb_status, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Bind the views in the given root view to a new DialogAdbStatusBinding object.
     *
     * @param rootView The root view of the inflated layout.
     * @return A new DialogAdbStatusBinding.
     * @throws NullPointerException if a required view is missing.
     */
    @NonNull
    public static DialogAdbStatusBinding bind(@NonNull View rootView) {
        int id;
        // Labeled block: any missing view breaks out to the throw below, with id still holding the
        // last resource tried, so the message names the first missing view in the order checked
        // here.
        missingId: {
            id = R.id.containerActions;
            LinearLayout containerActions = ViewBindings.findChildViewById(rootView, id);
            if (containerActions == null) {
                break missingId;
            }
            id = R.id.statusDeveloper;
            View statusDeveloper = ViewBindings.findChildViewById(rootView, id);
            if (statusDeveloper == null) {
                break missingId;
            }
            // Each status row is an included item_status_check layout, and its own bind throws if
            // its icon or title is missing, before the later rows are looked up.
            ItemStatusCheckBinding statusDeveloperBinding = ItemStatusCheckBinding.bind(statusDeveloper);
            id = R.id.statusTcp;
            View statusTcp = ViewBindings.findChildViewById(rootView, id);
            if (statusTcp == null) {
                break missingId;
            }
            ItemStatusCheckBinding statusTcpBinding = ItemStatusCheckBinding.bind(statusTcp);
            id = R.id.statusUsb;
            View statusUsb = ViewBindings.findChildViewById(rootView, id);
            if (statusUsb == null) {
                break missingId;
            }
            ItemStatusCheckBinding statusUsbBinding = ItemStatusCheckBinding.bind(statusUsb);
            id = R.id.statusWireless;
            View statusWireless = ViewBindings.findChildViewById(rootView, id);
            if (statusWireless == null) {
                break missingId;
            }
            ItemStatusCheckBinding statusWirelessBinding = ItemStatusCheckBinding.bind(statusWireless);
            id = R.id.tvReady;
            TextView tvReady = ViewBindings.findChildViewById(rootView, id);
            if (tvReady == null) {
                break missingId;
            }

            // rootView must be the ScrollView root of dialog_adb_status; any other root type fails
            // this cast with ClassCastException.
            return new DialogAdbStatusBinding((ScrollView) rootView, containerActions,
                    statusDeveloperBinding, statusTcpBinding, statusUsbBinding, statusWirelessBinding,
                    tvReady);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
