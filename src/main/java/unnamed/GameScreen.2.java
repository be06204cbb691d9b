package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends GameCanvas implements Runnable
{
	private final byte[] letterCodes = {67,68,69,70,71,72,73};
	private final byte[] headerBytes = {87,50,50,87,0,100,-30,112,-65,113,-103,103,-123,83};
	private final byte[] defaultBytes = {0,0,0,66,-113,-36,-14};
	private final byte[] offsetTable = {2,9,-2,10,-4,11,-8,11,-9,11,-12,11,-13,11};
	private DataInputStream dataStream;
	private Image[] columnImages;
	private volatile int gameState;
	private int tickCount;
	private int rowIndex;
	private int moveX;
	private int dirX;
	private int moveY;
	private int dirY;
	private int inputMode;
	private int lastKey;
	private RecordStore recordStore;
	private final int[] levelRecordIds = {3,4,5};
	private byte[] configData;
	private byte[] levelData;
	private boolean storageDisabled;
	private int pendingVibration;
	private int vibrationTimer;
	private int scoreCounter;
	private short eventWriteIndex = 0;
	private short eventReadIndex;
	private int[] eventKeys;
	private byte[] eventTypes;
	private Image spriteImage;
	private int spriteIndex;
	private short[] menuValues;
	private volatile int menuState;
	private int cursorPos;
	private int selection;
	private int scoreBase;
	private int scrollBaseY;
	private char[] nameBuffer;
	private int charIndex;
	private boolean exitStats;
	private final short[] itemCodes = {43,44,45};
	
	private Image directionN;
	
	private Graphics directionNE;
	private int columnCount;
	private int lastColumn;
	private int spanLength;
	private int panelTop;
	
	private int tileStep;
	private int altThreshold;
	private int errorCount;
	private int baseStep;
	private int groupB;
	private int groupC;
	private int lastKey2;
	
	private byte[] tileStream;
	private int nibbleFlag;
	
	private byte[] bitmapBytes;
	private byte[] cellData;
	
	private int dataOffset;
	private int targetY;
	
	private int frameIndex;
	private int frameDelay = 8;
	
	private int attackStrength;
	private byte bitMode;
	private int maxScore;
	private int scrollPosY;
	private int topY;
	private int frameTicks;
	private int boardWidth = screenWidth;
	private int baseX = canvasHeight - (hudTop + hudMid + hudBottom);
	private final int[] scoreTable = {
		4900,4800,4700,4600,4425,4400,4300,4200,
		9900,9800,9700,9600,9425,9400,9300,9200,
		14900,14800,14700,14600,14500,14400,14300,14200
	};
	private final String[] nameTable = {
		"PST","UCH","TOI"," RS","YE","O T", "UOA","RNB",
		"PIG","ASR","P E","ETA","RHT"," EE","B S","O T", "DAT","THE",
		"BOY","BF","MEC","CJ","JES","PCT"
	};
	private int flashTimer;
	
	private void readHeaderShort(){
	    try{
	    	dataStream.readUnsignedShort();
	    }catch(IOException e){}
	}
	
	private void loadLevelImage(){
		try{
			directionN = Image.createImage("/LevelGfx.png");
		}catch(IOException ex){}
	}
	
	private void loadSpriteImage(){
		try{
			spriteImage = Image.createImage("/SpriteData.png");
		}catch(IOException ex){}
	}

	private void advanceScroll(int amount){
		// The tick count follows the whole distance from scoreBase, including this step.
		setFrameTicks(amount + (maxScore - scoreBase));
		maxScore += amount;		
	}

	private void moveScrollY(int delta){
	    // Ticks are computed before the clamp below, so a move past 0 still counts in full.
	    setFrameTicks(delta + (scrollPosY - scrollBaseY));
	    scrollPosY += delta;
	    if (scrollPosY < 0) scrollPosY = 0;
	}

	private void setFrameTicks(int ticks){  
	    // 250 gives 25, and -300 gives 30. Anything under 100 in size, such as -50, gets the floor
	    // of 10.
	    frameTicks = Math.abs(ticks / 10);
	    if (frameTicks < 10) frameTicks = 10;
	}

	private void writeShort(byte[] buf, int offset, int value){
		// Big-endian: 0x1234 stores 0x12 then 0x34, and higher bits are dropped.
		buf[offset] = (byte)(value >> 8); 
		buf[offset+1] = (byte)value;
	}
		    
	private void writeInt(byte[] buf, int offset, int value){
		buf[offset] = (byte)(value >> 24);
		buf[offset+1] = (byte)(value >> 16); 
		buf[offset+2] = (byte)(value >> 8);
		buf[offset+3] = (byte)value;
	}
	
	private boolean isSelectKey(int key){
		// 53 is Canvas.KEY_NUM5; the negative codes are device-specific. A match also fires event
		// 0.
		if(key == -6 || key == -5 || key == 53){
			fireEvent(0);
			return true;
		}
		return false;
	}
	
	private boolean isBackKey(int key){
		if(key == -7){
			fireEvent(0);
			return true;
		}
		return false;
	}
	
	private void reset(){
		inputMode = 1;
		moveX = dirX;
		moveY = dirY;
	}
	
	/**
	 * The text must fit in chars or the copy throws. The rest is filled with spaces, so "YE" in a
	 * 3-char buffer becomes 'Y','E',' '.
	 */
	private void copyPadded(String text, char[] chars){
		int i;
		for(i = 0; i < text.length(); i++)
			chars[i] = text.charAt(i);
		if(i < chars.length)
			for(; i < chars.length; i++) chars[i] = ' ';
	}
	
	/**
	 * Three tables of 81 bytes follow the 4-byte header (4 + 3*81 = 247). Each gets 8 default
	 * entries from scoreTable and nameTable starting at slot*8, and its first byte is cleared.
	 */
	private void initTables(){
		for(int slot = 0; slot < 3; slot++){
			configData[4 + slot * 81] = 0;
			int base = slot * 8;
			for(int index = 0; index < 8; index++){
				writeSlot(slot, index, scoreTable[base + index]);
				copyPadded(nameTable[base + index], nameBuffer);
				writeSlotName(slot, index, nameBuffer);
			}
		}		
	}
	
	/**
	 * Defaults are built first so they remain if the store can't be read, and a new store gets
	 * them written out.
	 */
	private void openStore(){
		configData = new byte[247]; // Game config data
		configData[0] = 0;
		configData[1] = 0;
		configData[2] = 0;
		configData[3] = 0;
		initTables();
		levelData = new byte[1074]; // Level data
		boolean creation = false;
		try{
			try{
				recordStore = RecordStore.openRecordStore("ConfigData", false);
			}catch (RecordStoreNotFoundException e) {
				creation = true;
				recordStore = RecordStore.openRecordStore("ConfigData", true);
			}
			if(recordStore != null){
				if(creation){
					createRecords();
				}else{
					readConfig();
					readScores();
				}
			}
		}catch(RecordStoreException e){}
	}	
	
	/**
	 * The add order fixes the record IDs: a fresh store numbers from 1, so 1 is the 4-byte header,
	 * 2 the 243-byte tables and 3–5 the levels, matching levelRecordIds.
	 */
	private void createRecords(){
		try{
			recordStore.addRecord(configData, 0, 4);
			recordStore.addRecord(configData, 4, 243);
			for(int i = 0; i <= 2; i++){
				recordStore.addRecord(levelData, 0, 1074);
			}
		}catch (RecordStoreException e){}
	}
	
	private void readConfig(){
		try{
			recordStore.getRecord(1, configData, 0);
		}catch (RecordStoreException e){}		
	}
	
	private void saveConfig(){
		try{
			recordStore.setRecord(1, configData, 0, 4);
		}catch (RecordStoreException e){}		
	}
	
	private void readScores(){
		try{
			if(!storageDisabled)
				recordStore.getRecord(2, configData, 4);
		}catch (RecordStoreException e){}	
	}
	
	private void writeScores(){
		try{
			if(!storageDisabled)
				recordStore.setRecord(2, configData, 4 , 243);
		}catch (RecordStoreException e){}		
	}
	
	private void readLevel(){
		try{
			// configData[3] must be 0–2 to pick one of the three level records.
			if(!storageDisabled)
				recordStore.getRecord(levelRecordIds[configData[3]], levelData, 0);
		}catch (RecordStoreException e) {}		
	}
	
	private void saveLevel(){
		try{
			if(!storageDisabled)
				recordStore.setRecord(levelRecordIds[configData[3]], levelData, 0, 1074);
		}catch (RecordStoreException e) {}		
	}

	private void handleKeyPress(int key){
		if(gameState == 3){
			// Back stops any vibration and returns to gameState 1 with menuState 4, clearing that
			// menu's first value.
			if(isBackKey(key)){
				resetTimer();
				gameState = 1;
				menuState = 4;
				menuValues[menuState * 1 + 0] = 0;
				return;
			}
			if(inputMode == 1){
				applyKeyInput(key);
			}else if(inputMode == 0){
				applyKeyDirection(key);
			}
		}else if(gameState == 1){
			handleInput(key);
		}
	}
	
	private void handleKeyRelease(int key){
		// Releases count only while gameState is 3 and inputMode is 0 or 1.
		if(gameState != 3 || (inputMode != 1 && inputMode != 0)) return;
		// 52 and 54 are keypad 4 and 6, and 50 and 56 are keypad 2 and 8. Releasing any key of an
		// axis stops motion on that whole axis.
		if(key == -3 || key == 52 || key == -4 || key == 54){
			dirX = 0;
			moveX = 0;
		}else if(key == -1 || key == 50 || key == -2 || key == 56){
			dirY = 0;
			moveY = 0;
		}
	}
	
	private void processEvents(){
		// Events sit in a 20-entry ring where read equal to write means empty. Type 1 is a press,
		// type 4 a release, and any other type is consumed without action.
		while(eventReadIndex != eventWriteIndex){
			if(eventTypes[eventReadIndex] == 1){
				handleKeyPress(eventKeys[eventReadIndex]);
			}else if(eventTypes[eventReadIndex] == 4){
				handleKeyRelease(eventKeys[eventReadIndex]);
			}
			if(++eventReadIndex == 20) eventReadIndex = 0;
		}
	}
	
	private void drawTileRow(int colStart, int tileIndex, int colWidth, int span, int mode){
		int spanEnd = tileIndex + span;
		while(tileIndex < spanEnd){
			if(tileIndex < 828){
				// columnImages is a ring of baseX/8 + 3 images holding four tiles each. Within an
				// image, px steps 0, 2, 4, 6 while py steps 6, 4, 2, 0.
				int slotIndex = (tileIndex / 4) % ((baseX / 8) + 1 + 2);
				directionNE = columnImages[slotIndex].getGraphics();
				int px = 2*(tileIndex % 4);
				int py = 6-px;
				int x = 18;
				// Every 36 tiles share an 11-byte entry. Byte 1 is the step and byte 2 picks a
				// dictionary slot, whose 16-bit offset leads to 36 two-byte start positions, one
				// per tile.
				int listIndex = (tileIndex / 36) * 11;
				int dictionaryIndex = bitmapBytes[listIndex + 2] * 2;
				// Masking with 0xffff reads the big-endian pair as unsigned, so offsets up to
				// 65535 work.
				int slotEntry = (short)((tileStream[dictionaryIndex]<<8) + (tileStream[dictionaryIndex + 1]&0xff)) & 0xffff;
				int tmIndex = slotEntry + (tileIndex % 36) * 2;
				int streamPos = (short)((tileStream[tmIndex]<<8) + (tileStream[tmIndex + 1]&0xff)) & 0xffff;
				// Each tile's stream starts on a byte boundary, so the half-byte state must be
				// cleared before the first code.
				nibbleFlag = 0;

				byte step = bitmapBytes[listIndex + 1];

				int xEnd = colStart + colWidth;
				while(x < xEnd){
					// Codes are 12 bits wide; two of them share three bytes
					int value;
					// The first code of a pair takes its low byte from the first byte and its top
					// nibble from the low nibble of the middle byte. The second takes the third
					// byte plus the middle byte's high nibble. Bytes 0x34 0x21 0x56 give 0x134,
					// then 0x256.
					if(nibbleFlag == 0){
						nibbleFlag = 1;
						value = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
					}else{
						nibbleFlag = 0;
						value = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
					}

					// With bit 0x800 clear the code is a single tile index. With it set, bits
					// 0xe00 choose a run form and the low 9 bits give its length, up to 511.
					if((value & 0x800) == 0){
						// Indices at or above panelTop are shifted by the group's step times
						// tileStep.
						if(value >= panelTop) value += step * tileStep;
						// Codes left of colStart are still decoded so the stream position stays
						// right; they are just not drawn.
						if(x >= colStart){
							directionNE.setClip(px,py,2,2);
							// Tiles are 2 pixels wide in the image, so index n sits at x = 2n and
							// the 2x2 clip keeps just that tile. Anchor 20 is TOP | LEFT.
							directionNE.drawImage(directionN,px-(value*2),py,20);
						}
						x++;
						px+=2;
						continue;
					}

					int runLength = value & 0x1ff;
					int refIndex;
					if(nibbleFlag == 0){
						nibbleFlag = 1;
						refIndex = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
					}else{
						nibbleFlag = 0;
						refIndex = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
					}

					// 0x800 repeats one tile; 0xe00 repeats it and then adds one following tile.
					if((value & 0xe00) == 0x800 || (value & 0xe00) == 0xe00){
						if((refIndex & 0x800) == 0){
							if(refIndex >= panelTop) refIndex += step * tileStep;
							for(int k = 0; k < runLength; k++){
								if(x >= colStart){
									directionNE.setClip(px,py,2,2);
									directionNE.drawImage(directionN,px-(refIndex*2),py,20);
								}
								if(++x >= xEnd) break;
								px+=2;
							}
							if((value & 0xe00) == 0xe00){
								if(x >= colStart && x < xEnd){
									directionNE.setClip(px,py,2,2);
									directionNE.drawImage(directionN,px-((refIndex+1)*2),py,20);
								}
								x++;
								px+=2;
							}
						}else{
							// A reference with bit 0x800 set uses its low 11 bits as the index.
							// The band it falls in, split at errorCount and altThreshold, decides
							// the extra offset and the tail step.
							int altIndex = refIndex & 0x7ff;
							int chunk = baseStep;
							if(altIndex >= errorCount){
								altIndex += step * lastKey2;
								chunk = groupC;
							}else if(altIndex >= altThreshold){
								chunk = groupB;
							}
							for(int k = 0; k < runLength; k++){
								if(x >= colStart){
									directionNE.setClip(px,py,2,2);
									directionNE.drawImage(directionN,px-(altIndex*2),py,20);
								}
								if(++x >= xEnd) break;
								px+=2;
							}
							if((value & 0xe00) == 0xe00){
								if(x >= colStart && x < xEnd){
									int idx = altIndex + chunk;
									directionNE.setClip(px,py,2,2);
									directionNE.drawImage(directionN,px-(idx*2),py,20);
								}
								x++;
								px+=2;
							}
						}
					}else if((value & 0xe00) == 0xa00){
						if(refIndex >= panelTop) refIndex += step * tileStep;
						int altRef;
						if(nibbleFlag == 0){
							nibbleFlag = 1;
							altRef = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
						}else{
							nibbleFlag = 0;
							altRef = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
						}
						if(altRef >= panelTop) altRef += step * tileStep;
						for(int pair = 0; pair < runLength; pair++){
							if(x >= colStart){
								directionNE.setClip(px,py,2,2);
								directionNE.drawImage(directionN,px-(refIndex*2),py,20);
							}
							if(++x >= xEnd) break;
							px+=2;
							if(x >= colStart){
								directionNE.setClip(px,py,2,2);
								directionNE.drawImage(directionN,px-(altRef*2),py,20);
							}
							if(++x >= xEnd) break;
							px+=2;
						}
					}else if((value & 0xe00) == 0xc00){
						if(refIndex >= panelTop) refIndex += step * tileStep;
						for(int k = 0; k < runLength; k++){
							if(x >= colStart){
								directionNE.setClip(px,py,2,2);
								directionNE.drawImage(directionN,px-(refIndex*2),py,20);
							}
							if(++x >= xEnd) break;
							refIndex++;
							px+=2;
						}
					}
				}
			}

			tileIndex++;
			// In modes 0 and 2 each later tile starts one cell further left.
			if(mode == 0 || mode == 2) colStart--;
		}
	}

	private void drawTileSpan(int x, int y, int tileIndex, int slot){
		int drawn = 0;
		directionNE = columnImages[slot].getGraphics();
		int listIndex = (tileIndex / 36) * 11;
		int dictionaryIndex = bitmapBytes[listIndex + 2] * 2;
		int slotEntry = (short)((tileStream[dictionaryIndex]<<8) + (tileStream[dictionaryIndex + 1]&0xff)) & 0xffff;
		int tmIndex = slotEntry + (tileIndex % 36) * 2;
		int streamPos = (short)((tileStream[tmIndex]<<8) + (tileStream[tmIndex + 1]&0xff)) & 0xffff;
		nibbleFlag = 0;
		byte step = bitmapBytes[listIndex + 1];
		// Runs are drawn whole, so drawn can pass spanLength before the loop ends.
		while(drawn < spanLength){

			int value;
			if(nibbleFlag == 0){
				nibbleFlag = 1;
				value = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
			}else{
				nibbleFlag = 0;
				value = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
			}

			if((value & 0x800) == 0){
				if(value >= panelTop) value += step * tileStep;
				directionNE.setClip(x,y,2,2);
				directionNE.drawImage(directionN,x-(value*2),y,20);
				x += 2;
				drawn++;
				continue;
			}

			int runLength = value & 0x1ff;
			int refIndex;
			if(nibbleFlag == 0){
				nibbleFlag = 1;
				refIndex = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
			}else{
				nibbleFlag = 0;
				refIndex = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
			}

			if((value & 0xe00) == 0x800 || (value & 0xe00) == 0xe00){
				if((refIndex & 0x800) == 0){
					if(refIndex >= panelTop) refIndex += step * tileStep;
					int doubled = refIndex * 2;
					for(int k = 0; k < runLength; k++){
						directionNE.setClip(x,y,2,2);
						directionNE.drawImage(directionN,x-doubled,y,20);
						x += 2;
						drawn++;
					}
					if((value & 0xe00) == 0xe00){
						doubled += 2;
						directionNE.setClip(x,y,2,2);
						directionNE.drawImage(directionN,x-doubled,y,20);
						x += 2;
						drawn++;
					}
				}else{
					int altIndex = refIndex & 0x7ff;
					int chunk = baseStep;
					if(altIndex >= errorCount){
						altIndex += step * lastKey2;
						chunk = groupC;
					}else if(altIndex >= altThreshold){
						chunk = groupB;
					}
					int doubledIdx = altIndex * 2;
					// A run of adjacent tiles is drawn as wide clips of up to chunk tiles. For
					// example, runLength 10 with chunk 4 gives two 8-pixel blits and one 4-pixel
					// blit.
					int fullChunks = runLength / chunk;
					if(fullChunks > 0){
						for(int c = 0; c < fullChunks; c++){
							directionNE.setClip(x,y,2*chunk,2);
							directionNE.drawImage(directionN,x-doubledIdx,y,20);
							x += 2*chunk;
							drawn += chunk;
						}
					}
					int rest = runLength % chunk;
					if(rest > 0){
						directionNE.setClip(x,y,2*rest,2);
						directionNE.drawImage(directionN,x-doubledIdx,y,20);
						x += 2*rest;
						drawn += rest;
					}
					if((value & 0xe00) == 0xe00){
						int tailIdx = doubledIdx + 2*chunk;
						directionNE.setClip(x,y,2,2);
						directionNE.drawImage(directionN,x-tailIdx,y,20);
						x += 2;
						drawn++;
					}
				}
			}else if((value & 0xe00) == 0xa00){
				if(refIndex >= panelTop) refIndex += step * tileStep;
				int altRef;
				if(nibbleFlag == 0){
					nibbleFlag = 1;
					altRef = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
				}else{
					nibbleFlag = 0;
					altRef = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
				}
				if(altRef >= panelTop) altRef += step * tileStep;
				// When the second tile directly follows the first in the image, both fit in one
				// 4-pixel clip.
				if(altRef == refIndex + 1){
					int doubled = refIndex * 2;
					for(int k = 0; k < runLength; k++){
						directionNE.setClip(x,y,4,2);
						directionNE.drawImage(directionN,x-doubled,y,20);
						x += 4;
						drawn += 2;
					}
				}else{
					int doubledRef = refIndex * 2;
					int doubledAlt = altRef * 2;
					for(int pair = 0; pair < runLength; pair++){
						directionNE.setClip(x,y,2,2);
						directionNE.drawImage(directionN,x-doubledRef,y,20);
						x += 2;
						directionNE.setClip(x,y,2,2);
						directionNE.drawImage(directionN,x-doubledAlt,y,20);
						x += 2;
						drawn += 2;
					}
				}
			}else if((value & 0xe00) == 0xc00){
				if(refIndex >= panelTop) refIndex += step * tileStep;
				directionNE.setClip(x,y,2*runLength,2);
				directionNE.drawImage(directionN,x-(refIndex*2),y,20);
				x += 2*runLength;
				drawn += runLength;
			}
		}
		// Three more cells using the image tile at x offset 12.
		for(int pad = 3; pad > 0; pad--){
			directionNE.setClip(x,y,2,2);
			directionNE.drawImage(directionN,x-12,y,20);
			x += 2;
		}
	}

	private void fillRows(){
		// Four tiles make a row; spans are drawn until rowIndex catches up with columnCount / 4.
		int rows = columnCount/4;
		if(rows > rowIndex){
			while(rows > rowIndex){
				int tileIndex = rowIndex + 1 + (((baseX / 8) + 1 + 2) - 1) * 4;
				int px = 2*(tileIndex % 4);
				// Tile indices run 0–827; past the end the span is drawn from tile 826.
				if(tileIndex >= 828){
					tileIndex = 826;
				}
				drawTileSpan(px, 6-px, tileIndex, ((columnCount - (rows-rowIndex-1)*4)*2/4/8 + ((baseX / 8) + 1 + 2) - 1)%((baseX / 8) + 1 + 2));
				drawColumn(++rowIndex + (((baseX / 8) + 1 + 2) - 2 - 1) * 4);
			}
		}
	}

	private void drawColumn(int column){
		if(column >= 828){
			return;
		}
		int rawOffset = column == 0 ? 0 : (column << 1);
		// Each column has a big-endian 16-bit entry in cellData, and zero means nothing to render.
		short cell = (short)((cellData[rawOffset]<<8) + (cellData[rawOffset + 1]&0xff));	
		if(cell != 0) renderLayer(cell, column, 1);
	}
	
	private void updateTimer(){
		// Vibration runs only when configData[2] is 1. A pending count starts it, scaled by 75 (4
		// gives 300), and the timer then counts down one per call before cancelling.
		if(configData[2] == 1){
			if(vibrationTimer == 0){
				if(pendingVibration > 0){
					vibrationTimer = pendingVibration;
					pendingVibration = 0;
					try{
						Vibration.vibrate(80,vibrationTimer*75);
					}catch (IllegalStateException e){}
				}
			}else if(vibrationTimer > 0){
				vibrationTimer--;
				if(vibrationTimer == 0){
					pendingVibration = 0;
					Vibration.cancel();
				}
			}
		}
	}
	private void resetTimer(){
		Vibration.cancel();
		pendingVibration = 0;
		vibrationTimer = 0;
	}
}
