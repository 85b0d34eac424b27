/*
 * Stand-in for the rendering engine's beauty controller. The engine is a renderer and is not
 * rebuilt here: each call is logged with its arguments under the tag "LightEngine", so a run
 * shows what reached the engine. isBeautyAuthorized is the engine's licence check; without the
 * engine there is no licence, so it always refuses.
 */
package org.light;

import android.text.TextUtils;

import java.io.File;
import java.util.Map;

import org.light.utils.LightLogUtil;

public class BeautyController {
    private static final String TAG = "LightEngine";

    public boolean isBeautyAuthorized(String feature) {
        LightLogUtil.w(TAG, "isBeautyAuthorized " + feature + " -> false");
        return false;
    }

    public void updateBasicBeauty(int slot, String path, boolean enabled, String strength) {
        LightLogUtil.d(TAG, "updateBasicBeauty " + slot + " " + path + " " + enabled + " " + strength);
    }

    public void updateProperties(Map<String, String> properties) {
        LightLogUtil.d(TAG, "updateProperties " + properties);
    }

    public void setProperty(String key, String value) {
        LightLogUtil.d(TAG, "setProperty " + key + "=" + value);
    }

    /**
     * Answers 0 for an empty path or one that exists, 1 otherwise.
     */
    public int loadEffect(String path, Map<String, String> extraProperties, boolean merge) {
        int result = loadResult(path);
        LightLogUtil.d(TAG, "loadEffect " + path + " " + extraProperties + " merge=" + merge + " -> " + result);
        return result;
    }

    public int loadEffectWithCustomBackground(String path, Map<String, String> extraProperties, boolean merge, boolean customBackground) {
        int result = loadResult(path);
        LightLogUtil.d(TAG, "loadEffectWithCustomBackground " + path + " " + extraProperties + " merge=" + merge
                + " customBackground=" + customBackground + " -> " + result);
        return result;
    }

    private static int loadResult(String path) {
        return TextUtils.isEmpty(path) || new File(path).exists() ? 0 : 1;
    }
}
