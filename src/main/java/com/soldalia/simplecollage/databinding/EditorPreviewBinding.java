/*
 * Gives typed access to the editor's preview area: a FrameLayout root with the page pager and its
 * label, an empty-state panel with icon, title, text and two buttons, and a swap banner with text
 * and a cancel button. Callers obtain it from inflate or from bind on an existing tree; either way
 * bind resolves all eleven child views by id in a fixed order, so a returned binding has every
 * field set. The first id that cannot be found stops binding and is reported by name in a
 * NullPointerException.
 */
package com.soldalia.simplecollage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.soldalia.simplecollage.R;
import com.google.android.material.button.MaterialButton;

/**
 * Fields are final and filled only by the private constructor, so the references never change
 * after bind returns.
 */
public final class EditorPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * bind requires the view under the empty id to be a ScrollView; a view of another type there
   * fails the assignment with a ClassCastException.
   */
  @NonNull
  public final ScrollView empty;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final MaterialButton filesBtn;

  @NonNull
  public final TextView pageLabel;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final MaterialButton pickBtn;

  @NonNull
  public final LinearLayout swapBanner;

  @NonNull
  public final MaterialButton swapCancel;

  @NonNull
  public final TextView swapText;

  private EditorPreviewBinding(@NonNull FrameLayout rootView, @NonNull ScrollView empty,
      @NonNull ImageView emptyIcon, @NonNull TextView emptyText, @NonNull TextView emptyTitle,
      @NonNull MaterialButton filesBtn, @NonNull TextView pageLabel, @NonNull ViewPager2 pager,
      @NonNull MaterialButton pickBtn, @NonNull LinearLayout swapBanner,
      @NonNull MaterialButton swapCancel, @NonNull TextView swapText) {
    this.rootView = rootView;
    this.empty = empty;
    this.emptyIcon = emptyIcon;
    this.emptyText = emptyText;
    this.emptyTitle = emptyTitle;
    this.filesBtn = filesBtn;
    this.pageLabel = pageLabel;
    this.pager = pager;
    this.pickBtn = pickBtn;
    this.swapBanner = swapBanner;
    this.swapCancel = swapCancel;
    this.swapText = swapText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditorPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditorPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached; when attachToParent is true the root is added to parent
    // afterwards, which must then be non-null.
    View root = inflater.inflate(R.layout.editor_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditorPreviewBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so that, after a break out of the labeled block, the resource
    // name in the error matches the missing view.
    int id;
    missingId: {
      id = R.id.empty;
      ScrollView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.emptyIcon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.filesBtn;
      MaterialButton filesBtn = ViewBindings.findChildViewById(rootView, id);
      if (filesBtn == null) {
        break missingId;
      }

      id = R.id.pageLabel;
      TextView pageLabel = ViewBindings.findChildViewById(rootView, id);
      if (pageLabel == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.pickBtn;
      MaterialButton pickBtn = ViewBindings.findChildViewById(rootView, id);
      if (pickBtn == null) {
        break missingId;
      }

      id = R.id.swapBanner;
      LinearLayout swapBanner = ViewBindings.findChildViewById(rootView, id);
      if (swapBanner == null) {
        break missingId;
      }

      id = R.id.swapCancel;
      MaterialButton swapCancel = ViewBindings.findChildViewById(rootView, id);
      if (swapCancel == null) {
        break missingId;
      }

      id = R.id.swapText;
      TextView swapText = ViewBindings.findChildViewById(rootView, id);
      if (swapText == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the root is still cast to FrameLayout
      // here, so a different root type fails with a ClassCastException even though every child was
      // found.
      return new EditorPreviewBinding((FrameLayout) rootView, empty, emptyIcon, emptyText,
          emptyTitle, filesBtn, pageLabel, pager, pickBtn, swapBanner, swapCancel, swapText);
    }
    // getResourceName turns the numeric id into its package-qualified name, for example ending in
    // id/pager when the pager is missing and the six lookups before it passed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
