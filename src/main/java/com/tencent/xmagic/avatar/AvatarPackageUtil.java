/*
 * Imports user-supplied zip archives of avatar animations or resources into a folder under the
 * target path, and reports the outcome as a pair of status code and parsed items. Both import
 * methods follow the same sequence: validate the arguments, copy the archive into a fresh
 * timestamp-named staging folder, unzip it there, remove the archive copy and any __MACOSX folder,
 * and parse the contents through AvatarDataLoader. They then move every entry one level up into
 * the staging folder's parent and delete the staging folder. The remaining methods convert
 * AvatarData lists to and from a versioned JSON config and apply saved choices to category lists.
 */
package com.tencent.xmagic.avatar;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import com.google.gson.reflect.TypeToken;

import com.tencent.xmagic.util.FileUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.light.utils.LightLogUtil;

public class AvatarPackageUtil {

    public static String LOG_TAG = "com.tencent.xmagic.avatar.AvatarPackageUtil";


    /**
     * Status codes: 1000 for an empty path or a zip path not ending in "zip" after lowercasing (so
     * "a.ZIP" passes), 1001 when the target folder is missing, 1002 when the archive is missing,
     * 1003 when staging, unzipping or listing the extracted contents fails, 1004 when the final
     * move fails, and 0 on success. Every non-zero code comes with a null list.
     */
    public static Pair<Integer, List<AvatarAnimation>> importAnimations(String targetPath, String zipPath) {
        if (TextUtils.isEmpty(targetPath) || TextUtils.isEmpty(zipPath) || !(zipPath.toLowerCase(Locale.getDefault()).endsWith("zip"))) {
            return new Pair<Integer, List<AvatarAnimation>>(1000, null);
        }
        File targetDir = new File(targetPath);
        if (!targetDir.exists() || !targetDir.isDirectory()) {
            return new Pair<Integer, List<AvatarAnimation>>(1001, null);
        }
        File zipFile = new File(zipPath);
        if (!zipFile.exists() || !zipFile.isFile()) {
            return new Pair<Integer, List<AvatarAnimation>>(1002, null);
        }

        // The millisecond timestamp gives each import its own staging folder under
        // custom_configs/animations, so two imports only share one if they start in the same
        // millisecond.
        File tempExtractDir = new File(targetPath + File.separator + "custom_configs" + File.separator + "animations" + File.separator + System.currentTimeMillis());
        tempExtractDir.mkdirs();
        boolean isCopySuccess = FileUtil.copyFile(zipPath, tempExtractDir.getAbsolutePath());
        if (!isCopySuccess) {
            FileUtil.deleteFiles(tempExtractDir);
            return new Pair<Integer, List<AvatarAnimation>>(1003, null);
        }
        // The copy is unzipped by its file name inside the staging folder, which is why the path
        // built below points to the archive copy there rather than the original.
        boolean isUnzipSuccess = FileUtil.unzipFile(tempExtractDir.getAbsolutePath(), zipFile.getName());
        if (!isUnzipSuccess) {
            FileUtil.deleteFiles(tempExtractDir);
            return new Pair<Integer, List<AvatarAnimation>>(1003, null);
        }
        // Removing the archive copy and the __MACOSX folder before listing keeps them from being
        // parsed as animation folders.
        File zipTemp = new File(tempExtractDir.getAbsolutePath() + File.separator + zipFile.getName());
        FileUtil.deleteFiles(zipTemp);
        File mac = new File(tempExtractDir + File.separator + "__MACOSX");
        if (mac.exists()) {
            FileUtil.deleteFiles(mac);
        }

        File[] folderData = tempExtractDir.listFiles();
        // Stays null if every entry fails to parse, so the call can still finish with code 0 and a
        // null list.
        List<AvatarAnimation> addedAnimations = null;
        if (folderData != null && folderData.length != 0) {
            Gson gson = new Gson();
            for (File animFolder : folderData) {
                // Each top-level entry is treated as one animation; one that fails to parse is
                // deleted, and once deleted it no longer tests as a file or directory, so copyAll
                // moves nothing for it.
                AvatarAnimation animation = AvatarDataLoader.parseAnimation(animFolder.getAbsolutePath(), gson);
                if (animation == null) {
                    FileUtil.deleteFiles(animFolder);
                    LightLogUtil.e(LOG_TAG, "addAvatarAnimation parseAnimationData return null ");
                } else {
                    // Points at where the folder will sit after copyAll moves it up one level,
                    // e.g. <target>/custom_configs/animations/cat instead of
                    // .../animations/<millis>/cat.
                    animation.animPath = tempExtractDir.getParent() + File.separator + animFolder.getName();
                    if (addedAnimations == null) {
                        addedAnimations = new ArrayList<AvatarAnimation>();
                    }
                    addedAnimations.add(animation);
                }
            }
        } else {
            FileUtil.deleteFiles(tempExtractDir);
            return new Pair<Integer, List<AvatarAnimation>>(1003, null);
        }

        // copyAll deletes the staging folder whether or not the move succeeded, so on 1004 some
        // entries may already be in place.
        boolean isFinishSuccess = copyAll(folderData, tempExtractDir);
        if (isFinishSuccess) {
            return new Pair<Integer, List<AvatarAnimation>>(0, addedAnimations);
        } else {
            return new Pair<Integer, List<AvatarAnimation>>(1004, null);
        }
    }

