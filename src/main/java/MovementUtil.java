/**
 * Velocity computation, direction conversions, pairing.
 */
public final class MovementUtil {

    /**
     * Accepts only slot values 2 through 9 inclusive, so 1 and 10 are both rejected.
     */
    public static boolean isValidSlot (int v) {
        return v >= 2 && v <= 9;
    }

    /**
     * Scans the owner team's units array up to index 9, starting at 0 when needIdle is true and at
     * 1 otherwise, and keeps the status-0 unit with the lowest cost. Ties keep the earlier unit,
     * and a cost at or above the starting ceiling is never picked. Returns null when no unit
     * qualifies.
     */
    public static Unit findIdleUnit (int owner, boolean needIdle) {
        Unit pick = null;
        int bestCost = 334848;
        int i = needIdle ? 0 : 1;
        for (; i < 10; i++) {
            Unit candidate = GameState.teams[owner].units[i];
            if (candidate.status == 0 && candidate.cost < bestCost) {
                bestCost = candidate.cost;
                pick = candidate;
            }
        }
        return pick;
    }

    /**
     * Flags and index are reset before the slot is nulled, so a cleared unit does not keep
     * reporting itself as selected.
     */
    public static void clearSlots () {
        if (Unit.selected[0] != null) {
            Unit.selected[0].selectedFlag = false;
            Unit.selected[0].selectIndex = 0;
            Unit.selected[0] = null;
        }
        if (Unit.selected[1] != null) {
            Unit.selected[1].selectedFlag = false;
            Unit.selected[1].selectIndex = 0;
            Unit.selected[1] = null;
        }
    }

    /**
     * Releases the current target by setting its slot and group to -1 and clearing lock, busy and
     * selection. selectionState is reset even when there is no target.
     */
    public static void clearSelection () {
        if (Unit.targetUnit != null) {
            Unit.targetUnit.targetSlot = -1;
            Unit.targetUnit.targetGroup = -1;
            Unit.targetUnit.locked = false;
            Unit.targetUnit.busy = false;
            Unit.targetUnit.setSelected(false);
            Unit.targetUnit = null;
        }
        Unit.selectionState = 0;
    }

    public static boolean isSpecialSelected () {
        // True only when nobody carries the ball, the active unit is in mode 0 with unitType 109
        // or 110, and the cooldown has expired.
        if (Unit.ballCarrier == null && Unit.activeUnit != null && Unit.activeUnit.mode == 0 && (Unit.activeUnit.unitType == 109 || Unit.activeUnit.unitType == 110) && Unit.cooldown == 0) {
            return true;
        }
        return false;
    }

