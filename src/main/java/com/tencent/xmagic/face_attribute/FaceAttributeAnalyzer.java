/*
 * Turns a face photo into avatar settings: a bitmap or image file is scaled down to at most 1080
 * pixels on its longer side, then JPEG- and Base64-encoded and posted for analysis with a SHA-256
 * signature built from license fields. The JSON reply is parsed into face attributes. These either
 * go straight to a FaceFeatureListener or are mapped onto avatar parts loaded from the first
 * avatar directory. During mapping, selection-type parts (type 0) get one item selected by feature
 * id, and slider-type parts (type 1) get their existing values overwritten; the selected items are
 * then exported. The deprecated entry points check authorization on the calling thread and run the
 * rest on a new thread, so later listener callbacks arrive off the caller's thread.
 */
package com.tencent.xmagic.face_attribute;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.tencent.xmagic.XmagicApi;
import com.tencent.xmagic.avatar.AvatarData;
import com.tencent.xmagic.avatar.AvatarDataLoader;
import com.tencent.xmagic.avatar.AvatarFeature;
import com.tencent.xmagic.avatar.AvatarPackageUtil;
import com.tencent.xmagic.http.HttpPoster;
import com.tencent.xmagic.telicense.TELicenseCheck;
import com.tencent.xmagic.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.light.BeautyController;

/**
 * 该工具类主要是针对AI形象识别模块提供的工具类
 */
public class FaceAttributeAnalyzer {
    private static final String TAG = "com.tencent.xmagic.face_attribute.FaceAttributeAnalyzer";

