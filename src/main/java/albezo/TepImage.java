/*
 * Reads PNG frames out of .tep resources and turns them into Image objects. In these resources
 * each frame is a 4-byte big-endian length followed by that many PNG bytes. Icon, menu, map and
 * character loaders reach fixed byte offsets by counting the bytes they have already consumed in
 * pos and skipping the difference. Character frames can be recolored: fromBytes finds the PLTE
 * chunk, replaceColor rewrites matching entries in the held byte array and sets dirty, and
 * getImage restores the chunk CRC and rebuilds the Image. Each loader catches its own failures,
 * prints the stack trace and closes the stream, except loadFromResource, which lets exceptions
 * through.
 */
package albezo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// A .tep file holds a series of PNG images, each preceded by its 4-byte length.
// Colors are replaced by editing the palette (PLTE chunk) of the PNG data in place:
//   1. load the PNG bytes
//   2. create an Image object from them
//   3. scan the palette for the given color; if found, replace it with the new color
//      and set a dirty flag
//   4. repeat step 3 for every color that needs to be replaced
//   5. when the Image is requested and the dirty flag is set, recalculate the CRC32 of
//      the PLTE chunk, rebuild the Image object and clear the dirty flag.
public final class TepImage
{
    /**
     * Image last built from data. It is stale while dirty is set, so callers read it through
     * getImage, which rebuilds it first.
     */
    private Image image;
    /**
     * PNG bytes of one frame. replaceColor edits palette entries in this array in place, and
     * getImage writes the new CRC into it.
     */
    private byte[] data;
    /**
     * Index of the first palette byte, 8 bytes past the start of the PLTE chunk's length field. It
     * is set by findPaletteChunk and is also the base that getImage counts back 4 from to reach
     * the chunk type.
     */
    private int dataOffset;
    /**
     * Index of the PLTE chunk's 4-byte CRC, which follows the last palette byte directly.
     */
    private int checksumOffset;
    /**
     * Number of RGB palette entries, the PLTE data length divided by 3.
     */
    private int paletteSize;
    /**
     * Set by replaceColor when an entry changes and cleared by getImage once the CRC and the Image
     * are rebuilt.
     */
    private boolean dirty;
    
    /**
     * Byte offsets in /menu.tep of each frame's length prefix, 14 entries. loadMenuImages takes
     * the frame count from the array's length, but it seeks only to entries 1 and 2.
     */
    private static int[] frameOffsets = new int[] {
        0, 1714, 3316, 3958, 4585, 5428, 6257, 7284,
        8283, 9195, 10108, 10943, 11773, 12423
    };
    
    /**
     * One row per map. Row mapIndex describes /map/map(mapIndex+1).tep, its length is that map's
     * frame count, and each entry is the absolute offset of a frame's length prefix, starting at
     * 0.
     */
    private static int[][] mapFrameOffsets = new int[][] {
        new int[] {0, 3163, 4394, 6645},
        new int[] {0, 21922, 27706},
        new int[] {0, 5681, 9938, 10138, 10326},
        new int[] {0, 1432, 6783},
        new int[] {0, 3074, 10850},
        new int[] {0, 2012, 8680, 11775, 13444},
        new int[] {0, 2108, 9042, 10286, 10871, 11578},
    };
    
    /**
     * Instances come only from fromBytes, so data and the palette offsets are always set before
     * any other member uses them.
     */
    private TepImage()
    {
    
    }
    
    /**
     * Wraps one frame's PNG bytes, locates its palette and builds the first Image from the
     * unmodified data.
     */
    private static TepImage fromBytes(byte[] bytes)
    {
        // Rejects null before any field is set, so no half-built instance exists.
        if (bytes == null)
            throw new NullPointerException();
            
        TepImage tepImage;
        
        tepImage = new TepImage();
        // The array is kept by reference, so later palette edits also change the caller's array.
        tepImage.data = bytes;
        // Must run before replaceColor or getImage, which rely on dataOffset, checksumOffset and
        // paletteSize. Bytes without a PLTE chunk fail here.
        tepImage.findPaletteChunk();
        // Built from untouched bytes, so dirty starts false and getImage returns this Image until
        // a color is replaced.
        tepImage.image = Image.createImage(tepImage.data, 0, tepImage.data.length);
        
        return tepImage;
    }
    
