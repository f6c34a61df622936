/*
 * Tests for TepImage's static loaders and its palette replacement, using the resources shipped
 * with the tests. They compare sizes and single pixels of the decoded images, and check Crc32
 * against java.util.zip.CRC32. Loading with a missing name, frame set or map gives null.
 */
package albezo;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TepImage's public calls on the shipped resources.
 */
public class TepImageTest {
    @BeforeClass
    public static void device() {
        // Starts the device once for the class, before any Image is decoded.
        Host.start();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha so only the RGB value is compared.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void replacedPaletteColourShowsInTheRebuiltImage() throws Exception {
        // The first frame of the file, after its 4-byte length: the 24x24 icon at offset 0.
        TepImage tep = TepImage.loadFromResource("/bui.tep");
        Image plain = tep.getImage();
        assertEquals(24, plain.getWidth());
        assertEquals(0xF2661F, pixel(plain, 10, 10));
        tep.replaceColor(0x123456, 0x00FF00);
        // A colour that is not in the palette does not change the image, so the same instance
        // comes back.
        assertSame("no match leaves the image as it was", plain, tep.getImage());
        tep.replaceColor(0xF2661F, 0x00FF00);
        assertEquals(0x00FF00, pixel(tep.getImage(), 10, 10));

        // The PLTE chunk (type and one entry) right after IHDR: Crc32 agrees with java.util.zip.
        byte[] png = new byte[102];
        new DataInputStream(TepImageTest.class.getResourceAsStream("/start.png")).readFully(png);
        CRC32 expected = new CRC32();
        // The PNG signature takes 8 bytes and the IHDR chunk 4 + 4 + 13 + 4 = 25, so the PLTE
        // length field covers bytes 33 to 36. The type starts at 37, and 7 bytes cover the type
        // plus one 3-byte entry.
        expected.update(png, 37, 7);
        // CRC32.getValue returns a long, so it is cast to compare with the int checksum.
        assertEquals((int) expected.getValue(), Crc32.checksum(png, 37, 7));
    }

    @Test
    public void iconsMapToTheirFramesInBui() {
        Image icon = TepImage.loadIcon("/gero_icon.png");
        assertEquals(24, icon.getWidth());
        assertEquals(0x514A43, pixel(icon, 5, 5));
        assertEquals(78, TepImage.loadIcon("/bui.png").getWidth());
        assertEquals(0xBD29C6, pixel(TepImage.loadImageAt("/bui.tep", 5641), 0, 0));
        assertNull(TepImage.loadIcon("/nobody_icon.png"));
        assertNull(TepImage.loadImageAt("/missing.tep", 0));
    }

    @Test
    public void menuImagesReportTheirProgress() {
        // Creating a GameApp leaves loadProgress at 0, and loading the menu images brings it to
        // 100.
        GameApp app = new GameApp(null);
        assertEquals(0, GameApp.loadProgress);
        TepImage.loadMenuImages(new HelpScreen(app));
        assertEquals(100, GameApp.loadProgress);
    }

    @Test
    public void mapTilesLoadEveryLayer() {
        Image[] layers = TepImage.loadMapTiles(2);
        assertEquals(5, layers.length);
        assertEquals(0x806040, pixel(layers[4], 0, 0));
        // Map 7 has no tiles, so null comes back instead of an array.
        assertNull(TepImage.loadMapTiles(7));
    }

    @Test
    public void frameSetsAreReversedShareWukongsFrameAndRecolour() {
        Image[] plain = TepImage.loadFrameSet(1, false);
        Image[] recoloured = TepImage.loadFrameSet(1, true);
        assertEquals(7, plain.length);
        // The file's first frame lands last; slot 4 is /wukong.tep's frame at 2491.
        assertEquals(32, plain[6].getWidth());
        assertEquals(38, plain[0].getWidth());
        assertEquals(0xC8C8C8, pixel(plain[4], 0, 0));
        assertEquals(0x516091, pixel(plain[0], 0, 0));
        // Recolouring changes the frames that come from the file, and leaves the frame shared from
        // /wukong.tep as it was.
        assertEquals(0xF5508E, pixel(recoloured[0], 0, 0));
        assertEquals(0xC8C8C8, pixel(recoloured[4], 0, 0));
        assertNull(TepImage.loadFrameSet(8, false));
    }
}