    /**
     * Same checks and codes as importAnimations, plus 1005 when AvatarDataLoader finds no data in
     * the extracted contents; resourceType also names the subfolder under
     * custom_configs/resources, so an empty type is rejected with 1000.
     */
    public static Pair<Integer, List<AvatarData>> importResources(String targetPath, String resourceType, String zipPath) {
        if (TextUtils.isEmpty(targetPath) || TextUtils.isEmpty(resourceType) || TextUtils.isEmpty(zipPath) || !(zipPath.toLowerCase(Locale.getDefault()).endsWith("zip"))) {
            return new Pair<Integer, List<AvatarData>>(1000, null);
        }
        File targetDir = new File(targetPath);
        if (!targetDir.exists() || !targetDir.isDirectory()) {
            return new Pair<Integer, List<AvatarData>>(1001, null);
        }
        File zipFile = new File(zipPath);
        if (!zipFile.exists() || !zipFile.isFile()) {
            return new Pair<Integer, List<AvatarData>>(1002, null);
        }

        File tempExtractDir = new File(targetPath + File.separator + "custom_configs" + File.separator + "resources" + File.separator + resourceType + File.separator + System.currentTimeMillis());
        tempExtractDir.mkdirs();
        boolean isCopySuccess = FileUtil.copyFile(zipPath, tempExtractDir.getAbsolutePath());
        if (!isCopySuccess) {
            FileUtil.deleteFiles(tempExtractDir);
            return new Pair<Integer, List<AvatarData>>(1003, null);
        }
        boolean isUnzipSuccess = FileUtil.unzipFile(tempExtractDir.getAbsolutePath(), zipFile.getName());
        if (!isUnzipSuccess) {
            FileUtil.deleteFiles(tempExtractDir);
            return new Pair<Integer, List<AvatarData>>(1003, null);
        }
        File zipTemp = new File(tempExtractDir.getAbsolutePath() + File.separator + zipFile.getName());
        FileUtil.deleteFiles(zipTemp);
        File mac = new File(tempExtractDir + File.separator + "__MACOSX");
        if (mac.exists()) {
            FileUtil.deleteFiles(mac);
        }

        File[] folderData = tempExtractDir.listFiles();
        List<AvatarData> addedResources = null;
        if (folderData != null && folderData.length != 0) {
            Gson gson = new Gson();
            // Unlike the animation import, parsing runs over the whole staging folder in one call,
            // and a null or empty result discards the entire import.
            addedResources = AvatarDataLoader.loadAvatarData(gson, tempExtractDir, resourceType);
            if (addedResources == null || addedResources.size() == 0) {
                FileUtil.deleteFiles(tempExtractDir);
                return new Pair<Integer, List<AvatarData>>(1005, null);
            }
        } else {
            FileUtil.deleteFiles(tempExtractDir);
            return new Pair<Integer, List<AvatarData>>(1003, null);
        }

        return finishImport(folderData, tempExtractDir, addedResources);
    }

