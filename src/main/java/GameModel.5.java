import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout values scale from a 240x320 reference as (n * screenWidth) / 240 and (n * screenHeight) /
 * 320. On a 176-pixel-wide screen a 20-unit margin becomes 20 * 176 / 240 = 14 pixels. The paint
 * methods reuse arrowWidth2, arrowHalfHeight, boxX and barY as scratch, so their values hold only
 * within one paint call.
 */
public class GameModel
{
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int arrowWidth2;
    public int arrowHalfHeight;
    public int boxX;
    public int barY;
    public int cursorY;
    public int cursor;
    public int blockHeight;
    public static int doubleUnit;
    public Season activeView;
    public String labels[];
    public int pageIndex;
    public int lastIndex;
    public BitmapFont smallFont;
    public BitmapFont bodyFont;
    public BitmapFont labelFont;
    public static PlayerSave playerData;
    public Image background;
    public Graphics bufferGraphics;
    public boolean needsRedraw = true;
    public final int IMAGE_FIRST;
    public final int carImageIndex;
    public final int IMAGE_SECOND;
    public final int IMAGE_THIRD;
    public final int IMAGE_LAST;
    public final int LABEL_CONFIRM;
    public final int extraImageIndex;
    public final int iconIndex;
    public final int LABEL_CANCEL;
    public final int iconAltImageIndex;
    public Image icons[];
    public final int LABEL_PROMPT;
    public final int secondaryLabelIndex;
    public final int backIndex;
    public final int cancelLabelIndex2;
    public final int separatorLabelIndex;
    public final int bothLabelIndex;
    public final int headerLabelIndex;
    public final int option1LabelIndex;
    public final int option2LabelIndex;
    public final int option3LabelIndex;
    public final int option4LabelIndex;
    public final int option5LabelIndex;
    public final int promptLabelIndex;
    public final int columnHeaderIndex;
    public final int secondLabelIndex;
    public final int statsTitleLabelIndex;
    public final int columnTypeIndex;
    public final int menuLabelAIndex;
    public final int menuLabelBIndex;
    public final int scoreLabelIndex;
    public final int priceLabelIndex;
    public final int suffixLabelIndex;
    public String labels2[];
    public String choices[];
    public String hintLabels[];
    public int topMargin;
    public int bottomMargin;
    public int selectedIndex2 = 0;
    public int scrollIndex;
    public int listTop;
    public int listOffset;
    public String animatedText;
    public BitmapFont hintFont;
    public int[] backdropPixels;
    public String[] items;
    public boolean isBusy = false;
    public int blinkCounter;
    /**
     * Popup state read by paintMenu2 and updateMenu: -3 sliding in, -5 fully open, -4 sliding out.
     * Once the slide-out finishes it holds the chosen item index, which is 0 or more.
     */
    public int actionTimer = -2;
    public int[] itemScrollOffsets;
    public int dragStart;
    public int cachedLevel;
    public String firstName;
    public String focusText;
    public String inputText = "";
    public int animFrame;
    public boolean animating;
    public int menuState;
    public int layoutRects[];

    /**
     * Prepares the option screen with five option labels and a single choice. The choice is seeded
     * from pending value 2, or is an empty string when none is stored.
     */
    private void initOptions()
    {
        layoutRects = null;
        setInputText(labels2[backIndex], "");
        labels = (new String[] {
            labels2[option1LabelIndex], labels2[option2LabelIndex], labels2[option3LabelIndex], labels2[option4LabelIndex], labels2[option5LabelIndex]
        });
        String s = playerData.getPendingValue((byte)2);
        if(s == null)
            s = "";
        choices = (new String[] {
            s
        });
        needsRedraw = true;
        if(playerData.ownsCar)
            selectedIndex2 = 1;
        GameCanvas.stateTimer++;
    }
	
