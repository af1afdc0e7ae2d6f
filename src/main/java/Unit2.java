/*
 * Defines the combat units of both sides, built on Sprite. loadUnitTypes must run first: it fills
 * the static per-type tables and the shared projectile pool, and the constructor sizes each unit's
 * ammo array from those tables. Each unit then reads its own key/value settings in readSprite.
 * Every frame, update picks targets from candidates, steps along tileMap nodes through chooseMove
 * and setMoveDistance, and fires through tryFire. Player-side units can also walk to a destination
 * with moveToward, join the static squad with joinSquad, and keep formation on squad[0]. The
 * squad's widest range is eased toward its new value in speedAccumulator, which draw consumes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Unit2 extends Sprite
{

  /**
   * Read by draw: when true outside a cutscene, player-side units with deployState other than 3
   * and below 8 get a dotted range circle.
   */
  public static boolean showRanges; // v menu, nastaveni

  /**
   * Direction toward the target, computed when update decides to fire. chooseMove sets it to -1,
   * and a unit leaving state 1 goes to state 3 if it is 0 or more, else back to state 2.
   */
  private int directionIndex;
  public boolean idle = true;
  public static TileMap tileMap;
  /**
   * waypoint is the start node index into tileMap.entityStarts; when it is -1, reset falls back to
   * Sprite.reset. weaponMask has one bit per direction index (tested as 1 << directionIndex), and
   * a shot is only aimed in directions whose bit is set.
   */
  public int waypoint = -1, weaponMask = 0xFF;
  public short unitType = 0;
  /**
   * Decremented on every active update. Once it is negative, the target is dropped every 64
   * frames.
   */
  public int cooldown;
  /**
   * Holds only 0, 2, 4 or 6, because it is stepped by 2 and masked with 7; formationStep >> 1
   * selects one of four 10-byte layouts in formationOffsets.
   */
  public static int formationStep;
  /**
   * range drives isNear and the squad range gauge. lastFireTime holds GameLevel.currentTime from
   * the last shot or the last type change.
   */
  public int range = 200, lastFireTime;
  /**
   * formationOffsets holds (dx, dy) byte pairs: followFormation reads layout * 10 + (slot - 1) *
   * 2, which gives five members per layout, and moveToward reads pathIndex * 2.
   */
  public static byte[] mapData = null, tileAttributes = null, formationOffsets = null;
  /**
   * Slot 0 is the leader, which leaveSquad resets to GameLevel.player; slots 1 to 5 hold the units
   * that joined.
   */
  public static Unit2 squad[] = new Unit2[6];
  /**
   * speedAccumulator is the shown gauge radius with 7 fraction bits. squadRange is the largest
   * range in the squad.
   */
  public static int speedAccumulator, squadRange;
  /**
   * Frames left in the gauge animation. gaugeStep below is the per-frame radius increment, also
   * scaled by 128.
   */
  public static int gaugeTicks;
  public static short gaugeStep;
  /**
   * Index in squad, or -1 after the unit leaves it.
   */
  public byte squadSlot;
  /**
   * currentNode and previousNode index pairs in tileMap.entityStarts; node n is at
   * (entityStarts[2n], entityStarts[2n+1]).
   */
  public int accuracy = 0x32, previousNode = -1, currentNode = -1;
  public Unit2 target;
  /**
   * nextInt() % n can be negative, so spread offsets lie between -(n-1) and n-1. The rolls
   * elsewhere wrap the result in Math.abs to get 0 to 99.
   */
  private Random random = new Random(System.currentTimeMillis());

  /**
   * Gives every instance its own serial. The checks on (serial << 2) + frameCount then fall on
   * different frames for each unit, instead of all units acting on one frame.
   */
  public static int nextId;
  public int serial;
  /**
   * Percent chance, rolled each check, that an exposed moving unit stops.
   */
  private int aggression = 70;
  /**
   * Frames left before the current leg or node move ends.
   */
  public int moveTicks;
  /**
   * When set, an aiming unit stops and goes straight to state 3 instead of turning through state
   * 1, and chooseMove without nodes keeps it moving along its direction.
   */
  public boolean holdPosition;
  public int health = 100, maxHealth = 100;
  /**
   * Sprites this unit may target; readSprite key 14 sets a one-element array from
   * GameLevel.friendUnits.
   */
  public Sprite candidates[];
  /**
   * Four signed bytes per direction (x0, y0, x1, y1) relative to a position, read by sampleTiles
   * at index direction * 4.
   */
  public byte pathData[];
  /**
   * flagMask is ANDed with a candidate's flags2 and must leave a nonzero result; 0xFFF is the
   * default. flags2 packs tests on its low 3 bits, 8, 0x10, 0x20 and 0x80, and -1 makes update
   * return at once.
   */
  public int flagMask, flags2;
  /**
   * One count per unit type; the constructor sizes it to the number of loaded types.
   */
  public byte[] ammo;
  public static short reloadTime[], weaponRange[];
  public static byte fireDelay[], unitClass[], armor[];
  public static byte fireRate[], spread[], retreatTime[];
  /**
   * projectilePool has 12 slots and slot 11 holds the template. carriedItem is static, so
   * hasCarriedItem reports the same value for every unit.
   */
  public static Sprite projectilePool[], carriedItem;
  /**
   * True while moving backward between nodes; each time it is turned on or off, currentNode and
   * previousNode are swapped.
   */
  public boolean reversing;
  public int pathType = 0;
  public boolean player;
  public byte[] iconFrames;
  public int currentAmmo = -1, preferredB = -1;

  /**
   * waypointBuffer receives x, y and an id from tileMap.findNextWaypoint. homeX and homeY are the
   * start of the current leg.
   */
  public int homeX, homeY, lastWaypoint, prevWaypoint, waypointBuffer[] = new int[3];

  public byte blockedDirection, slideDirection;
  /**
   * Fixed-point position saved just before super.update moves the unit.
   */
  public int lastX, lastY;
  public byte slotIndex;
  /**
   * destX and destY are the final goal of moveToward, copied from Unit.targetX and Unit.targetY in
   * init.
   */
  public short destX, destY, offsetX, offsetY;
  /**
   * When 0 or more, it selects a formationOffsets pair applied once near the Unit target. Negative
   * values map to item slot -pathIndex - 1 in setState, and -8 releases the skipped script on
   * arrival.
   */
  public byte pathIndex;
  /**
   * Counts updates in which sampleTiles found flagged tiles at the unit's own position; when it
   * exceeds 8, another formation layout is tried.
   */
  public int hitCount;
  public Unit2 driver;
  /**
   * Added to weaponRange in getCapacity.
   */
  public int rangeBonus;
  /**
   * lives: below 0 endless, 0 a single life. defense: only damage above it counts.
   */
  public int lives, defense;
  public boolean canPick;
  /**
   * fireCountdown is decremented each update, and draw shows the arcs while it is above -1.
   * arcGrow is the radius gained per step and arcSweep the angle in degrees.
   */
  public int fireCountdown, arcGrow, arcSweep;
  public static int arcSteps = 8;

  // short count, pro kazdy typ: short poctu zaznamu, pak dvojice (byte klic, hodnota)
  public static final void loadUnitTypes(DataInputStream stream) throws IOException {
    // Each type starts from the defaults below. Key 1 gives reload in hundreds (byte 30 gives
    // 3000), and unitClass and retreatTime default to 0 from array creation.
    short unitCount = stream.readShort();
    reloadTime = new short[unitCount]; weaponRange = new short[unitCount];
    spread = new byte[unitCount]; fireDelay = new byte[unitCount];
    unitClass = new byte[unitCount];
    armor = new byte[unitCount]; fireRate = new byte[unitCount];
    retreatTime = new byte[unitCount];
    // The pool array is allocated once, but the loop rebuilds all 12 slots for each type, so after
    // loading they hold the template of the final iteration and its copies.
    projectilePool = new Sprite[12];

    for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
      Sprite prefab = new Sprite(Sprite.sprites[GameScreen.projectileSprite]);

      reloadTime[unitIndex] = 6000;
      weaponRange[unitIndex] = 0x50;
      spread[unitIndex] = 0x0A;
      fireDelay[unitIndex] = 0x01;
      armor[unitIndex] = 0x00;
      fireRate[unitIndex] = 0x05;
      int count = stream.readShort();
      while (--count >= 0) {
        switch (stream.readByte()) {
          case 3: weaponRange[unitIndex] = stream.readShort(); break;
          case 4: spread[unitIndex] = stream.readByte(); break;
          case 6: fireDelay[unitIndex] = stream.readByte(); break;
          case 7: unitClass[unitIndex] = stream.readByte(); break;
          case 8: armor[unitIndex] = stream.readByte(); break;
          case 5: fireRate[unitIndex] = stream.readByte(); break;
          case 9: retreatTime[unitIndex] = stream.readByte(); break;
          case 1: reloadTime[unitIndex] = (short)(stream.readByte() * 100); break;
        }
      }
      // The template is marked not alive. Slots 10 down to 0 are built as copies of it through the
      // Sprite copy constructor.
      prefab.alive = false;
      projectilePool[11] = prefab; // sablona
      for (int poolIndex = 10; poolIndex >= 0; poolIndex--) {
        projectilePool[poolIndex] = new Sprite(prefab);
      }
    }
  }

  /**
   * Must be called after loadUnitTypes; otherwise reloadTime is null and sizing ammo fails.
   */
  public Unit2(boolean isPlayer) {
    serial = nextId++;
    player = isPlayer;
    flagMask = 0xFFF;
    this.ammo = new byte[reloadTime.length];
  }

  public final void readSprite(DataInputStream stream) throws IOException {
    // Player units get 5 icon frames and enemies 1; key 18 fills the array to exactly that length.
    iconFrames = new byte[player ? 5 : 1];

    short count = stream.readShort();
    while (--count >= 0) {
      switch (stream.readByte()) {
        case 0: layer = stream.readByte(); break;
        // Writes to the ammo slot of whatever type key 1 set; the unitType default 0 is used if
        // key 1 has not come yet.
        case 2: ammo[unitType] = stream.readByte(); break; // vyzaduje predchozi zaznam 1
        case 3: weaponMask = stream.readShort(); break;
        case 1: unitType = stream.readShort(); break;
        case 4: waypoint = stream.readShort(); break;
        case 5: pathType = stream.readByte(); break;
        case 12: holdPosition = stream.readBoolean(); break;
        case 6: range = stream.readShort(); break;
        case 7: accuracy = stream.readByte(); break;
        case 9: aggression = stream.readByte(); break;
        case 11: health = maxHealth = stream.readByte(); break;
        case 14: candidates = new Sprite[]{GameLevel.friendUnits[stream.readByte()]}; break;
        case 15: pathData = new byte[stream.readShort()]; stream.readFully(pathData); break;
        case 16:
          flags2 = stream.readShort();
          if (flags2 == 3) currentAmmo = preferredB = 3; break;
        // The leading short is read and ignored; readFully always fills the whole ammo array, one
        // byte per loaded type.
        case 17: stream.readShort(); stream.readFully(ammo); break;
        case 18: stream.readShort(); stream.readFully(iconFrames); break;
        case 19: flagMask = stream.readShort(); if (flagMask < 0) flagMask = 0xFFF; break;
      }
    }

    // Resetting to -1 makes the forward, non-wrapping search start at type 0. It picks the first
    // type with ammo, or a class-1 type if any item is carried; if none qualifies, unitType stays
    // -1.
    unitType = -1; findNextUnit(true, false);

    // With flags2 bit 0x20, both values take the chosen type's ammo. Otherwise they take the ammo
    // of the next later type with ammo: ammo {0,5,0,7} selects type 1 and sets currentAmmo to 7.
    if (unitType >= 0) {
      if ((flags2 & 0x20) != 0) {
        preferredB = currentAmmo = ammo[unitType];
      } else
      if (unitType + 1 < ammo.length) {
        for (int typeIndex = unitType + 1; typeIndex < ammo.length; typeIndex++) {
          if (ammo[typeIndex] > 0) {
            preferredB = (currentAmmo = ammo[typeIndex]);
            break;
          }
        }
      }
    }
    // The base Sprite fields follow the unit keys in the same stream, so this call must come last.
    super.readSprite(stream);
  }

  public final void reset() {
    // Places the unit on its start node in 14-bit fixed point. moveTicks 1 makes the next update's
    // --moveTicks reach 0 at once, so the next node is chosen immediately.
    if (waypoint >= 0) {
      currentNode = waypoint;
      moveTicks = 1;
      x = tileMap.entityStarts[currentNode << 1]; xFixed = x << 14;
      y = tileMap.entityStarts[(currentNode << 1) + 1]; yFixed = y << 14;
      setDirection(direction, speed << 14);
      idle = false;
    } else super.reset();
  }

  public final boolean isNear(int pointX, int pointY) {
    // The test box is twice as wide as it is tall: range 200 accepts |dx| < 400 and |dy| < 200.
    if (Math.abs(pointX - x) < (range << 1) && Math.abs(pointY - y) < range) return true; else return false;
  }

  public final boolean tryFire(int dir, boolean forced) {
    byte unitClass = Unit2.unitClass[unitType];
    // Elapsed time is halved for GameLevel.player, so with reloadTime 6000 it must wait more than
    // 12000 time units between shots.
    int delta = (GameLevel.currentTime - lastFireTime) / (this == GameLevel.player ? 2 : 1);
    // Firing is refused when the type has no ammo (unless it is class 1 with a carried item), when
    // the cooldown has not passed, or when an enemy has no target. The cooldown is the reloadTime
    // entry of the type.
    if (!(ammo[unitType] == 0 && (unitClass != 1 || !hasCarriedItem()) || delta <= reloadTime[unitType] || !player && target == null)) {
      if (flags2 == -1) System.out.println("ASSERT: TYPE_DRIVER_IN_VEHICLE nesmi strilet");
      // A class-1 type with a carried item spends no ammo: the item is passed as tag to
      // resolveHit, set to animation retreatTime, and dropped.
      if (hasCarriedItem() && unitClass == 1) {
        tag = carriedItem;
        GameLevel.activeLevel.resolveHit(this);
        carriedItem.setAnimation(retreatTime[unitType], false);
        carriedItem = null;
        tag = null;

        lastFireTime = GameLevel.currentTime;
        // State 4 is kept as it is; otherwise the unit returns to state 2 on its idle frame.
        if (state != 4) {
          state = 2;
          setAnimFrame(Sprite.mapDirection(direction), 0);
        }
        return true;
      } else {
        // A class-1 shot is refused when the crosshair tile has flag 4.
        if (unitClass == 1 && ((tileMap.queryTile(GameLevel.crosshair.x, GameLevel.crosshair.y) & 4) != 0)) return false;
        Sprite sprite = null;
        // Scans from slot 11 down and reuses the first inactive slot, resetting its animation and
        // giving it 32 frames of life. If every slot is active, it returns false before any ammo
        // is spent.
        for (int poolIndex = 11; poolIndex >= 0; poolIndex--) {
          Sprite pooled;
          if ((pooled = (projectilePool[poolIndex])) == null || pooled.active) continue;

          sprite = (projectilePool[poolIndex]);
          sprite.active = true;
          sprite.tag = null;
          sprite.animIndex = -1;
          sprite.currentAnim = null;
          sprite.lifeTime = 32;
          sprite.timer = 0;
          break;
        }
        if (sprite == null) return false;

        // update only calls tryFire while tag is null, so the projectile held here blocks the next
        // shot.
        tag = sprite;
        // With a target, x and y hold a random offset of magnitude below spread, or 0 when the
        // target's deployState is 4, and tag points at the target. Without a target, they hold the
        // crosshair's position.
        if (target != null) {
          if (target.deployState != 4) {
            byte sprayRange = spread[unitType];
            sprite.x = random.nextInt() % sprayRange;
            sprite.y = random.nextInt() % sprayRange;
          } else sprite.x = sprite.y = 0;
          sprite.tag = target;
        } else {
          sprite.x = GameLevel.crosshair.x;
          sprite.y = GameLevel.crosshair.y;
        }
        sprite.xFixed = sprite.x << 14;
        sprite.yFixed = sprite.y << 14;
        // value is reused to carry the firing unit type.
        sprite.value = unitType;
        if (state != 4) state = 3;
        lastFireTime = GameLevel.currentTime;
        ammo[unitType]--;
        // Classes 1 and 3 use the animation block starting at 10; others use the block starting at
        // 5, offset by the mapped direction.
        if (unitClass == 1 || unitClass == 3) {
          setAnimation(10 + Sprite.mapDirection(direction), false);
        } else {
          setAnimation(5 + Sprite.mapDirection(direction), false);
        }
        return true;
      }
    }
    return false;
  }

  public final boolean hasCarriedItem() {
    return (carriedItem != null);
  }

  public final boolean isEngaged() {
    // Any nonzero layer, such as one set by readSprite key 0, counts as engaged.
    return (layer != 0);
  }

  public final void freezeAnimation() {
    runAnimation(super.currentAnim);
  }

  public final void update() {
    // Units with flags2 -1 are inert, and so are units with bit 8 set and low 3 bits clear.
    if (!active || flags2 == -1) return;
    if ((flags2 & 8) != 0 && (flags2 & 7) == 0) return;

    cooldown--;
    // At deployState 4 the unit only animates and stays in place; otherwise the old fixed-point
    // position is saved before Sprite.update moves it.
    if (deployState == 4) {
      if (active) {
        runAnimation(super.currentAnim); runAnimation(pendingAnim);
      }
    } else {
      lastX = this.xFixed; lastY = this.yFixed;
      super.update();
    }

    // deployStates 8 and 9, and flag 0x80, skip all AI below.
    if (deployState == 8 || deployState == 9 || (flags2 & 0x80) != 0) return;
    fireCountdown--;
    // Player-side units other than the controlled one: with flag 0x20 they do nothing more; while
    // walking (deployState 1 or 2, not idle) they only run moveToward; as squad members in state 2
    // they follow formation.
    if (player && this != GameLevel.player) {
      if ((flags2 & 0x20) != 0) return;
      if (!idle && (deployState == 1 || deployState == 2)) {
        moveToward(); return;
      }
      if (deployState == 3 && state == 2) followFormation();
    }
    // The AI below runs for every enemy and ally, and for the controlled player only while it is
    // in state 1.
    if (!player || this != GameLevel.player || state == 1) {
      if (currentNode >= 0 && (velX != 0 || velY != 0)) {
        // When a node move ends, tileMap.chooseMove picks the next node steered toward the target.
        // At deployState 17 it uses the target mirrored through the unit (x 100, target 130 gives
        // 70), and with no target it uses (-1024, -1024).
        if (--moveTicks == 0) {
          previousNode = currentNode; reversing = false;
          int tx, ty;
          if (target == null) {
            tx = -1024; ty = -1024;
          } else if (this.deployState == 17) {
            tx = x + (x - target.x); ty = y + (y - target.y); // utek od cile
          } else {
            tx = target.x; ty = target.y;
          }
          currentNode = tileMap.chooseMove(currentNode, this, previousNode, tx, ty);
        }
      }
      if (isTurning()) return;

      // With cooldown negative, the target is forgotten once in every 64 frames, at this unit's
      // phase.
      if (cooldown < 0 && ((serial << 2) + GameLevel.frameCount & 63) == 0) {
        target = null;
      }

      // Since && binds before ||, the search runs when cooldown is 0 or more with no target, or on
      // every 8th frame at the unit's phase. Otherwise the else branch advances turning and
      // firing.
      if (cooldown > -1 && target == null || ((((serial << 2) + GameLevel.frameCount)) & 7) == 0) {
        if (candidates != null) {
          int dx = 0, dy = 0, rx = 0, ry = 0;
          if (target != null) {
            dx = target.x - x; dy = target.y - y;
            rx = Math.abs(dx);
            ry = Math.abs(dy);
          } else {
            // Enemies only consider candidates with Manhattan distance below 2 * squadRange;
            // player-side units have no limit. The nearest by |dx| + |dy| that passes the filters
            // wins.
            int closest = Integer.MAX_VALUE;
            if (!player) closest = squadRange * 2;
            for (int cIndex = 0; cIndex < candidates.length; cIndex++) {
              Sprite candidate;
              if (!((candidate = candidates[cIndex]).active) || !(candidate instanceof Unit2)) continue;
              Unit2 candidateUnit = (Unit2)candidate;
              if ((candidateUnit.flags2 & 7) == 0 || candidateUnit.state == 4 || (candidateUnit.flags2 & flagMask) == 0
                      || candidateUnit.deployState == 8 || candidateUnit.deployState == 9 || !candidateUnit.canPick) continue;
              int cx = candidate.x - this.x, cy = candidate.y - this.y;
              int ax = Math.abs(cx), ay = Math.abs(cy), distance;
              if ((distance = ax + ay) < closest) {
                closest = distance; target = candidateUnit;
                rx = ax; ry = ay;
                dx = cx; dy = cy;
              }
            }
            if (target == null) return;
          }
          // cim blize cil, tim vyssi kvalita
          int quality = (rx > ry ? (100 * (getCapacity(direction) - rx) / getCapacity(direction) + 20) : (100 * (getCapacity(direction) - ry) / getCapacity(direction) + 20));
          if (state == 2 && currentNode >= 0) {
            // The unit counts as exposed when it is within the target's own range on both axes and
            // the raycast from the target to it hits no flag-4 tile.
            if (target instanceof Unit2 && rx < target.getCapacity(target.direction) && ry < target.getCapacity(target.direction) && (tileMap.raycast(target.xFixed, target.yFixed, xFixed, yFixed, true) & 4) == 0) {
              if (idle) {
                // Chance to start moving is 50 - quality/2 percent, so quality 70 gives 15% and
                // quality 100 or more never moves unless deployState is 16.
                if (Math.abs(random.nextInt() % 100) < 50 - (quality >> 1) || deployState == 16) {
                  // If the point one step behind the unit is no farther from the target on either
                  // axis, the unit moves forward along its direction; otherwise it swaps nodes and
                  // backs up.
                  int backDx = Math.abs(target.x - (x - (Sprite.dirXFixed(direction) >> 14))), backDy = Math.abs(target.y - (y - (Sprite.dirYFixed(direction) >> 14)));
                  idle = false;
                  if (backDx <= rx && backDy <= ry) {
                    reversing = false;
                    setDirection(direction, speed << 14);
                    setMoveDistance(currentNode, direction, speed << 14);
                  } else {
                    if (!reversing) {
                      int mem = previousNode; previousNode = currentNode; currentNode = mem; // swap nodes
                    }
                    reversing = true;
                    setDirection(direction, -(speed << 14));
                    setMoveDistance(currentNode, direction, -(speed << 14));
                  }
                }
              } else
              if (deployState < 16 && (Math.abs(random.nextInt() % 100) < aggression || quality > 60)) {
                idle = true;
                if (reversing) {
                  int mem = previousNode; previousNode = currentNode; currentNode = mem; // swap nodes
                }
                reversing = false;
                setVelocity(0, 0);
              }
              // deployState 16 turns into 17 after its first exposed check; at 17 the unit steers
              // away from the target and is never allowed to fire.
              if (deployState == 16) deployState = 17;
            } else if (idle) {
              idle = false;
              reversing = false;
              setDirection(direction, speed << 14);
              setMoveDistance(currentNode, direction, speed << 14);
            }
          }
          // Fire chance is accuracy/2 + quality/2 + 20 if idle, in percent: accuracy 50, quality 70
          // and idle give 80%.
          if (state == 2 && deployState != 17 && GameLevel.currentTime - lastFireTime > reloadTime[unitType] && Math.abs(random.nextInt() % 100) < (accuracy >> 1) + (quality >> 1) + ((idle) ? 20 : 0)) {
            // Capacity shrinks to 7/10 on diagonal directions, and the direction's bit must be set
            // in weaponMask.
            directionIndex = Sprite.directionOf(dx, dy);
            int typeRange = getCapacity(directionIndex);
            boolean skipRaycast = false;
            if ((1 << directionIndex & weaponMask) != 0) {
              // When either side has deployState 4, the line-of-sight raycast is skipped.
              skipRaycast = (deployState == 4) ? true : (target instanceof Unit2) ? (target.deployState == 4) : false;
              // The target must be inside that capacity on both axes, with a clear line unless the
              // raycast is skipped. The unit then turns to face it (state 1) or, in holdPosition,
              // stops and enters state 3 directly.
              if (rx < typeRange && ry < typeRange && (skipRaycast || (tileMap.raycast(this.xFixed, this.yFixed, target.xFixed, target.yFixed, true) & 4) == 0)) {
                if (!holdPosition) {
                  turnTo(directionIndex, 0);
                  state = 1;
                } else {
                  setVelocity(0, 0);
                  state = 3;
                }
              }
            }
          }
        }
      } else {
        if (state == 1) {
          // A finished turn enters firing (state 3) only if a target direction was chosen.
          if (directionIndex >= 0) state = 3; else state = 2;
        }
        // In state 3, with no projectile held, a refused shot sends the unit back to node
        // movement.
        if (state == 3 && tag == null && !tryFire(directionIndex, false)) {
          chooseMove();
        }
      }
    }
  }

  public final void chooseMove() {
    // A state-4 unit is left untouched.
    if (state == 4) return;

    directionIndex = -1; reversing = false;
    if (currentNode >= 0) {
      // Of the current and previous nodes, the one whose direction index is closer to the target's
      // direction by plain absolute difference is kept, with the node pair swapped if needed. An
      // idle unit turns with speed 0.
      int dir = Sprite.directionOf(tileMap.entityStarts[currentNode << 1] - x, tileMap.entityStarts[(currentNode << 1) + 1] - y);
      int prevDir = Sprite.directionOf(tileMap.entityStarts[previousNode << 1] - x, tileMap.entityStarts[(previousNode << 1) + 1] - y);
      if (target != null) {
        int targetDir = Sprite.directionOf(target.x - this.x, target.y - this.y);
        if (Math.abs(dir - targetDir) > Math.abs(prevDir - targetDir)) {
          dir = prevDir; // swap nodes
          int mem = previousNode; previousNode = currentNode; currentNode = mem;
        }
      }
      state = 1;
      turnTo(dir, idle ? 0 : speed << 14);
      setMoveDistance(currentNode, dir, speed << 14);
    } else {
      // With no node path, the unit returns to state 2; only a holdPosition unit keeps its
      // velocity.
      state = 2;
      if (holdPosition) setDirection(direction, idle ? 0 : speed << 14);
      else setAnimFrame(Sprite.mapDirection(this.direction), 0);
    }
  }

  public final void setMoveDistance(int index, int iDir, int iSpeed) {
    // Measures the distance along x when the direction has an x component, else along y. It
    // divides that distance by the speed's component on the same axis in 14-bit fixed point and
    // truncates to whole frames: 64 px at 2 px per frame gives 32.
    int axisDir = Sprite.dirXFixed(iDir), moveLength;
    if (axisDir == 0) {
      axisDir = Sprite.dirYFixed(iDir);
      moveLength = tileMap.entityStarts[(index << 1) + 1] - y;
    } else moveLength = tileMap.entityStarts[(index << 1)] - x;
    moveTicks = Math.abs(Sprite.divFixed(moveLength << 14, Sprite.mulFixed(iSpeed, axisDir))) >> 14;
  }

  public final int getCapacity(int direction) { // dostrel, na diagonale 7/10
    // Odd directions are the diagonals: weaponRange 80 with no bonus gives 56 there.
    if ((direction & 1) == 1) return (weaponRange[unitType] + rangeBonus) * 0x7 / 0xA;
    else return (weaponRange[unitType] + rangeBonus);
  }

  // projde dlazdice podel hrany z pathData pro aktualni smer a vrati OR jejich priznaku
  public final int sampleTiles(TileMap map, int posX, int posY) {
    int probeSteps = 0;
    // The probe starts at pathData[direction * 4] and walks 2 px per step along the longer axis.
    // If both axes change, y only moves 1 px per step. dx = 8, dy = 0 samples x0, x0+2, x0+4 and
    // x0+6; the end point is excluded, and a zero-length edge yields 0.
    int tileFlags = 0, index = direction << 2;
    int x0 = posX + pathData[ index++], y0 = posY + pathData[ index++],
        x1 = posX + pathData[ index++], y1 = posY + pathData[ index  ],
        dx = x1 - x0, dy = y1 - y0, stepX = 0, stepY = 0;
    if (dx > 0) {
      stepX = 2; probeSteps = dx >> 1;
    } else if (dx < 0) {
      stepX = -2; probeSteps = -dx >> 1;
    }
    if (dy > 0) {
      stepY = dx != 0 ? 1 : 2; probeSteps = Math.max(probeSteps, dy >> 1);
    } else
    if (dy < 0) {
      stepY = dx != 0 ? -1 : -2; probeSteps = Math.max(probeSteps, -dy >> 1);
    }
    for (; probeSteps > 0; probeSteps--) {
      tileFlags |= map.queryTile(x0, y0);
      x0 += stepX; y0 += stepY;
    }
    return tileFlags;
  }


  public final boolean findNextUnit(boolean forward, boolean wrap) {
    // Eligible types have ammo, or are class 1 while any item is carried. Going forward, the index
    // wraps to 0 once if wrap is set; when it hits the end again, it returns false.
    int index = unitType;
    if (forward) {
      do {
        index++;
        if (index >= reloadTime.length && !wrap) return false;
        if (index == reloadTime.length) {
          index = 0; wrap = false;
        }
      } while (ammo[index] == 0 && (unitClass[index] != 1 || !hasCarriedItem()));
      setUnitType(index);
      return true;
    } else {
      // Going backward, the index wraps once to the last type when wrap is set. If no type
      // qualifies, unitType is left unchanged and false is returned.
      while (--index >= 0 || wrap) {
        if (index == -1) {
          index = ammo.length - 1;
          wrap = false;
        }
        if (ammo[index] == 0 && (unitClass[index] != 1 || !hasCarriedItem())) continue;
        setUnitType(index);
        return true;
      }
    }
    return false;
  }

  public final void setUnitType(int index) {
    // Resetting lastFireTime makes every type switch wait a full reload. Class-1 types drop the
    // current target.
    unitType = (short)index; lastFireTime = GameLevel.currentTime;
    if (unitClass[index] == 1) target = null;
  }

  public final void draw(int originX, int originY) {
    // Units that are dead, in deployState 8 or 9, or with flags2 of at least 8 and zero low bits
    // are not drawn.
    if (!active || state == 4 || deployState == 8 || deployState == 9 || flags2 >= 8 && (flags2 & 7) == 0) return;
    int drawX = originX + this.x, drawY = originY + this.y;
    if (this.alive) {
      // The bar sits 10 px above the sprite's top for flags2 of 8 or more, and 6 px above it
      // otherwise.
      int barY = drawY + getTop() - (flags2 >= 8 ? 10 : 6);
      // The bar is 20 or 12 px wide, filled by health/maxHealth: 12 px at 50/100
      // fills 6.
      int hpWidth, fillWidth = (hpWidth = flags2 >= 8 ? 20 : 12) * health / maxHealth, barX = drawX - (hpWidth >> 1);
      GMIDlet.graphics.setColor(0);
      GMIDlet.graphics.fillRect(barX - 1, barY - 1, hpWidth + 2, 4);
      int color = 0;
      // Green for player-side units. Lighter green marks a non-squad ally within 120 px of the
      // player that shares flag bit 8. Near-white marks the controlled player, and red marks
      // enemies.
      if (player) {
        color = 0xA000;
        if (this != GameLevel.player && deployState != 3 && deployState != 8 && deployState != 9 && (flags2 & 8) == (GameLevel.player.flags2 & 8) && Math.abs(GameLevel.player.x - x) < 120 && Math.abs(GameLevel.player.y - y) < 120) color = 0x80FF80;
        else if (this == GameLevel.player) color = 0xD1FFE9;
      } else {
        color = 0xFF0000;
      }
      GMIDlet.graphics.setColor(color);
      GMIDlet.graphics.fillRect(barX, barY, fillWidth, 2);
    } else
    if (GameLevel.damageBonus != 0 && !player && ((((serial << 2) + GameLevel.frameCount) & 17) == 1)) {
      GMIDlet.graphics.setColor(0xFF0000);
      GMIDlet.graphics.fillRect(drawX - 1, drawY - 1, 2, 2);
    }

    if (player && (flags2 & 0x10) != 0) {
      // Two opposite arcs expand as fireCountdown falls. With arcSteps 8, fireCountdown 6 and
      // arcGrow 4, the radius is 8 and the start is arcSweep * 1. The early return skips the range
      // circle.
      if (fireCountdown > -1) {
        int segmentRadius = arcGrow * (arcSteps - fireCountdown), startAngle = arcSweep * (arcSteps - fireCountdown - 1);
        GMIDlet.graphics.setColor(0xFF0000);
        GMIDlet.graphics.setStrokeStyle(Graphics.SOLID);
        GMIDlet.graphics.drawArc(drawX - segmentRadius, drawY - segmentRadius, segmentRadius << 1, segmentRadius << 1, startAngle, arcSweep << 1);
        GMIDlet.graphics.drawArc(drawX - segmentRadius, drawY - segmentRadius, segmentRadius << 1, segmentRadius << 1, startAngle + 180, arcSweep << 1);
        return;
      }
    } else
    if (showRanges && !GameLevel.cutscene && player && deployState != 3 && deployState < 8) {
      int radius = this.range;
      // The controlled player's circle eases from the old to the new squad radius over gaugeTicks
      // frames, then settles on squadRange; other units show their own range.
      if (this == GameLevel.player) {
        GMIDlet.graphics.setColor(0xE7C721);
        gaugeTicks--;
        if (gaugeTicks > 0) {
          speedAccumulator += gaugeStep;
          radius = speedAccumulator >> 7;
        } else
          radius = squadRange;
      } else {
        GMIDlet.graphics.setColor(0x0E727C21);
      }
      GMIDlet.graphics.setStrokeStyle(Graphics.DOTTED);
      GMIDlet.graphics.drawArc(drawX - radius, drawY - radius, radius << 1, radius << 1, 0, 360);
    }
  }

  public final void init(byte pathIdx) {
    // Starts a walk to Unit.targetX/Y. The current spot becomes the leg start, and the waypoint
    // buffer gets id -1. moveTicks -1 with zero velocity makes the first moveToward call plan a
    // leg.
    this.homeX = x; this.homeY = y;
    lastWaypoint = -1;
    velX = velY = 0;
    waypointBuffer[0] = waypointBuffer[1] = 0; waypointBuffer[2] = -1;
    state = 2; deployState = 1; idle = false; moveTicks = -1;
    destX = Unit.targetX; destY = Unit.targetY; pathIndex = pathIdx;
  }

  public final void setState(byte newState) {
    // Only a unit in deployState 2 changes state, and it clears the top byte of its item slot:
    // pathIndex -3 maps to slot 2.
    if (this.deployState != 2) return;
    int slot = pathIndex < 0 ? -pathIndex - 1 : pathIndex;
    GameLevel.activeLevel.itemSpecs[slot] = (GameLevel.activeLevel.itemSpecs[slot]) & 0xFFFFFF;
    deployState = newState;
  }

  public final void moveToward() {
    if (state != 2) return;
    // When a leg ends, the unit snaps to the waypoint, which becomes the new leg start; arriving
    // at the destination stops it and makes it idle.
    if (velX == 0 && velY == 0 || moveTicks == 0) {
      if (moveTicks == 0) {
        x = waypointBuffer[0]; y = waypointBuffer[1];
        homeX = x; homeY = y;
        if (x == destX && y == destY) {
          setVelocity(0, 0);
          if (deployState != 2) deployState = 0;
          idle = true;
          // pathIndex -8 releases the level's skipped script once it is reached.
          if (pathIndex == -8 && GameLevel.activeLevel.skippedScript > -1) {
            GameLevel.activeLevel.skippedScript = -1;
            pathIndex = -1;
          }
          return;
        }
      }
      prevWaypoint = lastWaypoint; lastWaypoint = waypointBuffer[2];
      // Plans the next leg from the current spot, passing the previous waypoint id. Frames =
      // length / speed, at least 1: a (30, 40) leg at speed 2 gives 25, so each frame moves (30 <<
      // 14) / 25 in fixed point.
      tileMap.findNextWaypoint(homeX, homeY, destX, destY, waypointBuffer, prevWaypoint);
      velX = waypointBuffer[0] - homeX; velY = waypointBuffer[1] - homeY;
      moveTicks = Unit.isqrt((velX * velX) + (velY * velY)) / speed;
      if (moveTicks < 1) moveTicks = 1;
      velX <<= 14; velY <<= 14;
      setVelocity(velX / moveTicks, velY / moveTicks);
      if (moveTicks > 1) {
        moveTicks--; return;
      }
    }
    moveTicks--;

    // A walking unit joins the squad when it touches the player, stepping back out of the overlap
    // first, or when it comes within 34 px. Within 16 px of the Unit target, a pathIndex of 0 or
    // more shifts the destination once by its formation pair and forces a new leg.
    if (deployState == 1) {
      if (collidesWith(GameLevel.player)) {
        xFixed -= velX; yFixed -= velY;
        x = xFixed >> 14; y = yFixed >> 14;
        joinSquad();
        return;
      }
      int ds = Math.abs(x - GameLevel.player.x), dp = Math.abs(y - GameLevel.player.y);
      if (ds < 34 && dp < 34) {
        joinSquad();
        return;
      }
      ds = Math.abs(x - Unit.targetX); dp = Math.abs(y - Unit.targetY);
      if (pathIndex > -1 && ds < 16 && dp < 16) {
        int idx = pathIndex << 1;
        waypointBuffer[0] = x; waypointBuffer[1] = y;
        destX += formationOffsets[idx++]; destY += formationOffsets[idx];
        moveTicks = 0; pathIndex = -1;
      }
    }
  }

  private void followFormation() {
    int tx, ty;
    Sprite leader = squad[0];
    // The unit's spot is the leader position plus the pair for the current layout and this unit's
    // slot; slot 1 reads the first pair of the layout.
    int off = ((formationStep >> 1) * 10 + ((squadSlot - 1) << 1));
    tx = leader.x + formationOffsets[off++]; ty = leader.y + formationOffsets[off];
    int dx = tx - x, dy = ty - y;
    // After more than 8 blocked updates near a blocked spot, up to four later layouts are tried.
    // The search stops at the first layout where no member from slot 1 upward, until an empty
    // slot, lands on flagged tiles.
    if (hitCount > 8 && dx < 12 && dx > -12 && dy < 12 && dy > -12) {
      if (sampleTiles(tileMap, tx, ty) != 0) {
        // zkousi dalsi rozestaveni formace, dokud nektery clen narazi
        boolean blocked = true;
        for (int attempt = 0; attempt < 4 && blocked; attempt++) {
          formationStep += 2;
          formationStep &= 7;
          blocked = false;
          for (int index = 1; index < 6 && squad[index] != null && !blocked; index++) {
            int memberOff = ((formationStep >> 1) * 10 + ((index - 1) << 1));
            int sx = leader.x + formationOffsets[memberOff++], sy = leader.y + formationOffsets[memberOff];
            blocked = (squad[index].sampleTiles(tileMap, sx, sy) != 0);
          }
        }
      }
      hitCount = 0;
    }
    // Standing on flagged tiles counts a hit and hands the unit to the level's relocate. Exactly
    // on its spot, the unit stops on its idle frame.
    if (sampleTiles(tileMap, x, y) != 0) {
      hitCount++;
      GameScreen.level.relocate(this, 0);
    } else {
      slideDirection = -1;
      if (dx == 0 && dy == 0) {
        int dir = Sprite.mapDirection(direction);
        setVelocity(0, 0);
        setAnimFrame(dir, 0);
        hitCount = 0;
        return;
      }
    }
    // The velocity reaches the spot in distance / speed frames, at least 1, in 14-bit fixed point.
    int vTicks = Unit.isqrt((dx * dx) + (dy * dy)) / speed;
    if (vTicks < 1) vTicks = 1;
    setVelocity((dx << 14) / vTicks, (dy << 14) / vTicks);
  }


  public final void joinSquad() {
    int shownRadius = speedAccumulator >> 7;
    // Takes the first slot from 1 to 5 that is empty or already holds this unit; with all five
    // taken by others, nothing changes.
    for (int index = 1; index < 6; index++) { // index 0 je hrac
      Unit2 member;
      if ((member = squad[index]) != null && member != this) {
        continue;
      }
      deployState = 3;
      squadSlot = (byte)index;
      squad[index] = this;
      squad[0].squadSlot = 0;
      // A wider range starts a 5-frame gauge animation. With 200 shown and a new range of 250, the
      // step is (50 << 7) / 5 = 1280, which is 10 px per frame.
      if (this.range > squadRange) {
        squadRange = this.range;
        gaugeTicks = 5;
        gaugeStep = (short)((squadRange - shownRadius << 7) / gaugeTicks);
      }
      return;
    }
  }

  public final void leaveSquad(boolean stop, boolean precise) {
    GameLevel level = GameLevel.activeLevel;
    // Clears all six slots, including the leader's slot 0, and the player is then put back alone.
    // With stop set, every member halts first.
    for (int index = 0; index < 6; index++) {
      Unit2 member;
      if ((member = squad[index]) == null) continue;
      if (stop) {
        member.setVelocity(0, 0);
        member.idle = true;
      }
      // Units with deployState 4 or 2 keep their state but are still removed from the squad.
      if (member.deployState == 4 || member.deployState == 2) {
      } else {
        member.deployState = 0;
        member.setVelocity(0, 0);
        member.idle = true;
        // With precise set, a member overlapping a unit with flag bit 8 is knocked back from it
        // until the collision code drops below 128. Codes of 128 and up index friendUnits at code
        // - 128.
        if (precise) {
          int code;
          if ((code = level.checkCollision(member, 0xFF, 0)) >= 128) {
            while (code >= 128) {
              Unit2 other = GameLevel.friendUnits[code - 128];
              if ((other.flags2 & 8) != 0) {
                level.knockback(member, other.x, other.y, 2);
                code = level.checkCollision(member, 0xFF, 0);
              } else code = 0;
            }
          }
        }
      }
      squad[index].squadSlot = -1;
      squad[index] = null;
    }
    squad[0] = GameLevel.player;
    GameLevel.player.squadSlot = -1;
    // The gauge jumps straight to the player's range, with no animation.
    squadRange = GameLevel.player.range;
    speedAccumulator = squadRange << 7;
  }

  public final void updateSquadRange() {
    // The old squadRange is kept in pixels until the final shift gives it 7 fraction bits. A
    // changed maximum animates over 5 frames, like joinSquad.
    speedAccumulator = squadRange;
    squadRange = GameLevel.player.range;
    for (int index = 0; index < 6; index++) {
      Unit2 member;
      if ((member = squad[index]) != null && member.range > squadRange) {
        squadRange = member.range;
      }
    }
    if (speedAccumulator != squadRange) {
      gaugeTicks = 5;
      gaugeStep = (short)((squadRange - speedAccumulator << 7) / gaugeTicks);
    }
    speedAccumulator <<= 7;
  }

  public final String toString() {
    String serialText = Integer.toString(this.serial);
    // Gives "Player " or "Enemy " followed by the serial, such as "Enemy 3".
    return ((this.player) ? "Player " : "Enemy ") + serialText;
  }

}
