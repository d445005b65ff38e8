/*
 * Models a moving game piece driven by stateCode, an int of bit fields that encodeCode builds from
 * a decimal code and extractField reads back. tick advances the animation frame for the current
 * mode and, while active, runs a fall, a bouncing run along the floor and an exit, reporting to
 * the owning Playfield through onAnimationDone, release and onMoveDone. move applies velocity and
 * acceleration in 16.16 fixed point, where 65536 is one unit, plus an optional one-unit jitter.
 * setPosition sets the position with its copies and the fixed-point distance from the playfield
 * centre.
 */
package game.ui;

public final class PathSprite extends Sprite {

    public int turnIndex = -1;
    public boolean visible = true;
    public boolean active = false;
    public boolean stopped = false;
    /**
     * Marks a move waiting to be stopped; tick clears it, zeroes the velocity and calls
     * onMoveDone.
     */
    public boolean pendingMove = false;
    /**
     * Ticks counted toward the 9-tick minimum of a pending move; zeroed only when a move
     * completes.
     */
    public int moveTimer = 0;
    /**
     * Passed back to the owner by onMoveDone.
     */
    public int pathIndex;
    /**
     * Set once the falling sprite first passes floorY; from then on tick runs the floor bounce and
     * exit instead of the landing.
     */
    private boolean reachedTrack = false;
    /**
     * One weight per jitter direction in move; with equal values the pick depends only on
     * Playfield.random.
     */
    private static int[] stepWeights = new int[]{1, 1, 1, 1, 1, 1};
    /**
     * Turns on the jitter in move.
     */
    public boolean moving = false;
    /**
     * Jitter direction 0 to 5 to undo on the next move, or -1 when the next move should pick a new
     * one. It starts at 0, not -1, so the first jitter move after construction or reset steps back
     * along direction 0 (x grows by one unit) before the normal out-and-back cycle.
     */
    private int turnStep = 0;
    public int phase = 0;
    public int segment = 0;
    /**
     * Packed fields read with extractField; 0 after construction.
     */
    public int stateCode = 0;
    public int speedLevel;
    public int extraSpeed;
    public int posX;
    public int posY;
    /**
     * Distance from the playfield centre in 16.16, set by setPosition.
     */
    public int distance;
    public int lastStep;
    /**
     * Velocity and acceleration in 16.16 per move call; acceleration feeds only velY.
     */
    public int velX = 0;
    public int velY = 0;
    public int accel = 0;
    public boolean paused = false;
    /**
     * tick returns the sprite to the point Playfield.slotX and slotY give for these slots when it
     * is deactivated.
     */
    public int startSlot;
    public int endSlot;
    /**
     * Selects the frame cycle in tick; mode 0 leaves frame unchanged.
     */
    public int mode = 0;
    public int frame = 0;
    public int offsetX;
    public int offsetY;
    /**
     * Frame clock; encodeCode may start it at a multiple of 6 so mode 1 and 2 pieces begin on a
     * random frame.
     */
    public int tick = 0;
    public int lifetime;
    public boolean finished = false;
    private Playfield owner;

    /**
     * Clears motion and animation state but keeps stateCode, positions, slots, pathIndex,
     * moveTimer and distance; turnStep goes back to 0.
     */
    public final void reset() {
        this.turnIndex = -1;
        this.visible = true;
        this.active = false;
        this.stopped = false;
        this.reachedTrack = false;
        this.moving = false;
        this.turnStep = 0;
        this.phase = 0;
        this.velX = 0;
        this.velY = 0;
        this.accel = 0;
        this.mode = 0;
        this.frame = 0;
        this.tick = 0;
        this.finished = false;
        this.pendingMove = false;
    }

