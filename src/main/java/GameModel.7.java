import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds layout, selection, multi-tap text input and dialog state for the menu screens, with one
 * handler per group of GameScreen substates.
 */
public class GameModel {

    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int marginX;
    public int keyboardBottom;
    public int marginY;
    public int keyboardY;
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    public static int frameCounter;
    public RaceView activeView;
    public static String headerText = "";
    public static String footerText = "";
    public String[] menuItems;
    public int slideOffset;
    public int slideSpeed;
    public BitmapFont hudFont;
    public static PlayerSave playerData;
    public int subIndex;
    public int animFrame;
    public int animTimer;
    public boolean repaint = true;
    public final int titleImageIndex;
    public final int menuImageIndex;
    public final int arrowImageIndex;
    public final int cursorImageIndex;
    public final int frameImageIndex;
    public final int logoImageIndex;
    public final int carImageIndex;
    public Image[] images;
    public final int okLabelIndex;
    public final int continueLabelIndex;
    public final int yesLabelIndex;
    public final int noLabelIndex;
    public final int backLabelIndex;
    public final int exitLabelIndex;
    public final int incompleteTextIndex;
    public final int notAllowedTextIndex;
    public final int lockedTextIndex;
    public final int gameOverTextIndex;
    public final int waitTextIndex;
    public final int uploadErrorTextIndex;
    public final int emptyNameTextIndex;
    public final int retryTextIndex;
    public String[] texts;
    public String[] enteredNames;
    public int keyboardMargin;
    public int selectedIndex = 0;
    public int pendingAction;
    public int selectionCode;
    public int listScroll;
    public boolean busy = false;
    public int dialogChoice;
    /**
     * Handlers set this back to -2 once updateDialog reports a choice, meaning a value above -1.
     */
    public int dialogState = -2;
    public int detailScroll;
    public byte keyGroup;
    public byte keyCharIndex;
    public boolean textInputActive;
    public String inputText = "";
    public String[] keyChars;
    /**
     * The buffer always ends with the '_' cursor, so readers drop its last character to get the
     * typed text.
     */
    public StringBuffer inputBuffer = new StringBuffer("_");
    public byte lastKeyGroup;
    public long lastKeyTime;
    public boolean charPending;
    public static int[] selectableCarIds;
    public int highlightedIndex;
    public int[] cachedLayout = null;
    public boolean teamSaved;
    public int transitionState;
    public int transitionPhase;
    public byte uploadState;
    private int[] itemOffsets;

    /**
     * Splits a time in milliseconds into minutes, seconds and hundredths, so 83456 gives
     * "01:23.45". Minutes of 100 or more print three digits, and a negative time prints as its
     * absolute value.
     */
    public String getPadTime(int i) {
        String s = padTime(i / 1000 / 60);
        String s1 = padTime(i / 1000 % 60);
        String s2 = padTime(i / 10 % 100);
        return new StringBuffer().append(s).append(":").append(s1).append(".").append(s2).toString();
    }

    /**
     * Pads to two digits. A negative value loses its sign first, so -5 gives "05".
     */
    public String padTime(int i) {
        if (i < 0) {
            i = -i;
        }
        if (i < 10) {
            return new StringBuffer().append("0").append(i).toString();
        } else {
            return new StringBuffer().append("").append(i).toString();
        }
    }

