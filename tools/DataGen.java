// DataGen: writes every data file the game reads (images, sprites, tracks, texts, font, sounds)
// into src/main/resources, with placeholder art made of plain shapes.
// Run from the project root:  java tools/DataGen.java  [output directory]

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Each write call builds one file in memory through a DataOutputStream and then stores it under
 * out. The readers take fields by order and width, so every writeByte, writeShort and writeInt
 * must stay in the order shown.
 */
public class DataGen {
    // ---- image indexes in /l (GMIDlet.images); 5, 7, 8, 21, 22, 38 are loaded later, 6/9 are their mirrors
    static final int IMAGES = 50, BAR = 10, PAL = 39, CAR = 40, COUNTDOWN = 48, POPUPS = 49;
    // ---- sprite indexes in /spr
    static final int CURSOR = 4, HUD = 5, SCENE = 6, SPARK = 7;
    // ---- palette swatches (64x32 each, 4 per row in image PAL)
    static final int BLACK = 0, WINDOW = 1, WHITE = 2, GREY = 3, ORANGE = 4, RED = 5, BLUE = 6, DARK = 7,
            YELLOW = 8, GREEN = 9, BROWN = 10, MAGENTA = 11, PURPLE = 12, TEAL = 13, BRAKE = 14, LIGHT = 15, BODY = -1;
    /**
     * Swatch i of image PAL takes PALETTE[i], so the named swatch indexes above must follow this
     * order.
     */
    static final int[] PALETTE = {0x101010, 0x88CCFF, 0xF0F0F0, 0x909090, 0xFF8800, 0xE01010, 0x2040FF, 0x404040,
            0xFFE020, 0x20A020, 0x8B5A2B, 0xFF40C0, 0x8040C0, 0x20A0A0, 0xFF9090, 0xC8C8C8};
    // body colours of the two cars: MainCanvas.SLOT_COLORS, so the swatches match the cars
    static final int[] CAR_COLOURS = {0x0000AA, 0x00AA00, 0xAAAA00, 0xA10000, 0xAAAA00, 0x00AA00, 0x0000AA, 0xA10000};
    /**
     * Texts may use letters, spaces and SHOWN. The font sheet is 50 + CHARSET.length() cells wide,
     * which equals the 52 letters plus SHOWN that font() draws.
     */
    static final String SHOWN = "0123456789.,:;!?+-/()'\"%&*#=<>_\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df", CHARSET = SHOWN + "{}"; // last 2 never shown

    /**
     * The output directory, set in main before any write call.
     */
    static Path out;

    /**
     * The files are independent of each other, and each write replaces any earlier file of that
     * name.
     */
    public static void main(String[] args) throws IOException {
        // Headless mode lets the AWT drawing run without a display.
        System.setProperty("java.awt.headless", "true");
        out = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(out);
        writeMain();
        write("/lb", o -> sprite(o, bar()));
        write("/spr", DataGen::sprites);
        write("/font", DataGen::font);
        write("/fr", o -> o.writeInt(0));
        write("/s", DataGen::sequences);
        write("/ob", DataGen::objects);
        write("/lang", o -> strings(o, "en", "de"));
        // texts() stops generation before writing if any string has a character the font cannot
        // draw.
        write("/text__en.txt", o -> texts(o, Texts.EN));
        write("/text__de.txt", o -> texts(o, Texts.DE));
        write("/l0", o -> track(o, 0));
        write("/l1", o -> track(o, 1));
        // /lm holds two image records in a row: the logo, then the checker border.
        write("/lm", o -> { img(o, logo(96, 40)); img(o, border()); });
        write("/br", o -> img(o, brand()));
        write("/bgs0", o -> img(o, skyline(128, 6)));
        write("/bg0", o -> img(o, skyline(32, 1)));
        write("/bg", o -> img(o, ground()));
        write("/ro", o -> img(o, road()));
        write("/wi", o -> img(o, trophy()));
        write("/hi", o -> img(o, helpIcons()));
    }

