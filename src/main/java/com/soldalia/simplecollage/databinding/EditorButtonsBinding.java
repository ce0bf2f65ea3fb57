/*
 * Binds the editor's button row, a LinearLayout root with add, options and save buttons. inflate
 * creates the row and passes it to bind, which checks the three buttons in order and either
 * returns a binding with all of them set or throws naming the first id not found.
 */
package com.soldalia.simplecollage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.soldalia.simplecollage.R;
import com.google.android.material.button.MaterialButton;

public final class EditorButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addBtn;

  @NonNull
  public final MaterialButton optionsBtn;

  @NonNull
  public final MaterialButton saveBtn;

  /**
   * Private; only bind calls it, after confirming that none of the three buttons is null.
   */
  private EditorButtonsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton addBtn,
      @NonNull MaterialButton optionsBtn, @NonNull MaterialButton saveBtn) {
    this.rootView = rootView;
    this.addBtn = addBtn;
    this.optionsBtn = optionsBtn;
    this.saveBtn = saveBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditorButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditorButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the row, not the parent; with attachToParent true
    // the parent must be non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.editor_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditorButtonsBinding bind(@NonNull View rootView) {
    // Set before each lookup so the error path reports the button whose lookup failed; a missing
    // saveBtn, for example, leaves id at R.id.saveBtn after addBtn and optionsBtn have resolved.
    int id;
    missingId: {
      id = R.id.addBtn;
      MaterialButton addBtn = ViewBindings.findChildViewById(rootView, id);
      if (addBtn == null) {
        break missingId;
      }

      id = R.id.optionsBtn;
      MaterialButton optionsBtn = ViewBindings.findChildViewById(rootView, id);
      if (optionsBtn == null) {
        break missingId;
      }

      id = R.id.saveBtn;
      MaterialButton saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      return new EditorButtonsBinding((LinearLayout) rootView, addBtn, optionsBtn, saveBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
