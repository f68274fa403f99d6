package com.solberen.android.easyapp.base.managers;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One virtual app, built from its config.json: its id and name, one Bundle per module in tab
 * order, and its settings. "settings" holds an "app" map of app-wide settings and one map per
 * module or view controller identifier. A parcel carries the config text.
 */
public class EAVirtualApp implements Parcelable {
    private static final String APP_SETTINGS = "app";

    private final String mConfigText;
    private String mVirtualAppID;
    private String mVirtualAppName;
    private ArrayList<Bundle> mBundleArray = new ArrayList<>();
    private Map<String, Map<String, Object>> mSettings = new HashMap<>();

    @SuppressWarnings("unchecked")
    public EAVirtualApp(String configJsonText) throws IOException {
        mConfigText = configJsonText;
        Map<String, Object> config = new ObjectMapper().readValue(configJsonText, Map.class);
        mVirtualAppID = String.valueOf(config.get("virtualAppID"));
        mVirtualAppName = (String) config.get("virtualAppName");
        if (config.get("settings") != null) {
            mSettings = (Map<String, Map<String, Object>>) config.get("settings");
        }
        List<Map<String, Object>> modules = (List<Map<String, Object>>) config.get("modules");
        if (modules == null) {
            return;
        }
        for (int order = 0; order < modules.size(); order++) {
            Bundle module = new Bundle();
            for (Map.Entry<String, Object> entry : modules.get(order).entrySet()) {
                if (entry.getValue() instanceof Boolean) {
                    module.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                } else if (entry.getValue() != null) {
                    module.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            if (module.getString("moduleIdentifier") == null) {
                module.putString("moduleIdentifier", module.getString("moduleClassName") + module.getString("moduleID") + order);
            }
            if (module.getString("fragmentPath") == null) {
                module.putString("fragmentPath", module.getString("moduleTitle"));
            }
            module.putString("EAModuleOrder", String.valueOf(order));
            mBundleArray.add(module);
        }
    }

    public String getVirtualAppID() {
        return mVirtualAppID;
    }

    public String getVirtualAppName() {
        return mVirtualAppName;
    }

    /**
     * The module bundles in tab order.
     */
    public ArrayList<Bundle> getBundleArray() {
        return mBundleArray;
    }

    /**
     * The setting of the view controller, else of the module, else of the app; null when none
     * of them has it. Either identifier may be null.
     */
    public String getModuleAppSetting(String viewControllerIdentifier, String moduleIdentifier, String settingKey) {
        for (String owner : new String[]{viewControllerIdentifier, moduleIdentifier, APP_SETTINGS}) {
            Map<String, Object> settings = owner == null ? null : mSettings.get(owner);
            if (settings != null && settings.get(settingKey) != null) {
                return String.valueOf(settings.get(settingKey));
            }
        }
        return null;
    }

    /**
     * A "#RRGGBB" or "#AARRGGBB" setting as a colour; white when it is missing or not a colour.
     */
    public static int getColorFromAppSetting(String settingValue) {
        if (settingValue == null) {
            return Color.WHITE;
        }
        try {
            return Color.parseColor(settingValue.trim());
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }

    /**
     * A font setting written "name,size", such as "Helvetica,17"; null when the module has none.
     */
    public UITextFont getModuleFontSetting(String moduleID, String fontSetting) {
        String value = getModuleAppSetting(null, moduleID, fontSetting);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        float size = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 0f;
        return new UITextFont(parts[0].trim(), size);
    }

    public static class UITextFont {
        public final String fontName;
        public final float fontSize;

        public UITextFont(String fontName, float fontSize) {
            this.fontName = fontName;
            this.fontSize = fontSize;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConfigText);
    }

    public static final Parcelable.Creator<EAVirtualApp> CREATOR = new Parcelable.Creator<EAVirtualApp>() {
        @Override
        public EAVirtualApp createFromParcel(Parcel in) {
            try {
                return new EAVirtualApp(in.readString());
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable virtual app in parcel", e);
            }
        }

        @Override
        public EAVirtualApp[] newArray(int size) {
            return new EAVirtualApp[size];
        }
    };
}