    // ================================================================ /l: the main file
    static void writeMain() throws IOException {
        write("/l", o -> {
            // IMAGES is the image count; the loop at the end writes exactly that many records.
            o.writeShort(IMAGES);
            o.write(new byte[] {-6, -7, 0, -5, -5, 0, 0, -1, -2, -3, -4, -6, -7, 0, 0}); // MIDP key codes
            o.writeByte(0); o.writeByte(0);                    // audio flags: no change
            // Indexes left null (2, 5 to 9, 21 to 30, 32 and 38) are written as zero-length
            // records by img.
            byte[][] png = new byte[IMAGES][];
            png[0] = logo(120, 24);
            png[1] = png(shapes(120, 6, g -> { fill(g, 0x802020, 0, 0, 120, 6); fill(g, 0xFF8844, 0, 2, 120, 2); }));
            png[3] = png(shapes(16, 16, g -> poly(g, 0xFFFFFF, 8, 0, 16, 8, 8, 16, 0, 8))); // diamond: its halves are the 4 arrows
            png[4] = digits(6, 9, 0xFFFFFF);
            // The BAR image is two 100 x 8 frames, the empty bar on top and the orange fill below,
            // and bar() cuts them at y 0 and y 8.
            png[BAR] = png(shapes(100, 16, g -> { frame(g, 0x303030, 0, 0, 100, 8); frame(g, 0xFF8800, 0, 8, 100, 8); }));
            png[11] = solid(40, 6, 0xFFE020); png[12] = solid(40, 6, 0x404040);
            png[13] = solid(40, 6, 0x20C020); png[14] = solid(40, 6, 0x600000);
            png[15] = solid(8, 8, 0x8040C0);
            png[16] = png(shapes(44, 14, g -> { fill(g, 0x202040, 0, 0, 44, 14); oval(g, 0xFFE020, 2, 2, 10, 10); }));
            png[17] = png(shapes(44, 13, g -> { fill(g, 0x202040, 0, 0, 44, 13); checker(g, 2, 2, 20, 9, 3); }));
            png[18] = png(shapes(10, 10, g -> poly(g, 0xFF8800, 5, 0, 10, 10, 0, 10)));
            // Both indexes point to one byte array, which is written twice.
            png[19] = png[31] = solid(8, 8, 0x808080);
            png[20] = png(shapes(16, 16, g -> { fill(g, 0xFFFFFF, 4, 3, 3, 10); fill(g, 0xFFFFFF, 9, 3, 3, 10); }));
            png[33] = digits(5, 7, 0xE05000);         // on the dark box and on the light coin field
            png[34] = png(shapes(48, 16, g -> { fill(g, 0x303050, 0, 0, 48, 16); fill(g, 0xFF8800, 4, 7, 40, 2); }));
            png[35] = solid(16, 16, 0x101020);
            png[36] = png(shapes(40, 32, g -> { for (int r = 0; r < 4; r++) for (int c = 0; c < 2; c++) {
                fill(g, c == 0 ? 0x505050 : 0xFFFFFF, c * 20 + 2, r * 8, 16, 8);
                fill(g, new int[] {0xFF8800, 0x2080FF, 0x20C020, 0xC0C0C0}[r], c * 20 + 4, r * 8 + 2, 12, 4); } }));
            png[37] = png(shapes(40, 8, g -> { poly(g, 0xFFFFFF, 6, 0, 6, 8, 1, 4); poly(g, 0xFFFFFF, 10, 0, 10, 8, 15, 4);
                poly(g, 0xFFFFFF, 20, 1, 23, 6, 17, 6); poly(g, 0xFFFFFF, 25, 2, 31, 2, 28, 7); oval(g, 0xFFE020, 33, 1, 6, 6); }));
            // Swatch i fills the cell at (i % 4 × 64, i / 4 × 32); for example, swatch 13 is at x
            // 64, y 96.
            png[PAL] = png(shapes(256, 128, g -> { for (int i = 0; i < 16; i++) fill(g, PALETTE[i], i % 4 * 64, i / 4 * 32, 64, 32); }));
            // Car c's body sheet in sprites() is CAR + 4c, so the two cars show CAR_COLOURS[0] and
            // CAR_COLOURS[4].
            for (int i = 0; i < 8; i++) png[CAR + i] = solid(64, 32, CAR_COLOURS[i]);
            // Three 24 x 32 cells in a row; the countdown sprite cuts step k at x = 24k.
            png[COUNTDOWN] = labels(24, 32, new Font(Font.SANS_SERIF, Font.BOLD, 28), 0xFFE020, true, "3", "2", "1");
            // Seven 48 x 12 cells stacked in one column, so the label order is the pop-up event
            // order that sprites() reads.
            png[POPUPS] = labels(48, 12, new Font(Font.SANS_SERIF, Font.BOLD, 11), 0xFFFF80, false,
                    "-200", "+1500", "+500", "+5000", "+1500", "+1000", "+100");
            for (byte[] p : png) img(o, p);
            o.writeByte(2);                                   // campaign length: two tracks
            o.writeByte(4);                                   // carCount * 2: two cars
            o.writeByte(CURSOR); o.writeByte(HUD); o.writeByte(SCENE);
            bytes(o, 60, 60, 60, 60);                         // base stats in %
            // BASE_LEVELS holds 8 bytes: 4 stats for each of the two cars.
            bytes(o, BASE_LEVELS);                            // upgrade levels, 4 per car
            o.writeShort(0);
            tables(o, 0);                                     // curves per segment code
            o.writeShort(0);
            tables(o, 1);                                     // hills per segment code
            bytes(o, 0, 0);                                   // background per track (only /bgs0 exists: 2 >> 1 = 1)
            o.writeShort(1); o.writeByte(0); o.writeByte(SPARK);  // option 0: effect sprite
            sounds(o);
        });
    }

    /**
     * Car 1's first stat has base 2, the low nibble that ShopRulesTest finds at upgradeLevels[4].
     */
    static final int[] BASE_LEVELS = {1, 2, 1, 1, 2, 1, 2, 0};

    // segment codes: 0 straight, 1 right bend, 2 left bend, 3 crest, 4 dip; 50 columns each.
    // A bend shifts the road by 20 px (less than the road-edge allowance), and the tracks pair them right/left.
    static void tables(DataOutputStream o, int hills) throws IOException {
        // Five tables, one per segment code, each written as a length followed by 50 bytes.
        o.writeShort(5);
        for (int code = 0; code < 5; code++) {
            byte[] t = new byte[50];
            // Columns 0 to 4 and 45 to 49 stay 0, so every segment starts and ends flat.
            for (int c = 5; c < 45; c++) {
                // Bends move by one unit on each odd column from 5 to 43, 20 steps in all, right
                // for code 1 and left for code 2.
                if (hills == 0 && (code == 1 || code == 2) && c % 2 == 1) t[c] = (byte) (code == 1 ? 1 : -1);
                // A crest (3) gives +1 on columns 5 to 24 and -1 on 25 to 44, and a dip (4) the
                // reverse, so both end at the height they started from.
                if (hills == 1 && (code == 3 || code == 4)) t[c] = (byte) ((c < 25) == (code == 3) ? 1 : -1);
            }
            o.writeShort(t.length); o.write(t);
        }
    }

    // type 5 tones: {note, ms} for slots 0..16
    static final int[][] TONES = {{72, 400}, {67, 300}, {84, 600}, {48, 600}, {76, 40}, {81, 60}, {72, 300}, {84, 60},
            {48, 100}, {50, 100}, {53, 150}, {79, 80}, {84, 300}, {69, 150}, {69, 150}, {69, 150}, {88, 120}};

    // Slots 0 and 1 (menu and race music) are MIDI tunes that the media player loops. A new sound stops
    // the music (GMIDlet.playSound), so menu move/select (4, 5) and "go" (12) stay silent to let it play.
    static final int[] SILENT = {4, 5, 12};

    static void sounds(DataOutputStream o) throws IOException {
        // The count leaves out the silent slots: 17 tones minus 3 gives 14 records.
        o.writeShort(TONES.length - SILENT.length);
        for (int slot = 0; slot < TONES.length; slot++) {
            // binarySearch needs SILENT to stay sorted.
            if (Arrays.binarySearch(SILENT, slot) >= 0) continue;
            if (slot < 2) {
                byte[] m = midi(slot == 0 ? new int[] {60, 64, 67, 72} : new int[] {57, 60, 64, 60});
                o.writeByte(4); o.writeShort(m.length); o.write(m); o.writeByte(0);   // 0: audio/midi
            } else {
                o.writeByte(5); o.writeByte(TONES[slot][0]); o.writeShort(TONES[slot][1]); o.writeByte(80);
            }
            // Each record ends by listing one slot, the one it was built for, so later slots keep
            // their numbers even though the silent ones are skipped.
            o.writeShort(1); o.writeByte(slot); o.writeShort(0);
        }
    }

    static byte[] midi(int[] notes) throws IOException {     // format 0, one track, 96 ticks a beat, one beat a note
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Each note is a note-on at delta 0 with velocity 90, then a note-off 0x60 = 96 ticks
        // later, which is one beat.
        for (int n : notes) t.write(new byte[] {0, (byte) 0x90, (byte) n, 90, 0x60, (byte) 0x80, (byte) n, 0});
        // End-of-track meta event at delta 0.
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
        // The track chunk needs its length before its bytes, which is why the events are built
        // first in their own buffer t.
        d.writeBytes("MTrk"); d.writeInt(t.size()); t.writeTo(d);
        return b.toByteArray();
    }

