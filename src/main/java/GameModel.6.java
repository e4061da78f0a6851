import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each paint method works in two passes. While needsRedraw is set, it draws the static panels and
 * texts into the offscreen g, clears the flag and returns. On later calls it only draws the grid
 * and header onto the Graphics it is given. Fields set in the first pass, such as dataRows, cursor
 * and labelGap, must stay unchanged until the next redraw.
 */
public class GameModel {
	public static GameModel instance;

	// 屏幕尺寸
	public int screenWidth, screenHeight;
	public int centerX, tableHeight, arrowWidth2, titleBarHeight;
	// 图像绘制的相关坐标和长宽
	public int boxX, boxY;
	public int cursorY, cursor, blockHeight, labelGap;
	public static int globalCounter;

	public Season activeView;
	public TeamMember[] sprites;
	public static String statusText = "", blankText = "";
	// 所有的Label
	public String[] labels;

	public int pageIndex;
	public ViewState viewState;
	public int lastIndex;

	public BitmapFont smallFont, bodyFont, labelFont;

	public static PlayerSave playerData;

	public int selectedRow;

	// 离屏缓冲的 Graphics 图层
	public Graphics g;

	public boolean needsRedraw = true;

	/* 所需图像编号 */
	public final int arrowImageIndex;
	public final int extraImageIndex;
	public final int iconIndex;
	public final int iconAltImageIndex;
	public Image[] icons;

	/* labels2 中各提示文字的索引 */
	public final int LABEL_OK;
	public final int LABEL_PROMPT;
	public final int LABEL_BACK;
	public final int footerIndex;
	public final int LABEL_YES;
	public final int emptyMessageIndex;
	public final int headerIndex;
	public final int backIndex;
	public final int LABEL_CONTINUE;
	public final int columnHeaderIndex;
	public final int columnTypeIndex;
	public final int priceLabelIndex;
	public final int columnRankIndex;
	public final int columnValueIndex;
	public final int columnAltIndex;
	public final int subtitleIndex;
	public final int regionLabel1Index;
	public final int regionLabel2Index;
	public final int regionLabel3Index;
	public final int detailTitleIndex;
	public final int sectionTitleIndex;
	public final int colonLabelIndex;
	public final int emptyLabelIndex;
	public final int columnNameIndex;
	public final int columnThirdIndex;
	public final int headerLeftIndex;
	public final int headerRightIndex;
	public final int levelPrefixIndex;
	public final int textSlotBE;
	public final int statLabel2Index;
	public final int statLabel3Index;
	public final int statLabel4Index;
	public final int ratingLabelIndex;
	public final int textSlotBJ;
	public final int cancelKeyIndex;
	public final int listTitleIndex;
	public final int nameColumnIndex;
	public final int scoreColumnIndex;
	public final int detailHeaderIndex;
	public final int fieldLabel1Index;
	public final int fieldLabel2Index;
	public final int sortAscLabelIndex;
	public final int sortDescLabelIndex;
	public final int statusColumnIndex;
	public final int footerIndex2;
	public final int raceTitleIndex;
	public String[] labels2;

