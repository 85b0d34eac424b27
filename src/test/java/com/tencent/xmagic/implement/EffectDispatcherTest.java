/*
 * Drives EffectDispatcher under Robolectric and checks what it passes to the engine by reading
 * back the lines the logging BeautyController writes under the "LightEngine" tag. Most effects are
 * only queued by setEffect and reach the engine when applyPendingEffects runs, while light makeup
 * is sent at once. Each test gets a fresh dispatcher over a temporary folder, and engineCalls
 * clears the log after reading, so each assertion sees only the calls made since the previous
 * read.
 */
package com.tencent.xmagic.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.xmagic.resource.XmagicResourceUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EffectDispatcherTest {
    /**
     * JUnit creates and deletes this folder around each test, so no test sees files written by
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EffectDispatcher dispatcher;

    @Before
    public void setUp() {
        // The save path is the temporary root with a trailing separator; the readiness test later
        // copies bundles under this same root.
        dispatcher = new EffectDispatcher(RuntimeEnvironment.getApplication(), tmp.getRoot() + File.separator, null);
    }

    /** What reached the engine since the last call, one call a line. */
    private static String engineCalls() {
        StringBuilder calls = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LightEngine")) {
            calls.append(item.msg).append('\n');
        }
        // Clearing after each read makes the next call return only newer engine calls; without it,
        // later checks would also match calls from earlier passes.
        ShadowLog.clear();
        return calls.toString();
    }

    /**
     * Arguments are read as key, value, key, value; an odd count makes pairs[i + 1] run past the
     * end and throw.
     */
    private static Map<String, String> extras(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void beautyEffectsReachTheEngineOnTheNextPass() {
        dispatcher.setEffect("beauty.whiten", 65, null, null);
        dispatcher.setEffect("beauty.faceFeatureLipsLut", 0, "/lips", null);
        dispatcher.setEffect("beauty.hairColorLut", 40, "", null);
        dispatcher.setEffect("basicV7.natureFace", 30, null, null);
        dispatcher.setEffect("beauty.lutBlackAlpha1", 50, null, null);
        // Nothing is logged yet, because setEffect only queues these five effects.
        assertEquals("", engineCalls());

        dispatcher.applyPendingEffects();
        String calls = engineCalls();
        // Ordinary beauty strengths are divided by 100, so 65 becomes 0.65, while the lips LUT
        // goes through updateBasicBeauty and the empty hair colour path is still sent as an empty
        // value.
        assertTrue(calls.contains("updateProperties {beauty.whiten=0.65}"));
        assertTrue(calls.contains("updateBasicBeauty 1 /lips false 0.0"));
        assertTrue(calls.contains("beauty.hairColor.lutPath=,"));
        // natureFace sends a face subtype besides its own strength, 30 becoming 0.3.
        assertTrue(calls.contains("reshape.basicFaceSubType=nature"));
        assertTrue(calls.contains("basicV7.natureFace=0.3"));

        dispatcher.setEffect("beauty.lutBlackAlpha2", 50, null, null);
        dispatcher.applyPendingEffects();
        // The pass after lutBlackAlpha2 is set sends the skin segmentation flag, and a further
        // pass with nothing queued does not send it again.
        assertTrue(engineCalls().contains("updateProperties {ai.segmentation.skin.enable=true}"));
        dispatcher.applyPendingEffects();
        assertFalse(engineCalls().contains("ai.segmentation.skin.enable"));
    }

    @Test
    public void effectsSetFromAnotherThreadWhileApplyingAreNotLost() throws Exception {
        // The producer queues 2000 distinct keys while this thread keeps applying, so sets and
        // passes interleave.
        Thread producer = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                dispatcher.setEffect("beauty.k" + i, 50, null, null);
            }
        });
        producer.start();
        while (producer.isAlive()) {
            dispatcher.applyPendingEffects();
        }
        // This last pass picks up effects queued after the loop's final pass.
        dispatcher.applyPendingEffects();
        // Splitting on the prefix gives one piece more than there are matches, so 2000 means each
        // key reached the engine exactly once.
        assertEquals(2000, engineCalls().split("updateProperties \\{beauty.k").length - 1);
    }

    @Test
    public void lutMakeupAndMotionLoadTheirPackages() throws Exception {
        String makeup = tmp.newFolder("makeup").getPath();
        dispatcher.setEffect("lut", 80, "/lut.png", null);
        dispatcher.setEffect("makeup", 70, makeup, extras("makeupLutStrength", "40", "mergeWithCurrentMotion", "true"));
        dispatcher.setEffect("motion", 10, "/motion", null);
        dispatcher.applyPendingEffects();
        String calls = engineCalls();
        assertTrue(calls.contains("lut.src=/lut.png"));
        assertTrue(calls.contains("lut.intensity=0.8"));
        // The makeup folder exists, so the logging engine answers 0; strength 70 goes out as 0.7
        // and makeupLutStrength 40 as 0.4, with merge taken from mergeWithCurrentMotion.
        assertTrue(calls.contains("loadEffect " + makeup + " null merge=true -> 0\nsetProperty makeup.strength=0.7\n"
                + "setProperty makeup.lutStrength=0.4\n"));
        // /motion does not exist, so loadEffect answers 1, and makeup.strength is still set to 1.0
        // right after it.
        assertTrue(calls.contains("loadEffect /motion null merge=false -> 1\nsetProperty makeup.strength=1.0\n"));
    }

    @Test
    public void segmentationBackgrounds() {
        dispatcher.setEffect("segmentation", 65, "/seg/blur", extras("segType", "blur_background"));
        dispatcher.setEffect("segmentation", 100, "/seg/custom", extras("segType", "custom_background", "bgPath", "/bg/beach.mp4"));
        dispatcher.setEffect("segmentation", 100, "/seg/custom", extras("segType", "custom_background", "bgPath", "/bg/still", "bgType", "0"));
        dispatcher.setEffect("segmentation", 100, "/seg/custom", extras("segType", "custom_background"));
        dispatcher.setEffect("segmentation", 100, "/seg/green", extras("segType", "green_background", "bgPath", "/bg/a.png"));
        dispatcher.applyPendingEffects();
        String calls = engineCalls();
        // Blur strength is sent unscaled, 65 as 65.0.
        assertTrue(calls.contains("setProperty seg_blur.strength=65.0"));
        // Without a bgType this .mp4 background is sent with type 1, while the next request's
        // explicit bgType of 0 is passed through.
        assertTrue(calls.contains("{segmentation.background.path=/bg/beach.mp4, segmentation.background.type=1}"));
        assertTrue(calls.contains("{segmentation.background.path=/bg/still, segmentation.background.type=0}"));
        // Of the three custom_background requests, two load the custom package.
        assertEquals(2, calls.split("loadEffectWithCustomBackground /seg/custom").length - 1);
        // Green background needs the sticker_segment_body licence, which the logging engine always
        // refuses, so its package is never loaded.
        assertTrue(calls.contains("isBeautyAuthorized sticker_segment_body -> false"));
        assertFalse(calls.contains("/seg/green"));
        dispatcher.applyPendingEffects();
        // A pass with nothing queued then sends only the segmentation enable flag.
        assertEquals("updateProperties {ai.segmentation.enable=true}\n", engineCalls());
    }

    @Test
    public void lightMakeupIsAppliedAtOnce() {
        // light.makeup skips the queue: setEffect returns true and the properties are logged at
        // once, 80 as 0.8 and lutStrength 50 as 0.5.
        assertTrue(dispatcher.setEffect("light.makeup", 80, "/light/makeup", extras("makeupLutStrength", "50")));
        String calls = engineCalls();
        assertTrue(calls.contains("light.makeup.path=/light/makeup"));
        assertTrue(calls.contains("light.makeup.strength=0.8"));
        assertTrue(calls.contains("light.makeup.lutStrength=0.5"));
        dispatcher.setEffect("light.makeup", 80, "", null);
        // An empty path sends only the path key, with no strength.
        assertEquals("setProperty light.makeup.path=\n", engineCalls());
        assertFalse(dispatcher.setEffect("", 80, "/x", null));
    }

    @Test
    public void segmentationIsReadyOnceItsModelIsCopiedIn() throws Exception {
        File bundle = new File(tmp.getRoot(), "download/WXSeg.bundle");
        bundle.mkdirs();
        new File(bundle, "seg.model").createNewFile();
        assertFalse(dispatcher.checkEffectsReady("beauty.whiten"));
        assertFalse(dispatcher.checkEffectsReady("segmentation"));
        // Copying the WXSeg bundle into the save path's light assets is what makes segmentation
        // ready; no callback is passed.
        XmagicResourceUtil.addBundlesToLightAssets(Collections.singletonMap("WXSeg", bundle.getPath()), tmp.getRoot() + File.separator, null);
        assertTrue(dispatcher.checkEffectsReady("segmentation"));
    }
}
