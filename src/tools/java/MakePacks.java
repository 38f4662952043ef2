import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Build step: writes the resource packs "0".."9" into the directory given as the argument, in
 * their plainest working form: neutral labels, blank one-colour art, silent sounds and plain
 * closed tracks, each in the layout its reader in GameScreen reads. A pack is u16 N, N + 1 u32
 * offsets (from the end of the table) and the entries; everything is big-endian.
 */
public class MakePacks {

    /** Texts 0..356 are read by id. */
    static final int TEXTS = 357;

    /** One entry's bytes. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        Out b(int... v) throws IOException {
            for (int x : v) writeByte(x);
            return this;
        }

        Out s(int... v) throws IOException {
            for (int x : v) writeShort(x);
            return this;
        }

        Out i(int... v) throws IOException {
            for (int x : v) writeInt(x);
            return this;
        }

        /** Colours as readPackedInt reads them: 3 bytes R, G, B. */
        Out rgb(int... v) throws IOException {
            for (int x : v) b(x >> 16, x >> 8, x);
            return this;
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        // Twelve empty entries: the pack is only its header, N 12 and 13 zero offsets.
        pack(0, new byte[12][]);
        pack(1, texts());
        pack(2, cars());
        pack(3, stages());
        pack(4, tracks());
        pack(5, fonts());
        pack(6, sounds());
        pack(7, sprites(63, 0));
        pack(8, images());
        pack(9, sprites(105, 63));
    }

    static void pack(int name, byte[][] entries) throws IOException {
        Out o = new Out();
        // Count, then offset 0 for entry 0; each entry then adds its end, making N + 1 offsets.
        o.s(entries.length).i(0);
        int end = 0;
        // A null entry has length 0 and shares its offset with the next; for example, lengths 3,
        // null, 5 give 0, 3, 3, 8.
        for (byte[] e : entries) o.i(end += e == null ? 0 : e.length);
        for (byte[] e : entries) if (e != null) o.write(e);
        try (FileOutputStream f = new FileOutputStream(new File(dir, "" + name))) {
            f.write(o.bytes());
        }
    }

    /** A mid-tone colour of its own for each number. */
    static int colour(int n) {
        // The mask keeps 7 bits per channel, so with 0x40 added each channel stays within
        // 0x40..0xBF and never carries into the next.
        int h = n * 0x9E3779B1;
        return 0x404040 + (h >>> 8 & 0x7F7F7F);
    }

    /** Entry 0: the text count; entry 1: the texts as readUTF reads them. */
    static byte[][] texts() throws IOException {
        Out t = new Out();
        for (int id = 0; id < TEXTS; id++) t.writeUTF("Text " + id);
        // writeUTF puts a u16 byte length before each text.
        return new byte[][] {new Out().s(TEXTS).bytes(), t.bytes()};
    }

    /**
     * Records 0..16 (the player's cars 0..4 and rival kinds 1, 5..16), all one plain car: in the
     * order loadCarData reads, speeds in m/s and km/h, factors in thousandths, forces in cm/s^2.
     */
    static byte[][] cars() throws IOException {
        byte[][] e = new byte[17][];
        for (int car = 0; car < e.length; car++) {
            Out o = new Out().s(60, 0).b(140).s(600, 800, 120, 0, 400, 0, 750, 0, 200, 0, 0, 1500, 4300, 0,
                    420, 650, 10, 75, 150, 200, 140, 45, 0);
            o.b(5).s(60, 100, 140, 180, 216).b(5).s(1800, 1400, 1100, 900, 700);
            o.b(60, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 12);
            // Effect sequences of widget 44 frames: 0 exhaust, 1 boost, 2 sparks, 3 dust, 4 landing,
            // 6 start smoke; each two steps {frame, dx, dy}.
            for (int s = 0; s < 11; s++) {
                // Sequences 5 and 7..10 are empty (count 0); the others rise 4, then 8.
                if (s == 5 || s > 6) o.b(0);
                else o.b(2, s, 0, -4, s, 0, -8);
            }
            e[car] = o.bytes();
        }
        return e;
    }

