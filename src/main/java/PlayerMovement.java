/**
 * Sets the launch motion of the object held in Menu.player and predicts its path, all through
 * static fields shared with Menu, GameCanvas and Unit. startMode, steerAi and applyKick pick a
 * scale, arc, power and velocity, and startMode and steerAi then call simulateTrajectory.
 * simulateTrajectory steps a copy of the motion into up to 100 slots of the Menu.traj arrays,
 * optionally bends that path sideways, and then restores the object's position and velocity. The
 * collision tests and predictX read those slots relative to Menu.trajectoryBase, which
 * simulateTrajectory resets to 0. resetPosition, beginMoveTo and glideTo switch inputMode to 6 or
 * 7, and in those modes both collision tests return false.
 */
public final class PlayerMovement {
	/**
	 * Hands GameCanvas.withinRadius the point, the current position and the path slot `offset`
	 * places after trajectoryBase, with 1280 as the last argument; offset + trajectoryBase must be
	 * a valid slot index.
	 */
	public static boolean collidesAtOffset(int x, int y, int offset) {
		if (Menu.inputMode == 7 || Menu.inputMode == 6) {
			return false;
		}
		int index = offset + Menu.trajectoryBase;
		return GameCanvas.withinRadius(x, y, Menu.player.x, Menu.player.y, Menu.trajX[index], Menu.trajY[index], 1280);
	}

	public static boolean collidesOnSegment(int x, int y, int segment) {
		if (Menu.inputMode == 7 || Menu.inputMode == 6) {
			return false;
		}
		// Segment 0 starts at the object's current position, because no recorded slot comes before
		// trajectoryBase; every later segment joins two neighbouring slots.
		if (segment == 0) {
			return GameCanvas.withinRadius(x, y, Menu.player.x, Menu.player.y, Menu.trajX[Menu.trajectoryBase], Menu.trajY[Menu.trajectoryBase], 1280);
		}
		int index = segment + Menu.trajectoryBase;
		return GameCanvas.withinRadius(x, y, Menu.trajX[index - 1], Menu.trajY[index - 1], Menu.trajX[index], Menu.trajY[index], 1280);
	}

	public static boolean isInSafeZone() {
		// Reads cameraX and cameraY2 straight after projectFromGrid, so the test runs on the
		// projected values, not on grid coordinates.
		GameCanvas.projectFromGrid(Menu.player.x, Menu.player.y, Menu.player.posZ);
		int x = GameCanvas.cameraX;
		int y = GameCanvas.cameraY2;
		if (x < 1800 || x > 1887 || y < 130 || y > 197) {
			return false;
		}
		// Inside the box, y from 161 to 166 always passes, and lower y passes only left of the
		// slant from (1800,130) to (1887,160): x=1820, y=140 gives 600 < 870 and passes, while
		// x=1830 gives 900 and fails.
		return y < 167 && (y > 160 || (x - 1800) * 30 < (y - 130) * 87);
	}

	public static boolean isNearCenter() {
		// True only when |x| is strictly between 135168 and 140544, |y| is below 9216 and posZ is
		// below 10240.
		if (Math.abs(Menu.player.x) <= 135168 || Math.abs(Menu.player.x) >= 140544 || Menu.player.y <= -9216 || Menu.player.y >= 9216 || Menu.player.posZ >= 10240) {
			return false;
		}
		return true;
	}

