package com.tencent.xmagic.avatar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * One avatar item of a category: a choice (type 0) that is selected or not, or a slider (type 1)
 * whose values are held in value.
 */
public class AvatarData {
    public String category;
    public String id;
    /**
     * 0 for a choice and 1 for a slider.
     */
    public int type;
    public boolean selected;
    public JsonObject value;

    /**
     * The item as it stands in the config JSON that AvatarPackageUtil.fromConfigJson reads.
     */
    public JsonObject toInnerConfigJson() {
        // Gson leaves out null fields, so an item without a value has no value key.
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