    /**
     * Moves every extracted entry into the staging folder's parent the same way copyAll does, then
     * wraps the outcome: code 0 with the loaded list, or 1004 with null if any file or folder copy
     * failed. A failure does not stop the loop, so the remaining entries are still copied.
     */
    private static Pair<Integer, List<AvatarData>> finishImport(File[] folderData, File tempExtractDir, List<AvatarData> addedResources) {
        boolean finishSuccess = true;
        for (File f : folderData) {
            if (f.isFile()) {//如果是文件，则需要将其拷贝到上级目录
                boolean isSuccess = FileUtil.copyFile(f.getAbsolutePath(), tempExtractDir.getParent() + File.separator + f.getName());
                if (!isSuccess) {
                    finishSuccess = false;
                }
            } else if (f.isDirectory()) {
                if (!f.getName().equals("__MACOSX")) {
                    //如果是文件夹，则需要将文件夹拷贝到上级目录
                    File dir = new File(tempExtractDir.getParent() + File.separator + f.getName());
                    // An existing folder of the same name is deleted first so the copied folder
                    // replaces it rather than being combined with it.
                    if (dir.exists() && dir.isDirectory()) {
                        FileUtil.deleteFiles(dir);
                    }
                    try {
                        FileUtil.copyFolder(f.getAbsolutePath(), tempExtractDir.getParent() + File.separator + f.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishSuccess = false;
                    }
                }
            }
        }
        // The staging folder is removed in every case, after all copies have been tried.
        FileUtil.deleteFiles(tempExtractDir);
        if (finishSuccess) {
            return new Pair<Integer, List<AvatarData>>(0, addedResources);
        } else {
            return new Pair<Integer, List<AvatarData>>(1004, null);
        }
    }

    /**
     * Builds {"version":0,"data":[...]} from each non-null entry's toInnerConfigJson; a null or
     * empty list returns null, while a list holding only nulls gives an empty data array.
     */
    public static String toConfigJson(List<AvatarData> avatarDataList) {
        if (avatarDataList == null || avatarDataList.isEmpty()) {
            return null;
        }
        JsonArray dataArray = new JsonArray();
        for (AvatarData data : avatarDataList) {
            if (data == null) {
                continue;
            }
            dataArray.add(data.toInnerConfigJson());
        }
        JsonObject bodyObject = new JsonObject();
        bodyObject.addProperty("version", 0);
        bodyObject.add("data", dataArray);
        return bodyObject.toString();
    }

    /**
     * Reverses toConfigJson by deserializing the "data" array into AvatarData objects with Gson;
     * only malformed JSON is caught and turned into null.
     */
    public static List<AvatarData> fromConfigJson(String config) {
        if (config == null || config.isEmpty()) {
            return null;
        }
        try {
            JsonObject configObject = new Gson().fromJson(config, JsonObject.class);
            // The version is read but not used; a config lacking "version" fails here with an
            // exception that the catch below does not handle.
            configObject.get("version").getAsInt();
            JsonArray dataArray = configObject.getAsJsonArray("data");
            Type type = new TypeToken<List<AvatarData>>() {
            }.getType();
            return new Gson().fromJson(dataArray, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes saved choices from customData into the matching entries of categoryMap in place,
     * looking up each custom entry's category; custom entries whose category has no list are
     * skipped.
     */
    public static void applySelections(Map<String, List<AvatarData>> categoryMap, List<AvatarData> customData) {
        if (categoryMap == null || categoryMap.isEmpty() || customData == null || customData.isEmpty()) {
            return;
        }

        for (AvatarData custom : customData) {
            List<AvatarData> dataList = categoryMap.get(custom.category);
            if (dataList == null || dataList.isEmpty()) {
                continue;
            }
            for (AvatarData avatarData : dataList) {
                // Type 0 entries act as a single choice within a category: for ids a, b, c and a
                // custom id b, b becomes selected and a and c are cleared. If two custom entries
                // share a category, the later one decides the selection.
                if (avatarData.type == 0) {
                    if (avatarData.id.equals(custom.id)) {
                        avatarData.selected = true;
                    } else {
                        avatarData.selected = false;
                    }
                } else if (avatarData.type == 1) {
                    if (avatarData.id.equals(custom.id)) {
                        avatarData.value = custom.value;
                    }
                }

            }
        }
    }

    /**
     * Same move-up-one-level step as finishImport, but returns only whether every copy succeeded;
     * importAnimations uses it to get a bare success flag.
     */
    private static boolean copyAll(File[] folderData, File tempExtractDir) {
        boolean finishSuccess = true;
        for (File f : folderData) {
            if (f.isFile()) {//如果是文件，则需要将其拷贝到上级目录
                boolean isSuccess = FileUtil.copyFile(f.getAbsolutePath(), tempExtractDir.getParent() + File.separator + f.getName());
                if (!isSuccess) {
                    finishSuccess = false;
                }
            } else if (f.isDirectory()) {
                if (!f.getName().equals("__MACOSX")) {
                    //如果是文件夹，则需要将文件夹拷贝到上级目录
                    File dir = new File(tempExtractDir.getParent() + File.separator + f.getName());
                    if (dir.exists() && dir.isDirectory()) {
                        FileUtil.deleteFiles(dir);
                    }
                    try {
                        FileUtil.copyFolder(f.getAbsolutePath(), tempExtractDir.getParent() + File.separator + f.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishSuccess = false;
                    }
                }
            }
        }
        FileUtil.deleteFiles(tempExtractDir);
        return finishSuccess;
    }
}
