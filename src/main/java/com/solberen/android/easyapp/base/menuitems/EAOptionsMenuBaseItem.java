package com.solberen.android.easyapp.base.menuitems;

/**
 * Base of the options menu items.
 */
public abstract class EAOptionsMenuBaseItem {
}
