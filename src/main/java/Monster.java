/*
 * Drives one actor on a tile map. load reads a count-prefixed list of tagged property records from
 * a stream. assignRoute places the actor on a starting router node, and update runs once per
 * frame. While moving, update counts routeDuration down and asks the current router for the next
 * hop when it reaches zero. Every seventh frame (offset by serial) it picks a target from
 * monsterArray, decides whether to reverse, pause or resume its route, and may set mode 2 or 3.
 * The following frames handle those modes: fire draws a projectile from the shared static
 * firePool, and the actor then turns toward whichever router better matches the target's
 * direction.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Monster extends Sprite {

	// 0 = normal, 2 = turning to aim, 3 = firing
	public byte mode = 0;

	/**
	 * False while following the router route; true while paused or detoured by update's decision
	 * logic, or when assignRoute finds no route.
	 */
	public boolean wandering = true;

	/**
	 * Direction index from angleOf chosen for a shot; mode 3 resets it to -1, which makes mode 2
	 * fall back to mode 0.
	 */
	private int aimIndex;

	/**
	 * Shared by all instances. findFreeSlot treats it as blocks of six entries per weapon, so it
	 * needs at least 6 * (weaponNum + 1) entries.
	 */
	public static Sprite[] firePool;

	public static TileMap mainMap;

	/**
	 * -1 means unlimited: fire refuses at 0 and only decrements positive values.
	 */
	public byte ammo = -1;

	/**
	 * Incremented by every constructor; its low byte becomes serial.
	 */
	public static int MONSTER_COUNT;

	/**
	 * Bit n permits firing in direction index n; 255 sets the low eight bits, so all eight
	 * directions are allowed.
	 */
	public int targetMask = 255;

	// Weapon index into firePool
	public short weaponNum = 0;

	/**
	 * Index into the array passed to assignRoute; -1 means there is no starting router.
	 */
	private short startRouterIndex = -1;

	/**
	 * Minimum gap in frameTime units between shots; load stores 100 times a byte, so 60 gives
	 * 6000.
	 */
	public int reloadTime = 6000;

	/**
	 * Half-width of the square tested by isNear.
	 */
	public int sightRadius = 100;

	public int bodyRadius = 40;

	/**
	 * frameTime of the last successful fire call.
	 */
	public int lastShotTime;

	/**
	 * Aim spread: fire adds random.nextInt() % baseImpact to each coordinate, giving offsets from
	 * -(baseImpact-1) to baseImpact-1; zero would throw ArithmeticException.
	 */
	public int baseImpact = 5;

	public int badness = 1;

	/**
	 * Half of this value is added to the firing chance in update.
	 */
	public int intelligence = 50;

	/**
	 * nextRouter is the node being headed for, previousRouter the node left behind; update swaps
	 * the two whenever it reverses direction.
	 */
	public MapNode previousRouter, nextRouter;

	public Sprite target;

	public Sprite previousTarget;

	/**
	 * Candidates scanned in array order; the first living one inside the body-size square becomes
	 * target.
	 */
	public Sprite[] monsterArray;

	private Random random = new Random(System.currentTimeMillis());

	/**
	 * Percent chance, per decision tick, of stopping when a close target is seen while on route.
	 */
	private int zigChance = 70;

	/**
	 * Frames left until nextRouter is reached; set by computeRouteTime.
	 */
	private int routeDuration;

	public int health = 100;

	public int maxHealth = 100;

	/**
	 * Alternative target; it is swapped with target when it is closer by Manhattan distance.
	 */
	public Sprite focus;

	/**
	 * Frames of slowdown left; slow is cleared when the count reaches zero.
	 */
	public int slowDuration;

	/**
	 * When true, firing skips the turn-to-aim step: velocity is zeroed and mode goes straight to
	 * 3.
	 */
	private boolean isStatic;

	public boolean slow;

	public boolean marked;

	/**
	 * Staggers the every-seventh-frame decision tick across instances.
	 */
	public byte serial;

	public byte attribute;

	/**
	 * Packs the 4-bit fields read by getFlagValue.
	 */
	public byte flags;

	public byte variant = 4;

	public Monster() {

		this.serial = (byte) MONSTER_COUNT++;
	}

	/**
	 * Reads a short count, then that many records, each a one-byte tag followed by its value. Tags
	 * with no case, such as 2, consume only the tag byte. The parent's fields follow in the
	 * stream, so super.load must come last.
	 */
	public final void load(DataInputStream stream) throws IOException {

		short properties = stream.readShort();
		while (--properties >= 0)

			switch (stream.readByte()) {

			case 0:
				this.priority = stream.readByte();
				break;

			case 1:
				this.ammo = stream.readByte();
				break;

			case 3:
				this.targetMask = stream.readShort();
				break;

			case 4:
				this.startRouterIndex = stream.readShort();
				break;

			case 5:
				this.bodyRadius = stream.readShort();
				break;

			case 6:
				this.sightRadius = stream.readShort();
				break;

			case 7:
				this.intelligence = stream.readByte();
				break;

			case 8:
				this.weaponNum = stream.readShort();
				break;

			case 9:
				this.zigChance = stream.readByte();
				break;

			case 10:
				this.baseImpact = stream.readByte();
				break;

			case 11:
				// Also refills health to the new maximum.
				this.maxHealth = stream.readByte();
				this.health = maxHealth;
				break;

			case 12:
				this.isStatic = stream.readBoolean();
				break;

			case 13:
				this.reloadTime = (100 * stream.readByte());
				break;

			case 14:
				// GameLevel.triggerActors must already be filled when this record is read.
				this.focus = GameLevel.triggerActors[stream.readByte()];
				break;

			case 15:
				this.attribute = stream.readByte();
				break;

			case 16:
				this.flags = stream.readByte();
				break;

			}// switch

		super.load(stream);
	}

	/**
	 * Puts the actor on its start router and sets routeDuration to 1, so the next moving update
	 * decrements it to 0 and asks that router for the next hop. Without routers or a start index,
	 * it clears the route and wanders.
	 */
	public final void assignRoute(MapNode[] routers) {
		if ((routers != null) && (this.startRouterIndex >= 0)) {
			this.nextRouter = routers[this.startRouterIndex];
			this.routeDuration = 1;// On next update() call, will pick nextRouter.
			this.posX = this.nextRouter.x;
			this.posY = this.nextRouter.y;
			turn(direction, maxSpeed);
			this.wandering = false;
		} else {
			clearRoute();
			this.wandering = true;
		}
	}

	/**
	 * Strict square test, not a circle: with sightRadius 100, a point 99 away on both axes counts
	 * as near.
	 */
	public final boolean isNear(int x, int y) {

		if ((Math.abs(x - posX) < sightRadius)
				&& (Math.abs(y - posY) < sightRadius))
			return true;

		return false;
	}

	/**
	 * Returns false when out of ammo, when the weapon has no sprite, while still reloading, or
	 * when all three slots are busy.
	 */
	public final boolean fire(int direction) {

		// Needs ammo, a weapon in the pool and an elapsed reload time
		if ((ammo == 0) || (firePool[weaponNum] == null)
				|| (GameLevel.frameTime - lastShotTime) <= reloadTime) {

			return false;
		} else {
			int num = findFreeSlot(weaponNum);
			if (num == -1) {
				return false;
			}

			// Spawn distance in velocity steps; attribute above 15 spawns the projectile farther
			// from the body.
			int offset = (attribute > 15) ? 10 : 4;
			Sprite s = firePool[num];

			s.setVelocity(dirX(direction), dirY(direction));
			s.posX = posX + (s.velocityX * offset);
			s.posY = posY + (s.velocityY * offset);

			s.alive = true;
			s.age = 0;
			s.reset();
			s.setAnim(0, false, 2);

			lastShotTime = GameLevel.frameTime;

			if (ammo > 0)
				ammo--;

			// Place the attached sprite near the aim point
			firePool[num].attachment = firePool[num + 3];
			// The partner sprite three entries further on marks the impact point.
			Sprite e = (Sprite) firePool[num].attachment;

			// With a target, the marker records the shooter as owner. Otherwise it lands near the
			// global aim point, and only the player with powerUp records itself.
			if (target != null) {

				e.posX = target.posX + (random.nextInt() % baseImpact);
				e.posY = target.posY + (random.nextInt() % baseImpact);

				e.attachment = this;
				previousTarget = target;
			} else {
				e.posX = GameLevel.aimX + (random.nextInt() % baseImpact);
				e.posY = GameLevel.aimY + (random.nextInt() % baseImpact);

				if ((this == GameLevel.player)
						&& GameLevel.current.powerUp) {
					e.attachment = this;
				}
			}
			return true;
		}
	}

	/**
	 * Finds a free pool slot for the weapon. Each weapon owns six slots: three
	 * sprites followed by their three attachments.
	 */
	public static final int findFreeSlot(int weapon) {
		// Example: weapon 2 gives first = 12, so slots 14, 13, 12 are scanned and their partners
		// are entries 17, 16, 15.
		int first = 2 * weapon * 3;
		for (int i = first + 3 - 1; i >= first; i--) {

			Sprite f = firePool[i];
			if (!f.alive) {
				f.attachment = firePool[i + 3];
				return i;
			}
		}

		return -1;
	}

	public final boolean isMoving() {
		if (super.priority != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws a 12-pixel black bar above the sprite, then a 1-pixel line in color proportional to
	 * health; health 50 of 100 gives 6 pixels.
	 */
	public final void drawHealthBar(int xofs, int yofs, int color) {
		int x = xofs + posX;
		int y = yofs + posY;

		int height = 2;
		int offsetY = getHeightOffset();
		int barW = (12 * health) / maxHealth;
		int XO = x + ((cornerX - 12) >> 1);
		int YO = 0;
		GMIDlet.graphics.setColor(0);

		GMIDlet.graphics.fillRect(XO, y + offsetY - YO - 4, 12, height);
		GMIDlet.graphics.setColor(color);
		GMIDlet.graphics.fillRect(XO, y + offsetY - YO - 4, barW, 1);
	}

	public final void update() {

		// Actors that are stopped or dead do nothing at all.
		if ((!super.running) || (this.health < 1)) {
			return;
		}

		super.update();
		if ((this.slowDuration > 0)) {
			--this.slowDuration;
			if ((this.slowDuration == 0) && this.slow) {
				this.slow = false;
			}
		}

		// The player shares the slowdown countdown but skips all AI below.
		if ((this == GameLevel.player)) {
			return;
		}

		// The countdown only runs while moving, so a paused actor keeps its remaining frames.
		if ((this.nextRouter != null)
				&& ((this.velocityX != 0) || (this.velocityY != 0))) {

			if (--this.routeDuration == 0) {

				this.previousRouter = this.nextRouter;
				this.nextRouter = this.nextRouter.chooseNext(this,
						this.previousRouter);
			}
		}

		if (isFrozen()) {
			return;
		}

		// The decision logic only runs every seventh frame
		if ((GameLevel.frameCounter + this.serial) % 7 == 0) {

			int viewRange = getBodySize();

			// Clears movement when an animation runs but velocity is zero.
			if (isAnimating(currentAnim)
					&& (velocityX == 0)
					&& (velocityY == 0)) {
				stopMoving();
			}

			// Don't change targets unless we have to
			if (((this.target == null) || !this.target.alive)
					&& (this.monsterArray != null)) {

				int length = this.monsterArray.length;
				target = null;
				for (int i = 0; i < length; i++) {

					Sprite t = monsterArray[i];

					if (t.alive) {
						int dx = Math.abs(t.posX - posX);
						int dy = Math.abs(t.posY - posY);

						if (((dx < viewRange) && (dy < viewRange))) {
							target = t;

							break;
						}
					}
				}
			}

			if ((this.target != null)) {

				int tdx = (target.posX - posX);
				int tdy = (target.posY - posY);
				int dx = Math.abs(tdx);
				int dy = Math.abs(tdy);

				// See if the focus is a closer target
				if ((focus != null)) {
					int fdx = (focus.posX - posX);
					int fdy = (focus.posY - posY);
					int ddx = Math.abs(fdx);
					int ddy = Math.abs(fdy);

					if ((ddx + ddy) < (dx + dy)) {
						Sprite focusy = target;
						target = focus;
						focus = focusy;

						tdx = fdx;
						tdy = fdy;
						dx = ddx;
						dy = ddy;
					}
				}

				// Higher when the target is closer
				int intel = 20 + ((100 * (getBodySize() - Math.max(dx, dy))) / getBodySize());

				// intel above is 20 + 100 * (body - distance) / body. With a body of 40, distance
				// 10 gives 95 and distance 40 gives 20; farther targets drop below 20.
				if (this.mode == 0) {

					if (this.nextRouter != null) {

						// Reacts only to a Monster target inside that target's body-size square,
						// and only when the raycast returns 0.
						if ((target instanceof Monster)
								&& (dx < ((Monster) target).getBodySize())
								&& (dy < ((Monster) target).getBodySize())
								&& (mainMap.raycast(target.posX, target.posY,
										posX, posY, true) == 0)) {

							if (this.wandering) {

								// With intel 20 the chance is 40 percent; with intel 90 it is 5
								// percent; above 100 it is negative, so this never triggers.
								int chance = 50 - (intel >> 1);

								if ((Math.abs(random.nextInt() % 100) < chance)) {

									// Distance to the target after one step
									// backwards
									int taX = Math.abs(target.posX
											- (posX - dirX(direction)));
									int taY = Math.abs(target.posY
											- (posY - dirY(direction)));

									wandering = false;

									{
										int turn;

										// If one step backwards would increase the distance on
										// either axis, the target is ahead, so the actor moves
										// with negative speed. The routers are swapped first so
										// nextRouter stays in the direction of travel.
										if ((taX > dx) || (taY > dy)) {
											if (speed >= 0) {
												// Swap routers so that we
												// don't have to turn around
												MapNode t = previousRouter;
												previousRouter = nextRouter;
												nextRouter = t;
											}

											turn = -maxSpeed;
										} else {
											turn = maxSpeed;
										}
										turn(direction, turn);
									}

									if (speed == 0) {
										System.out
												.println("ASSERT: speed == 0");
									}
									// Recomputes the frame countdown toward the new nextRouter.
									computeRouteTime(nextRouter, direction,
											speed);
								}
							} else if ((Math.abs(random.nextInt() % 100) < this.zigChance)
									|| intel > 90) {

								this.wandering = true;

								// Swaps when moving backwards, so that resuming forward later
								// heads toward nextRouter.
								if (speed < 0) {
									// Swap the routers so we don't have to
									// turn around
									MapNode t = previousRouter;
									previousRouter = nextRouter;
									nextRouter = t;
								}

								setVelocity(0, 0);
							}
						} else if (wandering) {
							// Nothing in sight: resume the route
							wandering = false;
							turn(direction, maxSpeed);

							computeRouteTime(nextRouter, direction, speed);
						}
					}
				}

				// Example: intelligence 50 and intel 60 while not wandering gives 25 + 30 = 55
				// percent; wandering adds 20.
				if ((this.mode == 0)
						&& GameLevel.frameTime - lastShotTime > reloadTime
						&& (Math.abs(random.nextInt() % 100) < (intelligence >> 1)
								// less likely to fire if wandering
								+ (intel >> 1) + (wandering ? 20 : 0))
						// close enough
						&& ((dx < viewRange) && (dy < viewRange))
						// sees the target
						&& (mainMap.raycast(posX, posY,
								target.posX, target.posY, true) == 0)) {

					aimIndex = angleOf(tdx, tdy);
					// Shooting is allowed if bit aimIndex is set in the
					// targetMask
					if (((1 << aimIndex) & targetMask) != 0) {

						// A mobile actor turns to aim first; mode 2 becomes 3 on a later
						// non-decision frame.
						if (!this.isStatic) {
							turn(aimIndex, 0, 0);
							this.mode = 2;
							return;
						}
						setVelocity(0, 0);
						this.mode = 3;
						return;
					}
				}
			} else if ((this.mode == 0 && this.nextRouter != null)
					&& this.wandering) {
				// No target: resume the route
				this.wandering = false;
				turn(direction, maxSpeed);
				computeRouteTime(nextRouter, direction, speed);
			}
			return;
		}

		// After a shot aimIndex is -1, so mode 2 then returns to 0.
		if (this.mode == 2) {
			if (aimIndex >= 0) {
				this.mode = 3;
			} else {
				this.mode = 0;
			}
		}

		if (this.mode == 3) {
			fire(aimIndex);

			aimIndex = -1;
			// After firing, picks the router whose direction is closest to the target, or to
			// nextRouter when there is no target.
			int angle2 = 0, angle1 = 0;
			if (this.nextRouter != null) {

				angle1 = angleOf(nextRouter.x - posX, nextRouter.y - posY);

				angle2 = angleOf(previousRouter.x - posX,
						previousRouter.y - posY);

				int targetAngle;

				if (target != null) {

					targetAngle = angleOf(target.posX - posX, target.posY
							- posY);
				} else {
					targetAngle = angle1;
				}

				int turn;
				{
					int i, error1, error2;
					i = error1 = error2 = 0;

					// Differences wrap on an eight-direction circle: angles 1 and 7 differ by 6,
					// which folds to 2. Ties favor nextRouter.
					error1 = Math.abs(angle1 - targetAngle);
					if (error1 > 4)
						error1 = 8 - error1;
					error2 = Math.abs(angle2 - targetAngle);
					if (error2 > 4)
						error2 = 8 - error2;
					if (error1 <= error2) {
						i = angle1;
					} else {
						i = angle2;
						// Swap the routers so the next router lies in the
						// chosen direction
						MapNode t = previousRouter;
						previousRouter = nextRouter;
						nextRouter = t;
					}

					turn = i;
				}

				// A wandering actor faces the router but keeps zero speed.
				turn(turn, 0, this.wandering ? 0 : maxSpeed);
				computeRouteTime(nextRouter, turn, maxSpeed);

				// aimIndex is -1 here, so the next mode 2 frame returns to mode 0.
				this.mode = 2;

				return;
			}
			// Without a route, a static actor only restores its facing speed.
			if (this.isStatic) {
				turn(direction, this.wandering ? 0 : maxSpeed);
			}
			this.mode = 0;
		}
	}

	/**
	 * Computes the number of frames until the specified router is reached
	 * when moving in the given direction at the given speed.
	 */
	public final void computeRouteTime(MapNode r, int direction, int _speed) {

		if (_speed == 0) {
			System.out.println("ASSERT: Player.nextRouterTime _speed == 0");
		}
		// Divides the distance along the moving axis by the per-frame step. Example: 90 pixels at
		// speed 3 with dirX 1 gives 30 frames; integer division truncates.
		int dx = dirX(direction);
		if (dx != 0) {
			routeDuration = Math.abs((r.x - posX) / (_speed * dx));
		} else {
			routeDuration = Math.abs((r.y - posY) / (_speed * dirY(direction)));
		}

		if (routeDuration <= 0) {
			System.out.println("ASSERT: Player.nextRouterTime = "
					+ routeDuration + " pos(" + posX + " " + posY + ") "
					+ " rPos(" + r.x + " " + r.y + ") " + "_rot " + direction
					+ " _speed " + _speed + " " + (posX - r.x) + " " + "_dir("
					+ (_speed * dx) + " " + _speed * dirY(direction)
					+ ")");

		}
	}

	/**
	 * The body radius, reduced for odd (diagonal) directions.
	 */
	public final int getBodySize() {
		{
			int i = bodyRadius;
			// Odd direction indices are diagonals, which get 80 percent: 40 becomes 32.
			if (((direction & 1)) == 1) {

				i = i * 8 / 10;
			}
			return i;
		}
	}

	/**
	 * Returns the index of the first living other monster with attribute above exp that
	 * canBeTargetedBy this actor, or -1.
	 */
	public final int findAlly(Monster[] m, byte exp) {
		int i, length = m.length;
		Monster m2;
		for (i = 0; i < length; i++) {
			m2 = m[i];
			if ((m2.health > 0)
					&& (m2.attribute > exp)
					&& (m2 != this)
					&& m2.canBeTargetedBy(this)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads the 4-bit field starting at bit j and subtracts one, so a stored 0 yields -1. Example:
	 * flags 0x23 with j = 4 gives 2 - 1 = 1.
	 */
	public final int getFlagValue(int j) {
		return (((this.flags >> j) & 0xF) - 1);
	}
}
