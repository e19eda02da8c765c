/*
 * Runs the game's canvas. A background thread loads resources behind two timed splash phases,
 * restores saved data, then builds the menus as ItemList screens. screenState decides what render
 * paints and where key presses go: to the running Game or to the current screen. Lists report
 * chosen items back through handleItem, which builds the next screen or starts a race. setScreen
 * switches screens, and a null screen hands control back to the race. Settings, five encoded save
 * slots and a five-entry high score table share one RecordStore record, written by saveGame and
 * read near the end of run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Set by the constructor to the most recently built canvas, so static code can reach it.
     */
    public static MainCanvas instance = null;

    /**
     * Coin price of one paid column for each of the four upgrade rows. Buying subtracts exactly
     * this amount and selling adds it back, so a refund always returns the full price.
     */
    private static final short[] UPGRADE_COSTS = {600, 600, 600, 600};
    /**
     * Icon frame drawn at the left of each upgrade row, indexed by row.
     */
    private static final byte[] ROW_ICONS = {3, 1, 2, 0};
    /**
     * Column fill colours indexed by column state: 0 for a base column, 1 for a paid column, 2 for
     * an empty one.
     */
    private static final int[] BAR_COLORS = {16114855, 12605444, 5529442, 0};
    /**
     * Four colour swatches per car, indexed by selectedCar * 4 + colour; the setup screen draws
     * the selected car's four as a column.
     */
    private static final int[] CAR_COLORS = {170, 43520, 11184640, 10551296, 11184640, 43520, 170, 10551296, 170, 43520,
            10551296, 11184640};

    /**
     * Overlay layer bits indexed by row * 6 + filled columns, with a fill count of 0 to 5. The
     * shop ORs one entry per row into the car sprite's layer mask, so the 24 entries cover four
     * rows of six fill counts.
     */
    private static final int[] PART_MASKS = {1, 1, 1, 32768, 32768, 32768, 1, 1, 512, 512, 784, 784, 1, 1, 1, 6, 6, 6, 1, 1,
            192, 31936, 31976, 31976};
    /**
     * Result rows for score and coins. render rewrites their shown values while leftover coins are
     * counted into the score.
     */
    private static Item scoreItem;
    private static Item coinsItem;
    /**
     * Shop row under the cursor, 0 to 3; keyPressed wraps it at both ends.
     */
    private static byte selectedUpgrade;
    /**
     * Title layout used by render: 1 draws the title image left-aligned between two lines, 2 draws
     * no title, and any other value centres it.
     */
    private static byte titleStyle = 0;
    /**
     * Strings of the current language, filled by loadTexts. Entries 36 and 37 are overwritten at
     * run time so labels with those ids show a level name and a lock notice.
     */
    public static String[] texts;
    public static GMIDlet midlet;
    public static Game playScreen;

    public final Display display;

    public Item campaignItem;
    public Item beginItem;
    public Item quickPlayItem;
    public Item continueItem;
    public Item exitItem;
    public Item restartItem;
    public Item helpItem;
    public Item aboutItem;
    public Item highScoresItem;
    public Item quitItem;
    public Item mainMenuItem;
    public Item resumeItem;
    public Item settingsItem;
    private Item loadItem;
    private Item saveItem;
    public Item levelSelectItem;
    public Item playItem;
    public Item shopItem;
    private Item resetScoresItem;
    private Item confirmResetItem;
    private Item soundItem;
    private Item musicItem;
    private Item settingsBackItem;
    private Item languageItem;

    public static int languageCount = -1;
    public static int currentLanguage = -1;
    public static String[] languageNames;

    /**
     * Encoded game states for five slots. Slot 0 is written automatically after a campaign win,
     * and slots 1 to 4 are chosen by the player; null marks an empty slot.
     */
    private byte[][] slotData = new byte[5][];

    public ItemList mainMenu;
    // pause menu while in-game
    public ItemList pauseMenu;
    public ItemList currentScreen; // active screen
    private ItemList languageMenu;
    private int screenState = -1; // screen state: -2=logo splash, -3=brand splash, -1=loaded, 1=in game, 2=menus
    private ItemList saveMenu;
    private ItemList loadMenu;
    /**
     * Index of the level to play. levelNames holds two entries per level, so a level's name is
     * read at campaignLevel << 1.
     */
    public static int campaignLevel;
    private Image splashImage;
    /**
     * run does its loading only while this is 0.
     */
    private int loadState = 0;
    private String playerName;
    private String playerTitle;
    public static String[] messages;
    public static String[] levelNames;
    public static String defaultLevelName;
    public static int levelPack;
    public static Random random;
    private boolean savedFlag;
    public String profileText = "";
    public static long startedAt;
    /**
     * Number of levels, read from the /l data. A value of 1 changes the results menu and how a
     * restart resets the level.
     */
    public static int campaignLength = 1;
    public static byte[][] terrainDeltaTables;
    public static byte[][] terrainSlopeTables;
    /**
     * Five scores, best first. A zero entry is unused and ends the displayed list.
     */
    private long[] highScores;
    private String[] highScoreNames;
    /**
     * Score used for the high score check: the campaign score, plus 100 per coin when coins are
     * being counted in.
     */
    private long rankedScore;
    /**
     * setScreen clears this reference when that same screen is shown.
     */
    private ItemList pendingScreen;
    /**
     * Pack number a slot must carry, besides pack 1, to be selectable in the load list.
     */
    private static int currentVersion;
    /**
     * Selectable item for each slot on the slot screen, null where a slot can't be picked.
     * handleItem finds the chosen slot by its position here.
     */
    private Item[] slotItems;
    /**
     * Bar overlay shared by the loading screen and the track intro. run sets its progress step by
     * step, and buildTrackIntro either animates it or sets it back to 0.
     */
    public static Overlay progressBar;
    public static int selectedCar = 0;
    public static int carCount = 2;
    public ItemList setupScreen;
    public ItemList shopScreen;
    public static byte[] baseStats;
    /**
     * Highest level the chooser lets the player start. It is -1 until the save record is read and
     * 0 when no record exists.
     */
    public int unlockedLevel = -1;
    public ItemList levelChooser;
    public Image[] backgrounds;
    private String lockedText;
    public static boolean campaignMode;
    /**
     * Per-racer points, filled from each party unit's sortKey when a race ends.
     */
    public static int[] racerPoints = new int[Game.pointSlots];
    public static long currentScore;
    public boolean lastRaceWon;
    public ItemList playMenu;
    /**
     * Background index per level. The image backgrounds[levelBackgrounds[level]] is copied into
     * image slot 22 wherever a level preview is drawn.
     */
    public static byte[] levelBackgrounds;
    /**
     * Collects the three keys typed after '#'.
     */
    private StringBuffer keyBuffer = new StringBuffer(3);
    private boolean cheatMode;
    /**
     * Item lists of the four help pages. setScreen releases them when the help screen is left.
     */
    private Vector[] helpPages;
    /**
     * Index into helpPages of the page shown, 0 to 3.
     */
    private int helpPage = 0;
    public Image logoImage;
    public Image borderImage;

    public MainCanvas(GMIDlet midlet) {
        // With false, key events keep reaching keyPressed and keyReleased. The graphics context is
        // stored globally because all drawing helpers read GMIDlet.graphics.
        super(false);
        GMIDlet.graphics = getGraphics();
        MainCanvas.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.playerTitle = "";
        this.playerName = "";
        // Random source seeded from the clock; saveGame draws its per-save key and shift from it.
        random = new Random(System.currentTimeMillis());
        instance = this;
    }

    /** Draws one upgrade row. Returns the number of filled columns (base + paid combined). */
    private final int drawUpgradeRow(int row, int rowSelection, int x, int y, int cost, boolean showCost) {
        // Upgrade bytes are packed per car and row: the low three bits count base columns and the
        // high nibble counts paid columns. For example, 0x23 gives 3 base and 2 paid, so all five
        // columns are filled.
        int packed = selectedCar * 4 + row;
        int selected = (rowSelection == row) ? 1 : 0;
        int baseColumns = Game.upgradeLevels[packed] & 0x7;
        int paidColumns = Game.upgradeLevels[packed] >> 4;

        // y moves down one pixel for the icon and then up two for the bar, and x moves past the
        // 22-pixel icon before the columns start.
        y++;
        GMIDlet.drawFrame(36, x, y, 2, 4, selected, ROW_ICONS[row]);
        y -= 2;
        x += 22;

        // The selected row gets a frame around its five columns.
        if (row == rowSelection) {
            GMIDlet.graphics.setColor(12439524);
            GMIDlet.graphics.drawRect(x - 2, y + 1, 53, 7);
        }

        // Each column starts as empty, becomes paid if it lies within base plus paid, then base if
        // it lies within base. Later assignments win, so base columns show first, then paid ones.
        // With base 2 and paid 1, the colours come out 0, 0, 1, 2, 2.
        for (int column = 0; column < 5; column++) {
            int columnColor = 2;
            if (column < baseColumns + paidColumns) columnColor = 1;
            if (column < baseColumns) columnColor = 0;
            GMIDlet.graphics.setColor(BAR_COLORS[columnColor]);
            GMIDlet.graphics.fillRect(x + 3, y + 3, 5, 4);
            x += 10;
        }

        // The setup screen passes -1, so only the shop shows a price with its coin icon.
        if (cost > 0) {
            GMIDlet.drawNumber(33, cost, 3, x + 30, y + 2, 0, false);
            GMIDlet.drawFrame(37, x + 30 + 1, y + 2, 5, 1, 4, 0);
        }

        // The result is used by the shop as the fill count that picks the row's PART_MASKS entry.
        return baseColumns + paidColumns;
    }

    /**
     * Synchronized because both the loading thread and event callbacks call it. The translation
     * and clip are reset first because list painting leaves a translation behind.
     */
    public final synchronized void render() {
        GMIDlet.graphics = getGraphics();
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        GMIDlet.graphics.setClip(0, 0, getWidth(), getHeight());
        // screenState picks the painter: -2 logo splash, 1 the race, -3 the brand image, anything
        // else the current menu screen.
        if (screenState == -2) {
            paintSplashBackdrop();
        } else if (screenState == 1) { // in game, forward paint to Game
            playScreen.paint();
        } else if (screenState == -3) {
            if (splashImage != null) {
                GMIDlet.graphics.setColor(16777215);
                GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
                GMIDlet.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else if (currentScreen != null) {
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
            // Titles are drawn only once image 1 exists. run reads images 0 and 1 before showing
            // the loading screen, so that screen can show them.
            if (GMIDlet.images[1] != null) {
                int titleY = 20;

                if (GMIDlet.images[0] != null) {
                    // State bit 4096 hides the top image, but its height still pushes the title
                    // down.
                    if ((currentScreen.state & 4096) == 0) {
                        GMIDlet.drawImageById(0, getWidth() >> 1, 20, Graphics.TOP | Graphics.HCENTER);
                    }
                    titleY = 20 + GMIDlet.getImageHeight(0);
                }

                // Once the main menu exists, image 2 replaces the title image and the lined title
                // style is chosen. Clearing slot 2 makes this swap happen only once.
                if (GMIDlet.images[2] != null && mainMenu != null) {
                    GMIDlet.images[1] = GMIDlet.images[2];
                    GMIDlet.images[2] = null;
                    titleStyle = 1;
                }
                // State bit 512 suppresses the title entirely.
                if ((currentScreen.state & 512) == 0) {
                    switch (titleStyle) {
                        case 1: { // title with lines above and below
                            GMIDlet.drawImageById(1, 6, titleY + 10, Graphics.TOP | Graphics.LEFT);
                            GMIDlet.graphics.setColor(5529442);
                            int right = getWidth() - 6;
                            int lineOffset = GMIDlet.getImageHeight(1) + 20;
                            GMIDlet.graphics.drawLine(6, titleY + 2, right, titleY + 2);
                            GMIDlet.graphics.drawLine(6, titleY + lineOffset, right, titleY + lineOffset);
                            break;
                        }
                        case 2:
                            break;
                        default:
                            GMIDlet.drawImageById(1, getWidth() >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
                            break;
                    }
                }
            }
            // Lists are laid out two pixels narrower than the canvas, so painting is shifted one
            // pixel right.
            GMIDlet.graphics.translate(1 - GMIDlet.graphics.getTranslateX(), 0);
            currentScreen.paint(GMIDlet.graphics);

            // count remaining coins into the score
            if ((currentScreen.state & 32) != 0 && Game.coins > 0) {
                if (Game.coins > 50) {
                    Game.coins -= 50;
                    currentScore += 5000L;
                } else {
                    currentScore += Game.coins * 100;
                    Game.coins = 0;
                }
                // The score and coin rows keep their displayed value at index 1 of a String array,
                // so rewriting it updates the row on the next paint.
                String[] scoreParams = (String[]) scoreItem.value;
                scoreParams[1] = Integer.toString((int) currentScore);
                String[] coinParams = (String[]) coinsItem.value;
                coinParams[1] = Integer.toString(Game.coins);
            }
            if (currentScreen == shopScreen) {
                // upgrade shop rows
                GMIDlet.graphics.setColor(5529442);
                GMIDlet.graphics.drawLine(-82, 39, 40, 39);
                // Headings: texts[47] above the car and texts[43 + selectedUpgrade] below the
                // rows, which names the selected upgrade.
                GMIDlet.drawText(3, texts[47], -19, -3, Graphics.TOP | Graphics.HCENTER);
                GMIDlet.drawText(3, texts[43 + selectedUpgrade], -19, 74, Graphics.TOP | Graphics.HCENTER);
                // The mask starts with bit 1 so the base layer is always drawn. Each row adds the
                // parts for its fill count; row 2 with 3 filled columns reads PART_MASKS[15].
                int mask = 1;
                for (int i = 0; i < 4; i++) {
                    int n = i * 6 + drawUpgradeRow(i, selectedUpgrade, -74, 40 + 8 * i, UPGRADE_COSTS[i], true);
                    mask |= PART_MASKS[n];
                }
                // The mask is written into the car's shared overlay, which is why the setup screen
                // sets it back to 1 before drawing the same car.
                Overlay.all[selectedCar].layerMask = mask;
                Overlay.all[selectedCar].drawAt(-55, 5);
                GMIDlet.drawText(3, texts[42], -52, 83, Graphics.TOP | Graphics.LEFT);
                GMIDlet.graphics.setColor(12439524);
                // Box behind the player's coin total, drawn six digits wide next to the coin icon.
                GMIDlet.graphics.fillRect(-2, 81, 40, 7);
                GMIDlet.drawNumber(33, Game.coins, 6, 28, 82, 0, false);
                GMIDlet.drawFrame(37, 28, 82, 5, 1, 4, 0);
                Overlay.all[selectedCar].drawAt(-55, 5);
            } else if (currentScreen == setupScreen) {
                // sprite and color selection
                GMIDlet.drawFrame(37, -77, 17, 5, 1, 0, 0);
                GMIDlet.drawFrame(37, 8, 17, 5, 1, 1, 0);
                GMIDlet.graphics.setColor(5529442);
                GMIDlet.graphics.drawLine(-82, 39, 40, 39);
                GMIDlet.graphics.drawLine(15, 10, 15, 38);
                // The selected car's four colour swatches are stacked in 5-pixel steps beside the
                // divider line.
                for (int color = 0; color < 4; color++) {
                    GMIDlet.graphics.setColor(CAR_COLORS[selectedCar * 4 + color]);
                    GMIDlet.graphics.fillRect(22, 11 + color * 5, 7, 3);
                }
                GMIDlet.drawFrame(37, 22, 7, 5, 1, 2, 0);
                GMIDlet.drawFrame(37, 22, 33, 5, 1, 3, 0);
                GMIDlet.drawText(3, texts[34], -19, -3, Graphics.TOP | Graphics.HCENTER);
                GMIDlet.drawText(3, texts[48], -19, 42, Graphics.TOP | Graphics.HCENTER);
                // The rows are drawn with no selection and no price, as a read-only view of the
                // car's upgrade levels.
                for (int row = 0; row < 4; row++) {
                    drawUpgradeRow(row, -1, -60, 53 + 8 * row, -1, false);
                }
                Overlay.all[selectedCar].layerMask = 1;
                Overlay.all[selectedCar].drawAt(-67, 5);
            } else if (currentScreen == levelChooser) {
                // level chooser arrows
                int pagePos = GMIDlet.getImageWidth(3) >> 2;
                GMIDlet.drawFrame(3, -pagePos - 51, -44, 2, 1, 0, 0);
                GMIDlet.drawFrame(3, -pagePos + 51, -45, 2, 1, 1, 0);
            } else if ((currentScreen.state & 64) != 0) {
                // loading indicator
                int barY = getHeight() - 140;
                progressBar.drawAt(0, barY);
            }
        }
        // The translation is reset again so the next frame starts at the origin. A failing
        // flushGraphics is ignored.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        try {
            flushGraphics();
        } catch (Exception e) {
        }
    }

    public final void showNotify() {
        // Only an interrupted race is resumed. Sound restarts on any screen except the pause menu,
        // so music does not play behind it.
        if (screenState == 1 && playScreen != null) {
            playScreen.resume();
        }
        if (currentScreen != null && currentScreen != pauseMenu) {
            GMIDlet.resumeSound();
        }
    }

    public final void hideNotify() {
        // When the app is hidden mid-race, the game is paused, one frame is painted and the pause
        // menu is shown, so returning lands there.
        if (screenState == 1 && playScreen != null) {
            playScreen.pause();
            render();
            setScreen(pauseMenu);
        }
        // The current sound id is read before stopSound and written back afterwards, so the id
        // stays set after the sound stops.
        int currentSound = GMIDlet.currentSound;
        GMIDlet.stopSound();
        GMIDlet.currentSound = currentSound;
    }

    /** Builds a text screen from the given section of the language file. */
    private final void buildTextScreen(int section, ItemList parentScreen) {
        // Sections follow each other, each as a short string count and then that many strings with
        // a short length prefix. Earlier sections are skipped by reading each length and skipping
        // that many bytes.
        try {
            // Help (section 3) needs icon image 38 from /hi. It is loaded only when the slot is
            // empty, and setScreen clears it again when help is left.
            if (section == 3 && GMIDlet.images[38] == null) {
                DataInputStream iconStream = new DataInputStream(getClass().getResourceAsStream("/hi"));
                GMIDlet.readImage(iconStream, 38);
                iconStream.close();
            }
            DataInputStream textDis = new DataInputStream(getClass().getResourceAsStream("/text__" + languageNames[currentLanguage] + ".txt"));
            ItemList textScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
            textScreen.state = 4736;
            textScreen.align = Graphics.TOP | Graphics.LEFT;
            textScreen.originX = 1;
            textScreen.originY = 8;
            // The visible height leaves the top offset and a 2-pixel margin.
            textScreen.maxHeight = textScreen.height - textScreen.originY - 2;
            // OK returns to the screen that opened this one.
            textScreen.okItem = new Item(3, 0, parentScreen);
            for (int skipped = 0; skipped < section; skipped++) {
                short segmentCount = textDis.readShort();
                for (int readIndex = 0; readIndex < segmentCount; readIndex++) {
                    textDis.skipBytes(textDis.readShort());
                }
            }
            int textItemCount = textDis.readShort();
            while (textItemCount-- > 0) {
                textScreen.addText(2, textDis.readUTF());
            }
            // The help screen gets three more pages after the first. Each readHelpPage call gives
            // the screen a new Vector, so the previous page's list is captured before the next
            // call. The screen is left on page 0, with paging to the right enabled.
            if (section == 3) {
                textScreen.state = 6784;
                textScreen.canScrollRight = true;
                helpPages = new Vector[4];
                helpPage = 0;
                helpPages[0] = textScreen.items;
                byte nextFrame = readHelpPage(textDis, textScreen, (byte) 0);
                helpPages[1] = textScreen.items;
                nextFrame = readHelpPage(textDis, textScreen, nextFrame);
                helpPages[2] = textScreen.items;
                readHelpPage(textDis, textScreen, nextFrame);
                helpPages[3] = textScreen.items;
                textScreen.items = helpPages[0];
            }
            textDis.close();
            // The about screen (section 7) ends with a version line read from the MIDlet-Version
            // property.
            if (section == 7) {
                textScreen.addText(2, texts[25] + ": " + midlet.getAppProperty("MIDlet-Version"));
            }
            textScreen.layout();
            setScreen(textScreen);
        } catch (Exception e) {
        }
    }

    /**
     * Reads one help page: a count, a heading, then pairs of an icon caption and a paragraph. The
     * count includes the heading and both strings of every pair. For a count of 5 the heading is
     * read, then the loop takes two pairs while remaining goes 4, 2, 0. Each caption uses the next
     * frame of image 38. The next frame number is returned, so numbering continues across pages.
     */
    private byte readHelpPage(DataInputStream dataInputStream, ItemList textScreen, byte imageFrame) throws IOException {
        textScreen.items = new Vector();
        int remaining = dataInputStream.readShort();
        textScreen.addText(1, dataInputStream.readUTF());
        for (remaining--; remaining > 0; remaining--) {
            Item[] row = new Item[2];
            byte[] imageData = new byte[]{38, 1, 15, 0, imageFrame++};
            row[0] = new Item(4, -1, imageData);
            row[1] = new Item(1, -1, dataInputStream.readUTF());
            textScreen.addText(9, row);
            remaining--;
            textScreen.addText(2, dataInputStream.readUTF());
        }
        return imageFrame;
    }

    /** Writes settings, save slots and high scores to the op RecordStore. */
    public final void saveGame() {
        // Record layout: sound mask, player name, title, saved flag, profile text, language,
        // unlocked level, a key and a shift, then slots 4 down to 0, each a short length and
        // encoded bytes, then five score and name pairs. run reads the same order, so both must
        // change together.
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeByte(GMIDlet.soundMask);
            out.writeUTF(playerName);
            out.writeUTF(playerTitle);
            out.writeBoolean(savedFlag);
            out.writeUTF(profileText);
            out.writeByte(currentLanguage);
            out.writeByte(unlockedLevel);
            // The key is 1 to 253 and the shift 1 to 7, fresh on every save. Both advance per
            // byte, and the shift wraps modulo 8; at 0 a byte is only XORed.
            int key = 1 + Math.abs(random.nextInt() % 253);
            int shift = 1 + Math.abs(random.nextInt() % 7);
            out.writeByte(key);
            out.writeByte(shift);
            for (int slot = slotData.length - 1; slot >= 0; slot--) {
                byte[] levelData = slotData[slot];
                // An empty slot is stored as length 0, which the loader turns back into null.
                if (levelData != null) {
                    out.writeShort(levelData.length);
                    // Bytes are written from last to first, and the loader fills each array in the
                    // same reverse order.
                    for (int byteOffset = levelData.length - 1; byteOffset >= 0; byteOffset--) {
                        out.writeByte(rotateBits(key, shift, levelData[byteOffset]));
                        key = (byte) (key + 1);
                        shift = (byte) ((shift + 1) % 8);
                    }
                } else {
                    out.writeShort(0);
                }
            }
            for (int idx = 0; idx < 5; idx++) {
                out.writeLong(highScores[idx]);
                // writeUTF rejects null, so unused names are stored as empty strings.
                if (highScoreNames[idx] != null) {
                    out.writeUTF(highScoreNames[idx]);
                } else {
                    out.writeUTF("");
                }
            }
            byteStream.close();
            out.close();
            byte[] recordBytes = byteStream.toByteArray();
            boolean needDelete = false;
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("op", true);
                // A new store receives the record as its first entry, and later saves overwrite
                // record 1.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(recordBytes, 0, recordBytes.length);
                } else {
                    rs.setRecord(1, recordBytes, 0, recordBytes.length);
                }
            } catch (Exception e) {
                // Any store error deletes the whole store after closing it, so the next start
                // finds no record and uses defaults.
                needDelete = true;
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                    if (needDelete) {
                        RecordStore.deleteRecordStore("op");
                    }
                } catch (RecordStoreException e) {
                }
            }
        } catch (IOException e) {
        }
    }

    /** Shows the result screens after a race ends; won tells whether it was won. */
    public final void showResults(ItemList previousMenu, ItemList continueMenu, boolean won) {
        GMIDlet.stopSound();
        // Each party unit's sortKey is copied into racerPoints at its partyIndex before the game
        // is destroyed below.
        for (int slot = 0; slot < Unit.party.length; slot++) {
            Unit unit = Unit.party[slot];
            if (unit != null) {
                racerPoints[unit.partyIndex] = unit.sortKey;
            }
        }
        this.lastRaceWon = won;
        // A campaign win advances the level; whether levels remain decides what the continue menu
        // offers.
        if (campaignMode && won) {
            campaignLevel++;
            if (campaignLevel < campaignLength) {
                // While levels remain, OK leads to the shop and back to the save slots. The game
                // state is captured into slot 0 and written to storage, so the next level can be
                // loaded later.
                continueMenu.okItem = shopItem;
                continueMenu.backItem = saveItem;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                try {
                    Game.saveState(dataOutputStream);
                    slotData[0] = outputStream.toByteArray();
                } catch (IOException e) {
                } finally {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                    }
                }
                saveGame();
                continueMenu.listener = this;
            } else {
                // The last level sends the player to the main menu; a single-race campaign also
                // offers restart.
                continueMenu.okItem = mainMenuItem;
                if (campaignLength == 1) {
                    continueMenu.backItem = restartItem;
                    continueMenu.listener = this;
                }
            }
            // A newly reached level is recorded and announced on an extra screen whose OK leads on
            // to previousMenu. This needs levels left, while the rank screen below needs all
            // levels done, so the two never appear together.
            if (campaignLevel > unlockedLevel && campaignLevel < campaignLength) {
                unlockedLevel = campaignLevel;
                saveGame();
                ItemList continueScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
                continueScreen.state = 4608;
                continueScreen.align = Graphics.TOP | Graphics.HCENTER;
                continueScreen.originX = getWidth() - 2 >> 1;
                continueScreen.originY = 8;
                continueScreen.addText(2, texts[41]);
                Item levelNameItem = new Item(1, 36, null);
                // Label id 36 reads texts[36], so the name item shows the newly reached level's
                // name.
                texts[36] = levelNames[campaignLevel << 1];
                levelNameItem.gap = 6;
                continueScreen.addItem(levelNameItem);
                // The preview image is copied into slot 22 and added only when that level's
                // background loaded.
                GMIDlet.images[22] = backgrounds[levelBackgrounds[campaignLevel]];
                if (GMIDlet.images[22] != null) {
                    continueScreen.addItem(new Item(4, null, new byte[]{22, Graphics.TOP | Graphics.HCENTER}));
                }
                continueScreen.okItem = new Item(3, 0, previousMenu);
                continueScreen.layout();
                continueScreen.listener = this;
                previousMenu = continueScreen;
            }
        } else if (campaignMode && !won) {
            // A lost campaign race offers only the main menu.
            continueMenu.okItem = mainMenuItem;
            continueMenu.backItem = null;
            continueMenu.listener = this;
        } else {
            // Outside campaign mode both main menu and restart are offered.
            continueMenu.okItem = mainMenuItem;
            continueMenu.backItem = restartItem;
            continueMenu.listener = this;
        }
        // Finishing the whole campaign in the top three adds a rank screen with messages 13 to 15
        // by rank. First place also shows image 21 when it exists.
        if (campaignMode && won && campaignLevel == campaignLength && Unit.playerRank < 4) {
            ItemList rankScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
            rankScreen.state = 4736;
            rankScreen.align = Graphics.TOP | Graphics.HCENTER;
            rankScreen.originX = getWidth() - 2 >> 1;
            rankScreen.originY = 8;
            if (Unit.playerRank == 1 && GMIDlet.images[21] != null) {
                rankScreen.addItem(new Item(4, null, new byte[]{21, Graphics.TOP | Graphics.HCENTER}));
            }
            rankScreen.addItem(new Item(1, -1, " "));
            rankScreen.addText(2, messages[13 + Unit.playerRank - 1]);
            rankScreen.okItem = new Item(3, 0, previousMenu);
            rankScreen.layout();
            rankScreen.listener = this;
            previousMenu = rankScreen;
        }
        // previousMenu now points at the last extra screen built, so the rank or unlock screen
        // shows first and its OK leads to the menu passed in.
        setScreen(previousMenu);
        playScreen.destroy();
        playScreen = null;
        // Sound 2 follows a win and sound 3 a loss.
        GMIDlet.playSound(won ? 2 : 3);
    }

    /**
     * Advances the splash by the time elapsed since startTime. After 1.5 s the logo phase (-2)
     * gives way to the brand image (-3), and after 5.5 s to the loaded state (-1). The logo images
     * are dropped on the first change and the brand image on the second. Returns true only in the
     * loaded state. run calls it between loading steps so the phases advance while loading goes
     * on.
     */
    private boolean checkSplash(long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        if (screenState == -2 && elapsed > 1500L) {
            screenState = -3;
            releaseSplashImages();
            render();
            flushGraphics();
            return false;
        }
        if (screenState == -3 && elapsed > 5500L) {
            screenState = -1;
            splashImage = null;
            render();
            flushGraphics();
            return true;
        }
        if (screenState == -1) {
            return true;
        }
        return false;
    }

    public final void run() {
        long splashEnd = 0L;
        long startTime = System.currentTimeMillis();
        if (loadState == 0) {
            try {
                // The canvas is made current before painting, since the splash is drawn here.
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                loadSplashImages();
                screenState = -2;
                render();
                try {
                    DataInputStream brandStream = new DataInputStream(getClass().getResourceAsStream("/br"));
                    splashImage = GMIDlet.readImage(brandStream, -1);
                    brandStream.close();
                } catch (Exception e) {
                }
                // The splash must last at least 3 s from this point; the sleep near the end of
                // loading waits out any rest.
                splashEnd = System.currentTimeMillis() + 3000L;
                ItemList.canvas = this;
                DataInputStream tuneStream = new DataInputStream(getClass().getResourceAsStream("/fr"));
                GMIDlet.readTunes(tuneStream);
                tuneStream.close();
                checkSplash(startTime);
                // /l is read in one fixed order through the rest of this block: image count, key
                // codes, two audio flags, images, game tables, level backgrounds, options and
                // sounds.
                DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/l"));
                GMIDlet.allocateImages(dataStream.readShort(), 0);
                dataStream.readFully(GMIDlet.keyCodes);
                byte firstFlag = dataStream.readByte();
                // The second flag byte is passed first and the first byte second.
                GMIDlet.setAudioFlags(dataStream.readByte(), firstFlag);
                checkSplash(startTime);
                DataInputStream barStream = new DataInputStream(getClass().getResourceAsStream("/lb"));
                progressBar = new Overlay();
                progressBar.load(barStream);
                progressBar.mode = 1;
                progressBar.prepare();
                barStream.close();
                checkSplash(startTime);
                // Images 0 and 1 are read before the loading screen appears, so render can draw
                // them on it. imageIndex ends at 2.
                int imageIndex = 0;
                imageIndex++;
                GMIDlet.readImage(dataStream, 0);
                imageIndex++;
                GMIDlet.readImage(dataStream, 1);
                checkSplash(startTime);
                ItemList loadingScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
                loadingScreen.originX = (getWidth() - 2) / 2;
                loadingScreen.originY = 0;
                Item barItem = new Item(6, null, progressBar);
                // The gap pushes the bar 70 pixels above the bottom of the screen.
                barItem.gap = getHeight() - 70;
                loadingScreen.addItem(barItem);
                loadingScreen.layout();
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                setScreen(loadingScreen);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
                checkSplash(startTime);
                // The remaining images move the bar from 0 to 9. With imageLimit 30, image 15
                // gives 15 * 9 / 30 = 4.
                while (imageIndex < GMIDlet.imageLimit) {
                    GMIDlet.readImage(dataStream, imageIndex++);
                    progressBar.setProgress(0, imageIndex * 9 / GMIDlet.imageLimit);
                    render();
                }
                campaignLength = dataStream.readByte();
                // The stored byte is halved to give carCount.
                carCount = dataStream.readByte() / 2;
                byte listSpriteIndex = dataStream.readByte();
                byte hudSpriteIndex = dataStream.readByte();
                byte sceneSpriteIndex = dataStream.readByte();
                byte hitEffectSpriteIndex = -1;
                baseStats = new byte[dataStream.readShort()];
                dataStream.read(baseStats);
                short levelsLength = dataStream.readShort();
                // A copy of the starting upgrade levels is kept, so a new game can undo purchases.
                Game.upgradeLevels = new byte[levelsLength];
                Game.initialUpgradeLevels = new byte[levelsLength];
                dataStream.read(Game.upgradeLevels);
                System.arraycopy(Game.upgradeLevels, 0, Game.initialUpgradeLevels, 0, levelsLength);
                // A short before each table set is read and ignored.
                dataStream.readShort();
                short tableCount = dataStream.readShort();
                terrainDeltaTables = new byte[tableCount][];
                for (int code = 0; code < tableCount; code++) {
                    terrainDeltaTables[code] = new byte[dataStream.readShort()];
                    dataStream.read(terrainDeltaTables[code]);
                }
                checkSplash(startTime);
                dataStream.readShort();
                tableCount = dataStream.readShort();
                terrainSlopeTables = new byte[tableCount][];
                for (int code = 0; code < tableCount; code++) {
                    terrainSlopeTables[code] = new byte[dataStream.readShort()];
                    dataStream.read(terrainSlopeTables[code]);
                }
                levelBackgrounds = new byte[dataStream.readShort()];
                dataStream.readFully(levelBackgrounds);
                int optionCount = dataStream.readShort();
                while (--optionCount >= 0) {
                    // Only option tag 0 carries a byte, the hit-effect sprite index; other tags
                    // are read with no payload.
                    switch (dataStream.readByte()) {
                        case 0:
                            hitEffectSpriteIndex = dataStream.readByte();
                            break;
                        default:
                            break;
                    }
                }
                checkSplash(startTime);
                progressBar.setProgress(0, 10);
                render();
                GMIDlet.readSounds(dataStream);
                checkSplash(startTime);
                dataStream.close();
                GMIDlet.readFont(new DataInputStream(getClass().getResourceAsStream("/font")));
                progressBar.setProgress(0, 11);
                render();
                checkSplash(startTime);
                // /spr holds a count and that many overlays, each stored in Overlay.all at its
                // index. The first carCount entries are the cars: the shop, the setup screen and
                // the loop below index them by car number.
                DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/spr"));
                short spriteCount = spriteStream.readShort();
                Overlay.allocate(spriteCount);
                for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
                    Overlay sprite = new Overlay();
                    sprite.load(spriteStream);
                    sprite.index = spriteIndex;
                    Overlay.all[spriteIndex] = sprite;
                    checkSplash(startTime);
                    render();
                }
                spriteStream.close();
                // There is one background per two levels. Each is read into image slot 22 and
                // captured before the next read overwrites the slot.
                backgrounds = new Image[campaignLength >> 1];
                for (int backgroundIndex = 0; backgroundIndex < backgrounds.length; backgroundIndex++) {
                    if (backgrounds[backgroundIndex] == null) {
                        loadBackgroundSprite(backgroundIndex);
                        backgrounds[backgroundIndex] = GMIDlet.images[22];
                        Thread.yield();
                        if (startTime > 0L) {
                            checkSplash(startTime);
                        }
                    }
                }
                // Each car is prepared in stance 1 and then set back to stance 0.
                for (int spriteIndex = 0; spriteIndex < carCount; spriteIndex++) {
                    Overlay sprite = Overlay.all[spriteIndex];
                    sprite.stance = 1;
                    sprite.prepare();
                    sprite.stance = 0;
                    checkSplash(startTime);
                }
                progressBar.setProgress(0, 15);
                render();
                // The list cursor, HUD, scene and hit effect are new overlays built from the
                // overlays at the indexes read from /l. The cursor and hit effect also start
                // playing animation 0.
                ItemList.cursor = new Overlay(Overlay.all[listSpriteIndex]);
                ItemList.cursor.prepare();
                ItemList.cursor.reset();
                ItemList.cursor.play(0, false);
                checkSplash(startTime);
                Game.hud = new Overlay(Overlay.all[hudSpriteIndex]);
                Game.hud.prepare();
                checkSplash(startTime);
                Game.scene = new Overlay(Overlay.all[sceneSpriteIndex]);
                Game.scene.prepare();
                checkSplash(startTime);
                Game.hitEffect = new Overlay(Overlay.all[hitEffectSpriteIndex]);
                Game.hitEffect.prepare();
                Game.hitEffect.reset();
                Game.hitEffect.dirty = false;
                Game.hitEffect.play(0, false);
                checkSplash(startTime);
                Game.buildBackdrop(getWidth(), getHeight(), campaignLength);
                ItemList.canvas = this;
                progressBar.begin();
            } catch (IOException e) {
            }
            DataInputStream saveStream = null;
            RecordStore recordStore = null;
            boolean needDelete = false;
            try {
                // The store is opened without creating it. If it or record 1 is missing, the store
                // is deleted and saveStream stays null.
                recordStore = RecordStore.openRecordStore("op", false);
                saveStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            } catch (Exception e) {
                needDelete = true;
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }
                if (needDelete) {
                    try {
                        RecordStore.deleteRecordStore("op");
                    } catch (RecordStoreException e) {
                    }
                }
            }
            highScores = new long[5];
            highScoreNames = new String[5];
            // With saveStream null the first read throws, so a missing or damaged record lands in
            // the catch, which clears the scores and sets unlockedLevel to 0. Fields read before a
            // failure keep their values.
            try {
                GMIDlet.soundMask = saveStream.readByte();
                playerName = saveStream.readUTF();
                playerTitle = saveStream.readUTF();
                savedFlag = saveStream.readBoolean();
                profileText = saveStream.readUTF();
                currentLanguage = saveStream.readByte();
                unlockedLevel = saveStream.readByte();
                byte key = saveStream.readByte();
                byte shift = saveStream.readByte();
                // Slots are decoded in saveGame's order: slot 4 first, bytes last to first, with
                // the key and shift advanced per byte.
                for (int idx = slotData.length - 1; idx >= 0; idx--) {
                    byte[] levelData = null;
                    short dataLen = saveStream.readShort();
                    // A length of 0 leaves the slot null.
                    if (dataLen > 0) {
                        levelData = new byte[dataLen];
                        for (int b = levelData.length - 1; b >= 0; b--) {
                            levelData[b] = (byte) unrotateBits(key, shift, saveStream.readByte());
                            key++;
                            shift = (byte) ((shift + 1) % 8);
                        }
                    }
                    slotData[idx] = levelData;
                }
                for (int idx = 0; idx < 5; idx++) {
                    highScores[idx] = saveStream.readLong();
                    highScoreNames[idx] = saveStream.readUTF();
                }
            } catch (Exception e) {
                for (int idx = 0; idx < 5; idx++) {
                    highScores[idx] = 0L;
                    highScoreNames[idx] = null;
                }
                unlockedLevel = 0;
            } finally {
                if (saveStream != null) {
                    try {
                        saveStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // A listed language is kept only if its text file opens. A missing resource makes
            // closing the wrapper fail on a null stream, and that name is dropped. Kept names are
            // packed to the front, so only entries below languageCount are valid.
            DataInputStream langStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
            try {
                languageNames = GMIDlet.readStringArray(langStream);
                languageCount = 0;
                for (int lang = 0; lang < languageNames.length; lang++) {
                    try {
                        new DataInputStream(getClass().getResourceAsStream("/text__" + languageNames[lang] + ".txt")).close();
                        System.gc();
                    } catch (Exception e) {
                        languageNames[lang] = null;
                        continue;
                    }
                    languageNames[languageCount++] = languageNames[lang];
                    checkSplash(startTime);
                }
                langStream.close();
            } catch (Exception e) {
            }
            boolean selectLang = false;
            // With no stored language, the first name the device locale starts with is picked, so
            // a name "de" matches locale "de-DE"; otherwise language 0. selectLang then makes the
            // first screen the language picker.
            if (currentLanguage < 0) {
                String locale = System.getProperty("microedition.locale");
                if (locale == null) {
                    currentLanguage = 0;
                } else {
                    currentLanguage = 0;
                    while (currentLanguage < languageCount && !locale.startsWith(languageNames[currentLanguage])) {
                        currentLanguage++;
                    }
                    if (currentLanguage >= languageCount) {
                        currentLanguage = 0;
                    }
                }
                selectLang = true;
            }
            loadTexts();
            progressBar.setProgress(0, 11);
            render();
            // The loaded state lets setScreen move to the menu state once the main or language
            // menu is shown.
            screenState = -1;
            splashImage = null;
            mainMenu = new ItemList(getWidth() - 2, getHeight(), -1, -1);
            mainMenu.animated = true;
            mainMenu.state = 0;
            // Item ids select their label text. Several items share id 6, so handleItem tells them
            // apart by reference.
            quickPlayItem = new Item(0, 38);
            campaignItem = new Item(0, 10);
            beginItem = new Item(0, 6);
            levelSelectItem = new Item(0, 6);
            shopItem = new Item(0, 6);
            loadItem = new Item(0, 26);
            saveItem = new Item(0, 27);
            settingsItem = new Item(0, 3);
            helpItem = new Item(0, 7);
            aboutItem = new Item(0, 8);
            exitItem = new Item(0, 1);
            highScoresItem = new Item(0, 28);
            resetScoresItem = new Item(0, 29);
            playItem = new Item(0, 4);
            mainMenu.addItem(playItem);
            mainMenu.addItem(settingsItem);
            mainMenu.addItem(helpItem);
            mainMenu.addItem(aboutItem);
            mainMenu.addItem(exitItem);
            mainMenu.layout();
            mainMenu.listener = this;
            resumeItem = new Item(0, 17);
            continueItem = new Item(0, 6);
            // Type 3 items carry a target screen as their value; this one leads back to the main
            // menu.
            mainMenuItem = new Item(3, 2, mainMenu);
            restartItem = new Item(0, 5);
            quitItem = new Item(0, 13);
            // The pause menu shares the settings and help items with the main menu, so handleItem
            // treats them the same in both.
            pauseMenu = new ItemList(getWidth() - 2, getHeight(), -1, -1);
            pauseMenu.animated = true;
            pauseMenu.addItem(resumeItem);
            pauseMenu.addItem(restartItem);
            pauseMenu.addItem(settingsItem);
            pauseMenu.addItem(helpItem);
            pauseMenu.addItem(quitItem);
            pauseMenu.animated = true;
            pauseMenu.layout();
            pauseMenu.listener = this;
            progressBar.setProgress(0, 12);
            render();
            // Sound and music use the same pair of option labels.
            int[] toggleOptions = new int[]{22, 21};
            soundItem = new Item(0, toggleOptions, null);
            soundItem.captionId = 18;
            musicItem = new Item(0, toggleOptions, null);
            musicItem.captionId = 19;
            // The language picker exists only when more than one language loaded; each option is
            // labelled with text 12.
            if (languageCount > 1) {
                int[] languageIds = new int[languageCount];
                for (int langIdx = 0; langIdx < languageCount; langIdx++) {
                    languageIds[langIdx] = 12;
                }
                languageItem = new Item(0, languageIds, null);
                languageItem.captionId = 11;
            }
            progressBar.setProgress(0, 13);
            render();
            // The rest of the 3-second minimum splash time is slept out here.
            long remainingSplash = splashEnd - System.currentTimeMillis();
            if (remainingSplash > 0L) {
                try {
                    Thread.sleep(remainingSplash);
                } catch (InterruptedException e) {
                }
            }
            // On first run with several languages the picker comes first, and its back item leads
            // to the main menu.
            if (selectLang && languageCount > 1) {
                languageMenu = new ItemList(getWidth() - 2, getHeight(), -1, -1);
                languageMenu.animated = true;
                languageItem.selection = currentLanguage;
                languageItem.gap = languageMenu.height >> 2;
                languageMenu.addItem(languageItem);
                settingsBackItem = new Item(3, 0, mainMenu);
                languageMenu.backItem = settingsBackItem;
                languageMenu.layout();
                languageMenu.listener = this;
                setScreen(languageMenu);
            } else {
                setScreen(mainMenu);
            }
            // Sound 0 plays when it was loaded, otherwise sound 6.
            if (GMIDlet.sounds[0] != null) {
                GMIDlet.playSound(0);
                return;
            }
            GMIDlet.playSound(6);
        }
    }

    /**
     * Reads /bgs followed by the index into image slot 22. Errors leave the slot as it was, and
     * run copies whatever slot 22 then holds.
     */
    private void loadBackgroundSprite(int backgroundIndex) {
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bgs" + backgroundIndex));
            try {
                GMIDlet.readImage(dataInputStream, 22);
            } catch (IOException e) {
            }
            dataInputStream.close();
        } catch (IOException e) {
        }
    }

    public static final String longToString(long longValue) {
        return Long.toString(longValue);
    }

    public final void keyPressed(int keyCode) {
        // '#' arms a three-key sequence: 56* moves the race to 10 units before the finish, 61*
        // adds 15000 coins, 57* deletes the save store and 58* also deletes the level-pack store.
        // These keys still reach the screen handling below.
        if (cheatMode) {
            keyBuffer.append((char) keyCode);
            if (keyBuffer.length() == 3) {
                String cheatStr = keyBuffer.toString();
                if (cheatStr.equals("56*") && playScreen != null) {
                    // Race positions are kept in sixteenths: the distance is (finishX - 10) << 4
                    // and the column is that value >> 4.
                    playScreen.scrollDistance = playScreen.finishX - 10 << 4;
                    playScreen.scrollColumn = playScreen.scrollDistance >> 4;
                    playScreen.objectIndex = playScreen.finishIndex;
                } else if (cheatStr.equals("61*")) {
                    Game.coins += 15000;
                } else if (cheatStr.equals("57*")) {
                    deleteSaves(0);
                } else if (cheatStr.equals("58*")) {
                    deleteSaves(1);
                }
                // The buffer is emptied after every third key, whether or not the sequence
                // matched.
                keyBuffer.setLength(0);
                cheatMode = false;
            }
        } else if (keyCode == KEY_POUND) { // '#' starts a cheat sequence
            cheatMode = true;
        }
        if (screenState == 1) {
            // During a race, keyCodes[11] opens the pause menu and stops sound; other keys go to
            // the game.
            if (keyCode == GMIDlet.keyCodes[11]) {
                playScreen.pause();
                pauseMenu.layout();
                setScreen(pauseMenu);
                Thread.yield();
                GMIDlet.stopSound();
                return;
            }
            playScreen.keyPressed(keyCode);
            return;
        }
        if (currentScreen != null) {
            boolean needsRender = false;
            // On the shop, keyCodes[7] or the 2 key moves the row cursor back and keyCodes[8] or
            // the 8 key moves it forward, both wrapping around four rows.
            if (currentScreen == shopScreen) {
                if (keyCode == GMIDlet.keyCodes[7] || keyCode == KEY_NUM2) {
                    selectedUpgrade--;
                    if (selectedUpgrade < 0) {
                        selectedUpgrade = 3;
                    }
                    needsRender = true;
                } else if (keyCode == GMIDlet.keyCodes[8] || keyCode == KEY_NUM8) {
                    selectedUpgrade++;
                    if (selectedUpgrade >= 4) {
                        selectedUpgrade = 0;
                    }
                    needsRender = true;
                } else if (keyCode == GMIDlet.keyCodes[10] || keyCode == KEY_NUM6) {
                    // Buys a column when base plus paid is under 5 and the coins cover the row
                    // price; the new paid count goes back into the high nibble. A byte of 0x13
                    // with 600 coins becomes 0x23, and the coins drop to 0.
                    int upgradeIndex = selectedCar * 4 + selectedUpgrade;
                    int baseColumns = Game.upgradeLevels[upgradeIndex] & 7;
                    int paidColumns = Game.upgradeLevels[upgradeIndex] >> 4;
                    if (baseColumns + paidColumns < 5 && Game.coins >= UPGRADE_COSTS[selectedUpgrade]) {
                        paidColumns++;
                        Game.coins -= UPGRADE_COSTS[selectedUpgrade];
                        Game.upgradeLevels[upgradeIndex] = (byte) ((paidColumns << 4) + baseColumns);
                        needsRender = true;
                    }
                } else if (keyCode == GMIDlet.keyCodes[9] || keyCode == KEY_NUM4) {
                    // Only paid columns can be sold; base columns stay, and the price is refunded
                    // in full.
                    int upgradeIndex = selectedCar * 4 + selectedUpgrade;
                    int baseColumns = Game.upgradeLevels[upgradeIndex] & 7;
                    int paidColumns;
                    if ((paidColumns = Game.upgradeLevels[upgradeIndex] >> 4) > 0) {
                        paidColumns--;
                        Game.coins += UPGRADE_COSTS[selectedUpgrade];
                        Game.upgradeLevels[upgradeIndex] = (byte) ((paidColumns << 4) + baseColumns);
                        needsRender = true;
                    }
                } else if (keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[12] || keyCode == GMIDlet.keyCodes[3]) {
                    currentScreen.handleKey(keyCode);
                }
            } else if (currentScreen == setupScreen) {
                // On setup, keyCodes[7] or the 2 key steps the car colour up and keyCodes[8] or
                // the 8 key steps it down, wrapping within 0 to 3.
                if (keyCode == GMIDlet.keyCodes[7] || keyCode == KEY_NUM2 || keyCode == GMIDlet.keyCodes[8] || keyCode == KEY_NUM8) {
                    Overlay sprite = Overlay.all[selectedCar];
                    if (keyCode == GMIDlet.keyCodes[7] || keyCode == KEY_NUM2) {
                        if (++sprite.color >= 4) {
                            sprite.color = 0;
                        }
                    } else if (--sprite.color < 0) {
                        sprite.color = 3;
                    }
                    needsRender = true;
                } else if (keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10] || keyCode == KEY_NUM4 || keyCode == KEY_NUM6) {
                    // Sideways keys cycle through the cars; the newly shown car's sprite is reset
                    // and marked dirty so it redraws.
                    if (keyCode == GMIDlet.keyCodes[9] || keyCode == KEY_NUM4) {
                        if (--selectedCar < 0) {
                            selectedCar = carCount - 1;
                        }
                    } else if (++selectedCar >= carCount) {
                        selectedCar = 0;
                    }
                    Overlay sprite = Overlay.all[selectedCar];
                    sprite.reset();
                    sprite.dirty = true;
                    needsRender = true;
                } else if (keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[12] || keyCode == GMIDlet.keyCodes[3]) {
                    currentScreen.handleKey(keyCode);
                }
            } else if (currentScreen == levelChooser) {
                // Sideways keys cycle through all levels. A level past unlockedLevel shows the
                // lock text and loses its OK item, so it can't be started.
                if (keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10] || keyCode == KEY_NUM4 || keyCode == KEY_NUM6) {
                    if (keyCode == GMIDlet.keyCodes[9] || keyCode == KEY_NUM4) {
                        if (--campaignLevel < 0) {
                            campaignLevel = campaignLength - 1;
                        }
                    } else if (++campaignLevel >= campaignLength) {
                        campaignLevel = 0;
                    }
                    GMIDlet.images[22] = backgrounds[levelBackgrounds[campaignLevel]];
                    texts[36] = levelNames[campaignLevel << 1];
                    if (campaignLevel <= unlockedLevel) {
                        texts[37] = "";
                        levelChooser.okItem = continueItem;
                    } else {
                        texts[37] = lockedText;
                        levelChooser.okItem = null;
                    }
                    levelChooser.layout();
                    needsRender = true;
                } else if (keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[12] || keyCode == GMIDlet.keyCodes[3]) {
                    currentScreen.handleKey(keyCode);
                }
            } else if ((currentScreen.state & 2048) != 0) {
                if (keyCode == GMIDlet.keyCodes[10] || keyCode == GMIDlet.keyCodes[9] || keyCode == KEY_NUM4 || keyCode == KEY_NUM6) {
                    if (keyCode == GMIDlet.keyCodes[10] || keyCode == KEY_NUM6) {
                        if (currentScreen.canScrollRight) {
                            currentScreen.canScrollLeft = true;
                            if (++helpPage == helpPages.length - 1) {
                                currentScreen.canScrollRight = false;
                            } else {
                                currentScreen.canScrollRight = true;
                            }
                        }
                    } else {
                        if (currentScreen.canScrollLeft) {
                            currentScreen.canScrollRight = true;
                            if (--helpPage == 0) {
                                currentScreen.canScrollLeft = false;
                            } else {
                                currentScreen.canScrollLeft = true;
                            }
                        }
                    }
                    currentScreen.items = helpPages[helpPage];
                    currentScreen.layout();
                    needsRender = true;
                } else {
                    currentScreen.handleKey(keyCode);
                }
            } else {
                currentScreen.handleKey(keyCode);
            }
            // Only the custom key handling above needs a repaint here; the list calls handle their
            // own.
            if (needsRender) {
                render();
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Key releases matter only during a race.
        if (screenState == 1) {
            playScreen.keyReleased(keyCode);
        }
    }

    public final void handleItem(Item item, ItemList itemList) {
        // Lists call this when an item is chosen, and it picks the action by comparing references.
        // The first if/else chain covers play, quick play, campaign, shop, level select, race
        // start, resume, about, help and score reset. The independent checks after it handle the
        // rest, most returning once done.
        if (item == null) {
            return;
        }
        if (item == playItem) {
            // A new play menu is built each time; its back item returns to the main menu.
            playMenu = new ItemList(getWidth() - 2, getHeight(), -1, -1);
            playMenu.addItem(quickPlayItem);
            playMenu.addItem(campaignItem);
            playMenu.addItem(loadItem);
            playMenu.addItem(highScoresItem);
            playMenu.backItem = new Item(3, 14, mainMenu);
            playMenu.layout();
            playMenu.animated = true;
            playMenu.listener = this;
            setScreen(playMenu);
        } else if (item != quickPlayItem && item != campaignItem) {
            if (item == shopItem) {
                shopScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
                shopScreen.state = 768;
                ItemList.canvas = this;
                shopScreen.align = Graphics.TOP | Graphics.HCENTER;
                shopScreen.originX = (shopScreen.width >> 1) + 20;
                Overlay sprite = Overlay.all[selectedCar];
                sprite.reset();
                sprite.dirty = true;
                // OK reads "begin" on the first level and "continue" after that.
                if (campaignLevel == 0) {
                    shopScreen.okItem = beginItem;
                } else {
                    shopScreen.okItem = continueItem;
                }
                shopScreen.backItem = mainMenuItem;
                shopScreen.layout();
                shopScreen.listener = this;
                setScreen(shopScreen);
            } else if (item == levelSelectItem) {
                // setupScreen is cleared so render no longer treats the list as the car setup.
                setupScreen = null;
                levelChooser = new ItemList(getWidth() - 2, getHeight(), -1, -1);
                levelChooser.state = 1552;
                levelChooser.originY = 45;
                levelChooser.originX = levelChooser.width >> 1;
                levelChooser.align = Graphics.TOP | Graphics.HCENTER;
                levelChooser.addItem(new Item(1, 35, null));
                levelChooser.addItem(new Item(1, 36, null));
                GMIDlet.images[22] = backgrounds[levelBackgrounds[campaignLevel]];
                levelChooser.addItem(new Item(4, null, new byte[]{22, Graphics.TOP | Graphics.HCENTER}));
                Item lockedItem = new Item(1, 37, null);
                lockedItem.gap = 4;
                levelChooser.addItem(lockedItem);
                // The chooser is capped at 160 pixels tall.
                levelChooser.maxHeight = 160;
                texts[36] = levelNames[campaignLevel << 1];
                levelChooser.backItem = new Item(3, 14, playMenu);
                if (campaignLevel <= unlockedLevel) {
                    texts[37] = "";
                    levelChooser.okItem = continueItem;
                } else {
                    texts[37] = lockedText;
                    levelChooser.okItem = null;
                }
                levelChooser.layout();
                levelChooser.listener = this;
                setScreen(levelChooser);
            } else if (item != beginItem && item != continueItem && item != restartItem) {
                if (item == resumeItem) {
                    // A null screen hands control back to the paused race.
                    setScreen(null);
                    GMIDlet.playSound(1);
                } else if (item == aboutItem) {
                    buildTextScreen(7, itemList);
                } else if (item == helpItem) {
                    buildTextScreen(3, itemList);
                } else if (item == resetScoresItem) {
                    ItemList confirmScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
                    confirmScreen.originX = confirmScreen.width / 2;
                    confirmScreen.align = Graphics.TOP | Graphics.HCENTER;
                    confirmScreen.addLabel(2, 30, null);
                    // The confirm item is created once and reused, so the reference check below
                    // matches it.
                    if (confirmResetItem == null) {
                        confirmResetItem = new Item(0, 23);
                    }
                    confirmScreen.okItem = confirmResetItem;
                    confirmScreen.backItem = new Item(3, 24, itemList);
                    confirmScreen.listener = this;
                    confirmScreen.layout();
                    setScreen(confirmScreen);
                } else if (item == confirmResetItem) {
                    // Fresh arrays clear every score and name, and the cleared table is saved at
                    // once.
                    highScores = new long[5];
                    highScoreNames = new String[5];
                    rankedScore = 0L;
                    saveGame();
                    ItemList scoreScreen = buildHighScores(-1, -1);
                    scoreScreen.okItem = new Item(3, 0, playMenu);
                    scoreScreen.backItem = null;
                    setScreen(scoreScreen);
                }
            } else {
                // Begin, continue and restart all start a race: any old game is destroyed first.
                levelChooser = null;
                if (playScreen != null) {
                    playScreen.destroy();
                    playScreen = null;
                }
                // campaignLevel goes back to 0 for begin, for single-level campaigns, and for
                // restart on level 0; Game.loadState(null) is then called. In the other cases it
                // is called only outside campaign mode.
                if (item != beginItem && campaignLength != 1 && (item != restartItem || campaignLevel != 0)) {
                    if (!campaignMode) {
                        try {
                            Game.loadState(null);
                        } catch (IOException e) {
                        }
                    }
                } else {
                    campaignLevel = 0;
                    try {
                        Game.loadState(null);
                    } catch (IOException e) {
                    }
                }
                if (item == restartItem) {
                    // A restart restores the coin count held by Game.startCoins.
                    Game.coins = Game.startCoins;
                }
                playScreen = new Game(this);
                setScreen(buildTrackIntro(false));
                // Restart is put back into the pause menu at position 1 if missing, with focus
                // back on the first entry.
                if (!pauseMenu.items.contains(restartItem)) {
                    pauseMenu.items.insertElementAt(restartItem, 1);
                    restartItem.owner = pauseMenu;
                    pauseMenu.focusIndex = 0;
                    pauseMenu.layout();
                }
                playScreen.start();
            }
        } else {
            // Quick play and campaign both start at level 0 with pack 1. Passing the old pack lets
            // loadPackTexts reload names only when the pack changed.
            campaignLevel = 0;
            int storedPack = levelPack;
            campaignMode = item == campaignItem;
            levelPack = 1;
            loadPackTexts(storedPack);
            setupScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
            setupScreen.state = 520;
            ItemList.canvas = this;
            setupScreen.align = Graphics.TOP | Graphics.HCENTER;
            setupScreen.originX = (setupScreen.width >> 1) + 20;
            Overlay sprite = Overlay.all[selectedCar];
            sprite.reset();
            sprite.dirty = true;
            // Upgrades are reset from the copy kept during loading.
            System.arraycopy(Game.initialUpgradeLevels, 0, Game.upgradeLevels, 0, Game.upgradeLevels.length);
            if (campaignMode) {
                setupScreen.okItem = shopItem;
                // A new campaign starts with 600 coins and leads to the shop; quick play starts
                // with none and goes straight to level select.
                if (campaignLevel == 0) {
                    Game.coins = 600;
                }
            } else {
                Game.coins = 0;
                setupScreen.okItem = levelSelectItem;
            }
            setupScreen.backItem = new Item(3, 14, playMenu);
            setupScreen.layout();
            setupScreen.listener = this;
            setScreen(setupScreen);
        }
        // Reset is offered as the back action only when at least one score exists.
        if (item == highScoresItem) {
            ItemList scoreScreen = buildHighScores(-1, -1);
            scoreScreen.okItem = new Item(3, 0, playMenu);
            if (highScores[0] == 0L) {
                scoreScreen.backItem = null;
            } else {
                scoreScreen.backItem = resetScoresItem;
            }
            setScreen(scoreScreen);
        }
        if (item == exitItem) {
            midlet.exitApp();
            return;
        }
        if (item == quitItem) {
            setScreen(mainMenu);
            // Quitting a race destroys the game and plays sound 0 on the main menu.
            playScreen.destroy();
            playScreen = null;
            GMIDlet.playSound(0);
            return;
        }
        if (item == settingsItem) {
            ItemList settingsScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
            settingsScreen.animated = true;
            settingsScreen.maxHeight = 80;
            // Both toggles are read from the current audio settings each time the screen opens.
            // The language option is offered only outside a race.
            soundItem.selection = GMIDlet.getSetting(3);
            settingsScreen.addItem(soundItem);
            musicItem.selection = GMIDlet.getSetting(4);
            settingsScreen.addItem(musicItem);
            if (playScreen == null && languageCount > 1) {
                languageItem.selection = currentLanguage;
                settingsScreen.addItem(languageItem);
            }
            // The back item returns to whichever list opened the settings.
            settingsBackItem = new Item(3, 14, itemList);
            settingsScreen.backItem = settingsBackItem;
            settingsScreen.listener = this;
            settingsScreen.layout();
            setScreen(settingsScreen);
            return;
        }
        if (item == soundItem) {
            // Changing a toggle applies it at once through audio flag 3 or 4; it is stored when
            // the settings screen is left.
            GMIDlet.setAudioFlags(3, soundItem.selection);
            return;
        }
        if (item == musicItem) {
            GMIDlet.setAudioFlags(4, musicItem.selection);
            return;
        }
        if (languageCount > 1 && item == languageItem) {
            // Switching language reloads all texts and relabels the current screen at once.
            currentLanguage = (byte) languageItem.selection;
            loadTexts();
            currentScreen.updateLabels();
            return;
        }
        if (item == settingsBackItem) {
            // Leaving settings drops the back item, removes the gap the first-run picker gave the
            // language item, and saves the settings.
            settingsBackItem = null;
            if (languageItem != null) {
                languageItem.gap = 0;
            }
            saveGame();
            return;
        }
        if (item == loadItem) {
            // loadItem opens the slot list in its first mode (filled slots to load from); saveItem
            // opens the second (slots 1 to 4 to write into).
            saveMenu = buildSaveSlots(true, itemList);
            setScreen(saveMenu);
            return;
        }
        if (item == saveItem) {
            loadMenu = buildSaveSlots(false, itemList);
            setScreen(loadMenu);
            return;
        }
        // Picking a slot in the load list: the slot is found by its position in slotItems, its
        // state restored, campaign mode set, and the shop opened on that state.
        if (saveMenu != null && itemList == saveMenu && item.type != 3) {
            int slot;
            for (slot = 0; item != slotItems[slot]; slot++) {
            }
            if (item != null) {
                int storedPack = levelPack;
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(slotData[slot]));
                try {
                    Game.loadState(dataInputStream);
                } catch (Exception e) {
                } finally {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                    }
                }
                campaignMode = true;
                loadPackTexts(storedPack);
                handleItem(shopItem, itemList);
                return;
            }
        } else if (loadMenu != null && itemList == loadMenu && item.type != 3) {
            int slot;
            for (slot = 0; item != slotItems[slot]; slot++) {
            }
            if (item != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                try {
                    Game.saveState(dataOutputStream);
                    slotData[0] = null;
                    slotData[slot] = outputStream.toByteArray();
                } catch (IOException e) {
                } finally {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                    }
                }
                saveGame();
                ItemList previousScreen = (ItemList) itemList.backItem.value;
                previousScreen.backItem = mainMenuItem;
                setScreen(previousScreen);
            }
        }
    }

    private void loadPackTexts(int previousPack) {
        // For packs other than 1, the first level name is set back to defaultLevelName.
        if (levelPack != 1) {
            levelNames[0] = defaultLevelName;
        }
        // Level names and messages are reloaded through openTextStream(-1) only when the pack
        // changed; if reading fails, both stay null.
        if (levelPack != previousPack) {
            messages = null;
            levelNames = null;
            try {
                DataInputStream dataInputStream = openTextStream(-1);
                levelNames = GMIDlet.readStringArray(dataInputStream);
                messages = GMIDlet.readStringArray(dataInputStream);
                dataInputStream.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private final ItemList buildTrackIntro(boolean animateBar) {
        // Builds the pre-race screen with the level name under caption 31 and the level's
        // background. animateBar true starts the bar animation, and false sets it back to 0.
        ItemList introScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
        introScreen.state = 576;
        ItemList.canvas = this;
        introScreen.align = Graphics.TOP | Graphics.HCENTER;
        introScreen.originX = (getWidth() - 2) / 2;
        introScreen.originY = 41;
        Item levelText = introScreen.addText(1, levelNames[campaignLevel << 1]);
        levelText.captionId = 31;
        levelText.gap = 6;
        GMIDlet.images[22] = backgrounds[levelBackgrounds[campaignLevel]];
        introScreen.addItem(new Item(4, null, new byte[]{22, Graphics.TOP | Graphics.HCENTER}));
        if (animateBar) {
            progressBar.play(0, false);
        } else {
            progressBar.setProgress(0, 0);
        }
        introScreen.animated = false;
        introScreen.listener = this;
        introScreen.layout();
        return introScreen;
    }

    public final void setScreen(ItemList newScreen) {
        // Leaving the help screen releases its icon image and pages.
        if (currentScreen != null && (currentScreen.state & 2048) != 0 && (newScreen.state & 2048) == 0) {
            GMIDlet.images[38] = null;
            helpPages = null;
        }
        if (pendingScreen == newScreen) {
            pendingScreen = null;
        }
        // Slot items live only while a slot list is shown.
        if (newScreen != saveMenu && newScreen != loadMenu) {
            slotItems = null;
        }
        if (newScreen != null) {
            currentScreen = newScreen;
            // The loaded state becomes the menu state only on the main or language menu. A screen
            // shown mid-race also switches to the menu state, so render stops painting the game.
            if (screenState == -1 && (newScreen == mainMenu || newScreen == languageMenu)) {
                screenState = 2;
            }
            if (screenState == 1) {
                screenState = 2;
            }
            // Labels are refreshed on each show, so text changes such as a language switch appear.
            currentScreen.updateLabels();
            if (newScreen != saveMenu) {
                saveMenu = null;
            } else if (newScreen != loadMenu) {
                loadMenu = null;
            }
            render();
            return;
        }
        // A null screen resumes the race: the list animation thread is cleared, the state set to 1
        // and the game resumed.
        ItemList.thread = null;
        screenState = 1;
        playScreen.resume();
    }

    /** Inserts the score into the high score table; returns its rank or -1. */
    public final int checkPlayerRank(long score) {
        // A score enters only if it is positive and beats the last entry, or the last entry is
        // empty. It then bubbles down, swapping with each smaller entry and carrying names along.
        // Scores 900, 700, 500, 300, 0 with 600 become 900, 700, 600, 500, 300, and the method
        // returns 2; the rank counts from 0.
        int playerRank = Integer.MAX_VALUE;
        if (score > 0L && (score > highScores[4] || highScores[4] == 0L)) {
            String playerName = this.playerName;
            for (int idx = 0; idx < 5; idx++) {
                if (score > highScores[idx]) {
                    long savedScore = highScores[idx];
                    highScores[idx] = score;
                    score = savedScore;
                    String savedName = highScoreNames[idx];
                    highScoreNames[idx] = playerName;
                    playerName = savedName;
                    playerRank = Math.min(idx, playerRank);
                }
            }
        }
        if (playerRank == Integer.MAX_VALUE) {
            return -1;
        }
        return playerRank;
    }

    public final ItemList buildHighScores(int scoreFlags, int titleImage) {
        // An empty table shows centred label 33. Otherwise rows read "n: name score" until the
        // first zero entry, with the values right-aligned in a 72-pixel column.
        ItemList scoreScreen = new ItemList(getWidth() - 2, getHeight(), titleImage, -1);
        scoreScreen.maxHeight = 90;
        if (highScores[0] == 0L) {
            scoreScreen.originX = getWidth() >> 1;
            scoreScreen.align = Graphics.TOP | Graphics.HCENTER;
            scoreScreen.addLabel(1, 33, null);
        } else {
            scoreScreen.originX = getWidth() - 4 - 96;
            for (int idx = 0; idx < 5 && highScores[idx] != 0L; idx++) {
                String scoreName = highScoreNames[idx];
                Item entry = new Item(7, (idx + 1) + ": ",
                        (scoreName != null ? scoreName : "") + " " + longToString(highScores[idx]), 72);
                entry.align = 2;
                scoreScreen.addItem(entry);
            }
        }
        scoreScreen.layout();
        scoreScreen.listener = this;
        return scoreScreen;
    }

    public final ItemList buildSaveSlots(boolean saveMode, ItemList parentMenu) {
        // In the first mode only filled slots are listed, including automatic slot 0. In the
        // second mode slots 1 to 4 are listed, with empty ones as selectable label 20. A slot
        // whose info can't be read is emptied for good.
        ItemList saveScreen = new ItemList(getWidth() - 2, getHeight(), -1, -1);
        saveScreen.animated = true;
        saveScreen.maxHeight = 90;

        try {
            slotItems = new Item[5];
            int savedGames = 0;
            for (int slot = 0; slot < 5; slot++) {
                if (slotData[slot] != null && (saveMode || slot > 0)) {
                    String[] levelInfo = new String[2];
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(slotData[slot]));
                    int pack;
                    try {
                        pack = Game.readLevelInfo(dis, levelInfo);
                    } catch (IOException ioe) {
                        slotData[slot] = null;
                        if (!saveMode && slot > 0) {
                            slotItems[slot] = saveScreen.addLabel(0, 20, null);
                        }
                        continue;
                    } finally {
                        dis.close();
                    }
                    savedGames++;
                    // In load mode, slots from a pack other than currentVersion or 1 are shown as
                    // plain text with no slotItems entry, so they can't be picked.
                    if (!saveMode || pack == currentVersion || pack == 1) {
                        // Automatic slot 0 is labelled with texts[53], and the level name moves to
                        // the second field.
                        if (slot == 0) {
                            levelInfo[1] = levelInfo[0];
                            levelInfo[0] = texts[53];
                        }
                        slotItems[slot] = saveScreen.addText(8, levelInfo);
                        continue;
                    }
                    saveScreen.addText(2, levelInfo);
                } else if (!saveMode && slot > 0) {
                    slotItems[slot] = saveScreen.addLabel(0, 20, null);
                }
            }
            // With nothing to load, a label and a single OK back to the parent replace the back
            // item.
            if (saveMode && savedGames == 0) {
                saveScreen.addLabel(1, 20, null);
            } else {
                saveScreen.backItem = new Item(3, 14, parentMenu);
            }
            ((Item) saveScreen.items.elementAt(0)).gap = 3;
        } catch (IOException ioe) {
        }
        if (saveScreen.backItem == null) {
            saveScreen.okItem = new Item(3, 0, parentMenu);
        }
        saveScreen.layout();
        saveScreen.listener = this;
        return saveScreen;
    }

    /** Scrambles one saved byte: XOR with the key, then rotate right by the shift. */
    public static final int rotateBits(int key, int shift, int value) {
        // The byte is XORed with the key, then rotated right by the shift within 8 bits. With key
        // 3, shift 1 and value 5: 5 ^ 3 = 6, and 6 rotated right once gives 3.
        int result = value ^ key;
        return 0xff & ((0xff & result) >> shift | result << 8 - shift);
    }

    /** Reverses rotateBits. */
    public static final int unrotateBits(int key, int shift, int rotated) {
        // Rotates left by the shift, then XORs with the key. With key 3, shift 1 and value 3:
        // rotating gives 6, and 6 ^ 3 = 5.
        return (0xff & ((0xff & rotated) >> 8 - shift | rotated << shift)) ^ key;
    }

    /**
     * Type 0 deletes the save store; any higher type also deletes the level-pack store. Missing
     * stores are ignored.
     */
    public static final void deleteSaves(int type) {
        try {
            RecordStore.deleteRecordStore("op");
        } catch (RecordStoreException e) {
        }
        if (type > 0) {
            try {
                RecordStore.deleteRecordStore("le");
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Pack 1 reads from resources: /l plus the index for level data, or the language text file
     * with its first section skipped, so the reader starts at the level names and then the
     * messages. Other packs read the le store: record 2 for the texts and record 3 + index for
     * level data.
     */
    public static final DataInputStream openTextStream(int index) throws IOException {
        if (levelPack == 1) {
            if (index >= 0) {
                return new DataInputStream(midlet.getClass().getResourceAsStream("/l" + index));
            }
            DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream("/text__" + languageNames[currentLanguage] + ".txt"));
            for (int idx = 0; idx < 1; idx++) {
                short length = dataInputStream.readShort();
                for (int entry = 0; entry < length; entry++) {
                    dataInputStream.skipBytes(dataInputStream.readShort());
                }
            }
            return dataInputStream;
        }
        RecordStore recordStore = null;
        boolean needDelete = false;
        try {
            recordStore = RecordStore.openRecordStore("le", false);
            // The store is closed in finally; the stream reads from the record copy getRecord
            // returned. Any failure returns null and deletes the store.
            return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(index >= 0 ? 3 + index : 2)));
        } catch (Exception e) {
            needDelete = true;
            return null;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                    if (needDelete) {
                        RecordStore.deleteRecordStore("le");
                    }
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * The language file holds three string arrays in order: menu texts, level names and messages.
     */
    private final synchronized void loadTexts() {
        try {
            DataInputStream textStream = new DataInputStream(getClass().getResourceAsStream("/text__" + languageNames[currentLanguage] + ".txt"));
            texts = null;
            texts = GMIDlet.readStringArray(textStream);
            levelNames = null;
            levelNames = GMIDlet.readStringArray(textStream);
            messages = null;
            messages = GMIDlet.readStringArray(textStream);
            // texts[37] is kept apart because the level chooser overwrites that entry with an
            // empty string.
            lockedText = texts[37];
            textStream.close();
        } catch (Exception e) {
            // A failed load falls back to language 0 once; a failure for language 0 itself stops
            // there.
            if (currentLanguage != 0) {
                currentLanguage = 0;
                loadTexts();
            }
        }
    }

    public final void paintSplashBackdrop() {
        // Paints the logo splash: a white screen, the logo centred, and the border image tiled
        // along the top and bottom edges.
        int width = getWidth();
        int height = getHeight();
        GMIDlet.graphics.setColor(255, 255, 255);
        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
        if (logoImage != null && borderImage != null) {
            GMIDlet.graphics.setClip(0, 0, width, height);
            int imageWidth = logoImage.getWidth();
            int imageHeight = logoImage.getHeight();
            GMIDlet.graphics.drawImage(logoImage, width - imageWidth >> 1, height - imageHeight >> 1, Graphics.TOP | Graphics.LEFT);
            int borderWidth = borderImage.getWidth();
            int borderHeight = borderImage.getHeight();
            for (int x = 0; x < width; x += borderWidth) {
                GMIDlet.graphics.drawImage(borderImage, x, 0, Graphics.TOP | Graphics.LEFT);
            }
            int bottom = height - borderHeight;
            for (int x = 0; x < width; x += borderWidth) {
                GMIDlet.graphics.drawImage(borderImage, x, bottom, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void releaseSplashImages() {
        // Drops both logo images once the splash moves past the logo phase.
        logoImage = null;
        borderImage = null;
    }

    public final void loadSplashImages() {
        // /lm holds the logo image followed by the border image; a failure leaves both null and
        // the splash plain white.
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/lm"));
            logoImage = GMIDlet.readImage(dataInputStream, -1);
            borderImage = GMIDlet.readImage(dataInputStream, -1);
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }

    public final void showStats(ItemList menu) {
        // On the final campaign level, state bit 32 makes render count the leftover coins into the
        // score on repaints.
        if (campaignMode && campaignLevel == campaignLength - 1) {
            menu.state |= 32;
            menu.animated = true;
        }
        int width = getWidth() - 4;
        // The race total is the sum of the eight bonuses below.
        int total = Game.placeBonus + Game.overtakeBonus + Game.bumpBonus + Game.airCoinBonus + Game.timeBonus + Game.escapeBonus + Game.trickBonus + Game.allCoinsBonus;
        if (campaignMode) {
            // rankedScore adds the value of the coins still waiting to be counted in, so the high
            // score check sees the final amount.
            currentScore += total;
            rankedScore = currentScore;
            if ((menu.state & 32) != 0) {
                rankedScore += Game.coins * 100;
            }
            // The high score table is checked only for pack 1, and only after a lost race or the
            // final level; it is saved when the score placed.
            if (campaignMode && levelPack == 1 && (!lastRaceWon || lastRaceWon && campaignLevel == campaignLength - 1) && checkPlayerRank(rankedScore) >= 0) {
                saveGame();
            }
        }
        // Rows: coins and score (both rewritten by render while coins are counted in), a blank
        // spacer, then the eight bonuses with labels from messages.
        coinsItem = new Item(7, texts[42], Integer.toString(Game.coins), width);
        coinsItem.align = 2;
        menu.addItem(coinsItem);
        scoreItem = new Item(7, texts[32], Integer.toString((int) currentScore), width);
        scoreItem.align = 2;
        menu.addItem(scoreItem);
        Item item = new Item(1, null, " ");
        item.align = 2;
        menu.addItem(item);
        item = new Item(7, messages[3], Integer.toString(Game.placeBonus), width);
        item.align = 2;
        menu.addItem(item);
        item = new Item(7, messages[2], Integer.toString(Game.overtakeBonus), width);
        item.align = 2;
        menu.addItem(item);
        item = new Item(7, messages[1], Integer.toString(Game.bumpBonus), width);
        item.align = 2;
        menu.addItem(item);
        item = new Item(7, messages[6], Integer.toString(Game.airCoinBonus), width);
        item.align = 2;
        menu.addItem(item);
        item = new Item(7, messages[4], Integer.toString(Game.timeBonus), width);
        item.align = 2;
        menu.addItem(item);
        item = new Item(7, messages[5], Integer.toString(Game.escapeBonus), width);
        item.align = 2;
        menu.addItem(item);
        item = new Item(7, messages[8], Integer.toString(Game.trickBonus), width);
        item.align = 2;
        menu.addItem(item);
        item = new Item(7, messages[7], Integer.toString(Game.allCoinsBonus), width);
        item.align = 2;
        menu.addItem(item);
        menu.layout();
    }
}
