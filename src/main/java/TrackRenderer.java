/*
 * Builds a minimap of a track from packed coordinate triples and draws it with car dots, in one of
 * two modes fixed at construction. In level-screen mode buildMap paints the whole track once into
 * an image, and render scrolls that image so the player sits at the viewport centre. Otherwise
 * buildMap keeps a thinned list of pixel points, and render redraws them every frame rotated
 * around the player. Both modes share the bounds, centre and scale set in buildMap, which map
 * world x and z in 20-bit fixed point to image pixels, so car positions must use those same units.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the track map for a level.
 */
public class TrackRenderer {

	// Track bounds.
	private long minX = Long.MAX_VALUE;
	private long minY = Long.MAX_VALUE;
	private long minZ = Long.MAX_VALUE;
	private long maxX = Long.MIN_VALUE;
	private long maxY = Long.MIN_VALUE;
	private long maxZ = Long.MIN_VALUE;
	private long rangeX;
	private long rangeZ;
	private long centerX;
	private long centerZ;

	// Rendering objects.
	private CarSimulation player;
	private CarSimulation[] others;
	private int otherCount;
	private int playerIndex;
	private int maxPoints = 20;
	private int[] pointIndices = new int[maxPoints];
	private Vec3[] segStart = new Vec3[maxPoints];
	private Vec3[] segEnd = new Vec3[maxPoints];
	private Vec3[] segMid = new Vec3[maxPoints];
	private Vec3[] segOut = new Vec3[maxPoints];
	private Vec3[] segTmp = new Vec3[maxPoints];
	private static long[] tmpCoords = new long[3];
	
	// Rendering.
	private Image mapImage;
	private int originX;
	private int originY;
	private int viewWidth;
	private int viewHeight;
	private int halfViewWidth;
	private int halfViewHeight;
	private int imageWidth = 240;
	private int imageHeight = 240;
	private int halfImageWidth;
	private int halfImageHeight;
	private int margin = 20;
	private long scaleX;
	private long scaleY;
	private float zoom = 2;
	
