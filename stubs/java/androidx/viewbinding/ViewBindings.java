/* Stand-in for androidx.databinding:viewbinding, which the balloon tooltip library's layout bindings use and no registry here serves. */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Look-up used by generated bindings. */
public final class ViewBindings {
    private ViewBindings() {
    }

    /** The view with this id among the children of rootView (searched child by child), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            T view = (T) group.getChildAt(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }
}
