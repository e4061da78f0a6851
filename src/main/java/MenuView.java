/*
 * Draws an overlay menu that slides in over a snapshot of the race screen and lets keys pick a row
 * and, on rows with several entries, one option. paint runs every frame: the first call after
 * needsLayout only sizes the panel and takes the snapshot, and later calls draw the panel and
 * advance the slide. handleKey sets selectedRow, selections and the slide flags. When the
 * slide-out ends, paint either swaps to the labelRows set and slides back in, or clears active, in
 * one case after starting a race.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuView {

  private LevelMap model;
  private RaceScreen screen;
  private String[][] items;
  /**
   * Points at model.states or model.menuSelections rather than a copy, so option changes land in
   * the model. selections[i] is the chosen entry's index in items[i] minus one, because entry 0 is
   * the row label.
   */
  private byte[] selections;
  private BitmapFont font;
  private int height;
  private int width;
  private int separatorWidth;
  private int stepCount;
  private long startTime = 0L;
  public boolean needsLayout;
  private Image background;
  public Graphics backBuffer;
  public boolean sliding;
  public boolean scrolling;
  /**
   * When the slide-out ends: 0 swaps to the labelRows items and slides back in; 1 closes the menu;
   * 2 closes it after starting a race for the saved row.
   */
  public int exitAction;
  private int slideStart;
  private int topY;
  /**
   * Horizontal slide offset: cw is fully off screen to the right and 0 is in place. Select is
   * accepted only at 0.
   */
  public int offsetX = -1;
  private int slideSpeed;
  public int slideDistance;
  private int animFrame;
  private int selectedRow;
  /**
   * True only after a frame with no handled key, so a held key moves the selection once per press.
   */
  private boolean keyHeld;
  public boolean active = true;
  public boolean selectPending;
  public boolean firstPress = true;
  private int savedRow;

  public MenuView(LevelMap model, RaceScreen screen) {
    this.model = model;
    this.screen = screen;
    setItems(false);
    this.font = BitmapFont.load(null, 1);
    this.separatorWidth = this.font.getTextWidth(" ", false);
    needsLayout = true;
  }

  public void paint(Graphics g)
  {
    int cw=g.getClipWidth();
    int ch=g.getClipHeight();
    // Scales with clip width: 240 gives 10 and 176 gives 7.
    int borderSize = 10 * cw / 240;
    int step =4;
    if (needsLayout) {
      this.width = cw; 
      // Each row takes one line height plus a quarter border, with a full border above and below.
      // For example, 5 rows of 16 px at border 10 give 5*18+20 = 110.
      this.height = (this.items.length * (this.font.getLineHeight() + borderSize / 4) + borderSize * 2);
      if(this.background == null) {
        // translucent black overlay drawn over the rendered screen
        int[] vertColors = new int[cw*step];
        for(int i=0;i<vertColors.length;i++) vertColors[i]=0xB2000000;
        background=Image.createImage(cw, ch);
        backBuffer = background.getGraphics();
        this.screen.render(backBuffer,0);
        // that render handed this menu a frame without keys; the soft key that opened it may still be held
        firstPress = true;
        for(int i=0;i<ch;i+=step) backBuffer.drawRGB(vertColors, 0, cw, 0, i, cw, step, true);
      }
      // For cw 240 the panel enters at 30 px per frame from offset 240 and snaps to 0 once the
      // offset passes -7. The slide-out runs from 0 until it reaches 270.
      this.slideDistance = (cw / 32);
      this.slideSpeed = (cw / 8);
      this.slideStart = this.slideDistance;
      this.scrolling = true;
      this.offsetX = cw;
      needsLayout = false;
      // The layout frame draws nothing; drawing starts on the next call.
      return;
    }
    this.topY = ((ch - this.height) / 2);
    g.drawImage(background, 0, 0, 20);
    g.setColor(6052958);
    g.fillRoundRect(this.slideStart + this.offsetX, this.topY, this.width, this.height, 5, 5);
    g.setColor(1710620);
    g.fillRoundRect(this.slideStart + this.offsetX + cw / 8, this.topY + borderSize / 2, this.width, this.height - borderSize, 5, 5);
    this.font.selectPage(8405008);
    this.font.drawText(5 * cw / 240, ch - this.font.getLineHeight() - 2, this.model.langStrings[this.model.idxSelect], g, 20);
    this.font.drawText(cw - 5 * cw / 240 - this.font.getTextWidth(this.model.langStrings[this.model.idxBack], false), ch - this.font.getLineHeight() - 2, this.model.langStrings[this.model.idxBack], g, 20);

    for (int i = 0; i < this.items.length; i++) {
    	int color = 16777215;
    	int colorHilight = 8405008;
    	int lineX = this.slideStart + this.offsetX + cw / 8 + borderSize * 2;
    	int cycle;
        if (i == this.selectedRow) {
        	color = 0;
        	colorHilight = 8405008;
        	g.setColor(16749824); 
        	g.fillRoundRect(lineX - borderSize, this.topY + borderSize, cw, this.font.getLineHeight(), 5, 5);
        	g.fillRoundRect(this.slideStart + this.offsetX + 5 * cw / 240, this.topY + borderSize, cw / 8 - 10 * ch / 320, this.font.getLineHeight(), 5, 5);
        	// animFrame runs 0..5, so cycle goes 0,0,1,1,2,2. Cycle 0 draws no pulse, and 1 and 2
        	// draw an inner box inset by 2 or 4 px; it advances only while the panel is at rest.
        	cycle = this.animFrame / 2 % 3;
        	if ((this.scrolling == false) && (this.sliding == false)) {
        		if (cycle != 0) {
        			g.setColor(16765442);
        			g.fillRoundRect(this.slideStart + this.offsetX + 5 * cw / 240 + cycle * 2, this.topY + borderSize + cycle * 2, cw / 8 - 10 * ch / 320 - cycle * 4, this.font.getLineHeight() - cycle * 4, 5, 5);
        		}
        		this.animFrame += 1;
        		if (this.animFrame > 5)
        		{
        			this.animFrame = 0;
        		}
        	}
        }  else if((i == 1) && (this.model.restartEnabled == false)) {
        	color = 0;
        }
        String[] lineItems = this.items[i];
        for (int j = 0; j < lineItems.length; j++) {
	        if(sliding) {
	          if(i == this.selectedRow) {
	            color = 0;
	            if(j-1 == this.selections[i]) {
	              colorHilight = 0;
	            }
	            else {
	              colorHilight = 8405008;
	            }
	          }
	          else {
	            color = 16777215;
	            colorHilight = 8405008;
	          }
	        }
          // The label (entry 0) and the chosen option use color, and the other options use the
          // highlight color. For example, selections[i] of 1 picks entry 2.
          if(((j-1 == this.selections[i]) || (j == 0)))
            font.selectPage(color);
          else {
            font.selectPage(colorHilight);
          }
          
          if((j-1==this.selections[i]) && (lineItems.length==1)) {
            font.selectPage(color);
          }
          font.drawText(lineX, topY+borderSize, lineItems[j], g, 20);
          lineX += font.getTextWidth(lineItems[j], false)+separatorWidth;
        }
        topY += this.font.getLineHeight() + borderSize / 4;
      }
      if(scrolling) {
        offsetX -= slideSpeed;
        if(offsetX <= -slideDistance) {
          offsetX = 0;
          scrolling = false;
        }
      }
      if(sliding) {
        offsetX += slideSpeed;
        // exitAction 2 first restores the saved main-menu row through setItems(false), then starts
        // a race only for rows 1 to 4.
        if(offsetX >= cw+slideSpeed) {
          offsetX = cw;
          sliding = false;
          if(exitAction != 0) {
            if(exitAction == 2) {
              setItems(false);
              if(this.selectedRow == 2)RaceScreen.instance.begin(2);
              if(this.selectedRow == 1)RaceScreen.instance.begin(1);
              if(this.selectedRow == 3)RaceScreen.instance.begin(3);
              if(this.selectedRow == 4)RaceScreen.instance.begin(4);
              
            }
            active = false;
            BitmapFont.clearCache();
            BitmapFont.releaseCrcTable();
          }
          else {
            // exitAction 0 opens the submenu with exitAction 1, so leaving it while
            // menuSelections[0] is not 1 closes the menu.
            exitAction = 1;
            setItems(true);
            needsLayout = true;
          }
        }
      }
    }

  public void handleKey(int keys) {
    // Any frame without bit 0x100 clears firstPress, so select counts only after that bit has been
    // released once.
    if ((keys & 0x100) == 0) {
      this.firstPress = false;
    }
    // 0x2 moves selectedRow back one and 0x40 forward one, clamped to the row range. 4 and 32 step
    // the option, and their direction swaps when items has a single row.
    if ((keys & 0x2) != 0) {
      if (this.keyHeld) {
        this.selectedRow -= 1;
        if (this.selectedRow < 0) {
          this.selectedRow = 0;
        }
      }
      this.keyHeld = false;
    } 
    else if ((keys & 0x40) != 0) {
      if (this.keyHeld) {
        this.selectedRow += 1;
        if (this.selectedRow >= this.items.length) {
          this.selectedRow = (this.items.length - 1);
        }

      }

      this.keyHeld = false;
    }
    else if ((offsetX==0)&&((keys&256)!=0)) {
      if(!firstPress) {
        selectPending=true;
        keyHeld = false;
      }
    }
    else if ((keys&4)!=0) {
      if (keyHeld) {
        if(items.length==1) {
          selections[selectedRow]-=1;
          if(selections[selectedRow]<0) selections[selectedRow]=0;
        }
        else {
          selections[selectedRow]+=1;
          // length-2 is the last option index because entry 0 is the label, so a row of 4 entries
          // allows 0 to 2.
          if(selections[selectedRow]>=items[selectedRow].length-1) selections[selectedRow]=(byte)(items[selectedRow].length-2);
        }
      }
      keyHeld = false;
    }
    else if ((keys&32)!=0) {
      if (keyHeld) {
        if(items.length==1) {
          selections[selectedRow]+=1;
          if(selections[selectedRow]>=items[selectedRow].length-1) selections[selectedRow]=(byte)(items[selectedRow].length-2);
        }
        else {
          selections[selectedRow]-=1;
          if(selections[selectedRow]<0) selections[selectedRow]=0;
        }
      }
      keyHeld = false;
    }
    else {
      // A frame with no direction key re-arms keyHeld and applies any pending select.
      keyHeld = true;      
      // Select takes effect on release. In the default menu, row 0 opens the submenu and rows 2 to
      // 4 (or row 1 when restartEnabled) exit; any other row cancels the slide.
      if(selectPending) {
          selectPending = false;
          sliding = true;
          if(this.items==model.buttonLabels) {
            if(this.selectedRow==0) {
              exitAction = 1;
            } else if((this.selectedRow==2)||(this.selectedRow==3)||(this.selectedRow==4)||((this.selectedRow ==1)&&(model.restartEnabled==true))) {
              exitAction = 0;
            } else {
              sliding = false;
            }
          }
          else {
            // In the submenu, only menuSelections[0] equal to 1 switches to exitAction 2;
            // otherwise exitAction keeps the 1 set when the submenu opened.
            if(model.menuSelections[0]==1) {
              exitAction = 2;
            }
          }
        } 
    }
  }

  /**
   * Swaps between the main set (buttonLabels with states) and the submenu set (labelRows with
   * menuSelections). savedRow keeps the main row across the submenu, which always opens at row 0
   * with its first option reset to 0.
   */
  private void setItems(boolean showMenuItems) {
    if (showMenuItems) {
      this.items = this.model.labelRows;
      this.savedRow = this.selectedRow;
      this.selectedRow = 0;
      this.selections = this.model.menuSelections;
      this.selections[0] = 0;
    }
    else {
      this.items = model.buttonLabels;
      this.selections = model.states;
      this.selectedRow = this.savedRow;
    }

    this.startTime = 0L;
    this.stepCount = 0;
  }
}
