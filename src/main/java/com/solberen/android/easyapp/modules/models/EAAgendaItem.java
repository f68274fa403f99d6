package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * An agenda entry: its time range and what happens then.
 */
public class EAAgendaItem extends EAObject {
    private String timeRange;

    public String getTimeRange() {
        return timeRange;
    }
}