	public final static String[] languageNames = {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL", "PORTUGUÊS"};
	public int topMargin;
	public int bottomMargin;
	public int scrollIndex;
	public boolean status = false;
	public byte cacheState;
	public int visibleHeight;
	public Object[] dataRows;
	public int[] pngIndexs;
	public int[] sortedIds;
	public String[] sortedNames;
	public long[] sortedTimes;
	private int[] highScores;


	private void drawResultTable(int[][] results) {
		// Sizes are scaled from a 240x320 layout with integer division. For example, 5 *
		// screenWidth / 240 is 5 px at width 240 and 3 px at width 176.
		int padding = (5 * screenWidth / 240),
		scoreListHeight = (90 * screenHeight / 320),
		tableY;

		needsRedraw = false;
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		//@ 绘制标题栏
		arrowWidth2 = icons[iconIndex].getWidth();
		boxX = screenWidth - arrowWidth2;
		boxY = topMargin + (5 * screenHeight / 320);

		// 下方列表的高度
		tableY = screenHeight - (boxY + scoreListHeight + (5 * screenHeight / 320) + bottomMargin);

		g.drawImage(createPanelImage(screenWidth, scoreListHeight, 0, false), padding,
				boxY, Graphics.LEFT | Graphics.TOP);

		if (GameScreen.stateTimer == 20132) {
			bodyFont.selectPage(0xFFFFFF);
			bodyFont.drawText((screenWidth / 2),
					(boxY) + (20 * screenHeight / 320),
					labels2[raceTitleIndex], g, 1);
		} else {
			g.drawImage(icons[iconIndex], (padding + (5 * screenWidth / 240)),
					(boxY + (5 * screenHeight / 320)), Graphics.LEFT | Graphics.TOP);
		}
		bodyFont.selectPage(0x797979);

		String[] columns = {labels2[columnRankIndex], labels2[columnHeaderIndex], labels2[columnValueIndex]};

		// 为 true 时第三列按千位分隔显示，否则按时间显示
		boolean move = false; 
		Track shareData;
		if (!GameScreen.settings.muted) {
			EventInfo currentEvent = new EventInfo(GameScreen.settings.currentLevel);
			shareData = new Track(currentEvent.trackId, GameScreen.settings.city);
			setTitles(labels2[LABEL_CONTINUE], "");
			// Only for the event given by EventInfo.getEventId() does the third column switch to
			// the alternate header and thousands formatting. Every other event shows times.
			if (currentEvent.eventId == EventInfo.getEventId()) {
					columns = new String[]{labels2[columnRankIndex], labels2[columnHeaderIndex], labels2[columnAltIndex]};
					move = true;
			}
		} else {
			// @ 获取此比赛的信息
			shareData = new Track(GameScreen.settings.currentLevel, GameScreen.settings.city);
			setTitles(labels2[LABEL_CONTINUE], labels2[subtitleIndex]);
		}

		String regionLabel;
		if (shareData.region == 1) {
			regionLabel = labels2[regionLabel1Index];
		} else if (shareData.region == 2) {
			regionLabel = labels2[regionLabel2Index];
		} else {
			regionLabel = labels2[regionLabel3Index];
		}

		boxY = topMargin + (15 * screenHeight / 320) + icons[iconIndex].getHeight();
		arrowWidth2 = 0;
		titleBarHeight = 0;
		drawBadge(g, regionLabel, null, padding + (5 * screenWidth / 240), boxY, shareData.region - 1);
		setTexts(labels2[detailTitleIndex], shareData.trackName);

		boxY = topMargin + scoreListHeight + (10 * screenHeight / 320);
		
		g.drawImage(createPanelImage(screenWidth, tableY, 0, false), padding,
			boxY, Graphics.LEFT | Graphics.TOP);

		// @ 根据情况整理数据
		Racer[] cdatas = Racer.loadAll();

		bodyFont.selectPage(0xFFFFFF);

		String[][] strDatas = new String[results.length][columns.length];

		// 玩家所在的行
		int pnx = -1;

		for (int i = 0; i < results.length; i++) {
			strDatas[i][0] = String.valueOf(i + 1);

			// Id 0 marks the player. Any other id is 1-based into cdatas, so id 3 reads cdatas[2].
			if (results[i][0] == 0) {
				strDatas[i][1] = playerData.playerName;
				pnx = i;
			} else {
				strDatas[i][1] = cdatas[results[i][0] - 1].racerName;
			}

			if (move) {
				strDatas[i][2] = formatThousands(results[i][1]);
			} else {
				strDatas[i][2] = formatTime(results[i][1]);
			}
		}

		setupGrid(screenWidth - (15 * screenWidth / 240), tableY - (10 * screenHeight / 320), strDatas, columns, null,
				new short[]{276, 301, 291}, (byte) 1, bodyFont, pnx);

		// Scrolls just far enough that the player's row is the last visible one. For example, pnx
		// 8 with visibleHeight 6 gives scrollIndex 3, which shows rows 3 to 8.
		if (pnx >= visibleHeight) {
			scrollIndex = pnx + 1 - visibleHeight;
		}
	}

	private void drawChampTable() {
		System.out.println("=cacheChampResultTable====");
		int padding = (5 * screenWidth / 240),
		startY = topMargin + (5 * screenHeight / 320),
		width = screenWidth, height;

		final int height2 = (labelFont.getLineHeight() + 3) * 5 + smallFont.getLineHeight() + (28 * screenHeight / 320);
		// 下方列表的高度
		height = screenHeight - (startY + height2 + (5 * screenHeight / 320) + bottomMargin);

		// The four values are the top margin, the upper band, the lower band and the bottom
		// margin. The lower band is defined as whatever remains, so the four always add up to
		// screenHeight.
		pngIndexs = new int[]{topMargin, height2 + (10 * screenHeight / 320),
				screenHeight - (height2 + (10 * screenHeight / 320)) - topMargin - bottomMargin, bottomMargin};

		needsRedraw = false;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		Image top1 = createPanelImage(width, height2, bodyFont.getLineHeight() + (5 * screenHeight / 320), true);
		g.drawImage(top1, padding, startY, Graphics.LEFT | Graphics.TOP);

		try {
			// The image is loaded only for this draw and its slot is set back to null afterwards,
			// so it is not kept between redraws.
			icons[extraImageIndex] = Image.createImage("/" + extraImageIndex + ".png");
		} catch(Exception e) {
		}
		g.drawImage(icons[extraImageIndex], screenWidth, (topMargin + (5 * screenHeight / 320)),
				(Graphics.RIGHT | Graphics.TOP));

		icons[extraImageIndex] = null;

		// 找出当前进行中的赛事
		FixtureGame corp = null;
		// For periods up to 6, the current fixture is the game whose running total of periods
		// equals activeView.period. For example, with game periods 2,2,2, a period of 4 selects
		// games[1]. If no running total matches, corp stays null. Later steps read corp.period and
		// corp.name, so the period must land exactly on a total.
		if (activeView.period <= 6)
		{
			int cursor1 = 0;

			for (int idx = 0; idx < activeView.games.length; idx++) {
				cursor1 += activeView.games[idx].period;

				if (cursor1 == activeView.period) {
					corp = activeView.games[idx];
					break;
				}
			}
		} else corp = activeView.playoff;

		// 左边绘制
		bodyFont.selectPage(0xFFAE29);
		bodyFont.drawText((padding + (15 * screenWidth / 240)),
				(startY + (5 * screenHeight / 320)),
				labels2[sectionTitleIndex], g, 4);

		int cursor2 = (startY + (bodyFont.getLineHeight() + (15 * screenHeight / 320)));
		labelFont.selectPage(0xFFFFFF);
		labelFont.drawText((padding + (15 * screenWidth / 240)),
				cursor2, labels2[colonLabelIndex] + ":",
				g, 4);

		cursor2 += labelFont.getLineHeight();

	 	// The comparison is by reference: only the playoff object itself takes this branch and
	 	// shows emptyLabelIndex instead of a track list.
	 	if (corp == activeView.playoff) {
			labelFont.drawText((padding + (15 * screenWidth / 240)),
					cursor2, labels2[emptyLabelIndex], g, 4);
		} else {
			for (int idx = 0; idx < corp.period; idx++) {
				Track shareData = new Track(corp.opponents[idx].trackId, GameScreen.settings.city);
				labelFont.drawText((padding + (15 * screenWidth / 240)),
						cursor2, shareData.trackName, g, 4);
				cursor2 += (labelFont.getLineHeight() + 1);
			}
		}
		setTexts(labels2[detailTitleIndex], corp.name);

		String[] prizeID = StringUtils.splitTrimmed(new Award(corp.awardId).bonus, ',');

		boxY = topMargin + (height2) + (10 * screenHeight / 320);
		g.drawImage(createPanelImage(screenWidth, height, 0, false), padding,
				boxY, Graphics.LEFT | Graphics.TOP);

		bodyFont.selectPage(0xFFFFFF);
		String[] columns = {labels2[columnTypeIndex], labels2[columnNameIndex], labels2[columnThirdIndex]};

		String[][] strDatas = new String[corp.playerIds.length][3];

		TeamMember[] tm = new TeamMember[corp.playerIds.length];

		for (int idx = 0; idx < tm.length; idx++) tm[idx] = activeView.teams[corp.playerIds[idx]];

		// 按胜场数从高到低排序
		for (int idx = 0; idx < tm.length - 1; idx++) {
			for (int jdx = idx; jdx >= 0; jdx--) {
				if (tm[jdx].wins < tm[jdx + 1].wins) {
					TeamMember tm_ = tm[jdx];
					tm[jdx] = tm[jdx + 1];
					tm[jdx + 1] = tm_;
				}
			}
		}

		// 胜场相同的队伍共享同一名次的奖金
		int cx = 0;
		for (int idx = 0; idx < tm.length; idx++) {
			strDatas[idx][0] = tm[idx].name;
			strDatas[idx][1] = String.valueOf(tm[idx].wins);

			if (idx > 0) {
				if (tm[idx].wins < tm[idx - 1].wins) cx = idx;
			}

			strDatas[idx][2] = prizeID[cx];
		}

		setupGrid(screenWidth - (15 * screenWidth / 240), height - (10 * screenHeight / 320), strDatas, columns, null,
				new short[]{306, 276, 286}, (byte) 1, bodyFont, -1);
		drawFooter(g);
	}

	public void paintStats2(Graphics graphics) {
		int padding = (5 * screenWidth / 240),
		infoTableHeight = labelFont.getLineHeight() * (3 + (320 / screenHeight)) + (52 * screenHeight / 320),
		height;

		if (needsRedraw) {
			needsRedraw = false;

			pngIndexs = new int[]{topMargin, infoTableHeight + (10 * screenHeight / 320),
					screenHeight - (infoTableHeight + (10 * screenHeight / 320)) - topMargin - bottomMargin, bottomMargin};

			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			setTexts(labels2[headerLeftIndex], labels2[headerRightIndex]);

			int panelY = topMargin + (5 * screenHeight / 320);
			height = screenHeight - (panelY + infoTableHeight + (5 * screenHeight / 320) + bottomMargin);

			// @ 绘制上方的信息栏
			g.drawImage(createPanelImage(screenWidth, infoTableHeight, 0, true), padding,
					panelY, Graphics.LEFT | Graphics.TOP);
			
			if (playerData.currentSlot.stage < 20) {
				labelFont.selectPage(0xFFAE29);
				labelFont.drawTextLine(centerX,
					(panelY + (10 * screenHeight / 320) + (labelFont.getLineHeight() * 3 / 2)),
				labels2[levelPrefixIndex] +
				GameConfig.companyNames[GameConfig.tradeTable[1][playerData.currentSlot.stage - 1]], g,
				screenWidth - (25 * screenWidth / 240), infoTableHeight, 1);
			}

			// @ 绘制下方的信息栏
			g.drawImage(createPanelImage(screenWidth, height, 0, false), padding,
			(panelY + infoTableHeight +
		(5 * screenHeight / 320)), Graphics.LEFT | Graphics.TOP);

			int drivers = playerData.currentSlot.assignments;

			// A value above 255 carries the racer id from bit 8 upward. For example, 0x0305
			// becomes 3.
			if (drivers > 255) drivers >>= 8;

			Racer driver = new Racer(drivers);
			
			String[] rowTitles = {labels2[textSlotBE], labels2[statLabel2Index],
			labels2[statLabel3Index], driver.racerName + " " + labels2[statLabel4Index]};
			int level = 0;

			// The stage - 1 index needs a stage from 1 to 19. From stage 20 on, level stays 0 and
			// every price shows as "$0".
			if (playerData.currentSlot.stage < 20) level = GameConfig.tradeTable[0][playerData.currentSlot.stage - 1] / 5;

			// Prices are multiples of level. A table value of 23 gives level 4, which shows $20,
			// $12, $4 and $4.
			String[] rowData = {String.valueOf(5 * level),
			String.valueOf(3 * level), String.valueOf(level), String.valueOf(level)};

			bodyFont.selectPage(0xFFFFFF);

			String[] colTitles = {labels2[ratingLabelIndex], labels2[priceLabelIndex]};
			String[][] tableData = new String[rowTitles.length][colTitles.length];

			for (int idx = 0; idx < rowTitles.length; idx++) {
				tableData[idx][0] = rowTitles[idx];
				tableData[idx][1] = "$" + rowData[idx];
			}

			setupGrid(screenWidth - (15 * screenWidth / 240), height - (10 * screenHeight / 320), tableData, colTitles, null,
					new short[]{306, 306}, (byte) 1, bodyFont, -1);

			drawFooter(g);
			return;
		}
		paintGrid(graphics, (padding + (5 * screenWidth / 240)),
				(topMargin + infoTableHeight + (15 * screenHeight / 320)));
		drawHeader(graphics);
	}

	public void paintDetail2(Graphics graphics) {
		if (needsRedraw) {
			needsRedraw = false;

			g.setClip(0, 0, screenWidth, screenHeight);

			// @ 获取赛车信息
			dataRows = Racer.loadAll();
			visibleHeight = 6;

			cacheState = 0;

			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// @ 设置标题
			setTexts(labels2[textSlotBJ] + ": ", labels2[cancelKeyIndex]);
			g.setColor(0xFFFFFF);
			cursorY = (5 * screenWidth / 240);
			cursor = topMargin + (5 * screenHeight / 320);
			blockHeight = screenWidth;
			labelGap = 66 * screenHeight / 320;

			int diameter = screenHeight - (cursor + labelGap + (5 * screenHeight / 320) + bottomMargin);

			g.drawImage(createPanelImage(blockHeight, labelGap, 0, true), cursorY,
					cursor, (Graphics.LEFT | Graphics.TOP));

			cursor += (labelGap + (5 * screenHeight / 320));

			g.drawImage(createPanelImage(blockHeight, diameter, 0, false), cursorY,
					cursor, (Graphics.LEFT | Graphics.TOP));

			// Resets cursor to the top panel's y, where the second pass draws the selected racer's
			// details.
			cursor = topMargin + (5 * screenHeight / 320);

			pngIndexs = new int[]{topMargin, screenHeight - diameter - topMargin - bottomMargin, diameter, bottomMargin};
			drawFooter(g);

			Racer[] cdatas = Racer.loadAll();

			if (playerData.ownsCar) setTitles(labels2[listTitleIndex], labels2[LABEL_CONTINUE]);
			else setTitles(labels2[listTitleIndex], labels2[LABEL_BACK]);

			bodyFont.selectPage(0xFFFFFF);
			String[] columns = {labels2[nameColumnIndex], labels2[columnHeaderIndex], labels2[scoreColumnIndex]};

			String[][] values = new String[cdatas.length][columns.length];

			for (int idx = 0; idx < cdatas.length; idx++) {
				values[idx][0] = String.valueOf(cdatas[idx].racerId);
				values[idx][1] = cdatas[idx].racerName;
				values[idx][2] = "$" + cdatas[idx].salary;
			}

			setupGrid(screenWidth - (15 * screenWidth / 240),
					screenHeight - (topMargin + (10 * screenHeight / 320) + (66 * screenHeight / 320) + bottomMargin) - (10 * screenHeight / 320),
					values, columns,
					labels2[textSlotBE] + ": $" + (playerData.money - playerData.pendingCost),
					new short[]{276, 286, 306}, (byte) 2, bodyFont, -1);
			return;
		}
		int c = bodyFont.getLineHeight();

		boxY = topMargin + labelGap + (15 * screenHeight / 320);
		boxX = cursorY + (5 * screenWidth / 240);
		paintGrid(graphics, boxX, boxY);

		boxX = cursorY;
		boxY = cursor;
		arrowWidth2 = blockHeight;
		// 显示详细信息
		Racer cd = (Racer) dataRows[scrollIndex];

		String[] skills = new String[2];

		// skills must hold at least five characters: two 2-character fields separated by one
		// character, which is skipped.
		skills[0] = cd.skills.substring(0, 2);
		skills[1] = cd.skills.substring(3, 5);

		boxY += (10 * screenHeight / 320);

		// Moves x to the middle of the space right of the panel's left edge, since the text below
		// is drawn with anchor 1.
		boxX += ((screenWidth - boxX) / 2);

		bodyFont.selectPage(0xFFAE29);
		bodyFont.drawText(boxX, boxY, labels2[detailHeaderIndex], graphics, 1);
		boxY += c;
		bodyFont.drawText(boxX, boxY, labels2[fieldLabel1Index] + ": " + skills[0], graphics, 1);
		boxY += c;
		bodyFont.drawText(boxX, boxY, labels2[fieldLabel2Index] + ": " + skills[1], graphics, 1);
		drawHeader(graphics);
	}

	public void paintList(Graphics graphics) {
		if (needsRedraw) {
			needsRedraw = false;

			pngIndexs = null;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (GameScreen.stateTimer == 10407) {
				setTexts(labels2[sortAscLabelIndex], labels2[footerIndex]);
				setTitles("", labels2[LABEL_BACK]);
			} else if (GameScreen.stateTimer == 10408) {
				setTexts(labels2[sortDescLabelIndex], labels2[footerIndex]);
				setTitles("", labels2[LABEL_BACK]);
			} else if (GameScreen.stateTimer == 10440) {
				// -1 means nothing chosen yet. It defaults to 0, the racer list, while any other
				// value shows the team ranking.
				if (selectedRow == -1) selectedRow = 0;

				setTitles(labels2[LABEL_CONTINUE], "");

				if (selectedRow == 0) {
					setTexts(labels2[sortAscLabelIndex], labels2[footerIndex]);
					dataRows = activeView.getSortedRacers();
				} else {
					setTexts(labels2[sortDescLabelIndex], labels2[footerIndex]);
					dataRows = activeView.getRankedTeams();
				}

				// status and loadStep are both cleared so the close runs once and does not repeat
				// on the next redraw.
				if (status && GameScreen.loadStep == 10441) {
					status = false;

					beginClose();

					GameScreen.loadStep = 0;
				}
			} else if (GameScreen.stateTimer == 10441 && selectedRow == -1) {
				openMenu(labels2[emptyMessageIndex], new String[]{labels2[LABEL_PROMPT]}, bodyFont);

				selectedRow = 0;
			}

			boxX = cursorY = (10 * screenWidth / 240);
			boxY = cursor = topMargin + (10 * screenHeight / 320);

			blockHeight = screenWidth - 5 - cursorY;
			labelGap = screenHeight - (boxY + (30 * screenHeight / 320));

			g.drawImage(createPanelImage(screenWidth, labelGap + (10 * screenHeight / 320), 0, false),
					boxX - (5 * screenWidth / 240), boxY - (5 * screenHeight / 320), Graphics.LEFT | Graphics.TOP);

			// 需要高亮的行，-1 表示无
			int currentRank = -1;
			if (GameScreen.stateTimer != 30042 && GameScreen.stateTimer != 30044) {
				if (GameScreen.stateTimer != 30020 && GameScreen.stateTimer != 30031) {
					if (GameScreen.stateTimer == 30022) {
						setTexts(labels2[headerIndex], labels2[footerIndex]);
						setTitles("", labels2[LABEL_BACK]);
						String[] columns = {labels2[nameColumnIndex], labels2[columnHeaderIndex], labels2[columnValueIndex]};
						short[] colWidths = {266, 311, 291};
						// At most 20 rows are shown, however many times are stored.
						String[][] values = new String[sortedTimes.length > 20 ? 20 : sortedTimes.length][3];
						for (int i = 0; i < values.length; i++) {
							values[i][0] = String.valueOf(sortedIds[i]);
							values[i][1] = sortedNames[i];
							// Shows 1200000 minus the stored value. For example, a stored 1140000
							// is formatted as 60000.
							values[i][2] = formatTime((int) (1200000L - sortedTimes[i]));
						}
						setupGrid(blockHeight, labelGap, values, columns, null, colWidths, (byte) 1, bodyFont, currentRank);
					} else {
						Racer ss = null;
						TeamMember tm = null;
						String[][] strArray = new String[dataRows.length][3];
						// 玩家所在的行，用于滚动定位
						int playerRow = 0;

						for (int i = 0; i < dataRows.length; i++) {
							if (GameScreen.stateTimer == 10407) {
								ss = (Racer) dataRows[i];
								strArray[i][1] = ss.racerName;
								strArray[i][2] = "$" + ss.experience;
								if (ss.racerName == playerData.playerName) playerRow = i;
							} else if (GameScreen.stateTimer == 10408) {
								tm = (TeamMember) dataRows[i];
								strArray[i][1] = tm.name;
								strArray[i][2] = "$" + tm.money;
							} else if ((GameScreen.stateTimer == 10440) || (GameScreen.stateTimer == 10441)) {
								if (selectedRow == 0) {
									ss = (Racer) dataRows[i];

									strArray[i][1] = ss.racerName;
									strArray[i][2] = "$" + ss.experience;

									if (ss.racerName == playerData.playerName) playerRow = i;
								} else {
									tm = (TeamMember) dataRows[i];

									strArray[i][1] = tm.name;
									strArray[i][2] = "$" + tm.money;
								}
							}

							strArray[i][0] = String.valueOf(i + 1) + ".";
							if ((ss != null) && (ss.racerName == playerData.playerName)) {
								currentRank = i;
							}
							if ((tm != null) && (playerData.ownsCar) && tm.name == playerData.currentSlot.name) {
								currentRank = i;
							}
						}

						String[] strArray2 = {labels2[nameColumnIndex], labels2[columnHeaderIndex],
						labels2[statusColumnIndex]};
						short[] intArray = {266, 311, 4131};
						setupGrid(blockHeight, labelGap, strArray, strArray2, labels2[footerIndex2], intArray, (byte) 1, bodyFont, currentRank);

						if (playerRow >= visibleHeight) {
							scrollIndex = playerRow + 1 - visibleHeight;
						}
					}
				} else {
					setTexts(labels2[headerIndex], labels2[footerIndex]);
					setTitles(labels2[backIndex], labels2[LABEL_BACK]);

					LevelData csettings = GameScreen.settings;
					Track[] ctrack = Track.loadAllTracks(csettings.city);

					String[] columns = {labels2[columnHeaderIndex], labels2[columnValueIndex]};
					short[] colWidths = {326, 286};
					String[][] data = new String[ctrack.length][2];

					loadHighScores();

					for (int idx = 0; idx < ctrack.length; idx++) {
						data[idx][0] = ctrack[idx].trackName;
						// A stored 0 means no score and shows "--". highScores is indexed like
						// ctrack, so it needs at least ctrack.length entries.
						data[idx][1] = highScores[idx] == 0 ? "--" : formatTime(highScores[idx]);
					}
					setupGrid(blockHeight, labelGap, data, columns, null, colWidths, (byte) 2,
					bodyFont, currentRank);
				}
			} else {
				setTexts(labels2[headerIndex], labels2[footerIndex]);
				setTitles("", labels2[LABEL_BACK]);

				String[] columns = {labels2[nameColumnIndex], labels2[columnHeaderIndex], labels2[statusColumnIndex]};
				short[] colWidths = {266, 311, 4131};
				Racer[] racers = null;
				TeamMember[] member = null;
				String[][] values = null;

				if (GameScreen.pendingState == 300) {
					values = new String[sortedTimes.length > 20 ? 20 : sortedTimes.length][3];
					for (int i = 0; i < values.length; i++) {
						values[i][0] = String.valueOf(sortedIds[i]);
						values[i][1] = sortedNames[i];
						values[i][2] = String.valueOf(sortedTimes[i]);
					}
				} else if (GameScreen.stateTimer == 30042) {
					if (racers == null) racers = Racer.loadAll();

					int circuitCounts = 10;

					// Shows the first 10 racers, or fewer if fewer exist.
					if (racers.length < circuitCounts) circuitCounts = racers.length;

					values = new String[circuitCounts][3];
					for (int i = 0; i < circuitCounts; i++) {
						values[i][1] = racers[i].racerName;
						values[i][2] = "$" + racers[i].salary;
						values[i][0] = String.valueOf(i + 1);
					}
				} else if (GameScreen.stateTimer == 30044) {
					if (member == null) member = TeamMember.loadTeam();

					int tcounts = 10;

					// Shows the first 10 team members, or fewer if fewer exist.
					if (member.length < tcounts) tcounts = member.length;

					values = new String[tcounts][3];
					for (int i = 0; i < tcounts; i++) {
						values[i][1] = member[i].name;
						values[i][2] = "$" + member[i].money;
						values[i][0] = String.valueOf(i + 1);
					}
				}

				setupGrid(blockHeight, labelGap, values, columns,
						GameScreen.pendingState == 300 ? "" : labels2[footerIndex2],
						colWidths, (byte) 1, bodyFont, currentRank);
			}

			// cursor keeps the grid's y for the second pass, which reuses it through boxY.
			cursor = boxY;
			drawFooter(g);
			return;
		}
		boxY = cursor;

		boxX = cursorY = 10 * screenWidth / 240;

		paintGrid(graphics, boxX, boxY);
		drawHeader(graphics);
	}

	// 将数值格式化为带千位分隔符的字符串
	public String formatThousands(int i) {
		// Pads the low three digits with zeros, then puts the thousands part in front of a single
		// comma. For example, 1234567 gives "1234,567" and 5042 gives "5,042". Values under 1000
		// come back as exactly three digits, so 42 becomes "042".
		String valCache = "000" + (i % 1000);
		valCache = valCache.substring(valCache.length() - 3, valCache.length());

		String s2 = String.valueOf(i / 1000);
		String value = valCache;
		
		if (i / 1000 > 0) value = (s2 + "," + valCache);

		return value;
	}
}