    // Packs the decimal digits of the code into bit fields, then derives the higher fields from them
    public final void encodeCode(int code) {
        // The units, tens, hundreds, thousands and ten-thousands digits go into fields at bits 0,
        // 3, 7, 10 and 12, which are 3, 4, 3, 2 and 3 bits wide; a digit too wide for its field,
        // such as 8 in the units, also sets bits of the next field when ORed in. Example: code 21
        // packs to 1 | 2 << 3 = 17.
        this.stateCode = 0;
        int digit = code % 10;
        this.stateCode |= digit;
        digit = code / 10 % 10;
        this.stateCode |= digit << 3;
        digit = code / 100 % 10;
        this.stateCode |= digit << 7;
        digit = code / 1000 % 10;
        this.stateCode |= digit << 10;
        digit = code / 10000 % 10;
        this.stateCode |= digit << 12;
        int packed = this.stateCode;
        // A non-zero tens field selects the switch on the units; a zero one derives fields from
        // the thousands, hundreds and ten-thousands instead. Code 0 sets nothing on either path,
        // so the constructors leave stateCode 0 and mode and tick untouched.
        if (extractField(packed, 120) != 0) {
            int kind;
            // Units values 5 to 7 match no case and add nothing here.
            switch (kind = extractField(packed, 7)) {
                case 1:
                case 2: {
                    // Continuing code 21: units 1 gives mode 1, bits15 = 1, bits19 = 6 + 0 = 6 and
                    // bits23 = 1, so stateCode becomes 17 | 1 << 15 | 6 << 19 | 1 << 23. Addition
                    // binds tighter than <<, so 0 + b << 23 shifts b.
                    if (kind == 2) {
                        this.mode = 2;
                        this.tick = Playfield.random(2) * 6;
                    } else {
                        this.mode = 1;
                        this.tick = (byte) (Playfield.random(14) * 6);
                    }
                    int bits15 = 0 + (extractField(packed, 120) - 1);
                    int bits19 = 6 + (extractField(packed, 7) - 1);
                    this.stateCode |= bits15 << 15;
                    this.stateCode |= bits19 << 19;
                    int bits23 = extractField(packed, 120) - 1;
                    this.stateCode |= 0 + bits23 << 23;
                    break;
                }
                case 4: {
                    // 262144 is bit 18 and 524288 bit 19, that is 8 in the field at 15 and 1 in
                    // the field at 19.
                    this.stateCode |= 262144;
                    this.stateCode |= 524288;
                    int bits23 = extractField(packed, 120) - 1;
                    this.stateCode |= 0 + bits23 << 23;
                    break;
                }
                case 0: {
                    // Unless the thousands field is 3, only field 15 is set, to tens minus 1.
                    if (extractField(packed, 3072) != 3) {
                        this.stateCode |= 0 + (((packed & 0x78) >> 3) - 1) << 15;
                        break;
                    }
                    int group;
                    // Ten-thousands 1 or 2 take the branch below; other values copy tens minus 1
                    // and the hundreds into fields 15 and 19.
                    if ((group = extractField(packed, 28672)) != 1 && group != 2) {
                        int bits15 = extractField(packed, 120) - 1;
                        int bits19 = extractField(packed, 896);
                        this.stateCode |= 0 + bits15 << 15;
                        this.stateCode |= 0 + bits19 << 19;
                        break;
                    }
                    this.stateCode |= 262144;
                    // group plus 3, so 4 or 5, goes into field 19.
                    this.stateCode |= 4 + (group - 1) << 19;
                    int bits23 = 9;
                    int bits27 = 6;
                    // Tens 9 or hundreds 7 leave fields 23 and 27 empty; the defaults 9 and 6
                    // apply only when hundreds is 6.
                    if (extractField(packed, 120) != 9 && extractField(packed, 896) != 7) {
                        if (extractField(packed, 896) != 6) {
                            bits23 = extractField(packed, 120) - 1;
                            bits27 = extractField(packed, 896);
                        }
                        this.stateCode |= 0 + bits23 << 23;
                        this.stateCode |= 0 + bits27 << 27;
                    }
                    break;
                }
                case 3: {
                    // Copies tens minus 1 into both fields 15 and 23 and restarts the mode 3
                    // animation at tick 0.
                    this.phase = 3;
                    int bits = extractField(packed, 120) - 1;
                    this.stateCode |= 0 + bits << 15;
                    this.stateCode |= 0 + bits << 23;
                    this.tick = 0;
                    this.mode = 3;
                    break;
                }
            }
        } else {
            // Thousands 1 or 2 set bit 18 and put 7 plus the thousands, 8 or 9, into field 27 when
            // units is 4 (with bits 19 and 26 as well), else into field 19. Other thousands values
            // set field 15 to 8 and field 19 to 6 when hundreds is 6, or set bits 17 and 18, 12 in
            // field 15, when ten-thousands is 3 to 6.
            if (extractField(this.stateCode, 3072) != 1 && extractField(this.stateCode, 3072) != 2) {
                if (extractField(this.stateCode, 896) == 6) {
                    this.stateCode |= 8 << 15;
                    this.stateCode |= 6 << 19;
                } else if (extractField(this.stateCode, 28672) >= 3 && extractField(this.stateCode, 28672) <= 6) {
                    this.stateCode |= 393216;
                }
            } else if (extractField(this.stateCode, 7) == 4) {
                this.stateCode |= 262144;
                this.stateCode |= 524288;
                this.stateCode |= 67108864;
                this.stateCode |= 7 + extractField(packed, 3072) << 27;
            } else {
                this.stateCode |= 262144;
                this.stateCode |= 7 + extractField(packed, 3072) << 19;
            }
        }
        // Units 5 then ORs 9 into field 15 (294912 is bits 15 and 18) and 6 into field 19
        // (0x300000 is bits 20 and 21), whichever path ran above.
        if (extractField(this.stateCode, 7) == 5) {
            this.stateCode |= 294912;
            this.stateCode |= 0x300000;
        }
    }