	/**
	 * Opens the sliding popup. listTop counts the rows it needs: the wrapped message lines plus 4
	 * (or 1 without a message), then one per item, capped at what fits on screen. Example at
	 * 240x320 with a 460-pixel message, one item and 15-pixel lines: 460 / 230 + 4 = 6, plus 1
	 * gives 7, under the cap of 300 / 15 = 20.
	 */
	public void openMenu(String s, String as[], BitmapFont bitmapfont)
	{
	    int i = 0;
	    if(s != null)
	        listTop = bitmapfont.getTextWidth(s, false) / (screenWidth - (10 * screenWidth)/240) + 4;
	    else
	        listTop = 1;
	    int j = (screenHeight - (20 * screenHeight)/320) / bitmapfont.getLineHeight();
	    if(as != null)
	        listTop += as.length;
	    else
	        listTop++;
	    if(listTop > j)
	        listTop = j;
	    // The strip is built once and reused, so screenWidth must not grow afterwards: drawRGB
	    // reads screenWidth * 4 entries from it.
	    if(backdropPixels == null)
	    {
	        // one row strip of semi-transparent black used to dim the screen
	        backdropPixels = new int[screenWidth * 4];
	        for(i = 0; i < backdropPixels.length; i++)
	            backdropPixels[i] = 0xb2000000;
	
	    }
	    hintFont = bitmapfont;
	    // Starting one screen width to the right makes the popup slide in from off-screen.
	    listOffset = screenWidth;
	    animatedText = s;
	    items = as;
	    isBusy = true;
	    blinkCounter = 0;
	    actionTimer =  -3;
	    itemScrollOffsets = new int[items.length];
	}
	
	/**
	 * Draws over whatever was painted before it, so callers paint it last. It only runs once
	 * menuState is at least 6 and a popup is open.
	 */
	public void paintMenu2(Graphics g)
	{
	    if(menuState < 6)
	        return;
	    if(!isBusy)
	        return;
	    g.setClip(0, 0, screenWidth, screenHeight);
	    if(GameCanvas.state != 12)
	        endExit();
	    hintFont.selectPage(0xffffff);
	    int i = 0, k = 0;
	    i = screenHeight / 4;
	    // Each pass dims four rows, so screenHeight / 4 passes cover the screen.
	    for(int l = 0; l < i; l++)
	        g.drawRGB(backdropPixels, 0, screenWidth, 0, l * 4, screenWidth, 4, true);
	
	    // -3: sliding in, -4: sliding out
	    if(actionTimer == -3)
	    {
	        // The popup moves 20 pixels per frame, so a 240-pixel screen takes 12 frames to open.
	        if(listOffset > 0)
	            listOffset -= 20;
	        else
	        {
	            listOffset = 0;
	             actionTimer =  -5;
	        }
	    }
	    if(actionTimer == -4)
	    {
	        if(listOffset < screenWidth)
	            listOffset += 20;
	        else
	        {
	            listOffset = screenWidth;
	            isBusy = false;
	             // The selected index becomes the result that updateMenu returns from now on.
	             actionTimer = blinkCounter;
	        }
	    }
	    k = (20 * screenWidth)/240;
	    int j = hintFont.getLineHeight() + 2;
	    if(animatedText != null)
	        arrowHalfHeight = (j * (listTop + 4));
	    else
	        arrowHalfHeight = (j * (listTop + 2));
	    int i1 =  0;
	    int j1 =  0;
	    arrowWidth2 = screenWidth ;
	    // With arrowWidth2 equal to screenWidth the centering term is zero, so the left edge is
	    // the slide offset plus the k margin.
	    boxX = (screenWidth  - arrowWidth2) / 2 + listOffset + k + i1;
	    barY = (screenHeight - arrowHalfHeight) / 2;
	    g.setColor(0xff9000);
	    g.fillRoundRect(boxX, barY, arrowWidth2 + j1, arrowHalfHeight,5, 5);
	    g.setColor(0x18181a);
	    g.fillRoundRect(boxX + k + i1, barY + j / 2, arrowWidth2 - k * 3, arrowHalfHeight - j, 5, 5);
	    if(animatedText != null)
	        hintFont.drawTextLine(centerX + listOffset + k / 2,barY + doubleUnit + j * 2, animatedText, g, arrowWidth2 - 2 * doubleUnit - k * 3, arrowHalfHeight - 2 * doubleUnit,  1);
	    if(items != null)
	    {
	        // Items stack upward from the box bottom, leaving one row plus doubleUnit of space
	        // below the last item.
	        barY = (screenHeight - arrowHalfHeight) / 2 + arrowHalfHeight - doubleUnit - j * (items.length + 1);
	        for(int l1 = 0; l1 < items.length; l1++)
	        {
	            if(l1 == blinkCounter)
	            {
	                 hintFont.selectPage(0);
	                g.setColor(0xff9000);
	                g.fillRoundRect(boxX + k * 3 / 2 + i1, barY, arrowWidth2 - k * 4, j, 5, 5);
	                short word0 = hintFont.getTextWidth(items[l1], false);
	                // scroll the selected item when it is wider than its row
	                if(word0 < arrowWidth2 - k * 4 - 4)
	                {
	                    itemScrollOffsets[l1] = 0;
	                } else {
	                    itemScrollOffsets[l1]--;
	                    // Once the text has scrolled out to the left, 5 pixels past its own width,
	                    // it restarts from the right at an offset equal to its width.
	                    if(itemScrollOffsets[l1] < -word0 - 5)
	                        itemScrollOffsets[l1] = word0;
	                }
	                // Clips to the highlight row so scrolling text stays inside it. The clip is
	                // reset after each row.
	                g.setClip(boxX + k * 3 / 2, barY, arrowWidth2 - k * 4, j);
	            } else {
	                // Unselected rows reset their offset, so a long item restarts its scroll
	                // whenever it is reselected.
	                itemScrollOffsets[l1] = 0;
	                hintFont.selectPage(0xffffff);
	            }
	            hintFont.drawText(centerX + listOffset + k / 2 + itemScrollOffsets[l1], barY + 2, items[l1], g,  1);
	            barY += j;
	            g.setClip(0, 0, screenWidth, screenHeight);
	        }
	
	    }
	}
	
