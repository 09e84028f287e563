/**
 * Runs one decision pass for the units of one battle side, turning each unit's action code,
 * pending flag and the shared game state into steps queued on the battle through queueAction. It
 * first picks a leader from Unit.primaryTarget or else Unit.secondaryTarget, then visits indices
 * 10 down to 0 and skips any unit whose status is nonzero. Each remaining unit takes one of four
 * branches: ball-carrier control, automatic return home, one scripted step, or the general path.
 * The general path settles the unit's action, clamps its velocity target and then dispatches on
 * the action code. Static fields on Unit, GameState, Menu and GameCanvas steer most choices, and
 * several branches write back into them.
 */
public final class UnitActionProcessor {

    /**
     * Changes battle.units, battle.actionPending and several battle and Unit fields in place. The
     * loop starts at index 10, so battle.units must hold at least eleven entries.
     */
    public static void updateUnits(GameState battle) {
        // If neither target is set, leader stays null; actions 0, 2, 3, 4 and 10 then queue only a
        // code 6 step, action 7 does nothing, and action 8 runs only when the opposite side has a
        // selected unit.
        Unit leader = null;
        if (Unit.primaryTarget != null) {
            leader = Unit.primaryTarget;
        } else if (Unit.secondaryTarget != null) {
            leader = Unit.secondaryTarget;
        }

        // Counting down means index 0 is handled last. Index 0 is special in several places:
        // automatic mode skips it, and it has its own pending and dispatch handling.
        for (int index = 10; index >= 0; index--) {
            Unit unit;
            // The assignment inside the test fetches the unit. A nonzero status skips the unit for
            // the whole tick, and its actionPending flag stays set until a later pass.
            if ((unit = battle.units[index]).status != 0) {
                continue;
            }
            // A ball carrier gets this branch in single play, and in multiplayer only on the local
            // battle. Ball carriers on any other battle fall through to the branches below.
            if (unit.hasBall && (!GameState.multiplayer || battle == GameState.localBattle)) {
                // Directly controlled unit: no AI action, only keep its goal position
                unit.action = -1;
                // In battleMode 0 the velocity target is left as it was. In every other mode it is
                // rebuilt from the goal tile through toWorld.
                if (GameState.battleMode != 0) {
                    unit.vx = battle.toWorld(unit.goalX);
                    unit.vy = battle.toWorld(unit.goalY);
                }
            } else if (index != 0 && (Menu.autoRun || GameState.battleMode == 4) && GameCanvas.gameMode != 99) {
                // Automatic mode: send the unit back to its home position
                if (battle.actionPending[index]) {
                    // A pending change calls resetUnit once, and the flag is then cleared so the
                    // next tick does not call it again.
                    battle.resetUnit(index);
                    battle.actionPending[index] = false;
                }
                // The home plan is queued only while actionState for this index is 0, the same
                // test other branches use before queuing a fresh plan.
                if (battle.actionState[index] == 0) {
                    unit.vx = battle.toWorld(unit.homeX);
                    unit.vy = battle.toWorld(unit.homeY);
                    unit.action = unit.defaultAction;
                    // The three steps are code 1 toward the home point, code 6 with unit.param,
                    // and code 12 with a value from randomRange(5, 15).
                    battle.queueAction(index, 1, unit.vx, unit.vy, 1);
                    battle.queueAction(index, 6, -1, -1, unit.param);
                    battle.queueAction(index, 12, -1, -1, GameCanvas.randomRange(5, 15));
                }
            } else if (battle.orderPhase == 0 && Unit.scriptStep == 5 && Unit.scriptSub == 3 && GameState.selectedUnit != null
                    && GameState.selectedUnit.memberIndex == index) {
                // Scripted step: in order phase 0, at script step 5 sub 3, the unit matching the
                // selected unit's member index is reset and recorded in GameState.selectedIndex.
                // It is then sent one tile past frontTile at the selected unit's y.
                battle.resetUnit(index);
                GameState.selectedIndex = index;
                battle.queueAction(index, 1, battle.toWorld(battle.frontTile + 1), GameState.selectedUnit.y, 1);
            } else {
                // When this unit is its side's selected unit and not engaged, the selection is
                // handled first. In moveMode 1 a pending retreat is carried out, and a busy unit
                // keeps the selection. In every other case the selection is cleared before the
                // general logic runs.
                if (Unit.selected[battle.index] != null && Unit.selected[battle.index] == unit && !unit.engaged) {
                    if (battle.moveMode == 1) {
                        if (unit.pendingRetreat) {
                            battle.resetUnit(index);
                            // The retreat targets tile column 16, converted by toWorld, and keeps
                            // the unit's current y.
                            battle.queueAction(index, 1, battle.toWorld(16), unit.y, 1);
                            unit.pendingRetreat = false;
                            unit.action = 4;
                            // continue skips clamping and dispatch for this tick, so action 4 set
                            // here only drives the switch on a later pass.
                            continue;
                        }
                        if (battle.actionState[index] != 0) {
                            // While actionState is nonzero the unit stays selected and skips
                            // everything below for this tick.
                            continue;
                        }
                        Unit.selected[battle.index] = null;
                    } else {
                        Unit.selected[battle.index] = null;
                    }
                }
                // acted records whether a pending change was consumed this tick. The switch below
                // uses it to choose between a fresh plan after resetUnit and a plan made only when
                // idle.
                boolean acted = false;
                // Index 0 in battleMode 0 or with autoPlay consumes its pending flag straight
                // away. It never enters the action switch and goes to the two-argument queueAction
                // further down.
                if (index == 0 && battle.actionPending[index] && (GameState.battleMode == 0 || GameState.autoPlay != 0)) {
                    acted = true;
                    unit.action = unit.defaultAction;
                    battle.actionPending[index] = false;
                } else if (unit.defaultAction == 5 || unit.defaultAction == 1 || unit.defaultAction == 3
                        || unit.defaultAction == 2 || unit.defaultAction == 4 || unit.defaultAction == 7
                        || unit.defaultAction == 8 || GameState.battleMode != 0) {
                    // Defaults 1, 2, 3, 4, 5, 7 and 8, or any default when battleMode is not 0,
                    // are adopted every tick. A pending change also copies nextGoal into goal and
                    // rebuilds vx and vy, except for default 1, which keeps its current goal.
                    // Default 8 also copies linkedIndex into targetIndex, which case 8 uses to
                    // index the opponent's units.
                    unit.action = unit.defaultAction;
                    if (battle.actionPending[index]) {
                        acted = true;
                        if (unit.defaultAction != 1) {
                            unit.goalX = unit.nextGoalX;
                            unit.goalY = unit.nextGoalY;
                            unit.vx = battle.toWorld(unit.goalX);
                            unit.vy = battle.toWorld(unit.goalY);
                        }
                        if (unit.defaultAction == 8) {
                            unit.targetIndex = unit.linkedIndex;
                        }
                    }
                } else {
                    // Other defaults switch only on a pending change. If the current action is one
                    // of the listed codes or -1, the unit is reset and takes its default even when
                    // canReach fails. Goals are copied and acted is set only once canReach passes.
                    if (battle.actionPending[index]) {
                        if (unit.action == 5 || unit.action == 1 || unit.action == 7 || unit.action == 8
                                || unit.action == -1 || unit.action == 3 || unit.action == 2 || unit.action == 4) {
                            battle.resetUnit(index);
                            unit.action = unit.defaultAction;
                        }
                        if (battle.canReach(index)) {
                            unit.action = unit.defaultAction;
                            unit.goalX = unit.nextGoalX;
                            unit.goalY = unit.nextGoalY;
                            unit.vx = battle.toWorld(unit.goalX);
                            unit.vy = battle.toWorld(unit.goalY);
                            acted = true;
                        }
                    }
                }
                // When canReach fails, acted stays false, so actionPending survives and the change
                // is tried again on the next tick.
                if (acted) {
                    battle.actionPending[index] = false;
                }
                // The velocity target is held to ±135168 on x and ±86016 on y. For example, vx
                // 200000 becomes 135168 and vy -90000 becomes -86016. The same x bound reappears
                // as the edge limit in cases 20 and 21 and as the code 9 target in case 1.
                unit.vx = GameCanvas.clamp(unit.vx, -135168, 135168);
                unit.vy = GameCanvas.clamp(unit.vy, -86016, 86016);
                // This test matches the index 0 case above, so that unit is handed to
                // queueAction(unit, unit.timer) instead of a per-action plan.
                if (index == 0 && (GameState.battleMode == 0 || GameState.autoPlay != 0)) {
                    battle.queueAction(unit, unit.timer);
                } else {
                    // Action codes with no case here, such as -1 or 6, queue nothing this tick.
                    switch (unit.action) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 10:
                            // In battleMode 8 these actions only call resetUnit.
                            if (GameState.battleMode == 8) {
                                battle.resetUnit(index);
                            } else {
                                // The unit is skipped when moveMode is -1 and isBlocked reports
                                // true, unless battleMode is 3.
                                if (battle.moveMode != -1 || GameState.battleMode == 3 || !battle.isBlocked(index)) {
                                    // After a consumed change, the unit is reset and sent to its
                                    // clamped velocity target, followed by a code 6 step with -1.
                                    if (acted) {
                                        battle.resetUnit(index);
                                        battle.queueAction(index, 1, unit.vx, unit.vy, -1);
                                        battle.queueAction(index, 6, -1, -1, -1);
                                    } else if (battle.actionState[index] == 0) {
                                        // With a leader, only moveMode 1 plans anything. Without a
                                        // leader, only a code 6 step is queued.
                                        if (leader != null) {
                                            if (battle.moveMode == 1) {
                                                // A unit past frontTile steps back to column
                                                // frontTile - 1 on its own row. This happens only on
                                                // frames where frameCount & 7 is 0, one frame in
                                                // eight, and only if GameState.isOpen accepts that
                                                // tile.
                                                if (battle.toTile(unit.x) > battle.frontTile
                                                        && (GameCanvas.frameCount & 7L) == 0L) {
                                                    if (GameState.isOpen(battle.frontTile - 1, battle.toTile(unit.y))) {
                                                        battle.queueAction(index, 1,
                                                                battle.toWorld(battle.frontTile - 1),
                                                                battle.toWorld(battle.toTile(unit.y)), -1);
                                                        battle.queueAction(index, 6, -1, -1, -1);
                                                    }
                                                } else if (unit.timer <= 16384 && (GameCanvas.frameCount & 7L) == 0L) {
                                                    // Otherwise, when timer is at most 16384 and on the
                                                    // same one-in-eight frames, the unit sidesteps. The
                                                    // sidestep depends on whether the leader, with its
                                                    // current facing, faces toward the unit.
                                                    boolean visible = leader.isFacingTowards(unit.x, unit.y, leader.facing);
                                                    // Addition binds before & 7, so the sum wraps into
                                                    // 0..7. If getDirectionTo returns 7 and the unit is
                                                    // faced, 9 & 7 gives 1. If it returns 1 and the unit
                                                    // is not faced, -1 & 7 gives 7.
                                                    int choice = battle.getDirectionTo(leader.facing) + (visible ? 2 : -2)
                                                            & 7;
                                                    // One dirOffsets table serves both axes, read at
                                                    // choice + 2 for x and choice + 0 for y. With choice
                                                    // up to 7, the table needs at least ten entries. The
                                                    // step is queued only if that neighbouring tile is
                                                    // open.
                                                    if (GameState.isOpen(
                                                            battle.toTile(unit.x) + GameState.dirOffsets[choice + 2],
                                                            battle.toTile(unit.y) + GameState.dirOffsets[choice + 0])) {
                                                        battle.queueAction(index, 1,
                                                                battle.toWorld(
                                                                        battle.toTile(unit.x) + GameState.dirOffsets[choice + 2]),
                                                                battle.toWorld(battle.toTile(unit.y)
                                                                        + GameState.dirOffsets[choice + 0]),
                                                                -1);
                                                        battle.queueAction(index, 6, -1, -1, -1);
                                                    }
                                                }
                                            }
                                        } else {
                                            battle.queueAction(index, 6, -1, -1, -1);
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            // Case 1 does nothing while orderPhase is 0. Its sub-branches are
                            // tried in order: not ordered and (canUse(4) or isReady); a consumed
                            // change; ordered and idle; ordered and busy; then following the
                            // player.
                            if (battle.orderPhase != 0) {
                                if (!battle.ordered && (unit.canUse(4) || unit.isReady())) {
                                    // retreatDist is set to 5 on level types 1 and 10 and to 10 on
                                    // all others, and case 5 adjusts it later.
                                    if (battle.actionState[index] == 0) {
                                        if (Menu.levelType == 1 || Menu.levelType == 10) {
                                            battle.retreatDist = 5;
                                        } else {
                                            battle.retreatDist = 10;
                                        }
                                        // findTarget returns a row of GameState.targets, where
                                        // column 0 is compared as a type and columns 2 and 3 are
                                        // used as x and y. dist is the approximate distance from
                                        // the unit to that point.
                                        int targetIdx = battle.findTarget(unit);
                                        int dist = GameCanvas.approxDistance(GameState.targets[targetIdx][2] - unit.x,
                                                GameState.targets[targetIdx][3] - unit.y);
                                        battle.resetUnit(index);
                                        int choice = 0;
                                        // Type 1 keeps choice 0. For other types, a roll of 0 to 4
                                        // gives choice 0. A roll of 5 to 7 gives 0 if the unit
                                        // already faces the target's 8-way direction, otherwise 1.
                                        // A roll of 8 or 9 gives 2. On level types 1 and 10, a
                                        // commander whose memberIndex is not 0 forces the roll to
                                        // 9.
                                        if (GameState.targets[targetIdx][0] != 1) {
                                            int roll = GameCanvas.randomRange(0, 9);
                                            if ((Menu.levelType == 1 || Menu.levelType == 10)
                                                    && Unit.commander != null && Unit.commander.memberIndex != 0) {
                                                roll = 9;
                                            }
                                            if (roll <= 4) {
                                                choice = 0;
                                            } else if (roll <= 7) {
                                                if (MovementUtil.getDirection8(
                                                        GameState.targets[targetIdx][2] - unit.x,
                                                        GameState.targets[targetIdx][3] - unit.y) == unit.facing) {
                                                    choice = 0;
                                                } else {
                                                    choice = 1;
                                                }
                                            } else {
                                                choice = 2;
                                                // Because && binds before ||, type 5 always drops
                                                // choice 2 to 1, while types 3, 4 and 10000 drop
                                                // only when dist exceeds 65536. For example, type 3
                                                // at dist 70000 becomes 1, and at dist 30000 it
                                                // stays 2. Type 5 therefore never reaches choice 2.
                                                if (GameState.targets[targetIdx][0] == 5
                                                        || (GameState.targets[targetIdx][0] == 4
                                                        || GameState.targets[targetIdx][0] == 3
                                                        || GameState.targets[targetIdx][0] == 10000) && dist > 65536) {
                                                    choice = 1;
                                                }
                                            }
                                        }
                                        // Choice 1 queues a code 9 step first. For type 10000 that
                                        // step aims at x ±135168, chosen by facingRight, with y 0;
                                        // for other types it aims at the target point.
                                        if (choice == 1) {
                                            if (GameState.targets[targetIdx][0] == 10000) {
                                                battle.queueAction(index, 9, battle.facingRight ? 135168 : -135168, 0,
                                                        -1);
                                            } else {
                                                battle.queueAction(index, 9, GameState.targets[targetIdx][2],
                                                        GameState.targets[targetIdx][3], -1);
                                            }
                                        }
                                        // Choices 0 and 1 get a code 13 step here. For choice 2,
                                        // the type cases below queue their own closing code 13
                                        // step after a code 10 or code 11 step.
                                        if (choice != 2) {
                                            battle.queueAction(index, 13, -1, -1, -1);
                                        }
                                        switch (GameState.targets[targetIdx][0]) {
                                            case 1:
                                                // Type 1 calls resetUnit again after the code 13
                                                // step was queued above.
                                                battle.resetUnit(index);
                                                break;
                                            case 3:
                                                if (choice != 2) {
                                                    battle.queueAction(index, 3, GameState.targets[targetIdx][2],
                                                            GameState.targets[targetIdx][3], -1);
                                                } else {
                                                    battle.queueAction(index, 10, GameState.targets[targetIdx][2],
                                                            GameState.targets[targetIdx][3], -1);
                                                    battle.queueAction(index, 13, -1, -1, -1);
                                                }
                                                break;
                                            case 4:
                                                if (choice != 2) {
                                                    battle.queueAction(index, 2, GameState.targets[targetIdx][2],
                                                            GameState.targets[targetIdx][3], -1);
                                                } else {
                                                    battle.queueAction(index, 10, GameState.targets[targetIdx][2],
                                                            GameState.targets[targetIdx][3], -1);
                                                    battle.queueAction(index, 13, -1, -1, -1);
                                                }
                                                break;
                                            case 5:
                                                battle.queueAction(index, 1, GameState.targets[targetIdx][2],
                                                        GameState.targets[targetIdx][3], -1);
                                                break;
                                            case 10000:
                                                if (choice != 2) {
                                                    // Code 4 receives a random value from randomRange(0,
                                                    // 11776), the same form case 5 uses for type 10000.
                                                    battle.queueAction(index, 4, -1, -1, GameCanvas.randomRange(0, 11776));
                                                } else {
                                                    battle.queueAction(index, 11, -1, -1, -1);
                                                    battle.queueAction(index, 13, -1, -1, -1);
                                                }
                                                break;
                                        }
                                    }
                                } else if (acted) {
                                    // A consumed change while the first test fails. An ordered
                                    // unit only turns toward destX and destY, and does so only
                                    // when wrapDirectionDelta says its facing differs.
                                    battle.resetUnit(index);
                                    if (battle.ordered) {
                                        int direction = MovementUtil.getDirection8(battle.destX - unit.x, battle.destY - unit.y);
                                        if (MovementUtil.wrapDirectionDelta(unit.facing, direction) != 0) {
                                            battle.queueAction(index, 6, -1, -1, direction);
                                        }
                                    } else {
                                        // All of these conditions must hold for the code 12 step.
                                        // Its value is ammo times selectByDifficulty(4, 2, 1). The
                                        // move that follows uses 1 when turnSpeed is positive,
                                        // otherwise -1.
                                        if (battle.moveMode == -1 && GameCanvas.turnSpeed < 4 && unit.engaged
                                                && Unit.secondaryTarget == null && Unit.commander != null
                                                && (unit.flags & 32) == 0
                                                && (Menu.levelType == 0 || Unit.commander.memberIndex == 0)) {
                                            battle.queueAction(index, 12, -1, -1, unit.ammo * GameCanvas.selectByDifficulty(4, 2, 1));
                                        }
                                        battle.queueAction(index, 1, unit.vx, unit.vy,
                                                GameCanvas.turnSpeed > 0 ? 1 : -1);
                                    }
                                } else if (battle.ordered && battle.actionState[index] == 0) {
                                    // choice stays -1 while the main route, plus pathOffset, fits
                                    // within stepsLeft. Otherwise dist is recomputed on
                                    // altRouteIndex and choice becomes 0. choice is passed as the
                                    // last argument of the code 1 step.
                                    int choice = -1;
                                    int dist;
                                    if ((dist = MovementUtil.countStepsToRange(unit.routeIndex, unit.x, unit.y,
                                            battle.navX, battle.navY) + battle.pathOffset) > battle.stepsLeft) {
                                        dist = MovementUtil.countStepsToRange(unit.altRouteIndex, unit.x, unit.y,
                                                battle.navX, battle.navY) + battle.pathOffset;
                                        choice = 0;
                                    }
                                    // Still under budget: stepsLeft drops by one, and the unit's
                                    // first stepCounts slot is set to -1 with actionState 1,
                                    // without queuing. Slots are 16 per unit, so index 3 uses slot
                                    // 48.
                                    if (dist < battle.stepsLeft) {
                                        battle.stepsLeft--;
                                        battle.stepCounts[index << 4] = -1;
                                        battle.actionState[index] = 1;
                                    } else {
                                        battle.resetUnit(index);
                                        // An exact match sends the unit to the nav point. Over
                                        // budget, the unit heads for the player's target instead,
                                        // the order is ended and stuckTimer is zeroed.
                                        if (dist == battle.stepsLeft) {
                                            battle.queueAction(index, 1, battle.navX, battle.navY,
                                                    choice);
                                        } else {
                                            battle.queueAction(index, 1,
                                                    Menu.player.targetX, Menu.player.targetY,
                                                    1);
                                            battle.ordered = false;
                                            battle.stuckTimer = 0;
                                        }
                                        // On the player's side, when the opposing team's reached
                                        // test passes at the unit's position, a code 11 step is
                                        // queued. Otherwise unit.findTarget runs with direction 2
                                        // or 6 and a penalty of 3 when the commander belongs to
                                        // another side. This call must run before
                                        // Unit.orderTargetX and orderTargetY are read for the code
                                        // 10 step.
                                        if (battle.index == GameState.playerSide && GameState.teams[1 - battle.index]
                                                .reached(unit.x, unit.y)) {
                                            battle.queueAction(index, 11, -1, -1, -1);
                                        } else {
                                            int penalty = 0;
                                            if (Unit.commander != null && Unit.commander.unitData.index != battle.index) {
                                                penalty = 3;
                                            }
                                            unit.findTarget(battle.facingRight ? 2 : 6, penalty);
                                            battle.queueAction(index, 10, Unit.orderTargetX, Unit.orderTargetY, -1);
                                        }
                                        battle.queueAction(index, 13, -1, -1, -1);
                                    }
                                } else if (battle.ordered) {
                                    // An ordered unit that is still busy only spends one step of
                                    // stepsLeft per tick.
                                    battle.stepsLeft--;
                                } else if (Unit.secondaryTarget == unit
                                        || Unit.secondaryTarget != null && Unit.secondaryTarget.unitData.index != battle.index
                                        || Menu.player.velX == 0 && Menu.player.velY == 0 || Menu.paused) {
                                    // The unit follows the player when it is the secondary target,
                                    // when that target belongs to another side, when the player is
                                    // not moving, or when the menu is paused.
                                    battle.resetUnit(index);
                                    battle.queueAction(index, 1, Menu.player.x, Menu.player.y,
                                            GameCanvas.turnSpeed > 0 ? 1 : -1);
                                }
                            }
                            break;
                        case 5:
                            // By precedence, the unit acts when idle, or when actionState is 1,
                            // its first stepCounts slot is 1 and it has ammo.
                            if (battle.orderPhase != 0 && (battle.actionState[index] == 0 || battle.actionState[index] == 1
                                    && battle.stepCounts[index << 4] == 1 && unit.hasAmmo())) {
                                int targetIdx = battle.findTarget(unit);
                                // retreatDist resets to 5 unless the target is type 5 and the unit
                                // stands behind column frontTile - 1. In that case a value above 5
                                // is capped to 5 and anything else decreases by one per pass, for
                                // example 10 to 5, then 4, then 3. Type 1 targets add one back
                                // afterwards.
                                if (GameState.targets[targetIdx][0] != 5
                                        || battle.toTile(unit.x) >= battle.frontTile - 1) {
                                    battle.retreatDist = 5;
                                } else if (battle.retreatDist > 5) {
                                    battle.retreatDist = 5;
                                } else {
                                    battle.retreatDist--;
                                }
                                if (GameState.targets[targetIdx][0] == 1) {
                                    battle.retreatDist++;
                                }
                                switch (GameState.targets[targetIdx][0]) {
                                    case 1:
                                        battle.queueAction(index, 12, -1, -1, 5);
                                        break;
                                    case 3:
                                        battle.queueAction(index, 3, GameState.targets[targetIdx][2],
                                                GameState.targets[targetIdx][3], -1);
                                        break;
                                    case 4:
                                        battle.queueAction(index, 2, GameState.targets[targetIdx][2],
                                                GameState.targets[targetIdx][3], -1);
                                        break;
                                    case 5:
                                        // By precedence, the unit moves to the target when hold is
                                        // -1 or its stance is neither 0 nor 1. Otherwise it queues
                                        // a code 5 step with hold.
                                        if (battle.hold == -1 || unit.stance != 1 && unit.stance != 0) {
                                            battle.queueAction(index, 1, GameState.targets[targetIdx][2],
                                                    GameState.targets[targetIdx][3], -1);
                                            break;
                                        }
                                        battle.queueAction(index, 5, -1, -1, battle.hold);
                                        break;
                                    case 10000:
                                        battle.queueAction(index, 4, -1, -1, GameCanvas.randomRange(0, 11776));
                                        break;
                                }
                            }
                            break;
                        case 7:
                            // Case 7 runs only in battleMode 0 and behind the same blocked test as
                            // the first group.
                            if (GameState.battleMode == 0) {
                                if (battle.moveMode != -1 || !battle.isBlocked(index)) {
                                    // idleTime is zeroed on a consumed change and otherwise counts
                                    // every pass that clears the blocked test.
                                    if (acted) {
                                        battle.resetUnit(index);
                                        battle.idleTime = 0;
                                    } else {
                                        battle.idleTime++;
                                    }
                                    // i is timer >> 8, so i > 100 needs timer of at least 25856.
                                    // Timer 25855 gives exactly 100 and takes the else path.
                                    int i = unit.timer >> 8;
                                    if (battle.actionState[index] == 0 && leader != null) {
                                        // Past that threshold the leader's mode is set to 1 and
                                        // the unit heads to the base point, followed by a code 6
                                        // step.
                                        if (i > 100) {
                                            battle.setUnitMode(leader.memberIndex, 1);
                                            battle.queueAction(index, 1, GameState.baseX, GameState.baseY, -1);
                                            battle.queueAction(index, 6, -1, -1, -1);
                                        } else {
                                            // The leader's mode is set to 0 and the unit goes to
                                            // base when turnSpeed is not positive, retreatable is
                                            // 0 or the leader is stationary. Otherwise retreatFrom
                                            // is used against the leader.
                                            if (GameCanvas.turnSpeed <= 0 || unit.retreatable == 0
                                                    || leader.velX == 0 && leader.velY == 0) {
                                                battle.setUnitMode(leader.memberIndex, 0);
                                                battle.queueAction(index, 1, GameState.baseX, GameState.baseY, -1);
                                            } else {
                                                unit.retreatFrom(leader.memberIndex);
                                            }
                                            // Once battle.reached passes at the leader's position,
                                            // idleTime is zeroed. A leader in stance 4 then
                                            // triggers codes 6 and 8 while timer is at most 7680,
                                            // and battle.retreat otherwise.
                                            if (battle.reached(leader.x, leader.y)) {
                                                battle.idleTime = 0;
                                                if (leader.stance == 4) {
                                                    if (unit.timer <= 7680) {
                                                        battle.queueAction(index, 6, -1, -1, -1);
                                                        battle.queueAction(index, 8, -1, -1, -1);
                                                    } else {
                                                        battle.retreat(index);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 8:
                            // Case 8 needs the blocked test to pass and either a leader or a
                            // selected unit on the opposite side.
                            if ((battle.moveMode != -1 || !battle.isBlocked(index))
                                    && (leader != null || Unit.selected[1 - battle.index] != null)) {
                                if (acted) {
                                    battle.resetUnit(index);
                                    battle.queueAction(index, 1, unit.vx, unit.vy, -1);
                                    battle.queueAction(index, 6, -1, -1, -1);
                                } else if (battle.actionState[index] == 0) {
                                    // A target other than the leader gets mode 2 when its tile x
                                    // is above -11 or its tile y is at least 5 away from 0,
                                    // otherwise mode 1. The leader as target gets mode 0 when its
                                    // tile x is below -5, otherwise mode 1.
                                    if (leader == null || unit.targetIndex != leader.memberIndex) {
                                        if (battle.toTile(battle.opponent.units[unit.targetIndex].x) > -11
                                                || Math.abs(battle.toTile(battle.opponent.units[unit.targetIndex].y)) >= 5) {
                                            battle.setUnitMode(unit.targetIndex, 2);
                                        } else {
                                            battle.setUnitMode(unit.targetIndex, 1);
                                        }
                                    } else if (battle.toTile(leader.x) < -5) {
                                        battle.setUnitMode(unit.targetIndex, 0);
                                    } else {
                                        battle.setUnitMode(unit.targetIndex, 1);
                                    }
                                    // The final argument is 1 when the leader is the secondary
                                    // target and -1 otherwise, and a null leader with no secondary
                                    // target also gives 1.
                                    battle.queueAction(index, 1, GameState.baseX, GameState.baseY,
                                            leader == Unit.secondaryTarget ? 1 : -1);
                                    battle.queueAction(index, 6, -1, -1, -1);
                                }
                            }
                            break;
                        case 9:
                            // Case 9 only calls resetUnit on a consumed change and queues nothing.
                            if (acted) {
                                battle.resetUnit(index);
                            }
                            break;
                        case 11:
                            if (acted) {
                                battle.resetUnit(index);
                                battle.queueAction(index, 6, -1, -1, -1);
                            }
                            break;
                        case 12:
                            if (acted) {
                                battle.resetUnit(index);
                                // Case 12 queues a code 12 step with randomRange(15, 25), then a
                                // move to the clamped velocity target.
                                battle.queueAction(index, 12, -1, -1, GameCanvas.randomRange(15, 25));
                                battle.queueAction(index, 1, unit.vx, unit.vy, -1);
                            }
                            break;
                        case 13:
                            if (acted) {
                                battle.resetUnit(index);
                                Unit other = battle.opponent.units[unit.linkedIndex];
                                // Adding 4 and masking with 7 takes the direction four steps round
                                // from the linked unit's facing. The move then reads Unit.dx and
                                // Unit.dy, so setVelocityFromDirection must run first.
                                MovementUtil.setVelocityFromDirection(6144, other.facing + 4 & 7);
                                battle.queueAction(index, 1, other.x + Unit.dx,
                                        other.y + Unit.dy, 0);
                                battle.queueAction(index, 6, -1, -1, unit.param);
                            } else if (battle.actionState[index] == 0) {
                                Unit other;
                                // The linked opponent's next goal and velocity are saved before
                                // moveUnit, so a change can be detected. A new next goal flags the
                                // opponent as pending. If the goal is unchanged, vx and vy are
                                // rebuilt from the old goal through toWorldSlot, and a shift above
                                // 7680 also flags it.
                                int oldGoalX = (other = battle.opponent.units[unit.linkedIndex]).nextGoalX;
                                int oldGoalY = other.nextGoalY;
                                int oldVx = other.vx;
                                int oldVy = other.vy;
                                battle.moveUnit(other.memberIndex, other.goalX, other.goalY, false);
                                if (other.nextGoalX != oldGoalX || other.nextGoalY != oldGoalY) {
                                    battle.opponent.actionPending[other.memberIndex] = true;
                                } else {
                                    other.vx = battle.toWorldSlot(oldGoalX);
                                    other.vy = battle.toWorldSlot(oldGoalY);
                                    if (GameCanvas.approxDistance(oldVx - other.vx, oldVy - other.vy) > 7680) {
                                        battle.opponent.actionPending[other.memberIndex] = true;
                                    }
                                }
                                // The follow move is re-queued only when the unit drifts more than
                                // 3840 from the linked unit.
                                if (GameCanvas.approxDistance(unit.x - other.x, unit.y - other.y) > 3840) {
                                    MovementUtil.setVelocityFromDirection(6144, other.facing + 4 & 7);
                                    battle.queueAction(index, 1, other.x + Unit.dx,
                                            other.y + Unit.dy, 0);
                                    battle.queueAction(index, 6, -1, -1, unit.param);
                                }
                            }
                            break;
                        case 19:
                            if (acted) {
                                battle.resetUnit(index);
                                battle.queueAction(index, 6, -1, -1, -1);
                            }
                            // Case 19 calls setSpeed(0) on every pass, whether or not a change was
                            // consumed.
                            unit.setSpeed(0);
                            break;
                        case 20:
                            if (acted) {
                                battle.resetUnit(index);
                                // A unit beyond ±135168 on x is sent back to that edge with
                                // argument 0. Inside the bounds it gets a code 12 step with
                                // randomRange(10, 20).
                                if (unit.x > 135168) {
                                    battle.queueAction(index, 1, 135168, unit.y, 0);
                                } else if (unit.x < -135168) {
                                    battle.queueAction(index, 1, -135168, unit.y, 0);
                                } else {
                                    battle.queueAction(index, 12, -1, -1, GameCanvas.randomRange(10, 20));
                                }
                                // vy >> 8 below 160 in magnitude is replaced by a random ±8 tiles.
                                // For example, vy 20000 gives 78, so it is replaced.
                                if (Math.abs(unit.vy >> 8) < 160) {
                                    unit.vy = battle
                                            .toWorld(GameCanvas.randomRange(0, 1) == 0 ? 8 : -8);
                                }
                                // mode2 5 queues code 200 with the velocity target, mode2 0 queues
                                // a plain move, and any other value queues a move followed by code
                                // 200 with 2.
                                if (battle.mode2 == 5) {
                                    battle.queueAction(index, 200, unit.vx, unit.vy, 1);
                                } else if (battle.mode2 == 0) {
                                    battle.queueAction(index, 1, unit.vx, unit.vy, 1);
                                } else {
                                    battle.queueAction(index, 1, unit.vx, unit.vy, 1);
                                    battle.queueAction(index, 200, -1, -1, 2);
                                }
                                // Index 0 in stance 8 has both stance and nextStance set to 11.
                                if (index == 0 && unit.stance == 8) {
                                    unit.nextStance = 11;
                                    unit.stance = 11;
                                }
                            } else if (battle.actionState[index] == 0) {
                                // An idle unit in case 20 queues code 200 with battle.delayParam.
                                battle.queueAction(index, 200, -1, -1, battle.delayParam);
                            }
                            break;
                        case 21:
                            if (acted) {
                                battle.resetUnit(index);
                                if (unit.x > 135168) {
                                    battle.queueAction(index, 1, 135168, unit.y, 0);
                                } else if (unit.x < -135168) {
                                    battle.queueAction(index, 1, -135168, unit.y, 0);
                                } else {
                                    battle.queueAction(index, 12, -1, -1, GameCanvas.randomRange(10, 20));
                                }
                                battle.queueAction(index, 1, unit.vx, unit.vy, -1);
                                battle.queueAction(index, 200, -1, -1, 2);
                            } else if (battle.actionState[index] == 0) {
                                // When idle, the unit's lookDir is turned toward the commander
                                // only if the commander belongs to this side.
                                if (Unit.commander != null && Unit.commander.unitData.index == battle.index) {
                                    unit.lookDir = MovementUtil.getDirection8(Unit.commander.x - unit.x,
                                            Unit.commander.y - unit.y);
                                }
                                battle.queueAction(index, 200, -1, -1, 2);
                            }
                            break;
                        case 22:
                            if (acted) {
                                battle.resetUnit(index);
                                battle.queueAction(index, 12, -1, -1, GameCanvas.randomRange(15, 35));
                                int roll;
                                // Rolls below 5 queue code 200 with 5, and all other rolls with 6.
                                if ((roll = GameCanvas.randomRange(0, 9)) < 5) {
                                    battle.queueAction(index, 200, -1, -1, 5);
                                } else {
                                    battle.queueAction(index, 200, -1, -1, 6);
                                }
                                // Moves are queued only in battleMode 1. Index 0 moves only if
                                // canSummon passes, and the others go to their laneTile slot at
                                // their current y.
                                if (GameState.battleMode == 1) {
                                    if (index == 0) {
                                        if (battle.canSummon()) {
                                            battle.queueAction(index, 1, unit.vx, unit.vy, -1);
                                        }
                                    } else {
                                        battle.queueAction(index, 1, battle.toWorldSlot(unit.laneTile), unit.y, -1);
                                    }
                                }
                            }
                            break;
                        case 24:
                            if (acted) {
                                battle.resetUnit(index);
                                battle.queueAction(index, 12, -1, -1, GameCanvas.randomRange(15, 45));
                                // On a coin flip, a leading side queues code 200 with 2 and a
                                // trailing side picks 6 or 5 at random. Equal scores add nothing.
                                if (GameCanvas.coinFlip()) {
                                    if (battle.score > battle.opponent.score) {
                                        battle.queueAction(index, 200, -1, -1, 2);
                                    } else if (battle.score < battle.opponent.score) {
                                        if (GameCanvas.randomRange(0, 1) == 0) {
                                            battle.queueAction(index, 200, -1, -1, 6);
                                        } else {
                                            battle.queueAction(index, 200, -1, -1, 5);
                                        }
                                    }
                                }
                                battle.queueAction(index, 1, unit.vx, unit.vy, -1);
                            }
                            break;
                        case 25:
                            if (acted) {
                                battle.resetUnit(index);
                                // The delay is index × randomRange(6, 7) + 55, for example 3 × 6 +
                                // 55 = 73. * binds before <<, so x is (±10) << 8, which is ±2560,
                                // with the sign set by mirrorSide.
                                battle.queueAction(index, 12, -1, -1, index * GameCanvas.randomRange(6, 7) + 55);
                                battle.queueAction(index, 1, 10 * (battle.index == GameState.mirrorSide ? -1 : 1) << 8, -75776, -1);
                            } else {
                                if (battle.actionState[index] == 0) {
                                    // Idle placement spreads units by memberIndex. For example,
                                    // memberIndex 4 on the unmirrored side gives 80 << 8 = 20480.
                                    // The unit then turns toward the predicted x at its aimTile
                                    // slot and queues code 200 with 500 and 18.
                                    battle.queueAction(index, 1,
                                            (12 - unit.memberIndex) * 10 * (battle.index == GameState.mirrorSide ? -1 : 1) << 8, -75776,
                                            -1);
                                    battle.queueAction(index, 6, -1, -1, MovementUtil.getDirection8(
                                            PlayerMovement.predictX(unit) - unit.x,
                                            battle.toWorldSlot(unit.aimTile) - unit.y));
                                    battle.queueAction(index, 200, -1, 500, 18);
                                }
                            }
                            break;
                        case 26:
                            if (acted) {
                                battle.resetUnit(index);
                                // Case 26 queues only code 200 with 11 after a reset.
                                battle.queueAction(index, 200, -1, -1, 11);
                            }
                            break;
                        case 27:
                            if (acted) {
                                battle.resetUnit(index);
                                // The third argument of code 200 is 150 plus randomRange(-10, 10).
                                battle.queueAction(index, 200, -1, 150 + GameCanvas.randomRange(-10, 10),
                                        18);
                            } else {
                                if (battle.actionState[index] == 0) {
                                    int targetX = PlayerMovement.predictX(unit);
                                    int targetY = battle.toWorldSlot(unit.aimTile);
                                    // The unit moves only when more than 1024 from the predicted
                                    // point. It faces that point, moves there, then faces the
                                    // world origin.
                                    if (GameCanvas.approxDistance(targetX - unit.x, targetY - unit.y) > 1024) {
                                        battle.queueAction(index, 6, -1, -1,
                                                MovementUtil.getDirection8(targetX - unit.x, targetY - unit.y));
                                        battle.queueAction(index, 1, targetX, targetY, -1);
                                        battle.queueAction(index, 6, -1, -1,
                                                MovementUtil.getDirection8(0 - unit.x, 0 - unit.y));
                                    }
                                }
                            }
                            break;
                        case 31:
                            if (acted) {
                                battle.resetUnit(index);
                                // Case 31 queues a code 12 step with 3, code 200 with 2, then a
                                // move to the origin (0, 0).
                                battle.queueAction(index, 12, -1, -1, 3);
                                battle.queueAction(index, 200, -1, -1, 2);
                                battle.queueAction(index, 1, 0, 0, -1);
                            }
                            break;
                        case 32:
                            if (acted) {
                                battle.resetUnit(index);
                                battle.queueAction(index, 12, -1, -1, 3);
                                // Case 32 queues a code 12 step with 3, then code 200 with 5 when
                                // the roll is below 5 and with 6 otherwise.
                                if (GameCanvas.randomRange(0, 9) < 5) {
                                    battle.queueAction(index, 200, -1, -1, 5);
                                } else {
                                    battle.queueAction(index, 200, -1, -1, 6);
                                }
                            }
                            break;
                    }
                }
            }
        }
    }
}
