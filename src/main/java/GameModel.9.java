import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen state and painting for the car and summary menus. Layout is given in units of a 240 x 320
 * reference screen and scaled as n * screenWidth / 240 and n * screenHeight / 320. On a 360 x 480
 * screen, 5 units become 7 across and 7 down, because integer division truncates.
 */
public class GameModel {
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int arrowWidth2;
    public int arrowHalfHeight;
    public int cursorY;
    public int pageIndex;
    public static int frameCount;
    public TeamMember[] sprites;
    public Car[] animations;
    public String[] labels;
    public int lastIndex;
    public int scrollOffset;
    public BitmapFont bodyFont;
    public BitmapFont labelFont;
    public static PlayerSave playerData;
    public int selectedRow;
    public int scrollRow;
    public int scrollCount;
    public Image background;
    public Graphics bufferGraphics;
    public boolean needsRedraw = true;
    public final int frameImageIndex;
    public final int arrowIconIndex;
    public final int arrowIcon;
    public final int arrowImageIndex;
    public final int LABEL_CONFIRM;
    public final int iconSlotH;
    public final int iconSlotL;
    public Image[] icons;
    public final int auxLabelIndex;
    public final int backLabelText;
    public final int selectLabelText;
    public final int closeButtonText;
    public final int okLabelText;
    public final int option2LabelIndex;
    public final int ownerLabelText;
    public final int oneStarKey;
    public final int sideRightText;
    public final int sideBothText;
    public final int cancelKeyIndex;
    public final int carTitleText;
    public final int statsTitleText;
    public final int purchaseTitleText;
    public final int powerLabelText;
    public final int handlingLabelText;
    public final int statLabelFourText;
    public final int accelLabelText;
    public final int priceTitleText;
    public final int buyTitleText;
    public final int levelTitleText;
    public final int statNameOne;
    public final int statNameTwo;
    public final int statNameThree;
    public final int moneyLabelText;
    public final int summaryTitleText;
    public final int costLabelText;
    public final int balanceLabelText;
    public final int ownedLabelText;
    public String[] labels2;
    public String[] choices;
    public String[] hintLabels;
    public int topMargin;
    public int bottomMargin;
    /**
     * Used as an index into labels and the parallel per-screen arrays (animations, sprites,
     * cachedNames, cachedLabels, cachedIds, arrowOffsets). It must be in range for every array the
     * current screen reads.
     */
    public int selectedIndex2 = 0;
    public String inputText = "";
    public static String[] cachedNames;
    public static String[] cachedLabels;
    public static int[] cachedIds;
    public static int[] arrowOffsets;
    public int difficulty;
    public boolean isPurchase;
    public boolean[] carOwned;
    public int[] layoutRects;

