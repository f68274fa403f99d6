package com.solberen.android.easyapp.modules.models;

/**
 * A location of the Connect module, shown on its map.
 */
public class EAConnectItem extends EAContactItem {
}
