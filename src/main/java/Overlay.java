/*
 * Loads a sprite definition from a stream: per animation a list of steps, each step a flat run of
 * 9-short parts. It also keeps per-instance playback rows over that definition. Copies made
 * through setTemplate share the definition arrays but get their own rows. play or setProgress
 * picks mode, update advances the playing row by one tick per call, and drawAt and edge read the
 * step that mode and row[1] point to. Stance 3 mirrors both drawing and the horizontal bounds.
 * When a non-looping animation ends, update calls Game.track.onSequenceEnd.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

// A sprite: image parts grouped into frames and animations, with per-instance playback state.
public class Overlay {
    // Shorts per part: img, layer, colours, sx, sy, w, h, dx, dy.
    private static final int PART = 9;

    /**
     * allocate(n) replaces this array with n empty slots.
     */
    public static Overlay[] all;

    public int posX, posY;
    /**
     * Position before the last move, cut to short.
     */
    public short prevX, prevY;
    /**
     * Horizontal step of the last move call.
     */
    public int turn;
    public int[][] animations;
    /**
     * Index of the animation shown; -1 shows nothing, because row(-1) is null and so current() is
     * null.
     */
    public int mode;
    /**
     * Added to the image id of every part whose colours byte is non-zero.
     */
    public int color;
    /**
     * Bit n enables parts on layer n and -1 enables all of them, so 1 | 512 shows layers 0 and 9;
     * parts with a negative layer are always drawn.
     */
    public int layerMask;
    /**
     * Stance 3 mirrors the sprite; any non-zero stance makes prepare show animation 0.
     */
    public int stance;
    public boolean active, onScreen, dirty;
    public int index;
    /**
     * The row update advances, or null when nothing plays.
     */
    public int[] playing;

    // Loaded definition, shared between copies: parts[animation][step] and ticks per step.
    private short[][][] parts;
    private int[] ticks;

    public Overlay() {
        this.mode = -1;
        this.layerMask = -1;
    }

    public Overlay(Overlay t) {
        this();
        setTemplate(t);
    }

    public static void allocate(int n) {
        all = new Overlay[n];
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static boolean isLive(int[] row) {
        return row != null && row[0] != 0;
    }

    public void load(DataInputStream s) throws IOException {
        // Stream order: an animation count, then per animation a ticks byte and a steps byte, then
        // per step a part count followed by the parts (image byte, layer byte, colours byte, six
        // shorts).
        int count = toUnsigned(s.readByte());
        this.parts = new short[count][][];
        this.ticks = new int[count];
        for (int a = 0; a < count; a++) {
            this.ticks[a] = toUnsigned(s.readByte());
            int steps = toUnsigned(s.readByte());
            this.parts[a] = new short[steps][];
            for (int f = 0; f < steps; f++) {
                short[] q = new short[toUnsigned(s.readByte()) * PART];
                for (int k = 0; k < q.length; k += PART) {
                    // The image id is read unsigned (0 to 255), but layer and colours stay signed,
                    // so a layer of -1 bypasses layerMask.
                    q[k] = (short) toUnsigned(s.readByte());
                    q[k + 1] = s.readByte();
                    q[k + 2] = s.readByte();
                    for (int m = 3; m < PART; m++) {
                        q[k + m] = s.readShort();
                    }
                }
                this.parts[a][f] = q;
            }
        }
        // The rows are rebuilt so their step counts match the new definition, and mode is cleared
        // because the old index may no longer exist.
        buildRows();
        this.mode = -1;
        this.playing = null;
    }

    public void setTemplate(Overlay t) {
        // These arrays are shared, not copied; a later load on t assigns new arrays to t, and this
        // copy keeps the old ones.
        this.parts = t.parts;
        this.ticks = t.ticks;
        this.animations = null;
        if (t.animations != null) {
            this.animations = new int[t.animations.length][];
            for (int a = 0; a < t.animations.length; a++) {
                int[] row = new int[6];
                System.arraycopy(t.animations[a], 0, row, 0, 6);
                // Step count, loop flag and ticks per step are copied, while live, step and tick
                // are cleared, so the copy starts stopped at step 0.
                row[0] = row[1] = row[2] = 0;
                this.animations[a] = row;
            }
        }
        this.mode = -1;
        this.playing = null;
    }

    public void prepare() {
        if (this.animations == null) {
            buildRows();
        }
        reset();
        // Animation 0 is shown at step 0 but is not live, so update leaves it still until play is
        // called.
        this.mode = this.stance != 0 ? 0 : -1;
    }

    public void reset() {
        this.playing = null;
        if (this.animations != null) {
            for (int a = 0; a < this.animations.length; a++) {
                this.animations[a][0] = this.animations[a][1] = this.animations[a][2] = 0;
            }
        }
    }

    public void rewind() {
        int[] row = row(this.mode);
        if (row != null) {
            row[1] = row[2] = 0;
        }
    }

    public void begin() {
        stop();
        this.mode = -1;
    }

    public void play(int a, boolean loop) {
        int[] row = row(a);
        // Calling play again with the same live animation does not restart it, so it can be called
        // every frame.
        if (a == this.mode && isLive(row)) {
            return;
        }
        stop();
        // mode is set even when the index has no row, which leaves nothing drawn.
        this.mode = a;
        if (row != null) {
            row[0] = 1;
            row[1] = row[2] = 0;
            row[4] = loop ? 1 : 0;
            this.playing = row;
        }
    }

    public void setProgress(int a, int k) {
        stop();
        this.mode = a;
        int[] row = row(a);
        if (row != null) {
            // k is clamped to the steps: with 4 steps, k = 9 gives 3 and k = -2 gives 0; playback
            // is stopped, so the step stays put.
            row[1] = Math.max(0, Math.min(k, row[3] - 1));
            row[2] = 0;
        }
    }

    public void update() {
        int[] row = this.playing;
        if (row == null || row[0] == 0) {
            return;
        }
        // With 3 ticks per step, the step advances on every third call.
        if (++row[2] < Math.max(1, row[5])) {
            return;
        }
        row[2] = 0;
        // Past the last step, a looping animation restarts at 0; otherwise it holds on the last
        // step, and live and playing are cleared before the callback, so the handler may start
        // another animation.
        if (++row[1] < row[3]) {
            return;
        }
        if (row[4] != 0) {
            row[1] = 0;
            return;
        }
        row[1] = Math.max(0, row[3] - 1);
        row[0] = 0;
        this.playing = null;
        Game g = Game.track;
        if (g != null) {
            g.onSequenceEnd(this);
        }
    }

    public void drawAt(int x, int y) {
        short[] q = current();
        if (q == null || GMIDlet.images == null) {
            return;
        }
        x += this.posX;
        y += this.posY;
        boolean mirror = this.stance == 3;
        for (int k = 0; k < q.length; k += PART) {
            int layer = q[k + 1];
            // A part is skipped when its layer's bit is clear; negative layers skip this test.
            if (layer >= 0 && (this.layerMask >>> layer & 1) == 0) {
                continue;
            }
            int id = q[k] + (q[k + 2] != 0 ? this.color : 0);
            if (!hasImage(id)) {
                continue;
            }
            int w = q[k + 5];
            int dx = q[k + 7];
            // Mirroring reflects each part about the anchor: with dx 5 and width 10 the part
            // covers x + 5 to x + 15, or x - 15 to x - 5 when mirrored.
            GMIDlet.drawSprite(id, mirror ? x - dx - w : x + dx, y + q[k + 8],
                    q[k + 3], q[k + 4], w, q[k + 6], mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        }
    }

    public int getWidth() {
        // Each of these bounds is 0 when no step is shown.
        return edge(2) - edge(0);
    }

    public int getHeight() {
        return edge(3) - edge(1);
    }

    public int getOffsetY() {
        return edge(1);
    }

    public int computeLeft() {
        return edge(0);
    }

    public int computeRight() {
        return edge(2);
    }

    public boolean overlaps(Overlay o) {
        // The comparisons are strict, so boxes that only touch do not overlap; each side uses its
        // own current step and stance.
        return this.posX + edge(0) < o.posX + o.edge(2) && o.posX + o.edge(0) < this.posX + edge(2)
                && this.posY + edge(1) < o.posY + o.edge(3) && o.posY + o.edge(1) < this.posY + edge(3);
    }

    public void move(int dx, int dy) {
        this.prevX = (short) this.posX;
        this.prevY = (short) this.posY;
        this.posX += dx;
        this.posY += dy;
        this.turn = dx;
    }

    // Rows {live, step, tick, steps, loop, ticks per step}, one per animation.
    private void buildRows() {
        int count = this.parts == null ? 0 : this.parts.length;
        this.animations = new int[count][];
        for (int a = 0; a < count; a++) {
            // Ticks per step is at least 1, so a stored 0 still advances every update.
            this.animations[a] = new int[] {0, 0, 0, this.parts[a].length, 0, Math.max(1, this.ticks[a])};
        }
    }

    // Stops playback without the end callback.
    private void stop() {
        // Only the live flags are cleared; the step is kept, so the current frame stays drawn.
        this.playing = null;
        if (this.animations != null) {
            for (int a = 0; a < this.animations.length; a++) {
                this.animations[a][0] = 0;
            }
        }
    }

    private int[] row(int a) {
        return this.animations != null && a >= 0 && a < this.animations.length ? this.animations[a] : null;
    }

    // Parts of the step now shown, or null.
    private short[] current() {
        int[] row = row(this.mode);
        if (row == null || this.parts == null || this.mode >= this.parts.length) {
            return null;
        }
        short[][] steps = this.parts[this.mode];
        return row[1] >= 0 && row[1] < steps.length ? steps[row[1]] : null;
    }

    private static boolean hasImage(int id) {
        return id >= 0 && id < GMIDlet.images.length && GMIDlet.images[id] != null;
    }

    // Bounding-box edge of the current step relative to the anchor: 0 left, 1 top, 2 right, 3 bottom.
    private int edge(int side) {
        short[] q = current();
        if (q == null || q.length == 0) {
            return 0;
        }
        // Only left and right are mirrored; top and bottom are unchanged.
        boolean mirror = this.stance == 3 && (side & 1) == 0;
        if (mirror) {
            // The mirrored left edge is the negated unmirrored right edge: parts spanning dx 5 to
            // 15 give left -15 and right -5.
            side = 2 - side;
        }
        int v = 0;
        for (int k = 0; k < q.length; k += PART) {
            // side & 1 selects dx or dy; right and bottom also add the part's width or height.
            int e = q[k + 7 + (side & 1)];
            if (side >= 2) {
                e += q[k + 5 + (side & 1)];
            }
            // The first part seeds v; after it, left and top keep the minimum and right and bottom
            // the maximum.
            if (k == 0 || (side < 2 ? e < v : e > v)) {
                v = e;
            }
        }
        return mirror ? -v : v;
    }
}
