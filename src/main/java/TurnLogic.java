/**
 * Runs per-turn logic for two 15-unit sides that share the 30-slot Unit.units array. It also keeps
 * a weighted random-choice table and a pattern cache, draws edge markers and a timing bar, and
 * loads and resets play state. initGame builds both sides, links them as partners and calls
 * initPlay, which calls startRound to place units and pick the primary and hover units. Each turn,
 * updateTurn fixes side roles, calls chooseNextTarget, countUnitsInRow and scanLane, keeps the
 * roster halves in allUnits ordered by x through swapOrder, fires processEvent on every unit, then
 * reassigns assistUnit and coverUnit. Methods share nearly all state through static fields of
 * Unit, GameCanvas and DisplayState, so they depend on initGame having filled those fields first.
 */
final class TurnLogic extends Position {

    /** Averages the stored fields 1 to 10 of the given entry. */
    public static final int averageScore(int index) {
        int total = 0;
        for (int n = 1; n <= 10; n++) {
            total += GameScreen.readStoredField(index, n);
        }
        // Integer division truncates toward zero: fields summing to 95 give 9, and a sum of -95
        // gives -9.
        return total / 10;
    }

    /** Computes the widened x range of the opposing side and tallies the given side's units. */
    public static final void scanLane(DisplayState state) {
        // Both tallies and both bounds restart on every call, so results never carry over from an
        // earlier turn.
        Unit.laneCount = 0;
        Unit.totalLanes = 0;
        // Max starts low and min starts high so the first partner unit's x replaces both.
        Unit.laneMax = -29629;
        Unit.laneMin = 32531;
        for (int i = 0; i < 15; i++) {
            // The x range comes only from the partner side of state, while the tallies below come
            // only from state's own units.
            Unit unit = Unit.units[state.partner.baseIndex + i];
            if (unit.x > Unit.laneMax) Unit.laneMax = unit.x;
            if (unit.x < Unit.laneMin) Unit.laneMin = unit.x;
            unit = Unit.units[state.baseIndex + i];
            // Units whose index + 1 is 15, 7 or 8 always add to totalLanes. Any other unit adds to
            // totalLanes only when it is the focus unit. Otherwise it adds to laneCount when
            // cooling down, when it leads its side and is not kind 4, or when it is the duelist.
            // Because this is an else-if chain, a unit adds to at most one tally.
            if (unit.index + 1 != 15 && unit.index + 1 != 7 && unit.index + 1 != 8) {
                if (unit == Unit.focusUnit) { Unit.totalLanes++; }
                else if (unit.cooldown > 0) { Unit.laneCount++; }
                else if (unit.side.leader == unit && unit.kind != 4) { Unit.laneCount++; }
                else if (Unit.duelist == unit) { Unit.laneCount++; }
            } else Unit.totalLanes++;
        }
        // Widens the partner range by 2664 on each side and then clamps it. A range of 1000..5000
        // becomes -1664..7664. A laneMin of -27000 would give -29664, which clamps to -28297.
        int lo = Unit.laneMin - 2664;
        int hi = Unit.laneMax + 2664;
        if (lo < -28297) lo = -28297;
        if (hi > 31199) hi = 31199;
        Unit.laneMin = lo; Unit.laneMax = hi;
        int i2 = 0, i3 = 0, i4 = 0, i5 = 0;
    }

    /** Updates the focus unit from the primary unit's facing and position. */
    public static final void chooseNextTarget() {
        // The flag is read before the null check, but it only matters when a primary unit exists:
        // any active event or action state drops the focus unit.
        boolean flag = DisplayState.eventState > 0 || DisplayState.actionState > 0;
        if (Unit.primaryUnit == null) return;
        if (flag) { Unit.focusUnit = null; return; }
        // Picks which allUnits half to search: the half starting at 15 when the primary unit
        // shares the hover unit's side, otherwise the half starting at 0.
        int base = (Unit.primaryUnit.side == GameCanvas.hoverUnit.side) ? 15 : 0;
        // The focus unit survives only when the primary unit is outside the field and either faces
        // other than its side's kindCode or fails checkBoundary(-16309, 19211). Every other case
        // reaches the final else and clears it.
        if (!Unit.primaryUnit.isInsideField() && (Unit.primaryUnit.facing != Unit.primaryUnit.side.kindCode || !Unit.primaryUnit.checkBoundary(-16309, 19211))) {
            // When the facing matches neither scaled stat 0 nor 1 and both side-specific boundary
            // tests fail, control goes to the inner test. Otherwise the else branch searches from
            // the front of the half.
            if (Unit.primaryUnit.facing != Unit.primaryUnit.getScaledStat(0) && Unit.primaryUnit.facing != Unit.primaryUnit.getScaledStat(1) && (Unit.primaryUnit.side.kindCode != 2 || !Unit.primaryUnit.checkBoundary(19211, 32531)) && (Unit.primaryUnit.side.kindCode != 6 || !Unit.primaryUnit.checkBoundary(-29629, -16309))) {
                // Matches scaled stat 3 or 4, or the mirrored boundary tests for kindCode 2 and 6.
                // When neither this nor the earlier test holds, the focus unit is left unchanged.
                if (Unit.primaryUnit.facing == Unit.primaryUnit.getScaledStat(3) || Unit.primaryUnit.facing == Unit.primaryUnit.getScaledStat(4) || (Unit.primaryUnit.side.kindCode == 2 && Unit.primaryUnit.checkBoundary(-29629, -16309)) || (Unit.primaryUnit.side.kindCode == 6 && Unit.primaryUnit.checkBoundary(19211, 32531))) {
                    // A focus unit blocked (with argument 1) relative to the primary unit is
                    // dropped so the search below can replace it.
                    if (Unit.focusUnit != null && Unit.focusUnit.isBlocked(1, Unit.primaryUnit)) { Unit.focusUnit = null; }
                    if (Unit.focusUnit == null) {
                        // Checks only the last two slots of the half, base + 14 and then base +
                        // 13. It takes the first unit whose index + 1 is 11 or 14. If neither
                        // matches, the focus stays null.
                        for (int i = 0; i < 2; i++) {
                            Unit unit = Unit.allUnits[base + 14 - i];
                            if (unit.index + 1 == 11 || unit.index + 1 == 14) { Unit.focusUnit = unit; break; }
                        }
                    }
                }
            } else {
                // Mirror of the back-of-half search: it tests blocking with argument 0 and scans
                // slots base + 0 and base + 1.
                if (Unit.focusUnit != null && Unit.focusUnit.isBlocked(0, Unit.primaryUnit)) { Unit.focusUnit = null; }
                if (Unit.focusUnit == null) {
                    for (int i = 0; i < 2; i++) {
                        Unit unit = Unit.allUnits[base + i];
                        if (unit.index + 1 == 11 || unit.index + 1 == 14) { Unit.focusUnit = unit; break; }
                    }
                }
            }
        } else Unit.focusUnit = null;
    }

    /** Counts ready units in the roster half chosen by the primary unit's side. */
    public static final int countUnitsInRow() {
        // -1 means there is no primary unit, which keeps it apart from a real count of 0.
        // updateTurn stores the result in lastCommand.
        if (Unit.primaryUnit == null) return -1;
        // Uses the same half selection as chooseNextTarget, so the result ranges from 0 to 15.
        int base = (Unit.primaryUnit.side == GameCanvas.hoverUnit.side) ? 15 : 0;
        int count = 0;
        for (int i = 0; i < 15; i++) {
            Unit unit = Unit.allUnits[base + i];
            if (unit.isReady(888)) { count++; }
        }
        return count;
    }

    /** Append an entry with weight. */
    public static final void appendWeightedEntry(int mode, int weight) {
        // Callers must keep tickCount below slotTypes.length; resetTable puts it back to 0. Values
        // are cast to byte, so a weight of 200 is stored as -56 while pendingFlag still compares
        // against 200.
        Unit.slotTypes[Unit.tickCount] = (byte) mode;
        Unit.slotStates[Unit.tickCount] = (byte) weight;
        // Tracks the heaviest entry. The strict comparison keeps the earlier mode on ties. Since
        // resetTable sets pendingFlag to -1, the first entry with weight 0 or more becomes
        // queuedMode.
        if (weight > Unit.pendingFlag) {
            Unit.pendingFlag = weight;
            Unit.queuedMode = mode;
        }
        Unit.tickCount++;
    }

    /** Set last entry type. */
    public static final void setLastEntry(int mode) {
        // pickWeightedEntry's scan never reads the final slot, so it acts only as that method's
        // fallback.
        Unit.slotTypes[Unit.slotTypes.length - 1] = (byte) mode;
    }

    /** Reset table. */
    public static final void resetTable() {
        // Writing -1 into every type slot marks the list end for pickWeightedEntry. It also clears
        // the fallback slot, so after a reset without setLastEntry the fallback returns -1.
        Unit.tickCount = 0;
        for (int i = 0; i < Unit.slotTypes.length; i++) {
            Unit.slotTypes[i] = -1;
            Unit.slotStates[i] = 0;
        }
        Unit.pendingFlag = -1;
        Unit.queuedMode = 0;
    }