	public static void simulateTrajectory(int curvePercent, int curveSide) {
		int startX = Menu.player.x;
		int startY = Menu.player.y;
		int startZ = Menu.player.posZ;
		int startVelX = Menu.player.velX;
		int startVelY = Menu.player.velY;
		int startVelZ = Menu.player.velZ;
		int startOffsetX = Menu.player.offsetX;
		int startOffsetY = Menu.player.offsetY;
		int startScale = Menu.player.scale;
		boolean savedBounced = Menu.bounced;
		boolean savedAirborne = Menu.airborne;
		int landIndex = -1;
		int step = 0;
		// If no stop case fires within 100 steps, landIndex stays -1, and both the bending and the
		// roll-out are skipped.
		while (step < 100) {
			// Clearing the flags before each advance makes every recorded flag hold only what this
			// step set.
			Menu.airborne = false;
			Menu.bounced = false;
			Menu.player.advance();
			Menu.player.x += Menu.player.velX;
			Menu.player.y += Menu.player.velY;
			Menu.player.posZ += Menu.player.velZ;
			// In mode 2 with a curve, the flight ends once the target height is reached and x has
			// passed targetX, the comparison's direction depending on the sign of the start x.
			if (Menu.inputMode == 2 && curvePercent > 0 && Menu.player.posZ >= Menu.player.targetZ && (startX > 0 ? Menu.player.x >= Menu.player.targetX : Menu.player.x <= Menu.player.targetX)) {
				landIndex = step;
				Menu.trajX[step] = Menu.player.x;
				Menu.trajY[step] = Menu.player.y;
				Menu.trajZ[step] = Menu.player.posZ;
				Menu.trajAirborne[step] = Menu.airborne;
				Menu.trajBounced[step] = Menu.bounced;
				break;
			}
			if (Menu.player.posZ >= 0) {
				Menu.trajX[step] = Menu.player.x;
				Menu.trajY[step] = Menu.player.y;
				Menu.trajZ[step] = Menu.player.posZ;
				Menu.trajAirborne[step] = Menu.airborne;
				Menu.trajBounced[step] = Menu.bounced;
				++step;
				continue;
			}
			// The first step below ground is clamped to 0 and kept as the landing slot; step is
			// not incremented, so landIndex names that slot.
			Menu.player.posZ = 0;
			landIndex = step;
			Menu.trajX[step] = Menu.player.x;
			Menu.trajY[step] = Menu.player.y;
			Menu.trajZ[step] = Menu.player.posZ;
			Menu.trajAirborne[step] = Menu.airborne;
			Menu.trajBounced[step] = Menu.bounced;
			// Only modes 10 and 1 also move the target to the landing point, and that change
			// outlives the restore at the end.
			if (Menu.inputMode != 10 && Menu.inputMode != 1) {
				break;
			}
			Menu.player.targetX = Menu.player.x;
			Menu.player.targetY = Menu.player.y;
			break;
		}
		// bend the recorded path sideways into an arc
		if (curvePercent > 0 && landIndex != -1) {
			int spareX = 0;
			int spareY = 0;
			int spareZ = 0;
			int side = curveSide;
			// A side of 0 is chosen automatically: in mode 2 from shotTimer against shotBase + 33,
			// otherwise from the quadrant of the start point, flipped beyond |x| 131328 and |y|
			// 82176.
			if (side == 0) {
				if (Menu.inputMode == 2) {
					side = GameCanvas.shotTimer > 33 + GameCanvas.shotBase ? 1 : -1;
				} else if (startX > 0) {
					if (startY > 0) {
						side = startX > 131328 && startY > 82176 ? -1 : 1;
					} else {
						side = startX > 131328 && startY < -82176 ? 1 : -1;
					}
				} else if (startY > 0) {
					side = (startX < -131328 && startY > 82176) ? 1 : -1;
				} else {
					side = (startX < -131328 && startY < -82176) ? -1 : 1;
				}
			}
			// The chord is the start-to-landing offset projected on (dirX, dirY), which are scaled
			// by 256. The heights below come from sqrt(2*s*bulge - s*s), with s shifted so that
			// both ends give the baseHeight input. For curvePercent 100 and chord 25600, bulge is
			// 25600 and center 12800, the square-root input is 1,920,000 at both ends and
			// 2,560,000 midway, so the ends stay put and the middle bows out.
			int chord = Math.abs(((Menu.trajX[landIndex] - startX) * Menu.dirX >> 8) + ((Menu.trajY[landIndex] - startY) * Menu.dirY >> 8));
			int bulge = curvePercent * chord / 100;
			int center = bulge - chord / 2;
			int baseHeight = GameCanvas.integerSqrt((bulge >> 8) * bulge - (chord >> 8) * chord / 4);
			for (int k = 0; k <= landIndex; ++k) {
				int pointX = Menu.trajX[k];
				int pointY = Menu.trajY[k];
				int along = ((pointX - startX) * Menu.dirX >> 8) + ((pointY - startY) * Menu.dirY >> 8);
				int shifted = along + center;
				int height = GameCanvas.integerSqrt(2 * (shifted >> 8) * bulge - (shifted >> 8) * shifted);
				// The bow is applied perpendicular to (dirX, dirY). For side -1 the y terms are
				// mirrored and the result is mirrored back, which bends the path to the opposite
				// side.
				int newX = startX + ((shifted - center) * Menu.dirX >> 8) - ((height - baseHeight) * (side * Menu.dirY) >> 8);
				int newY = side * startY + ((shifted - center) * (side * Menu.dirY) >> 8) + ((height - baseHeight) * Menu.dirX >> 8);
				Menu.trajX[k] = newX;
				Menu.trajY[k] = side * newY;
			}
			// Direction and horizontal velocity are re-aimed along the last bent segment, keeping
			// their speed, so the roll-out carries on along the curved heading; with a landing in
			// slot 0 there is no segment, so motion is zeroed.
			if (landIndex > 0) {
				int dx = Menu.trajX[landIndex] - Menu.trajX[landIndex - 1];
				int dy = Menu.trajY[landIndex] - Menu.trajY[landIndex - 1];
				int length = GameCanvas.distance(dx, dy);
				Menu.dirX = dx * 256 / length;
				Menu.dirY = dy * 256 / length;
				Menu.rotateDirection(256, Menu.dirX, Menu.dirY);
				length = GameCanvas.distance(Menu.player.velX, Menu.player.velY);
				Menu.player.velX = Menu.dirX * length >> 8;
				Menu.player.velY = Menu.dirY * length >> 8;
			} else {
				Menu.dirX = 0;
				Menu.dirY = 0;
				Menu.player.velX = 0;
				Menu.player.velY = 0;
			}
		}
		if (landIndex != -1) {
			// After landing, the roll is simulated into the remaining slots. Once all velocities
			// are zero, the last point is repeated through the remaining slots.
			for (int index = landIndex + 1; index < 100; ++index) {
				// In mode 0 with needsLanding, the target moves to the point where horizontal
				// speed first falls to 1024 or less, and the cleared flag stops it moving again.
				if (Menu.inputMode == 0 && Menu.needsLanding && GameCanvas.distance(Menu.player.velX, Menu.player.velY) <= 1024) {
					Menu.player.targetX = Menu.player.x;
					Menu.player.targetY = Menu.player.y;
					Menu.needsLanding = false;
				}
				if (Menu.player.velX == 0 && Menu.player.velY == 0 && Menu.player.velZ == 0) {
					// Once at rest, the last filled slot is repeated, but the flags copied are the
					// current Menu values, not those of that slot.
					int stopIndex = index;
					while (index < 100) {
						Menu.trajX[index] = Menu.trajX[stopIndex - 1];
						Menu.trajY[index] = Menu.trajY[stopIndex - 1];
						Menu.trajZ[index] = Menu.trajZ[stopIndex - 1];
						Menu.trajAirborne[index] = Menu.airborne;
						Menu.trajBounced[index] = Menu.bounced;
						++index;
					}
					break;
				}
				Menu.airborne = false;
				Menu.bounced = false;
				Menu.player.advance();
				Menu.player.x += Menu.player.velX;
				Menu.player.y += Menu.player.velY;
				Menu.player.posZ += Menu.player.velZ;
				// During the roll, posZ is held at ground level instead of ending the loop.
				if (Menu.player.posZ < 0) {
					Menu.player.posZ = 0;
				}
				Menu.trajX[index] = Menu.player.x;
				Menu.trajY[index] = Menu.player.y;
				Menu.trajZ[index] = Menu.player.posZ;
				Menu.trajAirborne[index] = Menu.airborne;
				Menu.trajBounced[index] = Menu.bounced;
			}
		}
		// Position, velocity, offsets, scale and flags are restored, but dirX, dirY, targetX,
		// targetY and needsLanding keep any changes made above.
		Menu.player.x = startX;
		Menu.player.y = startY;
		Menu.player.posZ = startZ;
		Menu.player.velX = startVelX;
		Menu.player.velY = startVelY;
		Menu.player.velZ = startVelZ;
		Menu.player.offsetX = startOffsetX;
		Menu.player.offsetY = startOffsetY;
		Menu.player.scale = startScale;
		Menu.bounced = savedBounced;
		Menu.airborne = savedAirborne;
		// Resetting the base makes readers index the new path from its first slot.
		Menu.trajectoryBase = 0;
	}