    public void paintCarStats(Graphics graphics) {
        int borderW = 5 * screenWidth / 240;
        int startY = topMargin + 5 * screenHeight / 320;
        int rowW = screenWidth;
        int rowH = 150 * screenHeight / 320;
        // trackH is whatever height remains below the upper panel. With a 240 x 320 screen and
        // margins of 20, startY is 25 and rowH is 150, so trackH = 320 - (25 + 150 + 5 + 20) =
        // 120.
        int trackH = screenHeight - (startY + rowH + 5 * screenHeight / 320 + bottomMargin);
        // The first call after needsRedraw is set only draws into bufferGraphics and clears the
        // flag. Later calls start each frame from background and draw the changing parts.
        if (needsRedraw) {
            needsRedraw = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            String modeLabel;
            if (difficulty == 0) {
                modeLabel = labels2[oneStarKey];
            } else if (difficulty == 1) {
                modeLabel = labels2[sideRightText];
            } else {
                modeLabel = labels2[sideBothText];
            }
            setTexts(labels2[carTitleText], modeLabel);
            // Anchor 20 is TOP | LEFT in MIDP Graphics, so x and y give the image's top-left
            // corner.
            bufferGraphics.drawImage(createPanelImage(rowW, rowH, 0, false), borderW,
                    startY, 20);
            drawFrame(bufferGraphics, borderW + 5 * screenWidth / 240,
                    startY + 5 * screenHeight / 320, rowW - 15 * screenWidth / 240,
                    29 * screenHeight / 320);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            fillRoundedRect(bufferGraphics, 0xffffff, 0x293133,
                    10 * screenWidth / 240, startY + icons[arrowIcon].getHeight()
                            + 14 * screenHeight / 320, 84 * screenWidth / 240,
                    icons[arrowImageIndex].getHeight(), 5);
            fillRoundedRect(bufferGraphics, 0x797979, 0xffffff,
                    10 * screenWidth / 240 + 1,
                    startY + icons[arrowIcon].getHeight() + 14 * screenHeight / 320 + 1,
                    84 * screenWidth / 240 - 2, icons[arrowImageIndex].getHeight() - 2, 5);
            loadImage(LABEL_CONFIRM);
            loadImage(arrowImageIndex);
            // The difficulty strip holds three equal frames, one for each difficulty 0, 1 and 2.
            // An image 90 wide gives 30-wide frames, and difficulty 2 shifts the image 60 left
            // under the clip below.
            arrowWidth2 = icons[LABEL_CONFIRM].getWidth() / 3;
            arrowHalfHeight = icons[LABEL_CONFIRM].getHeight();
            // Show only the frame of the difficulty strip that matches the current difficulty
            bufferGraphics.setClip(
                    borderW + 10 * screenWidth / 240,
                    startY + icons[arrowImageIndex].getHeight() + icons[arrowIcon].getHeight()
                            + 22 * screenHeight / 320,
                    arrowWidth2, arrowHalfHeight);
            bufferGraphics.drawImage(icons[LABEL_CONFIRM],
                    borderW + 10 * screenWidth / 240 - difficulty * arrowWidth2,
                    startY + icons[arrowImageIndex].getHeight() + icons[arrowIcon].getHeight()
                            + 22 * screenHeight / 320,
                    20);
            // The clip is reset after the one-frame strip draw, so the next panel is not cut to
            // the strip window.
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            int rectY = startY + (rowH + 5 * screenHeight / 320);
            bufferGraphics.drawImage(createPanelImage(rowW, trackH,
                    bodyFont.getLineHeight() + 5 * screenHeight / 320, true), borderW, rectY, 20);
            bodyFont.selectPage(0xffae29);
            bodyFont.drawText(borderW + 10 * screenWidth / 240,
                    rectY + 5 * screenHeight / 320, labels2[statsTitleText], bufferGraphics, 4);
            drawFooter(bufferGraphics);
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            loadImage(arrowImageIndex);
            loadImage(arrowIcon);
            bufferGraphics.setClip(
                    screenWidth - 5 * screenWidth / 240 - icons[arrowImageIndex].getWidth() / 3,
                    startY + icons[arrowIcon].getHeight() + 14 * screenHeight / 320,
                    icons[arrowImageIndex].getWidth() / 3, icons[arrowImageIndex].getHeight());
            // The strip is three frames wide and the clip shows one frame's width at the right
            // edge, so arrowOffsets[selectedIndex2] picks the frame. A value of 1 shows frame 0, 2
            // shows frame 1 and 3 shows frame 2. A value of 0 places the whole image right of the
            // clip, so nothing shows.
            bufferGraphics.drawImage(icons[arrowImageIndex],
                    screenWidth - 5 * screenWidth / 240 - icons[arrowImageIndex].getWidth() / 3
                            * arrowOffsets[selectedIndex2],
                    startY + icons[arrowIcon].getHeight() + 14 * screenHeight / 320, 20);
            labelFont.selectPage(0);
            labelFont.drawText(
                    borderW + 40 * screenWidth / 240,
                    startY + icons[arrowImageIndex].getHeight() + icons[arrowIcon].getHeight()
                            + 19 * screenHeight / 320,
                    cachedNames[selectedIndex2], graphics, 4);
            drawSelectorRow(graphics,
                    screenWidth / 2 - 12 * screenWidth / 240 * labels.length / 2,
                    startY + 10 * screenHeight / 320,
                    9 * screenWidth / 240, 17 * screenHeight / 320, 2, labels.length,
                    selectedIndex2);
            graphics.setClip(0, 0, screenWidth, screenHeight);

            labelFont.selectPage(0xffffff);
            labelFont.drawTextLine(
                    borderW + 18 * screenWidth / 240,
                    startY + rowH + 5 * screenHeight / 320 + bodyFont.getLineHeight()
                            + 15 * screenHeight / 320,
                    cachedLabels[selectedIndex2], graphics, rowW - 30 * screenWidth / 240,
                    trackH - 35 * screenHeight / 320, 4);

            // The scene is rendered here without a null check, so it must already exist whenever
            // this screen paints after its first pass.
            GameScreen.getInstance().scene.render(graphics, 0);
            // The icon is overlaid on the preview only when Track.isFlag is false for the selected
            // id.
            if (!Track.isFlag(cachedIds[selectedIndex2]))
                graphics.drawImage(
                        icons[arrowIconIndex],
                        20 * screenWidth / 240,
                        130 * screenHeight / 320,
                        20);
        }
    }

