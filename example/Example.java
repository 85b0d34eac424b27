/*
 * Uses the library as an app would and prints what each call returned; the engine stand-in's
 * log lines show what reached the engine. Not part of the test run:
 * mvn test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.content.Context;
import android.util.Pair;

import com.tencent.xmagic.XmagicApi;
import com.tencent.xmagic.avatar.AvatarData;
import com.tencent.xmagic.avatar.AvatarPackageUtil;
import com.tencent.xmagic.implement.EffectDispatcher;
import com.tencent.xmagic.resource.XmagicResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric provides the Android classes used here (Context, Log, Pair), so the example runs as
 * a plain JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to standard output so it interleaves with the printed
        // results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        File appDir = Files.createTempDirectory("example").toFile();
        // The same folder with a trailing separator, the form EffectManagerBase documents for its
        // resource folder; copyAiModeAssets above gets the path without it.
        String savePath = appDir.getPath() + File.separator;

        System.out.println("copyAiModeAssets: " + XmagicResourceUtil.copyAiModeAssets(context, appDir.getPath()));
        // A folder named WXSeg.bundle holding one file, handed over under the bundle name "WXSeg";
        // the callback receives the per-bundle copy results.
        File bundle = new File(appDir, "download/WXSeg.bundle");
        bundle.mkdirs();
        Files.write(new File(bundle, "seg.model").toPath(), "model".getBytes(StandardCharsets.UTF_8));
        XmagicResourceUtil.addBundlesToLightAssets(Collections.singletonMap("WXSeg", bundle.getPath()), savePath,
                result -> System.out.println("addBundlesToLightAssets: " + result));

        // A zip with one item folder, long, whose config.json declares a selected choice (type 0)
        // and gives no category.
        File zip = new File(appDir, "hair.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("long/config.json"));
            out.write("{\"id\":\"long\",\"type\":0,\"selected\":true}".getBytes(StandardCharsets.UTF_8));
        }
        // first is the status code, 0 on success in the tests; second holds the imported items,
        // with their category filled in as hair_style.
        Pair<Integer, List<AvatarData>> imported = AvatarPackageUtil.importResources(appDir.getPath(), "hair_style", zip.getPath());
        System.out.println("importResources: " + imported.first);
        System.out.println("exportAvatar: " + XmagicApi.exportAvatar(imported.second));

        EffectDispatcher dispatcher = new EffectDispatcher(context, savePath, null);
        System.out.println("checkEffectsReady(segmentation): " + dispatcher.checkEffectsReady("segmentation"));
        System.out.println("setEffect: " + dispatcher.setEffect("beauty.whiten", 60, null, null));
        dispatcher.applyPendingEffects();
    }
}