	public static void resetPosition(int x, int y) {
		Menu.player.x = x;
		Menu.player.y = y;
		Menu.player.posZ = 0;
		Menu.player.velX = 0;
		Menu.player.velY = 0;
		Menu.player.velZ = 0;
		// Mode 6 turns off both collision tests.
		Menu.inputMode = 6;
	}

	public static void beginMoveTo(Unit unit) {
		int frames;
		// While a glide is still running, it is re-aimed at the unit's position plus Unit.dx/dy
		// plus one frame of its velocity over the frames left, which are at least 1, so glideTo
		// never divides by zero here.
		if (GameCanvas.frameCount < Menu.moveEndFrame) {
			frames = (int)(Menu.moveEndFrame - GameCanvas.frameCount);
			MovementUtil.setVelocityFromDirection(1280, unit.facing);
			glideTo((unit.x + Unit.dx) + unit.velX, (unit.y + Unit.dy) + unit.velY, frames);
			return;
		}
		Menu.player.velX = unit.velX;
		Menu.player.velY = unit.velY;
		// An upward vertical velocity is flipped to downward; a downward or zero one is left as it
		// is.
		if (Menu.player.velZ > 0) {
			Menu.player.velZ = -Menu.player.velZ;
		}
		Menu.player.offsetX = 0;
		Menu.player.offsetY = 0;
		MovementUtil.setVelocityFromDirection(1280, unit.facing);
		if (GameState.stage == 0) {
			Menu.player.x = unit.x + Unit.dx;
			Menu.player.y = unit.y + Unit.dy;
		}
		Menu.inputMode = 7;
	}

