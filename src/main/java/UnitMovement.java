/**
 * Per-tick movement and order handling for units: walking towards a target
 * position, turning, and starting the animations that belong to the current
 * state or to a newly issued order.
 */
public final class UnitMovement {
    /**
     * Run one movement/state update tick for the unit.
     *
     * @param unit the unit to update
     */
    public static void updateUnit(Unit unit) {
			// waitTicks grows only while the unit waits in state 0; case 0 below turns it into a
			// switch to state 8 once it passes 3, and arriving at the anchor resets it.
			if (unit.waiting && unit.state == 0) {
				unit.waitTicks++;
			}
			Unit u = unit;
		    if (u.state == 0 || u.state == 1 || u.state == 2 || u.state == 8) {
		      // moveRange is kept from the previous tick only when that tick ended with
		      // pendingAction 1, which the normal path at the end of this method sets; otherwise
		      // the arrival test falls back to a range of 512.
		      if (u.pendingAction != 1) {
		        u.moveRange = 512;
		      }
		      // within range of (x, y): snap the anchor onto it
		      if (GameCanvas.distance(u.sightX - u.x, u.sightY - u.y) <= u.moveRange) {
		        u.atAnchor = true;
		        u.x = u.sightX;
		        u.y = u.sightY;
		      } else {
		        // arrived as well if the next step would not bring the anchor closer to (x, y)
		        u.atAnchor = Math.abs(u.sightX - (u.x + u.velX)) + Math.abs(u.sightY - (u.y + u.velY)) > Math.abs(u.sightX - u.x) + Math.abs(u.sightY - u.y);
		      }

		      // Arrival clears the wait counter; every unit except Unit.ballCarrier leaves here
		      // through setIdle or moveTo, so only the ball carrier reaches the state-0 reset
		      // below.
		      if (u.atAnchor) {
		        u.waitTicks = 0;
		        if (u != Unit.ballCarrier) {
		          // With lastDepth 6 the unit goes idle at once and skips the role handling below.
		          if (GameCanvas.lastDepth == 6) {
		            u.setIdle();
		            return;
		          }

		          // && binds tighter than ||, so this holds for roleType 8 on its own, or for
		          // roleType 7 only while Unit.targetUnit is non-null; the null check guards the
		          // memberIndex read at 44.
		          if (u.roleType == 8 || u.roleType == 7 && Unit.targetUnit != null) {
		            if (u.roleType == 8) {
		              // Role 8 marks the slot of its own targetIndex, role 7 marks the slot of the
		              // target unit's member index; both write the value 1.
		              u.unitData.markSlot(u.targetIndex, 1);
		            } else {
		              u.unitData.markSlot(Unit.targetUnit.memberIndex, 1);
		            }
		            // walk up to the cursor if it's not in range
		            if (GameCanvas.distance(u.sightX - GameState.cursorX, u.sightY - GameState.cursorY) > u.moveRange) {
		              u.moveTo(GameState.cursorX, GameState.cursorY, false);
		            } else {
		              u.setIdle();
		            }
		            return;
		          } else {
		            u.setIdle();
		            return;
		          }
		        }
		        // the selected unit just stands still
		        u.state = 0;
		        u.guard = 0;
		        u.waiting = false;
		      }
		    }
		
		    // pick the movement speed for the current state
		    int speed = -1;
		    // speed stays -1 for states with no case here (6 and any value above 8), so the
		    // velocity block at 197 is skipped and velX/velY keep last tick's values.
		    switch (u.state) {
		      case 0: {
		          // needsOrder is consumed once, so a new heading is worked out only on the tick
		          // an order arrives, and never while the unit is locked.
		          if (u.needsOrder && !u.locked) {
		            speed = u.hasBall ? u.runSpeed : u.walkSpeed;
		            if (speed == u.runSpeed) {
		              // guard becomes 1 only for a running unit of category 3 and sub-category 3;
		              // it is 0 for any other running unit. Because the test compares speeds, a
		              // walking unit whose walkSpeed equals runSpeed is treated as running too.
		              u.guard = u.category == 3 && u.subCategory == 3 ? 1 : 0;
		            }
		            MovementUtil.setVelocityTowards(speed, u.sightX - u.x, u.sightY - u.y);
		            u.needsOrder = false;
		          }
		          // On the fourth waiting tick (waitTicks 4) the unit changes to state 8 with
		          // guard 1 and needsOrder set, so case 8 works out a fresh velocity on the next
		          // tick; this tick still uses animation 1.
		          if (u.waiting && u.waitTicks > 3) {
		            u.waitTicks = 0;
		            u.state = 8;
		            u.guard = 1;
		            u.needsOrder = true;
		          }
		          u.setAnim(1);
		          break;
		      }
		      case 1:
		      case 2: {
		          // A unit holding the ball leaves states 1 and 2 at once; pendingFacing is set to
		          // the current facing so no turn follows, and the return skips the velocity
		          // update and the pendingAction bookkeeping.
		          if (u.hasBall) {
		            u.setIdle();
		            u.pendingFacing = u.facing;
		            return;
		          }
		          if (u.needsOrder && !u.locked) {
		            // Member 0 uses walkSpeed unless its roleType is 17; all other members use
		            // moveSpeed.
		            speed = u.memberIndex == 0 && u.roleType != 17 ? u.walkSpeed : u.moveSpeed;
		            MovementUtil.setVelocityTowards(speed, u.sightX - u.x, u.sightY - u.y);
		            u.needsOrder = false;
		          }
		          if (u.state == 2) {
		            u.setAnim(24);
		          } else {
		            u.setAnim(23);
		          }
		          break;
		      }
		      case 3: {
		          int targetDirection = 0;
		          if (Unit.targetUnit != null) {
		            u.unitData.markSlot(Unit.targetUnit.memberIndex, 1);
		            // the direction towards the cursor
		            targetDirection = MovementUtil.getDirection8(GameState.cursorX - u.x, GameState.cursorY - u.y);
		          }
		          speed = u.hasBall ? u.runSpeed : u.walkSpeed;
		          // With no target unit and facing already equal to desiredFacing, the unit heads
		          // straight for Menu.player.
		          if (Unit.targetUnit == null && u.facing == u.desiredFacing) {
		            MovementUtil.setVelocityTowards(speed, Menu.player.x - u.x, Menu.player.y - u.y);
		          } else if (u.hasTarget && GameState.isAiming || Unit.targetUnit == null || Unit.targetUnit.unitData.index == u.unitData.index || Math.abs(MovementUtil.wrapDirectionDelta(u.facing, targetDirection)) > 1) {
		            // keep walking in the current facing
		            MovementUtil.setVelocityFromDirection(speed, u.facing);
		          } else {
		            // Only when a target of the other side lies within one direction step of the
		            // current facing does the unit steer to the cursor and take that direction as
		            // its facing.
		            MovementUtil.setVelocityTowards(speed, GameState.cursorX - u.x, GameState.cursorY - u.y);
		            u.facing = targetDirection;
		          }
		          if (u == Unit.ballCarrier && u == Unit.focusUnit && !u.hasBall) {
		            u.setAnim(u.defaultAnim);
		          } else {
		            // Halving speed here takes effect at 198, shrinking both the step and
		            // moveRange. For example, speed 1024 drops to 512.
		            if (Unit.chargeMode == 4 && Unit.chargePower > 3) {
		              speed >>= 1;
		            }
		            u.setAnim(1);
		          }
		          break;
              }
		      case 4:
		      case 5: {
		          if (u.hasBall) {
		            u.setIdle();
		            u.pendingFacing = u.facing;
		            return;
		          }
		          speed = u.moveSpeed;
		          MovementUtil.setVelocityTowards(speed, u.sightX - u.x, u.sightY - u.y);
		          if (u.state == 5) {
		            u.setAnim(24);
		          } else {
		            u.setAnim(23);
		          }
		          break;
		      }
		      case 7: {
		          if (Unit.ballCarrier != u && !u.hasBall) {
		            // hp above 100 picks the normal speeds; at 100 or below the tired ones are
		            // used. Units that hold the ball, and the ball carrier, get the running pair.
		            speed = u.hp > 100 ? u.walkSpeed : u.tiredWalkSpeed;
		          } else {
		            speed = u.hp > 100 ? u.runSpeed : u.tiredRunSpeed;
		          }
		          // A unit that is not the ball carrier and does not face desiredFacing keeps
		          // moving along its current facing, so the else-if below only ever runs for the
		          // ball carrier.
		          if (Unit.ballCarrier != u && u.facing != u.desiredFacing) {
		            MovementUtil.setVelocityFromDirection(speed, u.facing);
		          } else if (u.desiredFacing != u.facing) {
		            // facing exactly the opposite way: give up
		            if (GameState.phase == 9 && Math.abs(u.desiredFacing - u.facing) == 4) {
		              u.clearTarget();
		              u.setIdle();
		              return;
		            }
		            // not yet facing the desired direction: keep turning
		            u.pendingFacing = u.desiredFacing;
		            // This return skips the speed block, so last tick's velocity stays, and
		            // pendingAction is not set to 1; next tick's range test will therefore reset
		            // moveRange to 512.
		            UnitAiController.updateMovement(u);
		            u.guard = 0;
		            u.waiting = false;
		            return;
		          } else {
		            // Once facing matches, a unit with the ball runs along its facing, while one
		            // without it heads for Menu.player.
		            if (u.hasBall) {
		              MovementUtil.setVelocityFromDirection(speed, u.facing);
		            } else {
		              MovementUtil.setVelocityTowards(speed, Menu.player.x - u.x, Menu.player.y - u.y);
		            }
		          }
		          u.setAnim(32);
		          break;
		      }
		      case 8: {
		          if (u.needsOrder && !u.locked) {
		            if (Unit.ballCarrier != u && !u.hasBall) {
		              speed = u.hp > 100 ? u.walkSpeed : u.tiredWalkSpeed;
		            } else {
		              speed = u.hp > 100 ? u.runSpeed : u.tiredRunSpeed;
		            }
		            MovementUtil.setVelocityTowards(speed, u.sightX - u.x, u.sightY - u.y);
		            u.needsOrder = false;
		          }
		          u.setAnim(32);
		          break;
		      }
		      default:
		          break;
		    }

		    // update the velocity and range from the chosen speed
		    if (speed != -1) {
		      // Unit.dx/Unit.dy hold the vector from the setVelocity call chosen above. moveRange
		      // starts at half the speed plus 256, so speed 1024 gives 768.
		      u.moveRange = (speed >> 1) + 256;
		      u.velX = Unit.dx;
		      u.velY = Unit.dy;
		      int d;
		      if ((d = GameCanvas.hypot(u.velX, u.velY)) != 0) {
		        // scale the step so that its length matches the speed
		        int minMove = speed * 365 >> 8;
		        u.velX = u.velX * minMove / d;
		        u.velY = u.velY * minMove / d;
		        u.moveRange = u.moveRange * minMove / d;
		      }
		    }
		
		    // turn to face the direction of movement
		    if (GameState.phase != 0 && u.facing != MovementUtil.getDirection8(u.velX, u.velY) && (u.velX != 0 || u.velY != 0) && (u.state == 0 || u.state == 3 || u.state == 8 || u.state == 7)) {
		      u.facing = MovementUtil.getDirection8(u.velX, u.velY);
		      u.setAnim(u.defaultAnim);
		    }
      
		    // pendingAction 1 on this path is what lets the next tick keep the moveRange worked
		    // out at 198 instead of resetting it to 512.
		    u.pendingAction = 1;
		    u.lastAction = 1;
		    if (u.hasBall) {
		      // pendingAction was just set to 1, so for a unit with the ball guard alone decides
		      // between ending the turn and starting a move.
		      if (u.pendingAction == 1 && u.guard == 1) {
		        u.endTurn();
		        return;
		      } 
		      PlayerMovement.beginMoveTo(u);
		    }
    }
    