    // Pushes the enemy unit aside so that it does not overlap the allied unit.
    public static void resolveUnitPairs () {
        // Nothing is pushed while the game is paused.
        if (GameState.pauseState != 0) {
            return;
        }
        Unit alliedUnit = null;
        Unit enemyUnit = null;
        if (Unit.ballCarrier == null) {
            // With no carrier, each side comes from its selected slot, falling back to the
            // cheapest idle unit of team 0 or team 1.
            Unit first = Unit.selected[0] == null ? findIdleUnit(0, true) : Unit.selected[0];
            Unit second = Unit.selected[1] == null ? findIdleUnit(1, true) : Unit.selected[1];
            if (Unit.activeUnit == null) {
                alliedUnit = first;
                enemyUnit = second;
            } else {
                // The pair is ordered relative to the active unit's team: when that team index is
                // 0, the team-1 unit is treated as the ally.
                alliedUnit = Unit.activeUnit.unitData.index == 0 ? second : first;
                enemyUnit = Unit.activeUnit.unitData.index == 0 ? first : second;
            }
            // After this swap the ally always has the speedRank that is not lower, so the slower
            // unit is the one pushed.
            if (alliedUnit != null && enemyUnit != null && alliedUnit.speedRank < enemyUnit.speedRank) {
                Unit swap = enemyUnit;
                enemyUnit = alliedUnit;
                alliedUnit = swap;
            }
        } else {
            alliedUnit = Unit.ballCarrier;
            // A carrier whose roster count is 1 is paired with the first status-0 unit of kind 7
            // among its 11 roster entries. Otherwise it is paired with the current target.
            if (Unit.ballCarrier.roster.count == 1) {
                int gi = 0;
                while (gi < 11) {
                    Unit gu = Unit.ballCarrier.roster.units[gi];
                    if (gu.status == 0 && gu.kind == 7) {
                        enemyUnit = gu;
                        break;
                    }
                    ++gi;
                }
            } else {
                enemyUnit = Unit.targetUnit;
            }
            if (enemyUnit == null) {
                // If no partner was found, the cheapest idle unit of the carrier's opposing team
                // is used.
                enemyUnit = MovementUtil.findIdleUnit(1 - alliedUnit.unitData.index, true);
            }
        }
        if (alliedUnit == null || enemyUnit == null) {
            return;
        }
        // Units of the listed types, and an enemy with zero health, are never displaced.
        if (alliedUnit.type == 9 || alliedUnit.unitType == 15 || alliedUnit.unitType == 17 || alliedUnit.unitType == 31 || enemyUnit.type == 9 || enemyUnit.unitType == 15 || enemyUnit.unitType == 17 || enemyUnit.unitType == 31 || enemyUnit.health == 0) {
            return;
        }
        // Only pairs closer than 2048 are resolved.
        if (GameCanvas.hypot(alliedUnit.x - enemyUnit.x, alliedUnit.y - enemyUnit.y) > 2048) {
            return;
        }
        boolean displaced = false;
        int dirToEnemy = MovementUtil.getDirection8(enemyUnit.x - alliedUnit.x, enemyUnit.y - alliedUnit.y);
        int enemySpeed = GameCanvas.approxDistance(enemyUnit.velX, enemyUnit.velY);
        if (alliedUnit.inRangeOf(enemyUnit.x, enemyUnit.y)) {
            int dirToAlly = MovementUtil.getDirection8(alliedUnit.x - enemyUnit.x, alliedUnit.y - enemyUnit.y);
            // Inside the ally's range, the enemy moves only if it faces roughly toward the ally
            // and moves faster than it. It is then placed 1536 from the ally, one direction step
            // off the ally-to-enemy line.
            if (MovementUtil.isDirectionNear(enemyUnit.facing, dirToAlly) && enemySpeed > GameCanvas.approxDistance(alliedUnit.velX, alliedUnit.velY)) {
                int pushDir;
                if (enemyUnit.isFacingTowards(alliedUnit.x, alliedUnit.y, enemyUnit.facing)) {
                    // The & 7 wraps the direction, e.g. 7 + 1 becomes 0 and 0 - 1 becomes 7.
                    pushDir = dirToEnemy + 1 & 7;
                } else {
                    pushDir = dirToEnemy - 1 & 7;
                }
                MovementUtil.setVelocityFromDirection(1536, pushDir);
                enemyUnit.x = alliedUnit.x + Unit.dx;
                enemyUnit.y = alliedUnit.y + Unit.dy;
                enemyUnit.moved = true;
                enemyUnit.dirty = true;
            }
        } else {
            int sideDir;
            int allyDir = alliedUnit.facing;
            // The enemy is nudged 512 sideways from the ally's facing. When the enemy stands
            // straight ahead, the ally also steps 512 toward the other side, so the two separate
            // twice as fast.
            if (alliedUnit.isFacingTowards(enemyUnit.x, enemyUnit.y, alliedUnit.facing)) {
                sideDir = alliedUnit.facing + 1 & 7;
                if (dirToEnemy == alliedUnit.facing) {
                    allyDir = alliedUnit.facing - 1 & 7;
                }
            } else {
                sideDir = alliedUnit.facing - 1 & 7;
                if (dirToEnemy == alliedUnit.facing) {
                    allyDir = alliedUnit.facing + 1 & 7;
                }
            }
            MovementUtil.setVelocityFromDirection(512, sideDir);
            enemyUnit.x += Unit.dx;
            enemyUnit.y += Unit.dy;
            displaced = true;
            if (dirToEnemy == alliedUnit.facing) {
                MovementUtil.setVelocityFromDirection(512, allyDir);
                alliedUnit.x += Unit.dx;
                alliedUnit.y += Unit.dy;
                alliedUnit.moved = true;
                alliedUnit.dirty = true;
            }
            // The sideways nudge repeats until the pair is at least 1536 apart.
            while (GameCanvas.approxDistance(alliedUnit.x - enemyUnit.x, alliedUnit.y - enemyUnit.y) < 1536) {
                MovementUtil.setVelocityFromDirection(512, sideDir);
                enemyUnit.x += Unit.dx;
                enemyUnit.y += Unit.dy;
            }
        }
        // If GameCanvas.withinRadius places the enemy within 1536 when checked against the ally's
        // sight point and position, the enemy is set 1536 from the ally, diagonally off the ally's
        // facing.
        if (GameCanvas.withinRadius(enemyUnit.x, enemyUnit.y, alliedUnit.sightX, alliedUnit.sightY, alliedUnit.x, alliedUnit.y, 1536)) {
            int sideDir;
            if (alliedUnit.isFacingTowards(enemyUnit.x, enemyUnit.y, alliedUnit.facing)) {
                sideDir = alliedUnit.facing + 1 & 7;
            } else {
                sideDir = alliedUnit.facing - 1 & 7;
            }
            MovementUtil.setVelocityFromDirection(1536, sideDir);
            enemyUnit.x = alliedUnit.x + Unit.dx;
            enemyUnit.y = alliedUnit.y + Unit.dy;
            displaced = true;
        }
        // Final guarantee: an enemy still closer than 1536 is put exactly 1536 away along the
        // ally-to-enemy line.
        if (GameCanvas.approxDistance(enemyUnit.x - alliedUnit.x, enemyUnit.y - alliedUnit.y) < 1536) {
            MovementUtil.setVelocityTowards(1536, enemyUnit.x - alliedUnit.x, enemyUnit.y - alliedUnit.y);
            enemyUnit.x = alliedUnit.x + Unit.dx;
            enemyUnit.y = alliedUnit.y + Unit.dy;
            displaced = true;
        }
        // A displaced enemy is marked moved, turned toward its desired facing and given animation
        // 5. It is left alone only if it is busy, of type 1 and in action 7 all at once.
        if (displaced && (enemyUnit.busy == false || enemyUnit.type != 1 || enemyUnit.action != 7)) {
            enemyUnit.moved = true;
            enemyUnit.dirty = true;
            if (enemyUnit.facing != enemyUnit.desiredFacing) {
                enemyUnit.pendingFacing = enemyUnit.desiredFacing;
            }
            enemyUnit.setAnim(5);
        }
    }