	public static void updateView(Unit unit) {
		int amount = 11424;
		if (!unit.playerControlled) {
			amount = 2142;
		}
		MovementUtil.setVelocityAndScale(amount, unit.velX, unit.velY, 0);
		if (unit.playerControlled) {
			// Recenter halves the shared Unit.dx/dy offset once and then clears itself.
			if (Menu.recenter) {
				Unit.dx = Unit.dx >> 1;
				Unit.dy = Unit.dy >> 1;
				Menu.recenter = false;
			} else {
				Unit.dx = Unit.dx;
				Unit.dy = Unit.dy;
			}
		}
		startMode(0, Menu.player.x + Unit.dx, Menu.player.y + Unit.dy, 0, -1, -1);
	}

	public static void glideTo(int x, int y, int frames) {
		Menu.moveEndFrame = GameCanvas.frameCount + frames;
		int dx = x - Menu.player.x;
		int dy = y - Menu.player.y;
		// Integer division drops the remainder: dx 1000 over 3 frames moves 333 per frame and
		// covers 999. frames must not be 0.
		Menu.player.velX = dx / frames;
		Menu.player.velY = dy / frames;
		Menu.player.scale = 512;
		Menu.player.offsetX = 0;
		Menu.player.offsetY = 0;
		Menu.inputMode = 7;
	}