    /** The mode (field 0) of each stage record of levels 0..4, as the course table picks them. */
    static final int[][] MODES = {{0, 12, 1, 5, 13}, {5, 0, 13, 4, 7, 15}, {4, 1, 2, 19, 10, 8}, {10, 7, 3, 15, 2},
        {19, 8, 9, 14, 0, 9}};

    /** Laps of every course; segments (map columns) of a lap; the jump's crest (map record 1). */
    static final int LAPS = 2, LAP = 200, CREST = LAP / 2 + 4;

    /**
     * Entry per level: u8 count, then the stage records as loadStageRecords reads them. Every record
     * uses map record 0 of its level (mode 1 record 1, the track with the jump) and three rivals
     * (cellKind pair 0 = the plain rival, widgets 7..9); mode 1 gets one jump chapter, mode 10 one
     * gate per lap.
     */
    static byte[][] stages() throws IOException {
        byte[][] e = new byte[5][];
        for (int level = 0; level < 5; level++) {
            // The record count is a single byte.
            Out o = new Out().b(MODES[level].length);
            for (int mode : MODES[level]) {
                // Fields 0..15: mode; percent of the car forces and count to reach (the swing's
                // points to win); swing speed percent; swing set; -; -; place text offset; lap
                // length shown; map record; -; laps; time limit (s); -; distance to slide; -; -.
                o.b(mode).s(mode == 19 ? 600 : 100, 100, mode == 19 ? level / 4 : 0).b(0, 0, 0).s(1).b(mode == 1 ? 1 : 0, 0, LAPS);
                o.s(120, 0, 20, 0, 0);
                // No hit boxes; three rivals {cellKind 0, widget}; no index list, no bonus zones.
                o.b(0, 3, 0, 7, 0, 8, 0, 9, 0, 0);
                if (mode == 10) {
                    o.b(LAPS);
                    // One gate per lap, at segment LAP / 2, that is 100.
                    for (int lap = 1; lap <= LAPS; lap++) o.b(lap).s(LAP / 2, 10, 0, 0, 0, 0, 0, 0, 10);
                } else {
                    o.b(0);
                }
                o.b(0, 0); // hotspots, groups
                // mode 1: the chapter starts at lap 1's line, its goal is the crest; metres to beat
                if (mode == 1) o.b(1).s(LAP, CREST, 50);
                else o.b(0);
                o.b(0, 0, 0, 0); // hazards, two skipped blocks, cell overrides
            }
            e[level] = o.bytes();
        }
        return e;
    }

    /**
     * Entry per level: the track header advanceState reads (one road texture, /8 image 15 +
     * level; colours; no branches, meshes, shapes, zones, effects, strips or objects), then map
     * record 0 as loadLevel reads it: a closed road of LAP segments, four gentle 90 degree bends,
     * half-width 1000 throughout, no cells. Levels with a mode 1 course get map record 1: the same
     * road with a crest on a straight (4 degrees up for 4 segments before CREST, down for 4 from
     * it), where a car faster than about 50 km/h leaves the road.
     */
    static byte[][] tracks() throws IOException {
        byte[][] e = new byte[5][];
        for (int level = 0; level < 5; level++) {
            // Header: road textures; span count and extent; style; start index base; texture
            // divisor; -; -; fog distance; -; 11 colours (sky, .., fog band, .., light, .., fore);
            // no branches; 6 colours (shadow, ..); 4 x -; then seven empty lists.
            Out o = new Out().b(1, 15 + level);
            o.s(30, 0).b(0x30, 1).s(1024, 0, 0, 4096).b(0);
            o.rgb(0x80B0E0, 0, 0, 0, 0x6080A0, 0, 0xFFFFFF, 0, 0, 0, 0xFFFFFF);
            o.b(0).rgb(0x202020, 0, 0, 0, 0, 0).s(0, 0, 0, 0);
            o.s(0, 0, 0).b(0, 0).s(0, 0);
            // Map record: size, cache count, lock mask, band sprite (bandSprite), bob, skyline sprite
            // (skylineSprite) and its animation, horizon; two road half-width points; the columns.
            for (int map = 0; map < (in(1, MODES[level]) ? 2 : 1); map++) {
                o.s(LAP).b(3, 0, 0, 15).s(0).b(16, 0).s(177);
                o.s(2, 0, 1000, LAP / 2, 1000);
                for (int i = 0; i < LAP; i++) {
                    // With CREST 104 the road climbs on 100..103 and falls on 104..107; the 5-bit
                    // field stores -4 as 28.
                    int slope = map == 0 || i < CREST - 4 || i >= CREST + 4 ? 0 : i < CREST ? 4 : -4;
                    // Bit 11 is set on segments 20..49 of each 50, the four bends of a lap.
                    o.s((i % 50 >= 20 ? 1 << 11 : 0) | (slope & 31) << 6, 0, 0, 0, 0, 0, 0);
                }
                // Zero bytes for all cells: 10 bytes per segment, 2000 for a lap.
                o.write(new byte[LAP * (4 + 2 * 3)]);
            }
            e[level] = o.bytes();
        }
        return e;
    }

