import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameModel {
	public int screenWidth;
	public int screenHeight;
	public int textX;
	public int textY;
	public int marginX;
	public int marginY;
	public int lineSpacing;
	public static int tickCount;
	public Panel panel;
	public Car[] cars;
	public static String statusText = "";
	public static String titleText = "";
	public String[] menuItems;
	public int scrollOffset;
	public int uploadStep;
	public BitmapFont bodyFont;
	public BitmapFont labelFont;
	public int animationTick;
	public Image buffer;
	public Graphics bufferGraphics;

	//
	// This is set to true if something happened to change the page
	//
	public boolean needsRedraw = true;

// STRINGS

	public final int TEXT_LOADING;
	public final int TEXT_EXIT;
	public final int TEXT_OPTIONS;
	public final int TEXT_HELP;
	public final int TEXT_ABOUT;
	public final int TEXT_MUSIC;
	public final int TEXT_SOUND;
	public final int TEXT_ON;
	public final int TEXT_OFF;
	public final int TEXT_OK;
	public final int TEXT_BACK;
	public final int TEXT_CANCEL;
	public final int TEXT_RESET_QUESTION;
	public final int TEXT_YES;
	public final int TEXT_NO;
	public final int TEXT_DONE;
	public final int TEXT_CAREER;
	public final int TEXT_SELECT;
	public final int TEXT_CONTINUE_CAREER;
	public final int TEXT_UPLOAD;
	public final int TEXT_RANKING_FIRST;
	public final int TEXT_RANKING_SECOND;
	public final int TEXT_CONFIRM;
	public final int TEXT_REQUEST_FAILED;
	public final int TEXT_PLEASE_WAIT;
	public final int TEXT_NAME_FAILED;
	public final int TEXT_NAME_EMPTY;
	public final int TEXT_NAME_REJECTED;
	public final int TEXT_UPLOAD_FAILED;
	public final int TEXT_NEW_CAREER;
	public final int TEXT_NAME_HINT;
	public final int TEXT_RANKINGS;

	public String[] texts;
	public String[] inputFields;
	public int headerHeight;
	public int footerHeight;
	public int selectedIndex = 0;
	public int chosenIndex;
	public int slotIndex;
	public String progressText;
	public boolean busy = false;
	public int pendingDialog;
	public int dialogAnswer = -2;
	public boolean textInputActive;
	public String enteredText = "";
	public int transitionState;
	public int transitionStep;
	public byte requestStatus;
	private int[] slotStatus;

	//
	// Handles input on the options page
	//
	public void updateOptions() {
		if (getDialogResult() > -1) {
			// Setting the answer back to -2 consumes it, so the same dialog answer is not acted on
			// again next frame.
			dialogAnswer = -2;
			busy = false;
			// Settings and progress are reset before saving, so the stored record holds the values
			// set just above.
			if (pendingDialog == 1) {
				Game.settings.musicOn = false;
				Game.settings.effectsOn = true;
				Progress.unlockMask = 65793L;
				Car.level = 1;
				resetProgress();
				Game.getInstance().career = null;
				Storage.save("RDO_CAREER_SAVE");
			}
			needsRedraw = true;
		} else {
			// While a message is busy, no input is read this frame.
			if (busy) {
				return;
			}
			// A choice sets transitionState to -2, and the page is only left when the transition
			// reaches state 7 at step 3. chosenIndex must not change in between, because it picks
			// the target here.
			if (transitionState == 7 && transitionStep == 3) {
				transitionState = -1;
				switch (chosenIndex) {
				case -1:
					Game.setState(12);
					resetMenu();
					needsRedraw = true;
					transitionState = 8;
					break;
				case 2:
					Game.subState = 40030;
					needsRedraw = true;
					break;
				default:
					transitionState = 8;
					break;
				}
				return;
			}
			if (Game.isKeyPressed(1114144, 1)) {
				chosenIndex = selectedIndex;
				switch (selectedIndex) {
				case 0:
					Game.settings.musicOn = !Game.settings.musicOn;
					if (Game.settings.musicOn) {
						// The argument is always false here, because music was just switched on.
						Sound.stop(!Game.settings.musicOn);
						Sound.play("Selected.mid", "audio/midi", false);
					}
					break;
				case 1:
					Game.settings.effectsOn = !Game.settings.effectsOn;
					break;
				case 2:
					transitionState = -2;
					break;
				case 3:
					// The answer is read at the top of this method on a later frame.
					showMessage(texts[TEXT_RESET_QUESTION], new String[]{texts[TEXT_YES], texts[TEXT_NO]}, bodyFont);
					break;
				default:
					break;
				}
			} else if (Game.isKeyPressed(20560, 1)) {
				// Left or right flips the selected switch
				switch (selectedIndex) {
				case 0:
					Game.settings.musicOn = !Game.settings.musicOn;
					if (Game.settings.musicOn) {
						Sound.stop(!Game.settings.musicOn);
						Sound.play("Selected.mid", "audio/midi", false);
					}
					break;
				case 1:
					Game.settings.effectsOn = !Game.settings.effectsOn;
					break;
				default:
					break;
				}
			}
			updateTransition();
			moveSelection();
		}
	}

	//
	// Handles input on the career pages
	//
	public void updateCareer() {
		updateTimers();
		switch (Game.state) {
		case 300:
			switch (Game.subState) {
			case 30010:
				updateCareerMenu();
				break;
			case 30020:
				if (transitionState == 7 && transitionStep == 3) {
					switch (chosenIndex) {
					case -1:
						Game.subState = 30010;
						needsRedraw = true;
						transitionState = -1;
						break;
					case 0:
						Game.subState = 30022;
						needsRedraw = true;
						transitionState = -1;
						break;
					default:
						transitionState = 8;
						break;
					}
					return;
				}
				if (transitionState == 6) {
					// A result of 0 means nothing new. -1 is a failure, 1 means still waiting, and
					// 4 means the data arrived. On 4, chosenIndex 0 leads to the detail page once
					// the transition ends.
					byte result = pollRequest();
					if (result != 0) {
						switch (result) {
						case -1:
							showMessage(texts[TEXT_REQUEST_FAILED], new String[]{texts[TEXT_OK]}, bodyFont);
							requestStatus = 0;
							break;
						case 1:
							animateProgress();
							break;
						case 4:
							busy = false;
							chosenIndex = 0;
							transitionState = -2;
							requestStatus = 0;
							break;
						default:
							break;
						}
						// This break leaves the sub-page switch, so while a result is pending, no
						// dialog or key input is handled this frame.
						break;
					}
					if (getDialogResult() > -1) {
						dialogAnswer = -2;
					} else if (!busy) {
						if (Game.isKeyPressed(1114144, 1)) {
							// Careers are loaded by a slot number counted from 1.
							loadCareer(slotIndex + 1);
							showMessage(texts[TEXT_PLEASE_WAIT], null, bodyFont);
						} else if (Game.isKeyPressed(2621440, 1)) {
							chosenIndex = -1;
							transitionState = -2;
						} else {
							scrollList();
						}
					}
				}
				break;
			case 30022:
				{
					if (transitionState == 7 && transitionStep == 3) {
						switch (chosenIndex) {
						case -1:
							Game.subState = 30020;
							needsRedraw = true;
							transitionState = -1;
							break;
						default:
							transitionState = 8;
							break;
						}
						return;
					}
					updateTransition();
					scrollList();
					break;
				}
			case 30030:
				if (getDialogResult() > -1) {
					dialogAnswer = -2;
					break;
				}
				if (!busy) {
					if (Game.isKeyPressed(1048576, 1)) {
						// This drops the last character of enteredText and keeps the rest as the
						// name. A one-character entry therefore leaves an empty name, which the
						// check below rejects.
						inputFields[0] = enteredText.substring(0, enteredText.length() - 1);
						if (inputFields[0].equals("")) {
							showMessage(texts[TEXT_NAME_EMPTY], new String[]{texts[TEXT_OK]}, bodyFont);
						} else {
							Game.subState = 30031;
							needsRedraw = true;
							Profile.playerName = inputFields[0];
						}
					} else if (Game.isKeyPressed(2621440, 1)) {
						Game.subState = 30010;
						needsRedraw = true;
					} else if (Game.isKeyPressed(41220, 1)) {
						textInputActive = true;
					}
				}
				break;
			case 30031:
				{
					byte result = pollRequest();
					if (result != 0) {
						switch (result) {
						case -1:
							showMessage(texts[TEXT_NAME_FAILED], new String[]{texts[TEXT_OK]}, bodyFont);
							requestStatus = 0;
							break;
						case 1:
							animateProgress();
							break;
						case 5:
							busy = false;
							textInputActive = false;
							showMessage(texts[TEXT_DONE], new String[]{texts[TEXT_OK]}, bodyFont);
							requestStatus = 0;
							break;
						default:
							break;
						}
						break;
					}
					if (getDialogResult() > -1) {
						// After a rejected slot the page stays open so another slot can be chosen.
						// Only a usable slot returns to the career menu.
						if (slotStatus[slotIndex] != 0) {
							Game.subState = 30010;
							needsRedraw = true;
						}
						dialogAnswer = -2;
						break;
					}
					if (!busy) {
						if (Game.isKeyPressed(1114144, 1)) {
							// A slotStatus of 0 marks a slot that cannot take a new career. The
							// slot number passed on below counts from 1, while slotIndex counts
							// from 0.
							if (slotStatus[slotIndex] == 0) {
								showMessage(texts[TEXT_NAME_REJECTED], new String[]{texts[TEXT_OK]}, bodyFont);
							} else {
								createCareer(slotIndex + 1);
								showMessage(texts[TEXT_PLEASE_WAIT], null, bodyFont);
							}
							textInputActive = false;
						} else if (Game.isKeyPressed(2621440, 1)) {
							Game.subState = 30010;
							needsRedraw = true;
							textInputActive = false;
						} else {
							scrollList();
						}
					}
					break;
				}
			case 30040:
				updateRankingMenu();
				break;
			case 30042:
			case 30044:
				{
					if (transitionState == 7 && transitionStep == 3) {
						switch (chosenIndex) {
						case -1:
							Game.subState = 30040;
							needsRedraw = true;
							transitionState = -1;
							break;
						default:
							transitionState = 8;
							break;
						}
						return;
					}
					updateTransition();
					// Left or right switches between the two ranking pages
					if (Game.isKeyPressed(20480, 1)) {
						switch (Game.subState) {
						case 30042:
							Game.subState = 30044;
							needsRedraw = true;
							break;
						case 30044:
							Game.subState = 30042;
							needsRedraw = true;
							break;
						default:
							break;
						}
					}
					scrollList();
					break;
				}
			case 30050:
				{
					byte result = pollRequest();
					if (result != 0) {
						switch (result) {
						case -1:
							showMessage(texts[TEXT_UPLOAD_FAILED], new String[]{texts[TEXT_OK]}, bodyFont);
							uploadStep = 0;
							requestStatus = 0;
							break;
						case 1:
							animateProgress();
							break;
						case 5:
							// A finished request only counts while uploadStep is 1 or 2. A result
							// of 5 in any other step is ignored.
							if (uploadStep != 1 && uploadStep != 2) {
								break;
							}
							// Step 1 moves on to step 2 while more pages remain, and the request
							// keeps running. The upload only ends after step 2, or when step 1 has
							// nothing more to send.
							if (uploadStep != 2 && hasMorePages()) {
								uploadStep = 2;
								break;
							}
							busy = false;
							// This stays false so the finished page is not rebuilt underneath the
							// "done" message.
							needsRedraw = false;
							showMessage(texts[TEXT_DONE], new String[]{texts[TEXT_OK]}, bodyFont);
							requestStatus = 0;
							uploadStep = 0;
							break;
						default:
							break;
						}
						break;
					}
					if (getDialogResult() > -1) {
						needsRedraw = true;
						Game.subState = 30010;
						dialogAnswer = -2;
					}
					break;
				}
			default:
				Game.subState = 30010;
				needsRedraw = true;
				break;
			}
			break;
		default:
			break;
		}
	}

	//
	// Paints the current career page
	//
	public void paintCareer(Graphics graphics) {
		switch (Game.state) {
		case 300:
			switch (Game.subState) {
			case 30010:
				paintCareerMenu(graphics);
				break;
			case 30020:
			case 30022:
			case 30031:
			case 30042:
			case 30044:
				paintList(graphics);
				paintMessage(graphics);
				break;
			case 30030:
				paintNameEntry(graphics);
				paintMessage(graphics);
				break;
			case 30040:
				paintRankingMenu(graphics);
				paintMessage(graphics);
				break;
			case 30050:
				// An upload starts from the career menu, so that menu stays painted under its
				// message.
				paintCareerMenu(graphics);
				paintMessage(graphics);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void paintNameEntry(Graphics graphics) {
		int headerHeight = this.headerHeight;
		// Rows are spread over the height left after header, footer and a margin of 30 per 320
		// pixels. For example, a 320-high screen with a 40 header and a 40 footer gives (320 - 80
		// - 30) / 4 = 52.
		int spacing = (screenHeight - (headerHeight + footerHeight) - 30 * screenHeight / 320) / 4;
		// The field is wide enough for twelve "W" characters plus 2 pixels.
		int fieldWidth = bodyFont.stringWidth("W", false) * 12 + 2;
		// The first frame builds the static page in the buffer and starts text entry with an empty
		// field. Later frames only draw the buffer, the field and the overlays.
		if (needsRedraw) {
			needsRedraw = false;
			setTitle(texts[TEXT_CAREER], false);
			setSoftKeys(texts[TEXT_CONFIRM], texts[TEXT_BACK]);
			menuItems = new String[]{texts[TEXT_NEW_CAREER]};
			paintMenuItems(graphics, menuItems, headerHeight + spacing, spacing);
			bodyFont.setColor(16777215);
			bodyFont.drawString(screenWidth / 2, headerHeight + spacing * 2 + 20 * screenHeight / 320, texts[TEXT_NAME_HINT], bufferGraphics, 1);
			paintFrame(bufferGraphics);
			inputFields = new String[]{""};
			startTextInput(-1, inputFields[0], false);
			return;
		}
		paintMenuItems(graphics, null, headerHeight + spacing, spacing);
		paintTextField(graphics, screenWidth / 2, headerHeight + spacing * 2 + bodyFont.getHeight() + 30 * screenHeight / 320, fieldWidth, true, enteredText);
		paintInputHint(graphics, 10, 10);
		paintOverlay(graphics);
	}

	private void updateCareerMenu() {
		if (transitionState == 7 && transitionStep == 3) {
			transitionState = -1;
			switch (chosenIndex) {
			case -1:
				Game.setState(12);
				resetMenu();
				needsRedraw = true;
				transitionState = 8;
				break;
			case 0:
				Game.subState = 30020;
				needsRedraw = true;
				break;
			case 2:
				Game.subState = 30040;
				needsRedraw = true;
				break;
			default:
				transitionState = 8;
				break;
			}
			return;
		}
		if (Game.isKeyPressed(1114144, 1)) {
			chosenIndex = selectedIndex;
			switch (selectedIndex) {
			case 0:
				transitionState = -2;
				break;
			case 1:
				Game.subState = 30030;
				needsRedraw = true;
				break;
			case 2:
				transitionState = -2;
				break;
			case 3:
				Game.subState = 30050;
				// The wait message is shown before the upload starts, and the results are read in
				// sub-page 30050.
				showMessage(texts[TEXT_PLEASE_WAIT], null, bodyFont);
				startUpload();
				break;
			default:
				break;
			}
		}
		updateTransition();
		moveSelection();
	}

	private void updateRankingMenu() {
		if (transitionState == 7 && transitionStep == 3) {
			switch (chosenIndex) {
			case -1:
				Game.subState = 30010;
				needsRedraw = true;
				transitionState = -1;
				break;
			case 0:
				Game.subState = 30042;
				needsRedraw = true;
				transitionState = -1;
				break;
			case 1:
				Game.subState = 30044;
				needsRedraw = true;
				transitionState = -1;
				break;
			default:
				transitionState = 8;
				break;
			}
			return;
		}
		if (transitionState == 6) {
			// Entry 0 asks for ranking 5 and entry 1 for ranking 6. When the result 4 arrives,
			// chosenIndex picks the page to open. Any other entry leaves the page without a
			// request.
			byte result = pollRequest();
			if (result != 0) {
				switch (result) {
				case -1:
					showMessage(texts[TEXT_REQUEST_FAILED], new String[]{texts[TEXT_OK]}, bodyFont);
					requestStatus = 0;
					break;
				case 1:
					animateProgress();
					break;
				case 4:
					busy = false;
					transitionState = -2;
					requestStatus = 0;
					break;
				default:
					break;
				}
			} else if (getDialogResult() > -1) {
				dialogAnswer = -2;
			} else if (!busy) {
				if (Game.isKeyPressed(1114144, 1)) {
					chosenIndex = selectedIndex;
					if (selectedIndex == 0) {
						requestRanking(5);
					} else if (selectedIndex == 1) {
						requestRanking(6);
					} else {
						transitionState = -2;
					}
					showMessage(texts[TEXT_PLEASE_WAIT], null, bodyFont);
				} else if (Game.isKeyPressed(2621440, 1)) {
					chosenIndex = -1;
					transitionState = -2;
				} else {
					moveSelection();
				}
			}
		}
	}

	//
	// Grows the "<<<<>>>>" waiting indicator step by step
	//
	private void animateProgress() {
		// The counter advances on every call, and (animationTick % 12) / 2 runs 0 to 5, so each
		// size shows for two calls over a cycle of twelve. For example, a tick of 7 gives 3 steps,
		// which turns "<<<<>>>>" into ten "<" and ten ">".
		int steps = animationTick++ % 12 / 2;
		progressText = "<<<<>>>>";
		for (int step = 0; step < steps; step++) {
			progressText = new StringBuffer().append("<<").append(progressText).toString();
			progressText = new StringBuffer().append(progressText).append(">>").toString();
		}
	}

	private void paintCareerMenu(Graphics graphics) {
		int headerHeight = this.headerHeight;
		int spacing = (screenHeight - (headerHeight + footerHeight) - 30 * screenHeight / 320) / 4;
		if (needsRedraw) {
			textInputActive = false;
			needsRedraw = false;
			setTitle(texts[TEXT_CAREER], false);
			setSoftKeys(texts[TEXT_SELECT], texts[TEXT_BACK]);
			menuItems = new String[]{texts[TEXT_CONTINUE_CAREER], texts[TEXT_NEW_CAREER], texts[TEXT_RANKINGS], texts[TEXT_UPLOAD]};
			paintMenuItems(graphics, menuItems, headerHeight, spacing);
			paintFrame(bufferGraphics);
			return;
		}
		paintMenuItems(graphics, null, headerHeight, spacing);
		paintOverlay(graphics);
	}

	private void paintRankingMenu(Graphics graphics) {
		int headerHeight = this.headerHeight;
		int spacing = (screenHeight - (headerHeight + footerHeight) - 30 * screenHeight / 320) / 4;
		if (needsRedraw) {
			needsRedraw = false;
			setTitle(texts[TEXT_CAREER], false);
			setSoftKeys(texts[TEXT_SELECT], texts[TEXT_BACK]);
			menuItems = new String[]{texts[TEXT_RANKING_FIRST], texts[TEXT_RANKING_SECOND]};
			paintMenuItems(graphics, menuItems, headerHeight + spacing, spacing);
			paintFrame(bufferGraphics);
			return;
		}
		paintMenuItems(graphics, null, headerHeight + spacing, spacing);
		paintOverlay(graphics);
	}

	//
	// With items given, draws them into the buffer; with null, draws the
	// buffer and highlights the selected entry of menuItems
	//
	private void paintMenuItems(Graphics graphics, String[] items, int top, int spacing) {
		int x = textX;
		// Sizes are scaled from a 240 by 320 layout. For example, 10 * screenWidth / 240 is 10
		// pixels at a width of 240, with integer division truncating.
		int rowHeight = labelFont.getHeight() + 10 * screenHeight / 320;
		int unused = 0;
		if (items != null) {
			clearBuffer();
			int[] xs = new int[items.length];
			int[] ys = new int[items.length];
			int[] offsets = new int[items.length];
			int[] widths = new int[items.length];
			for (int index = 0; index < items.length; index++) {
				// Each row's bottom edge sits at top + spacing * (index + 1). For example, top 40,
				// spacing 52 and rowHeight 30 put row 0 at y = 62.
				int rowY = top + spacing * (index + 1) - rowHeight;
				bufferGraphics.fillRoundRect(10 * screenWidth / 240, rowY, screenWidth - 15 * screenWidth / 240, rowHeight, 5, 5);
				xs[index] = x;
				ys[index] = rowY + 5 * screenHeight / 320;
				offsets[index] = 0;
				widths[index] = screenWidth - 25 * screenWidth / 240;
			}
			drawLabels(items, xs, ys, widths, labelFont, offsets);
			return;
		}
		// The null path draws the buffer first and relies on menuItems from an earlier call with
		// items. Anchor 20 is TOP | LEFT.
		graphics.drawImage(buffer, 0, 0, 20);
		for (int index = 0; index < menuItems.length; index++) {
			int rowY = top + spacing * (index + 1) - rowHeight + 5 * screenHeight / 320;
			if (index == selectedIndex) {
				graphics.setColor(16756265);
				graphics.fillRoundRect(10 * screenWidth / 240, rowY - 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240, rowHeight, 5, 5);
				paintSelectedItem(graphics, index);
			} else {
				graphics.setColor(3355443);
				graphics.fillRoundRect(10 * screenWidth / 240, rowY - 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240, rowHeight, 5, 5);
				labelFont.setColor(16777215);
				graphics.setClip(10 * screenWidth / 240, rowY - 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240, rowHeight);
				labelFont.drawString(15 * screenWidth / 240, rowY, menuItems[index], graphics, 4);
				// The clip is restored to the full screen so later drawing is not cut to this row.
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}
}