    private void loadCarLevel() {
        Object levelRef = null;
        Track level;
        if (GameScreen.settings.muted) {
            // When settings.muted is set, the cached id is used directly as the track id.
            // Otherwise it is resolved through EventInfo to its trackId.
            int eventId = cachedIds[selectedIndex2];
            level = new Track(eventId, GameSettings.instances);
        } else {
            EventInfo event = new EventInfo(cachedIds[selectedIndex2]);
            level = new Track(event.trackId, GameSettings.instances);
        }
        // Both resources are named after level.resource, with ".level" for the map and ".cfg" for
        // the configuration.
        ConfigFile levelMap = new ConfigFile(
                RecordStoreUtil.getResource("/" + level.resource + ".level"));
        ConfigFile levelConfig = new ConfigFile(
                RecordStoreUtil.getResource("/" + level.resource + ".cfg"));
        GameScreen.getInstance().board = new LevelMap(levelMap, levelConfig, null, true,
                GameSettings.instances);
        disposeCarPreview();
        // The old scene is disposed before the new RaceScreen is built, so its resources can be
        // released before the new one allocates. The board passed in was created just above.
        GameScreen.getInstance().scene = new RaceScreen(GameScreen.getInstance().board,
                10 * screenWidth / 240, topMargin + icons[arrowIcon].getHeight() + 20
                        * screenHeight / 320, 84 * screenWidth / 240,
                icons[arrowImageIndex].getHeight(), screenWidth, 240);
    }

    private void disposeCarPreview() {
        // Safe to call with no scene. Clearing the field lets later null checks, such as the one
        // in paintStatBars, skip rendering.
        if (GameScreen.getInstance().scene != null) {
            GameScreen.getInstance().scene.dispose();
            GameScreen.getInstance().scene = null;
            // The reference is dropped before the collection request so the old scene is
            // unreachable; System.gc is only a request to the VM.
            System.gc();
        }
    }

    private void loadCarPreview(int index) {
        // This holds top margin, middle height and bottom margin. A 320-high screen with 20 top
        // and 20 bottom gives {20, 280, 20}.
        layoutRects = (new int[]{topMargin, screenHeight - topMargin - bottomMargin, bottomMargin});
        GameScreen.getInstance().board = null;
        new ConfigFile(RecordStoreUtil.loadResource("/UI.cfg", true));
        // An index of -1 builds a new preview scene for the selected car. Any other index reuses
        // the current scene and only swaps the resource it loads, so a scene must already exist.
        if (index == -1) {
            GameScreen.getInstance().scene = new RaceScreen("/" + animations[selectedIndex2].resource, 0,
                    topMargin + 45 * screenHeight / 320, 175 * screenHeight / 320,
                    screenWidth, -120, 40, 0, screenWidth, screenHeight);
        } else {
            GameScreen.getInstance().scene.setSaveName("/" + animations[index].resource);
        }
    }

