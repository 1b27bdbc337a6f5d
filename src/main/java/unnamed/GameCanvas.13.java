package unnamed;
import com.qq.sms.a_2;
import com.tencent.mbox.g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, Callback {
    static ModelData activeModel = null;
    static LevelData[] slots = new LevelData[20];
    static LevelData cursorSprite;
    static int[] scores;
    static LevelData cachedSprite = null;
    static LevelData currentSlot = null;
    static boolean running = false;
    static boolean suspended = false;
    static byte[] atlasData;
    static Graphics backBuffer = null;
    static int[] slotX = new int[16];
    static int[] slotY = new int[16];
    static byte[] slotFlags = new byte[16];
    static int tick = 0;
    static long frameCount = 0L;
    static boolean dialogShown = false;
    static boolean gameOver = false;
    static boolean redrawDialog = false;
    static int stateTimer = 0;
    static int scrollY = 0;
    static boolean paused = false;
    static Image menuImage = null;
    static ModelData menuSprite = null;
    static ModelData buttonUp = null;
    static ModelData dialogFrame = null;
    static ModelData buttonConfirm = null;
    static boolean loaded = false;
    static int stage = -1;
    static boolean dayMode = false;
    static boolean cloudsVisible = false;
    static boolean blink = false;
    static boolean flashing = false;
    static boolean pendingDialog = false;
    static boolean serviceReady = false;
    static ModelData cardWidget = null;
    static Image currentFrame;

    // Falling particle animation state
    static int[] starType = new int[30];
    static int[] starX = new int[30];
    static int[] starY = new int[30];
    static byte[] starDX = new byte[30];
    static byte[] starDY = new byte[30];
    static Image cloudImageA = null;
    static Image cloudImageB = null;
    static Image cloudImageC = null;
    static Image frameImageD = null;
    static ModelData keySprite = null;
    static Image portBgImage = null;
    static Image logoImage = null;
    static ModelData leftPlayer = null;
    static Image protagonistImage = null;
    static ModelData protagonistSprite = null;
    static boolean resultReceived = false;
    static int resultCode = -250;
    static int currentLevel = 0;
    static int[] choiceFlags;
    static int lastScore;
    static int blinkCounter = 0;
    static int[] cursorPositions = new int[17];

    // Audio
    static byte[][] soundData;
    static Player midiPlayer;
    static int currentTrack;

    static int starCount = 20;
    static boolean starsInit = false;
    static Random random = new Random();
    static int panelOffset = 0;
    static int titleOffset = 0;
    static int titleTimer = 0;
    static int introTicks = 0;
    static int fadeStep;
    static int fadeSize = 10;

    // Purchase dialog state
    static a_2 smsHelper;
    static int dialogState;
    static String smsText = "";
    static String[] smsCodes = {" 01 01 Z600", " 03 02 Z600", " 10 03 Z600"};
    static String smsUrl = "";
    static int[] purchaseFlags = new int[2];
    static int[] smsIndexes = {2, 1, 3};
    static int gameMode;
    static int smsPending = 0;
    static boolean canBuy = false;
    static g analytics;
    static int exitCount = 0;

    // Releases image and sprite references so they can be garbage collected
    private static void clearImages() {
        if (menuImage != null) {
            menuImage = null;
        }
        if (menuSprite != null) {
            menuSprite = null;
        }
        if (portBgImage != null) {
            portBgImage = null;
        }
        if (logoImage != null) {
            logoImage = null;
        }
        if (leftPlayer != null) {
            leftPlayer = null;
        }
        if (protagonistImage != null) {
            protagonistImage = null;
        }
        if (protagonistSprite != null) {
            protagonistSprite = null;
        }
    }

    // Allocates space for the sound slots
    private static void allocateSounds() {
        soundData = new byte[10][];
    }

    // Loads a sound resource into the sound slot
    private static void loadSound(int index) {
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/sfx").append(index).toString()));
        try {
            soundData[index] = new byte[dataInputStream.available() * 2];
            dataInputStream.read(soundData[index]);
            dataInputStream.close();
        } catch (Exception ex) {
            Throwable cause = ex;
            ex.printStackTrace();
            cause.getMessage();
        }
    }

    // Stops playback and unloads the sound at the given index
    private static void releaseSound(int index) {
        stopMusic();
        unloadSound(index);
    }

    // Loads a sound resource and starts playing it
    private static void loadAndPlayMusic(int index, int loops) {
        try {
            DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/sfx").append(index).toString()));
            soundData[index] = new byte[dataInputStream.available() * 2];
            dataInputStream.read(soundData[index]);
            dataInputStream.close();
        } catch (Exception ex) {
            Throwable cause = ex;
            ex.printStackTrace();
            cause.getMessage();
        }
        playMusic(index, loops);
    }

    // Releases the raw sound bytes for the sound at the given index
    private static void unloadSound(int index) {
        soundData[index] = null;
    }

    // Stops and releases the current MIDI player
    private static void stopMusic() {
        try {
            midiPlayer.stop();
            midiPlayer.deallocate();
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception exception) {
        }
    }

    // Starts MIDI playback of the sound at the given index; a negative loop count means 100
    private static void playMusic(int index, int loops) {
        if (loops < 0) {
            loops = 100;
        }
        try {
            if (midiPlayer != null) {
                // 400 is Player.STARTED: leave a running player alone
                if (midiPlayer.getState() == 400) {
                    return;
                }
                stopMusic();
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(soundData[index]);
            midiPlayer = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            midiPlayer.prefetch();
            midiPlayer.setLoopCount(loops);
            midiPlayer.start();
            currentTrack = index;
            byteArrayInputStream.close();
        } catch (Exception ex) {
            Throwable cause = ex;
            ex.printStackTrace();
            cause.getMessage();
        }
    }

    // Reads one model entry from the stream into the ModelData tables; returns false at the end marker or on error
    private static boolean readModel(DataInputStream dataInputStream) {
        try {
            if (dataInputStream.available() <= 0) {
                return false;
            }
            int num;
            if ((num = readNumber(dataInputStream, 3)) == 255) {
                return false;
            }
            int offset = 0;
            int vertexCount = readNumber(dataInputStream, 4);
            ModelData.vertexData[num] = readShorts(dataInputStream, vertexCount << 2);
            int numFaces = readNumber(dataInputStream, 3);
            ModelData.vertexOffsets[num] = new short[numFaces + 1];
            int accumVerts = 0;
            for (int i = 1; i <= numFaces; i++) {
                accumVerts += readNumber(dataInputStream, 3) * 4;
                ModelData.vertexOffsets[num][i] = (short) accumVerts;
            }
            ModelData.faceData[num] = readShorts(dataInputStream, accumVerts);
            ModelData.faceStart[num] = new short[numFaces];
            ModelData.faceIndices[num] = new byte[numFaces][3];
            int accumIndex = 0;
            for (int i = 0; i < numFaces; i++) {
                for (int i2 = 0; i2 < 3; i2++) {
                    ModelData.faceIndices[num][i][i2] = (byte) readNumber(dataInputStream, 3);
                }
                accumIndex += readNumber(dataInputStream, 3) * 4;
                ModelData.faceStart[num][i] = (short) (accumIndex > 0 ? accumIndex - 4 : 0);
            }
            ModelData.faceIndexData[num] = readShorts(dataInputStream, accumIndex);
            System.gc();
            int boneCount = readNumber(dataInputStream, 3);
            ModelData.boneOffsets[num] = new short[boneCount + 1];
            int accumBones = 0;
            for (int i = 1; i <= boneCount; i++) {
                accumBones += readNumber(dataInputStream, 3);
                ModelData.boneOffsets[num][i] = (short) accumBones;
            }
            ModelData.boneData[num] = readBytes(dataInputStream, accumBones);
            ModelData.weightData[num] = readBytes(dataInputStream, accumBones);
            ModelData.colorData[num] = readBytes(dataInputStream, accumBones << 1);
            return true;
        } catch (Exception ex) {
            Throwable cause = ex;
            ex.printStackTrace();
            cause.getMessage();
            return false;
        }
    }

    // Advances and redraws the falling particles for one frame, with an occasional white flash
    private static void updateStars() {
        if (!starsInit) {
            for (int i = 0; i < 30; i++) {
                starX[i] = i * 8;
                starY[i] = randomInRange(0, 100) * 208 / 100;
                starDX[i] = (byte) (110 + randomInRange(0, 8));
                starDY[i] = (byte) (107 + randomInRange(0, 6));
            }
            starsInit = true;
        }
        backBuffer.setColor(-2368549);
        for (int i = 0; i < starCount; i++) {
            starY[i] += starDX[i];
            starX[i] -= starDY[i];
            while (starY[i] < 0) {
                starY[i] += 208;
            }
            while (starY[i] > 208) {
                starY[i] -= 208;
            }
            while (starX[i] > 176) {
                starX[i] -= 176;
            }
            while (starX[i] < 0) {
                starX[i] += 176;
            }
            starType[i] = randomInRange(0, 3);
            switch (starType[i]) {
                case 0:
                    currentFrame = cloudImageA;
                    break;
                case 1:
                    currentFrame = cloudImageB;
                    break;
                case 2:
                    currentFrame = cloudImageC;
                    break;
                default:
                    break;
            }
            backBuffer.drawImage(currentFrame, starX[i], starY[i], 0);
        }
        if (randomInRange(0, 50) >= 49 || introTicks == 5 || introTicks == 15) {
            backBuffer.setColor(16777215);
            backBuffer.fillRect(0, 0, 176, 208);
        }
    }

    // Returns a random integer in [min, max)
    private static int randomInRange(int min, int max) {
        if (max != min) {
            return min + (random.nextInt() >>> 1) % (max - min);
        }
        return max;
    }

    // Draws one frame of the intro animation and starts the fade once the card sprite is done
    private static void paintTitleScreen(Graphics g) {
        titleTimer++;
        introTicks++;
        if (introTicks > 20 && introTicks < 77) {
            titleOffset -= 4;
        }
        if (titleTimer > 60 && titleTimer < 88) {
            panelOffset -= 8;
        }
        g.drawImage(frameImageD, 0, titleOffset + scrollY, 20);
        cardWidget.draw(g, 0, -278 - panelOffset + scrollY);
        blinkCounter++;
        if (blinkCounter < 20 || blinkCounter % 25 == 0) {
            drawWrappedText(g, 2952, 89, 208, 65, 0, 9, 0);
            drawWrappedText(g, 2952, 88, 207, 65, 16777215, 9, 0);
        }
        if (blinkCounter == 25) {
            blinkCounter = 0;
        }
        updateStars();
        if (cardWidget.done) {
            paintFadeTransition();
        }
    }

    // Renders the tiled white fade-out transition
    private static void paintFadeTransition() {
        backBuffer.setColor(16777215);
        for (int outerIndex = 0; outerIndex < 10; outerIndex++) {
            fadeStep++;
            if (fadeStep % 2 == 0) {
                fadeSize--;
            }
            for (int innerIndex = 0; innerIndex < 10; innerIndex++) {
                backBuffer.fillRect(40 * innerIndex + fadeSize, 40 * outerIndex + fadeSize, 40 - fadeSize * 2, 40 - fadeSize * 2);
            }
        }
        if (fadeStep >= 60) {
            backBuffer.fillRect(0, 0, 176, 208);
        }
    }

    // Draws the purchase dialog for the current dialog state
    static void paintDialog(Graphics g, SceneNode sceneNode) {
        g.setClip(0, 0, 176, 208);
        String property = ((MIDlet) IMASTG1.instance).getAppProperty("FeeMode");
        switch (dialogState) {
            case 0:
                buttonUp.draw(g, 88, 104, 23);
                dialogFrame.draw(g, 88, 104, 13);
                if (gameMode == 0) {
                    int y = 25;
                    if (property != null && property.equals("1")) {
                        for (int i = 3062; i < 3069 && i <= 3068; i++) {
                            drawStringResource(g, i + cursorPositions[sceneNode.fpIndex], 93, y, 17, 16777215);
                            y += Callback.lineHeight;
                        }
                    } else if (purchaseFlags[0] == 1) {
                        for (int i = 3018; i < 3025 && i <= 3024; i++) {
                            drawStringResource(g, i + cursorPositions[sceneNode.fpIndex], 93, y, 17, 16777215);
                            y += Callback.lineHeight;
                        }
                    } else {
                        for (int i = 3011; i < 3018 && i <= 3017; i++) {
                            drawStringResource(g, i + cursorPositions[sceneNode.fpIndex], 93, y, 17, 16777215);
                            y += Callback.lineHeight;
                        }
                    }
                }
                if (gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 1) {
                    int y = 25;
                    for (int i = 3025; i < 3032 && i <= 3031; i++) {
                        drawStringResource(g, i + cursorPositions[sceneNode.fpIndex], 93, y, 17, 16777215);
                        y += Callback.lineHeight;
                    }
                }
                if (gameMode == 5 || gameMode == 6) {
                    int y = 25;
                    for (int i = 3032; i < 3039 && i <= 3038; i++) {
                        drawStringResource(g, i + cursorPositions[sceneNode.fpIndex], 93, y, 17, 16777215);
                        y += Callback.lineHeight;
                    }
                }
                if (canBuy) {
                    if (gameMode == 0) {
                        keySprite.draw(g, 0, 207, 9);
                    } else {
                        keySprite.draw(g, 0, 207, 12);
                    }
                } else if (gameMode == 0 || gameMode == 2 || gameMode == 3) {
                    keySprite.draw(g, 0, 207, 11);
                }
                keySprite.draw(g, 175, 207, 10);
                break;
            case 1:
                break;
            case 2:
                if (redrawDialog) {
                    buttonUp.draw(g, 88, 104, 23);
                    dialogFrame.draw(g, 88, 104, 13);
                    redrawDialog = false;
                }
                buttonConfirm.draw(backBuffer, 88, 104, 17);
                drawStringResource(g, 3039, 88, 84, 17, 16777215);
                if (gameMode == 0 || gameMode == 2 || gameMode == 3) {
                    keySprite.draw(g, 0, 207, 11);
                    keySprite.draw(g, 175, 207, 0);
                } else {
                    keySprite.draw(g, 175, 207, 0);
                }
                break;
            case 3:
                buttonConfirm.draw(backBuffer, 88, 104, 17);
                drawStringResource(g, 3040, 88, 84, 17, 16777215);
                drawStringResource(g, 3045, 88, 84 + Callback.lineHeight, 17, 16777215);
                if (gameMode == 0 || gameMode == 2 || gameMode == 3) {
                    keySprite.draw(g, 0, 207, 11);
                    keySprite.draw(g, 175, 207, 0);
                } else {
                    keySprite.draw(g, 175, 207, 0);
                }
                break;
            case 4:
                buttonConfirm.draw(backBuffer, 88, 104, 17);
                drawStringResource(g, 3041, 88, 84, 17, 16777215);
                if (gameMode == 0 || gameMode == 2 || gameMode == 3) {
                    keySprite.draw(g, 0, 207, 11);
                    keySprite.draw(g, 175, 207, 0);
                } else {
                    keySprite.draw(g, 175, 207, 0);
                }
                break;
            default:
                break;
        }
    }

    // Draws the node's list entries and highlights the selected one
    static void paintScoreList(Graphics g, SceneNode sceneNode) {
        int left = sceneNode.clipRect[0];
        int width = sceneNode.clipRect[2];
        LevelData next = sceneNode.right;
        int count = 0;
        while (count < sceneNode.phase && next != null) {
            drawStringResource(g, next.id + 2815, left + (width >> 1), 0, 17, 0);
            next = next.next;
            count++;
        }
        if (sceneNode.left != null) {
            drawWrappedText(g, sceneNode.left.id + 2815, left + (width >> 1), 0, 17, 16768274, 9, 3);
        }
    }

    // Processes cursor navigation and selection on a list node
    static void updateSelection(SceneNode sceneNode) {
        SceneNode sceneNode2;
        if ((sceneNode2 = sceneNode.children[0]).frameCount == -1) {
            sceneNode2.frameCount = 0;
            sceneNode2.clearChildren();
            sceneNode2.parent = sceneNode;
            sceneNode.left = cursorSprite.next;
            sceneNode.right = sceneNode.left;
            return;
        }
        int previous = cursorPositions[sceneNode.fpIndex];
        int current = cycleCursor(sceneNode.fpIndex, sceneNode.phase, isKeyPressed(sceneNode.border[0]), isKeyPressed(sceneNode.border[1]), isKeyPressed(sceneNode.border[2]), sceneNode.borderFlag);
        if (previous < current) {
            sceneNode.left = sceneNode.left.next;
            return;
        }
        if (previous > current) {
            sceneNode.left = sceneNode.left.prev;
            return;
        }
        if (isKeyPressed(524288)) {
            sceneNode.frameCount = -1;
            sceneNode.dismiss();
            releaseListSprites();
        }
    }

    // Stores the purchase mode and opens the purchase dialog
    private static void setGameMode(int mode) {
        gameMode = mode;
        switch (gameMode) {
            case 0:
                changeState((byte) 30);
                showDialog(13, 0, 0, 176, 208);
                break;
            case 1:
                changeState((byte) 30);
                showDialog(13, 0, 0, 176, 208);
                break;
            case 2:
                changeState((byte) 30);
                showDialog(13, 0, 0, 176, 208);
                break;
            case 3:
                changeState((byte) 30);
                showDialog(13, 0, 0, 176, 208);
                break;
            case 4:
                changeState((byte) 30);
                showDialog(13, 0, 0, 176, 208);
                break;
            case 5:
                changeState((byte) 30);
                showDialog(13, 0, 0, 176, 208);
                break;
            case 6:
                changeState((byte) 30);
                showDialog(13, 0, 0, 176, 208);
                break;
            default:
                break;
        }
    }

    // Closes the purchase dialog and returns to the state that fits the purchase mode
    private static void resetLevel(SceneNode sceneNode) {
        SceneNode currentState = sceneNode.children[0];
        LevelData sprite = slots[17].next;
        canBuy = false;
        if (gameMode == 4 || gameMode == 5) {
            sceneNode.dismiss();
            currentState.frameCount = 0;
            dialogState = 0;
            changeState((byte) 10);
        }
        if (gameMode == 5) {
            sceneNode.dismiss();
            currentState.frameCount = 0;
            dialogState = 0;
            sprite.score = -100;
            changeState((byte) 10);
        }
        if (gameMode == 1 || gameMode == 6) {
            sceneNode.dismiss();
            currentState.frameCount = 0;
            dialogState = 0;
            changeState((byte) 10);
        }
        if (gameMode == 3) {
            sceneNode.dismiss();
            currentState.frameCount = 0;
            dialogState = 0;
        }
        if (gameMode == 0) {
            sceneNode.dismiss();
            currentState.frameCount = 0;
            dialogState = 0;
        }
        if (gameMode == 2) {
            sceneNode.dismiss();
            currentState.frameCount = 0;
            dialogState = 0;
        }
    }

    // Updates one frame of the purchase dialog: builds the SMS, handles keys and grants the reward
    static void updateGameLogic(SceneNode sceneNode) {
        SceneNode currentState = sceneNode.children[0];
        LevelData sprite = slots[17].next;
        String property = ((MIDlet) IMASTG1.instance).getAppProperty("FeeMode");
        if (currentState.frameCount == 2) {
            currentState.dismiss();
            currentState.frameCount = 0;
        }
        if (currentState.frameCount == 1) {
            cursorPositions[sceneNode.fpIndex] = 0;
            resetLevel(sceneNode);
        }
        if (property != null && property.equals("1")) {
            smsUrl = "sms://10600000000001";
            if (gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4) {
                smsPending = 1;
                smsText = smsHelper.a(smsIndexes[1], 91)[0];
            } else if (gameMode == 5 || gameMode == 6) {
                smsPending = 1;
                smsText = smsHelper.a(smsIndexes[2], 91)[0];
            } else if (gameMode == 0) {
                smsPending = 1;
                smsText = smsHelper.a(smsIndexes[0], 91)[0];
            }
        } else {
            smsUrl = "sms://1060000002";
            if (gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4) {
                smsPending = 1;
                smsText = new StringBuffer().append("1 143 013 Z600 ").append(a_2.a()).append(" ").append(a_2.b()).append(" ").append(a_2.d()).append(" ").append(a_2.c()).append(" ").append(a_2.e()).append(smsCodes[1]).toString();
            } else if (gameMode == 5 || gameMode == 6) {
                smsPending = 1;
                smsText = new StringBuffer().append("1 143 013 Z600 ").append(a_2.a()).append(" ").append(a_2.b()).append(" ").append(a_2.d()).append(" ").append(a_2.c()).append(" ").append(a_2.e()).append(smsCodes[2]).toString();
            } else if (gameMode == 0) {
                smsPending = 1;
                smsText = new StringBuffer().append("1 143 013 Z600 ").append(a_2.a()).append(" ").append(a_2.b()).append(" ").append(a_2.d()).append(" ").append(a_2.c()).append(" ").append(a_2.e()).append(smsCodes[0]).toString();
            }
        }
        if (smsPending > 0) {
            cycleCursor(sceneNode.fpIndex, smsPending, isKeyHeld(16388), isKeyHeld(258), isKeyPressed(264224), false);
        }
        if (cursorPositions[sceneNode.fpIndex] > smsPending - 2) {
            canBuy = true;
        }
        switch (dialogState) {
            case 0:
                try {
                    if (canBuy && isKeyPressed(262144)) {
                        if (property != null && property.equals("1") || gameMode != 0 || purchaseFlags[0] == 1) {
                            purchaseFlags[1] = 1;
                        }
                        dialogState = 2;
                        redrawDialog = true;
                    }
                    if (isKeyPressed(524288)) {
                        currentState.show();
                        currentState.imageIndex = 3044;
                    }
                } catch (Exception ex) {
                    dialogState = 4;
                    ex.printStackTrace();
                }
                return;
            case 1:
                return;
            case 2:
                try {
                    if (purchaseFlags[1] == 0) {
                        purchaseFlags[0] = 1;
                        syncRecordStore(true, 0);
                        dialogState = 0;
                        return;
                    }
                    dialogState = 3;
                    syncRecordStore(true, 0);
                } catch (Exception ex) {
                    dialogState = 4;
                    ex.printStackTrace();
                }
                return;
            case 3:
                if (!isKeyPressed(2080) && !isKeyPressed(524288)) {
                    return;
                }
                if (choiceFlags[0] == 1) {
                    switch (gameMode) {
                        case 1:
                            LevelData.stats[currentLevel][5] += 300;
                            if (LevelData.stats[currentLevel][5] >= 9999) {
                                LevelData.stats[currentLevel][5] = 9999;
                            }
                            LevelData.stats[sprite.id][4] += 9;
                            if (LevelData.stats[sprite.id][4] >= 9) {
                                LevelData.stats[sprite.id][4] = 9;
                            }
                            sprite.score = lastScore;
                            LevelData.stats[currentLevel][0] = 3;
                            break;
                        case 2:
                            LevelData.stats[currentLevel][5] += 300;
                            if (LevelData.stats[currentLevel][5] >= 9999) {
                                LevelData.stats[currentLevel][5] = 9999;
                            }
                            gameOver = true;
                            break;
                        case 3:
                            LevelData.stats[currentLevel][5] += 300;
                            if (LevelData.stats[currentLevel][5] >= 9999) {
                                LevelData.stats[currentLevel][5] = 9999;
                            }
                            gameOver = true;
                            break;
                        case 4:
                            LevelData.stats[currentLevel][5] += 300;
                            if (LevelData.stats[currentLevel][5] >= 9999) {
                                LevelData.stats[currentLevel][5] = 9999;
                            }
                            LevelData.stats[sprite.id][4] += 9;
                            if (LevelData.stats[sprite.id][4] >= 9) {
                                LevelData.stats[sprite.id][4] = 9;
                            }
                            sprite.score = lastScore;
                            LevelData.stats[currentLevel][0] = 3;
                            break;
                        case 5:
                            choiceFlags[1] = 1;
                            dialogShown = true;
                            changeState((byte) 10);
                            break;
                        case 6:
                            choiceFlags[1] = 1;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (gameMode) {
                        case 0:
                            choiceFlags[0] = 1;
                            loadInterfaceImage();
                            changeState((byte) 7);
                            break;
                        case 1:
                            LevelData.stats[currentLevel][5] += 300;
                            if (LevelData.stats[currentLevel][5] >= 9999) {
                                LevelData.stats[currentLevel][5] = 9999;
                            }
                            LevelData.stats[sprite.id][4] += 9;
                            if (LevelData.stats[sprite.id][4] >= 9) {
                                LevelData.stats[sprite.id][4] = 9;
                            }
                            break;
                        case 6:
                            choiceFlags[1] = 1;
                            break;
                        default:
                            break;
                    }
                }
                purchaseFlags[0] = 0;
                purchaseFlags[0] = 0;
                syncRecordStore(true, 0);
                resetLevel(sceneNode);
                return;
            case 4:
                if (isKeyPressed(524288)) {
                    purchaseFlags[0] = 0;
                    purchaseFlags[0] = 0;
                    resetLevel(sceneNode);
                }
                return;
            default:
                return;
        }
    }

    // Decrements the timeout counter on the scene node
    static void decrementTimer(SceneNode sceneNode) {
        sceneNode.timeout--;
    }

    // Handles results reported by the mbox service: event 12 stores the code, event 3 also updates the ready flag
    public final void onServiceResult(int eventType, com.tencent.mbox.cp.b result) {
        if (eventType == 12) {
            int code;
            resultCode = code = result.a();
        }
        if (eventType == 3) {
            int code;
            if ((code = result.a()) == 0) {
                serviceReady = true;
            } else if (code == -1) {
                serviceReady = false;
            }
            resultReceived = true;
            resultCode = code;
        }
    }

    // Dismisses the node and clears the exit counter when the mbox check returns false
    public static void updateTrial(SceneNode sceneNode) {
        if (!g.a()) {
            sceneNode.dismiss();
            exitCount = 0;
        }
    }

    // Reports an event id to the mbox service
    private static void reportEvent(int id) {
        analytics.a(1, id);
    }
}
