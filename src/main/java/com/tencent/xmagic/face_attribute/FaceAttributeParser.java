/*
 * Turns a face-analysis JSON result into plain attribute fields for the first detected face. parse
 * takes the first element of "FaceDetailInfos", FaceDetail reads its "FaceDetailAttributesInfo"
 * object, and that object in turn fills nested Eye, Eyebrow, Hair and Hat objects. Most
 * categorical attributes go through ProbableAttribute, which keeps a type only when its
 * probability exceeds 0.8 and otherwise stores -1. Missing keys are tolerated throughout by the
 * opt* getters.
 */
package com.tencent.xmagic.face_attribute;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceAttributeParser {

    /**
     * Returns null when the input is null, when the array is missing or empty, or when its first
     * element is not an object, because FaceDetail then has no attributes. Faces after the first
     * are ignored.
     */
    public static FaceDetailAttributesInfo parse(JSONObject detectResult) {
        if (detectResult == null) return null;
        JSONArray detailArray = detectResult.optJSONArray("FaceDetailInfos");
        if (detailArray != null
                && detailArray.length() > 0) {
            JSONObject faceDetail = detailArray.optJSONObject(0);
            FaceDetail detail = FaceDetail.parse(faceDetail);
            return FaceDetail.getAttributes(detail);
        }
        return null;
    }

    public static class FaceRect {
        public int width;
        public int height;

        private FaceRect() {

        }

        /**
         * A missing "Width" or "Height" reads as 0, and a null object gives a 0 by 0 rect rather
         * than null.
         */
        public static FaceRect parse(JSONObject faceRect) {
            FaceRect rect = new FaceRect();
            if (faceRect != null) {
                rect.width = faceRect.optInt("Width");
                rect.height = faceRect.optInt("Height");
            }
            return rect;
        }
    }

    public static class ProbableAttribute {
        private int type;
        private float probability;

        private ProbableAttribute() {

        }

        // Only types detected with a probability above 0.8 are trusted; otherwise -1.
        private int confidentType() {
            if (probability > 0.8f) {
                return type;
            } else {
                return -1;
            }
        }

        public static int parseType(JSONObject json) {
            return readAttribute(json);
        }

        /**
         * A missing "Type" reads as 0 and a missing "Probability" as NaN, which fails the > 0.8
         * test; a null object leaves probability at 0. Either way an absent attribute yields -1.
         * For example, Type 2 with Probability 0.93 yields 2, while Probability exactly 0.8 yields
         * -1.
         */
        private static int readAttribute(JSONObject json) {
            ProbableAttribute attr = new ProbableAttribute();
            if (json != null) {
                attr.type = json.optInt("Type");
                attr.probability = (float) json.optDouble("Probability");
            }
            return attr.confidentType();
        }
    }

    public static class Hair {
        public int length;
        public int bang;
        public int color;

        /**
         * When hairJson itself is null the fields keep their default 0, not -1, whereas a missing
         * sub-object inside a present hairJson gives -1; Eye, Eyebrow and Hat behave the same way.
         */
        public static Hair parse(JSONObject hairJson) {
            Hair hair = new Hair();
            if (hairJson != null) {
                hair.length = ProbableAttribute.parseType(hairJson.optJSONObject("Length"));
                hair.bang = ProbableAttribute.parseType(hairJson.optJSONObject("Bang"));
                hair.color = ProbableAttribute.parseType(hairJson.optJSONObject("Color"));
            }
            return hair;
        }
    }

    public static class Eye {
        public int eyelidType;
        public int eyeSize;
        public int glass;
        public int eyeOpen;

        public static Eye parse(JSONObject eyeJson) {
            Eye eye = new Eye();
            if (eyeJson != null) {
                eye.eyelidType = ProbableAttribute.parseType(eyeJson.optJSONObject("EyelidType"));
                eye.eyeSize = ProbableAttribute.parseType(eyeJson.optJSONObject("EyeSize"));
                eye.glass = ProbableAttribute.parseType(eyeJson.optJSONObject("Glass"));
                eye.eyeOpen = ProbableAttribute.parseType(eyeJson.optJSONObject("EyeOpen"));
            }
            return eye;
        }
    }

    public static class Eyebrow {
        public int eyebrowCurve;
        public int eyebrowLength;
        public int eyebrowDensity;

        public static Eyebrow parse(JSONObject eyebrowJson) {
            Eyebrow eyebrow = new Eyebrow();
            if (eyebrowJson != null) {
                eyebrow.eyebrowLength = ProbableAttribute.parseType(eyebrowJson.optJSONObject("EyebrowLength"));
                eyebrow.eyebrowDensity = ProbableAttribute.parseType(eyebrowJson.optJSONObject("EyebrowDensity"));
                eyebrow.eyebrowCurve = ProbableAttribute.parseType(eyebrowJson.optJSONObject("EyebrowCurve"));
            }
            return eyebrow;
        }
    }

    public static class Hat {
        public int style;
        public int color;

        public static Hat parse(JSONObject hatJson) {
            Hat hat = new Hat();
            if (hatJson != null) {
                hat.style = ProbableAttribute.parseType(hatJson.optJSONObject("Style"));
                hat.color = ProbableAttribute.parseType(hatJson.optJSONObject("Color"));
            }
            return hat;
        }
    }

    public static class FaceDetailAttributesInfo {
        public int age;
        public int emotion;
        public Eye eye;
        public Eyebrow eyebrow;
        public int gender;
        public Hair hair;
        public Hat hat;
        public int mask;
        public int moustache;
        public int nose;
        public int shape;
        public int skin;
        public int smile;

        public static FaceDetailAttributesInfo parse(JSONObject infoJson) {
            return create(infoJson);
        }

        /**
         * Age and Smile are read as plain integers defaulting to 0, with no probability filter,
         * while the other scalar attributes go through ProbableAttribute. A null infoJson gives an
         * object whose nested Eye, Eyebrow, Hair and Hat are null.
         */
        private static FaceDetailAttributesInfo create(JSONObject infoJson) {
            FaceDetailAttributesInfo info = new FaceDetailAttributesInfo();
            if (infoJson != null) {
                info.age = infoJson.optInt("Age", 0);
                info.emotion = ProbableAttribute.parseType(infoJson.optJSONObject("Emotion"));
                info.eye = Eye.parse(infoJson.optJSONObject("Eye"));
                info.eyebrow = Eyebrow.parse(infoJson.optJSONObject("Eyebrow"));
                info.gender = ProbableAttribute.parseType(infoJson.optJSONObject("Gender"));
                info.hair = Hair.parse(infoJson.optJSONObject("Hair"));
                info.hat = Hat.parse(infoJson.optJSONObject("Hat"));
                info.mask = ProbableAttribute.parseType(infoJson.optJSONObject("Mask"));
                info.moustache = ProbableAttribute.parseType(infoJson.optJSONObject("Moustache"));
                info.nose = ProbableAttribute.parseType(infoJson.optJSONObject("Nose"));
                info.shape = ProbableAttribute.parseType(infoJson.optJSONObject("Shape"));
                info.skin = ProbableAttribute.parseType(infoJson.optJSONObject("Skin"));
                info.smile = infoJson.optInt("Smile", 0);
            }
            return info;
        }
    }

    public static class FaceDetail {
        private FaceRect faceRect;
        private FaceDetailAttributesInfo attributes;

        private FaceDetail() {

        }

        /**
         * Returns null when the detail was built from a null object, which is how parse ends up
         * returning null for a non-object first element.
         */
        public static FaceDetailAttributesInfo getAttributes(FaceDetail detail) {
            return detail.attributes;
        }

        public static FaceDetail parse(JSONObject faceDetail) {
            return create(faceDetail);
        }

        private static FaceDetail create(JSONObject faceDetail) {
            FaceDetail detail = new FaceDetail();
            if (faceDetail != null) {
                detail.faceRect = FaceRect.parse(faceDetail.optJSONObject("FaceRect"));
                detail.attributes = FaceDetailAttributesInfo.parse(faceDetail.optJSONObject("FaceDetailAttributesInfo"));
            }
            return detail;
        }
    }
}