    /**
     * Entries 0..2: the tables of fonts 0..2 (glyph count, highest char code, spacing, line gap,
     * space width, baseline, then the char code of each glyph): glyph g is ASCII 32 + g. Entries
     * 3..5: their sprites, flat boxes in four colours (palettes 0..3).
     */
    static byte[][] fonts() throws IOException {
        byte[][] e = new byte[6][];
        for (int f = 0; f < 3; f++) {
            int w = 6 + 2 * f, h = 9 + 3 * f;
            // 95 glyphs cover codes 32..126.
            Out o = new Out().i(95, 126, 1, 2, w - 2, 0);
            int[] widths = new int[95];
            for (int g = 0; g < 95; g++) {
                o.i(32 + g);
                widths[g] = w;
            }
            e[f] = o.bytes();
            e[3 + f] = SpriteWriter.font(widths, h, new int[] {0xFFFFFF, 0xFFE040, 0x60D0FF, 0xFF8040});
        }
        return e;
    }

    /** Entries 0..11: 0.1 s of silence each, as a WAV file (PCM, 8 kHz, 8-bit mono). */
    static byte[][] sounds() throws IOException {
        // 800 one-byte samples at 8000 Hz make 0.1 s.
        int n = 800;
        Out o = new Out();
        o.writeBytes("RIFF");
        // The RIFF size is the file minus its first 8 bytes: 36 header bytes plus the data.
        o.i(Integer.reverseBytes(36 + n));
        o.writeBytes("WAVEfmt ");
        // little-endian: format size 16, PCM, 1 channel, 8000 Hz, 8000 bytes/s, 1 byte a frame, 8 bits
        o.i(Integer.reverseBytes(16)).s(0x100, 0x100).i(Integer.reverseBytes(8000), Integer.reverseBytes(8000));
        // Likewise 0x100 is block align 1 and 0x800 is 8 bits per sample.
        o.s(0x100, 0x800);
        o.writeBytes("data");
        o.i(Integer.reverseBytes(n));
        // 0x80 is the zero level of unsigned 8-bit PCM.
        for (int k = 0; k < n; k++) o.b(0x80);
        byte[][] e = new byte[12][];
        // All twelve entries are the one array; pack only reads them.
        java.util.Arrays.fill(e, o.bytes());
        return e;
    }

    static boolean in(int id, int... set) {
        for (int v : set) if (v == id) return true;
        return false;
    }

