/*
 * Plays looping 2D animations cut from one image. load reads the image plus a binary table of
 * source regions, frames built from region draws, and sequences of frame and duration pairs. Each
 * draw call ticks the selected sequence through advanceFrame, which looks up the next frame with
 * getFrame, and then drawFrame blits that frame's regions with optional mirroring. frameIndex,
 * frameTimer and currentFrame persist between calls, so one instance follows one running animation
 * at a time. drawFrame can also be called on its own to show any frame without timing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Banner {
   public byte[][] frameData;
   public byte[] frameCounts;
   public byte currentFrame = 0;
   /**
    * Four values per region (x, y, width and height in the image), so region r starts at index 4r.
    */
   public short[] regions;
   public byte lastSequence = -1;
   public Image image;
   public byte frameIndex = 0;
   public byte frameTimer = 0;
   /**
    * True only after the advance that wrapped back to entry 0; every other advance clears it.
    */
   public boolean finished;
   public byte sequence;
   /**
    * Per frame, four bytes per draw: region number, flag bits, then signed x and y offsets.
    */
   public byte[][] drawData;

   public void draw(Graphics graphics, int x, int y) {
      this.advance();
      this.drawFrame(graphics, x, y, this.currentFrame);
   }

   public boolean advance() {
      this.advanceFrame(this.sequence);
      return this.finished;
   }

   /**
    * With each duration 3, the timer reaches 3 on every third call, which steps to the next entry
    * and resets the timer; a two-entry sequence thus wraps and reports finished on every sixth
    * call.
    */
   public void advanceFrame(byte sequence) {
      this.finished = false;
      ++this.frameTimer;
      // each sequence entry holds a frame index followed by its duration in ticks
      if (this.frameTimer >= this.frameData[sequence][(this.frameIndex << 1) + 1]) {
         ++this.frameIndex;
         if (this.frameIndex > this.frameCounts[sequence] - 1) {
            this.frameIndex = 0;
            this.finished = true;
         }

         // currentFrame gets the frame number stored in the entry, not the entry index.
         this.currentFrame = (byte)this.getFrame(sequence, this.frameIndex);
         this.frameTimer = 0;
      }
   }

   public Banner(String filename) {
      this.load(filename);
   }

   /**
    * Reads three tables, each led by an unsigned 16-bit count: regions of four unsigned bytes;
    * frames as an unsigned byte draw count then four bytes per draw; and sequences as an unsigned
    * byte entry count then two bytes per entry.
    */
   public void readData(DataInputStream input) {
      try {
         int tableSize = input.readUnsignedShort();
         this.regions = new short[tableSize * 4];

         for(int i = 0; i < tableSize; ++i) {
            this.regions[i << 2] = (short)(input.readByte() & 255);
            this.regions[(i << 2) + 1] = (short)(input.readByte() & 255);
            this.regions[(i << 2) + 2] = (short)(input.readByte() & 255);
            this.regions[(i << 2) + 3] = (short)(input.readByte() & 255);
         }

         tableSize = input.readUnsignedShort();
         this.drawData = new byte[tableSize][];
         this.frameData = new byte[tableSize][];

         for(int i = 0; i < tableSize; ++i) {
            int count = input.readUnsignedByte();
            this.drawData[i] = new byte[count * 4];
            input.read(this.drawData[i], 0, count * 4);
         }

         tableSize = input.readUnsignedShort();
         this.frameCounts = new byte[tableSize];
         this.frameData = new byte[tableSize][];

         for(int i = 0; i < tableSize; ++i) {
            int count = input.readUnsignedByte();
            this.frameCounts[i] = (byte)count;
            this.frameData[i] = new byte[count * 2];
            input.read(this.frameData[i], 0, count * 2);
         }
      } catch (Exception e) {
      }

   }

   public void load(String name) {
      try {
         // Both files share the name: the image is /name.png and the tables are /name.bin.
         this.image = Image.createImage("/" + name + ".png");
         ByteArrayInputStream buffer = new ByteArrayInputStream(RecordStoreUtil.getResource("/" + name + ".bin"));
         this.readData(new DataInputStream(buffer));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns -1 for an out-of-range sequence or entry.
    */
   public int getFrame(int sequence, int entry) {
      if (sequence >= 0 && sequence < this.frameCounts.length) {
         return entry >= 0 && entry < this.frameCounts[sequence] ? this.frameData[sequence][entry << 1] & 255 : -1;
      } else {
         return -1;
      }
   }

   public void drawFrame(Graphics graphics, int x, int y, int frame) {
      try {
         byte[] draws = this.drawData[frame];

         for(int i = 0; i < draws.length; i += 4) {
            int ex = i + 1;
            int region = (draws[i] & 255) << 2;
            int flags = draws[ex] & 255;
            short rx = this.regions[region];
            short ry = this.regions[region + 1];
            short rw = this.regions[region + 2];
            short rh = this.regions[region + 3];
            int flipx = (flags & 1) != 0 ? 1 : 0;
            int flipy = (flags & 2) != 0 ? 1 : 0;
            int tx = x + draws[ex + 1];
            int ty = y + draws[ex + 2];
            // A flipped region is shifted left or up by its own size, so it extends from the
            // offset the other way; with offset -5 and width 10, flipping x moves the left edge
            // from x-5 to x-15.
            int dx = tx - (flipx != 0 ? rw : 0);
            int dy = ty - (flipy != 0 ? rh : 0);
            int transform;
            // Bit 0 maps to MIDP Sprite TRANS_MIRROR (2), bit 1 to TRANS_MIRROR_ROT180 (1), which
            // is a vertical flip, and both bits to TRANS_ROT180 (3).
            if (flipx == 0 && flipy == 0) {
               transform = 0;
            } else if (flipx != 0 && flipy == 0) {
               transform = 2;
            } else if (flipx == 0 && flipy != 0) {
               transform = 1;
            } else {
               transform = 3;
            }

            // Anchor 20 is TOP|LEFT, so dx and dy give the region's top-left corner.
            graphics.drawRegion(this.image, rx, ry, rw, rh, transform, dx, dy, 20);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
