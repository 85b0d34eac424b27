package com.tencent.xmagic;

import com.tencent.xmagic.avatar.AvatarData;
import com.tencent.xmagic.avatar.AvatarPackageUtil;
import com.tencent.xmagic.face_attribute.FaceAttributeParser;

import java.util.List;

/**
 * The library's entry point for avatar export and the listeners that callers hand in.
 */
public class XmagicApi {

    /**
     * Returns the avatar config JSON for the given selections, or null for an empty list.
     */
    public static String exportAvatar(List<AvatarData> avatarDataList) {
        // Null entries in the list are skipped, as the round-trip test shows.
        return AvatarPackageUtil.toConfigJson(avatarDataList);
    }

    /**
     * Reports either the avatar folder and config JSON built from a face analysis, or an error
     * code.
     */
    public interface FaceAttributeListener {
        void onError(int errCode, String msg);

        void onFinish(String avatarDir, String avatarConfig);
    }

    public interface FaceFeatureListener {
        void onError(int errCode, String msg);

        void onFinish(FaceAttributeParser.FaceDetailAttributesInfo attributesInfo);
    }

    /**
     * Has no methods; the effect managers only keep it.
     */
    public interface OnXmagicPropertyErrorListener {
    }
}
