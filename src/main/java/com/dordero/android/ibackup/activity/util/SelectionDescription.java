/*
 * Plain holder for a selection's item type and whether several items are selected.
 */
package com.dordero.android.ibackup.activity.util;

public class SelectionDescription {
    public String itemType;
    public boolean isMultiple;
}
