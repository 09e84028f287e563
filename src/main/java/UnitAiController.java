/**
 * Runs per-tick AI for a Unit. decideAction picks its next step, and may call updateMovement,
 * which turns the unit toward pendingFacing and picks a stance, frames and animation.
 * performAttack starts a PlayerMovement mode on one set frame of the unit's action, and
 * handleTargetContact reacts when the unit meets Unit.enemyTarget. startRetreat picks a reaction
 * animation and a small drift from the distance and height of a target. The methods return nothing
 * and work through shared static state on Unit, Menu, GameCanvas and GameState:
 * handleTargetContact stores Unit.lastAttacker, and the next decideAction credits and clears it.
 * Where a speed goes through MovementUtil.setVelocityFromDirection, Unit.dx and Unit.dy are read
 * right after that call, so the call has to come first.
 */
public final class UnitAiController {

    /**
     * Turns the unit by the signed delta from facing to pendingFacing and picks its stance, frame
     * row and animation by that delta and by whether it is moving forward with the ball.
     */
    public static void updateMovement(Unit unit) {
        int direction = MovementUtil.wrapDirectionDelta(unit.facing, unit.pendingFacing);
        // Any delta other than a single step, or any elite unit, drops the unit's own velocity, so
        // only a one-step turn keeps the glide below carrying momentum.
        if (direction != 1 && direction != -1 || unit.isElite) {
            unit.velX = 0;
            unit.velY = 0;
        }
        boolean moveForward = unit.hasBall && unit.mode == 1 && (unit.hasInput || unit.canMove);
        // Without a forward move a three-step turn is cut to two, so it takes the plain animation
        // 4 or 5 branch of case -2 or 2.
        if (!moveForward) {
            if (direction == 3) {
                direction = 2;
            } else if (direction == -3) {
                direction = -2;
            }
        }
        // A frameRow of -1 means the frame table is not copied; a delta of 0, or any value with no
        // case, keeps stance 4 and leaves moving and the animation as they were.
        int frameRow = -1;
        int stance = 4;
        switch (direction) {
            // After the clamp above, a delta of -3 or 3 only gets here with moveForward set;
            // turning then picks stance 8 and frame row 3, and otherwise stance 6 and row 1.
            case -3:
                if (moveForward) {
                    stance = 6 + (unit.turning ? 2 : 0);
                    frameRow = unit.turning ? 3 : 1;
                    unit.moving = true;
                    unit.setAnim(8);
                }
                break;
            case -2:
                if (moveForward) {
                    stance = 5;
                    frameRow = 0;
                    unit.moving = true;
                    unit.setAnim(8);
                } else {
                    unit.moving = true;
                    unit.setAnim(4);
                }
                break;
            // A single-step turn in either direction only marks the unit moving, with stance 1 and
            // no new animation.
            case -1:
            case 1:
                unit.moving = true;
                stance = 1;
                break;
            case 2:
                if (moveForward) {
                    stance = 5;
                    frameRow = 0;
                    unit.moving = true;
                    unit.setAnim(9);
                } else {
                    unit.moving = true;
                    unit.setAnim(5);
                }
                break;
            case 3:
                if (moveForward) {
                    stance = 6 + (unit.turning ? 2 : 0);
                    frameRow = unit.turning ? 3 : 1;
                    unit.moving = true;
                    unit.setAnim(9);
                }
                break;
            // Only a positive 4 has a case, so a delta of -4 changes nothing in this switch.
            case 4:
                if (moveForward) {
                    stance = 6;
                    frameRow = unit.turning ? 4 : 2;
                    unit.moving = true;
                    unit.setAnim(9);
                } else {
                    stance = 4;
                    unit.moving = true;
                    unit.setAnim(7);
                }
                break;
        }
        if (frameRow != -1) {
            // Copies six frames, so the chosen frame table row and currentFrames must each hold at
            // least six entries.
            System.arraycopy(Unit.frameTable[frameRow], 0, unit.currentFrames, 0, 6);
        }
        // The addition runs before the mask, so the facing wraps into 0..7: facing 1 with delta -3
        // gives -2 & 7 = 6.
        unit.facing = unit.facing + direction & 7;
        if (unit.hasBall) {
            // Stance 5 is set only after the turn has reached pendingFacing, for a unit that is
            // not busy, whose last action is not 1 and whose member index is not 0.
            if (!unit.busy && unit.facing == unit.pendingFacing && unit.lastAction != 1
                && unit.memberIndex != 0) {
                unit.setStance(5);
            }
            // Unit.dx and Unit.dy are read right after this call, for a glide target offset from
            // the unit's own velocity.
            MovementUtil.setVelocityFromDirection(1280, unit.facing);
            PlayerMovement.glideTo(unit.x + unit.velX + Unit.dx,
                unit.y + unit.velY + Unit.dy, stance);
        }
    }