    /**
     * Simulates straight steps of length n*365/256 toward the target and counts them until the
     * remaining distance is within speedRange, which is 256 + n/2 rescaled the same way. For
     * example, with n = 512 and a target 3000 away on the x axis, if both distance helpers report
     * exact lengths, then the step is 730 and the range is 730. The distance goes 3000, 2270,
     * 1540, 810, 80, giving 4 steps.
     */
    public static int countStepsToRange (int n, int x, int y, int tx, int ty) {
        int result = 0;
        int xx = x;
        int xy = y;
        int speedRange = 256 + (n >> 1);
        MovementUtil.setVelocityTowards(n, tx - xx, ty - xy);
        int j = GameCanvas.hypot(Unit.dx, Unit.dy);
        if (j != 0) {
            int n2 = n * 365 >> 8;
            Unit.dx = Unit.dx * n2 / j;
            Unit.dy = Unit.dy * n2 / j;
            speedRange = speedRange * n2 / j;
        }
        while (GameCanvas.approxDistance(tx - xx, ty - xy) > speedRange) {
            xx += Unit.dx;
            xy += Unit.dy;
            ++result;
        }
        return result;
    }

    /**
     * Directions run clockwise from 0 (negative y) through 2 (+x), 4 (+y) and 6 (-x). The ratio
     * |256*y/x| is compared against 106 and 618, which are about 256*tan 22.5° and 256*tan 67.5°.
     * For example, (100, 100) gives 256, which maps to diagonal 3. The point (0, 0) yields 0.
     */
    public static int getDirection8 (int x, int y) {
        if (x == 0) {
            return y > 0 ? 4 : 0;
        }
        if (y == 0) {
            return x > 0 ? 2 : 6;
        }
        int rr = y << 8;
        int i = rr / x;
        if (i < 0) {
            i = -i;
        }
        if (i <= 106) {
            return x > 0 ? 2 : 6;
        }
        if (i >= 618) {
            return y > 0 ? 4 : 0;
        }
        if (x > 0) {
            return y > 0 ? 3 : 1;
        }
        return y > 0 ? 5 : 7;
    }

