/*
 * Stand-in for the support library's SearchView (android.support.v7.widget), which no served
 * package holds: the platform SearchView under the support name, listeners included.
 */
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {
    /**
     * Only the Context constructor is here, unlike the support SearchView, so this one cannot be
     * inflated from a layout, which needs the (Context, AttributeSet) form.
     */
    public SearchView(Context context) {
        super(context);
    }
}
