import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Unit extends Overlay {
    public static Unit[] visible;
    public static Unit[] party;
    public static int visibleCount = 0;
    private static int alertCount;
    private static int lastTime;
    public int role = 0;
    public String name = "";
    public byte jitter = 0;
    public int range = 20;
    public int health = 30;
    public byte[] speedTable = {60, 30, 20};
    public byte stride = 5;
    public int partySlot = 0;
    public int partyIndex;
    public static int partyCount = 0;
    public int column;
    public int fixedX;
    public int offsetX;
    public int rawSpeed;
    public int velocity;
    public int fixedVelocity;
    public int targetSpeed;
    public int cooldown;
    public boolean engaged;
    public int targetX;
    public int attackPhase;
    public boolean counted;
    public int sortKey;
    public static int finishTime;
    public int ticksLeft;
    public static byte playerRank;
    public static byte pendingEffect;
    public static int hitTimer;
    public static final Random random = new Random(System.currentTimeMillis());

    public Unit() {
        init();
    }

    private void init() {
        if (visible == null) {
            visible = new Unit[16];
            party = new Unit[4];
        }
        this.counted = false;
        Game.fastTime = 0;
    }

    public final void load(DataInputStream s) throws IOException {
        if (this != Game.player) {
            this.name = s.readUTF();
            short mt_cnt = s.readShort();
            while (--mt_cnt >= 0) {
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
                        this.speedTable = null;
                        this.speedTable = new byte[s.readShort()];
                        s.readFully(this.speedTable, 0, this.speedTable.length);
                        if (this.health == 0 && this.speedTable != null) {
                            this.targetSpeed = this.speedTable[0];
                            break;
                        }
                        break;
                    case 4:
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
                        this.rawSpeed = s.readByte();
                        this.rawSpeed <<= 1;
                        this.offsetX = this.rawSpeed;
                        this.targetX = this.offsetX;
                        break;
                    case 8:
                        if (s.readBoolean()) {
                            this.role = 2;
                            break;
                        } else {
                            break;
                        }
                }
            }
            this.partySlot = 0;
            this.sortKey = 0;
            this.counted = false;
            if (this.health > 0 && this.role != 2) {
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
                    int i3 = partyCount + 1;
                    this.partySlot = i3;
                    partyCount = i3;
                }
            }
        }
        super.load(s);
    }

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
        if (!super.active) {
            return;
        }
        super.update();
        Unit p = Game.player;
        if (this == p) {
            this.column = Game.track.scrollColumn + 1;
            this.offsetX = this.posX - Game.scrollPos;
            this.posY = Game.track.columnTops[1];
            Unit[] unitArr = visible;
            int i = visibleCount;
            visibleCount = i + 1;
            unitArr[i] = this;
            if (this.column >= Game.track.finishX - 8 || finishTime == 1) {
                finishTime = Game.frameTime - ((int) (Game.track.startTime & 0x7fffffffL));
            }
            if (this.velocity > Game.normalSpeed) {
                if (this.counted) {
                    lastTime = Game.frameTime;
                    this.counted = false;
                    return;
                }
                return;
            } else if (!this.counted) {
                this.counted = true;
                Game.fastTime += Game.frameTime - lastTime;
                return;
            } else {
                return;
            }
        }
        this.ticksLeft--;
        int diff = this.targetSpeed - this.velocity;
        if (diff > 0) {
            this.velocity++;
        } else if (diff < 0) {
            this.velocity--;
        }
        this.fixedX += this.velocity;
        this.column = this.fixedX >> 4;
        if (this.column > Game.track.dataLength) {
            return;
        }
        if (this.column >= Game.track.finishX && !this.counted) {
            this.sortKey = Game.frameTime - ((int) (Game.track.startTime & 0x7fffffffL));
            this.counted = true;
        }
        if (this.health != 0) {
            int relPos = p.column - this.column;
            int dist = Math.abs(relPos);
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
        if (this.column >= Game.track.scrollColumn && this.column <= Game.track.scrollColumn + (Game.segmentCount >> 1)) {
            super.onScreen = true;
            Unit[] unitArr2 = visible;
            int i4 = visibleCount;
            visibleCount = i4 + 1;
            unitArr2[i4] = this;
            int idx = this.column - Game.track.scrollColumn;
            if (idx < 0) {
                idx += Game.track.dataLength;
            }
            int slot = Game.segmentMap[idx];
            int recovery = this.targetX - this.offsetX;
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
                        if (loc > 0 && this.offsetX > 0) {
                            this.targetX = this.offsetX - Game.halfWidth;
                        } else if (loc < 0 && this.offsetX < 0) {
                            this.targetX = this.offsetX + Game.halfWidth;
                        }
                        if (p.column - 6 < this.column && this.column < p.column + 6 && p.overlaps(this)) {
                            int dice = random.nextInt();
                            Math.abs(dice % 100);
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
                Unit[] units = Game.enemies;
                for (int i5 = 0; i5 < units.length; i5++) {
                    Unit ai = units[i5];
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
            if (this.offsetX > Game.halfWidth - 12 || this.offsetX < (-Game.halfWidth) + 12) {
                this.velocity -= 10;
                if (this.offsetX < 0) {
                    this.targetX = (-Game.halfWidth) + 24;
                } else {
                    this.targetX = Game.halfWidth - 24;
                }
            } else if (this.health > 0 && this.role == 0) {
                movement = this.targetX - this.offsetX;
                if (movement == 0) {
                    this.cooldown--;
                    if (this.cooldown <= 0) {
                        int dice2 = random.nextInt();
                        int dice3 = Math.abs(dice2 % 100);
                        this.cooldown = (this.jitter << 2) + (dice3 >> 2) + ((100 - this.health) >> 1);
                        this.targetX = p.offsetX + (dice3 % 4);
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
            this.posX = Game.track.columnBases[slot] + Game.track.scale(this.offsetX, slot);
            if (slot > 12) {
                int slope1 = Game.track.columnBases[slot - 1] - Game.track.columnBases[slot];
                int slope2 = Game.segmentSizes[slot] - Game.segmentSizes[slot - 1];
                int diff2 = slope1 - (((idx - Game.segmentSizes[slot - 1]) * slope1) / slope2);
                this.posX += diff2;
            }
            this.posY = Game.track.columnTops[slot];
            int layer = ((slot * this.stride) - 1) / Game.midSegment;
            if (this.role == 2 && this.attackPhase == 1) {
                layer += this.stride;
            }
            if (this.mode != layer) {
                setProgress(layer, 0);
                play(layer, false);
                return;
            }
            return;
        }
        int idx3 = this.column - Game.track.scrollColumn;
        if (idx3 < 0 && idx3 > -14) {
            super.onScreen = true;
            this.posX = Game.track.columnBases[0] + Game.track.scale(this.offsetX, idx3);
            this.posY = Game.track.columnTops[0] - (idx3 * Game.track.gridSize);
            Unit[] unitArr3 = visible;
            int i6 = visibleCount;
            visibleCount = i6 + 1;
            unitArr3[i6] = this;
            return;
        }
        super.onScreen = false;
    }

    public static final void updateAll(Unit[] units) {
        int max = units.length;
        visibleCount = 0;
        alertCount = 0;
        Game.player.update();
        for (int i = 0; i < max; i++) {
            units[i].update();
        }
        Game.track.policeNear = alertCount > 0;
        // Cocktail sort of the visible units, highest column first
        int swaps = 1;
        while (swaps != 0) {
            swaps = 0;
            for (int i2 = 0; i2 < visibleCount - 1; i2++) {
                Unit us = visible[i2];
                Unit them = visible[i2 + 1];
                if (us.column < them.column) {
                    swaps = 1;
                    visible[i2] = them;
                    visible[i2 + 1] = us;
                }
            }
            if (swaps != 0) {
                swaps = 0;
                for (int i4 = visibleCount - 2; i4 >= 0; i4--) {
                    Unit us2 = visible[i4];
                    Unit them2 = visible[i4 + 1];
                    if (us2.column < them2.column) {
                        swaps = 1;
                        visible[i4] = them2;
                        visible[i4 + 1] = us2;
                    }
                }
            }
        }
        int swaps3 = 1;
        int pass2 = 0;
        while (swaps3 != 0) {
            pass2++;
            int swaps4 = 0;
            for (int i5 = 0; i5 < party.length - 1; i5++) {
                Unit us3 = party[i5];
                Unit them3 = party[i5 + 1];
                if (us3 == null || them3 == null) {
                    break;
                }
                if (us3.column < them3.column) {
                    swaps4 = 1;
                    party[i5] = them3;
                    party[i5 + 1] = us3;
                }
            }
            swaps3 = swaps4;
        }
        if (pass2 > 1) {
            for (int i6 = 0; i6 < party.length; i6++) {
                Unit member = party[i6];
                if (member == null) {
                    return;
                }
                member.partySlot = i6 + 1;
            }
        }
    }

    public static final void drawAll(Unit[] group, int scrollX, int scrollY) {
        int i = 0;
        while (i < visibleCount) {
            Unit unit = visible[i];
            int oldScrollY = scrollY;
            unit.drawAt(scrollX, oldScrollY);
            if (unit == Game.player) {
                if (pendingEffect != 0) {
                    ((Overlay) Game.hitEffect).onScreen = true;
                    Game.hitEffect.update();
                    Game.hitEffect.stance = pendingEffect < 0 ? 1 : 3;
                    Game.hitEffect.drawAt(unit.posX + scrollX - pendingEffect, (unit.posY + oldScrollY) - 12);
                    pendingEffect = 0;
                    ((Overlay) Game.hitEffect).onScreen = false;
                }
                hitTimer--;
                if (Game.scene.mode > -1) {
                    Game.scene.drawAt(unit.posX + scrollX, unit.posY + oldScrollY + (-20));
                }
            }
            if (unit.partySlot != 0 && unit != Game.player) {
                GMIDlet.drawNumber(4, unit.partySlot, 1, unit.posX + scrollX + 4, unit.posY + scrollY + (-12) + unit.getOffsetY(), 0, false);
            }
            i++;
        }
    }

    public static final void rankParties() {
        for (int i = 0; i < party.length; i++) {
            Unit p = party[i];
            if (p != null) {
                p.sortKey = Game.bonusTable[i];
                p.sortKey += MainCanvas.racerPoints[p.partyIndex];
            }
        }
        int swaps = 1;
        while (swaps != 0) {
            swaps = 0;
            int i2 = 0;
            while (i2 < party.length - 1) {
                Unit us = party[i2];
                Unit them = party[i2 + 1];
                if (us == null || them == null) {
                    break;
                }
                if (us.sortKey < them.sortKey) {
                    party[i2] = them;
                    party[i2 + 1] = us;
                    swaps = 1;
                }
                i2++;
            }
        }
        for (int i3 = 0; i3 < party.length; i3++) {
            if (party[i3] == Game.player) {
                playerRank = (byte) (i3 + 1);
            }
        }
    }
}
