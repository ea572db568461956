package com.dordero.android.ibackup.activity.util;

/** Selection modes of the file lists and thumbnail grids (adapters' setMode/getMode). */
public class Constants {

	public static final Integer NON_EDIT_MODE = 0;

	public static final Integer EDIT_MODE = 1;
}
