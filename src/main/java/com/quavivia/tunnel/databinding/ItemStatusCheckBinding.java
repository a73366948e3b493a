package com.quavivia.tunnel.databinding;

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

import com.quavivia.tunnel.R;

/**
 * View binding class for the Status Check item layout.
 * Provides type-safe access to views defined in R.layout.item_status_check.
 */
public final class ItemStatusCheckBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivStatusIcon;

    @NonNull
    public final TextView tvStatusTitle;

    private ItemStatusCheckBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView ivStatusIcon,
            @NonNull TextView tvStatusTitle) {
        this.rootView = rootView;
        this.ivStatusIcon = ivStatusIcon;
        this.tvStatusTitle = tvStatusTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate a new ItemStatusCheckBinding using the passed in LayoutInflater.
     *
     * @param inflater The LayoutInflater used to inflate the layout.
     * @return A new ItemStatusCheckBinding.
     */
    @NonNull
    public static ItemStatusCheckBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, layout_* attributes on the root are not applied.
        return inflate(inflater, null, false);
    }

    /**
     * Inflate a new ItemStatusCheckBinding using the passed in LayoutInflater.
     *
     * @param inflater The LayoutInflater used to inflate the layout.
     * @param parent The parent view used for the root view's LayoutParams and,
     *        if attachToParent is true, to attach the layout to.
     * @param attachToParent Whether the inflated hierarchy should be attached to the
     *        parent view. If false, parent is only used to create the correct subclass
     *        of LayoutParams for the root view in the XML.
     * @return A new ItemStatusCheckBinding.
     */
    @NonNull
    public static ItemStatusCheckBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching after inflate keeps root as the LinearLayout itself, not parent, so bind sees
        // the expected root.
        View root = inflater.inflate(R.layout.item_status_check, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Bind the views in the given root view to a new ItemStatusCheckBinding object.
     *
     * @param rootView The root view of the inflated layout.
     * @return A new ItemStatusCheckBinding.
     * @throws NullPointerException if a required view is missing.
     */
    @NonNull
    public static ItemStatusCheckBinding bind(@NonNull View rootView) {
        int id;
        // Both lookups share this block: a null breaks to the throw, which reports the resource
        // name of whichever id was being looked up.
        missingId: {
            id = R.id.ivStatusIcon;
            ImageView ivStatusIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivStatusIcon == null) {
                break missingId;
            }
            id = R.id.tvStatusTitle;
            TextView tvStatusTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvStatusTitle == null) {
                break missingId;
            }

            // Any root that is not a LinearLayout fails this cast. DialogAdbStatusBinding binds
            // its included status rows through here, so each row needs a LinearLayout root.
            return new ItemStatusCheckBinding((LinearLayout) rootView, ivStatusIcon, tvStatusTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