	public static void startMode(int mode, int targetX, int targetY, int targetZ, int curvePercent, int curveSide) {
		int distance;
		int dx = targetX - Menu.player.x;
		int dy = targetY - Menu.player.y;
		switch (mode) {
			case 0: 
			case 1: 
			case 10: {
				// Modes 0, 1 and 10 use GameCanvas.approxDistance; every other mode uses
				// GameCanvas.distance.
				distance = GameCanvas.approxDistance(dx, dy);
				break;
			}
			default: {
				distance = GameCanvas.distance(dx, dy);
				break;
			}
		}
		// A zero distance is raised to 1 so the direction division below cannot fail. With dx
		// 3000, dy 4000 and distance 5000, dirX is 153 and dirY 204.
		if (distance <= 0) {
			distance = 1;
		}
		Menu.lastDistance = distance;
		Menu.player.targetX = targetX;
		Menu.player.targetY = targetY;
		Menu.player.targetZ = targetZ;
		Menu.dirX = (dx << 8) / distance;
		Menu.dirY = (dy << 8) / distance;
		Menu.bounced = false;
		Menu.airborne = false;
		Menu.inputMode = mode;
		Menu.needsLanding = false;
		switch (mode) {
			case 2: 
			case 9: {
				// Effect 20 plays only for targets inside the same y and z band that isNearCenter
				// checks.
				if (targetY >= -9216 && targetY <= 9216 && targetZ <= 10240) {
					Unit.defaultUnit.effects.play(20);
					Unit.lastActive = Unit.defaultUnit;
				}
				if (Menu.inputMode == 9) {
					Menu.player.scale = Menu.modeScale[0];
					Menu.arc = 128;
					Menu.power = Menu.modeSpeed[0];
				} else {
					Menu.player.scale = Menu.modeScale[Menu.weaponIndex];
					Menu.arc = 128;
					Menu.power = Menu.modeSpeed[Menu.weaponIndex];
				}
				// A start with |x| above 92160 aimed high inside the band loses a quarter of its
				// scale and is marked needsLanding.
				if (Math.abs(Menu.player.x) > 92160 && -9216 <= targetY && targetY <= 9216 && targetZ > 10240) {
					Menu.player.scale -= Menu.player.scale >> 2;
					Menu.needsLanding = true;
				}
				// Distances above 0xA000 are cut by a quarter, so 51200 becomes 38400 before the
				// speed is worked out.
				if (distance > 0xA000) {
					distance -= distance >> 2;
				}
				int speed = GameCanvas.integerSqrt(32 * distance * Menu.power / 7 >> 8);
				if (speed > Menu.maxSpeeds[Menu.weaponIndex] * 256) {
					speed = Menu.maxSpeeds[Menu.weaponIndex] * 256;
				}
				Menu.player.velX = Menu.dirX * speed >> 8;
				Menu.player.velY = Menu.dirY * speed >> 8;
				// At equal height, velZ depends only on scale, speed and power; otherwise the
				// height difference joins the numerator.
				if (Menu.player.posZ == targetZ) {
					Menu.player.velZ = Menu.player.scale * speed / Menu.power >> 3;
				} else {
					Menu.player.velZ = (8 * Menu.power * Menu.power * (targetZ - Menu.player.posZ >> 8) + Menu.player.scale * (speed * speed >> 8)) / (4 * (Menu.power * speed >> 8));
				}
				if (GameState.stage == 8 || GameCanvas.gameMode == 99) {
					// A new roll is drawn only on difficulty 1; on other difficulties the last
					// stored Unit.randomRoll decides the extra lift.
					if (GameState.difficulty == 1) {
						Unit.randomRoll = GameCanvas.randomRange(1, 12);
					}
					if (Unit.randomRoll > 9) {
						Menu.player.velZ += 1024;
					}
				}
				if (Menu.player.posZ == 0) {
					Menu.player.posZ = 1;
				}
				Menu.airborne = true;
				break;
			}
			case 1: 
			case 10: {
				// Scale falls as distance grows: 256 at 30720, 128 at 122880, and 290 at the 6144
				// floor, because the quotient truncates toward zero.
				distance = GameCanvas.clamp(distance, 6144, 131072);
				if (Menu.inputMode == 10) {
					Menu.player.scale = 256 - 128 * (distance - 30720) / 92160;
					Menu.arc = 64;
					Menu.power = 128;
					Menu.power -= Menu.weaponIndex * 16;
				} else {
					Menu.player.scale = 256 - 128 * (distance - 30720) / 92160;
					Menu.arc = 64;
					Menu.power = 64;
				}
				Menu.rotateDirection(256, Menu.dirX, Menu.dirY);
				int speed = GameCanvas.integerSqrt(8 * distance * Menu.power / 3 >> 8);
				Menu.player.velX = Menu.dirX * speed >> 8;
				Menu.player.velY = Menu.dirY * speed >> 8;
				Menu.player.velZ = (8 * Menu.power * Menu.power * (targetZ - Menu.player.posZ >> 8) + Menu.player.scale * (speed * speed >> 8)) / (4 * (Menu.power * speed >> 8));
				// flightTime and travel predict landingX/landingY from the velZ just set, before
				// it is cut by an eighth below for starts above ground.
				int flightTime = (4 * Menu.power * Menu.player.velZ - speed * Menu.player.scale) / (2 * Menu.power * Menu.player.scale);
				int travel = distance + ((speed >> 1) * flightTime + (Menu.power * flightTime * flightTime >> 1));
				Menu.landingX = Menu.player.x + (travel * Menu.dirX >> 8);
				Menu.landingY = Menu.player.y + (travel * Menu.dirY >> 8);
				if (Menu.player.posZ == 0) {
					Menu.player.posZ = 1;
					break;
				}
				Menu.player.velZ -= Menu.player.velZ >> 3;
				break;
			}
			case 5: 
			case 0: {
				Menu.player.scale = 260 + Menu.weaponIndex;
				Menu.arc = 180 + Menu.weaponIndex;
				Menu.power = 180 + Menu.weaponIndex;
				// weaponIndex is read into scale, arc and power and then zeroed, so later calls in
				// modes 2 and 10 use table entry 0.
				Menu.weaponIndex = 0;
				if (mode == 0) {
					// The left side is evaluated before the assignment, so needsLanding is set
					// only when clamping changed the value; 130000 plus 8192 clamps to 131072 and
					// sets it.
					if (distance + 8192 != (distance = GameCanvas.clamp(distance + 8192, 6144, 131072))) {
						Menu.needsLanding = true;
					}
					Menu.rotateDirection(256, Menu.dirX, Menu.dirY);
				}
				int speed = GameCanvas.integerSqrt(distance * Menu.power >> 7);
				Menu.player.velX = Menu.dirX * speed >> 8;
				Menu.player.velY = Menu.dirY * speed >> 8;
				Menu.player.velZ = speed / 5;
				if (Menu.player.posZ < 1024) {
					Menu.player.posZ = 1;
				}
				Menu.airborne = mode == 5;
				break;
			}
			case 4: {
				Menu.player.scale = 256;
				Menu.arc = 64;
				Menu.power = 80;
				int time = 2048 / Menu.player.scale;
				// With scale 256, time is 8, so the new distance is 320 + d/8; d = 8000 gives
				// 1320, which is then used as the horizontal speed.
				distance = (Menu.power * time * time + 2 * distance) / (2 * time);
				Menu.player.velX = Menu.dirX * distance >> 8;
				Menu.player.velY = Menu.dirY * distance >> 8;
				Menu.player.velZ = 1024;
				Menu.airborne = true;
			}
		}
		simulateTrajectory(curvePercent, curveSide);
		Menu.sideHit[0] = false;
		Menu.sideHit[1] = false;
		// All 100 slots are scanned. Each side is flagged if
		// the path reaches |x| of 135168 or more, the lower edge of the band isNearCenter tests.
		if (mode == 10 || mode == 1) {
			for (int k = 0; k < 100; ++k) {
				if (Menu.trajX[k] >= 135168) {
					Menu.sideHit[1] = true;
					continue;
				}
				if (Menu.trajX[k] > -135168) continue;
				Menu.sideHit[0] = true;
			}
		}
	}

