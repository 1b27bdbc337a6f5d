package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Callback {
	static ModelData menuSprite = null;
	static int[][] mapPositions;
	static int[] scores;
	static LevelData currentSlot = null;
	static LevelData cachedSlot = null;
	static byte[] atlasData;
	static Graphics backBuffer = null;
	static int[] queueValues = new int[16];
	static byte[] queueTypes = new byte[16];
	static short[] queueIds = new short[16];
	static int queueSize = 0;
	static Image screenImage = null;
	static Image[] iconImages;
	static ModelData effectSprite;
	static Image interfaceImage = null;
	static ModelData interfaceSprite = null;
	static ModelData ornamentSprite = null;
	static Random random = new Random();
	static int selectedItem = -1;
	static boolean loadFinished = false;
	static byte lastKey = -1;
	static ModelData overlaySprite = null;
	static ModelData panelSprite = null;
	static boolean gameStarted = false;
	static boolean needsLoad = false;
	static boolean gameOver2 = false;
	static boolean wasInput = false;
	static boolean fadingOut = false;
	static boolean isLoading = false;
	static boolean cloudsVisible = false;
	static boolean busy = false;
	static boolean isSelecting = false;
	static boolean firstFrame = true;

	// Menu stuff
	static int MODE_IDLE = 0;
	static int MODE_PLAY = 1;
	static int MODE_PAUSE = 2;
	static int MODE_NONE = MODE_IDLE;
	static Image bulletImage = null;
	static ModelData bulletSprite = null;
	static Image bgImage = null;
	static ModelData florilegiumSprite1 = null;
	static ModelData florilegiumSprite2 = null;
	static ModelData florilegiumSprite3 = null;
	static ModelData florilegiumSprite4 = null;
	static ModelData florilegiumSprite5 = null;
	static ModelData florilegiumSprite6 = null;
	static ModelData florilegiumSprite7 = null;
	static ModelData florilegiumSprite8 = null;
	static ModelData florilegiumSprite9 = null;
	static ModelData armorSprite1 = null;
	static ModelData armorSprite2 = null;
	static ModelData armorSprite3 = null;
	static ModelData armorSprite4 = null;
	static int[][] levelTable;
	static int sceneStep = 0; // текущий шаг сценария
	static boolean flagA = false;
	static boolean flagB = false;
	static boolean flagC = false;
	static int currentLevel2 = 0;
	static int[] costs = {GameCanvas.firstCost, GameCanvas.secondCost};
	static int rowIndex = 0; // индекс строки карты (передвигать можно только вверх)
	static byte gameState = 0;
	static int[] clearedFlags;
	static int[] choiceFlags;
	static boolean dirty = false;
	static int[] cursorPositions = new int[17];
	static int nextTextId;
	static boolean pendingReset = false;
	static int[] itemIdsA = {1, 2, 3, 4, 5, 6, 7, 8, 9};
	static int[] itemIdsB = {1, 2, 3, 4, 5, 6, 7, 8, 9};
	static int[] upgradeCosts = {0, 100, 120, 150, 180, 240, 320, 420, 520, 640};
	static boolean hintVisible = false;
	static boolean hasNextWave = false;
	static int currentFrame2;
	static int gameMode;

	static void handleBattleInput(SceneNode node) {
		// Everything below runs only when commitStringIndex() returns true; otherwise the frame
		// ignores input entirely.
		if (commitStringIndex()) {
			int imageIndxm;

			// Child order is fixed by the node that owns this handler: 0 is shown after a
			// purchase, 1 is the confirm/selection prompt, 2 shows a text message, 3 is the admin
			// prompt, 4 is shown when a refused purchase hands off to gameMode 2.
			SceneNode selScr=node.children[1], velScr=node.children[2],
					admScr=node.children[3], strScr=node.children[4];
			SceneNode admTmp=node.children[0];
			// Reaching this needs three things at once: the prompt was answered with frame 2,
			// choiceFlags[0] is 1 and the last message was 2980 (not enough currency). nextTextId
			// is then reset to -1 so the hand-off fires once.
			if (selScr.frameCount == 2 && choiceFlags[0] == 1 && nextTextId == 2980) {
				gameMode = 2;
				nextTextId = -1;
				strScr.show();
			}
			armorSprite1.update();
			armorSprite2.update();
			armorSprite3.update();
			armorSprite4.update();
			if (cloudsVisible) {
				// cursorPositions[10] is the upgrade row, kept between 0 and 2; each step redraws
				// the medal icon for the new row.
				if (GameCanvas.isKeyPressed(258) && cursorPositions[10] > 0) {
					cursorPositions[10]--;
					drawMedalIcon(cursorPositions[10], currentLevel2);
				} else if (GameCanvas.isKeyPressed(16388) && cursorPositions[10] < 2) {
					cursorPositions[10]++;
					drawMedalIcon(cursorPositions[10], currentLevel2);
				}

				// rowIndex mirrors the row cursor, and the purchase branches below pick the stat
				// column 1, 2 or 3 from it.
				rowIndex = cursorPositions[10];
				// With clearedFlags[0] and levelTable[0][1] both 0, the screen only accepts key
				// 262144 to leave; no upgrade can be bought.
				if (clearedFlags[0] == 0 && levelTable[0][1] == 0) {
				if (GameCanvas.isKeyPressed(262144)) {
					initLoadingSprites();
					sceneStep = 2;
					pendingReset = true;
					node.frameCount = -1;

					gameStarted = true;
					node.cancel();
					return; // кнопка зафиксирована
				}
			}else {
				if (GameCanvas.isKeyPressed(524288)) {
					 imageIndxm = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
							+ LevelData.stats[currentLevel2][3];
					if (clearedFlags[0] == 0 && imageIndxm == 0) {
						loadSystemButtons();
						nextTextId = 2994;
						hintVisible = false;
						velScr.show();
						selScr.frameCount = 2;
					} else if (clearedFlags[0] != 1 && levelTable[0][1] != 1) {
						// Picks the last slot before the first locked (<= 0) entry in levelTable.
						// For {1,1,1,0,...} the cursor lands on 2. If no entry is <= 0,
						// cursorPositions[11] is left unchanged.
						for (int i = 0; i < levelTable[currentLevel2].length; i++) {
							if (levelTable[currentLevel2][i] <= 0) {
								cursorPositions[11] = i - 1;
								break;
							}
						}
						sceneStep = 2;
						pendingReset = true;
						node.frameCount = -1;

						gameStarted = true;
						node.cancel();
					}else {
						selScr.show();
						selScr.imageIndex = 2967;
					}
				} else if ((GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(2080))
						&& (clearedFlags[0] == 1 || levelTable[0][1] > 0)) {
					// Each of the three stats is capped at 3, and a row whose flag is already set
					// cannot grow; hintVisible records that one step was taken.
					if (rowIndex == 0 && LevelData.stats[currentLevel2][1] < 3 && !flagA) {
						LevelData.stats[currentLevel2][1]++;
						hintVisible = true;
					} else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] < 3 && !flagB) {
						LevelData.stats[currentLevel2][2]++;
						hintVisible = true;
					} else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] < 3 && !flagC) {
						LevelData.stats[currentLevel2][3]++;
						hintVisible = true;
					}
					 // The sum of the three stats, 0 to 9, is both the price index into
					 // upgradeCosts and the prompt image offset: a sum of 4 shows image 2972 and
					 // costs 180.
					 imageIndxm = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
							+ LevelData.stats[currentLevel2][3];
					if (hintVisible) {
						
						// If the chosen row was already flagged as maxed, the tentative increment
						// is dropped and message 2982 is shown.
						if ( (rowIndex == 0 && flagA) || (rowIndex == 1 && flagB)
								|| (rowIndex == 2 && flagC)) {
							loadSystemButtons();
							nextTextId = 2982; 
							velScr.show();
							selScr.frameCount = 2;
							hintVisible = false;
						} else {
							
							admScr.frameCount = 0;
							selScr.show();
							switch(imageIndxm) {
							case 1:selScr.imageIndex = 2969;break;
							case 2:selScr.imageIndex = 2970;break;
							case 3:selScr.imageIndex = 2971;break;
							case 4:selScr.imageIndex = 2972;break;
							case 5:selScr.imageIndex = 2973;break;
							case 6:selScr.imageIndex = 2974;break;
							case 7:selScr.imageIndex = 2975;break;
							case 8:selScr.imageIndex = 2976;break;
							case 9:selScr.imageIndex = 2977;break;
							}
						}
					} else {
						// No stat was raised, so this row is at its cap of 3 and is flagged so
						// later presses go straight to message 2982.
						loadSystemButtons();
						nextTextId = 2982; // ID для строки/картинки
					velScr.show();
					selScr.frameCount = 2;
					hintVisible = false;
				
				if (rowIndex == 0) flagA = true;
				else if (rowIndex == 1) flagB = true;
				else if (rowIndex == 2) flagC = true;
					}
				}
				
				
				// frameCount 1 on the prompt means confirm and 2 means cancel; 2967 is the prompt
				// that leaves the screen instead of buying.
				if (selScr.frameCount == 1) {
					
					if (selScr.imageIndex == 2967) {
						admScr.visible = true;
						// Chooses the map slot to return to. It stops at the first locked slot,
						// takes slot 7 when that slot is open and costs[currentLevel2] is 1, and
						// falls back to gameState when the cost is 0. Only the first iteration can
						// reach the last two checks.
						for (int i = 0; i < levelTable[currentLevel2].length; i++) {

							if (levelTable[currentLevel2][i] <= 0) {
								cursorPositions[11] = i - 1;
								break;
							} else if (levelTable[currentLevel2][7] == 1 && costs[currentLevel2] == 1) {
								cursorPositions[11] = 7;
								break;
							}
							if (costs[currentLevel2] == 0) {
								cursorPositions[11] = GameCanvas.gameState;
								break;
							}
						}
						selScr.frameCount = 2;
						node.frameCount = -1;
						firstFrame = true;
						initLoadingSprites();
						sceneStep = 2;
						pendingReset = true;
						gameStarted = true;
						node.cancel();
						return; // кнопка зафиксирована
					}
					 imageIndxm = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
							+ LevelData.stats[currentLevel2][3];
					if (hintVisible) {

						// A purchase needs stats[5] to be at least the price for the new total.
						// When it is short the increment stays in stats until the cancel path
						// below undoes it.
						if (LevelData.stats[currentLevel2][5] < upgradeCosts[imageIndxm]) {
							loadSystemButtons();
							nextTextId = 2980;
							velScr.show();
							selScr.frameCount = 2;
							return;
						}
						LevelData.stats[currentLevel2][5] -= upgradeCosts[imageIndxm];
						drawMedalIcon(cursorPositions[10], currentLevel2);
						int[] sas;

						if (currentLevel2 == 0) {
							sas = itemIdsA;
						} else {
							sas = itemIdsB;
						}
						// sas aliases itemIdsA or itemIdsB, so marking an entry -1 changes the
						// shared array. Each total then triggers the save, reload and music steps
						// only once per array.
						for (int iv = 0; iv < sas.length; iv++) {
							int[] asds=sas;
							if (imageIndxm == sas[iv] ) {
								syncRecordStore(true, 0);
								loadMenuImages();
								loadSystemButtons();
								spawnSprite(currentLevel2);
								admTmp.show();
								releaseSound(currentFrame2);
								if(hasNextWave){
									loadAndPlayMusic(1, -1);
								}
								else{
									currentFrame2 = 1;
								}

								// Once a stat reaches 3 its row flag is set and saved again, which
								// locks that row against further increments.
								if (rowIndex == 0 && LevelData.stats[currentLevel2][1] == 3) {
									flagA = true;
									syncRecordStore(true, 0);
								} else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] == 3) {
									flagB = true;
									syncRecordStore(true, 0);
								} else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] == 3) {
									flagC = true;
									syncRecordStore(true, 0);
								}

								// the purchased upgrade level is marked as used
								asds[iv] = (-1);
								sas[iv]=asds[iv];
							}
							// These run on every pass of the loop whether or not an entry matched,
							// so a purchase always closes the prompt back to frame 1.
							hintVisible = false;
							selScr.frameCount = 1;
						}
					}
				} else if (selScr.frameCount == 2 && selScr.imageIndex != 2967) {
					// Cancel rolls back the increment made when the prompt opened. Rows already
					// flagged are left untouched. frameCount -1 marks the prompt as handled.
					if (rowIndex == 0 && LevelData.stats[currentLevel2][1] > 0 && !flagA) {
						LevelData.stats[currentLevel2][1]--;
					} else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] > 0 && !flagB) {
						LevelData.stats[currentLevel2][2]--;
					} else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] > 0 && !flagC) {
						LevelData.stats[currentLevel2][3]--;
					}
					selScr.frameCount = -1;
				}
				

			}
		}
	}
}
	
	/**
	 * Same purchase flow as handleBattleInput with no commitStringIndex() gate. Leaving this
	 * screen returns straight to the map state 10 rather than starting a scene.
	 */
	static void handleBattleTurn(SceneNode node) {
		SceneNode selScr=node.children[1], velScr=node.children[2],
				admScr=node.children[3], strScr=node.children[4];
		SceneNode admTmp=node.children[0];
		

		int imageIndxm;
		armorSprite1.update();
		armorSprite2.update();
		armorSprite3.update();
		armorSprite4.update();
		// Like the gate above, but the refused-purchase hand-off selects gameMode 3.
		if (selScr.frameCount == 2 && choiceFlags[0] == 1 && nextTextId == 2980) {
			gameMode = 3;
			nextTextId = -1;
			strScr.show();
		}
		// Restarts menu music once after the admin prompt closes, unless the last key was 29 or
		// the refusal message is pending. Frame 2 stops it repeating.
		if(admScr.frameCount == 1 && lastKey != 29 && nextTextId != 2980){
			releaseSound(currentFrame2);
			if(hasNextWave){
				loadAndPlayMusic(1, -1);
			}
			else{
				currentFrame2 = 1;
			}
			admScr.frameCount = 2;
		}
		if (GameCanvas.isKeyPressed(258) && cursorPositions[10] > 0) {
			cursorPositions[10]--;
			drawMedalIcon(cursorPositions[10], currentLevel2);
		} else if (GameCanvas.isKeyPressed(16388) && cursorPositions[10] < 2) {
			cursorPositions[10]++;
			drawMedalIcon(cursorPositions[10], currentLevel2);
		}
		rowIndex = cursorPositions[10];
		if (GameCanvas.isKeyPressed(524288)) {
		// With clearedFlags[0] 0 or levelTable[0][1] above 0, leaving needs confirmation through
		// prompt 2967. Otherwise the screen is torn down at once.
		if (clearedFlags[0] == 0 || levelTable[0][1] > 0) {
			selScr.show();
			selScr.imageIndex = 2967;
		}else {
				stopMusic();
				armorSprite2.stopped = true;
				resetState();
				node.cancel();
				node.dismiss();
				// Column 8 of mapPositions holds the x and y passed when the map image is
				// reloaded.
				loadMapImage(mapPositions[0][8], mapPositions[1][8]);
				releaseLevelImages();
				releaseTitleImages();
				freeCharacterImages();
				freeArmorImages();
				clearImages();
				releaseExtraImages();
				loadInterfaceImage();
				spawnSprite(currentLevel2);
				changeState((byte) 10);
				node.release();
				nextTextId=-1; // ID для строки/картинки
				admScr.frameCount=1;
				releaseSound(currentFrame2);
				if(hasNextWave){
					// The later checks overwrite the earlier ones, so a gameState of 10 ends on
					// track 4 (10 % 4 is 2), not 9. States 8 and 9 both give 3. For example,
					// gameState 6 gives track 4.
					if(gameState==10){
						currentFrame2 = 9;
					}
					if(gameState%4 == 0){
						currentFrame2 = 2;
					}
					if(gameState%4 == 1 || gameState==8 || gameState==9){
						currentFrame2 = 3;
					}
					if(gameState%4 == 2){
						currentFrame2 = 4;
					}
					if(gameState%4 == 3){
						currentFrame2 = 5;
					}
					loadAndPlayMusic(currentFrame2, -1);
				}
				else{
					if(gameState==10){
						currentFrame2 = 9;
					}
					if(gameState%4 == 0){
						currentFrame2 = 2;
					}
					if(gameState%4 == 1 || gameState==8 || gameState==9){
						currentFrame2 = 3;
					}
					if(gameState%4 == 2){
						currentFrame2 = 4;
					}
					if(gameState%4 == 3){
						currentFrame2 = 5;
					}
				}
			}
		} else if ((GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(2080))
				&& (clearedFlags[0] == 1 || levelTable[0][1] > 0)) {
			if (rowIndex == 0 && LevelData.stats[currentLevel2][1] < 3 && !flagA) {
				LevelData.stats[currentLevel2][1]++;
				hintVisible = true;
			} else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] < 3 && !flagB) {
				LevelData.stats[currentLevel2][2]++;
				hintVisible = true;
			} else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] < 3 && !flagC) {
				LevelData.stats[currentLevel2][3]++;
				hintVisible = true;
			}
			 imageIndxm = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
					+ LevelData.stats[currentLevel2][3];
			if (hintVisible) {

				if ( (rowIndex == 0 && flagA) || (rowIndex == 1 && flagB)
						|| (rowIndex == 2 && flagC)) {
					loadSystemButtons();
					nextTextId = 2982;
					velScr.show();
					selScr.frameCount = 2;
					hintVisible = false;
				} else {

					admScr.frameCount = 0;
					selScr.show();
					switch (imageIndxm) {
					case 1:selScr.imageIndex = 2969;break;
					case 2:selScr.imageIndex = 2970;break;
					case 3:selScr.imageIndex = 2971;break;
					case 4:selScr.imageIndex = 2972;break;
					case 5:selScr.imageIndex = 2973;break;
					case 6:selScr.imageIndex = 2974;break;
					case 7:selScr.imageIndex = 2975;break;
					case 8:selScr.imageIndex = 2976;break;
					case 9:selScr.imageIndex = 2977;break;
					}
				}
			} else {
				loadSystemButtons();
				nextTextId = 2982; // ID для строки/картинки
				velScr.show();
				selScr.frameCount = 2;
				hintVisible = false;

				if (rowIndex == 0) flagA = true;
				else if (rowIndex == 1) flagB = true;
				else if (rowIndex == 2) flagC = true;
			}
		}
		 
		if (selScr.frameCount == 1) {
			admScr.visible=true;
		}

		if (selScr.frameCount == 1) {
			if (selScr.imageIndex == 2967) {
				stopMusic();
				admScr.visible=true;
				armorSprite2.stopped = true;
				resetState();
				loadMapImage(mapPositions[0][8], mapPositions[1][8]);
				releaseLevelImages();
				freeCharacterImages();
				freeArmorImages();
				clearImages();
				loadInterfaceImage();
				spawnSprite(currentLevel2);
				initLoadingSprites();
				changeState((byte) 10);
				node.cancel();
				nextTextId = -1; // ID для строки/картинки
				admScr.frameCount = 1;
				releaseSound(currentFrame2);
				if(hasNextWave){
					if(gameState==10){
						currentFrame2 = 9;
					}
					if(gameState%4 == 0){
						currentFrame2 = 2;
					}
					if(gameState%4 == 1 || gameState==8 || gameState==9){
						currentFrame2 = 3;
					}
					if(gameState%4 == 2){
						currentFrame2 = 4;
					}
					if(gameState%4 == 3){
						currentFrame2 = 5;
					}
					loadAndPlayMusic(currentFrame2, -1);
				}
				else{
					if(gameState==10){
						currentFrame2 = 9;
					}
					if(gameState%4 == 0){
						currentFrame2 = 2;
					}
					if(gameState%4 == 1 || gameState==8 || gameState==9){
						currentFrame2 = 3;
					}
					if(gameState%4 == 2){
						currentFrame2 = 4;
					}
					if(gameState%4 == 3){
						currentFrame2 = 5;
					}
				}
				return; 
			}
			imageIndxm = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
					+ LevelData.stats[currentLevel2][3];
			if (hintVisible) {

				if (LevelData.stats[currentLevel2][5] < upgradeCosts[imageIndxm]) {
					loadSystemButtons();
					nextTextId = 2980;
					velScr.show();
					selScr.frameCount = 2;
					return;
				}
				LevelData.stats[currentLevel2][5] -= upgradeCosts[imageIndxm];
				drawMedalIcon(cursorPositions[10], currentLevel2);int[] sas;
				
				if (currentLevel2 == 0) {
					sas = itemIdsA;
				} else {
					sas = itemIdsB;
				}
				// Unlike handleBattleInput, hintVisible is cleared here but frameCount is not
				// reset to 1 after the loop.
				for (int iv = 0; iv < sas.length; iv++) {
					int[] asds=sas;
					if (imageIndxm == sas[iv]) {
						syncRecordStore(true, 0);
						loadMenuImages();
						loadSystemButtons();
						spawnSprite(currentLevel2);
						admTmp.show();
						asds[iv] = (-1);
						sas=asds;

						if (rowIndex == 0 && LevelData.stats[currentLevel2][1] == 3) {
							flagA = true;
							syncRecordStore(true, 0);
						} else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] == 3) {
							flagB = true;
							syncRecordStore(true, 0);
						} else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] == 3) {
							flagC = true;
							syncRecordStore(true, 0);
						}

					}
					hintVisible = false;
				}
			}
		} else if (selScr.frameCount == 2 && selScr.imageIndex != 2967) {
			if (rowIndex == 0 && LevelData.stats[currentLevel2][1] > 0 && !flagA) {
				LevelData.stats[currentLevel2][1]--;
			} else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] > 0 && !flagB) {
				LevelData.stats[currentLevel2][2]--;
			} else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] > 0 && !flagC) {
				LevelData.stats[currentLevel2][3]--;
			}
			selScr.frameCount = -1;
		}
		
	}

	static void moveCursor(SceneNode node) {
	florilegiumSprite1.update();
	florilegiumSprite2.update();
	florilegiumSprite3.update();
	florilegiumSprite4.update();
	florilegiumSprite5.update();
	florilegiumSprite6.update();
	florilegiumSprite7.update();
	florilegiumSprite8.update();
	florilegiumSprite9.update();
	SceneNode admScr = node.children[0];

	SceneNode selScr = node.children[1];
	SceneNode velScr = node.children[2];
	
	// moves the cursor between the eight map slots, only onto unlocked ones
	if (busy || admScr.imageIndex != 0) {
		// Each case lists the key codes that move from one slot to a neighbouring slot whose
		// levelTable entry is above 0. Slot 0 can be reached from slot 1 only when choiceFlags[0]
		// is 1.
		switch (cursorPositions[11]) {
		case 0: 
				if (GameCanvas.isKeyPressed(16388) && levelTable[currentLevel2][1] > 0) {
					cursorPositions[11] = 1;
				} else if (GameCanvas.isKeyPressed(4112) && levelTable[currentLevel2][5] > 0) {
					cursorPositions[11] = 5;
				}
				break;
		case 1:
				if (GameCanvas.isKeyPressed(258) && levelTable[currentLevel2][0] > 0 && choiceFlags[0] == 1) {
					cursorPositions[11] = 0;
				} else if (GameCanvas.isKeyPressed(16388) && levelTable[currentLevel2][2] > 0) 
					cursorPositions[11] = 2;
				else if (GameCanvas.isKeyPressed(4112) && levelTable[currentLevel2][4] > 0) 
					cursorPositions[11] = 4;
				
				break;
		case 2: 
				if (GameCanvas.isKeyPressed(258) && levelTable[currentLevel2][1] > 0) {
					cursorPositions[11] = 1;
				} else if (GameCanvas.isKeyPressed(4112) && levelTable[currentLevel2][3] > 0) {
					cursorPositions[11] = 3;
				}
				break;
		case 3: 
				if ((GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(1032)) && levelTable[currentLevel2][2] > 0) {
					cursorPositions[11] = 2;
				} else if (GameCanvas.isKeyPressed(258) && levelTable[currentLevel2][4] > 0) {
					cursorPositions[11] = 4;
				}
				break;
		case 4: 
				if (GameCanvas.isKeyPressed(16388) && levelTable[currentLevel2][3] > 0) {
					cursorPositions[11] = 3;
				} else if (GameCanvas.isKeyPressed(258) && levelTable[currentLevel2][5] > 0) {
					cursorPositions[11] = 5;
				}else if (GameCanvas.isKeyPressed(1032) && levelTable[currentLevel2][1] > 0) {
					cursorPositions[11] = 1;
				}
				break;
		case 5:
				if (GameCanvas.isKeyPressed(16388) && levelTable[currentLevel2][4] > 0) {
					cursorPositions[11] = 4;
				} else if (GameCanvas.isKeyPressed(258) && levelTable[currentLevel2][6] > 0) {
					cursorPositions[11] = 6;
				}else if (GameCanvas.isKeyPressed(1032) && levelTable[currentLevel2][0] > 0) {
					cursorPositions[11] = 0;
				}
				break;
		case 6: 
				if (GameCanvas.isKeyPressed(16388) && levelTable[currentLevel2][5] > 0) {
					cursorPositions[11] = 5;
				} else if ((GameCanvas.isKeyPressed(258) || GameCanvas.isKeyPressed(4112)) && levelTable[currentLevel2][7] > 0) {
					cursorPositions[11] = 7;
				}
				break;
		case 7: 
				if ((GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(1032)) && levelTable[currentLevel2][6] > 0) 
					cursorPositions[11] = 6;
				break;
		default:
				break;
				}
	}
		
	// A first run with only slot 1 open forces gameState to 1 whatever the cursor says.
	if (levelTable[0][1] == 1 && levelTable[0][2] == 0 && clearedFlags[0] == 0) {
			gameState = 1;
	} else {
		gameState = (byte) cursorPositions[11];
	}
		if (busy || admScr.imageIndex != 0) {
			if (GameCanvas.isKeyPressed(264224)) {
				// On a fresh save still at slot 0 with slot 1 open, selecting shows message 2993
				// instead of entering.
				if (clearedFlags[0] == 0 && (gameState == 0 && levelTable[0][1] == 1)) {
					nextTextId = 2993; // ID для строки/картинки
					selScr.show();
					admScr.frameCount=2;
				}else if (cursorPositions[11] == 1 && levelTable[currentLevel2][1] == 1 && choiceFlags[0] == 0) {
					gameMode = 0;
					velScr.show();
				}else {
				// scratch[0] tells updateTransitions which path to take: 2 leads to the map, 1
				// leads to the main menu.
				node.frameCount = -1;
				node.scratch[0]=2;
				sceneStep = 3;
				MODE_NONE=MODE_PLAY;
				pendingReset = true;
				gameStarted = true;
				node.cancel();
				}
			}else if (GameCanvas.isKeyPressed(524288)) {
				initLoadingSprites();
				admScr.show();
				admScr.imageIndex = 2991;
			}
		}
		// Confirming exit prompt 2991 on an uncleared save resets the choice and item 0 before
		// progress is cleared.
		if (admScr.frameCount == 1 && admScr.imageIndex == 2991) {
				node.dismiss();
				if (clearedFlags[0] == 0) {
						choiceFlags[0] = 0; // до выбора
						itemIdsA[0]=1;
						resetProgress();
				}
				node.frameCount = -1;
				node.scratch[0] = 1; // в главное мню
				admScr.frameCount = 2;
				sceneStep = 3;
				MODE_NONE = MODE_PAUSE;
				pendingReset = true;
				gameStarted = true;
				node.cancel();
				return;
		}
	}

	private static void loadInterfaceImage() {
        if (interfaceImage == null) {
            try {
                interfaceImage = Image.createImage("/interface.png");
                interfaceSprite = new ModelData(35, 35, -1, interfaceImage, true);
            } catch (Exception e) {
            }
        }
    }

	/**
	 * Runs one transition step per call. Children are used by index 0 to 5. Most branches need
	 * both needsLoad and loadFinished, and both are cleared so each branch fires once per load.
	 */
	static void updateTransitions(SceneNode mptMNY) {
		SceneNode mptAll = mptMNY.children[0];
		SceneNode mptPS = mptMNY.children[1];
		SceneNode mptPQ = mptMNY.children[2];
		SceneNode mptBrowsLine = mptMNY.children[3];
		SceneNode mptPYB = mptMNY.children[4];
		SceneNode mptWLC = mptMNY.children[5];
		// gameStarted is consumed here. It shows the overlay and arms needsLoad for the next
		// branch.
		if (gameStarted) {
			mptWLC.show();
			mptWLC.visible = true;
			gameStarted = false;
			needsLoad = true;
		}

		if (fadingOut) {
			fadingOut = false;
			mptAll.show();
			return;
		}
		if (isSelecting) {
			isSelecting = false;
			mptPYB.show();
			return;
		}
		if (mptAll.frameCount == -1 && needsLoad && loadFinished) {
			mptAll.visible = false;
			needsLoad = false;
			loadFinished = false;
			isLoading = true;
			mptAll.frameCount = 0;
			mptPS.show();
			releaseBigImages();

		} else if (mptPS.frameCount == -1 && mptPS.scratch[0] == 1 && needsLoad && loadFinished) {
			mptPS.visible = false;
			needsLoad = false;
			loadFinished = false;
			isLoading = false;
			mptPS.frameCount = 0;
			mptPS.scratch[0] = 0;
			mptAll.show();
			freeCharacterImages();
			clearImages();

		} else if (mptPS.frameCount == -1 && mptPS.scratch[0] == 2 && needsLoad && loadFinished) {
			mptPS.visible = false;
			isLoading = false;
			needsLoad = false;
			cloudsVisible = true;
			loadFinished = false;
			mptPS.frameCount = 0;
			mptPQ.show();

			if (bulletImage != null) {
				bulletImage = null;
			}
			if (bulletSprite != null) {
				bulletSprite = null;
			}
		} else if (mptPYB.frameCount == -1 && needsLoad && loadFinished || wasInput || gameOver2) {
			mptPYB.visible = false;
			isLoading = false;
			needsLoad = false;
			gameOver2 = false;
			wasInput = false;
			loadFinished = false;
			cloudsVisible = true;
			mptPYB.frameCount = 0;
			mptPQ.show();
		} else if (mptPYB.frameCount == -1 && dirty) {
			mptPYB.visible = false;
			isLoading = false;
			dirty = false;
			needsLoad = false;
			loadFinished = false;
			cloudsVisible = true;
			if (bgImage != null) {
				bgImage = null;
			}

			resetPlayerFlags();
			mptPYB.frameCount = 0;
			mptAll.show();
		} else if (mptPQ.frameCount == -1 && needsLoad && loadFinished) {
			mptPQ.visible = false;
			cloudsVisible = false;
			needsLoad = false;
			busy = true;
			loadFinished = false;
			mptPQ.frameCount = 0;

			mptBrowsLine.show();
			freeCharacterImages();
			freeArmorImages();
			clearImages();
		} else if (mptBrowsLine.scratch[0] == 1 && mptBrowsLine.frameCount == -1 && needsLoad && loadFinished) {
			mptBrowsLine.visible = false;
			needsLoad = false;
			loadFinished = false;
			busy = false;
			mptBrowsLine.frameCount = 0;
			mptBrowsLine.scratch[0] = 0;
			mptAll.show();
			freeFlorilegiumImages();

		} else if (mptBrowsLine.scratch[0] == 2 && mptBrowsLine.frameCount == -1 && needsLoad) {
			needsLoad = false;
			mptBrowsLine.scratch[0] = 0;
			mptBrowsLine.frameCount = 0;
			loadInterfaceImage();
			changeState((byte) 7);
		}

	}

}
