package com.solberen.android.easyapp.modules.fragments;

import android.support.v4.app.Fragment;

/**
 * Declared for the host activity, which names it; its screen comes with its own issue.
 */
public class EAShopifyStoreNativeReceiptModuleFragment extends Fragment {
}
