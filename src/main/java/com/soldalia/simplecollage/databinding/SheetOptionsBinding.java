/*
 * Connects the options sheet layout to typed references for its switches, toggle groups with their
 * buttons, the chip group, and the clear and sort buttons. The root must be a NestedScrollView.
 * inflate builds the sheet and passes the new tree to bind, which checks all nineteen child views
 * by id in alphabetical field order and either returns a binding with every field set or throws a
 * NullPointerException naming the first missing id. No listeners or selection state are set up
 * here.
 */
package com.soldalia.simplecollage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.soldalia.simplecollage.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Holds only final references and keeps no selection state of its own.
 */
public final class SheetOptionsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialSwitch bordersSwitch;

  @NonNull
  public final MaterialButton btnFill;

  @NonNull
  public final MaterialButton btnFit;

  @NonNull
  public final MaterialButton btnLabelName;

  @NonNull
  public final MaterialButton btnLabelNone;

  @NonNull
  public final MaterialButton btnLabelNum;

  @NonNull
  public final MaterialButton btnLandscape;

  @NonNull
  public final MaterialButton btnPortrait;

  @NonNull
  public final MaterialButton btnSpaceL;

  @NonNull
  public final MaterialButton btnSpaceM;

  @NonNull
  public final MaterialButton btnSpaceS;

  @NonNull
  public final MaterialButton clearBtn;

  /**
   * Each toggle group is found by its own id, separately from the buttons bound above; bind checks
   * only that a view with each id exists, not which group a button belongs to.
   */
  @NonNull
  public final MaterialButtonToggleGroup fitGroup;

  @NonNull
  public final MaterialButtonToggleGroup labelGroup;

  @NonNull
  public final MaterialButtonToggleGroup orientGroup;

  /**
   * bind requires the view under paperChips to exist but checks nothing about the chips inside it.
   */
  @NonNull
  public final ChipGroup paperChips;

  @NonNull
  public final MaterialSwitch rotateSwitch;

  /**
   * Shares its name and id with ActivityPickerBinding.sortBtn, but each binding looks it up only
   * under its own root view.
   */
  @NonNull
  public final MaterialButton sortBtn;

  @NonNull
  public final MaterialButtonToggleGroup spacingGroup;

  /**
   * Private; the twenty parameters must stay in the same order as the argument list in bind, since
   * most share the MaterialButton type and a swap would still compile.
   */
  private SheetOptionsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialSwitch bordersSwitch, @NonNull MaterialButton btnFill,
      @NonNull MaterialButton btnFit, @NonNull MaterialButton btnLabelName,
      @NonNull MaterialButton btnLabelNone, @NonNull MaterialButton btnLabelNum,
      @NonNull MaterialButton btnLandscape, @NonNull MaterialButton btnPortrait,
      @NonNull MaterialButton btnSpaceL, @NonNull MaterialButton btnSpaceM,
      @NonNull MaterialButton btnSpaceS, @NonNull MaterialButton clearBtn,
      @NonNull MaterialButtonToggleGroup fitGroup, @NonNull MaterialButtonToggleGroup labelGroup,
      @NonNull MaterialButtonToggleGroup orientGroup, @NonNull ChipGroup paperChips,
      @NonNull MaterialSwitch rotateSwitch, @NonNull MaterialButton sortBtn,
      @NonNull MaterialButtonToggleGroup spacingGroup) {
    this.rootView = rootView;
    this.bordersSwitch = bordersSwitch;
    this.btnFill = btnFill;
    this.btnFit = btnFit;
    this.btnLabelName = btnLabelName;
    this.btnLabelNone = btnLabelNone;
    this.btnLabelNum = btnLabelNum;
    this.btnLandscape = btnLandscape;
    this.btnPortrait = btnPortrait;
    this.btnSpaceL = btnSpaceL;
    this.btnSpaceM = btnSpaceM;
    this.btnSpaceS = btnSpaceS;
    this.clearBtn = clearBtn;
    this.fitGroup = fitGroup;
    this.labelGroup = labelGroup;
    this.orientGroup = orientGroup;
    this.paperChips = paperChips;
    this.rotateSwitch = rotateSwitch;
    this.sortBtn = sortBtn;
    this.spacingGroup = spacingGroup;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned root is the sheet's NestedScrollView, not the parent;
    // the parent only informs layout params, and with attachToParent true it must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.sheet_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetOptionsBinding bind(@NonNull View rootView) {
    // Each step assigns the id before its lookup; if spacingGroup is absent, for example, all
    // eighteen earlier lookups pass, id ends as R.id.spacingGroup, and the error names that view.
    int id;
    // break leaves this labeled block at the first null, skipping the constructor call and
    // reaching the throw below.
    missingId: {
      id = R.id.bordersSwitch;
      MaterialSwitch bordersSwitch = ViewBindings.findChildViewById(rootView, id);
      if (bordersSwitch == null) {
        break missingId;
      }

      id = R.id.btnFill;
      MaterialButton btnFill = ViewBindings.findChildViewById(rootView, id);
      if (btnFill == null) {
        break missingId;
      }

      id = R.id.btnFit;
      MaterialButton btnFit = ViewBindings.findChildViewById(rootView, id);
      if (btnFit == null) {
        break missingId;
      }

      id = R.id.btnLabelName;
      MaterialButton btnLabelName = ViewBindings.findChildViewById(rootView, id);
      if (btnLabelName == null) {
        break missingId;
      }

      id = R.id.btnLabelNone;
      MaterialButton btnLabelNone = ViewBindings.findChildViewById(rootView, id);
      if (btnLabelNone == null) {
        break missingId;
      }

      id = R.id.btnLabelNum;
      MaterialButton btnLabelNum = ViewBindings.findChildViewById(rootView, id);
      if (btnLabelNum == null) {
        break missingId;
      }

      id = R.id.btnLandscape;
      MaterialButton btnLandscape = ViewBindings.findChildViewById(rootView, id);
      if (btnLandscape == null) {
        break missingId;
      }

      id = R.id.btnPortrait;
      MaterialButton btnPortrait = ViewBindings.findChildViewById(rootView, id);
      if (btnPortrait == null) {
        break missingId;
      }

      id = R.id.btnSpaceL;
      MaterialButton btnSpaceL = ViewBindings.findChildViewById(rootView, id);
      if (btnSpaceL == null) {
        break missingId;
      }

      id = R.id.btnSpaceM;
      MaterialButton btnSpaceM = ViewBindings.findChildViewById(rootView, id);
      if (btnSpaceM == null) {
        break missingId;
      }

      id = R.id.btnSpaceS;
      MaterialButton btnSpaceS = ViewBindings.findChildViewById(rootView, id);
      if (btnSpaceS == null) {
        break missingId;
      }

      id = R.id.clearBtn;
      MaterialButton clearBtn = ViewBindings.findChildViewById(rootView, id);
      if (clearBtn == null) {
        break missingId;
      }

      id = R.id.fitGroup;
      MaterialButtonToggleGroup fitGroup = ViewBindings.findChildViewById(rootView, id);
      if (fitGroup == null) {
        break missingId;
      }

      id = R.id.labelGroup;
      MaterialButtonToggleGroup labelGroup = ViewBindings.findChildViewById(rootView, id);
      if (labelGroup == null) {
        break missingId;
      }

      id = R.id.orientGroup;
      MaterialButtonToggleGroup orientGroup = ViewBindings.findChildViewById(rootView, id);
      if (orientGroup == null) {
        break missingId;
      }

      id = R.id.paperChips;
      ChipGroup paperChips = ViewBindings.findChildViewById(rootView, id);
      if (paperChips == null) {
        break missingId;
      }

      id = R.id.rotateSwitch;
      MaterialSwitch rotateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (rotateSwitch == null) {
        break missingId;
      }

      id = R.id.sortBtn;
      MaterialButton sortBtn = ViewBindings.findChildViewById(rootView, id);
      if (sortBtn == null) {
        break missingId;
      }

      id = R.id.spacingGroup;
      MaterialButtonToggleGroup spacingGroup = ViewBindings.findChildViewById(rootView, id);
      if (spacingGroup == null) {
        break missingId;
      }

      // Runs only after all nineteen lookups succeeded; the root cast throws ClassCastException if
      // the sheet's top view is not a NestedScrollView.
      return new SheetOptionsBinding((NestedScrollView) rootView, bordersSwitch, btnFill, btnFit,
          btnLabelName, btnLabelNone, btnLabelNum, btnLandscape, btnPortrait, btnSpaceL, btnSpaceM,
          btnSpaceS, clearBtn, fitGroup, labelGroup, orientGroup, paperChips, rotateSwitch, sortBtn,
          spacingGroup);
    }
    // The message uses the resource name rather than the raw integer, so it reads as the
    // package-qualified id entry of the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
