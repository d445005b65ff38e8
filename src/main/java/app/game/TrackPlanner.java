/*
 * Chooses a target point and a weighted direction for the body in `cars[0]`, and steers that body
 * with it. `solveMove` moves `cars[0]` to a grid of start spots and calls `planMove` at each spot
 * where it overlaps no active car. `planMove` first looks for another car and a bound point such
 * that a path from the start pushes that car toward the bound through a corridor free of other
 * cars. If none is found, it measures the angular windows of cars seen directly or mirrored across
 * the bounds, and aims through the widest unblocked one. The chosen point and direction stay in
 * `scratchVectors[14]` and `[15]`. `getResult` reads them, and `steer` feeds `[15]` plus random
 * jitter into `cars[0]`. Cars whose health bit 0x2 is set are ignored throughout.
 */
package app.game;

public final class TrackPlanner
{
    private Vector3 bounds[];
    private Vector3 limits[];
    private Body cars[];
    private int carCount;
    private int pointCount;
    /**
     * Twice the radius. Used as the corridor half-width in `checkCollision`, as the distance a
     * target is set beyond a car in `planMove`, and as the half-width behind each angular window
     * in `computeAngles`.
     */
    private int maxDist;
    /**
     * Slots have fixed roles. 0–4 are per-candidate temporaries in `planMove`, 8–10 are used by
     * `checkCollision`, and 12 holds the start position. 13–15 hold the best result: anchor,
     * target point, and direction with its weight.
     */
    private Vector3 scratchVectors[];
    private int[] offsets;
    /**
     * Indexed as [case][car]. Case 0 and case 5 use the car's own position, and cases 1–4 use it
     * mirrored across a bound (see `computeAngles`).
     */
    private int[][] leftAngles;
    private int[][] rightAngles;
    private int[][] spans;
    private int lastScore;
    private int seed[];
    private static final int[] SHIFT_AMOUNTS = new int[] { 12, 8, 4, 0 };

    public TrackPlanner(final int carCount, final int pointCount,
            final Vector3[] bounds, final Vector3[] limits, final Body[] cars, final int radius) {
        this.bounds = bounds;
        this.limits = limits;
        this.cars = cars;
        this.carCount = carCount;
        this.pointCount = pointCount;
        this.maxDist = radius * 2;
        leftAngles = new int[6][this.carCount];
        rightAngles = new int[6][this.carCount];
        spans = new int[6][this.carCount];
        offsets = new int[18];
        // Builds nine (x, y) start spots, row by row: x runs -5320, 0, 5320 and y runs -10750, 0,
        // 10750. The first three pairs are therefore the row y = -10750.
        int x = -5320;
        int y = -10750;
        for (int base = 0; base < 18; base += 6) {
            offsets[base] = x;
            offsets[base + 1] = y;
            offsets[base + 2] = x += 5320;
            offsets[base + 3] = y;
            offsets[base + 4] = x += 5320;
            offsets[base + 5] = y;
            x = -5320;
            y += 10750;
        }
        lastScore = 0;
        scratchVectors = new Vector3[16];
        for (int v = 0; v < 16; ++v) {
            scratchVectors[v] = new Vector3();
        }
        seed = new int[2];
        seed[0] = 7803153;
    }
    
    /** Advances the generator state and scales its low 16 bits to the given limit. */
    private static int nextRandom(final int[] state, final int limit) {
        state[0] = state[0] * 30483 + 39025;
        state[0] = state[0] << 27 | state[0] >> 5;
        // The low 16 bits are below 65536, so the result lies in [0, `limit`) for a non-negative
        // `limit`; for example 49152×4 >> 16 = 3.
        return ((state[0] & 0xFFFF) * limit) >> 16;
    }
    