	// Graphical elements.
	private short[] coords = null;
	private int[] pathPoints = null;
	private int[] pathBuffer = null;
	private int pathLength = 0;
	private boolean preRender = false;
	private int[] direction = new int[2];
	private CameraState rotation = new CameraState();
	private Transform scratchVec = new Transform();
	private Vec3 tmpSegA = new Vec3();
	private Vec3 tmpSegB = new Vec3();
	private float viewAngle = 45;
	
	
	/**
	 * Class constructor.
	 */
	public TrackRenderer(short[] rs, RaceScreen sim, int w, int h, int x, int y, int sizeX, int sizeY, int groundColour, boolean isLevelScreen, int trackWidth, int trackLength) {
		// The car array, count and player index are read once here, so later frames keep using
		// this same array reference.
		player = sim.playerCar;
		others = sim.cars;
		otherCount = sim.carCount;
		playerIndex = sim.playerIndex;
		// isLevelScreen picks the mode for the life of the object: true pre-renders the whole
		// track, false keeps a point path that is drawn rotated each frame.
		preRender = isLevelScreen;
		
		// Create map.
		try {
			// An exception while building is printed and swallowed, leaving mapImage null; render
			// and drawPath then draw no map.
			buildMap(rs, w, h, x, y, sizeX, sizeY, groundColour, trackWidth, trackLength);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Read a set of coordinates to pre-render the track.
	 */
	private void buildMap(short[] rs, int w, int h, int x, int y, int sizeX, int sizeY, int groundColour, int trackWidth, int trackLength) {
		int i = 0;

		// Find track bounds.
		coords = rs;
		for (; i < rs.length; i += 3) {
			// Each triple is x, y, z, and shifting by 20 makes it 20-bit fixed point. Y bounds are
			// tracked, but only x and z feed the scale, giving a top-down view.
			tmpCoords[0] = (long)rs[i] << 20;
			tmpCoords[1] = (long)rs[i + 1] << 20;
			tmpCoords[2] = (long)rs[i + 2] << 20;
			if (tmpCoords[0] < minX)
				minX = tmpCoords[0];
			if (tmpCoords[0] > maxX)
				maxX = tmpCoords[0];
			if (tmpCoords[1] < minY)
				minY = tmpCoords[1];
			if (tmpCoords[1] > maxY)
				maxY = tmpCoords[1];
			if (tmpCoords[2] < minZ)
				minZ = tmpCoords[2];
			if (tmpCoords[2] > maxZ)
				maxZ = tmpCoords[2];
		}
		
		// Scale the track into the image, leaving a margin.
		rangeX = (maxX - minX);
		// If all points share an x or all share a z, the range is zero and the divisions below
		// throw, which the constructor catches.
		rangeZ = maxZ - minZ;
		centerX = maxX + minX >> 1;
		centerZ = maxZ + minZ >> 1;
		originX = x;
		originY = y;
		viewWidth = sizeX;
		viewHeight = sizeY;
		halfViewWidth = viewWidth / 2;
		halfViewHeight = viewHeight / 2;
		imageWidth = w;
		imageHeight = h;
		halfImageWidth = imageWidth / 2;
		halfImageHeight = imageHeight / 2;
		long newX = imageWidth - margin;
		long newY = imageHeight - margin;
		// Scale is target pixels shifted by 40 over the range, and x and z are scaled
		// independently. Example: a 240-pixel image less a margin of 20 gives 220; a range of 1100
		// units gives a scale of 0.2 in 20-bit fixed point, so a point 550 units from centre lands
		// 110 pixels from the image centre.
		scaleX = (newX << 40) / (rangeX);
		scaleY = (newY << 40) / (rangeZ);
		long p;

		// Graphics object.
		Graphics g = null;

		// New path.
		Image trackImage = null;
		if (!preRender) {
			// The path holds two ints, x and y, for each source triple, plus the first node
			// repeated to close the loop.
			pathBuffer = new int[(rs.length * 2) / 3 + 2];
			pathLength = 0;
		}
		
		// Pre-render the track map.
		long lastX, lastY;
		long currX, currY;
		// mapImage is still null when this is called from the constructor, so this block always
		// runs there.
		if (mapImage == null) {

			// Create image.
			if (preRender) {
				trackImage = Image.createImage(imageWidth, imageHeight);
				g = trackImage.getGraphics();
				g.setColor(0x000000);
				g.fillRect(0, 0, imageWidth, imageHeight);
				g.setColor(0xcdcfd1);
			}

			// Move from one cell to the next.
			long[] last = { (long)rs[0] << 20, (long)rs[1] << 20, (long)rs[2] << 20 };
			long[] curr;
			for (i = 0; i < rs.length; i += 3) {
				curr = new long[] { (long)rs[i] << 20, (long)rs[i + 1] << 20, (long)rs[i + 2] << 20 };
				// Both ends become image pixels, still in 20-bit fixed point, by centring, scaling
				// and offsetting by half the image.
				lastX = ((last[0] - centerX) * scaleX >> 20) + ((long)halfImageWidth << 20);
				lastY = ((last[2] - centerZ) * scaleY >> 20) + ((long)halfImageHeight << 20);
				currX = ((curr[0] - centerX) * scaleX >> 20) + ((long)halfImageWidth << 20);
				currY = ((curr[2] - centerZ) * scaleY >> 20) + ((long)halfImageHeight << 20);

				// Add the first node.
				if (i == 0 && !preRender) {
					pathBuffer[pathLength] = (int)(lastX >> 20);
					pathBuffer[pathLength + 1] = (int)(lastY >> 20);
					pathLength += 2;
				}
				
				// Only step once the point is at least three pixels away.
				if (Math.abs(lastX - currX) >= 3 * (1 << 20) || Math.abs(lastY - currY) >= 3 * (1 << 20)) {
					// last advances only when a step is taken, so points within three pixels of
					// the last kept point are dropped and their short segments merge into one.
					last[0] = curr[0];
					last[1] = curr[1];
					last[2] = curr[2];

					// Line perpendicular.
					long dx = currX - lastX;
					long dy = currY - lastY;
					// The difference is scaled by the reciprocal of its MathUtil.sqrt length to
					// give a unit direction in 20-bit fixed point, and (dy, -dx) is that direction
					// turned a quarter turn. The step test above keeps the length nonzero.
					long z = (1L << 40) / MathUtil.sqrt(dx * dx + dy * dy);
					dx = (dx * z) >> 20;
					dy = (dy * z) >> 20;
					long mx = dy;
					long my = -dx;

					// Add the point.
					if (preRender) {
						// Offsets run from -1 up to just under +1 pixel in steps of 1/size, so
						// size only sets how densely the band is filled. For size 2 the offsets
						// are -1, -0.5, 0 and 0.5 pixels, and a size of 0 draws nothing.
						int size = trackWidth * 5 / trackLength;
						for (p = -size; p < size; p++) {
							g.drawLine((int)(lastX + p * mx / size >> 20),
									(int)(lastY + p * my / size >> 20), (int)(currX + p * mx / size >> 20),
									(int)(currY + p * my / size >> 20));
						}
					} else {
						pathBuffer[pathLength] = (int)(lastX >> 20);
						pathBuffer[pathLength + 1] = (int)(lastY >> 20);
						pathLength += 2;
					}
				}
			}

			// Pre-render it to a buffer.
			if (preRender) {
				int[] buffer = new int[imageWidth * imageHeight];
				// The image was cleared to opaque black and the track drawn in grey, so every
				// pixel still opaque black is background and becomes groundColour, including its
				// alpha byte.
				trackImage.getRGB(buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
				for (i = 0; i < buffer.length; i++)
					if (buffer[i] == 0xff000000)
						buffer[i] = groundColour;
				
				// Create map.
				mapImage = Image.createRGBImage(buffer, imageWidth, imageHeight, true);
			} else {
				// Here the image is only a ground-coloured rectangle the size of the viewport; the
				// path is drawn over it each frame.
				int[] buffer = new int[viewWidth * viewHeight];
				for (i = 0; i < buffer.length; i++)
					buffer[i] = groundColour;
				mapImage = Image.createRGBImage(buffer, viewWidth, viewHeight, true);
			}

			// Add last point to the first.
			if (!preRender) {
				// Repeating the first point closes the loop, so the last segment joins the end
				// back to the start.
				pathBuffer[pathLength] = pathBuffer[0];
				pathBuffer[pathLength + 1] = pathBuffer[1];
				pathLength += 2;
				
				// Point up initially.
				direction[0] = 0;
				// (0, -1) is screen up, the reference that drawPath measures the player's heading
				// against.
				direction[1] = -1;
				// The copy has exactly pathLength ints, dropping the unused tail of pathBuffer
				// left by skipped steps.
				pathPoints = new int[pathLength];
				System.arraycopy(pathBuffer, 0, pathPoints, 0, pathLength);
				pathBuffer = null;
				System.gc();
			}
		}
	}
	
	
	/**
	 * Render the track.
	 */
	public void render(Graphics g) {
		
		// Path routine.
		if (!preRender) {
			// Path mode ends here; the scrolled image, dots and border below are only for
			// pre-rendered maps.
			drawPath(g);
			return;
		}

		// Draw map.
		if (mapImage != null) {

			// Draw car's position and clip to the viewport.
			int currX = (int)(((player.position.x - centerX) * scaleX) >> 40) + halfImageWidth;
			int currY = (int)(((player.position.z - centerZ) * scaleY) >> 40) + halfImageHeight;
			int x = currX - halfViewWidth;
			int y = currY - halfViewHeight;
			// Only the old clip's size is kept, so the clip is restored as a rectangle starting at
			// 0, 0.
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();
			g.setClip(originX, originY, viewWidth, viewHeight);

			// Render map.
			g.drawImage(mapImage, originX - x, originY - y, Graphics.TOP | Graphics.LEFT);

			// Draw cars.
			int i;
			for (i = 0; i < otherCount; i++) {
				// dotX already includes originX; subtracting currX and adding half the view puts
				// it in the same scrolled frame as the map. The player is in this array at
				// playerIndex and gets the orange dot.
				int dotX = (int)(((others[i].position.x - centerX) * scaleX) >> 40) + halfImageWidth + originX;
				int dotY = (int)(((others[i].position.z - centerZ) * scaleY) >> 40) + halfImageHeight + originY;
				int viewDotX = dotX - currX + halfViewWidth;
				int viewDotY = dotY - currY + halfViewHeight;

				// Dot.
				if (i == playerIndex) {
					g.setColor(0xff9c01);
				} else {
					g.setColor(0xff0000);
				}
				g.drawArc(viewDotX - 3, viewDotY - 3, 6, 6, 0, 360);
				g.fillArc(viewDotX - 3, viewDotY - 3, 6, 6, 0, 360);
			}

			// Border. Coords adjusted for the same length on each side.
			g.setColor(0x000000);
			g.drawLine(originX + 1, originY, originX + viewWidth - 3, originY);
			g.drawLine(originX, originY + 1, originX, originY + viewHeight - 2);
			g.drawLine(originX + 1, originY + viewHeight - 1, originX + viewWidth - 3, originY + viewHeight - 1);
			g.drawLine(originX + viewWidth - 1, originY + 1, originX + viewWidth - 1, originY + viewHeight - 2);

			// Restore clip.
			g.setClip(0, 0, oldClipWidth, oldClipHeight);
		}
	}
	
	
	/**
	 * Draw the path rotated around the player.
	 */
	private void drawPath(Graphics g) {
		if(preRender || pathPoints == null || mapImage == null)
			return;
		
		// Viewport.
		g.setColor(0xffffff);
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		g.setClip(originX, originY, viewWidth, viewHeight);
		g.drawImage(mapImage, originX, originY, Graphics.TOP | Graphics.LEFT);
		
		// Draw car's position.
		int currX = (int)(((player.position.x - centerX) * scaleX) >> 40) + halfImageWidth;
		int currY = (int)(((player.position.z - centerZ) * scaleY) >> 40) + halfImageHeight;
		int currViewX = originX + halfViewWidth;
		int currViewY = originY + halfViewHeight;

		// Camera direction.
		long cosY = (direction[0] * (player.facing.x) + direction[1] * (player.facing.z));
		long sinY = MathUtil.sqrt((1L << 40) - cosY * cosY);
		if (player.facing.x > 0)
			sinY = -sinY;
		
		// Render path.
		for (int i = 0; i < pathLength - 2; i += 2) {

			// Get transformed vertices.
			int pointX0 = pathPoints[i];
			int pointY0 = pathPoints[i + 1];
			int pointX1 = pathPoints[i + 2];
			int pointY1 = pathPoints[i + 3];
			// Each end is taken relative to the player's image pixel and rotated; shifting by 20
			// removes the fixed-point scale, and adding the viewport centre keeps the player in
			// the middle.
			int rotatedX0 = (int)(((pointX0 - currX) * cosY - (pointY0 - currY) * sinY) >> 20);
			int rotatedY0 = (int)(((pointX0 - currX) * sinY + (pointY0 - currY) * cosY) >> 20);
			int rotatedX1 = (int)(((pointX1 - currX) * cosY - (pointY1 - currY) * sinY) >> 20);
			int rotatedY1 = (int)(((pointX1 - currX) * sinY + (pointY1 - currY) * cosY) >> 20);
			
			// Adjust to the origin.
			int x0 = rotatedX0 + currViewX;
			int y0 = rotatedY0 + currViewY;
			int x1 = rotatedX1 + currViewX;
			int y1 = rotatedY1 + currViewY;

			// Simplified clipping algorithm.
			byte code0 = 0;
			// Outcode bits are 8 above, 4 below, 2 left and 1 right of the viewport. A segment is
			// skipped only when both ends share an outside bit; others are left to the clip
			// rectangle.
			code0 |= ((y0 < originY) ? 1 : 0) << 3;
			code0 |= ((y0 > originY + viewHeight) ? 1 : 0) << 2;
			code0 |= ((x0 < originX) ? 1 : 0) << 1;
			code0 |= ((x0 > originX + viewWidth) ? 1 : 0);
			byte code1 = 0;
			code1 |= ((y1 < originY) ? 1 : 0) << 3;
			code1 |= ((y1 > originY + viewHeight) ? 1 : 0) << 2;
			code1 |= ((x1 < originX) ? 1 : 0) << 1;
			code1 |= ((x1 > originX + viewWidth) ? 1 : 0);
			if ((code0 & code1) == 0) {
				drawSegment(x0, y0, x1, y1, 10, g);
			}
		}

		// Draw the other cars relative to the player.
		for (int i = 0; i < otherCount; i++) {
			// Dots get the same rotation as the path, so they keep their place on the track; the
			// player's own dot lands at the viewport centre.
			int dotX = (int)(((others[i].position.x - centerX) * scaleX) >> 40) + halfImageWidth;
			int dotY = (int)(((others[i].position.z - centerZ) * scaleY) >> 40) + halfImageHeight;
			
			// Relative coordinates.
			int rotatedX = (int)(((dotX - currX) * cosY - (dotY - currY) * sinY) >> 20);
			int rotatedY = (int)(((dotX - currX) * sinY + (dotY - currY) * cosY) >> 20);
			
			// Dot.
			int viewDotX = rotatedX + currViewX;
			int viewDotY = rotatedY + currViewY;
			int oDotSize = 0;
			if (i == playerIndex) {
				oDotSize = 3;
				g.setColor(0xff9c01);
			} else {
				oDotSize = 2;
				g.setColor(0xff0000);
			}
			g.fillArc(viewDotX - oDotSize, viewDotY - oDotSize, 2 * oDotSize, 2 * oDotSize, 0, 360);
		}
		
		// Restore clip.
		g.setClip(0, 0, oldClipWidth, oldClipHeight);
	}
	

	/**
	 * Draw a line segment with a set width.
	 */
	private void drawSegment(int x0, int y0, int x1, int y1, int size, Graphics g) {

		// Basic shortcuts.
		if (x1 == x0 && y1 == y0)
			return;
		// Ends go to 20-bit fixed point so the unit perpendicular can offset them by whole pixels
		// after the final shift. Equal ends returned above, since a zero length would divide by
		// zero.
		long a0 = (long)x0 << 20;
		long b0 = (long)y0 << 20;
		long a1 = (long)x1 << 20;
		long b1 = (long)y1 << 20;
		long dx = (a1 - a0);
		long dy = (b1 - b0);
		long z = (1L << 40) / MathUtil.sqrt(dx * dx + dy * dy);
		dx = (dx * z) >> 20;
		dy = (dy * z) >> 20;
		long cx = -dy;
		long cy = dx;
		
		// Draw parallel lines across the perpendicular.
		for (long sz = -2L; sz < 2L; sz++) {
			// Offsets -2, -1, 0 and 1 along the perpendicular draw four parallel lines, a band
			// about four pixels wide.
			g.drawLine((int)(a0 + sz * cx >> 20), (int)(b0 + sz * cy >> 20), (int)(a1 + sz * cx >> 20),
					(int)(b1 + sz * cy >> 20));
		}
	}
	
	
	/**
	 * Blit the map to the screen.
	 */
	public void drawMap(Graphics g) {
		// The image is drawn at the viewport origin with no scrolling, clipping or car dots.
		g.drawImage(mapImage, originX, originY, Graphics.TOP | Graphics.LEFT);
	}
}