    /**
     * count sprites (ids first..), each a box of one colour, a little see-through so that what lies
     * under it shows, in frames 0..65; animations 0..9 step through four frames each. Cars (1..3,
     * 5..9) stand on their bottom centre, the shadow (0) and car effects (44) are centred, the rest
     * hang from the top left. The menu and HUD sprites whose frame parts are read as rectangles
     * have 15 invisible anchor boxes (modules 1..15) below the box as parts 1..15; those of the
     * swing's car (25) lie in its box, whose height sets the swing's ground. Sprite 43 is
     * cut from image 10 (Sprite.buildFrames(Image)) and has no pixels of its own.
     */
    static byte[][] sprites(int count, int first) {
        byte[][] e = new byte[count][];
        for (int n = 0; n < count; n++) {
            SpriteWriter s = new SpriteWriter();
            int id = first + n, w = 40, h = 24;
            boolean car = in(id, 1, 2, 3, 5, 6, 7, 8, 9), mid = in(id, 0, 44);
            int x = car || mid ? -w / 2 : 0, y = car ? -h : mid ? -h / 2 : 0;
            // These are the sprites whose frame parts are read as rectangles; they get the 15
            // anchor parts.
            int parts = in(id, 23, 25, 37, 39, 48, 49) ? 16 : 1;
            int[] p = new int[parts * 4];
            for (int k = 0; k < parts; k++) {
                p[4 * k] = k > 0 ? s.module(w, 12, 0) : id == 43 ? s.empty(w, h, 0, 0) : s.module(w, h, 1);
                p[4 * k + 1] = x;
                // Anchors stack 12 apart below the box; sprite 25 keeps them all inside its box.
                p[4 * k + 2] = id == 25 ? y : y + 12 * k;
            }
            int[][] frames = new int[66][];
            // All 66 frames share one parts array; swing replaces whole frames and never writes
            // into it.
            java.util.Arrays.fill(frames, p);
            if (id == 39) swing(s, frames);
            for (int[] f : frames) s.frame(f);
            for (int a = 0; a < 10; a++) s.anim(a, 1, 0, 0, 0, a + 1, 1, 0, 0, 0, a + 2, 1, 0, 0, 0, a + 3, 1, 0, 0, 0);
            // Alpha 0xC0 makes the box slightly see-through; sprite 43 has no pixels, so it gets
            // no palette.
            if (id != 43) s.palette(0, 0xC0000000 | colour(id));
            e[n] = s.bytes();
        }
        return e;
    }

    /** Half-widths of the swing's landing zones 0..3, worth 400 down to 100 points. */
    static final int[] ZONES = {15, 30, 50, 75};

    /**
     * Sprite 39, the swing: frame 0 a beam from x 0 to the pivot, its width the pivot's x and its
     * y the pivot's height over the ground (minus), so high that the swinging car's lowest point
     * stays above the ground; frame 2 the four nested landing zones on the ground around the point
     * under the pivot (x is minus the half-width), the narrowest first; frame 3 + k zone k alone,
     * shown when it is hit.
     */
    static void swing(SpriteWriter s, int[][] frames) {
        // A beam 400 wide with the pivot 150 above the ground.
        frames[0] = new int[] {s.module(400, 6, 1), 0, -150, 0};
        frames[2] = new int[16];
        for (int k = 0; k < 4; k++) {
            // Each zone is 2 x its half-width wide and starts at minus the half-width, so it is
            // centred under the pivot.
            frames[3 + k] = new int[] {s.module(2 * ZONES[k], 6, 1), -ZONES[k], 0, 0};
            System.arraycopy(frames[3 + k], 0, frames[2], 4 * k, 4);
        }
    }

    /**
     * PNG images of one colour: 0 icon, 1..5 group buttons, 10 the picture of sprite 43, 12 the
     * splash, 13 the title backdrop, 14 the full-screen overlay, 15..19 the road textures.
     */
    static byte[][] images() throws IOException {
        // Null sizes leave those entries empty, of length 0.
        int[][] sizes = {{48, 48}, {96, 64}, {96, 64}, {96, 64}, {96, 64}, {96, 64}, null, null, null, null, {64, 64},
            null, {240, 120}, {400, 80}, {640, 360}, {64, 16}, {64, 16}, {64, 16}, {64, 16}, {64, 16}};
        byte[][] e = new byte[sizes.length][];
        for (int id = 0; id < sizes.length; id++) {
            // id + 200 keeps image colours apart from the sprite colours, which use ids 0..104.
            if (sizes[id] != null) e[id] = png(sizes[id][0], sizes[id][1], colour(id + 200));
        }
        return e;
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }
}
