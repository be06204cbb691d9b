package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {

    // Screen and text
    private String[] strings = StringTable.texts;
    private short cursorRow = 9;
    private short cursorCol = 9;
    private final byte[] labelBytes = new byte[]{
        (byte) 67, (byte) 68, (byte) 69, (byte) 70, (byte) 71, (byte) 72, (byte) 73
    };
    
    private final byte[] patternBytes = new byte[]{
        (byte) 87, (byte) 50, (byte) 50, (byte) 87, (byte) 0, (byte) 100, (byte) -30, (byte) 112,
        (byte) -65, (byte) 113, (byte) -103, (byte) 103, (byte) -123, (byte) 83
    };
    private final byte[] versionBytes = new byte[]{
        (byte) 85, (byte) 50, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
    };

    private final byte[] tonePairs = new byte[]{
        (byte) 2, (byte) 9, (byte) -2, (byte) 10, (byte) -4, (byte) 11, (byte) -8, (byte) 11,
        (byte) -9, (byte) 11, (byte) -12, (byte) 11, (byte) -13, (byte) 11
    };
    
    // Core threading / screen flags / state
    private volatile Thread gameThread;
    private long frameTime;
    private int blinkTick;
    private DataInputStream dataInput;
    private volatile boolean introDone;
    private volatile boolean paused = false;
    private volatile boolean playing;

    // Rendering / layout basics
    private String versionString = "1.0.0";
    private int lineHeight = 12;
    private int frameDelay = 8;

    // Text rendering & input
    private int firstLineY = 10;
    private int headerHeight = 20;
    private String[] labels;
    private volatile int gameState;

    // Game data / variables
    private int rowIndex;
    private int savedDirX;
    private int dirX;
    private int savedDirY;
    private int dirY;
    private int speedLevel;
    private int formIndex;
    private int pose;
    private int carX;
    private int bounceActive;
    private int inputMode;
    private int bonusPoints;
    private int distance;

    private int animFrame;
    private int animOffset;

    private int countdown;
    private RecordStore recordStore;
    private byte[] levelData2;
    private byte[] bonusData;
    private short[] keyStates;
    private int keyStep;
    private boolean initialized;

    private int bonusTimer;
    private int scrollOffset;
    private int pageIndexOld;
    private int penalty;
    private int effectCursor;
    private int penaltyCount;
    private int lastKey;

    // Event / input queues
    private short queueHead = 0;
    private int[] eventArgs;
    private byte[] eventTypes;

    private short[] menuIndices;
    private volatile int menuState;

    private int cursorRow2;
    private int menuCursor;
    private int delay;
    private int bonusCount;
    private int displayedScore;
    private int bonusValue;
    private boolean levelCleared;
    private boolean hasPowerA;
    private boolean bonusRound;

    // Drawing helpers
    private Font bodyFont;
    private char[] digitBuf;
    private char[] twoDigitBuf;
    private char[] charBuf;
    private int pageCount;
    private int pageIndex;
    private int charCount;
    private boolean listDirty;
    private int lineCount;
    private boolean drawHeader;
    private boolean drawLevel;
    private boolean coinsDirty;
    private boolean drawScore;
    private boolean coinsChanged;
    private int columnCount;
    private int panelTop;
    private int errorCount;
    private int lastKey2;
    private byte[] bitmapBytes;
    private int dataOffset;
    private int fadeStep;
    private int frameIndex;
    private int phaseIndex;
    private byte bitMode;
    
    // Screen geometry & drawing/layout
    private int screenWidth  = getWidth();
    private int canvasHeight = getHeight();
    private int hudTop       = 15;
    private int hudMid       = 15;
    private int hudBottom    = 18;
    private int clipLeft     = 0;
    private int boardTop     = hudTop;
    private int boardWidth   = screenWidth;
    private int baseX        = canvasHeight - (hudTop + hudMid + hudBottom);
    private int edgeMargin   = 0;
    private int topScaled    = (boardTop * 4) / 2;
    private int halfViewHeight = (baseX * 4) / 2;

    // Graphics & fonts
    private Graphics graphics2;
    // starting X of the score digits
    private int  scoreX; 
    // bodyFont.stringWidth("BONUS:")
    private int  bonusLabelWidth; 
    // last drawn score width in px
    private int  scoreWidth;    
    // last drawn level width in px
    private int levelWidth;    
    // last drawn coins width in px
    private int coinsWidth;    
    
    private void drawNewsHeader() {
        int desty;
        int tmp;

        // Big red title
        graphics2.setColor(0x00FF0000);
        desty = (canvasHeight * 10 / 100) - 10;
        drawCenteredText(81, desty);

        // Smaller white labels ("Today's News :") at 82+
        graphics2.setColor(0x00FFFFFF);
        desty = (canvasHeight * 23 / 100) - 15;
        tmp = 82;
        strings[82] = "Today's News :";
        // Draws strings 82 to 89, 18 px apart. strings[82] is written again on every call.
        for(int i = 0; i < 8; ++i) {
            drawCenteredText(tmp++, desty);
            desty += 18;
        }

    }
    
    /**
     * Splits str into at most numLines lines no wider than screenWidth minus the header height,
     * stores them from buffer[0] and returns how many were stored. str must not be empty, and
     * buffer must hold numLines entries.
     */
    public int wrapText(
    String str,
    String[] buffer,
    int numLines
   ) {
    // number of lines written to buffer
    int returns = 0;
    int margin = getHeaderHeight();
    // read position in str
    int p = 0;
    // set once a newline has been forced into an over-long word
    int scratch = 0;

    while(true) {
      String line = "";
      char c = str.charAt(p);
      // skip a leading space or newline
      if(c == ' ' || c == '\n') {
        p++;
      }
      while(true) {
        String temp = "";
        // start of the current word
        int consecutives = p;
        // Collects one word up to the next space, newline or end of text. A '\0' stands for the
        // end of str.
        c = str.charAt(p);
        do {
          if(c != '\n') {
            temp = new StringBuffer().append(temp).append(String.valueOf(c)).toString();
            p++;
            try {
              c = str.charAt(p);
            } catch(IndexOutOfBoundsException iboe) {
              c = '\0';
            }
          }
        } while(c != ' ' && c != '\0' && c != '\n');

        int d = bodyFont.stringWidth(line) + bodyFont.stringWidth(temp);
        if(d < screenWidth - margin) {
          line = new StringBuffer().append(line).append(temp).toString();
        } else {
          // a word wider than the whole line: force a newline into it
          if(line.equals("")) {
            if(scratch > 0) {
              String copybuf = str.substring(0, p);
              str = new StringBuffer().append(copybuf).append(str.substring(p + 1, str.length())).toString();
            }
            String copybuf = str.substring(0, p - 1);
            str = new StringBuffer().append(copybuf).append('\n').append(str.substring(p - 1, str.length())).toString();
            d = 0;
            scratch = 1;
          }
          // reset p so the same word is read again
          p = consecutives;
          c = str.charAt(p);
        }

        // The line is stored when the width limit is reached, the text ends or a newline is met.
        if(d >= screenWidth - margin || c == '\0' || c == '\n') {
          scratch = 0;
          buffer[returns] = line;
          // continue while there is room for more lines and more text to parse
          if(++returns < numLines && c != '\0' && p < str.length() - 1) {
            break;
          }
          return returns;
        }
      }
    }
  }
    
    public int getHeaderHeight() {
        return headerHeight;
    }
    
    private void drawNewsPage(final int START_Y){
        try{
        graphics2.setColor(0x00FFFFFF);
        
        {
        final int INDEX = charCount;
        int len = strings[INDEX].length();
        if(listDirty){
            listDirty = false;
            lineCount = lineHeight + 1;
            int last = len - 1;
            for(int i = len - 1; i >= 0; i--){
                if((strings[INDEX].charAt(i) == 125)){
                    if(!(i == last - 1 && strings[INDEX].charAt(last) == 32))
                        break;
                    i--;
                    last = i;
                    lineCount--;
                }
            }
        }
        
    // Shows labels[pageIndex*frameDelay] up to the end of that page or of the array. With
    // frameDelay 8, pageIndex 1 and 10 labels, that is entries 8 and 9.
    int loopMax = (pageIndex+1)*frameDelay<labels.length ?
                (pageIndex+1)*frameDelay : labels.length;
        for(int i = pageIndex*frameDelay; i < loopMax; i++){
        
        // The placeholder is replaced inside labels itself, so later frames draw the stored text.
        if(labels[i].equals("Ver$version$"))
          labels[i] = "Ver " + versionString;
        graphics2.drawString(labels[i], (screenWidth-bodyFont.stringWidth(labels[i]))/2 + 1, firstLineY+ (i-pageIndex*frameDelay)*lineHeight , 20);
        
        }

        int labelX = 0;
        if(pageCount > 1) 
        {
          // Pick the page navigation label
          int index = 64;
          if(pageIndex == 0) {
            index = 62;
          }
          else if(pageIndex == pageCount-1) {
            index = 63;
          }

          int yOffset = (START_Y + lineHeight*frameDelay + 6);
          drawCenteredText(index, 180);
        }
      }
        }
        catch(NullPointerException e){}
    }
    
    private void drawTitleScreen(){
        graphics2.setClip(0,0,screenWidth,canvasHeight);
        {
        graphics2.setColor(0x00100000);
        graphics2.fillRect(0,0,screenWidth,canvasHeight);
        }
        
        drawBorder();

        // Title
        {
        graphics2.setColor(0x00FF0000);
        drawCenteredText(1, (canvasHeight * 10) / 100 );
        }
        
    }
    
    private void clearScreen(){
        graphics2.setClip(0,0,screenWidth,canvasHeight);
        {
        graphics2.setColor(0x00100000);
        graphics2.fillRect(0,0,screenWidth,canvasHeight);
        }
        drawBorder();
    }
    
    private void drawProgressBar(final int BAR_DEGREES, final int PER, final int Y, final int COLOR){
        // dark keeps 66% and wite 33% of each channel. For 0xFF0000 that gives 0xA80000 and
        // 0x540000.
        final int high = COLOR,
            dark = (((high&0x00FF0000)>>16)*66/100<<16)|(((high&0x0000FF00)>>8)*66/100<<8)|(high&0x000000FF)*66/100,
            wite = (((high&0x00FF0000)>>16)*33/100<<16)|(((high&0x0000FF00)>>8)*33/100<<8)|(high&0x000000FF)*33/100;
        
        // (100-PER)/2 is an integer division, so an odd PER loses half a percent. With screenWidth
        // 176, PER 80 and BAR_DEGREES 50: x = 17, width = 140, fX = 72.
        final int x = screenWidth*((100-PER)/2)/100,
            width = screenWidth*PER/100,
            fX = width*BAR_DEGREES/100 + 2;
        graphics2.setColor(COLOR);
        graphics2.drawRect(x - 2, Y - 2, width + 5, 6);
        graphics2.setColor(dark);
        graphics2.fillRect(x, Y, fX, 3);
        graphics2.setColor(COLOR);
        graphics2.drawLine(x, Y, x + fX - 2, Y);
        graphics2.drawLine(x, Y + 1, x, Y + 1);
        graphics2.setColor(wite);
        graphics2.drawLine(x + 1, Y + 2, x + fX - 1, Y + 2);
        graphics2.drawLine(x + fX - 1, Y + 1, x + fX - 1, Y + 1);
    }
    
    private void drawBorder(){
        int color = 0x00FF0000;
        // Draws four nested 1 px frames. Each one keeps 75% of the previous color per channel:
        // 0xFF0000, then 0xBF0000, 0x8F0000, 0x6B0000.
        for(int i = 0; i < 4; i++){
            final int width = screenWidth - i - 1,
                height = canvasHeight - i - 1;
            graphics2.setColor(color);
            graphics2.drawLine(i, i, width, i);
            graphics2.drawLine(width, i, width, height);
            graphics2.drawLine(width, height, i, height);
            graphics2.drawLine(i, height, i, i);
            color = (((color&0x00FF0000)>>16)*75/100<<16)|(((color&0x0000FF00)>>8)*75/100<<8)|(color&0x000000FF)*75/100;
        }
    }
    
    private void drawOptionalLabel(final int INDEX, final int Y){
        if(INDEX != 0xFF) drawCenteredText(INDEX, Y);
    }
    
    private void drawBottomLeftLabel(final int INDEX){
        if(INDEX != 0xFF){
        drawTextAt(INDEX, 6, canvasHeight - 14 - 6);
        }
    }
    
    private void drawBottomRightLabel(final int INDEX){
        if(INDEX != 0xFF)
        graphics2.drawString(strings[INDEX], screenWidth - bodyFont.stringWidth(strings[INDEX]) - 5, canvasHeight - 14 - 6, 20);
    }
    
    /**
     * Joins strings[INDEX1] and, if INDEX2 is not 0, strings[INDEX2] into charBuf, with a space
     * between them unless the first ends in '}'. Each '}'-separated part is drawn centered and
     * shifted by X, LINE_COUNT + 4 px apart. Returns the number of '}' found. charBuf must hold
     * both strings plus one char, and strings[INDEX1] must not be empty.
     */
    private int drawWrappedText(final int INDEX1, final int INDEX2, final int X, int Y, final int LINE_COUNT){
        int Y_ADD = LINE_COUNT + 4;
        int len = strings[INDEX1].length();
        strings[INDEX1].getChars(0, len, charBuf, 0);
        if(INDEX2 != 0){
            if(charBuf[len - 1] != '}') charBuf[len++] = ' ';
            int len2 = strings[INDEX2].length();
            strings[INDEX2].getChars(0, len2, charBuf, len);
            len += len2;
        }
        int lines = 1;
        for(int i = 0; i < len; i++)
            if(charBuf[i] == 0x7d) lines++;
        int beLen = 0;
        for(int l = 0; l < lines; l++){
            for(int k = beLen; k < len; k++){
                if(!(charBuf[k] == '}' || k == len - 1)) continue;
                // The last segment has no closing '}', so k is pushed past the end to include its
                // final char.
                if(k == len - 1) k++;
                graphics2.drawChars(charBuf, beLen, k - beLen, (screenWidth - bodyFont.charsWidth(charBuf, beLen, k - beLen))/2  + X , Y, 20);
                beLen = k + 1; break;
            }
            Y += Y_ADD;
        }
        return lines - 1;
    }
    
    /**
     * Always draws six digits with leading zeros, so 1234 shows as "001234". Only N mod 1,000,000
     * is shown. A negative N gives characters below '0'.
     */
    private int drawNumber6(final int X, final int Y, final int N){
        digitBuf[0] = (char)(0x30 + (N/100000)%10);
        digitBuf[1] = (char)(0x30 + (N/10000)%10);
        digitBuf[2] = (char)(0x30 + (N/1000)%10);
        digitBuf[3] = (char)(0x30 + (N/100)%10);
        digitBuf[4] = (char)(0x30 + (N/10)%10);
        digitBuf[5] = (char)(0x30 + (N)%10);
        graphics2.drawChars(digitBuf, 0, 6, X, Y, 20);
        return bodyFont.charsWidth(digitBuf, 0, 6);
    }
    
    /**
     * Same six digits as drawNumber6, but the right edge sits X px from the screen's right side.
     */
    private int drawNumberRightAligned(final int X, final int Y, final int N){
        digitBuf[0] = (char)(0x30 + (N/100000)%10);
        digitBuf[1] = (char)(0x30 + (N/10000)%10);
        digitBuf[2] = (char)(0x30 + (N/1000)%10);
        digitBuf[3] = (char)(0x30 + (N/100)%10);
        digitBuf[4] = (char)(0x30 + (N/10)%10);
        digitBuf[5] = (char)(0x30 + (N)%10);
        final int digWidth = bodyFont.charsWidth(digitBuf, 0, 6);
        graphics2.drawChars(digitBuf, 0, 6, screenWidth - (X + digWidth), Y, 20);
        return digWidth;
    }
    
    /**
     * N must be 0..99: 7 shows as "07", while 100 or more puts a character past '9' in the first
     * place.
     */
    private int drawNumber2(final int X, final int Y, final int N){
        twoDigitBuf[0] = (char)(0x30 + N/10);
        twoDigitBuf[1] = (char)(0x30 + N%10);
        graphics2.drawChars(twoDigitBuf, 0, 2, X, Y, 20);
        return bodyFont.charsWidth(twoDigitBuf, 0, 2);
    }
    
    private void drawTextAt(final int INDEX, final int X, final int Y){
        
    graphics2.drawString(strings[INDEX], X, Y , 20);
    }
    
    private void drawCenteredText(final int INDEX, final int Y)
    {
    graphics2.drawString(strings[INDEX], (screenWidth - bodyFont.stringWidth(strings[INDEX])) / 2 , Y , 20);
    }
    
    private void drawStatusBar(final Graphics g){
        
        g.setClip(0, 0,screenWidth, canvasHeight);
        
        g.setColor(0x00100000);
        g.fillRect(0, 0,screenWidth, canvasHeight);

        g.setColor(0x00FF0000);

        g.fillRect(0, canvasHeight - hudBottom,screenWidth, hudBottom);

        g.setColor(0x00FFFFFF);
        
        // rightX is not used below.
        final int rightX = screenWidth - bodyFont.stringWidth(strings[58]) - 5;
        graphics2.drawString(strings[58], 3, canvasHeight - hudBottom + 2, 20);
        
        g.setColor(0x00FFFFFF);
        drawFrames(282, 0, 0, 8, hudTop + baseX + 6 + 17 - 15);

        // Both widths are zeroed and every flag is set because the whole background was just
        // cleared, so updateStatusBar must redraw every part from nothing.
        bonusLabelWidth = bodyFont.stringWidth("BONUS:");

        // Force a full redraw of the status bars
        coinsDirty = true;
        drawLevel = true;
        coinsChanged = true;
        coinsWidth = 0;
        levelWidth = 0;
        drawHeader = true;
        updateStatusBar(g);
    }
    
    /**
     * Redraws the parts of the status bars that are flagged as changed.
     * @param g
     */
    private void updateStatusBar(final Graphics g){
        
        g.setClip(0, 0,screenWidth, canvasHeight);

        // The header is handled first because it sets drawScore and drawLevel, and those are read
        // further down in the same call.
        if(drawHeader){
        drawHeader = false;
        g.setColor(0x00100000);
        g.fillRect(0, 0,screenWidth, hudTop);
        
        g.setColor(0x00FFFFFF);

        g.drawString("SCORE:", 5 , 4, 20);

        scoreX = 5;
        scoreX += bodyFont.stringWidth("SCORE:");
        scoreWidth = 0;

        drawFrames(282, 2, 0, 150, 8 );

        // Force a refresh of internal fields
        drawScore = drawLevel = true;
        }
        
        if(drawScore){
        drawScore = false;
        g.setColor(0x00100000);
        // The previous width is cleared before drawing, because the new number can be narrower.
        g.fillRect(scoreX, 0, scoreWidth, hudTop);

        g.setColor(0x00FFFFFF);
        scoreWidth = drawNumber6(scoreX, 4, displayedScore );
        }
        
        if(levelCleared) {
            
          int index = 255;
          if(hasPowerA) index = 16;
          else if(bonusRound) index = 56;
          
          if(index != 255)
          {
            g.setColor(0x00FF0000);
            drawWrappedText(index, 0, 0, canvasHeight*35/100, 13);
          }
        
        }
        
        if(drawLevel){
        drawLevel = false;
        g.setColor(0x00100000);
        g.fillRect(110 + 50, 0, levelWidth, hudMid);

        g.setColor(0x00FFFFFF);
        if(keyStates[1] == 1)
        {
        g.drawString("XX", 110 + 50, 4, 20);
        levelWidth = bodyFont.stringWidth("XX");
        }
        else
        {
        levelWidth = drawNumber2(110 + 50, 4, bonusData[1]);
        }
        // One extra pixel so that the next clear also covers the last column.
        levelWidth++;
        }
        
        if(coinsDirty)
        {
            coinsDirty = false;
        g.setColor(0x00100000);
        g.fillRect(16, hudTop + baseX, coinsWidth, hudMid);

        g.setColor(0x00FFFFFF);
        if(keyStates[0] == 1)
        {
        g.drawString("XX", 16, hudTop + baseX + 3, 20);
        coinsWidth = bodyFont.stringWidth("XX");
        }
        else
        coinsWidth = drawNumber2(16, hudTop + baseX + 3, bonusData[0]);
        coinsWidth++;
        }

        if(coinsChanged){
        coinsChanged = false;
        g.setColor(0x00100000);
        g.fillRect(16 + coinsWidth, hudTop + baseX, screenWidth - (16 + coinsWidth) , hudMid);

        g.setColor(0x00FFFFFF);
        int jack = drawNumberRightAligned(4, hudTop + baseX + 3, bonusValue);
        
        g.drawString("BONUS:", screenWidth - (4 + jack + bonusLabelWidth), hudTop + baseX + 3, 20);
        }
    }
    
    /**
     * Reads a big-endian int: records are 81 bytes after a 5-byte header, with 4-byte ints from
     * record offset 0. For M=1, I=2 the offset is 5 + 81 + 8 = 94. Only the first byte keeps its
     * sign.
     */
    private int readMapInt(final int M, final int I){
        // big-endian int from the level data
        int offset = 5 + M * 81 + I * 4;
        return (levelData2[offset] << 24)
                + ((levelData2[offset + 1] & 0x000000FF) << 16)
                + ((levelData2[offset + 2] & 0x000000FF) << 8)
                + (levelData2[offset + 3] & 0x000000FF);
    }
    
    private void readMapChars(final int M, final int I, final char[] charsDest){
        // Six-byte fields from record offset 32. For M=0, I=1 the offset is 43. Each byte is read
        // as 0..255.
        int offset = 37 + M * 81 + I * 6;
        for(int i = 0; i < 6; i++)
            charsDest[i] = (char)(levelData2[offset + i] & 0x000000FF);
    }
    
    private void resetState2()
    {

        gameThread = null;
        dataInput = null;
        listDirty = false;
        initialized = false;
        lineCount = 0;
        blinkTick = 0;
        bonusCount = 0;
        lastKey = 0;
        rowIndex = 0;
        keyStep = 0;
        animOffset = 0;
        animFrame = 0;
        distance = 0;
        bonusPoints = 0;
        countdown = 0;
        scrollOffset = 0;
        bonusTimer = 0;
        frameTime = 0;
        dirX = 0;
        savedDirX = 0;
        dirY = 0;
        savedDirY = 0;
        pose = 2;
        formIndex = 2;
        speedLevel = 2;
        carX = 0;
        bounceActive = 0;
        inputMode = 0;
        pageIndexOld = 10;
        penalty = 0;
        effectCursor = 15;
        penaltyCount = 0;
        
        // The derived layout fields below must be worked out after these three bands change, since
        // the field initializers used the old values. With canvasHeight 204: baseX = 129,
        // halfViewHeight = 258, edgeMargin = 40.
        hudTop = 25;
        hudMid = 25;
        hudBottom = 25;
        
        clipLeft = 20;
        boardTop = hudTop;
        boardWidth = screenWidth - 40;
        baseX = canvasHeight - (hudTop+hudMid+hudBottom);
        edgeMargin = (clipLeft * 4) / 2;
        topScaled = (boardTop * 4) / 2;
        halfViewHeight = (baseX * 4) / 2;
        
        lineHeight = 20;
        
        strings[99] = "Press Right/6 or Left/4 to steer the player and press Up/2 or Down/8 to speed up or slow down.\n\n\n Press the OK/5 button to throw a paper.\nPress the left Softkey to pause the game.\n\n";
    }
    
    public void startGame() {
        gameThread = new Thread(this);
        // A new Thread is never null, so this check always passes.
        if (gameThread != null) {
            gameThread.start();
        }
    }
    
    public void stopGame() {
       
        closeStore();
        gameThread = null;
        System.gc();
    }
    
        public void hideNotify()
    {
        // Ignore multiple calls
        if(!paused)
        {
            // Being hidden in state 3 switches to state 1 and opens menu 4 at entry 0.
            if(gameState == 3) {
              menuState = 4;
              menuIndices[menuState] = 0;
              gameState = 1;
            }
            else if(gameState == 2 || gameState == 4) playing = true;

            paused = true;
        }
    }

    public void showNotify()
    {
        if(paused)
        {
            // Clearing introDone here runs again every time the screen comes back after being
            // hidden.
            paused = false;
            introDone = false;
        }
    }
    
    
    /**
     * Writes into a 20-slot ring of events, type 1 for press and 4 for release. The head wraps to
     * 0 without looking at any read position. Nothing is queued while gameState is 0. eventArgs
     * and eventTypes must have at least 20 entries.
     */
    public void queueKeyPress(int keyCode) {
        
        if (gameState != 0) {
            eventArgs[queueHead] = keyCode;
            eventTypes[queueHead] = 1;
            queueHead++;
            if (queueHead == 20) {
                queueHead = 0;
            }
        }
        
    }
    
    public void queueKeyRelease(int keyCode) {
        
        if (gameState != 0) {
            eventArgs[queueHead] = keyCode;
            eventTypes[queueHead] = 4;
            queueHead++;
            if (queueHead == 20) {
                queueHead = 0;
            }
        }
        
    }
    
    
    private void closeStore() {
        try {
            if (recordStore != null) {
                // A failed close is ignored, and recordStore keeps its reference.
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }
    
    public void paint(Graphics g) {
        // The clip is fixed at 176x204 whatever the real canvas size is.
        g.setClip(0, 0, 176, 204);
        render(g);
        
    }
    
    public void keyPressed(int i) {
        // Codes 20 and -20 become 53 (Canvas.KEY_NUM5) before mapping.
        if (i == -20 || i == 20) {
            i = 53;
        }
        queueKeyPress(mapKeyCode(normalizeKey(i)));
    }
    
    public void keyReleased(int i) {
        if (i == -20 || i == 20) {
            i = 53;
        }
        queueKeyRelease(mapKeyCode(normalizeKey(i)));
    }
    
    public void keyRepeated(int i) {
        // Only +20 is normalized here, so -20 reaches mapKeyCode and becomes -10.
        repeatKey(mapKeyCode(normalizeKey(i)));
    }
    
    public void repeatKey(int i) {
    }
    
    public int mapKeyCode(int keyCode) {
        // Math.abs makes a code and its negative map the same way. Any code not listed is returned
        // as it is.
        switch (Math.abs(keyCode)) {
        case 1:
            keyCode = -1;
            break;
            
        case 2:
            keyCode = -3;
            break;
            
        case 5:
            keyCode = -4;
            break;
            
        case 6:
            keyCode = -2;
            break;
            
        case 20:
            keyCode = -10;
            break;
            
        case 21:
            keyCode = -7;
            break;
            
        case 22:
            keyCode = -6;
            break;
            
        default:
            break;
        }
        return keyCode;
    }
    
    private int normalizeKey(int keyCode) {
        if (keyCode == 20) {
            return 53;
        }
        return keyCode;
    }
    
}
