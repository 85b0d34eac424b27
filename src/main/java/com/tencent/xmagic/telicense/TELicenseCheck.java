package com.tencent.xmagic.telicense;

import org.json.JSONObject;

/**
 * Holds the licence fields that face analysis signs its requests with. Nothing in this library
 * obtains a licence, so there are none to give.
 */
public class TELicenseCheck {

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final TELicenseCheck INSTANCE = new TELicenseCheck();

    private TELicenseCheck() {
    }

    public static TELicenseCheck getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the token, nonce, endDate and appId for face analysis, or null without a licence.
     */
    public JSONObject getFaceAnalyzeLicense() {
        // With null here, detectFaceFeatures and detectFaceAvatar report error code 1, as the
        // tests check.
        return null;
    }
}
