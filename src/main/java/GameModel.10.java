import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameModel {

    public int screenWidth, screenHeight;
    public int offsetX, offsetY, textScrollX, textScrollY, tickCount, keyCode;
    public Season activeView;
    public String[] labels;
    public int pageIndex=0;
    public int targetPage;
    public BitmapFont smallFont, bodyFont, labelFont;
    public static PlayerSave playerData;
    public static int selectedPage;
    public int scrollStep;
    public Image background;
    public Graphics bufferGraphics;
    public boolean needsRedraw = true;
    public String[] labels2;
    public String[] hintLabels;
    public int topMargin, bottomMargin;
    public int selectedIndex2 = 0;
    public boolean isBusy = false;
    public int blinkCounter, actionTimer = -2;
    public boolean confirmed = false;
    public int menuState;
    public int[] layoutRects;

    /**
     * Rows 1 to 3 show a pending value from playerData at x=180*screenWidth/240 and
     * y=(60+40*row)*screenHeight/320, so row 1 on a 240x320 screen is at (180, 100). Null or empty
     * values show the cancelled label, and any other row draws nothing. Integer.parseInt throws on
     * non-numeric text.
     */
    public void drawItemRow(Graphics g,int row)     {
    	switch(row){
	    	case 1:
		    	  String data1=playerData.getPendingValue((byte) 3);
		          if(data1!=null && data1.length()>0){
			    	  // The stored value is a 1-based index into hintLabels.
			    	  int sp=Integer.parseInt(data1);
			          bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320, hintLabels[sp-1], g, 1);
		          }else{
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320,labels2[LABEL_STATUS_CANCELLED],g, 1);
		          }
	              break;
	          case 2:
		          data1=playerData.getPendingValue((byte) 1);
		          if(data1!=null && data1.length()>0){
			          // Only the bits above the low 8 select the car. For example, 0x0305 gives
			          // car 3.
			          Car carSpec = new Car(Integer.parseInt(data1)>>8);
			          bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320,carSpec.description, g, 1);
		          }else{
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320,labels2[LABEL_STATUS_CANCELLED],g, 1);
		          }
	              break;
	          case 3:
	           	  data1=playerData.getPendingValue((byte) 4);
		          if(data1!=null && data1.length()>0){
			          Racer racerSpec = new Racer(Integer.parseInt(data1));
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320, racerSpec.racerName, g, 1);    
		          }else{
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320, labels2[LABEL_STATUS_CANCELLED], g, 1);
		          }
	              break;
	    }
    }

    public final int LABEL_BACK;
    public final int LABEL_NEXT;
	public final int frameImageId;
	public final int arrowImageId;
	public final int IMAGE_FIRST;
	public final int IMAGE_SECOND;
	public final int barImageId;
	public final int panelImageId;
	public final int iconSlotH;
	public final int extraImageIndex;
	public Image[] icons;
    public Image[] arrowImages = new Image[2];
    
	public final int labelIndexU;
	public final int cancelLabelKey;
	public final int closeButtonText;
	public final int hintLabelKey;
	public final int LABEL_YES;
	public final int LABEL_NO;
	public final int LABEL_CONTINUE;
	public final int scoreLabelIndex;
	public final int columnRankIndex;
	public final int oneStarKey;
	public final int sideRightText;
	public final int sideBothText;
	public final int sectionTitleIndex;
	public final int columnCountIndex;
	public final int labelIndexCB;
	public final int LABEL_STATUS_CANCELLED;
	public final int buyLabelKey;
    public final int freeLabelKey;
	public final int levelKey;
	public final int labelIndexCH;
	public final int labelIndexCI;
	public final int buyActionKey;
	public final int buyDetailKey;
	public final int appNameKey;
           
	/**
	 * A non-negative result from updateMenu means a dialog answer was chosen. The busy flag and
	 * timer are reset before acting on it.
	 */
	public void updateFrame(){
	    int loadKey = updateMenu();
	    if (loadKey>-1) {
			actionTimer=-2;
			isBusy=false;	    
			if(Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText!=null){
				if(blinkCounter==1){
					GameScreen.getInstance().stop();
				}else{
					try {
						GameScreen.midlet.platformRequest(Texts.hintText);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The app stops whether or not platformRequest threw.
					GameScreen.getInstance().stop();
				}				
			}else{
				
				if(blinkCounter==1){
					saveSettings();
					GameScreen.getInstance().stop();
				}else{
					GameScreen.setState(12);
					needsRedraw=true;
				}
			}
		} else {
	        // Input is ignored while busy or after settings report finished.
	        if(isBusy || GameScreen.settings.finished){
	        	return;
	        }
	        // returnState is bumped first so the menu labels and marquee are built only on the
	        // first frame after returning here.
	        if (GameScreen.returnState == 0) {
	        	GameScreen.returnState++;
	        	setLabels("", "");
	        	buildMenuOptions();
	            clearMarquee();
	    		int[] xPositions = new int[labels.length];
	    		int[] yPositions = new int[labels.length];
	    		int[] pageIndices = new int[labels.length];
	    		int[] widths = new int[labels.length];
	    		for(int i=0;i<labels.length;i++){
	    			xPositions[i]=screenWidth/2;
	    			yPositions[i]=263*screenHeight/320;
	    			pageIndices[i]=0xFFA629;
	    			// Marquee text is kept clear of both arrows plus a 15-pixel gap on each side.
	    			widths[i]=screenWidth-(15+arrowWidth)*2;
	    		}
	    		initMarquee(labels, xPositions, yPositions, widths, smallFont, pageIndices);
	    	}
	    	if (GameScreen.isPressed(1114144, 1)) {
	        	menuState = -1;
	        	needsRedraw = true;
	        	layoutRects=null;
	        	boolean load=false;	        		
	        	// With no buffer the selection is read one page later, so page is at least 1 and
	        	// case 0 (which hands the buffer to activeView) is reached only when a buffer
	        	// exists.
	        	int page=GameScreen.getInstance().buffer!=null?this.selectedIndex2:this.selectedIndex2+1;
		       	// Page 5 leaves the current sound state alone; every other page re-enables sound
		       	// and stops what is playing.
		       	if(page!=5){
	        		SoundManager.setEnabled(true);
	        		SoundManager.stopAll();
	        	}
	        		
	        	switch (page) {
				case 0:
	                if(Texts.hintText==null ){
	                   	GameScreen.settings.muted=false;
	       				GameScreen.setState(1);
						activeView.setImage(GameScreen.getInstance().buffer);
		              	GameScreen.setPendingState(104);
		              	load=true;		              		
	                }
	                break;
				case 1:
	               	if(Texts.hintText==null ){
	                   	GameScreen.settings.muted=false;
	       				GameScreen.setState(1);
		              	GameScreen.setPendingState(100);
		              	load=true;		              		
	                }else{
	                   	GameScreen.settings.muted=true;
		              	GameScreen.setState(2);
		              	GameScreen.setPendingState(201);
		              	load=true;		              		
	                }
	                break;
				case 2: 
	                if(Texts.hintText==null){
	                   	GameScreen.settings.muted=true;
		              	GameScreen.setState(2);
		              	GameScreen.setPendingState(201);
		              	load=true;		              		
	                }else{
	                   	GameScreen.setState(4);
	              		GameScreen.setPendingState(400);
		              	load=true;
	                }
	                break;
				case 3:
	                if(Texts.hintText==null){
	                   	GameScreen.setState(4);
	              		GameScreen.setPendingState(400);
		              	load=true;		              		
	                }else{
	                   	GameScreen.setState(4);
	              		GameScreen.setPendingState(400);
	                   	GameScreen.stateTimer = 40020;
		              	load=true;                    	
	                }
	                break;
				case 4:
	                if(Texts.hintText==null){
		                GameScreen.setState(4);
		            	GameScreen.setPendingState(400);
	                   	GameScreen.stateTimer = 40020;
			            load=true;		              		
	                }else if(Texts.nameText!=null && Texts.hintText==null || Texts.hintText!=null && Texts.nameText!=null){
	                   	load=true;
	                   	showLevelReward();
	                }else if(Texts.hintText!=null && Texts.nameText==null || Texts.hintText==null && Texts.nameText==null){
	                   	showFallbackScreen();
	                }
	                break;
				case 5:
					if(Texts.hintText==null){
		                if(Texts.nameText!=null && Texts.hintText==null || Texts.hintText!=null && Texts.nameText!=null){
		                   	load=true;
		                   	showLevelReward();
		                }else if(Texts.hintText!=null && Texts.nameText==null|| Texts.hintText==null && Texts.nameText==null){
		                   	showFallbackScreen();
		                }
					}else{
		                if(Texts.nameText!=null && Texts.hintText==null || Texts.hintText!=null && Texts.nameText!=null ){
		                   	showFallbackScreen();
		                }else if(Texts.hintText!=null && Texts.nameText==null){
		                   	load=true;
		                   	showPurchasePrompt();
		                } 
	                }
	                break;
				case 6:
					if(Texts.hintText==null){
		                if(Texts.nameText!=null && Texts.hintText==null || Texts.hintText!=null && Texts.nameText!=null ){
		                   	showFallbackScreen();
		                }else if(Texts.hintText!=null && Texts.nameText==null){
		                   	load=true;
		                   	showPurchasePrompt();
		                } 
					}else{
		                if(Texts.hintText!=null && Texts.nameText!=null ){
		                   	load=true;
		                   	showPurchasePrompt();
		                }else if(Texts.hintText==null && Texts.nameText==null){
		                   	showFallbackScreen();
		                } 
					}
	                break;
				case 7:
					 if(Texts.hintText!=null && Texts.nameText!=null ){
	                   	load=true;
	                   	showPurchasePrompt();
	                 }else if(Texts.hintText==null && Texts.nameText==null){
	                   	showFallbackScreen();
	                 } 
	                 break;
	            }
		       	// Clearing through frameImageId matters: drawCarousel reloads the whole
		       	// LABEL_BACK..frameImageId range and the arrows only when icons[frameImageId] is
		       	// null.
		       	if(load){
				    for (int i = LABEL_BACK; i <= frameImageId; i++) {
				        icons[i] = null;				        
				    }
		   			arrowImages[0]=null;
		    		arrowImages[1]=null;
		       	}
	        } else if(GameScreen.isPressed(524288, 1)){
			    showFallbackScreen();
			}
	        handleNavKeysB();
	        // these keys overwrite the track and car unlock flags
	        if (GameScreen.isPressed(2, 1)) {
	       	    Track.flags = 65793L;
			    saveSettings();
			}
			if (GameScreen.isPressed(8, 1)) {
			    Car.unlockMask = 1;
				saveSettings();
			}
			if (GameScreen.isPressed(0x80, 1)) {
			    Track.flags = 268435455L;
				saveSettings();
			}
			if (GameScreen.isPressed(0x200, 1)) {
				Car.unlockMask = 0xFF;
				saveSettings();
			}
	    }
	}
	private void showLevelReward(){
        // A reward screen needs cashText and timeText to be both "2" or both "1", plus a nameText.
        // Otherwise the fallback is shown.
        if((Texts.cashText.equals("2") && Texts.timeText.equals("2") && Texts.nameText!=null) || (Texts.cashText.equals("1") && Texts.timeText.equals("1") && Texts.nameText!=null)){
        	GameScreen.setState(6);
        	GameScreen.setPendingState(500);
        	GameScreen.stateTimer = 50010;
      	    needsRedraw=true;
        }else{
        	showFallbackScreen();
        }		
	}
	private void showPurchasePrompt(){
		 // With both values "2" the hint text is passed to platformRequest and the app stops. With
		 // both "1" state 7 is entered.
		 if(Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText!=null ){
     		try {
				GameScreen.midlet.platformRequest(Texts.hintText);
			} catch (Exception e) {
				e.printStackTrace();
			}
 			GameScreen.getInstance().stop();
 		}else if(Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText!=null ){
 			GameScreen.setState(7);
 			GameScreen.setPendingState(600);
 			GameScreen.stateTimer = 60010;
 			needsRedraw=true;
 		}else {
 			showFallbackScreen();
 		}		
	}

	private void showFallbackScreen(){
		// menuState is set to 8 before branching, so it stays 8 even when state 7 is entered.
		this.menuState=8;
		if(Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText!=null ){
			openMenu(labels2[buyActionKey], new String[] {labels2[buyDetailKey], labels2[buyLabelKey]},bodyFont);
		}else if(Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText!=null ){
			GameScreen.setState(7);
			GameScreen.setPendingState(600);
			GameScreen.stateTimer = 60020;
			needsRedraw=true;
	     }else {
	    	 openMenu(labels2[freeLabelKey], new String[] {labels2[LABEL_YES], labels2[LABEL_NO]},bodyFont);
	     }
	}

    public void drawPageBackground(Graphics g) {
    	g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        loadImage(LABEL_BACK);
        g.drawImage(icons[LABEL_BACK], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        
    }
    public void drawCachedFrame(Graphics g) {
        // On a redraw frame the page is only rendered into the off-screen image and nothing
        // reaches g. The following call copies it with anchor 20, which is TOP|LEFT.
        if (needsRedraw) {
        	if(background==null){
        		background= Image.createImage(screenWidth, screenHeight);
		    	bufferGraphics=background.getGraphics();	
        	}
        	needsRedraw = false;
        	g.setClip(0, 0, screenWidth, screenHeight);
        	drawPageBackground(bufferGraphics);    
    	    // The back and next images are dropped right after drawing to save memory; the frame
    	    // image is kept.
    	    icons[LABEL_BACK]=null;
    	    icons[LABEL_NEXT]=null;
    	    if(icons[frameImageId]==null){
				try {
					icons[frameImageId] = Image.createImage("/"+frameImageId+".png");
				} catch (Exception e) {}
			}
			bufferGraphics.drawImage(icons[frameImageId],screenWidth,260*screenHeight/320,Graphics.RIGHT|Graphics.TOP);
            return;
        } else { 
            g.drawImage(background, 0, 0, 20);
        }    }

	public String errorText = null;
	public int arrowX=10,arrowDirection=-1,arrowWidth=0,arrowHeight=0;
	public byte pressState=0;
	public void drawCarousel(Graphics g) {
		
		// load the menu images and arrows on first use
		if(icons[frameImageId]==null){
			// Slots IMAGE_FIRST..iconSlotH are released before the menu images "/<index>.png" and
			// arrows "/arr_<n>.png" are loaded.
			for (int i = IMAGE_FIRST; i <=iconSlotH; i++) {
		    	icons[i] =null;
		    }
			for (int i = LABEL_BACK; i <=frameImageId; i++) {
				try {
					icons[i] = Image.createImage("/"+i+".png");
				} catch (Exception e) {}
			}
			for (int i = 0; i < 2; i++) {
				if (arrowImages[i] == null) {
					try {
							arrowImages[i] = Image.createImage("/arr_" + i + ".png");
						} catch (Exception e) {}
				}
			}
			arrowWidth=arrowImages[0].getWidth();
			arrowHeight=arrowImages[0].getHeight();		
		}
        if(GameScreen.getInstance().loadingImageBack == null){
		    try {
				 GameScreen.getInstance().loadingImageBack=Image.createImage("/ld2.png");
			} catch (Exception e) {
			}
		}
		// The first frame after returning only resets the selection and builds labels if there are
		// none yet, without drawing.
		if(GameScreen.returnState == 0){
			if(background==null){
        		background= Image.createImage(screenWidth, screenHeight);
		    	bufferGraphics=background.getGraphics();	
        	}
			GameScreen.getInstance().levelIndex=0;
			pageIndex=0;
			selectedIndex2 = 0;
			if(labels==null){			
            	buildMenuOptions();           	
    	        clearMarquee();
    			int[] xPositions = new int[labels.length];
    			int[] yPositions = new int[labels.length];
    			int[] pageIndices = new int[labels.length];
    			int[] widths = new int[labels.length];
    			for(int i=0;i<labels.length;i++){
    				xPositions[i]=screenWidth/2;
    				yPositions[i]=263*screenHeight/320;
    				pageIndices[i]=0xFFA629;
    				widths[i]=screenWidth-(15+arrowWidth)*2;
    			}
    			initMarquee(labels, xPositions, yPositions, widths, smallFont, pageIndices);
			}
		}else{
			drawCachedFrame(g);
		    //draw labels
		    drawPages(g);
		    if(errorText!=null){
			    g.setClip(0, 0, screenWidth, screenHeight);
				bodyFont.selectPage(0xFFFFFF);
				bodyFont.drawText(screenWidth-(bodyFont.getTextWidth(errorText,false)+10*screenWidth/240), screenHeight-(bodyFont.getLineHeight()+10), errorText, g, Graphics.LEFT);
			}else{
			     // The first frame with no error text only sets it, so the text appears from the
			     // next frame onward.
			     errorText="1.0.2";
			}
		

			// draw the small triangle in the bottom left corner
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFA629);
			int x = 10;
			// Five lines of widths 11, 9, 7, 5, 3 from y=screenHeight-10 down to screenHeight-6
			// form a downward triangle centred at x=10.
			for (int i = 5; i > 0; i--)
			    g.drawLine(x - i, screenHeight - 5 - i, x + i, screenHeight - 5 - i);
	
	        if(Texts.hintText!=null){   
	    	    smallFont.selectPage(0xFFA629);
                // The app name sits 30 scaled pixels above centre, and the level hint for
                // selectedPage sits one small-font line below it.
                smallFont.drawText(screenWidth/2, (screenHeight/2)-30*screenHeight/320, labels2[appNameKey], g, Graphics.HCENTER);            
                labelFont.selectPage(0xFFA629);
                labelFont.drawText(screenWidth/2, (screenHeight/2)-30*screenHeight/320+smallFont.getLineHeight(), Texts.levelHints[selectedPage], g, Graphics.HCENTER);            
	        }
			
	    	drawFooter(g);
		
	    }

	}
	
	public void drawPages(Graphics g) {
		drawScrollingBackdrop(g);
		smallFont.selectPage(0xFFA629);
		if(pageIndex==0){						
			// draw marquee text
		    paintMarquee(g,selectedIndex2);
		}else{
			// The clip keeps sliding labels between the arrows. On a 240-wide screen with 10-pixel
			// arrows it spans x 25..215, the same width given to the marquee.
			g.setClip(15+arrowWidth, 263*screenHeight/320, screenWidth-(15+arrowWidth)*2, smallFont.getLineHeight());
			if(pageIndex>0){
				// pageIndex is the slide offset of the label strip. It moves 5 toward zero each
				// frame and snaps to 0 once it is within 5, drawing the selected label alone for
				// that frame.
				pageIndex-=5;
				if(pageIndex<5){
					pageIndex=0;
					smallFont.drawText(screenWidth/2-5, 263*screenHeight/320, labels[selectedIndex2], g, Graphics.HCENTER);
					return;
				}
				// Neighbours wrap: left of the first label is the last one, and right of the last
				// is the first.
				if(selectedIndex2==0){
					smallFont.drawText(pageIndex-(60*screenWidth/240), 263*screenHeight/320, labels[labels.length-1], g, Graphics.HCENTER);
				}else{
					smallFont.drawText(pageIndex-(60*screenWidth/240), 263*screenHeight/320, labels[selectedIndex2-1], g, Graphics.HCENTER);					
				}
			}else if(pageIndex<0){
				pageIndex+=5;
				if(pageIndex>-5){
					pageIndex=0;					
					smallFont.drawText((screenWidth/2+5), 263*screenHeight/320, labels[selectedIndex2], g, Graphics.HCENTER);
					return;
				}
				if(selectedIndex2==labels.length-1){
					smallFont.drawText((screenWidth/2+(60*screenWidth/240))*2+pageIndex, 263*screenHeight/320, labels[0], g, Graphics.HCENTER);
				}else{
					smallFont.drawText((screenWidth/2+(60*screenWidth/240))*2+pageIndex, 263*screenHeight/320, labels[selectedIndex2+1], g, Graphics.HCENTER);										
				}
			}
	        smallFont.drawText(screenWidth/2 + (60*screenWidth/240)+pageIndex, 263*screenHeight/320, labels[selectedIndex2], g, Graphics.HCENTER);			
		}
        g.setClip(0,0,screenWidth,screenHeight);
	   
	}

	private void drawScrollingBackdrop(Graphics g){

		g.setClip(0, 0, screenWidth, screenHeight);
		
		if(arrowImages == null){ 
			return; 
		}
		if(arrowImages[0] != null && arrowImages[1] != null){ 
			int h=263*screenHeight/320;
			// the arrows bounce between 8 and 15 pixels from the screen edges
			arrowX+=arrowDirection;
		    // The direction flips as soon as arrowX leaves 8..15, then the clamp pulls it back.
		    // For example, arrowX 8 with direction -1 becomes 7, the direction turns to +1, and
		    // arrowX is clamped to 8.
		    arrowDirection=arrowX>=8 && arrowX<=15? arrowDirection:-arrowDirection;
			arrowX= arrowX<8?8:arrowX;
			arrowX= arrowX>15?15:arrowX;
			// The left arrow switches to the second image only while pageIndex is negative, and
			// the right arrow only while it is positive.
			Image l=pageIndex>=0?arrowImages[0]:arrowImages[1];
			Image r=pageIndex<=0?arrowImages[0]:arrowImages[1];
			g.drawRegion(l, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_NONE, arrowX, h, Graphics.TOP|Graphics.LEFT);
			g.drawRegion(r, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_MIRROR, screenWidth-arrowWidth-arrowX, h, Graphics.TOP|Graphics.LEFT);	
			return;
		}
	}

	public void drawResultScreen(Championship champ) {
		if (needsRedraw) {    		
			needsRedraw = false;
			bufferGraphics.setColor(0);
			bufferGraphics.setClip(0, 0, this.screenWidth, screenHeight);
			bufferGraphics.fillRect(0, 0, this.screenWidth, screenHeight);
			
			setTexts(labels2[levelKey],champ.name);			
			int ofs = 5*this.screenWidth/240;
			int y=topMargin+5*screenHeight/320;
			int wid = this.screenWidth;
			// Panel height is five label lines with 3 pixels spacing each, one small-font line,
			// and 28 scaled pixels.
			int hi = (labelFont.getLineHeight()+3)*5 + smallFont.getLineHeight() + 28*screenHeight/320;
			int hi2=screenHeight-(y+hi+5*screenHeight/320+bottomMargin);
			// The four layout heights always add up to screenHeight: top margin, upper panel plus
			// gap, the remainder, and bottom margin.
			layoutRects=new int[]{topMargin,hi+10*screenHeight/320,screenHeight-(hi+10*screenHeight/320)-topMargin-bottomMargin,bottomMargin};			

			Image portraitFrame = createPanelImage(wid, hi, bodyFont.getLineHeight()+5*screenHeight/320, true);
		    bufferGraphics.drawImage(portraitFrame, ofs, y, Graphics.TOP|Graphics.LEFT);
			bodyFont.selectPage(0xFFA629);    
			bodyFont.drawText(ofs+15*this.screenWidth/240, y+5*screenHeight/320,labels2[sectionTitleIndex], bufferGraphics, Graphics.LEFT);			
			int yOfs2 = y+(smallFont.getLineHeight() + 15*screenHeight/320);
		    for (int x = 0; x < champ.period; x++) {
		    	int iconTrack=champ.opponents[x].trackId;
		    	Track track = new Track(iconTrack,GameScreen.settings.instances);
                labelFont.selectPage(0xFFFFFF);
                labelFont.drawText(ofs+15*this.screenWidth/240, yOfs2, track.trackName, bufferGraphics, Graphics.LEFT);
                yOfs2+=labelFont.getLineHeight()+1;
		    }
		    try {
				 // The extra image is loaded, drawn and released on every redraw.
				 icons[extraImageIndex]= Image.createImage("/"+extraImageIndex+".png");
			} catch (Exception e) {}
		    bufferGraphics.drawImage(icons[extraImageIndex],this.screenWidth,topMargin+5*screenHeight/320,Graphics.RIGHT|Graphics.TOP);
		    icons[extraImageIndex] =null;
		    
		    Image prizePanel = createPanelImage(this.screenWidth, hi2, 0, false);
		    bufferGraphics.drawImage(prizePanel, ofs, topMargin+hi+10*screenHeight/320, Graphics.TOP|Graphics.LEFT);
			setLabels(labels2[LABEL_CONTINUE],labels2[labelIndexCH]);			

			String[] currency = new String[] { "1st", "2nd", "3rd", "4th","5th","6th" }; 
			Award res = new Award(champ.awardId);			 
			String[] pots = { "0", "0", "0" };		
			if (res.popularity != null) {
	            pots = StringUtils.splitTrimmed(res.popularity, ',');
			}
			String[] pots2 = { "0", "0", "0" };
		 	if (res.bonus != null) {
				pots2 = StringUtils.splitTrimmed(res.bonus, ',');
		 	}
		 	String[] se = new String[2];
	 		se[0] = labels2[columnRankIndex];
	 		se[1] = labels2[columnCountIndex];
 		
			// Table rows follow the number of popularity entries (3 by default), but cells come
			// only from the rank names and the bonus list. Missing bonus entries show "$0".
			String[][] tm = new String[pots.length][se.length];
			for (int i = 0; i < pots.length; i++) {
				tm[i][0] = currency[i];
				if (i < pots2.length) tm[i][1] = ("$" + pots2[i]);
				else tm[i][1] = "$0";
			}
			
            bodyFont.selectPage(0xFFFFFF);
            setupGrid(this.screenWidth-(15*this.screenWidth/240), hi2-(10*screenHeight/320), tm, se, null, new short[] { 296, 316 }, (byte) 1, bodyFont, -1);
            drawSoftKeys(bufferGraphics);	        
		
		}
	}

	public void drawLevelCard(EventInfo event) {
		if (needsRedraw) {
			needsRedraw = false;
			
			int uSD=event.trackId;	        
	        Track sib = new Track(uSD,GameScreen.settings.instances);
			bufferGraphics.setColor(0);			
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);		
	        
	        // While muted the title has no track name.
	        if(GameScreen.settings.muted){
	        	setTexts(labels2[labelIndexCB],null);
	        }else{
	        	setTexts(labels2[levelKey],sib.trackName);
	        }
            int ofs=5*screenWidth/240;
            int y=topMargin+5*screenHeight/320;
            int height=116*screenHeight/320;
            int hi2=screenHeight-(y+height+5*screenHeight/320+bottomMargin);
			layoutRects=new int[]{topMargin,height+10*screenHeight/320,screenHeight-(height+10*screenHeight/320)-topMargin-bottomMargin,bottomMargin};			
		    bufferGraphics.drawImage(createPanelImage(screenWidth, height, 0, false), ofs, y, Graphics.TOP|Graphics.LEFT);
			
		    // the bar image holds three frames side by side, one per region
		    int imageW=icons[barImageId].getWidth()/3;	
		    bufferGraphics.setClip(ofs+5*screenWidth/240, y+5*screenHeight/320, imageW, icons[barImageId].getHeight());		    
	        // Shifting the image left by imageW*(region-1) puts the region's frame inside the
	        // one-frame clip. For example, a 90-pixel bar with region 3 is drawn 60 pixels left.
	        bufferGraphics.drawImage(icons[barImageId], ofs+5*screenWidth/240-imageW*(sib.region-1), y+5*screenHeight/320, 20);
		    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

		    textScrollX=0;
			textScrollY=0;
		    String mL;	        
		    switch (sib.region) {
	            case 1:		    		
	            	mL=labels2[oneStarKey];
		            break;
	            case 2:
	            	mL=labels2[sideRightText];
			    	break;
			    // Any region other than 1 or 2 uses the both-sides label.
			    default:
			    	mL=labels2[sideBothText];
		            break;
		    }
		    drawLabelRow(bufferGraphics, mL, null, 20*screenWidth/240, y+icons[barImageId].getHeight()+10*screenHeight/320, sib.region-1);		

            int ofs2=5*screenWidth/240;
            Image imagePrtlt2=createPanelImage(screenWidth, hi2, 0, false);
		    bufferGraphics.drawImage(imagePrtlt2, ofs2, topMargin+height+10*screenHeight/320, Graphics.TOP|Graphics.LEFT);
			setLabels(labels2[LABEL_CONTINUE],labels2[labelIndexCH]);			
			
			String[] currency = new String[] { "1st", "2nd", "3rd", "4th","5th","6th" }; 			
			Award res = new Award(event.awardId);			 
			String[] pots = { "0", "0", "0", "0", "0", "0" };		
			if (res.reputation != null && res.reputation.length() > 0) {
	            pots = StringUtils.splitTrimmed(res.reputation, ',');
			}
			String[] pots2 = { "0", "0", "0", "0", "0", "0" };
		 	if (res.money != null && res.money.length() > 0) {
				pots2 = StringUtils.splitTrimmed(res.money, ',');
		 	}
		 	String[] se = new String[3];
	 		se[0] = labels2[columnRankIndex];
	 		se[1] = labels2[labelIndexCI];
	 		se[2] = labels2[scoreLabelIndex];
 		
			// This table always has six rows. Short money or reputation lists are padded with "$0"
			// and "0".
			String[][] tm = new String[currency.length][se.length];
			for (int i = 0; i < currency.length; i++) {
				tm[i][0] = currency[i];
				if (i < pots2.length) tm[i][1] = ("$" + pots2[i]);
				else tm[i][1] = "$0";
				if (i < pots.length) tm[i][2] = pots[i];
				else tm[i][2] = "0";
			}
			
            bodyFont.selectPage(0xFFFFFF);
            setupGrid(this.screenWidth-(15*this.screenWidth/240), hi2-(10*screenHeight/320), tm, se, null, new short[] { 276, 286, 306 }, (byte) 1, bodyFont, -1);
            drawSoftKeys(bufferGraphics);	        
		
		}
	}
	public void endExit() {
        // Soft keys are reset and redrawn only while busy.
        if (isBusy) {
            confirmed = false;
            pressState = 0;
            drawSoftKeys(bufferGraphics);
        }
    }

}
