package com.tencent.xmagic.implement;

import android.content.Context;

import com.tencent.xmagic.XmagicApi;
import com.tencent.xmagic.resource.XmagicResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.light.BeautyController;

/**
 * Base of the effect managers: records engine feature switches until the next pass and knows
 * which models each effect needs.
 */
public class EffectManagerBase {
    private final Context context;
    // The folder that holds light_assets, ending with a separator.
    private final String resPath;
    private final XmagicApi.OnXmagicPropertyErrorListener propertyErrorListener;
    /**
     * Maps a feature key to "true" or "false"; a later switch of the same key replaces an earlier
     * one before the next pass. Guarded by its own lock.
     */
    private final Map<String, String> pendingFeatures = new HashMap<>();

    public EffectManagerBase(Context context, String resPath, XmagicApi.OnXmagicPropertyErrorListener propertyErrorListener) {
        this.context = context;
        this.resPath = resPath;
        this.propertyErrorListener = propertyErrorListener;
    }

    /**
     * Sends the feature switches recorded since the last pass to the engine.
     */
    public void applyPendingEffects() {
        Map<String, String> features;
        synchronized (pendingFeatures) {
            if (pendingFeatures.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock means a switch recorded during the engine call
            // waits for the next pass instead of being lost.
            features = new HashMap<>(pendingFeatures);
            pendingFeatures.clear();
        }
        // The engine is called outside the lock, so setFeatureEnabled callers never wait on it.
        EffectSetter.updateProperties(features);
    }

    protected void setFeatureEnabled(String key, boolean enabled) {
        synchronized (pendingFeatures) {
            pendingFeatures.put(key, Boolean.toString(enabled));
        }
    }

    protected void prepareSegmentation() {
        setFeatureEnabled("ai.segmentation.enable", true);
    }

    /**
     * Sends the background path and its type, 0 for an image or pag, 1 for a video.
     */
    protected void setSegmentationBackground(String path, int type) {
        // The LinkedHashMap keeps the path ahead of the type in the update.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("segmentation.background.path", path);
        properties.put("segmentation.background.type", Integer.toString(type));
        // Goes straight to the engine rather than through the pending map, so it takes effect
        // without applyPendingEffects.
        EffectSetter.updateProperties(properties);
    }

    protected BeautyController getLicenseChecker() {
        return EffectSetter.getBeautyController();
    }

    protected String resolvePropertyKey(String name) {
        return name;
    }

    /**
     * The keys of XmagicResourceUtil.getModelPaths whose models the effect needs.
     */
    public ArrayList<String> getRequiredResources(String effectName) {
        // Any other effect name needs no model and gets an empty list.
        ArrayList<String> resources = new ArrayList<>();
        if ("segmentation".equals(effectName)) {
            resources.add("BG_WX_SEG_AGENT");
        } else if ("beauty.hairColorLut".equals(effectName)) {
            resources.add("HAIR_SEG_AGENT");
        }
        return resources;
    }

    /**
     * Whether each model of XmagicResourceUtil.getModelPaths is on disk now.
     */
    public Map<String, Boolean> getResourceStates() {
        Map<String, Boolean> states = new HashMap<>();
        for (Map.Entry<String, String> entry : XmagicResourceUtil.getModelPaths(resPath).entrySet()) {
            // Only checks that the file exists, so an empty or partly written model counts as
            // present.
            states.put(entry.getKey(), new File(entry.getValue()).exists());
        }
        return states;
    }
}