	public static void steerAi(Unit unit) {
		int roll;
		int strength = 96;
		// Member 0 kicks with a random strength from 32 to 80; others use 96.
		if (unit.memberIndex == 0) {
			strength = GameCanvas.randomRange(32, 80);
		}
		boolean fixedVelocity = false;
		if (unit.facing == 0 || unit.facing == 4) {
			applyKick(2, strength);
		} else if (unit.memberIndex == 0 && unit.mode == 7 && unit.unitType != 102) {
			boolean normalKey = unit.unitType != 104 && unit.unitType != 103;
			int flag = normalKey ? 1 : 0;
			if (flag != 0 && Menu.player.velZ < 0) {
				applyKick(1, strength);
			} else {
				applyKick(3, strength);
				// applyKick already negated velX, so negating again keeps its original sign, only
				// scaled.
				Menu.player.velX = -Menu.player.velX;
			}
			// Near the y centre line (|targetY>>8| up to 18), units of types other than 103 and
			// 104 get a random doubling or a reversed quadrupling of velX and a fixed lift.
			if (Menu.player.targetY >> 8 <= 18 && Menu.player.targetY >> 8 >= -18) {
				if (flag != 0) {
					int coin = GameCanvas.randomRange(0, 1);
					Menu.player.velX = coin == 0 ? Menu.player.velX * 2 : -Menu.player.velX * 4;
					int lift = GameCanvas.randomRange(6, 8);
					Menu.player.velZ = lift << 8;
					fixedVelocity = true;
				} else {
					Menu.player.velX = -Menu.player.velX;
				}
			} else {
				roll = GameCanvas.randomRange(8, 10);
				Menu.player.velY = roll << 8;
				// The sideways speed takes the sign of the unit's y.
				if (unit.y < 0) {
					Menu.player.velY = -Menu.player.velY;
				}
				fixedVelocity = true;
			}
		} else {
			applyKick(3, strength);
		}
		if (!fixedVelocity) {
			roll = -Menu.player.velY;
			Menu.player.velY = GameCanvas.randomRange(roll, Menu.player.velY);
		}
		// The clamp bounds each axis to ±2560 before the direction is worked out, and the
		// direction stays 0 when both are zero.
		Menu.player.velX = GameCanvas.clamp(Menu.player.velX, -2560, 2560);
		Menu.player.velY = GameCanvas.clamp(Menu.player.velY, -2560, 2560);
		int speed = GameCanvas.distance(Menu.player.velX, Menu.player.velY);
		Menu.dirX = 0;
		Menu.dirY = 0;
		if (speed != 0) {
			Menu.dirX = (Menu.player.velX << 8) / speed;
			Menu.dirY = (Menu.player.velY << 8) / speed;
		}
		if (!fixedVelocity) {
			Menu.player.velZ = GameCanvas.randomRange(speed >> 1, speed);
		}
		// The path is simulated from the unit's position with no curve, and the simulation's final
		// restore keeps this new position.
		Menu.player.x = unit.x;
		Menu.player.y = unit.y;
		simulateTrajectory(-1, 0);
	}

