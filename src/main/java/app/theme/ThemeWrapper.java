/*
 * Wraps a Context in a ThemeOverlayContext when the view's attributes or default style name a
 * theme overlay, so views created from it use that style. If the attributes also give
 * android:theme or the library theme attribute, that style is applied on top of the wrapper's
 * theme.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import view.ThemeOverlayContext;

import r4.ResourceIds;

public class ThemeWrapper {
    private static final int[] THEME_ATTRS = {
            android.R.attr.theme,
            ResourceIds.theme
    };
    private static final int[] CONTEXT_ATTRS = {
            ResourceIds.themeOverlay
    };

    private static int resolveThemeStyle(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        // Indices follow THEME_ATTRS order: 0 is android:theme and 1 is the library theme
        // attribute, with 0 returned when an attribute is absent.
        int themeResId = ta.getResourceId(0, 0);
        int fallback = ta.getResourceId(1, 0);
        // A TypedArray must be recycled after reading, and all values are already copied out.
        ta.recycle();
        // android:theme wins whenever it is set; the library attribute is only a fallback.
        return themeResId != 0 ? themeResId : fallback;
    }

    private static int readStyleAttr(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, CONTEXT_ATTRS, defStyleAttr, defStyleRes);
        int styleId = ta.getResourceId(0, 0);
        ta.recycle();
        return styleId;
    }

    public static Context wrapWithStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleId = readStyleAttr(context, attrs, defStyleAttr, defStyleRes);
        // Skip wrapping when the context already carries the same overlay.
        boolean alreadyWrapped = (context instanceof ThemeOverlayContext)
                && ((ThemeOverlayContext) context).getThemeResId() == styleId;
        // A styleId of 0 means no overlay was found, so the original context is returned as is.
        if (styleId != 0 && !alreadyWrapped) {
            Context wrapper = new ThemeOverlayContext(context, styleId);
            int themeId = resolveThemeStyle(context, attrs);
            if (themeId != 0) {
                // Passing true forces the theme's values to override anything the overlay already
                // set.
                wrapper.getTheme().applyStyle(themeId, true);
            }
            context = wrapper;
        }
        return context;
    }
}
