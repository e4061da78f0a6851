import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameModel {
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int arrowWidth2;
    public int arrowHalfHeight;
    public int layoutX;
    public int layoutY;
    public int layoutGap;
    public Season activeView;
    public Car[] animations;
    public static String statusText = "";
    public static String blankText = "";
    public String[] labels;
    public int originX;
    public int originY;
    public BitmapFont smallFont;
    public BitmapFont bodyFont;
    public BitmapFont labelFont;
    public static PlayerSave playerData;
    public int selectedRow;
    public int timer;
    public Image background;
    public Graphics backgroundCache;
    public boolean needsRedraw = true;
    public final int baseIndex;
    public final int altIndex;
    public final int IMAGE_INDEX;
    public final int arrowIcon;
    public final int barImageId;
    public final int LABEL_INDEX;
    public final int iconSlotH;
    public final int gradientIcon;
    public final int iconAltImageIndex;
    public Image[] icons;
    public final int LABEL_PROMPT;
    public final int helpIndex;
    public final int extraIndex;
    public final int spareIndex;
    public final int lastIndex;
    public final int footerIndex;
    public final int backIndex;
    public final int BACK_IMAGE_INDEX;
    public final int right_key_index1;
    public final int right_key_index2;
    public final int right_key_index3;
    public final int cancelKeyIndex;
    public final int nextIndex;
    public final int headerHintIndex;
    public final int headerTitleIndex;
    public final int hintIndex1;
    public final int hintIndex2;
    public final int hintIndex3;
    public final int footerTextIndex;
    public String[] labels2;
    public String[] choices;
    public int topMargin;
    public int bottomMargin;
    public int selectedIndex2 = 0;
    public int pendingAction;
    public int lastKey;
    public boolean isBusy = false;
    public int blinkCounter;
    public int actionTimer = -2;
    public static String[] cachedNames;
    public static String[] cachedLabels;
    public static int[] cachedIds;
    public static int[] arrowOffsets;
    public int difficulty;
    public static int[] bgColors = {4276545, 3684408, 4539717, 3552822};
    public static int[][] fadeColors;
    public static int[] highlightColors = {13303819, 10551296, 11534341, 9437187};
    public int[] cellOffsets = null;
    public boolean loaded = false;
    public int scrollPixels = 0;
    public int hintScroll = 0;
    public String headerTitle;
    public String headerHint;
    public int messageIndex;
    public int fontHeight;
    public int lineHeight;
    public boolean confirmed = false;
    public byte pressState = 0;
    public int dialogState;
    public int[] layoutRects;
    public int dialogPhase;

    /**
     * Runs one input frame of the car picker. An open menu consumes the frame first, and nothing
     * else is handled while isBusy is set.
     */
    public void update3() {
        int selection = menuOption2();
        if (selection > -1) {
            actionTimer = -2;
            if (blinkCounter == 0) {}
            return;
        }
        if (isBusy) return;
        int prevCar = selectedIndex2;

        // Dialog state 7 with phase 3 means the confirm dialog has closed. pendingAction -1
        // cancels back to the previous step, 0 commits the choice, and any other value moves the
        // dialog to state 8.
        if (dialogState == 7 && dialogPhase == 3) {
            dialogState = -1;
            if (pendingAction == -1) {
                disposeCarPreview();
                switch (Game.step) {
                    case 10431:
                        Game.step = 10403;
                        needsRedraw = true;
                        selectedRow = 0;
                        break;
                    case 20121:
                        Game.step = 20110;
                        break;
                }
                // Clearing cellOffsets makes drawSelectorRow reallocate it at the next labels
                // length, because the cancelled screen used a different list.
                cellOffsets = null;
                return;
            }
            if (pendingAction == 0) {
                switch (Game.step) {
                    case 10431:
                        Game.step = 10403;
                        needsRedraw = true;
                        selectedRow = 0;
                        // lastKey is the packed value built when the car was confirmed. It is
                        // stored into the current slot before the save buffer is serialised, so
                        // the save includes the new car.
                        playerData.currentSlot.carCode = lastKey;
                        Game.getInstance().buffer = activeView.save();
                        Storage.saveRecordStore("RDO_CAREER_SAVE", Game.getInstance().buffer);
                        break;
                    case 20121:
                        Game.startLoad(9);
                        Game.subStep = 0;
                        Game.mode = 2;
                        break;
                }
                return;
            }
            dialogState = 8;
            return;
        }
        handleBackInput();
        if (Game.isKeyPressed(1114144, 1)) {
            if (Car.isAvailable(animations[selectedIndex2].id, Game.settings.muted)) {
                // Packs car id and 1-based row into one int: id in the high bits, row+1 in the low
                // byte. For example, id 3 on row 0 gives (3 << 8) + 1 = 769. This only decodes
                // cleanly while the row stays below 255.
                lastKey = (animations[selectedIndex2].id << 8) + (selectedRow + 1);
                pendingAction = 0;
                // Setting dialogState to -2 hands control to the confirm dialog, and pendingAction
                // 0 marks the dialog as a commit.
                dialogState = -2;
            } else {
                String msg = labels2[nextIndex];
                String[] choices = new String[]{labels2[LABEL_PROMPT]};
                openMenu(msg, choices, bodyFont);
            }
        } else if (Game.isKeyPressed(16448, 1)) {
            // Moving right past the last car wraps to the first car. A locked scene blocks the
            // move but still resets selectedRow.
            if (!Game.getInstance().scene.locked && selectedIndex2 < Car.countCars() - 1) {
                selectedIndex2++;
                resetCellOffset();
            } else if (!Game.getInstance().scene.locked) {
                selectedIndex2 = 0;
                resetCellOffset();
            }
            selectedRow = 0;
        } else if (Game.isKeyPressed(4112, 1)) {
            if (!Game.getInstance().scene.locked && selectedIndex2 > 0) {
                selectedIndex2--;
                resetCellOffset();
            } else if (!Game.getInstance().scene.locked) {
                // Moving left past the first car wraps to the last one.
                selectedIndex2 = Car.countCars() - 1;
                resetCellOffset();
            }
            selectedRow = 0;
        }
        onTick();
        // The preview reloads only when the index actually changed, so a wrap on a one-car list or
        // a locked scene costs nothing.
        if (prevCar != selectedIndex2) {
            loadCarPreview(selectedIndex2);
        }
    }

    private void resetCellOffset() {
        // Restarting the counter at 50 starts a fresh fade for this cell. drawSelectorRow
        // decrements before indexing, so 50 maps to fadeColors[49] and never runs out of bounds.
        if(cellOffsets != null) cellOffsets[selectedIndex2] = 50;
    }

    public void paint2(Graphics gSurface) {
        // icons[IMAGE_INDEX] acts as the marker that the whole range IMAGE_INDEX..iconSlotH was
        // loaded. A file that fails to load is skipped and leaves its slot null.
        if (icons[IMAGE_INDEX] == null) {
            for(int idx = IMAGE_INDEX; idx <= iconSlotH; idx++) {
                try {
                    icons[idx] = Image.createImage("/" + idx + ".png");
                } catch (Exception ignore) {}
            }
        }
        // Any screen other than 201 is forced to 201, and unknown steps inside it fall back to
        // 20100. Each setup step does its work once, then advances to the matching paint step.
        switch (Game.screen) {
            case 201:
                switch (Game.step) {
                    case 20100:
                        Game.returnStep = 20110;
                        Game.step++;
                        this.setTitles((this.labels2)[BACK_IMAGE_INDEX], (this.labels2)[this.helpIndex]);
                        this.arrowHalfHeight = 0;
                        this.arrowWidth2 = 0;
                        this.needsRedraw = true;
                        // The upper area takes 155/320 of the height, and the middle gets whatever
                        // is left after both margins. For example, with height 320, top 40 and
                        // bottom 30, the rows are 40, 155, 95 and 30.
                        this.layoutRects = new int[]{this.topMargin, 155 * this.screenHeight / 320, this.screenHeight - 155 * this.screenHeight / 320 - this.topMargin - this.bottomMargin, this.bottomMargin};
                        this.difficulty = 0;
                        return;
                    case 20101:
                        drawTrackSelect(gSurface);
                        return;
                    case 20110:
                        this.setTitles((this.labels2)[BACK_IMAGE_INDEX], (this.labels2)[this.helpIndex]);

                        byte[] data = Storage.loadResource("/track.txt", true);
                        // Tracks are filtered by a 1-based level, so difficulty 0 loads level 1.
                        byte level = (byte)(this.difficulty + 1);

                        Track[] tracks = Track.loadTracks(data, level, LevelData.instances);
                        cachedNames = new String[tracks.length];
                        cachedLabels = new String[tracks.length];
                        cachedIds = new int[tracks.length];
                        arrowOffsets = new int[tracks.length];
                        // All four cached arrays share one index per track. They must stay the
                        // same length as tracks.
                        for (int idx = 0; idx < cachedNames.length; idx++) {
                            cachedNames[idx] = tracks[idx].trackName;
                            cachedLabels[idx] = tracks[idx].description;
                            cachedIds[idx] = tracks[idx].trackId;
                            arrowOffsets[idx] = tracks[idx].group;
                        }

                        data = null;
                        this.labels = cachedNames;
                        this.needsRedraw = true;
                        this.loadSettings();

                        this.layoutRects = new int[]{this.topMargin, 155 * this.screenHeight / 320, this.screenHeight - 155 * this.screenHeight / 320 - this.topMargin - this.bottomMargin, this.bottomMargin};
                        this.loadCarLevel();
                        Game.step++;

                        return;
                    case 20111:
                        this.paintCarStats(gSurface);
                        this.paintMenu2(gSurface);

                        return;
                    case 20120:
                        Game.step++;
                        this.setTitles((this.labels2)[BACK_IMAGE_INDEX], (this.labels2)[this.helpIndex]);
                        this.loadCars(false);
                        this.loadCarPreview(-1);
                        // The car screen has no middle split, so only three rows are used here.
                        this.layoutRects = new int[]{this.topMargin, this.screenHeight - this.topMargin - this.bottomMargin, this.bottomMargin};

                        return;
                    case 20121:
                        this.paintStatBars(gSurface);
                        this.paintMenu2(gSurface);

                        return;
                    case 20130:
                    case 20131:
                    case 20132:
                        this.drawItemRow(gSurface, Game.getInstance().board.selectedItem);

                        return;
                }

                Game.step = 20100;

                return;
        }
        Game.screen = 201;
    }
    /**
     * The gradient is drawn in 2-pixel columns, and the blend percent is x/2. For example, column
     * 100 is 50% of the way to the second colour.
     */
    public Image createGradientImage(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics gSurface = img.getGraphics();
        gSurface.setColor(0);
        gSurface.fillRect(0, 0, 10 * screenWidth / 240, h);
        for (int x = 1; x < w; x += 2) {
            int color = blendColor(6646381, 14672355, x / 2);
            gSurface.setColor(color);
            for (int off = 0; off < 2; off++) {
                gSurface.drawLine(x + off, 0, x + off, h);
            }
        }
        gSurface.setColor(0);
        // The arc is drawn four times, each one pixel lower, to thicken the rounded bottom-left
        // edge.
        for (int y = 1; y < 5; y++) {
            gSurface.drawArc(
                0,
                h - 20 * screenHeight / 320 + y,
                20 * screenWidth / 240,
                20 * screenWidth / 240,
                180, 90
            );
        }
        return img;
    }
    public Image createPanelImage(int w, int h, int y, boolean b) {
        int colorLight = 6646381;
        int colorDark = 15198699;
        int colorShadow = 3355443;
        int r = 5 * screenWidth / 240;
        int d = 3 * screenWidth / 240;
        Image img = Image.createImage(w, h);
        Graphics gSurface = img.getGraphics();
        drawGradientRect(gSurface, w, h, colorLight, colorDark, d, true);
        if(b) {
            fillRoundedRect(gSurface,
                colorShadow,
                colorShadow,
                r,
                r + y,
                w - r * 3,
                h - r * 2 - y,
                d);
        }
        return img;
    }
    /**
     * Fills with black first. Column 0 is never recoloured because the loop starts at 1, so the
     * panel keeps a 1-pixel black left edge.
     */
    public void drawGradientRect(Graphics gSurface, int w, int h, int colorA, int colorB, int d, boolean b) {
        int y;
        int h1;
        gSurface.setColor(0);
        gSurface.fillRect(0, 0, w, h);
        for(int x = 1; x < w; x += 2) {
            int color = blendColor(colorA, colorB, x / 2);
            gSurface.setColor(color);
            for(int off = 0; off < 2; off++) {
                gSurface.drawLine(x + off, 0, x + off, h);
            }
        }
        gSurface.setColor(0);
        h1 = h - 1 - d;
        // Cuts a stepped triangle of side d out of the bottom-left corner. The top-left corner is
        // cut the same way only when b is set.
        for(int x1 = 0; x1 < d; x1++) {
            for(y = d; y > x1; y--) {
                gSurface.drawLine(x1, h1 + y, x1, h1 + y);
            }
        }
        if(b) {
            h1 = d;
            for(int x1 = 0; x1 < d; x1++) {
                for(y = d; y > x1; y--) {
                    gSurface.drawLine(x1, h1 - y, x1, h1 - y);
                }
            }
        }
    }
    public Image createVerticalGradient(int w, int h) {
        int color = 4211010;
        Image img = Image.createImage(w, h);
        Graphics gSurface = img.getGraphics();
        for(int y = 0; y < h; y++) {
            // Darkens by 5% per row toward black, so row 20 and beyond reach the end colour.
            int blended = blendColor(color, 0, y * 5);
            gSurface.setColor(blended);
            gSurface.drawLine(0, y, w, y);
        }
        return img;
    }
    public void drawFrame(Graphics gSurface, int x, int y, int w, int h) {
        int r = 5;
        fillRoundedRect(gSurface,
            3223857,
            6646381,
            x, y, w, h, r);
        loadImage(arrowIcon);
        Image imgTmp = icons[arrowIcon];
        // The arrow image holds two frames side by side. The left clip shows the first half.
        int wSpace = imgTmp.getWidth() / 2;
        int hSpace = imgTmp.getHeight();
        gSurface.setClip(
            x + 5 * screenWidth / 240,
            y + 2 * screenHeight / 320,
            wSpace,
            hSpace
        );
        gSurface.drawImage(
            imgTmp,
            x + 5 * screenWidth / 240,
            y + 2 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT
        );
        gSurface.setClip(
            x + w - 5 * screenWidth / 240 - wSpace,
            y + 2 * screenHeight / 320,
            wSpace,
            hSpace
        );
        // The image is shifted left by a full frame inside the right clip, so only its second half
        // shows there.
        gSurface.drawImage(
            imgTmp,
            x + w - 5 * screenWidth / 240 - wSpace * 2,
            y + 2 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT
        );
    }

    /**
     * colors[0] and colors[1] form the outer top and bottom halves, and colors[2] and colors[3]
     * are inset one pixel as the inner fill. c of -1 or 1 extends the first or last cell one pixel
     * outward, while 0 is a middle cell.
     */
    public void drawSegmentedBar(Graphics gSurface, int[] colors, int x, int y, int w, int h, int c) {
        fillShape(gSurface, colors[0], x, y, w, h / 2, 0, 0);
        fillShape(gSurface, colors[1], x, y + h / 2, w, h / 2, 0, 0);
        switch(c) {
            case 0:
                fillShape(gSurface, colors[2], x + 1, y + 1, w - 2, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[3], x + 1, y + h / 2, w - 2, h / 2 - 1, 0, 0);
                break;
            case -1:
                fillShape(gSurface, colors[0], x - 1, y + 1, 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[1], x - 1, y + h / 2, 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[2], x, y + 1, w - 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[3], x, y + h / 2, w - 1, h / 2 - 1, 0, 0);
                break;
            case 1:
                fillShape(gSurface, colors[0], x + w, y + 1, 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[1], x + w, y + h / 2, 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[2], x + 1, y + 1, w - 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[3], x + 1, y + h / 2, w - 1, h / 2 - 1, 0, 0);
        }
    }
    /**
     * The first and last cells get the outward-extended ends, and every other cell is drawn as a
     * middle cell.
     */
    public void drawSegmentedBarEdge(Graphics gSurface, int[] colors, int x, int y, int w, int h, int count, int index) {
        if(index == 0) {
            this.drawSegmentedBar(gSurface, colors, x, y, w, h, -1);
        } else if(index == count - 1) {
            this.drawSegmentedBar(gSurface, colors, x, y, w, h, 1);
        } else {
            this.drawSegmentedBar(gSurface, colors, x, y, w, h, 0);
        }
    }
    /**
     * Shape 0 fills a rectangle and 1 fills a rounded rectangle. Any other shape only sets the
     * colour.
     */
    public void fillShape(Graphics gSurface, int color, int x, int y, int w, int h, int shape, int arc) {
        gSurface.setColor(color);
        switch(shape) {
            case 0:
                gSurface.fillRect(x, y, w, h);
                break;
            case 1:
                gSurface.fillRoundRect(x, y, w, h, arc, arc);
        }
    }
    public void fillRoundedRect(Graphics gSurface, int fillColor, int strokeColor, int x, int y, int w, int h, int arc) {
        gSurface.setColor(fillColor);
        gSurface.fillRoundRect(x, y, w, h, 8, 8);
    }

    public void drawSelectorRow(Graphics gSurface, int x, int y, int w, int h, int gap, int count, int selected) {
        // Offsets are sized to labels.length, so count must not exceed it. Cell 0 starts mid-fade.
        if(this.cellOffsets == null) {
            this.cellOffsets = new int[this.labels.length];
            this.cellOffsets[0] = 50;
        }

        for(int cell = 0; cell < count; ++cell) {
            int step;
            // A non-selected cell whose counter is still above zero fades from 49% toward the
            // highlight back to the background colour, one step per frame.
            if(selected == cell) {
                drawSegmentedBarEdge(gSurface, highlightColors, x + cell * (w + gap), y, w, h, count, cell);
            } else if(this.cellOffsets[cell] > 0) {
                if(fadeColors == null) {
                    fadeColors = new int[50][4];
                }

                for(step = 0; step < 50; ++step) {
                    fadeColors[step] = new int[] {
                        blendColor(bgColors[0], highlightColors[0], step), blendColor(bgColors[1], highlightColors[1], step), blendColor(bgColors[2], highlightColors[2], step), blendColor(bgColors[3], highlightColors[3], step)
                    };
                }

                --this.cellOffsets[cell];
                drawSegmentedBarEdge(gSurface, fadeColors[this.cellOffsets[cell]], x + cell * (w + gap), y, w, h, count, cell);
            } else {
                drawSegmentedBarEdge(gSurface, bgColors, x + cell * (w + gap), y, w, h, count, cell);
            }
        }

    }

    // Mixes two RGB colours; percent 0 gives the first, 100 the second.
    public static int blendColor(int from, int to, int percent) {
        // Integer division truncates. For example, channels 200 and 100 at 25 give (200*75 +
        // 100*25)/100 = 175.
        int red = ((from >> 16 & 255) * (100 - percent) + (to >> 16 & 255) * percent) / 100;
        int green = ((from >> 8 & 255) * (100 - percent) + (to >> 8 & 255) * percent) / 100;
        int blue = ((from & 255) * (100 - percent) + (to & 255) * percent) / 100;
        return red << 16 | green << 8 | blue;
    }
    /**
     * Resets both slide-in offsets and both marquee positions so new texts start in place.
     */
    public void setTexts(String s, String s1) {
        this.loaded = false;
        this.scrollPixels = 0;
        this.hintScroll = 0;
        this.headerTitle = s;
        this.headerHint = s1;
        this.messageIndex = 0;
        this.fontHeight = 0;
    }

    public void drawHeader(Graphics gSurface) {
        short textWidth;
        if(this.icons[this.gradientIcon] == null) {
            this.icons[this.gradientIcon] = this.createGradientImage(this.screenWidth, this.topMargin);
        }

        // The gradient is cached in icons[gradientIcon] and built only the first time.
        gSurface.drawImage(this.icons[this.gradientIcon], 0, 0, 20);
        // A negative scrollPixels slides the title in by 10 pixels per frame, and a positive
        // hintScroll slides the hint in by 20 per frame. Both settle at 0.
        if(this.scrollPixels < 0) {
            this.scrollPixels += 10;
        } else {
            this.scrollPixels = 0;
        }

        if(this.hintScroll > 0) {
            this.hintScroll -= 20;
        } else {
            this.hintScroll = 0;
        }

        if(this.headerTitle != null) {
            this.smallFont.setColor(0);
            textWidth = this.smallFont.getTextWidth(this.headerTitle, false);
            // Text that fits stays put. Wider text scrolls left one pixel per frame and, once
            // fully off the left, restarts at x = textWidth.
            if(textWidth < this.screenWidth - 5) {
                this.messageIndex = 0;
            } else {
                --this.messageIndex;
                if(this.messageIndex < -textWidth - 5) {
                    this.messageIndex = textWidth;
                }
            }

            this.smallFont.drawText(5 * this.screenWidth / 240 + this.scrollPixels + this.messageIndex, 0, this.headerTitle, gSurface, 4);
            // The clip is reset after drawing because the font draw can leave its own clip set.
            gSurface.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        if(this.headerHint != null) {
            this.labelFont.setColor(2506037);
            textWidth = this.labelFont.getTextWidth(this.headerHint, false);
            if(textWidth < this.screenWidth - 5) {
                this.fontHeight = 0;
            } else {
                // fontHeight serves here as the hint's marquee offset, not as a height.
                --this.fontHeight;
                if(this.fontHeight < -textWidth - 5) {
                    this.fontHeight = textWidth;
                }
            }

            this.labelFont.drawText(5 * this.screenHeight / 320 + this.hintScroll + this.fontHeight, this.smallFont.getLineHeight(), this.headerHint, gSurface, 4);
            gSurface.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

    }
    public void drawFooter(Graphics gSurface) {
        if(this.icons == null) {
            return;
        }

        if(this.icons[this.iconAltImageIndex] == null) {
            this.icons[this.iconAltImageIndex] = this.createVerticalGradient(this.screenWidth, 20 * this.screenHeight / 320);
        }

        // While confirmed is set, pressState counts down one pixel per frame, pushing the footer
        // down and letting it spring back.
        if(this.confirmed) {
            if(this.pressState > 0) {
                --this.pressState;
            } else {
                this.confirmed = false;
            }
        }

        gSurface.drawImage(this.icons[this.iconAltImageIndex], 0, this.screenHeight - this.icons[this.iconAltImageIndex].getHeight() + this.pressState, 20);
        // Computed once, and 0 means not yet computed. The negative offset centres text in the
        // footer strip: a line height of 16 and strip height of 20 give -18, so text sits at
        // screenHeight - 18.
        if(this.lineHeight == 0) {
            this.lineHeight = -(this.bodyFont.getLineHeight() + this.icons[this.iconAltImageIndex].getHeight()) / 2;
        }

        this.bodyFont.setColor(16756265);
        if(statusText != null && statusText.length() > 0) {
            this.bodyFont.drawText(this.centerX - 115 * this.screenWidth / 240, this.screenHeight + this.lineHeight + this.pressState, statusText, gSurface, 4);
        }

        if(blankText != null && blankText.length() > 0) {
            this.bodyFont.drawText(this.screenWidth - 5 * this.screenWidth / 240, this.screenHeight + this.lineHeight + this.pressState, blankText, gSurface, 8);
        }

    }

    public void drawLabelRow(Graphics gSurface, String left, String right, int startX, int offset, int slot) {
        if (icons[LABEL_INDEX] == null) {
            try {
                icons[LABEL_INDEX] = Image.createImage("/" + LABEL_INDEX + ".png");
            } catch (Exception e) {}
        }
        // The label image holds three frames side by side. Width and height are measured only when
        // reset to 0.
        if (arrowWidth2 == 0) arrowWidth2 = icons[LABEL_INDEX].getWidth() / 3;
        if (arrowHalfHeight == 0) arrowHalfHeight = icons[LABEL_INDEX].getHeight();

        gSurface.setClip(startX, offset + 3 * screenHeight / 320, arrowWidth2, arrowHalfHeight);
        // Shifting by slot frames inside the one-frame clip selects frame number slot.
        gSurface.drawImage(icons[LABEL_INDEX],
            startX - slot * arrowWidth2,
            offset + 3 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT
        );
        gSurface.setClip(0, 0, screenWidth, screenHeight);

        int lineOffset;
        if (left != null && left.length() > 0) {
            lineOffset = 0;
            smallFont.setColor(0);
            smallFont.drawText(startX + 30 * screenWidth / 240, offset + lineOffset, left, gSurface, 4);
        }
        if (right != null && right.length() > 0) {
            bodyFont.setColor(0);
            // Right-hand text of up to 8 characters is drawn on one line. Longer text wraps into a
            // 220/240-wide box.
            if (right.length() <= 8) {
                bodyFont.drawText(
                    startX - 5 * screenWidth / 240,
                    offset + 20 * screenHeight / 320,
                    right,
                    gSurface,
                    4
                );
            } else {
                bodyFont.drawTextLine(
                    startX - 5 * screenWidth / 240,
                    offset + 20 * screenHeight / 320,
                    right,
                    gSurface,
                    220 * screenWidth / 240,
                    30 * screenHeight / 320,
                    4
                );
            }
        }
    }

    public void drawTrackSelect(Graphics surface) {
        int left = 5 * this.screenWidth / 240;
        int top = this.topMargin + 5 * this.screenHeight / 320;
        int panelHeight = 150 * this.screenHeight / 320;
        int lowerHeight = this.screenHeight - (top + panelHeight + 5 * this.screenHeight / 320 + this.bottomMargin);
        // The static panels are drawn into backgroundCache only when needsRedraw is set. Later
        // frames draw background and overlay only the animated parts.
        if(this.needsRedraw) {
            loadImage(this.barImageId);
            this.needsRedraw = false;
            this.backgroundCache.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.backgroundCache.setColor(0);
            this.backgroundCache.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // labels, choices and the bar image all hold three entries, so difficulty must stay
            // within 0..2.
            this.labels = new String[]{
                this.labels2[right_key_index1], this.labels2[right_key_index2], this.labels2[right_key_index3]
            };
            // Header texts depend on which step opened this screen.
            if(Game.step == 30020) {
                this.setTexts(this.labels2[backIndex], this.labels2[footerIndex]);
            } else if(Game.step == 20101) {
                this.setTexts(this.labels2[headerTitleIndex], this.labels2[headerHintIndex]);
            } else {
                this.setTexts(this.labels2[headerTitleIndex], this.labels2[cancelKeyIndex]);
            }

            this.setTitles(this.labels2[BACK_IMAGE_INDEX], this.labels2[this.helpIndex]);
            this.choices = new String[]{
                this.labels2[this.hintIndex1], this.labels2[this.hintIndex2], this.labels2[this.hintIndex3]
            };
            this.backgroundCache.drawImage(this.createPanelImage(this.screenWidth, panelHeight, 0, false), left, top, 20);
            this.drawFrame(this.backgroundCache, left + 5 * this.screenWidth / 240, top + 5 * this.screenHeight / 320, this.screenWidth - 15 * this.screenWidth / 240, 29 * this.screenHeight / 320);
            int lowerTop = top + (panelHeight + 5 * this.screenHeight / 320);
            this.backgroundCache.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.backgroundCache.drawImage(this.createPanelImage(this.screenWidth, lowerHeight, this.bodyFont.getLineHeight() + 5 * this.screenHeight / 320, true), left, lowerTop, 20);
            this.bodyFont.setColor(16756265);
            this.bodyFont.drawText(left + 12 * this.screenWidth / 240, lowerTop + 5 * this.screenHeight / 320, this.labels2[footerTextIndex], this.backgroundCache, 4);
            this.drawFooter(this.backgroundCache);
        } else {
            surface.drawImage(this.background, 0, 0, 20);
            this.drawHeader(surface);
            // Centres the row using 12/240 of the width per cell, which is the cell width of 9
            // plus the gap.
            this.drawSelectorRow(surface, left + 5 * this.screenWidth / 240 + this.screenWidth / 2 - 12 * this.screenWidth / 240 * this.labels.length / 2, top + 10 * this.screenHeight / 320, 9 * this.screenWidth / 240, 17 * this.screenHeight / 320, 2, this.labels.length, this.difficulty);
            Image difficultyIcons = this.icons[this.barImageId];
            int frameWidth = difficultyIcons.getWidth() / 3;
            surface.setClip(this.screenWidth - 5 * this.screenWidth / 240 - frameWidth, top + this.icons[this.arrowIcon].getHeight() + 14 * this.screenHeight / 320, frameWidth, difficultyIcons.getHeight());
            // The bar image is a three-frame strip, and difficulty selects which frame shows
            // through the clip.
            surface.drawImage(this.icons[this.barImageId], this.screenWidth - 5 * this.screenWidth / 240 - frameWidth * (this.difficulty + 1), top + this.icons[this.arrowIcon].getHeight() + 14 * this.screenHeight / 320, 20);
            // Zeroing forces drawLabelRow to re-measure its frames from the label image.
            this.arrowWidth2 = 0;
            this.arrowHalfHeight = 0;
            this.drawLabelRow(surface, this.labels[this.difficulty], null, 20 * this.screenWidth / 240, top + this.icons[this.barImageId].getHeight() + this.icons[this.arrowIcon].getHeight() + 19 * this.screenHeight / 320, this.difficulty);
            this.labelFont.setColor(16777215);
            this.labelFont.drawTextLine(left + 18 * this.screenWidth / 240, top + panelHeight + 10 * this.screenHeight / 320 + this.bodyFont.getLineHeight() + 10 * this.screenHeight / 320, this.choices[this.difficulty], surface, this.screenWidth - 30 * this.screenWidth / 240, lowerHeight - 10 * this.screenHeight / 320, 4);
            surface.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

    }

}
