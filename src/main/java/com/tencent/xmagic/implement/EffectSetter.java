/*
 * Static pass-throughs to one BeautyController; each method forwards its arguments unchanged and
 * returns the controller's result.
 */
package com.tencent.xmagic.implement;

import java.util.Map;

import org.light.BeautyController;

/**
 * Hands effect properties and effect packages on to the engine's one BeautyController.
 */
public class EffectSetter {
    /**
     * Created when the class loads; getBeautyController returns this same instance, so
     * EffectManagerBase's license checker and every property call share one controller.
     */
    private static final BeautyController BEAUTY_CONTROLLER = new BeautyController();

    public static BeautyController getBeautyController() {
        return BEAUTY_CONTROLLER;
    }

    public static void updateProperties(Map<String, String> properties) {
        BEAUTY_CONTROLLER.updateProperties(properties);
    }

    public static void setProperty(String key, String value) {
        BEAUTY_CONTROLLER.setProperty(key, value);
    }

    public static int loadEffect(String path, Map<String, String> extraProperties, boolean merge) {
        return BEAUTY_CONTROLLER.loadEffect(path, extraProperties, merge);
    }

    public static int loadEffectWithCustomBackground(String path, Map<String, String> extraProperties, boolean merge, boolean customBackground) {
        return BEAUTY_CONTROLLER.loadEffectWithCustomBackground(path, extraProperties, merge, customBackground);
    }
}
