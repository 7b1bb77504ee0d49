// MakeData: writes a placeholder data set for the game, the packed files it reads at start-up:
//   b.vth (index), c.vth (palettes), d0.vth (images), e0.vth (data entries), a.vth (music clips).
// Every image is one flat colour, every text is its own id ("T12", "L4", "S3"), every music clip
// is a silent one-beat MIDI file. The layouts are the ones GameBase, DataReader, GameCanvas,
// SplineCurve, SpriteFrames and RaceEngine read. The output is the same bytes on every run.
// Run from the repository root (JDK 11 or later):
//   java tools/MakeData.java src/main/resources
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeData {

    // A byte buffer with the file's primitives: integers are little-endian.
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf s16(int v) { write(v); write(v >> 8); return this; }
        Buf u24(int v) { write(v); write(v >> 8); write(v >> 16); return this; }
        Buf s32(int v) { write(v); write(v >> 8); write(v >> 16); write(v >> 24); return this; }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
        // A string is stored as 255 - c per char, then a 0 byte.
        Buf str(String s) {
            for (int i = 0; i < s.length(); i++) write(255 - s.charAt(i));
            write(0);
            return this;
        }
    }

    // Image sizes and names: "width height name...". Images of one size share one record.
    static final String[] IMAGES = {
        "112 160 FS1", "140 192 FB1",
        "8 18 MB1 MB2 MB3 MB4 MB5 MB6", "8 20 BR BB", "64 16 PI", "16 8 PD",
        "64 32 LOGO GD", "32 32 L1 T2 PS COC", "64 64 L2 T1", "64 48 CGS CGT", "32 16 IQM PITB",
        "16 16 LCK W1 W2 WI PTI P1IY P1IO P1IR P2IY P2IO P2IR PBAR PVG", "16 12 TIS0 FLAGS",
        "12 12 LGREY LRED", "24 8 TLAP TKPH TPOS", "8 130 HFS", "12 160 HFB", "60 12 FR",
        "8 8 RA0 RA1 RA2", "24 16 P1_1 P1_2 P1_3 P1_4", "12 120 PPOS", "16 32 K1 K2 TR1 TR2 PBUT",
    };

    static Map<String, Integer> images = new LinkedHashMap<>();
    static Map<String, Integer> entries = new LinkedHashMap<>();
    static Buf d0 = new Buf(), e0 = new Buf();

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();

        // d0.vth: one blank image record per size.
        Map<String, Integer> bySize = new LinkedHashMap<>();
        for (String line : IMAGES) {
            String[] f = line.split(" ");
            Integer off = bySize.get(f[0] + "x" + f[1]);
            if (off == null) {
                off = d0.size();
                bySize.put(f[0] + "x" + f[1], off);
                d0.bytes(blankImage(Integer.parseInt(f[0]), Integer.parseInt(f[1])));
            }
            for (int i = 2; i < f.length; i++) images.put(f[i], off);
        }
        // Racer portraits PI01..PI024 (loaded, never drawn) share the 32x32 record.
        for (int i = 1; i <= 24; i++) images.put("PI0" + i, bySize.get("32x32"));

        // c.vth: one palette at offset 0 (grey, white); every palette name points at it.
        Buf c = new Buf().s16((16 << 10) | (16 << 5) | 16).s16(0x7FFF);
        Set<String> palettes = new LinkedHashSet<>(images.keySet());
        palettes.add("FS2");
        palettes.add("FB2");
        for (int i = 1; i <= 11; i++) palettes.add("TIS" + i);
        for (String s : "CSS CBS CGRS CST CBT CGRT".split(" ")) palettes.add(s);
        for (int t = 1; t <= 12; t++)
            for (int f = 1; f <= 4; f++) palettes.add("P" + t + "_" + f);

        // e0.vth: data entries, each a 24-bit length and its bytes.
        entry(font(4, 10, 8, 6), "FS");
        entry(font(5, 12, 10, 8), "FB");
        entry(strings("L", 28), "L");
        Buf t = new Buf();
        for (int i = 0; i < 274; i++) {
            // Screen 90 cuts 38 at '*' and '#'; 34 and 35 are cut at '*'. The About page puts
            // MIDlet-Vendor where 20 has <V>. The text pages 14, 87 and 66 (strings 49, 48, 217)
            // scroll only when their text is longer than the screen: those repeat their id on 20
            // lines, split by the two characters backslash and N.
            String s = "T" + i + (i == 38 ? "*#" : i == 34 || i == 35 ? "*" : i == 20 ? " <V>" : "");
            if (i == 48 || i == 49 || i == 217)
                for (int line = 1; line < 20; line++) s += "\\N" + "T" + i;
            t.str(s);
        }
        entry(t, "T_EN", "T_FR", "T_DE", "T_ES", "T_PT", "T_IT");
        entry(strings("S", 6), "SSC");
        entry(new Buf().s32(0), "CH");
        Buf col = new Buf();
        for (int i = 0; i < 24; i++) col.s32(0x0A0A0A * i);
        entry(col, "COL");
        Buf cal = new Buf();
        for (int i = 0; i < 20; i++) cal.s16(0).s16((i + 1) * 100 + 3 + i / 4); // day*100 + month
        entry(cal, "CAL");
        entry(tracks(21), "TRACKS");
        Buf trackc = new Buf().s16(21);
        for (int i = 0; i < 21; i++) trackc.s32(10).s32(0xFF0000).s32(0xFFFFFF).s32(10);
        entry(trackc, "TRACKC");
        Buf trc = new Buf().s16(8);
        int[] trcColours = {0x404040, 0x808080, 0xC0C0C0, 0xFFFFFF, 0x30A030, 0x208020, 0x60A0E0, 0x8890A0};
        for (int v : trcColours) trc.s32(v);
        entry(trc, "TRC1", "TRC2", "TRC3", "TRC4", "TRC5", "TRC6", "TRC7", "TRC8");
        // Road texture: background, four fog colours (alpha = amount), two band percents,
        // base RGB and noise, then no colour ranges (0xFF ends them).
        Buf gn = new Buf().s32(0x208020).s32(0x00C0D0E0).s32(0x40C0D0E0).s32(0x80C0D0E0).s32(0xC0C0D0E0);
        gn.u8(30).u8(30).s16(96).s16(96).s16(96).s16(8).u8(0xFF);
        entry(gn, "GN1_0", "GN1_1");
        entry(frames(20, 16, 12, false), "FLAGS");
        entry(frames(7, 24, 16, false), "P1_1", "P1_2", "P1_3", "P1_4");
        entry(frames(14, 16, 32, true), "EL1");
        entry(new Buf().bytes(tinyPng()), "LEF0", "LEF1", "LEF2", "LEF3", "LEF4", "LEF5",
                "LEF6", "LEF7", "LEF8", "LEF9", "LEF10");

        // a.vth: the clips back to back in index order, each a 24-bit size and a 26-byte MIDI file.
        byte[] midi = hex("4d546864000000060000000100604d54726b0000000460ff2f00");
        String[] clips = {"MMENU", "MGAME1", "MGAME2", "MGAME3", "MGAME4", "MGAME5"};
        Buf a = new Buf();
        List<Integer> clipOffsets = new ArrayList<>();
        for (int i = 0; i < clips.length; i++) {
            clipOffsets.add(a.size());
            a.u24(midi.length).bytes(midi);
        }

        // b.vth: the index.
        Buf b = new Buf().s16(palettes.size());
        for (String p : palettes) b.str(p).s16(0);
        b.s16(images.size());
        for (Map.Entry<String, Integer> m : images.entrySet()) b.str(m.getKey()).u24(m.getValue()).u8(0);
        b.s16(clips.length);
        for (int i = 0; i < clips.length; i++) b.str(clips[i]).u24(clipOffsets.get(i));
        b.s16(entries.size());
        for (Map.Entry<String, Integer> m : entries.entrySet()) b.str(m.getKey()).u24(m.getValue()).u8(0);
        b.u8(2);                // preset mode 2: 176x208
        b.u8(0).u8(0);          // slot columns, slot text length
        b.str("save");          // record store name
        b.u8(0);                // slot rows
        b.s16(600);             // value count (the game uses slots 0..560)
        b.s16(176).s16(208);    // width, height (replaced by the canvas size)
        b.u8(20);               // frames per second
        b.str("1").str("1").str("1");

        write(dir, "a.vth", a);
        write(dir, "b.vth", b);
        write(dir, "c.vth", c);
        write(dir, "d0.vth", d0);
        write(dir, "e0.vth", e0);
    }

    // Adds one record to e0.vth under one or more names.
    static void entry(Buf data, String... names) {
        for (String n : names) entries.put(n, e0.size());
        e0.u24(data.size()).bytes(data.toByteArray());
    }

    static Buf strings(String prefix, int n) {
        Buf s = new Buf();
        for (int i = 0; i < n; i++) s.str(prefix + i);
        return s;
    }

    // Font metrics: space width, line height, cell width, {code, advance} for 33..254, 0xFF.
    static Buf font(int space, int lineHeight, int cellWidth, int advance) {
        Buf f = new Buf().u8(space).u8(lineHeight).u8(cellWidth);
        for (int code = 33; code <= 254; code++) f.u8(code).u8(advance);
        return f.u8(0xFF);
    }

    // Track paths: closed 8-node ellipses with a z value per node, radii growing with the id.
    static Buf tracks(int count) {
        int[][] unit = {{1000, 0}, {707, 707}, {0, 1000}, {-707, 707}, {-1000, 0}, {-707, -707}, {0, -1000}, {707, -707}};
        Buf tr = new Buf().u8(count);
        for (int id = 0; id < count; id++) {
            int rx = 1000 + 30 * id, ry = 700 + 40 * id;
            tr.s32(unit.length).u8(1).u8(1); // node count, closed, 3D
            for (int[] u : unit) tr.u8(0).s16(u[0] * rx / 1000).s16(u[1] * ry / 1000).s16(0);
        }
        return tr;
    }

    // Sprite frames: each frame is its offset, command count, width, height and commands. The
    // first command is an image clip of the whole sheet (type 3); with rect set a filled
    // rectangle (type 1) follows, so the frame shows without a sheet.
    static Buf frames(int n, int w, int h, boolean rect) {
        Buf f = new Buf().s32(n);
        for (int i = 0; i < n; i++) {
            f.s16(f.size() + 2).s32(rect ? 2 : 1).s16(w).s16(h);
            f.s32(3).s16(0).s16(0).s16(w).s16(h).s16(0).s16(0);
            if (rect) f.s32(1).s32(0xE0E0E0).s16(0).s16(0).s16(w - 1).s16(h - 1).u8(1);
        }
        return f;
    }

    // A packed image: width, height, bit depth 1, two palette entries, opaque, then the zlib
    // data of h rows (filter byte and zero pixels) and the big-endian CRC of "IDAT" + data.
    static byte[] blankImage(int w, int h) {
        byte[] z = zlib(new byte[h * (1 + (w + 7) / 8)]);
        Buf r = new Buf().s16(w).s16(h).u8(1).u8(1).u8(0).u24(z.length + 4).bytes(z);
        return r.bytes(crc("IDAT", z)).toByteArray();
    }

    // A complete 1x1 indexed PNG file (grey), for entries read with Image.createImage.
    static byte[] tinyPng() {
        Buf p = new Buf().bytes(hex("89504e470d0a1a0a"));
        chunk(p, "IHDR", hex("00000001000000010803000000"));
        chunk(p, "PLTE", hex("808080"));
        chunk(p, "IDAT", zlib(new byte[2]));
        chunk(p, "IEND", new byte[0]);
        return p.toByteArray();
    }

    static void chunk(Buf p, String type, byte[] data) {
        int n = data.length;
        p.u8(n >>> 24).u8(n >> 16).u8(n >> 8).u8(n);
        p.bytes(type.getBytes()).bytes(data).bytes(crc(type, data));
    }

    static byte[] crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes());
        c.update(data);
        long v = c.getValue();
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static byte[] zlib(byte[] raw) {
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!d.finished()) o.write(chunk, 0, d.deflate(chunk));
        d.end();
        return o.toByteArray();
    }

    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    static void write(File dir, String name, Buf data) throws IOException {
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
            data.writeTo(o);
        }
        System.out.println(name + ": " + data.size() + " bytes");
    }
}