    /**
     * Start the animation that belongs to the unit's current state.
     *
     * @param unit the unit to update
     */
    public static void handleAction(Unit unit) {
			// Every call marks pendingAction 11 and stops the unit before dispatching on state; a
			// state with no case keeps the unit stopped with no new animation.
			int nextAction = 11;
			Unit u = unit;
		    u.pendingAction = nextAction;
		    u.velY = 0;
		    u.velX = 0;
		    u.velY = 0;
		    u.destX = 0;
		
		    switch (u.state) {
		        case 1:
		        case 20: {
		            // State 1 uses 2304 and state 20 uses 864, giving base ranges of 1408 and 688
		            // for the arrival test; the value the scaling call returns becomes moveRange.
		            int speed = unit.state == 1 ? 2304 : 864;
		            u.moveRange = MovementUtil.setVelocityAndScale(speed, u.sightX - u.x, u.sightY - u.y, (speed >> 1) + 256);
		            u.velX = Unit.dx;
		            u.velY = Unit.dy;
		            if (GameCanvas.distance(u.sightX - u.x, u.sightY - u.y) <= u.moveRange) {
		              u.atAnchor = true;
		              u.x = u.sightX;
		              u.y = u.sightY;
		            }
		            if (u.atAnchor) {
		              u.setIdle();
		              return;
		            }
		            if (u.needsOrder && !u.locked) {
		              u.needsOrder = false;
		            }
		            // Setting facing and pendingFacing together points the unit at its target
		            // point without a separate turn.
		            u.facing = u.pendingFacing = MovementUtil.getDirection8(u.sightX - u.x, u.sightY - u.y);
		            if (u.state == 1) {
		              u.setAnim(32);
		            } else {
		              u.setAnim(1);
		            }
		            // States 1/20, 2, 5 and 18 record lastAction 11; states 6, 7 and 11 leave it
		            // unchanged.
		            u.lastAction = 11;
		            return;
		        }
		        case 2: {
		          u.setAnim(33);
		          u.lastAction = 11;
		          return;
		        }
		        case 5: {
		          u.setAnim(37);
		          u.lastAction = 11;
		          return;
		        }
		        case 6: {
		          u.setAnim(38);
		          return;
		        }
		        case 7: {
		          u.setAnim(39);
		          return;
		        }
		        case 11: {
		          // unitStats holds 192 entries per side and 12 per member. For side 1, member 2
		          // the written entry is 192 + 24 + 4 = 220.
		          GameCanvas.unitStats[unit.unitData.index * 192 + unit.memberIndex * 12 + 4] = 3;
		          unit.adjustEnergy(-4);
		          // snap the facing to an even direction
		          switch (unit.facing) {
		            // Odd directions round up to the next even one, and 7 wraps to 0.
		            case 0: case 7: unit.facing = 0; unit.pendingFacing = 0; break;
		            case 1: case 2: unit.facing = 2; unit.pendingFacing = 2; break;
		            case 3: case 4: unit.facing = 4; unit.pendingFacing = 4; break;
		            case 5: case 6: unit.facing = 6; unit.pendingFacing = 6; break;
		            default: break;
		          }
		          // The random id picks message 238 or 239 and the table to fill it from. Bits 8
		          // to 11 of pendingTarget pick the row and the low byte picks the column, so
		          // 0x0305 gives row 3, column 5.
		          int id = GameCanvas.randomRange(0, 1);
		          int line = GameCanvas.pendingTarget >> 8 & 0xf;
		          GameCanvas.message = GameCanvas.formatMessage((short) (238 + id), '~', id == 0 ? GameCanvas.labels3[line] : GameCanvas.labelTable[line][GameCanvas.pendingTarget & 0xff]);
		          unit.setAnim(53);
		          break;
		        }
		        case 18: {
		          u.setAnim(41);
		          ((Menu) unit).stopped = true;
		          u.lastAction = 11;
		          return;
		        }
		        default:
		          break;
		    }
    }

