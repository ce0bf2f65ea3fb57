/*
 * Connects the picker screen's layout to typed references for its app bar, path row, place chips,
 * grid, permission panel and bottom buttons. Callers get an instance from inflate, which builds
 * the layout and passes the new tree to bind, or from bind on a tree they already hold. bind
 * resolves every required child by id in a fixed order, so a returned instance never holds a null
 * view, and the first id it cannot find is reported by name.
 */
package com.soldalia.simplecollage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.soldalia.simplecollage.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ActivityPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Nested binding for the included app bar, built by AppBarBinding.bind from the view under the
   * bar id, which applies its own checks to that subtree.
   */
  @NonNull
  public final AppBarBinding bar;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final MaterialButton doneBtn;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final CircularProgressIndicator loading;

  @NonNull
  public final LinearLayout pathRow;

  @NonNull
  public final TextView pathText;

  @NonNull
  public final MaterialButton permBtn;

  @NonNull
  public final ScrollView permPanel;

  @NonNull
  public final ChipGroup places;

  @NonNull
  public final HorizontalScrollView placesScroll;

  /**
   * Same object as rootView, exposed publicly; bind takes it by casting the root, not by an id
   * lookup.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final MaterialButton secondBtn;

  @NonNull
  public final MaterialButton sortBtn;

  @NonNull
  public final MaterialButton systemBtn;

  @NonNull
  public final MaterialButton upBtn;

  /**
   * Private, so instances only come from bind after it has checked every argument for null.
   */
  private ActivityPickerBinding(@NonNull LinearLayout rootView, @NonNull AppBarBinding bar,
      @NonNull LinearLayout bottomBar, @NonNull MaterialButton doneBtn,
      @NonNull TextView emptyText, @NonNull RecyclerView grid,
      @NonNull CircularProgressIndicator loading, @NonNull LinearLayout pathRow,
      @NonNull TextView pathText, @NonNull MaterialButton permBtn, @NonNull ScrollView permPanel,
      @NonNull ChipGroup places, @NonNull HorizontalScrollView placesScroll,
      @NonNull LinearLayout root, @NonNull MaterialButton secondBtn, @NonNull MaterialButton sortBtn,
      @NonNull MaterialButton systemBtn, @NonNull MaterialButton upBtn) {
    this.rootView = rootView;
    this.bar = bar;
    this.bottomBar = bottomBar;
    this.doneBtn = doneBtn;
    this.emptyText = emptyText;
    this.grid = grid;
    this.loading = loading;
    this.pathRow = pathRow;
    this.pathText = pathText;
    this.permBtn = permBtn;
    this.permPanel = permPanel;
    this.places = places;
    this.placesScroll = placesScroll;
    this.root = root;
    this.secondBtn = secondBtn;
    this.sortBtn = sortBtn;
    this.systemBtn = systemBtn;
    this.upBtn = upBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root gets no parent layout params and stays detached, so the caller must
   * add getRoot to a container itself.
   */
  @NonNull
  public static ActivityPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given: the parent only supplies matching layout
    // params, and inflating attached would return the parent instead of the layout root.
    View root = inflater.inflate(R.layout.activity_picker, parent, false);
    // With attachToParent true, a null parent makes addView throw before any binding is built.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A found view of a different type, or a root that is not a LinearLayout, fails with a
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  public static ActivityPickerBinding bind(@NonNull View rootView) {
    // Written before each lookup so that after a break it still names the view that was not found.
    int id;
    // Single exit for every failed lookup: break skips the return and falls through to the throw
    // below.
    missingId: {
      id = R.id.bar;
      View bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }
      // If the bar has no toolbar, AppBarBinding.bind throws its own error naming the toolbar id,
      // and the lookups below never run.
      AppBarBinding binding_bar = AppBarBinding.bind(bar);

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.doneBtn;
      MaterialButton doneBtn = ViewBindings.findChildViewById(rootView, id);
      if (doneBtn == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.loading;
      CircularProgressIndicator loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.pathRow;
      LinearLayout pathRow = ViewBindings.findChildViewById(rootView, id);
      if (pathRow == null) {
        break missingId;
      }

      id = R.id.pathText;
      TextView pathText = ViewBindings.findChildViewById(rootView, id);
      if (pathText == null) {
        break missingId;
      }

      id = R.id.permBtn;
      MaterialButton permBtn = ViewBindings.findChildViewById(rootView, id);
      if (permBtn == null) {
        break missingId;
      }

      id = R.id.permPanel;
      ScrollView permPanel = ViewBindings.findChildViewById(rootView, id);
      if (permPanel == null) {
        break missingId;
      }

      id = R.id.places;
      ChipGroup places = ViewBindings.findChildViewById(rootView, id);
      if (places == null) {
        break missingId;
      }

      id = R.id.placesScroll;
      HorizontalScrollView placesScroll = ViewBindings.findChildViewById(rootView, id);
      if (placesScroll == null) {
        break missingId;
      }

      LinearLayout root = (LinearLayout) rootView;

      id = R.id.secondBtn;
      MaterialButton secondBtn = ViewBindings.findChildViewById(rootView, id);
      if (secondBtn == null) {
        break missingId;
      }

      id = R.id.sortBtn;
      MaterialButton sortBtn = ViewBindings.findChildViewById(rootView, id);
      if (sortBtn == null) {
        break missingId;
      }

      id = R.id.systemBtn;
      MaterialButton systemBtn = ViewBindings.findChildViewById(rootView, id);
      if (systemBtn == null) {
        break missingId;
      }

      id = R.id.upBtn;
      MaterialButton upBtn = ViewBindings.findChildViewById(rootView, id);
      if (upBtn == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null.
      return new ActivityPickerBinding((LinearLayout) rootView, binding_bar, bottomBar, doneBtn,
          emptyText, grid, loading, pathRow, pathText, permBtn, permPanel, places, placesScroll,
          root, secondBtn, sortBtn, systemBtn, upBtn);
    }
    // Example: if doneBtn is absent, bar and bottomBar resolve, id holds R.id.doneBtn at the
    // break, and the message ends in id/doneBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