    // ================================================================ sprites (Overlay records)
    record P(int img, int layer, int col, int sx, int sy, int w, int h, int dx, int dy) {}
    /**
     * An animation: ticks per step, and its steps, each a list of parts drawn together.
     */
    record A(int ticks, List<List<P>> steps) {}
    /** A part in design units: layer, source (BODY or a palette swatch), rectangle relative to the anchor. */
    record D(int layer, int src, int x, int y, int w, int h) {}

    /**
     * Counts, image indexes and layers are written as single bytes and coordinates as shorts, so
     * only the low 8 bits of a count are kept.
     */
    static void sprite(DataOutputStream o, List<A> anims) throws IOException {
        o.writeByte(anims.size());
        for (A a : anims) {
            o.writeByte(a.ticks); o.writeByte(a.steps.size());
            for (List<P> step : a.steps) {
                o.writeByte(step.size());
                for (P p : step) {
                    o.writeByte(p.img); o.writeByte(p.layer); o.writeByte(p.col);
                    for (int v : new int[] {p.sx, p.sy, p.w, p.h, p.dx, p.dy}) o.writeShort(v);
                }
            }
        }
    }

    @SafeVarargs static A anim(int ticks, List<P>... steps) { return new A(ticks, List.of(steps)); }

    /**
     * The part is cut from the top-left of the swatch, so it stays inside one swatch only while w
     * is at most 64 and h at most 32.
     */
    static P pal(int layer, int swatch, int w, int h, int dx, int dy) {
        return new P(PAL, layer, 0, swatch % 4 * 64, swatch / 4 * 32, w, h, dx, dy);
    }

    /** Scales design parts by s around the anchor (ax, ay); BODY parts come from the colourable sheet body. */
    static List<P> parts(List<D> ds, int body, int bodySwatch, double s, int ax, int ay) {
        List<P> r = new ArrayList<>();
        for (D d : ds) {
            int w = Math.max(1, (int) Math.round(d.w * s)), h = Math.max(1, (int) Math.round(d.h * s));
            int dx = ax + (int) Math.floor(d.x * s), dy = ay + (int) Math.floor(d.y * s);
            // With a body image (body >= 0), BODY parts use that image with col 1; with body -1,
            // as for rivals, they take bodySwatch from the palette.
            if (d.src == BODY && body >= 0) r.add(new P(body, d.layer, 1, 0, 0, w, h, dx, dy));
            else r.add(pal(d.layer, d.src == BODY ? bodySwatch : d.src, w, h, dx, dy));
        }
        return r;
    }

    // Rear view of a car, anchor bottom-centre. Race layers follow Game.setHealth's tint values:
    // 0 body, 1-2 tyres, 3 scratch, 4-5 exhaust (speed upgrade), 6-7 guards (armour), 8-9 dents,
    // 10 smoke, 11-12 cracked plates, 13-14 tail lights, 15 spoiler, 16-17 mirrors, 18 antenna (lost when damaged).
    static final List<D> RACE = List.of(
            new D(1, BLACK, -18, -6, 7, 6), new D(2, BLACK, 11, -6, 7, 6), new D(0, BODY, -17, -18, 34, 13),
            new D(-1, WINDOW, -11, -17, 22, 5), new D(-1, GREY, -11, -6, 22, 2),
            new D(13, RED, -16, -12, 5, 3), new D(14, RED, 11, -12, 5, 3), new D(15, DARK, -19, -21, 38, 3),
            new D(16, DARK, -20, -15, 3, 3), new D(17, DARK, 17, -15, 3, 3), new D(18, BLACK, 13, -25, 1, 7),
            new D(3, DARK, -6, -10, 8, 2), new D(4, GREY, -10, -4, 3, 2), new D(5, GREY, 7, -4, 3, 2),
            new D(6, GREY, -20, -10, 3, 7), new D(7, GREY, 17, -10, 3, 7), new D(8, DARK, -14, -15, 6, 3),
            new D(9, DARK, 6, -9, 6, 3), new D(11, BROWN, -17, -14, 4, 5), new D(12, BROWN, 13, -14, 4, 5),
            new D(10, DARK, -5, -30, 10, 7));
    // Menu car: layers follow MainCanvas.GMC_SLOT_MASKS: 1-2 skirts (handling), 15 spoiler (power),
    // 9 exhausts, 8 stripe and 4 decals (speed), 6-7 guards, 10-14 and 3, 5 plates (armour).
    static final List<D> MENU = List.of(
            new D(-1, BLACK, -18, -6, 7, 6), new D(-1, BLACK, 11, -6, 7, 6), new D(0, BODY, -17, -18, 34, 13),
            new D(-1, WINDOW, -11, -17, 22, 5), new D(-1, GREY, -11, -6, 22, 2),
            new D(-1, RED, -16, -12, 5, 3), new D(-1, RED, 11, -12, 5, 3),
            new D(1, GREY, -20, -7, 2, 5), new D(2, GREY, 18, -7, 2, 5), new D(15, ORANGE, -19, -21, 38, 3),
            new D(9, GREY, -10, -4, 3, 2), new D(9, GREY, 7, -4, 3, 2), new D(8, WHITE, -2, -18, 4, 13),
            new D(4, ORANGE, -15, -8, 4, 2), new D(4, ORANGE, 11, -8, 4, 2),
            new D(6, GREY, -20, -12, 3, 4), new D(7, GREY, 17, -12, 3, 4), new D(10, DARK, -11, -19, 22, 2),
            new D(11, DARK, -17, -15, 4, 6), new D(12, DARK, 13, -15, 4, 6), new D(13, DARK, -14, -9, 6, 2),
            new D(14, DARK, 8, -9, 6, 2), new D(3, DARK, -5, -11, 10, 2), new D(5, DARK, -9, -23, 18, 2));
    /**
     * The first seven race parts: two tyres, the body, the window, a grey strip and the two tail
     * lights, without any damage layers.
     */
    static final List<D> RIVAL = RACE.subList(0, 7);

    /** A race-car pose: steer leans the body and turns the tyres, flame 0-2, brake lights, lift = jump height. */
    static List<D> pose(List<D> base, boolean steer, int flame, boolean brake, int lift) {
        List<D> r = new ArrayList<>();
        // This dark strip is not lifted, so it stays on the ground while the car rises.
        if (lift > 0) r.add(new D(-1, DARK, -16, -2, 32, 2));
        for (D d : base) {
            boolean tyre = d.layer == 1 || d.layer == 2;
            // Steering moves the body one px right and the left tyre with it; the right tyre stays
            // put, and both tyres lose 2 px of width.
            int x = d.x + (steer ? (tyre ? (d.x < 0 ? 1 : 0) : 1) : 0);
            r.add(new D(d.layer, d.src, x, d.y - lift, steer && tyre ? d.w - 2 : d.w, d.h));
        }
        // Flames grow with flame: at flame 2 the orange part is 6 px high and the yellow one 3 px.
        if (flame > 0) for (int x : new int[] {-11, 6}) {
            r.add(new D(-1, ORANGE, x, -3 - lift, 5, 2 + 2 * flame));
            r.add(new D(-1, YELLOW, x + 1, -3 - lift, 3, 1 + flame));
        }
        // The brake parts sit where the tail lights are in RACE and are lifted with the car.
        if (brake) for (int x : new int[] {-16, 11}) r.add(new D(-1, BRAKE, x, -12 - lift, 5, 3));
        return r;
    }

