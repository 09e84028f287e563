/**
 * Runs per-tick unit logic that moves the shared Menu.player object and starts its movement modes,
 * with all state held in static fields of Menu, GameCanvas, GameState and Unit. updateUnit keeps
 * Menu.player placed relative to an acting unit, and on the unit's trigger frame it calls
 * PlayerMovement.startMode with a mode chosen from the unit's mode, flags and type. resolveAttack
 * decides whether a unit contests or intercepts the current Unit.ballCarrier. updateAiMovement
 * settles a catch-or-miss check for types 100 to 106 and resets velocity and facing when their
 * action finishes. activateUnit hands a roster slot's control to a unit and sets phase 1, which
 * processUnitState then advances through phases 1 to 4 on later calls.
 */
public final class UnitController {

   /**
    * Picks a trigger frame from the unit type, keeps Menu.player placed relative to the unit while
    * the action plays, and on the trigger frame launches Menu.player and updates the order and
    * selection state. Unlisted types keep trigger frame 1, type 46 uses 3, type 109 uses 4, and
    * every other listed type uses 2.
    */
   public static void updateUnit(Unit unit) {
      // action frame on which the unit's move takes effect
      int triggerFrame = 1;
      switch(unit.unitType) {
         case 12:
            triggerFrame = 2;
            break;
         case 13:
            triggerFrame = 2;
            break;
         case 15:
            triggerFrame = 2;
            break;
         case 18:
            if(unit.height > 0) {
               triggerFrame = 2;
            } else {
               triggerFrame = 2;
            }
            break;
         case 22:
         case 28:
            triggerFrame = 2;
            break;
         case 25:
         case 26:
            triggerFrame = 2;
            break;
         case 46:
            triggerFrame = 3;
            break;
         case 47:
            triggerFrame = 2;
            break;
         case 109:
            triggerFrame = 4;
            break;
         case 110:
            triggerFrame = 2;
      }

      // targetDist is the approximate distance from the unit to Menu.player's target, compared
      // against the unit's own remaining distance below.
      int targetDist = GameCanvas.approxDistance(Menu.player.targetX - unit.x, Menu.player.targetY - unit.y);
      // When the unit's distance is greater than the target's, an unordered mode-4 unit places
      // Menu.player 2048 ahead along its facing, but only while no selection is active. Any other
      // unit snaps Menu.player onto its target, shrinks unit.distance to match, and re-aims
      // desiredFacing at that target.
      if(unit.distance > targetDist) {
         if(unit.mode == 4 && !unit.unitData.ordered) {
            // setVelocityFromDirection leaves the offset in Unit.dx and Unit.dy, which the
            // following lines read back.
            MovementUtil.setVelocityFromDirection(2048, unit.facing);
            if(GameState.selectionState == 0) {
               Menu.player.x = unit.x + Unit.dx;
               Menu.player.y = unit.y + Unit.dy;
            }
         } else {
            Menu.player.x = Menu.player.targetX;
            Menu.player.y = Menu.player.targetY;
            unit.distance = targetDist;
            unit.desiredFacing = MovementUtil.getDirection8(Menu.player.targetX - unit.x, Menu.player.targetY - unit.y);
         }
      }

      // Types 13 and 47 always set posZ and hold Menu.player 1280 ahead of the unit, except during
      // the blend while the unit is still 1280 or more away.
      if(unit.unitType == 13 || unit.unitType == 47) {
         // Base height is 8192 for type 13 and 7168 for type 47.
         int baseSpeed = unit.unitType == 13?8192:7168;
         // The blend multiplies before dividing, so integer truncation applies once. With
         // triggerFrame 2, actionDelay 0, base 8192 and targetSpeed 11192, frame 0 gives 8192 +
         // 3000*2/3 = 10192 and frame 1 gives 8192 + 3000*1/3 = 9192.
         if(unit.frameIndex < triggerFrame) {
            // blend from the unit's speed towards the base speed over the action frames
            Menu.player.posZ = baseSpeed + (unit.targetSpeed - baseSpeed) * (triggerFrame + 1 - unit.frameIndex - unit.actionDelay - 1) / (triggerFrame + 1);
            if(unit.distance < 1280) {
               MovementUtil.setVelocityFromDirection(1280, unit.facing);
               Menu.player.x = unit.x + Unit.dx;
               Menu.player.y = unit.y + Unit.dy;
            }
         } else {
            MovementUtil.setVelocityFromDirection(1280, unit.facing);
            Menu.player.posZ = baseSpeed;
            Menu.player.x = unit.x + Unit.dx;
            Menu.player.y = unit.y + Unit.dy;
         }
      } else if(unit.distance < 1280 && Math.abs(MovementUtil.wrapDirectionDelta(unit.facing, unit.desiredFacing)) <= 1) {
         MovementUtil.setVelocityFromDirection(1280, unit.facing);
         Menu.player.x = unit.x + Unit.dx;
         Menu.player.y = unit.y + Unit.dy;
      }

      // The launch logic below runs only on the frame whose index equals triggerFrame.
      if(unit.frameIndex == triggerFrame) {
         if(unit.unitData.team == 0 && unit.roster.ordered) {
            GameCanvas.running2 = true;
            Menu.soundPlayer.play(12, true);
         }

         // Once a set piece has run for more than 4 ticks, this frame ends the selection and
         // clears the set-piece flag.
         if(GameState.selectionState != 0 && GameState.setPieceTicks > 4) {
            GameState.selectionState = 0;
            GameState.setPieceActive = false;
         }

         // A pending action request for the active unit takes priority. It is cleared,
         // Menu.player's y is clamped to ±86015 and its height is fixed at 7680. Only a mode-3
         // unit then launches movement mode 0 and adds hit-count category 10.
         if(Menu.actionRequested && GameState.activeUnit == unit) {
            unit.refresh();
            Menu.actionRequested = false;
            Menu.player.y = GameCanvas.clamp(Menu.player.y, -86015, 86015);
            Menu.player.posZ = 7680;
            if(unit.mode == 3) {
               PlayerMovement.startMode(0, unit.targetX, unit.targetY, 0, -1, -1);
               GameCanvas.incrementHitCount(unit.unitData.index, 10);
            }
         } else if(unit.unitType == 13) {
            unit.refresh();
            if(unit.mode != 2 && unit.mode != 3) {
               if(unit.mode == 4) {
                  if(unit.unitData.team == 0) {
                     GameCanvas.running2 = true;
                     Menu.soundPlayer.play(5, true);
                  }

                  Menu.actionState = unit.actionCode;
                  PlayerMovement.startMode(2, unit.targetX, unit.targetY, unit.height + (Menu.player.posZ >> 2), -1, -1);
                  GameCanvas.incrementHitCount(unit.unitData.index, 0);
                  // An extra category-1 hit is counted when the target lies within ±9216 in y, the
                  // unit is below height 10240, and targetX lies on the side the team faces
                  // (greater x when facingRight, smaller x otherwise).
                  if(unit.targetY > -9216 && unit.targetY < 9216 && unit.height < 10240 && (unit.unitData.facingRight?unit.targetX > unit.x:unit.targetX < unit.x)) {
                     GameCanvas.incrementHitCount(unit.unitData.index, 1);
                  }
               }
            } else {
               PlayerMovement.startMode(0, unit.targetX, unit.targetY, 0, -1, -1);
               GameCanvas.incrementHitCount(unit.unitData.index, 10);
            }
         } else {
            unit.refresh();
            // In mode 2, flag bit 8 forces actionState 40 before movement mode 0 starts. Sound 9
            // plays only when the player unit is on team 0 and the rank is at least 3.
            if(unit.mode == 2) {
               if((unit.flags & 8) != 0) {
                  Menu.actionState = 40;
               }

               PlayerMovement.startMode(0, unit.targetX, unit.targetY, 0, -1, -1);
               GameCanvas.incrementHitCount(unit.unitData.index, 10);
               if(Unit.playerUnit.unitData.team == 0 && Unit.playerRank >= 3) {
                  GameCanvas.running2 = true;
                  Menu.soundPlayer.play(9, true);
               }

               int sector = unit.unitData.toTile(unit.targetX);
               // Reserves the team index for a team-1 non-leader (memberIndex != 0) only when no
               // unit is stored for that index and the target's tile lies above 0, below the tile
               // of x 92160, and above the unit's own tile. The target must also be closer than
               // 65536.
               if(unit.unitData.team == 1 && unit.memberIndex != 0 && Unit.unitsByIndex[unit.unitData.index] == null && sector > 0 && sector < unit.unitData.toTile(92160) && sector > unit.unitData.toTile(unit.x) && GameCanvas.approxDistance(unit.targetX - unit.x, unit.targetY - unit.y) < 65536) {
                  Unit.reservedFlags[unit.unitData.index] = true;
               }
            } else if(unit.mode == 3) {
               // In mode 3, a leader starts mode 10 for type 110 and mode 1 otherwise. subState 4
               // is consumed (reset to -1) and starts mode 1.
               if(unit.memberIndex == 0) {
                  if(unit.unitType == 110) {
                     PlayerMovement.startMode(10, unit.targetX, unit.targetY, unit.height, -1, -1);
                  } else {
                     PlayerMovement.startMode(1, unit.targetX, unit.targetY, unit.height, -1, -1);
                  }
               } else if(unit.subState == 4) {
                  unit.subState = -1;
                  PlayerMovement.startMode(1, unit.targetX, unit.targetY, unit.height, -1, -1);
               } else if(!unit.unitData.facingRight?unit.x < 49152:unit.x > -49152) {
                  if((unit.flags & 2) != 0) {
                     if(unit.unitData.team == 0) {
                        GameCanvas.running2 = true;
                        Menu.soundPlayer.play(8, true);
                     }

                     Menu.actionState = unit.actionCode;
                     PlayerMovement.startMode(10, unit.targetX, unit.targetY, unit.height, 150, 0);
                  } else {
                     Menu.actionState = unit.actionCode;
                     PlayerMovement.startMode(10, unit.targetX, unit.targetY, unit.height, -1, -1);
                  }
               } else {
                  PlayerMovement.startMode(1, unit.targetX, unit.targetY, unit.height, -1, -1);
               }

               // Every mode-3 branch adds hit-count category 10.
               GameCanvas.incrementHitCount(unit.unitData.index, 10);
            } else if(unit.mode == 4) {
               // In mode 4 the sound chain runs only when the player unit is on team 0 and
               // gameMode is not 99. The first match wins: type 47 plays 6, flag 4 with rank at
               // least 6 plays 2, flag 2 with height above 0 plays 3, rank below 6 plays 0, an
               // ordered unit plays 4, and anything else plays 1.
               unit.setPhase(1);
               if(Unit.playerUnit.unitData.team == 0 && GameCanvas.gameMode != 99) {
                  if(unit.unitType == 47) {
                     GameCanvas.running2 = true;
                     Menu.soundPlayer.play(6, true);
                  } else if((unit.flags & 4) != 0 && Unit.playerRank >= 6) {
                     GameCanvas.running2 = true;
                     Menu.soundPlayer.play(2, true);
                  } else if((unit.flags & 2) != 0 && unit.height > 0) {
                     GameCanvas.running2 = true;
                     Menu.soundPlayer.play(3, true);
                  } else if(Unit.playerRank < 6) {
                     GameCanvas.running2 = true;
                     Menu.soundPlayer.play(0, true);
                  } else if(unit.unitData.ordered) {
                     GameCanvas.running2 = true;
                     Menu.soundPlayer.play(4, true);
                  } else {
                     GameCanvas.running2 = true;
                     Menu.soundPlayer.play(1, true);
                  }
               }

               Menu.actionState = unit.actionCode;
               // Mode 9 needs flag 4 plus either team 0 with rank at least 6, or team 1 with a
               // randomRange(0, 1) roll of 0. Failing that, flag 2 with positive height and a 0
               // roll launches mode 2 with the extra arguments 150 and 0.
               if((unit.flags & 4) != 0 && (unit.unitData.team == 0 && Unit.playerRank >= 6 || unit.unitData.team == 1 && GameCanvas.randomRange(0, 1) == 0)) {
                  PlayerMovement.startMode(9, unit.targetX, unit.targetY, unit.height, -1, -1);
               } else if((unit.flags & 2) != 0 && unit.height > 0 && GameCanvas.randomRange(0, 1) == 0) {
                  PlayerMovement.startMode(2, unit.targetX, unit.targetY, unit.height, 150, 0);
               } else {
                  PlayerMovement.startMode(2, unit.targetX, unit.targetY, unit.height, -1, -1);
               }

               // Projects Menu.player's new position so the HUD focus follows it. actionCode 0
               // also locks the camera.
               GameCanvas.projectFromGrid(Menu.player.x, Menu.player.y, Menu.player.posZ);
               Menu.hud.focusX = GameCanvas.cameraX;
               Menu.hud.focusY = GameCanvas.cameraY2;
               if(unit.actionCode == 0) {
                  GameCanvas.lockCamera = true;
               }

               Menu.hud.show(0, true);
               GameCanvas.incrementHitCount(unit.unitData.index, 0);
               if(unit.targetY > -9216 && unit.targetY < 9216 && unit.height < 10240 && (unit.unitData.facingRight?unit.targetX > unit.x:unit.targetX < unit.x)) {
                  GameCanvas.incrementHitCount(unit.unitData.index, 1);
               }
            }
         }

         // The order flag is recomputed for the next action. It needs inputMode 1 or 10, at least
         // 30720 idle ticks, and either a non-leader or an aim tile above -4. The flag is mirrored
         // to the roster, and lastIndex is what activateUnit later compares against.
         unit.unitData.ordered = (Menu.inputMode == 10 || Menu.inputMode == 1) && Menu.idleTicks >= 30720 && (unit.memberIndex != 0 || unit.unitData.toTile(Menu.player.aimX) > -4);
         unit.roster.ordered = unit.unitData.ordered;
         GameState.lastIndex = unit.unitData.index;
         Menu.idleTicks = 0;
         // While a selection is active, running2 is cleared even if a sound above set it.
         if(GameState.selectionState != 0) {
            GameCanvas.running2 = false;
         }
      }

   }

