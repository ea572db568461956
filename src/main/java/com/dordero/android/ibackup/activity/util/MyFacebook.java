/*
 * Empty class with no fields or methods.
 */
package com.dordero.android.ibackup.activity.util;

public class MyFacebook   {
}
