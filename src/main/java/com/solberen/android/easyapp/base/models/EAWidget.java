package com.solberen.android.easyapp.base.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import android.content.Context;
import android.util.Log;

import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A module's data as the API proxy sends it: its configuration, its traits and its child items.
 * Each child names its model class in "itemClass" (a class of modules.models); a child without
 * one is a plain EAObject.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EAWidget {
    static final String MODELS_PACKAGE = "com.solberen.android.easyapp.modules.models.";

    private int applicationID;
    private Map<String, Object> widget_type_config = new HashMap<>();
    private ArrayList<EATrait> traits = new ArrayList<>();
    @JsonIgnore
    private ArrayList<EAObject> childObjects = new ArrayList<>();

    /**
     * Reads a module's data as the model class named after the module (modules.models plus
     * moduleClassName) where there is one, else as a plain EAWidget.
     */
    public static EAWidget fromJson(String json, String moduleClassName) throws IOException {
        Class<?> widgetClass = EAWidget.class;
        try {
            Class<?> named = Class.forName(MODELS_PACKAGE + moduleClassName);
            if (EAWidget.class.isAssignableFrom(named)) {
                widgetClass = named;
            }
        } catch (ClassNotFoundException e) {
            // the module has no model of its own
        }
        return (EAWidget) EAObject.MAPPER.readValue(json, widgetClass);
    }

    /**
     * Receives a module's data, or null when it could not be had.
     */
    public interface Receiver {
        void widgetReceived(EAWidget widget);
    }

    /**
     * GETs a module's data from the API proxy (/2/app/(virtual app id)/module/(module id)) and
     * hands it, read by fromJson, to the receiver on the UI thread.
     */
    public static void request(Context context, String virtualAppID, final String moduleID, final String moduleClassName, final Receiver receiver) {
        try {
            String url = EAUtils.getBaseAPIProxyUrl(context) + "/2/app/" + virtualAppID + "/module/" + moduleID;
            EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {
                @Override
                public void receivedPostResponseAsString(String response) {
                    EAWidget widget = null;
                    try {
                        widget = fromJson(response, moduleClassName);
                    } catch (IOException e) {
                        Log.w("EA_LOGGING", "Unreadable data for module " + moduleID, e);
                    }
                    receiver.widgetReceived(widget);
                }
            }, url, null, new Runnable() {
                @Override
                public void run() {
                    receiver.widgetReceived(null);
                }
            });
        } catch (FailedToResolveSolberenUrlException e) {
            receiver.widgetReceived(null);
        }
    }

    @JsonProperty("children")
    private void readChildren(List<Map<String, Object>> children) throws ClassNotFoundException {
        childObjects = new ArrayList<>();
        for (Map<String, Object> child : children) {
            Object itemClass = child.get("itemClass");
            Class<?> type = itemClass == null ? EAObject.class : Class.forName(MODELS_PACKAGE + itemClass);
            childObjects.add((EAObject) EAObject.MAPPER.convertValue(child, type));
        }
    }

    public int getApplicationID() {
        return applicationID;
    }

    public Map<String, Object> getWidget_type_config() {
        return widget_type_config;
    }

    public ArrayList<EATrait> getTraits() {
        return traits;
    }

    public ArrayList<? extends EAObject> getChildren() {
        return childObjects;
    }
}