   /**
    * Acts only when a carrier exists on another index; otherwise the unit's reactionState is reset
    * to 0. A leader inside its own area intercepts within 3072. Other units snap to desiredFacing
    * and reach max(3328, sightRange), but only while posZ is at most 6656 and Unit.blocked is
    * false.
    */
   public static void resolveAttack(Unit unit) {
      if(Unit.ballCarrier != null && Unit.ballCarrier.unitData.index != unit.unitData.index) {
         boolean intercept;
         if(unit.memberIndex == 0 && unit.unitData.containsPoint(unit.x, unit.y)) {
            intercept = unit.distance <= 3072;
         } else {
            unit.facing = unit.desiredFacing;
            intercept = (3328 > unit.sightRange?unit.distance <= 3328:unit.distance <= unit.sightRange) && Menu.player.posZ <= 6656;
            if(intercept && Unit.blocked) {
               intercept = false;
            }

            // A steal contest needs the carrier within 3328, the unit inside the carrier's range,
            // near-matching facings, and either difficulty above 1 or a randomRange(0, 2) roll of
            // 0.
            if(intercept && GameCanvas.approxDistance(unit.x - Unit.ballCarrier.x, unit.y - Unit.ballCarrier.y) < 3328 && Unit.ballCarrier.inRangeOf(unit.x, unit.y) && MovementUtil.isDirectionNear(unit.facing, Unit.ballCarrier.facing) && (GameCanvas.difficulty > 1 || GameCanvas.randomRange(0, 2) == 0)) {
               // Threat lowers the 0 to 9 roll: above 100 by 3, above 80 by 2, above 60 by 1. With
               // threat 90 and roll 6, the result 4 is under 5, so a team-1 unit wins. A team-0
               // unit needs a result under 2.
               int roll = GameCanvas.randomRange(0, 9);
               if(unit.threat > 100) {
                  roll -= 3;
               } else if(unit.threat > 80) {
                  roll -= 2;
               } else if(unit.threat > 60) {
                  --roll;
               }

               if(roll < 5 && unit.unitData.team == 1 || roll < 2 && unit.unitData.team == 0) {
                  intercept = false;
                  Unit.ballCarrier.setAnim(17);
                  Unit.ballCarrier.velX = 0;
                  Unit.ballCarrier.velY = 0;
                  // Only a carrier in mode 0 or 1 becomes the focus unit. pendingTarget ends as
                  // index << 8 plus memberIndex; index 3 with member 2 gives 770.
                  if(Unit.ballCarrier.mode == 0 || Unit.ballCarrier.mode == 1) {
                     GameState.focusUnit = Unit.ballCarrier;
                     GameCanvas.pendingTarget = GameState.focusUnit.memberIndex;
                     GameCanvas.pendingTarget = 0;
                     GameCanvas.pendingTarget = GameState.focusUnit.unitData.index << 8;
                     GameCanvas.pendingTarget += GameState.focusUnit.memberIndex;
                  } else {
                     GameState.focusUnit = null;
                  }

                  int stanceRoll = GameCanvas.randomRange(0, 99);
                  // An AI-controlled team takes behavior 1 on a stance roll below 50, and any
                  // other team on a roll below 25.
                  if(unit.unitData.isAiControlled()) {
                     if(stanceRoll < 50) {
                        unit.setBehavior(1);
                     } else {
                        unit.setBehavior(0);
                     }
                  } else if(stanceRoll < 25) {
                     unit.setBehavior(1);
                  } else {
                     unit.setBehavior(0);
                  }
               }
            }
         }

         if(intercept) {
            int delay;
            // A roll of 0 or less from randomRange(0, 9) gives the carrier animation 17 with delay
            // 20; otherwise it gets animation 16 with delay 5.
            if(GameCanvas.randomRange(0, 9) <= 0) {
               Unit.ballCarrier.setAnim(17);
               delay = 20;
            } else {
               Unit.ballCarrier.setAnim(16);
               delay = 5;
            }

            // A team-1 carrier whose doubled moveCooldown exceeds the delay uses moveCooldown
            // itself. With delay 5 and cooldown 3, 6 > 5, so the delay becomes 3.
            if(Unit.ballCarrier.unitData.team == 1 && Unit.ballCarrier.moveCooldown << 1 > delay) {
               delay = Unit.ballCarrier.moveCooldown;
            }

            if(GameCanvas.difficulty == 5) {
               delay += 3;
            }

            Unit.ballCarrier.setCooldown(delay);
            Unit.ballCarrier.refresh();
            // In mode 7 the unit only stops. When its facing is within one step of the player
            // unit's facing and a 0 to 9 roll is under 2, it switches to behavior 0 and returns
            // before lastAttacker is set.
            if(unit.mode == 7) {
               unit.stopMoving();
               if(Math.abs(MovementUtil.wrapDirectionDelta(unit.facing, Unit.playerUnit.facing)) <= 1 && GameCanvas.randomRange(0, 9) < 2) {
                  unit.setBehavior(0);
                  return;
               }
            } else {
               Unit receiver = null;
               // facing the player head-on: pick one of the two at random
               if(unit.facing == (Unit.playerUnit.facing + 4 & 7)) {
                  // The opposite direction is (facing + 4) & 7; a player facing 6 gives 10 & 7 =
                  // 2.
                  if(GameCanvas.randomRange(0, 1) == 0) {
                     receiver = Unit.playerUnit;
                  } else {
                     receiver = unit;
                  }
               }

               unit.stopMoving();
               unit.refresh();
               // With a receiver, Menu.player gets a fixed velocity of 5184 and is steered toward
               // it. Otherwise Menu.player is launched in mode 5 toward a point 5120 ahead, and
               // bit 256 is cleared from the idle, pressed and released key masks, since -257 is
               // ~256.
               if(receiver != null) {
                  Menu.player.velX = 5184;
                  Menu.player.velY = 5184;
                  PlayerMovement.steerAi(receiver);
               } else {
                  MovementUtil.setVelocityFromDirection(5120, unit.facing);
                  PlayerMovement.startMode(5, Menu.player.x + Unit.dx, Menu.player.y + Unit.dy, 0, -1, -1);
                  GameCanvas.idleTicks &= -257;
                  GameCanvas.keysPressed &= -257;
                  GameCanvas.keysReleased &= -257;
               }

               Unit.lastAttacker = unit;
               if(GameState.selectionState == 0) {
                  unit.subState = 1;
               }

            }
         }
      } else {
         unit.reactionState = 0;
      }
   }

