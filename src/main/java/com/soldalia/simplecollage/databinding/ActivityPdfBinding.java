/*
 * Gives typed access to the PDF screen's views, built from R.layout.activity_pdf. inflate creates
 * the tree and hands it to bind. bind runs sixteen id lookups in field order, wraps the bar child
 * in an AppBarBinding, and passes the results to the private constructor. The first missing id
 * ends bind with an exception naming it, so a caller gets either a binding holding every looked-up
 * view or no binding at all.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;

public final class ActivityPdfBinding implements ViewBinding {
  /**
   * Same LinearLayout as the public root field; getRoot returns this reference.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds AppBarBinding.bind's result for the bar child, not the child view itself.
   */
  @NonNull
  public final AppBarBinding bar;

  @NonNull
  public final MaterialButton btnChosen;

  @NonNull
  public final MaterialButton btnNextTo;

  @NonNull
  public final MaterialButton changeFolderBtn;

  @NonNull
  public final MaterialButton convertBtn;

  @NonNull
  public final LinearLayout fileList;

  @NonNull
  public final LinearLayout folderRow;

  @NonNull
  public final TextView folderText;

  @NonNull
  public final TextView intro;

  @NonNull
  public final TextView listTitle;

  @NonNull
  public final MaterialButton permBtn;

  @NonNull
  public final MaterialCardView permCard;

  @NonNull
  public final MaterialButton pickBtn;

  @NonNull
  public final LinearLayout root;

  /**
   * Typed as MaterialButtonToggleGroup, so the saveGroup lookup fails with ClassCastException if
   * the layout puts another view class under that id.
   */
  @NonNull
  public final MaterialButtonToggleGroup saveGroup;

  @NonNull
  public final TextView saveTitle;

  @NonNull
  public final ScrollView scroll;

  /**
   * Private, so bind is the only source of instances. Its eighteen parameters include six
   * MaterialButtons, four TextViews and three LinearLayouts besides rootView. The compiler cannot
   * catch two same-typed arguments in the wrong order, so the call in bind must follow this order
   * exactly.
   */
  private ActivityPdfBinding(@NonNull LinearLayout rootView, @NonNull AppBarBinding bar,
      @NonNull MaterialButton btnChosen, @NonNull MaterialButton btnNextTo,
      @NonNull MaterialButton changeFolderBtn, @NonNull MaterialButton convertBtn,
      @NonNull LinearLayout fileList, @NonNull LinearLayout folderRow, @NonNull TextView folderText,
      @NonNull TextView intro, @NonNull TextView listTitle, @NonNull MaterialButton permBtn,
      @NonNull MaterialCardView permCard, @NonNull MaterialButton pickBtn,
      @NonNull LinearLayout root, @NonNull MaterialButtonToggleGroup saveGroup,
      @NonNull TextView saveTitle, @NonNull ScrollView scroll) {
    this.rootView = rootView;
    this.bar = bar;
    this.btnChosen = btnChosen;
    this.btnNextTo = btnNextTo;
    this.changeFolderBtn = changeFolderBtn;
    this.convertBtn = convertBtn;
    this.fileList = fileList;
    this.folderRow = folderRow;
    this.folderText = folderText;
    this.intro = intro;
    this.listTitle = listTitle;
    this.permBtn = permBtn;
    this.permCard = permCard;
    this.pickBtn = pickBtn;
    this.root = root;
    this.saveGroup = saveGroup;
    this.saveTitle = saveTitle;
    this.scroll = scroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the inflater never adds the view, while parent can still shape
    // its layout params. addView attaches only when asked, and then parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_pdf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.bar;
      View bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }
      AppBarBinding binding_bar = AppBarBinding.bind(bar);

      id = R.id.btnChosen;
      // The generic lookup casts to MaterialButton on assignment; a different class under this id
      // throws ClassCastException, not the missing-view message.
      MaterialButton btnChosen = ViewBindings.findChildViewById(rootView, id);
      if (btnChosen == null) {
        break missingId;
      }

      id = R.id.btnNextTo;
      MaterialButton btnNextTo = ViewBindings.findChildViewById(rootView, id);
      if (btnNextTo == null) {
        break missingId;
      }

      id = R.id.changeFolderBtn;
      MaterialButton changeFolderBtn = ViewBindings.findChildViewById(rootView, id);
      if (changeFolderBtn == null) {
        break missingId;
      }

      id = R.id.convertBtn;
      MaterialButton convertBtn = ViewBindings.findChildViewById(rootView, id);
      if (convertBtn == null) {
        break missingId;
      }

      id = R.id.fileList;
      LinearLayout fileList = ViewBindings.findChildViewById(rootView, id);
      if (fileList == null) {
        break missingId;
      }

      id = R.id.folderRow;
      LinearLayout folderRow = ViewBindings.findChildViewById(rootView, id);
      if (folderRow == null) {
        break missingId;
      }

      id = R.id.folderText;
      TextView folderText = ViewBindings.findChildViewById(rootView, id);
      if (folderText == null) {
        break missingId;
      }

      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      id = R.id.listTitle;
      TextView listTitle = ViewBindings.findChildViewById(rootView, id);
      if (listTitle == null) {
        break missingId;
      }

      id = R.id.permBtn;
      MaterialButton permBtn = ViewBindings.findChildViewById(rootView, id);
      if (permBtn == null) {
        break missingId;
      }

      id = R.id.permCard;
      MaterialCardView permCard = ViewBindings.findChildViewById(rootView, id);
      if (permCard == null) {
        break missingId;
      }

      id = R.id.pickBtn;
      MaterialButton pickBtn = ViewBindings.findChildViewById(rootView, id);
      if (pickBtn == null) {
        break missingId;
      }

      // The root cast needs no lookup and sits between pickBtn and saveGroup. A root that is not a
      // LinearLayout throws ClassCastException here, so a missing saveGroup, saveTitle or scroll
      // is reported only when this cast succeeds.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.saveGroup;
      MaterialButtonToggleGroup saveGroup = ViewBindings.findChildViewById(rootView, id);
      if (saveGroup == null) {
        break missingId;
      }

      id = R.id.saveTitle;
      TextView saveTitle = ViewBindings.findChildViewById(rootView, id);
      if (saveTitle == null) {
        break missingId;
      }

      id = R.id.scroll;
      // This is the last lookup; once scroll is found, bind can no longer reach the missing-view
      // exception.
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order. rootView is cast again and also passed
      // as root, so both fields hold the same object.
      return new ActivityPdfBinding((LinearLayout) rootView, binding_bar, btnChosen, btnNextTo,
          changeFolderBtn, convertBtn, fileList, folderRow, folderText, intro, listTitle, permBtn,
          permCard, pickBtn, root, saveGroup, saveTitle, scroll);
    }
    // id still holds the failed lookup. A missing R.id.saveGroup produces a name such as
    // "com.soldalia.simplecollage:id/saveGroup".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returned, so callers going through inflate see the same
    // NullPointerException when a view is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