    /** Pick weighted entry; falls back to the last entry. */
    public static final int pickWeightedEntry() {
        // The roll is compared against running weight totals, so weights meant to cover every
        // outcome should sum to the top of this range.
        int roll = GameCanvas.randomRange(0, 100);
        int cumulative = 0;
        int result = -1;
        // Walks entries until the -1 end marker or the reserved last slot. The first entry whose
        // running total exceeds the roll wins. With weights 30 and 50 for modes 2 and 5: a roll of
        // 10 gives 2, a roll of 45 gives 5 (totals 30 then 80), and a roll of 90 falls through.
        for (int i = 0; i < Unit.slotTypes.length - 1 && Unit.slotTypes[i] != -1; i++) {
            cumulative += Unit.slotStates[i];
            if (roll < cumulative) { result = Unit.slotTypes[i]; break; }
        }
        // Used when the roll is at or above the total weight, or when the list is empty.
        if (result == -1) result = Unit.slotTypes[Unit.slotTypes.length - 1];
        return result;
    }

    /** Computes opponent-to-teammate ratios around the primary unit. */
    public static final void computeDamageEstimates() {
        // With no primary unit only reserve is set, to 256. supply and fuel keep their previous
        // values.
        if (Unit.primaryUnit == null) { Unit.reserve = 256; return; }
        // Compares findNearby's result for the primary unit's own side (offset 0) with the partner
        // side's (offset 15), both around the primary unit with last argument 8.
        int a = GameHelpers.findNearby(Unit.primaryUnit.side, 15, Unit.primaryUnit.x, Unit.primaryUnit.y, 0, 8);
        int b = GameHelpers.findNearby(Unit.primaryUnit.side.partner, 15, Unit.primaryUnit.x, Unit.primaryUnit.y, 15, 8);
        // Pre-decrements the own-side result and clamps it to at least 1, so the divisor is never
        // zero. A result of 1 or 0 becomes 1, and a result of 4 becomes 3.
        if (--a <= 0) a = 1;
        Unit.supply = GameCanvas.scaleValue(b) / a;
        // Repeats the same ratio with a last argument of 16 and stores it in fuel.
        a = GameHelpers.findNearby(Unit.primaryUnit.side, 15, Unit.primaryUnit.x, Unit.primaryUnit.y, 0, 16);
        b = GameHelpers.findNearby(Unit.primaryUnit.side.partner, 15, Unit.primaryUnit.x, Unit.primaryUnit.y, 15, 16);
        if (--a <= 0) a = 1;
        Unit.fuel = GameCanvas.scaleValue(b) / a;
        int r, y2;
        // The third probe is moved in y depending on side: kindCode 6 looks at y + 13320 with 64,
        // and any other side at y - 31080 with 32. The result goes to reserve.
        if (Unit.primaryUnit.side.kindCode == 6) { r = 64; y2 = Unit.primaryUnit.y + 13320; }
        else { r = 32; y2 = Unit.primaryUnit.y - 31080; }
        a = GameHelpers.findNearby(Unit.primaryUnit.side, 15, Unit.primaryUnit.x, y2, 0, r);
        b = GameHelpers.findNearby(Unit.primaryUnit.side.partner, 15, Unit.primaryUnit.x, y2, 15, r);
        if (--a <= 0) a = 1;
        Unit.reserve = GameCanvas.scaleValue(b) / a;
    }

    /** Initialize cache buffers. */
    public static final void initBuffers() {
        // Makes 30 empty rows and three key bytes per row (90 in all), which findFirstReady reads
        // in steps of 3.
        Unit.entryCount = 0;
        Unit.cacheValues = new int[30][];
        Unit.cacheKeys = new byte[Unit.cacheValues.length * 3];
    }

    /** Build a pattern array from parts of the cache table. */
    public static final int[] buildPattern(int pass, int seed, int offset) {
        // Starts from a full copy of row 0, so the output length equals row 0's length. Elements
        // 0, 4, 9 and 16..26 always keep row 0's values. Every row used must have at least 28
        // elements.
        int[] result = new int[Unit.cacheTable[0].length];
        System.arraycopy(Unit.cacheTable[0], 0, result, 0, Unit.cacheTable[0].length);
        // Elements 5..8, 10..13 and 14 each come from a row chosen by randomBetween, using pass
        // and a selector offset by 4 * offset.
        System.arraycopy(Unit.cacheTable[GameCanvas.randomBetween(pass, 0 + 4 * offset)], 5, result, 5, 4);
        System.arraycopy(Unit.cacheTable[GameCanvas.randomBetween(pass, 1 + 4 * offset)], 10, result, 10, 4);
        System.arraycopy(Unit.cacheTable[GameCanvas.randomBetween(pass, 3 + 4 * offset)], 14, result, 14, 1);
        // Elements 1..3 come from the row whose index is stored field 13 of entry 20 * pass. That
        // stored value must be a valid row index of cacheTable.
        int modIdx = GameScreen.readStoredField(20 * pass + 0, 13);
        System.arraycopy(Unit.cacheTable[modIdx], 1, result, 1, 3);
        // Elements 15 and 27 always come from row 1, whatever the pass or offset.
        System.arraycopy(Unit.cacheTable[1], 15, result, 15, 1);
        System.arraycopy(Unit.cacheTable[1], 27, result, 27, 1);
        return result;
    }

    /** Reload all patterns. */
    public static final void reloadPatterns() {
        // Frames 0..3 are released before the old pattern rows are dropped.
        for (int i = 0; i < 4; i++) Unit.animSet.releaseFrame(i);
        // Clears each old row and the array, then asks for garbage collection before the new rows
        // are allocated.
        if (Unit.cacheValues != null) {
            for (int i = 0; i < Unit.cacheValues.length; i++) Unit.cacheValues[i] = null;
            Unit.cacheValues = null;
            System.gc();
        }
        // Builds four rows covering both passes and both offsets: pass 0 offsets 0 and 1, then
        // pass 1 offsets 0 and 1.
        Unit.cacheValues = new int[4][];
        Unit.cacheValues[0] = buildPattern(0, 9, 0);
        Unit.cacheValues[1] = buildPattern(0, 9, 1);
        Unit.cacheValues[2] = buildPattern(1, 9, 0);
        Unit.cacheValues[3] = buildPattern(1, 9, 1);
    }

    /** Find first ready counter. */
    public static final void findFirstReady() {
        Unit.pendingCount = -1;
        // Only the first byte of each triple is tested. pendingCount becomes the triple index of
        // the first one equal to 1: if cacheKeys[6] is the first match, pendingCount is 2. With no
        // match it stays -1.
        for (int i = 0; i < Unit.cacheKeys.length; i += 3) {
            if (Unit.pendingCount == -1 && Unit.cacheKeys[i] == 1) { Unit.pendingCount = i / 3; break; }
        }
    }

    /** Assign counter values from two distinct cache table rows. */
    public static final void assignSlots() {
        // Each variant flag picks the bound passed to randomBetween for its row choice.
        int offset1 = GameCanvas.randomBetween(0, GameCanvas.firstVariant ? 0 : 4);
        int offset2 = GameCanvas.randomBetween(1, GameCanvas.secondVariant ? 0 : 4);
        // If the two rows collide, the second is redrawn once with secondVariant negated. If they
        // still collide, it falls back to row 2.
        if (offset1 == offset2) offset2 = GameCanvas.randomBetween(1, !GameCanvas.secondVariant ? 0 : 4);
        if (offset1 == offset2) offset2 = 2;
        // Counters 0..2 read the three pattern slots from the first row, and counters 3..5 read
        // the same slots from the second row.
        Unit.counters[0] = Unit.cacheTable[offset1][GameCanvas.patternSlot1];
        Unit.counters[1] = Unit.cacheTable[offset1][GameCanvas.patternSlot2];
        Unit.counters[2] = Unit.cacheTable[offset1][GameCanvas.patternSlot3];
        Unit.counters[3] = Unit.cacheTable[offset2][GameCanvas.patternSlot1];
        Unit.counters[4] = Unit.cacheTable[offset2][GameCanvas.patternSlot2];
        Unit.counters[5] = Unit.cacheTable[offset2][GameCanvas.patternSlot3];
    }

