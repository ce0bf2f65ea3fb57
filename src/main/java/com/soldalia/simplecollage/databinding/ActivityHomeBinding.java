/*
 * Gives typed access to the home screen's views, built from R.layout.activity_home. inflate
 * creates the tree and hands it to bind. bind looks up each required child in field order, wraps
 * the bar child in an AppBarBinding, and passes everything to the private constructor. The first
 * id that cannot be found stops bind with an exception naming it, so no binding is returned with a
 * missing looked-up view.
 */
package com.soldalia.simplecollage.databinding;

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

import com.soldalia.simplecollage.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Same object as the public root field; getRoot returns this reference.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarBinding bar;

  @NonNull
  public final LinearLayout body;

  @NonNull
  public final LinearLayout recentList;

  @NonNull
  public final TextView recentTitle;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final LinearLayout tiles;

  @NonNull
  public final MaterialButton updateBtn;

  @NonNull
  public final MaterialCardView updateCard;

  @NonNull
  public final TextView updateNotes;

  @NonNull
  public final TextView updateTitle;

  /**
   * Private, so instances come only from bind. The twelve arguments are stored unchanged, and many
   * share a type, so the compiler cannot catch two same-typed arguments in the wrong order; the
   * call in bind must follow this parameter order.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull AppBarBinding bar,
      @NonNull LinearLayout body, @NonNull LinearLayout recentList,
      @NonNull TextView recentTitle, @NonNull LinearLayout root, @NonNull ScrollView scroll,
      @NonNull LinearLayout tiles, @NonNull MaterialButton updateBtn,
      @NonNull MaterialCardView updateCard, @NonNull TextView updateNotes,
      @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.bar = bar;
    this.body = body;
    this.recentList = recentList;
    this.recentTitle = recentTitle;
    this.root = root;
    this.scroll = scroll;
    this.tiles = tiles;
    this.updateBtn = updateBtn;
    this.updateCard = updateCard;
    this.updateNotes = updateNotes;
    this.updateTitle = updateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attach, leaving the returned root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the inflater never adds the view; addView does it only when
    // asked, and parent must then be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.bar;
      View bar = ViewBindings.findChildViewById(rootView, id);
      // Checked before AppBarBinding.bind is called, so that call never receives null from this
      // method.
      if (bar == null) {
        break missingId;
      }
      AppBarBinding binding_bar = AppBarBinding.bind(bar);

      id = R.id.body;
      LinearLayout body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.recentList;
      LinearLayout recentList = ViewBindings.findChildViewById(rootView, id);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.recentTitle;
      TextView recentTitle = ViewBindings.findChildViewById(rootView, id);
      if (recentTitle == null) {
        break missingId;
      }

      // The cast needs no lookup, yet it sits between recentTitle and scroll. A root that is not a
      // LinearLayout throws ClassCastException here, before scroll, tiles or the update views are
      // checked.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.tiles;
      LinearLayout tiles = ViewBindings.findChildViewById(rootView, id);
      if (tiles == null) {
        break missingId;
      }

      id = R.id.updateBtn;
      // The generic result is cast to MaterialButton on assignment, so a different view class
      // under this id throws ClassCastException instead of the missing-view message.
      MaterialButton updateBtn = ViewBindings.findChildViewById(rootView, id);
      if (updateBtn == null) {
        break missingId;
      }

      id = R.id.updateCard;
      MaterialCardView updateCard = ViewBindings.findChildViewById(rootView, id);
      if (updateCard == null) {
        break missingId;
      }

      id = R.id.updateNotes;
      TextView updateNotes = ViewBindings.findChildViewById(rootView, id);
      if (updateNotes == null) {
        break missingId;
      }

      id = R.id.updateTitle;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // Reaching here means all ten lookups passed; rootView is cast again and passed alongside
      // root, which is the same object.
      return new ActivityHomeBinding((LinearLayout) rootView, binding_bar, body, recentList,
          recentTitle, root, scroll, tiles, updateBtn, updateCard, updateNotes, updateTitle);
    }
    // id still holds the lookup that failed. A missing R.id.updateCard gives a name like
    // "com.soldalia.simplecollage:id/updateCard".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
