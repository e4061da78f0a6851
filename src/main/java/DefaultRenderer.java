/*
 * Renders a Scene2 with the Mascot Capsule micro3d v3 API. draw captures the clip, sets the
 * perspective from the clip's aspect, drops 20 fractional bits from the camera values, fills the
 * background and lays the scrolling sky. It then renders the scene model, two passes of slot
 * models and every pooled effect. All placement goes through one FigureLayout whose transform is
 * viewTrans, rebuilt per object by lookAt from the camera-minus-object position, then multiplied
 * by the object's rotation and a ×4 scale. emit places sprites the same way, using cameraPosition
 * and cameraTarget from the latest draw.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

public class DefaultRenderer implements Renderer {
   private Graphics3D graphics3D;
   private FigureLayout spareLayout;
   private Effect3D effect = new Effect3D();
   private int clipX;
   private int clipHeight;
   public AffineTrans modelTrans;
   private AffineTrans viewTrans = new AffineTrans();
   private Vector3D cameraPosition = new Vector3D();
   private Vector3D cameraTarget = new Vector3D();
   private Vector3D upVector;
   private Vector3D relativePosition;
   private FigureLayout layout;
   private int clipWidth;
   private int clipY;
   private AffineTrans tempTrans;
   /**
    * Field of view after scaling by the clip's width over height; fovBase is the unscaled value
    * set by setFieldOfView.
    */
   private long fov;
   private static final int[] zeroIndices = new int[]{0};
   private static final int[] zeroOffsets = new int[]{0};
   private static final int[] spriteVertex = new int[]{0, 0, 0};
   private static final int[] primitiveBuffer = new int[8];
   private Vector3D tempVector;
   private long fovBase;

   public DefaultRenderer() {
      this.fovBase = 62914560L;
      this.fov = this.fovBase;
      this.relativePosition = new Vector3D();
      this.spareLayout = new FigureLayout();
      this.modelTrans = new AffineTrans();
      this.tempTrans = new AffineTrans();
      this.tempVector = new Vector3D();
      // Each component times 4096, shifted right by 20, turns a 20-bit fraction into micro3d's
      // 4096-per-unit scale; for example, 1<<20 becomes 4096.
      this.upVector = new Vector3D((int)(CameraState.UP.x * 4096L >> 20), (int)(CameraState.UP.y * 4096L >> 20), (int)(CameraState.UP.z * 4096L >> 20));
      this.graphics3D = new Graphics3D();
      this.layout = new FigureLayout();
      this.layout.setAffineTrans(this.viewTrans);
      this.effect.setShadingType(0);
      this.effect.setTransparency(true);
   }

   public void draw(Graphics graphics, Scene2 context) {
      this.clipX = graphics.getClipX();
      this.clipY = graphics.getClipY();
      this.clipWidth = graphics.getClipWidth();
      this.clipHeight = graphics.getClipHeight();
      // Projects the view centre to the middle of the clip rectangle.
      this.layout.setCenter(this.clipX + (this.clipWidth >> 1), this.clipY + (this.clipHeight >> 1));
      // Widens the clip from its origin. It is set back to the captured rectangle before the
      // models are drawn, by renderScrollingLayers or, without sky layers, below.
      graphics.setClip(this.clipX, this.clipY, 800, 800);
      if (this.clipHeight != 0) {
         // Widens by aspect: with a 240 by 320 clip, fov becomes three quarters of fovBase.
         this.fov = this.fovBase * this.clipWidth / this.clipHeight;
      }

      // Near plane 32, far plane 32764; the angle converts degrees with 20 fractional bits into
      // 4096-per-turn units, so 90<<20 becomes 1024.
      this.layout.setPerspective(32, 32764, (int)(this.fov * 4096L / 360L >> 20));
      this.graphics3D.bind(graphics);
      CameraState camera = context.cameraTransform;
      // Camera position keeps whole units only, while facing is scaled to 4096 like upVector.
      this.cameraPosition.set((int)(camera.position.x >> 20), (int)(camera.position.y >> 20), (int)(camera.position.z >> 20));
      this.cameraTarget.set((int)(camera.facing.x * 4096L >> 20), (int)(camera.facing.y * 4096L >> 20), (int)(camera.facing.z * 4096L >> 20));
      graphics.setColor(context.bgColor);
      graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      if (context.background != null) {
         // Anchor 20 is TOP|LEFT.
         graphics.drawImage(context.background, context.offsetX, context.offsetY, 20);
      }

      if (context.skyLayers != null) {
         this.renderScrollingLayers(graphics, context);
      } else {
         graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      }

      Model3D model;
      boolean far;
      if (context.sceneModel != null) {
         model = context.sceneModel;
         // The scene model is moved onto the camera each frame and flushed alone, so everything
         // drawn afterwards paints over it.
         model.position.copyFrom(camera.position);
         this.renderObject(model, context);
         this.graphics3D.flush();
      }

      Log.logEvent(5, "rm ");

      int i;
      // First pass: models on layerBase, or more than 1000 units away. Second pass: models on
      // layerTops or above within 1000 units. A model matching neither is not drawn.
      for(i = context.minSlot; i <= context.maxSlot; ++i) {
         model = context.models[i];
         if (model != null && model.enabled) {
            far = this.isBeyondRange(model.position, context, 1000L);
            if (model.layer == Scene2.layerBase || far) {
               this.renderObject(model, context);
            }
         }
      }

      // Flushing between passes makes the second pass paint over the first.
      this.graphics3D.flush();

      for(i = context.minSlot; i <= context.maxSlot; ++i) {
         model = context.models[i];
         if (model != null && model.enabled) {
            far = this.isBeyondRange(model.position, context, 1000L);
            if (model.layer >= Scene2.layerTops && !far) {
               this.renderObject(model, context);
            }
         }
      }

      this.graphics3D.flush();
      Log.logCode(5);
      i = 0;
      Effect[] effects = Effect.pool;

      for(int j = 0; j < effects.length; ++j) {
         // Empty pool slots are skipped; each effect gets this renderer to draw with.
         if (effects[j] != null) {
            ++i;
            effects[j].render(this);
         }
      }

      // Unbinds the Graphics bound at the start of draw.
      this.graphics3D.release(graphics);
   }

   private void renderScrollingLayers(Graphics graphics, Scene2 context) {
      int repeat = context.skyRepeat;
      int clipLeft = this.clipX;
      int clipTop = this.clipY;
      int totalWidth = this.clipWidth * repeat;
      int clipHeight = this.clipHeight;
      long wrap = 6588396L;
      int[] skyLoc = context.skyLoc;
      int[] skyFrame = context.skyFrame;
      int[] skySpeed = context.skySpeed;

      for(int i = 0; i < context.skyLoc.length; ++i) {
         // speed / 100 is integer division, so skySpeed 250 scrolls at factor 2, and values from
         // -99 to 99 leave the layer still.
         int speed = skySpeed[i];
         // Heading times a per-layer factor (skySpeed/100) is wrapped into 0..wrap, then
         // mapped to 0..totalWidth pixels. Adding wrap before the second % keeps negative products
         // non-negative. For example, half of wrap with totalWidth 480 gives 240.
         int offset = (int)((-context.cameraTransform.yaw * (speed / 100) % wrap + wrap) % wrap * totalWidth / wrap);

         // tiles starting at the scrolled offset, then the same run shifted one full width to the left
         int rx = clipLeft + offset;
         for(int tile = 0; tile < repeat; ++tile) {
            int nextX = rx + this.clipWidth;
            // A tile is drawn only while its span rx to rx+clipWidth overlaps 0 to clipWidth. Its
            // frame is skyFrame[i] plus the tile number, with Banner offsets measured from the
            // tile's horizontal centre and skyLoc[i] as y.
            if (rx < this.clipWidth && nextX > 0) {
               context.skyLayers[i].drawFrame(graphics, rx + this.clipWidth / 2, skyLoc[i], skyFrame[i] + tile);
            }

            rx = nextX;
         }

         // offset lies in 0 to totalWidth, so this run covers the span left of the first run and
         // the scroll wraps without a gap.
         rx = clipLeft + offset - totalWidth;
         for(int tile = 0; tile < repeat; ++tile) {
            int nextX = rx + this.clipWidth;
            if (rx < this.clipWidth && nextX > 0) {
               context.skyLayers[i].drawFrame(graphics, rx + this.clipWidth / 2, skyLoc[i], skyFrame[i] + tile);
            }

            rx = nextX;
         }
      }

      graphics.setClip(clipLeft, clipTop, this.clipWidth, clipHeight);
   }

   public boolean isBeyondRange(Vec3 position, Scene2 context, long range) {
      // Compares squared distances, so no square root is taken; range 1000 is compared with
      // 1000000.
      long distanceSq = context.cameraTransform.position.distanceSq(position) >> 20;
      return distanceSq > range * range;
   }

   private void renderObject(Model3D obj, Scene2 context) {
      obj.setSkin(obj.materialIndex);
      FigureModel part;
      // Beyond 2000 units, part 1 is drawn instead of currentPart.
      if (this.isBeyondRange(obj.position, context, 2000L)) {
         part = (FigureModel)obj.getPart(1);
      } else {
         part = (FigureModel)obj.getPart(obj.currentPart);
      }

      // Culls on the horizontal plane only: the x and z offsets from the camera are tested against
      // the part radius, widened to 20 fractional bits.
      if (context.isInView(part.getRadius() * 1048576L, obj.position.x - context.cameraTransform.position.x, obj.position.z - context.cameraTransform.position.z)) {
         // Camera minus object, at ×4 scale, so lookAt puts the object at the origin of viewTrans.
         this.relativePosition.x = this.cameraPosition.x * 4 - (int)(obj.position.x * 4L >> 20);
         this.relativePosition.y = this.cameraPosition.y * 4 - (int)(obj.position.y * 4L >> 20);
         this.relativePosition.z = this.cameraPosition.z * 4 - (int)(obj.position.z * 4L >> 20);
         this.viewTrans.lookAt(this.relativePosition, this.cameraTarget, this.upVector);
         Transform transform = obj.root;
         int rotationAngle;
         if (transform != null) {
            // Rotation entries shift right by 8, so 1<<20 becomes 4096; translation is zeroed
            // because lookAt already placed the object.
            this.modelTrans.m00 = (int)(transform.m00 >> 8);
            this.modelTrans.m01 = (int)(transform.m01 >> 8);
            this.modelTrans.m02 = (int)(transform.m02 >> 8);
            this.modelTrans.m03 = 0;
            this.modelTrans.m10 = (int)(transform.m10 >> 8);
            this.modelTrans.m11 = (int)(transform.m11 >> 8);
            this.modelTrans.m12 = (int)(transform.m12 >> 8);
            this.modelTrans.m13 = 0;
            this.modelTrans.m20 = (int)(transform.m20 >> 8);
            this.modelTrans.m21 = (int)(transform.m21 >> 8);
            this.modelTrans.m22 = (int)(transform.m22 >> 8);
            this.modelTrans.m23 = 0;
            this.viewTrans.mul(this.modelTrans);
         } else if (obj.billboard) {
            // A billboard takes its yaw from the camera so it keeps facing the viewer; angles
            // convert so that 6588396 maps to 4096, one full micro3d turn.
            rotationAngle = (int)(4096L * context.cameraTransform.yaw / 6588396L);
            int pitchAngle = (int)(4096L * obj.angleX / 6588396L);
            this.tempTrans.setRotationY(rotationAngle);
            this.viewTrans.mul(this.tempTrans);
            this.tempTrans.setRotationX(-pitchAngle);
            this.viewTrans.mul(this.tempTrans);
         } else {
            rotationAngle = (int)(4096L * obj.angleY / 6588396L);
            int pitchAngle = (int)(4096L * obj.angleX / 6588396L);
            this.tempTrans.setRotationY(-rotationAngle);
            this.viewTrans.mul(this.tempTrans);
            this.tempTrans.setRotationX(-pitchAngle);
            this.viewTrans.mul(this.tempTrans);
         }

         // 16384 on the diagonal is 4.0 at 4096 per unit, matching the ×4 positions above.
         this.modelTrans.m00 = 16384;
         this.modelTrans.m01 = 0;
         this.modelTrans.m02 = 0;
         this.modelTrans.m10 = 0;
         this.modelTrans.m11 = 16384;
         this.modelTrans.m12 = 0;
         this.modelTrans.m20 = 0;
         this.modelTrans.m21 = 0;
         this.modelTrans.m22 = 16384;
         this.viewTrans.mul(this.modelTrans);
         if (part.figure == null) {
            // Primitive meshes render at most 255 faces in one call.
            int polygonCount = Math.min(255, part.faceCount);
            this.graphics3D.renderPrimitives(part.texture, 0, 0, this.layout, part.effect, part.flags, polygonCount, part.vertices, part.normals, part.texCoords, part.indices);
         } else {
            this.graphics3D.renderFigure(part.figure, 0, 0, this.layout, part.effect);
         }

      }
   }

   public MenuModel createTexture() {
      return new TextureResource();
   }

   public Scene createMesh() {
      return new FigureModel();
   }

   /**
    * Renders one textured sprite at position and flushes immediately. Its size is given in world units
    * at the same ×4 scale.
    */
   public void emit(NamedCache texture, int srcX, int srcY, int srcWidth, int srcHeight, Vec3 position, long size, boolean centered) {
      Texture graphic = ((TextureResource)texture.handle).texture;
      // Sprite data is width and height in ×4 units, then 0, the source start corner, the source
      // end corner and 0. The end corner is inclusive in either direction, so srcX 10 with width
      // 16 ends at 25, and with width -16 it ends at -5.
      primitiveBuffer[0] = (int)(4L * size >> 20);
      primitiveBuffer[1] = (int)(4L * size >> 20);
      primitiveBuffer[2] = 0;
      primitiveBuffer[3] = srcX;
      primitiveBuffer[4] = srcY;
      if (srcWidth > 0) {
         primitiveBuffer[5] = srcX + srcWidth - 1;
      } else {
         primitiveBuffer[5] = srcX + srcWidth + 1;
      }

      if (srcHeight > 0) {
         primitiveBuffer[6] = srcY + srcHeight - 1;
      } else {
         primitiveBuffer[6] = srcY + srcHeight + 1;
      }

      primitiveBuffer[7] = 0;
      if (centered) {
         this.relativePosition.x = this.cameraPosition.x * 4 - (int)(position.x * 4L >> 20);
         this.relativePosition.y = this.cameraPosition.y * 4 - (int)(position.y * 4L >> 20);
         this.relativePosition.z = this.cameraPosition.z * 4 - (int)(position.z * 4L >> 20);
         this.viewTrans.lookAt(this.relativePosition, this.cameraTarget, this.upVector);
      } else {
         this.relativePosition.x = this.cameraPosition.x * 4 - (int)(position.x * 4L >> 20);
         // Uncentred sprites are placed size units further along y than position.
         this.relativePosition.y = this.cameraPosition.y * 4 - (int)((position.y + size) * 4L >> 20);
         this.relativePosition.z = this.cameraPosition.z * 4 - (int)(position.z * 4L >> 20);
         this.viewTrans.lookAt(this.relativePosition, this.cameraTarget, this.upVector);
      }

      this.graphics3D.renderPrimitives(graphic, 0, 0, this.layout, this.effect, 83890256, 1, spriteVertex, zeroIndices, primitiveBuffer, zeroOffsets);
      // Flushes at once, so each emitted sprite is committed before the next call.
      this.graphics3D.flush();
   }

   public void setFieldOfView(long wideFOV) {
      // Takes effect at the next draw, which rescales it by aspect; getFieldOfView returns the
      // scaled value from the latest draw.
      this.fovBase = wideFOV;
   }

   public long getFieldOfView() {
      return this.fov;
   }
}