    /** Focuses the nearest kind-4 unit of the hover side to the cursor. */
    public static final void findNearestAlly() {
        // The hover unit's own distance to the cursor is the starting bar, so focus moves only to
        // a kind-4 teammate strictly closer to the cursor.
        int bestDist = GameScreen.approxDistance(GameCanvas.hoverUnit.x - GameCanvas.cursorX, GameCanvas.hoverUnit.y - GameCanvas.cursorY);
        int base = GameCanvas.hoverUnit.side.baseIndex;
        for (int i = base; i < base + 15; i++) {
            Unit unit = Unit.units[i];
            if (unit == GameCanvas.hoverUnit || unit.kind != 4) continue;
            int dist = GameScreen.approxDistance(unit.x - GameCanvas.cursorX, unit.y - GameCanvas.cursorY);
            // focusOn runs each time a closer unit turns up, so it can be called several times;
            // the last call is for the nearest unit.
            if (dist < bestDist) { bestDist = dist; GameCanvas.focusOn(unit); }
        }
        // Copies whatever hoverUnit is after the loop into frontUnit.
        Unit.frontUnit = GameCanvas.hoverUnit;
    }

    /** Retarget to nearest ally. */
    public static final boolean retargetNearest() {
        // Calls retarget with neither flag, so it never jumps straight to a nearby unit and may
        // fall back to the closest unit.
        return retarget(false, false);
    }

    /** Retarget selection to best ally; returns true when a unit close to the primary unit was taken. */
    public static final boolean retarget(boolean skipCheck, boolean advance) {
        // Without a primary unit the choice falls back to cursor distance, and the result is
        // always false.
        if (Unit.primaryUnit == null) { findNearestAlly(); return false; }
        int dx = GameCanvas.hoverUnit.x - Unit.primaryUnit.x;
        int dy = GameCanvas.hoverUnit.y - Unit.primaryUnit.y;
        int difference = GameScreen.approxDistance(dx, dy);
        // A hover unit within 1642 of the primary unit is kept as it is.
        if (difference <= 1642) { Unit.frontUnit = GameCanvas.hoverUnit; return false; }
        // This branch handles a hover unit whose y is not greater than the primary unit's. The
        // branch below handles the other case, so exactly one of them runs.
        if (GameCanvas.hoverUnit.y <= Unit.primaryUnit.y) {
            int bestDist = difference;
            int bestPositive = 16777215;
            int bestNegative = 16777215;
            Unit positive = null;
            Unit negative = null;
            Unit equal = GameCanvas.hoverUnit;
            int base = GameCanvas.hoverUnit.side.baseIndex;
            for (int i = base; i < base + 15; i++) {
                Unit unit = Unit.units[i];
                if (unit == GameCanvas.hoverUnit || unit.kind != 4) continue;
                int dist = GameScreen.approxDistance(unit.x - Unit.primaryUnit.x, unit.y - Unit.primaryUnit.y);
                // With advance set, the first kind-4 teammate within 1642 of the primary unit is
                // taken at once and moved with updateMovement. Only these returns give true.
                if (advance && dist < 1642 && unit != null) {
                    GameCanvas.hoverUnit = unit; Unit.frontUnit = unit; unit.updateMovement();
                    return true;
                }
                // Units with greater y than the primary unit and within 17760 compete in the
                // positive and negative buckets. All other units compete against the current
                // distance for equal.
                if (unit.y > Unit.primaryUnit.y && dist <= 17760) {
                    if (unit.y > Unit.primaryUnit.y) {
                        if (dist <= 0) { if (dist <= bestPositive) { bestPositive = dist; positive = unit; } }
                        else if (dist < bestNegative) { bestNegative = dist; negative = unit; }
                    }
                } else if (dist < bestDist) { bestDist = dist; equal = unit; }
            }
            // Preference order is negative, then positive, then equal. equal is skipped when
            // skipCheck is set and starts as the hover unit, so without a closer candidate nothing
            // changes.
            if (negative == null) {
                if (positive == null && equal != null && !skipCheck) GameCanvas.hoverUnit = equal;
                else if (positive != null) GameCanvas.hoverUnit = positive;
            } else GameCanvas.hoverUnit = negative;
            Unit.frontUnit = GameCanvas.hoverUnit;
            return false;
        }
        // Mirror case for a hover unit with greater y than the primary unit.
        if (GameCanvas.hoverUnit.y > Unit.primaryUnit.y) {
            int bestDist = 16777215;
            int bestPositive = 16777215;
            int bestNegative = difference;
            Unit positive = GameCanvas.hoverUnit;
            Unit best = null;
            Unit neg2 = null;
            int base = GameCanvas.hoverUnit.side.baseIndex;
            for (int i = base; i < base + 15; i++) {
                Unit unit = Unit.units[i];
                if (unit == GameCanvas.hoverUnit || unit.kind != 4) continue;
                int dist = GameScreen.approxDistance(unit.x - Unit.primaryUnit.x, unit.y - Unit.primaryUnit.y);
                if (advance && dist < 1642 && unit != null) {
                    GameCanvas.hoverUnit = unit; Unit.frontUnit = unit; unit.updateMovement();
                    return true;
                }
                // Units with smaller y than the primary unit compete for best. Others compete
                // against the current distance and replace positive, which starts as the hover
                // unit. The hover unit therefore moves only when such a unit is closer than the
                // current distance.
                if (unit.y < Unit.primaryUnit.y) { if (dist < bestDist) { bestDist = dist; best = unit; } }
                else if (dist <= 0) { if (dist <= bestPositive) { bestPositive = dist; } }
                else if (dist < bestNegative) { bestNegative = dist; positive = unit; }
            }
            if (positive == null && best != null) GameCanvas.hoverUnit = best;
            else if (positive != null) GameCanvas.hoverUnit = positive;
            Unit.frontUnit = GameCanvas.hoverUnit;
            return false;
        }
        return false;
    }

    /** Update selection based on cursor position. */
    public static final void updateSelection() {
        // Without a primary unit, and outside manual mode, the hover unit walks to the cursor only
        // when a retreat unit exists.
        if (Unit.primaryUnit == null && !GameCanvas.manualMode) {
            if (Unit.retreatUnit != null) GameCanvas.hoverUnit.moveTo(GameCanvas.cursorX, GameCanvas.cursorY);
            return;
        }
        // updateTurn calls this only while the hover side defends. An auto-moving kind-4 hover
        // unit steps toward the primary unit, retargets unless isLeftOfGoal holds, and refills
        // stamina once its charge drops below retreatEnergy.
        if (Unit.primaryUnit != null && GameCanvas.hoverUnit.kind == 4) {
            if (GameCanvas.hoverUnit.autoMove) GameCanvas.hoverUnit.moveToward(Unit.primaryUnit.x, Unit.primaryUnit.y, 0, 3);
            if (!GameCanvas.hoverUnit.isLeftOfGoal()) retargetNearest();
            if (GameCanvas.hoverUnit.charge < GameCanvas.hoverUnit.retreatEnergy) GameCanvas.hoverUnit.refillStamina();
        }
    }

    /** Clears the stance override. */
    public static final void refreshState() {
        // startRound calls this as its last step, so every round begins with stance 0 and no
        // anchors.
        clearOverride();
    }

    /** Checks for a ready cell with the default threshold. */
    public static final boolean isReadyToAttack() {
        // Uses the same 21504 threshold that setMode passes directly to findReadyCellFor.
        return findReadyCellFor(21504);
    }

    /** Find a ready cell matching criterion. */
    public static final boolean findReadyCellFor(int threshold) {
        // y1 is the start height raised by heightOffset. The blended third height passed below is
        // the midpoint between 4864 and y1. With an offset of 0: 4864 + (6912 >> 1) = 8320.
        int y1 = 11776 + Unit.heightOffset;
        int y2 = 0;
        int holdAngle = 0;
        // Sweeps from 64 down while the angle stays above 51, so angleStep must be positive. A
        // step of 4 tests 64, 60, 56 and 52.
        for (int angle = 64; angle > 51; angle -= GameCanvas.angleStep) {
            // setBlendedValues is expected to leave its result in GameCanvas.reachX, reachY and
            // reachHeight, which the test below reads.
            GameScreen.setBlendedValues(GameCanvas.originX, GameCanvas.originY, y1, GameCanvas.targetX, GameCanvas.targetY, GameCanvas.baseHeight + (4864 + (y1 - 4864 >> 1)), GameCanvas.cursorX, GameCanvas.cursorY, 4864, angle);
            // The first, highest angle that reaches the threshold wins. With angle 60 and step 4,
            // the phase window runs from 44 to 60 and angleSteps is 15. heightMargin is the reach
            // above 15360.
            if (GameCanvas.reachHeight >= threshold) {
                Unit.rallyX = GameCanvas.reachX;
                Unit.rallyY = GameCanvas.reachY;
                Unit.phaseEnd = angle;
                Unit.phaseStart = angle - 4 * GameCanvas.angleStep;
                GameCanvas.heightMargin = GameCanvas.reachHeight - 15360;
                GameCanvas.angleSteps = angle / GameCanvas.angleStep;
                GameCanvas.launchHeight = GameCanvas.reachHeight;
                return true;
            }
        }
        // When no angle qualifies, the rally and phase fields are left untouched.
        return false;
    }

