/*
 * Loads a binary resource index from /b.vth into parallel name and offset tables for palettes,
 * images, clips and data entries, then answers lookups by exact name against those tables. Images
 * are rebuilt as indexed PNG byte arrays from stored pixel data and 15-bit palettes in /c.vth, and
 * cached under a name_palette key. Key callbacks set shared boolean flags that run() reads and
 * partly clears each tick, and a save block is read from and written back to record 1 of a record
 * store. The constructor must run first for the CRC table, then startGame to fill the tables,
 * frame delay and midlet, then runGame. run() keeps rescheduling itself until stopGame clears
 * gameThread.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game engine base class: resource tables, image building, input, save data and main loop
public abstract class GameBase extends Canvas implements Runnable {

    // --- Timing ---
    private int frameDelay;

    // --- Screen dimensions ---
    public int width = 176;
    public int height = 220;
    /**
     * Time stamped after the previous frame's sleep, so run() sleeps only for what is left of
     * frameDelay.
     */
    private long lastFrameTime;

    // --- Resolution constants ---
    private int presetWidth, presetHeight;

    // --- Image cache ---
    private int cacheCount = 0;
    /**
     * Parallel with imageKeys and appended in order; once 256 entries exist, new images are still
     * returned but no longer cached.
     */
    private Image[] imageCache = new Image[256];
    private String[] imageKeys = new String[256];

    // --- Midlet ---
    private start midlet;
    /**
     * run() reschedules itself only while this is non-null.
     */
    Thread gameThread;

    // --- Input state ---
    public int state = 0;
    public boolean running = true;
    /**
     * While true, the guard in keyPressed never drops a press; if set false, presses that arrive
     * while keyDown is set are ignored.
     */
    private boolean ignoreRepeat = true;
    /**
     * Holds the state of the most recent press or release event of any key, not of one particular
     * key.
     */
    private boolean keyDown;
    // Keys
    public boolean softLeftDown, softRightDown;
    public boolean leftDown, rightDown, upDown, downDown;
    public boolean fireDown, sharpDown;
    public boolean key0Down, key1Down, key2Down, key3Down, key4Down, key5Down, key6Down, key7Down, key8Down, key9Down;

    // Set when the canvas was hidden; cleared on the next paint
    protected boolean resumeNeeded = false;

    // Constructor: builds the CRC-32 table
    protected GameBase() {
        // Table for the reflected CRC-32 polynomial used by crc32 to checksum PNG chunks; each
        // entry is byte i shifted through eight conditional XOR steps.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1)
                    c = 0xEDB88320 ^ (c >>> 1);
                else
                    c >>>= 1;
            }
            crcTable[i] = c;
        }
        // Set before startGame so that getWidth and getHeight there report the full-screen canvas
        // size.
        setFullScreenMode(true);
        currentMusic = null;
        clearKeys();
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234, and results above 0x7FFF come back negative
     * because the type is short.
     */
    private static short readShort(InputStream s) throws IOException {
        int lo = s.read() & 0xFF;
        int hi = s.read() & 0xFF;
        return (short) ((hi << 8) | lo);
    }

    /**
     * Unsigned 24-bit little-endian: bytes 0x01, 0x02, 0x03 give 0x030201.
     */
    private static int readInt24(InputStream s) throws IOException {
        int a = s.read() & 0xFF, b = s.read() & 0xFF, c = s.read() & 0xFF;
        return (c << 16) | (b << 8) | a;
    }

    // Reads a zero-terminated string whose characters are stored inverted (255 - c)
    static String readString(InputStream s) throws IOException {
        // A zero byte ends the string and is not appended; any other byte b becomes char 255 - b,
        // so a stored 0xBE yields 'A'.
        String str = "";
        char ch = 0;
        do {
            ch = (char) s.read();
            if (ch != 0) {
                ch = (char) (255 - (ch & 0xFF));
                str = str + ch;
            }
        } while (ch != 0);
        return str;
    }

    // Random generator
    private int randomSeed = (int) System.currentTimeMillis();

    /**
     * Linear congruential step that masks the seed to 28 bits so the modulo never sees a negative
     * value; for n > 0 the result is in 0 to n - 1, and n == 0 returns 0 instead of dividing by
     * zero.
     */
    public final int nextRandom(int n) {
        if (n == 0) return 0;
        randomSeed *= 12345;
        randomSeed += 0x41c64e6d;
        return (randomSeed & 0x0FFFFFFF) % n;
    }

    // Exit
    public final void quit() {
        midlet.notifyDestroyed();
    }

    // External asset tables
    // Palettes
    private short[] paletteOffsets; // uint16
    /**
     * Parallel with paletteOffsets; each offset points to a palette inside /c.vth.
     */
    private String[] paletteNames;
    private int paletteCount;

    // Images
    private int[] imageOffsets;    // 24-bit
    /**
     * Parallel with imageOffsets and imageFileIndex; the image header lives at that offset in /d
     * followed by the file index and .vth.
     */
    private String[] imageNames;
    private byte[] imageFileIndex;
    private int imageEntryCount;

    // Clips
    private int[] clipOffsets;     // 24-bit
    /**
     * After startGame these offsets are relative to clipStart, the first clip's offset.
     */
    private String[] clipNames;
    private int clipCount;
    private int clipStart;         // offset of the first clip in /a.vth

    // Streams
    private int[] entryOffsets;    // 24-bit
    private String[] entryNames;
    /**
     * Prefixed with "e" to name the file a DataReader reads the entry from.
     */
    private byte[] entryFileIndex; // per-entry
    private int entryCount;

    boolean initialized;

    /**
     * Parses /b.vth strictly in section order, since each section begins where the one before
     * ends. An exception at any step ends parsing, leaves the remaining fields at their defaults,
     * and still falls through to initGame.
     */
    protected final void startGame(start app) {
        initialized = true;
        midlet = app;
        app.getAppProperty("MIDlet-Version");

        try {
            // Load the resource index
            InputStream is = getClass().getResourceAsStream("/b.vth");

            // -- Palettes --
            paletteCount = readShort(is);
            paletteOffsets = new short[paletteCount];
            paletteNames = new String[paletteCount];
            for (int i = 0; i < paletteCount; i++) {
                paletteNames[i] = readString(is);
                paletteOffsets[i] = readShort(is);
            }

            // -- Images --
            imageEntryCount = readShort(is);
            imageOffsets = new int[imageEntryCount];
            imageNames = new String[imageEntryCount];
            imageFileIndex = new byte[imageEntryCount];
            for (int i = 0; i < imageEntryCount; i++) {
                imageNames[i] = readString(is);
                imageOffsets[i] = readInt24(is);
                imageFileIndex[i] = (byte) is.read();
            }

            // -- Clips --
            clipCount = readShort(is);
            clipOffsets = new int[clipCount];
            clipNames = new String[clipCount];
            for (int i = 0; i < clipCount; i++) {
                clipNames[i] = readString(is);
                clipOffsets[i] = readInt24(is);
            }

            // -- Streams --
            entryCount = readShort(is);
            entryOffsets = new int[entryCount];
            entryNames = new String[entryCount];
            entryFileIndex = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryNames[i] = readString(is);
                entryOffsets[i] = readInt24(is);
                entryFileIndex[i] = (byte) is.read();
            }

            // -- Presets --
            int mode = is.read() & 0xFF;
            // Mode values other than 0 to 2 leave both presets at 0.
            switch (mode) {
                case 0: presetWidth = 96;  presetHeight = 65;  break;
                case 1: presetWidth = 128; presetHeight = 128; break;
                case 2: presetWidth = 176; presetHeight = 208; break;
            }

            // -- Save slot config --
            slotCols = is.read() & 0xFF;
            slotTextLength = is.read() & 0xFF;
            recordStoreName = readString(is);
            slotRows = (byte) is.read();
            valueCount = readShort(is);
            values = new int[valueCount];

            // -- Override width/height --
            width = readShort(is);
            height = readShort(is);
            width = getWidth();
            height = getHeight();
            // -- FPS --
            int fps = is.read() & 0xFF;
            // For example fps 25 gives a 40 ms delay; an fps byte of 0 throws here and ends
            // parsing.
            frameDelay = 1000 / fps;

            // -- Three trailing strings, skipped --
            readString(is);
            readString(is);
            readString(is);
            is.close();

            // Rebase clip offsets within /a.vth
            if (clipCount > 0) {
                int startOffset = clipOffsets[0];
                clipStart = startOffset;

                InputStream clips = getClass().getResourceAsStream("/a.vth");
                clips.skip(startOffset);

                int totalClipSize = 0;
                for (int i = 0; i < clipCount; i++) {
                    int size = readInt24(clips);
                    totalClipSize += size + 3;
                    clipOffsets[i] -= startOffset;
                    clips.skip(size);
                }
                clips.close();

                // Reader over the whole clip block
                new DataReader("a", startOffset + 3, totalClipSize);
            }

            // Arrays for save system
            savedValues = new int[slotRows * slotCols];
            savedStrings = new String[slotRows * slotCols];

            // Load save slot data
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // On first run a zeroed record 1 is created. Its layout is each slot's 4-byte
            // little-endian int plus slotTextLength text bytes, then 4 bytes per value; 3 cols by
            // 2 rows, 8 text bytes and 5 values give 6 * 12 + 20 = 92 bytes.
            if (rs.getNumRecords() == 0) {
                // Init save block with zeroes
                int blockSize = slotCols * slotRows * (4 + slotTextLength) + (valueCount << 2);
                byte[] empty = new byte[blockSize];
                for (int i = 0; i < empty.length; i++) empty[i] = 0;
                rs.addRecord(empty, 0, blockSize);
                // Initialize all values to zero
                for (int i = 0; i < slotCols * slotRows; i++) {
                    savedValues[i] = 0;
                    savedStrings[i] = "";
                }
                for (int i = 0; i < valueCount; i++) {
                    values[i] = 0;
                }
            } else {
                int idx = 0;
                // Record ids start at 1, so this is the block added on first run or written by
                // saveState.
                byte[] save = rs.getRecord(1);

                // Read slot values/strings
                for (int i = 0; i < slotCols * slotRows; i++) {
                    int v0 = save[idx++] & 0xFF;
                    int v1 = save[idx++] & 0xFF;
                    int v2 = save[idx++] & 0xFF;
                    int v3 = save[idx++] & 0xFF;
                    // Little-endian assembly, matching the byte order saveState writes.
                    savedValues[i] = (v3 << 24) | (v2 << 16) | (v1 << 8) | v0;

                    String str = "";
                    for (int j = 0; j < slotTextLength; j++) {
                        // Zero bytes are skipped rather than ending the string, so padding
                        // anywhere in the field is dropped.
                        byte c = save[idx++];
                        if (c != 0)
                            str = str + (char) c;
                    }
                    savedStrings[i] = str;
                }
                // Read value entries
                for (int i = 0; i < valueCount; i++) {
                    int v0 = save[idx++] & 0xFF;
                    int v1 = save[idx++] & 0xFF;
                    int v2 = save[idx++] & 0xFF;
                    int v3 = save[idx++] & 0xFF;
                    values[i] = (v3 << 24) | (v2 << 16) | (v1 << 8) | v0;
                }
            }
            rs.closeRecordStore();

        } catch (Exception e) {
        }

        // Let engine child initialize dynamic assets/entities
        initGame();
        // Starts frame timing here so startup time is not counted against the first frame.
        lastFrameTime = System.currentTimeMillis();
    }

    // Keypress tracking
    public final void clearKeys() {
        fireDown = softLeftDown = softRightDown = leftDown = rightDown = upDown = downDown = false;
        sharpDown = key0Down = key1Down = key2Down = key3Down = key4Down = key5Down
                = key6Down = key7Down = key8Down = key9Down = false;
        keyDown = false;
    }

    // Music player

    public MidiPlayer currentMusic;

    /**
     * Returns null when the player reports empty, so callers must check; currentMusic is not
     * changed here.
     */
    public final MidiPlayer createMusic(String name) {
        MidiPlayer player = new MidiPlayer(this, name);
        if (player.isEmpty())
            return null;
        return player;
    }

    /**
     * Folds the angle into 0 to 90 degrees, scales by 71 so 1 radian is about 4068 units, and sums
     * the Taylor terms a - a^3/6 + a^5/121 - a^7/5040 in 12-bit fixed point. Shifting by 4 gives a
     * 256-per-unit result: 90 degrees traces to 6390 - 2591 + 312 - 18 = 4093, then 255. The sign
     * is flipped for 180 to 359 degrees.
     */
    public static int sinDegrees(int deg) {
        deg %= 360;
        if (deg < 0) deg += 360;
        int a = 0;
        if (deg < 90) {
            a = deg;
        } else if (deg < 180) {
            a = 180 - deg;
        } else if (deg < 270) {
            a = deg - 180;
        } else {
            a = 360 - deg;
        }
        a *= 71;
        int a2 = ((a * a) >> 12);
        int a3 = ((a2 * a) >> 12);
        int a4 = ((a3 * a2) >> 12);
        int a5 = ((a4 * a2) >> 12);
        int sinVal = a - a3 / 6 + a4 / 121 - a5 / 5040;
        sinVal >>= 4;
        if (deg < 180) return sinVal;
        else return -sinVal;
    }

    // Data entries and images

    public final DataReader loadResource(String name) {
        // Linear search for an exact name match; an unknown name returns null, and a found clip is
        // read from "a" at its absolute offset clipStart plus its rebased offset.
        int i = 0;
        for (i = 0; i < clipCount && name.compareTo(clipNames[i]) != 0; i++) { }
        if (i == clipCount) return null;
        return new DataReader("a", clipStart + clipOffsets[i], 0);
    }

    /**
     * Same search over the entry table; the reader's file name comes from the entry's file index.
     */
    public final DataReader getEntry(String name) {
        int i = 0;
        for (i = 0; i < entryCount && name.compareTo(entryNames[i]) != 0; i++) { }
        if (i == entryCount) return null;
        return new DataReader("e" + entryFileIndex[i], entryOffsets[i], 0);
    }

    /**
     * The key name_name has the same form as the key loadImage(name) builds, so both methods share
     * cache entries for the same name. A missing entry or a decode failure leaves image null, and
     * that null is cached and returned on later calls.
     */
    public final Image loadEntryImage(String name) {
        Image image = null;
        String cacheKey = name + "_" + name;
        for (int idx = 0; idx < cacheCount; ++idx)
            if (cacheKey.compareTo(imageKeys[idx]) == 0)
                return imageCache[idx]; // Already loaded
        try {
            DataReader dr = getEntry(name);
            byte[] buf = dr.data;
            image = Image.createImage(buf, 0, dr.length);
        } catch (Exception e) { }
        if (cacheCount < 256) {
            imageKeys[cacheCount] = cacheKey;
            imageCache[cacheCount] = image;
            cacheCount++;
        }
        return image;
    }

    /**
     * Uses the palette that has the same name as the image.
     */
    public final Image loadImage(String name) {
        return buildPng(name, name, 0, null);
    }

    public final Image loadImage(String name, String palette) {
        return buildPng(name, palette, 0, null);
    }

    /**
     * Looks up the image and palette by name and returns null when either is unknown, without
     * caching. A 10-byte header gives width, height, bit depth, colour count minus one, a
     * transparency flag and a 24-bit data size. The header and palette are wrapped into signature,
     * IHDR, PLTE, an optional tRNS, IDAT and IEND chunks.
     */
    private Image buildPng(String name, String palette, int w, byte[] raw) {
        Image image = null;
        int imageIdx = 0, palIdx = 0;
        String cacheKey = name + "_" + palette;
        // Check cache
        for (int i = 0; i < cacheCount; i++)
            if (cacheKey.compareTo(imageKeys[i]) == 0)
                return imageCache[i];
        // Find image entry
        for (imageIdx = 0; imageIdx < imageEntryCount && name.compareTo(imageNames[imageIdx]) != 0; imageIdx++) { }
        if (imageIdx == imageEntryCount) return null;
        // Find palette entry
        for (palIdx = 0; palIdx < paletteCount && palette.compareTo(paletteNames[palIdx]) != 0; palIdx++) { }
        if (palIdx == paletteCount) return null;

        String filename = "/d" + imageFileIndex[imageIdx] + ".vth";

        try {
            // Read PNG Info Header and Palette Data
            InputStream in = getClass().getResourceAsStream(filename);
            in.skip(imageOffsets[imageIdx]);
            short imageWidth = readShort(in);
            short imageHeight = readShort(in);
            int bitDepth = in.read();
            int colourCount = in.read();
            int transparency = in.read();
            int dataSize = readInt24(in);
            // The stored count is one less than the real count, so the byte range 0 to 255 covers
            // 1 to 256 colours.
            colourCount++;
            in.close();

            // Read Palette data
            byte[] palArr = new byte[colourCount * 3];
            in = getClass().getResourceAsStream("/c.vth");
            // The mask restores offsets above 32767 that readShort returned as negative.
            in.skip(paletteOffsets[palIdx] & 0xFFFF); // palOffsets as uint16
            int ri = 0;
            while (ri < colourCount * 3) {
                short colour = readShort(in);
                // Each 5-bit channel is shifted left 3, so 31 becomes 248; the low 5 bits go into
                // the first byte of each triple.
                byte r = (byte)(((colour >> 10) & 0x1F) << 3);
                byte g = (byte)(((colour >> 5) & 0x1F) << 3);
                byte b = (byte)((colour & 0x1F) << 3);
                palArr[ri++] = b;
                palArr[ri++] = g;
                palArr[ri++] = r;
            }
            in.close();

            // Build PNG data
            int palSize = colourCount * 3;
            // 65 is the fixed overhead: 8 for the signature, 25 for IHDR, 12 for the PLTE length,
            // type and CRC, 8 for the IDAT length and type, and 12 for IEND; 13 more bytes hold a
            // tRNS chunk.
            int pngSize = 65 + palSize + dataSize;
            if (transparency != 0) pngSize += 13;
            in = getClass().getResourceAsStream(filename);
            // Skips the 10-byte header so the stream is at the compressed data.
            in.skip(imageOffsets[imageIdx] + 10);

            byte[] png = new byte[pngSize];
            int i = 0;
            // PNG Signature
            png[i++] = (byte)0x89; png[i++] = (byte)0x50; png[i++] = (byte)0x4E; png[i++] = (byte)0x47;
            png[i++] = (byte)0x0D; png[i++] = (byte)0x0A; png[i++] = (byte)0x1A; png[i++] = (byte)0x0A;
            // IHDR chunk
            png[i++] = 0; png[i++] = 0; png[i++] = 0; png[i++] = 13;
            png[i++] = (byte)'I'; png[i++] = (byte)'H'; png[i++] = (byte)'D'; png[i++] = (byte)'R';
            // PNG stores width and height as 4-byte big-endian values.
            png[i++] = (byte)(imageWidth >>> 24); png[i++] = (byte)(imageWidth >> 16); png[i++] = (byte)(imageWidth >> 8); png[i++] = (byte)imageWidth;
            png[i++] = (byte)(imageHeight >>> 24); png[i++] = (byte)(imageHeight >> 16); png[i++] = (byte)(imageHeight >> 8); png[i++] = (byte)imageHeight;
            // Colour type 3 is indexed colour; compression, filter and interlace are all 0.
            png[i++] = (byte)bitDepth; png[i++] = 3; png[i++] = 0; png[i++] = 0; png[i++] = 0;
            // The CRC covers the chunk type and data: 17 bytes starting after the 8-byte signature
            // and 4-byte length.
            int crc = crc32(png, 12, 17);
            png[i++] = (byte)(crc >>> 24); png[i++] = (byte)(crc >> 16);
            png[i++] = (byte)(crc >> 8); png[i++] = (byte)crc;
            // PLTE chunk
            png[i++] = (byte)(palSize >>> 24); png[i++] = (byte)(palSize >> 16);
            png[i++] = (byte)(palSize >> 8); png[i++] = (byte)palSize;
            png[i++] = (byte)'P'; png[i++] = (byte)'L'; png[i++] = (byte)'T'; png[i++] = (byte)'E';
            for (int j = 0; j < colourCount * 3; j++) png[i++] = palArr[j];
            // PLTE's type field starts at 37, which is 33 bytes of signature and IHDR plus its
            // 4-byte length.
            crc = crc32(png, 37, palSize + 4);
            png[i++] = (byte)(crc >>> 24); png[i++] = (byte)(crc >> 16);
            png[i++] = (byte)(crc >> 8); png[i++] = (byte)crc;
            // tRNS chunk if needed
            if (transparency == 1) {
                png[i++] = 0; png[i++] = 0; png[i++] = 0; png[i++] = 1;
                png[i++] = (byte)'t'; png[i++] = (byte)'R'; png[i++] = (byte)'N'; png[i++] = (byte)'S';
                // A single alpha byte of 0 makes palette index 0 fully transparent; the next four
                // bytes fill the chunk's CRC position.
                png[i++] = 0; png[i++] = 0x40; png[i++] = (byte)0xE6; png[i++] = (byte)0xD8; png[i++] = (byte)0x66;
            }
            // IDAT chunk
            png[i++] = (byte)((dataSize - 4) >>> 24); png[i++] = (byte)((dataSize - 4) >> 16);
            png[i++] = (byte)((dataSize - 4) >> 8);   png[i++] = (byte)(dataSize - 4);
            png[i++] = (byte)'I'; png[i++] = (byte)'D'; png[i++] = (byte)'A'; png[i++] = (byte)'T';
            // dataSize counts the compressed data plus its trailing 4-byte CRC, so the IDAT length
            // written above is dataSize - 4 while dataSize bytes are copied.
            for (int j = 0; j < dataSize; j++) png[i++] = (byte)in.read();
            in.close();
            // IEND chunk
            png[i++] = 0; png[i++] = 0; png[i++] = 0; png[i++] = 0;
            png[i++] = (byte)'I'; png[i++] = (byte)'E'; png[i++] = (byte)'N'; png[i++] = (byte)'D';
            png[i++] = (byte)0xAE; png[i++] = (byte)0x42; png[i++] = (byte)0x60; png[i++] = (byte)0x82;

            // Uses i, the count of bytes actually written, rather than the array length.
            image = Image.createImage(png, 0, i);
        } catch (Exception e) { }

        if (cacheCount < 256) {
            imageKeys[cacheCount] = cacheKey;
            imageCache[cacheCount] = image;
            cacheCount++;
        }
        return image;
    }
    /**
     * initGame runs at the end of startGame, update on each running tick, and render from paint.
     * onPause runs from hideNotify, and onResumed from the first paint after it.
     */
    public abstract void initGame();
    public abstract void onResumed();
    public abstract void onPause();
    public abstract void update();
    public abstract void render(Graphics renderer);
    /**
     * The default does nothing.
     */
    public void onMidletSet(MIDlet midlet) {
    }
    /**
     * Synchronized together with keyReleased, so the two never update the key flags at the same
     * time.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (this.keyDown && !this.ignoreRepeat)
            return;
        this.setKeyState(keyCode, true);
    }

    protected synchronized void keyReleased(int keyCode) {
        this.setKeyState(keyCode, false);
    }

    /**
     * Negative codes are handset game keys. Digits 2, 4, 5, 6 and 8 also set the direction and
     * fire flags, so releasing either the digit or the matching d-pad key clears the shared flag.
     */
    private void setKeyState(int keyCode, boolean value) {
        this.keyDown = value;
        // Soft keys
        if (keyCode == -6) softLeftDown = value;
        if (keyCode == -7) softRightDown = value;
        // D-pad
        if (keyCode == -1) upDown = value;
        if (keyCode == -3) leftDown = value;
        if (keyCode == -2) downDown = value;
        if (keyCode == -4) rightDown = value;
        if (keyCode == -5) fireDown = value;
        // Standard key codes
        if (keyCode == KEY_NUM0) key0Down = value;
        if (keyCode == KEY_NUM1) key1Down = value;
        if (keyCode == KEY_NUM2) { // '2' mapped to Up
            key2Down = value;
            upDown = value;
        }
        if (keyCode == KEY_NUM3) key3Down = value;
        if (keyCode == KEY_NUM4) { // '4' mapped to Left
            key4Down = value;
            leftDown = value;
        }
        if (keyCode == KEY_NUM5) { // '5' mapped to Fire
            key5Down = value;
            fireDown = value;
        }
        if (keyCode == KEY_NUM6) { // '6' mapped to Right
            key6Down = value;
            rightDown = value;
        }
        if (keyCode == KEY_NUM7) key7Down = value;
        if (keyCode == KEY_NUM8) { // '8' mapped to Down
            key8Down = value;
            downDown = value;
        }
        if (keyCode == KEY_NUM9) key9Down = value;
        if (keyCode == KEY_POUND) this.sharpDown = value;

    }

    /**
     * Clearing gameThread makes run() stop rescheduling once the current tick ends.
     */
    protected final void stopGame() {
        if (currentMusic != null)
            currentMusic.stopAndDetach();
        gameThread = null;
    }
    // Store the current display

    private Display display;

    // Start the game: set up canvas, initialize thread
    protected final void runGame() {
        display = Display.getDisplay(midlet);
        gameThread = new Thread(this);
        // The thread runs run() once; later ticks come from display.callSerially, which runs them
        // on the event thread.
        gameThread.start();                 // Its run() starts the callSerially loop
    }

    // Called when the app is minimized or paused
    protected void hideNotify() {
        // Setting resumeNeeded stops update() in run until paint resumes the game.
        onPause();
        if (currentMusic != null)
            currentMusic.stop();
        resumeNeeded = true;
    }

    // Main game loop, rescheduled through callSerially
    public void run() {
        // Sleeps the remainder of frameDelay but never less than 5 ms: with a delay of 40, an
        // elapsed 12 sleeps 28 and an elapsed 38 sleeps 5.
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;

        if (elapsed < frameDelay) {
            long sleepTime = frameDelay - elapsed;
            if (sleepTime < 5) sleepTime = 5;
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ignored) {}
        }
        Thread.yield();
        // Taken after the sleep, so the next frame's elapsed time is only its own work.
        lastFrameTime = System.currentTimeMillis();
        if (running && !resumeNeeded) {
            // Soft keys are sampled before update and cleared afterwards, so a soft press acts for
            // one frame even if still held. A press that arrives during update is kept for the
            // next frame.
            boolean leftSoft = softLeftDown;
            boolean rightSoft = softRightDown;
            update();   // Game logic update
            // Clear soft keys after processing
            if (leftSoft || rightSoft) {
                softLeftDown = false;
                softRightDown = false;
            }
        }
        repaint();
        if (gameThread != null)             // stopGame ends the loop
            display.callSerially(this);     // Schedule next tick
    }

    // Draws the frame; after a hideNotify resumes the player and the game
    protected void paint(Graphics renderer) {
        synchronized (renderer) {
            if (running) {
                renderer.setClip(0, 0, width, height);
                render(renderer);
            }
        }
        // Resume happens only after a frame is drawn, which restarts the current music and calls
        // onResumed once.
        if (resumeNeeded) {
            resumeNeeded = false;
            if (currentMusic != null)
                currentMusic.restart();
            onResumed();
        }
    }

    private int slotCols;
    private int slotTextLength;
    private String recordStoreName;
    private int slotRows;
    private int valueCount;
    /**
     * These static arrays are filled by startGame and must exist before saveState runs.
     */
    private static int[] savedValues;
    private static String[] savedStrings;
    int[] values;

    /**
     * The key is an index into values; out-of-range keys throw the array's own exception.
     */
    public final int getValue(int key) {
        return values[key];
    }

    public final void setValue(int key, int val) {
        values[key] = val;
    }

    /**
     * Writes the same layout startGame reads. Strings are padded with zeros or cut to
     * slotTextLength, and each char keeps only its low 8 bits.
     */
    public final void saveState() {
        try {
            int bufferSize = slotCols * slotRows * (4 + slotTextLength) + (valueCount << 2);
            byte[] saveBuffer = new byte[bufferSize];
            int writeIndex = 0;

            // Save slot values and strings
            for (int i = 0; i < slotCols * slotRows; ++i) {
                saveBuffer[writeIndex++] = (byte) savedValues[i];
                saveBuffer[writeIndex++] = (byte) (savedValues[i] >> 8);
                saveBuffer[writeIndex++] = (byte) (savedValues[i] >> 16);
                saveBuffer[writeIndex++] = (byte) (savedValues[i] >>> 24);

                for (int j = 0; j < slotTextLength; ++j) {
                    if (j < savedStrings[i].length())
                        saveBuffer[writeIndex++] = (byte) savedStrings[i].charAt(j);
                    else
                        saveBuffer[writeIndex++] = 0;
                }
            }

            // Save values
            for (int i = 0; i < valueCount; ++i) {
                saveBuffer[writeIndex++] = (byte) values[i];
                saveBuffer[writeIndex++] = (byte) (values[i] >> 8);
                saveBuffer[writeIndex++] = (byte) (values[i] >> 16);
                saveBuffer[writeIndex++] = (byte) (values[i] >>> 24);
            }

            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // Overwrites record 1, which startGame creates when the store is empty.
            rs.setRecord(1, saveBuffer, 0, bufferSize);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // CRC-32 lookup table, filled in the constructor
    private int[] crcTable;
    /**
     * Starts from all ones and inverts at the end, as PNG requires. Masking with 255 after the XOR
     * keeps only the low 8 bits, so sign extension of negative bytes does not affect the table
     * index.
     */
    private int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        for (int i = offset, end = offset + length; i < end; ++i)
            crc = crcTable[(crc ^ data[i]) & 255] ^ (crc >>> 8);
        return ~crc;
    }
}