    /**
     * Apply the unit's pending order type, if it has one.
     *
     * @param unit the unit to update
     * @return true if an order was applied
     */
    public static boolean applyPendingOrder(Unit unit) {
		// lastAction is saved first and restored before each setAction call, so setAction always
		// sees the value from before the order. Under order 4, the value after shoot picks action
		// 4 or 3.
		int lastAction = unit.lastAction;
      
		if (unit.queuedAction == 2)	{
			if (unit.unitData.carried == 0) {
				// orderFacing -1 marks an unset facing, and the current facing takes its place.
				if (unit.orderFacing == -1) {
					unit.orderFacing = unit.facing;
				}
				if (GameState.selectedUnit == null) {
					// Mode 0 fills Unit.orderTargetX/Y/Facing, which approach then uses.
					unit.findTarget(unit.orderFacing, 0);
					unit.approach(Unit.orderTargetX, Unit.orderTargetY, Unit.orderTargetFacing);
				} else {
					unit.approach(GameState.passTargetX, GameState.passTargetY, GameState.selectedUnit.memberIndex);
					// A selected unit within 1280 of the unit's new sight point is stopped.
					if (GameCanvas.distance(GameState.selectedUnit.x - unit.sightX, GameState.selectedUnit.y - unit.sightY) <= 1280) {
						GameState.selectedUnit.setIdle();
					}
				}
			} else {
				unit.approach(unit.orderX, unit.orderY, -1);
			}
			unit.lastAction = lastAction;
			setAction(2, true, unit);
			return true;
		}
		if (unit.queuedAction == 3) {
			if (unit.unitData.carried == 0) {
				if (unit.orderFacing == -1) {
					unit.orderFacing = unit.facing;
				}
				// If the mode-2 search fails, the unit retargets when it can. Otherwise, past
				// 49152 on the side opposite its team's direction, it searches again toward
				// direction 2 or 6.
				if (!unit.findTarget(unit.orderFacing, 2)) {
					if (unit.canRetarget()) {
						unit.retarget();
					} else if (!unit.unitData.facingRight ? unit.x >= 49152 : unit.x <= -49152) {
						unit.findTarget(unit.unitData.facingRight ? 2 : 6, 2);
					}
				}
				unit.kickTo(Unit.orderTargetX, Unit.orderTargetY, 5120);
			} else {
				unit.kickTo(unit.orderX, unit.orderY, 5120);
			}
			unit.lastAction = lastAction;
			setAction(3, true, unit);
			return true;
		}
		if (unit.queuedAction == 4) {
			if (Unit.chargePower < 3) {
				unit.shoot(0);
			} else {
				// Below charge 3 the shot gets 0. Otherwise, with charge 6 and a random 1, it gets
				// 11776*5/12 = 4906 after integer division.
				unit.shoot(11776 * (Unit.chargePower - GameCanvas.randomRange(0, 3)) / 12);
			}
			if (unit.lastAction == 4) {
				unit.lastAction = lastAction;
				setAction(4, true, unit);
			} else {
				unit.lastAction = lastAction;
				setAction(3, true, unit);
			}
			return true;
		}
		// false means queuedAction was none of 2, 3 or 4, and nothing was changed.
		return false;
    }
    
