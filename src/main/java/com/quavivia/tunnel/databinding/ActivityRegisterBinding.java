/*
 * Connects the registration screen's view tree to typed final fields for its phone, password and
 * code inputs, agreement checkbox, buttons and progress bar. The tree comes either from inflate,
 * which builds R.layout.activity_register and calls bind, or from a caller handing an existing
 * root to bind. bind looks up fifteen child views by id in a set order, stopping at the first
 * absent one and throwing with its resource name. Only when every lookup succeeds is the root cast
 * to FrameLayout and a binding constructed.
 */
package com.quavivia.tunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quavivia.tunnel.R;

public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as FrameLayout to match the cast made in bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialAutoCompleteTextView actLanguage;

  @NonNull
  public final MaterialButton btnGoLogin;

  @NonNull
  public final MaterialButton btnRegisterAccount;

  @NonNull
  public final MaterialButton btnSendRegisterCode;

  /**
   * Resolved as a MaterialCheckBox, so a different view class under cbAgreement fails the lookup
   * with ClassCastException rather than null.
   */
  @NonNull
  public final MaterialCheckBox cbAgreement;

  @NonNull
  public final TextInputEditText etRegisterCode;

  @NonNull
  public final TextInputEditText etRegisterPassword;

  @NonNull
  public final TextInputEditText etRegisterPhone;

  @NonNull
  public final LinearLayout layoutRegisterCode;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputLayout tilLanguage;

  @NonNull
  public final TextInputLayout tilRegisterPassword;

  @NonNull
  public final TextInputLayout tilRegisterPhone;

  @NonNull
  public final TextView tvAgreementText;

  @NonNull
  public final TextView tvOfficialWebsite;

  /**
   * Private so that bind is the only route in; by then all fifteen views have been found, so no
   * field holds null.
   */
  private ActivityRegisterBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialAutoCompleteTextView actLanguage,
      @NonNull MaterialButton btnGoLogin, @NonNull MaterialButton btnRegisterAccount,
      @NonNull MaterialButton btnSendRegisterCode, @NonNull MaterialCheckBox cbAgreement,
      @NonNull TextInputEditText etRegisterCode, @NonNull TextInputEditText etRegisterPassword,
      @NonNull TextInputEditText etRegisterPhone, @NonNull LinearLayout layoutRegisterCode,
      @NonNull ProgressBar progressBar, @NonNull TextInputLayout tilLanguage,
      @NonNull TextInputLayout tilRegisterPassword, @NonNull TextInputLayout tilRegisterPhone,
      @NonNull TextView tvAgreementText, @NonNull TextView tvOfficialWebsite) {
    this.rootView = rootView;
    this.actLanguage = actLanguage;
    this.btnGoLogin = btnGoLogin;
    this.btnRegisterAccount = btnRegisterAccount;
    this.btnSendRegisterCode = btnSendRegisterCode;
    this.cbAgreement = cbAgreement;
    this.etRegisterCode = etRegisterCode;
    this.etRegisterPassword = etRegisterPassword;
    this.etRegisterPhone = etRegisterPhone;
    this.layoutRegisterCode = layoutRegisterCode;
    this.progressBar = progressBar;
    this.tilLanguage = tilLanguage;
    this.tilRegisterPassword = tilRegisterPassword;
    this.tilRegisterPhone = tilRegisterPhone;
    this.tvAgreementText = tvAgreementText;
    this.tvOfficialWebsite = tvOfficialWebsite;
  }

  /**
   * Gives back the root passed to bind, narrowed from View to FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * No parent means no container to build layout params from, so the root's parent-dependent
   * layout attributes are not applied.
   */
  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps root as the inflated layout even when a parent is
    // given, while the parent still provides layout params; attaching is then done by hand.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true makes this call fail before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must contain every id below and itself be a FrameLayout; a root inflated from another
   * layout stops at its first missing id.
   */
  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Assigning id before each lookup means the break leaves it on the view that was not found;
      // with btnGoLogin present but btnRegisterAccount absent, id ends as R.id.btnRegisterAccount.
      id = R.id.actLanguage;
      MaterialAutoCompleteTextView actLanguage = ViewBindings.findChildViewById(rootView, id);
      if (actLanguage == null) {
        break missingId;
      }

      id = R.id.btnGoLogin;
      MaterialButton btnGoLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnGoLogin == null) {
        break missingId;
      }

      id = R.id.btnRegisterAccount;
      MaterialButton btnRegisterAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnRegisterAccount == null) {
        break missingId;
      }

      id = R.id.btnSendRegisterCode;
      MaterialButton btnSendRegisterCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendRegisterCode == null) {
        break missingId;
      }

      id = R.id.cbAgreement;
      MaterialCheckBox cbAgreement = ViewBindings.findChildViewById(rootView, id);
      if (cbAgreement == null) {
        break missingId;
      }

      id = R.id.etRegisterCode;
      TextInputEditText etRegisterCode = ViewBindings.findChildViewById(rootView, id);
      if (etRegisterCode == null) {
        break missingId;
      }

      id = R.id.etRegisterPassword;
      TextInputEditText etRegisterPassword = ViewBindings.findChildViewById(rootView, id);
      if (etRegisterPassword == null) {
        break missingId;
      }

      id = R.id.etRegisterPhone;
      TextInputEditText etRegisterPhone = ViewBindings.findChildViewById(rootView, id);
      if (etRegisterPhone == null) {
        break missingId;
      }

      id = R.id.layoutRegisterCode;
      LinearLayout layoutRegisterCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutRegisterCode == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tilLanguage;
      TextInputLayout tilLanguage = ViewBindings.findChildViewById(rootView, id);
      if (tilLanguage == null) {
        break missingId;
      }

      id = R.id.tilRegisterPassword;
      TextInputLayout tilRegisterPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilRegisterPassword == null) {
        break missingId;
      }

      id = R.id.tilRegisterPhone;
      TextInputLayout tilRegisterPhone = ViewBindings.findChildViewById(rootView, id);
      if (tilRegisterPhone == null) {
        break missingId;
      }

      id = R.id.tvAgreementText;
      TextView tvAgreementText = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementText == null) {
        break missingId;
      }

      id = R.id.tvOfficialWebsite;
      TextView tvOfficialWebsite = ViewBindings.findChildViewById(rootView, id);
      if (tvOfficialWebsite == null) {
        break missingId;
      }

      // Runs only after all fifteen lookups succeed; the FrameLayout cast throws
      // ClassCastException if the root is some other view class.
      return new ActivityRegisterBinding((FrameLayout) rootView, actLanguage, btnGoLogin,
          btnRegisterAccount, btnSendRegisterCode, cbAgreement, etRegisterCode, etRegisterPassword,
          etRegisterPhone, layoutRegisterCode, progressBar, tilLanguage, tilRegisterPassword,
          tilRegisterPhone, tvAgreementText, tvOfficialWebsite);
    }
    // Gives "package:type/entry", e.g. "com.quavivia.tunnel:id/cbAgreement" when the agreement
    // checkbox is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, after which none of the remaining views were looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