    public void paintCarSelection(Graphics graphics) {
        int borderW = 5 * screenWidth / 240;
        int startY = topMargin + 5 * screenHeight / 320;
        int rowW = screenWidth;
        int rowH = 125 * screenHeight / 320;
        int trackH = screenHeight - (startY + rowH + 5 * screenHeight / 320 + bottomMargin);
        if (needsRedraw) {
            needsRedraw = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            setTexts(labels2[purchaseTitleText], labels2[cancelKeyIndex]);
            bufferGraphics.drawImage(createPanelImage(rowW, rowH, 0, false), borderW,
                    startY, 20);
            drawFrame(bufferGraphics, borderW + 5 * screenWidth / 240,
                    startY + 5 * screenHeight / 320, rowW - 15 * screenWidth / 240,
                    29 * screenHeight / 320);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            fillRoundedRect(bufferGraphics, 0x333333, 0x333333, borderW + 5 * screenWidth / 240,
                    startY + icons[arrowIcon].getHeight() + 15 * screenHeight / 320,
                    rowW - 15 * screenWidth / 240,
                    labelFont.getLineHeight() * 3 + 10 * screenHeight / 320,
                    5 * screenWidth / 240);
            arrowWidth2 = 0;
            arrowHalfHeight = 0;
            Object previewImage = null;
            String modeLabel;
            if (difficulty == 0) {
                modeLabel = labels2[oneStarKey];
            } else if (difficulty == 1) {
                modeLabel = labels2[sideRightText];
            } else {
                modeLabel = labels2[sideBothText];
            }
            drawLabelRow(bufferGraphics, modeLabel, null,
                    20 * screenWidth / 240,
                    startY + labelFont.getLineHeight() * 3 + 10 * screenHeight / 320
                            + icons[arrowIcon].getHeight() + 19 * screenHeight / 320,
                    difficulty);
            int rectY = startY + (rowH + 5 * screenHeight / 320);
            bufferGraphics.drawImage(createPanelImage(screenWidth, trackH,
                    bodyFont.getLineHeight() + 5 * screenHeight / 320, true), borderW, rectY, 20);
            String[] statLabels = new String[]{(labels2[option2LabelIndex]) + ":",
                    (labels2[powerLabelText]) + ":",
                    (labels2[handlingLabelText]) + ":",
                    (labels2[statLabelFourText]) + ":",
                    (labels2[accelLabelText]) + ":"};
            labelFont.selectPage(0xffffff);
            for (int i = 0; i < statLabels.length; i++) {
                labelFont.drawText(borderW + 12 * screenWidth / 240, rectY
                                + 30 * screenHeight / 320 + i * labelFont.getLineHeight(), statLabels[i],
                        bufferGraphics, 4);
            }
            bodyFont.selectPage(0xffae29);
            bodyFont.drawText(borderW + 12 * screenWidth / 240,
                    rectY + 5 * screenHeight / 320, labels2[priceTitleText], bufferGraphics, 4);
            drawFooter(bufferGraphics);
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            drawSelectorRow(graphics,
                    centerX - 12 * screenWidth / 240 * labels.length / 2,
                    startY + 10 * screenHeight / 320, 9 * screenWidth / 240, 17 * screenHeight / 320,
                    2, labels.length, selectedIndex2);
            // Subtracting one on both sides makes this the same as teamLevel != level. Rows that
            // do not match the player's team level are drawn grey.
            if ((playerData.teamLevel - 1) != sprites[selectedIndex2].level - 1) {
                labelFont.selectPage(0x797979);
            } else {
                labelFont.selectPage(0xffffff);
            }
            String ownerText = (labels2[ownerLabelText]) + ": " + labels[selectedIndex2];
            labelFont.drawTextLine(borderW + 15 * screenWidth / 240, startY + icons[arrowIcon].getHeight()
                    + 20 * screenHeight / 320, ownerText, graphics, screenWidth - 45 * screenWidth / 240,
                    140 * screenHeight / 320, 4);
            // teamLevel is used as a 1-based index into hintLabels, so it must be at least 1 and
            // at most hintLabels.length.
            String ownedText = (labels2[ownedLabelText]) + ": "
                    + hintLabels[playerData.teamLevel - 1];
            labelFont.drawTextLine(borderW + 15 * screenWidth / 240, startY
                            + icons[arrowIcon].getHeight() + 20 * screenHeight / 320 + labelFont.getLineHeight(),
                    ownedText, bufferGraphics, screenWidth - 45 * screenWidth / 240, 140 * screenHeight / 320, 4);

            labelFont.selectPage(0xffffff);
            // The row values are right-anchored near the right edge. sprites[...].level is also
            // 1-based into hintLabels.
            labelFont.drawText(borderW + 220 * screenWidth / 240,
                    startY + rowH + 35 * screenHeight / 320, hintLabels[sprites[selectedIndex2].level - 1],
                    graphics, 8);
            labelFont.drawText(borderW + 220 * screenWidth / 240, startY + rowH + 35 * screenHeight / 320
                    + labelFont.getLineHeight(), String.valueOf(sprites[selectedIndex2].stage), graphics,
                    8);
            labelFont.drawText(borderW + 220 * screenWidth / 240, startY + rowH + 35 * screenHeight / 320
                    + labelFont.getLineHeight() * 2, ("$") + String.valueOf(sprites[selectedIndex2].money),
                    graphics, 8);
            labelFont.drawText(borderW + 220 * screenWidth / 240, startY + rowH + 35 * screenHeight / 320
                    + labelFont.getLineHeight() * 3, animations[selectedIndex2].description, graphics, 8);
            // The amount shown is (Racer.cachedCount - (currentLevel - 1)) * 10000. With
            // cachedCount 5 and currentLevel 2 it is 4 * 10000, shown as $40000.
            labelFont.drawText(
                    borderW + 220 * screenWidth / 240,
                    startY + rowH + 35 * screenHeight / 320 + labelFont.getLineHeight() * 4,
                    ("$") + ((Racer.cachedCount - (playerData.currentLevel - 1)) * 10000),
                    graphics, 8);
        }
    }

