/*
 * Holds one calendar event: the inherited name and description plus a start, an end and a
 * location. The five-argument constructor sets all of them, while the empty one leaves them null.
 * getHTMLObjectDescription makes the description safe to show as HTML.
 */
package com.solberen.android.easyapp.modules.models;

import android.text.TextUtils;

import com.solberen.android.easyapp.base.models.EAObject;

import java.util.Date;

/**
 * An event of a calendar feed.
 */
public class EAGoogleCalandarItem extends EAObject {
    private Date startTime;
    private Date endTime;
    private String location;

    /**
     * Leaves every field null.
     */
    public EAGoogleCalandarItem() {
    }

    public EAGoogleCalandarItem(String name, String description, Date startTime, Date endTime, String location) {
        this.objectName = name;
        this.objectDescription = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.location = location;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getLocation() {
        return location;
    }

    /**
     * The description as HTML, its lines kept.
     */
    public String getHTMLObjectDescription() {
        // Encodes first and then replaces newlines, so the inserted <br/> tags are not escaped
        // themselves; "a<b\nc" gives "a&lt;b<br/>c", and a null description gives "".
        return objectDescription == null ? "" : TextUtils.htmlEncode(objectDescription).replace("\n", "<br/>");
    }
}
