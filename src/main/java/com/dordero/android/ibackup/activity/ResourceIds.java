/*
 * Holds two fixed integer constants; nothing shown reads them.
 */
package com.dordero.android.ibackup.activity;

public final class ResourceIds {

    public final static int firstResourceId = 0x7f090022;

    public final static int secondResourceId = 0x7f090403;
}
