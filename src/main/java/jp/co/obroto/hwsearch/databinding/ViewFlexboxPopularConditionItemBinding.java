/*
 * Declares the binding for the view_flexbox_popular_condition_item layout, which holds one
 * TextView and two bindable variables: the text K1 and a click listener. The inflate overloads all
 * end in inflateInternal with this layout id, using the default component unless one is passed in.
 * bind wraps a view that is already inflated. The setters are abstract; the generated subclass
 * stores each value, marks it changed and schedules a rebind, while the getters here only read the
 * stored fields.
 */
package jp.co.obroto.hwsearch.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.co.obroto.hwsearch.R;

public abstract class ViewFlexboxPopularConditionItemBinding extends ViewDataBinding {
  /**
   * Written only by the subclass setters, then read at bind time; null until set.
   */
  @Bindable
  protected String mK1;

  @Bindable
  protected View.OnClickListener mClickListener;

  @NonNull
  public final TextView itemTextView;

  /**
   * _localFieldCount is the number of observable fields tracked; the subclass passes 0.
   */
  protected ViewFlexboxPopularConditionItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView itemTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.itemTextView = itemTextView;
  }

  public abstract void setK1(@Nullable String k1);

  @Nullable
  public String getK1() {
    return mK1;
  }

  public abstract void setClickListener(@Nullable View.OnClickListener clickListener);

  @Nullable
  public View.OnClickListener getClickListener() {
    return mClickListener;
  }

  /**
   * Passes root and attachToRoot through unchanged to inflateInternal with the default component.
   */
  @NonNull
  public static ViewFlexboxPopularConditionItemBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the three-argument form, but with an explicit component in place of the default.
   */
  @NonNull
  @Deprecated
  public static ViewFlexboxPopularConditionItemBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<ViewFlexboxPopularConditionItemBinding>inflateInternal(inflater, R.layout.view_flexbox_popular_condition_item, root, attachToRoot, component);
  }

  /**
   * Inflates with a null parent and attachToRoot false, so the caller must add the returned root
   * view to a layout itself.
   */
  @NonNull
  public static ViewFlexboxPopularConditionItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewFlexboxPopularConditionItemBinding inflate(LayoutInflater inflater,
      Object component) {
    return ViewDataBinding.<ViewFlexboxPopularConditionItemBinding>inflateInternal(inflater, R.layout.view_flexbox_popular_condition_item, null, false, component);
  }

  /**
   * Wraps an existing view with the default component; the view is expected to come from this
   * layout, since the lookup at the bottom passes this layout id.
   */
  public static ViewFlexboxPopularConditionItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewFlexboxPopularConditionItemBinding bind(@NonNull View view, Object component) {
    return (ViewFlexboxPopularConditionItemBinding)bind(component, view, R.layout.view_flexbox_popular_condition_item);
  }
}