    /**
     * Start the given action and pick the animation matching the unit's facing.
     *
     * @param action the action to start
     * @param force true when started by an order
     * @param unit the unit to update
     */
    public static void setAction(int action, boolean force, Unit unit) {
		// An unforced call does nothing but reset lastAction for a unit without the ball. Outside
		// phase 0, a unit more than 1280 away walks toward Menu.player and stops there.
		if (!force) {
			if (!unit.hasBall) {
				unit.lastAction = 0;
				return;
			}
			if (GameState.phase != 0) {
				if (unit.distance > 1280) {
					MovementUtil.setVelocityTowards(unit.walkSpeed, Menu.player.x - unit.x, Menu.player.y - unit.y);
					unit.velX = Unit.dx;
					unit.velY = Unit.dy;
					unit.needsOrder = false;
					unit.setAnim(1);
					return;
				}
				unit.velX = 0;
				unit.velY = 0;
				unit.needsOrder = false;
			}
		}
      
		int elapsed = Menu.player.ticks - Menu.player.lastTicks;
		// While paused on the hovered unit, the action and target are only recorded and the unit
		// is turned toward them; the velocity is left as it was.
		if (Menu.paused && GameState.hoverUnit == unit) {
			unit.pendingAction = action;
			unit.savedX = unit.sightX;
			unit.savedY = unit.sightY;
			unit.savedState = unit.state;
			unit.facing = MovementUtil.getDirection8(unit.savedX - unit.x, unit.savedY - unit.y);
			unit.setAnim(46);
		} else if (!force && elapsed > 5120) {
			MovementUtil.setVelocityTowards(unit.moveSpeed, Menu.player.velX, Menu.player.velY);
			unit.velX = Unit.dx;
			unit.velY = Unit.dy;
			unit.setAnim(24);
		} else {
			// This test reads the saved point from the previous call, since savedX/Y are refreshed
			// just below. Velocity is kept only for an unforced action 4 whose facing is near that
			// point.
			if (action != 4 || force || !MovementUtil.isDirectionNear(unit.facing, MovementUtil.getDirection8(unit.savedX - unit.x, unit.savedY - unit.y))) {
				unit.velY = 0;
				unit.velX = 0;
			}
			unit.pendingAction = action;
			unit.savedX = unit.sightX;
			unit.savedY = unit.sightY;
			unit.savedState = unit.state;
			unit.savedTick = Menu.player.ticks;
			
			// pendingCommand 1 is handled once and cleared at 479.
			if (force && unit.unitData.pendingCommand == 1) {
				unit.pendingFacing = unit.facing;
				// A blocked saved point is replaced with a newly searched target: approach for
				// action 2, a kick for the others.
				if (unit.isBlocked(unit.savedX, unit.savedY)) {
					if (action == 2) {
						unit.findTarget(unit.facing, 0);
						unit.approach(Unit.orderTargetX, Unit.orderTargetY, Unit.orderTargetFacing);
					} else {
						unit.findTarget(unit.facing, 1);
						unit.kickTo(Unit.orderTargetX, Unit.orderTargetY, 5120);
					}
					unit.savedX = unit.sightX;
					unit.savedY = unit.sightY;
					unit.savedState = unit.state;
				}
				// limit how far the saved position may lie from the anchor
				if (GameCanvas.distance(unit.savedX - unit.x, unit.savedY - unit.y) > 30720) {
					MovementUtil.setVelocityTowards(1920, unit.savedX - unit.x, unit.savedY - unit.y);
					// Sixteen steps along the 1920-speed direction give 30720 if the step has
					// length 1920, matching the cap above.
					unit.savedX = unit.x + (Unit.dx << 4);
					unit.savedY = unit.y + (Unit.dy << 4);
				}
				// tx/ty become the span from the team's start point to its end point, and the step
				// follows it.
				int tx = unit.unitData.endX;
				int ty = unit.unitData.endY;
				tx -= unit.unitData.startX;
				ty -= unit.unitData.startY;
				// half the distance, capped at twice the tired walking speed
				int l_8 = GameCanvas.distance(tx, ty) / 2;
				unit.setAnim(15);
				// Example: ends 3000 apart give 1500, which is capped to 1200 when tiredWalkSpeed is
				// 600.
				if (l_8 > unit.tiredWalkSpeed << 1) {
					l_8 = unit.tiredWalkSpeed << 1;
				}
				MovementUtil.setVelocityTowards(l_8, tx, ty);
				unit.velX = Unit.dx;
				unit.velY = Unit.dy;
				// moving backwards: move along the facing instead
				if (MovementUtil.isDirectionNear(MovementUtil.getDirection8(unit.velX, unit.velY), unit.facing + 4 & 7)) {
					MovementUtil.setVelocityFromDirection(l_8, unit.facing);
					unit.velX = Unit.dx;
					unit.velY = Unit.dy;
				}
				// destX/destY are minus one fifth of the velocity, truncated toward zero, so velX
				// 1000 gives destX -200.
				unit.destX = -unit.velX / 5;
				unit.destY = -unit.velY / 5;
				unit.unitData.pendingCommand = 0;
			} else if (force && (Menu.inputMode == 1 || Menu.inputMode == 10) && (unit.unitData.scripted ? unit.unitData.scriptedMove == 0 : unit.hasEnergy(2) && Menu.costs[Menu.costIndex + 2 - 2] > 5120)) {
				unit.prepareAttack();
				int dx = unit.savedX - unit.x;
				int dy = unit.savedY - unit.y;
				unit.pendingFacing = unit.facing = MovementUtil.getDirection8(dx, dy);
				// Action 2 allows a target 65536 away, other actions 25600. Beyond that, d>>4
				// times 16 puts the saved point at about d.
				int d = 25600;
				if (action == 2) {
					d = 65536;
				}
				if (GameCanvas.distance(dx, dy) > d) {
					MovementUtil.setVelocityTowards(d >> 4, dx, dy);
					unit.savedX = unit.x + (Unit.dx << 4);
					unit.savedY = unit.y + (Unit.dy << 4);
				}
				unit.setAnim(13);
				// a nearby unit of the other side reacts as well
				Unit u = MovementUtil.findIdleUnit(1 - unit.unitData.index, false);
				if (u != null && GameCanvas.distance(unit.x - u.x, unit.y - u.y) < 8192) {
					// The masked negation mirrors the facing, with a random offset of up to one
					// step. For example, facing 2 with offset 0 gives 6.
					u.pendingFacing = u.facing = -unit.facing + GameCanvas.randomRange(-1, 1) & 7;
					u.velX >>= 1;
					u.velY >>= 1;
					u.setAnim(13);
				}
			} else if (force && (Menu.inputMode == 1 || Menu.inputMode == 10) && action == 4 && (unit.unitData.scripted ? unit.unitData.scriptedMove == 4 : unit.hasEnergy(2) && Menu.costs[Menu.costIndex + 2 - 2] > 7168)) {
				unit.prepareAttack();
				int dx = unit.savedX - unit.x;
				int dy = unit.savedY - unit.y;
				switch (MovementUtil.getDirection8(-dx, -dy)) {
					case 0: case 7: unit.facing = 0; unit.pendingFacing = 0; break;
					case 1: case 2: unit.facing = 2; unit.pendingFacing = 2; break;
					case 3: case 4: unit.facing = 4; unit.pendingFacing = 4; break;
					case 5: case 6: unit.facing = 6; unit.pendingFacing = 6; break;
					default: break;
				}
				if (GameCanvas.distance(dx, dy) > 25600) {
					// 1600 times 16 is 25600, the same as the distance cap above.
					MovementUtil.setVelocityTowards(1600, dx, dy);
					unit.savedX = unit.x + (Unit.dx << 4);
					unit.savedY = unit.y + (Unit.dy << 4);
				}
				unit.setAnim(47);
				Unit u = MovementUtil.findIdleUnit(1 - unit.unitData.index, false);
				if (u != null && GameCanvas.distance(unit.x - u.x, unit.y - u.y) < 8192) {
					u.pendingFacing = u.facing = -unit.facing + GameCanvas.randomRange(-1, 1) & 7;
					u.velX >>= 1;
					u.velY >>= 1;
					u.setAnim(13);
				}
			} else {
				if (force) {
					unit.prepareAttack();
				}
				// pick the animation by how far the unit has to turn
				switch (MovementUtil.wrapDirectionDelta(unit.facing, MovementUtil.getDirection8(unit.savedX - unit.x, unit.savedY - unit.y))) {
					case -3: case -2:
						if (action == 2 || action == 3) {
							unit.setAnim(19);
						} else if (action == 4) {
							unit.setAnim(25);
						}
						unit.facing = unit.facing - 2 & 7;
						break;
					case -1: case 0: case 1:
						if (action == 2) {
							unit.setAnim(11);
						} else if (action == 3) {
							unit.setAnim(12);
						} else if (action == 4) {
							unit.setAnim(18);
						}
						break;
					case 2: case 3:
						if (action == 2 || action == 3) {
							unit.setAnim(20);
						} else if (action == 4) {
							unit.setAnim(26);
						}
						unit.facing = unit.facing + 2 & 7;
						break;
					case 4:
						if (action == 2 || action == 3) {
							unit.setAnim(22);
						} else if (action == 4) {
							unit.setAnim(28);
						}
						unit.facing = unit.pendingFacing;
						break;
					default:
						break;
				}
			}
		}
		// Every path ends with pendingFacing equal to facing, so no turn is left pending.
		unit.pendingFacing = unit.facing;
		// halt the unit in the saved slot if it is close to the saved position
		if (action == 2 && unit.savedState >= 0 && unit.savedState < 11 && unit.unitData.units[unit.savedState].pendingAction == 1
				&& GameCanvas.distance(unit.unitData.units[unit.savedState].x - unit.savedX, unit.unitData.units[unit.savedState].y - unit.savedY) <= 1280) {
			unit.unitData.units[unit.savedState].setIdle();
		}
    }

    // Skill move (animations 29/30 with the ball): the ball stays with the carrier; at the end
    // of the animation the player goes back to idle.
    public static void updateSkillMove(Unit u) {
        PlayerMovement.beginMoveTo(u);
        // The finished check comes after this tick's beginMoveTo, so the last tick still moves
        // with the ball.
        if (u.actionFinished) {
            u.setIdle();
        }
    }
}
