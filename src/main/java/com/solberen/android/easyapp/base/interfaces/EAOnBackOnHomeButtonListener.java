package com.solberen.android.easyapp.base.interfaces;

/**
 * Implemented by fragments that handle the Back key and the toolbar's Home button themselves.
 * Returning true means the press was handled; false lets the activity do its default.
 */
public interface EAOnBackOnHomeButtonListener {
    boolean onBackButtonPressed();

    boolean onHomeButtonPressed();
}
