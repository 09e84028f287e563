/**
 * Per-frame AI state machine dispatcher for battle units.
 */
public final class CreatureAi {

	/**
	 * Main per-frame AI update.
	 * Dispatches to state-specific AI updates based on the unit's state.
	 */
	public static void updateCreature(Unit pThis) {
		// A nonzero aiLock skips the whole frame, including player input and the possession and
		// receive counters below.
		if (pThis.aiLock != 0) {
			return;
		}

		//Handle input if player is controlling
		if (pThis.playerControlled && GameState.lastInputFrame != GameCanvas.frameCount) {
			handleInput(pThis);
		}

		//Unit that only turns towards and reacts to the ball
		if (pThis.watchesBall) {
			// Units that watch Menu.player take one of eight facings toward it. They reset to idle
			// only when that facing changes, so an unchanged facing does not restart the idle
			// animation every frame.
			int rng = MovementUtil.getDirection8(Menu.player.x - pThis.x, Menu.player.y - pThis.y);

			if (pThis.facing != rng) {
				pThis.facing = rng;
				pThis.pendingFacing = rng;
				pThis.setIdle();
			}

			// Inside a distance of 12800, a Menu.player posZ above 2560 plays animation 13.
			// Otherwise the unit's health is zeroed and its slot in unitData.removed is flagged.
			if (pThis.distance < 12800) {
				if (Menu.player.posZ > 2560) {
					pThis.setAnim(13);
				} else {
					pThis.health = 0;
					pThis.unitData.removed[pThis.memberIndex] = true;
				}
			}

			// Type 13 is also removed once its action finishes. The return below keeps watcher
			// units out of the state machine entirely.
			if (pThis.unitType == 13 && ((Menu) pThis).actionFinished) {
				pThis.health = 0;
				pThis.unitData.removed[pThis.memberIndex] = true;
			}
			return;
		}

		// These static counters advance once per frame for whichever unit holds the ball or is the
		// pass receiver. Mode 8 below reads possessionTicks to force an automatic kick.
		if (pThis.hasBall) {
			Unit.possessionTicks++;
		} else if (Unit.passReceiver == pThis) {
			Unit.receiveTicks++;
		}

		//AI state machine
		if (pThis.controlState == 0) {
			// In controlState 0 the unit follows the roster member at followIndex. Within 3328 the
			// two members are linked and this unit heads for the home point.
			Unit followed = pThis.roster.units[pThis.followIndex];
			int rng = GameCanvas.distance(followed.x - pThis.x, followed.y - pThis.y);

			if (rng < 3328) {
				pThis.unitData.linkMembers(pThis.memberIndex, pThis.followIndex);
				pThis.moveTo(GameState.homeX, GameState.homeY, false);
			} else {
				// This call, with magnitude 1280 and the followed unit's facing, precedes the read
				// of the shared Unit.dx/Unit.dy offsets on the next line, so the two lines must
				// stay in this order.
				MovementUtil.setVelocityFromDirection(1280, followed.facing);
				pThis.moveTo(followed.x + Unit.dx, followed.y + Unit.dy, true);
			}
		}

		if (pThis.dribbling) {
			// Dribbling with the ball in sequences 126 to 129 rewinds the animation instead of
			// letting it end. Each rewind spends one count from frameDurations, which is edited in
			// place. A previous frame with duration 3, for example, allows three step-backs.
			if (pThis.hasBall && pThis.sequenceId >= 126 && pThis.sequenceId <= 129) {
				// The index check keeps frameIndex + 1 inside the array. A negative duration on
				// the next frame marks the action finished.
				if (pThis.frameIndex < pThis.frameDurations.length - 1 && pThis.frameDurations[pThis.frameIndex + 1] < 0) {
					((Menu)pThis).actionFinished = true;
				} else if (((Menu)pThis).actionFinished) {
					// If the action is already finished and the current frame still has count
					// left, the unit steps back one frame and clears the finished flag, so the
					// sequence keeps playing.
					if (pThis.frameDurations[pThis.frameIndex] > 0) {
						pThis.frameDurations[pThis.frameIndex] -= 1;
						pThis.frameIndex = pThis.frameIndex - 1;

						((Menu)pThis).actionFinished = false;
					}
				} else if (pThis.frameIndex > 0 && pThis.frameDurations[pThis.frameIndex - 1] > 0) {
					pThis.frameDurations[pThis.frameIndex - 1] -= 1;
					pThis.frameIndex = pThis.frameIndex - 1;
				}
			}
		}

		// Dispatch on the unit's mode. Most branches wait for actionFinished before choosing the
		// next step.
		switch (pThis.mode) {

		case 0:
		case 1:
			// Modes 0 and 1 choose a new action only once the action or the hold has finished.
			// pendingAction 7 always retreats first.
			if (((Menu)pThis).actionFinished || ((Menu)pThis).holdFinished) {
				if (pThis.pendingAction == 7) {
					UnitAiController.startRetreat(false, pThis);
				} else if (pThis.isInReach()) {
					// In reach, the unit attacks when player-controlled, when it is member 0
					// standing inside its unitData area, when its reversed facing ((facing + 4) &
					// 7) is not far from the ball carrier's facing, or when randomRange(0, 2)
					// gives at least 1. Otherwise it counters.
					if (pThis.playerControlled
							|| ((pThis.memberIndex == 0 && pThis.unitData.containsPoint(pThis.x, pThis.y)) ||
								(!MovementUtil.isDirectionFar((pThis.facing + 4) & 7, Unit.ballCarrier.facing)
								|| GameCanvas.randomRange(0, 2) >= 1))) {
						pThis.attack();
					} else {
						pThis.counterAttack();
					}
				} else if ((pThis.pendingFacing & 7) != (pThis.facing & 7)) {
					if (pThis.shouldKnockDown()) {
						pThis.knockDown();
					} else if (pThis.shouldReact()) {
						UnitAiController.decideAction(pThis);
					} else if (Unit.ballHolder != pThis || pThis.facing != pThis.desiredFacing) {
						UnitAiController.updateMovement(pThis);
					}
				} else {
					// With the facing settled, pendingAction selects the step. Values 7, 9, 10 and
					// any unlisted value do nothing here.
					switch (pThis.pendingAction) {
					case 0:
						pThis.setIdle();
						break;
					case 1:
						UnitMovement.updateUnit(pThis);
						break;
					case 2:
						UnitMovement.setAction(2, false, pThis);
						break;
					case 3:
						UnitMovement.setAction(3, false, pThis);
						break;
					case 4:
						UnitMovement.setAction(4, false, pThis);
						break;
					case 5:
						pThis.attack();
						break;
					case 6:
						pThis.counterAttack();
						break;

					case 8:
						pThis.specialMove();
						break;

					case 11:
						UnitMovement.handleAction(pThis);
						break;
					default:
						break;
					}

					// The knockdown and reaction checks run after the action so they can still
					// override it in the same frame.
					if (pThis.shouldKnockDown()) {
						pThis.knockDown();
					} else if (pThis.shouldReact()) {
						UnitAiController.decideAction(pThis);
					}
				}
			} else if (MovementUtil.isInterruptible(pThis.unitType)) {
				if (pThis.shouldKnockDown()) {
					pThis.knockDown();
				} else if (pThis.shouldReact()) {
					UnitAiController.decideAction(pThis);
				}
			} else if ((pThis.unitType == 29 || pThis.unitType == 30) && pThis.hasBall) {
				UnitMovement.updateSkillMove(pThis);
			}
			break;
		case 2:
		case 3:
		case 4:
			// When a mode 2 to 4 action ends, a y position beyond ±86016 is snapped back to that
			// bound. Otherwise speed is halved with a shift, so 10 becomes 5 and 1 becomes 0.
			if (((Menu)pThis).actionFinished) {
				if (pThis.unitType == 47) {
					pThis.resetPose();
				} else if (pThis.y > 86016) {
					// Clamp the vertical position to the allowed range.
					pThis.setIdle();
					pThis.moveTo(pThis.x,
							86016, false);
				} else if (pThis.y < -86016) {
					pThis.setIdle();
					pThis.moveTo(pThis.x,
							-86016, false);
				} else {
					pThis.setSpeed(pThis.speed >> 1);
				}
			} else if (pThis.hasBall){
				UnitController.updateUnit(pThis);
			} else {
				if (pThis.unitType == 15) {
					// This branch already requires type 15, so the threshold is 2 and frames
					// advance only from frame index 2 onward.
					if (pThis.frameIndex >= (pThis.unitType == 15 ? 2 : 1)) {
						pThis.updateFrame();
					}

					if (pThis.velX != 0 || pThis.velY != 0) {
						UnitAiController.performAttack(pThis);
					}
				} else if (pThis.mode == 2) {
					// Mode 2 consumes the switch request that handleInput sets on a double-tap,
					// clearing it first so it is handled once. Member 0 never switches.
					if (Unit.switchRequested[pThis.unitData.index]) {
						Unit.switchRequested[pThis.unitData.index] = false;
						if (pThis.memberIndex != 0) {
							pThis.switchPlayer();

							// When the switch leaves no active members, a zero-power charge in
							// mode 5 is armed for handleInput. The break then leaves the switch.
							if (pThis.unitData.activeCount == 0) {
								Unit.chargeMode = 5;
								Unit.chargePower = 0;
								break;
							}
						}
					}
				}
			}
			break;
		case 5:
			// Mode 5 resolves the attack only during the first four frames. At the end, speed
			// rises by 2 if any unit carries the ball; otherwise the unit idles.
			if (((Menu)pThis).actionFinished) {
				pThis.finishMove();

				if (Unit.ballCarrier != null) {
					pThis.setSpeed(pThis.speed + 2);
				} else {
					pThis.setIdle();
				}
			} else {
				if (pThis.frameIndex < 4) {
					UnitController.resolveAttack(pThis);
				}
			}
			break;
		case 6:
			// Mode 6 follows the same pattern as mode 5, but target contact is checked only while
			// frameIndex is below 3.
			if (((Menu)pThis).actionFinished) {
				pThis.finishMove();

				if (Unit.ballCarrier != null) {
					pThis.setSpeed(pThis.speed + 2);
				} else {
					pThis.setIdle();
				}
			} else {
				if (pThis.frameIndex < 3) {
					UnitAiController.handleTargetContact(pThis);
				}
			}
			break;
		case 7:
			UnitController.updateAiMovement(pThis);
			break;
		case 8:
			// Key bits 1, 16, 64 and 4 select target indices 1, 5, 7 and 3. The checks are not
			// exclusive, so when several keys are pressed, the last one (bit 4, index 3) wins.
			if (!pThis.hasBall) {
				pThis.setRunning(false);
			}

			int index = -1;

			if (GameCanvas.pressed(1)) {
				index = 1;
			}
			if (GameCanvas.pressed(16)) {
				index = 5;
			}
			if (GameCanvas.pressed(64)) {
				index = 7;
			}
			if (GameCanvas.pressed(4)) {
				index = 3;
			}

			if (GameState.selectedUnit != null) {
				if (index != -1) {
					// On success, Unit.orderTargetFacing serves as the index of the newly selected
					// unit within the current team.
					if (GameState.selectedUnit.findTarget(index, 4)) {
						GameState.selectedUnit = GameState.currentTeam.units[Unit.orderTargetFacing];
					}
				}

				// The cursor first receives grid coordinates. projectFromGrid then leaves the
				// screen position in GameCanvas.cameraX/cameraY2, which replaces them.
				GameState.cursorScreenX = GameState.selectedUnit.x;
				GameState.cursorScreenY = GameState.selectedUnit.y;
				GameCanvas.projectFromGrid(GameState.cursorScreenX, GameState.cursorScreenY,0);
				GameState.cursorScreenX = GameCanvas.cameraX;
				GameState.cursorScreenY = GameCanvas.cameraY2;
			}

			if (pThis.playerControlled) {
				// A player-controlled unit holding the ball for more than 100 frames kicks with
				// strength 5120 toward the target found along its facing.
				if (Unit.possessionTicks > 100) {
					pThis.findTarget(pThis.facing, 3);
					pThis.kickTo(Unit.orderTargetX, Unit.orderTargetY, 5120);
				}
			}

			if (((Menu)pThis).actionFinished) {
				// Types 103 and 104 flag a restart, stop play and switch to animation 107. Type
				// 108 starts an attack only outside replay, in phase 0 and outside its unitData
				// area.
				if (pThis.unitType == 104 || pThis.unitType == 103) {
					Menu.restartPending = true;
					Unit.inPlay = false;

					pThis.setAnim(107);
				} else if (pThis.unitType == 107) {
					pThis.specialMove();
				} else if (GameCanvas.replayState == 0 && pThis.unitType == 108
						&& GameState.phase == 0 && !pThis.unitData.containsPoint(pThis.x, pThis.y)) {
					pThis.startAttack(0);
				} else {
					// Before launching, a queued action 3 stores the current target and height as
					// the last aim.
					if (pThis.pendingAction == 3) {
						pThis.lastAimX = pThis.targetX;
						pThis.lastAimY = pThis.targetY;
						pThis.lastAimZ = pThis.height;

						pThis.launch();
					}
					break;
				}
			}
			break;
		case 9:
			// Mode 9 stops the unit when its animation ends. It then attacks or idles once
			// stateEndTime has passed, or replays animation 0 while waiting.
			if (((Menu)pThis).actionFinished) {
				pThis.velY = 0;
				pThis.velX = 0;

				if (pThis.unitType == 17) {
					pThis.resetPose();
				} else if (pThis.stateEndTime <= GameCanvas.frameCount) {
					if (pThis.pendingAction == 5) {
						pThis.attack();
					} else {
						pThis.setIdle();
					}
				} else {
					pThis.setAnim(0);
				}
			} else {
				pThis.updateFrame();
			}

			break;
		case 10:
			// Types 2 to 7 push waitUntil forward one frame per unfinished frame. Other types call
			// endWait every frame until frameCount passes waitUntil, then drop to mode 1.
			if (pThis.unitType >= 2 &&
				pThis.unitType <= 7) {

				if (pThis.shouldKnockDown()) {
					pThis.knockDown();
				} else if (pThis.shouldReact()) {
					UnitAiController.decideAction(pThis);
				}

				if (((Menu)pThis).actionFinished) {
					pThis.setAnim(1);
				} else {
					pThis.waitUntil++;
				}
			} else {
				if (GameCanvas.frameCount <= pThis.waitUntil) {
					pThis.endWait();
				} else {
					pThis.mode = 1;
				}
			}
			break;
		case 11:

			// Mode 11 acts only when both flags are set. It turns first and otherwise honours only
			// pendingAction 0, 1 and 11.
			if (((Menu)pThis).holdFinished) {
				if (((Menu)pThis).actionFinished) {
					if (pThis.facing != pThis.pendingFacing) {
						UnitAiController.updateMovement(pThis);
					} else {
						switch (pThis.pendingAction) {
						case 0:
							pThis.setIdle();
							break;
						case 1:
							UnitMovement.updateUnit(pThis);
							break;

						case 11:
							UnitMovement.handleAction(pThis);
							break;
						default:
							break;
						}
					}
				}
			} else {
				// Before the hold ends, the frame advances and the unit returns to idle as soon as
				// its action finishes.
				pThis.updateFrame();

				if (((Menu)pThis).actionFinished) {
					pThis.setIdle();
				}
			}
			break;
		case 12:
			// Mode 12 idles only after its action has finished and stateEndTime has been reached.
			if (((Menu)pThis).actionFinished) {
				if (pThis.stateEndTime <= GameCanvas.frameCount) {
					pThis.setIdle();
				}
			}
			break;
		default:
			break;
		}
	}

