/*
 * Robolectric tests of FaceAttributeAnalyzer. They cover parsing analyze answers, building an
 * avatar config from detected attributes over a folder's defaults, encoding images as JPEG Base64,
 * posting signed requests to an AnalyzeServer started inside the test, and refusing detection
 * without a licence. Answers are built as strings: detection wraps one face's attributes in
 * Response.FaceDetailInfos, and answer puts errorCode 0 beside it as data. One Listener class
 * implements both listener interfaces; it stores the error code, message and config, and releases
 * a one-count latch on any callback so tests of the asynchronous calls can wait. avatarDir writes
 * a small avatar folder whose defaults and feature table fix what the avatar tests expect.
 */
package com.tencent.xmagic.face_attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import com.tencent.xmagic.XmagicApi;
import com.tencent.xmagic.implement.EffectSetter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.AnalyzeServer;

@RunWith(RobolectricTestRunner.class)
public class FaceAttributeAnalyzerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Left unclosed on purpose: callers append "}" or a Shape member plus "}". Hair.Color has
     * probability 0.5 and is expected back as -1, while Length at 0.9 comes back as 2.
     */
    private static final String ATTRIBUTES = "{\"Gender\":{\"Type\":1,\"Probability\":0.99},"
            + "\"Hair\":{\"Length\":{\"Type\":2,\"Probability\":0.9},\"Color\":{\"Type\":1,\"Probability\":0.5}}";

    /** The data part of an analyze answer for one face with the given attributes. */
    private static JSONObject detection(String attributes) throws Exception {
        return new JSONObject("{\"Response\":{\"FaceDetailInfos\":[{\"FaceDetailAttributesInfo\":" + attributes + "}]}}");
    }

    private static String answer(String attributes) throws Exception {
        // errorCode 0 together with a data object is the success form parseResult reads.
        return new JSONObject().put("errorCode", 0).put("data", detection(attributes)).toString();
    }

    private static class Listener implements XmagicApi.FaceAttributeListener, XmagicApi.FaceFeatureListener {
        /**
         * A count of one means the first callback from either interface releases the waiting test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the callback thread and read after await; CountDownLatch makes these writes
         * visible to the awaiting thread.
         */
        int code;
        String message;
        String config;

        @Override
        public void onError(int errCode, String msg) {
            code = errCode;
            message = msg;
            done.countDown();
        }

        @Override
        public void onFinish(String avatarDir, String avatarConfig) {
            config = avatarConfig;
            done.countDown();
        }

        @Override
        public void onFinish(FaceAttributeParser.FaceDetailAttributesInfo attributesInfo) {
            done.countDown();
        }
    }

    private void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** An avatar folder whose male default has short hair; long hair and a chin value are features. */
    private String avatarDir() throws Exception {
        // Three category folders, each with items: short has no selected flag, round is selected
        // in its own config, and chin is a slider starting at 0.0.
        write("avatar/hair_style/short/config.json", "{\"id\":\"short\",\"type\":0}");
        write("avatar/hair_style/long/config.json", "{\"id\":\"long\",\"type\":0}");
        write("avatar/face_type/round/config.json", "{\"id\":\"round\",\"type\":0,\"selected\":true}");
        write("avatar/face_shape_value/chin/config.json", "{\"id\":\"chin\",\"type\":1,\"value\":{\"chin\":0.0}}");
        // The male default selects short hair; there is no female default or female feature file.
        write("avatar/default_avatar_custom_config_file_male.json",
                "{\"version\":0,\"data\":[{\"category\":\"hair_style\",\"id\":\"short\",\"type\":0,\"selected\":true}]}");
        // Hair feature 2 maps to long, and face_shape_value feature 1 maps to chin with the value
        // 0.5.
        write("avatar/avatar_features_male.json", "{\"hair_style\":[{\"id\":\"long\",\"feature\":2}],"
                + "\"face_shape_value\":[{\"id\":\"chin\",\"feature\":1,\"values\":{\"chin\":0.5}}]}");
        return tmp.getRoot() + "/avatar";
    }

    @Test
    public void parseResultReadsTheFirstFaceOrTheError() throws Exception {
        // Closing with "}" adds no Shape, so shape is expected as -1.
        Pair<FaceAttributeParser.FaceDetailAttributesInfo, String> ok = FaceAttributeAnalyzer.parseResult(answer(ATTRIBUTES + "}"));
        assertEquals("success", ok.second);
        assertEquals(1, ok.first.gender);
        assertEquals(2, ok.first.hair.length);
        assertEquals(-1, ok.first.hair.color);
        assertEquals(-1, ok.first.shape);

        Pair<FaceAttributeParser.FaceDetailAttributesInfo, String> failed =
                FaceAttributeAnalyzer.parseResult("{\"errorCode\":7,\"errorMessage\":\"bad image\"}");
        assertNull(failed.first);
        assertEquals("analyze failed, server errCode=7,errorMessage=bad image", failed.second);
        // errorCode 0 with no faces gives the parse-failure message.
        assertEquals("parse face info failed,please try again",
                FaceAttributeAnalyzer.parseResult("{\"errorCode\":0,\"data\":{\"Response\":{\"FaceDetailInfos\":[]}}}").second);
    }

    @Test
    public void analyzeFaceAvatarAppliesFeaturesOverTheDefaults() throws Exception {
        String dir = avatarDir();
        Listener withShape = new Listener();
        // Shape Type 1 matches chin's feature 1 in the feature table.
        FaceAttributeAnalyzer.analyzeFaceAvatar(answer(ATTRIBUTES + ",\"Shape\":{\"Type\":1,\"Probability\":0.9}}"),
                Collections.singletonList(dir), true, withShape);
        JSONObject config = new JSONObject(withShape.config);
        // The order follows the sorted category folders: face_shape_value, face_type, hair_style.
        // chin takes 0.5 from the feature table over its 0.0 default, and its category is filled
        // from the folder.
        assertEquals("{\"category\":\"face_shape_value\",\"id\":\"chin\",\"type\":1,\"selected\":false,\"value\":{\"chin\":0.5}}",
                config.getJSONArray("data").getJSONObject(0).toString());
        // round comes from its own selected config and is kept because a Shape was detected.
        assertEquals("round", config.getJSONArray("data").getJSONObject(1).getString("id"));
        // Hair length type 2 matches feature 2, so long replaces the default short.
        assertEquals("long", config.getJSONArray("data").getJSONObject(2).getString("id"));
        assertEquals(3, config.getJSONArray("data").length());

        // Without a detected shape the face type is left out of the export.
        Listener noShape = new Listener();
        FaceAttributeAnalyzer.analyzeFaceAvatar(answer(ATTRIBUTES + "}"), Collections.singletonList(dir), true, noShape);
        assertFalse(noShape.config.contains("round"));
    }

    @Test
    public void analyzeFaceAvatarReportsMissingDataAndBadAnswers() throws Exception {
        Listener badAnswer = new Listener();
        // Both the answer and the folder are bad here, and the expected code is 40, the one for a
        // bad answer.
        FaceAttributeAnalyzer.analyzeFaceAvatar("{\"errorCode\":7}", Collections.singletonList(tmp.getRoot().getPath()), true, badAnswer);
        assertEquals(40, badAnswer.code);
        Listener noData = new Listener();
        // A good answer with a folder holding no avatar data expects 50.
        FaceAttributeAnalyzer.analyzeFaceAvatar(answer(ATTRIBUTES + "}"), Collections.singletonList(tmp.getRoot().getPath()), true, noData);
        assertEquals(50, noData.code);
        Listener noFeatures = new Listener();
        // isMale false asks for the female feature file, which avatarDir never writes, so 60 is
        // expected.
        FaceAttributeAnalyzer.analyzeFaceAvatar(answer(ATTRIBUTES + "}"), Collections.singletonList(avatarDir()), false, noFeatures);
        assertEquals(60, noFeatures.code);
    }

    @Test
    public void imagesAreScaledToJpegBase64() throws Exception {
        // 2160 by 1000 is expected back as 1080 by 500: a scale of 1080 / 2160 = 0.5 applied to
        // both sides.
        Bitmap large = Bitmap.createBitmap(2160, 1000, Bitmap.Config.ARGB_8888);
        byte[] jpeg = Base64.decode(FaceAttributeAnalyzer.encodeBitmap(large), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1080, sent.getWidth());
        assertEquals(500, sent.getHeight());

        File photo = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 300 by 200 is under 1080 wide, so its width is expected unchanged.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        byte[] loaded = Base64.decode(FaceAttributeAnalyzer.loadImageBase64(photo.getPath()), Base64.DEFAULT);
        assertEquals(300, BitmapFactory.decodeByteArray(loaded, 0, loaded.length).getWidth());
        assertNull(FaceAttributeAnalyzer.loadImageBase64(tmp.getRoot() + "/missing.jpg"));
    }

    @Test
    public void postAnalyzeSignsTheRequestForTheServer() throws Exception {
        String image = FaceAttributeAnalyzer.encodeBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // Carries the four fields TELicenseCheck documents for face analysis; the server is built
        // with the same token, so this request is accepted.
        JSONObject licence = new JSONObject().put("token", "secret").put("nonce", "n1").put("endDate", "2027-01-01").put("appId", "app");
        AnalyzeServer server = new AnalyzeServer("secret", detection(ATTRIBUTES + "}"));
        try {
            String signed = FaceAttributeAnalyzer.postAnalyze(image, licence);
            assertEquals(2, FaceAttributeAnalyzer.parseResult(signed).first.hair.length);
            // put changes the same licence object, so only the token differs, and the server
            // answers 4001.
            String wrongToken = FaceAttributeAnalyzer.postAnalyze(image, licence.put("token", "guess"));
            assertEquals("analyze failed, server errCode=4001,errorMessage=salt mismatch", FaceAttributeAnalyzer.parseResult(wrongToken).second);
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void detectionIsRefusedWithoutALicence() throws Exception {
        Listener features = new Listener();
        // TELicenseCheck.getFaceAnalyzeLicense returns null, and both detection calls are expected
        // to end in onError with code 1.
        FaceAttributeAnalyzer.detectFaceFeatures(EffectSetter.getBeautyController(), Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), features);
        Listener avatar = new Listener();
        FaceAttributeAnalyzer.detectFaceAvatar(EffectSetter.getBeautyController(), tmp.newFile("a.jpg").getPath(), Arrays.asList(avatarDir()), true, avatar);
        // Callbacks come on another thread, so each wait is capped at five seconds; && runs the
        // second await only if the first succeeded.
        assertTrue(features.done.await(5, TimeUnit.SECONDS) && avatar.done.await(5, TimeUnit.SECONDS));
        assertEquals(1, features.code);
        assertEquals(1, avatar.code);
        // No config is delivered when detection is refused.
        assertNull(avatar.config);
    }
}