	/**
	 * Handles popup keys. It returns actionTimer, which is negative while the popup opens, stays
	 * open or closes. When isBusy is false it returns actionTimer unchanged, which after a close
	 * is the last chosen index.
	 */
	public int updateMenu( )
	{
	    if(!isBusy)
	        return actionTimer;
	    // Moves to the previous item, wrapping from the first to the last.
	    if(GameCanvas.isKeyPressed(8196, 1))
	    {
	        if(blinkCounter > 0)
	            blinkCounter--;
	        else
	            blinkCounter = items.length - 1;
	    }
	    // Moves to the next item, wrapping from the last to the first.
	    if(GameCanvas.isKeyPressed(33024, 1))
	    {
	        if(blinkCounter < items.length - 1)
	            blinkCounter++;
	        else
	            blinkCounter = 0;
	    }
	    // Confirm only starts the slide-out. The choice is reported once paintMenu2 finishes it.
	    if(GameCanvas.isKeyPressed(65568, 1))
	    {
	        beginClose();
	        return actionTimer;
	    }
	    return actionTimer;
	}
	
	private void beginClose()
	{
	    actionTimer =  -4;
	}
	
	/**
	 * Focus cycles over three rows: 0 is the car selector, 1 the first text field, 2 the second.
	 * Leaving a text field stores inputText without its last character into choices. Entering one
	 * passes its stored text to setPage. This needs choices to hold two entries and inputText to
	 * be non-empty when a field is left, since substring(0, -1) throws.
	 */
	public void updateNameEntry()
	{
	    if(GameCanvas.isKeyPressed(8196, 1))
	    {
	        if(scrollIndex > 0)
	            scrollIndex--;
	        else
	            scrollIndex = 2;
	        switch(scrollIndex)
	        {
	        case 0: // '\0'
	            choices[0] = inputText.substring(0, inputText.length() - 1);
	            break;
	        case 1: // '\001'
	            choices[1] = inputText.substring(0, inputText.length() - 1);
	            setPage(-1, choices[0], false);
	            break;
	        case 2: // '\002'
	            setPage(-1, choices[1], false);
	            break;
	        default:
	            break;
	        }
	    }
	    if(GameCanvas.isKeyPressed(33024, 1))
	    {
	        if(scrollIndex < 2)
	            scrollIndex++;
	        else
	            scrollIndex = 0;
	        switch(scrollIndex)
	        {
	        case 0: // '\0'
	            choices[1] = inputText.substring(0, inputText.length() - 1);
	            break;
	        case 1: // '\001'
	            setPage(-1, choices[0], false);
	            break;
	        case 2: // '\002'
	            choices[0] = inputText.substring(0, inputText.length() - 1);
	            setPage(-1, choices[1], false);
	            break;
	        default:
	            break;
	        }
	    }
	    if(scrollIndex == 0)
	    {
	        // selectedCar wraps within 0..2, matching the three frames of the car sprite strip.
	        if(GameCanvas.isKeyPressed(4112, 1))
	        {
	            if(playerData.selectedCar == 0)
	                playerData.selectedCar = 3;
	            playerData.selectedCar--;
	        } else
	        if(GameCanvas.isKeyPressed(16448, 1))
	        {
	            if(playerData.selectedCar == 2)
	                playerData.selectedCar = -1;
	            playerData.selectedCar++;
	        }
	    }
	}
	