    public void processText() {
        if (!textInputActive) {
            return;
        }
        long l = System.currentTimeMillis();
        // Commit the pending multi-tap character once the key has been idle for a second
        if (charPending & l - lastKeyTime > 1000L && inputText.length() <= 10) {
            // The last character is always the '_' cursor, so it is replaced by the chosen
            // character and then appended again. No commit happens while inputText is over 10
            // characters. Resetting lastKeyTime keeps the same commit from repeating.
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            inputBuffer.append(multiTapChars[keyGroup][keyCharIndex]);
            inputBuffer.append('_');
            inputText = inputBuffer.toString();
            charPending = false;
            lastKeyTime = l;
        }
        // Key bits 4 through 512 select key groups 0 to 7, and bits 1 and 2 select groups 8 and 9.
        if (GameScreen.keys(4, 1)) {
            readText(0, null, true);
        } else
        if (GameScreen.keys(8, 1)) {
            readText(1, null, true);
        } else
        if (GameScreen.keys(16, 1)) {
            readText(2, null, true);
        } else
        if (GameScreen.keys(32, 1)) {
            readText(3, null, true);
        } else
        if (GameScreen.keys(64, 1)) {
            readText(4, null, true);
        } else
        if (GameScreen.keys(128, 1)) {
            readText(5, null, true);
        } else
        if (GameScreen.keys(256, 1)) {
            readText(6, null, true);
        } else
        if (GameScreen.keys(512, 1)) {
            readText(7, null, true);
        } else
        if (GameScreen.keys(1, 1)) {
            readText(8, null, true);
        } else
        if (GameScreen.keys(2, 1)) {
            readText(9, null, true);
        } else
        if (GameScreen.keys(2048, 1)) {
            // The limit of 16 counts the cursor, so a space is only added while the text is under
            // 15 characters.
            if (inputBuffer.length() < 16) {
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                inputBuffer.append(' ');
                inputBuffer.append('_');
                inputText = inputBuffer.toString();
            }
        } else
        if (GameScreen.keys(525312, 1)) {
            // Removes the last character together with the cursor. With only the cursor left,
            // nothing is removed.
            if (inputBuffer.length() > 1) {
                inputBuffer.delete(inputBuffer.length() - 2, inputBuffer.length());
                inputBuffer.append('_');
            }
            inputText = inputBuffer.toString();
        } else
        if (GameScreen.keys(0xa000, 50)) {
            textInputActive = false;
            charPending = false;
        }
    }

    public void onPaintRest(Graphics g, int i, int j) {
        try {
            if (!textInputActive) {
                return;
            }
            // The strip is one font line high and sits keyboardMargin pixels above the bottom
            // edge.
            keyboardBottom = keyboardMargin;
            keyboardY = screenHeight - keyboardBottom - hudFont.getLineHeight();
            g.fillRect(0, keyboardY, screenWidth, hudFont.getLineHeight());
            if (lastKeyGroup == -1) {
                return;
            }
            // Characters are laid out from x = 4, each advancing by its own width. The trailing
            // space that readText adds to each entry separates them.
            int k = 4;
            for (int l = 0; l < keyChars.length; l++) {
                if (l == keyCharIndex) {
                    hudFont.selectPage(16711680);
                } else {
                    hudFont.selectPage(0);
                }
                hudFont.drawText(k, keyboardY, keyChars[l], g, 4);
                k += hudFont.getTextWidth(keyChars[l], false);
            }

        } catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {arrayindexoutofboundsexception.printStackTrace();}
    }

    /**
     * When s is non-null, the buffer is replaced by s plus the cursor. Group -1 only loads that
     * text and activates input without picking a key group, which also makes onPaintRest skip the
     * character row.
     */
    public void readText(int i, String s, boolean flag) {
        if (s != null) {
            inputBuffer = new StringBuffer(new StringBuffer().append(s).append("_").toString());
        }
        inputText = inputBuffer.toString();
        if (i != -1) {
            keyChars = new String[multiTapChars[i].length];
            StringBuffer stringbuffer = new StringBuffer();
            for (int j = 0; j < multiTapChars[i].length; j++) {
                stringbuffer.delete(0, stringbuffer.length());
                stringbuffer.append(multiTapChars[i][j]);
                stringbuffer.append(' ');
                keyChars[j] = stringbuffer.toString();
            }

            // Pressing the same key again cycles through its characters
            if (i == lastKeyGroup && flag) {
                // keyGroup still holds the previous group here. It equals i, because both are set
                // together at the end of every call.
                keyCharIndex = (byte)(++keyCharIndex % multiTapChars[keyGroup].length);
            } else {
                keyCharIndex = 0;
            }
            charPending = true;
        }
        keyGroup = (byte)i;
        lastKeyGroup = (byte)i;
        // Restarting the clock gives the user another full second before the character is
        // committed.
        lastKeyTime = System.currentTimeMillis();
        textInputActive = true;
    }