    /**
     * Labels are filled in car order, so an index into labels also indexes animations and
     * carOwned. Setting needsRedraw makes the next paint rebuild the static layer for the new
     * list.
     */
    public void loadCars(boolean purchase) {
        animations = Car.parseAll(RecordStoreUtil.getResource("/car.txt"));
        String[] items = new String[animations.length];
        int i = 0;
        while (i < items.length) {
            items[i] = (animations[i]).name;
            i++;
        }
        labels = items;
        needsRedraw = true;
        isPurchase = purchase;
        selectedRow = 0;
        carOwned = new boolean[animations.length];
    }

    public void paintStatBars(Graphics graphics) {
        int borderW = 5 * screenWidth / 240;
        int startY = 0;
        int gap = 2;
        if (needsRedraw) {
            needsRedraw = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            if (isPurchase) {
                setTexts(labels2[buyTitleText], labels2[cancelKeyIndex]);
            } else {
                int levelId = GameScreen.settings.currentLevel;
                Track level = new Track(levelId, GameSettings.instances);
                setTexts(labels2[levelTitleText], level.trackName);
            }
            loadImage(iconSlotL);
            // The stat block is stacked up from the bottom margin: three rows of title line, gap
            // and bar, plus one extra gap. With a 12-high bar, gap 2 and a 10-high line, that is 3
            // * 24 + 2 = 74 above bottomMargin. The same expression is repeated in the live branch
            // and must stay equal to it.
            int rowY = screenHeight - bottomMargin
                    - ((icons[iconSlotL].getHeight() + gap + bodyFont.getLineHeight()) * 3 + gap);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            int offsetX = 15 * screenWidth / 240;
            int panelH = 100 * screenHeight / 320;
            int trackY = topMargin + 5 * screenHeight / 320;
            bufferGraphics.drawImage(createPanelImage(screenWidth, 39 * screenHeight / 320, 0, false),
                    offsetX - 10 * screenWidth / 240, trackY, 20);
            drawFrame(bufferGraphics, offsetX - 5 * screenWidth / 240,
                    trackY + 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240,
                    29 * screenHeight / 320);
            // Mark the cars the player already owns; the car id sits above the low 8 bits
            if (!GameScreen.settings.muted) {
                // Flags are only ever set to true here. A car stays marked until loadCars
                // allocates a fresh carOwned array.
                if (playerData.carIds != null) {
                    for (int i = 0; i < playerData.carIds.length; i++) {
                        for (int a = 0; a < animations.length; a++) {
                            if ((playerData.carIds[i] >> 8) == animations[a].id) {
                                carOwned[a] = true;
                            }
                        }
                    }
                }
            }
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            drawFooter(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (GameScreen.getInstance().scene != null) {
                GameScreen.getInstance().scene.render(graphics, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String[] titles = new String[]{labels2[statNameOne],
                    labels2[statNameTwo], labels2[statNameThree]};
            int rowY = screenHeight - bottomMargin
                    - ((icons[iconSlotL].getHeight() + gap + bodyFont.getLineHeight()) * 3 + gap);
            int r = 0;
            while (r < 3) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                bodyFont.selectPage(0xffffff);
                bodyFont.drawText(borderW, rowY, titles[r], graphics, 4);
                rowY = rowY + (gap + bodyFont.getLineHeight());
                // The slot image is a strip of six equal cells. The empty look is drawn from cell
                // 5 (the last one), and filled slot i is drawn from cell i.
                int cellW = icons[iconSlotL].getWidth() / 6;
                // Each 20 points of a stat fill one more cell, starting from one. For example, "0"
                // to "19" gives 1 cell and "45" gives 3. Values from 80 to 99 fill all five slots.
                // Integer.parseInt throws NumberFormatException if the points entry is not a plain
                // integer.
                int filled = (Integer.parseInt(animations[selectedIndex2].points[r]) / 20) + 1;
                // Empty cells first, then the filled ones on top
                int i = 0;
                while (i < 5) {
                    // Each clip is one cell wide, so shifting the strip left by 5 * cellW exposes
                    // only its last cell in that slot.
                    graphics.setClip(borderW + i * (cellW + gap), rowY, cellW, icons[iconSlotL].getHeight());
                    graphics.drawImage(icons[iconSlotL], borderW + i * (cellW + gap) - 5 * cellW, rowY,
                            20);
                    i++;
                }

                i = 0;
                while (i < filled) {
                    graphics.setClip(borderW + i * (cellW + gap), rowY, cellW, icons[iconSlotL].getHeight());
                    // The shift is i * cellW, so slot i shows cell i. Filled slots therefore
                    // differ from one another as well as from the empty look.
                    graphics.drawImage(icons[iconSlotL], borderW + i * (cellW + gap) - i * cellW, rowY, 20);
                    i++;
                }
                r = r + 1;
                // Each pass advances by gap plus line height after the title, then by the bar
                // height. This consumes exactly the three rows reserved when rowY was computed.
                rowY = rowY + icons[iconSlotL].getHeight();
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            startY = topMargin + 50 * screenHeight / 320;
            labelFont.selectPage(0xffffff);
            labelFont.drawTextLine(
                    160 * screenWidth / 240,
                    startY,
                    animations[selectedIndex2].name,
                    graphics,
                    140 * screenWidth / 240,
                    labelFont.getLineHeight() * 3, 1);
            startY = topMargin + 15 * screenHeight / 320;
            drawSelectorRow(graphics,
                    screenWidth / 2 - 12 * screenWidth / 240 * labels.length / 2,
                    startY,
                    9 * screenWidth / 240,
                    17 * screenHeight / 320, 2, labels.length, selectedIndex2);
            if (isPurchase) {
                bodyFont.selectPage(0xffae29);
                // In purchase mode the balance below is totalMoney minus pendingCost. It is not
                // clamped, so it can show a negative amount.
                String priceText = "$" + String.valueOf(animations[selectedIndex2].price);
                bodyFont.drawText(
                        160 * screenWidth / 240,
                        startY + 35 * screenHeight / 320 + labelFont.getLineHeight() * 3,
                        priceText, graphics, 1);
                bodyFont.selectPage(0x797979);
                bodyFont.drawText(
                        12 * screenWidth / 240,
                        155 * screenHeight / 320,
                        labels2[moneyLabelText], graphics, 4);
                bodyFont.selectPage(0xffffff);
                bodyFont.drawText(
                        12 * screenWidth / 240,
                        155 * screenHeight / 320 + bodyFont.getLineHeight(),
                        ("$") + (playerData.totalMoney - playerData.pendingCost),
                        graphics, 4);
            } else if (!Car.isAvailable(animations[selectedIndex2].id, GameScreen.settings.muted)) {
                graphics.drawImage(icons[arrowIconIndex], 20 * screenWidth / 240,
                        100 * screenHeight / 320, 20);
            }
            int markerY = 100 * screenHeight / 320 + 4 * screenHeight / 320
                    + 3 * screenHeight / 320 * (selectedRow + 1) + 6 * screenWidth / 240 * selectedRow;
            if (4 * screenHeight / 320 <= 2) {
                int markerTop = markerY - 4 * screenHeight / 320 + 3;
            }
        }
    }

    /**
     * labels[0] is the name field, labels[1] to labels[length - 2] are option rows, and the last
     * label is the button. selectedIndex2 uses the same numbering.
     */
    public void paintSummary(Graphics graphics) {
        if (needsRedraw) {
            needsRedraw = false;
            layoutRects = null;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            setTexts(labels2[summaryTitleText], labels2[cancelKeyIndex]);
            int borderW = 5 * screenWidth / 240;
            int startY = topMargin + 5 * screenHeight / 320;
            int trackH = screenHeight - (startY + bottomMargin);
            bufferGraphics.drawImage(createPanelImage(screenWidth, trackH, 0, false), borderW,
                    startY, 20);
            bodyFont.selectPage(0xffffff);
            bodyFont.drawText(
                    40 * screenWidth / 240,
                    68 * screenHeight / 320,
                    labels[0], bufferGraphics, 4);
            if (playerData.ownsCar) {
                bodyFont.drawText(160 * screenWidth / 240, 65 * screenHeight / 320,
                        (playerData.currentSlot).name, bufferGraphics, 4);
            }
            int i = 1;
            while (i < labels.length - 1) {
                // Option row i sits at (57 + 40 * i) units down. On a 320-high screen, row 1 is at
                // 97 and row 2 is at 137.
                fillRoundedRect(bufferGraphics, 0x616161, 0x383838,
                        15 * screenWidth / 240,
                        (57 + i * 40) * screenHeight / 320,
                        100 * screenWidth / 240, 20 * screenHeight / 320, 2);
                fillRoundedRect(bufferGraphics, 0x616161, 0x383838,
                        120 * screenWidth / 240,
                        (57 + i * 40) * screenHeight / 320,
                        118 * screenWidth / 240 - 5,
                        20 * screenHeight / 320, 2);
                fillRoundedRect(bufferGraphics, 0x343434, 0x616161, 122 * screenWidth / 240,
                        (57 + i * 40) * screenHeight / 320 + 2, 114 * screenWidth / 240 - 5,
                        20 * screenHeight / 320 - 4, 2);
                bodyFont.selectPage(0xffffff);
                bodyFont.drawText(55 * screenWidth / 240,
                        (60 + 40 * i) * screenHeight / 320, labels[i], bufferGraphics, 1);
                i++;
            }
            bodyFont.selectPage(0xffae29);
            bodyFont.drawText(25 * screenWidth / 240, 210 * screenHeight / 320,
                    (labels2[costLabelText]) + " :", bufferGraphics, 4);
            bodyFont.drawText(25 * screenWidth / 240, 225 * screenHeight / 320,
                    (labels2[balanceLabelText]) + " :", bufferGraphics, 4);
            bodyFont.selectPage(0);
            bodyFont.drawText(150 * screenWidth / 240, 210 * screenHeight / 320,
                    ("$") + playerData.pendingCost, bufferGraphics, 4);
            bodyFont.drawText(
                    150 * screenWidth / 240,
                    225 * screenHeight / 320,
                    ("$") + (playerData.totalMoney - playerData.pendingCost),
                    bufferGraphics, 4);
            fillRoundedRect(bufferGraphics, 0x565656, 0,
                    88 * screenWidth / 240, 250 * screenHeight / 320,
                    64 * screenWidth / 240,
                    22 * screenHeight / 320, 2);
            fillRoundedRect(bufferGraphics, 0x383838, 0,
                    88 * screenWidth / 240 + 2,
                    250 * screenHeight / 320 + 2,
                    64 * screenWidth / 240 - 4,
                    22 * screenHeight / 320 - 4, 2);
            bodyFont.selectPage(0xa4a4a4);
            bodyFont.drawText(screenWidth / 2, 250 * screenHeight / 320 + 4,
                    labels[labels.length - 1], bufferGraphics, 1);
            bodyFont.selectPage(0x797979);
            int i2 = 1;
            while (i2 < labels.length - 1) {
                drawItemRow(bufferGraphics, i2);
                i2++;
            }
            if (playerData.ownsCar) {
                setButtonLabels(labels2[closeButtonText], "");
            } else {
                setButtonLabels(labels2[closeButtonText], labels2[auxLabelIndex]);
            }
            drawFooter(bufferGraphics);
            // The static pass returns without touching graphics, so nothing reaches the screen
            // during that call.
            return;
        }
        graphics.drawImage(background, 0, 0, 20);
        drawHeader(graphics);
        // The field is shown only while the player owns no car. The editable inputText appears
        // when the field row is selected; otherwise choices[0] is shown.
        if (!playerData.ownsCar) {
            bodyFont.selectPage(0xffffff);
            if (selectedIndex2 == 0) {
                drawField(graphics, 160 * screenWidth / 240, 65 * screenHeight / 320,
                        120 * screenWidth / 240, true, inputText);
            } else {
                drawField(graphics, 160 * screenWidth / 240, 65 * screenHeight / 320,
                        120 * screenWidth / 240, false, choices[0]);
            }
        }
        if (selectedIndex2 == labels.length - 1) {
            fillRoundedRect(graphics, 0xff872c, 0, 88 * screenWidth / 240,
                    250 * screenHeight / 320, 64 * screenWidth / 240,
                    22 * screenHeight / 320, 2);
            fillRoundedRect(graphics, 0x383838, 0,
                    88 * screenWidth / 240 + 2, 250 * screenHeight / 320 + 2,
                    64 * screenWidth / 240 - 4,
                    22 * screenHeight / 320 - 4, 2);
            bodyFont.selectPage(0x797979);
            bodyFont.drawText(screenWidth / 2, 250 * screenHeight / 320 + 4,
                    labels[selectedIndex2], graphics, 1);
        } else if (selectedIndex2 != 0) {
            // The left cell is clipped so the highlight and icon stay inside its box. The right
            // cell gets its own clip below.
            graphics.setClip(15 * screenWidth / 240,
                    (57 + 40 * selectedIndex2) * screenHeight / 320,
                    100 * screenWidth / 240, 20 * screenHeight / 320);
            fillRoundedRect(graphics, 0xea5800, 0x383838, 15 * screenWidth / 240,
                    (57 + 40 * selectedIndex2) * screenHeight / 320,
                    100 * screenWidth / 240, 20 * screenHeight / 320, 2);
            // Anchor 24 is TOP | RIGHT, so the icon's right edge sits at the given x.
            graphics.drawImage(icons[iconSlotH], 113 * screenWidth / 240,
                    (57 + 40 * selectedIndex2) * screenHeight / 320, 24);
            bodyFont.selectPage(0);
            bodyFont.drawText(55 * screenWidth / 240,
                    (60 + 40 * selectedIndex2) * screenHeight / 320,
                    labels[selectedIndex2], graphics, 1);
            graphics.setClip(120 * screenWidth / 240,
                    (57 + 40 * selectedIndex2) * screenHeight / 320,
                    122 * screenWidth / 240 - 5,
                    20 * screenHeight / 320);
            graphics.drawImage(icons[iconSlotH], screenWidth - 2 * screenWidth / 240 - 5,
                    (57 + 40 * selectedIndex2) * screenHeight / 320, 24);
            fillRoundedRect(graphics, 0x979797, 0x616161,
                    120 * screenWidth / 240 + 2,
                    (57 + 40 * selectedIndex2) * screenHeight / 320 + 2,
                    113 * screenWidth / 240 - 4,
                    20 * screenHeight / 320 - 4, 2);
        }
        // The clip is restored before the item row, so it is drawn unclipped whichever branch ran
        // above.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        bodyFont.selectPage(0x797979);
        drawItemRow(graphics, selectedIndex2);
    }
}
