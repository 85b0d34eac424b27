/*
 * Robolectric tests of AvatarPackageUtil's import and config-JSON code, each working inside a
 * fresh JUnit TemporaryFolder. The zip helper builds archives from name/text pairs, and item
 * builds an AvatarData in one call. The import tests pin the status codes and the folder layout
 * written under custom_configs. The other tests cover the round trip between toConfigJson and
 * fromConfigJson, and how applySelections copies stored choices and slider values onto loaded
 * categories.
 */
package com.tencent.xmagic.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvatarPackageUtilTest {
    /**
     * A new folder for each test, removed afterwards, so a "target" folder never holds files from
     * another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a zip of entry name to text, given as pairs. */
    private String zip(String name, String... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments are read in pairs, name then text: zip("a.zip", "x/config.json", "{}")
            // writes one entry, and an odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file.getPath();
    }

    /**
     * value stays null unless a test sets it.
     */
    private static AvatarData item(String category, String id, int type, boolean selected) {
        AvatarData data = new AvatarData();
        data.category = category;
        data.id = id;
        data.type = type;
        data.selected = selected;
        return data;
    }

    @Test
    public void importAnimationsKeepsTheFoldersThatParse() throws Exception {
        String target = tmp.newFolder("target").getPath();
        // Two folders: wave has a config.json of "{}" plus a pag file, while broken has only
        // readme.txt and no config.json.
        String zip = zip("anims.zip", "wave/config.json", "{}", "wave/wave.pag", "pag", "broken/readme.txt", "x");

        Pair<Integer, List<AvatarAnimation>> result = AvatarPackageUtil.importAnimations(target, zip);

        assertEquals(0, (int) result.first);
        assertEquals(1, result.second.size());
        File wave = new File(target, "custom_configs/animations/wave");
        // animPath points at the folder the animation was extracted to, not into the zip.
        assertEquals(wave.getPath(), result.second.get(0).animPath);
        assertTrue(new File(wave, "wave.pag").isFile());
        // Only wave is kept; broken, with no config to parse, is not left behind.
        assertEquals(Arrays.asList("wave"), Arrays.asList(new File(target, "custom_configs/animations").list()));
    }

    @Test
    public void importAnimationsReportsEachFailure() throws Exception {
        String target = tmp.newFolder("target").getPath();
        File notZip = tmp.newFile("bad.zip");
        // Each call breaks one input while the others stay usable: a .rar name expects 1000, a
        // target folder that does not exist 1001, a zip path that does not exist 1002, and an
        // existing but empty file 1003.
        assertEquals(1000, (int) AvatarPackageUtil.importAnimations(target, "anims.rar").first);
        assertEquals(1001, (int) AvatarPackageUtil.importAnimations(tmp.getRoot() + "/none", notZip.getPath()).first);
        assertEquals(1002, (int) AvatarPackageUtil.importAnimations(target, tmp.getRoot() + "/none.zip").first);
        assertEquals(1003, (int) AvatarPackageUtil.importAnimations(target, notZip.getPath()).first);
    }

    @Test
    public void importResourcesStoresItemsUnderTheirType() throws Exception {
        String target = tmp.newFolder("target").getPath();
        // The item's config gives id and type but no category.
        String zip = zip("hair.zip", "short/config.json", "{\"id\":\"short\",\"type\":0}", "short/short.png", "png");

        Pair<Integer, List<AvatarData>> result = AvatarPackageUtil.importResources(target, "hair_style", zip);

        assertEquals(0, (int) result.first);
        assertEquals("short", result.second.get(0).id);
        // The missing category is filled from the type argument.
        assertEquals("hair_style", result.second.get(0).category);
        // Files land under custom_configs/resources/<type>/<item folder>.
        assertTrue(new File(target, "custom_configs/resources/hair_style/short/short.png").isFile());
        // A zip whose item folder has no config.json yields no item and expects 1005.
        String empty = zip("empty.zip", "short/short.png", "png");
        assertEquals(1005, (int) AvatarPackageUtil.importResources(target, "hair_style", empty).first);
    }

    @Test
    public void configJsonRoundTrips() {
        AvatarData slider = item("face_shape_value", "chin", 1, false);
        slider.value = new JsonObject();
        slider.value.addProperty("chin", 0.5f);
        // A null in the middle of the list; the two-item result below shows it is skipped and the
        // order kept.
        String json = AvatarPackageUtil.toConfigJson(Arrays.asList(item("hair_style", "long", 0, true), null, slider));

        List<AvatarData> back = AvatarPackageUtil.fromConfigJson(json);

        assertEquals(2, back.size());
        assertEquals("long", back.get(0).id);
        assertTrue(back.get(0).selected);
        assertEquals(0.5f, back.get(1).value.get("chin").getAsFloat(), 0f);
        assertEquals("face_shape_value", back.get(1).category);
        // An empty list gives null, not an empty array.
        assertNull(AvatarPackageUtil.toConfigJson(new ArrayList<>()));
        assertNull(AvatarPackageUtil.fromConfigJson(""));
        // Both an empty string and truncated JSON read back as null.
        assertNull(AvatarPackageUtil.fromConfigJson("{\"version\":0,"));
    }

    @Test
    public void applySelectionsSelectsTheStoredChoiceAndSliderValue() {
        // short starts selected in hair_style, and the stored selection picks long instead.
        AvatarData shortHair = item("hair_style", "short", 0, true);
        AvatarData longHair = item("hair_style", "long", 0, false);
        AvatarData chin = item("face_shape_value", "chin", 1, false);
        Map<String, List<AvatarData>> categories = new HashMap<>();
        categories.put("hair_style", Arrays.asList(shortHair, longHair));
        categories.put("face_shape_value", Arrays.asList(chin));
        AvatarData storedChin = item("face_shape_value", "chin", 1, false);
        // An empty object; chin.value is null before the call, so the equality below shows the
        // stored value was copied.
        storedChin.value = new JsonObject();

        AvatarPackageUtil.applySelections(categories, Arrays.asList(item("hair_style", "long", 0, true), storedChin));

        // Selecting long clears short in the same category, so one choice stays selected.
        assertFalse(shortHair.selected);
        assertTrue(longHair.selected);
        assertEquals(storedChin.value, chin.value);
    }
}
