/*
 * A MIDlet that starts the game canvas once and serves as a static toolkit for it. It loads
 * images, sounds, bitmap fonts and tune data from DataInputStreams into shared static tables, then
 * draws from those tables onto the shared graphics. The loaders must run before their users:
 * allocateImages before loadFrames or readImage, readFont before drawText or measureText, and
 * readSounds before playSound. The graphics field must be assigned before any draw call. The
 * soundMask bits decide whether playSound, resumeSound and vibrate act at all.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements PlayerListener
{
	public static final byte keyCodes[] = new byte[0xf];

	private static Display display;

	private static MainCanvas gameView;

	public static Graphics graphics;

	/**
	 * Slots at or above this index hold a pre-mirrored copy in the next slot, which drawSprite
	 * uses. The starting value of Integer.MAX_VALUE means no slot qualifies until allocateImages
	 * sets a limit.
	 */
	public static int imageLimit = Integer.MAX_VALUE;

	public static Image images[];

	/**
	 * Per-slot frame count from loadFrames, with bit 0x80 set when a mirrored copy was generated.
	 * Because this is a byte, a flagged entry reads as negative.
	 */
	public static byte imageFrameCounts[];

	/**
	 * Bits 1 and 2 (mask 3) enable sound playback and bit 4 enables vibration. The starting value
	 * 15 turns all four low bits on.
	 */
	public static byte soundMask = 15;

	/**
	 * After readSounds this has 17 slots. Each entry is either a byte[] whose last byte indexes
	 * SOUND_TYPES, or a short[3] tone of note, duration and volume. Slots 0 and 1 loop.
	 */
	public static Object sounds[];

	/**
	 * playSound appends the chosen entry to "audio/" to form the MIME type, so index 0 gives
	 * "audio/midi".
	 */
	private static final String SOUND_TYPES[] = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

	private static Player player;

	/**
	 * Holds -1 whenever no Player is active.
	 */
	public static int currentSound = -1;

	/**
	 * Registered as the PlayerListener on every Player that playSound creates.
	 */
	private static GMIDlet instance;

	/**
	 * This string and fontBaseChars are parallel: the accented char at position m is drawn as the
	 * base char at m, with the accent code fontAccents[m].
	 */
	private static String fontAccentedChars;

	private static String fontBaseChars;

	private static byte fontAccents[];

	private static Image fontImages[];

	private static String fontCharsets[];

	private static byte fontCharHeights[];

	/**
	 * Fixed glyph width per font, or -1 when the font uses the per-character width table instead.
	 */
	private static byte fontCharWidths[];

	private static byte fontCharOffsetX[];

	private static byte fontCharOffsetY[];

	/**
	 * Per-character widths in sheet order: uppercase, then lowercase unless the font is caps-only,
	 * then the charset extras, with the accent pieces as the last entries.
	 */
	private static byte fontCharWidthArrays[][];

	private static boolean fontBold[];

	private static boolean fontCapsOnly[];

	private static byte fontSpacing[];

	/**
	 * Property 3 of whichever font is read last overwrites this, because it is shared by all
	 * fonts.
	 */
	public static byte fontMapData[];

	public static byte fontMode = 3;

	public static byte musicData[];

	@Override
    public final void startApp() throws MIDletStateChangeException
	{
        instance = this;
        // The null check builds the canvas only on the first start, so a resume after pauseApp
        // keeps the existing canvas. run is then called directly on the calling thread.
        if (display == null)
        {
            display = Display.getDisplay(this);
            gameView = new MainCanvas(this);
            gameView.setFullScreenMode(true);
            display.setCurrent(gameView);
            gameView.run();
        }
	}

    @Override
    public final void pauseApp()
	{
        if (gameView != null)
        {
            // Pausing only notifies the canvas; any sound that is playing is left alone here.
            gameView.hideNotify();
        }
	}

    @Override
    public final void destroyApp(boolean unconditional)
	{
	}

	public final void exitApp()
	{
        // The player is stopped and closed before notifyDestroyed, so no audio resource outlives
        // the MIDlet.
        stopSound();
        notifyDestroyed();
	}

	public static final String[] readStringArray(DataInputStream stream) throws IOException
	{
        // The count is a signed short, so a negative value throws NegativeArraySizeException
        // before any string is read.
        int count = stream.readShort();
        String table[] = new String[count];
        for (int i = 0; i < count; i++)
            table[i] = stream.readUTF();
        return table;
	}

	public static final void allocateImages(int limit, int extra)
	{
        // Replaces both tables, dropping every previously loaded image. Slots from limit onward
        // act as image and mirror pairs.
        imageLimit = limit;
        int total = limit + extra;
        images = new Image[total];
        imageFrameCounts = new byte[images.length];
	}

	public static final int getImageWidth(int n)
	{
		return images[n].getWidth();
	}

	public static final int getImageHeight(int n)
	{
		return images[n].getHeight();
	}

	/**
	 * Record layout: a flags byte, a short length, that many base image bytes, and a short frame
	 * count when bit 2 is set. Each later frame then has an unsigned patch count followed by that
	 * many 3-byte patches (a short position and a byte value). Bit 4 asks for a horizontally
	 * mirrored copy in the following slot. A negative frameIndex decodes every frame into
	 * consecutive slots; otherwise only that frame is built into imageIndex.
	 */
	public static final void loadFrames(DataInputStream stream, int imageIndex, int frameIndex)
			throws IOException
	{
        Image img = null;
        int flags = stream.readByte();
        int len = stream.readShort();
        boolean singleImage = (flags & 2) == 0;
        if (singleImage)
        {
            // Without bit 2 there is a single frame, so any requested frame collapses to frame 0.
            frameIndex = 0;
        }
        // An empty record returns before the frame count is read, and imageFrameCounts keeps its
        // old value.
        if (len == 0) return;
        byte[] imgData = new byte[len];
        stream.readFully(imgData);
        int frameCount = 1;
        if (!singleImage) frameCount = stream.readShort();
        if (frameIndex < 0)
        {
            int idx = imageIndex;
            byte[] frame = new byte[len];
            for (int i = 0; i < frameCount; i++)
            {
                // Each frame starts again from the unpatched base bytes, so patches apply against
                // frame 0, not against the previous frame.
                System.arraycopy(imgData, 0, frame, 0, imgData.length);
                if (i > 0)
                {
                    int patchCount = Overlay.toUnsigned(stream.readByte());
                    for (int j = 0; j < patchCount; j++)
                    {
                        int pos = stream.readShort();
                        frame[pos] = stream.readByte();
                    }
                }
                // Slots that are already filled are kept, but their patch bytes are still consumed
                // so the stream stays aligned.
                if (images[idx] == null)
                {
                    img = Image.createImage(frame, 0, frame.length);
                    images[idx] = img;
                    try { Thread.sleep(50); } catch (InterruptedException e) {}
                }
                idx++;
                if ((flags & 4) != 0 && images[idx] == null)
                {
                    images[idx] = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR);
                    try { Thread.sleep(50); } catch (InterruptedException e) {}
                }
                // A slot at or past imageLimit is followed by its mirror slot, so the index steps
                // once more there.
                if ((flags & 4) != 0 || imageFrameCounts[imageIndex] == -1)
                {
                    if (idx >= imageLimit) idx++;
                }
            }
        }
        else
        {
            int currentFrame = 0;
            if (frameIndex > 0)
            {
                // Skips the patch blocks of frames 1 to frameIndex-1, each 1 + 3×count bytes. With
                // frameIndex 2 and frameCount 4: block 1 is skipped, block 2 is applied, and then
                // the loop at the end skips block 3.
                while (++currentFrame < frameIndex)
                    stream.skipBytes(Overlay.toUnsigned(stream.readByte()) * 3);
                int patchCount = Overlay.toUnsigned(stream.readByte());
                for (int j = 0; j < patchCount; j++)
                {
                    int pos = stream.readShort();
                    imgData[pos] = stream.readByte();
                }
            }
            if (images[imageIndex] == null)
            {
                img = Image.createImage(imgData, 0, imgData.length);
                try { Thread.sleep(50); } catch (InterruptedException e) {}
                images[imageIndex] = img;
                if ((flags & 4) != 0)
                {
                    images[imageIndex + 1] = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR);
                    try { Thread.sleep(50); } catch (InterruptedException e) {}
                }
            }
            // Consumes the remaining frame blocks so the stream ends exactly after this record,
            // even for frame 0.
            while (++currentFrame < frameCount)
                stream.skipBytes(Overlay.toUnsigned(stream.readByte()) * 3);
        }
        imageFrameCounts[imageIndex] = (byte) frameCount;
        // Marks the slot as having a generated mirror.
        if ((flags & 4) != 0) imageFrameCounts[imageIndex] |= 0x80;
	}

	public static final Image readImage(DataInputStream stream, int index) throws IOException
	{
        Image img = null;
        // Clearing the slot first means a zero-length record leaves it null. A negative index
        // returns the image without storing it.
        if (index >= 0) images[index] = null;
        // The flags byte is read only to skip it.
        stream.readByte();
        int len = stream.readShort();
        if (len > 0)
        {
            byte[] imgData = new byte[len];
            stream.readFully(imgData, 0, len);
            img = Image.createImage(imgData, 0, len);
            try { Thread.sleep(50); } catch (InterruptedException e) {}
            if (index >= 0) images[index] = img;
        }
        return img;
	}

	public static final void drawImage(Image img, int x, int y, int anchor)
	{
		graphics.drawImage(img, x, y, anchor);
	}
	
	public static final void drawImageById(int id, int x, int y, int anchor)
	{
		graphics.drawImage(images[id], x, y, anchor);
	}

	public static final void drawFrame(int imageId, int x, int y, int cols, int rows,
			int col, int row)
	{
        Image img = images[imageId];
        // The sheet is split into equal cells by integer division. A 110-pixel sheet with 11
        // columns gives cells 10 wide, so column 3 starts at x 30.
        int w = img.getWidth() / cols;
        int h = img.getHeight() / rows;
        graphics.drawRegion(img, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawNumber(int imageId, int value, int digits, int x, int y, 
			int spacing, boolean padded)
	{
        // The strip holds 11 cells: digits 0 to 9, then cell 10 for an empty position. Here x is
        // the right edge, and digits are drawn from least significant leftwards.
        int w = getImageWidth(imageId) / 11;
        int drawX = x - w;
        for (int d = 0; d < digits; d++)
        {
            int digit;
            // Once value reaches 0, padded fills the rest with zeros; otherwise cell 10 is used,
            // except that the first position shows 0 so that zero still prints. Negative values
            // use cell 10 throughout.
            if (value > 0)
                digit = value % 10;
            else if (value == 0 && (padded || d == 0))
                digit = 0;
            else
                digit = 10;
            drawFrame(imageId, drawX, y, 11, 1, digit, 0);
            // After every third digit the gap grows to 3×spacing. For value 1234, cell width 8 and
            // spacing 1, the digits land at x-8, x-17, x-26 and x-37.
            drawX -= w + ((d + 1) % 3 == 0 ? 3 * spacing : spacing);
            value /= 10;
        }
	}

	public static final void drawSprite(int imageId, int destX, int destY, int srcX, int srcY, 
			int w, int h, int transform)
	{
        Image img = images[imageId];
        // For mirrored requests on paired slots, the pre-mirrored copy is drawn untransformed and
        // the source x is reflected. In a 64-wide image, srcX 16 with w 16 becomes 32.
        if (transform == Sprite.TRANS_MIRROR && imageId >= imageLimit)
        {
            img = images[imageId + 1];
            srcX = img.getWidth() - srcX - w;
            transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(img, srcX, srcY, w, h, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
	}

	public static final void setAudioFlags(int flags, int enable)
	{
        // For any mask other than 3, a nonzero enable becomes -1 so every bit in flags is set.
        // With flags 3, enable is itself applied as a bit mask, so enable 1 sets bit 1 and clears
        // bit 2.
        if (flags != 3 && enable != 0) enable = -1;
        soundMask = (byte)((soundMask & ~flags) | (flags & enable));
        if (flags == 3)
        {
            // Turning the pair off stops playback; turning it on starts track 0 only when
            // MainCanvas.playScreen is null.
            if (enable == 0) stopSound();
            else if (MainCanvas.playScreen == null) playSound(0);
        }
	}

	public static final int getSetting(int flag)
	{
		// Returns 1 if any bit of flag is set.
		return (soundMask & flag) > 0 ? 1 : 0;
	}

	public static final void vibrate(int duration)
	{
        if ((soundMask & 4) != 0)
            display.vibrate(duration);
	}

	public static final void stopSound()
	{
        // Each release step is wrapped in its own try, so a failing stop or deallocate still lets
        // close run. currentSound is reset even when there is no player.
        if (currentSound >= 0 && player != null)
        {
            try { player.stop(); } catch (Exception e) {}
            try { player.deallocate(); } catch (Exception e) {}
            try { player.close(); } catch (Exception e) {}
            player = null;
        }
        currentSound = -1;
	}

	public static final void resumeSound()
	{
        if ((soundMask & 3) == 0) return;
        // Only the looping tracks 0 and 1 are restarted; one-shot sounds are not replayed.
        if (currentSound == 0 || currentSound == 1)
            playSound(currentSound);
	}

	public static final void playSound(int soundIndex)
	{
        if ((soundMask & 3) == 0) return;
        try
        {
            if (sounds == null || soundIndex < 0 || soundIndex >= sounds.length || sounds[soundIndex] == null)
            {
                // A request for a missing track 1 still silences whatever is playing.
                if (soundIndex == 1 && currentSound >= 0)
                    stopSound();
                return;
            }
            if (currentSound >= 0 && player != null)
            {
                if (player.getState() == Player.STARTED)
                {
                    // Asking again for a looping track that is already running does not restart
                    // it. Any other request stops the current player first.
                    if (currentSound == soundIndex && (soundIndex == 0 || soundIndex == 1))
                        return;
                }
                stopSound();
            }
            if (sounds[soundIndex] instanceof byte[])
            {
                byte[] data = (byte[])sounds[soundIndex];
                // The last byte is the format index, not audio data, so the stream excludes it.
                InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);
                Player p = null;
                try
                {
                    String type = "audio/" + SOUND_TYPES[data[data.length - 1]];
                    p = Manager.createPlayer(is, type);
                    p.realize();
                    p.prefetch();
                    p.addPlayerListener(instance);
                    // Tracks 0 and 1 loop forever (-1); every other sound plays once.
                    int loops = (soundIndex == 1 || soundIndex == 0) ? -1 : 1;
                    p.setLoopCount(loops);
                    p.start();
                    // currentSound and player are set only after start succeeds. On any exception
                    // the half-built player is closed and the previous state stays cleared.
                    currentSound = soundIndex;
                    player = p;
                }
                catch (Exception e)
                {
                    try { p.close(); } catch (Exception ex) {}
                }
                finally
                {
                    try { is.close(); } catch (IOException e) {}
                }
            }
            else
            {
                short[] tone = (short[])sounds[soundIndex];
                // Tones go through Manager.playTone and leave currentSound unchanged.
                try { Manager.playTone(tone[0], tone[1], tone[2]); } catch (Exception e) {}
            }
        }
        catch (Exception e) {}
	}

    /**
     * Player events are ignored.
     */
    public final void playerUpdate(Player p, String event, Object data) {}

	public static final void readSounds(DataInputStream stream) throws IOException
	{
        // Each record is a type byte, a payload, a short count of slot bytes sharing that payload,
        // and one trailing short. Type 4 is a short length plus length+1 bytes, the extra byte
        // being the format index. Type 5 is a note byte, a duration short and a volume byte.
        sounds = new Object[17];
        Object soundObj = null;
        int count = stream.readShort();
        while (count-- > 0)
        {
            try
            {
                byte type = stream.readByte();
                switch (type)
                {
                    case 4:
                        int len = stream.readShort();
                        byte[] data = new byte[len + 1];
                        stream.readFully(data);
                        soundObj = data;
                        break;
                    case 5:
                        short[] tone = new short[3];
                        tone[0] = (short) stream.readByte();
                        tone[1] = (short) stream.readShort();
                        tone[2] = (short) stream.readByte();
                        soundObj = tone;
                        break;
                    default:
                        // An unknown type stops reading and leaves the rest of the stream
                        // unconsumed.
                        return;
                }
                int refCount = stream.readShort();
                while (refCount-- > 0)
                    sounds[stream.readByte()] = soundObj;
                stream.readShort(); // extra short
            }
            catch (Exception e) {}
        }
	}

	/**
	 * Header: accented chars, base chars, accent codes, one skipped short, then the font count.
	 * Each font is sheet image bytes, a charset string and a list of coded properties (0
	 * caps-only, 1 width table, 2 spacing, 3 map data, 4 mode, 5 x offset, 6 y offset, 7 bold).
	 */
	public static final void readFont(DataInputStream stream) throws IOException
	{
        fontAccentedChars = stream.readUTF();
        fontBaseChars = stream.readUTF();
        fontAccents = new byte[stream.readShort()];
        stream.readFully(fontAccents, 0, fontAccents.length);
        stream.readShort();
        short imgCount = stream.readShort();
        fontImages = new Image[imgCount];
        fontCharsets = new String[imgCount];
        fontCharHeights = new byte[imgCount];
        fontCharWidths = new byte[imgCount];
        fontCharOffsetX = new byte[imgCount];
        fontCharOffsetY = new byte[imgCount];
        fontBold = new boolean[imgCount];
        fontCapsOnly = new boolean[imgCount];
        fontCharWidthArrays = new byte[imgCount][];
        fontSpacing = new byte[imgCount];
        for (int i = 0; i < imgCount; i++)
        {
            int size = stream.readShort();
            byte[] imgData = new byte[size];
            stream.readFully(imgData);
            fontImages[i] = Image.createImage(imgData, 0, imgData.length);
            try { Thread.sleep(50); } catch (InterruptedException e) {}
            fontCharsets[i] = stream.readUTF();
            int charCount = fontCharsets[i].length();
            fontCharHeights[i] = (byte) fontImages[i].getHeight();
            // These fields are reset for each font; the offset and bold arrays start at zero
            // because they are newly allocated.
            fontCapsOnly[i] = false;
            fontCharWidthArrays[i] = null;
            fontSpacing[i] = 0;
            int propCount = stream.readShort();
            while (--propCount >= 0)
            {
                // An unknown property code reads no payload.
                switch (stream.readByte())
                {
                    case 0:
                        fontCapsOnly[i] = stream.readBoolean();
                        break;
                    case 1:
                        fontCharWidthArrays[i] = new byte[stream.readShort()];
                        stream.read(fontCharWidthArrays[i]);
                        break;
                    case 2:
                        fontSpacing[i] = stream.readByte();
                        break;
                    case 3:
                        fontMapData = new byte[stream.readShort()];
                        stream.read(fontMapData);
                        break;
                    case 4:
                        fontMode = stream.readByte();
                        break;
                    case 5:
                        fontCharOffsetX[i] = stream.readByte();
                        break;
                    case 6:
                        fontCharOffsetY[i] = stream.readByte();
                        break;
                    case 7:
                        fontBold[i] = stream.readByte() != 0;
                        break;
                }
            }
            // A width table switches the font to proportional mode (-1). Otherwise a caps-only
            // sheet of width 620 with 10 charset chars gives a fixed width of 620/35 = 17, while a
            // full font gives 620/60 = 10.
            if (fontCharWidthArrays[i] != null)
                fontCharWidths[i] = -1;
            else if (fontCapsOnly[i])
                fontCharWidths[i] = (byte)(fontImages[i].getWidth() / (25 + charCount));
            else
                fontCharWidths[i] = (byte)(fontImages[i].getWidth() / (50 + charCount));
        }
	}

	public static final void drawText(int fontId, String text, int x, int y, int anchor)
	{
		if (fontImages == null || fontId >= fontImages.length) return;
        boolean capsOnly = fontCapsOnly[fontId];
        // x and y are shifted so the anchor names the given point. Right and centre alignment use
        // measureText, and bottom and vcentre use the glyph height.
        if ((anchor & Graphics.RIGHT) != 0)
            x -= measureText(fontId, text);
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= measureText(fontId, text) >> 1;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= fontCharHeights[fontId];
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= fontCharHeights[fontId] >> 1;
        int frameX = 0, charIndex = 0;
        byte charW = fontCharWidths[fontId] != -1 ? fontCharWidths[fontId] : fontCharWidthArrays[fontId][0];
        byte charH = fontCharHeights[fontId];
        int spacing = fontSpacing[fontId];
        // count is the width-table length (0 for fixed fonts), and base is where charset extras
        // begin in the sheet: after 26 letters for caps-only fonts, after 52 otherwise.
        for (int i = 0, len = text.length(), count = fontCharWidths[fontId] != -1 ? 0 : fontCharWidthArrays[fontId].length, base = capsOnly ? 26 : 52; i < len; i++)
        {
            char ch = capsOnly ? Character.toUpperCase(text.charAt(i)) : text.charAt(i);
            // letters get the font's vertical offset for accent marks
            boolean useOffsetY = false;
            byte accent = 0;
            // Characters above 'z' are looked up in the accent table and drawn as their base
            // letter plus an accent piece.
            if (ch > 122)
            {
                for (int m = 0, mlen = fontAccentedChars.length(); m < mlen; m++)
                {
                    if (fontAccentedChars.charAt(m) == ch)
                    {
                        ch = fontBaseChars.charAt(m);
                        accent = fontAccents[m];
                        if (capsOnly) ch = Character.toUpperCase(ch);
                        break;
                    }
                }
            }
            if (ch >= 'A' && ch <= 'Z')
            {
                charIndex = ch - 'A';
                if (capsOnly) useOffsetY = true;
            }
            else if (ch >= 'a' && ch <= 'z')
            {
                charIndex = 26 + (ch - 'a');
                useOffsetY = true;
            }
            else if (ch == ' ')
            {
                // A space advances by the current glyph width; in a proportional font that is the
                // last glyph drawn, or the first table entry.
                x += charW + spacing;
                continue;
            }
            else
            {
                // A character that is not found keeps the previous charIndex.
                for (int m = 0, mlen = fontCharsets[fontId].length(); m < mlen; m++)
                {
                    if (fontCharsets[fontId].charAt(m) == ch)
                    {
                        charIndex = m + base;
                        break;
                    }
                }
            }
            if (fontCharWidths[fontId] == -1)
            {
                int m = 0;
                frameX = 0;
                // The sheet x is the sum of the widths before the glyph, capped at the table
                // length. With widths 5, 6 and 4, index 2 gives frameX 11 and charW 4.
                for (; charIndex > m && charIndex < count; m++)
                    frameX += fontCharWidthArrays[fontId][m];
                charW = fontCharWidthArrays[fontId][m];
            }
            else
            {
                frameX = charIndex * charW;
            }
            // Clipping to the glyph cell and shifting the whole sheet left by frameX leaves only
            // that glyph visible.
            graphics.setClip(x, y, charW, charH);
            graphics.drawImage(fontImages[fontId], x - frameX, y, Graphics.TOP | Graphics.LEFT);
            if (accent > 0)
            {
                // The accent code selects one of the last pieces in the sheet: codes 1 to 3 use
                // the fourth from the end, 4 and 5 the third, 6 and 7 the second, and 8 or more
                // the last.
                int widthCount = 4;
                frameX = charW >> 1;
                if (accent == 4 || accent == 5) 
                    widthCount = 3;
                else if (accent == 6 || accent == 7) 
                    widthCount = 2;
                else if (accent > 7) 
                    widthCount = 1;
                int offX = 0, pieceWidth;
                if (fontCharWidths[fontId] == -1)
                {
                    // offX is where the piece begins: the sheet width minus the widths of the
                    // final widthCount entries.
                    pieceWidth = fontCharWidthArrays[fontId][count - widthCount];
                    offX = fontImages[fontId].getWidth();
                    for (int j = 0; j < widthCount; j++)
                        offX -= fontCharWidthArrays[fontId][count - (widthCount - j)];
                }
                else
                {
                    pieceWidth = charW;
                    offX = fontImages[fontId].getWidth() - pieceWidth * widthCount;
                }
                int yShift = 0;
                // Odd codes 3, 5, 7 and 9 shift the sheet up by half a glyph, so the lower half of
                // the piece shows instead of the upper.
                if (accent == 3 || accent == 5 || accent == 7 || accent == 9) 
                    yShift = charH >> 1;
                if (accent == 2) 
                    frameX += pieceWidth >> 1;
                frameX += fontCharOffsetX[fontId];
                int offY = 0;
                if (useOffsetY || fontCapsOnly[fontId]) 
                    offY += fontCharOffsetY[fontId];
                // The offset is quartered. With charW 8, code 1 and x offset 0, frameX is 4 and
                // then 1.
                frameX = frameX >> 2;
                offY++;
                // The accent is clipped to a half-height band just above the glyph, one pixel
                // lower plus the y offset.
                graphics.setClip(x + frameX, y + offY - (charH >> 1), pieceWidth, charH >> 1);
                graphics.drawImage(fontImages[fontId], x + frameX - offX, (y + offY) - (yShift + (charH >> 1)), Graphics.TOP | Graphics.LEFT);
            }
            x += charW + spacing;
        }
        // Restores a clip covering the whole canvas; the negated translation puts its origin at
        // the screen corner.
        graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), gameView.getWidth(), gameView.getHeight());
	}

	public static final int measureText(int fontId, String text)
	{
        int w = 0;
        int len = text.length();
        for (int i = 0; i < len; i++)
            w += measureChar(fontId, text.charAt(i));
        return w;
	}

	public static final int measureChar(int fontId, char ch)
	{
		if (fontImages == null || fontId >= fontImages.length) return -1;
        boolean capsOnly = fontCapsOnly[fontId];
        int w = fontCharWidths[fontId];
        int index = 0;
        // Fixed-width fonts return the stored width with no spacing added. Proportional fonts
        // return the table width plus spacing.
        if (w == -1)
        {
            if (ch > 122)
            {
                for (int i = 0, len = fontAccentedChars.length(); i < len; i++)
                {
                    if (fontAccentedChars.charAt(i) == ch)
                    {
                        ch = fontBaseChars.charAt(i);
                        break;
                    }
                }
            }
            if (ch >= 'A' && ch <= 'Z')
            {
                index = ch - 'A';
            }
            else if (ch >= 'a' && ch <= 'z')
            {
                index = 26 + (ch - 'a');
                // Caps-only fonts have no lowercase glyphs, so lowercase measures as uppercase.
                if (capsOnly) index -= 26;
            }
            else if (ch == ' ')
            {
                // A space, and any character not found, measures as table entry 0.
                index = 0;
            }
            else
            {
                for (int i = 0, len = fontCharsets[fontId].length(); i < len; i++)
                {
                    if (fontCharsets[fontId].charAt(i) == ch)
                    {
                        if (capsOnly)
                            index = 26 + i;
                        else
                            index = 52 + i;
                        break;
                    }
                }
            }
            w = fontCharWidthArrays[fontId][index] + fontSpacing[fontId];
        }
        return w;
	}

	public static final int getLineHeight(int fontId)
	{
		if (fontImages == null || fontId >= fontImages.length) return -1;
        // Adds a quarter of the height as leading, so 12 becomes 15.
        return fontCharHeights[fontId] + (fontCharHeights[fontId] >> 2);
	}

	public static final void readTunes(DataInputStream stream) throws IOException
	{
        // The buffer holds as many 5-byte records as the first short says; more records than that
        // make readFully throw.
        musicData = new byte[stream.readShort() * 5];
        int offset = 0;
        int count = stream.readShort();
        while (count > 0)
        {
            int repeat = stream.readShort();
            // The note byte is offset by 42, so a raw 20 becomes 62.
            int note = (stream.readByte() + 42) % 256;
            while (repeat > 0)
            {
                // Each repetition reads its own 4 bytes from the stream and appends the group's
                // note as the fifth byte.
                stream.readFully(musicData, offset, 4);
                offset += 4;
                musicData[offset++] = (byte) note;
                repeat--;
            }
            count--;
        }
	}
}
