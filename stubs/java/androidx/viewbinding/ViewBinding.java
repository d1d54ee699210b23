/* Stand-in for androidx.databinding:viewbinding, which the balloon tooltip library's layout bindings use and no registry here serves. */
package androidx.viewbinding;

import android.view.View;

/** A binding of an inflated layout: its root view. */
public interface ViewBinding {
    View getRoot();
}
