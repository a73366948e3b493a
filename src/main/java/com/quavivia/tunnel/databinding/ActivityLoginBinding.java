/*
 * Binds the login screen's view tree to typed fields so callers reach each widget without repeated
 * lookups. Callers either use inflate, which builds the tree from R.layout.activity_login and
 * hands it to bind, or call bind directly on a tree they already hold. bind resolves sixteen child
 * views by id in a fixed order and constructs the binding only when every one is found; otherwise
 * it throws, naming the first absent id. Fields are final and set once, so a binding keeps
 * pointing at the views found when it was built.
 */
package com.quavivia.tunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quavivia.tunnel.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which hands it back typed as a FrameLayout
   * rather than a plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialAutoCompleteTextView actLanguage;

  @NonNull
  public final MaterialButton btnGoRegister;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnSendCode;

  @NonNull
  public final TextInputEditText etAccount;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final LinearLayout layoutCodeLogin;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RadioButton rbCodeLogin;

  @NonNull
  public final RadioButton rbPasswordLogin;

  @NonNull
  public final RadioGroup rgLoginMode;

  @NonNull
  public final TextInputLayout tilAccount;

  @NonNull
  public final TextInputLayout tilLanguage;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextView tvOfficialWebsite;

  /**
   * Private, so instances come only from bind after each argument has been checked for null; the
   * constructor stores references without checking them.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialAutoCompleteTextView actLanguage,
      @NonNull MaterialButton btnGoRegister, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnSendCode, @NonNull TextInputEditText etAccount,
      @NonNull TextInputEditText etCode, @NonNull TextInputEditText etPassword,
      @NonNull LinearLayout layoutCodeLogin, @NonNull ProgressBar progressBar,
      @NonNull RadioButton rbCodeLogin, @NonNull RadioButton rbPasswordLogin,
      @NonNull RadioGroup rgLoginMode, @NonNull TextInputLayout tilAccount,
      @NonNull TextInputLayout tilLanguage, @NonNull TextInputLayout tilPassword,
      @NonNull TextView tvOfficialWebsite) {
    this.rootView = rootView;
    this.actLanguage = actLanguage;
    this.btnGoRegister = btnGoRegister;
    this.btnLogin = btnLogin;
    this.btnSendCode = btnSendCode;
    this.etAccount = etAccount;
    this.etCode = etCode;
    this.etPassword = etPassword;
    this.layoutCodeLogin = layoutCodeLogin;
    this.progressBar = progressBar;
    this.rbCodeLogin = rbCodeLogin;
    this.rbPasswordLogin = rbPasswordLogin;
    this.rgLoginMode = rgLoginMode;
    this.tilAccount = tilAccount;
    this.tilLanguage = tilLanguage;
    this.tilPassword = tilPassword;
    this.tvOfficialWebsite = tvOfficialWebsite;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, which holds because bind casts the root to
   * that type before constructing.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the inflater has no container to derive layout params from and the
   * root's parent-dependent layout attributes are not applied.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still lets the parent supply layout params for the
    // root. Attaching by hand below keeps root bound to the inflated view itself, since inflate
    // with attachToRoot true would return the parent instead.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null for this call to succeed.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree built from activity_login, whether made by inflate or obtained elsewhere; the
   * lookups search beneath rootView, and rootView must itself be a FrameLayout for the final cast.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id is assigned before every lookup so that on a break it still holds the id that came back
      // null; if actLanguage is found but btnGoRegister is not, id equals R.id.btnGoRegister when
      // control reaches the throw.
      id = R.id.actLanguage;
      // findChildViewById is generic in its return type, so a view of another class under this id
      // fails with ClassCastException here rather than yielding null.
      MaterialAutoCompleteTextView actLanguage = ViewBindings.findChildViewById(rootView, id);
      if (actLanguage == null) {
        break missingId;
      }

      id = R.id.btnGoRegister;
      MaterialButton btnGoRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnGoRegister == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnSendCode;
      MaterialButton btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.etAccount;
      TextInputEditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.layoutCodeLogin;
      LinearLayout layoutCodeLogin = ViewBindings.findChildViewById(rootView, id);
      if (layoutCodeLogin == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rbCodeLogin;
      RadioButton rbCodeLogin = ViewBindings.findChildViewById(rootView, id);
      if (rbCodeLogin == null) {
        break missingId;
      }

      id = R.id.rbPasswordLogin;
      RadioButton rbPasswordLogin = ViewBindings.findChildViewById(rootView, id);
      if (rbPasswordLogin == null) {
        break missingId;
      }

      id = R.id.rgLoginMode;
      RadioGroup rgLoginMode = ViewBindings.findChildViewById(rootView, id);
      if (rgLoginMode == null) {
        break missingId;
      }

      id = R.id.tilAccount;
      TextInputLayout tilAccount = ViewBindings.findChildViewById(rootView, id);
      if (tilAccount == null) {
        break missingId;
      }

      id = R.id.tilLanguage;
      TextInputLayout tilLanguage = ViewBindings.findChildViewById(rootView, id);
      if (tilLanguage == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tvOfficialWebsite;
      TextView tvOfficialWebsite = ViewBindings.findChildViewById(rootView, id);
      if (tvOfficialWebsite == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeed; a root of some other view class throws
      // ClassCastException here instead of the missing-view error.
      return new ActivityLoginBinding((FrameLayout) rootView, actLanguage, btnGoRegister, btnLogin,
          btnSendCode, etAccount, etCode, etPassword, layoutCodeLogin, progressBar, rbCodeLogin,
          rbPasswordLogin, rgLoginMode, tilAccount, tilLanguage, tilPassword, tvOfficialWebsite);
    }
    // getResourceName gives the "package:type/entry" form, e.g.
    // "com.quavivia.tunnel:id/btnLogin" when the login button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, so id names a lookup that returned null and any views after it
    // were never looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
