/*
 * Runs one race level on its own thread. run loads the level's images, terrain and objects, then
 * loops about every 70 ms. Each pass reads the key mask, steers and accelerates the player,
 * advances scrollColumn and handles track objects as their steps are passed, then asks the canvas
 * to render, which calls paint. updateTerrain turns the terrain steps ahead of scrollColumn into
 * per-column screen positions that paint draws back to front. Scripted sequences loaded from "/s"
 * drive the countdown, message boxes and the end of the race through runSequence, and finishLevel
 * builds the result screens. Most state is static and shared with Unit, Overlay, MainCanvas and
 * GMIDlet.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Game
  implements Runnable
{
  /**
   * Pixels by which a kind-11 sprite is raised, indexed by the size frame drawSprite picks; with
   * eight entries, kind-11 sprites may have at most eight frames.
   */
  private static final byte[] finishLift =
  {
    65, 53, 38, 30, 20, 13, 10, 5
  };

  /**
   * Indexed by finishing place minus one: finishLevel uses it for standings sort keys, and times
   * 1000 for placeBonus, so first place gives 10000 and fourth gives 0.
   */
  public static final byte[] bonusTable = { 10, 5, 2, 0 };

  /**
   * Campaign points per place; finishLevel multiplies the player's entry by 10 and adds it to
   * coins, so first place earns 500.
   */
  public static final byte[] pointTable = { 50, 20, 10, 0 };

  /**
   * Cumulative step boundaries of the road columns: column i covers the terrain steps from
   * scrollColumn + segmentSizes[i-1] up to scrollColumn + segmentSizes[i], so near columns span
   * one step and far ones many; the last value, 165, becomes segmentCount.
   */
  public static final short[] segmentSizes = { 1, 2, 3, 5, 6, 8, 10, 12, 14, 16, 18, 21, 24, 28, 33, 39, 46, 57, 74, 103, 165 };

  /**
   * Per-column divisor for the summed terrain of a column: 128 keeps the sum as is and larger
   * values shrink it, so column 20 turns a drift sum of 57 into 57*128/285 = 25 pixels; slopes use
   * the divisor minus 16.
   */
  private static final short[] waveTable = { 128, 128, 129, 129, 130, 131, 131, 132, 133, 134, 135, 136, 138, 140, 142, 145, 149, 155, 166, 190, 285 };

  /**
   * Chooses road image row 0 or 1 for each column, indexed by column plus (scrollColumn & 7) so
   * stripes appear to move; its 31 entries allow at most 24 columns.
   */
  private static final byte[] frameTable =
  {
    0, 0, 0, 0,
    1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1,
    0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0,
    0
  };

  /**
   * Steering step per velocity band of 16: velocity 40 gives band 2 and step 6 before handlingStat
   * scales it; bands past the end use the last entry.
   */
  private static final byte[] speedSteps = { 4, 5, 6, 7, 9, 11 };

  /**
   * Frames of sideways coasting after a turn ends; run reads it from the level settings (default
   * 5) and scales it by 3/4, so the default becomes 3.
   */
  private static int slideTicks = 5;
  /**
   * Built once by reset and kept across races: segmentMap[d] is the column that the step d ahead
   * of scrollColumn falls into.
   */
  public static byte[] segmentMap = null;
  public static int segmentCount;
  /**
   * Horizontal screen shift that puts the player at the screen center; paint sets it each frame
   * and processObject reuses it to place effects.
   */
  private static int cameraOffset;

  /**
   * Width of HUD image 11, the speed bar, cached by buildBackdrop.
   */
  private static int barWidth;

  /**
   * Width of HUD image 13, the health gauge.
   */
  private static int iconWidth;

  /**
   * Height of image 11, also used as the clip height of the health gauge.
   */
  private static int barHeight;

  /**
   * Race bonuses; reset clears all of them except placeBonus, which finishLevel sets from the
   * finishing place.
   */
  public static int placeBonus;
  public static int timeBonus;
  public static int overtakeBonus;
  public static int allCoinsBonus;
  public static int escapeBonus;
  public static int airCoinBonus;
  public static int trickBonus;
  public static int bumpBonus;

  private MainCanvas canvas;
  /**
   * While true, paint draws nothing, key events are dropped and the run loop skips all game
   * updates.
   */
  private boolean paused;
  /**
   * Set and cleared by sequence commands; while set, key events are dropped unless a message box
   * is showing.
   */
  private boolean inputLocked;
  /**
   * Lower 31 bits of the wall clock for the current frame, kept positive by the mask in run; used
   * as the pause timestamp.
   */
  public static int frameTime;

  /**
   * Frames since the game loop started; sequence command 35 plays the countdown only while it is
   * below 50.
   */
  public static int frameCount;

  public static int viewX;
  public static int topMargin;
  public static int screenWidth;
  public static int screenHeight;
  public static Thread thread;
  /**
   * Wall-clock race start; each pause is added back to it so elapsed race time excludes paused
   * spans.
   */
  public long startTime;
  /**
   * Zero means no pause is pending; otherwise the frameTime when the current pause or message
   * began.
   */
  public long pauseStart;
  /**
   * Set while a run body owns the static game state; a new run waits in 200 ms steps until the
   * previous one clears it.
   */
  private static boolean running;

  /**
   * Sky, ground and below-horizon colors, read as ints from the level stream.
   */
  public int skyColor;

  public int groundColor;

  public int deepColor;

  /**
   * tileWidth plus tileGap: one period of the horizon strip, which repeats tileImage followed by
   * image 7.
   */
  public int tileSpan;

  /**
   * Height of image 7; the horizon strip is drawn this far above the farthest road column.
   */
  public int tileOffset;
  public Image tileImage;
  /**
   * Width of tileImage, image 22.
   */
  public int tileWidth;

  /**
   * Width of image 7, the piece placed between horizon tiles.
   */
  public int tileGap;

  /**
   * Nominal pixel height of one road column, read from the level; it also sets columnCount.
   */
  public int gridSize;

  /**
   * Read from the level; with scaleDivisor it sets how fast widths shrink with column depth in
   * scale.
   */
  public int slopeFactor;

  /**
   * Half the road width at column 1, less the level's edge margin; the player counts as off the
   * road once past it on either side of scrollPos.
   */
  public static int halfWidth;

  /**
   * Width of road image 5.
   */
  public int cellWidth;

  /**
   * Divisor used by scale, set to 186 in run.
   */
  public int scaleDivisor;

  /**
   * Number of road columns drawn, columnsVisible / gridSize; it must stay at or below 21 because
   * updateTerrain indexes segmentSizes and waveTable by column.
   */
  public static int columnCount;

  /**
   * Column index of the middle step, segmentMap[82], which works out to 19; drawSprite divides
   * depth by it to pick a size frame.
   */
  public static int midSegment;

  /**
   * Object sprite images by type, loaded once from "/ob"; types with a negative kind get no image.
   */
  public static Image[] tileImages;

  /**
   * Per type, four bytes per size frame: source x, source y and width (read unsigned) and height.
   */
  public static byte[][] spriteData;

  /**
   * Per type, the kind that decides drawing and game effects; negative kinds are markers, of which
   * only -14 is drawn.
   */
  public static byte[] spriteKinds;

  /**
   * First the count of segment codes read from the level, then the total number of terrain steps.
   */
  public int dataLength;

  /**
   * Step position and index of the finish (kind 11) object; with several, the one earliest in the
   * arrays wins because the scan runs backwards.
   */
  public int finishX;

  public int finishIndex;

  /**
   * Per terrain step, the horizontal drift and the vertical slope, built by concatenating the
   * tables named by the level's segment codes.
   */
  public byte[] terrainDeltas;
  public byte[] terrainSlopes;

  /**
   * Type of each track object, an index into spriteKinds and tileImages.
   */
  public byte[] objectKinds;

  /**
   * Lateral offset of each object, stored at 1.5 times the file value; for kind -13 it instead
   * encodes a stomp count.
   */
  public short[] objectOffsets;

  /**
   * Step position of each object; processObject and the scan in updateTerrain both walk forward,
   * so positions must be in ascending order.
   */
  public short[] objectPositions;

  /**
   * Road center x at the player's step; it gathers each passed step's drift, except while a skid
   * is running.
   */
  public static int scrollPos;

  public static int objectCount;

  /**
   * The player's car, rebuilt by run for each level.
   */
  public static Unit player;

  /**
   * Reference time in the time bonus: timeBonus = fastTime * 15000 / finishTime.
   */
  public static int fastTime;

  /**
   * Kind-3 obstacles hit since the last kind -12 marker; a kind -13 marker compares it with a
   * required count.
   */
  public static int stompCount;

  /**
   * Extents of the player sprite left and right of its origin, for road-edge and object-hit tests.
   */
  public static int leftExtent;
  public static int rightExtent;

  public static Unit[] enemies;
  /**
   * Reused across levels and only grown, never shrunk, to fit the level's buffer.
   */
  private static byte[] levelBuffer;
  /**
   * Four upgrade levels per car, in the order computeStat uses: power, speed, handling, and the
   * inverted shield stat.
   */
  public static byte[] upgradeLevels;
  public static byte[] initialUpgradeLevels;
  /**
   * Scratch row index reused by paint when choosing road and ground frames.
   */
  public int row;

  /**
   * Terrain step the player is on, equal to scrollDistance >> 4.
   */
  public int scrollColumn;

  /**
   * Distance travelled in sixteenths of a step; each frame adds the player's velocity.
   */
  public int scrollDistance;

  /**
   * scrollColumn before the current frame's advance.
   */
  public int lastColumn;

  /**
   * Half the height of road image 5; sizes columnFlags and columnOffsets, and the value drawn from
   * segmentMap indexes them.
   */
  public static int columnsVisible;

  /**
   * The game running now, set for the duration of run.
   */
  public static Game track;

  /**
   * First message line shown; moves in steps of 6, the number of lines per page.
   */
  private int messageScroll;
  public String[] messageLines;
  /**
   * Message box height; -1 makes the next paint recompute it from the line count.
   */
  private int messageHeight = -1;

  /**
   * Grows by 12 with each drawBar call, so the message box unfolds over frames; run also uses it
   * as a timer for input and auto-close.
   */
  public static int barOffset = 0;

  /**
   * Bit 0 draws the banner below the play area once; bit 1 makes the coin counter blink until
   * flashTimer reaches 0.
   */
  public int stateFlags;

  /**
   * Frames left in the coin blink; the counter is drawn only on even values.
   */
  private int flashTimer;

  /**
   * Index of the first object not behind scrollColumn, kept so each scan resumes there.
   */
  private int scanIndex;

  /**
   * Next object for processObject; a negative value stops object handling (-20 on failure, -100
   * when the level ends).
   */
  public int objectIndex;

  /**
   * Counts down during a coast; the sideways move is slideTimer * slideDirection, so the drift
   * shrinks each frame.
   */
  private int slideTimer;

  /**
   * -1, 0 or 1; it stays nonzero after a coast until a steer key resets it, so a turn starts at
   * most one coast.
   */
  public int slideDirection;

  /**
   * Reset to 80 and read from level settings by run, then scaled once by speedStat in reset.
   */
  public static int normalSpeed = 80;

  /**
   * Top speed while boosting; set the same way as normalSpeed.
   */
  public static int boostSpeed = 112;

  /**
   * Kept from 0 to 100 by setHealth; reaching 0 fails the race.
   */
  public int health = 100;

  /**
   * Damage per obstacle hit, scaled by shieldStat in reset.
   */
  public static int hitDamage = 6;

  /**
   * Damage from hitting another car while turning hard, scaled the same way.
   */
  public static int stompDamage = 8;

  /**
   * Percentages from computeStat for the selected car.
   */
  public static int powerStat;

  public static int speedStat;

  public static int handlingStat;

  public static int shieldStat;

  /**
   * Added to fixedVelocity each frame; doubled when a boost starts and halved when the boost timer
   * reaches 0.
   */
  public int acceleration;

  /**
   * Speed the player accelerates or brakes toward.
   */
  public int targetSpeed = normalSpeed;

  /**
   * -1 when idle; set to 160 frames by a boost and counted down each racing frame, ending the
   * boost at 0.
   */
  public int boostTimer;

  /**
   * Boost charges left: 2 unless the level sets it, and pickups add one up to 6.
   */
  public int boostCharges;

  /**
   * Set to 15 by a kind-6 object; steering is ignored while it is not negative.
   */
  public int hitCooldown;

  /**
   * Frames left in the pickup or debris effect; paint draws it while it stays at 0 or above after
   * decrementing.
   */
  private int effectTimer;

  /**
   * Object type whose sprite the effect shows.
   */
  private int effectKind;

  /**
   * Screen position where the effect started.
   */
  private int effectX;
  private int effectY;

  /**
   * Per-frame movement of the effect.
   */
  private int effectDX;
  private int effectDY;

  /**
   * Set by a kind -9 marker and cleared by kind -10; while set, bridge posts are drawn out to 120
   * steps ahead.
   */
  private boolean bridgeActive;

  /**
   * Step distances ahead of the player where the bridge begins and ends, set to 120 by markers and
   * shifted down as steps pass; -1 ends mean open.
   */
  private int rangeStart;
  private int rangeEnd;

  /**
   * Alternates the shade of successive bridge posts so they stay consistent as they scroll.
   */
  private int stripeParity;

  /**
   * Highest screen y a bridge deck may reach: screenHeight - 100.
   */
  private static int groundLimit;

  /**
   * Bridge post height per column for this frame; 0 means no post.
   */
  private byte[] bridgeHeights;

  /**
   * Running after leaving the road by a bridge; while it is 0 or above, scrollPos stops following
   * the road and steering to one side is blocked.
   */
  private int skidTimer;

  /**
   * Which steer key the skid blocks: 0 or above blocks the bit-8 key, 0 or below blocks the bit-4
   * key.
   */
  private int skidDirection;

  /**
   * Screen y of each column's top, from near (0) to far.
   */
  public short[] columnTops;

  /**
   * Screen x of each column's road center, averaged with the previous frame's value.
   */
  public short[] columnBases;

  /**
   * Per column, 1 plus the index of the object drawn there, or 0 for none.
   */
  public short[] columnFlags;

  /**
   * Extra x for an object in a far column, interpolated inside that column.
   */
  private short[] columnOffsets;

  /**
   * Plays the start countdown; drawn only while the race is not live.
   */
  public static Overlay hud;

  /**
   * Plays event animations such as bonuses and bumps.
   */
  public static Overlay scene;

  public static Overlay hitEffect;

  /**
   * True while the race is live: set by sequence command 37 and cleared by 35. Player physics and
   * scrolling run only when true, and the hud overlay is drawn only when false.
   */
  private boolean finishing;

  /**
   * When true and no message is showing, paint draws the gauges and counters.
   */
  private boolean hudShown;

  public static int coins;

  /**
   * Coins held when the race began.
   */
  public static int startCoins;

  /**
   * While set, an icon blinks on odd frames.
   */
  public boolean policeNear;

  /**
   * Count of coin objects (kinds 2 and -14); collecting all of them is worth 6000.
   */
  public int totalItems;

  public int collected;

  /**
   * Text shown by sequence command 38, set by the finish line or by failure.
   */
  public String pendingText;

  /**
   * Number of racer point ints saved and loaded with the game state.
   */
  public static int pointSlots = 8;

  /**
   * Optional image drawn above the message text.
   */
  public Image headerImage;

  /**
   * Height of image 35, taken out of the play area.
   */
  public static int bannerHeight;

  /**
   * Bits from mapKey. While racing: 1 boost, 2 brake, 8 steer toward negative x, 4 toward positive
   * x. While a message shows: 2 page up, 1 page down, 4 close.
   */
  private int inputMask;

  /**
   * Sequences started and not yet ended; runSequence is called only while it is positive.
   */
  private static int activeSequences = 0;

  /**
   * Script data from "/s": three runtime slots and then the file values, the first of which is the
   * loop limit, followed by command and delay pairs.
   */
  public static short[][] sequences;
  /**
   * Argument handed to setSequence per sequence.
   */
  public static Object[] sequenceData;
  /**
   * When true, the showing message belongs to a sequence and closes at its next step instead of on
   * a key or timeout.
   */
  private boolean messageOpen = false;

  /**
   * Sequence played once the countdown phase begins; -1 disables it.
   */
  private int startSequence = 0;

  /**
   * Played by finishLevel on success before the results; runSequence sets both this and
   * failSequence to -1 when either ends, so the next finishLevel call builds the results.
   */
  private int victorySequence = 1;

  /**
   * Played by finishLevel on failure, handled the same way.
   */
  private int failSequence = 2;

  /**
   * Sizes the play area from the canvas minus topMargin and the banner, then renders the banner
   * once into a new image that replaces image 35, so later frames blit one image; topMargin and
   * hud must be set first.
   */
  public static final void buildBackdrop(int w, int h, int cols)
  {
    screenWidth = w;
    // For example h 320, topMargin 20 and a 30-pixel banner leave 270 for the play area.
    screenHeight = h - topMargin;

    bannerHeight = GMIDlet.getImageHeight(35);

    screenHeight -= bannerHeight;

    Image banner = Image.createImage(screenWidth, bannerHeight);
    try
    {
      Thread.sleep(50L);
    }
    catch (InterruptedException ex)
    {
    }
    Graphics g = banner.getGraphics();

    g.setColor(0);
    g.fillRect(0, 0, screenWidth, bannerHeight);

    // Drawing helpers draw through GMIDlet.graphics, so it is pointed at the banner until the
    // composed image is done.
    Graphics saved = GMIDlet.graphics;
    GMIDlet.graphics = g;
    int divWidth = GMIDlet.getImageWidth(35);

    // Repeats the original image 35 across the full width before it is replaced.
    for (int x = 0; x < screenWidth; x += divWidth) {
      GMIDlet.drawImageById(35, x, 0, Graphics.TOP | Graphics.LEFT);
    }

    GMIDlet.drawImageById(34, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

    // The status icon sits 6 pixels from the left unless keyCodes[1] and keyCodes[12] differ, in
    // which case it sits 6 pixels from the right edge.
    int statusX = 6;
    if (GMIDlet.keyCodes[1] != GMIDlet.keyCodes[12]) {
      statusX = screenWidth - GMIDlet.getImageWidth(20) - 6;
    }
    GMIDlet.drawImageById(20, statusX, 0, Graphics.TOP | Graphics.LEFT);

    GMIDlet.graphics = saved;
    // After this, image 35 is the composed banner, so a second call tiles the banner instead of
    // the original image.
    GMIDlet.images[35] = banner;

    groundLimit = screenHeight - 100;

    hud.posX = (screenWidth >> 1);
    hud.posY = (screenHeight - 80);

    // Gauge sizes are cached here for the HUD in paint.
    barWidth = GMIDlet.getImageWidth(11);
    iconWidth = GMIDlet.getImageWidth(13);
    barHeight = GMIDlet.getImageHeight(11);
  }

  public Game(MainCanvas parent) {
    this.canvas = parent;
  }

  /**
   * Prepares per-race state and must follow the loading in run, since it rewinds the loaded
   * sequences and scales the speeds read from the level. The loop limit in slot 3 of each sequence
   * is kept.
   */
  public final void reset()
  {
    for (int i = 0; i < sequences.length; i++) {
      short[] seq = sequences[i];
      seq[0] = 0;
      seq[1] = 0;
      seq[2] = 0;
    }

    this.paused = true;

    int column = 0;
    if (segmentMap == null)
    {
      // The map is built once and shared; its 165 entries cover every step ahead that
      // updateTerrain can reach.
      segmentCount = segmentSizes[(segmentSizes.length - 1)];

      segmentMap = new byte[segmentCount];

      // maps every distance step to the column it falls into
      for (int j = 0; j < segmentCount; j++) {
        // A step starting a new column moves on one: steps 0, 1, 2, 3, 4, 5 map to columns 0, 1,
        // 2, 3, 3, 4.
        if (j >= segmentSizes[column]) {
          column++;
        }
        segmentMap[j] = (byte)column;
      }
    }

    // Step 82 falls in column 19, between boundaries 74 and 103.
    midSegment = segmentMap[(segmentCount >> 1)];

    // All three flag bits plus flashTimer 1 redraw the banner and let the coin blink clear after
    // one frame.
    this.stateFlags = 7;
    this.flashTimer = 1;
    this.hudShown = true;

    bumpBonus = 0;
    escapeBonus = 0;
    trickBonus = 0;
    airCoinBonus = 0;
    allCoinsBonus = 0;
    timeBonus = 0;
    overtakeBonus = 0;
    this.collected = 0;

    this.boostTimer = -1;
    this.hitCooldown = -1;
    this.scanIndex = 0;
    this.objectIndex = 0;

    Unit.finishTime = 0;

    startCoins = coins;

    // Only the shield stat is inverse, so shield upgrades lower it and with it the damage.
    powerStat = computeStat(0, false);
    speedStat = computeStat(1, false);
    handlingStat = computeStat(2, false);
    shieldStat = computeStat(3, true);

    // Scaled in place, so the values must be freshly set by run before each reset; for example 80
    // with speedStat 90 gives 72.
    normalSpeed = normalSpeed * speedStat / 100;
    boostSpeed = boostSpeed * speedStat / 100;
    this.acceleration = (16 * powerStat / 100);

    // shieldStat 80 gives hitDamage 6*80/100 = 4.
    hitDamage = (6 * shieldStat / 100);
    stompDamage = (8 * shieldStat / 100);

    setHealth(100);

    this.targetSpeed = normalSpeed;
  }

  /**
   * Starts at the base stat and adds a fifth of its gap to 100 per upgrade level. Base 50 with
   * level 2 gives 50 + 10*2 = 70; inverted it gives 50 + 10*3 = 80, and level 5 gives 50.
   */
  private static int computeStat(int index, boolean inverse)
  {
    int base = MainCanvas.selectedCar * 4;
    byte val = MainCanvas.baseStats[index];
    int incr = (100 - val) / 5;
    return inverse ? val + incr * (5 - upgradeLevels[(base + index)]) : val + incr * upgradeLevels[(base + index)];
  }

  /**
   * When a victory or failure sequence is set, only starts it and returns; once that sequence
   * ends, runSequence clears both indices and calls back with the same result to build the
   * standings and statistics lists.
   */
  public final void finishLevel(boolean success)
  {
    player.recordPass();

    // Stops processObject so no further object acts on a finished race.
    this.objectIndex = -100;
    if (success) {
      if (this.victorySequence >= 0) {
        setSequence(this.victorySequence, null);
        return;
      }
    }
    else if (this.failSequence >= 0) {
      setSequence(this.failSequence, null);
      return;
    }

    // Clearing the shared thread ends the run loop after the current frame.
    thread = null;

    ItemList standings = null;
    ItemList first = null;

    int bWidth = this.canvas.getWidth() - 2;

    if (success)
    {
      if (MainCanvas.campaignMode)
      {
        int bHeight = this.canvas.getHeight();

        // Campaign wins get a standings list of race places, points earned and overall ranking
        // before the statistics.
        standings = new ItemList(bWidth, bHeight, -1, -1);
        standings.state = 4609;
        standings.originX = 1;
        standings.originY = 8;

        standings.align = Graphics.TOP | Graphics.LEFT;
        Item it = new Item(1, null, MainCanvas.texts[39]);
        it.align = 2;

        standings.addItem(it);

        standings.listener = this.canvas;

        int points = 0;
        for (int i = 0; i < Unit.party.length; i++) {
          Unit npc = Unit.party[i];
          if (npc != null) {
            // Race places come from party order: place i shows bonusTable[i].
            npc.sortKey = bonusTable[i];

            it = new Item(7, npc.name, Integer.toString(npc.sortKey), bWidth - 3);
            it.align = 2;

            if (npc == player)
            {
              // Only the player's entry pays out, and the coins are added immediately.
              points = pointTable[i] * 10;
              coins += points;
            }

            standings.addItem(it);
          }
        }

        if (points > 0) {
          it = new Item(7, MainCanvas.texts[42], "+" + Integer.toString(points), bWidth - 3);
          it.align = 2;

          standings.addItem(it);
        }

        // The second list reads sortKey after rankParties, so it may show different values from
        // the first.
        Unit.rankParties();

        it = new Item(1, null, " ");
        it.align = 2;
        standings.addItem(it);

        it = new Item(1, null, MainCanvas.texts[40]);
        it.align = 2;
        standings.addItem(it);
        for (int i = 0; i < Unit.party.length; i++) {
          Unit npc = Unit.party[i];
          if (npc != null) {
            it = new Item(7, npc.name, Integer.toString(npc.sortKey), bWidth - 3);
            it.align = 2;

            standings.addItem(it);
          }
        }
      }

      if (Unit.finishTime > 0)
      {
        // For example fastTime 2000 and finishTime 3000 give 30,000,000 / 3000 = 10000.
        timeBonus = fastTime * 15000 / Unit.finishTime;
      }
      else
      {
        // No recorded finish time gives -100, which the sign flip and rounding turn into 100.
        timeBonus = -100;
      }
      if (timeBonus < 0) {
        timeBonus = -timeBonus;
      }
      // Dividing and multiplying by 100 rounds down to hundreds: 10037 becomes 10000.
      timeBonus /= 100;
      timeBonus *= 100;
    }

    if (this.collected >= this.totalItems) {
      allCoinsBonus += 6000;
    }

    // partySlot must be 1 to 4; slot 1 gives 10000 and slot 4 gives 0.
    placeBonus = bonusTable[(player.partySlot - 1)] * 1000;

    int height = this.canvas.getHeight();

    ItemList stats = new ItemList(bWidth, height, -1, -1);
    stats.state = 4610;
    stats.align = Graphics.TOP | Graphics.LEFT;
    stats.originX = 1;
    stats.originY = 8;

    stats.addText(2, MainCanvas.texts[32]);
    stats.layout();

    stats.listener = this.canvas;

    this.canvas.lastRaceWon = success;
    this.canvas.showStats(stats);

    // Campaign wins show the standings first, and its OK item opens the statistics; otherwise the
    // statistics come first.
    if ((success) && (MainCanvas.campaignMode))
    {
      standings.okItem = new Item(3, 0, stats);
      first = standings;
      standings.layout();
    }
    else {
      first = stats;
    }

    this.canvas.showResults(first, stats, success);
  }

  /**
   * A pending pause is added to startTime only when no message is open; otherwise the
   * message-closing code settles it later.
   */
  public final void resume()
  {
    this.inputMask = 0;
    this.paused = false;

    if ((this.pauseStart > 0L) && (this.messageLines == null))
    {
      this.startTime += frameTime - this.pauseStart;
      this.pauseStart = 0L;
    }

    this.stateFlags = 7;
    this.flashTimer = 1;
  }
  /**
   * Keeps the earliest timestamp when pause is called again before resume.
   */
  public final void pause() {
    this.inputMask = 0;
    this.paused = true;
    if (this.pauseStart == 0L)
    {
      this.pauseStart = frameTime;
    }
  }

  /**
   * Messages stay usable under a scripted input lock because the lock test applies only while no
   * message is open.
   */
  public final void keyPressed(int keyCode) {
    if ((this.paused) || ((this.inputLocked) && (this.messageLines == null)))
    {
      return;
    }
    // Keys accumulate as bits in the mask until released.
    this.inputMask |= mapKey(keyCode);
  }

  public final void keyReleased(int keyCode) {
    if ((this.paused) || ((this.inputLocked) && (this.messageLines == null)))
    {
      return;
    }
    // Releasing clears only this key's bits, so held keys stay active.
    this.inputMask &= ~mapKey(keyCode);
  }

  /**
   * Draws the box no taller than barOffset and then grows barOffset by 12, so one call per frame
   * unfolds it: a 100-pixel box is drawn at full height on the tenth call.
   */
  public static final void drawBar(int x, int y, int width, int height, int color, int bgColor)
  {
    int limit = barOffset;
    if (limit > height) {
      limit = height;
    }

    GMIDlet.graphics.setColor(bgColor);
    GMIDlet.graphics.fillRect(x, y, width, limit);

    GMIDlet.graphics.setColor(color);
    GMIDlet.graphics.drawLine(x + 2, y + 1, x + width - 3, y + 1);
    GMIDlet.graphics.drawLine(x + 2, y + limit - 2, x + width - 3, y + limit - 2);
    barOffset += 12;
  }
  /**
   * Draws one frame in layers: sky and ground, parallax horizon, the ground band, road columns
   * with bridges from far to near, objects, the effect, cars, the countdown overlay, then either
   * the message box or the HUD, and finally the banner.
   */
  public final void paint() {
    if (this.paused)
    {
      return;
    }
    int centerX = screenWidth >> 1;

    // Road and objects are shifted by this so the player stays centered.
    cameraOffset = (centerX - player.posX);
    try
    {
      // Sets the translation to exactly viewX and topMargin, whatever it was before.
      GMIDlet.graphics.translate(viewX - GMIDlet.graphics.getTranslateX(), topMargin - GMIDlet.graphics.getTranslateY());

      // The farthest column's top is the horizon line, and the horizon strip sits tileOffset above
      // it.
      short gy = this.columnTops[(columnCount - 1)];
      int gh = gy - this.tileOffset;

      GMIDlet.graphics.setColor(this.skyColor);
      GMIDlet.graphics.fillRect(0, 0, screenWidth, gh);
      GMIDlet.graphics.setColor(this.groundColor);
      GMIDlet.graphics.fillRect(0, gh + this.tileOffset, screenWidth, screenHeight - gh - this.tileOffset);

      // background scrolls at half the player speed
      int bgx = -player.posX;
      // Halving gives the parallax; the result is then wrapped into one tile period.
      bgx >>= 1;

      if (bgx <= 0)
      {
        if (bgx < -this.tileSpan) {
          // Integer division truncates toward zero, so bgx -250 with tileSpan 100 becomes -250 +
          // 200 = -50.
          bgx -= bgx / this.tileSpan * this.tileSpan;
        }
        int ex = bgx + this.tileWidth;
        if (ex > 0) {
          GMIDlet.drawImage(this.tileImage, bgx, gh, Graphics.TOP | Graphics.LEFT);
        }
        GMIDlet.drawImageById(7, ex, gh, Graphics.TOP | Graphics.LEFT);
        int ex2 = bgx + this.tileSpan;
        if (ex2 < screenWidth) {
          GMIDlet.drawImage(this.tileImage, ex2, gh, Graphics.TOP | Graphics.LEFT);

          if (ex2 + this.tileWidth < screenWidth) {
            GMIDlet.drawImageById(7, ex2 + this.tileWidth, gh, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      else if (bgx > 0)
      {
        if (bgx > this.tileSpan) {
          // Positive offsets wrap the same way, 250 becoming 50, and the tile before it is drawn
          // at bgx - tileSpan.
          bgx -= bgx / this.tileSpan * this.tileSpan;
        }
        int ex = bgx - this.tileGap;
        if (ex > 0)
          GMIDlet.drawImage(this.tileImage, bgx - this.tileSpan, gh, Graphics.TOP | Graphics.LEFT);
        GMIDlet.drawImageById(7, ex, gh, Graphics.TOP | Graphics.LEFT);
        if (bgx < screenWidth) {
          GMIDlet.drawImage(this.tileImage, bgx, gh, Graphics.TOP | Graphics.LEFT);

          int ex2 = bgx + this.tileWidth;
          if (ex2 < screenWidth) {
            GMIDlet.drawImageById(7, ex2, gh, Graphics.TOP | Graphics.LEFT);
          }
        }
      }

      // Fills below the horizon only when the horizon is above the bottom of the play area.
      if (screenHeight - gy > 0) {
        GMIDlet.graphics.setColor(this.deepColor);
        GMIDlet.graphics.fillRect(0, gy, screenWidth, screenHeight - gy);
      }

      Image bg = GMIDlet.images[8];
      int bgw = bg.getWidth();
      int bh = bg.getHeight();
      this.row = 0;

      int bgh = bh;
      // Crops the ground band so it stops at the bottom of the play area.
      if (bh + gy > screenHeight)
      {
        bgh -= bgh + gy - screenHeight;
      }
      for (int x = 0; x < screenWidth; x += bgw) {
        GMIDlet.graphics.drawRegion(bg, 0, this.row * bh, bgw, bgh, Sprite.TRANS_NONE, x, gy, Graphics.TOP | Graphics.LEFT);
      }

      int variant = this.scrollColumn & 0x7;
      int parity = this.stripeParity;
      int offsetX1 = this.cellWidth >> 1;

      GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
      // road columns, drawn from the horizon towards the viewer
      for (int z = columnCount - 1; z >= 0; z--)
      {
        int posX = this.columnBases[z] + cameraOffset;
        short objY = this.columnTops[z];
        // depth runs from 0 for the farthest column upward, matching the frame order in the road
        // image.
        int depth = columnCount - z - 1;
        this.row = frameTable[(z + variant)];
        // The road image holds columnCount frames per row, each gridSize tall, and frameTable
        // chooses the row.
        int frame = depth + this.row * columnCount;

        int colBot = this.gridSize;
        if (z > 0) {
          // A column is as tall as the gap to the next nearer column's top; column 0 uses
          // gridSize, and zero-height columns are skipped.
          colBot = this.columnTops[(z - 1)] - this.columnTops[z];
        }
        if (colBot > 0) {
          GMIDlet.drawSprite(5, posX - (this.cellWidth >> 1), objY, 0, frame * this.gridSize, this.cellWidth, colBot, Sprite.TRANS_NONE);
        }

        byte bridgeHeight = this.bridgeHeights[z];
        if (bridgeHeight != 0)
        {
          int baseX = posX;
          short baseY = objY;
          // Post spacing shrinks with depth through scale.
          int halfWidth = scale(offsetX1, z);

          int x0 = baseX - halfWidth;
          int x1 = baseX + halfWidth;
          int y0 = baseY - bridgeHeight;
          // A post 20 high gives 48-pixel side blocks and a 14-pixel deck above the posts.
          int w2 = (bridgeHeight << 1) + 8;
          int h2 = (bridgeHeight >> 1) + 4;
          int y0b = y0 - h2;

          // A deck reaching above groundLimit is cut short there.
          if (y0b < groundLimit) {
            h2 -= groundLimit - y0b;
            y0b = groundLimit;
          }

          int color = 6316128 + parity * 526344;
          GMIDlet.graphics.setColor(color);
          GMIDlet.graphics.fillRect(x0 - w2, y0b, w2, w2);
          GMIDlet.graphics.fillRect(x1, y0b, w2, w2);
          GMIDlet.graphics.fillRect(x0, y0b, x1 - x0, h2);

          // Flips the shade for the next bridge column.
          parity = (1 - parity);

          GMIDlet.graphics.setColor(5263440);
          GMIDlet.graphics.drawLine(x0, baseY, x0, y0);
          GMIDlet.graphics.drawLine(x1, baseY, x1, y0);
          GMIDlet.graphics.drawLine(x0, y0, x1, y0);
        }
      }

      // Objects are drawn in a second pass so road columns never cover them.
      if (this.columnFlags != null) {
        for (int z = columnCount - 1; z >= 0; z--) {
          int objectIdx = this.columnFlags[z] - 1;
          if (objectIdx > -1)
          {
            int bias = 0;
            int spriteIndex = this.objectKinds[objectIdx];

            byte code = spriteKinds[spriteIndex];
            switch (code) {
            case -14:
              spriteIndex--;
              // Air coins use the sprite just before their type and are raised more the nearer
              // they are: columnsVisible 40 and column 5 give (20 - 5) * -2 = -30 pixels.
              bias = ((columnsVisible >> 1) - z) * -2;
              break;
            case -13:
            case -12:
            case -10:
            case -9:
            case -8:
            case -7:
              // The remaining markers have no sprite.
              continue;
            default:
              break;
            }

            int entityY = this.columnTops[z] + bias;
            int entityX = this.columnBases[z] + cameraOffset + this.columnOffsets[z];

            drawSprite(GMIDlet.graphics, spriteIndex, z, entityX + scale(this.objectOffsets[objectIdx], z), entityY, code);
          }
        }
      }

      // The effect timer is decremented here each frame, so one set to 5 shows for five frames,
      // moving by delta times its step and using depth delta * 3 for the size frame.
      this.effectTimer -= 1;
      if (this.effectTimer > -1) {
        int delta = 5 - this.effectTimer;
        int x = this.effectX + delta * this.effectDX;
        int y = this.effectY + delta * this.effectDY;
        drawSprite(GMIDlet.graphics, this.effectKind, delta * 3, x, y, 3);
      }

      // Cars and overlays are clipped to the play area.
      GMIDlet.graphics.setClip(0, topMargin, screenWidth, screenHeight);

      Unit.drawAll(enemies, cameraOffset, 0);

      if (!this.finishing)
      {
        hud.drawAt(0, 0);
      }

      if (this.messageLines != null)
      {
        GMIDlet.graphics.translate(viewX - GMIDlet.graphics.getTranslateX(), topMargin - GMIDlet.graphics.getTranslateY());

        // At most six lines show per page.
        int rows = Math.min(this.messageLines.length - this.messageScroll, 6);

        if (this.messageHeight < 0)
        {
          // Computed once per message: a 12-pixel line height and six lines give 14 * 6 + 4 = 88.
          this.messageHeight = ((GMIDlet.getLineHeight(2) + 2) * rows + 4);
          if (this.headerImage != null) {
            this.messageHeight += this.headerImage.getHeight() + 8;
          }
        }

        // Shift binds looser than minus, so this centers the box: (screenHeight - messageHeight) /
        // 2.
        int boxY = screenHeight - this.messageHeight >> 1;
        int textY = boxY + 6;

        drawBar(2, boxY, screenWidth - 4, this.messageHeight, 5529442, 2105376);

        GMIDlet.graphics.setClip(0, boxY, screenWidth, this.messageHeight);
        // Text and arrows appear only once the box has fully unfolded.
        if (barOffset >= this.messageHeight)
        {
          if (this.headerImage != null)
          {
            GMIDlet.drawImage(this.headerImage, centerX, textY, Graphics.TOP | Graphics.HCENTER);
            textY += this.headerImage.getHeight() + 8;
          }

          for (int i = this.messageScroll; i < this.messageScroll + rows; i++)
          {
            GMIDlet.drawText(2, this.messageLines[i], 4, textY, Graphics.TOP | Graphics.LEFT);

            textY += GMIDlet.getLineHeight(2) + 2;
          }

          int arrowX = screenWidth - 2 - GMIDlet.getImageWidth(3);
          // An up arrow shows when scrolled down and a down arrow when more than six lines remain
          // past the current page.
          if (this.messageScroll > 0) {
            GMIDlet.drawFrame(3, arrowX, boxY + 2, 1, 2, 0, 0);
          }
          if (this.messageScroll < this.messageLines.length - 6)
          {
            GMIDlet.drawFrame(3, arrowX, boxY + this.messageHeight - 2 - (GMIDlet.getImageHeight(3) >> 1), 1, 2, 0, 1);
          }

          GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
          GMIDlet.graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        }
      } else if (this.hudShown)
      {
        // When a message has just closed, all three flag bits are set so the banner is redrawn and
        // the coin counter blinks.
        if (this.messageHeight > 0) {
          this.stateFlags |= 1;
          this.stateFlags |= 2;
          this.stateFlags |= 4;
        }

        this.messageHeight = -1;

        int barX = screenWidth - barWidth;
        GMIDlet.graphics.setClip(barX, 10, barWidth, barHeight);
        GMIDlet.drawImageById(12, barX, 10, Graphics.TOP | Graphics.LEFT);
        // The bar fills from the right in proportion to speed over boostSpeed: velocity 56 of 112
        // on a 60-pixel bar shows 30 pixels.
        int x = player.velocity * barWidth / boostSpeed;
        GMIDlet.graphics.setClip(screenWidth - x, 10, x, barHeight);
        GMIDlet.drawImageById(11, barX, 10, Graphics.TOP | Graphics.LEFT);

        int iconX = screenWidth - iconWidth;
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        GMIDlet.drawImageById(14, iconX, 1, Graphics.TOP | Graphics.LEFT);
        // The health gauge fills from the right the same way, out of 100.
        x = this.health * iconWidth / 100;
        GMIDlet.graphics.setClip(screenWidth - x, 1, x, barHeight);
        GMIDlet.drawImageById(13, iconX, 1, Graphics.TOP | Graphics.LEFT);

        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        // The speed number is velocity times 3.
        GMIDlet.drawNumber(4, player.velocity * 3, 3, screenWidth - 22, 11, 0, false);

        if ((this.policeNear) && ((frameCount & 0x1) != 0))
          GMIDlet.drawImageById(15, 51, 7, Graphics.TOP | Graphics.LEFT);
        GMIDlet.drawImageById(17, 0, 1, Graphics.TOP | Graphics.LEFT);
        // Shows the player's current place.
        GMIDlet.drawFrame(4, 30, 4, 11, 1, player.partySlot, 0);
        GMIDlet.drawImageById(16, 0, 14, Graphics.TOP | Graphics.LEFT);

        // coin counter blinks while the flash timer runs
        this.flashTimer -= 1;
        // Even timer values draw and odd ones skip, so the counter blinks; the bit clears when the
        // timer reaches 0.
        if ((this.stateFlags & 0x2) != 0) {
          if ((this.flashTimer & 0x1) == 0) {
            GMIDlet.drawNumber(4, coins, 5, 42, 18, 0, false);
          }

          if (this.flashTimer == 0)
          {
            this.stateFlags -= 2;
          }
        }
        else {
          GMIDlet.drawNumber(4, coins, 5, 42, 18, 0, false);
        }

        // One icon per boost charge, 11 pixels apart from the right edge.
        x = screenWidth - 11;
        for (int i = 0; i < this.boostCharges; i++) {
          GMIDlet.drawImageById(18, x, 20, Graphics.TOP | Graphics.LEFT);
          x -= 11;
        }
      }

      GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
      GMIDlet.graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

      // The banner sits below the play area and is redrawn only when bit 0 asks for it.
      if ((this.stateFlags & 0x1) != 0)
      {
        GMIDlet.drawImageById(35, 0, topMargin + screenHeight, Graphics.TOP | Graphics.LEFT);
        this.stateFlags -= 1;
      }
    }
    catch (Exception e)
    {
      // Errors are printed and the frame is dropped instead of ending the loop.
      System.out.println("ERROR: Game.paint " + e);
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds each column's top and road center from the terrain steps ahead of scrollColumn, then
   * marks bridge posts and assigns upcoming objects to columns. It needs scrollColumn + 165 within
   * the terrain arrays.
   */
  private void updateTerrain()
  {
    int end = this.scrollColumn;
    int baseX = scrollPos;
    int groundY = screenHeight;

    int diff = player.posX - scrollPos;
    // The player's offset from the road center is capped at 60 pixels either way.
    if (diff < -60) {
      diff = -60;
    }
    else if (diff > 60) {
      diff = 60;
    }

    for (int i = 0; i < columnCount; i++)
    {
      int prevBase = baseX;
      // Spreads that offset with depth: with 20 columns and offset 60, column 10 shifts by 30 and
      // column 0 by none.
      int shift = i * diff / columnCount;
      int start = end;
      // Column i covers the steps between the previous boundary and scrollColumn +
      // segmentSizes[i].
      end = this.scrollColumn + segmentSizes[i];

      int sumDelta = 0;
      int sumSlope = 0;

      for (int j = start; j < end; j++)
      {
        sumDelta += this.terrainDeltas[j];
        sumSlope += this.terrainSlopes[j];
      }

      short subl = waveTable[i];
      // Drift accumulates from column to column, but each column is placed at the base before its
      // own drift is added.
      baseX += (sumDelta << 7) / subl;
      int rise = (sumSlope << 7) / (subl - 16);

      this.columnBases[i] = (short)(this.columnBases[i] + (short)(prevBase + shift));
      // Averaging with last frame's value smooths motion: 100 and a new 120 give 110.
      this.columnBases[i] = (short)(this.columnBases[i] >> 1);

      // Each column starts gridSize above the previous one.
      int nextY = groundY - this.gridSize;
      // The rise ends between -gridSize and gridSize, so each column is 0 to 2*gridSize pixels
      // tall and never drops below the previous top.
      if (rise < -this.gridSize) {
        rise = -this.gridSize + 1;
      }
      else if (rise > this.gridSize) {
        rise = this.gridSize - 1;
      }

      // The nearest column is always flat.
      if (i == 0) {
        rise = 0;
      }
      groundY = nextY + rise;
      this.columnTops[i] = (short)groundY;
      // Posts and object slots are rebuilt every frame.
      this.bridgeHeights[i] = 0;
      this.columnFlags[i] = 0;
    }

    if ((this.bridgeActive) || (this.rangeEnd > -1))
    {
      int k = this.rangeEnd;
      int m = this.rangeStart;
      if (this.rangeEnd < 0) {
        // An open end reaches 120 steps ahead.
        k = 120;
      }
      // A start behind the player moves to the first step ahead in line with it every 10 steps:
      // -23 gives 20 - 23 = -3, then 7.
      if (this.rangeStart < 0)
      {
        m = -this.rangeStart / 10 * 10;
        m += this.rangeStart;
        if (m < 0) {
          m += 10;
        }
      }
      // For the example, (7 + 23) / 10 = 3 posts have already passed, keeping the shading stable.
      this.stripeParity = ((m - this.rangeStart) / 10);

      // Posts stand every 10 steps, height columnsVisible * 2 minus 4 per column, so
      // columnsVisible 40 at column 5 gives 60.
      int h2 = columnsVisible << 1;
      byte cls;
      byte old = -1;
      for (int x = m; x < k; x += 10)
      {
        cls = segmentMap[x];
        // Parity changes once per column that holds a post.
        if (cls != old) {
          this.stripeParity += 1;
        }
        old = cls;
        this.bridgeHeights[cls] = (byte)(h2 - (cls << 2));
      }

      this.stripeParity &= 1;
    }

    if (this.objectPositions != null)
    {
      int i;
      // Skips objects behind the player and keeps the first one not behind for the next scan.
      for (i = this.scanIndex; i < objectCount; i++) {
        if (this.objectPositions[i] >= this.scrollColumn) {
          this.scanIndex = i;
          break;
        }
      }

      // Only objects within half of segmentCount steps ahead are placed.
      int x = this.scrollColumn + (segmentCount >> 1);
      for (; i < objectCount; i++)
      {
        if (this.objectPositions[i] >= x) {
          return;
        }

        byte ks = spriteKinds[this.objectKinds[i]];
        int offset = this.objectPositions[i] - this.scrollColumn;
        byte kf = segmentMap[offset];

        // Markers below -7 always take the slot; other objects take it only when it is empty, so
        // the earliest of them wins.
        if ((ks < -7) || (this.columnFlags[kf] == 0))
        {
          this.columnFlags[kf] = (short)(i + 1);

          // Beyond column 12, columns span several steps, so the object is placed between this
          // column's base and the previous one by its step inside the column.
          if (kf > 12) {
            int v1 = this.columnBases[(kf - 1)] - this.columnBases[kf];
            int v2 = segmentSizes[kf] - segmentSizes[(kf - 1)];
            // For bases 100 and 80 over steps 24 to 28, an object at step 26 gets 20 - 2*20/4 =
            // 10, halfway.
            v1 -= (offset - segmentSizes[(kf - 1)]) * v1 / v2;

            this.columnOffsets[kf] = (short)v1;
          }
        }
      }
    }
  }

  /**
   * Restarts the scene overlay from its beginning with the given animation.
   */
  private static void triggerEvent(int animation)
  {
    scene.reset();
    scene.rewind();
    scene.active = true;
    scene.play(animation, false);
  }

  /**
   * Shrinks x by 2 * slopeFactor * p / scaleDivisor of itself; p of 0 or less keeps it.
   * slopeFactor 3, p 10 and x 50 give 50 - 3000/186 = 34.
   */
  public final int scale(int x, int p)
  {
    if (p > 0)
      x -= (this.slopeFactor * p * x << 1) / this.scaleDivisor;
    return x;
  }

  /**
   * Action 1 costs up to 200 coins (only when some are held) and plays event 0. Action 2 pays 5000
   * and plays event 3. Action 3 fails the race with message 0; setHealth uses it at zero health.
   */
  public final void performAction(int action)
  {
    switch (action)
    {
    case 1:
      if (coins > 0)
      {
        coins -= 200;
        if (coins < 0) {
          coins = 0;
        }
        this.flashTimer = 26;
        this.stateFlags |= 2;
      }
      triggerEvent(0);
      return;
    case 2:
      escapeBonus += 5000;
      triggerEvent(3);
      return;
    case 3:
      this.pendingText = MainCanvas.messages[0];
      this.objectIndex = -20;
      finishLevel(false);
      break;
    default:
      break;
    }
  }

  /**
   * Draws a sprite centered on x with its bottom at y, clipped to one frame of the image; the clip
   * is left set for the caller.
   */
  private final void drawSprite(Graphics g, int type, int depth, int x, int y, int kind)
  {
    if (type >= tileImages.length) {
      return;
    }
    Image img = tileImages[type];
    if (img == null) {
      return;
    }

    byte[] offsets = spriteData[type];

    // The size frame grows with depth: ten frames at depth 19 gives 9 * 19 / 19 = 9. Depth must
    // stay at or below midSegment to keep the frame in range.
    int frame = offsets.length >> 2;
    frame--;
    frame *= depth;
    frame /= midSegment;

    if (kind == 11) {
      y -= finishLift[frame];
    }

    int offset = frame << 2;
    int dx = Overlay.toUnsigned(offsets[(offset++)]);
    int dy = Overlay.toUnsigned(offsets[(offset++)]);
    int w = Overlay.toUnsigned(offsets[(offset++)]);
    // The height byte is read signed, unlike the other three.
    int h = offsets[(offset++)];
    int x0 = x - (w >> 1);
    int y0 = y - h;

    g.setClip(x0, y0, w, h);
    g.drawImage(img, x0 - dx, y0 - dy, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Thread body for one race: waits for any earlier race to release the shared state, loads the
   * level while updating the progress bar, runs the frame loop until thread changes, then releases
   * level data.
   */
  public final void run()
  {
    try
    {
      try
      {
        // An earlier run clears running only at its end, so this waits for its cleanup to finish.
        while (running) {
          Thread.sleep(200L);
        }

        GMIDlet.stopSound();

        track = this;
        running = true;

        this.canvas.render();

        // Progress is reported out of 15; loading object tiles adds about ten steps, so the total
        // grows from 6 to 16.
        int loadTotal = 6;
        if (tileImages == null)
        {
          loadTotal = 16;
        }

        int step = 0;
        try {
          MainCanvas.progressBar.begin();
          MainCanvas.progressBar.setProgress(0, 0);

          this.canvas.render();
          MainCanvas.progressBar.reset();

          // The horizon tile is chosen per level.
          String path = "/bg" + MainCanvas.levelBackgrounds[MainCanvas.campaignLevel];
          DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));

          GMIDlet.readImage(dis, 7);
          Thread.yield();

          MainCanvas.progressBar.setProgress(0, ++step * 15 / loadTotal);
          this.canvas.render();

          // The last campaign level also loads image 21, and other levels clear it.
          if ((MainCanvas.campaignMode) && (MainCanvas.campaignLevel == MainCanvas.campaignLength - 1))
          {
            dis = new DataInputStream(getClass().getResourceAsStream("/wi"));

            GMIDlet.readImage(dis, 21);
            Thread.yield();
          }
          else {
            GMIDlet.images[21] = null;
          }

          // loadTiles reports its own progress up to about 10, so step jumps there afterwards.
          if (tileImages == null)
          {
            dis = new DataInputStream(getClass().getResourceAsStream("/ob"));

            loadTiles(dis);
            dis.close();

            step = 10;
          }

          // Level stream, in order: three colors, ground and road frames, gridSize, slopeFactor,
          // segment codes, one ignored short, objects, edge margin, upgrade buffer, settings, then
          // enemies.
          DataInputStream in = MainCanvas.openTextStream(MainCanvas.campaignLevel);

          this.skyColor = in.readInt();

          this.groundColor = in.readInt();

          this.deepColor = in.readInt();

          byte groundFrame = in.readByte();
          byte roadFrame = in.readByte();

          this.gridSize = in.readByte();

          this.slopeFactor = in.readByte();

          this.dataLength = in.readShort();

          byte[] segmentCodes = new byte[this.dataLength];
          in.readFully(segmentCodes, 0, this.dataLength);

          int totalLength = 0;
          // Two passes: first sum the table lengths, then copy. Each code's slope table must be at
          // least as long as its drift table.
          for (int x = 0; x < segmentCodes.length; x++)
          {
            byte sc = segmentCodes[x];

            totalLength += MainCanvas.terrainDeltaTables[sc].length;
          }

          this.dataLength = totalLength;

          MainCanvas.progressBar.setProgress(0, ++step * 15 / loadTotal);
          this.canvas.render();

          this.terrainDeltas = new byte[totalLength];
          this.terrainSlopes = new byte[totalLength];

          int writePos = 0;
          for (int x = 0; x < segmentCodes.length; x++)
          {
            byte sc = segmentCodes[x];

            int length = MainCanvas.terrainDeltaTables[sc].length;
            System.arraycopy(MainCanvas.terrainDeltaTables[sc], 0, this.terrainDeltas, writePos, length);
            System.arraycopy(MainCanvas.terrainSlopeTables[sc], 0, this.terrainSlopes, writePos, length);
            writePos += length;
          }

          in.readShort();

          objectCount = in.readShort();
          if (objectCount > 0)
          {
            this.objectPositions = new short[objectCount];
            this.objectKinds = new byte[objectCount];
            this.objectOffsets = new short[objectCount];
            for (int x = 0; x < objectCount; x++)
            {
              this.objectPositions[x] = in.readShort();
              this.objectKinds[x] = in.readByte();
              // Offsets are scaled by 1.5 on load: 20 becomes 30.
              this.objectOffsets[x] = (short)(in.readByte() * 6 >> 2);
            }

            Thread.yield();
          }

          byte edgeMargin = in.readByte();

          short bufferLength = in.readShort();
          if ((levelBuffer == null) || (levelBuffer.length < bufferLength))
          {
            levelBuffer = new byte[bufferLength];
          }
          in.read(levelBuffer, 0, bufferLength);
          // Outside the campaign the level fixes the upgrade levels; in the campaign each byte
          // becomes its high nibble plus its low three bits, 0x23 giving 2 + 3 = 5.
          if (!MainCanvas.campaignMode)
          {
            int copyLength = upgradeLevels.length;
            if (levelBuffer.length < copyLength) {
              copyLength = levelBuffer.length;
            }
            System.arraycopy(levelBuffer, 0, upgradeLevels, 0, copyLength);
          }
          else
          {
            for (int j = 0; j < upgradeLevels.length; j++) {
              int low = upgradeLevels[j] & 7;
              int high = upgradeLevels[j] >> 4;
              upgradeLevels[j] = (byte)(high + low);
            }
          }

          // Defaults first, so settings a level leaves out do not carry over from the previous
          // race.
          slideTicks = -1;
          normalSpeed = 80;
          boostSpeed = 112;
          this.boostCharges = 2;
          int settings = in.readShort();
          while (--settings >= 0)
          {
            // Each setting is an id and a value byte; an unknown id reads no value byte.
            switch (in.readByte())
            {
            case 0:
              // Speeds are stored in sixteenths: 5 gives 80.
              normalSpeed = (in.readByte() << 4);
              break;
            case 1:
              slideTicks = in.readByte();
              break;
            case 2:
              boostSpeed = (in.readByte() << 4);
              break;
            case 3:
              this.boostCharges = in.readByte();
              break;
            default:
              break;
            }
          }

          if (slideTicks < 0) {
            slideTicks = 5;
          }
          // Default 5 becomes 3.
          slideTicks = (slideTicks * 3 >> 2);

          MainCanvas.progressBar.setProgress(0, ++step * 15 / loadTotal);
          this.canvas.render();

          player = new Unit();
          // The player's template sits carCount entries after the car's own overlay, which
          // supplies its color.
          player.setTemplate(Overlay.all[(MainCanvas.selectedCar + MainCanvas.carCount)]);
          player.color = Overlay.all[MainCanvas.selectedCar].color;

          player.stance = 1;
          player.prepare();
          player.prevX = (short)player.posX;
          player.prevY = (short)player.posY;
          player.active = true;
          player.reset();

          for (int j = 0; j < player.animations.length; j++) {
            player.animations[j][5] = 8;
          }
          player.name = MainCanvas.texts[9];
          // Starts with the same mask setHealth gives above 80 health.
          player.layerMask = -8185;
          player.rewind();

          rightExtent = player.computeRight();
          leftExtent = -player.computeLeft();

          short enemyCount = in.readShort();
          enemies = new Unit[enemyCount];
          Unit.partyCount = 0;
          for (int x = 0; x < enemyCount; x++)
          {
            Unit enemy = new Unit();
            enemy.load(in);
            enemy.stance = 1;
            enemy.prepare();
            enemy.reset();
            enemy.active = true;

            // Enemies start with their bottom on the screen bottom.
            enemy.posY = (enemy.prevY = (short)(screenHeight - enemy.getHeight()));
            for (int j = 0; j < enemy.animations.length; j++) {
              enemy.animations[j][5] = 8;
            }
            enemies[x] = enemy;
          }

          in.close();

          in = new DataInputStream(getClass().getResourceAsStream("/bg"));

          // The ground band (image 8) and road (image 5) frames come from shared files, picked by
          // the level's frame numbers.
          GMIDlet.loadFrames(in, 8, groundFrame);
          in.close();
          Thread.yield();

          MainCanvas.progressBar.setProgress(0, ++step * 15 / loadTotal);
          this.canvas.render();

          in = new DataInputStream(getClass().getResourceAsStream("/ro"));

          GMIDlet.loadFrames(in, 5, roadFrame);
          in.close();
          Thread.yield();

          int j = objectCount;

          this.totalItems = 0;
          while (j > 0)
          {
            j--;

            // Scanning backwards leaves the earliest finish object recorded and counts both coin
            // kinds for the all-coins bonus.
            byte sk = spriteKinds[this.objectKinds[j]];

            if (sk == 11)
            {
              this.finishX = this.objectPositions[j];
              this.finishIndex = j;
            }

            if ((sk == 2) || (sk == -14))
            {
              this.totalItems += 1;
            }
          }

          try
          {
            Thread.sleep(100L);
          }
          catch (InterruptedException ex)
          {
          }
          this.tileImage = GMIDlet.images[22];
          this.tileWidth = this.tileImage.getWidth();
          this.tileGap = GMIDlet.getImageWidth(7);
          this.tileSpan = (this.tileWidth + this.tileGap);
          this.tileOffset = GMIDlet.getImageHeight(7);

          MainCanvas.progressBar.setProgress(0, ++step * 15 / loadTotal);
          this.canvas.render();

          // A 160-pixel road image gives 80, and gridSize 4 then gives 20 columns.
          columnsVisible = GMIDlet.getImageHeight(5) / 2;
          this.columnFlags = new short[columnsVisible];
          this.columnOffsets = new short[columnsVisible];

          this.scaleDivisor = 186;
          this.cellWidth = GMIDlet.getImageWidth(5);

          columnCount = columnsVisible / this.gridSize;

          this.columnBases = new short[columnCount];
          this.columnTops = new short[columnCount];
          this.bridgeHeights = new byte[columnCount];

          // Road half-width is taken at column 1 and narrowed by the edge margin.
          halfWidth = scale((this.cellWidth >> 1) - edgeMargin, 1);

          if (sequences == null)
          {
            in = new DataInputStream(getClass().getResourceAsStream("/s"));

            // Sequences load once and are reused; each length in the file is in bytes, so it holds
            // half as many shorts.
            sequences = new short[in.readShort()][];
            sequenceData = new Object[sequences.length];

            for (int x = 0; x < sequences.length; x++)
            {
              short[] seq = new short[in.readShort() / 2 + 3];

              for (j = 3; j < seq.length; j++) {
                seq[j] = in.readShort();
              }

              sequences[x] = seq;
            }

            in.close();
          }

          MainCanvas.progressBar.setProgress(0, ++step * 15 / loadTotal);
          this.canvas.render();
          try {
            Thread.sleep(100L);
          }
          catch (InterruptedException ex)
          {
          }

          MainCanvas.progressBar.setProgress(0, 15);
          this.canvas.render();

          MainCanvas.progressBar.begin();
        }
        catch (Exception e)
        {
          System.err.println("ERROR: can't load file level:" + MainCanvas.campaignLevel);
          e.printStackTrace();
        }

        reset();
        resume();

        this.canvas.render();

        this.startTime = System.currentTimeMillis();

        frameCount = 0;

        // State 0 waits two frames, then clears the canvas screen, places enemies, starts the
        // opening sequence and begins the 30-frame countdown.
        int state = 0;

        Thread current = Thread.currentThread();
        this.inputLocked = true;

        scrollPos = 0;

        int countdown = -1;
        while (thread == current)
        {
          if ((state == 0) && (frameCount > 1)) {
            state = 1;

            this.canvas.setScreen(null);

            Unit.updateAll(enemies);
            this.canvas.render();

            if (this.startSequence >= 0) {
              setSequence(this.startSequence, null);
            }

            countdown = 30;
          }

          long currentTime = System.currentTimeMillis();
          // The mask keeps frameTime positive.
          frameTime = (int)(currentTime & 0x7FFFFFFFL);
          frameCount += 1;

          // While a key-driven message shows, only message input is handled and the game does not
          // advance.
          if ((!this.paused) && (this.messageLines != null) && (!this.messageOpen))
          {
            boolean doClose = false;

            // Keys count only after barOffset reaches twice the box height, giving the unfolded
            // box a short delay; an 88-pixel box needs 176, about 15 frames.
            if ((this.inputMask != 0) && (barOffset >= this.messageHeight << 1))
            {
              if ((this.inputMask & 0x2) != 0)
              {
                this.messageScroll -= 6;
                if (this.messageScroll < 0) {
                  this.messageScroll = 0;
                }
              }
              else if ((this.inputMask & 0x1) != 0)
              {
                if (this.messageScroll + 6 < this.messageLines.length)
                {
                  this.messageScroll += 6;
                }
              }
              else if ((this.inputMask & 0x4) != 0)
              {
                doClose = true;
              }

              this.inputMask = 0;
            }

            // Closes itself after barOffset passes 240 per line, so three lines close after 60
            // frames.
            if (barOffset > 240 * this.messageLines.length)
            {
              doClose = true;
            }

            if (doClose)
            {
              this.messageLines = null;
              this.messageScroll = 0;

              // Adds the message time back to the race start.
              if (this.pauseStart > 0L)
              {
                this.startTime += frameTime - this.pauseStart;
                this.pauseStart = 0L;
              }
            }

            this.canvas.render();

            // wait needs the monitor, which is why it sits in a synchronized block.
            synchronized (this)
            {
              wait(70L);
            }
            continue;
          }

          // Boost starts only with a charge left and no boost running, doubling acceleration for
          // 160 frames.
          if ((this.inputMask != 0) && ((this.inputMask & 0x1) != 0))
          {
            if ((this.boostCharges > 0) && (this.boostTimer < 0))
            {
              this.targetSpeed = boostSpeed;

              this.boostTimer = 160;

              this.boostCharges -= 1;
              this.acceleration <<= 1;

              GMIDlet.playSound(16);
            }
            else if (this.boostTimer < 0)
            {
              this.targetSpeed = normalSpeed;
            }
            else if (this.boostTimer > 0)
            {
              this.targetSpeed = boostSpeed;
            }
          }

          if (!this.paused)
          {
            // Sequences advance unless a key-driven message is showing.
            if (((this.messageLines == null) || (this.messageOpen)) &&
              (activeSequences > 0))
            {
              for (int x = 0; x < sequences.length; x++) {
                runSequence(x);
              }
            }

            // Terrain is rebuilt every frame, also during the countdown.
            updateTerrain();

            if (!this.finishing)
            {
              hud.update();

              if (hud.mode == 0) {
                // The race clock restarts every frame while the countdown runs, so race time
                // begins after it.
                this.startTime = System.currentTimeMillis();
              }

              countdown--;
              // From 30, the three cues play at 29, 19 and 9, ten frames apart.
              if (countdown == 29)
              {
                GMIDlet.playSound(15);
              }
              else if (countdown == 19)
              {
                GMIDlet.playSound(14);
              }
              else if (countdown == 9)
              {
                GMIDlet.playSound(13);
              }
            }
            else
            {
              int animation = 0;

              this.hitCooldown -= 1;
              this.slideTimer -= 1;
              this.skidTimer -= 1;

              // Letting go of steering mid-turn starts one coast in the turn's direction.
              if ((player.velocity != 0) && ((this.inputMask & 0xC) == 0) && (player.turn != 0) && (this.slideDirection == 0))
              {
                if (player.turn < 0)
                {
                  this.slideTimer = slideTicks;

                  this.slideDirection = -1;
                }
                else
                {
                  this.slideTimer = slideTicks;

                  this.slideDirection = 1;
                }
              }

              if ((player.velocity != 0) && ((this.inputMask & 0xC) != 0) && (this.hitCooldown < 0))
              {
                int steer;
                // velocity 70 gives band 4, step 9; handlingStat 80 makes it 7, and while airborne
                // (modes 6 and 7) a quarter of that, 1.
                if ((steer = player.velocity >> 4) >= speedSteps.length) {
                  steer = speedSteps.length - 1;
                }
                steer = speedSteps[steer] * handlingStat / 100;

                if ((player.mode == 6) || (player.mode == 7)) {
                  steer >>= 2;
                }
                this.slideDirection = 0;
                if ((this.inputMask & 0x8) != 0)
                {
                  // skidTimer is known to be 0 or above here, so only skidDirection decides
                  // whether this key is blocked.
                  if ((this.skidTimer >= 0) && ((this.skidTimer <= -1) || (this.skidDirection >= 0)))
                  {
                    player.move(0, 0);
                  }
                  else
                  {
                    player.move(-steer, 0);

                    animation = 1;
                  }
                }
                else if ((this.inputMask & 0x4) != 0)
                {
                  if ((this.skidTimer >= 0) && ((this.skidTimer <= -1) || (this.skidDirection <= 0)))
                  {
                    player.move(0, 0);
                  }
                  else
                  {
                    player.move(steer, 0);

                    animation = 1;
                  }
                }
              }
              else if (this.slideTimer > 0)
              {
                player.move(this.slideTimer * this.slideDirection, 0);
              }
              else
              {
                player.move(0, 0);
              }
              // Halves acceleration once, exactly when the boost timer reaches 0, undoing the
              // doubling.
              if (--this.boostTimer == 0) {
                this.acceleration >>= 1;
              }

              if ((this.inputMask & 0x2) != 0)
              {
                // Braking wins over boosting.
                this.targetSpeed = 0;
              }
              else if (this.boostTimer == 0)
              {
                this.targetSpeed = normalSpeed;
              }
              else if (this.boostTimer > 0)
              {
                this.targetSpeed = boostSpeed;
              }
              else if (this.boostTimer < 0)
              {
                this.targetSpeed = normalSpeed;
              }
              int diff;
              if ((diff = this.targetSpeed - player.velocity) > 0)
              {
                // fixedVelocity is velocity times 16: speeding up adds acceleration and clamps to
                // the target, slowing sheds 32 (2 speed units) per frame.
                player.fixedVelocity += this.acceleration;

                player.velocity = (player.fixedVelocity >> 4);
                if (player.velocity > this.targetSpeed)
                {
                  player.velocity = this.targetSpeed;
                  player.fixedVelocity = (this.targetSpeed << 4);
                }
              }
              else if (diff < 0)
              {
                // At speed 1 or below the car stops completely.
                if (player.velocity > 1)
                {
                  player.fixedVelocity -= 32;
                  player.velocity = (player.fixedVelocity >> 4);
                }
                else
                {
                  player.fixedVelocity = 0;
                  player.velocity = 0;
                  player.move(0, 0);
                }
              }

              if (player.velocity == 0)
              {
                player.playing = null;
                player.setProgress(0, 0);
              }
              else
              {
                // Animation 0 is straight and 1 steering, plus 4 when braking or 2 when boosting;
                // it is not switched while jump animations 6 or 7 play.
                if ((diff < 0) && ((this.inputMask & 0x2) != 0))
                {
                  animation += 4;
                }
                else if (this.boostTimer > 0) {
                  animation += 2;
                }

                if ((player.mode != animation) && (!Overlay.isLive(player.animations[6])) && (!Overlay.isLive(player.animations[7])))
                {
                  player.play(animation, false);
                }
              }

              Unit.updateAll(enemies);

              // the player drifted off the road
              if ((player.velocity > 0) && ((player.posX + rightExtent > scrollPos + halfWidth) || (player.posX - leftExtent < scrollPos - halfWidth)))
              {
                // Leaving the road near a bridge bounces the car back for 8 frames, toward the
                // side opposite player.offsetX, and costs half the hit damage.
                if (((this.bridgeActive) && (this.rangeStart < 0)) || (this.rangeEnd > 0))
                {
                  this.slideTimer = 8;
                  this.skidTimer = 8;
                  this.skidDirection = 1;
                  this.slideDirection = 1;

                  if (Unit.hitTimer < 0)
                  {
                    Unit.hitTimer = 24;
                  }
                  Unit.pendingEffect = 10;

                  if (player.offsetX > 0)
                  {
                    this.slideDirection = -1;
                    Unit.pendingEffect = -8;
                    this.skidDirection = -1;
                  }

                  setHealth(this.health - (hitDamage >> 1));
                }

                // Any time off the road sheds 3 speed units per frame, and at zero the car is put
                // back on the road center.
                player.fixedVelocity -= 48;
                player.velocity = (player.fixedVelocity >> 4);
                if (player.velocity <= 0)
                {
                  player.fixedVelocity = 0;
                  player.velocity = 0;
                  player.posX = scrollPos;
                }
              }
            }

            scene.update();

            // finishLevel may clear thread during the update, so the loop leaves before rendering
            // again.
            if (thread != current) {
              break;
            }

            this.canvas.render();

            if ((this.finishing) && (player.velocity > 0))
            {
              this.lastColumn = this.scrollColumn;
              // velocity 64 advances scrollDistance by 64, which is 4 steps per frame.
              this.scrollDistance += player.velocity;
              int newColumn = this.scrollDistance >> 4;
              int colsMoved = newColumn - this.lastColumn;
              for (int j = 0; j < colsMoved && this.objectIndex >= 0; j++)
              {
                // Every passed step is handled in order, so objects on it act even at high speed.
                processObject(j + 1);

                if (this.skidTimer < 0) {
                  scrollPos += this.terrainDeltas[(this.scrollColumn + j)];
                }
              }

              if (this.scrollColumn >= this.terrainDeltas.length) {
                this.scrollColumn = 0;
              }

              // The bridge window moves toward the player as steps pass.
              this.rangeStart -= colsMoved;
              this.rangeEnd -= colsMoved;

              // Cars are not checked while the player is airborne.
              if ((player.mode != 6) && (player.mode != 7))
              {
                int turn = player.turn;
                if (turn < 0) {
                  turn = -turn;
                }

                for (int j = 0; j < Unit.visibleCount; j++)
                {
                  Unit npc;
                  if ((npc = Unit.visible[j]) != player) {
                    // Another car counts as touching within six steps and when the shapes overlap.
                    if ((npc.column - 6 < player.column) && (npc.column + 6 > player.column) && (player.overlaps(npc)))
                    {
                      // Turning hard into a car hurts the player, takes 8 speed units and stops
                      // the car, with a sideways slide away from it.
                      if (turn > 3)
                      {
                        setHealth(this.health - stompDamage);

                        player.fixedVelocity -= 128;
                        player.velocity = (player.fixedVelocity >> 4);
                        if (player.velocity < 0) {
                          player.fixedVelocity = 0;
                        }

                        player.velocity = 0;

                        this.slideTimer = 4;
                        this.slideDirection = 1;

                        if (Unit.hitTimer < 0)
                        {
                          Unit.hitTimer = 24;
                        }
                        Unit.pendingEffect = 10;

                        if (player.offsetX < npc.offsetX)
                        {
                          this.slideDirection = -1;
                          Unit.pendingEffect = -8;
                        }
                      }
                      else
                      {
                        // Otherwise the other car is pushed with strength (3 + velocity/16) * 2,
                        // so velocity 64 gives 14.
                        npc.applyKnockback(player.offsetX - npc.offsetX, player.column - npc.column, 3 + (player
                          .velocity >> 4) << 1);

                        int dx = player.velocity - npc.velocity;
                        // A bump at nearly equal speed (0 to 3 faster) pays 500, once every 15
                        // ticks per car.
                        if ((npc.ticksLeft < 0) && (dx < 4) && (dx > -1))
                        {
                          if (Unit.hitTimer < 0)
                          {
                            Unit.hitTimer = 24;
                          }
                          Unit.pendingEffect = 10;

                          if (player.offsetX < npc.offsetX) {
                            Unit.pendingEffect = -8;
                          }

                          npc.ticksLeft = 15;
                          bumpBonus += 500;
                          triggerEvent(2);
                        }
                      }
                    }
                    else
                    {
                      int dx;
                      // Passing a slower car within 12 steps behind and 12 pixels aside pays 1000,
                      // or 100 for a car with no health, and blocks repeats for 100 ticks.
                      if ((npc.column > player.column - 12) && (npc.column < player.column) && (npc.ticksLeft < 0) && (npc.velocity < player.velocity)
                        && ((dx = npc.offsetX - player.offsetX) > -12) && (dx < 12))
                      {
                        overtakeBonus += npc.health > 0 ? 1000 : 100;
                        npc.ticksLeft = 100;
                        GMIDlet.playSound(11);
                        triggerEvent(npc.health > 0 ? 5 : 6);
                      }
                    }
                  }
                }
              }

              this.scrollColumn = newColumn;
            }
          }

          long delay;
          // Keeps frames about 70 ms apart and only yields when a frame ran late.
          if ((delay = currentTime + 70L - System.currentTimeMillis()) > 0L)
          {
            synchronized (this)
            {
              wait(delay);
            }
            continue;
          }
          Thread.yield();
        }
      }
      catch (InterruptedException ex) {
        System.out.println("ERROR1: Game.run exception");
        ex.printStackTrace();
      }
    }
    catch (Exception e) {
      System.out.println("ERROR: Game.run exception");
      e.printStackTrace();
    }

    // Releases level images and arrays, then clears track and running last, which lets a waiting
    // run start.
    scene.active = false;
    scene.begin();

    GMIDlet.images[7] = null;
    GMIDlet.images[8] = null;
    GMIDlet.images[5] = null;

    this.terrainDeltas = null;

    this.terrainSlopes = null;

    this.objectKinds = null;

    this.objectOffsets = null;

    this.objectPositions = null;

    player = null;
    enemies = null;

    Thread.yield();

    track = null;
    running = false;
  }

  /**
   * Handles every object whose position equals scrollColumn + j, in array order, advancing
   * objectIndex past each; j is also used as the column index for effects.
   */
  private void processObject(int j)
  {
    while (this.objectIndex >= 0 && this.scrollColumn + j == this.objectPositions[this.objectIndex]) {
      byte type = this.objectKinds[this.objectIndex];
      byte kind = spriteKinds[type];

      boolean triggerEffect = false;
      switch (kind)
      {
      case -14:
        // Air coins count only while airborne, and the hit uses the width of the sprite before the
        // type.
        if (((player.mode == 6) || (player.mode == 7)) &&
          (checkObjectHit(this.objectIndex, type - 1)))
        {
          coins += 100;
          this.flashTimer = 26;
          this.stateFlags |= 2;

          this.collected += 1;
          airCoinBonus += 1500;
          triggerEvent(1);

          GMIDlet.playSound(7);
        }
        break;
      case -13:
      {
        // Stored offset 6 (file value 4) requires more than 2 stomps.
        int need = (this.objectOffsets[this.objectIndex] >> 1) - 1;

        if (stompCount > need)
        {
          trickBonus += 1500;
          triggerEvent(4);
        }
        break;
      }
      case -12:
        stompCount = 0;
        break;
      case -10:
        this.bridgeActive = false;
        this.rangeEnd = 120;
        break;
      case -9:
        this.bridgeActive = true;
        this.rangeStart = 120;
        this.rangeEnd = -1;
        break;
      case -8:
        // Jump markers launch the car only above speed 32.
        if (player.velocity > 32) {
          player.play(7, false);
        }
        break;
      case -7:
        if (player.velocity > 32) {
          player.play(6, false);
        }
        break;
      case 0:
        // Boost pickups are taken only below 6 charges.
        if ((this.boostCharges < 6) && (checkObjectHit(this.objectIndex, type)))
        {
          this.boostCharges += 1;

          this.effectDX = 0;
          this.effectDY = -12;

          triggerEffect = true;

          GMIDlet.playSound(7);
        }
        break;
      case 1:
        if (checkObjectHit(this.objectIndex, type))
        {
          // Health pickups add 16, capped at 100 by setHealth.
          setHealth(this.health + 16);

          this.effectDX = 0;
          this.effectDY = -12;

          triggerEffect = true;

          GMIDlet.playSound(7);
        }
        break;
      case 2:
        if (checkObjectHit(this.objectIndex, type))
        {
          coins += 50;
          this.flashTimer = 26;
          this.stateFlags |= 2;

          this.collected += 1;

          this.effectDX = 0;
          this.effectDY = -12;

          triggerEffect = true;

          GMIDlet.playSound(7);
        }
        break;
      case 3:
      case 4:
        // Obstacles hit only on the ground: 8 speed units lost and hitDamage taken.
        if ((player.mode != 6) && (player.mode != 7) && (checkObjectHit(this.objectIndex, type)))
        {
          player.fixedVelocity -= 128;
          player.velocity = (player.fixedVelocity >> 4);
          if (player.velocity < 0)
          {
            player.fixedVelocity = 0;
            player.velocity = 0;
          }

          setHealth(this.health - hitDamage);
          // A fatal hit stops here, since the failure path has already ended object handling.
          if (this.health <= 0) return;

          if (kind == 3)
          {
            stompCount += 1;

            this.effectDX = -6;
            this.effectDY = -6;

            int side = -1;

            if (player.offsetX > 0)
            {
              this.effectDX = 6;
              side = 1;
            }

            // Debris flies away from the player's side: offsetX 25 and scrollColumn & 15 = 5 give
            // effectDX 6 + 2 + 5 = 13 and effectDY -6 - 7 = -13.
            int dx = player.offsetX / 10;
            int wobble = this.scrollColumn & 0xF;

            this.effectDX += dx + wobble * side;
            this.effectDY -= dx * side + wobble;

            triggerEffect = true;
          }

          player.move(0, 0);

          GMIDlet.playSound(kind == 3 ? 8 : 9);
          GMIDlet.vibrate(100);
        }
        break;
      case 6:
        if ((player.mode != 6) && (player.mode != 7) && (checkObjectHit(this.objectIndex, type)) && (player.velocity > 32))
        {
          this.hitCooldown = 15;
          GMIDlet.playSound(10);
        }
        break;
      case 11:
        if (MainCanvas.campaignMode)
        {
          // Campaign finish text is chosen by place, and places 1 to 3 count as success.
          int msgIndex = 9 + player.partySlot - 1;
          this.pendingText = MainCanvas.messages[msgIndex];
        }

        Unit.finishTime = 1;

        player.update();

        finishLevel(player.partySlot < 4);

        break;
      default:
        break;
      }
      if (triggerEffect)
      {
        short offY = this.objectOffsets[this.objectIndex];

        // Effects start where the object sits in column j.
        this.effectY = this.columnTops[j];
        this.effectX = (this.columnBases[j] + cameraOffset + this.columnOffsets[j] + scale(offY, j));

        this.effectTimer = 5;
        this.effectKind = type;
      }

      this.objectIndex += 1;
    }
  }

  /**
   * Tests lateral overlap of the player's extents with the object's half-width from frame 0: width
   * 20 at offset 30 spans 20 to 40.
   */
  private boolean checkObjectHit(int index, int type)
  {
    int ow = spriteData[type][2] >> 1;
    short offsetX = this.objectOffsets[index];

    return ((player.offsetX + rightExtent > offsetX - ow) && (player.offsetX - leftExtent < offsetX + ow));
  }

  /**
   * Reads all object types: first kinds and frame tables, four bytes per frame after one ignored
   * byte, only for non-negative kinds; then, for the same kinds, a length and image bytes, with 0
   * meaning no image. Progress rises about ten times.
   */
  private static void loadTiles(DataInputStream i)
    throws IOException
  {
    tileImages = new Image[i.readShort()];
    spriteKinds = new byte[tileImages.length];
    spriteData = new byte[tileImages.length][];

    int step = tileImages.length;
    int count = 0;
    int limit = 0;

    for (int j = 0; j < tileImages.length; j++)
    {
      spriteKinds[j] = i.readByte();
      if (spriteKinds[j] < 0) {
        continue;
      }

      spriteData[j] = new byte[i.readShort() << 2];

      i.readByte();
      i.readFully(spriteData[j]);
    }

    for (int j = 0; j < tileImages.length; j++)
    {
      if (spriteKinds[j] >= 0)
      {
        short length = i.readShort();
        if (length > 0)
        {
          byte[] data = new byte[length];
          i.readFully(data);

          tileImages[j] = Image.createImage(data, 0, length);
          try
          {
            Thread.sleep(50L);
          }
          catch (InterruptedException ex)
          {
          }
        }

        Thread.yield();

        if (j * 10 >= limit) {
          count++;
          limit += step;
          MainCanvas.progressBar.setProgress(0, count);
          MainCanvas.instance.render();
        }
      }
    }
  }

  /**
   * The run loop sees the cleared thread and ends.
   */
  public final void destroy()
  {
    thread = null;
  }

  public final void start()
  {
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Message boxes use their own small key set; otherwise arrows and the keypad map to steering,
   * boost and brake bits, and any other key maps to 0.
   */
  public final int mapKey(int keyCode)
  {
    if ((this.messageLines != null) && (!this.messageOpen)) {
      if ((keyCode == GMIDlet.keyCodes[7]) || (keyCode == Canvas.KEY_NUM2)) return 2;
      if ((keyCode == GMIDlet.keyCodes[8]) || (keyCode == Canvas.KEY_NUM8)) return 1;
      if ((keyCode == GMIDlet.keyCodes[12]) || (keyCode == GMIDlet.keyCodes[3]) || (keyCode == GMIDlet.keyCodes[4]) || (keyCode == Canvas.KEY_NUM5)) {
        return 4;
      }

      return 0;
    }

    if (keyCode == GMIDlet.keyCodes[9]) return 8;
    if (keyCode == GMIDlet.keyCodes[10]) return 4;
    if (keyCode == GMIDlet.keyCodes[7]) return 1;
    if (keyCode == GMIDlet.keyCodes[8]) return 2;

    switch (keyCode)
    {
    case Canvas.KEY_NUM1:
    case Canvas.KEY_NUM4:
      return 8;
    case Canvas.KEY_NUM2:
      return 1;
    case Canvas.KEY_NUM3:
    case Canvas.KEY_NUM6:
      return 4;
    case Canvas.KEY_NUM8:
      return 2;
    }

    return 0;
  }

  /**
   * Reads one saved record in saveState's layout, keeping only the pack code, score and level name
   * and skipping the fields between.
   */
  public static final int readLevelInfo(DataInputStream i, String[] info)
    throws IOException
  {
    short code = i.readShort();
    long score = i.readLong();

    i.readByte();
    i.readLong();
    i.readByte();

    i.readByte();
    i.readInt();
    i.skipBytes(pointSlots << 2);
    i.skipBytes(4);

    info[0] = i.readUTF();
    info[1] = (MainCanvas.texts[32] + ": " + score);

    return code;
  }

  /**
   * A null stream starts a new game with zero score and points, the clock set to now, and coins
   * and upgrades left as they are. Otherwise it reads saveState's fields back, up to but not
   * including the trailing level name.
   */
  public static final void loadState(DataInputStream i)
    throws IOException
  {
    if (i == null)
    {
      MainCanvas.currentScore = 0L;
      MainCanvas.startedAt = System.currentTimeMillis();
      for (int x = 0; x < pointSlots; x++) {
        MainCanvas.racerPoints[x] = 0;
      }
    }
    else
    {
      MainCanvas.levelPack = i.readShort();
      MainCanvas.currentScore = i.readLong();

      MainCanvas.campaignLevel = i.readByte();
      MainCanvas.startedAt = i.readLong();

      MainCanvas.selectedCar = i.readByte();
      Overlay.all[MainCanvas.selectedCar].color = i.readByte();
      coins = i.readInt();

      for (int x = 0; x < pointSlots; x++) {
        MainCanvas.racerPoints[x] = i.readInt();
      }

      int base = MainCanvas.selectedCar * 4;
      for (int x = 0; x < 4; x++)
      {
        upgradeLevels[(base + x)] = i.readByte();
      }
    }
  }

  /**
   * The level name goes last so readLevelInfo can show it without restoring the game.
   */
  public static final void saveState(DataOutputStream o)
    throws IOException
  {
    o.writeShort(MainCanvas.levelPack);
    o.writeLong(MainCanvas.currentScore);

    o.writeByte(MainCanvas.campaignLevel);
    o.writeLong(MainCanvas.startedAt);

    o.writeByte(MainCanvas.selectedCar);
    o.writeByte(Overlay.all[MainCanvas.selectedCar].color);
    o.writeInt(coins);

    for (int x = 0; x < pointSlots; x++) {
      o.writeInt(MainCanvas.racerPoints[x]);
    }

    int base = MainCanvas.selectedCar * 4;
    for (int x = 0; x < 4; x++)
    {
      o.writeByte(upgradeLevels[(base + x)]);
    }

    o.writeUTF(MainCanvas.levelNames[(MainCanvas.campaignLevel << 1)]);
  }

  /**
   * The scene overlay hides when its animation ends. The countdown's end sets mode -1, which
   * releases sequence command 36, and plays a sound if the race is still near its start.
   */
  public final void onSequenceEnd(Overlay ov)
  {
    if (ov == scene)
    {
      scene.mode = -1;

      scene.active = false;
      scene.begin();
      return;
    }
    if (ov == hud)
    {
      hud.mode = -1;

      if (this.scrollColumn < 10)
      {
        GMIDlet.playSound(1);
      }
    }
  }

  /**
   * An already running sequence keeps its position and argument, yet the count is raised in both
   * cases.
   */
  public static final void setSequence(int index, Object args)
  {
    if (index < 0) {
      return;
    }
    if (!isActive(sequences[index]))
    {
      sequenceData[index] = args;

      sequences[index][0] = 4;

      sequences[index][2] = 0;
      sequences[index][1] = 0;
    }

    activeSequences += 1;
  }

  public static final boolean isActive(short[] sequence)
  {
    return (sequence != null) && (sequence[0] > 0);
  }

  /**
   * Each call lowers the wait counter, and when it passes 0, runs commands until one sets a delay:
   * after delay d the next command runs d frames later, and delay 0 runs it in the same call.
   */
  public final void runSequence(int index)
  {
    short[] seq = sequences[index];
    if ((seq == null) || (seq[0] <= 0)) {
      return;
    }

    // [0] read position, [1] wait counter, [2] loop count, [3] loop limit
    while (--seq[1] == -1)
    {
      // A sequence's own message closes as soon as its next command runs, and the time it was open
      // is added back to the race start.
      if (this.messageOpen)
      {
        this.messageLines = null;
        this.messageOpen = false;

        if (this.pauseStart > 0L)
        {
          this.startTime += frameTime - this.pauseStart;
          this.pauseStart = 0L;
        }
      }

      if (seq[0] == seq.length)
      {
        // A limit of 0 or below repeats the sequence forever; otherwise it ends after that many
        // passes.
        if ((++seq[2] >= seq[3]) && (seq[3] > 0))
        {
          activeSequences -= 1;
          seq[0] = 0;

          // The end sequence is cleared first, so the finishLevel call builds the results instead
          // of starting it again.
          if ((index == this.victorySequence) || (index == this.failSequence))
          {
            boolean success = index == this.victorySequence;
            this.victorySequence = -1;
            this.failSequence = -1;

            finishLevel(success);
          }

          return;
        }

        seq[0] = 4;
        seq[1] = 0;
      }

      // Entries come in pairs: a command and the delay before the next one.
      short command = seq[(seq[0]++)];
      seq[1] = seq[(seq[0]++)];

      switch (command)
      {
      case 2:
        this.inputLocked = true;
        break;
      case 3:
        this.inputLocked = false;
        break;
      case 35:
        this.finishing = false;
        // Past frame 50 the countdown is treated as already finished.
        if (frameCount < 50)
        {
          hud.reset();

          hud.active = true;

          hud.play(0, false);
        }
        else {
          onSequenceEnd(hud);
        }
        break;
      case 36:
        if (hud.mode >= 0) {
          // Rewinding by two repeats this command after its delay until the countdown overlay
          // ends.
          seq[0] = (short)(seq[0] - 2);
        }
        break;
      case 37:
        this.hudShown = true;
        this.inputLocked = false;

        this.finishing = true;

        GMIDlet.playSound(12);
        break;
      case 38:
        // In the campaign the pending text is shown even when it is null.
        if (MainCanvas.campaignMode)
        {
          this.hudShown = false;

          showText(this.pendingText);
        }
        else if (this.pendingText != null)
        {
          this.hudShown = false;

          showText(this.pendingText);
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Starts the pause clock if needed and resets barOffset so the box unfolds from zero; lines wrap
   * to the screen width minus 8.
   */
  public final void showText(String msg)
  {
    if (this.pauseStart == 0L)
    {
      this.pauseStart = frameTime;
    }

    barOffset = 0;
    this.messageLines = ItemList.wrapText(msg, screenWidth - 8, 2);
  }

  /**
   * Ignores every call once health is 0 or below; a result above 100 is clamped and one at or
   * below 0 fails the race. Otherwise it picks the damage look in 20-point bands, adding bits for
   * upgrade 3 above level 1 (above 20 health) and upgrade 1 above level 1.
   */
  public final void setHealth(int h)
  {
    if (this.health <= 0) {
      return;
    }

    this.health = h;

    if (this.health > 100)
    {
      this.health = 100;
    }
    else if (this.health <= 0)
    {
      performAction(3);

      return;
    }

    boolean shield = upgradeLevels[(MainCanvas.selectedCar * 4 + 3)] > 1;

    if (this.health > 80)
      player.layerMask = -8185;
    else if (this.health > 60)
      player.layerMask = -8177;
    else if (this.health > 40)
      player.layerMask = -498929;
    else if (this.health > 20)
      player.layerMask = -497905;
    else if (shield)
      player.layerMask = -491761;
    else {
      player.layerMask = -497905;
    }

    if ((shield) && (this.health > 20))
    {
      player.layerMask |= 0xC0;
    }

    if (upgradeLevels[(MainCanvas.selectedCar * 4 + 1)] > 1)
    {
      player.layerMask |= 0x30;
    }
  }
}