    // Load .tep file.
    public static TepImage loadFromResource(String resourcePath) throws IOException
    {
        InputStream is;
        ByteArrayOutputStream baos;
        
        is = null;
        baos = null;
        
        // Any exception from the reads leaves through the finally block, which closes whichever
        // streams were opened.
        try
        {
            is = resourcePath.getClass().getResourceAsStream(resourcePath);
            
            // A missing resource gives an IllegalArgumentException. The IOException handler does
            // not catch it, but the finally block still runs with baos still null.
            if (is == null)
                throw new IllegalArgumentException();
                
            baos = new ByteArrayOutputStream();
            int n = 0;
            
            // The file starts with the first frame's 4-byte big-endian length, and only that
            // frame's PNG bytes are kept.
            int size = (is.read() & 0xFF) << 24;
            
            // Each read is masked with 0xFF so that no byte sign-extends into the higher bytes of
            // size.
            size |= (is.read() & 0xFF) << 16;
            size |= (is.read() & 0xFF) << 8;
            size |= is.read() & 0xFF;
            
            // size is tested first, so at most size bytes are read. If the stream ends sooner,
            // fewer bytes are kept; for example, a prefix of 100 on a stream with 60 bytes left
            // yields 60 bytes.
            while (size-- > 0 && (n = is.read()) != -1)
            {
                baos.write(n);
            }
        }
        catch (IOException x)
        {
            // Rethrown unchanged so the caller sees the original failure, after the finally block
            // has closed the streams.
            throw x;
        }
        finally
        {
            // baos is null when the resource was missing, so it is closed only if it was created.
            if (baos != null)
            {
                try
                {
                    baos.close();
                }
                catch (IOException x)
                {
                    // ignore; nothing we can do about it
                }
            }
            
            // is is null only when getResourceAsStream found nothing.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException x)
                {
                    // ignore; nothing we can do about it
                }
            }
        }
        