    public void handleMenuKeys() {
        if (updateDialog() > -1) {
            dialogState = -2;
        } else {
            if (busy)
                return;
            // With a car owned, the name entry at index 0 is skipped and the selection stays at 1
            // or above. The up key below keeps the same bound.
            if (playerData.ownsCar && selectedIndex == 0) {
                selectedIndex = 1;
                textInputActive = false;
            }
            // Handlers defer an action by storing pendingAction and setting transitionState to -2.
            // The action runs here once transitionState is 7 and transitionPhase is 3.
            if (transitionState == 7 && transitionPhase == 3) {
                transitionState = -1;
                switch (pendingAction) {
                case 1:
                    repaint = true;
                    listScroll = 0;
                    GameScreen.subState = 10220;
                    break;

                case 2:
                    GameScreen.subState = 10230;
                    break;

                case 3:
                    GameScreen.subState = 10240;
                    break;

                default:
                    transitionState = 8;
                    break;
                }
                return;
            }
            if (GameScreen.keys(65568, 1)) {
                pendingAction = selectedIndex;
                switch (selectedIndex) {
                case 1:
                case 2:
                case 3:
                    transitionState = -2;
                    break;

                case 4: {
                    String s1 = playerData.getPendingValue((byte)2);
                    String s3 = playerData.getPendingValue((byte)1);
                    String s5 = playerData.getPendingValue((byte)4);
                    String s7 = playerData.getPendingValue((byte)3);
                    // Entry 4 goes ahead only when all four pending values are set and
                    // hasSurplusMoney is true. Otherwise a one-button message is shown.
                    if (s1 != null && s3 != null && s5 != null && s7 != null) {
                        if (playerData.hasSurplusMoney()) {
                            GameScreen.subState = 10204;
                        } else {
                            onPaint(texts[notAllowedTextIndex], new String[] {
                                texts[continueLabelIndex]
                            }, hudFont);
                        }
                    } else {
                        onPaint(texts[incompleteTextIndex], new String[] {
                            texts[continueLabelIndex]
                        }, hudFont);
                    }
                    break;
                }

                default:
                    transitionState = 8;
                    break;
                }
            } else
            if (GameScreen.keys(0x100000, 1)) {
                openConfirm();
                playerData.pendingItems = null;
                playerData.reservedMoney = 0;
                if (playerData.ownsCar) {
                    playerData.setTeamName(playerData.currentSlot.name);
                    addNameEntries();
                } else {
                    enteredNames[0] = "";
                }
                teamSaved = false;
                repaint = true;
            } else
            if (!playerData.ownsCar && GameScreen.keys(0x280000, 1)) {
                GameScreen.subState = 10202;
            } else
            if (GameScreen.keys(8196, 1)) {
                if (selectedIndex > 0 && !playerData.ownsCar || selectedIndex > 1 && playerData.ownsCar) {
                    selectedIndex--;
                }
                // Landing on the name entry reloads the stored name into the input buffer.
                if (selectedIndex == 0) {
                    readText(-1, enteredNames[0], false);
                }
            } else
            if (GameScreen.keys(33024, 1) && selectedIndex < menuItems.length - 1) {
                // Leaving the name entry saves the typed text without its trailing cursor.
                if (selectedIndex == 0) {
                    enteredNames[0] = inputText.substring(0, inputText.length() - 1);
                    playerData.setTeamName(enteredNames[0]);
                }
                selectedIndex++;
            }
        }
    }