    static List<A> raceCar(int body) {
        List<A> a = new ArrayList<>();
        // Bit 0 is steering and bit 1 boosting, which has two flame steps; fm 4 and 5 brake with
        // no boost, so braking and boost flames never show together.
        for (int fm = 0; fm < 6; fm++) {                   // Game: fm = steer 1, boost +2, brake +4
            boolean steer = (fm & 1) != 0, brake = fm >= 4;
            if ((fm & 2) != 0) a.add(anim(8, car(pose(RACE, steer, 1, false, 0), body), car(pose(RACE, steer, 2, false, 0), body)));
            else a.add(anim(8, car(pose(RACE, steer, 0, brake, 0), body)));
        }
        // The jump lifts the car to 4, then 9, then back to 4 px; jump 7 uses 6, 12 and 6.
        a.add(anim(8, car(pose(RACE, false, 0, false, 4), body), car(pose(RACE, false, 0, false, 9), body),
                car(pose(RACE, false, 0, false, 4), body)));    // 6: jump (ramp -7)
        a.add(anim(8, car(pose(RACE, false, 0, false, 6), body), car(pose(RACE, false, 0, false, 12), body),
                car(pose(RACE, false, 0, false, 6), body)));    // 7: jump (ramp -8)
        return a;
    }

    /**
     * Race cars use scale 1 and keep the anchor where it is.
     */
    static List<P> car(List<D> ds, int body) { return parts(ds, body, 0, 1, 0, 0); }

    /** A road unit: animations 0..stride-1 are depth layers (near to far), then the same with the siren flashing. */
    static List<A> rival(int swatch, boolean police, int stride) {
        List<A> a = new ArrayList<>();
        for (int flash = 0; flash < (police ? 2 : 1); flash++)
            for (int l = 0; l < stride; l++) {
                // Each depth layer is scaled at the middle of its share of the 19 depth units.
                // With stride 4, l = 0 gives z 2.375 and s about 0.898, and l = 3 gives z 16.625
                // and s about 0.285, by the same 1 - 8z/186 rule as objects and road.
                double s = 1 - 8 * (19.0 * (2 * l + 1) / (2 * stride)) / 186;
                List<List<P>> steps = new ArrayList<>();
                // A flashing police set has two steps that swap red and blue; the first set shows
                // both lights grey.
                for (int k = 0; k < (flash == 1 ? 2 : 1); k++) {
                    List<D> ds = new ArrayList<>(RIVAL);
                    if (police) {
                        ds.add(new D(-1, flash == 0 ? GREY : k == 0 ? RED : BLUE, -8, -21, 6, 3));
                        ds.add(new D(-1, flash == 0 ? GREY : k == 0 ? BLUE : RED, 2, -21, 6, 3));
                    }
                    // body -1 makes BODY parts take the unit's palette swatch.
                    steps.add(parts(ds, -1, swatch, s, 0, 0));
                }
                a.add(new A(8, steps));
            }
        return a;
    }

    /**
     * Step k draws the empty bar plus a fill 100k/15 px wide cut from row 8, so step 1 is 6 px
     * wide and step 15 is 100.
     */
    static List<A> bar() {                                 // /lb: 16 steps, 0 empty .. 15 full; anchor top-centre
        List<List<P>> steps = new ArrayList<>();
        for (int k = 0; k < 16; k++) {
            List<P> s = new ArrayList<>(List.of(new P(BAR, -1, 0, 0, 0, 100, 8, -50, 0)));
            if (k > 0) s.add(new P(BAR, -1, 0, 0, 8, 100 * k / 15, 8, -50, 0));
            steps.add(s);
        }
        return List.of(new A(1, steps));
    }

    static void sprites(DataOutputStream o) throws IOException {
        List<List<A>> all = new ArrayList<>();
        for (int c = 0; c < 2; c++)                        // 0, 1: menu cars, anchor top-left (MainCanvas draws them at x -67/-55, y 5)
            all.add(List.of(anim(1, parts(MENU, CAR + 4 * c, 0, 1.1, 22, 33))));
        for (int c = 0; c < 2; c++) all.add(raceCar(CAR + 4 * c)); // 2, 3: race cars (carCount + car)
        List<List<P>> cursor = new ArrayList<>();          // 4: menu cursor, a small arrow nudging right
        // Three steps of a three-column arrow, moved 0, 1 and 2 px to the right.
        for (int k = 0; k < 3; k++) cursor.add(List.of(pal(-1, MAGENTA, 2, 6, k - 14, -1),
                pal(-1, MAGENTA, 2, 4, k - 12, 0), pal(-1, MAGENTA, 2, 2, k - 10, 1)));
        all.add(List.of(new A(2, cursor)));
        List<List<P>> count = new ArrayList<>();           // 5: countdown 3-2-1, 10 ticks each
        // Step k cuts cell k of the countdown image, centred on the anchor.
        for (int k = 0; k < 3; k++) count.add(List.of(new P(COUNTDOWN, -1, 0, 24 * k, 0, 24, 32, -12, -16)));
        all.add(List.of(new A(10, count)));
        List<A> scene = new ArrayList<>();                 // 6: pop-ups for events 0..6, rising above the car
        for (int e = 0; e < 7; e++) {
            List<List<P>> steps = new ArrayList<>();
            // Pop-up e cuts row 12e of the POPUPS image and climbs 3 px per step over four steps.
            for (int k = 0; k < 4; k++) steps.add(List.of(new P(POPUPS, -1, 0, 0, 12 * e, 48, 12, -24, -12 - 3 * k)));
            scene.add(new A(3, steps));
        }
        all.add(scene);
        List<List<P>> spark = new ArrayList<>();           // 7: crash spark, anchor centre
        // Step k is a plus sign of two yellow bars 4k + 2 px long around a white centre, growing
        // from 6 to 14 px.
        for (int k = 1; k <= 3; k++) spark.add(List.of(pal(-1, YELLOW, 4 * k + 2, 2, -2 * k - 1, -1),
                pal(-1, YELLOW, 2, 4 * k + 2, -1, -2 * k - 1), pal(-1, WHITE, 2, 2, -1, -1)));
        all.add(List.of(new A(1, spark)));
        // The file is the sprite count followed by each sprite, so list order gives the indexes
        // that CURSOR, HUD, SCENE and SPARK name.
        o.writeShort(all.size());
        for (List<A> s : all) sprite(o, s);
    }