	private static void handleInput(Unit pThis) {
		// Input is read in phase 0 outside gameMode 99, or during a set piece after more than 4
		// ticks while none of the four action keys (3840 = 256|512|1024|2048) is held.
		if ((GameState.phase == 0 && GameCanvas.gameMode != 99) ||
					(GameState.setPieceActive && GameState.setPieceTicks > 4 && !GameCanvas.isKeyDown(3840))) {

			// During a pending restart or in phase 4, every member except member 0 walks to the
			// origin and input stops there.
			if (pThis.memberIndex != 0 && (Menu.restartPending || GameState.phase == 4)) {
				pThis.moveTo(0, 0, false);

				return;
			}

			if (pThis.controlState == 3) {
				if (GameCanvas.isAnyKeyPressed()) {
					pThis.controlState = -1;
				}
			}

			// A double-tap of 256 requests a switch for this unitData index only when no switch
			// target or request is pending. Member 0 never requests.
			if (GameCanvas.wasDoubleTapped(256)) {
				if (Unit.switchTarget[pThis.unitData.index] == null && !Unit.switchRequested[pThis.unitData.index]) {
					if (pThis.memberIndex != 0) {
						Unit.switchRequested[pThis.unitData.index] = true;
					}
				}
			}

			// While 256 is held, power climbs by 1 up to 4, then by 5, giving 0, 1, 2, 3, 4, 9,
			// 14. It stops once it reaches 12 or more, so it can end at 14.
			if (Unit.chargeMode == 5) {
				if (GameCanvas.isKeyDown(256) && Unit.chargePower < 12) {
					if (Unit.chargePower <= 3) {
						Unit.chargePower++;
					} else {
						Unit.chargePower += 5;
					}
				} else {
					// On release, the ball holder approaches the target found along pendingFacing,
					// or the pass target of the selected unit. Without the ball, action 2 is
					// queued instead.
					if (GameState.selectedUnit == null) {
						pThis.findTarget(pThis.pendingFacing, 0);
						if (pThis.hasBall) {
							pThis.approach(Unit.orderTargetX, Unit.orderTargetY, Unit.orderTargetFacing);
						} else {
							pThis.queuedAction = 2;
						}
					} else {
						if (pThis.hasBall) {
							pThis.approach(GameState.passTargetX, GameState.passTargetY,
								GameState.selectedUnit.memberIndex);

							int rng = GameCanvas.distance(
								GameState.selectedUnit.x - pThis.targetX,
								GameState.selectedUnit.y - pThis.targetY);

							// The selected unit is set idle when it stands within 1280 of the
							// target this unit was just given.
							if (rng <= 1280) {
								GameState.selectedUnit.setIdle();
							}
						} else {
							pThis.queuedAction = 2;
						}
					}

					Unit.chargeMode = 0;


					// The 15-frame input cooldown applies only when power reached at least 3.
					if (Unit.chargePower >= 3) {
						Unit.inputCooldownEnd = GameCanvas.frameCount + 15L;
					}
				}
			} else if (Unit.chargeMode == 2) {
				// From its starting power of 4, mode 2 charges 7, 10, then is capped at 12.
				// Retargeting is tried only when findTarget fails.
				if (GameCanvas.isKeyDown(512) &&
					Unit.chargePower < 12) {

					Unit.chargePower+=3;
					if (Unit.chargePower > 12) {
						Unit.chargePower = 12;
					}
				} else {
					if (!pThis.findTarget(pThis.pendingFacing, 2)) {
						if (pThis.canRetarget()) {
							pThis.retarget();
						}
					}

					if (pThis.hasBall) {
						pThis.kickTo(Unit.orderTargetX, Unit.orderTargetY,
							5120);
					} else {
						pThis.queuedAction = 3;
					}

					Unit.chargeMode = 0;
					Unit.inputCooldownEnd = GameCanvas.frameCount + 15L;
				}
			} else if (Unit.chargeMode == 3) {
				// From 4, mode 3 charges 6, 8, 10, 12.
				if (GameCanvas.isKeyDown(1024) && Unit.chargePower < 12) {
					Unit.chargePower+=2;
					if (Unit.chargePower > 12) {
						Unit.chargePower = 12;
					}
				} else {
					if (pThis.hasBall) {
						if (Unit.chargePower < 3) {
							pThis.shoot(0);
						} else {
							// Shot strength scales 11776 by power minus a random 0 to 3, divided
							// by 12. At power 12, a roll of 0 gives 11776 and a roll of 3 gives
							// 11776 * 9 / 12 = 8832.
							pThis.shoot(11776 *
								(Unit.chargePower - GameCanvas.randomRange(0, 3)) / 12);
						}
					} else {
						pThis.queuedAction = 4;
					}

					Unit.chargeMode = 0;
					Unit.inputCooldownEnd = GameCanvas.frameCount + 15L;
				}
			} else {
				// With no charge in progress, a fresh action key starts one. For member 0 of type
				// 107 or 108 in mode 8, the key kicks immediately instead.
				if (!GameState.setPieceActive && GameCanvas.pressed(3840)) {
					if (pThis.memberIndex == 0 && pThis.mode == 8 &&
						(pThis.unitType == 107 ||
							pThis.unitType == 108) ) {
						if (GameCanvas.pressed(256)) {
							if (GameState.selectedUnit  != null) {
								pThis.kickTo(GameState.selectedUnit.x, GameState.selectedUnit.y,
									5120);
							} else {
								pThis.findTarget(pThis.facing, 6);
								pThis.kickTo(Unit.orderTargetX, Unit.orderTargetY,
									5120);
							}
						} else {
							pThis.findTarget(pThis.facing, 3);
							pThis.kickTo(Unit.orderTargetX, Unit.orderTargetY, 5120);
						}
					} else if (!pThis.keeperControl && pThis != Unit.ballHolder) {
						// Each action key starts its own charge mode and starting power: 5/0, 2/4,
						// 3/4 or 6/2.
						if (pThis.hasBall) {
							if (GameCanvas.pressed(256)) {
								Unit.chargeMode = 5;
								Unit.chargePower = 0;
							} else if (GameCanvas.pressed(512)) {
								Unit.chargeMode = 2;
								Unit.chargePower = 4;
							} else if (GameCanvas.pressed(1024)) {
								Unit.chargeMode = 3;
								Unit.chargePower = 4;
							} else if (GameCanvas.pressed(2048)) {
								Unit.chargeMode = 6;
								Unit.chargePower = 2;
							}
						} else {
							// This branch runs when the ball is held by another unitData. The
							// chase target is the carrier's member index or, failing that, the
							// holder's; the condition guarantees one of them exists.
							if ((Unit.ballCarrier != null && pThis.unitData != Unit.ballCarrier.unitData) ||
								(Unit.ballHolder != null && pThis.unitData != Unit.ballHolder.unitData)) {
								if (GameCanvas.pressed(512)) {
									pThis.unitData.setRetreating(true);
								} else {
									if (pThis.roster.activeMember.mode != 8) {
										boolean pressed = false;

										if (GameCanvas.pressed(256)) {
											if (pThis.distance <= 3328) {
												pressed = true;
												pThis.tackle();
											} else {
												pThis.chase(Unit.ballCarrier != null ? Unit.ballCarrier.memberIndex : Unit.ballHolder.memberIndex);
											}
										} else if (GameCanvas.pressed(512)) {
											pressed = true;
											pThis.slideTackle();
										} else if (GameCanvas.pressed(1024)) {
											pressed = true;
											pThis.slideTackle();
										}

										// An accepted tackle ends following when controlState is
										// 0.
										if (pressed) {
											if (pThis.controlState == 0) {
												pThis.clearFollow();
											}
										}
									}
								}
							} else {
								// When the ball is free or belongs to this side, controlState
								// becomes 1. A single-member unitData queues actions 2, 3 or 4 at
								// power 6, while larger groups retreat on 512.
								pThis.controlState = 1;

								if (pThis.unitData.size == 1) {
									if (GameCanvas.pressed(256)) {
										pThis.queuedAction = 2;
										Unit.chargePower = 6;
									} else if (GameCanvas.pressed(512)) {
										pThis.queuedAction = 3;
										Unit.chargePower = 6;
									} else if (GameCanvas.pressed(1024)) {
										pThis.queuedAction = 4;
										Unit.chargePower = 6;
									}
								} else {
									if (GameCanvas.pressed(512)) {
										pThis.unitData.setRetreating(true);
									} else if (GameCanvas.pressed(1024)) {
										pThis.queuedAction = 4;
										Unit.chargePower = 6;
									}
								}
							}
						}
					} else {
						if (GameCanvas.pressed(256)) {
							if (pThis.unitData.size == 1) {
								Unit.chargeMode = 5;
								Unit.chargePower = 0;
							} else {
								Unit.chargePower = 6;
								pThis.queuedAction = 2;
							}
						} else if (GameCanvas.pressed(512)) {
							if (pThis.hasBall) {
								Unit.chargeMode = 2;
								Unit.chargePower = 4;
							} else {
								if (pThis.unitData.size == 1) {
									Unit.chargePower = 6;
									pThis.queuedAction = 3;
								} else {
									pThis.unitData.setRetreating(true);
								}
							}
						} else if (GameCanvas.pressed(1024)) {
							Unit.chargeMode = 3;
							Unit.chargePower = 4;
						}
					}
				}
			}

			// Directional movement is read only while the pending action is 0 or 1.
			if (pThis.pendingAction == 1 ||
				pThis.pendingAction == 0) {

				boolean pressed = false;
				int direction = -1;

				int iDir = -1;

				// Bits 14 to 17 are four keys mapped to the odd directions 1, 3, 5 and 7.
				// Releasing one ends the scan as a release.
				for (int i = 0; i < 4; i++) {
					if (GameCanvas.wasReleased(1 << i + 14)) {
						pressed = true;
						Unit.lastDirectionTime = 0;

						break;
					} else if (GameCanvas.isKeyDown(1 << i + 14)) {
						iDir = (i * 2 + 1) & 0x07;

						if (Unit.lastDirection != -1 &&
							Unit.lastDirection != iDir && pThis != Unit.ballHolder) {
							// Except for the ball holder, a neighbouring direction within 10
							// frames of the last one is ignored to smooth key transitions.
							int diff = Math.abs(MovementUtil.wrapDirectionDelta(Unit.lastDirection, iDir));
							if (diff == 1) {
								if (GameCanvas.frameCount - Unit.lastDirectionTime < 10L) {
									iDir = -1;
								}
							}
						}

						break;
					}
				}

				if (iDir != -1) {
					int diag =
						MovementUtil.wrapDirectionDelta(pThis.facing, iDir);

					// A two-step difference turns only one step. For example, facing 1 with a diag
					// of 2 gives (1 + 1 + 8) & 7 = 2, and a diag of -2 shifts by -1.
					if (diag == 2 || diag == -2) {
						direction = (pThis.facing + (diag >> 1) + 8) & 0x07;
					} else {
						direction = iDir;
					}

					// A ball holder in mode 1 reversing by more than two steps clears the
					// remembered direction so it does not repeat.
					if (pThis.hasBall && pThis.mode == 1 &&
						Math.abs(diag) > 2) {
						//Disable repeat time, reverse direction
						Unit.lastDirectionTime = 0;
						Unit.lastDirection = -1;
					} else {
						Unit.lastDirectionTime = GameCanvas.frameCount;
						Unit.lastDirection = direction;
					}
				} else if (Unit.lastDirection == -1 || pThis == Unit.ballHolder) {
					for (int i = 0; i <= 7; i++) {
						if (GameCanvas.wasReleased(1 << i)) {
							pressed = true;
							Unit.chargeMode = 4;
							Unit.chargePower = 0;

							break;
						} else if (GameCanvas.isKeyDown(1 << i)) {
							direction = (i + 1) & 0x07;
							break;
						}
					}
				} else {
					direction = Unit.lastDirection;
				}

				if (direction != -1) {
					if (pThis.runMode == 0 ||
						pThis.runMode == 2) {

						pThis.sprinting = false;
						if (pThis.bodyPhase == 3 &&
							pThis.legPhase == 3) {
							pThis.runMode = 1;
						}
					}

					// The double-tap bit inverts both mappings. For example, iDir 5 gives ((4) >>
					// 1) + 14, which is bit 16.
					if (GameCanvas.wasDoubleTapped(1 << (((direction - 1 + 8) & 7))) ||
						(iDir != -1 && (GameCanvas.wasDoubleTapped(1 << ((((iDir - 1 + 8) & 7) >> 1) + 14))))) {
						if (pThis == Unit.ballHolder && direction != pThis.facing) {
							pThis.turnQueued = true;
						}

						pThis.runMode = 1;
						pThis.sprinting = true;
					}
				}

				if (pressed) {
					pThis.runMode = 0;
					pThis.sprinting = false;
				}

				if (pThis.controlState == 0) {
					if (direction != -1) {
						pThis.clearFollow();
					}
				}

				// Keeper control hands the direction to UnitController and skips every held-key
				// action.
				if (pThis.keeperControl) {
					UnitController.processUnitState(direction, pThis);
					return;
				}

				// Held but not freshly pressed keys act only for units without the ball. They
				// tackle within range of a carrier, or otherwise close in, and end the input pass.
				if (GameCanvas.isKeyDown(256) &&
					!GameCanvas.pressed(256) &&
					!pThis.hasBall) {
					if (pThis.distance < 3328 && Unit.ballCarrier != null) {
						pThis.controlState = -1;

						pThis.tackle();
					} else {
						if (Unit.ballCarrier == null) {
							pThis.moveTo(
								Menu.player.x,
								Menu.player.y, true);
						} else {
							pThis.chase(Unit.ballCarrier.memberIndex);
						}
					}

					return;
				}

				if (GameCanvas.isKeyDown(2048) &&
					!GameCanvas.pressed(2048) &&
					!pThis.hasBall) {
					if (pThis.distance < (pThis.sightRange) &&
						Unit.ballCarrier != null) {
						pThis.tackle();
					} else {
						pThis.moveTo(
							Menu.player.x,
							Menu.player.y, true);
					}

					// With a carrier present, unitData spreads out by 30 * 1024 = 30720.
					if (Unit.ballCarrier != null) {
						pThis.unitData.spreadOut((30 * 1024));
					}

					return;
				}

				if ((pThis.mode == 1 || pThis.mode == 0) &&
					GameCanvas.isKeyDown(1024) &&
					!GameCanvas.pressed(1024) &&
					!pThis.hasBall) {
					if (pThis.distance < 6400 && Unit.ballCarrier != null) {
						pThis.controlState = -1;

						pThis.slideTackle();
					} else {
						pThis.moveTo(
							Menu.player.x,
							Menu.player.y, true);
					}

					return;
				}

				// In controlState 1, the pass receiver, ball holder or kicker is pulled toward
				// Menu.player rather than walking. This branch always returns.
				if (pThis.controlState == 1) {
					if (Unit.chargeMode == 4) {
						pThis.controlState = -1;
						Unit.chargePower = 0;
					}

					if (direction != -1) {
						if ((Unit.passReceiver != pThis) &&
							(Unit.ballHolder != pThis) &&
							(Unit.kicker != pThis)) {

							pThis.queuedDirection = -1;
							pThis.queuedAction = -1;

							if (Unit.chargeMode == 4) {
								Unit.chargeMode = 0;
								Unit.chargePower = 0;
							}

							pThis.walk(direction);

						} else {
							pThis.moveTo(
								Menu.player.x,
								Menu.player.y, true);
						}
					} else {
						pThis.moveTo(
							Menu.player.x,
							Menu.player.y, true);
					}

					return;
				} else if (pThis.controlState == 3) {
					// A tackle fires once it is ready or within 3328, and then controlState
					// resets. The return holds the unit until then.
					if (pThis.tackleReady || pThis.distance < 3328) {
						pThis.tackle();
						pThis.controlState = -1;
					}

					return;
				}

				if (direction != -1) {
					// The ball holder keeps walking along its facing. A new direction is queued
					// with runMode 2 and controlState 1 rather than turned into at once.
					if (pThis == Unit.ballHolder) {
						if (pThis.unitType == 32) {
							pThis.dribbling = true;
						}
						pThis.walk(pThis.facing);

						if (direction != pThis.facing) {
							pThis.sprinting = false;
							pThis.runMode = 2;
							pThis.queuedDirection = direction;
							pThis.queuedAction = -1;

							pThis.controlState = 1;
						}
					} else if (Unit.ballCarrier == null && Unit.ballHolder == null) {
						if (direction != -1 && (Unit.passReceiver != pThis) &&
							(Unit.kicker != pThis)) {
							//Cancel any pending movement
							pThis.queuedDirection = -1;
							pThis.queuedAction = -1;

							if (Unit.chargeMode == 4) {
								Unit.chargeMode = 0;
								Unit.chargePower = 0;
							}

							pThis.walk(direction);
						} else {
							pThis.controlState = 1;
							pThis.queueDirection(direction);
						}
					} else {
						if (!pThis.hasBall) {
							pThis.queuedDirection = -1;
							pThis.queuedAction = -1;

							if (Unit.chargeMode == 4) {
								Unit.chargeMode = 0;
								Unit.chargePower = 0;
							}

							pThis.walk(direction);
						} else {
							pThis.dribbling = (false);

							int diff = Math.abs(
								MovementUtil.wrapDirectionDelta(
									pThis.facing, direction));

							// In mode 1, a turn of more than two steps with the ball stops
							// running, records the direction and sets turning instead of walking.
							if (pThis.mode == 1 && diff > 2) {
								Unit.chargeMode = 0;
								Unit.heldDirection = direction;

								pThis.setRunning(false);

								pThis.runMode = 0;
								pThis.sprinting = false;

								pThis.turning = true;
							} else {
								pThis.queuedDirection = -1;
								pThis.queuedAction = -1;

								if (Unit.chargeMode == 4) {
									Unit.chargeMode = 0;
									Unit.chargePower = 0;
								}

								pThis.walk(direction);
							}
						}
					}

					// The held direction is kept so mode 1 can keep walking after the keys are
					// released.
					Unit.heldDirection = direction;
					return;
				} else if (pThis.mode == 1) {
					pThis.queuedDirection = -1;
					pThis.braking = false;

					if (pThis == Unit.ballHolder) {
						pThis.walk(pThis.desiredFacing);

						pThis.sprinting = false;
						pThis.runMode = 2;

						// Power is reset to 6 only when no action is queued and no action key is
						// held.
						if (pThis.queuedAction == -1 && !GameCanvas.isKeyDown(3840)) {
							Unit.chargePower = 6;
						}
					} else {
						if (Unit.chargeMode == 0) {
							if (Unit.heldDirection != -1 && pThis.hasBall) {
								Unit.chargeMode = 4;
								Unit.chargePower = 0;

								pThis.walk(Unit.heldDirection);

								pThis.sprinting = false;
								pThis.runMode = 2;
							} else {
								pThis.setRunning(false);

								pThis.runMode = 0;
								pThis.sprinting = false;
							}
						} else if (Unit.chargeMode == 4) {
							// Charge mode 4 walks along the held direction, raising power by 1 per
							// frame. From 0 it stops after 10 frames and clears the held
							// direction.
							if (Unit.chargePower < 10) {
								Unit.chargePower++;

								pThis.walk(Unit.heldDirection);
							} else {
								Unit.chargeMode = 0;
								Unit.heldDirection = -1;

								pThis.setRunning(false);

								pThis.runMode = 0;
								pThis.sprinting = false;
							}
						}
					}
				} else {
					// An idle unit without the ball and outside keeper control keeps turning until
					// its facing matches desiredFacing.
					if (pThis.mode == 0 && !pThis.hasBall &&
						!pThis.keeperControl) {
						if (pThis.facing != pThis.desiredFacing) {
							pThis.turnTo(-1);
						}
					}
				}
			}
		}
	}

}
