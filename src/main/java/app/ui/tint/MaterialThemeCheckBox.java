/*
 * Checkbox that inflates under a theme wrapped with its default style, applies an explicit button
 * tint from attributes, and remembers whether theme-derived colors were requested. When that flag
 * is on and no tint has been set, attaching to a window installs a four-state tint list built once
 * from theme colors and cached. Calling setUseMaterialThemeColors switches between that cached
 * list and no tint at all.
 */
package app.ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import app.resources.ColorStateListHelper;

import r4.ResourceIds;
import r4.StyleableAttrs;
import r4.ThemeStyles;

import app.theme.ThemeWrapper;
import app.color.ThemeColors;

public class MaterialThemeCheckBox extends AppCompatCheckBox {

    /**
     * Same default style resource is used for wrapping the context and for resolving attributes,
     * so both see identical defaults.
     */
    private static final int defStyleRes = ThemeStyles.CHECKBOX;

    /**
     * Order matters: a ColorStateList uses the first state set that matches, and each row pairs
     * with the color at the same index; a negated attribute means that state must be absent.
     */
    private static final int[][] enabledStates = {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    private boolean useMaterialThemeColors;

    /**
     * Built on first use and then reused, so later changes to theme colors do not reach it.
     */
    private ColorStateList materialTintList;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, ResourceIds.CHECKBOX_STYLE_ATTR);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The wrapped context goes to the superclass, so getContext() below returns it and
        // attributes resolve against the styled theme.
        super(
                ThemeWrapper.wrapWithStyle(context, attrs, defStyleAttr, defStyleRes),
                attrs,
                defStyleAttr);
        Context context2 = getContext();
        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context2,
                        attrs,
                        StyleableAttrs.CHECKBOX_STYLEABLE,
                        defStyleAttr,
                        defStyleRes);
        // Only an explicitly set buttonTint is applied; without it the inherited tint is left
        // untouched.
        if (a.hasValue(StyleableAttrs.BUTTON_TINT)) {
            CompoundButtonCompat.setButtonTintList(this, ColorStateListHelper.createColorStateList(context2, a, StyleableAttrs.BUTTON_TINT));
        }
        useMaterialThemeColors = a.getBoolean(StyleableAttrs.USE_MATERIAL_THEME_COLORS, false);
        // Values are read before recycling because the TypedArray must not be used afterwards.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTintList == null) {

            int[][] states = enabledStates;
            int[] colors = new int[states.length];
            int colorControlNormal =
                    ThemeColors.getThemeColor(this, ResourceIds.COLOR_CONTROL_NORMAL);
            int colorControlActivated =
                    ThemeColors.getThemeColor(this, ResourceIds.COLOR_CONTROL_ACTIVATED);
            // The value stored as colorSurface is read from the disabled control color and serves
            // as the blend partner for the disabled and unchecked entries.
            int colorSurface = ThemeColors.getThemeColor(this, ResourceIds.COLOR_CONTROL_DISABLED);

            int index = 0;

            // Entries follow enabledStates: checked-enabled, unchecked-enabled, then both disabled
            // rows using the same blend.
            colors[index++] =
                    ThemeColors.blendColors(colorControlActivated, colorControlNormal, 1.0f);

            colors[index++] = ThemeColors.blendColors(colorControlNormal, colorSurface, 0.54f);

            colors[index++] = ThemeColors.blendColors(colorControlActivated, colorSurface, 0.38f);

            colors[index++] = ThemeColors.blendColors(colorControlActivated, colorSurface, 0.38f);

            materialTintList =
                    new ColorStateList(states, colors);
        }
        return materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the cached list on attach while the flag is on, and only when CompoundButtonCompat.getButtonTintList(this)
        // returns null.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false sets the tint to null, which also drops any tint applied earlier from the
     * buttonTint attribute.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        CompoundButtonCompat.setButtonTintList(
                this,
                useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