    public void onPaintList() {
        int i = selectedIndex;
        if (transitionState == 7 && transitionPhase == 3) {
            switch (pendingAction) {
            case -1:
                releaseImages();
                cachedLayout = null;
                if (playerData.ownsCar) {
                    // With a car owned and raceIndex 0, a new transition starts toward 10210
                    // instead of returning to the menu.
                    if (activeView.raceIndex == 0) {
                        GameScreen.subState = 10210;
                        transitionState = -2;
                    } else {
                        resetMenu();
                        GameScreen.subState = 10200;
                        transitionState = -1;
                    }
                } else {
                    resetMenu();
                    GameScreen.subState = 10200;
                    transitionState = -1;
                }
                break;

            default:
                transitionState = 8;
                break;
            }
            return;
        }
        checkExit();
        if (GameScreen.keys(4112, 1)) {
            // The selection only moves while the scene is unlocked and at least 500 of the money
            // is not reserved. Both directions wrap around.
            if (!GameScreen.getInstance().scene.locked && playerData.money - playerData.reservedMoney >= 500) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    finishExit();
                } else if (!GameScreen.getInstance().scene.locked) {
                    selectedIndex = CarCatalog.count() - 1;
                    finishExit();
                }
                subIndex = 0;
            }
        } else
        if (GameScreen.keys(16448, 1)) {
            if (!GameScreen.getInstance().scene.locked && playerData.money - playerData.reservedMoney >= 500) {
                if (selectedIndex < CarCatalog.count() - 1) {
                    selectedIndex++;
                    finishExit();
                } else if (!GameScreen.getInstance().scene.locked) {
                    selectedIndex = 0;
                    finishExit();
                }
                subIndex = 0;
            }
        } else
        if (GameScreen.keys(1114144, 1)) {
            // Car number in the high byte, sub-option in the low byte
            selectionCode = (selectedIndex + 1 << 8) + (subIndex + 1);
            // Both parts are 1-based: selectedIndex 2 with subIndex 0 gives (3 << 8) + 1 = 769.
            GameScreen.subState = 10232;
        }
        onTick();
        // The car is reloaded only when the key handling above changed the selection.
        if (i != selectedIndex) {
            loadCar(selectedIndex);
        }
    }

    public void onTick() {

    }

    public void onPaintBack() {
        if (transitionState == 7 && transitionPhase == 3) {
            switch (pendingAction) {
            case -1:
                repaint = true;
                resetMenu();
                GameScreen.subState = 10200;
                transitionState = -1;
                break;

            default:
                transitionState = 8;
                break;
            }
            return;
        }
        checkExit();
        if (GameScreen.keys(1114144, 1)) {
            GameScreen.subState = 10242;
        }
    }

    public void onMessage() {
        if (updateDialog() > -1) {
            dialogState = -2;
            switch (dialogChoice) {
            case 0:
                // Choice 0 sets ownsCar, deducts getCost from money and starts the career before
                // moving to 10260.
                playerData.ownsCar = true;
                playerData.money -= playerData.getCost();
                startCareer();
                GameScreen.subState = 10260;
                break;

            case 1:
                GameScreen.subState = 10200;
                break;

            default:
                break;
            }
        }
    }

    public void handleHorizontalKeys() {
        if (GameScreen.keys(33024, 1)) {
            selectNext();
        } else
        if (GameScreen.keys(8196, 1)) {
            selectPrevious();
        }
    }

    public void handleVerticalKeys() {
        if (GameScreen.keys(16448, 1)) {
            selectNext();
        } else
        if (GameScreen.keys(4112, 1)) {
            selectPrevious();
        }
    }

    public void selectNext() {
        if (selectedIndex < menuItems.length - 1) {
            selectedIndex++;
            // The slide starts half a screen plus 30/240 of the width away: 150 pixels on a
            // 240-wide screen, 110 on a 176-wide one. Multiplying before dividing keeps 30 * 176 /
            // 240 at 22 rather than 0. Next uses a positive offset, previous a negative one.
            slideOffset = screenWidth / 2 + 30 * screenWidth / 240;
            subIndex = 0;
            finishExit();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                itemOffsets[selectedIndex] = 30 * screenWidth / 240;
            }
        } else {
            selectedIndex = 0;
            slideOffset = screenWidth / 2 + 30 * screenWidth / 240;
            subIndex = 0;
            finishExit();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                itemOffsets[selectedIndex] = 30 * screenWidth / 240;
            }
        }
    }

    public void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
            slideOffset = -(screenWidth / 2 + 30 * screenWidth / 240);
            subIndex = 0;
            finishExit();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                itemOffsets[selectedIndex] = 30 * screenWidth / 240;
            }
        } else {
            selectedIndex = menuItems.length - 1;
            slideOffset = -(screenWidth / 2 + 30 * screenWidth / 240);
            subIndex = 0;
            finishExit();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                itemOffsets[selectedIndex] = 30 * screenWidth / 240;
            }
        }
    }

    public void setKeys() {
        if (transitionState == 7 && transitionPhase == 3) {
            transitionState = -1;
            switch (pendingAction) {
            case -1:
                // Completion only acts for return states 20110 and 101150. Any other return state
                // leaves the state unchanged.
                if (GameScreen.returnState != 20110 && GameScreen.returnState != 101150) {
                    break;
                }
                cachedLayout = null;
                repaint = true;
                // Without saved settings and with no money, the game goes to state 1 instead of
                // the menu.
                if (!GameScreen.settings.saved && playerData.money == 0) {
                    if (playerData.money == 0) {
                        GameScreen.setState(1);
                        GameScreen.setReady(100);
                    }
                    break;
                }
                GameScreen.setState(12);
                playMenuMusic();
                break;

            default:
                GameScreen.returnState = 0;
                if (GameScreen.returnState == 0) {
                    // The next substate depends on whether settings were saved. The car image and
                    // layout cache are dropped so they get rebuilt.
                    if (GameScreen.settings.saved) {
                        GameScreen.subState = 20110;
                    } else {
                        GameScreen.subState = 101150;
                    }
                    images[carImageIndex] = null;
                    cachedLayout = null;
                }
                break;
            }
            return;
        }
        if (transitionPhase == 0) {
            checkExit();
            if (GameScreen.keys(1114144, 1)) {
                pendingAction = selectedIndex;
                transitionState = -2;
            } else
            if (GameScreen.keys(16448, 1)) {
                if (selectedIndex < menuItems.length - 1) {
                    selectedIndex++;
                    highlightedIndex = selectedIndex;
                    finishExit();
                } else {
                    selectedIndex = 0;
                    highlightedIndex = selectedIndex;
                    finishExit();
                }
            } else
            if (GameScreen.keys(4112, 1)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    highlightedIndex = selectedIndex;
                    finishExit();
                } else {
                    selectedIndex = menuItems.length - 1;
                    highlightedIndex = selectedIndex;
                    finishExit();
                }
            }
        }
    }

    public void onKeyEvent() {
        // Runs first so that a multi-tap character whose timeout has passed is committed before
        // this frame's keys are read.
        processText();
        switch (GameScreen.screenId) {
        case 201:
            switch (GameScreen.subState) {
            case 20101:
                setKeys();
                break;

            case 20110:
            case 20120:
                break;

            case 20111:
                if (updateDialog() > -1) {
                    dialogState = -2;
                    break;
                }
                if (!busy) {
                    if (transitionState == 7 && transitionPhase == 3) {
                        switch (pendingAction) {
                        case -1:
                            GameScreen.returnState = 20110;
                            GameScreen.subState = 20100;
                            cachedLayout = null;
                            transitionState = -1;
                            break;

                        case 0:
                            GameScreen.subState = 20120;
                            cachedLayout = null;
                            // The chosen car id is read from selectableCarIds when the transition
                            // completes, not when the key is pressed.
                            GameScreen.settings.carId = selectableCarIds[selectedIndex];
                            transitionState = -1;
                            break;

                        default:
                            transitionState = 8;
                            break;
                        }
                        return;
                    }
                    if (transitionPhase == 0) {
                        if (GameScreen.keys(1114144, 1)) {
                            // A locked car shows a message instead of starting the transition.
                            if (Unlocks.isUnlocked(selectableCarIds[selectedIndex])) {
                                pendingAction = 0;
                                transitionState = -2;
                            } else {
                                onPaint(texts[lockedTextIndex], new String[] {
                                    texts[okLabelIndex]
                                }, hudFont);
                            }
                        } else
                        if (GameScreen.keys(2621440, 1)) {
                            pendingAction = -1;
                            transitionState = -2;
                        } else
                        if (GameScreen.keys(16448, 1)) {
                            if (selectedIndex < menuItems.length - 1) {
                                selectedIndex++;
                                refreshCarInfo();
                                finishExit();
                            } else {
                                selectedIndex = 0;
                                refreshCarInfo();
                                finishExit();
                            }
                        } else
                        if (GameScreen.keys(4112, 1)) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                refreshCarInfo();
                                finishExit();
                            } else {
                                selectedIndex = menuItems.length - 1;
                                refreshCarInfo();
                                finishExit();
                            }
                        }
                    }
                }
                break;

            case 20121:
                updateResults();
                break;

            case 20130:
                if (updateDialog() > -1) {
                    GameScreen.subState = 20131;
                    repaint = true;
                    dialogState = -2;
                    busy = false;
                }
                if (!busy) {
                    GameScreen.subState++;
                    repaint = true;
                }
                break;

            case 20131:
                if (updateDialog() > -1) {
                    switch (dialogChoice) {
                    case 0:
                        // Choice 0 moves to 20132. Choice 1 only closes the dialog, without a
                        // repaint.
                        GameScreen.subState = 20132;
                        repaint = true;
                        dialogState = -2;
                        break;

                    case 1:
                        dialogState = -2;
                        repaint = false;
                        break;

                    default:
                        break;
                    }
                    break;
                }
                if (!busy) {
                    if (transitionState == 7 && transitionPhase == 3) {
                        switch (pendingAction) {
                        case -1:
                            transitionState = -1;
                            // Leaving drops the scene and returns to substate 0.
                            GameScreen.getInstance().scene = null;
                            GameScreen.subState = 0;
                            break;

                        case 0:
                            GameScreen.getInstance();
                            GameScreen.settings.saved = true;
                            transitionState = 8;
                            // selectionCode takes the level index before restartLevel runs.
                            selectionCode = GameScreen.getInstance().levelIndex;
                            GameScreen.getInstance().restartLevel();
                            GameScreen.loadMode = 2;
                            break;

                        default:
                            transitionState = 8;
                            break;
                        }
                    } else
                    if (transitionPhase == 0) {
                        if (GameScreen.keys(2621440, 1)) {
                            pendingAction = 0;
                            transitionState = -2;
                        } else
                        if (GameScreen.keys(1114144, 1)) {
                            pendingAction = -1;
                            transitionState = -2;
                        }
                    }
                    onKey();
                }
                break;

            case 20132: {
                byte uploadResult = pollUpload();
                // A result of 0 falls through to the dialog and key handling below. Results -1 and
                // 5 also clear uploadState.
                if (uploadResult != 0) {
                    switch (uploadResult) {
                    case -1:
                        onPaint(texts[uploadErrorTextIndex], new String[] {
                            texts[okLabelIndex]
                        }, hudFont);
                        uploadState = 0;
                        break;

                    case 1:
                        changeMsg();
                        break;

                    case 5:
                        GameScreen.subState = 20130;
                        onPaint(texts[retryTextIndex], new String[] {
                            texts[okLabelIndex]
                        }, hudFont);
                        repaint = true;
                        uploadState = 0;
                        break;

                    default:
                        break;
                    }
                    break;
                }
                if (updateDialog() > -1) {
                    // An answered dialog stores the name as the default only while input is active
                    // and the name is not empty.
                    if (textInputActive && !enteredNames[0].equals("")) {
                        GameScreen.subState = 20131;
                        repaint = true;
                        PlayerSave.defaultName = enteredNames[0];
                        textInputActive = false;
                    }
                    dialogState = -2;
                    break;
                }
                if (!busy) {
                    if (GameScreen.keys(2621440, 1)) {
                        GameScreen.subState = 20131;
                        repaint = true;
                        textInputActive = false;
                    } else
                    if (GameScreen.keys(1048576, 1)) {
                        // The cursor is stripped first. An empty name shows a message instead of
                        // starting the high score request.
                        enteredNames[0] = inputText.substring(0, inputText.length() - 1);
                        if (enteredNames[0].equals("")) {
                            onPaint(texts[emptyNameTextIndex], new String[] {
                                texts[okLabelIndex]
                            }, hudFont);
                        } else {
                            GameScreen.getInstance();
                            showHighScore(GameScreen.settings.carId);
                            // The wait message is shown with no buttons.
                            onPaint(texts[waitTextIndex], null, hudFont);
                        }
                        textInputActive = false;
                    } else
                    if (GameScreen.keys(41220, 1)) {
                        textInputActive = true;
                    }
                }
                break;
            }

            // Any other substate falls back to 20100 with the return state cleared.
            default:
                GameScreen.returnState = 0;
                GameScreen.subState = 20100;
                repaint = true;
                break;
            }
            break;

        default:
            break;
        }
    }

    public void handleRaceResult() {
        if (updateDialog() > -1) {
            dialogState = -2;
            if (dialogChoice == 0) {
                GameScreen.subState = 10441;
                subIndex = -1;
                repaint = true;
            }
        } else {
            if (busy)
                return;
            onKey();
            if (transitionState == 7 && transitionPhase == 3) {
                // transitionState is reset before the switch, so the early returns below leave no
                // transition pending.
                transitionState = -1;
                switch (pendingAction) {
                case -1:
                    repaint = true;
                    listScroll = 0;
                    detailScroll = 0;
                    // Toggle between the two result pages
                    switch (subIndex) {
                    case 0:
                        subIndex = 1;
                        return;

                    case 1:
                        subIndex = 0;
                        return;

                    default:
                        return;
                    }

                case 0: {
                    // Every team's rank is cleared first, so teams missing from the sorted array
                    // keep rank 0. The others get 1-based ranks in sorted order, written back
                    // through each team's index.
                    Team[] sortedTeams = Team.sortBy(activeView.teams, (byte)1);
                    for (int i = 0; i < activeView.teams.length; i++) {
                        activeView.teams[i].rank = 0;
                    }
                    for (int i = 0; i < sortedTeams.length; i++) {
                        if (sortedTeams[i] != null) {
                            activeView.teams[sortedTeams[i].index].rank = (short)(i + 1);
                        }
                    }
                    // A slot with fewer than 20 races advances to the next race. Otherwise the
                    // standings are computed.
                    if (playerData.currentSlot.raceCount < 20) {
                        playerData.currentSlot.nextRace();
                        GameScreen.subState = 10450;
                    } else {
                        updateStandings();
                    }
                    repaint = true;
                    break;
                }

                default:
                    transitionState = 8;
                    break;
                }
                return;
            }
            if (GameScreen.keys(1114144, 1)) {
                pendingAction = 0;
                transitionState = -2;
            } else
            if (GameScreen.keys(20560, 1)) {
                pendingAction = -1;
                transitionState = -2;
            }
        }
    }

    /**
     * Queues one type 3 entry with the slot level, then one type 1 entry per car id. pendingItems
     * must already exist.
     */
    private void addNameEntries() {
        Slot item;
        item = new Slot(0, (byte)3, String.valueOf(playerData.currentSlot.level));
        playerData.pendingItems.addElement(item);
        for (int i = 0; i < playerData.carIds.length; i++) {
            item = new Slot(0, (byte)1, String.valueOf(playerData.carIds[i]));
            playerData.pendingItems.addElement(item);
        }

    }

    /**
     * canAffordMinimum decides the branch. If it is true the next state is ready state 102.
     * Otherwise an owned career is cleared with a game over message, and without a car the flow
     * goes to 101140. The ranking and the earnings transfer below run in every case.
     */
    public void updateStandings() {
        if (playerData.canAffordMinimum()) {
            if (playerData.ownsCar) {
                playerData.setTeamName(playerData.currentSlot.name);
                if (enteredNames == null) {
                    enteredNames = new String[1];
                }
                enteredNames[0] = playerData.currentSlot.name;
                addNameEntries();
            }
            GameScreen.setReady(102);
        } else
        if (playerData.ownsCar) {
            playerData.clearCareer();
            onPaint(texts[gameOverTextIndex], new String[] {
                texts[okLabelIndex]
            }, hudFont);
            GameScreen.subState = 10550;
            repaint = true;
        } else {
            GameScreen.setReady(101);
            GameScreen.returnState = 0;
            GameScreen.subState = 101140;
        }
        Racer[] racers = Racer.loadAll();
        Racer[] sortedRacers = Racer.sortBy(racers, (byte)2);
        int offset = 0;
        // For sorted earnings 900, 500, 100 and player earnings 600, the player gets position 2
        // and the racers get 1, 3 and 4. A tie leaves the player below, and if no racer is beaten
        // this loop never sets playerData.position.
        for (int i1 = 0; i1 < sortedRacers.length; i1++) {
            // The player takes the first place whose earnings they beat; everyone below moves down one
            if (playerData.currentProfile.earnings > sortedRacers[i1].earnings && offset == 0) {
                offset++;
                playerData.position = i1 + 1;
            }
            // racers is indexed by id - 1, so racer ids must run from 1 to racers.length.
            racers[sortedRacers[i1].id - 1].position = i1 + offset + 1;
        }
        // Earnings move into money only after the ranking loop, which still reads them, and are
        // zeroed so they count once.
        playerData.money += playerData.currentProfile.earnings;
        playerData.currentProfile.earnings = 0;
    }

    public void showChampionshipPage() {
        Championship championship = activeView.getCurrentGame();
        switch (GameScreen.returnState) {
        case 10401:
            if (championship.stages == null) {
                championship.loadStages();
            }
            // stages starts at firstStage, so raceIndex 4 with firstStage 3 reads stages[2].
            // Stages are loaded the first time they are needed.
            showStage(championship.stages[activeView.raceIndex + 1 - championship.firstStage]);
            break;

        case 10402:
            showChampionship(championship);
            break;

        default:
            break;
        }
    }

}