    // ================================================================ tracks /l0, /l1
    // /ob object types: {kind, picture}; -14 (air coin) follows the coin, whose picture it uses
    static final int COIN = 0, AIRCOIN = 1, HEALTH = 2, BOOST = 3, ROCK = 4, BARREL = 5, OIL = 6, RAMP_A = 7, RAMP_B = 8,
            BRIDGE_IN = 9, BRIDGE_OUT = 10, TRICK_RESET = 11, TRICK_CHECK = 12, FINISH = 13, SIGN = 14;
    /**
     * KINDS[t] is the kind of object type t. Negative kinds get no picture, and OB_SIZES is null
     * at exactly those types (1 and 7 to 12).
     */
    static final int[] KINDS = {2, -14, 1, 0, 3, 4, 6, -7, -8, -9, -10, -12, -13, 11, 5};
    static final int[][] OB_SIZES = {{12, 12}, null, {14, 14}, {12, 14}, {16, 12}, {12, 16}, {24, 6}, null, null, null, null,
            null, null, {120, 12}, {20, 10}};

    // track 0 objects: {column, type, lateral byte (x6/4 px)}; track 1 stretches them by 5/4
    static final int[][] OBJECTS = {{60, COIN, 0}, {70, COIN, 0}, {80, COIN, 0}, {120, ROCK, -16}, {150, HEALTH, 16},
            {180, BOOST, -16}, {220, COIN, 16}, {230, COIN, 16}, {240, COIN, 16}, {280, BARREL, 16}, {320, OIL, -12},
            {360, TRICK_RESET, 0}, {380, ROCK, 0}, {400, ROCK, 0}, {420, TRICK_CHECK, 2}, {470, SIGN, 0}, {480, RAMP_A, 0},
            {495, AIRCOIN, 0}, {510, AIRCOIN, 0}, {525, AIRCOIN, 0}, {600, BRIDGE_IN, 0}, {720, BRIDGE_OUT, 0},
            {760, COIN, -8}, {770, COIN, -8}, {850, BOOST, 16}, {900, BARREL, -16}, {950, SIGN, 0}, {960, RAMP_B, 0},
            {975, AIRCOIN, 0}, {990, AIRCOIN, 0}, {1005, AIRCOIN, 0}, {1050, OIL, 12}, {1100, COIN, 0}, {1110, COIN, 0},
            {1120, HEALTH, -16}, {1200, FINISH, 0}};
    /**
     * Each digit is a segment code of 50 columns: 30 digits give 1500 columns and 36 give 1800.
     */
    static final String[] SEGMENTS = {"001203210401200003120402100000", "001203321040120000000210304120000000"};

    static void track(DataOutputStream o, int t) throws IOException {
        o.writeInt(t == 0 ? 0x87CEEB : 0x304878);           // sky, ground, deep ground
        o.writeInt(t == 0 ? 0x3DA52A : 0x2F6F3F);
        o.writeInt(t == 0 ? 0x2E7D1C : 0x24502C);
        o.writeByte(0); o.writeByte(0);                    // frames of /bg and /ro
        o.writeByte(4); o.writeByte(4);                    // grid size (4 px x 21 columns = /ro), slope factor
        bytes(o, SEGMENTS[t].chars().map(c -> c - '0').toArray());  // 50 columns each: 1500 / 1800 columns
        o.writeShort(0);
        o.writeShort(OBJECTS.length);
        // Track 1 scales columns by 5/4 with integer division, so the finish at 1200 moves to 1500
        // and a coin at 70 to 87.
        for (int[] ob : OBJECTS) { o.writeShort(ob[0] * (4 + t) / 4); o.writeByte(ob[1]); o.writeByte(ob[2]); }
        o.writeByte(8);                                    // road-edge margin
        bytes(o, BASE_LEVELS);                             // quick-race upgrade levels
        o.writeShort(3);
        // Each pair is a setting index and its value; track 1 is one step faster at both normal
        // and boost speed.
        o.writeByte(0); o.writeByte(6 + t);                // normal speed << 4
        o.writeByte(2); o.writeByte(9 + t);                // boost speed << 4
        o.writeByte(3); o.writeByte(3);                    // boost charges
        o.writeShort(5);                                   // three racing rivals (a full party), traffic, police
        unit(o, "Max", 60, 20, new int[] {52, 60, 40}, 4, -10, false, RED);
        unit(o, "Lina", 60, 20, new int[] {54, 62, 42}, 8, 10, false, PURPLE);
        unit(o, "Otto", 60, 20, new int[] {50, 58, 38}, 16, 0, false, TEAL);
        unit(o, "Van", 0, 20, new int[] {30, 30, 30}, 150, 5, false, LIGHT);
        // The police start 300 columns in on track 0 and 340 on track 1.
        unit(o, "Police", 50, 25, new int[] {100, 25, 25}, 300 + 40 * t, -10, true, WHITE);
    }

    /**
     * Writes the name, a count of eight tagged fields (each a tag byte then its value) and the
     * unit's sprite, so the count must change whenever a tag is added or removed.
     */
    static void unit(DataOutputStream o, String name, int health, int range, int[] speeds, int column, int lateral,
                     boolean chaser, int swatch) throws IOException {
        o.writeUTF(name);
        o.writeShort(8);
        o.writeByte(2); o.writeInt(health);                // before the speeds: traffic (health 0) takes speed 0 at load
        o.writeByte(0); o.writeByte(2);                    // jitter
        o.writeByte(1); o.writeInt(range);
        o.writeByte(3); bytes(o, speeds);                  // near, player ahead, player behind
        o.writeByte(5); o.writeByte(4);                    // stride: 4 depth layers
        o.writeByte(6); o.writeInt(column);
        o.writeByte(7); o.writeByte(lateral);
        o.writeByte(8); o.writeBoolean(chaser);
        sprite(o, rival(swatch, chaser, 4));
    }

