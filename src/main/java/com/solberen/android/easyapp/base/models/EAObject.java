/*
 * Carries one data item whose JSON properties map straight onto its fields, because getter and
 * setter detection is switched off. writeToParcel writes the runtime class name and then the
 * item's JSON. CREATOR reads both back in that order and rebuilds that class through the shared
 * mapper, so a subclass comes back from a parcel as itself.
 */
package com.solberen.android.easyapp.base.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * One item of a module's data. Its fields are its JSON properties; a parcel carries the runtime
 * class and the JSON, so any subclass comes back as itself.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EAObject implements Parcelable {
    /**
     * EAWidget also uses this mapper for module data and child items. Unknown JSON properties are
     * skipped instead of failing the read.
     */
    static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected String objectID;
    protected String objectName;
    protected String objectDescription;
    protected String imageURL;
    protected String imageThumbnailURL;

    public String getObjectID() {
        return objectID;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getObjectDescription() {
        return objectDescription;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getImageThumbnailURL() {
        return imageThumbnailURL;
    }

    /**
     * The name, escaped for HTML.
     */
    public String getHTMLObjectName() {
        // A null name gives an empty string rather than null, so callers can insert the result
        // into HTML directly.
        return objectName == null ? "" : android.text.TextUtils.htmlEncode(objectName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The class name must be written before the JSON, because createFromParcel reads the
            // two strings in that order.
            dest.writeString(getClass().getName());
            dest.writeString(MAPPER.writeValueAsString(this));
        } catch (IOException e) {
            // A write failure becomes an unchecked exception, because writeToParcel cannot declare
            // IOException.
            throw new IllegalStateException("Cannot write " + getClass().getName(), e);
        }
    }

    public static final Parcelable.Creator<EAObject> CREATOR = new Parcelable.Creator<EAObject>() {
        @Override
        public EAObject createFromParcel(Parcel in) {
            String className = in.readString();
            String json = in.readString();
            try {
                // Class.forName rebuilds the class that was written, so a parcelled subclass
                // returns as that subclass. The cast throws if the named class is not an EAObject.
                return (EAObject) MAPPER.readValue(json, Class.forName(className));
            } catch (IOException | ClassNotFoundException e) {
                // A missing class or unreadable JSON is rethrown unchecked, because
                // Parcelable.Creator methods declare no checked exceptions.
                throw new IllegalStateException("Cannot read " + className, e);
            }
        }

        @Override
        public EAObject[] newArray(int size) {
            return new EAObject[size];
        }
    };
}