    /**
     * Returns the signed shortest turn from src to dst, in the range -3..4. From 7 to 1 gives +2,
     * and from 1 to 7 gives -2.
     */
    public static int wrapDirectionDelta (int src, int dst) {
        int delta = dst - src;
        if (delta > 4) {
            return delta - 7 - 1;
        }
        if (delta < -3) {
            return delta + 7 + 1;
        }
        return delta;
    }

    public static boolean isDirectionNear (int src, int dst) {
        int delta = dst - src;
        // True when the directions differ by at most one step, counting the 0/7 wrap.
        if ((delta < 2 && delta > -2) || delta == 7 || delta == -7) {
            return true;
        }
        return false;
    }

    public static boolean isDirectionFar (int src, int dst) {
        int delta = dst - src;
        // True when the directions lie within two steps of each other, with differences of 6 and 7
        // covering the wrap.
        if ((delta < 3 && delta > -3) || delta > 5 || delta < -5) {
            return true;
        }
        return false;
    }

    /**
     * Writes into the shared Unit.dx and Unit.dy, which callers read right after. Diagonals scale
     * n by 362/512 (about 1/√2), so n = 512 gives 362 per axis. A dir outside 0..7 leaves both
     * values unchanged.
     */
    public static void setVelocityFromDirection (int n, int dir) {
        switch (dir) {
            case 0: {
                Unit.dx = 0;
                Unit.dy = -n;
                break;
            }
            case 1: {
                Unit.dx = n * 362 >> 9;
                Unit.dy = -Unit.dx;
                break;
            }
            case 2: {
                Unit.dx = n;
                Unit.dy = 0;
                break;
            }
            case 3: {
                Unit.dx = Unit.dy = n * 362 >> 9;
                break;
            }
            case 4: {
                Unit.dx = 0;
                Unit.dy = n;
                break;
            }
            case 5: {
                Unit.dy = n * 362 >> 9;
                Unit.dx = -Unit.dy;
                break;
            }
            case 6: {
                Unit.dx = -n;
                Unit.dy = 0;
                break;
            }
            case 7: {
                Unit.dx = -(n * 362 >> 9);
                Unit.dy = Unit.dx;
                break;
            }
        }
    }

    public static void setVelocityTowards (int newX, int newY, int y) {
        // Scales the vector (newY, y) to length newX. For example, speed 1536 toward (3000, 4000),
        // with a distance of 5000, gives dx 921 and dy 1228. A zero vector yields zero velocity
        // rather than a division by zero.
        int r = GameCanvas.approxDistance(newY, y);
        if (r == 0) {
            Unit.dy = 0;
            Unit.dx = 0;
            return;
        }
        Unit.dx = newX * newY / r;
        Unit.dy = newX * y / r;
    }

    public static void setSpeedVelocity (int speed, int dir) {
        MovementUtil.setVelocityFromDirection(speed, dir);
        // Rescales the direction vector to exactly speed*365/256 by its hypot; speed 256 gives
        // 365.
        int s2 = speed * 365 >> 8;
        int j = GameCanvas.hypot(Unit.dx, Unit.dy);
        if (j != 0) {
            Unit.dx = Unit.dx * s2 / j;
            Unit.dy = Unit.dy * s2 / j;
        }
    }

    /**
     * Same rescaling as setSpeedVelocity, but toward (dx, dy). The vertical speed is scaled by the
     * same factor, and 0 is returned when the vector or vertSpeed is zero.
     */
    public static int setVelocityAndScale (int speed, int dx, int dy, int vertSpeed) {
        MovementUtil.setVelocityTowards(speed, dx, dy);
        int s2 = speed * 365 >> 8;
        int j = GameCanvas.hypot(Unit.dx, Unit.dy);
        if (j != 0) {
            Unit.dx = Unit.dx * s2 / j;
            Unit.dy = Unit.dy * s2 / j;
            if (vertSpeed != 0) {
                return vertSpeed * s2 / j;
            }
        }
        return 0;
    }

    // Whether a player in this animation may be knocked down or react (standing and the moves
    // UnitMovement starts: 23/24 in its states 1/2 and 4/5, the run 32 in 7/8).
    public static boolean isInterruptible(int animation) {
        return animation < 17 || animation == 23 || animation == 24 || animation == 32;
    }
}