    /**
     * Picks this tick's action in a fixed order, and some earlier steps leave side effects even
     * when a later step returns early: ball-carrier pressure, kill credit, player-unit handling,
     * the pending order, a guarded turn, the attack cap, then turn, retreat or attack.
     */
    public static void decideAction(Unit unit) {
        // Only a ball carrier with another unitData index, within 5120 of this unit, is pressed;
        // one randomRange result gives animation 16 with cooldown 5, and the others give 17 with
        // cooldown 20.
        if (Unit.ballCarrier != null && Unit.ballCarrier.unitData.index != unit.unitData.index) {
            int distance = GameCanvas.approxDistance(Unit.ballCarrier.x - unit.x,
                Unit.ballCarrier.y - unit.y);
            if (distance < 5120) {
                if (GameCanvas.randomRange(0, 3) == 0) {
                    Unit.ballCarrier.setAnim(16);
                    Unit.ballCarrier.setCooldown(5);
                } else {
                    Unit.ballCarrier.setAnim(17);
                    Unit.ballCarrier.setCooldown(20);
                }
            }
        }
        // Credit left by handleTargetContact is counted once, only for a unit with the same index,
        // and then cleared whoever it belonged to.
        if (Unit.lastAttacker != null && Unit.lastAttacker.unitData.index == unit.unitData.index) {
            Unit.lastAttacker.killCount++;
            GameCanvas.incrementHitCount(unit.unitData.index, 9);
        }
        Unit.lastAttacker = null;
        // Runs when the player unit is another unit with the same index and the input mode is 0, 1
        // or 10.
        if (Unit.playerUnit != null && Unit.playerUnit != unit && Unit.playerUnit.unitData.index == unit.unitData.index
            && (Menu.inputMode == 0 || Menu.inputMode == 1 || Menu.inputMode == 10)) {
            Unit.pendingUnit = Unit.playerUnit;
            Unit.playerUnit.rank++;
            GameCanvas.incrementHitCount(unit.unitData.index, 8);
            // If this unit is the one registered for its owner index and the player is on team 0,
            // it takes action 10 with sound 17.
            if (Unit.unitsByOwner[unit.unitData.index] != null
                && Unit.unitsByOwner[unit.unitData.index] == unit
                && Unit.playerUnit.unitData.team == 0) {
                GameCanvas.running2 = true;
                Menu.soundPlayer.play(17, true);
                unit.unitData.setUnitAction(10);
            } else if ((unit.unitData.facingRight && Unit.playerUnit.x < unit.x
                    && unit.x > 0
                || !unit.unitData.facingRight && Unit.playerUnit.x > unit.x
                    && unit.x < 0) && GameState.pauseTimer == 0) {
                boolean clear = true;
                // Checks the first 11 roster entries; any entry with status 0 closer than 8192
                // blocks action 20, and the unit gets action 10 instead.
                for (int i = 0; i < 11; i++) {
                    if (unit.roster.units[i].status == 0 && unit.roster.units[i].distance < 8192) {
                        clear = false;
                        break;
                    }
                }
                if (clear) {
                    if (Unit.playerUnit.unitData.team == 0) {
                        GameCanvas.running2 = true;
                        Menu.soundPlayer.play(10, true);
                    }
                    unit.unitData.setUnitAction(20);
                } else {
                    unit.unitData.setUnitAction(10);
                }
            } else {
                unit.unitData.setUnitAction(10);
            }
        }
        int cameraDirection = MovementUtil.getDirection8(Menu.player.velX,
            Menu.player.velY);
        int unitDirection;
        // A unit at rest takes the direction of Menu.player's velocity, which makes turnRange 0.
        if (unit.velX == 0 && unit.velY == 0) {
            unitDirection = cameraDirection;
        } else {
            unitDirection = MovementUtil.getDirection8(unit.velX, unit.velY);
        }
        int turnRange = Math.abs(MovementUtil.wrapDirectionDelta(unitDirection, cameraDirection));
        // A pending order ends the decision here, after the credit and player-unit steps above
        // have already run.
        if (UnitMovement.applyPendingOrder(unit)) {
            return;
        }
        // guardTurn needs a queued direction other than -1 that differs from the current facing.
        boolean guardTurn = unit.queuedDirection != -1 && unit.queuedDirection != unit.facing;
        // The start value 7 fails the magnitude test below unless a real delta replaces it.
        int guardDelta = 7;
        // Once set, turning stays latched here, since this line only sets it while it is false.
        if (!unit.turning) {
            unit.turning = unit.canMove && unit.wantsTurn;
        }
        if (unit.turning && unit.queuedDirection != -1) {
            // Adding 8 before the mask keeps the low three bits, so this is the delta to
            // queuedDirection itself: 5 gives 13 & 7 = 5.
            guardDelta = MovementUtil.wrapDirectionDelta(unit.facing, (unit.queuedDirection + 8) & 7);
        }
        // Only the ball carrier in mode 1, within two steps of its queued direction, gets here;
        // phase 1 means it has already turned, so it stops and clears its state.
        if (Unit.ballCarrier == unit && Math.abs(guardDelta) < 3 && unit.mode == 1) {
            if (unit.phase == 1) {
                unit.stopMoving();
                unit.clearState();
                return;
            }
            if (unit.busy) {
                unit.turning = guardDelta != 0;
                unit.hasInput = true;
                unit.phase = 1;
                // A two-step turn is halved to one step by the arithmetic shift (2 gives 1, -2
                // gives -1), so a busy carrier turns one step per call.
                if (Math.abs(guardDelta) == 2) {
                    guardDelta >>= 1;
                }
                unit.facing = (unit.facing + guardDelta) & 7;
                unit.pendingFacing = unit.facing;
                unit.turnTimer = 7;
                unit.hasTarget = false;
                unit.lastTick = 0L;
                Unit.lastFacing = unit.facing;
                unit.stopMoving();
                UnitMovement.updateUnit(unit);
                return;
            }
        }
        // Elite units are capped at 3 and others at 5, compared with the shared Unit.attackCount.
        int actionLimit = unit.isElite ? 3 : 5;
        if (Unit.playerUnit != unit && Unit.attackCount < actionLimit) {
            // An attack is made only once another has been counted and the unit's movement is at
            // least two steps off the camera's direction; otherwise the unit holds.
            if (turnRange >= 2 && Unit.attackCount >= 1) {
                if (guardTurn) {
                    unit.pendingFacing = unit.queuedDirection;
                    unit.attackToward(unit.pendingFacing);
                } else {
                    unit.attackToward(unit.facing);
                }
            } else {
                unit.hold();
            }
            return;
        }
        if (unit.wantsTurn) {
            unit.hasInput = true;
            unit.phase = 1;
        }
        // A guarded turn sets the target facing and runs updateMovement at once, then resets
        // lastAction.
        if (guardTurn) {
            unit.pendingFacing = unit.queuedDirection;
            unit.stopMoving();
            updateMovement(unit);
            unit.lastAction = 0;
        } else if (Unit.playerUnit != unit && Menu.player.posZ > 4096
            && Menu.inputMode != 4 && Menu.inputMode != 5) {
            // Reached only when Menu.player is above height 4096 and the input mode is neither 4
            // nor 5.
            unit.retreat();
        } else {
            unit.attack();
        }
    }