	/**
	 * The first call after needsRedraw renders the static panel into the background buffer and
	 * returns without drawing to g. Later calls blit that buffer and draw only the changing parts.
	 */
	public void paintMainScreen(Graphics g)
	{
	    
	    arrowWidth2 =  (200 * screenWidth) / 240;
	    boxX = (screenWidth - arrowWidth2) >> 1;
	    barY = topMargin + (10 * screenHeight)/320;
	    arrowHalfHeight = screenHeight - (barY + (30 * screenHeight)/320);
	    if(needsRedraw)
	    {
	        needsRedraw = false;
	        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
	        bufferGraphics.setColor(0);
	        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
	        setTexts( labels2[headerLabelIndex], labels2[promptLabelIndex]);
	          bufferGraphics.drawImage( (createPanelImage(screenWidth, arrowHalfHeight + (10 * screenHeight) /320, 0, false)), ( 5 *screenWidth)/240, barY - (5 * screenHeight)/320, 20);
	        bufferGraphics.setColor(0);
	        bufferGraphics.fillRoundRect(boxX, barY, arrowWidth2, arrowHalfHeight, (8 * screenWidth) / 240,(8 * screenWidth) / 240);
	        bufferGraphics.setColor(0x555555);
	        bufferGraphics.fillRoundRect(boxX + 2, barY + 2, arrowWidth2 - 4, arrowHalfHeight - 4, (8 * screenWidth) / 240, (8 * screenWidth) / 240);
	        bufferGraphics.drawImage(icons[IMAGE_SECOND], boxX + arrowWidth2 / 2,barY + arrowHalfHeight / 2, 3);
	        drawFooter(bufferGraphics);
	        return;
	    }
	    g.drawImage(background, 0, 0, 20);
	    drawHeader(g);
	    // Positions are taken from the panel size before arrowWidth2 and arrowHalfHeight are
	    // overwritten with the car frame size.
	    int i = barY + arrowHalfHeight / 8;
	    int j = boxX + arrowWidth2 / 2;
	    arrowWidth2 = icons[carImageIndex].getWidth() / 3;
	    arrowHalfHeight = icons[carImageIndex].getHeight();
	    if(scrollIndex == 0)
	    {
	        // animFrame runs 0..24 only while the car selector has focus. animFrame / 5 shifts
	        // each arrow 0 to 4 pixels toward the car.
	        animFrame++;
	        animFrame %= 25;
	    }
	    g.drawRegion(icons[carImageIndex], arrowWidth2 * playerData.selectedCar, 0, arrowWidth2, arrowHalfHeight, 0, j, i, 17);
	    int k = icons[IMAGE_LAST].getWidth() / 2;
	    int l = icons[IMAGE_LAST].getHeight();
	    g.drawRegion(icons[IMAGE_LAST], k, 0, k, l, 0, (j + arrowWidth2) - animFrame / 5, i + arrowHalfHeight / 2, 3);
	    g.drawRegion(icons[IMAGE_LAST], 0, 0, k, l, 0, (j - arrowWidth2) + animFrame / 5, i + arrowHalfHeight / 2, 3);
	    int i1 = doubleUnit * 3 + bodyFont.getLineHeight();
	    i = i + (i1 + arrowHalfHeight);
	    // Field width fits twelve "W" glyphs plus 2 pixels.
	    arrowWidth2 = bodyFont.getTextWidth("W", false) * 12 + 2;
	    bodyFont.selectPage(0xffffff);
	    bodyFont.drawText(j - arrowWidth2 / 2, i, labels2[columnHeaderIndex], g, 4);
	    i += i1;
	    if(scrollIndex == 1)
	        drawField(g, j, i, arrowWidth2, true, inputText);
	    else
	        drawField(g, j, i, arrowWidth2, false, choices[0]);
	    i += i1;
	    bodyFont.drawText(j - arrowWidth2 / 2, i, labels2[secondLabelIndex], g,  4);
	    i += i1;
	    if(scrollIndex == 2)
	        drawField(g, j, i, arrowWidth2, true, inputText);
	    else
	        drawField(g, j, i, arrowWidth2, false, choices[1]);
	}
	