    public final int getCode() {
        return this.stateCode;
    }

    /**
     * The current position, origin and pos copies all take the same point before the distance is
     * measured.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.originX = this.x;
        this.posX = this.x;
        this.y = y;
        this.originY = this.y;
        this.posY = this.y;
        // Fixed-point square root of the squared distance to the centre, by Newton iteration
        int squared = FixedMath.multiply(x - Playfield.centerX, x - Playfield.centerX) + FixedMath.multiply(y - Playfield.centerY, y - Playfield.centerY);
        // Starts from (squared + 1.0) / 2 and takes 8 Newton steps root = (root + squared / root)
        // / 2, where (squared << 32) / root >> 16 is the 16.16 quotient. For squared = 4.0
        // (262144), the guess 2.5 (163840) becomes about 2.05 (134348) and then nears 2.0
        // (131072). At the centre squared is 0, so each step halves root and distance ends at 128,
        // not 0.
        int root = squared + 65536 >> 1;
        int steps = 8;
        do {
            root = (int) (root + (((long) squared << 32) / root >> 16) >> 1);
        } while (--steps != 0);
        this.distance = root;
    }

    /**
     * Starts with an empty stateCode; the slots fix where tick puts the sprite back when
     * deactivated.
     */
    public PathSprite(int id, int startSlot, int endSlot, Playfield owner) {
        this.owner = owner;
        this.encodeCode(0);
        this.startSlot = startSlot;
        this.endSlot = endSlot;
    }

    /**
     * Leaves startSlot and endSlot at 0.
     */
    public PathSprite(int id, Playfield owner) {
        this.owner = owner;
        this.encodeCode(0);
    }

    /**
     * One frame of motion: the optional jitter, then velocity, with acceleration added to velY
     * after the position update.
     */
    public final void move() {
        if (this.moving) {
            // Jitter: one step in a weighted random direction, then one step back
            int step = -1;
            // A stored direction of -1 means step out: step becomes 1 and a direction is picked.
            // Otherwise step stays -1, so the stored direction is undone and then cleared, and
            // each jitter cycle takes two moves and ends at the starting point.
            if (this.turnStep == -1) {
                step = 1;
                // Running sums start at -1, so with six weights of 1 they run 0 to 5 and total is
                // 5; the first direction whose sum reaches pick is taken.
                int total = -1;
                for (int w = 0; w < PathSprite.stepWeights.length; w++) {
                    total += PathSprite.stepWeights[w];
                }
                int pick = Playfield.random(total);
                int sum = -1;
                for (int dir = 0; dir < PathSprite.stepWeights.length; dir++) {
                    if ((sum += PathSprite.stepWeights[dir]) >= pick) {
                        this.turnStep = dir;
                        break;
                    }
                }
            }
            switch (this.turnStep) {
                // Directions in order: x down; both down; x up with y down; x up; both up; x down
                // with y up, each by one unit times step.
                case 0: {
                    this.x -= step << 16;
                    break;
                }
                case 1: {
                    this.x -= step << 16;
                    this.y -= step << 16;
                    break;
                }
                case 2: {
                    this.x += step << 16;
                    this.y -= step << 16;
                    break;
                }
                case 3: {
                    this.x += step << 16;
                    break;
                }
                case 4: {
                    this.x += step << 16;
                    this.y += step << 16;
                    break;
                }
                case 5: {
                    this.x -= step << 16;
                    this.y += step << 16;
                }
            }
            if (step == -1) {
                this.turnStep = -1;
            }
        }
        // The position uses the velocity from before this frame's acceleration.
        this.y += this.velY;
        this.x += this.velX;
        this.velY += this.accel;
    }

