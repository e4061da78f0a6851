import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameModel {
	public static GameModel instance;
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	public int arrowWidth;
	public int arrowHalfHeight;
	public int boxX;
	public int barY;
	public int extraValue;
	public int extraIndex;
	public SpriteSheet sprites;
	public Animation[] animations;
	public Car[] cars;
	public static String blankText = "";
	public String[] labels;
	public int currentMenu;
	public PngResource highlightPng;
	public int pageIndex;
	public BitmapFont smallFont;
	public BitmapFont bodyFont;
	public BitmapFont labelFont;
	public static PlayerSave _object;
	public int selectedRow;
	public int intIndex;
	public int scrollTicks;
	public Image background;
	public Graphics bufferGraphics;
	public boolean needsRedraw = true;
	public final int panelIconIndex;
	public final int cursorIconIndex;
	public final int highlightIconIndex;
	public final int arrowIconIndex;
	public Image[] icons;
	public final int LABEL_PROMPT;
	public final int LABEL_NO;
	public final int LABEL_OK;
	public final int leftHeaderKeyIndex;
	public final int columnTypeIndex;
	public final int balanceLabelIndex;
	public final int cancelKeyIndex;
	public final int detailKeyIndex;
	public final int sideKeyIndex;
	public final int mainTextIndex;
	public final int firstColumnKeyIndex;
	public final int secondColumnKeyIndex;
	public final int detailTitleKeyIndex;
	public String[] labels2;
	public String[] hintLabels;
	public int topMargin;
	public int bottomMargin;
	public int scrollIndex;
	public byte dataType;
	public int fadeCount;
	public static String[] cachedNames;
	public static String[] cachedLabels;
	public static int[] cachedIds;
	public static int[] arrowOffsets;
	public int[] cellOffsets = null;
	public boolean[] carOwned;
	public Image headerImage;
	public Championship[][] gridCells;
	public String[] cellTexts;
	public int gridCols;
	public int gridRows;
	public int itemPadding;
	public int contentTop;
	public int selectedIndex;
	public String[][] cellValues;
	public String[] columnTitles;
	public String footerText;
	public short[] columnWidths;
	public int[] columnAlignments;
	public byte animStep;
	public BitmapFont infoFont;
	public boolean animating;
	public static int rowGap;
	public static int columnGap;
	public static int largeGap;
	public int paintMode;
	public int[] layoutRects;
	private boolean headerDrawn;

	public void paintMain(Graphics gG) {
		// The layout is authored for 240x320 and scaled with integer division. On a 176x208
		// screen, 5 * 176 / 240 = 3 and 91 * 208 / 320 = 59.
		int headerX = 5 * screenWidth / 240;
		int headerY = topMargin + 5 * screenHeight / 320;
		int headerHeight = 91 * screenHeight / 320;
		int sidePanelHeight = screenHeight - (headerY + headerHeight + 5 * screenHeight / 320 + bottomMargin);
		// The first call after needsRedraw is set paints the static layout into bufferGraphics.
		// Later calls paint only the moving parts onto gG.
		if(needsRedraw) {
			needsRedraw = false;
			// The four heights are top margin, header band, remaining body and bottom margin, and
			// they always add up to screenHeight.
			layoutRects = new int[] {topMargin, headerHeight + 10 * screenHeight / 320, screenHeight - (headerHeight + 10 * screenHeight / 320) - topMargin - bottomMargin, bottomMargin};
			bufferGraphics.setClip(0,0, screenWidth, screenHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			setTexts(labels2[sideKeyIndex], labels2[cancelKeyIndex]);
			setHeader(labels2[leftHeaderKeyIndex], labels2[LABEL_NO]);
			bufferGraphics.drawImage(createPanelImage(screenWidth, headerHeight, 0, true), headerX, headerY, Graphics.TOP|Graphics.LEFT);
			labelFont.selectPage(0xffae29);    // Orange
			labelFont.drawTextLine(centerX, headerY + 10 * screenHeight / 320, labels2[mainTextIndex], bufferGraphics, screenWidth - 45 * screenWidth / 240, headerHeight, 1);
			bufferGraphics.drawImage(createPanelImage(screenWidth, sidePanelHeight, 0, false), headerX,
					headerY + headerHeight + 5 * screenHeight / 320, Graphics.TOP|Graphics.LEFT);
			String[] headers = new String[]{labels2[firstColumnKeyIndex], labels2[secondColumnKeyIndex]};
			String[][] cells = new String[hintLabels.length][headers.length];
			for(int i = 0; i < hintLabels.length; i++) {
				cells[i][0] = hintLabels[i];
				// levelValues needs at least as many entries as hintLabels.
				cells[i][1] = new StringBuffer().append("$").append(GameScreen.settings.levelValues[i]).toString();
			}
			bodyFont.selectPage(0xffffff);    // White
			setupGrid(screenWidth - 15 * screenWidth / 240, sidePanelHeight - 10 * screenHeight / 320, cells, headers,
					new StringBuffer().append(labels2[balanceLabelIndex]).append(": $").append(_object.money - _object.pendingCost).toString(), new short[]{306, 306}, (byte) 2, bodyFont, -1);
			drawFooter(bufferGraphics);
		} else {
			paintGrid(gG, headerX + 5 * screenWidth / 240, headerY + headerHeight + 10 * screenHeight / 320);
			drawHeader(gG);
		}		
	}

	public void paintDetail(Graphics gG) {	

		if (gridCells == null) {
			return;
		}
		Championship theCell = gridCells[selectedRow][intIndex];

		short cellNameWidth = bodyFont.getTextWidth(theCell.name, true);

		int xPadding = 5 * screenWidth / 240;
		int yPadding = this.topMargin + 5 * screenHeight / 320;
		int columnWidth = (screenWidth - 15 * screenWidth / 240) / 6;
		int headerHeight = (this.labelFont.getLineHeight() + 2) * 8;
		int headerY = headerHeight + 20 * screenHeight / 320;
		int sidePanelHeight = screenHeight - (yPadding + headerHeight + 15 * screenHeight / 320 + bottomMargin);
		// The lower panel holds the column header row plus three grid rows.
		int rowHeight = (sidePanelHeight - 10 * screenHeight / 320) / 4;

		if(needsRedraw) {
			needsRedraw = false;
			// These four heights also add up to screenHeight.
			layoutRects = new int[] {topMargin, screenHeight - sidePanelHeight - topMargin - bottomMargin, sidePanelHeight, bottomMargin};
			bufferGraphics.setClip(0,0, screenWidth, screenHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			setTexts(labels2[detailTitleKeyIndex], labels2[cancelKeyIndex]);
			bufferGraphics.drawImage(createPanelImage(screenWidth, headerHeight + 10 * screenHeight / 320, 0, false), xPadding, yPadding, Graphics.TOP|Graphics.LEFT);
			int innerX = xPadding + 5 * screenWidth / 240;
			int innerY = yPadding + 5 * screenHeight / 320;
			bufferGraphics.setColor(0x282828);
			bufferGraphics.fillRoundRect(innerX, innerY + this.smallFont.getLineHeight(), screenWidth - 15 * screenWidth / 240, headerHeight / 2 - this.smallFont.getLineHeight(), 5, 5);
			bufferGraphics.fillRoundRect(innerX, headerHeight / 2 + innerY + this.smallFont.getLineHeight(), screenWidth - 15 * screenWidth / 240, headerHeight / 2 - this.smallFont.getLineHeight(), 5, 5);
			this.bodyFont.selectPage(0xffae29);    // Orange
			// Names too wide for the panel are scrolled in the update pass instead
			if (cellNameWidth <= screenWidth * 2 / 3) {
				this.bodyFont.drawText(innerX + 5 * screenWidth / 240, innerY, theCell.name, this.bufferGraphics, 4);
			}
			this.bodyFont.drawText(innerX + 5 * screenWidth / 240, innerY + 5 * screenHeight / 320 + (headerHeight >> 1), labels2[detailKeyIndex], this.bufferGraphics, 4);
			this.labelFont.selectPage(0x9a9a9a);    // Gray
			Award award = new Award(theCell.awardId);
			if (award.bonus != null) {
				String[] prizeValues = StringUtils.splitTrimmed(award.bonus, ',');
				for (int i = 0; i < prizeValues.length; i++) {
					// Prize lines are numbered from 0.
					this.labelFont.drawText(innerX + 12 * screenWidth / 240, innerY + 5 * screenHeight / 320 + this.labelFont.getLineHeight() * (i + 1), new StringBuffer().append(labels2[columnTypeIndex]).append(" ").append(i).append(" :").toString(), this.bufferGraphics, 4);
					this.labelFont.drawText(innerX + centerX + 5 * screenWidth / 240, innerY + 5 * screenHeight / 320 + this.labelFont.getLineHeight() * (i + 1), new StringBuffer().append("$").append(prizeValues[i]).toString(), this.bufferGraphics, 4);
				}
			}
			int y = this.topMargin + 5 * screenHeight / 320;
			// theCell.opponents must have at least period entries.
			cellTexts = new String[theCell.period];
			Track track;
			for (int i = 0; i < theCell.period; i++) {
				int regionLevel = theCell.opponents[i].region;
				track = new Track(regionLevel, Settings.trackList);
				cellTexts[i] = track.trackName;
			}
			// Longer lists are scrolled in the update pass instead
			if (theCell.period < 4) {
				for (int i = 0; i < theCell.period; i++) {
					this.labelFont.drawText(innerX + 8 * screenWidth / 240, headerHeight / 2 + y + 10 * screenHeight / 320 + this.labelFont.getLineHeight() * (i + 1), cellTexts[i], this.bufferGraphics, 4);
				}
			}
			int panelX = 5 * screenWidth / 240;
			int panelY = this.topMargin + 20 * screenHeight / 320 + headerHeight;
			bufferGraphics.setClip(0,0, screenWidth, screenHeight);
			bufferGraphics.drawImage(createPanelImage(screenWidth, sidePanelHeight, 0, false), panelX, panelY, Graphics.TOP|Graphics.LEFT);
			bufferGraphics.setColor(0x4d4d4d);
			int tableTop = this.topMargin + 5 * screenHeight / 320;
			int tableCenterX = centerX + 2 * screenWidth / 240;
			int tableY = tableTop + headerY;
			bufferGraphics.fillRect(tableCenterX - 3 * columnWidth, tableY, columnWidth * 6, this.bodyFont.getLineHeight() + 2);
			// At most three rows are shown at once.
			int rowCount = this.gridCells.length > 2 ? 3 : this.gridCells.length;
			for (int i = 0; i < columnWidth * 6; i++) {
				// The blend percent runs from 0 to 99 across the six columns. With columnWidth 35,
				// pixel 105 gives 50.
				bufferGraphics.setColor(ColorBlender.blendColor(0xb0b0b0, 0x353535, i * 100 / columnWidth / 6));
				bufferGraphics.fillRect(tableCenterX - 3 * columnWidth + i, tableY + rowHeight, 1, rowHeight * rowCount);
			}
			bufferGraphics.setColor(0);
			for (int i = 0; i < 6; i++) {
				this.bodyFont.drawText(tableCenterX + columnWidth * (i - 3) + (columnWidth >> 1), tableY + 1, new StringBuffer().append(i * 2 + 1).append("-").append(i * 2 + 2).toString(), this.bufferGraphics, 1);
				bufferGraphics.drawRoundRect(tableCenterX + columnWidth * (i - 3), tableY - 1, columnWidth - 1, this.bodyFont.getLineHeight() + 2, 3, 3);
			}
			for (int i = 1; i < 5; i++) {
				bufferGraphics.fillRect(tableCenterX - columnWidth * 3, tableY + rowHeight * i, columnWidth * 6, 1);
			}
			bufferGraphics.setColor(0);
			bufferGraphics.drawRoundRect(tableCenterX - columnWidth * 3, tableY + rowHeight, columnWidth * 6 - 1, rowHeight * 3, 3, 3);
			bufferGraphics.drawRoundRect(tableCenterX - columnWidth * 3, tableY + rowHeight, columnWidth * 6 - 2, rowHeight * 3, 3, 3);
			int gridX = centerX + 2 * screenWidth / 240;
			int gridTop = this.topMargin + 5 * screenHeight / 320;
			int rowsY = gridTop;
			bufferGraphics.setColor(0xf35100);
			// With more than three rows, the rows are shifted so the selected one stays visible
			if (this.gridCells.length > 3) {
				rowsY += (1 - selectedRow) * rowHeight;
			}
			bufferGraphics.setClip(centerX - 3 * columnWidth, gridTop + headerY + rowHeight, 6 * columnWidth, rowHeight * 3);
			int highlightY;
			// This slot choice must match the one in the update pass, or the animated highlight
			// leaves the painted bar.
			if (selectedRow == 0) {
				highlightY = gridTop + rowHeight;
				if (this.gridCells.length > 3) {
					rowsY -= rowHeight;
				}
			} else if (selectedRow > this.gridCells.length - 2 && this.gridCells.length > 2) {
				highlightY = gridTop + 3 * rowHeight;
				if (this.gridCells.length > 3) {
					rowsY += rowHeight;
				}
			} else {
				highlightY = gridTop + 2 * rowHeight;
			}
			bufferGraphics.fillRect(gridX - 3 * columnWidth, highlightY + headerY + 1, columnWidth * 6, rowHeight - 1);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(gridX - columnWidth * 3, rowsY + headerY + rowHeight, 1, this.gridCells.length * rowHeight);
			for (int i = 0; i < this.gridCells.length; i++) {
				int colCount = 0;
				for (int count = 0; count < this.gridCells[i].length; count++) {
					// A separator is drawn at the end of each cell, at the running sum of periods.
					colCount += this.gridCells[i][count].period;
					bufferGraphics.fillRect(gridX + columnWidth * (colCount - 3) - 1, rowsY + headerY + rowHeight * (i + 1), 2, rowHeight);
					bufferGraphics.fillRect(gridX + columnWidth * (colCount - 3) - 2, rowsY + headerY + rowHeight * (i + 1) + 1, 4, 1);
					bufferGraphics.fillRect(gridX + columnWidth * (colCount - 3) - 2, rowsY + headerY + rowHeight * (i + 2) - 1, 4, 1);
				}
				bufferGraphics.fillRect(gridX - columnWidth * 3, rowsY + headerY + rowHeight * (i + 1) + 1, 2, 1);
				bufferGraphics.fillRect(gridX - columnWidth * 3, rowsY + headerY + rowHeight * (i + 2) - 1, 2, 1);
			}
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);	
			int top = this.topMargin;
			bufferGraphics.setColor(0x353535);
			// The triangles mark rows hidden above or below the three-row window.
			if (_object.ownsCar) {
				int i;
				if (selectedRow > 1) {
					for (i = 0; i < 5; i++) {
						bufferGraphics.drawLine(centerX - i, top - 1 + headerHeight + 20 * screenHeight / 320 + rowHeight + i, centerX + i, top - 1 + headerHeight + 20 * screenHeight / 320 + rowHeight + i);
					}
				}
				if (selectedRow < this.gridCells.length - 2) {
					for (i = 0; i < 5; i++) {
						bufferGraphics.drawLine(centerX - i, top + 1 + headerHeight + 30 * screenHeight / 320 + (rowHeight << 2) - i, centerX + i, top + 1 + headerHeight + 30 * screenHeight / 320 + (rowHeight << 2) - i);
					}
				}
			}
			setHeader(labels2[LABEL_PROMPT],"");
			highlightPng = new PngResource("/" + highlightIconIndex + ".png");
			highlightPng.fadePaletteTo(0, 0xf35100, 10);
			drawFooter(bufferGraphics);
			return;			
		}
		int x = 5 * screenWidth / 240;
		int y = this.topMargin + 5 * screenHeight / 320;
		gG.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);	
		drawHeader(gG);

		int marqueeStart = 8 + cellNameWidth;
		if (scrollTicks == 0) {
			scrollTicks = cellNameWidth << 3;
		}
		this.bodyFont.selectPage(0xffae29);    // Orange
		if (cellNameWidth > screenWidth * 2 / 3) {
			gG.setClip(x + 10 * screenWidth / 240, y + 3, screenWidth, 16);
			// The name moves one pixel every 8 frames and wraps every 2 * cellNameWidth pixels.
			// scrollTicks starts at cellNameWidth << 3, so the first frame draws the name at x +
			// 8.
			this.bodyFont.drawText(x + marqueeStart - (scrollTicks >> 3) % (cellNameWidth << 1), y + 3, theCell.name, gG, 4);
			gG.setClip(0,0, screenWidth, screenHeight);
		}
		if (theCell.period > 3) {
			this.labelFont.selectPage(0x9a9a9a);    // Gray
			gG.setClip(x + 10 * screenWidth / 240, y + headerHeight / 2 + 10 * screenHeight / 320 + this.labelFont.getLineHeight(), screenWidth, this.labelFont.getLineHeight() * 3);
			for (int i = 0; i < theCell.period; i++) {
				// The list moves one pixel every 8 frames and restarts after 80 pixels, and the
				// clip shows three lines.
				this.labelFont.drawText(x + 10 * screenWidth / 240, y + headerHeight + this.labelFont.getLineHeight() * i - (scrollTicks >> 3) % (80), cellTexts[i], gG, 4);
			}
		}
		// headerImage is rebuilt only when highlightPng reports a change, and the fade is
		// requested again after each rebuild.
		if (highlightPng.isDirty()) {
			gG.setClip(0,0, screenWidth, screenHeight);
			headerImage = highlightPng.toImage();
			highlightPng.fadePaletteTo(0, 0xf35100, 10);
		}
		int highlightY;
		if (selectedRow == 0) {
			highlightY = y + rowHeight;
		} else if (selectedRow > this.gridCells.length - 2 && this.gridCells.length > 2) {
			highlightY = y + 3 * rowHeight;
		} else {
			highlightY = y + 2 * rowHeight;
		}
		int columnOffset = 0;
		// columnOffset is the first column of the selected cell. For example, periods {2, 3, 1}
		// with intIndex 2 give 5.
		for (int i = 0; i < intIndex; ++i) {
			columnOffset += this.gridCells[selectedRow][i].period;
		}
		// A cell covers period columns starting at columnOffset. The highlight is drawn
		// left-anchored in the cell's first column unless the cell is exactly two wide. It is
		// drawn right-anchored over the last two columns when the cell is wider than one. Period 1
		// uses only the first draw, period 2 only the second, and period 3 both.
		if (this.gridCells[selectedRow][intIndex].period != 2) {
			gG.setClip(centerX + (columnOffset - 3) * columnWidth + 4, highlightY + headerY + 1, columnWidth - 4, rowHeight - 1);
			gG.drawImage(headerImage, centerX + (columnOffset - 3) * columnWidth, highlightY + headerY, Graphics.TOP|Graphics.LEFT);
		}
		if (this.gridCells[selectedRow][intIndex].period > 1) {
			gG.setClip(centerX + (columnOffset + this.gridCells[selectedRow][intIndex].period - 5) * columnWidth + 4, highlightY + headerY + 1, (columnWidth << 1) - 3, rowHeight - 1);
			gG.drawImage(headerImage, centerX + (columnOffset + this.gridCells[selectedRow][intIndex].period - 3) * columnWidth, highlightY + headerY, Graphics.TOP|Graphics.RIGHT);
		}
		++scrollTicks;		
	}

	/**
	 * Releases cached images, fonts, player data and static caches.
	 */
	public void releaseResources() {
		// The icons array itself is kept, and only its entries are cleared.
		for (int _i = 0; _i < icons.length; _i++) {
			icons[_i] = null;
		}		
		background = null;
		sprites = null;
		bodyFont = labelFont = smallFont = null;
		_object = null;
		cellOffsets = null;
		labels = null;
		cachedNames = cachedLabels = null;
		cachedIds = arrowOffsets = null;
		instance = null;		
		animations = null;
		cars = null;
		carOwned = null;
		layoutRects = null;
		
		PngResource.releaseCrcTable();
	}
	

	public void setupGrid(int width, int height, String[][] cells, String[] headers, String marqueeText, short[] columns, byte autoScroll, BitmapFont font, int startRow) {
		this.gridCols = width;
		this.gridRows = height;
		// itemPadding counts whole rows of height largeGap + rowGap. contentTop is half the
		// leftover space, raised to the next even number. For example, height 150 with a row pitch
		// of 20 gives 7 rows, a leftover of 10, half of 5, and contentTop 6.
		this.itemPadding = this.gridRows / (largeGap + rowGap);
		contentTop = this.gridRows % (largeGap + rowGap) / 2;
		{
			if (contentTop % 2 == 0) {
				contentTop += 2;
			} else {
				++contentTop;
			}
		}
		cellValues = cells;
		columnTitles = headers;
		footerText = marqueeText;
		animStep = autoScroll;
		infoFont = font;
		dataType = 0;
		scrollIndex = 0;
		columnWidths = new short[columns.length];
		columnAlignments = new int[columns.length];
		// Each column spec holds the alignment in its high byte and the width percentage in its low byte
		for (int i = 0; i < columns.length; i++) {
			short column = columns[i];
			// The codes map to the Graphics anchors passed to drawText: 1 stays HCENTER, 16
			// becomes RIGHT (8), and anything else becomes LEFT (4).
			switch(column >> 8 & 0xff) {
			case 1:
				columnAlignments[i] = 1;
				break;
			case 16:
				columnAlignments[i] = 8;
				break;
			default:
				columnAlignments[i] = 4;
			break;
			}
			// Every column but the last loses 2 pixels. For example, width 225 at 50 percent gives
			// 110 and then 112.
			if (i != columns.length - 1) {
				columnWidths[i] = (short) (this.gridCols * (byte) (column & 0xff) / 100  - 2);
			} else {
				columnWidths[i] = (short) (this.gridCols * (byte) (column & 0xff) / 100);
			}
		}
		animating = true;
		selectedIndex = startRow;
	}

	public void paintGrid(Graphics gG,int x, int y) {
		if (animating) {
			animating = false;
			int yPosition = y + contentTop;

			if (footerText == null) {
				fadeCount = itemPadding - 1;
			} else {
				fadeCount = itemPadding - 2;
			}

			// Row 0 gets the column titles. The last row becomes a full-width footer with a
			// marquee when footerText is set. Every other row gets an empty box per column.
			for (int i = 0; i < itemPadding; ++i) {
				if (i != 0 && (i != itemPadding - 1 || footerText == null)) {
					bufferGraphics.setColor(0x333333);
					boxX = x;
					for (int j = 0; j < columnWidths.length; j++) {
						bufferGraphics.fillRoundRect(x, yPosition, columnWidths[j], largeGap, 5, 5);
						x += columnWidths[j] + columnGap;
					}
					x = boxX;
				} else {
					bufferGraphics.setColor(0x2222222);
					if (i == 0) {
						boxX = x;
						for (int j = 0; j < columnWidths.length; j++) {
							bufferGraphics.fillRoundRect(x, yPosition, columnWidths[j], largeGap, 5, 5);
							x += columnWidths[j] + columnGap;
						}
						x = boxX;
					} else {
						bufferGraphics.fillRoundRect(x, yPosition, gridCols, largeGap, 5, 5);
					}
					boxX = x;
					barY = yPosition;
					int yMidPoint = yPosition + (largeGap - infoFont.getLineHeight()) / 2;
					if (i == 0) {
						infoFont.selectPage(0x797979);    // Gray
						for (int j = 0; j < columnWidths.length; j++) {
							infoFont.drawText(x + columnWidths[j] / 2, yMidPoint, columnTitles[j], bufferGraphics, 1);
							x += columnWidths[j] + columnGap;
						}
					} else {
						if (!headerDrawn) {
							initMarquee(new String[] {footerText}, new int[] {screenWidth / 2}, new int[] {yMidPoint - 2}, new int[] {gridCols - 6},
									labelFont, new int[] {0xffae29});
						}
					}
					x = boxX;
					yPosition = barY;
				}
				yPosition += largeGap + rowGap;
			}
		} else {
			gG.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
			if (footerText != null && paintMode == 6) {
				paintMarquee(gG, 0);
			}
			// Scroll arrows above and below the rows
			if (cellValues.length - 1 >= fadeCount) {
				loadImage(arrowIconIndex);
				arrowWidth = icons[arrowIconIndex].getWidth();
				arrowHalfHeight = icons[arrowIconIndex].getHeight() / 2;
				if (scrollIndex > 0) {
					gG.drawRegion(icons[arrowIconIndex], 0, 0, arrowWidth, arrowHalfHeight, 0, x + gridCols / 2, y + contentTop / 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				// In mode 1, scrollIndex is the first visible row. In mode 2, it is the selected
				// row and dataType is the first visible row.
				if ((animStep == 1 && cellValues.length - 1 - scrollIndex - fadeCount >= 0) || (animStep == 2 && cellValues.length - 1 - scrollIndex > 0)) {
					gG.drawRegion(icons[arrowIconIndex], 0, arrowHalfHeight, arrowWidth, arrowHalfHeight, 0, x + gridCols / 2, y + gridRows - contentTop / 2, Graphics.HCENTER | Graphics.TOP);
				}
			}
			int i = y + (contentTop + largeGap + rowGap);
			for (int j = 0; j < fadeCount && j < cellValues.length; j++) {
				boxX = x;
				barY = i;
				int yMidPoint = i + (largeGap - infoFont.getLineHeight()) / 2;
				if (selectedIndex == j + scrollIndex) {
					infoFont.selectPage(0xffae29);    // Orange
				} else {
					infoFont.selectPage(0xffffff);    // White
				}
				for (int k = 0; k < columnWidths.length; k++) {
					int xAlignment;
					switch(columnAlignments[k]) {
					case 1:
						xAlignment = columnWidths[k] / 2;
						break;
					case 8:
						xAlignment = columnWidths[k] - 2;
						break;
					default:
						xAlignment = 2;
					break;
					}
					if (animStep == 1) {
						infoFont.drawText(x + xAlignment, yMidPoint, cellValues[j + scrollIndex][k], gG, columnAlignments[k]);
					} else if (animStep == 2) {
						// In mode 2, the selected row gets the highlight bar and black text.
						if (j == (scrollIndex - dataType)) {
							loadImage(highlightIconIndex);
							gG.setClip(x, barY, columnWidths[k], largeGap);
							gG.setColor(0xfa8d00);
							gG.fillRoundRect(x, barY, columnWidths[k], largeGap, 5, 5);
							gG.drawImage(icons[highlightIconIndex], x + columnWidths[k], barY, Graphics.RIGHT|Graphics.TOP);
							gG.setClip(0, 0, screenWidth, screenHeight);
							infoFont.selectPage(0);
						} else {
							infoFont.selectPage(0xffffff);    // White
						}
						infoFont.drawText(x + xAlignment, yMidPoint, cellValues[j + dataType][k], gG, columnAlignments[k]);
					}
					x += columnWidths[k] + columnGap;
				}
				x = boxX;
				i = barY + (largeGap + rowGap);
			}	
			// Fill the remaining visible rows with placeholders
			if (cellValues.length - 1 < fadeCount) {
				boxX = x;
				barY = i;
				int yMidPoint = i + (largeGap - infoFont.getLineHeight()) / 2;
				infoFont.selectPage(0xffffff);    // White
				for (int i2 = cellValues.length; i2 < fadeCount; i2++) {
					for (int j2 = 0; j2 < columnWidths.length; j2++) {
						int xAlignment;
						switch(columnAlignments[j2]) {
						case 1:
							xAlignment = columnWidths[j2] / 2;
							break;
						case 8:
							xAlignment = columnWidths[j2] - 2;
							break;
						default:
							xAlignment = 2;
						break;
						}
						infoFont.drawText(x + xAlignment, yMidPoint, "--", gG, columnAlignments[j2]);
						x += columnWidths[j2] + columnGap;
					}
					x = boxX;
					yMidPoint += largeGap + rowGap;
				}
			}
		}		
	}

	/**
	 * Returns the selected row when mode 2 sees key 65568, and -1 otherwise. Key 8196 moves
	 * towards the start and 33024 towards the end.
	 */
	public int handleScroll() {
		if (animStep == 1) {
			if (GameScreen.isKeyPressed(8196, 1)) {
				if (scrollIndex > 0) {
					scrollIndex--;
				}
			} else if (GameScreen.isKeyPressed(33024, 1)) {
				// With fewer rows than fit, there is nothing to scroll. Otherwise, scrollIndex
				// stays within 0 to cellValues.length - fadeCount.
				if (cellValues.length < fadeCount) {
					 return -1;
				}
				if (scrollIndex < cellValues.length - fadeCount) {
					scrollIndex++;
				}
			}
		} else {
			if (GameScreen.isKeyPressed(65568, 1)) {
				return scrollIndex;
			}
			if (GameScreen.isKeyPressed(8196, 1)) {
				if (scrollIndex > 0) {
					scrollIndex--;
					// These adjustments keep dataType <= scrollIndex < dataType + fadeCount.
					if (scrollIndex < dataType) {
						dataType--;
					}
				}
			} else if (GameScreen.isKeyPressed(33024, 1)) {
				if (scrollIndex < cellValues.length - 1) {
					scrollIndex++;
					if (scrollIndex >= dataType + fadeCount) {
						dataType++;
					}
				}
			}		
		}
		return -1;
	}

		
	public void saveSettings() {				
		// The record is stored as "savedTime,savedCount", the format loadSettings parses.
		RecordStoreUtil.saveString("RDO_CommonData", new StringBuffer().append(Track.savedTime).append(",").append(Car.savedCount).toString());
	}

	public void loadSettings() {
		String str = RecordStoreUtil.readString("RDO_CommonData", null);
		// A missing record leaves the current values unchanged. A malformed number throws
		// NumberFormatException, which is not caught here.
		if (str != null) {
			String[] values = StringUtils.splitTrimmed(str, (','));
			Track.savedTime = Long.parseLong(values[0]);
			Car.savedCount = Integer.parseInt(values[1]);
		}
	}

}