	public static void applyKick(int axis, int strength) {
		Menu.player.scale = 192;
		Menu.arc = 64;
		Menu.power = 80;
		// Axis 1, 2 or 3 flips z, y or x in that order; any other value flips nothing.
		if (axis == 1) {
			Menu.player.velZ = -Menu.player.velZ;
		} else if (axis == 2) {
			Menu.player.velY = -Menu.player.velY;
		} else if (axis == 3) {
			Menu.player.velX = -Menu.player.velX;
		}
		if (Menu.inputMode == 9) {
			strength >>= 1;
		}
		// Strength is out of 256: 96 keeps 37.5 percent, so velX 2000 becomes 750, and mode 9
		// halves strength first.
		Menu.player.velX = Menu.player.velX * strength >> 8;
		Menu.player.velY = Menu.player.velY * strength >> 8;
		Menu.player.velZ = Menu.player.velZ * strength >> 8;
		Menu.player.velX = GameCanvas.clamp(Menu.player.velX, -2560, 2560);
		Menu.player.velY = GameCanvas.clamp(Menu.player.velY, -2560, 2560);
		int speed = GameCanvas.distance(Menu.player.velX, Menu.player.velY);
		if (speed != 0) {
			Menu.dirX = (Menu.player.velX << 8) / speed;
			Menu.dirY = (Menu.player.velY << 8) / speed;
		} else {
			// A fallback direction of 16,16 is used when horizontal speed is zero.
			Menu.dirX = 16;
			Menu.dirY = 16;
		}
		Menu.inputMode = 3;
		Menu.bounced = true;
		Menu.airborne = true;
	}

    // Ball x on the predicted path where it passes nearest to the unit's y (current ball x if none).
    public static int predictX(Unit unit) {
        int best = Menu.player.x;
        int bestDy = Integer.MAX_VALUE;
        for (int i = Menu.trajectoryBase; i < 100; i++) {
            int dy = Math.abs(Menu.trajY[i] - unit.y);
            // The strict comparison keeps the earliest slot among equally close ones.
            if (dy < bestDy) {
                bestDy = dy;
                best = Menu.trajX[i];
            }
        }
        return best;
    }
}
