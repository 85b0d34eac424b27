package com.tencent.xmagic.avatar;

import java.util.Map;

/**
 * Maps a detected attribute value (feature) to an avatar item id, or to slider values.
 */
public class AvatarFeature {
    public String id;
    /**
     * Matched against a detected attribute's type; values, when present, are slider values keyed
     * by name.
     */
    public int feature;
    public Map<String, Float> values;
}
