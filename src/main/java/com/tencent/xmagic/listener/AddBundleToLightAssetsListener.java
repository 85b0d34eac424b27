package com.tencent.xmagic.listener;

import java.util.Map;

/**
 * Passed to XmagicResourceUtil.addBundlesToLightAssets, which reports the copy results through it.
 */
public interface AddBundleToLightAssetsListener {

    /**
     * Receives bundle name to copy result, or null when no bundle was given.
     */
    void onComplete(Map<String, Boolean> resultMap);
}