    /**
     * Advances the frame clock and the frame for the current mode, then the floor path, then any
     * pending move.
     */
    public final void tick() {
        ++this.tick;
        switch (this.mode) {
            case 1: {
                // Mode 1 shows 14 frames of 6 ticks each and mode 2 shows two; modes 3 to 8 change
                // frame every 2 ticks.
                this.frame = this.tick / 6 % 14;
                break;
            }
            case 2: {
                this.frame = this.tick / 6 % 2;
                break;
            }
            case 3: {
                this.frame = this.tick / 2 % 3;
                break;
            }
            case 4: {
                this.frame = this.tick / 2 % 5;
                // Frame 4 covers ticks 8 and 9 of every 10, so onAnimationDone runs on both unless
                // the owner changes mode or tick; modes 6 and 7 do the same on frame 5.
                if (this.frame != 4) break;
                this.owner.onAnimationDone(0, this);
                break;
            }
            case 5: {
                this.frame = this.tick / 2 % 5;
                if (this.frame != 4) break;
                this.owner.onAnimationDone(0, this);
                break;
            }
            case 6: {
                this.frame = this.tick / 2 % 6;
                if (this.frame != 5) break;
                this.owner.onAnimationDone(0, this);
                break;
            }
            case 7: {
                this.frame = this.tick / 2 % 6;
                if (this.frame != 5) break;
                this.owner.onAnimationDone(0, this);
                break;
            }
            case 8: {
                this.frame = this.tick / 2 % 4;
                break;
            }
        }
        labelA:
        {
            // The floor run applies to active sprites whose thousands field is 0 and units field
            // is not 5, unless stopped; other active sprites are just reset once they fall below
            // floorY.
            if (this.active && extractField(this.stateCode, 3072) == 0 && extractField(this.stateCode, 7) != 5 && !this.stopped) {
                // Landing: on first passing floorY the sprite is pinned there and sets off along
                // the floor with velX 400000 (about 6.1 units) and velY 100000 (about 1.5), with
                // no acceleration.
                if (!this.reachedTrack && this.y > Playfield.floorY) {
                    this.reachedTrack = true;
                    this.velY = 100000;
                    this.y = Playfield.floorY;
                    this.accel = 0;
                    this.velX = 400000;
                }
                // velY flips whenever the sprite leaves the band from 3 units above floorY
                // (196608) down to floorY, giving a zigzag run.
                if (this.reachedTrack && (this.y > Playfield.floorY || this.y < Playfield.floorY - 196608)) {
                    this.velY = -this.velY;
                }
                // Past rightX the sprite is held one unit beyond it and velY is made positive plus
                // 2.0. This runs after the band check each tick, so the flip is undone and velY
                // grows by 2.0 per tick until the exit below.
                if (this.reachedTrack && this.x > Playfield.rightX) {
                    this.x = Playfield.rightX + 65536;
                    this.velX = 0;
                    this.velY = this.velY < 0 ? -1 * this.velY : this.velY;
                    this.velY += 131072;
                }
                // At 15 units below floorY (983040) the owner releases the sprite and it is reset
                // to its slot with stateCode 0.
                if (this.reachedTrack && this.y > Playfield.floorY + 983040) {
                    this.owner.release(this);
                    this.mode = 0;
                    this.active = false;
                    this.y = Playfield.slotY(this.endSlot);
                    this.x = Playfield.slotX(this.startSlot, this.endSlot);
                    this.velY = 0;
                    this.stateCode = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accel = 0;
                    this.reachedTrack = false;
                }
                break labelA;
            }
            // This reset clears stopped and mode but, unlike the floor exit, does not call
            // release.
            if (this.active && this.y > Playfield.floorY) {
                this.active = false;
                this.y = Playfield.slotY(this.endSlot);
                this.x = Playfield.slotX(this.startSlot, this.endSlot);
                this.velY = 0;
                this.stateCode = 0;
                this.velX = 0;
                this.velY = 0;
                this.accel = 0;
                this.mode = 0;
                this.stopped = false;
            }
        }
        // A pending move completes after at least 9 counted ticks, but only while a velocity is
        // set; it then zeroes the velocity and reports pathIndex.
        ++this.moveTimer;
        if (this.pendingMove && (this.velX != 0 || this.velY != 0) && this.moveTimer >= 9) {
            this.moveTimer = 0;
            this.pendingMove = false;
            this.velX = 0;
            this.velY = 0;
            this.owner.onMoveDone(this, this.pathIndex);
        }
    }

    /**
     * Reads one field of a packed code; mask must be one of the nine values below, which pick bits
     * 0-2, 3-6, 7-9, 10-11, 12-14, 15-18, 19-22, 23-26 and 27-30, and any other value returns 0.
     * The field is shifted down, so extractField(17, 120) is 2.
     */
    public static int extractField(int n, int mask) {
        int field = 0;
        switch (mask) {
            case 7: {
                field = n & 7;
                break;
            }
            case 120: {
                field = (n & 0x78) >> 3;
                break;
            }
            case 896: {
                field = (n & 0x380) >> 7;
                break;
            }
            case 3072: {
                field = (n & 0xC00) >> 10;
                break;
            }
            case 28672: {
                field = (n & 0x7000) >> 12;
                break;
            }
            case 491520: {
                field = (n & 0x78000) >> 15;
                break;
            }
            case 7864320: {
                field = (n & 0x780000) >> 19;
                break;
            }
            case 125829120: {
                field = (n & 0x7800000) >> 23;
                break;
            }
            case 2013265920: {
                field = (n & 0x78000000) >> 27;
            }
        }
        return field;
    }
}
