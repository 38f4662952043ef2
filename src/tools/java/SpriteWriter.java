import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the bytes of one sprite entry in the layout that Counter.Load reads: modules, frames
 * made of module parts, animations of timed frames, palettes and the module pixels (palette
 * indices, RLE code 10225). Palette index 0 should be the transparent colour (alpha 0).
 * A module with pixels holds at most 21000 of them (the game's decode buffer).
 */
public final class SpriteWriter {

    private final List<int[]> modules = new ArrayList<int[]>();
    private final List<byte[]> pixels = new ArrayList<byte[]>();
    private final List<int[]> frames = new ArrayList<int[]>();
    private final List<int[]> anims = new ArrayList<int[]>();
    private final List<int[]> palettes = new ArrayList<int[]>();

    /** A w x h module filled with palette index; returns its number (at most 255). */
    public int module(int w, int h, int index) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Each run is a byte 128 + length (1 to 127), then the index byte. For example, 10 x 20 =
        // 200 pixels gives runs of 127 and 73, written as 255, index, 201, index. A module with w
        // * h of 0 gets no bytes.
        for (int left = w * h; left > 0; left -= 127) {
            o.write(128 + Math.min(left, 127));
            o.write(index);
        }
        return add(new int[] {w, h, 0, 0}, o.toByteArray());
    }

    /**
     * A module without pixels: an invisible w x h rectangle (an anchor box of any size), or the
     * piece at x, y of the image a sprite is built from with Sprite.buildFrames(Image).
     */
    public int empty(int w, int h, int x, int y) {
        return add(new int[] {w, h, x, y}, new byte[0]);
    }

    private int add(int[] module, byte[] data) {
        modules.add(module);
        pixels.add(data);
        return modules.size() - 1;
    }

    /** A frame of parts given as module, x, y, flags (bit 0 mirror x, bit 1 mirror y); returns its number. */
    public int frame(int... parts) {
        frames.add(parts);
        return frames.size() - 1;
    }

    /** An animation of steps given as frame, duration (>= 1 tick), x, y, flags; returns its number. */
    public int anim(int... steps) {
        anims.add(steps);
        return anims.size() - 1;
    }

    /** Adds a palette of ARGB colours; returns its number. */
    public int palette(int... argb) {
        palettes.add(argb);
        return palettes.size() - 1;
    }

    public byte[] bytes() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeShort(10225);
            o.writeByte(0);
            o.writeShort(modules.size());
            for (int m = 0; m < modules.size(); m++) {
                for (int v : modules.get(m)) {
                    o.writeShort(v);
                }
                // Only the byte count of the pixels goes here. The data follows the palettes in
                // module order, so a reader finds each module by summing the earlier counts.
                o.writeInt(pixels.get(m).length);
            }
            o.writeShort(frames.size());
            for (int[] parts : frames) {
                // A part takes 6 bytes: module as one byte (hence module numbers up to 255), x and
                // y as shorts, then flags.
                o.writeByte(parts.length / 4);
                for (int i = 0; i < parts.length; i += 4) {
                    o.writeByte(parts[i]);
                    o.writeShort(parts[i + 1]);
                    o.writeShort(parts[i + 2]);
                    o.writeByte(parts[i + 3]);
                }
            }
            o.writeShort(anims.size());
            for (int[] steps : anims) {
                // A step takes 7 bytes: frame and duration as one byte each, x and y as shorts,
                // then flags.
                o.writeByte(steps.length / 5);
                for (int i = 0; i < steps.length; i += 5) {
                    o.writeByte(steps[i]);
                    o.writeByte(steps[i + 1]);
                    o.writeShort(steps[i + 2]);
                    o.writeShort(steps[i + 3]);
                    o.writeByte(steps[i + 4]);
                }
            }
            // Every palette is written with the length of the longest one, and shorter ones are
            // padded with 0 (alpha 0). Palettes of 3 and 5 colours both take 5 ints.
            int colours = 0;
            for (int[] p : palettes) {
                colours = Math.max(colours, p.length);
            }
            o.writeByte(palettes.size());
            o.writeShort(colours);
            for (int[] p : palettes) {
                for (int c = 0; c < colours; c++) {
                    o.writeInt(c < p.length ? p[c] : 0);
                }
            }
            for (byte[] data : pixels) {
                o.write(data);
            }
            return b.toByteArray();
        } catch (IOException e) {
            // DataOutputStream declares IOException, so it is rethrown unchecked to spare callers
            // a throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * A font sprite: glyph g is frame g, one flat box of widths[g] x height at (0, 0) in palette
     * index 1; palette p colours it colours[p] (RGB).
     */
    public static byte[] font(int[] widths, int height, int[] colours) {
        SpriteWriter s = new SpriteWriter();
        for (int g = 0; g < widths.length; g++) {
            // One module and one frame are added per glyph, so glyph g gets module g and frame g.
            s.frame(s.module(widths[g], height, 1), 0, 0, 0);
        }
        for (int c : colours) {
            // Index 0 stays transparent, and alpha is forced to FF so that plain RGB values show
            // opaque.
            s.palette(0, 0xFF000000 | c);
        }
        return s.bytes();
    }
}
