package com.solberen.android.easyapp.base.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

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