    /**
     * Acts at most once per canAct window, because canAct is cleared after the action frame is
     * handled.
     */
    public static void performAttack(Unit unit) {
        if (Unit.playerUnit == unit || Unit.enemyTarget != null || !unit.unitData.canAct) {
            return;
        }
        // Type 15 units act on frame 2 and the others on frame 1; every other frame does nothing.
        int actionTime = unit.unitType == 15 ? 2 : 1;
        if (unit.frameIndex == actionTime) {
            unit.stopMoving();
            unit.refresh();
            // Unit modes 2, 3 and 4 map to PlayerMovement modes 0, 1 and 2; mode 2 passes height
            // 0, and the others pass the unit's height.
            if (unit.mode == 2) {
                if ((unit.flags & 8) != 0) {
                    Menu.actionState = 40;
                }
                PlayerMovement.startMode(0, unit.targetX, unit.targetY, 0, -1, -1);
                GameCanvas.incrementHitCount(unit.unitData.index, 10);
            } else if (unit.mode == 3) {
                PlayerMovement.startMode(1, unit.targetX, unit.targetY, unit.height, -1, -1);
                GameCanvas.incrementHitCount(unit.unitData.index, 10);
            } else if (unit.mode == 4) {
                if (Unit.playerUnit.unitData.team == 0) {
                    if (unit.unitType == 15) {
                        GameCanvas.running2 = true;
                        Menu.soundPlayer.play(4, true);
                    } else {
                        GameCanvas.running2 = true;
                        Menu.soundPlayer.play(7, true);
                    }
                }
                Menu.actionState = unit.actionCode;
                PlayerMovement.startMode(2, unit.targetX, unit.targetY, unit.height, -1, -1);
                GameCanvas.incrementHitCount(unit.unitData.index, 0);
                // The extra count needs a target strictly inside the band -9216..9216 on y, a
                // height below 10240, and a target lying ahead of the unit on x as set by
                // facingRight.
                if (unit.targetY > -9216 && unit.targetY < 9216 && unit.height < 10240
                    && (unit.unitData.facingRight ? unit.targetX > unit.x : unit.targetX < unit.x)) {
                    GameCanvas.incrementHitCount(unit.unitData.index, 1);
                }
            }
            // This block runs for any mode, including those with no case above, and places
            // Menu.player one 3072 step ahead of the unit at a height chosen by unit type.
            int focusHeight = unit.unitType == 15 ? 2560 : 5120;
            MovementUtil.setVelocityFromDirection(3072, unit.facing);
            Menu.player.x = unit.x + Unit.dx;
            Menu.player.y = unit.y + Unit.dy;
            Menu.player.posZ = focusHeight;
            unit.unitData.canAct = false;
        }
    }

