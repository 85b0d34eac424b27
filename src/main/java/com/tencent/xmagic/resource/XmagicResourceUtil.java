/*
 * Copies AI model resources into a light_assets directory under a caller-supplied root, taking
 * them either from app assets or from a file-system directory, and then checks for and locates the
 * model bundles there. The copy methods put File.separator after outputDir, but checkModelBundles,
 * addBundlesToLightAssets and getModelPaths append light_assets straight onto savePath, so
 * savePath must already end with a separator. addBundlesToLightAssets sends each bundle into
 * light_assets/models through copyBundle, except the Ace_3d_Engine entry, whose three
 * subdirectories go directly under light_assets. It reports a result for each key to a listener,
 * and getModelPaths returns the matching locations under the same keys.
 */
package com.tencent.xmagic.resource;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.xmagic.listener.AddBundleToLightAssetsListener;
import com.tencent.xmagic.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.light.utils.LightLogUtil;

public class XmagicResourceUtil {

    public static final String DL_DIRECTORY_ASSETS_LIGHT_ASSETS = "light_assets";
    public static final String BUNDLE_MODELS_DIR = "models";
    public static final String LIGHT_3D_PLUGIN = "Light3DPlugin";
    public static final String LIGHT_3D_PLUGIN_MATERIAL_PRE_BUILD_DIR = "material-prebuild";
    public static final String LIGHT_3D_PLUGIN_CUSTOM_MATERIAL_DIR = "custom-material-buildin-shaders";
    public static final String LIGHT_3D_PLUGIN_STICKER3D = "sticker3d";
    public static final String LIGHT_CORE = "LightCore";
    public static final String LIGHT_HAND_PLUGIN = "LightHandPlugin";
    public static final String LIGHT_BODY_PLUGIN = "LightBodyPlugin";
    public static final String LIGHT_SEGMENT_PLUGIN = "LightSegmentPlugin";
    public static final String BENCHMARK = "benchmark";
    private static final String TAG = "com.tencent.xmagic.resource.XmagicResourceUtil";
    /**
     * Asset directories copied by copyAiModeAssets, in this order. Each one except BENCHMARK is
     * merged into light_assets itself, while BENCHMARK keeps its own light_assets/benchmark
     * subfolder.
     */
    public static final String[] AI_MODE_DIR_NAMES = {LIGHT_3D_PLUGIN,
            LIGHT_CORE,
            LIGHT_HAND_PLUGIN,
            LIGHT_BODY_PLUGIN,
            LIGHT_SEGMENT_PLUGIN,
            BENCHMARK};


    /**
     * 对light_assets下各种文件夹进行拷贝
     *
     * @param context   : Android Context
     * @param outputDir light_assets所属文件的目录
     */
    public static int copyAiModeAssets(Context context, String outputDir) {
        // Returns -1 for a null context and -2 on the first failed copy; directories copied before
        // the failure stay in place.
        if (context == null) {
            LightLogUtil.e(TAG, "addAiModeFiles failed  ： context is null ");
            return -1;
        }
        for (String modeDirName : AI_MODE_DIR_NAMES) {
            // Example: outputDir "/data/x" gives "/data/x/light_assets" for LightCore and
            // "/data/x/light_assets/benchmark" for benchmark.
            String outputPath = outputDir + File.separator + DL_DIRECTORY_ASSETS_LIGHT_ASSETS;
            if (BENCHMARK.equals(modeDirName)) {
                outputPath = outputDir + File.separator + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + File.separator + BENCHMARK ;
            }
            if (!FileUtil.copyAssets(context, modeDirName, outputPath)) {
                return -2;
            }
        }
        return 0;
    }

    /**
     * 对light_assets下各种文件夹进行拷贝
     *
     * @param inputResDir : 文件路径
     * @param outputDir   : 输出路径
     */
    public static int copyAiModeDir(String inputResDir, String outputDir) {
        if (!new File(inputResDir).exists()) {
            LightLogUtil.e(TAG, "addAiModeFiles failed  ： inputResDir is not exists ");
            return -1;
        }
        String outputPath;
        // Only the suffix is checked, so an input such as "/sdcard/mybenchmark" is also sent to
        // light_assets/benchmark.
        if (inputResDir.endsWith(BENCHMARK)) {
            outputPath = new File(outputDir).getAbsolutePath() + File.separator + DL_DIRECTORY_ASSETS_LIGHT_ASSETS
                    + File.separator + BENCHMARK;
        } else {
            outputPath = new File(outputDir).getAbsolutePath() + File.separator + DL_DIRECTORY_ASSETS_LIGHT_ASSETS;
        }
        // Returns -2 if copyDir reports failure, and 0 only after the whole directory is copied.
        if (!FileUtil.copyDir(inputResDir, outputPath)) {
            String msg = "addAiModeFiles failed ： Failed to copy file ";
            LightLogUtil.e(TAG, msg);
            return -2;
        }
        return 0;
    }