    /**
     * Writes each byte as exactly two lowercase hex digits, so a 32-byte SHA-256 digest becomes a
     * 64-character string.
     */
    private static String bytesToHex(byte[] bytes){
        StringBuffer sb = new StringBuffer();
        String temp;
        for (int i = 0; i < bytes.length; i++){
            // Masking with 0xFF turns a negative byte into 0..255: byte -1 gives "ff" rather than
            // a sign-extended int. Byte 10 gives "a", which the check below pads to "0a".
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1){
                sb.append("0");
            }
            sb.append(temp);
        }
        return sb.toString();
    }

    /**
     * 1)原码字节数组进行SHA256计算,得到sha值; 2)对于sha取16进制字符串格式,得到hexImg字符串,字母小写;
     *
     * @param input 身份证明文(token,base64, nonce, endData, appId, ts)
     * @return 签名salt hex16进制字符串
     */
    private static String sha256Hex(String input) {
        // Stays empty if hashing or UTF-8 encoding fails; buildSignedPost treats an empty result
        // as a signing failure and returns null.
        String result = "";
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            byte[] sha = mDigest.digest(input.getBytes("UTF-8"));
            result = bytesToHex(sha);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Flattens the per-part map into one export list: selected type-0 items plus every type-1 item
     * of each non-empty part. Returns null when the map is null.
     */
    private static List<AvatarData> collectAvatars(Map<String, List<AvatarData>> datas, boolean isHasFaceShape) {
        if (datas == null) {
            return null;
        }
        List<AvatarData> avatarDatas = new ArrayList<>();
        for (Iterator<Map.Entry<String, List<AvatarData>>> it = datas.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, List<AvatarData>> item = it.next();
            // applyFaceAttributes passes false when the reply had no face shape (shape == -1), so
            // the "face_type" part is left out of the export.
            if (!isHasFaceShape) {
                //去掉 face_type
                if ("face_type".equals(item.getKey())) {
                    continue;
                }
            }

            if (item == null) {
                continue;
            }
            if (item.getValue() == null || item.getValue().size() == 0) {
                continue;
            }
            collectSelected(item.getValue(), avatarDatas);
        }
        return avatarDatas;
    }

    /**
     * Returns the parsed info with "success", or null with a readable reason that callers forward
     * as error 40.
     */
    private static Pair<FaceAttributeParser.FaceDetailAttributesInfo, String> parseAnalyzeResponse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // A reply without "errorCode" counts as -1, so it takes the failure branch.
            int errCode = jsonObj.optInt("errorCode", -1);
            String errorMessage = jsonObj.optString("errorMessage", "");
            if (errCode == 0) {
                // With org.json, getJSONObject throws JSONException when the key is absent, so a
                // missing "data" or "Response" ends in the catch below and gets the generic json
                // message.
                if (jsonObj.getJSONObject("data") != null && jsonObj.getJSONObject("data").getJSONObject("Response") != null) {
                    FaceAttributeParser.FaceDetailAttributesInfo info = FaceAttributeParser.parse(jsonObj.getJSONObject("data").getJSONObject("Response"));
                    if (info == null) {
                        return new Pair<>(null, "parse face info failed,please try again");
                    }
                    return new Pair<>(info, "success");
                }else {
                    return new Pair<>(null, "analyze failed,data or response empty");
                }
            } else {
                errorMessage = "analyze failed, server errCode=" + errCode + ",errorMessage=" + errorMessage;
                return new Pair<>(null, errorMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, including malformed response text.
        return new Pair<>(null, "data parse json exception,please try again");
    }

    /**
     * Requires a non-empty avatarDirs list; the deprecated caller checks this before getting here.
     * Reports exactly one outcome to the listener: onError(50) or onError(60) for missing
     * resources, otherwise onFinish with the directory and exported data.
     */
    private static void applyFaceAttributes(FaceAttributeParser.FaceDetailAttributesInfo info, List<String> avatarDirs, boolean isMale, XmagicApi.FaceAttributeListener listener) {
        // Only the first directory is used; any others are ignored.
        String avatarDir = avatarDirs.get(0);
        Map<String, List<AvatarData>> datas = AvatarDataLoader.loadAvatarData(avatarDir);
        // The male or female default config sets the starting selections, and the detected
        // attributes below override them part by part.
        AvatarPackageUtil.applySelections(datas, AvatarPackageUtil.fromConfigJson(FileUtil.readFile(avatarDir + File.separator + (isMale ? "default_avatar_custom_config_file_male.json" : "default_avatar_custom_config_file_female.json"))));
        if (datas == null || datas.isEmpty()) {
            listener.onError(50, "avatar source data empty");
            return;
        }
        Map<String, List<AvatarFeature>> features = AvatarDataLoader.loadAvatarFeatures(avatarDir, isMale);
        if (features == null || features.isEmpty()) {
            listener.onError(60, "avatar feature source data empty");
            return;
        }
        // Eye size drives slider values, not an item selection.
        if (info.eye != null) {
            applyFeatureValues(datas, features, "eyes_shape_value", info.eye.eyeSize);
        }
        if (info.eye != null) {
            // The same glasses value picks both the "glass" and "lens" parts, so the two stay
            // consistent.
            applyFeatureSelection(datas, features, "glass", info.eye.glass);
            applyFeatureSelection(datas, features, "lens", info.eye.glass);
        }
        // For these int attributes, -1 means the server gave no value, and the part keeps its
        // default.
        if (info.shape != -1) {
            applyFeatureValues(datas, features, "face_shape_value", info.shape);
        }
        if (info.skin != -1) {
            // The skin tone is applied to both face and neck so the colors match.
            applyFeatureSelection(datas, features, "skin_color", info.skin);
            applyFeatureSelection(datas, features, "neck_color", info.skin);
        }
        if (info.eyebrow != null) {
            applyFeatureValues(datas, features, "eyebrow_shape_value", info.eyebrow.eyebrowLength);
        }
        if (info.moustache != -1) {
            applyFeatureSelection(datas, features, "beard_makeup", info.moustache);
        }
        if (info.nose != -1) {
            applyFeatureValues(datas, features, "nose_shape_value", info.nose);
        }
        if (info.hair != null) {
            applyFeatureSelection(datas, features, "hair_style", info.hair.length);
        }
        if (info.hair != null) {
            applyFeatureSelection(datas, features, "hair_color", info.hair.color);
        }
        if (info.hat != null) {
            applyFeatureSelection(datas, features, "hat", info.hat.style);
        }

        // Exports only what collectAvatars gathers: selected type-0 items and every type-1 slider
        // item.
        String result = XmagicApi.exportAvatar(collectAvatars(datas, info.shape != -1));
        listener.onFinish(avatarDir, result);
    }

    /**
     * Moves the selection among type-0 items to the first item whose id matches, clearing the
     * others as it goes. If nothing matches, the previously selected item is restored. Example:
     * A(selected), B, C with id "c": A is cleared and remembered, B is cleared, C is selected, and
     * the loop stops. With id "x", all are cleared and A is reselected.
     */
    private static void selectAvatar(List<AvatarData> avatars, String id) {
        AvatarData available = null;
        AvatarData selected = null;
        for (Iterator<AvatarData> it = avatars.iterator(); it.hasNext(); ) {
            AvatarData item = it.next();
            // Type-1 slider items are not part of the exclusive selection and keep their flag.
            if (item.type != 0) {
                continue;
            }
            if (item.selected) {
                selected = item;
            }
            item.selected = false;
            if (item.id == null) {
                continue;
            }
            if (item.id.equals(id)) {
                if (available == null) {
                    item.selected = true;
                    available = item;
                }
                // The loop stops only once both a match and the old selection are known; items
                // after that point are not visited.
                if (selected != null) {
                    break;
                }
            }
        }
        // Avoids leaving the part with nothing selected when the wanted id is absent.
        if (available == null && selected != null) {
            selected.selected = true;
        }
    }

    /**
     * Finds the avatar id that the feature table maps to this attribute value, then selects it
     * within the part of the same name. If the part or table is missing, or no entry matches,
     * nothing changes.
     */
    private static void applyFeatureSelection(Map<String, List<AvatarData>> datas, Map<String, List<AvatarFeature>> features, String name, int value) {
        List<AvatarData> filterAvatar = datas.get(name);
        if (filterAvatar == null || filterAvatar.isEmpty()) {
            return;
        }

        List<AvatarFeature> filterFeature = features.get(name);
        if (filterFeature == null || filterFeature.isEmpty()) {
            return;
        }

        String id = "";
        // There is no break, so when several entries share the value, the last one wins.
        for (Iterator<AvatarFeature> it = filterFeature.iterator(); it.hasNext(); ) {
            AvatarFeature item = it.next();
            if (item.feature == value) {
                id = item.id;
            }
        }
        if (TextUtils.isEmpty(id) == false) {
            selectAvatar(filterAvatar, id);
        }
    }

    /**
     * Appends to dest rather than replacing it, so collectAvatars can build one list across all
     * parts. Items of other types are dropped.
     */
    private static void collectSelected(List<AvatarData> source, List<AvatarData> dest) {
        for (Iterator<AvatarData> it2 = source.iterator(); it2.hasNext(); ) {
            AvatarData item2 = it2.next();
            if (item2 == null) {
                continue;
            }
            int type = item2.type;
            if (type == 0 && item2.selected) {
                dest.add(item2);
            } else if (1 == type) {
                dest.add(item2);
            }
        }
    }

    /**
     * Overwrites slider values on type-1 items that carry a value object. Only keys the item
     * already has are changed, so a feature table cannot add new slider names.
     */
    private static void fixSliderValues(List<AvatarData> source, Map<String, Float> values) {
        for (Iterator<AvatarData> it = source.iterator(); it.hasNext(); ) {
            AvatarData item = it.next();
            if (item.type != 1 || item.value == null)
                continue;

            for (Iterator<Map.Entry<String, Float>> it2 = values.entrySet().iterator(); it2.hasNext(); ) {
                Map.Entry<String, Float> entry = it2.next();
                if (entry == null) continue;
                if (TextUtils.isEmpty(entry.getKey())) continue;

                if (item.value.has(entry.getKey())) {
                    // Logs every override at error level, which helps when tracing which slider
                    // values were applied.
                    Log.e("fixSliderValue", entry.getKey() + "  " + entry.getValue());
                    item.value.addProperty(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Same lookup as applyFeatureSelection, but the matched feature supplies a map of slider
     * values rather than an item id. The last matching entry wins, and no match leaves the sliders
     * untouched.
     */
    private static void applyFeatureValues(Map<String, List<AvatarData>> datas, Map<String, List<AvatarFeature>> features, String name, int value) {
        List<AvatarData> filterAvatar = datas.get(name);
        if (filterAvatar == null || filterAvatar.isEmpty()) {
            return;
        }
        List<AvatarFeature> filterFeature = features.get(name);
        if (filterFeature == null || filterFeature.isEmpty()) {
            return;
        }

        Map<String, Float> values = null;
        for (Iterator<AvatarFeature> it2 = filterFeature.iterator(); it2.hasNext(); ) {
            AvatarFeature item2 = it2.next();
            if (item2.feature == value) {
                values = item2.values;
            }
        }
        if (values != null) {
            fixSliderValues(filterAvatar, values);
        }
    }

    /**
     * Quality 100 keeps the photo as sharp as possible. bitmapToBase64 caps the encoded size
     * separately.
     */
    private static byte[] compressToJpeg(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Returns null for a null bitmap, or when the Base64 text is shorter than 256 characters or
     * longer than 2 * 1024 * 1024 = 2,097,152 characters. Otherwise the result is at least 256
     * characters long, which buildSignedPost relies on.
     */
    private static String bitmapToBase64(Bitmap bmp) {
        if (bmp == null) return null;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Log.d(TAG, String.format("parsePhoto: width=%d,height=%d", width, height));
        final int maxSide = 1080;
        byte[] bytes;

        // Scales so the longer side becomes exactly 1080. Example: 4000x3000 gives rate 1080/4000
        // = 0.27, or about 1080x810. Smaller images are encoded as they are.
        if (Math.max(width, height) > maxSide) {
            int longerSide = Math.max(width, height);
            float rate = maxSide * 1.0f / longerSide;
            Matrix mtx = new Matrix();
            mtx.postScale(rate, rate);
            Bitmap adjustedPic = Bitmap.createBitmap(bmp, 0, 0, width, height, mtx, true);
            Log.d(TAG, "parsePhoto: new width=" + adjustedPic.getWidth() + ",new height = " + adjustedPic.getHeight());
            bytes = compressToJpeg(adjustedPic);
            // Only the scaled copy made here is recycled; the caller's bitmap is left alone.
            adjustedPic.recycle();
        } else {
            bytes = compressToJpeg(bmp);
        }

        // Base64.DEFAULT inserts line breaks, and these count toward the length limits below and
        // the signed prefix.
        String baseStr = Base64.encodeToString(bytes, Base64.DEFAULT);
        Log.d(TAG, "parsePhoto: bmpBase64Str.length = " + baseStr.length());
        final int minSize = 256;
        // The 256 minimum also guarantees the substring(0, 256) in buildSignedPost has enough
        // characters.
        if (TextUtils.isEmpty(baseStr)) return null;
        else if (baseStr.length() < minSize) return null;
        else if (baseStr.length() > 2 * 1024 * 1024) return null;//Base64编码照片最大2MB
        return baseStr;
    }

    /**
     * Returns null for a null path, a missing path, a directory or a read error. Otherwise it
     * decodes the file fully into a bitmap before encoding.
     */
    private static String imageFileToBase64(String filepath) {
        if (filepath == null) return null;
        File file = new File(filepath);
        if (!file.exists() || !file.isFile()) return null;

        Bitmap orgPhotoData;
        try (FileInputStream in = new FileInputStream(filepath)) {
            // decodeStream returns null for data that cannot be decoded, which bitmapToBase64
            // passes through as null.
            orgPhotoData = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmapToBase64(orgPhotoData);
    }

    public static String loadImageBase64(String imagePath) {
        return imageFileToBase64(imagePath);
    }

    public static String encodeBitmap(Bitmap bitmap) {
        return bitmapToBase64(bitmap);
    }

    /**
     * Returns the raw response text, or null when signing or JSON building fails. The token is
     * never sent itself; it only enters the signature. Requires base64ImgBuf to have at least 256
     * characters.
     */
    private static String buildSignedPost(String base64ImgBuf, JSONObject sdkLicensingInfoObj) {
        JSONObject paramObj = new JSONObject();
        try {
            // Missing license fields become empty strings, so they still take part in the
            // signature without throwing.
            String token = sdkLicensingInfoObj.optString("token", "");
            String nonce = sdkLicensingInfoObj.optString("nonce", "");
            String endDate = sdkLicensingInfoObj.optString("endDate", "");
            String appId = sdkLicensingInfoObj.optString("appId", "");
            // The timestamp is in milliseconds, and the same string is both sent as "ts" and
            // hashed into the signature.
            long currentTime = System.currentTimeMillis();
            String timeStamp = "" + currentTime;
            paramObj.put("nonce", nonce);
            paramObj.put("endDate", endDate);
            // The posted key is "appID" while the license field read above is "appId".
            paramObj.put("appID", appId);
            paramObj.put("imageBase64", base64ImgBuf);
            paramObj.put("ts", timeStamp);
            //目前签名计算的方法为：token+imageBase64前256字节的字符串+nonce+endDate+appId+ts
            String preImg = base64ImgBuf.substring(0, 256);
            // The concatenation order must match what the server recomputes: token, first 256
            // Base64 characters, nonce, endDate, appId, ts.
            String saltSrc = token + preImg + nonce + endDate + appId + timeStamp;
            String sign = sha256Hex(saltSrc);
            if (TextUtils.isEmpty(sign)) return null;
            paramObj.put("salt", sign);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String result = HttpPoster.post("https://api.example/avatar/base/v1/analyze", paramObj);//POST请求最终获取到json字符串结果
        // Logs the whole response at info level.
        Log.i(TAG, "postForResult result = " + result);
        return result;
    }

    public static String postAnalyze(String base64ImgBuf, JSONObject sdkLicensingInfoObj){
        return buildSignedPost(base64ImgBuf, sdkLicensingInfoObj);
    }


    /**
     * Parse failures go to the listener as error 40; otherwise applyFaceAttributes sends the final
     * outcome.
     */
    private static void parseAndApply(String response, List<String> avatarDirs, boolean isMale, XmagicApi.FaceAttributeListener listener) {
        Pair<FaceAttributeParser.FaceDetailAttributesInfo, String> pair = parseAnalyzeResponse(response);
        if (pair.first == null) {
            listener.onError(40, pair.second);
            return;
        }

        applyFaceAttributes(pair.first, avatarDirs, isMale, listener);
    }

    public static Pair<FaceAttributeParser.FaceDetailAttributesInfo, String> parseResult(String response) {
        return parseAnalyzeResponse(response);
    }

    public static void analyzeFaceAvatar(String response, List<String> avatarDirs, boolean isMale, XmagicApi.FaceAttributeListener listener) {
        parseAndApply(response, avatarDirs, isMale, listener);
    }

    /**
     * Deprecated path returning raw attributes. Authorization is checked on the caller's thread,
     * and license lookup, encoding, network and parsing run on a new thread. Error codes: 1 for
     * auth or license, 10 for an unusable bitmap, 20 for an empty response, 40 for a parse
     * failure.
     */
    @Deprecated
    public static void detectFaceFeatures(final BeautyController effectManager, final Bitmap bitmap, final XmagicApi.FaceFeatureListener listener) {
        if (!effectManager.isBeautyAuthorized("face_analyze")) {
            listener.onError(1, "no auth, please update auth by TELicenseCheck");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // License data is read inside the worker, so it reflects whatever TELicenseCheck
                // holds when the thread runs.
                JSONObject field = TELicenseCheck.getInstance().getFaceAnalyzeLicense();
                if (field == null) {
                    listener.onError(1, "no license info, please update license by TELicenseCheck");
                    return;
                }

                String base64 = encodeBitmap(bitmap);
                if (TextUtils.isEmpty(base64)) {
                    listener.onError(10, "bitmap invalid");
                    return;
                }

                // Blocking network call, which is why this work is off the caller's thread.
                String response = postAnalyze(base64, field);
                if (TextUtils.isEmpty(response)) {
                    listener.onError(20, "Network request failed,please check if network is connected");
                    return;
                }

                Pair<FaceAttributeParser.FaceDetailAttributesInfo, String> pair = parseResult(response);
                if (pair.first == null) {
                    listener.onError(40, pair.second);
                    return;
                }
                // Called on the worker thread; listeners that touch UI must switch threads
                // themselves.
                listener.onFinish(pair.first);
            }
        }).start();
    }

    /**
     * Deprecated path from an image file to exported avatar data. Uses the same steps and error
     * codes as detectFaceFeatures, plus code 5 for missing avatar directories. Results and the
     * later errors 50 and 60 arrive on the worker thread.
     */
    @Deprecated
    public static void detectFaceAvatar(final BeautyController effectManager,
                                        final String imagePath, final List<String> avatarDirs,
                                        final boolean isMale, final XmagicApi.FaceAttributeListener listener) {
        // With no listener, no outcome could be reported, so nothing is started.
        if (listener == null) {
            return;
        }
        if (!effectManager.isBeautyAuthorized("face_analyze")) {
            listener.onError(1, "no auth, please update auth by TELicenseCheck");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked before any network work because applyFaceAttributes reads the first
                // directory without a guard.
                if (avatarDirs == null || avatarDirs.isEmpty()) {
                    listener.onError(5, "avatar resource path empty");
                    return;
                }
                JSONObject field = TELicenseCheck.getInstance().getFaceAnalyzeLicense();
                if (field == null) {
                    listener.onError(1, "no license info, please update license by TELicenseCheck");
                    return;
                }

                String base64 = loadImageBase64(imagePath);
                if (TextUtils.isEmpty(base64)) {
                    listener.onError(10, "bitmap invalid");
                    return;
                }

                String response = postAnalyze(base64, field);
                if (TextUtils.isEmpty(response)) {
                    listener.onError(20, "Network request failed,please check if network is connected");
                    return;
                }

                // Parses the response and maps it onto the avatar resources. From here the
                // listener gets error 40, 50 or 60, or onFinish.
                analyzeFaceAvatar(response, avatarDirs, isMale, listener);
            }
        }).start();
    }
}