    /**
     * Resolves contact between the attacker and Unit.enemyTarget: a full block with a behaviour
     * roll, a lighter nudge, or just a reset of lastAction.
     */
    public static void handleTargetContact(Unit attacker) {
        // Refreshed first, because every check below reads Unit.enemyTarget.
        attacker.refreshTarget();
        if (Unit.enemyTarget != null && Unit.enemyTarget.unitData.index != attacker.unitData.index) {
            // A counter needs the attacker facing close to its desired facing, a distance of 6400
            // or less, and Menu.player no higher than 5120.
            boolean canCounter = MovementUtil.isDirectionNear(attacker.desiredFacing, attacker.facing)
                && attacker.distance <= 6400 && Menu.player.posZ <= 5120;
            // The full block also needs the target in range and facing near the attacker; above
            // difficulty 1 it skips the random check.
            if (canCounter
                && Unit.enemyTarget.inRangeOf(attacker.x, attacker.y)
                && MovementUtil.isDirectionNear(attacker.facing, Unit.enemyTarget.facing)
                && (GameCanvas.difficulty > 1 || GameCanvas.randomRange(0, 2) == 0)) {
                attacker.setAnim(90);
                Unit.enemyTarget.setAnim(17);
                Unit.enemyTarget.velX = 0;
                Unit.enemyTarget.velY = 0;
                if (Unit.enemyTarget.mode == 0 || Unit.enemyTarget.mode == 1) {
                    GameState.focusUnit = Unit.enemyTarget;
                    GameCanvas.pendingTarget = GameState.focusUnit.memberIndex;
                    GameCanvas.pendingTarget = 0;
                    // Only the last value stays: index shifted left 8 plus member index, so index
                    // 2 and member 3 give 515.
                    GameCanvas.pendingTarget = GameState.focusUnit.unitData.index << 8;
                    GameCanvas.pendingTarget += GameState.focusUnit.memberIndex;
                } else {
                    GameState.focusUnit = null;
                }
                int roll = GameCanvas.randomRange(0, 99);
                // AI-controlled attackers split the roll 50/10/40 over behaviours 2, 1 and 0, and
                // the others 30/30/40.
                if (attacker.unitData.isAiControlled()) {
                    if (roll < 50) {
                        attacker.setBehavior(2);
                    } else if (roll < 60) {
                        attacker.setBehavior(1);
                    } else {
                        attacker.setBehavior(0);
                    }
                } else if (roll < 30) {
                    attacker.setBehavior(2);
                } else if (roll < 60) {
                    attacker.setBehavior(1);
                } else {
                    attacker.setBehavior(0);
                }
                // Cleared so the nudge branch is skipped after a full block.
                canCounter = false;
            }
            if (canCounter) {
                attacker.setAnim(90);
                int nudge;
                if (GameCanvas.randomRange(0, 9) < 4) {
                    Unit.enemyTarget.setAnim(17);
                    nudge = 20;
                } else {
                    Unit.enemyTarget.setAnim(16);
                    nudge = 5;
                }
                // Halves the target's velocity by an arithmetic shift, rounding negative values
                // toward minus infinity.
                Unit.enemyTarget.velX >>= 1;
                Unit.enemyTarget.velY >>= 1;
                Unit pushTarget = null;
                boolean reposition = !Unit.enemyTarget.inRangeOf(attacker.x, attacker.y)
                    && GameCanvas.randomRange(0, 2) == 0;
                if (reposition) {
                    if (GameCanvas.randomRange(0, 1) == 0) {
                        pushTarget = Unit.enemyTarget;
                    } else {
                        pushTarget = attacker;
                    }
                }
                // For a team 1 target this can lower the cooldown as well as raise it: a cooldown
                // of 12 doubles to 24, which is above 20, so 12 is used.
                if (Unit.enemyTarget.unitData.team == 1 && Unit.enemyTarget.moveCooldown << 1 > nudge) {
                    nudge = Unit.enemyTarget.moveCooldown;
                }
                Unit.enemyTarget.setCooldown(nudge);
                Unit.enemyTarget.refresh();
                attacker.stopMoving();
                attacker.refresh();
                // The push goes through steerAi on one unit picked at random; otherwise mode 5
                // starts six velocity steps ahead along the attacker's facing.
                if (pushTarget != null) {
                    Menu.player.velX = 5184;
                    Menu.player.velY = 5184;
                    PlayerMovement.steerAi(pushTarget);
                } else {
                    MovementUtil.setVelocityFromDirection(5120, attacker.facing);
                    PlayerMovement.startMode(5, Menu.player.x + Unit.dx
                        + attacker.velX * 6, Menu.player.y + Unit.dy
                        + attacker.velY * 6, 0, -1, -1);
                }
                // Stored for the next decideAction, which credits and clears it.
                Unit.lastAttacker = attacker;
                return;
            }
            if (attacker.resetsAction) {
                attacker.lastAction = 0;
            }
        } else {
            // With no target, or one sharing the attacker's index, only lastAction is reset.
            attacker.lastAction = 0;
        }
    }