   /**
    * Handles types 100 to 106. When no carrier exists, the spawn timer is at least -1 and the unit
    * can act, it decides whether the unit catches Menu.player (caught stays 1) or misses it
    * (caught becomes 0). After that it syncs the position, stops movement on set frames, and
    * resets facing and cooldown when the action finishes.
    */
   public static void updateAiMovement(Unit unit) {
      int caught = 1;
      if(unit.unitType >= 100 && unit.unitType <= 106) {
         if(Unit.ballCarrier == null && Unit.spawnTimer >= -1 && unit.canAct()) {
            int ballSpeed = GameCanvas.approxDistance(Menu.player.velX, Menu.player.velY);
            boolean specialType = unit.unitType >= 100 && unit.unitType <= 106;
            // The aim counts only beyond ±18 after shifting out 8 bits. wrongSide compares the aim
            // side with facingRight: aiming along the facing is wrong for types 101, 104 and 106,
            // aiming against it is wrong for 100, 103 and 105, and type 102 is never on the wrong
            // side.
            boolean aimAgainstFacing = Menu.player.aimY >> 8 > 18 && !unit.unitData.facingRight || Menu.player.aimY >> 8 < -18 && unit.unitData.facingRight;
            boolean aimWithFacing = Menu.player.aimY >> 8 > 18 && unit.unitData.facingRight || Menu.player.aimY >> 8 < -18 && !unit.unitData.facingRight;
            boolean wrongSide = aimWithFacing && (unit.unitType == 101 || unit.unitType == 104 || unit.unitType == 106) || aimAgainstFacing && (unit.unitType == 100 || unit.unitType == 103 || unit.unitType == 105);
            // Only a positive speed excess over lastAttack can cause a miss. A wrong-side unit
            // always misses. Otherwise the penalty is excess / 1280 capped at 2, and the unit
            // misses when randomRange(0, 4) < penalty + 2. An excess of 2600 gives penalty 2 and a
            // miss on rolls under 4, while an excess of 500 gives penalty 0 and a miss on rolls
            // under 2.
            if((Unit.lastTarget == null || Unit.lastTarget.unitData.index != unit.unitData.index) && (specialType || unit.hasTargetInRange())) {
               int excess = ballSpeed - unit.lastAttack;
               if(excess > 0) {
                  if(wrongSide) {
                     caught = 0;
                  } else {
                     int penalty = excess / 1280;
                     if(penalty > 2) {
                        penalty = 2;
                     }

                     if(GameCanvas.randomRange(0, 4) < penalty + 2) {
                        caught = 0;
                     }
                  }
               }
            }

            // A catch moves Menu.player onto the unit and copies its velocity with zero vertical
            // speed. Height becomes 5120 for types 100 and 101, unit.speed for 102 to 104, and
            // stays unchanged for 105 and 106.
            if(caught != 0) {
               if(unit.unitData.team == 0) {
                  GameCanvas.running2 = true;
                  Menu.soundPlayer.play(15, true);
               }

               Menu.player.x = unit.x;
               Menu.player.y = unit.y;
               if(unit.unitType != 100 && unit.unitType != 101) {
                  if(unit.unitType != 105 && unit.unitType != 106) {
                     Menu.player.posZ = unit.speed;
                  }
               } else {
                  Menu.player.posZ = 5120;
               }

               Menu.player.velX = unit.velX;
               Menu.player.velY = unit.velY;
               Menu.player.velZ = 0;
               unit.stopMoving();
               unit.frames++;
            } else {
               if(unit.unitData.team == 0) {
                  GameCanvas.running2 = true;
                  Menu.soundPlayer.play(16, true);
               }

               PlayerMovement.steerAi(unit);
               unit.stopMoving();
               unit.refresh();
               unit.frames++;
            }
         } else if(Unit.spawnTimer < -1 && (unit.unitType == 103 || unit.unitType == 104) && unit.frameIndex < 4) {
            resolveAttack(unit);
         }

         ++Unit.tickCount;
      }

      // This runs for every unit type, not only 100 to 106.
      if(unit.needsSync) {
         PlayerMovement.resetPosition(Menu.player.x, Menu.player.y);
         Menu.cameraDirty = true;
      }

      // Movement stops at frame 4 for types 103 and 104 and at frame 7 for types 100 and 101.
      if((unit.unitType == 103 || unit.unitType == 104) && unit.frameIndex == 4 || (unit.unitType == 101 || unit.unitType == 100) && unit.frameIndex == 7) {
         unit.velY = 0;
         unit.velX = 0;
      }

      if(unit.actionFinished) {
         // Types outside 100 to 106 get a reduced cooldown when the action ends: a quarter for
         // type 107 and a half for the rest. A type-107 unit still needing sync finishes
         // immediately instead.
         if(unit.unitType != 100 && unit.unitType != 101 && unit.unitType != 105 && unit.unitType != 106 && (unit.unitType < 102 || unit.unitType > 104)) {
            if(unit.unitType == 107) {
               if(unit.needsSync) {
                  unit.finishAction();
                  return;
               }

               unit.setCooldown(unit.moveCooldown >> 2);
            } else {
               unit.setCooldown(unit.moveCooldown >> 1);
            }

         } else {
            unit.velX = 0;
            unit.velY = 0;
            if(unit.unitType == 103) {
               // Both formulas give an odd direction. For type 103, facing 0 gives ((7 / 2 * 2) +
               // 3) & 7 = 1 and facing 2 gives 3. Type 104 adds 7 instead, so facing 0 gives 13 &
               // 7 = 5.
               unit.pendingFacing = unit.facing = (unit.facing - 1 & 7) / 2 * 2 + 3 & 7;
            } else if(unit.unitType == 104) {
               unit.pendingFacing = unit.facing = (unit.facing - 1 & 7) / 2 * 2 + 7 & 7;
            } else if(unit.unitType != 100 && unit.unitType != 105) {
               // Types 101 and 106 face 2 on the positive-x side and 0 otherwise. Types 100 and
               // 105 face the reverse, and type 102 keeps its facing.
               if(unit.unitType == 101 || unit.unitType == 106) {
                  unit.pendingFacing = unit.facing = unit.x > 0?2:0;
               }
            } else {
               unit.pendingFacing = unit.facing = unit.x > 0?0:2;
            }

            unit.setAnim(107);
         }
      }
   }

