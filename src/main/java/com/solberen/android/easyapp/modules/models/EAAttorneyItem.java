package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * An attorney of the Attorney module.
 */
public class EAAttorneyItem extends EAObject {
}
