/*
 * Checks how XmagicResourceUtil copies assets, folders and downloaded bundles into a save path's
 * light_assets folder, and how it reports missing model bundles, under Robolectric so asset access
 * and logging work. Each test writes its inputs into a temporary folder, calls one static method,
 * then reads the copied files back or inspects the logged warnings.
 */
package com.tencent.xmagic.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XmagicResourceUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File write(File file, String text) throws Exception {
        // Parent folders are made first so a nested path can be written in one call; the file is
        // returned so callers can take its parent.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void copyAiModeAssetsMergesAssetFoldersIntoLightAssets() throws Exception {
        File out = tmp.newFolder("out");
        // 0 means success; core files land at the light_assets root and shader and benchmark files
        // in their subfolders.
        assertEquals(0, XmagicResourceUtil.copyAiModeAssets(RuntimeEnvironment.getApplication(), out.getPath()));
        assertEquals("core model\n", read(new File(out, "light_assets/core.model")));
        assertEquals("shader\n", read(new File(out, "light_assets/shaders/face.glsl")));
        assertEquals("benchmark\n", read(new File(out, "light_assets/benchmark/bench.json")));
        // A null context makes it return -1.
        assertEquals(-1, XmagicResourceUtil.copyAiModeAssets(null, out.getPath()));
    }

    @Test
    public void copyAiModeDirCopiesIntoLightAssetsOrBenchmark() throws Exception {
        File out = tmp.newFolder("out");
        write(new File(tmp.getRoot(), "in/LightCore/a.model"), "a");
        write(new File(tmp.getRoot(), "in/benchmark/b.json"), "b");
        // A source folder named LightCore is copied into the light_assets root, one named
        // benchmark into light_assets/benchmark.
        assertEquals(0, XmagicResourceUtil.copyAiModeDir(tmp.getRoot() + "/in/LightCore", out.getPath()));
        assertEquals(0, XmagicResourceUtil.copyAiModeDir(tmp.getRoot() + "/in/benchmark", out.getPath()));
        assertEquals("a", read(new File(out, "light_assets/a.model")));
        assertEquals("b", read(new File(out, "light_assets/benchmark/b.json")));
        // A source folder that does not exist gives -1.
        assertEquals(-1, XmagicResourceUtil.copyAiModeDir(tmp.getRoot() + "/missing", out.getPath()));
    }

    @Test
    public void addBundlesToLightAssetsCopiesBundlesAndEngineFolders() throws Exception {
        String savePath = tmp.newFolder("save").getPath() + File.separator;
        File seg = write(new File(tmp.getRoot(), "dl/WXSeg.bundle/seg.model"), "seg").getParentFile();
        File engine = new File(tmp.getRoot(), "dl/Ace_3d_Engine.bundle");
        // Each of the three engine subfolders gets one file, so its copy under light_assets can be
        // checked.
        for (String dir : new String[]{"custom-material-buildin-shaders", "material-prebuild", "sticker3d"}) {
            write(new File(engine, dir + "/" + dir + ".bin"), dir);
        }
        write(new File(tmp.getRoot(), "dl/Hand.zip/x"), "x");
        Map<String, String> bundles = new HashMap<>();
        bundles.put("WXSeg", seg.getPath());
        bundles.put("Ace_3d_Engine", engine.getPath());
        bundles.put("Hand", tmp.getRoot() + "/dl/Hand.zip");
        // An array holds the results because a lambda can assign to elements of an effectively
        // final array but not to a local variable itself.
        final Map<String, Boolean>[] result = new Map[2];

        XmagicResourceUtil.addBundlesToLightAssets(bundles, savePath, map -> result[0] = map);
        // An empty bundle map never invokes the callback, which the null result[1] below confirms.
        XmagicResourceUtil.addBundlesToLightAssets(new HashMap<>(), savePath, map -> result[1] = map);

        assertEquals(Boolean.TRUE, result[0].get("WXSeg"));
        assertEquals(Boolean.TRUE, result[0].get("Ace_3d_Engine"));
        // Hand maps to false while WXSeg and Ace_3d_Engine map to true.
        assertEquals(Boolean.FALSE, result[0].get("Hand"));
        assertNull(result[1]);
        // getModelPaths maps BG_WX_SEG_AGENT to the folder the WXSeg bundle was copied into.
        assertEquals("seg", read(new File(XmagicResourceUtil.getModelPaths(savePath).get("BG_WX_SEG_AGENT"), "seg.model")));
        assertEquals("sticker3d", read(new File(savePath + "light_assets/sticker3d/sticker3d.bin")));
        assertTrue(new File(savePath + "light_assets/material-prebuild/material-prebuild.bin").exists());
    }

    @Test
    public void checkModelBundlesWarnsForEachMissingBundle() throws Exception {
        String savePath = tmp.getRoot().getPath() + File.separator;
        // Only LightHandModel.bundle is present, so the helper warns for the others and none of
        // the warnings names it.
        new File(savePath + "light_assets/models/LightHandModel.bundle").mkdirs();
        XmagicResourceUtil.checkModelBundles(savePath);
        // The helper logs under its own class name as the tag.
        List<ShadowLog.LogItem> warnings = ShadowLog.getLogsForTag("com.tencent.xmagic.resource.XmagicResourceUtil");
        assertEquals(4, warnings.size());
        for (ShadowLog.LogItem warning : warnings) {
            assertFalse(warning.msg.contains("LightHandModel"));
        }
    }
}