    /** Set stance or mode. */
    public static final void setMode(int mode) {
        // Returning early on an unchanged stance means repeated calls never refresh cooldowns or
        // anchors.
        if (Unit.stance == mode) return;
        Unit.stance = mode;
        Unit.rallyX = GameCanvas.cursorX;
        Unit.rallyY = GameCanvas.cursorY;
        // Stance 2 gathers units around baseUnit for both sides. The own side reads orderTable
        // from position 0 and the partner side from position 15, matching the offset passed to
        // findNearby.
        if (Unit.stance == 2) {
            DisplayState own = GameCanvas.hoverUnit.side, opp = own.partner;
            own.count = GameHelpers.findNearby(own, 4, GameCanvas.baseUnit.x, GameCanvas.baseUnit.y, 0, 0);
            opp.count = GameHelpers.findNearby(opp, 4, GameCanvas.baseUnit.x, GameCanvas.baseUnit.y, 15, 0);
            // Cooldown 80 is set only on units not already cooling, so running cooldowns are
            // neither shortened nor extended.
            for (int i = 0; i < own.count; i++) {
                if (Unit.units[own.baseIndex + GameCanvas.orderTable[i]].cooldown <= 0)
                    Unit.units[own.baseIndex + GameCanvas.orderTable[i]].setCooldown(80);
            }
            for (int i = 15; i < 15 + opp.count; i++) {
                if (Unit.units[opp.baseIndex + GameCanvas.orderTable[i]].cooldown <= 0)
                    Unit.units[opp.baseIndex + GameCanvas.orderTable[i]].setCooldown(80);
            }
            own.anchor = Unit.units[own.baseIndex + GameCanvas.orderTable[0]];
            opp.anchor = Unit.units[opp.baseIndex + GameCanvas.orderTable[15]];
            return;
        }
        DisplayState own = GameCanvas.hoverUnit.side, opp = own.partner;
        Unit.frontUnit = null;
        // The side that acts is the hover side unless it is attacking, in which case its partner
        // acts. It gathers units near the cursor.
        DisplayState active = (own.role == DisplayState.ROLE_ATTACK) ? opp : own;
        active.count = GameHelpers.findNearby(active, 3, GameCanvas.cursorX, GameCanvas.cursorY, 0, 0);
        active.anchor = Unit.units[active.baseIndex + GameCanvas.orderTable[0]];
        for (int i = 0; i < active.count; i++) {
            Unit unit = Unit.units[active.baseIndex + GameCanvas.orderTable[i]];
            if (unit.cooldown <= 0) unit.setCooldown(80);
        }
        // The anchor's blocker count picks subState. It is 0 when there are no blockers, all three
        // units were found and a ready cell exists. It is 1 when there is one blocker and a ready
        // cell exists. Otherwise it is 2. findReadyCellFor runs only when the earlier terms hold,
        // and on success it overwrites the rally point just set from the cursor.
        int blockers = active.anchor.countBlockers();
        if (blockers == 0 && active.count == 3 && isReadyToAttack()) {
            Unit.subState = 0;
            active.resetTimer();
        } else if (blockers == 1 && findReadyCellFor(21504)) {
            // Stores the anchor's absolute slot in Unit.units: base index plus its index within
            // the side.
            active.pendingSlot = active.baseIndex + active.anchor.index;
            Unit.subState = 1;
        } else {
            Unit.subState = 2;
        }
    }

    /** Clear stance override. */
    public static final void clearOverride() {
        // Putting the stance back to 0 lets the next nonzero setMode call run in full rather than
        // returning early.
        Unit.stance = 0;
        GameCanvas.hoverUnit.side.partner.anchor = null;
        GameCanvas.hoverUnit.side.anchor = null;
        if (Unit.primaryUnit != null) Unit.primaryUnit.side.setActive(false);
    }

    /** Draws an off-screen marker on the given edge and returns its position along that edge, or -1. */
    public static final int findFreeFrameIndex(int mode, Position target, int x, int y, int size, boolean noDraw) {
        // Mode selects the screen edge used by drawEdgeMarker: 0 left, 1 right, 2 top, 3 bottom. A
        // null target gives -1.
        if (target == null) return -1;
        int result = 0;
        int edge = x;
        // For the left and right edges the returned position is a y value; for the top and bottom
        // edges it is an x value.
        if (mode == 0 || mode == 1) edge = y;
        if (mode == 0 || mode == 1) {
            // This clamp only affects the result when there is no primary unit, since the
            // projection below replaces y.
            if (y < 0) y = 0;
            else if (y >= 220) y = 212;
        }
        // Projects the line from the primary unit toward the target onto the chosen edge, using
        // 8.8 fixed-point slopes.
        if (Unit.primaryUnit != null) {
            int sx = target.screenX - Unit.primaryUnit.screenX;
            int sy = target.screenY - Unit.primaryUnit.screenY;
            // A zero delta is bumped to 1 so the slope division never divides by zero.
            if (sx == 0) sx = 1;
            if (sy == 0) sy = 1;
            if (mode == 0) {
                // Primary at (88, 110) and target at (-40, 50): sx = -128, sy = -60, slope =
                // -15360 / -128 = 120, and y = 110 - (10560 >> 8) = 110 - 41 = 69.
                int slope = (sy << 8) / sx;
                edge = y = Unit.primaryUnit.screenY - (Unit.primaryUnit.screenX * slope >> 8);
            } else if (mode == 1) {
                int slope = (sy << 8) / sx;
                // Same projection measured from the right edge at x 176.
                edge = y = Unit.primaryUnit.screenY + ((176 - Unit.primaryUnit.screenX) * slope >> 8);
            } else if (mode == 2) {
                int slope = (sx << 8) / sy;
                edge = x = Unit.primaryUnit.screenX - (Unit.primaryUnit.screenY * slope >> 8);
            } else if (mode == 3) {
                int slope = (sx << 8) / sy;
                edge = x = Unit.primaryUnit.screenX + ((220 - Unit.primaryUnit.screenY) * slope >> 8);
            }
        }
        // With noDraw false an overlay frame is drawn at the edge point; with noDraw true a
        // distance-scaled arrow is drawn in its place.
        if (!noDraw) {
            if (mode == 0) Unit.overlaySet.drawFrame(GameCanvas.graphics, size + 2, x, y, 0, 0, 0);
            else if (mode == 1) Unit.overlaySet.drawFrame(GameCanvas.graphics, size + 3, x, y, 0, 0, 0);
            else if (mode == 2) Unit.overlaySet.drawFrame(GameCanvas.graphics, size + 1, x, y, 0, 0, 0);
            else if (mode == 3) Unit.overlaySet.drawFrame(GameCanvas.graphics, size, x, y, 0, 0, 0);
        } else {
            // The arrow size needs the distance to the primary unit, so without one nothing is
            // drawn and the result is -1.
            if (Unit.primaryUnit == null) return -1;
            int dist = GameScreen.distance((Position) Unit.primaryUnit, target);
            drawArrowRight(mode, x, y, dist);
        }
        // The projected position is returned unclamped, so it can fall outside the screen.
        return edge;
    }

    /** Draw an arrow sized by distance, pointing according to mode. */
    private static void drawArrowRight(int mode, int cx, int cy, int dist) {
        // The distance is clamped to 8880..35520, so the ratio below stays within 0..256.
        if (dist > 35520) dist = 35520;
        else if (dist < 8880) dist = 8880;
        int maxDist = 35520;
        // The ratio is an 8.8 fraction that grows as the target gets closer. At 8880 it is 256,
        // giving length 9 and width 17. At 22200 it is 128, giving length 6 and width 11. At 35520
        // it is 0, giving length 4 and width 5.
        int ratio = (maxDist - dist << 8) / 26640;
        int length = 4 + (5 * ratio >> 8);
        int width = 5 + (12 * ratio >> 8);
        // The tip stays at the edge point and the base is placed toward the screen interior. Modes
        // 0 and 1 put the base to the right and left, so those arrows point left and right. Modes
        // 2 and 3 point up and down.
        if (mode == 0) drawArrowLeft(cx, cy, length, width, cx + length);
        else if (mode == 1) drawArrowLeft(cx, cy, length, width, cx - length);
        else if (mode == 2) drawArrowUp(cx, cy, length, width, cy + length);
        else if (mode == 3) drawArrowUp(cx, cy, length, width, cy - length);
    }

    private static void drawArrowLeft(int cx, int cy, int length, int width, int ex) {
        // Draws an offset line in color 11152644 one pixel down, then the triangle in 16724736
        // with its tip at (cx, cy + width / 2) and its base along x = ex. A final line in color 0
        // is drawn last, so it covers the pixels below the lower side.
        GameCanvas.graphics.setColor(11152644);
        GameCanvas.graphics.drawLine(cx, cy + (width >> 1) + 1, ex, cy + 1);
        GameCanvas.graphics.setColor(16724736);
        GameCanvas.graphics.drawLine(cx, cy + (width >> 1), ex, cy);
        GameCanvas.graphics.drawLine(cx, cy + (width >> 1), ex, cy + width);
        GameCanvas.graphics.drawLine(ex, cy, ex, cy + width);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawLine(cx, cy + (width >> 1) + 1, ex, cy + width + 1);
    }