        // Closing a ByteArrayOutputStream does not clear its buffer, so the bytes read are still
        // returned here. The first frame goes to fromBytes, whose palette scan starts at byte 8.
        return fromBytes(baos.toByteArray());
    }
    
    // Get currently held Image object. If replaceColor changed the palette,
    // the CRC32 is recalculated and the Image object rebuilt first.
    public final Image getImage()
    {
        // Skips the CRC pass and the rebuild when no palette entry changed since the last call.
        if (dirty)
        {
            // The PNG CRC covers the chunk type and data, so the range starts 4 bytes before
            // dataOffset at the 'P'. For example, a 16-entry palette covers 4 + 48 = 52 bytes.
            int checksum = Crc32.checksum(data, dataOffset - 4, (paletteSize * 3) + 4);
            
            // The CRC is stored big-endian, high byte first. Each cast keeps only the low 8 bits
            // of the shifted value.
            data[this.checksumOffset] = (byte)(checksum >> 24);
            data[this.checksumOffset + 1] = (byte)(checksum >> 16);
            data[this.checksumOffset + 2] = (byte)(checksum >> 8);
            data[this.checksumOffset + 3] = (byte)checksum;
            // Rebuilt from the patched bytes so the returned Image shows the replaced colors.
            this.image = Image.createImage(this.data, 0, this.data.length);
            this.dirty = false;
            // Requests a collection now that this object no longer refers to the previous Image.
            System.gc();
        }
        
        return this.image;
    }
    
    // Replace the first palette entry matching oldColor with newColor.
    public final void replaceColor(int oldColor, int newColor)
    {
        // Only the low 24 bits are compared, split as R, G, B. For example, 0x5F2403 gives 0x5F,
        // 0x24, 0x03, and any higher byte is ignored.
        byte bOld1 = (byte)(oldColor >> 16);
        byte bOld2 = (byte)(oldColor >> 8);
        byte bOld3 = (byte)oldColor;
        int offset = this.dataOffset;
        
        // Entries lie 3 bytes apart from dataOffset. The loop stops at the first match, so a color
        // that appears twice in the palette keeps its second entry. With no match, nothing changes
        // and dirty keeps its value.
        for (int i = 0; i < paletteSize; i++, offset += 3)
        {
            byte b1 = data[offset];
            byte b2 = data[offset+ 1];
            byte b3 = data[offset+ 2];
            
            // Both sides are bytes produced by the same narrowing, so the comparison is equal
            // exactly when the bit patterns match.
            if (bOld1 == b1 && bOld2 == b2 && bOld3 == b3)
            {
                data[offset] = (byte)(newColor >> 16);
                data[offset+ 1] = (byte)(newColor >> 8);
                data[offset+ 2] = (byte)newColor;
                // Set even if newColor equals oldColor, which costs only an extra rebuild in
                // getImage.
                this.dirty = true;
                break;
            }
        }
    }
    
    // Find the PLTE chunk in the PNG data and record where its palette entries
    // and its CRC32 are.
    private void findPaletteChunk()
    {
        // Starts after the 8-byte PNG signature, at the first chunk's length field.
        int i = 8;
        
        while (true)
        {
            // The chunk type is the 4 bytes after the length, so i+4 to i+7 are compared with
            // "PLTE".
            if (this.data[i + 4] == 'P' && this.data[i + 5] == 'L'
                    && this.data[i + 6] == 'T' && this.data[i + 7] == 'E')
            {
                // Example: PLTE at i = 33 with length 48 gives paletteSize 16, dataOffset 41 and
                // checksumOffset 89.
                int length = readInt(i); 
                
                this.paletteSize = length / 3;
                this.dataOffset = i + 8;
                this.checksumOffset = i + 8 + length;
                break;
            }
            
            // Moves to the next chunk's length field. For example, IHDR at 8 with length 13 puts
            // the next chunk at 8 + 8 + 13 + 4 = 33.
            int chunkLength = readInt(i);
            
            // 4 bytes for the chunk length, 4 bytes for the type name
            i += 8; 
            // the chunk data
            i += chunkLength;
            // 4 bytes for the CRC32 value
            i += 4; 
        }
    }
    
    /**
     * Reads 4 bytes big-endian from offset. The masks keep negative bytes from spreading sign bits
     * into the result.
     */
    private int readInt(int offset)
    {
        int x = (this.data[offset] & 0xFF) << 24;
        
        x |= (this.data[offset + 1] & 0xFF) << 16;
        x |= (this.data[offset + 2] & 0xFF) << 8;
        x |= this.data[offset + 3] & 0xFF;
        return x;
    }
    
    // skip may move fewer bytes than asked, so it is called until n bytes are passed. Where it
    // moves none, one byte is read instead, and the end of the stream throws EOFException.
    private static void skipFully(InputStream is, long n) throws IOException
    {
        // A zero or negative n skips nothing. Loaders pass a zero when the next frame directly
        // follows the last one read.
        while (n > 0)
        {
            long skipped = is.skip(n);
            
            if (skipped <= 0)
            {
                if (is.read() == -1)
                    throw new EOFException();
                    
                // The single byte read above counts as one skipped byte.
                skipped = 1;
            }
            
            n -= skipped;
        }
    }
    
    // Closes the stream of a load that failed partway; null, or a failure to close, is ignored.
    private static void close(InputStream is)
    {
        try
        {
            if (is != null)
                is.close();
        }
        catch (IOException x)
        {
            // ignore; nothing we can do about it
        }
    }
    
    // Loads only 1 frame from a .tep file.
    public static Image loadImageAt(String resourcePath, int offset)
    {
        byte[] bytes;
        InputStream is;
        
        is = null;
        
        try
        {
            is = resourcePath.getClass().getResourceAsStream(resourcePath);
            // With offset 0 nothing is skipped and reading begins at the first frame.
            skipFully(is, offset);
            
            int size = (is.read() & 0xFF) << 24;
            
            size |= (is.read() & 0xFF) << 16;
            size |= (is.read() & 0xFF) << 8;
            size |= is.read() & 0xFF;
            
            // The array size comes straight from the length prefix.
            bytes = new byte[size];
            
            // readFully throws EOFException if the stream ends before size bytes, and the catch
            // then returns null.
            new DataInputStream(is).readFully(bytes);
            // The stream is closed and cleared before decoding, so the catch does not close it a
            // second time.
            is.close();
            is = null;
            System.gc();
        }
        catch (Exception x)
        {
            // is may still be null here, which close accepts.
            close(is);
            is = null;
            x.printStackTrace();
            System.gc();
            return null;
        }
        
        // Outside the try block, so a decoding error from createImage reaches the caller. loadIcon
        // catches it.
        return Image.createImage(bytes, 0, bytes.length);
    }
    
    /**
     * Maps an icon name to a frame offset in /bui.tep. An unknown name returns null, and a null
     * name throws NullPointerException, which is caught and also gives null.
     */
    public static Image loadIcon(String name)
    {
        Image image;
        
        try
        {
            // Each branch opens /bui.tep again and seeks to that icon's length prefix.
            if (name.equals("/bui.png"))
            {
                image = loadImageAt("/bui.tep", 6376);
            }
            else if (name.equals("/wufan_icon.png"))
            {
                image = loadImageAt("/bui.tep", 724);
            }
            else if (name.equals("/wukong_icon.png"))
            {
                image = loadImageAt("/bui.tep", 0);
            }
            else if (name.equals("/duandi_icon.png"))
            {
                image = loadImageAt("/bui.tep", 5641);
            }
            else if (name.equals("/shalu_icon.png"))
            {
                image = loadImageAt("/bui.tep", 2341);
            }
            else if (name.equals("/terankese_icon.png"))
            {
                image = loadImageAt("/bui.tep", 1545);
            }
            else if (name.equals("/no18_icon.png"))
            {
                image = loadImageAt("/bui.tep", 3159);
            }
            else if (name.equals("/frisa_icon.png"))
            {
                image = loadImageAt("/bui.tep", 4826);
            }
            else if (name.equals("/gero_icon.png"))
            {
                image = loadImageAt("/bui.tep", 3978);
            }
            else
            {
                image = null;
            }
        }
        catch (Exception x)
        {
            // Catches errors from createImage in loadImageAt, which that method does not handle
            // itself.
            x.printStackTrace();
            image = null;
        }
        
        return image;
    }
    
    // Decodes every frame of the menu file, reporting progress to the screen.
    public static void loadMenuImages(HelpScreen s)
    {
        // The stream stays open for all 14 frames, which are read in file order.
        InputStream is;
        int pos;
        
        // pos counts the bytes consumed so far, 4 for each length prefix plus the PNG bytes, so
        // that a skip can reach an absolute offset.
        pos = 0;
        is = null;
        
        try
        {
            is = "/menu.tep".getClass().getResourceAsStream("/menu.tep");
            
            // Only this first group seeks with frameOffsets. For example, if frame 0 holds 1000
            // PNG bytes, pos becomes 1004 and the skip to 1714 passes 710 bytes.
            for (int i = 0; i < 3; i++)
            {
                // Frame 0 sits at offset 0, so nothing is skipped before it.
                if (i != 0)
                    skipFully(is, frameOffsets[i] - pos);
                    
                byte[] bytes;
                int size = (is.read() & 0xFF) << 24;
                
                size |= (is.read() & 0xFF) << 16;
                size |= (is.read() & 0xFF) << 8;
                size |= is.read() & 0xFF;
                bytes = new byte[size];
                // readFully throws EOFException if a frame is cut short, which ends the whole load
                // in the catch.
                new DataInputStream(is).readFully(bytes);
                
                switch (i)
                {
                    case 0:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                        
                    case 1:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                        
                    case 2:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                }
                
                bytes = null;
                // Keeps pos in step with the stream for the next skip.
                pos += size + 4;
            }
            
            // Progress is reported after each group: 20 after frames 0 to 2, then 40, 60, 80, and
            // 100 after the last frame.
            s.setProgress(20);
            
            // From here no skipping happens and pos is no longer updated, so each frame is read
            // immediately after the one before it.
            for (int i = 3; i < 6; i++)
            {
                byte[] bytes;
                int size = (is.read() & 0xFF) << 24;
                
                size |= (is.read() & 0xFF) << 16;
                size |= (is.read() & 0xFF) << 8;
                size |= is.read() & 0xFF;
                bytes = new byte[size];
                new DataInputStream(is).readFully(bytes);
                
                switch (i)
                {
                    case 3:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                        
                    case 4:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                        
                    case 5:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                }
            }
            
            s.setProgress(40);
            
            for (int i = 6; i < 9; i++)
            {
                byte[] bytes;
                int size = (is.read() & 0xFF) << 24;
                
                size |= (is.read() & 0xFF) << 16;
                size |= (is.read() & 0xFF) << 8;
                size |= is.read() & 0xFF;
                bytes = new byte[size];
                new DataInputStream(is).readFully(bytes);
                
                switch (i)
                {
                    case 6:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                        
                    case 7:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                        
                    case 8:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                }
            }
            
            s.setProgress(60);
            
            for (int i = 9; i < 12; i++)
            {
                byte[] bytes;
                int size = (is.read() & 0xFF) << 24;
                
                size |= (is.read() & 0xFF) << 16;
                size |= (is.read() & 0xFF) << 8;
                size |= is.read() & 0xFF;
                bytes = new byte[size];
                new DataInputStream(is).readFully(bytes);
                
                switch (i)
                {
                    case 9:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                        
                    case 10:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                        
                    case 11:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                }
            }
            
            s.setProgress(80);
            
            // The bound comes from frameOffsets.length, which is 14, so this group reads frames 12
            // and 13.
            for (int i = 12; i < frameOffsets.length; i++)
            {
                byte[] bytes;
                int size = (is.read() & 0xFF) << 24;
                
                size |= (is.read() & 0xFF) << 16;
                size |= (is.read() & 0xFF) << 8;
                size |= is.read() & 0xFF;
                bytes = new byte[size];
                new DataInputStream(is).readFully(bytes);
                
                switch (i)
                {
                    case 12:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                        
                    case 13:
                        Image.createImage(bytes, 0, bytes.length);
                        break;
                }
            }
            
            s.setProgress(100);
            // Reached only after every frame decoded. The stream is then closed and cleared, so
            // the catch will not close it again.
            is.close();
            is = null;
            System.gc();
        }
        catch (Exception x)
        {
            // On failure, progress stays at the last reported value and the method returns without
            // reporting the error to the caller.
            x.printStackTrace();
            close(is);
            is = null;
            System.gc();
            return;
        }
    }
    
    // Loads all frames of a map file. On error the frames loaded so far are returned.
    public static Image[] loadMapTiles(int mapIndex)
    {
        
        InputStream is;
        Image[] images;
        int pos;
        
        pos = 0;
        images = null;
        is = null;
        
        try
        {
            // A mapIndex outside 0 to 6 throws here, before images is assigned, so the method
            // returns null.
            images = new Image[mapFrameOffsets[mapIndex].length];
            is = "/map".getClass().getResourceAsStream(
                     new StringBuffer()
                     .append("/map/map")
                     .append(mapIndex + 1)
                     .append(".tep").toString());
            
            // Each frame after the first is reached by skipping from pos to its offset in the
            // table row.
            for (int i = 0; i < mapFrameOffsets[mapIndex].length; i++)
            {
                if (i != 0)
                    skipFully(is, mapFrameOffsets[mapIndex][i] - pos);
                    
                byte[] bytes;
                int size = (is.read() & 0xFF) << 24;
                
                size |= (is.read() & 0xFF) << 16;
                size |= (is.read() & 0xFF) << 8;
                size |= is.read() & 0xFF;
                bytes = new byte[size];
                new DataInputStream(is).readFully(bytes);
                // Each frame is stored as soon as it decodes, so a later failure leaves it in the
                // array.
                images[i] = Image.createImage(bytes, 0, bytes.length);
                bytes = null;
                // 4 bytes of length prefix plus size bytes of PNG data were consumed.
                pos += size + 4;
            }
            
            if (is != null)
                is.close();
            
            is = null;
            System.gc();
        }
        catch (Exception x)
        {
            // The partly filled array is still returned, with null in every slot that was not
            // reached.
            x.printStackTrace();
            close(is);
            System.gc();
        }
        
        return images;
    }
    
    
    // Loads the 7 frames of a character, optionally recoloring them.
    // The third frame of every character but the first is taken from /wukong.tep.
    public static Image[] loadFrameSet(int type, boolean recolor)
    {
        InputStream is;
        Image[] images;
        int pos;
        
        pos = 0;
        images = null;
        is = null;
        
        // Every branch opens its own resource and reads 7 frames. Any failure ends in the catch
        // below.
        try
        {
            // Types 0 to 7 choose the resource and the recolor table. Any other type opens
            // nothing, so is.close() after the switch throws NullPointerException and the method
            // returns null.
            switch (type)
            {
                case 0:
                    is = "/wukong.tep".getClass().getResourceAsStream("/wukong.tep");
                    images = new Image[7];
                    
                    // i counts down while o counts up, so the o-th frame in the file is stored at
                    // images[6 - o]. For example, o = 0 goes to images[6] and o = 2 to images[4].
                    for (int i = 6, o = 0; i >= 0; i--, o++)
                    {
                        // Case values are absolute offsets of length prefixes, and subtracting pos
                        // converts each one into a skip distance. Frame 0 is read from offset 0.
                        switch (o)
                        {
                            case 1:
                                skipFully(is, 662 - pos);
                                break;
                                
                            case 2:
                                skipFully(is, 2491 - pos);
                                break;
                                
                            case 3:
                                skipFully(is, 4902 - pos);
                                break;
                                
                            case 4:
                                skipFully(is, 8247 - pos);
                                break;
                                
                            case 5:
                                skipFully(is, 19570 - pos);
                                break;
                                
                            case 6:
                                skipFully(is, 31524 - pos);
                                break;
                        }
                        
                        byte[] bytes;
                        int size = (is.read() & 0xFF) << 24;
                        
                        size |= (is.read() & 0xFF) << 16;
                        size |= (is.read() & 0xFF) << 8;
                        size |= is.read() & 0xFF;
                        bytes = new byte[size];
                        new DataInputStream(is).readFully(bytes);
                        
                        // The frame's bytes become a TepImage, which finds the palette before any
                        // recolor.
                        TepImage tepImage = TepImage.fromBytes(bytes);
                        
                        // Frame o = 2 is never recolored. Every other frame has each listed color
                        // replaced in order, and a color missing from that frame's palette leaves
                        // it unchanged.
                        if (recolor && o != 2)
                        {
                            // Several source colors map to the same target, and each call changes
                            // only the first palette entry that matches.
                            tepImage.replaceColor(0x5F2403, 0x044335);
                            tepImage.replaceColor(0x5F2104, 0x044335);
                            tepImage.replaceColor(0x5F2103, 0x044335);
                            tepImage.replaceColor(0x9B3906, 0x045744);
                            tepImage.replaceColor(0x9B3806, 0x045744);
                            tepImage.replaceColor(0x8B1807, 0x045744);
                            tepImage.replaceColor(0xBD480C, 0x057A60);
                            tepImage.replaceColor(0xD8500C, 0x0A9374);
                            tepImage.replaceColor(0xD84810, 0x0A9374);
                            tepImage.replaceColor(0xF2661F, 0x0CBC95);
                            tepImage.replaceColor(0xF68A2F, 0x10F4C1);
                            tepImage.replaceColor(0xF68A30, 0x10F4C1);
                            tepImage.replaceColor(0xF69E50, 0x10F4C1);
                            tepImage.replaceColor(0xF78932, 0x10F4C1);
                            tepImage.replaceColor(0xF68833, 0x10F4C1);
                            tepImage.replaceColor(0xF68832, 0x10F4C1);
                            tepImage.replaceColor(0xF8914A, 0x18F4B1);
                            tepImage.replaceColor(0xEBAE39, 0x10F4C1);
                        }
                        
                        // getImage writes the PLTE CRC and rebuilds the Image only if a
                        // replacement actually happened.
                        images[i] = tepImage.getImage();
                        // pos advances past the prefix and the data so that the next skip lands on
                        // the right offset.
                        pos += size + 4;
                        tepImage = null;
                        bytes = null;
                    }
                    
                    break;
                    
                // Same layout as type 0, read from /wufan.tep with its own offsets.
                case 1:
                    is = "/wufan.tep".getClass().getResourceAsStream("/wufan.tep");
                    images = new Image[7];
                    
                    for (int i = 6, o = 0; i >= 0; i--, o++)
                    {
                        switch (o)
                        {
                            case 1:
                                skipFully(is, 1312 - pos);
                                break;
                                
                            case 2:
                                // images[4] is loaded through loadImageAt on a separate stream, so
                                // it is never recolored and is null if that load fails.
                                images[i] = loadImageAt("/wukong.tep", 2491);
                                break;
                                
                            case 3:
                                skipFully(is, 2465 - pos);
                                break;
                                
                            case 4:
                                skipFully(is, 5654 - pos);
                                break;
                                
                            case 5:
                                skipFully(is, 21806 - pos);
                                break;
                                
                            case 6:
                                skipFully(is, 29316 - pos);
                                break;
                        }
                        
                        // No bytes are read from this resource for o = 2, so pos stays at the end
                        // of frame 1 and the skip for o = 3 is measured from there.
                        if (o == 2)
                            continue;
                            
                        byte[] bytes;
                        int size = (is.read() & 0xFF) << 24;
                        
                        size |= (is.read() & 0xFF) << 16;
                        size |= (is.read() & 0xFF) << 8;
                        size |= is.read() & 0xFF;
                        bytes = new byte[size];
                        new DataInputStream(is).readFully(bytes);
                        
                        TepImage tepImage = TepImage.fromBytes(bytes);
                        
                        if (recolor && o != 2)
                        {
                            // Four palette colors are replaced. Each call scans the palette as
                            // already changed by the calls before it.
                            tepImage.replaceColor(0x1D2231, 0x820029);
                            tepImage.replaceColor(0x2C334A, 0xB70050);
                            tepImage.replaceColor(0x404C72, 0xDB0962);
                            tepImage.replaceColor(0x516091, 0xF5508E);
                        }
                        
                        images[i] = tepImage.getImage();
                        pos += size + 4;
                        tepImage = null;
                        bytes = null;
                    }
                    
                    break;
                    
                // Same scheme for /18hao.tep. Frame o = 2 again comes from /wukong.tep at offset
                // 2491.
                case 2:
                    is = "/18hao.tep".getClass().getResourceAsStream("/18hao.tep");
                    images = new Image[7];
                    
                    for (int i = 6, o = 0; i >= 0; i--, o++)
                    {
                        switch (o)
                        {
                            case 1:
                                skipFully(is, 1532 - pos);
                                break;
                                
                            case 2:
                                images[i] = loadImageAt("/wukong.tep", 2491);
                                break;
                                
                            case 3:
                                skipFully(is, 3037 - pos);
                                break;
                                
                            case 4:
                                skipFully(is, 8682 - pos);
                                break;
                                
                            case 5:
                                skipFully(is, 26380 - pos);
                                break;
                                
                            case 6:
                                skipFully(is, 44586 - pos);
                                break;
                        }
                        
                        // The shared frame consumes nothing here, so pos still marks the end of
                        // frame 1.
                        if (o == 2)
                            continue;
                            
                        byte[] bytes;
                        int size = (is.read() & 0xFF) << 24;
                        
                        size |= (is.read() & 0xFF) << 16;
                        size |= (is.read() & 0xFF) << 8;
                        size |= is.read() & 0xFF;
                        bytes = new byte[size];
                        new DataInputStream(is).readFully(bytes);
                        
                        TepImage tepImage = TepImage.fromBytes(bytes);
                        
                        if (recolor && o != 2)
                        {
                            // Five palette colors are replaced, applied one after another in the
                            // order listed.
                            tepImage.replaceColor(0x944AC6, 0x8484AD);
                            tepImage.replaceColor(0x42007B, 0x393963);
                            tepImage.replaceColor(0x8C185A, 0x100084);
                            tepImage.replaceColor(0xE773B5, 0x5242DE);
                            tepImage.replaceColor(0xFD9ED4, 0xAFA6FF);
                        }
                        
                        images[i] = tepImage.getImage();
                        pos += size + 4;
                        tepImage = null;
                        bytes = null;
                    }
                    
                    break;
                    
                // Same scheme for /frisa.tep, with three colors replaced.
                case 3:
                    is = "/frisa.tep".getClass().getResourceAsStream("/frisa.tep");
                    images = new Image[7];
                    
                    for (int i = 6, o = 0; i >= 0; i--, o++)
                    {
                        switch (o)
                        {
                            case 1:
                                skipFully(is, 802 - pos);
                                break;
                                
                            case 2:
                                images[i] = loadImageAt("/wukong.tep", 2491);
                                break;
                                
                            case 3:
                                skipFully(is, 1320 - pos);
                                break;
                                
                            case 4:
                                skipFully(is, 3314 - pos);
                                break;
                                
                            case 5:
                                skipFully(is, 15021 - pos);
                                break;
                                
                            case 6:
                                skipFully(is, 26396 - pos);
                                break;
                        }
                        
                        // pos is unchanged across this frame, so the skip to 1320 is taken from
                        // the end of frame 1.
                        if (o == 2)
                            continue;
                            
                        byte[] bytes;
                        int size = (is.read() & 0xFF) << 24;
                        
                        size |= (is.read() & 0xFF) << 16;
                        size |= (is.read() & 0xFF) << 8;
                        size |= is.read() & 0xFF;
                        bytes = new byte[size];
                        new DataInputStream(is).readFully(bytes);
                        
                        TepImage tepImage = TepImage.fromBytes(bytes);
                        
                        if (recolor && o != 2)
                        {
                            tepImage.replaceColor(0x7A07AA, 0x6F1200);
                            tepImage.replaceColor(0x9A0FD4, 0xB5121B);
                            tepImage.replaceColor(0xDA80FF, 0xF48987);
                        }
                        
                        images[i] = tepImage.getImage();
                        pos += size + 4;
                        tepImage = null;
                        bytes = null;
                    }
                    
                    break;
                    
                // Same scheme for /terankes.tep, with four colors replaced.
                case 4:
                    is = "/terankes.tep".getClass().getResourceAsStream("/terankes.tep");
                    images = new Image[7];
                    
                    for (int i = 6, o = 0; i >= 0; i--, o++)
                    {
                        switch (o)
                        {
                            case 1:
                                skipFully(is, 813 - pos);
                                break;
                                
                            case 2:
                                images[i] = loadImageAt("/wukong.tep", 2491);
                                break;
                                
                            case 3:
                                skipFully(is, 1881 - pos);
                                break;
                                
                            case 4:
                                skipFully(is, 5610 - pos);
                                break;
                                
                            case 5:
                                skipFully(is, 30449 - pos);
                                break;
                                
                            case 6:
                                skipFully(is, 48575 - pos);
                                break;
                        }
                        
                        // Skipped frames leave pos unchanged, which keeps the later skip distances
                        // correct.
                        if (o == 2)
                            continue;
                            
                        byte[] bytes;
                        int size = (is.read() & 0xFF) << 24;
                        
                        size |= (is.read() & 0xFF) << 16;
                        size |= (is.read() & 0xFF) << 8;
                        size |= is.read() & 0xFF;
                        bytes = new byte[size];
                        new DataInputStream(is).readFully(bytes);
                        
                        TepImage tepImage = TepImage.fromBytes(bytes);
                        
                        if (recolor && o != 2)
                        {
                            tepImage.replaceColor(0x577FE6, 0xE6575E);
                            tepImage.replaceColor(0x0E42CA, 0xCA0E16);
                            tepImage.replaceColor(0x4C4C4C, 0x683030);
                            tepImage.replaceColor(0x212121, 0x2D1515);
                        }
                        
                        images[i] = tepImage.getImage();
                        pos += size + 4;
                        tepImage = null;
                        bytes = null;
                    }
                    
                    break;
                    
                // Same scheme for /duandi.tep, with three colors replaced.
                case 5:
                    is = "/duandi.tep".getClass().getResourceAsStream("/duandi.tep");
                    images = new Image[7];
                    
                    for (int i = 6, o = 0; i >= 0; i--, o++)
                    {
                        switch (o)
                        {
                            case 1:
                                skipFully(is, 886 - pos);
                                break;
                                
                            case 2:
                                images[i] = loadImageAt("/wukong.tep", 2491);
                                break;
                                
                            case 3:
                                skipFully(is, 4279 - pos);
                                break;
                                
                            case 4:
                                skipFully(is, 9397 - pos);
                                break;
                                
                            case 5:
                                skipFully(is, 27961 - pos);
                                break;
                                
                            case 6:
                                skipFully(is, 42170 - pos);
                                break;
                        }
                        
                        // pos stays at the end of frame 1 until the skip for o = 3.
                        if (o == 2)
                            continue;
                            
                        byte[] bytes;
                        int size = (is.read() & 0xFF) << 24;
                        
                        size |= (is.read() & 0xFF) << 16;
                        size |= (is.read() & 0xFF) << 8;
                        size |= is.read() & 0xFF;
                        bytes = new byte[size];
                        new DataInputStream(is).readFully(bytes);
                        
                        TepImage tepImage = TepImage.fromBytes(bytes);
                        
                        if (recolor && o != 2)
                        {
                            tepImage.replaceColor(0xBD29C6, 0x583FAF);
                            tepImage.replaceColor(0x84088C, 0x301B79);
                            tepImage.replaceColor(0x4A0052, 0x170C46);
                        }
                        
                        images[i] = tepImage.getImage();
                        pos += size + 4;
                        tepImage = null;
                        bytes = null;
                    }
                    
                    break;
                    
                // Same scheme for /gero.tep, with four colors replaced.
                case 6:
                    is = "/gero.tep".getClass().getResourceAsStream("/gero.tep");
                    images = new Image[7];
                    
                    for (int i = 6, o = 0; i >= 0; i--, o++)
                    {
                        switch (o)
                        {
                            case 1:
                                skipFully(is, 1442 - pos);
                                break;
                                
                            case 2:
                                images[i] = loadImageAt("/wukong.tep", 2491);
                                break;
                                
                            case 3:
                                skipFully(is, 1982 - pos);
                                break;
                                
                            case 4:
                                skipFully(is, 5841 - pos);
                                break;
                                
                            case 5:
                                skipFully(is, 20295 - pos);
                                break;
                                
                            case 6:
                                skipFully(is, 32141 - pos);
                                break;
                        }
                        
                        // The shared frame was loaded separately, so nothing is read from this
                        // stream for it.
                        if (o == 2)
                            continue;
                            
                        byte[] bytes;
                        int size = (is.read() & 0xFF) << 24;
                        
                        size |= (is.read() & 0xFF) << 16;
                        size |= (is.read() & 0xFF) << 8;
                        size |= is.read() & 0xFF;
                        bytes = new byte[size];
                        new DataInputStream(is).readFully(bytes);
                        
                        TepImage tepImage = TepImage.fromBytes(bytes);
                        
                        if (recolor && o != 2)
                        {
                            tepImage.replaceColor(0x1E1A17, 0x16145F);
                            tepImage.replaceColor(0x2E2924, 0x232F84);
                            tepImage.replaceColor(0x473F38, 0x5261AC);
                            tepImage.replaceColor(0x514A43, 0x5A6BC0);
                        }
                        
                        images[i] = tepImage.getImage();
                        pos += size + 4;
                        tepImage = null;
                        bytes = null;
                    }
                    
                    break;
                    
                // Same scheme for /shalu.tep, with three colors replaced.
                case 7:
                    is = "/shalu.tep".getClass().getResourceAsStream("/shalu.tep");
                    images = new Image[7];
                    
                    for (int i = 6, o = 0; i >= 0; i--, o++)
                    {
                        switch (o)
                        {
                            case 1:
                                skipFully(is, 1061 - pos);
                                break;
                                
                            case 2:
                                images[i] = loadImageAt("/wukong.tep", 2491);
                                break;
                                
                            case 3:
                                skipFully(is, 2106 - pos);
                                break;
                                
                            case 4:
                                skipFully(is, 8294 - pos);
                                break;
                                
                            case 5:
                                skipFully(is, 34469 - pos);
                                break;
                                
                            case 6:
                                skipFully(is, 59382 - pos);
                                break;
                        }
                        
                        // pos stays at the end of frame 1, so the skip to 2106 is measured from
                        // there.
                        if (o == 2)
                            continue;
                            
                        byte[] bytes;
                        int size = (is.read() & 0xFF) << 24;
                        
                        size |= (is.read() & 0xFF) << 16;
                        size |= (is.read() & 0xFF) << 8;
                        size |= is.read() & 0xFF;
                        bytes = new byte[size];
                        new DataInputStream(is).readFully(bytes);
                        
                        TepImage tepImage = TepImage.fromBytes(bytes);
                        
                        if (recolor && o != 2)
                        {
                            tepImage.replaceColor(0x005A18, 0x8C0A2C);
                            tepImage.replaceColor(0x298C52, 0xC10E3C);
                            tepImage.replaceColor(0x5ABD84, 0xFF3C6E);
                        }
                        
                        images[i] = tepImage.getImage();
                        pos += size + 4;
                        tepImage = null;
                        bytes = null;
                    }
                    
                    break;
            }
            
            // Reached after all 7 slots are filled, apart from a shared frame that loadImageAt
            // could not load.
            is.close();
            is = null;
            System.gc();
        }
        catch (Exception x)
        {
            // Any failure throws away all frames loaded so far and returns null, unlike
            // loadMapTiles, which returns a partial array.
            x.printStackTrace();
            close(is);
            is = null;
            System.gc();
            return null;
        }
        
        return images;
    }
}
