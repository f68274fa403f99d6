package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A member of the Team module.
 */
public class EATeamMember extends EAObject {
}
