/*
 * Turns percent settings into makeup engine properties and sends them through EffectSetter in a
 * single update.
 */
package com.tencent.xmagic.implement;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies a light makeup package at once, outside the dispatcher's queue.
 */
public class TEMakeupHelper {

    public void setMakeup(EffectDispatcher dispatcher, String path, int intensity, int lutStrength) {
        Map<String, String> properties = new HashMap<>();
        properties.put("light.makeup.path", path);
        // Percent to fraction: intensity 60 is sent as "0.6", and lutStrength 100 as "1.0".
        properties.put("light.makeup.strength", Float.toString(intensity / 100.0F));
        properties.put("light.makeup.lutStrength", Float.toString(lutStrength / 100.0F));
        EffectSetter.updateProperties(properties);
    }

    public void clearMakeup(EffectDispatcher dispatcher) {
        // Only the path is cleared; the strength keys keep their last values.
        EffectSetter.setProperty("light.makeup.path", "");
    }
}
