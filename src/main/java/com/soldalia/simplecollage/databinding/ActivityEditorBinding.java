/*
 * Gives typed access to the editor screen's views, built from R.layout.activity_editor. Both
 * inflate overloads create the view tree and pass it to bind. bind looks up each required child
 * under the root and wraps the bar, buttons and preview children in their own bindings. Only then
 * does it call the private constructor. If any lookup fails, bind throws before an instance
 * exists, so a returned binding carries every looked-up view.
 */
package com.soldalia.simplecollage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.soldalia.simplecollage.R;

public final class ActivityEditorBinding implements ViewBinding {
  /**
   * Same LinearLayout as the public root field; this private reference is what getRoot returns for
   * the ViewBinding interface.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the result of AppBarBinding.bind on the child with id bar, not that child view itself;
   * buttons and preview below are held the same way.
   */
  @NonNull
  public final AppBarBinding bar;

  @NonNull
  public final EditorButtonsBinding buttons;

  @NonNull
  public final View content;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final TextView layoutHint;

  @NonNull
  public final RecyclerView layoutList;

  @NonNull
  public final EditorPreviewBinding preview;

  @NonNull
  public final LinearLayout root;

  /**
   * Private, so bind is the only way to get an instance; each argument is stored as given.
   */
  private ActivityEditorBinding(@NonNull LinearLayout rootView, @NonNull AppBarBinding bar,
      @NonNull EditorButtonsBinding buttons, @NonNull View content,
      @NonNull LinearLayout controls, @NonNull TextView layoutHint,
      @NonNull RecyclerView layoutList, @NonNull EditorPreviewBinding preview,
      @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.bar = bar;
    this.buttons = buttons;
    this.content = content;
    this.controls = controls;
    this.layoutHint = layoutHint;
    this.layoutList = layoutList;
    this.preview = preview;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root comes back detached and the caller decides where it
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the inflater never adds the view itself, while a non-null
    // parent still supplies layout params; addView then attaches only when asked. With
    // attachToParent true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditorBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.bar;
      View bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }
      AppBarBinding binding_bar = AppBarBinding.bind(bar);

      id = R.id.buttons;
      View buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }
      EditorButtonsBinding binding_buttons = EditorButtonsBinding.bind(buttons);

      id = R.id.content;
      View content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.controls;
      // The generic lookup is cast to LinearLayout on assignment, so a view of another class under
      // this id throws ClassCastException rather than the missing-view message.
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.layoutHint;
      TextView layoutHint = ViewBindings.findChildViewById(rootView, id);
      if (layoutHint == null) {
        break missingId;
      }

      id = R.id.layoutList;
      RecyclerView layoutList = ViewBindings.findChildViewById(rootView, id);
      if (layoutList == null) {
        break missingId;
      }

      id = R.id.preview;
      View preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }
      EditorPreviewBinding binding_preview = EditorPreviewBinding.bind(preview);

      // This cast runs after every lookup, so a missing child is reported before a root of the
      // wrong class could fail here with ClassCastException.
      LinearLayout root = (LinearLayout) rootView;

      return new ActivityEditorBinding((LinearLayout) rootView, binding_bar, binding_buttons,
          content, controls, layoutHint, layoutList, binding_preview, root);
    }
    // id still holds the failed lookup. A missing R.id.controls yields a name such as
    // "com.soldalia.simplecollage:id/controls".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