    static void objects(DataOutputStream o) throws IOException {
        o.writeShort(KINDS.length);
        List<byte[]> pics = new ArrayList<>();
        for (int t = 0; t < KINDS.length; t++) {
            o.writeByte(KINDS[t]);
            if (KINDS[t] < 0) continue;
            // Six frames per picture, stacked downward in an image four base heights tall. The six
            // scales add up to about 3.55, so they fit, and the image is cropped to the used
            // height y afterwards.
            int f = 6, w0 = OB_SIZES[t][0], h0 = OB_SIZES[t][1], y = 0;
            BufferedImage im = new BufferedImage(w0, h0 * 4, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = graphics(im);
            o.writeShort(f); o.writeByte(0);
            for (int a = 0; a < f; a++) {                  // frame a is seen at depth z = a * 19 / (f - 1)
                // Scale runs from 1 at a = 0 down to 1 - 152/186, about 0.18, at a = 5; a 12 px
                // coin shrinks to 2 px there.
                double s = 1 - 8 * (a * 19.0 / (f - 1)) / 186;
                int w = Math.max(2, (int) Math.round(w0 * s)), h = Math.max(2, (int) Math.round(h0 * s));
                // Frame x, y and sizes are single bytes, so a picture strip taller than 255 px
                // would not fit.
                o.writeByte(0); o.writeByte(y); o.writeByte(w); o.writeByte(h);
                object(g, t, 0, y, w, h);
                y += h;
            }
            // The pictures follow all the type records, in the order of the types that have
            // pictures.
            pics.add(png(im.getSubimage(0, 0, w0, y)));
        }
        for (byte[] p : pics) { o.writeShort(p.length); o.write(p); }
    }

    static void object(Graphics2D g, int type, int x, int y, int w, int h) {
        switch (type) {
            case COIN -> { oval(g, 0xC09000, x, y, w, h); oval(g, 0xFFE020, x + w / 6, y + h / 6, w * 2 / 3, h * 2 / 3); }
            case HEALTH -> { fill(g, 0xF0F0F0, x, y, w, h); fill(g, 0xE01010, x + w * 2 / 5, y + 1, Math.max(1, w / 5), h - 2);
                fill(g, 0xE01010, x + 1, y + h * 2 / 5, w - 2, Math.max(1, h / 5)); }
            case BOOST -> { fill(g, 0x2040FF, x, y, w, h); fill(g, 0xFF8800, x + w / 4, y + h / 4, w / 2, h / 2); }
            case ROCK -> oval(g, 0x808080, x, y, w, h);
            case BARREL -> { fill(g, 0xA03010, x, y, w, h); fill(g, 0x303030, x, y + h / 4, w, Math.max(1, h / 8));
                fill(g, 0x303030, x, y + h * 5 / 8, w, Math.max(1, h / 8)); }
            case OIL -> oval(g, 0x101010, x, y, w, h);
            case FINISH -> checker(g, x, y, w, h, Math.max(1, h / 2));
            case SIGN -> { fill(g, 0xFFE020, x, y, w, h); for (int i = 0; i < w; i += Math.max(2, w / 4)) fill(g, 0x101010, x + i, y, Math.max(1, w / 10), h); }
            default -> { }
        }
    }

    // ================================================================ sequences, texts, font
    static void sequences(DataOutputStream o) throws IOException {
        int[][] seqs = {{1, 2, 0, 35, 1, 36, 1, 37, 0}, {1, 2, 0, 35, 0, 38, 20}, {1, 2, 0, 35, 0, 38, 20}};
        o.writeShort(seqs.length);
        // Each sequence is preceded by its length in bytes, two per short value.
        for (int[] s : seqs) { o.writeShort(s.length * 2); for (int v : s) o.writeShort(v); }
    }

    static void texts(DataOutputStream o, String[][] sections) throws IOException {
        for (String[] sec : sections) {
            // Letters and spaces always pass; any other character must be in SHOWN, or generation
            // stops and names the string.
            for (String s : sec) for (char c : s.toCharArray())
                if (c != ' ' && !(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') && SHOWN.indexOf(c) < 0)
                    throw new IllegalStateException("character missing from the font: '" + c + "' in " + s);
            strings(o, sec);
        }
    }

    static void font(DataOutputStream o) throws IOException {
        o.writeUTF(""); o.writeUTF(""); o.writeShort(0); o.writeShort(0);   // no accented characters, no accents
        Object[][] fonts = {{Font.BOLD, 11, 0xFFFFFF}, {Font.BOLD, 11, 0xFFCC33}, {Font.PLAIN, 10, 0xE0E0E0}, {Font.BOLD, 8, 0xFF9933}};
        o.writeShort(fonts.length);                        // 0 menu, 1 highlighted/titles, 2 small text, 3 shop headings
        String cells = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + SHOWN;
        for (Object[] f : fonts) {
            Font font = new Font(Font.MONOSPACED, (int) f[0], (int) f[1]);
            // A 1 x 1 image only supplies a Graphics for reading the font metrics.
            FontMetrics fm = shapes(1, 1, g -> { }).getGraphics().getFontMetrics(font);
            // The fonts are monospaced, so every glyph fits in a cell as wide as 'M'.
            int cw = fm.charWidth('M');
            // GMIDlet.readFont: cell width = image width / (50 + charset length); A-Z, a-z, then the charset
            BufferedImage im = new BufferedImage(cw * (50 + CHARSET.length()), fm.getHeight() + 4, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = graphics(im);
            g.setFont(font); g.setColor(new Color((int) f[2]));
            for (int i = 0; i < cells.length(); i++) {
                // The clip keeps each glyph inside its own cell.
                g.setClip(i * cw, 0, cw, im.getHeight());
                g.drawString(cells.substring(i, i + 1), i * cw, fm.getAscent() + 2);
            }
            int top = im.getHeight(), bottom = 0;                 // crop to the rows the glyphs use
            for (int y = 0; y < im.getHeight(); y++) for (int x = 0; x < im.getWidth(); x++)
                if (im.getRGB(x, y) != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
            // If nothing were drawn, top would stay above bottom and getSubimage would be given a
            // height of 0 or less.
            im = im.getSubimage(0, top, im.getWidth(), bottom - top + 1);
            byte[] p = png(im);
            o.writeShort(p.length); o.write(p);
            // Each font repeats the charset that maps its cells after the letters.
            o.writeUTF(CHARSET);
            o.writeShort(0);
        }
    }

    // ================================================================ pictures
    interface Paint { void on(Graphics2D g); }
    interface Body { void to(DataOutputStream o) throws IOException; }

    static BufferedImage shapes(int w, int h, Paint p) {
        // ARGB keeps every unpainted pixel transparent.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(im);
        p.on(g);
        g.dispose();
        return im;
    }

    static Graphics2D graphics(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        // Antialiasing is off, so edges stay hard and only the given colours appear.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) { g.setColor(new Color(rgb)); g.fillRect(x, y, w, h); }
    static void oval(Graphics2D g, int rgb, int x, int y, int w, int h) { g.setColor(new Color(rgb)); g.fillOval(x, y, w, h); }
    /**
     * The outer pixel ring is light grey and the inside takes the given colour.
     */
    static void frame(Graphics2D g, int rgb, int x, int y, int w, int h) { fill(g, 0xC0C0C0, x, y, w, h); fill(g, rgb, x + 1, y + 1, w - 2, h - 2); }

    static void poly(Graphics2D g, int rgb, int... xy) {
        Polygon p = new Polygon();
        for (int i = 0; i < xy.length; i += 2) p.addPoint(xy[i], xy[i + 1]);
        g.setColor(new Color(rgb)); g.fillPolygon(p);
    }

    static void checker(Graphics2D g, int x, int y, int w, int h, int c) {
        // Cells alternate white and black by the parity of (i + j) / c, and edge cells are cut to
        // fit; for example, w 20 with c 3 ends in a 2 px column.
        for (int j = 0; j < h; j += c) for (int i = 0; i < w; i += c)
            fill(g, ((i + j) / c) % 2 == 0 ? 0xFFFFFF : 0x101010, x + i, y + j, Math.min(c, w - i), Math.min(c, h - j));
    }

    static byte[] solid(int w, int h, int rgb) { return png(shapes(w, h, g -> fill(g, rgb, 0, 0, w, h))); }

    static void text(Graphics2D g, String s, Font f, int rgb, int cx, int cy) {   // centred on (cx, cy)
        g.setFont(f); g.setColor(new Color(rgb));
        FontMetrics fm = g.getFontMetrics();
        // The baseline sits (ascent - descent) / 2 below cy, which centres the text vertically.
        g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
    }

    /** Cells of w x h in a row (or a column), each with one centred label. */
    static byte[] labels(int w, int h, Font f, int rgb, boolean row, String... s) {
        // In a row the image is w times the label count wide; in a column it is that many heights
        // tall.
        return png(shapes(row ? w * s.length : w, row ? h : h * s.length, g -> {
            for (int i = 0; i < s.length; i++) text(g, s[i], f, rgb, (row ? i * w : 0) + w / 2, (row ? 0 : i * h) + h / 2);
        }));
    }

    /** 11 cells of w x h: seven-segment digits 0-9 and a blank (GMIDlet.drawNumber). */
    static byte[] digits(int w, int h, int rgb) {
        int[] seg = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};   // bits: a b c d e f g
        int gw = w - 1, m = h / 2;
        // Rectangles for segments a to g in bit order. Row m = h / 2 is shared by the upper and
        // lower side segments.
        int[][] r = {{0, 0, gw, 1}, {gw - 1, 0, 1, m + 1}, {gw - 1, m, 1, h - m}, {0, h - 1, gw, 1}, {0, m, 1, h - m}, {0, 0, 1, m + 1}, {0, m, gw, 1}};
        // Bit b of seg[d] draws rectangle r[b] in cell d; cell 10 stays empty as the blank.
        return png(shapes(w * 11, h, g -> { for (int d = 0; d < 10; d++) for (int b = 0; b < 7; b++)
            if ((seg[d] >> b & 1) != 0) fill(g, rgb, d * w + r[b][0], r[b][1], r[b][2], r[b][3]); }));
    }

    static byte[] logo(int w, int h) {
        return png(shapes(w, h, g -> { fill(g, 0xFF8800, 0, 0, w, h); fill(g, 0x802020, 2, 2, w - 4, h - 4);
            text(g, "RACER", new Font(Font.SANS_SERIF, Font.BOLD, h * 2 / 3), 0xFFE020, w / 2, h / 2); }));
    }

    static byte[] border() { return png(shapes(16, 8, g -> checker(g, 0, 0, 16, 8, 4))); }

    static byte[] brand() {
        return png(shapes(120, 60, g -> { oval(g, 0x2040FF, 10, 5, 100, 50);
            text(g, "GAMES", new Font(Font.SANS_SERIF, Font.BOLD, 16), 0xFFFFFF, 60, 30); }));
    }

    static byte[] skyline(int w, int seed) {              // hills and trees on a transparent sky, 24 px high
        return png(shapes(w, 24, g -> {
            // The hills swing between rows 6 and 18, and seed shifts both their phase and where
            // the trees start.
            for (int x = 0; x < w; x += 2) fill(g, 0x2E6B2E, x, 12 + (int) (6 * Math.sin((x + seed * 7) / 9.0)), 2, 24);
            for (int x = seed * 5 % 20 + 4; x < w; x += 26) { fill(g, 0x5A3A1A, x + 3, 14, 2, 6); poly(g, 0x1E5020, x + 4, 4, x + 8, 15, x, 15); }
        }));
    }

    static byte[] ground() {                              // /bg: grass bands under the horizon
        // Bands grow one px taller each time and alternate two greens: heights 2, 3, 4 and so on
        // from the top down.
        return png(shapes(32, 90, g -> { for (int y = 0, k = 0; y < 90; y += 2 + k, k++) fill(g, k % 2 == 0 ? 0x3DA52A : 0x359423, 0, y, 32, 2 + k); }));
    }

    static byte[] road() {                                // /ro: 2 variants x 21 strips of 4 px, far to near
        return png(shapes(128, 168, g -> {
            for (int strip = 0; strip < 42; strip++) {
                // Strips 0 to 20 are variant 0 and 21 to 41 variant 1, each running from z 20 at
                // the top to z 0. Half width is 64 × (1 - 8z/186), so 64 at z 0 and 9 at z 20.
                int v = strip / 21, z = 20 - strip % 21, y = strip * 4;
                int hw = (int) Math.round(64 * (1 - 8 * z / 186.0)), kerb = Math.max(1, hw / 8);
                fill(g, v == 0 ? 0x606060 : 0x5A5A5A, 64 - hw, y, 2 * hw, 4);
                fill(g, v == 0 ? 0xE01010 : 0xF0F0F0, 64 - hw, y, kerb, 4);
                fill(g, v == 0 ? 0xE01010 : 0xF0F0F0, 64 + hw - kerb, y, kerb, 4);
                // Only variant 0 has a centre line; its kerbs are red and variant 1's are white.
                if (v == 0) fill(g, 0xF0F0F0, 64 - Math.max(1, hw / 24), y, 2 * Math.max(1, hw / 24), 4);
            }
        }));
    }

    static byte[] trophy() {
        return png(shapes(64, 64, g -> { oval(g, 0xFFD020, 12, 4, 40, 34); fill(g, 0xFFD020, 28, 36, 8, 14);
            fill(g, 0xC09000, 18, 50, 28, 8); }));
    }

    static byte[] helpIcons() {                           // 1 x 15 frames of 16x16, in help-page order
        // Nine of the 15 frames are drawn and the rest stay transparent. -1 draws a white block
        // with a red and a blue light at the place of the Police help entry.
        int[] order = {COIN, HEALTH, BOOST, ROCK, BARREL, OIL, SIGN, -1, FINISH};
        return png(shapes(16, 240, g -> {
            for (int i = 0; i < order.length; i++) {
                if (order[i] >= 0) object(g, order[i], 2, 16 * i + 3, 12, order[i] == OIL ? 6 : 11);
                else { fill(g, 0xF0F0F0, 2, 16 * i + 5, 12, 8); fill(g, 0xE01010, 3, 16 * i + 3, 4, 2); fill(g, 0x2040FF, 9, 16 * i + 3, 4, 2); }
            }
        }));
    }

    static byte[] png(BufferedImage im) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(im, "png", b);
            // Lengths are written as shorts, so a PNG over 32767 bytes is refused here.
            if (b.size() > Short.MAX_VALUE) throw new IllegalStateException("PNG too large");
            return b.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // ================================================================ record helpers
    static void img(DataOutputStream o, byte[] png) throws IOException {   // GMIDlet.readImage (and loadFrames, flags 0)
        o.writeByte(0);
        // A null picture becomes a record of length 0.
        o.writeShort(png == null ? 0 : png.length);
        if (png != null) o.write(png);
    }

    static void bytes(DataOutputStream o, int... v) throws IOException {
        // The count is written as a short, and each value keeps only its low 8 bits.
        o.writeShort(v.length);
        for (int b : v) o.writeByte(b);
    }

    static void strings(DataOutputStream o, String... s) throws IOException {
        o.writeShort(s.length);
        // writeUTF uses modified UTF-8 with a 2-byte length, so each umlaut in the German texts
        // takes two bytes.
        for (String x : s) o.writeUTF(x);
    }

    static void write(String name, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.to(new DataOutputStream(b));
        // The leading slash is dropped so that the name resolves inside out.
        Path p = out.resolve(name.substring(1));
        Files.write(p, b.toByteArray());
        System.out.printf("%-16s %6d bytes%n", name, b.size());
    }

    // ================================================================ texts: 8 sections per language
    static class Texts {
        /**
         * Eight sections: interface strings, track names each followed by an empty entry, race
         * messages, controls, the three help pages, and About. The empty strings hold their
         * positions.
         */
        static final String[][] EN = {
            {"OK", "Exit", "Main menu", "Settings", "Play", "Restart", "Continue", "Help", "About", "You", "Championship",
             "Language", "English", "Quit race", "Back", "Select", "OK", "Resume", "Sound", "Vibration", "Empty", "On", "Off",
             "Yes", "No", "Version", "Load game", "Save game", "High scores", "Reset", "Reset high scores?", "Track", "Score",
             "No high scores yet", "Choose your car", "Choose track", "", "Locked", "Quick race", "Race results", "Standings",
             "New track unlocked!", "Coins", "Acceleration", "Top speed", "Handling", "Armour", "Upgrades", "Performance",
             "", "", "", "", "Autosave"},
            {"Sunny Hills", "", "Harbour Run", ""},
            {"Your car is wrecked!", "Bump bonus", "Overtake bonus", "Place bonus", "Time bonus", "Bonus", "Air coins",
             "All coins bonus", "Trick bonus", "You won the race!", "Second place!", "Third place!", "Fourth place. Try again!",
             "You are the champion!", "Second in the championship!", "Third in the championship!"},
            {"Left/Right or 4/6: steer.", "Up or 2: boost (limited charges).", "Down or 8: brake.",
             "Left soft key: pause.", "Finish in the first three to win. Left/Right turns the help pages."},
            {"Pick-ups", "Coin", "Collect coins to buy upgrades.", "Repair", "Restores some health.", "Nitro", "One more boost charge."},
            {"Hazards", "Rock", "Damages the car. Hit rocks between the trick flags for a trick bonus.", "Barrel",
             "Damages the car.", "Oil", "No steering for a moment."},
            {"Road", "Ramp", "Jump and catch the coins in the air.", "Police", "Speeding near it costs 200 coins. Escape for a bonus.",
             "Finish", "Cross the line in the first three."},
            {"Racer", "A small racing game.", "Placeholder art."}};
        /**
         * Keeps EN's layout entry for entry, with 54 entries in the first section of both. Its
         * umlauts and ß are in SHOWN, so texts() accepts them.
         */
        static final String[][] DE = {
            {"OK", "Beenden", "Hauptmen\u00fc", "Einstellungen", "Spielen", "Neustart", "Weiter", "Hilfe", "Info", "Du",
             "Meisterschaft", "Sprache", "Deutsch", "Rennen beenden", "Zur\u00fcck", "W\u00e4hlen", "OK", "Fortsetzen", "Ton", "Vibration",
             "Leer", "An", "Aus", "Ja", "Nein", "Version", "Spiel laden", "Spiel speichern", "Bestenliste", "L\u00f6schen",
             "Bestenliste l\u00f6schen?", "Strecke", "Punkte", "Noch keine Eintr\u00e4ge", "W\u00e4hle dein Auto", "W\u00e4hle die Strecke", "",
             "Gesperrt", "Schnelles Rennen", "Rennergebnis", "Wertung", "Neue Strecke frei!", "M\u00fcnzen", "Beschleunigung",
             "H\u00f6chsttempo", "Handling", "Panzerung", "Tuning", "Leistung", "", "", "", "", "Autospeicher"},
            {"Sonnenh\u00fcgel", "", "Hafenrunde", ""},
            {"Dein Auto ist Schrott!", "Rempelbonus", "\u00dcberholbonus", "Platzbonus", "Zeitbonus", "Bonus", "Luftm\u00fcnzen",
             "Alle-M\u00fcnzen-Bonus", "Trickbonus", "Du hast gewonnen!", "Zweiter Platz!", "Dritter Platz!",
             "Vierter Platz. Nochmal!", "Du bist Meister!", "Zweiter der Meisterschaft!", "Dritter der Meisterschaft!"},
            {"Links/Rechts oder 4/6: lenken.", "Hoch oder 2: Turbo (begrenzt).", "Runter oder 8: bremsen.",
             "Linke Softtaste: Pause.", "Unter den ersten drei gewinnst du. Links/Rechts bl\u00e4ttert die Hilfe."},
            {"Extras", "M\u00fcnze", "M\u00fcnzen kaufen Tuning.", "Reparatur", "Gibt etwas Energie zur\u00fcck.", "Nitro", "Eine Turboladung mehr."},
            {"Gefahren", "Fels", "Besch\u00e4digt das Auto. Felsen zwischen den Trickfahnen geben einen Trickbonus.", "Fass",
             "Besch\u00e4digt das Auto.", "\u00d6l", "Kurz keine Lenkung."},
            {"Strecke", "Rampe", "Springe und fange die M\u00fcnzen in der Luft.", "Polizei",
             "Rasen in ihrer N\u00e4he kostet 200 M\u00fcnzen. Entkomme f\u00fcr einen Bonus.", "Ziel", "Komm unter den ersten drei an."},
            {"Racer", "Ein kleines Rennspiel.", "Platzhalter-Grafik."}};
    }
}
