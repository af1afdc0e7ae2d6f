/*
 * Moves, animates, collides and draws game objects built from per-variant part lists that point
 * into the shared GMIDlet palette and image tables. Templates in the static sprites array are
 * filled by readFrames, and instances are made by readSprite or the copy constructor through
 * copyFrom, which shares or clones the template's animation arrays. Each tick, updateAll clamps or
 * culls each sprite and calls update. update turns the sprite toward targetDirection, steps both
 * animations with runAnimation and adds the fixed-point velocity to the position. drawAll renders
 * parts with drawRegion, mirrored through isMirrored. loadTemplateImages should run after
 * instances exist, because loadResources skips templates whose instanceCount is zero.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   public static Sprite[] sprites;
   public int spriteIndex;
   public byte deployState;
   /**
    * One byte array per variant. Byte 0 is a kind code read by isMirrored, and bytes 1 to 4 are
    * the left, top, right and bottom box edges relative to x and y. After that come four bytes per
    * part: signed x and y offsets, then a big-endian index into five-byte palette entries.
    */
   public byte[][] collisionData;
   /**
    * One short array per animation: index 0 read position (0 or less means stopped), 1 remaining
    * ticks, 2 loops done, 3 loop limit, 4 type, 5 end flags, 6 set to 32767, with steps starting
    * at index 9.
    */
   public short[][] animations;
   public short[] currentAnim;
   /**
    * Stepped after currentAnim on each update; setting it never changes animIndex.
    */
   public short[] pendingAnim;
   /**
    * Speed handed to setDirection once a turn started by turnTo has finished.
    */
   private int turnSpeed;
   public int frame;
   /**
    * Index into collisionData, selecting the part list and box used for drawing and collision.
    */
   public int variant;
   public int x;
   public int y;
   /**
    * Position with 14 fractional bits; update derives x and y from these by shifting right 14
    * bits.
    */
   public int xFixed;
   public int yFixed;
   public int velX;
   public int velY;
   public short startX;
   public short startY;
   public int direction;
   /**
    * Holds -1 after turnTo toward the current direction or at the end of a turn; update then
    * starts moving at turnSpeed.
    */
   public int targetDirection;
   public int speed;
   public int value;
   public int lifeTime;
   /**
    * Only states 1 and 2 let updateDirection choose walking animations.
    */
   public int state;
   public int forcedDir;
   public int collideW;
   public int collideH;
   public byte layer;
   public boolean alive;
   public boolean active;
   public int timer;
   /**
    * Bounds used by updateAll; the defaults span almost the whole int range, so nothing is clamped
    * or culled until they are narrowed.
    */
   public static int minX = -2147483647;
   public static int minY = -2147483647;
   public static int maxX = Integer.MAX_VALUE;
   public static int maxY = Integer.MAX_VALUE;
   private boolean drawn;
   public int animIndex;
   public int instanceCount;
   /**
    * Bit n enables part n of the current variant in drawSprite; -1 enables every part.
    */
   public int frameMask;
   /**
    * Used two ways. In loadTemplateImages, bits 0 and 1 pick which team frames to load. In
    * updateAll, a non-zero value holds an x offset in the high 16 bits and a y offset in the low
    * 16 bits, both relative to the player.
    */
   public int packedOffset;
   public Object tag;
   /**
    * Indexed by a rounded ratio from 0 to 128 in atan2Lookup, so it needs at least 129 entries.
    */
   public static byte[] angleTable;
   public static int[] lookup;

   static {
      new Random(System.currentTimeMillis());
   }

   /**
    * The two team values for the current gameType are read from levelBytes and passed to
    * loadResources as frame indices. Bit 0 of packedOffset requests the first value and bit 1 the
    * second. A zero packedOffset passes -1, which loads every frame.
    */
   public static final void loadTemplateImages() throws IOException {
      byte friendTeam = GameScreen.levelBytes[GameScreen.gameType * 2];
      byte enemyTeam = GameScreen.levelBytes[GameScreen.gameType * 2 + 1];
      int index = 0;

      while(true) {
         Sprite sprite;
         if(index < sprites.length) {
            if((sprite = sprites[index]).packedOffset != 0) {
               if((sprite.packedOffset & 1) != 0) {
                  sprite.loadResources(friendTeam);
               }
               if((sprite.packedOffset & 2) == 0) {
                  ++index;
                  continue;
               }

               sprite.loadResources(enemyTeam);
               ++index;
               continue;
            }

            sprite.loadResources(-1);
            ++index;
            continue;
         }

         return;
      }
   }

   /**
    * Scans every part of every variant. Each palette entry names a first image, and imageFlags
    * gives its frame count in the low 7 bits, at least 1. An index inside that run counts as used:
    * first image 10 with 3 frames matches 10, 11 and 12.
    */
   public final boolean usesImage(int imageIndex) {
      for(int part = 0; part < this.collisionData.length; ++part) {
         byte[] data = this.collisionData[part];
         int pos = 5;

         while(pos < data.length) {
            // Skip the part's x and y offsets.
            pos += 2;
            // big-endian palette entry index, five bytes per entry
            int offset = ((short)((short)(data[pos++] & 255) << 8) | (short)(data[pos++] & 255)) * 5;
            byte firstImage = GMIDlet.paletteData[offset + 4];
            int count;
            if((count = GMIDlet.imageFlags[firstImage] & 127) < 1) {
               count = 1;
            }

            if(imageIndex >= firstImage && imageIndex < firstImage + count) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Loads missing frames of every image any part uses, but only for sprites that have instances.
    * Bits 8 and up of imageFlags mark loaded frames, and a set bit prevents a reload. A negative
    * frameIndex requires all of an image's frames, and a frameIndex past the last frame is clamped
    * to the last one. Frame data come from the resource named /s plus the image index minus
    * imageCount.
    */
   public final void loadResources(int frameIndex) {
      short mask = (short)(1 << 8 + frameIndex);
      if(this.instanceCount > 0) {
         for(int part = 0; part < this.collisionData.length; ++part) {
            byte[] data = this.collisionData[part];
            int pos = 5;

            while(pos < data.length) {
               pos += 2;
               int offset = ((short)((short)(data[pos++] & 255) << 8) | (short)(data[pos++] & 255)) * 5;
               byte image = GMIDlet.paletteData[offset + 4];
               int frameCount = GMIDlet.imageFlags[image] & 127;
               int frameToLoad;
               int requiredMask;
               if(frameIndex < 0) {
                  frameToLoad = frameIndex;
                  requiredMask = 0;

                  for(int bit = 0; bit < frameCount; ++bit) {
                     requiredMask |= (short)(1 << 8 + bit);
                  }
               } else if(frameCount - 1 < frameIndex) {
                  // Example: with three frames and frameIndex 5, frame 2 is loaded; with no frames
                  // counted, frameIndex is kept.
                  if(frameCount > 0) {
                     frameToLoad = frameCount - 1;
                  } else {
                     frameToLoad = frameIndex;
                  }

                  requiredMask = (short)(1 << 8 + frameToLoad);
               } else {
                  frameToLoad = frameIndex;
                  requiredMask = mask;
               }

               if((GMIDlet.imageFlags[image] & requiredMask) == 0) {
                  DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s" + (image - GMIDlet.imageCount)));

                  try {
                     GMIDlet.loadImageFrames(stream, image, frameToLoad, true);
                     stream.close();
                  } catch(IOException e) {
                     // A read failure is swallowed, and loading continues with the next part.
                     ;
                  }
               }
            }
         }

      }
   }

   /**
    * Defaults: state 2 so that direction changes drive walk animations, speed 4 pixels, no
    * lifetime limit, and every part drawn because frameMask is -1.
    */
   public Sprite() {
      this.state = 2;
      this.speed = 4;
      this.forcedDir = -1;
      this.collideW = 0;
      this.collideH = 0;
      this.lifeTime = -1;
      this.timer = 0;
      this.alive = true;
      this.value = 100;
      this.layer = 1;
      this.active = false;
      this.drawn = false;
      this.animIndex = -1;
      this.instanceCount = 0;
      this.frameMask = -1;
      this.packedOffset = 0;
   }

   /**
    * Starts from the defaults, then takes position, motion and data from source, registering one
    * more instance on source's template.
    */
   public Sprite(Sprite source) {
      this.state = 2;
      this.speed = 4;
      this.forcedDir = -1;
      this.collideW = 0;
      this.collideH = 0;
      this.lifeTime = -1;
      this.timer = 0;
      this.alive = true;
      this.value = 100;
      this.layer = 1;
      this.active = false;
      this.drawn = false;
      this.animIndex = -1;
      this.instanceCount = 0;
      this.frameMask = -1;
      this.packedOffset = 0;
      this.copyFrom(source);
   }

   /**
    * Builds an instance from the template chosen by the first byte, then applies count tagged
    * overrides, each a tag byte followed by its value. Tags 6 and 7 and tags above 12 read no
    * value, so the next byte is taken as the next tag.
    */
   public void readSprite(DataInputStream in) throws IOException {
      this.spriteIndex = in.readByte();
      this.copyFrom(sprites[this.spriteIndex]);
      this.frame = 0;
      this.animIndex = -1;
      short count = in.readShort();

      while(--count >= 0) {
         switch(in.readByte()) {
         case 0:
            this.lifeTime = in.readShort();
            break;
         case 1:
            this.startX = in.readShort();
            break;
         case 2:
            this.startY = in.readShort();
            break;
         case 3:
            this.collideW = in.readByte();
            break;
         case 4:
            this.collideH = in.readByte();
            break;
         case 5:
            this.alive = in.readBoolean();
            break;
         case 8:
            this.speed = in.readByte();
            break;
         case 9:
            this.value = in.readShort();
            break;
         case 10:
            this.direction = in.readByte();
            break;
         case 11:
            this.frame = in.readByte();
            break;
         case 12:
            this.animIndex = in.readByte();
         }
      }

      // Speed is raised to at least the larger collision size; for example, speed 2 with collideW
      // 5 becomes 5.
      this.speed = Math.max(this.speed, Math.max(this.collideW, this.collideH));
   }

   /**
    * Reads the template's variants, then its animations. Each variant is a 5-byte header plus four
    * bytes per counted part. Each animation header gives the step count, type, loop limit and
    * flags; type 4 steps take two shorts and other types four, stored from index 9 on. The read
    * position starts at -1, so nothing plays until setAnimation.
    */
   public final void readFrames(DataInputStream in) throws IOException {
      short count = in.readShort();
      this.collisionData = new byte[count][];

      int index;
      for(index = 0; index < count; ++index) {
         byte[] partData = new byte[5 + in.readShort() * 4];
         in.readFully(partData);
         this.collisionData[index] = partData;
      }

      this.animations = new short[in.readShort()][];

      for(index = 0; index < this.animations.length; ++index) {
         short stepCount = in.readShort();
         byte type = in.readByte();
         short[] anim = new short[9 + (type == 4?2:4) * stepCount];
         anim[4] = (short)type;
         anim[3] = (short)in.readByte();
         anim[5] = (short)in.readByte();
         anim[0] = -1;
         anim[1] = -1;

         for(int pos = 9; pos < anim.length; ++pos) {
            anim[pos] = in.readShort();
         }

         anim[6] = 32767;
         this.animations[index] = anim;
      }

   }

   public final void activate() {
      this.active = true;
      this.timer = 0;
   }

   public final void deactivate() {
      this.active = false;
   }

   /**
    * Inclusive box overlap in pixels: each box runs from getLeft to getRight and from getTop to
    * getBottom, added to the sprite's x and y, so mirrored sprites use their flipped box.
    */
   public final boolean collidesWith(Sprite other) {
      return this.x + this.getRight() >= other.x + other.getLeft() && this.x + this.getLeft() <= other.x + other.getRight() && this.y + this.getBottom() >= other.y + other.getTop() && this.y + this.getTop() <= other.y + other.getBottom();
   }

   /**
    * Draws each part enabled in frameMask at its offset from x and y plus the given offset, and
    * returns false on every path. Inactive or dead sprites draw nothing. Each part's image is the
    * palette's base image plus frame, falling back to frame 0 when frame is not below the image's
    * frame count.
    */
   public final boolean drawSprite(int offsetX, int offsetY) {
      if(!this.active) {
         return false;
      } else if(!this.alive) {
         return false;
      } else {
         int baseX = offsetX + this.x;
         int baseY = offsetY + this.y;
         int transform = 0;
         byte[] data = this.collisionData[this.variant];
         boolean mirrored;
         if(mirrored = this.isMirrored()) {
            transform = 2;
         }

         int bit = 1;
         int pos = 5;

         while(pos < data.length) {
            // A disabled part still advances past its four bytes and its mask bit, so later parts
            // keep their own bits.
            if((this.frameMask & bit) == 0) {
               pos += 4;
               bit <<= 1;
               continue;
            }

            bit <<= 1;
            int partX = data[pos++];
            byte partY = data[pos++];
            int offset = ((short)((short)(data[pos++] & 255) << 8) | (short)(data[pos++] & 255)) * 5;
            int srcX = unsignedByte(GMIDlet.paletteData[offset++]);
            int srcY = unsignedByte(GMIDlet.paletteData[offset++]);
            byte width = GMIDlet.paletteData[offset++];
            byte height = GMIDlet.paletteData[offset++];
            byte image = GMIDlet.paletteData[offset];
            short imageFlags = GMIDlet.imageFlags[image];
            int frameOffset = this.frame < (imageFlags & 127) ? this.frame : 0;
            Image img = GMIDlet.images[image + frameOffset];
            if(mirrored) {
               // Reflects the part about the sprite's x: a part at 3 with width 10 is drawn from
               // -13, spanning -13 to -3 instead of 3 to 13.
               partX = -partX - width;
            }

            // Transform 2 is the MIDP mirror transform.
            GMIDlet.graphics.drawRegion(img, srcX, srcY, width, height, transform, partX + baseX, partY + baseY, Graphics.TOP | Graphics.LEFT);
         }

         this.drawn = false;
         return this.drawn;
      }
   }

   /**
    * forcedDir, when 0 or more, replaces direction. Kind 8 flips when moving left or facing 5, 6
    * or 7. Kind 2 flips when moving left or facing anything but 1. Other kinds never flip.
    */
   public final boolean isMirrored() {
      int dir = this.direction;
      if(this.forcedDir >= 0) {
         dir = this.forcedDir;
      }

      byte kind = this.collisionData[this.variant][0];
      if(kind == 8) {
         return this.velX < 0 || dir > 4;
      } else {
         return kind != 2?false:this.velX < 0 || dir != 1;
      }
   }

   /**
    * Inactive sprites do nothing. Otherwise both animations advance first, since they may set
    * velocity. Then the facing steps toward targetDirection, velocity is added and the pixel
    * position derived, and finally the lifetime counter may kill the sprite.
    */
   public void update() {
      if(this.active) {
         this.runAnimation(this.currentAnim);
         this.runAnimation(this.pendingAnim);
         int delta;

         // Non-player Unit2 objects with bit 0 or bit 3 of flags2 set turn only when frameCount is
         // a multiple of 4.
         if(this.targetDirection != this.direction
               && (!(this instanceof Unit2)
                     || ((Unit2) this).player
                     || (((Unit2) this).flags2 & 9) == 0 || (GameLevel.frameCount & 3) == 0)) {
            if(this.targetDirection >= 0) {
               // Turning takes the shorter way round. From 7 toward 1, delta is -6 and is flipped
               // to 6, so direction goes from 7 to 0, then to 1, one step per turning update.
               if(Math.abs(delta = this.targetDirection - this.direction) > 4) {
                  delta = -delta;
               }

               if(delta > 0) {
                  this.direction = (this.direction + 1) % 8;
               } else {
                  this.direction = (this.direction + 7) % 8;
               }

               this.updateDirection();
               if(this.targetDirection == this.direction) {
                  this.targetDirection = -1;
               }
            } else {
               // A target of -1, left by turnTo or by a finished turn, means start moving: the
               // facing is kept and velocity is set from turnSpeed.
               this.targetDirection = this.direction;
               this.setDirection(this.direction, this.turnSpeed);
            }
         }

         this.xFixed += this.velX;
         this.yFixed += this.velY;

         this.x = this.xFixed >> 14;
         this.y = this.yFixed >> 14;

         // Only a positive lifeTime expires; the sprite dies once timer passes it, so lifeTime 2
         // deactivates on the fourth counted update.
         if(this.lifeTime > 0 && this.timer++ > this.lifeTime) {
            this.alive = false;
            this.deactivate();
         }

      }
   }

   /**
    * Rewinds to the first step with zero loops and zero ticks, so the next runAnimation reads that
    * step at once. Returns the animation's loop limit.
    */
   public final int setAnimation(int index, boolean pending) {
      short[] anim = this.animations[index];
      anim[0] = 9;
      anim[2] = 0;
      anim[1] = 0;
      if(pending) {
         this.pendingAnim = anim;
      } else {
         this.currentAnim = anim;
         this.animIndex = index;
      }

      return anim[3];
   }

   /**
    * Shows one step's variant without playing it. For type 4 the variant is the step's second
    * short; for types with bit 16 it is the fourth. Other types leave variant alone.
    */
   public final void setAnimFrame(int animation, int step) {
      short[] anim = this.animations[animation];
      if((anim[4] & 16) > 0 || anim[4] == 4) {
         int pos = anim[4] != 4?3 + step * 4:1 + step * 2;
         this.variant = anim[pos + 9];
      }

   }

   /**
    * Each call is one tick. When the remaining tick count drops below zero, the next step is read:
    * its duration, then dx and dy unless the type is 4, then a variant for type 4 or bit 16. A
    * step with duration 0 lets the loop read the following step in the same tick.
    */
   public final void runAnimation(short[] anim) {
      if(anim != null && anim[0] > 0) {
         // anim[0]: read position, anim[1]: remaining ticks, anim[2]: loops done, anim[3]: loop limit
         while(--anim[1] == -1) {
            if(anim[0] == anim.length) {
               // A loop limit of 0 repeats forever. When a positive limit is reached, the
               // animation stops and the flags in anim[5] apply: 2 kills, 4 deactivates, 16 stops
               // the pending animation, and 8 reports to the active level.
               if(++anim[2] >= anim[3] && anim[3] > 0) {
                  anim[0] = 0;
                  if((anim[5] & 2) > 0) {
                     this.alive = false;
                  }

                  if((anim[5] & 4) > 0) {
                     this.deactivate();
                  }

                  if((anim[5] & 16) > 0) {
                     stopAnim(this.pendingAnim);
                  }

                  if((anim[5] & 8) > 0) {
                     GameLevel.activeLevel.handleEvent(this);
                  }

                  this.animIndex = -1;
                  return;
               }

               anim[0] = 9;
               // For types other than 2 and 3, the tick counter is reset, so the first step is
               // read again within this same tick.
               if(anim[4] != 2 && anim[4] != 3) {
                  anim[1] = 0;
               }
               continue;
            }

            anim[1] = anim[anim[0]++];
            int dx = 0;
            short dy = 0;
            if(anim[4] != 4) {
               dx = anim[anim[0]++];
               dy = anim[anim[0]++];
            }

            if((anim[4] & 16) > 0 || anim[4] == 4) {
               this.variant = anim[anim[0]++];
            }

            if(this.isMirrored()) {
               dx = -dx;
            }

            // Low type bits 0 set velocity to dx and dy pixels per tick, and 1 adds them to it. dx
            // is negated for mirrored sprites so the motion follows the facing.
            switch(anim[4] & 15) {
            case 0:
               this.velX = dx << 14;
               this.velY = dy << 14;
               break;
            case 1:
               this.velX += dx << 14;
               this.velY += dy << 14;
            }
         }
      }
   }

   /**
    * Both the -1 stop marker and the 0 left by finishing or reset count as not playing.
    */
   public static final boolean isPlaying(short[] anim) {
      return anim != null && anim[0] > 0;
   }

   public static final void stopAnim(short[] anim) {
      if(anim != null) {
         anim[0] = -1;
      }

   }

   /**
    * Returns to the start point, moving at full speed in the current direction. Rewinds every
    * animation to the not-playing 0 state and clears forcedDir.
    */
   public void reset() {
      this.x = (int)this.startX;
      this.xFixed = this.startX << 14;
      this.y = (int)this.startY;
      this.yFixed = this.startY << 14;
      this.setDirection(this.direction, this.speed << 14);
      if(this.animations != null) {
         for(int index = 0; index < this.animations.length; ++index) {
            short[] anim = this.animations[index];
            anim[0] = 0;
            anim[1] = 0;
         }

         this.animIndex = -1;
         this.currentAnim = null;
      }

      this.forcedDir = -1;
   }

   /**
    * Maps a vector to eight directions: 0 for negative dy, 2 for positive dx, 4 for positive dy, 6
    * for negative dx, with odd values between; a zero vector gives -1. An axis smaller than half
    * the other is dropped: (10, 3) gives 2 because 3 < 5, while (4, -3) keeps both axes and gives
    * 1.
    */
   public static final int directionOf(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return -1;
      }
      int absX;
      int absY;
      if (dx < 0)
         absX = -dx;
      else
         absX = dx;
      if (dy < 0)
         absY = -dy;
      else
         absY = dy;
      if (absX < absY >> 1)
         dx = 0;
      if (absY < absX >> 1)
         dy = 0;
      if (dx == 0) {
         return dy < 0 ? 0 : 4;
      } else if (dx > 0) {
         if (dy < 0)
            return 1;
         else
            return dy == 0 ? 2 : 3;
      } else {
         return dy > 0 ? 5 : (dy == 0 ? 6 : 7);
      }
   }

   /**
    * Left box edge relative to x. A variant past the end of collisionData prints a message and
    * returns 0. When mirrored, left becomes the negated right edge: edges -4 and 6 become -6 and
    * 4.
    */
   public final int getLeft() {
      if(this.variant >= this.collisionData.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         return this.isMirrored()?-this.collisionData[this.variant][3]:this.collisionData[this.variant][1];
      }
   }

   public final int getTop() {
      if(this.variant >= this.collisionData.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         return this.collisionData[this.variant][2];
      }
   }

   public final int getRight() {
      if(this.variant >= this.collisionData.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         return this.isMirrored()?-this.collisionData[this.variant][1]:this.collisionData[this.variant][3];
      }
   }

   /**
    * Byte 4 is one past the bottom, so 1 is subtracted to keep collidesWith inclusive.
    */
   public final int getBottom() {
      if(this.variant >= this.collisionData.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
         return 0;
      } else {
         return this.collisionData[this.variant][4] - 1;
      }
   }

   /**
    * Allocates the empty template table; copyFrom rejects indexes outside its length.
    */
   public static final void createSprites(int count) {
      sprites = new Sprite[count];
   }

   /**
    * Copies position, motion, box and stats, and shares the variant data. The template's
    * instanceCount is incremented and copied. The first instance shares the template's animation
    * arrays and their playback state; later instances get copied arrays. An index outside sprites
    * throws IllegalArgumentException after spriteIndex has been overwritten.
    */
   public final void copyFrom(Sprite source) {
      this.spriteIndex = source.spriteIndex;
      if(this.spriteIndex >= 0 && this.spriteIndex < sprites.length) {
         this.frame = source.frame;
         this.collisionData = source.collisionData;
         this.alive = source.alive;
         this.x = source.x;
         this.y = source.y;
         this.xFixed = source.xFixed;
         this.yFixed = source.yFixed;
         this.velX = source.velX;
         this.velY = source.velY;
         this.startX = source.startX;
         this.startY = source.startY;
         this.collideW = source.collideW;
         this.collideH = source.collideH;
         this.speed = source.speed;
         this.value = source.value;
         this.lifeTime = source.lifeTime;
         this.instanceCount = ++sprites[this.spriteIndex].instanceCount;
         // every instance after the first gets its own copy of the animation state
         if(this.instanceCount > 1) {
            this.animations = new short[source.animations.length][];

            for(int index = 0; index < this.animations.length; ++index) {
               this.animations[index] = new short[source.animations[index].length];
               System.arraycopy(source.animations[index], 0, this.animations[index], 0, this.animations[index].length);
            }
         } else {
            this.animations = source.animations;
         }

      } else {
         throw new IllegalArgumentException("ERROR: sprite index " + this.spriteIndex + " nenalezen");
      }
   }

   /**
    * Draws from the last element to the first, so earlier elements end up on top.
    */
   public static final void drawAll(Sprite[] list, int offsetX, int offsetY) {
      for(int index = list.length - 1; index >= 0; --index) {
         list[index].drawSprite(offsetX, offsetY);
      }

   }

   /**
    * Converts a palette byte to 0 to 255; for example, -56 becomes 200.
    */
   public static final int unsignedByte(byte value) {
      return value < 0?value + 256:value;
   }

   /**
    * A non-zero velocity also sets direction and the turn target, plus formationStep for the
    * player. A zero velocity keeps the current facing.
    */
   public final void setVelocity(int vx, int vy) {
      this.velX = vx;
      this.velY = vy;
      if(vx != 0 || vy != 0) {
         this.direction = directionOf(vx, vy);
         this.targetDirection = this.direction;
         if(this == GameLevel.player) {
            Unit2.formationStep = this.direction;
         }
      }

      this.updateDirection();
   }

   /**
    * Picks the walk animation from mapDirection. Standing still stops it and shows its first
    * step's variant. Moving starts it only if another animation is current or this one has
    * finished, so repeated calls don't restart it.
    */
   private void updateDirection() {
      if(this.state == 2 || this.state == 1) {
         int anim = 0 + mapDirection(this.direction);
         if(this.velX == 0 && this.velY == 0) {
            this.stopCurrentAnim();
            this.setAnimFrame(anim, 0);
         } else if(anim != this.animIndex || !this.isCurrentAnimPlaying()) {
            this.setAnimation(anim, false);
            return;
         }
      }

   }

   /**
    * X component of a direction in 14-bit fixed point, where 16384 is one; dirYFixed gives the Y
    * component, which is negative for direction 0.
    */
   public static final int dirXFixed(int dir) {
      switch(dir) {
      case 0:
      case 4:
         return 0;
      case 1:
      case 3:
         return 14654;
      case 2:
         return 16384;
      case 6:
         return -16384;
      case 5:
      case 7:
      default:
         return -14654;
      }
   }

   public static final int dirYFixed(int dir) {
      switch(dir) {
      case 0:
         return -16384;
      case 1:
      case 7:
         return -7327;
      case 2:
      case 6:
         return 0;
      case 4:
         return 16384;
      case 3:
      case 5:
      default:
         return 7327;
      }
   }

   // fixed-point values carry 14 fractional bits
   public static final int mulFixed(int a, int b) {
      // Widening to long keeps a times b from overflowing before the shift: 2.0 times 3.0 is 32768
      // * 49152 >> 14 = 98304, which is 6.0.
      long product = (long)a * (long)b;
      return (int)(product >> 14);
   }

   /**
    * Computes a over b in fixed point: 1.0 / 2.0 is (16384 << 28) / 32768 >> 14 = 8192. A b of 0
    * throws ArithmeticException.
    */
   public static final int divFixed(int a, int b) {
      long shifted = (long)a << 28;
      long quotient = shifted / (long)b;
      return (int)(quotient >> 14);
   }

   /**
    * Runs eight Newton rounds starting from (value + 1.0) / 2. For 4.0 (65536) the start is 40960
    * (2.5), the next estimate is 33587, and later rounds settle near 32768 (2.0). Zero returns at
    * once, since divFixed would divide by it.
    */
   public static final int sqrtFixed(int value) {
      if(value == 0) {
         return 0;
      } else {
         int estimate = value + 16384 >> 1;

         for(int step = 0; step < 8; ++step) {
            estimate = estimate + divFixed(value, estimate) >> 1;
         }

         return estimate;
      }
   }

   public final void stopCurrentAnim() {
      if(this.currentAnim != null) {
         this.currentAnim[0] = -1;
      }

   }

   public final boolean isCurrentAnimPlaying() {
      return isPlaying(this.currentAnim);
   }

   /**
    * Also true while targetDirection is -1, before update starts the pending move.
    */
   public final boolean isTurning() {
      return this.targetDirection != this.direction;
   }

   /**
    * Folds the left-facing directions 5, 6 and 7 onto 3, 2 and 1, so one set of animations serves
    * both sides and isMirrored flips them.
    */
   public static final int mapDirection(int dir) {
      switch(dir) {
      case 5:
         return 3;
      case 6:
         return 2;
      case 7:
         return 1;
      default:
         return dir;
      }
   }

   /**
    * Normalises dir into 0 to 7 for inputs from -8 up, clamps moveSpeed to plus or minus speed
    * pixels in fixed point, and sets velocity along the direction. With speed 4 and moveSpeed
    * 65536 facing 2, velX is 65536, or four pixels per update. A zero speed stops the sprite.
    */
   public final void setDirection(int dir, int moveSpeed) {
      this.direction = (dir + 8) % 8;
      this.targetDirection = this.direction;
      if(this == GameLevel.player) {
         Unit2.formationStep = this.direction;
      }

      if(moveSpeed != 0) {
         if(moveSpeed > this.speed << 14) {
            moveSpeed = this.speed << 14;
         }

         if(moveSpeed < -(this.speed << 14)) {
            moveSpeed = -(this.speed << 14);
         }

         this.velX = mulFixed(moveSpeed, dirXFixed(this.direction));
         this.velY = mulFixed(moveSpeed, dirYFixed(this.direction));
      } else {
         this.velX = 0;
         this.velY = 0;
      }

      this.updateDirection();
   }

   /**
    * Squared pixel distance as an int; differences above 46340 overflow.
    */
   public final int distanceSquaredTo(Sprite other) {
      int dx = this.x - other.x;
      int dy = this.y - other.y;
      return dx * dx + dy * dy;
   }

   /**
    * Walks the list backwards, skipping nulls, and dead sprites only call update. Unit2 objects
    * near the bounds are pulled back so the next update leaves them on the 7-pixel margin. Other
    * sprites are culled outside the bounds or over a non-zero map tile, follow the player when
    * packedOffset is set, or update normally.
    */
   public static final void updateAll(Sprite[] list, TileMap map) {
      for(int index = list.length - 1; index >= 0; --index) {
         Sprite sprite;
         if((sprite = list[index]) != null) {
            int overshoot;
            if(!sprite.alive) {
               sprite.update();
            } else if(sprite instanceof Unit2) {
               if(sprite.x < minX + 8 && sprite.velX < 0) {
                  overshoot = sprite.x - (minX + 7);
                  // Example with minX 0, an xFixed of 5 pixels and velX of -2 pixels: overshoot is
                  // -2, xFixed rises by 4 pixels to 9, and update's velX brings x to 7.
                  sprite.xFixed -= sprite.velX + (overshoot << 14);
               } else if(sprite.x > maxX - 8 && sprite.velX > 0) {
                  overshoot = sprite.x - (maxX - 7);
                  sprite.xFixed -= sprite.velX + (overshoot << 14);
               }

               if(sprite.y < minY + 8 && sprite.velY < 0) {
                  overshoot = sprite.y - (minY + 7);
                  sprite.yFixed -= sprite.velY + (overshoot << 14);
               } else if(sprite.y > maxY - 8 && sprite.velY > 0) {
                  overshoot = sprite.y - (maxY - 7);
                  sprite.yFixed -= sprite.velY + (overshoot << 14);
               }

               sprite.update();
            } else if(sprite.x > minX && sprite.x < maxX && sprite.y > minY && sprite.y < maxY) {
               if(map != null && map.queryTile(sprite.x, sprite.y) != 0) {
                  sprite.alive = false;
                  sprite.deactivate();
               } else if(sprite.packedOffset != 0) {
                  // offset relative to the player packed as two 16-bit halves
                  short offsetX = (short)(sprite.packedOffset >> 16);
                  short offsetY = (short)(sprite.packedOffset & '\uffff');
                  sprite.x = GameLevel.player.x + offsetX;
                  sprite.y = GameLevel.player.y + offsetY;
                  // Followers skip update, so velocity and lifetime are not applied; only the
                  // current animation advances.
                  sprite.runAnimation(sprite.currentAnim);
               } else {
                  sprite.update();
               }
            } else {
               sprite.alive = false;
               sprite.deactivate();
            }
         }
      }

   }

   /**
    * Returns 128 minus atan2Lookup's angle, wrapped into 0 to 255: (0, 1) gives 128, (0, -1) gives
    * 0, and (1, 0) gives 64.
    */
   public static final int angleBetween(int dx, int dy) {
      int angle;
      if((angle = 128 - atan2Lookup(dx, dy)) < 0) {
         angle += 256;
      }

      return angle;
   }

   /**
    * Angle in 256ths of a turn: 0 for positive dy, 64 for positive dx, 128 for negative dy, 192
    * for negative dx, and 0 for (0, 0). Otherwise the smaller axis over the larger, scaled to 0 to
    * 128 with rounding, indexes angleTable, and the signs place the result in its octant.
    */
   public static final int atan2Lookup(int dx, int dy) {
      if(dx == 0) {
         return dy < 0?128:0;
      } else if(dy == 0) {
         return dx <= 0?192:64;
      } else {
         int absX, absY;
         if (dx < 0)
            absX = -dx;
         else
            absX = dx;

         if (dy < 0)
            absY = -dy;
         else
            absY = dy;

         if(absX <= absY) {
            byte angle = angleTable[((absX << 7) + (absY >> 1)) / absY];
            if(dy > 0) {
               return dx > 0?angle:256 - angle;
            } else {
               return dx > 0?128 - angle:128 + angle;
            }
         } else {
            int angle = angleTable[((absY << 7) + (absX >> 1)) / absX];
            if(dy > 0) {
               return dx > 0?64 - angle:192 + angle;
            } else {
               return dx > 0?64 + angle:192 - angle;
            }
         }
      }
   }

   /**
    * Same computation and overflow limit as distanceSquaredTo.
    */
   public final int distanceSquared(Sprite other) {
      int dx = this.x - other.x;
      int dy = this.y - other.y;
      return dx * dx + dy * dy;
   }

   /**
    * Stops the sprite and sets the turn target; update then turns one step at a time and, once
    * facing the target, moves at speed. Asking for the current direction sets -1, so the move
    * starts on the next update.
    */
   public final void turnTo(int targetDir, int speed) {
      this.turnSpeed = speed;
      this.setVelocity(0, 0);
      if(targetDir != this.direction) {
         this.targetDirection = targetDir;
      } else {
         this.targetDirection = -1;
      }

   }
}
