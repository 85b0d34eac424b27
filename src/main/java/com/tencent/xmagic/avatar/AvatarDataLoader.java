package com.tencent.xmagic.avatar;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import com.tencent.xmagic.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads avatar folders: each item or animation is a folder holding a config.json, each category a
 * folder of items, and the feature files lie in the avatar folder itself.
 */
public class AvatarDataLoader {
    private static final String CONFIG_FILE = "config.json";

    /**
     * Returns null unless the folder holds a config.json that reads as an animation.
     */
    public static AvatarAnimation parseAnimation(String folder, Gson gson) {
        return readConfig(new File(folder), gson, AvatarAnimation.class);
    }

    /**
     * Reads one item per subfolder whose config.json parses; an item without a category takes the
     * given one.
     */
    public static List<AvatarData> loadAvatarData(Gson gson, File folder, String category) {
        List<AvatarData> avatarDataList = new ArrayList<>();
        // listFiles gives null for a missing or unreadable folder, which yields an empty list.
        File[] itemFolders = folder.listFiles(File::isDirectory);
        if (itemFolders == null) {
            return avatarDataList;
        }
        // listFiles order is unspecified, so sorting by path gives the same item order on every
        // device.
        Arrays.sort(itemFolders);
        for (File itemFolder : itemFolders) {
            // A folder without config.json, with malformed JSON or with an empty file gives null
            // and is skipped.
            AvatarData data = readConfig(itemFolder, gson, AvatarData.class);
            if (data == null) {
                continue;
            }
            // A category set in the config wins over the folder name.
            if (TextUtils.isEmpty(data.category)) {
                data.category = category;
            }
            avatarDataList.add(data);
        }
        return avatarDataList;
    }

    /**
     * Reads every subfolder of avatarDir as a category of items, named after the folder;
     * categories without items are left out.
     */
    public static Map<String, List<AvatarData>> loadAvatarData(String avatarDir) {
        Map<String, List<AvatarData>> categoryMap = new LinkedHashMap<>();
        File[] categoryFolders = new File(avatarDir).listFiles(File::isDirectory);
        if (categoryFolders == null) {
            return categoryMap;
        }
        // Sorted like the items, and the LinkedHashMap keeps that category order for callers.
        Arrays.sort(categoryFolders);
        Gson gson = new Gson();
        for (File categoryFolder : categoryFolders) {
            List<AvatarData> items = loadAvatarData(gson, categoryFolder, categoryFolder.getName());
            if (!items.isEmpty()) {
                categoryMap.put(categoryFolder.getName(), items);
            }
        }
        return categoryMap;
    }

    /**
     * Reads avatar_features_male.json or avatar_features_female.json, a JSON object of category to
     * features; null when the file is missing or malformed.
     */
    public static Map<String, List<AvatarFeature>> loadAvatarFeatures(String avatarDir, boolean isMale) {
        String json = FileUtil.readFile(avatarDir + File.separator + (isMale ? "avatar_features_male.json" : "avatar_features_female.json"));
        if (json == null) {
            return null;
        }
        try {
            // The TypeToken is needed so Gson builds List<AvatarFeature> values rather than plain
            // maps; an empty file also gives null.
            return new Gson().fromJson(json, new TypeToken<Map<String, List<AvatarFeature>>>() {
            }.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Returns null when config.json is missing or unreadable, is malformed, or is empty.
     */
    private static <T> T readConfig(File folder, Gson gson, Class<T> type) {
        String json = FileUtil.readFile(folder.getAbsolutePath() + File.separator + CONFIG_FILE);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
