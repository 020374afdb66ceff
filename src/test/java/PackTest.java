/*
 * Reads every map, cutscene and help entry from the packs and checks their sizes, decodes one
 * image, and checks that a missing pack or entry gives a 1-byte array or a 16-pixel wide image
 * instead of failing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Renderer's pack reader over the shipped packs. */
public class PackTest extends GameTestBase {
    @Test(timeout = 30000)
    public void everyEntryIsFoundWholeAndAMissingPackOrEntryGivesThePlaceholder() throws Exception {
        startDriven();
        Renderer r = game.renderer;
        for (int level = 0; level <= 13; level++) {
            byte[] map = r.readPackEntry("map.lmp", "m" + level);
            // A map is 7 bytes, plus 3 for each count in byte 1, plus 1024 for levels 3, 6, 9, 12
            // and 13 and 2048 for the others, level 0 included; a level 2 map with map[1] = 4
            // would be 7 + 12 + 2048 = 2067 bytes.
            int mapBytes = level % 3 == 0 && level != 0 || level == 13 ? 1024 : 2048;
            assertEquals("m" + level, 7 + map[1] * 3 + mapBytes, map.length);
        }
        String[] scenes = {"1a", "3a", "3z", "6a", "6z", "9a", "9z", "12a", "12z", "13a", "13z"};
        for (int i = 0; i < scenes.length; i++) {
            assertTrue(scenes[i], r.readPackEntry("cutscene.lmp", scenes[i] + ".c").length > 8);
        }
        for (int page = 0; page <= 16; page++) {
            assertTrue(page + ".h", r.readPackEntry("help.lmp", page + ".h").length > 6);
        }
        Image sheet = r.loadImageFromPack("res.lmp", "elektra.png");
        assertTrue("decoded, not the 16x16 blank", sheet.getWidth() >= 91 && sheet.getHeight() >= 75);
        // A missing pack and a missing entry both give a 1-byte array, and a missing image gives a
        // 16-pixel wide placeholder.
        assertEquals(1, r.readPackEntry("none.lmp", "m0").length);
        assertEquals(1, r.readPackEntry("help.lmp", "99.h").length);
        assertEquals(16, r.loadImageFromPack("none.lmp", "title.png").getWidth());
    }
}
