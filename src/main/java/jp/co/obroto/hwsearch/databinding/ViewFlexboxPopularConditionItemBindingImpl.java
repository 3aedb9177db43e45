/*
 * Implements the binding by keeping one bit per variable in mDirtyFlags. Each setter stores its
 * value, sets its bit, notifies listeners and requests a rebind. executeBindings then takes and
 * clears the bits under the lock and applies only the changed values to the TextView. The
 * constructor takes the root LinearLayout and the TextView from the array that mapBindings
 * returns, then invalidates everything so that the first pass sets both.
 */
package jp.co.obroto.hwsearch.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ViewFlexboxPopularConditionItemBindingImpl extends ViewFlexboxPopularConditionItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ViewFlexboxPopularConditionItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings is asked for 2 views; index 0 is the root LinearLayout and index 1 the
        // TextView, with no included layouts or extra id lookups.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ViewFlexboxPopularConditionItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        this.itemTextView.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Forces the first executeBindings to apply both text and listener, even if neither setter
        // is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs, but bit 0x4 falls within both masks used in executeBindings
            // (0x4 & 0x5 and 0x4 & 0x6 are both nonzero), so no pending update is lost.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any bit is set, meaning some change has not yet reached the views.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // binding variable ids: 1 = clickListener, 2 = k1
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any id other than 1 or 2, telling the caller that this layout has no
        // such variable; a value of the wrong type makes the cast throw ClassCastException.
        boolean variableSet = true;
        if (2 == variableId) {
            setK1((String) variable);
        }
        else if (1 == variableId) {
            setClickListener((android.view.View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The field is stored before its bit is set, so a pass that sees bit 0x1 reads the new value.
     */
    public void setK1(@Nullable String K1) {
        this.mK1 = K1;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setClickListener(@Nullable android.view.View.OnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing the bits under the lock means a setter called during this pass sets
        // fresh bits for the next pass instead of being wiped out.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String k1 = mK1;
        android.view.View.OnClickListener clickListener = mClickListener;
        // For example, after only setK1 the bits are 0x1: 0x1 & 0x5 is nonzero, so the text is
        // set, while 0x1 & 0x6 is zero, so the listener is left as it is.
        if ((dirtyFlags & 0x5L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemTextView, k1);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            this.itemTextView.setOnClickListener(clickListener);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): k1
        flag 1 (0x2L): clickListener
        flag 2 (0x4L): null
    flag mapping end*/
}