   /**
    * Does nothing for a unit that is already controlled. Otherwise control of the unit's slot
    * passes from the previous holder to this unit, and phase 1 makes the next processUnitState
    * call plan a move. spareUnit is recorded when a different unit held the slot and the new unit
    * is on screen.
    */
   public static void activateUnit(Unit unit) {
      if(!unit.playerControlled) {
         if(Unit.slots[unit.unitData.index] != null) {
            Unit.slots[unit.unitData.index].playerControlled = false;
         }

         unit.playerControlled = true;
         unit.phase = 1;
         if(Unit.slots[unit.unitData.index] != unit && GameCanvas.isOnScreen(unit)) {
            Unit.spareUnit = unit;
         }

         Unit.slots[unit.unitData.index] = unit;
         unit.unitData.stuckTimer = 0;
         unit.idleTimer = 0;
         unit.inCombat = false;
         unit.needsRefresh = true;
         if(unit.unitData.ordered) {
            int roll = GameCanvas.randomRange(0, 99);
            int anim;
            // For the index that acted last, a leader player unit gives animation 0. Otherwise a 0
            // to 99 roll picks by bands of 20: 3, 4, 2, 1, then 0, so a roll of 47 gives 2. Any
            // other index gets 0.
            if(unit.unitData.index == GameState.lastIndex) {
               if(Unit.playerUnit != null && Unit.playerUnit.memberIndex == 0) {
                  anim = 0;
               } else if(roll < 20) {
                  anim = 3;
               } else if(roll < 40) {
                  anim = 4;
               } else if(roll < 60) {
                  anim = 2;
               } else if(roll < 80) {
                  anim = 1;
               } else {
                  anim = 0;
               }
            } else {
               anim = Unit.playerUnit != null && (Unit.playerUnit.memberIndex == 0 || Unit.playerUnit.isIdle())?0:0;
            }

            unit.unitData.setAnim(anim);
            int destDirection = MovementUtil.getDirection8(unit.unitData.destX - unit.x, unit.unitData.destY - unit.y);
            // Only team-0 units turn toward their destination, and only when their facing differs
            // from it.
            if(unit.unitData.team == 0 && MovementUtil.wrapDirectionDelta(unit.facing, destDirection) != 0) {
               unit.turnTo(destDirection);
            }
         }

      }
   }