    /**
     * 检测light_assets/models是否存在相关引擎所需要的bundle
     *
     * @param savePath :light_assets所在目录的路径
     */
    public static void checkModelBundles(String savePath) {
        // With savePath "/data/x/" this checks
        // "/data/x/light_assets/models/LightSegmentBody.bundle". Missing bundles are only logged
        // as warnings, and callers get no result back.
        if (!new File(savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightSegmentBody.bundle").exists()) {
            LightLogUtil.w(TAG, "load assets fail:LightSegmentBodyModel is not exists");
        }

        if (!new File(savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightSegmentHair.bundle").exists()) {
            LightLogUtil.w(TAG, "load assets fail:LightSegmentHairModel is not exists");
        }

        if (!new File(savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightSegmentHead.bundle").exists()) {
            LightLogUtil.w(TAG, "load assets fail:LightSegmentHeadModel is not exists");
        }

        if (!new File(savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightHandModel.bundle").exists()) {
            LightLogUtil.w(TAG, "load assets fail:LightHandModel is not exists");
        }

        if (!new File(savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightBodyModel.bundle").exists()) {
            LightLogUtil.w(TAG, "load assets fail:LightBodyModel is not exists");
        }
    }

    public static void addBundlesToLightAssets(Map<String, String> bundleMap, String savePath, AddBundleToLightAssetsListener listener) {
        // A null or empty map still calls the listener, but with null rather than an empty result
        // map.
        if (bundleMap == null || bundleMap.size() == 0){
           if (listener != null) {
               listener.onComplete(null);
           }
            return;
        }

        Map<String, Boolean> resultMap = new HashMap<>();
        String modelDir = savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + File.separator + BUNDLE_MODELS_DIR; // light_assets/models

        for (Map.Entry<String, String> entry : bundleMap.entrySet()) {
            // Entries with an empty path are skipped entirely, so their keys are absent from the
            // map passed to the listener.
            if (TextUtils.isEmpty(entry.getValue())){
                continue;
            }
            boolean result = true;
            // The 3D engine pack is split into three subdirectories placed next to models, not
            // inside it, which matches the light_assets root that getModelPaths returns for this
            // key.
            if ("Ace_3d_Engine".equals(entry.getKey())) {
                String bundleDirPath = entry.getValue(); // bundlePack/Ace_3d_Engine.bundle
                String[] directories = {LIGHT_3D_PLUGIN_CUSTOM_MATERIAL_DIR, LIGHT_3D_PLUGIN_MATERIAL_PRE_BUILD_DIR, LIGHT_3D_PLUGIN_STICKER3D};

                // stops copying after the first failed directory
                for (String dir : directories) {
                    String inputPath = bundleDirPath + File.separator + dir;  // bundlePack/Ace_3d_Engine.bundle/xx
                    String outputPath = savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + File.separator + dir;  // light_assets/xx
                    // Because of the short-circuit, once one directory fails, copyDir is not
                    // called for the remaining directories, and the key is recorded as false.
                    result = result && FileUtil.copyDir(inputPath, outputPath);
                }
                resultMap.put(entry.getKey(), result);
            } else  {
                // All other keys are copied as one .bundle directory into light_assets/models. A
                // value whose name does not end in .bundle is recorded as false.
                boolean copyResult = copyBundle(entry.getValue(), modelDir);
                resultMap.put(entry.getKey(), copyResult);
            }
        }

        // The listener is called directly on the calling thread after every entry has been
        // processed.
        if (listener != null) {
            listener.onComplete(resultMap);
        }
    }

    /**
     * Builds a new map on each call. Apart from Ace_3d_Engine and FACE_STATIC_FEATURE_AGENT, which
     * both point at the light_assets root, each key points at a specific bundle under models.
     */
    static public HashMap<String, String> getModelPaths(String savePath){
        HashMap<String, String> modelDirMap = new HashMap<>();
        modelDirMap.put("BG_WX_SEG_AGENT", savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "WXSeg.bundle");
        modelDirMap.put("HAIR_SEG_AGENT", savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightSegmentHair.bundle");
        modelDirMap.put("HEAD_SEG_AGENT", savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightSegmentHead.bundle");
        modelDirMap.put("HAND_AGENT", savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightHandModel.bundle");
        modelDirMap.put("BODY_AGENT", savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightBodyModel.bundle");
        modelDirMap.put("BODY3D_POINT_AGENT", savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS + "/" + BUNDLE_MODELS_DIR + "/" + "LightBody3DModel.bundle");
        modelDirMap.put("Ace_3d_Engine", savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS);
        modelDirMap.put("FACE_STATIC_FEATURE_AGENT", savePath + DL_DIRECTORY_ASSETS_LIGHT_ASSETS);
        return modelDirMap;
    }


    /**
     * An empty path counts as success and nothing is copied. Example:
     * "/sdcard/pack/LightHandModel.bundle" with outputPath ".../light_assets/models" is copied to
     * ".../light_assets/models/LightHandModel.bundle".
     */
    private static boolean copyBundle(String bundleFilePath, String outputPath) {
        if (!TextUtils.isEmpty(bundleFilePath)) {
            File bundleFile = new File(bundleFilePath);
            String bundleFileName = bundleFile.getName();
            if (bundleFileName.endsWith(".bundle")) {
                String saveFilePath = outputPath + File.separator + bundleFileName;
                // Creates the target directory, together with any missing parents such as models,
                // before copyDir runs. The boolean result of mkdirs is not checked.
                new File(saveFilePath).mkdirs();
                return FileUtil.copyDir(bundleFilePath, saveFilePath);
            } else {
                LightLogUtil.e(TAG, "please check bundle file path");
                return false;
            }
        }
        return true;
    }
}
