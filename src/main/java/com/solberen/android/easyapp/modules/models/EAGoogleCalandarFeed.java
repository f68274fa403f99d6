package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The Google Calendar module's calendar: its description is the feed's URL.
 */
public class EAGoogleCalandarFeed extends EAObject {
}