   /**
    * inputDirection is -1 when there is no input. Phase 1 plans a move, phase 2 follows it until
    * reached, phase 3 waits for the action or hold to end, and phase 4 follows touch or pending
    * input.
    */
   public static void processUnitState(int inputDirection, Unit unit) {
      if(inputDirection != -1) {
         unit.applyTurn(inputDirection);
      }

      switch(unit.phase) {
         case 1:
            boolean useAltRoute = false;
            // An unordered unit heads for the aim point, or for the nav point when inputMode is 1
            // or 10 and navState is 1. A held touch overrides this with the aim point, or with
            // Menu.player's position in inputMode 0.
            if(!unit.unitData.ordered) {
               int goalX = Menu.player.aimX;
               int goalY = Menu.player.aimY;
               if((Menu.inputMode == 1 || Menu.inputMode == 10) && unit.unitData.navState == 1) {
                  unit.unitData.setAnim(1);
                  goalX = unit.unitData.navX;
                  goalY = unit.unitData.navY;
               }

               MovementUtil.countStepsToRange(unit.routeIndex, unit.x, unit.y, Menu.player.aimX, Menu.player.aimY);
               if(Menu.touchHeld) {
                  if(Menu.inputMode != 0) {
                     unit.moveTo(Menu.player.aimX, Menu.player.aimY, true);
                  } else {
                     unit.moveTo(Menu.player.x, Menu.player.y, true);
                  }
               } else {
                  unit.moveTo(goalX, goalY, false);
               }

               unit.phase = 2;
            } else {
               // An ordered unit counts steps on its route plus pathOffset and falls back to the
               // alternative route when that exceeds stepsLeft. With stepsLeft 5 and 3 steps,
               // stepsLeft drops to 4 and the unit stays in phase 1. An exact match moves to the
               // nav point. More steps cancel the order and move to the aim point, clamped to
               // ±135168 and ±86016.
               int steps = MovementUtil.countStepsToRange(unit.routeIndex, unit.x, unit.y, unit.unitData.navX, unit.unitData.navY) + unit.unitData.pathOffset;
               if(steps > unit.unitData.stepsLeft) {
                  steps = MovementUtil.countStepsToRange(unit.altRouteIndex, unit.x, unit.y, unit.unitData.navX, unit.unitData.navY) + unit.unitData.pathOffset;
                  useAltRoute = true;
               }

               if(steps < unit.unitData.stepsLeft) {
                  --unit.unitData.stepsLeft;
                  return;
               }

               if(steps == unit.unitData.stepsLeft) {
                  unit.moveTo(unit.unitData.navX, unit.unitData.navY, useAltRoute);
               } else {
                  unit.moveTo(GameCanvas.clamp(Menu.player.aimX, -135168, 135168), GameCanvas.clamp(Menu.player.aimY, -86016, 86016), true);
                  unit.unitData.ordered = false;
                  unit.unitData.stuckTimer = 0;
               }

               unit.unitData.stepsLeft = -1;
               // An ordered move skips phases 2 and 3 and goes straight to phase 4.
               unit.phase = 4;
            }
            break;
         case 2:
            if(unit.reachedTarget) {
               // On arrival the unit turns only if neither its facing nor its pending facing
               // matches desiredFacing, it is not in state 4, and no target is in range.
               if(unit.facing != unit.desiredFacing && unit.pendingFacing != unit.desiredFacing && !unit.isInState(4) && !unit.hasTargetInRange()) {
                  unit.turnTo(-1);
               }

               unit.phase = 3;
            } else if(Menu.touchHeld) {
               if(Menu.inputMode != 0) {
                  unit.moveTo(Menu.player.aimX, Menu.player.aimY, true);
               } else {
                  unit.moveTo(Menu.player.x, Menu.player.y, true);
               }
            }
            break;
         case 3:
            if(unit.actionFinished || unit.holdFinished) {
               unit.phase = 4;
            }
            break;
         case 4:
            if(Menu.touchHeld) {
               if(Menu.inputMode == 0 && Menu.inputMode != 6) {
                  unit.moveTo(Menu.player.x, Menu.player.y, true);
               } else {
                  unit.moveTo(Menu.player.aimX, Menu.player.aimY, true);
               }
            } else if(unit.hasPending) {
               if(Menu.inputMode == 6) {
                  unit.moveTo(Menu.player.x, Menu.player.y, true);
               } else if(Menu.inputMode == 0 && inputDirection != -1 && MovementUtil.isDirectionNear(inputDirection, unit.desiredFacing)) {
                  unit.moveTo(Menu.player.x, Menu.player.y, false);
               }
            }
      }

   }
}
