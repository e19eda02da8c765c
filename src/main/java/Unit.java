/*
 * Simulates the racers on a scrolling track: the player and the AI units read from a stream, which
 * steer sideways, dodge obstacles, push each other and, for role 2, chase a speeding player. load
 * reads each AI unit's options and enrolls units that have health into a four-place party, with
 * the player placed first. Each tick updateAll updates the player first and then every AI unit,
 * collecting the units to draw in the shared static visible array and sorting it along with party.
 * drawAll relies on that visible array and visibleCount, so it must run after updateAll.
 * rankParties turns the final party order into scores and the player's rank.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Unit extends Overlay {
    /**
     * Units to draw this tick, filled by update, capped by visibleCount and sorted highest column
     * first by updateAll.
     */
    public static Unit[] visible;
    /**
     * Up to four ranked racers; once an eligible AI unit loads, index 0 starts as the player.
     */
    public static Unit[] party;
    public static int visibleCount = 0;
    /**
     * Counts role-2 units whose cooldown has expired and that are within range of the player this
     * tick; any nonzero count sets the track's policeNear flag.
     */
    private static int alertCount;
    /**
     * Frame time at which the player last went above normalSpeed, so that fastTime can add up the
     * time spent speeding.
     */
    private static int lastTime;
    public int role = 0;
    public String name = "";
    public byte jitter = 0;
    public int range = 20;
    public int health = 30;
    /**
     * Index 0 is used near the player, 1 by default, and 2 when the unit is ahead of the player.
     */
    public byte[] speedTable = {60, 30, 20};
    public byte stride = 5;
    /**
     * One-based place drawn above the unit; 0 means it is not in the party.
     */
    public int partySlot = 0;
    /**
     * Fixed at load and used to look up racerPoints in rankParties.
     */
    public int partyIndex;
    public static int partyCount = 0;
    public int column;
    /**
     * Column scaled by 16: column 10 gives 160, and a velocity of 16 advances one column per tick.
     */
    public int fixedX;
    public int offsetX;
    public int velocity;
    public int fixedVelocity;
    public int targetSpeed;
    public int cooldown;
    public boolean engaged;
    public int targetX;
    public int attackPhase;
    /**
     * For the player, true while no speeding interval is open; for AI units, set once they pass
     * the finish.
     */
    public boolean counted;
    /**
     * Holds an AI unit's finish time and is later overwritten with the ranking score.
     */
    public int sortKey;
    public static int finishTime;
    public int ticksLeft;
    public static byte playerRank;
    /**
     * Its sign picks the hit effect's stance and its value shifts the effect sideways; it is
     * cleared once drawn.
     */
    public static byte pendingEffect;
    public static int hitTimer;
    public static final Random random = new Random(System.currentTimeMillis());

    public Unit() {
        init();
    }

    /**
     * The shared arrays are allocated only on the first construction, but every construction
     * zeroes Game.fastTime.
     */
    private void init() {
        if (visible == null) {
            visible = new Unit[16];
            party = new Unit[4];
        }
        this.counted = false;
        Game.fastTime = 0;
    }

    public final void load(DataInputStream s) throws IOException {
        // The player's state comes from the game itself, so only the base data is read for it.
        if (this != Game.player) {
            this.name = s.readUTF();
            short optionCount = s.readShort();
            // Reads optionCount tagged options; unknown tags consume no payload.
            while (--optionCount >= 0) {
                switch (s.readByte()) {
                    case 0:
                        this.jitter = s.readByte();
                        break;
                    case 1:
                        this.range = s.readInt();
                        break;
                    case 2:
                        this.health = s.readInt();
                        break;
                    case 3:
                        this.speedTable = new byte[s.readShort()];
                        s.readFully(this.speedTable, 0, this.speedTable.length);
                        // Tests the health read so far, so the result depends on whether tag 2
                        // came earlier in the stream.
                        if (this.health == 0) {
                            this.targetSpeed = this.speedTable[0];
                        }
                        break;
                    case 4:
                        // The long value is read only to advance the stream.
                        s.readLong();
                        break;
                    case 5:
                        this.stride = s.readByte();
                        break;
                    case 6:
                        this.column = s.readInt();
                        this.fixedX = this.column << 4;
                        break;
                    case 7:
                        // The byte is doubled: 5 gives an offset of 10, which also becomes the
                        // steering target.
                        this.offsetX = s.readByte() << 1;
                        this.targetX = this.offsetX;
                        break;
                    case 8:
                        if (s.readBoolean()) {
                            this.role = 2;
                        }
                        break;
                }
            }
            this.partySlot = 0;
            this.sortKey = 0;
            this.counted = false;
            if (this.health > 0 && this.role != 2) {
                // The first eligible unit puts the player at index 0 with slot 1, so the first AI
                // unit gets index 1 and slot 2. Units beyond four are not enrolled.
                if (partyCount == 0) {
                    party[partyCount] = Game.player;
                    Game.player.partyIndex = 0;
                    Game.player.partySlot = 1;
                    Game.player.counted = true;
                    partyCount++;
                }
                if (partyCount < 4) {
                    party[partyCount] = this;
                    this.partyIndex = partyCount;
                    this.partySlot = ++partyCount;
                }
            }
        }
        super.load(s);
    }

    /**
     * Pushes the steering target away by half of dx plus the force. For example, with dx = -8 and
     * force 4, targetX gains 4 and then 4 more. When dy is negative the unit gains half the force
     * in velocity, and otherwise it loses the full force.
     */
    public final void applyKnockback(int dx, int dy, int knockForce) {
        this.targetX -= dx >> 1;
        if (dx < 0) {
            this.targetX += knockForce;
        } else {
            this.targetX -= knockForce;
        }
        if (dy < 0) {
            this.velocity += knockForce >> 1;
        } else {
            this.velocity -= knockForce;
        }
    }

    /**
     * Player only: closes any open speeding interval by adding the time since lastTime to
     * fastTime.
     */
    public final void recordPass() {
        if (this != Game.player) {
            return;
        }
        if (!this.counted) {
            this.counted = true;
            Game.fastTime += Game.frameTime - lastTime;
        }
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        super.update();
        Unit p = Game.player;
        if (this == p) {
            // The player always sits one column past the scroll column and is always drawn.
            this.column = Game.track.scrollColumn + 1;
            this.offsetX = this.posX - Game.scrollPos;
            this.posY = Game.track.columnTops[1];
            visible[visibleCount++] = this;
            // Once the player is within 8 columns of finishX, the elapsed race time is recomputed
            // on every tick.
            if (this.column >= Game.track.finishX - 8 || finishTime == 1) {
                finishTime = Game.frameTime - ((int) (Game.track.startTime & 0x7fffffffL));
            }
            if (this.velocity > Game.normalSpeed) {
                if (this.counted) {
                    lastTime = Game.frameTime;
                    this.counted = false;
                }
            } else if (!this.counted) {
                this.counted = true;
                Game.fastTime += Game.frameTime - lastTime;
            }
            return;
        }
        this.ticksLeft--;
        // Velocity eases toward targetSpeed by one unit per tick.
        int diff = this.targetSpeed - this.velocity;
        if (diff > 0) {
            this.velocity++;
        } else if (diff < 0) {
            this.velocity--;
        }
        this.fixedX += this.velocity;
        this.column = this.fixedX >> 4;
        // Past the end of the track data the unit stops updating here, and onScreen keeps its
        // previous value.
        if (this.column > Game.track.dataLength) {
            return;
        }
        if (this.column >= Game.track.finishX && !this.counted) {
            this.sortKey = Game.frameTime - ((int) (Game.track.startTime & 0x7fffffffL));
            this.counted = true;
        }
        // Units with zero health keep whatever targetSpeed they already have.
        if (this.health != 0) {
            int relPos = p.column - this.column;
            int dist = Math.abs(relPos);
            // The cooldown is decremented only for role 2 because of short-circuiting. While it
            // has not run out, a role-2 unit falls through to the ordinary speed choice below.
            if (this.role == 2 && --this.cooldown < 0) {
                if (dist < this.range) {
                    alertCount++;
                    if (p.velocity > Game.normalSpeed) {
                        if (!this.engaged) {
                            this.engaged = true;
                            this.attackPhase = 1;
                            this.targetSpeed = this.speedTable[0];
                        }
                    } else if (this.attackPhase == 1 && p.velocity < 54) {
                        Game.track.performAction(1);
                        this.targetSpeed = this.speedTable[1];
                        p.velocity = this.velocity;
                        this.engaged = false;
                        this.attackPhase = 0;
                        this.cooldown = 14;
                    } else {
                        this.targetSpeed = this.speedTable[1];
                    }
                } else {
                    // Losing an engaged chase fires action 2 only if the player is ahead.
                    if (this.engaged) {
                        this.attackPhase = 0;
                        this.engaged = false;
                        if (p.column > this.column) {
                            Game.track.performAction(2);
                        }
                    }
                    this.targetSpeed = this.speedTable[1];
                }
            } else if (dist < this.range) {
                this.targetSpeed = this.speedTable[0];
            } else if (relPos < 0) {
                this.targetSpeed = this.speedTable[2];
            } else {
                this.targetSpeed = this.speedTable[1];
            }
        }
        // The unit is on screen when its column is within half of segmentCount ahead of the scroll
        // column.
        if (this.column >= Game.track.scrollColumn && this.column <= Game.track.scrollColumn + (Game.segmentCount >> 1)) {
            this.onScreen = true;
            visible[visibleCount++] = this;
            int idx = this.column - Game.track.scrollColumn;
            if (idx < 0) {
                idx += Game.track.dataLength;
            }
            int slot = Game.segmentMap[idx];
            int recovery = this.targetX - this.offsetX;
            // The obstacle scan runs only when the unit is not already steering. It checks six
            // column flags starting at the unit's slot.
            if (idx < Game.columnCount - 6 && recovery == 0) {
                int s = slot;
                while (true) {
                    if (s >= slot + 6) {
                        break;
                    }
                    int tile = Game.track.columnFlags[s] - 1;
                    if (tile < 0 || Game.spriteKinds[Game.track.objectKinds[tile]] != 3) {
                        s++;
                    } else {
                        short loc = Game.track.objectOffsets[tile];
                        // The unit dodges by halfWidth away from a kind-3 object that is on its
                        // own side of the track.
                        if (loc > 0 && this.offsetX > 0) {
                            this.targetX = this.offsetX - Game.halfWidth;
                        } else if (loc < 0 && this.offsetX < 0) {
                            this.targetX = this.offsetX + Game.halfWidth;
                        }
                        if (p.column - 6 < this.column && this.column < p.column + 6 && p.overlaps(this)) {
                            random.nextInt();
                            // Near the player and overlapping it, units with health below 500 stop
                            // steering and lose 10 velocity.
                            if (this.health < 500) {
                                this.targetX = this.offsetX;
                                this.velocity -= 10;
                            }
                        }
                        break;
                    }
                }
            }
            int movement = this.targetX - this.offsetX;
            if (this.health > 0) {
                // For each overlapping enemy within 6 columns, a unit that is not steering pushes
                // the other unit, and a steering unit is pushed instead. The force is 3 plus
                // velocity / 16, so a velocity of 48 gives 6.
                Unit[] units = Game.enemies;
                for (int i = 0; i < units.length; i++) {
                    Unit ai = units[i];
                    if (ai != this && ai.column - 6 < this.column && this.column < ai.column + 6) {
                        if (overlaps(ai)) {
                            if (movement == 0) {
                                ai.applyKnockback(this.offsetX - ai.offsetX, this.column - ai.column, 3 + (this.velocity >> 4));
                            } else {
                                applyKnockback(ai.offsetX - this.offsetX, ai.column - this.column, 3 + (ai.velocity >> 4));
                            }
                        }
                    }
                }
            }
            // Within 12 of either edge, the unit loses 10 velocity and steers to 24 inside that
            // edge.
            if (this.offsetX > Game.halfWidth - 12 || this.offsetX < -Game.halfWidth + 12) {
                this.velocity -= 10;
                if (this.offsetX < 0) {
                    this.targetX = -Game.halfWidth + 24;
                } else {
                    this.targetX = Game.halfWidth - 24;
                }
            } else if (this.health > 0 && this.role == 0) {
                movement = this.targetX - this.offsetX;
                if (movement == 0) {
                    this.cooldown--;
                    if (this.cooldown <= 0) {
                        int dice = Math.abs(random.nextInt() % 100);
                        // For example, jitter 2, dice 40 and health 30 give 8 + 10 + 35 = 53
                        // ticks, and a target equal to the player's offset plus 40 % 4, which is
                        // 0.
                        this.cooldown = (this.jitter << 2) + (dice >> 2) + ((100 - this.health) >> 1);
                        this.targetX = p.offsetX + (dice % 4);
                    }
                }
            }
            // Steer towards the target, at most 10 units per tick
            if (movement > 0) {
                if (movement > 10) {
                    this.offsetX += 10;
                } else {
                    this.offsetX = this.targetX;
                }
            } else if (movement < 0) {
                if (movement < -10) {
                    this.offsetX -= 10;
                } else {
                    this.offsetX = this.targetX;
                }
            }
            // Beyond slot 12, posX is interpolated between the neighbouring column bases according
            // to where idx falls within the segment's size span.
            this.posX = Game.track.columnBases[slot] + Game.track.scale(this.offsetX, slot);
            if (slot > 12) {
                int shift = Game.track.columnBases[slot - 1] - Game.track.columnBases[slot];
                int span = Game.segmentSizes[slot] - Game.segmentSizes[slot - 1];
                this.posX += shift - (((idx - Game.segmentSizes[slot - 1]) * shift) / span);
            }
            this.posY = Game.track.columnTops[slot];
            // The animation layer grows with slot and stride. An attacking chaser adds stride to
            // use the attack frames, and the animation restarts only when the layer changes.
            int layer = ((slot * this.stride) - 1) / Game.midSegment;
            if (this.role == 2 && this.attackPhase == 1) {
                layer += this.stride;
            }
            if (this.mode != layer) {
                setProgress(layer, 0);
                play(layer, false);
            }
            return;
        }
        // Units up to 13 columns behind the scroll column are drawn on row 0, lowered by gridSize
        // for each column behind.
        int behind = this.column - Game.track.scrollColumn;
        if (behind < 0 && behind > -14) {
            this.onScreen = true;
            this.posX = Game.track.columnBases[0] + Game.track.scale(this.offsetX, behind);
            this.posY = Game.track.columnTops[0] - (behind * Game.track.gridSize);
            visible[visibleCount++] = this;
            return;
        }
        this.onScreen = false;
    }

    public static final void updateAll(Unit[] units) {
        int max = units.length;
        visibleCount = 0;
        alertCount = 0;
        // The player is updated first, so AI units read its current column and velocity.
        Game.player.update();
        for (int i = 0; i < max; i++) {
            units[i].update();
        }
        Game.track.policeNear = alertCount > 0;
        // Cocktail sort of the visible units, highest column first
        int swaps = 1;
        while (swaps != 0) {
            swaps = 0;
            for (int i = 0; i < visibleCount - 1; i++) {
                Unit us = visible[i];
                Unit them = visible[i + 1];
                if (us.column < them.column) {
                    swaps = 1;
                    visible[i] = them;
                    visible[i + 1] = us;
                }
            }
            if (swaps != 0) {
                swaps = 0;
                for (int i = visibleCount - 2; i >= 0; i--) {
                    Unit us = visible[i];
                    Unit them = visible[i + 1];
                    if (us.column < them.column) {
                        swaps = 1;
                        visible[i] = them;
                        visible[i + 1] = us;
                    }
                }
            }
        }
        swaps = 1;
        int passes = 0;
        // Sorts the party by column, highest first, stopping each pass at the first empty place.
        while (swaps != 0) {
            passes++;
            swaps = 0;
            for (int i = 0; i < party.length - 1; i++) {
                Unit us = party[i];
                Unit them = party[i + 1];
                if (us == null || them == null) {
                    break;
                }
                if (us.column < them.column) {
                    swaps = 1;
                    party[i] = them;
                    party[i + 1] = us;
                }
            }
        }
        // More than one pass means a swap happened, so the displayed slots are renumbered up to
        // the first empty place.
        if (passes > 1) {
            for (int i = 0; i < party.length; i++) {
                Unit member = party[i];
                if (member == null) {
                    return;
                }
                member.partySlot = i + 1;
            }
        }
    }

    public static final void drawAll(Unit[] group, int scrollX, int scrollY) {
        int i = 0;
        while (i < visibleCount) {
            Unit unit = visible[i];
            unit.drawAt(scrollX, scrollY);
            // The hit effect and scene are drawn right after the player, so they appear over units
            // that come earlier in the sorted order.
            if (unit == Game.player) {
                if (pendingEffect != 0) {
                    Game.hitEffect.onScreen = true;
                    Game.hitEffect.update();
                    Game.hitEffect.stance = pendingEffect < 0 ? 1 : 3;
                    Game.hitEffect.drawAt(unit.posX + scrollX - pendingEffect, unit.posY + scrollY - 12);
                    pendingEffect = 0;
                    Game.hitEffect.onScreen = false;
                }
                // hitTimer falls by one each time the player is drawn.
                hitTimer--;
                if (Game.scene.mode > -1) {
                    Game.scene.drawAt(unit.posX + scrollX, unit.posY + scrollY - 20);
                }
            }
            // Party numbers are drawn for the other members only.
            if (unit.partySlot != 0 && unit != Game.player) {
                GMIDlet.drawNumber(4, unit.partySlot, 1, unit.posX + scrollX + 4, unit.posY + scrollY - 12 + unit.getOffsetY(), 0, false);
            }
            i++;
        }
    }

    public static final void rankParties() {
        for (int i = 0; i < party.length; i++) {
            Unit p = party[i];
            if (p != null) {
                // The score is the bonus for the unit's current place plus its points looked up by
                // partyIndex. For that reason the party must already be in race order from
                // updateAll.
                p.sortKey = Game.bonusTable[i];
                p.sortKey += MainCanvas.racerPoints[p.partyIndex];
            }
        }
        int swaps = 1;
        while (swaps != 0) {
            swaps = 0;
            for (int i = 0; i < party.length - 1; i++) {
                Unit us = party[i];
                Unit them = party[i + 1];
                if (us == null || them == null) {
                    break;
                }
                if (us.sortKey < them.sortKey) {
                    party[i] = them;
                    party[i + 1] = us;
                    swaps = 1;
                }
            }
        }
        // playerRank is one-based, so the player in first place gives 1.
        for (int i = 0; i < party.length; i++) {
            if (party[i] == Game.player) {
                playerRank = (byte) (i + 1);
            }
        }
    }
}