	/**
	 * Draws a text box centred on i, with its top at j and width k. The border is orange when flag
	 * is set and black otherwise, with a grey inset of 2 reference units.
	 */
	public void drawField(Graphics g, int i, int j, int k, boolean flag,String s)
	{
	    if(flag)
	        g.setColor(0xff872c);
	    else
	        g.setColor(0);
	    g.fillRoundRect(i - k / 2, j, k, bodyFont.getLineHeight() + doubleUnit, 5 * screenWidth / 240, 5 * screenWidth / 240);
	    g.setColor(0x838383);
	    g.fillRoundRect(i - k / 2 + 2 * screenWidth/240, j + 2*screenHeight/320, k - 4 * screenWidth / 240, (bodyFont.getLineHeight() + doubleUnit) - 4 * screenHeight / 320, 5 * screenWidth / 240, 5 * screenWidth / 240);
	    bodyFont.drawText(i - k / 2 * screenWidth / 240 + doubleUnit, j + 2 * screenHeight / 320, s, g, 4);
	}
	
	/**
	 * Counts the shown amount up over about 20 frames. On the first frame cachedLevel becomes the
	 * part of experience still to add, and dragStart becomes one twentieth of it. Each frame
	 * subtracts that step, and frame 20 zeroes whatever integer division left over. Example: 1000
	 * experience from a cachedLevel of 0 gives 19 steps of 50, then the last 50 at frame 20. Below
	 * 20 experience the step is 0, so the whole amount appears at frame 20.
	 */
	public void paintStats(Graphics g)
	{
	    if(animFrame == 0)
	    {
	        animFrame++;
	        cachedLevel = playerData.profile.experience - cachedLevel;
	        dragStart = cachedLevel / 20;
	    }
	    if(animFrame < 20)
	    {
	        animFrame++;
	        cachedLevel -= dragStart;
	    } else
	    if(animFrame == 20)
	    {
	        animFrame++;
	        cachedLevel = 0;
	    }
	    int i = (playerData.prizeMoney + playerData.profile.experience) - cachedLevel;
	    arrowWidth2 =  (200 * screenWidth) / 240;
	    boxX = (screenWidth - arrowWidth2) >> 1;
	    barY = topMargin + (10 * screenHeight)/320;
	    arrowHalfHeight = screenHeight - (barY + (30 * screenHeight)/320);
	    if(needsRedraw)
	    {
	        // Images load by index as resource names, such as "/5.png" for index 5. Load
	        // exceptions are ignored.
	        if(icons[carImageIndex] == null)
	        {
	            try
	            {
	                icons[carImageIndex] = Image.createImage((new StringBuffer()).append("/").append(carImageIndex).append(".png").toString());
	                icons[IMAGE_SECOND] = Image.createImage((new StringBuffer()).append("/").append(IMAGE_SECOND).append(".png").toString());
	                icons[IMAGE_THIRD] = Image.createImage((new StringBuffer()).append("/").append(IMAGE_THIRD).append(".png").toString());
	            } catch(Exception _ex)
	            {
	                                
	            }
	
	       }
	        needsRedraw = false;
	        bufferGraphics.setColor(0);
	        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
	        setTexts(labels2[headerLabelIndex], labels2[statsTitleLabelIndex]);
	        bufferGraphics.drawImage(createPanelImage(screenWidth, arrowHalfHeight + (10 * screenHeight) /320, 0, false), 5 * screenWidth /240, barY - (5 * screenHeight)/320, 20);
	        layoutRects = null;
	        drawFooter(bufferGraphics);
	        clearMarquee();
	        // Sets up a marquee for the two left labels. Their rows start one line below the title
	        // row and their boxes are 80 and 50 units wide. Each x is the centre of the text drawn
	        // from the left column, or the box centre when the text is wider than its box.
	        int ai[] = new int[2];
	        int ai1[] = new int[2];
	        int ai2[] = new int[2];
	        int ai3[] = new int[2];
	        String as[] = new String[2];
	        as[0] = labels2[menuLabelAIndex];
	        as[1] = labels2[menuLabelBIndex];
	        ai3[0] =  (80 * screenWidth)/240;
	        ai3[1] =  (50 * screenWidth) /240;
	        for(int j = 0; j < as.length; j++)
	        {
	            ai1[j] = barY + arrowHalfHeight / 10 + (j + 1) * (doubleUnit + bodyFont.getLineHeight());
	            ai2[j] = 0xffffff;
	            if(bodyFont.getTextWidth(as[j], false) > ai3[j])
	                ai[j] = (boxX + arrowWidth2 / 8) + ai3[j] / 2;
	            else
	                ai[j] = (boxX + arrowWidth2 / 8) + bodyFont.getTextWidth(as[j], false) / 2;
	        }
	
	        initMarquee(as, ai, ai1, ai3, bodyFont, ai2);
	        return;
	    }
	    g.drawImage(background, 0, 0, 20);
	    drawHeader(g);
	    g.setColor(0);
	    g.fillRoundRect(boxX, barY, arrowWidth2, arrowHalfHeight, (8 * screenWidth)/240,(8 * screenWidth) / 240);
	    g.setColor(0x555555);
	    g.fillRoundRect(boxX + 2, barY + 2, arrowWidth2 - 4, arrowHalfHeight - 4, (8 * screenWidth) / 240, (8 * screenWidth) / 240);
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.drawImage(icons[IMAGE_SECOND], boxX + arrowWidth2 / 2, barY + arrowHalfHeight /2, 3);
	    int k = doubleUnit + bodyFont.getLineHeight();
	    int l = boxX + arrowWidth2 / 8;
	    int j1 = barY + arrowHalfHeight / 10;
	    // The right column edge sits three quarters of the panel width past the left column.
	    // Values are drawn right-aligned against it.
	    int k1 = l + arrowWidth2 / 8 * 6;
	    bodyFont.selectPage(0xffffff);
	    bodyFont.drawText(l, j1, labels2[columnTypeIndex], g, 4);
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(playerData.currentSlot.teamName, true), j1, playerData.currentSlot.teamName, g, 4);
	    j1 += k;
	    paintMarquee(g, 0);
	    String s;
	    // Slot and row numbers are 1-based indexes into hintLabels.
	    if(playerData.ownsCar)
	        s = hintLabels[playerData.currentSlot.slotIndex - 1];
	    else
	        s = hintLabels[playerData.selectedRow - 1];
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(s, true), j1, s, g, 4);
	    j1 += k;
	    paintMarquee(g, 1);
	    // The racer number comes from the low byte of racerBits, or from the next byte when the
	    // low byte is 0. It is 1-based, so one of those bytes must be non-zero.
	    int l1 = playerData.currentSlot.racerBits & 0xff;
	    if(l1 == 0)
	        l1 = (playerData.currentSlot.racerBits & 0xff00) >> 8;
	    String s1 = Racer.loadAll()[l1 - 1].racerName;
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(s1, true), j1, s1, g, 4);
	    j1 += k * 2;
	    g.setColor(0);
	    g.fillRect(boxX + arrowWidth2 / 8, j1 + 2 * screenHeight / 320, arrowWidth2 * 3 / 4,2 * screenHeight / 320);
	    j1 += k;
	    String s2 = String.valueOf(playerData.cash);
	    bodyFont.selectPage(0xffae29);
	    bodyFont.drawText(l, j1, labels2[scoreLabelIndex], g, 4);
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(s2, true), j1, s2, g, 4);
	    j1 += k;
	    bodyFont.drawText(l, j1, labels2[priceLabelIndex], g, 4);
	    String s3 = (new StringBuffer()).append("$").append(i).toString();
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(s3, true) , j1, s3, g, 4);
	    bodyFont.selectPage(0xffffff);
	    j1 += k + k;
	    arrowWidth2 = icons[carImageIndex].getWidth() / 3;
	    arrowHalfHeight = icons[carImageIndex].getHeight();
	    g.drawRegion(icons[carImageIndex], arrowWidth2 * playerData.selectedCar, 0, arrowWidth2, arrowHalfHeight, 0, k1 + arrowWidth2 / 4, j1, 24);
	    // This image holds four stacked rows, chosen by selectedRow 1..4.
	    arrowWidth2 = icons[IMAGE_THIRD].getWidth();
	    arrowHalfHeight = icons[IMAGE_THIRD].getHeight() / 4;
	    int i2 = k1 + arrowWidth2 / 4;
	    // While paused, the badge stays hidden until the count-up ends. From animFrame 21 it drops
	    // 3 pixels per frame. Past 30, paused is cleared and later frames draw it at the resting
	    // 30-unit offset.
	    if(playerData.paused)
	    {
	        if(animFrame > 20)
	            if(animFrame <= 30)
	            {
	                animFrame += 3;
	                g.drawRegion(icons[IMAGE_THIRD], 0, arrowHalfHeight * (playerData.selectedRow - 1), arrowWidth2, arrowHalfHeight, 0, i2, j1 + animFrame, 24);
	            } else
	            {
	                playerData.paused = false;
	            }
	    } else
	    {
	        g.drawRegion(icons[IMAGE_THIRD], 0, arrowHalfHeight * (playerData.selectedRow - 1), arrowWidth2, arrowHalfHeight, 0, i2, j1 + 30 * screenHeight / 320, 24);
	    }
	    j1 += k;
	    bodyFont.drawText(l, j1, playerData.region1, g, 4);
	    bodyFont.drawText(l, j1 + k,  playerData.region2, g, 4);
	}
	
	/**
	 * When a redraw is pending and ai is given, only the background buffer is updated. Otherwise
	 * it draws the grid, the name field in state 20132, the header, and the popup last so that it
	 * covers the rest.
	 */
	public void paintOverlay(Graphics g, int ai[][])
	{
	    int i = 5 * screenWidth / 240;
	    if(icons[iconIndex] == null)
	    {
	        try
	        {
	            icons[LABEL_CONFIRM] = Image.createImage((new StringBuffer()).append("/").append(LABEL_CONFIRM).append(".png").toString());
	            icons[iconIndex] = Image.createImage((new StringBuffer()).append("/").append(iconIndex).append(".png").toString());
	        } catch(Exception _ex) { }
	    }
	    int j = 90 * screenHeight / 320;
	    // In state 10410 the header area grows to five label lines plus one small line, and the
	    // panel below it is drawn into the buffer once.
	    if(GameCanvas.stateTimer == 10410)
	    {
	        j = (labelFont.getLineHeight() + 3) * 5 + smallFont.getLineHeight() + 28 * screenHeight / 320;
	        if(needsRedraw)
	        {
	            int k = screenHeight - (topMargin + (10 * screenHeight)/320 + j + bottomMargin);
	            barY = topMargin + j + (10 * screenHeight)/320;
	            bufferGraphics.drawImage(createPanelImage(screenWidth, k, 0, false), i, barY, 20);
	            animating = true;
	            needsRedraw = false;
	        }
	    }
	    if(background == null)
	    {
	        background = Image.createImage(screenWidth, screenHeight);
	        bufferGraphics = background.getGraphics();
	    }
	    if(needsRedraw && ai != null)
	    {
	        drawResultTable(ai);
	        if(GameCanvas.stateTimer == 20132)
	        {
	            needsRedraw = false;
	            choices = (new String [] {
	                ""
	            });
	            setPage(-1, choices[0], false);
	            drawResultTable(ai);
	            setInputText(labels2[cancelLabelIndex2], labels2[secondaryLabelIndex]);
	        } else
	        {
	            // 0: new track unlocked, 1: new car unlocked, 2: both
	            int l = -1;
	            // A flag one past the cached count reports a new track. The mask (1 << count) - 1
	            // then keeps only the lowest count bits; for example, a count of 3 gives 0b111 =
	            // 7.
	            if(Track.isFlag(Track.getCachedCount() + 1))
	            {
	                int j1 = 0;
	                for(int l1 = 0; l1 < Track.getCachedCount(); l1++)
	                    j1 += 1 << l1;
	
	                Track.flags &= j1;
	                l = 0;
	                saveSettings();
	            }
	            // Cars are handled the same way, and the result becomes 2 when a track was
	            // unlocked too.
	            if(Car.isAvailable(Car.countCars() + 1, GameCanvas.settings.allowUnlock))
	            {
	                int k1 = 0;
	                for(int i2 = 0; i2 < Car.countCars(); i2++)
	                    k1 += 1 << i2;
	
	                Car.unlockMask &= k1;
	                if(l != -1)
	                    l = 2;
	                else
	                    l = 1;
	                saveSettings();
	            }
	            switch(l)
	            {
	            case 0: // '\0'
	                if(firstName != null)
	                    openMenu((new StringBuffer()).append(firstName).append(labels2[suffixLabelIndex]).toString(),  (new String [] {
	                        labels2[ LABEL_PROMPT ]
	                    }), bodyFont);
	                break;
	
	            case 1: // '\001'
	                if(focusText != null)
	                    openMenu((new StringBuffer()).append(focusText).append(labels2[suffixLabelIndex]).toString(), (new String [] {
	                        labels2[ LABEL_PROMPT ]
	                    }), bodyFont);
	                break;
	
	            case 2: // '\002'
	                if(firstName != null && focusText != null)
	                    openMenu((new StringBuffer()).append(firstName).append(labels2[bothLabelIndex]).append(focusText).append(labels2[separatorLabelIndex]).toString(),(new String [] {
	                        labels2[ LABEL_PROMPT ]
	                    }), bodyFont);
	                break;
	            }
	        }
	        // Returns after drawing to the buffer, so g receives nothing this frame.
	        drawFooter(bufferGraphics);
	        return;
	    }
	    paintGrid(g, i + 5 * screenWidth / 240, topMargin + j + 15 * screenHeight / 320);
	    if(GameCanvas.stateTimer == 20132)
	    {
	        int i1 = bodyFont.getTextWidth("W", false) * 12 + 2;
	        drawField(g, screenWidth / 2, (topMargin + 30 * screenHeight / 320) + bodyFont.getLineHeight(), i1, true, inputText);
	        paintBottomBar(g, 10, 10);
	    }
	    drawHeader(g);
	    paintMenu2(g);

	}
	   
}
