import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameModel {
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int marginX;
    public int marginY;
    public int lineSpacing;
    public Season activeView;
    public Car[] animations;
    public static String statusText = "";
    public String[] labels;
    public int pageIndex;
    public int lastIndex;
    public BitmapFont bodyFont;
    public BitmapFont labelFont;
    public static PlayerSave playerData;
    public Image background;
    public Graphics bufferGraphics;
    public boolean needsRedraw = true;
    public final int IMAGE_THIRD;
    public final int IMAGE_LAST;
    public final int arrowIconIndex;
    public final int arrowIcon;
    public final int barImageId;
    public final int arrowImageIndex;
    public final int LABEL_CONFIRM;
    public final int iconSlotH;
    public final int arrowImageIndex2;
    public final int extraImageIndex;
    public final int LABEL_OK;
    public final int LABEL_PROMPT;
    public final int LABEL_RETURN;
    public final int LABEL_MENU_ITEM;
    public final int LABEL_LOAD;
    public final int hintLabelKey;
    public final int LABEL_NO;
    public final int mainItemKey;
    public final int buyLabelKey;
    public final int resumeItemKey;
    public final int careerItemKey;
    public final int backLabelKey;
    public final int noSaveTitleKey;
    public final int promoTitleKey;
    public final int offerItemKey;
    public final int promoTextKey;
    public final int offerTextKey;
    public final int buyDetailKey;
    public final int appNameKey;
    public final int mainItemLinkedKey;
    public final int offerTitleKey;
    public String[] labels2;
    public int topMargin;
    public int bottomMargin;
    public int selectedIndex2 = 0;
    public int pendingAction;
    private BitmapFont menuPainter;
    public boolean animating;
    public int menuState;
    public int pageMode;
    public int[] layoutRects;
    public int[] columnOffsets;
    public int scrollDistance;
    public int[] rowHeights;
    public int[] cellSpacing;
    public int subState;
    public int[] cachedRecords;
    public String[] cachedNames2;
    public long[] cachedScores;
    public int cachedCount = 0;
    public byte inputCode;
    private int[] highScores;
    private int[] marqueeOffsets;
    private String[] marqueeTexts;
    private int[] marqueeX;
    private int[] marqueeY;
    private int[] marqueeWidths;
    private BitmapFont marqueeFont;
    private int[] marqueeSpeeds;
    private boolean headerDrawn;
    private long marqueeLastTime;
    private long endTime;

    /**
     * Runs over two calls. With subState 2 it repaints the view and moves on to 3. With subState 3
     * it sets up the slide. newState 0 slides in (state 4), 1 slides out (state 5); any other
     * value is stored unchanged. layoutRects needs at least 3 entries: top strip, middle slices,
     * bottom strip.
     */
    private void prepareScroll(int newState) {
        if (subState == 2) {
            updateView();
            subState = 3;
        } else if (subState == 3) {
            menuState = newState;
            // The distance a slice travels: 240 - 5 = 235 px at width 240. The top strip starts at
            // -235 + 10 = -225.
            scrollDistance = screenWidth - (5 * screenWidth / 240);
            columnOffsets = new int[layoutRects.length];
            cellSpacing = new int[layoutRects.length];
            for (int i = 0; i < layoutRects.length; i++) {
                cellSpacing[i] = 0;
            }
            if (menuState == 0) {
                columnOffsets[0] = -scrollDistance + (10 * screenWidth / 240);
                columnOffsets[1] = scrollDistance;
                columnOffsets[(layoutRects.length - 1)] = scrollDistance;
                for (int i = 2; i < layoutRects.length - 1; i++) {
                    columnOffsets[i] = scrollDistance;
                }
                menuState = 4;
            } else if (menuState == 1) {
                columnOffsets[(layoutRects.length - 1)] = 0;
                menuState = 5;
            }
            // rowHeights[i] is the sum of layoutRects[0..i], which is the y of slice i+1. For
            // {30,40,40,50} it is {30,70}, so slice 1 starts at y 30 and slice 2 at y 70.
            rowHeights = new int[layoutRects.length - 2];
            rowHeights[0] = layoutRects[0];
            for (int i = 1; i < rowHeights.length; i++) {
                rowHeights[i] = rowHeights[i - 1] + layoutRects[i];
            }
            // Pixels per frame for the strips, scaled from 15 at width 240.
            pageMode = 15 * screenWidth / 240;
        }
    }

    /**
     * Draws one frame of the slide on a black screen. The top strip moves vertically, the middle
     * slices horizontally, and the bottom strip is clipped at its buffer position plus its offset.
     */
    public void paintScroll(Graphics gfx) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        if (menuState == 4) {
            columnOffsets[0] += pageMode;
            if (columnOffsets[0] >= 0) {
                columnOffsets[0] = 0;
            }
            // The top strip is only drawn once some of it can be on screen.
            if (columnOffsets[0] >= -layoutRects[0]) {
                gfx.setClip(0, columnOffsets[0], screenWidth, layoutRects[0]);
                gfx.drawImage(background, 0, columnOffsets[0], 20);
            }
            for (int i = 1; i < layoutRects.length - 1; i++) {
                paintSlice(gfx, i);
            }
            columnOffsets[(layoutRects.length - 1)] -= pageMode;
            if (columnOffsets[(layoutRects.length - 1)] <= 0) {
                columnOffsets[(layoutRects.length - 1)] = 0;
            }
            gfx.setClip(0, screenHeight - layoutRects[(layoutRects.length - 1)] + columnOffsets[(layoutRects.length - 1)], screenWidth, layoutRects[(layoutRects.length - 1)]);
            gfx.drawImage(background, 0, columnOffsets[(layoutRects.length - 1)], 20);
            // The last middle slice is the one tested. The slide-in ends only after it has bounced
            // (phase 2) and settled back at 0.
            if (cellSpacing[(layoutRects.length - 2)] == 2 && columnOffsets[(layoutRects.length - 2)] == 0) {
                menuState = 6;
                needsRedraw = true;
                cellSpacing = null;
                subState = 0;
                animating = true;
            }
        } else if (menuState == 5) {
            columnOffsets[0] -= pageMode;
            if (columnOffsets[0] <= 0) {
                gfx.setClip(0, columnOffsets[0], screenWidth, layoutRects[0]);
                gfx.drawImage(background, 0, columnOffsets[0], 20);
            }
            for (int i = 1; i < layoutRects.length - 1; i++) {
                paintSlice(gfx, i);
            }
            columnOffsets[(layoutRects.length - 1)] += pageMode;
            gfx.setClip(0, screenHeight - layoutRects[(layoutRects.length - 1)] + columnOffsets[(layoutRects.length - 1)], screenWidth, layoutRects[(layoutRects.length - 1)]);
            gfx.drawImage(background, 0, columnOffsets[(layoutRects.length - 1)], 20);
            // Slide-out ends when the top strip has moved a full scrollDistance up. subState is
            // left at 3, which the input handlers use to act on pendingAction.
            if (columnOffsets[0] <= -scrollDistance) {
                menuState = 7;
                needsRedraw = true;
                animating = true;
                clearMarquee();
            }
        }
    }

    /**
     * Moves and draws one middle slice i of the buffered screen. cellSpacing[i] is its phase: 0 =
     * sliding, 1 = landed and bouncing out, 2 = settling back to 0.
     */
    public void paintSlice(Graphics gfx, int i) {
        if (cellSpacing[i] == 0) {
            if (menuState == 4) {
                // The step shrinks with the slice index, so upper slices arrive first. At width
                // 240, slice 1 moves 30 px per frame, slice 2 moves 20 and slice 3 moves 10.
                columnOffsets[i] -= pageMode + (25 * screenWidth / 240 - i * 10 * screenWidth / 240);
            } else if (menuState == 5) {
                columnOffsets[i] += pageMode + (25 * screenWidth / 240 - i * 10 * screenWidth / 240);
            }
        } else if (columnOffsets[i] > pageMode || cellSpacing[i] != 1) {
            columnOffsets[i] -= pageMode / 2;
            if (columnOffsets[i] <= 0) {
                columnOffsets[i] = 0;
            }
        } else {
            columnOffsets[i] += pageMode / 3;
            if (columnOffsets[i] >= pageMode) {
                cellSpacing[i] = 2;
            }
        }
        // The clip starts at the slice's current x offset. The black fill then only clears the
        // strip the slice now covers, and the buffer is drawn shifted by the same offset.
        gfx.setClip(columnOffsets[i], rowHeights[i - 1], screenWidth, layoutRects[i]);
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        gfx.drawImage(background, columnOffsets[i], 0, 20);
        // Checked after drawing, so an overshooting frame is shown once at its negative offset
        // before the slice snaps to 0 and starts its bounce.
        if (columnOffsets[i] <= 0 && cellSpacing[i] == 0) {
            cellSpacing[i] = 1;
            columnOffsets[i] = 0;
        }
    }

    /**
     * Requests -1 (enter) and -2 (leave) become states 2 and 3. Each later call moves one step:
     * subState 1 to 2, then prepareScroll twice, so the slide starts on the fourth call.
     */
    public void advanceTransition() {
        if (menuState == -1) {
            subState = 1;
            menuState = 2;
        } else if (menuState == -2) {
            subState = 1;
            menuState = 3;
        } else if (menuState == 2) {
            if (subState == 1) {
                subState = 2;
                // Entering flags a rebuild so the new screen is drawn into the buffer. Leaving
                // keeps the current buffer, so the screen on show is what slides out.
                needsRedraw = true;
                updateView();
                return;
            }
            updateView();
            prepareScroll(0);
        } else if (menuState == 3) {
            if (subState == 1) {
                subState = 2;
                updateView();
                return;
            }
            updateView();
            prepareScroll(1);
        }
    }

    /**
     * pendingAction -1 makes the post-slide step skip the state change.
     */
    private void handleBackInput() {
        if (GameScreen.keyHit(2621440, 1)) {
            pendingAction = -1;
            menuState = -2;
        }
    }

    public void updateView() {
        // With a scene whose kind is not 1 or 3, only its overlay is painted, and only while the
        // scene is visible.
        if (GameScreen.getInstance().scene != null && GameScreen.getInstance().scene.kind != 1 && GameScreen.getInstance().scene.kind != 3) {
            if (GameScreen.getInstance().scene.visible) {
                paintOverlay(bufferGraphics, GameScreen.getInstance().board.overlay);
            }
            return;
        }
        switch (GameScreen.getInstance().state) {
            case 1:
                paintTitle(bufferGraphics);
                break;
            case 2:
                paint2(bufferGraphics);
                break;
            case 3:
                paint(bufferGraphics);
                break;
            case 4:
                paintScreen(bufferGraphics);
                break;
            // States 6 and 7 share one painter, which branches on the state itself.
            case 6:
            case 7:
                paintMenu(bufferGraphics);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the cached table; getState reports inputCode 1 afterwards.
     */
    public void clearCache() {
        cachedRecords = null;
        cachedNames2 = null;
        cachedScores = null;
        cachedCount = 0;
        inputCode = 1;
    }

    /**
     * id is 1-based, so 0 or an id past the loaded count throws. Scores load on first use.
     */
    public void showHighScore(int id) {
        if (highScores == null) {
            loadHighScores();
        }
        int idx = id - 1;
        int score = highScores[idx];
        // Sends 256 + id with 1200000 minus the score. For id 3 with score 150000 that is 259 and
        // 1050000.
        ProtocolHandler.selectTrackWithSeed(256 + id, PlayerSave.defaultName, 1200000 - score);
    }

    public void showSection(int sec) {
        ProtocolHandler.selectTrack(1024 + sec);
    }

    /**
     * buffer is the career save read by buildMenuOptions. Without it a message menu opens instead.
     */
    public void startCareer() {
        if (GameScreen.getInstance().buffer != null) {
            activeView = Season.getInstance();
            activeView.load(GameScreen.getInstance().buffer);
            ProtocolHandler.selectTrackWithSeed(2, playerData.teamName, playerData.seed);
            lastIndex = 1;
        } else {
            openMenu(labels2[noSaveTitleKey], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
        }
    }

    public boolean tryResumeCareer() {
        if (playerData != null && playerData.ownsCar) {
            ProtocolHandler.selectTrackWithSeed(3, playerData.slot.name, playerData.seed);
            return true;
        }
        return false;
    }

    public void navigate(int mode) {
        ProtocolHandler.selectTrack(mode);
    }

    public byte getState() {
        return inputCode;
    }

    /**
     * The record holds comma-separated integers, e.g. "120,80" gives {120,80}. A non-numeric part
     * throws NumberFormatException. With no record, each track gets a score of 0.
     */
    public void loadHighScores() {
        String raw = RecordStoreUtil.readString("RDO_HISCORE", (String) null);
        if (raw != null) {
            String[] parts = StringUtils.splitTrimmed(raw, ',');
            highScores = new int[parts.length];
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = Integer.parseInt(parts[i]);
            }
        } else {
            highScores = new int[Track.getCachedCount()];
        }
    }

    public void playMenuMusic() {
        if (GameScreen.getInstance().settings.enabled) {
            SoundManager.setEnabled(false);
            SoundManager.play("menu.mid", "audio/midi", false);
        }
    }

    /**
     * A frame that rebuilds the buffer returns before blitting, so gfx is untouched on that frame.
     */
    public void paintMenu(Graphics gfx) {
        if (GameScreen.getInstance().state == 7) {
            // The screen is rendered once into the off-screen buffer, then blitted each frame.
            if (needsRedraw) {
                if (background == null) {
                    background = Image.createImage(screenWidth, screenHeight);
                    bufferGraphics = background.getGraphics();
                }
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                layoutRects = null;
                if (Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText != null) {
                    setLabelPair(labels2[buyDetailKey], labels2[backLabelKey]);
                    drawBanner(labels2[appNameKey], true);
                } else if (Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText != null) {
                    if (GameScreen.stateTimer == 60020) {
                        setLabelPair(labels2[buyLabelKey], "");
                    } else {
                        setLabelPair(labels2[backLabelKey], "");
                    }
                    drawBanner(labels2[offerTitleKey], true);
                }
                menuPainter = null;
                drawFooter(bufferGraphics);
                return;
            }
            gfx.drawImage(background, 0, 0, 20);
            drawHeader(gfx);
            // At 240x320 with margins 40 and 30, the text box is x 15, y 55, width 210, height
            // 215.
            drawScrollText(gfx, labels2[offerTextKey], 15 * screenWidth / 240, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
        } else {
            if (needsRedraw) {
                if (background == null) {
                    background = Image.createImage(screenWidth, screenHeight);
                    bufferGraphics = background.getGraphics();
                }
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                layoutRects = null;
                if (Texts.cashText.equals("2") && Texts.timeText.equals("2") && Texts.nameText != null) {
                    setLabelPair(labels2[LABEL_NO], labels2[LABEL_RETURN]);
                } else if (Texts.cashText.equals("1") && Texts.timeText.equals("1") && Texts.nameText != null) {
                    setLabelPair("", labels2[LABEL_RETURN]);
                }
                drawBanner(labels2[promoTitleKey], true);
                menuPainter = null;
                drawFooter(bufferGraphics);
                return;
            }
            gfx.drawImage(background, 0, 0, 20);
            drawHeader(gfx);
            drawScrollText(gfx, labels2[promoTextKey], 15 * screenWidth / 240, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
        }
    }

    public void handleMenuInput() {
        if (Texts.cashText.equals("2") && Texts.timeText.equals("2") && Texts.nameText != null) {
            // After a slide-out (state 7, subState still 3 from prepareScroll), act on
            // pendingAction. 0 goes to state 12. Anything else, including -1 from the back key,
            // only moves to state 8.
            if (menuState == 7 && subState == 3) {
                menuState = -1;
                switch (pendingAction) {
                    case 0:
                        GameScreen.setState(12);
                        playMenuMusic();
                        needsRedraw = true;
                        menuPainter = null;
                        menuState = 8;
                        break;
                    default:
                        menuState = 8;
                        break;
                }
                return;
            }
            if (GameScreen.keyHit(2097152, 1)) {
                pendingAction = 0;
                menuState = -2;
            } else if (GameScreen.keyHit(1114144, 1)) {
                // stop() follows whether or not the request threw.
                try {
                    GameScreen.midlet.platformRequest(Texts.nameText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameScreen.getInstance().stop();
            }
        } else if (Texts.cashText.equals("1") && Texts.timeText.equals("1") && Texts.nameText != null) {
            if (menuState == 7 && subState == 3) {
                menuState = -1;
                switch (pendingAction) {
                    case 0:
                        GameScreen.setState(12);
                        playMenuMusic();
                        needsRedraw = true;
                        menuPainter = null;
                        menuState = 8;
                        break;
                    default:
                        menuState = 8;
                        break;
                }
                return;
            }
            if (GameScreen.keyHit(2097152, 1)) {
                pendingAction = 0;
                menuState = -2;
            }
        }
        if (GameScreen.keyHit(8196, 1)) {
            menuPainter.moveBack(1);
        } else if (GameScreen.keyHit(33024, 1)) {
            menuPainter.moveForward(1);
        }
    }

    public void handleOptionsInput() {
        if (Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText != null) {
            if (GameScreen.keyHit(2097152, 1)) {
                // This branch changes state at once, without the slide transition.
                GameScreen.setState(12);
                playMenuMusic();
                needsRedraw = true;
                menuPainter = null;
            } else if (GameScreen.keyHit(1114144, 1)) {
                try {
                    GameScreen.midlet.platformRequest(Texts.hintText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameScreen.getInstance().stop();
            }
        } else if (Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText != null) {
            if (menuState == 7 && subState == 3) {
                menuState = -1;
                switch (pendingAction) {
                    case 0:
                        // In this case the action ends the game instead of returning to state 12.
                        if (GameScreen.stateTimer == 60020) {
                            GameScreen.getInstance().stop();
                        } else {
                            GameScreen.setState(12);
                            playMenuMusic();
                            needsRedraw = true;
                            menuState = 8;
                        }
                        break;
                    default:
                        menuState = 8;
                        break;
                }
                return;
            }
            if (GameScreen.keyHit(1048576, 1)) {
                pendingAction = 0;
                menuState = -2;
            }
        }
        if (GameScreen.keyHit(8196, 1)) {
            menuPainter.moveBack(1);
        } else if (GameScreen.keyHit(33024, 1)) {
            menuPainter.moveForward(1);
        }
    }

    /**
     * Scrolls one marquee slot inside a clip box centred on marqueeX. Text narrower than the box
     * stays centred with offset 0.
     */
    public void paintMarquee(Graphics gfx, int slot) {
        short width = marqueeFont.getTextWidth(marqueeTexts[slot], false);
        gfx.setClip(marqueeX[slot] - marqueeWidths[slot] / 2, marqueeY[slot], marqueeWidths[slot], marqueeFont.getLineHeight() + 3);
        if (width < marqueeWidths[slot]) {
            marqueeOffsets[slot] = 0;
        } else {
            // While marqueeLastTime is 0 this passes whenever endTime holds a timestamp, so the
            // text moves one pixel every second call. endTime is shared by all slots.
            if (endTime - marqueeLastTime > 100L) {
                endTime = 0L;
                marqueeLastTime = 0L;
                marqueeOffsets[slot]--;
            } else {
                endTime = System.currentTimeMillis();
            }
            // Wraps from the left end back to the right. The initial -10000 makes the first call
            // jump straight to width + 5, so for width 120 the text enters at 125.
            if (marqueeOffsets[slot] < -width - 5) {
                marqueeOffsets[slot] = width + 5;
            }
        }
        if (marqueeTexts[slot] != null) {
            marqueeFont.selectPage(marqueeSpeeds[slot]);
            marqueeFont.drawText(marqueeX[slot] - width / 2 + marqueeOffsets[slot], marqueeY[slot], marqueeTexts[slot], gfx, 4);
        }
        // Restores the full-screen clip for whatever is drawn next.
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The arrays are kept by reference. Every array must be at least as long as texts, since each
     * is indexed by slot.
     */
    public void initMarquee(String[] texts, int[] xCoords, int[] yCoords, int[] widths, BitmapFont scrollFont, int[] speeds) {
        marqueeTexts = texts;
        marqueeX = xCoords;
        marqueeY = yCoords;
        marqueeWidths = widths;
        marqueeFont = scrollFont;
        marqueeSpeeds = speeds;
        marqueeOffsets = new int[marqueeTexts.length];
        for (int i = 0; i < marqueeOffsets.length; i++) {
            marqueeOffsets[i] = -10000;
        }
        headerDrawn = true;
        marqueeLastTime = 0L;
        endTime = 0L;
    }

    public void clearMarquee() {
        marqueeTexts = null;
        marqueeX = null;
        marqueeY = null;
        marqueeWidths = null;
        marqueeOffsets = null;
        headerDrawn = false;
    }

    /**
     * The list depends on which of hintText and nameText is set. The career save is read only when
     * hintText is null; otherwise buffer is cleared, so the lists without the resume entry are
     * used.
     */
    private void buildMenuOptions() {
        String optLabel;
        if (Texts.hintText != null) {
            optLabel = labels2[mainItemLinkedKey];
        } else {
            optLabel = labels2[mainItemKey];
        }
        String[] opts = null;
        if (Texts.nameText != null && Texts.hintText == null) {
            GameScreen.getInstance().buffer = RecordStoreUtil.readRecord("RDO_CAREER_SAVE", (byte[]) null);
            if (GameScreen.getInstance().buffer != null) {
                opts = new String[]{labels2[resumeItemKey], labels2[careerItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey]};
            } else {
                opts = new String[]{labels2[careerItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey]};
            }
        } else if (Texts.hintText != null && Texts.nameText == null) {
            if (Texts.scoreText.equals("2") && Texts.bestText.equals("2")) {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{labels2[resumeItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey], labels2[offerItemKey]};
                } else {
                    opts = new String[]{optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey], labels2[offerItemKey]};
                }
            } else if (Texts.scoreText.equals("1") && Texts.bestText.equals("1")) {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{labels2[resumeItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey]};
                } else {
                    opts = new String[]{optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey]};
                }
            }
        } else if (Texts.hintText != null && Texts.nameText != null) {
            if (Texts.scoreText.equals("2") && Texts.bestText.equals("2")) {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{labels2[resumeItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey], labels2[offerItemKey]};
                } else {
                    opts = new String[]{optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey], labels2[offerItemKey]};
                }
            } else if (Texts.scoreText.equals("1") && Texts.bestText.equals("1")) {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{labels2[resumeItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey]};
                } else {
                    opts = new String[]{optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey]};
                }
            }
        } else if (Texts.hintText == null && Texts.nameText == null) {
            GameScreen.getInstance().buffer = RecordStoreUtil.readRecord("RDO_CAREER_SAVE", (byte[]) null);
            if (GameScreen.getInstance().buffer != null) {
                opts = new String[]{labels2[resumeItemKey], labels2[careerItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey]};
            } else {
                opts = new String[]{labels2[careerItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey]};
            }
        }
        // If hintText is set but neither the "1" nor the "2" pair matches, opts is still null
        // here.
        labels = opts;
        Object opt = null;
        loadSettings();
        pageIndex = 0;
        // In the "2" lists with hintText the offer entry is last, so it starts selected.
        if (Texts.hintText != null && Texts.scoreText.equals("2") && Texts.bestText.equals("2")) {
            selectedIndex2 = this.labels.length - 1;
        } else {
            selectedIndex2 = 0;
        }
    }
}