    private static void drawArrowUp(int cx, int cy, int length, int width, int ey) {
        // Vertical form of the same triangle: the tip is at (cx + width / 2, cy) and the base lies
        // along y = ey. The offset and color-0 lines are drawn before the main triangle, so the
        // triangle paints over them.
        GameCanvas.graphics.setColor(11152644);
        GameCanvas.graphics.drawLine(cx + (width >> 1), cy + 1, cx, ey + 1);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawLine(cx, ey + 1, cx + width, ey + 1);
        GameCanvas.graphics.setColor(16724736);
        GameCanvas.graphics.drawLine(cx + (width >> 1), cy, cx, ey);
        GameCanvas.graphics.drawLine(cx + (width >> 1), cy, cx + width, ey);
        GameCanvas.graphics.drawLine(cx, ey, cx + width, ey);
    }

    /** Draw a unit's marker, or an edge arrow when the unit is off screen. */
    public static final void drawEdgeMarker(Unit unit, int frame, int dotR, boolean noDraw) throws Exception {
        // While guarding, only the hover unit gets a marker.
        if (Unit.guarding && unit != GameCanvas.hoverUnit) return;
        int px = 0, py = 0, anchor = 36;
        // Units of kind 65 or 66 never get a marker or a label.
        if (unit.kind == 65 || unit.kind == 66) {}
        else {
            // Edges are tested in the order left, right, top, bottom, so a unit off a corner is
            // treated as off a side edge. Each branch also sets the label position and anchor.
            if (unit.screenX < 0) {
                int result = findFreeFrameIndex(0, unit, 0, unit.screenY, dotR, noDraw);
                px = 0 + 9; py = result + 4; anchor = 36;
            } else if (unit.screenX >= 176) {
                int result = findFreeFrameIndex(1, unit, 176, unit.screenY, dotR, noDraw);
                px = 176 - 7; py = result; anchor = 40;
            } else if (unit.screenY < 0) {
                int result = findFreeFrameIndex(2, unit, unit.screenX, 0, dotR, noDraw);
                px = result - 9; py = 0 + 11; anchor = 20;
            } else if (unit.screenY >= 220) {
                int result = findFreeFrameIndex(3, unit, unit.screenX, 220 - 4, dotR, noDraw);
                px = result + 7; py = 220 - 5; anchor = 36;
            } else if (!noDraw) {
                // An on-screen marker sits 38 above the unit, measured from barY when it is not -1
                // and otherwise from screenY. With noDraw set, on-screen units get nothing and the
                // label point stays at (0, 0).
                int h = unit.screenY;
                if (unit.barY != -1) h = unit.barY;
                Unit.overlaySet.drawFrame(GameCanvas.graphics, frame, unit.screenX, h - 38 - 0, 0, 0, 0);
                px = unit.screenX + 7; py = unit.screenY - 38 - 0; anchor = 36;
            }
            // The text label is drawn only for the assist unit, and only while the primary unit is
            // kind 34.
            if (Unit.primaryUnit == null) return;
            if (Unit.primaryUnit.kind == 34 && unit == Unit.assistUnit) {
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.getText(37 + GameCanvas.textOffset), px, py, anchor, 2);
            }
        }
    }

    /** Draw target info. */
    public static final void drawTargetInfo() throws Exception {
        // In any nonzero display mode the hover unit's large marker is drawn first.
        if (DisplayState.displayMode > 0) drawEdgeMarker(GameCanvas.hoverUnit, 1, 12, false);
        if (GameCanvas.hoverUnit == null) return;
        // The rest runs only when displayMode is 0 or 5.
        if (DisplayState.displayMode > 0 && DisplayState.displayMode != 5) return;
        // The leader and assist markers are skipped when there is no primary unit or the hover
        // unit is kind 20, and are drawn only in action states 0 or 3 with event states 0 or 2.
        if (Unit.primaryUnit == null || GameCanvas.hoverUnit.kind == 20) {}
        else if ((DisplayState.actionState == 0 || DisplayState.actionState == 3) && (DisplayState.eventState == 0 || DisplayState.eventState == 2)) {
            if (GameCanvas.hoverUnit.side.leader != null) {
                drawEdgeMarker(GameCanvas.hoverUnit.side.leader, 1, 4, false);
            }
            if (Unit.assistUnit != null && Unit.assistUnit.side == GameCanvas.hoverUnit.side) {
                drawEdgeMarker(Unit.assistUnit, 2, 4, false);
                // The marker number is drawn 25 above the assist unit's marker height.
                if (GameCanvas.markerNumber != -1) {
                    GameCanvas.fonts[0].drawText(GameCanvas.graphics, "" + GameCanvas.markerNumber, Unit.assistUnit.screenX, Unit.assistUnit.screenY - 38 - 25, 3, 2);
                }
            }
        }
        if (GameCanvas.getGameState() == 2040) return;
        // The hover unit gets the large frame-1 marker when it is the primary unit. It gets the
        // small frame-2 marker when it is neither the primary unit nor the pending enemy and the
        // action state is not 3. Otherwise it gets no marker.
        if (Unit.primaryUnit != GameCanvas.hoverUnit && Unit.pendingEnemy != GameCanvas.hoverUnit && DisplayState.actionState != 3) drawEdgeMarker(GameCanvas.hoverUnit, 2, 4, false);
        else if (Unit.primaryUnit == GameCanvas.hoverUnit) drawEdgeMarker(GameCanvas.hoverUnit, 1, 12, false);
    }

    /** Draw overlay. */
    public static final void drawOverlay() throws Exception {
        // Game state 2040 shows only text 28 and the header, with no unit markers.
        if (GameCanvas.getGameState() == 2040) {
            GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.getText(28), 130, 180, 10, 2);
            GameCanvas.drawHeader(5, 140, 180);
            return;
        }
        // Arrows (noDraw true) for the front, previous and next units appear only when autoplay is
        // off and the front unit belongs to the side opposing the hover unit.
        if (Unit.frontUnit != null && !GameCanvas.autoPlay) {
            if (Unit.frontUnit.side == GameCanvas.hoverUnit.side) return;
            drawEdgeMarker(Unit.frontUnit, 1, 12, true);
            drawEdgeMarker(Unit.prevUnit, 1, 12, true);
            drawEdgeMarker(Unit.nextUnit, 1, 12, true);
        }
    }

    /** Update boost meter. */
    public static final void updateBoostMeter() {
        // Only a primary unit of kind 20 fills the meter.
        if (Unit.primaryUnit == null) return;
        if (Unit.primaryUnit.kind != 20) return;
        // The charge rises by 2 per call and is capped at 31; reaching the cap sets wasHit. From 0
        // it takes 16 calls: 2, 4, ..., 30, 31.
        if (Unit.chargeLevel < 31) { Unit.chargeLevel += 2; if (Unit.chargeLevel >= 31) { Unit.chargeLevel = 31; Unit.wasHit = true; } }
        // Converts the charge to a percentage and keeps it within 1..100. A charge of 16 gives
        // 1600 / 31 = 51.
        int percent = (Unit.chargeLevel * 100) / 31;
        if (percent == 0) percent = 1;
        else if (percent >= 100) percent = 100;
        // While the primary unit has charge, its stamina is set to pendingMode minus that
        // percentage of it. pendingMode 200 at 51 percent gives 200 - 102 = 98.
        if (Unit.primaryUnit.charge != 0) {
            Unit.primaryUnit.setStamina(Unit.pendingMode - (percent * Unit.pendingMode) / 100, true);
            Unit.primaryUnit.reduceStamina();
        }
        // The reserve is deployed when the meter has just filled. For a primary unit not on the
        // hover side, it is also deployed once percent reaches strength. So a hover-side unit
        // deploys only at full charge.
        if (!Unit.wasHit && (Unit.primaryUnit.side == GameCanvas.hoverUnit.side || Unit.strength > percent)) return;
        Unit.wasHit = false;
        Unit.primaryUnit.deployReserve();
        // The 240 timer is started only for the hover side's own deployment.
        if (Unit.primaryUnit.side == GameCanvas.hoverUnit.side) GameCanvas.setTimer(240);
    }

    /** Clear drag state for the boost meter. */
    public static final void clearDragState() {
        if (Unit.primaryUnit == null) return;
        // lastHit of -1 makes drawTimingBar use the live chargeLevel for its fill width and hit
        // test.
        Unit.lastHit = -1; int px = 0;
    }

    /** Draw timing bar below sprite. */
    public static final void drawTimingBar() {
        if (Unit.primaryUnit == null) return;
        // Only primary units of kind 20 or 22 show the bar.
        if (Unit.primaryUnit.kind != 20 && Unit.primaryUnit.kind != 22) return;
        int sx = Unit.primaryUnit.screenX, sy = Unit.primaryUnit.screenY + 8;
        Unit.charging = false; boolean aligned = false;
        // xp maps the offset x across 62160 onto 0..70, and yp maps the offset y across 99584 onto
        // a percentage. A unit at x 1451 gets xFrac 31080 and xp 35.
        int xFrac = Unit.primaryUnit.x - 1451 + 31080, yFrac = Unit.primaryUnit.y - 50645;
        int xp = (xFrac * 70) / 62160, yp = (yFrac * 100) / 99584;
        // Aligned needs yp between 10 and 40, plus an x window that depends on facing: 15..55 for
        // facing 2, up to 35 for facing 1, and from 35 for facing 3.
        if (yp <= 40 && yp >= 10 && ((Unit.primaryUnit.facing == 2 && xp >= 15 && xp <= 55) || (Unit.primaryUnit.facing == 1 && xp <= 35) || (Unit.primaryUnit.facing == 3 && xp >= 35))) aligned = true;
        // The charging bar is drawn only for a hover-side primary unit that is still below full
        // charge.
        if (Unit.chargeLevel < 31 && Unit.primaryUnit.side == GameCanvas.hoverUnit.side) {
            Unit.attachSet.drawSubFrame(GameCanvas.graphics, 0, 0, sx, sy, 0, 0, 0);
            if (aligned) {
                // Resets the clip to the full 176 by 220 area before the window is drawn, since
                // the fill below narrows it.
                GameCanvas.graphics.setClip(0, 0, 176, 220);
                // Facing 2 measures against a nearer far bound than the other facings. startD is
                // the near bound.
                int minD = GameScreen.approxDistance(17760, 39833);
                int startD = GameScreen.approxDistance(0, 19916);
                if (Unit.primaryUnit.facing != 2) { minD = GameScreen.approxDistance(31080, 39833); }
                int dx = Math.abs(31080 - xFrac);
                int dy = yFrac;
                int dist = GameScreen.approxDistance(dx, dy);
                // Clamping to startD keeps distPercent at 0 or above; 0 means at startD and 100
                // means at minD.
                if (dist < startD) dist = startD;
                int offset = 0, adj = 0, left = sx - 15 + 15, spread = 0;
                int xPercent = (xp * 100) / 70;
                int distPercent = ((dist - startD) * 100) / (minD - startD);
                // offset scores how well placed the unit is. For facing 1 it peaks at xPercent 25
                // and for facing 3 at 75, losing 4 per percent away. For facing 1 at xPercent 30:
                // 100 - 20 = 80, so adj = 4 + 640 / 100 = 10.
                if (Unit.primaryUnit.facing == 2) offset = 100 - distPercent;
                else if (Unit.primaryUnit.facing == 1) offset = 100 - Math.abs(xPercent - 25) * 4;
                else if (Unit.primaryUnit.facing == 3) offset = 100 - Math.abs(xPercent - 75) * 4;
                adj = 4 + ((8 * offset) / 100);
                // The window moves right by up to 8 pixels as the distance grows.
                spread = 8 * distPercent / 100;
                left = left + spread;
                Unit.attachSet.drawSubFrame(GameCanvas.graphics, 3, 0, left, sy, 0, 0, 0);
                Unit.attachSet.drawSubFrame(GameCanvas.graphics, 4, 0, left + adj, sy, 0, 0, 0);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawLine(left, sy + 5, left + adj + 1, sy + 5);
                int cl = Unit.chargeLevel; if (Unit.lastHit != -1) cl = Unit.lastHit;
                // The hit window, measured from the bar's left end, spans 15 + spread to 16 +
                // spread + adj. With spread 4 and adj 10 a charge of 19..30 sets charging. A
                // frozen lastHit replaces the live charge.
                if (cl >= left - sx + 15 && cl <= left - sx + 15 + adj + 1) Unit.charging = true;
            }
            // The fill is clipped to a width equal to the charge in pixels, or to the frozen
            // lastHit.
            if (Unit.lastHit == -1) GameCanvas.graphics.setClip(sx - 15, sy - 4, Unit.chargeLevel, 42);
            else GameCanvas.graphics.setClip(sx - 15, sy - 4, Unit.lastHit, 42);
            Unit.attachSet.drawSubFrame(GameCanvas.graphics, 1, 0, sx, sy, 0, 0, 0);
        } else if (Unit.primaryUnit.side == GameCanvas.hoverUnit.side) {
            // At full charge the bar alternates between two subframes by flipping tickCounter each
            // call, so tickCounter must hold 0 or 1.
            Unit.attachSet.drawSubFrame(GameCanvas.graphics, 2, Unit.tickCounter, sx, sy, 0, 0, 0);
            Unit.tickCounter ^= 1;
        }
    }

    /** Release resources. */
    public static final void releaseCaches() {
        // After this the unit arrays and image sets are null, and loadAssets must run again before
        // anything draws with them.
        Unit.units = null;
        if (Unit.animSet != null) { Unit.animSet.releaseFrame(AnimSet.spriteIds[0]); Unit.animSet.releaseFrame(AnimSet.spriteIds[1]); }
        Unit.overlaySet.releaseFrame(0); Unit.overlaySet = null;
        Unit.attachSet.releaseFrame(0); Unit.attachSet = null;
        Unit.effectSet.releaseFrame(0); Unit.effectSet = null;
        Unit.iconSet.releaseFrame(0); Unit.iconSet = null;
        Unit.allUnits = null;
        System.gc();
    }

    /** Load resources. */
    public static final void loadAssets() throws Exception {
        // The resource must be loaded before the loadImage calls that read from it. Image indexes
        // 0, 1, 3 and 5 fill the unit sets and index 2 fills the menu image.
        GameCanvas.loadResource("/5");
        Unit.overlaySet = GameCanvas.loadImage(0);
        Unit.attachSet = GameCanvas.loadImage(1);
        Unit.effectSet = GameCanvas.loadImage(3);
        Unit.iconSet = GameCanvas.loadImage(5);
        GameCanvas.menuImage = GameCanvas.loadImage(2);
        GameCanvas.menuImage.setFrame(1);
        GameCanvas.refreshMenu();
    }

    /** Load sprites. */
    public static final void loadSprites() throws Exception {
        // Both sprite ids are loaded before the frames array is ensured, and load must come before
        // prepare.
        Unit.animSet.loadFrame(AnimSet.spriteIds[0], 0, -1, -1);
        Unit.animSet.loadFrame(AnimSet.spriteIds[1], 0, -1, -1);
        if (Unit.animSet.frames == null) Unit.animSet.initFrames();
        Unit.animSet.load();
        Unit.animSet.prepare();
    }

    /** Initialize play state once. */
    public static final void initGame() throws Exception {
        // The loaded flag makes every call after the first return at once.
        if (Unit.loaded) return;
        Unit.loaded = true;
        // This buffer is zeroed again at the start of each round.
        Position.buffer = new byte[8192];
        Unit.units = new Unit[30];
        Unit.allUnits = new Unit[30];
        initBuffers();
        // Side one owns slots 0..14, defends and has kindCode 2. Side two owns slots 15..29,
        // attacks and has kindCode 6.
        DisplayState player1 = new DisplayState();
        player1.baseIndex = 0; player1.setRole(DisplayState.ROLE_DEFEND); player1.kindCode = 2;
        DisplayState player2 = new DisplayState();
        player2.baseIndex = 15; player2.setRole(DisplayState.ROLE_ATTACK); player2.kindCode = 6;
        for (int i = 0; i < Unit.units.length; i++) {
            Unit unit = new Unit();
            if (i < 15) unit.side = player1;
            else unit.side = player2;
            Unit.units[i] = unit;
        }
        // Partners are linked before initPlay because startRound and the methods it calls read
        // side.partner.
        player1.partner = player2;
        player2.partner = player1;
        // Passing true makes startRound call assignSlots.
        initPlay(true);
        // The old palette rows are cleared and garbage collection is requested before palettes is
        // pointed at the same array object as Unit.cacheValues.
        for (int i = 0; i < Unit.animSet.palettes.length; i++) Unit.animSet.palettes[i] = null;
        Unit.animSet.palettes = null;
        System.gc();
        Unit.animSet.palettes = Unit.cacheValues;
        loadSprites();
        findFirstReady();
    }

    /** Setup play scene. */
    public static final void initPlay(boolean assign) {
        // Starts every round from the fixed y bases 133632 and 67242.
        Position.selection = null;
        GameCanvas.roundStarted = false;
        startRound(133632, 67242, assign);
    }

    /** Setup player positions. */
    public static final void setPosition(int a, int b) {
        // b is 1-based within a block starting at a, so a = 15 and b = 3 selects units[17].
        Unit.primaryUnit = Unit.units[a + (b - 1)];
    }

    /** Reset for level. */
    public static final void resetLevel() {
        // Clears the global action and event states before each unit's own reset.
        DisplayState.eventState = 0;
        DisplayState.actionState = 0;
        for (int i = 0; i < Unit.units.length; i++) {
            Unit unit = Unit.units[i];
            unit.resetState();
        }
    }

    /** Begin round. */
    public static final void startRound(int y1, int y2, boolean assign) {
        // Clears the per-round flags and references so nothing from the last round carries over.
        DisplayState.stopped = false; Unit.attacking = false; Unit.retreating = false;
        DisplayState.reference = null; DisplayState.referenceTicks = 0; Unit.holding = false;
        Unit.spawnPending = false; Unit.skipMove = false; Unit.lastEnemy = null;
        DisplayState.actionState = 0; DisplayState.eventState = 0;
        // units[8] is only a default here; the role swap below sets the primary unit again.
        if (Unit.primaryUnit == null) { Unit.primaryUnit = Unit.units[8]; GameCanvas.focusOn(Unit.primaryUnit); }
        GameCanvas.autoPlay = false; GameCanvas.autoPlayPending = false; GameCanvas.inputBlocked = false;
        int side = 0;
        // Counters are assigned before any unit is placed.
        if (assign) assignSlots();
        for (int i = 0; i < 30; i++) {
            Unit unit = Unit.units[i];
            // rosterIndex starts equal to the slot, so allUnits begins as a copy of units and each
            // half matches a side.
            unit.rosterIndex = side++;
            Unit.allUnits[unit.rosterIndex] = unit;
            unit.setDelay(700); unit.frameIndex = 0; unit.frameTime = 0;
            unit.setState(0); unit.setDirection(unit.side.kindCode); unit.initialize();
            if (i < 15) {
                // Both sides share one formation table, and the second side mirrors it in y. Slot
                // 17 gets index 2, x = formation[4] and y = y2 - formation[5].
                unit.index = i; unit.x = DisplayState.formation[i << 1]; unit.y = y1 + DisplayState.formation[(i << 1) + 1];
            } else {
                unit.index = i - 15; unit.x = DisplayState.formation[unit.index << 1]; unit.y = y2 - DisplayState.formation[(unit.index << 1) + 1];
            }
            unit.registerCacheEntry();
        }
        Unit.altTarget = null; Unit.duelist = null; Unit.pendingEnemy = null;
        Unit.leftTarget = null; Unit.rightTarget = null;
        for (int i = 0; i < Position.buffer.length; i++) Position.buffer[i] = 0;
        DisplayState.displayMode = 0;
        // Round defaults: units 13 and 9 are the left and right targets, the right one assists,
        // and the preferred side is 1.
        Unit.leftTarget = Unit.units[13]; Unit.rightTarget = Unit.units[9];
        Unit.assistUnit = Unit.rightTarget; Unit.coverUnit = Unit.leftTarget;
        Unit.preferredSide = 1;
        GameCanvas.focusOn(Unit.units[9]);
        // Roles alternate each round relative to the hover side. If the hover side was attacking
        // it now defends and units[24] becomes primary. Otherwise the hover unit becomes primary
        // for the attacking side. Either way the attacking side runs updateFrame first and then
        // planPurchases.
        if (GameCanvas.hoverUnit.side.role == DisplayState.ROLE_ATTACK) {
            GameCanvas.hoverUnit.side.setRole(DisplayState.ROLE_DEFEND);
            GameCanvas.hoverUnit.side.partner.setRole(DisplayState.ROLE_ATTACK);
            Unit.primaryUnit = Unit.units[24];
            GameCanvas.hoverUnit.side.partner.updateFrame();
            GameCanvas.hoverUnit.side.updateFrame();
            GameCanvas.hoverUnit.side.partner.planPurchases();
        } else {
            GameCanvas.hoverUnit.side.setRole(DisplayState.ROLE_ATTACK);
            GameCanvas.hoverUnit.side.partner.setRole(DisplayState.ROLE_DEFEND);
            Unit.primaryUnit = GameCanvas.hoverUnit;
            GameCanvas.hoverUnit.side.updateFrame();
            GameCanvas.hoverUnit.side.partner.updateFrame();
            GameCanvas.hoverUnit.side.planPurchases();
        }
        GameCanvas.initPlayState();
        // Recording the facing lets updateTurn spot a later change and reset velocities.
        Unit.spawnSeq = Unit.primaryUnit.facing;
        refreshState();
    }

    /** Swap two units in the unit order list. */
    public static final void swapOrder(int no1, int no2) {
        // Swapping both entries and both rosterIndex values keeps allUnits[k].rosterIndex equal to
        // k, which updateTurn's passes rely on.
        Unit unit = Unit.allUnits[no1];
        Unit other = Unit.allUnits[no2];
        unit.rosterIndex = no2;
        other.rosterIndex = no1;
        Unit.allUnits[no1] = other;
        Unit.allUnits[no2] = unit;
    }

    /** Advances one turn: side roles, targets, roster order and unit events. */
    public static final void updateTurn() {
        int i = 0;
        // With a primary unit its side is told to remove it. Without one, a side tracks baseUnit:
        // the pending enemy's side removes that enemy, the retreat unit's side tracks, or
        // otherwise the hover side tracks if attacking, else its partner does.
        if (Unit.primaryUnit != null) GameCanvas.idleTime = 0;
        if (Unit.primaryUnit != null) {
            if (Unit.frontUnit == Unit.primaryUnit) Unit.frontUnit = null;
            if (Unit.stance == 2) clearOverride();
            Unit.primaryUnit.side.removeUnit(Unit.primaryUnit);
        } else if (Unit.pendingEnemy != null) Unit.pendingEnemy.side.removeUnit(Unit.pendingEnemy);
        else if (Unit.retreatUnit != null) Unit.retreatUnit.side.trackUnit(GameCanvas.baseUnit);
        else if (GameCanvas.hoverUnit.side.role == DisplayState.ROLE_ATTACK) GameCanvas.hoverUnit.side.trackUnit(GameCanvas.baseUnit);
        else GameCanvas.hoverUnit.side.partner.trackUnit(GameCanvas.baseUnit);
        // The counter cycles 16, 15, ..., 1 and then back to 16.
        if (--Unit.rotationCounter == 0) Unit.rotationCounter = 16;
        // The duelist is kept only when it is kind 5 or 69, while an action runs, or when it is
        // the last enemy.
        if (Unit.duelist != null && Unit.duelist.kind != 5 && Unit.duelist.kind != 69 && DisplayState.actionState == 0 && Unit.duelist != Unit.lastEnemy) Unit.duelist = null;
        if (Unit.primaryUnit != null) {
            if (Unit.primaryUnit.kind == 3) Unit.altTarget = null;
            if (Unit.assistUnit != null && Unit.assistUnit.isAtTarget()) Unit.assistUnit = null;
            if (Unit.coverUnit != null && Unit.coverUnit.isAtTarget()) Unit.coverUnit = null;
            // The primary unit's side is always set to attack here, whatever the earlier state.
            Unit.primaryUnit.side.setRole(DisplayState.ROLE_ATTACK);
            Unit.primaryUnit.side.partner.setRole(DisplayState.ROLE_DEFEND);
            if (Unit.stance > 0 && Unit.primaryUnit.kind == 3) clearOverride();
        }
        if (GameCanvas.hoverUnit.side.role == DisplayState.ROLE_DEFEND) updateSelection();
        if (GameCanvas.autoPlay && DisplayState.eventState == 1 && GameCanvas.clock >= Unit.score) { GameCanvas.hoverUnit.side.partner.resetDelay(); Unit.score = (int) GameCanvas.clock + Unit.round; }
        chooseNextTarget();
        Unit.lastCommand = countUnitsInRow();
        // Keep each roster half sorted by x.
        for (i = 0; i < 14; i++) {
            Unit current = Unit.allUnits[i];
            Unit next = Unit.allUnits[i + 1];
            if (next.x < current.x) {
                // On the attacking side, a pair where either unit has no target keeps its order.
                if (current.side.role == DisplayState.ROLE_ATTACK) { if (current.side.role == DisplayState.ROLE_ATTACK && (current.target == null || next.target == null)) continue; }
                swapOrder(current.rosterIndex, next.rosterIndex);
            }
        }
        for (i = 15; i < 29; i++) {
            Unit current = Unit.allUnits[i];
            Unit next = Unit.allUnits[i + 1];
            if (next.x < current.x) {
                if (current.side.role == DisplayState.ROLE_ATTACK) { if (current.side.role == DisplayState.ROLE_ATTACK && (current.target == null || next.target == null)) continue; }
                swapOrder(current.rosterIndex, next.rosterIndex);
            }
        }
        // A facing change sets velocity 23 for the primary unit on both sides, then records the
        // new facing so this runs once per change.
        if (Unit.primaryUnit != null && Unit.primaryUnit.facing != Unit.spawnSeq) {
            Unit.primaryUnit.side.setVelocityOf(Unit.primaryUnit, 23);
            Unit.primaryUnit.side.partner.setVelocityOf(Unit.primaryUnit, 23);
            Unit.spawnSeq = Unit.primaryUnit.facing;
        }
        // The front unit moves on its own only when it is opposing or holding, within 399 of the
        // primary unit, not of kind 46, 47, 5, 71 or 38, and with no action or event running.
        // State 5 is reset first.
        if (Unit.frontUnit != null && Unit.primaryUnit != null && (Unit.frontUnit.side != GameCanvas.hoverUnit.side || Unit.holding) && Unit.frontUnit.kind != 46 && Unit.frontUnit.kind != 47 && GameScreen.distance((Position) Unit.frontUnit, (Position) Unit.primaryUnit) <= 399 && Unit.frontUnit.kind != 5 && Unit.frontUnit.kind != 71 && Unit.frontUnit.kind != 38 && DisplayState.actionState == 0 && DisplayState.eventState == 0) {
            if (Unit.frontUnit.state == 5) Unit.frontUnit.setState(0);
            Unit.frontUnit.updateMovement();
        }
        if (Unit.primaryUnit != null && Unit.primaryUnit.side == GameCanvas.hoverUnit.side) {
            if (GameCanvas.hoverUnit.kind == 3 && GameCanvas.getGameState() == 240) GameCanvas.startPlay();
        }
        // reserveUnit keeps the front unit as it was before the events below run.
        Unit.reserveUnit = Unit.frontUnit; Unit.markerCount = 0;
        // scanLane receives the hover side when it defends and its partner otherwise.
        if (GameCanvas.hoverUnit.side.role == DisplayState.ROLE_DEFEND) scanLane(GameCanvas.hoverUnit.side);
        else scanLane(GameCanvas.hoverUnit.side.partner);
        // Events fire in roster order, which follows x, rather than in Unit.units slot order.
        for (i = 0; i < 30; i++) Unit.allUnits[i].processEvent();
        if (Unit.primaryUnit == null || GameCanvas.getGameState() == 300 || Unit.primaryUnit.kind == 24 || GameCanvas.inputBlocked) {}
        else {
            // Both targets are nulled before scanEnemies so stale targets never survive. A rescan
            // happens when there is no reference or the primary unit has moved beyond
            // referenceRange of it.
            if (DisplayState.reference != null) { if (GameScreen.distance((Position) DisplayState.reference, (Position) Unit.primaryUnit) > DisplayState.referenceRange) { DisplayState.reference = null; Unit.leftTarget = null; Unit.rightTarget = null; Unit.primaryUnit.scanEnemies(); } }
            else { Unit.leftTarget = null; Unit.rightTarget = null; Unit.primaryUnit.scanEnemies(); }
            boolean leaderTurns = false;
            // A leader of kind 34 keeps the current preferred side and is turned below when the
            // fallback swaps sides. Otherwise facings 3..5 prefer side 0, facings 2 and 6 keep the
            // current choice, and any other facing prefers side 1.
            if (Unit.primaryUnit.side.leader != null && Unit.primaryUnit.side.leader.kind == 34) { leaderTurns = true; }
            else if (Unit.primaryUnit.facing > 2 && Unit.primaryUnit.facing < 6) Unit.preferredSide = 0;
            else if (Unit.primaryUnit.facing != 2 && Unit.primaryUnit.facing != 6) Unit.preferredSide = 1;
            // The assist unit comes from the preferred side's target. When that target is null and
            // the other exists, the two swap and preferredSide flips, with the leader turned to
            // direction 1 or 5.
            if (Unit.preferredSide == 0) {
                Unit.assistUnit = Unit.leftTarget; Unit.coverUnit = Unit.rightTarget;
                if (Unit.assistUnit == null && Unit.rightTarget != null) {
                    Unit.assistUnit = Unit.rightTarget; Unit.coverUnit = Unit.leftTarget; Unit.preferredSide = 1;
                    if (leaderTurns) Unit.primaryUnit.side.leader.setDirection(1);
                }
            } else {
                Unit.assistUnit = Unit.rightTarget; Unit.coverUnit = Unit.leftTarget;
                if (Unit.assistUnit == null && Unit.leftTarget != null) {
                    Unit.assistUnit = Unit.leftTarget; Unit.coverUnit = Unit.rightTarget; Unit.preferredSide = 0;
                    if (leaderTurns) Unit.primaryUnit.side.leader.setDirection(5);
                }
            }
        }
        // A primary unit of kind 1 is snapped to the duelist's position.
        if (Unit.primaryUnit != null && Unit.primaryUnit.kind == 1 && Unit.duelist != null) { Unit.primaryUnit.x = Unit.duelist.x; Unit.primaryUnit.y = Unit.duelist.y; }
    }

    /** Compute arc point in one of eight directions. */
    public static final void applyArc(int pose, int basePx, int basePy, int offset) {
        // Straight directions move by the full offset. Cases 3 and 7 also move the full offset on
        // both axes, so those diagonals reach farther than the straight directions.
        switch (pose) {
            case 0: Unit.arcX = basePx + offset; Unit.arcY = basePy; break;
            // The shifts compute offset * 239 >> 8 and offset * 79 >> 8. An offset of 256 moves x
            // by +239 and y by -79. Case 5 is the exact opposite.
            case 1: Unit.arcX = basePx + ((offset << 8) - (offset << 4) - (offset << 1) + offset >> 8); Unit.arcY = basePy + -((offset << 6) + (offset << 4) - offset >> 8); break;
            case 2: Unit.arcX = basePx; Unit.arcY = basePy + -offset; break;
            case 3: Unit.arcX = basePx + -offset; Unit.arcY = basePy + -offset; break;
            case 4: Unit.arcX = basePx + -offset; Unit.arcY = basePy; break;
            case 5: Unit.arcX = basePx + -((offset << 8) - (offset << 4) - (offset << 1) + offset >> 8); Unit.arcY = basePy + ((offset << 6) + (offset << 4) - offset >> 8); break;
            case 6: Unit.arcX = basePx; Unit.arcY = basePy + offset; break;
            case 7: Unit.arcX = basePx + offset; Unit.arcY = basePy + offset; break;
        }
    }

    /** Update aim point with a random angle around the given direction. */
    public static final void updateAim(int cushionType, int px, int py, int dist, int spread) {
        // When there is no primary unit, or it is on the hover side, mode is forced to -1 so only
        // the random-angle branch runs.
        if (Unit.primaryUnit == null || Unit.primaryUnit.side == GameCanvas.hoverUnit.side) Unit.mode = -1;
        int adjustedAngle = 0;
        switch (Unit.mode) {
            // Modes 15..17 aim at the exit point, and the arc point is p shifted by the GameCanvas
            // offsets.
            case 15: case 16: case 17: GameScreen.setVelocityTowards(px, py, Unit.exitX, Unit.exitY, dist); Unit.arcX = px + GameCanvas.offsetX; Unit.arcY = py + GameCanvas.offsetY; break;
            default:
                // Degrees are converted by multiplying by 804 and dividing by 180 with truncation.
                // Cushion 0 with spread 20 draws from -44 to 44.
                if (cushionType == 0) adjustedAngle = GameCanvas.randomRange((0 - spread / 2) * 804 / 180, (0 + spread / 2) * 804 / 180);
                else if (cushionType == 1) adjustedAngle = GameCanvas.randomRange((45 - spread / 2) * 804 / 180, (45 + spread / 2) * 804 / 180);
                else if (cushionType == 2) adjustedAngle = GameCanvas.randomRange((90 - spread / 2) * 804 / 180, (90 + spread / 2) * 804 / 180);
                else if (cushionType == 3) adjustedAngle = GameCanvas.randomRange((135 - spread / 2) * 804 / 180, (135 + spread / 2) * 804 / 180);
                else if (cushionType == 4) adjustedAngle = GameCanvas.randomRange((180 - spread / 2) * 804 / 180, (180 + spread / 2) * 804 / 180);
                else if (cushionType == 5) adjustedAngle = GameCanvas.randomRange((225 - spread / 2) * 804 / 180, (225 + spread / 2) * 804 / 180);
                else if (cushionType == 6) adjustedAngle = GameCanvas.randomRange((270 - spread / 2) * 804 / 180, (270 + spread / 2) * 804 / 180);
                else if (cushionType == 7) adjustedAngle = GameCanvas.randomRange((315 - spread / 2) * 804 / 180, (315 + spread / 2) * 804 / 180);
                // The sine and cosine results are scaled down by shifting 8, and y is subtracted,
                // so a positive sine lowers arcY.
                Unit.arcX = px + ((GameCanvas.cosOf(adjustedAngle) * dist) >> 8);
                Unit.arcY = py - ((GameCanvas.sinOf(adjustedAngle) * dist) >> 8);
                break;
        }
    }
}
