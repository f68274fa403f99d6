package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A message of the Messages module.
 */
public class EAMessagesItem extends EAObject {
}