    /**
     * Tests two corridors of half-width `maxDist` against every active car except `ignoreCar`. The
     * first runs from `bv1` along `bv2` for the projected length of `tv - bv1`. The second runs
     * from `cv1` backwards along `cv2` toward `cv`. Slot 8 and slot 9 are the perpendiculars (y,
     * -x) of the two directions. The method returns 1 or 2 for the first corridor that is blocked,
     * and 0 if both are clear.
     */
    private int checkCollision(final Vector3 bv1, final Vector3 bv2, final Vector3 tv, final Vector3 cv1, final Vector3 cv2, final Vector3 cv, final int ignoreCar) {
        scratchVectors[8].coordX = bv2.coordY;
        scratchVectors[8].coordY = -bv2.coordX;
        scratchVectors[8].coordZ = 0;
        tv.subtractTo(bv1, scratchVectors[10]);
        final int txt = scratchVectors[10].dot(bv2);
        int txc = 0;
        if (cv1 != null) {
            scratchVectors[9].coordX = cv2.coordY;
            scratchVectors[9].coordY = -cv2.coordX;
            scratchVectors[9].coordZ = 0;
            cv.subtractTo(cv1, scratchVectors[10]);
            txc = -scratchVectors[10].dot(cv2);
        }
        for (int v = 1; v < this.carCount; ++v) {
            if (v != ignoreCar && (this.cars[v].health & 0x2) == 0x0) {
                this.cars[v].position.subtractTo(bv1, scratchVectors[10]);
                int sideDist;
                int alongDist;
                // A car blocks when its sideways offset is strictly inside ±`maxDist` and its
                // distance along the path is strictly between 0 and the corridor length.
                if ((sideDist = scratchVectors[10].dot(scratchVectors[8])) > -this.maxDist && sideDist < this.maxDist && (alongDist = scratchVectors[10].dot(bv2)) > 0 && alongDist < txt) {
                    return 1;
                }
                if (cv1 != null) {
                    this.cars[v].position.subtractTo(cv1, scratchVectors[10]);
                    int returnSideDist;
                    int returnAlongDist;
                    if ((returnSideDist = scratchVectors[10].dot(scratchVectors[9])) > -this.maxDist && returnSideDist < this.maxDist && (returnAlongDist = -scratchVectors[10].dot(cv2)) > 0 && returnAlongDist < txc) {
                        return 2;
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Despite the names, `pointIdx` picks the car and `carIdx` picks the mirror case. The method
     * stores the angular window that this car fills as seen from `cars[0]`, plus a distance
     * measure for it.
     */
    private void computeAngles(final int pointIdx, final int carIdx) {
        int nrx = this.cars[pointIdx].position.coordX;
        int nry = this.cars[pointIdx].position.coordY;
        // Cases 1-4 mirror the position across one of the bounds
        switch (carIdx) {
            case 1: {
                nrx = this.bounds[0].coordX - (nrx - this.bounds[0].coordX);
                break;
            }
            case 2: {
                nrx = this.bounds[5].coordX + (this.bounds[5].coordX - nrx);
                break;
            }
            case 3: {
                nry = this.bounds[0].coordY - (nry - this.bounds[0].coordY);
                break;
            }
            case 4: {
                nry = this.bounds[5].coordY + (this.bounds[5].coordY - nry);
                break;
            }
        }
        int shift = 1;
        int maxDist = this.maxDist;
        int dx = nrx - this.cars[0].position.coordX;
        int dy = nry - this.cars[0].position.coordY;
        // Large offsets are divided by 16, together with `maxDist`, so that squaring stays small.
        // For example, dx = 8000 becomes 500. `shift` restores the scale of the span afterwards.
        if (dx > 4096 || dx < -4096 || dy > 4096 || dy < -4096) {
            shift = 16;
            dx /= 16;
            dy /= 16;
            maxDist /= 16;
        }
        // Angles use 4096 steps per turn and are masked into 0..4095.
        final int pointAngle = 1024 - FixedMath.atan2(dx, dy) & 0xFFF;
        final int pointDist = FixedMath.sqrt(dx * dx + dy * dy >> 8);
        int dtmp;
        // The half-width angle comes from atan2 of the clearance against the distance. Values
        // above 2047 are folded back below half a turn.
        if ((dtmp = FixedMath.atan2(maxDist, pointDist)) > 2047) {
            dtmp = 4096 - dtmp;
        }
        // The window edges are left unwrapped, so they may fall below 0 or reach 4096 and above.
        // The occlusion tests in `planMove` allow for this by comparing with ±4096 shifts.
        this.leftAngles[carIdx][pointIdx] = pointAngle - dtmp;
        this.rightAngles[carIdx][pointIdx] = pointAngle + dtmp;
        this.spans[carIdx][pointIdx] = pointDist * shift;
    }
    
    /**
     * `flip` 0 tries only the first grid row (3 spots); any other value tries all 9. Each
     * `planMove` call overwrites the result slots, so `getResult` reflects the last spot that
     * passed the overlap check.
     */
    public final int solveMove(final int limit, final int filter, final int range, final int flip) {
        int n = 9;
        if (flip == 0) {
            n = 3;
        }
        for (int i = 0; i < n; ++i) {
            boolean ok = true;
            final int idx = i * 2;
            this.cars[0].position.coordX = this.offsets[idx];
            this.cars[0].position.coordY = this.offsets[idx + 1];
            for (int j = 1; j < this.carCount; ++j) {
                if ((this.cars[j].health & 0x2) == 0x0 && this.cars[0].checkOverlap(this.cars[j]) != 0) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                this.planMove(filter);
            }
        }
        return 0;
    }
    
    /**
     * Uses the current `cars[0].position` as the start, saved in slot 12, and puts it back at the
     * end. Lower scores are better, and `maxSpan` holds the best score so far, starting at 0.
     */
    public final int planMove(final int filter) {
        int maxSpan = 0;
        this.scratchVectors[12].copyFrom(this.cars[0].position);
        // The second pass repeats only the push search, because `maxSpan` is nonzero by then. This
        // lets a push candidate replace a window chosen in the first pass if its `facing` value is
        // lower.
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 1; i < this.carCount; ++i) {
                if ((this.cars[i].health & 0x2) == 0x0 && (filter & 1 << i) != 0x0) {
                    for (int j = 0; j < this.pointCount; ++j) {
                        this.cars[i].position.subtractTo(this.bounds[j], this.scratchVectors[0]);
                        this.scratchVectors[0].normalize();
                        this.lastScore = this.scratchVectors[0].dot(this.limits[j]);
                        // A bound point is used only when the bound-to-car direction lines up with
                        // that point's limit vector by more than 120.
                        if (this.lastScore > 120) {
                            this.scratchVectors[0].scaleTo(this.maxDist, this.scratchVectors[1]);
                            this.scratchVectors[1].addTo(this.cars[i].position, this.scratchVectors[2]);
                            this.scratchVectors[2].subtractTo(this.scratchVectors[12], this.scratchVectors[3]);
                            this.scratchVectors[3].normalize();
                            int facing;
                            // Slot 2 is a point `maxDist` beyond the car, on the side away from
                            // the bound. Only paths whose direction opposes the bound-to-car
                            // direction by more than 48 (`facing` < 0) are kept, so travelling
                            // along the path pushes the car toward the bound.
                            if (!((facing = this.scratchVectors[3].dot(this.scratchVectors[0]) + 48) >= 0)) {
                                if (facing < maxSpan && this.checkCollision(this.scratchVectors[12], this.scratchVectors[3], this.scratchVectors[2], this.cars[i].position, this.scratchVectors[0], this.bounds[j], i) == 0) {
                                    maxSpan = facing;
                                    this.scratchVectors[13].copyFrom(this.bounds[j]);
                                    this.scratchVectors[14].copyFrom(this.scratchVectors[2]);
                                    this.scratchVectors[15].copyFrom(this.scratchVectors[3]);
                                    this.scratchVectors[2].subtractTo(this.scratchVectors[12], this.scratchVectors[4]);
                                    final int alongPath = this.scratchVectors[3].dot(this.scratchVectors[4]);
                                    this.cars[i].position.subtractTo(this.bounds[j], this.scratchVectors[4]);
                                    final int alongBound = this.scratchVectors[0].dot(this.scratchVectors[4]);
                                    // The weight grows with the travel distance plus the car's
                                    // distance from the bound, and shrinks as `facing` nears 0.
                                    // For example, a sum of 24000 with `facing` -256 gives 192 +
                                    // (100×256 >> 8) = 292.
                                    this.scratchVectors[15].weight = 192 + ((alongPath + alongBound) / 240 * (512 + facing) >> 8);
                                    if (this.scratchVectors[15].weight > 1024) {
                                        this.scratchVectors[15].weight = 1024;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Fallback when no push was found. It fills the window tables for all six cases and
            // every active car, including cars outside `filter`, because any of them can block a
            // view.
            if (maxSpan == 0) {
                for (int k = 0; k < 6; ++k) {
                    for (int p = 1; p < this.carCount; ++p) {
                        if ((this.cars[p].health & 0x2) == 0x0) {
                            this.computeAngles(p, k);
                        }
                    }
                }
                int bestSpan = 0;
                int bestPt = 0;
                int bestCar = 0;
                for (int l = 0; l < 6; ++l) {
                    for (int q = 1; q < this.carCount; ++q) {
                        if ((this.cars[q].health & 0x2) == 0x0 && (filter & 1 << q) != 0x0) {
                            int al = this.leftAngles[l][q];
                            int ar = this.rightAngles[l][q];
                            final int span = this.spans[l][q];
                            // The largest span is tracked before occlusion trimming, so the
                            // fallback below always has a car to aim at. If no car passes the
                            // filter, index 0 is used.
                            if (span > bestSpan) {
                                bestSpan = span;
                                bestPt = q;
                                bestCar = l;
                            }
                            for (int r = 1; r < this.carCount && al != ar; ++r) {
                                if (q != r && (this.cars[r].health & 0x2) == 0x0) {
                                    // `m` starts at 2l and drops by `l`, so the other car's
                                    // windows are checked first for case `l` and then for case 0.
                                    // When `l` is 0, only case 0 is checked.
                                    int m = l + l;
                                    do {
                                        m -= l;
                                        // Only nearer cars (smaller span) can block. If a
                                        // blocker's window covers the whole interval, the interval
                                        // closes (`al` = `ar`). Otherwise, a blocker edge that
                                        // falls inside trims one end. The ±4096 variants handle
                                        // windows that wrap.
                                        if (span > this.spans[m][r]) {
                                            if (this.leftAngles[m][r] <= al && this.rightAngles[m][r] >= ar) {
                                                al = ar;
                                            }
                                            else if (this.leftAngles[m][r] + 4096 <= al && this.rightAngles[m][r] + 4096 >= ar) {
                                                al = ar;
                                            }
                                            else if (this.leftAngles[m][r] <= al + 4096 && this.rightAngles[m][r] >= ar + 4096) {
                                                al = ar;
                                            }
                                            else if (this.leftAngles[m][r] >= al && this.leftAngles[m][r] <= ar) {
                                                ar = this.leftAngles[m][r];
                                            }
                                            else if (this.leftAngles[m][r] + 4096 >= al && this.leftAngles[m][r] + 4096 <= ar) {
                                                ar = this.leftAngles[m][r] + 4096;
                                            }
                                            else if (this.leftAngles[m][r] >= al + 4096 && this.leftAngles[m][r] <= ar + 4096) {
                                                ar = this.leftAngles[m][r] - 4096;
                                            }
                                            else if (this.rightAngles[m][r] >= al && this.rightAngles[m][r] <= ar) {
                                                al = this.rightAngles[m][r];
                                            }
                                            else if (this.rightAngles[m][r] + 4096 >= al && this.rightAngles[m][r] + 4096 <= ar) {
                                                al = this.rightAngles[m][r] + 4096;
                                            }
                                            else if (this.rightAngles[m][r] >= al + 4096 && this.rightAngles[m][r] <= ar + 4096) {
                                                al = this.rightAngles[m][r] - 4096;
                                            }
                                        }
                                    } while (m != 0 && al != ar);
                                }
                            }
                            // A wider visible gap scores lower, and so better. Mirrored cases
                            // count a third as much; for example, a gap of 240 scores -30 directly
                            // and -10 mirrored.
                            if (al != ar) {
                                int gap = ar - al;
                                if (l != 0) {
                                    gap /= 3;
                                }
                                int score = -gap / 8;
                                // Forcing -1 when nothing has been chosen yet makes sure the first
                                // open window is accepted.
                                if (maxSpan == 0 && score >= 0) {
                                    score = -1;
                                }
                                if (score < maxSpan) {
                                    if (l != 0) {
                                        l = l + 1 - 1;
                                    }
                                    maxSpan = score;
                                    this.scratchVectors[13].copyFrom(this.scratchVectors[12]);
                                    this.scratchVectors[14].copyFrom(this.cars[q].position);
                                    final int midAngle = (al + ar) / 2;
                                    // `cos` and `sin` of 1024 minus the angle undo the `1024 -
                                    // atan2` mapping in `computeAngles`, which gives a direction
                                    // vector toward the middle of the window.
                                    this.scratchVectors[15].coordX = FixedMath.cos(1024 - midAngle);
                                    this.scratchVectors[15].coordY = FixedMath.sin(1024 - midAngle);
                                    this.scratchVectors[15].coordZ = 0;
                                    if (l == 0) {
                                        this.scratchVectors[15].weight = 512 + span / 512;
                                    }
                                    else {
                                        this.scratchVectors[15].weight = 256 + span / 180;
                                    }
                                    if (this.scratchVectors[15].weight > 1024) {
                                        this.scratchVectors[15].weight = 1024;
                                    }
                                }
                            }
                        }
                    }
                }
                // No window stayed open, so the method aims at the centre of the largest-span
                // window with a low weight, and marks the result with -1.
                if (maxSpan == 0) {
                    maxSpan = -1;
                    this.scratchVectors[13].copyFrom(this.scratchVectors[12]);
                    this.scratchVectors[14].copyFrom(this.cars[bestPt].position);
                    final int midAngle = (this.leftAngles[bestCar][bestPt] + this.rightAngles[bestCar][bestPt]) / 2;
                    final int pickedSpan = this.spans[bestCar][bestPt];
                    this.scratchVectors[15].coordX = FixedMath.cos(1024 - midAngle);
                    this.scratchVectors[15].coordY = FixedMath.sin(1024 - midAngle);
                    this.scratchVectors[15].coordZ = 0;
                    this.scratchVectors[15].weight = 128 + pickedSpan / 64;
                    if (this.scratchVectors[15].weight > 1024) {
                        this.scratchVectors[15].weight = 1024;
                    }
                }
            }
        }
        if (maxSpan == 0) {
            this.scratchVectors[12].weight = 0;
        }
        // The best score is kept in `lastScore`, and `cars[0]` goes back to the start spot that
        // was saved in slot 12.
        this.lastScore = maxSpan;
        this.cars[0].position.copyFrom(this.scratchVectors[12]);
        return 0;
    }
    
    /**
     * Copies out the target point (slot 14) and the weighted direction (slot 15) left by the
     * latest `planMove`.
     */
    public final void getResult(final Vector3 v1, final Vector3 v2) {
        v1.copyFrom(this.scratchVectors[14]);
        v2.copyFrom(this.scratchVectors[15]);
    }
    
    /**
     * `amount` must be 0 to 3; it selects a jitter scale of 12, 8, 4 or 0. Three out of four draws
     * (outcomes 0, 1 and 2 of 4) halve the range.
     */
    public final void steer(int amount) {
        if (Game.lowDetail) {
            amount = 2;
        }
        final int r = SHIFT_AMOUNTS[amount];
        int range;
        if (nextRandom(this.seed, 4) <= 2) {
            range = r / 2;
        }
        else {
            range = r;
        }
        int roll;
        // The jitter is `roll/2 - roll`, which is never positive. With `amount` 1 and the halved
        // range of 4, rolls 0, 1, 2 and 3 give 0, -1, -1 and -2. The same offset is added to both
        // direction components.
        final int jitter = ((roll = nextRandom(this.seed, range)) / 2 - roll > r) ? 0 : (roll / 2 - roll);
        this.cars[0].setFromTable(this.scratchVectors[15].weight, this.scratchVectors[15].coordX + jitter, this.scratchVectors[15].coordY + jitter, 0, 0, 0);
    }
}
