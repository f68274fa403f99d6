package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * An About Us entry: a name, a description and an image.
 */
public class EAAboutUsItem extends EAObject {
}
