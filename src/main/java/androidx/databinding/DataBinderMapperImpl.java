package androidx.databinding;

import android.view.View;

import jp.co.obroto.hwsearch.R;
import jp.co.obroto.hwsearch.databinding.ViewFlexboxPopularConditionItemBindingImpl;

/**
 * The mapper the data binding compiler would generate for this app; DataBindingUtil loads it by
 * name. The app has one binding layout, view_flexbox_popular_condition_item.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    private static final String TAG_VIEW_FLEXBOX_POPULAR_CONDITION_ITEM = "layout/view_flexbox_popular_condition_item_0";

    // binding variable ids, as ViewFlexboxPopularConditionItemBindingImpl uses them
    private static final String[] BR_NAMES = {"_all", "clickListener", "k1"};

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Any other layout id gives null, since this mapper knows only the one binding layout.
        if (layoutId != R.layout.view_flexbox_popular_condition_item) {
            return null;
        }
        Object tag = view.getTag();
        // The root view must carry the generated tag; a view from another layout, or one whose tag
        // was changed, is rejected instead of bound.
        if (!TAG_VIEW_FLEXBOX_POPULAR_CONDITION_ITEM.equals(tag)) {
            throw new IllegalArgumentException("The tag for view_flexbox_popular_condition_item is invalid. Received: " + tag);
        }
        return new ViewFlexboxPopularConditionItemBindingImpl(component, view);
    }

    /**
     * The app has no merge binding layouts.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Reverse lookup of the tag. An unknown tag gives 0, which is never a valid resource id.
        return TAG_VIEW_FLEXBOX_POPULAR_CONDITION_ITEM.equals(tag) ? R.layout.view_flexbox_popular_condition_item : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // A BR id is an index into BR_NAMES, so that order must match the ids the binding uses. An
        // out-of-range id gives null.
        return id >= 0 && id < BR_NAMES.length ? BR_NAMES[id] : null;
    }
}
