package com.solberen.android.easyapp.base.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solberen.android.easyapp.base.exceptions.EAExceptionHandler;
import com.solberen.android.easyapp.base.exceptions.EAFatalErrorException;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The launcher. It reads bootstrap.json and each apps/(folder)/config.json, from the assets or
 * from the folder that a "rootDirectoryPath" extra names (ending in a separator), and opens the
 * physical app's virtual app in EABaseMain; the store app ("2669") opens on its sign-up flow
 * (EABinnysCardCheckActivity) instead.
 */
public class EABaseSplash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String rootResourceDirectory = getIntent().getStringExtra("rootDirectoryPath");
        if (rootResourceDirectory != null && rootResourceDirectory.length() == 0) {
            rootResourceDirectory = null;
        }
        try {
            Bundle wrapperBundle = new Bundle();
            Bundle virtualAppBundle = readVirtualAppBundle(this, rootResourceDirectory);
            wrapperBundle.putBundle("virtualAppBundle", virtualAppBundle);
            // the push service opens its messages in the app of this folder
            EAUtils.setStartedRootDirectoryPath(this, rootResourceDirectory);
            Intent intent = new Intent(this, "2669".equals(virtualAppBundle.getString("mParentAppID")) ? EABinnysCardCheckActivity.class : EABaseMain.class);
            wrapperBundle.putString("rootDirectoryPath", rootResourceDirectory);
            intent.replaceExtras(wrapperBundle);
            startActivity(intent);
            finish();
        } catch (IOException e) {
            Log.e("EA_LOGGING", "Could not read the app's configuration", e);
            EAExceptionHandler.handleEaException(this, new EAFatalErrorException("Could not read the app's configuration"));
        } catch (EAFatalErrorException e) {
            EAExceptionHandler.handleEaException(this, e);
        }
    }

    /**
     * The "virtualAppBundle" that opens the app: the physical app's virtual app, unless the
     * layout is virtual; then the first other app, which may be left with a shake.
     */
    public static Bundle readVirtualAppBundle(Context context, String rootResourceDirectory) throws IOException, EAFatalErrorException {
        String[] apps = rootResourceDirectory == null
                ? context.getAssets().list("apps") : new File(rootResourceDirectory + "apps").list();
        Map<?, ?> bootstrap = new ObjectMapper().readValue(
                EAAssetManager.getTextAsString(context, rootResourceDirectory, "bootstrap.json"), Map.class);
        String physicalAppId = (String) bootstrap.get("physicalAppId");
        boolean virtualLayout = "virtual".equals(bootstrap.get("appLayout"));

        // An asset listing may name the files inside the folders too; each folder counts once.
        Set<String> dirs = new LinkedHashSet<>();
        for (String entry : apps == null ? new String[0] : apps) {
            dirs.add(entry.split("/")[0]);
        }
        EAVirtualApp physicalApp = null;
        EAVirtualApp appToOpen = null;
        for (String dir : dirs) {
            EAVirtualApp vApp = new EAVirtualApp(EAAssetManager.getTextAsString(context, rootResourceDirectory, "apps/" + dir + "/config.json"));
            if (vApp.getVirtualAppID().equals(physicalAppId)) {
                physicalApp = vApp;
            } else if (virtualLayout && appToOpen == null) {
                appToOpen = vApp;
            }
        }
        if (physicalApp == null) {
            throw new EAFatalErrorException("No virtual app has the physical app id " + physicalAppId);
        }
        if (appToOpen == null) {
            appToOpen = physicalApp;
        }

        Bundle virtualAppBundle = new Bundle();
        virtualAppBundle.putBoolean("mAllowBack", appToOpen != physicalApp);
        virtualAppBundle.putParcelable("mVirtualApp", appToOpen);
        virtualAppBundle.putString("mParentAppID", physicalAppId);
        virtualAppBundle.putString("mParentAppName", physicalApp.getVirtualAppName());
        virtualAppBundle.putString("rootDirectoryPath", rootResourceDirectory);
        return virtualAppBundle;
    }
}
