package com.quavivia.tunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.quavivia.tunnel.R;

/**
 * View binding class for the Action Guide item layout.
 * Provides type-safe access to views defined in R.layout.item_action_guide.
 */
public final class ItemActionGuideBinding implements ViewBinding {
    /**
     * Exposed only through getRoot; the child views are public fields.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialButton btnOpenSettings;

    @NonNull
    public final TextView tvActionDescription;

    @NonNull
    public final TextView tvActionSteps;

    @NonNull
    public final TextView tvActionTitle;

    private ItemActionGuideBinding(@NonNull MaterialCardView rootView,
            @NonNull MaterialButton btnOpenSettings,
            @NonNull TextView tvActionDescription,
            @NonNull TextView tvActionSteps,
            @NonNull TextView tvActionTitle) {
        this.rootView = rootView;
        this.btnOpenSettings = btnOpenSettings;
        this.tvActionDescription = tvActionDescription;
        this.tvActionSteps = tvActionSteps;
        this.tvActionTitle = tvActionTitle;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    /**
     * Inflate a new ItemActionGuideBinding using the passed in LayoutInflater.
     *
     * @param inflater The LayoutInflater used to inflate the layout.
     * @return A new ItemActionGuideBinding.
     */
    @NonNull
    public static ItemActionGuideBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, layout_* attributes on the card root are not applied.
        return inflate(inflater, null, false);
    }

    /**
     * Inflate a new ItemActionGuideBinding using the passed in LayoutInflater.
     *
     * @param inflater The LayoutInflater used to inflate the layout.
     * @param parent The parent view used for the root view's LayoutParams and,
     *        if attachToParent is true, to attach the layout to.
     * @param attachToParent Whether the inflated hierarchy should be attached to the
     *        parent view. If false, parent is only used to create the correct subclass
     *        of LayoutParams for the root view in the XML.
     * @return A new ItemActionGuideBinding.
     */
    @NonNull
    public static ItemActionGuideBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is added after inflating, not by the inflater, so root is the card itself
        // rather than parent and can be passed straight to bind.
        View root = inflater.inflate(R.layout.item_action_guide, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Bind the views in the given root view to a new ItemActionGuideBinding object.
     *
     * @param rootView The root view of the inflated layout.
     * @return A new ItemActionGuideBinding.
     * @throws NullPointerException if a required view is missing.
     */
    @NonNull
    public static ItemActionGuideBinding bind(@NonNull View rootView) {
        int id;
        // A missing view breaks to the throw below. id keeps its last assigned value, so the
        // exception names the first absent view in the order button, description, steps, title.
        missingId: {
            id = R.id.btnOpenSettings;
            MaterialButton btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenSettings == null) {
                break missingId;
            }
            id = R.id.tvActionDescription;
            TextView tvActionDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvActionDescription == null) {
                break missingId;
            }
            id = R.id.tvActionSteps;
            TextView tvActionSteps = ViewBindings.findChildViewById(rootView, id);
            if (tvActionSteps == null) {
                break missingId;
            }
            id = R.id.tvActionTitle;
            TextView tvActionTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvActionTitle == null) {
                break missingId;
            }

            // bind only accepts the root of item_action_guide; a root that is not a
            // MaterialCardView throws ClassCastException.
            return new ItemActionGuideBinding((MaterialCardView) rootView, btnOpenSettings,
                    tvActionDescription, tvActionSteps, tvActionTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
