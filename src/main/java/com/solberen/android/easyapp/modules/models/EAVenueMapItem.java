package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The venue map: its image is the map.
 */
public class EAVenueMapItem extends EAObject {
}