    /**
     * Sets mode 7 and targetMode, and picks an animation and velocity by distance and height to a
     * target, which is Menu.player when an enemy target exists and the stored AI target otherwise.
     */
    public static void startRetreat(boolean fleeing, Unit unit) {
        // In game mode 99 this runs only while the retreating flag is set.
        if (GameCanvas.gameMode == 99 && !GameState.retreating) {
            return;
        }
        Unit.aiPhase = 0;
        Unit.targetMode = fleeing ? -2 : -1;
        unit.velX = 0;
        unit.velY = 0;
        unit.mode = 7;
        int targetX = Unit.enemyTarget != null ? Menu.player.x : Unit.aiTargetX;
        int targetY = Unit.enemyTarget != null ? Menu.player.y : Unit.aiTargetY;
        int targetZ = Unit.enemyTarget != null ? Menu.player.posZ : Unit.aiTargetZ;
        int distance = GameCanvas.approxDistance(targetX - unit.x, targetY - unit.y);
        int lastGuardDirection = unit.desiredFacing;
        // A signed delta from the unit's facing to the target, whose sign picks the left or right
        // animation below.
        int direction = MovementUtil.getDirection8(targetX - unit.x, targetY - unit.y);
        direction = MovementUtil.wrapDirectionDelta(unit.facing, direction);
        // Close targets: above height 6144 animation 100 or 101 is used; dead ahead it depends on
        // which side of x = 0 the unit is on and on Menu.player's velY sign.
        if (!fleeing && distance < 3072) {
            if (targetZ > 6144) {
                if (direction == 0) {
                    if (unit.x > 0) {
                        unit.setAnim(Menu.player.velY > 0 ? 101 : 100);
                    } else {
                        unit.setAnim(Menu.player.velY > 0 ? 100 : 101);
                    }
                } else {
                    unit.setAnim(direction < 0 ? 101 : 100);
                }
            } else if (distance < 1536) {
                unit.setAnim(102);
            } else {
                unit.setAnim(direction < 0 ? 104 : 103);
            }
            Unit.targetMode = 2;
        } else if (!fleeing && distance >= 5120) {
            // From 5120 up to 10240 the unit drifts and targetMode becomes 3; from 10240 on only
            // the animation changes, and velocity stays 0.
            if (distance < 10240) {
                if (GameState.retreating) {
                    if (GameState.scrollDirection == 1) {
                        unit.velY = 1024;
                    } else if (GameState.scrollDirection == -1) {
                        unit.velY = -1024;
                    }
                    // velY stays 0 unless scrollDirection is 1 or -1, and velX points away from
                    // the target's side of x = 0.
                    unit.velX = targetX > 0 ? -512 : 512;
                } else {
                    MovementUtil.setVelocityFromDirection(256, lastGuardDirection);
                    unit.velX = Unit.dx;
                    unit.velY = Unit.dy;
                }
                if (targetZ > 6144) {
                    unit.setAnim(direction < 0 ? 101 : 100);
                } else {
                    unit.setAnim(direction < 0 ? 104 : 103);
                }
                Unit.targetMode = 3;
            } else {
                unit.setAnim(direction < 0 ? 104 : 103);
            }
        } else {
            // Covers fleeing and any distance from 3072 up to 5120, drifting slowly along facing
            // when fleeing and along desiredFacing otherwise.
            if (fleeing) {
                MovementUtil.setVelocityFromDirection(256, unit.facing);
            } else {
                MovementUtil.setVelocityFromDirection(256, lastGuardDirection);
            }
            unit.velX = Unit.dx;
            unit.velY = Unit.dy;
            if (targetZ > 6144) {
                unit.setAnim(direction < 0 ? 106 : 105);
                Unit.targetMode = 4;
            } else {
                unit.setAnim(direction < 0 ? 104 : 103);
                Unit.targetMode = 3;
            }
        }
        // The flag lasts a single call, so a later call in game mode 99 returns at once unless
        // something sets it again.
        GameState.retreating = false;
    }

}
