package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.qq.sms.a_2;
import com.tencent.mbox.ServiceListener;
import com.tencent.mbox.g;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, Metrics, ServiceListener {
    static SceneNode activeDialog = null;
    static SceneNode overlayScreen = null;
    static SceneNode pauseScreen = null;
    static ModelData menu = null;
    static LevelData[] slots = new LevelData[20];
    static LevelData cursorSprite;
    static int[][] currentScript;
    static int[] scriptKinds;
    static LevelData cachedSprite = null;
    static LevelData currentSlot = null;
    static boolean hitByEnemy = false;
    static boolean hitByBullet = false;
    static boolean needsRedraw = false;
    static boolean bannerDone = false;
    static boolean helperKilledByBullet = false;
    static int pickupSource = 0;
    static byte[] animBytes;
    static byte[] atlasData;
    static Graphics backBuffer = null;
    static int[] slotX = new int[16];
    static int[] slotY = new int[16];
    static byte[] slotFlags = new byte[16];
    static short[] floatTextFlags = new short[16];
    static int scrollX = 0;
    static int baseStringCount = 0;
    static int stringCount = 0;
    static long startTime = 0;
    static boolean dialogShown = false;
    static boolean gameOver = false;
    static boolean fadeActive = false;
    static Image stageBgImage = null;
    static int frameCount = 0;
    static int scrollEnabled = 1;
    static boolean dragging = false;
    static int scrollY = 0;
    static int bobCounter = 0;
    static boolean flashing = false;
    static int flashCounter = 0;
    static Image[] frameImages;
    static Image bulletImage = null;
    static Image[] iconImages;
    static ModelData activeEffect = null;
    static Image interfaceImage = null;
    static Image buttonImage = null;
    static Image dropItemImage = null;
    static ModelData interfaceSprite = null;
    static ModelData buttonUp = null;
    static ModelData buttonDown;
    static ModelData buttonSelect;
    static ModelData bossSprite;
    static ModelData buttonConfirm;
    static Random random = new Random();
    static DataInputStream inputStream;
    static boolean paused = false;
    static boolean active = true;
    static int loadStep = -1;
    static boolean loadFinished = false;
    static byte canvasState = 0;
    static byte previousState = -1;
    static byte pendingState = 0;
    static int[] levelData = new int[222];
    static ModelData[] armorSprites = null;
    static Image[] armorImages = null;
    static Image mainBgImage = null;
    static ModelData armorButton = null;
    static ModelData armorButtonAlt = null;
    static ModelData ornamentSprite = null;
    static ModelData loadingIntroSprite = null;
    static ModelData loadingOutroSprite = null;
    static Image loadingImage = null;
    static boolean gameStarted = false;
    static boolean needsLoad = false;
    static boolean wasInput = false;
    static boolean scriptFinished = false;
    static boolean fadingOut = false;
    static boolean charSelectActive = false;
    static boolean cloudsVisible = false;
    static boolean stageMapActive = false;
    static boolean isSelecting = false;
    static boolean firstFrame = true;
    static int MODE_IDLE = 0;
    static int MODE_PLAY = 1;
    static int MODE_MENU = 2;
    static int loadMode = MODE_IDLE;
    static boolean dialogOpen = false;
    static ModelData[] spriteCache = new ModelData[256];
    static Image opImage = null;
    static ModelData[] fixedSprites = null;
    static Image tempImage = null;
    static ModelData tempSprite = null;
    static Image linkImage = null;
    static String pageUrl = "";
    static ModelData[] leftSprites = null;
    static ModelData[] rightSprites = null;
    static ModelData rainSprite = null;
    static Image cardImage = null;
    static ModelData cardWidget = null;
    static Image rainDropImage;
    static int[] starType = new int[30];
    static int[] starX = new int[30];
    static int[] starY = new int[30];
    static byte[] starDX = new byte[30];
    static byte[] starDY = new byte[30];
    static Image rainImage0 = null;
    static Image rainImage1 = null;
    static Image rainImage2 = null;
    static Image opBackgroundImage = null;
    static Image keyImage = null;
    static ModelData keySprite = null;
    static Image characterImage = null;
    static ModelData characterSprite = null;
    static Image selArmorImage = null;
    static ModelData selArmorSprite = null;
    static Image bgImage = null;
    static Image armorImage = null;
    static Image florilegiumImage = null;
    static ModelData florilegiumSprite1 = null;
    static Image florilegiumBgImage = null;
    static ModelData florilegiumSprite2 = null;
    static ModelData florilegiumSprite3 = null;
    static ModelData florilegiumSprite4 = null;
    static ModelData florilegiumSprite5 = null;
    static ModelData florilegiumSprite6 = null;
    static ModelData florilegiumSprite7 = null;
    static ModelData florilegiumSprite8 = null;
    static ModelData florilegiumSprite9 = null;
    static Image armorImage2 = null;
    static ModelData armorRowSprite = null;
    static ModelData armorHighlight0 = null;
    static ModelData armorHighlight1 = null;
    static ModelData armorHighlight2 = null;
    static Image portBgImage = null;
    static Image mProtagonistImage = null;
    static ModelData mProtagonistSprite = null;
    static Image fProtagonistImage = null;
    static ModelData fProtagonistSprite = null;
    static Image endImage = null;
    static Image png18Image = null;
    static ModelData png18Widget = null;
    static int[][] levelTable;
    static int[][] stageScript0;
    static int[][] stageScript1;
    static int[][] stageScript2;
    static int[][] stageScript3;
    static int[][] stageScript4;
    static int[][] stageScript5;
    static int[][] stageScript6;
    static int[][] stageScript7;
    static int[][] stageScript8;
    static int[][] stageScript9;
    static int[][] objectTable;
    static int[][] moveTable;
    static int[][] frameTable;
    static int[][] barrageTable;
    static int barrageCount = 0;
    static int[][] itemTypeTable;
    static int sceneStep = 0;
    static int lastPickupId;
    static Image iconImageA = null;
    static Image iconImageB = null;
    static Image iconImageC = null;
    static Image iconImageD = null;
    static boolean pendingDialog = false;
    static boolean armorRow0Maxed = false;
    static boolean armorRow1Maxed = false;
    static boolean armorRow2Maxed = false;
    static Image logoImage0 = null;
    static Image logoImage1 = null;
    static int logoPhase = 0;
    static int logoTimer = 0;
    static int fallSpeed = 0;
    static int menuY = 0;
    static Display display;
    static DirectGraphics directGraphics = null;
    static Graphics currentGraphics = null;
    static int dialogTimer = -250;
    static boolean introPlaying = false;
    static int currentLevel2 = 0;
    static int skyOffsetY = -10;
    static int leftOffsetX = -150;
    static int rightOffsetX = 150;
    static int bottomOffset = 30;
    static int slideTicks = 0;
    static int animLimit = 10;
    static int animTick = 0;
    static int progressTicks = 0;
    static boolean progressDone = false;
    static int costFirst = 1;
    static int costSecond = 1;
    static int[] costs = {costFirst, costSecond};
    static int killCount = 0;
    static int deathCount = 0;
    static int coinCount = 0;
    static int selectionRow = 0;
    static int levelScore = 0;
    static int[] choiceIds;
    static boolean menuIdle = true;
    static int rowIndex = 0;
    static byte gameState = 0;
    static int burstHeight = 0;
    static int menuStep = 0;
    static boolean battleMode = false;
    static boolean killAnimPending = false;
    static int lastPlayerHp = 0;
    static int fireDelay = 0;
    static int[] popupIds = {-1, -1, -1, -1, -1};
    static int[] popupTimers = {0, 0, 0, 0, 0};
    static int savedPlayerX = 0;
    static int savedPlayerY = 0;
    static int savedPlayerHp = 0;
    static int animCounter = 0;
    static boolean attackActive = false;
    static int deathX = 0;
    static int deathY = 0;
    static int chargeTicks = -1;
    static boolean chargeActive = false;
    static long frameStartMs = System.currentTimeMillis();
    static long baseTime = frameStartMs;
    static byte pausedState = 0;
    static boolean suspendedFlag = false;
    static boolean darkMode = false;
    static int[] clearedFlags;
    static int[] choiceFlags;
    static int lastSelection;
    static int[] textScroll = new int[100];
    static int[] limitValues = new int[100];
    static int[] countValues = new int[100];
    static boolean returnToMenu = false;
    static int[] tmpBuf = new int[8];
    static int cameraX;
    static int playTime = 0;
    static int[] pathBuffer = new int[14];
    static int[] savedPath = new int[14];
    static int pageIndex = 0;
    static int pageCount = 0;
    static boolean confirmDialog = false;
    static boolean cancelDialog = false;
    static int bossHits = 0;
    static int cursorStart = 0;
    static int cursorEnd = 0;
    static int cursorPos = 0;
    static int maxRetries;
    static int dialogueEntry;
    static int lastScriptEntry = 0;
    static int scriptedTicks = 0;
    static int shakeTick = 0;
    static int bannerFrames = 0;
    static int bannerOffset = 0;
    static int scriptPos = 0;
    static int autoFire = 0;
    static boolean itemSelected = false;
    static boolean abort = false;
    static boolean bannerReady = true;
    static boolean scripted = false;
    static boolean bossSpawned = false;
    static boolean drawBorder = true;
    static boolean showBanner = true;
    static boolean allowAttack = true;
    static boolean allowMove = true;
    static int totalPoints = 0;
    static int[] pointBarrage;
    static int[] pointOffsetX;
    static int[] pointOffsetY;
    static int[] pointAngle;
    static int[] pointSpeed;
    static int[] pointDelay;
    static int[] pointRadius;
    static int[] pointCycle;
    static int[] pathStart;
    static int[] actThresholds;
    static int[] pointAimMode;
    static int[] partMirror;
    static int[] pointAimOffset;
    static int[] scoreSteps = {565, 566};
    static int scoreAccum = 0;
    static int moveSpeed = 0;
    static int scorePrev = 0;
    static int scoreCur = 0;
    static int blockTicks = 0;
    static int bannerTimer = 0;
    static int maxHp;
    static String resourceName;
    static int[] resourceOffsets;
    static int resourceCount;
    static DataInputStream dbStream;
    static long resourcePos = 0;
    static byte[] recordBufA = new byte[8192];
    static byte[] recordBufB = new byte[8192];
    static int menuCursor = 0;
    static int cursorIndex = 0;
    static int currentState = 0;
    static int listIndex = 0;
    static int titleTextId = 0;
    static int menuMode = 0;
    static int subMode = 0;
    static int nextState = 0;
    static int scrollOffset = 0;
    static int scrollPos = 0;
    static int scrollHeight = 0;
    static int scrollLimit = 0;
    static int[] menuLabelIds = new int[3];
    static int menuItemCount;
    static int pendingKey = -1;
    static int layoutX = 0;
    static int layoutY = 0;
    static int layoutLeft = 0;
    static int layoutTop = 0;
    static int pauseTimer = 0;
    static int retryCount = 0;
    static int blinkCounter = 0;
    static int idleCounter = 0;
    static boolean exitPending = false;
    static int[] pathPoints = new int[128];
    static int pathIndex = 0;
    static int pathLength = 0;
    static int textLength = 0;
    static int listWidth = 0;
    static char[] textChars;
    static int textPos = 0;
    static int textLines = 2;
    static int textMaxWidth = 176;
    static int lineStart = 0;
    static int lineEnd = 0;
    static boolean textPending = false;
    static int textState = 0;
    static short[] cosTable;
    static int phase = 0;
    static int[] cursorPositions = new int[17];
    static int hoverIndex = -1;
    static boolean cursorWrapped;
    static int nextTextId;
    static boolean pendingReset = false;
    static Image splashImage;
    static ModelData dialogPanel;
    static boolean hasReturn = false;
    static int textId;
    static int[] stepTableA = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    static int[] stepTableB = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    static int[] thresholdTable = {0, 100, 120, 150, 180, 240, 320, 420, 520, 640};
    static boolean hintVisible = false;
    static short inputCode = -1;
    static int digitTick = 0;
    static int shakeOffset = 0;
    static byte[][] soundData;
    static boolean hasNextWave = false;
    static Player midiPlayer;
    static int currentMusic;
    static int starCount = 20;
    static boolean starsInit = false;
    static Random starRandom = new Random();
    static int panelOffset = 0;
    static int titleOffset = 0;
    static int titleTimer = 0;
    static int loadTicks = 0;
    static int fadeStep;
    static int fadeSize = 10;
    static a_2 audioManager;
    static int dialogState;
    static String smsText = "";
    static String[] smsCodes = {" 01 01 Z600", " 03 02 Z600", " 10 03 Z600"};
    static String smsUrl = "";
    static int[] purchaseFlags = new int[2];
    static int[] smsIndexes = {2, 1, 3};
    static int gameMode;
    static int smsPending = 0;
    static boolean canBuy = false;
    static g mboxService;
    static int exitCount = 0;
    static String[] strings;
    static int rowStart = 0;
    static int aimAngle = 0;
    static boolean hitFlag = false;
    static int velX = 0;
    static int velY = 0;
    static int cornerCount = 0;
    static int commandIndex = 0;
    static int commandCount = 0;
    static byte[] commandOps = new byte[32];
    static int[] commandArgs = new int[32 * 5];
    static int[] dialogArgs = new int[6];
    static byte eventPending = 0;
    static byte effectCount = 0;
    static int waitFrames = 0;
    static ModelData[] effects = new ModelData[16];
    static boolean inputEnabled = true;
    // ===== canvas / layout =====
    static final int CANVAS_W = 176;
    static final int CANVAS_H = 208;
    static final byte PHASE_SELECT = 25;
    static boolean playRequested = false;

    public GameCanvas() {
        display = Display.getDisplay(IMASTG1.instance);
        setFullScreenMode(true);
        animBytes = new byte[20];
        atlasData = new byte[20];
        audioManager = new a_2(IMASTG1.instance);
        mboxService = new g(IMASTG1.instance, display, this, this, CANVAS_W, CANVAS_H, -6, -7, 7, 143, "");
    }

    private static void setGraphics(Graphics graphics) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        currentGraphics = graphics;
    }

    // Draws a region of the image with one of eight transforms, mapped to a Nokia DirectGraphics
    // manipulation; the image is offset so the source region lands at (dstX, dstY).
    private static void drawTransformedImage(DirectGraphics graphics, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int dstX, int dstY, int anchor) {
        // Clips the back buffer to the overlap of the destination rectangle (srcWidth by srcHeight
        // at dstX, dstY) and the current clip, so only the chosen source region shows even though
        // the whole image is drawn. The old clip is put back afterwards.
        int width = image.getWidth();
        int height = image.getHeight();
        int clipX = currentGraphics.getClipX();
        int clipY = currentGraphics.getClipY();
        int clipWidth = currentGraphics.getClipWidth();
        int clipHeight = currentGraphics.getClipHeight();
        int left = Math.max(dstX, clipX);
        int top = Math.max(dstY, clipY);
        int right;
        // regionWidth is right minus left. It goes to zero or negative when the destination lies
        // wholly outside the clip, which leaves nothing drawable.
        int regionWidth = (right = Math.min(dstX + srcWidth, clipX + clipWidth)) - left;
        int bottom;
        int regionHeight = (bottom = Math.min(dstY + srcHeight, clipY + clipHeight)) - top;
        backBuffer.setClip(left, top, regionWidth, regionHeight);
        int offsetX = 0;
        int offsetY = 0;
        // Each case maps the transform index to a DirectGraphics manipulation code, then shifts
        // the whole image so the source region's corner lands at (dstX, dstY) after flipping or
        // rotating. For example, with a horizontal flip (case 2), width 100, srcX 10 and srcWidth
        // 20, the region starts 100 - 30 = 70 pixels from the left edge of the flipped image. So
        // offsetX is dstX - 70.
        switch (transform) {
            case 0:
                transform = 0;
                offsetX = dstX - srcX;
                offsetY = dstY - srcY;
                break;
            case 1:
                transform = 8372;
                offsetX = dstX - srcX;
                offsetY = dstY - (height - (srcY + srcHeight));
                break;
            case 2:
                transform = 8192;
                offsetX = dstX - (width - (srcX + srcWidth));
                offsetY = dstY - srcY;
                break;
            case 3:
                transform = 180;
                offsetX = dstX - (width - (srcX + srcWidth));
                offsetY = dstY - (height - (srcY + srcHeight));
                break;
            case 4:
                transform = 8462;
                offsetX = dstX - srcY;
                offsetY = dstY - srcX;
                break;
            case 5:
                transform = 90;
                offsetX = dstX - srcY;
                offsetY = dstY - (width - (srcX + srcWidth));
                break;
            case 6:
                transform = 270;
                offsetX = dstX - (height - (srcY + srcHeight));
                offsetY = dstY - srcX;
                break;
            case 7:
                transform = 8282;
                offsetX = dstX - (height - (srcY + srcHeight));
                offsetY = dstY - (width - (srcX + srcWidth));
                break;
        }
        // The image is drawn through the DirectGraphics wrapper that setGraphics took from the
        // current Graphics. The clip is set on backBuffer, so both must refer to the same
        // Graphics.
        graphics.drawImage(image, offsetX, offsetY, anchor, transform);
        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static void drawImage(Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int dstX, int dstY, int anchor) {
        drawTransformedImage(directGraphics, image, srcX, srcY, srcWidth, srcHeight, transform, dstX, dstY, anchor);
    }

    public final void paint(Graphics graphics) {
        // The Graphics passed to paint becomes the back buffer and the DirectGraphics wrapper for
        // this frame. Drawing helpers called later in the frame rely on these statics being
        // refreshed here first.
        backBuffer = graphics;
        backBuffer.setFont(Metrics.font);
        setGraphics(backBuffer);
        // Any exception from updating or rendering is printed and swallowed, so one failing frame
        // does not end painting. State changes made before the exception stay in place.
        try {
            updateState();
            renderState();
        } catch (Exception exception) {
            exception.printStackTrace();
            exception.getMessage();
        }

        // startTime counts painted frames, not milliseconds. It goes up once per paint call, even
        // when the frame threw.
        ++startTime;
    }

    /**
     * Advances the state held in canvasState by one step per frame. States with no case here do
     * nothing in the update pass.
     */
    private static void updateState() {
        stateUpdate:
        {
            updateKeyStates();
            // canvasState is the current state id. changeState writes it, and
            // renderState reads the same value to pick what to draw.
            switch (canvasState) {
                case 0:
                    // Failure to load either logo image is ignored. The logo states still run, and
                    // the image left null is drawn as it is.
                    try {


                        logoImage0 = Image.createImage("/logo_0.png");
                        logoImage1 =Image.createImage("/logo_1.png");
                    } catch (Exception ignored) {

                    }

                    changeState((byte) 2);
                    break stateUpdate;
                case 1:
                    loadResources();
                    changeState((byte) 3);
                    break stateUpdate;
                case 2:
                    // Each logo phase lasts until logoTimer drops below zero, after which it is
                    // reset to 20. When logoPhase reaches 3, the state moves on to resource
                    // loading.
                    --logoTimer;
                    if (logoTimer < 0) {
                        ++logoPhase;
                        logoTimer = 20;
                        if (logoPhase >= 3) {
                            changeState((byte) 1);
                            break stateUpdate;
                        }
                    }
                    break;
                case 3:
                    runBootLoadStep();
                    break stateUpdate;
                case 4:
                    // Either of the two keys leads to state 19. The choice only sets hasNextWave,
                    // which state 26 later reads to decide whether music plays.
                    if (isKeyPressed(262144)) {
                        initLoadingSprites();
                        hasNextWave = true;
                        changeState((byte) 19);
                        break stateUpdate;
                    } else {
                        if (isKeyPressed(524288)) {
                            initLoadingSprites();
                            hasNextWave = false;
                            changeState((byte) 19);
                            break stateUpdate;
                        }
                    }
                    break;
                case 5:
                    runMenuLoadStep();
                    break stateUpdate;
                case 6:
                    if (null != overlayScreen) {
                        overlayScreen.update();
                        break stateUpdate;
                    }
                    break;
                case 7:
                    runStageLoadStep();
                    break stateUpdate;
                case 9:
                    scrollX = 6;
                    changeState((byte) 7);
                    break stateUpdate;
                case 10:
                    runScript();
                    updateFrame();
                    processSceneExit();
                    break stateUpdate;
                case 11:
                    break stateUpdate;
                case 12:
                    // This mask covers the low 20 key bits, so any of those keys leaves state 12.
                    if (isKeyPressed(1048575)) {
                        changeState((byte) 5);
                        break stateUpdate;
                    }
                    break;
                case 13:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break stateUpdate;
                    }
                    break;
                case 14:
                    // The page request is made once, and the canvas stops running whether it
                    // succeeds or throws.
                    try {
                        IMASTG1.instance.platformRequest(pageUrl);
                        stopRunning();
                        break stateUpdate;
                    } catch (Exception exception) {
                        stopRunning();
                        break stateUpdate;
                    }
                case 15:
                    processPendingInput();
                    break stateUpdate;
                case 16:
                    stopRunning();
                    break stateUpdate;
                case 17:
                    // ornamentSprite and activeDialog are dereferenced without a null check here.
                    // They must exist while the state is 17.
                    if (ornamentSprite.finished) {
                        activeDialog.state = 1;
                        break stateUpdate;
                    }
                    break;
                // This case uses a plain break, unlike its neighbours. The result is the same,
                // because the labelled block ends straight after the switch.
                case 18:
                    updateDownloadScreen();
                    break;
                case 19:
                    loadSceneAssets();
                    break stateUpdate;
                case 20:
                    updateSplash();
                    break stateUpdate;
                case 21:
                    handleKey(0);
                    break stateUpdate;
                case 22:
                    updateGame();
                    break stateUpdate;
                case PHASE_SELECT:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break stateUpdate;
                    }
                    break;
                case 26:
                    if (pauseScreen != null) {
                        // This runs on every update while pauseScreen exists. The current sound is
                        // released and music is reloaded each frame when hasNextWave is set.
                        if (hasNextWave) {
                            releaseSound(currentMusic);
                            loadAndPlayMusic(1, -1);
                        } else {
                            releaseSound(currentMusic);
                            currentMusic = 1;
                        }

                        pauseScreen.update();
                        break stateUpdate;
                    }
                    break;
                case 28:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break stateUpdate;
                    }
                    break;
                case 29:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break stateUpdate;
                    }
                    break;
                case 30:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break stateUpdate;
                    }
                    break;
                case 31:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break stateUpdate;
                    }
            }
        }

    }

    /**
     * Draws the frame for the state that updateState just advanced. The states that show
     * introPlaying return early after drawing the splash over the screen.
     */
    private static void renderState() {
        switch (canvasState) {
            case 0:
            case 1:
                drawEnteringGame(backBuffer);
                break;
            case 2:
                drawLogoFrame(backBuffer);
                break;
            case 3:
                drawLoadingScreen(backBuffer);
                break;
            case 4:
                drawSplashScreen();
                break;
            case 5:
                drawTransitionThree();
                break;
            case 6:
                if (null != overlayScreen) {
                    overlayScreen.paint(backBuffer);
                }

                if (introPlaying) {
                    drawSplash(backBuffer);
                    return;
                }
                break;
            case 7:
                drawTransitionOne();
                break;
            case 9:
                break;
            case 10:
                drawWorld(backBuffer);
                drawHud(backBuffer);
                drawWipeTransition(backBuffer);
                drawStartup(backBuffer, null);
                break;
            case 11:
                break;
            case 12:
                fillClippedRect(backBuffer, 0, 0, 0, CANVAS_W, CANVAS_H);
                break;
            case 13:
                if (activeDialog != null) {
                    activeDialog.paint(backBuffer);
                }
                break;
            case 15:
                showPauseMenu();
                break;
            case 17:
                break;
            // State 18 falls through into the default break after drawing. It draws nothing
            // further.
            case 18:
                drawDownloadScreen(backBuffer);
            case 8:
            case 14:
            case 16:
            case 23:
            case 24:
            case 27:
            default:
                break;
            case 19:
                drawTransitionTwo();
                break;
            case 20:
                paintTitleScreen(backBuffer);
                if (introPlaying) {
                    drawSplash(backBuffer);
                    return;
                }
                break;
            case 21:
                paintScreen(backBuffer, 0);
                break;
            case 22:
                paintPlayfield(backBuffer);
                break;
            case PHASE_SELECT:
                if (activeDialog != null) {
                    activeDialog.paint(backBuffer);
                }
                break;
            case 26:
                if (pauseScreen != null) {
                    pauseScreen.paint(backBuffer);
                }

                drawSplash(backBuffer);
                break;
            case 28:
                if (activeDialog != null) {
                    activeDialog.paint(backBuffer);
                }
                break;
            case 29:
                if (activeDialog != null) {
                    activeDialog.paint(backBuffer);
                }
                break;
            case 30:
                if (activeDialog != null) {
                    activeDialog.paint(backBuffer);
                }
                break;
            case 31:
                if (activeDialog != null) {
                    activeDialog.paint(backBuffer);
                }
        }

    }

    private static void drawLoadingScreen(Graphics graphics) {
        fillClippedRect(graphics, 0, 0, 0, CANVAS_W, CANVAS_H);
        drawStringColored(graphics, "正在加载资源...", 88, 104, 65, 16777215);
    }

    private static void drawSplashScreen() {
        fillClippedRect(backBuffer, 0, 0, 0, CANVAS_W, CANVAS_H);
        drawStringResource(backBuffer, 3056, 88, 104 + Metrics.lineHeight, 65, 16777215);
        drawStringResource(backBuffer, 2840, 88, 104, 65, 16777215);
        drawStringResource(backBuffer, 2815, 4, Metrics.footerY, 20, 16777215);
        drawStringResource(backBuffer, 2816, 172, Metrics.footerY, 24, 16777215);
    }

    private static void drawLogoFrame(Graphics graphics) {
        switch (logoPhase) {
            case 0:
                break;
            case 1:
                fillClippedRect(graphics, 16748544, 0, 0, CANVAS_W, CANVAS_H);
                graphics.drawImage(logoImage0, 88, 104, 3);
                break;
            case 2:
                fillClippedRect(graphics, 16777215, 0, 0, CANVAS_W, CANVAS_H);
                graphics.drawImage(logoImage1, 88, 104, 3);
        }

    }

    /**
     * Records a command for later handling and resets loadStep to -1 without changing the current
     * state.
     */
    private static void setPendingState(byte state) {
        pendingState = state;
        loadStep = -1;
    }

    /**
     * The previous state is kept in previousState before the switch. loadStep is reset to -1 on every
     * transition, so the new state's staged work starts over.
     */
    private static void changeState(byte state) {
        previousState = canvasState;
        canvasState = state;
        switch (canvasState) {
            case 5:
            case 7:
            case 8:
            case 19:
                // Entering any of these transition states picks a new random shakeOffset from the
                // given range.
                shakeOffset = randomRange(2859, 2873);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            default:
                break;
            case 15:
                // Pausing stops the music and clears the held keys, so a key held at the moment of
                // pausing does not carry into the pause menu.
                stopMusic();
                clearKeyStates();
                paused = false;
                break;
            case 16:
                suspendedFlag = true;
                break;
            case 18:
                // The menu icons load before the older assets are dropped. If an icon fails to
                // load, the IOException skips the release steps below and those assets stay
                // referenced.
                try {

                    iconImageA = Image.createImage("/menu0");
                    iconImageB = Image.createImage("/menu1");
                    iconImageC = Image.createImage("/menu2");
                    iconImageD = Image.createImage("/menu3");

                    // release the assets of the screens that came before the menu
                    if (buttonImage != null) {
                        buttonImage = null;
                        buttonUp = null;
                        buttonDown = null;
                        buttonSelect = null;
                    }

                    if (mainBgImage != null) {
                        mainBgImage = null;
                    }

                    if (keyImage != null) {
                        keyImage = null;
                        keySprite = null;
                    }

                    if (loadingImage != null) {
                        loadingImage = null;
                        ornamentSprite = null;
                        loadingOutroSprite = null;
                        loadingIntroSprite = null;
                    }

                    if (overlayScreen != null) {
                        overlayScreen.release();
                    }

                    if (splashImage != null) {
                        splashImage = null;
                        dialogPanel = null;
                    }

                    if (armorImage != null) {
                        armorImage = null;
                        bossSprite = null;
                        buttonConfirm = null;
                        armorButtonAlt = null;
                        armorButton = null;
                        // Clearing SceneNode.tileSource together with the armor assets stops the shared
                        // tileSource reference from keeping them reachable.
                        SceneNode.tileSource = null;
                    }
                } catch (IOException ignored) {
                }
        }

        loadStep = -1;
    }

    /**
     * The draw order sets the stacking: the background comes first, then the sprite layers, the
     * score banner, the floating texts, the popup and the blink indicator on top.
     */
    private static void drawWorld(Graphics graphics) {
        drawScrollBackground(graphics);
        drawEnemies(graphics, showBanner);
        drawExplosions(graphics);
        drawHelper(graphics);
        drawScoreBanner(graphics, drawBorder);
        drawHelperShots(graphics);
        drawPlayerShots(graphics);
        drawEnemyBullets(graphics);
        drawItems(graphics);
        drawFloatingTexts(graphics);
        paintPopup(graphics);
        paintBlinkIndicator(graphics);
    }

    private static void drawExplosions(Graphics graphics) {
        // slots[n] is a list head whose own actor is never drawn. Drawing starts from its next
        // node, and each actor is shifted vertically by scrollY.
        for (LevelData node = slots[15].next; null != node; node = node.next) {
            node.actor.draw(graphics, 0, 0 + scrollY);
        }

    }

    private static void drawItems(Graphics graphics) {
        for (LevelData node = slots[16].next; null != node; node = node.next) {
            node.actor.draw(graphics, 0, 0 + scrollY);
        }

    }

    /**
     * When showLayer is false, the list is still walked but nothing is drawn.
     */
    private static void drawEnemies(Graphics graphics, boolean showLayer) {
        for (LevelData node = slots[11].next; node != null; node = node.next) {
            if (showLayer) {
                node.actor.draw(graphics, 0, 0 + scrollY);
            }
        }

        // Once the boss has spawned and layer 11 is empty, a death effect is drawn for the first
        // 60 shake ticks.
        if (bossSpawned && slots[11].next == null && shakeTick < 60) {
            int index;
            if (gameState == 0) {
                // The row of currentScript depends on gameState: scriptPos - 7 when it is 0,
                // otherwise scriptPos - 2. scriptPos must be large enough that this index is not
                // negative.
                index = currentScript[scriptPos - 4 - 3][0];
            } else {
                index = currentScript[scriptPos - 2][0];
            }

            int kind;
            // The frame id from the table is moved down by 11 so that it indexes iconImages. For
            // example, an id of 19 gives kind 8.
            switch (kind = frameTable[objectTable[index][0]][1] - 11) {
                case 8:
                    activeEffect = new ModelData(19, 19, 0, iconImages[kind], true);
                    break;
                case 9:
                    activeEffect = new ModelData(20, 20, 0, iconImages[kind], true);
                    break;
                case 10:
                    activeEffect = new ModelData(21, 21, 0, iconImages[kind], true);
                    break;
                case 11:
                    activeEffect = new ModelData(22, 22, 0, iconImages[kind], true);
                    break;
                case 12:
                case 13:
                default:
                    break;
                case 14:
                    // Only case 14 passes false as the last ModelData argument.
                    activeEffect = new ModelData(25, 25, 0, iconImages[kind], false);
            }

            // For kinds with no case, activeEffect keeps its previous value, which is null if no
            // effect has been made yet. It is drawn at the negated death position.
            activeEffect.draw(graphics, -deathX, -deathY);
        }

    }

    /**
      * Builds three sprites from the same loading image, each with a different third argument, all
      * centred on the 176x208 screen at (88, 156).
      */
    static void initLoadingSprites(){
        try {
            if (loadingImage == null) {
                // The image is loaded only once and kept across calls. A load failure is swallowed, so the
                // sprites below may get a null image.
                loadingImage = Image.createImage("/loading.png");
            }
        } catch (Exception unused) {
        }
        ornamentSprite = new ModelData(1, 1, 1, loadingImage, false);
        ornamentSprite.setPosition(88, 156);

        loadingIntroSprite = new ModelData(1, 1, 0, loadingImage, false);
        loadingIntroSprite.setPosition(88, 156);

        loadingOutroSprite = new ModelData(1, 1, 2, loadingImage, false);
        loadingOutroSprite.setPosition(88, 156);
    }

    /**
      * Loads the title images. A failure in any one skips the rest of the try block, and the sprites
      * below are built anyway with whatever images loaded.
      */
    private static void loadTitleAssets(){
        try {
            mainBgImage = Image.createImage("/Main_Bg.png");
            splashImage = Image.createImage("/splashAnim");
            linkImage = Image.createImage("/link"); 

            keyImage = Image.createImage("/key.png");
        } catch (Exception unused) {}
        keySprite = new ModelData(30, 30, -1, keyImage, false);


        // The dialog panel is built from the splash image with the fourth argument set to true, unlike
        // the other sprites here, and starts in state 0.
        dialogPanel = new ModelData(2, 2, 0, splashImage, true);
        dialogPanel.setAnimation(0);
    }

    /**
      * Puts the slide-in offsets back to their field initialisers, so the animation replays from
      * off-screen.
      */
    private static void resetSlide(){
        slideTicks = 0;
        skyOffsetY = -10;
        leftOffsetX = -150;
        rightOffsetX = 150;
        bottomOffset = 30;
        animTick = 0;
    }

    /**
      * Draws the backdrop that is shared with the level and stage select screens. It clears the whole
      * 176x208 screen first, so it must run before any overlay.
      */
    static void drawTitleScreen(Graphics graphics){

        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.setColor(0);
        graphics.fillRect(0, 0, CANVAS_W, CANVAS_H);
        // Anchor 20 is TOP|LEFT.
        graphics.drawImage(bgImage, 0, 0, 20);

        graphics.setColor(470887);
        graphics.fillRect(15, 160, 153, 42);
        graphics.drawImage(portBgImage, 28, 11, 20);


        // Level 0 uses one portrait sprite and any other level uses the second one, at a slightly
        // different offset.
        if (currentLevel2 == 0) {
            mProtagonistSprite.draw(graphics, 28, 11, 0);
        } else {
            fProtagonistSprite.draw(graphics, 25, 19, 0);
        }
        armorButton.draw(graphics, 5, 2, 5);


        // Three rows spaced 51 px apart at y = 27, 78 and 129, using frames 7, 10 and 13.
        for (int i = 0; i < 3; i++) {
            armorRowSprite.draw(graphics, 140, 27 + 51 * i, 7 + 3 * i);
        }
    }

    /**
      * Same backdrop as the title screen, then either the blinking hint or the highlighted row, then
      * the counter and soft-key icons.
      */
    static void drawLevelSelect(Graphics graphics){
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.setColor(0);
        graphics.fillRect(0, 0, CANVAS_W, CANVAS_H);
        graphics.drawImage(bgImage, 0, 0, 20);
        graphics.setColor(470887);
        graphics.fillRect(15, 160, 153, 42);
        graphics.drawImage(portBgImage, 28, 11, 20);
        if (currentLevel2 == 0) {
            mProtagonistSprite.draw(graphics, 28, 11, 0);
        } else {
            fProtagonistSprite.draw(graphics, 25, 19, 0);
        }
        armorButton.draw(graphics, 5, 2, 5);

        for (int i = 0; i < 3; i++) {
            armorRowSprite.draw(graphics, 140, 27 + 51 * i, 7 + 3 * i);
        }
        // The hint branch is taken when the clouds are hidden, or when neither the first cleared flag
        // nor piece 1 of level 0 is set. Otherwise the selected row is highlighted, unless the
        // previous key was 29.
        if (clearedFlags[0] != 1 && levelTable[0][1] != 1 || !cloudsVisible) {
            if (levelTable[currentLevel2][1] <= 0) {
                // blinking hint text
                blinkCounter++;
                // Blink cycle: the counter runs 1 to 19 with the text shown, 20 to 24 with it hidden, and
                // 25 shows it once before the counter resets. The hint is visible for 20 out of every 25
                // frames.
                if (blinkCounter < 20 || blinkCounter % 25 == 0) {
                    // Anchor 17 is TOP|HCENTER, so the text is centred on x = 95.
                    drawWrappedText(graphics, 2953, 95, CANVAS_H - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 17, 16777215, 11, 0);
                }
                if (blinkCounter == 25) {
                    blinkCounter = 0;
                }
            }
        } else if (canvasState != 29) {
            if (rowIndex == 0) {
                // Negative coordinates are passed for the highlight. The row offset -27 - 51 * rowIndex
                // mirrors the row positions drawn above.
                armorHighlight0.draw(graphics, -140, -27);
                armorHighlight0.loop = true;
                paintText(graphics, 20, CANVAS_H - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
            } else if (rowIndex == 1) {
                armorHighlight1.draw(graphics, -140, -27 - 51 * rowIndex);
                armorHighlight1.loop = true;
                paintText(graphics, 20, CANVAS_H - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
            } else if (rowIndex == 2) {
                armorHighlight2.draw(graphics, -140, -27 - 51 * rowIndex);
                armorHighlight2.loop = true;
                paintText(graphics, 20, CANVAS_H - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
            }
            armorRowSprite.draw(graphics, -140, -27 - 51 * rowIndex);
            // The highlight sprites set loop after drawing, so their animations wrap to frame 0 on the
            // next update instead of stopping on the last frame.
            armorRowSprite.loop = true;
        }
        // Anchor 36 is BOTTOM|LEFT.
        interfaceSprite.draw(graphics, 78, 198, 36);
        drawNumber(graphics, 0, false, LevelData.stats[currentLevel2][5], 88, 193, 20);
        // Until the first level is cleared or piece 1 of level 0 is set, only the left soft-key icon
        // is shown.
        if (clearedFlags[0] == 0 && levelTable[0][1] == 0) {
            keySprite.draw(graphics, 0, 207, 1);
        } else {
            keySprite.draw(graphics, 0, 207, 2);
            keySprite.draw(graphics, 175, 207, 3);
        }
        // Effects are painted only for levels other than 1 whose pieces 0 and 1 are set, piece 2 is
        // not, and the first level is not marked cleared.
        if (currentLevel2 != 1 && levelTable[currentLevel2][0] == 1 && levelTable[currentLevel2][1] == 1 && levelTable[currentLevel2][2] == 0 && clearedFlags[0] != 1) {
            paintEffects(graphics);
        }
    }

    /**
      * Same as the level select screen, but the rows use frames 11, 14 and 17, and both soft-key
      * icons are always drawn.
      */
    static void drawStageSelect(Graphics graphics){


        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.setColor(0);
        graphics.fillRect(0, 0, CANVAS_W, CANVAS_H);
        graphics.drawImage(bgImage, 0, 0, 20);

        graphics.setColor(470887);
        graphics.fillRect(15, 160, 153, 42);
        graphics.drawImage(portBgImage, 28, 11, 20);

        if (currentLevel2 == 0) {
            mProtagonistSprite.draw(graphics, 28, 11, 0);
        } else {
            fProtagonistSprite.draw(graphics, 25, 19, 0);
        }
        armorButton.draw(graphics, 5, 2, 5);


        for (int i = 0; i < 3; i++) {
            armorRowSprite.draw(graphics, 140, 27 + 51 * i, 11 + 3 * i);
        }
        if (clearedFlags[0] == 1 || levelTable[0][1] == 1) {
            if (rowIndex == 0) {
                armorHighlight0.draw(graphics, -140, -27);
                armorHighlight0.loop = true;
                paintText(graphics, 20, CANVAS_H - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
            } else if (rowIndex == 1) {
                armorHighlight1.draw(graphics, -140, -27 - 51 * rowIndex);
                armorHighlight1.loop = true;
                paintText(graphics, 20, CANVAS_H - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
            } else if (rowIndex == 2) {
                armorHighlight2.draw(graphics, -140, -27 - 51 * rowIndex);
                armorHighlight2.loop = true;
                paintText(graphics, 20, CANVAS_H - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 16777215);
            }
            armorRowSprite.draw(graphics, -140, -27 - 51 * rowIndex);
            armorRowSprite.loop = true;
        } else if (levelTable[currentLevel2][1] <= 0) {
            blinkCounter++;
            if (blinkCounter < 20 || blinkCounter % 25 == 0) {
                drawWrappedText(graphics, 2953, 95, CANVAS_H - Metrics.padding + 40 - (Metrics.lineHeight - 2) - 30, 17, 16777215, 11, 0);
            }
            if (blinkCounter == 25) {
                blinkCounter = 0;
            }
        }

        interfaceSprite.draw(graphics, 78, 198, 36);
        drawNumber(graphics, 0, false, LevelData.stats[currentLevel2][5], 88, 193, 20);
        keySprite.draw(graphics, 0, 207, 2);
        keySprite.draw(graphics, 175, 207, 3);
    }

    /**
      * Draws the level select screen underneath, then a panel with a progress bar. When the bar is
      * full, the outcome depends on the parity of the level's stats.
      */
    static void drawResultScreen(Graphics graphics, SceneNode node){

        // Slot 17 holds the player, whose actor is shown as the result. When this local is set to null,
        // only this frame stops drawing it.
        LevelData player = slots[17].next;
        drawLevelSelect(graphics);
        graphics.setColor(470887);
        graphics.fillRect(27, 65, 122, 70);

        buttonConfirm.draw(graphics, 0, 0);
        if (buttonConfirm.finished && !progressDone) {
            // progress bar; the outcome is decided when it is full
            progressTicks++;
            graphics.setColor(16776960);
            graphics.drawRect(50, 106, 76, 10);
            // The bar grows 7 px per tick inside a 76 px frame, so at tick 10 it is 70 px wide.
            graphics.fillRect(50, 106, 0 + progressTicks * 7, 10);
            drawWrappedText(backBuffer, 2968, 88, 104 - Metrics.lineHeight - 2, 17, 16777215, 9, 0);
            // Worked example: stats 3 + 4 + 5 = 12 is even, so the actor is skipped this frame. An odd
            // sum restarts the tick count at 0 so the actor animation can run.
            int total = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2] + LevelData.stats[currentLevel2][3];
            if (progressTicks == 10) {

                if (total % 2 == 0) {
                    progressDone = true;
                    player = null;
                } else {
                    progressTicks = 0;
                    progressDone = true;
                }
            }
        }
        if (null != player && buttonConfirm.finished && progressDone) {
            player.actor.draw(graphics, 0, Metrics.lineHeight);
            if (player.actor.anim == player.animIdle || player.actor.finished) {
                progressTicks++;
                // The flash runs only for the first 7 ticks after the actor reaches its final state, and
                // only if the update pass set flashing.
                if (progressTicks < 8 && flashing) {
                    flashRegion(graphics, 16777215, 16711680, 0, 0, CANVAS_W, CANVAS_H, 10);
                }
            }
        }
        // Tick 10 is reached either directly by the progress bar or after the actor animation. Either
        // way, the slot is cleared for good and the closing text is shown.
        if (progressTicks == 10) {
            graphics.setColor(16777215);
            slots[17].next = null;
            drawWrappedText(backBuffer, 2966, 88, 104 - Metrics.lineHeight, 17, 16777215, 9, 0);
        }
        if (buttonConfirm.finished) {
            node.setBounds(-1, -1, -1, 470887);
        }
    }

    /**
      * Update pass for the result screen. It restarts the confirm animation until it has finished,
      * then drives the actor, and finally waits for a key to close the screen.
      */
    static void updateResultScreen(SceneNode node){

        LevelData player = slots[17].next;
        if (!buttonConfirm.finished) {
            buttonConfirm.update();
            buttonConfirm.setPosition(88, 104);
        }
        if (null != player && buttonConfirm.finished && progressDone) {
            // The actor is placed and switched to the alternate state only once. After that its state is
            // either the alternate or the pool state, so this block is skipped.
            if (player.actor.anim != player.animIdle && player.actor.anim != player.animSpecial) {
                player.actor.setPosition(88, 104);
                player.actor.setAnimation(player.animSpecial);
                flashing = true;
            }
            player.actor.update();
            if (player.actor.finished) {
                player.actor.setAnimation(player.animIdle);
                return;
            }
            return;
        }
        // The screen closes only after the outcome is decided. The three masks are key bits checked
        // through isKeyPressed.
        if ((isKeyPressed(262144) || isKeyPressed(524288) || isKeyPressed(2080)) && progressDone) {
            progressDone = false;

            resetSelection();
            progressTicks = 0;

            node.visible = false;
            node.cancel();
            drawMedalIcon(cursorPositions[10], currentLevel2);
            node.setBounds(-1, -1, -1, -1);
        }
    }

    /**
      * Draws the eight piece slots of the current level and then marks the slot at index gameState.
      */
    static void drawPieceGrid(Graphics graphics){
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.setColor(0);
        graphics.fillRect(0, 0, CANVAS_W, CANVAS_H);
        graphics.drawImage(florilegiumBgImage, 0, 0, 20);
        for (int slot = 0; slot < 8; slot++) {
            int nextSlot = slot;
            // Each slot also checks the following slot to draw an extra frame. Slot 7 has no successor,
            // so it checks itself.
            if (slot < 7) {
                nextSlot++;
            }
            int px = Metrics.stagePositions[slot][0];
            int py = Metrics.stagePositions[slot][1];
            if (levelTable[currentLevel2][slot] == 0) {
                florilegiumSprite1.draw(graphics, px, py, 19);
            } else {
                florilegiumSprite1.draw(graphics, px, py, 18);
            }
            if (levelTable[currentLevel2][nextSlot] == 1) {
                florilegiumSprite1.draw(graphics, px, py, 20);
            }
            // This check does not depend on the loop index, so it redraws slot 7 in every iteration when
            // it applies.
            if (levelTable[currentLevel2][7] == 1 && costs[currentLevel2] == 1) {
                florilegiumSprite1.draw(graphics, Metrics.stagePositions[7][0], Metrics.stagePositions[7][1], 18);
            }
        }
        if (gameState == 0) {
            florilegiumSprite2.draw(graphics, -Metrics.stagePositions[gameState][0], -Metrics.stagePositions[gameState][1]);
        } else if (gameState == 1) {
            florilegiumSprite3.draw(graphics, -Metrics.stagePositions[gameState][0], -Metrics.stagePositions[gameState][1]);
        } else if (gameState == 2) {
            florilegiumSprite4.draw(graphics, -Metrics.stagePositions[gameState][0], -Metrics.stagePositions[gameState][1]);
        } else if (gameState == 3) {
            florilegiumSprite5.draw(graphics, -Metrics.stagePositions[gameState][0], -Metrics.stagePositions[gameState][1]);
        } else if (gameState == 4) {
            florilegiumSprite6.draw(graphics, -Metrics.stagePositions[gameState][0], -Metrics.stagePositions[gameState][1]);
        } else if (gameState == 5) {
            florilegiumSprite7.draw(graphics, -Metrics.stagePositions[gameState][0], -Metrics.stagePositions[gameState][1]);
        } else if (gameState == 6) {
            florilegiumSprite8.draw(graphics, -Metrics.stagePositions[gameState][0], -Metrics.stagePositions[gameState][1]);
        } else if (gameState == 7) {
            florilegiumSprite9.draw(graphics, -Metrics.stagePositions[gameState][0], -Metrics.stagePositions[gameState][1]);
        }
        // Piece 0 of both levels is set to 1 on every paint, so the first piece always counts as
        // owned.
        levelTable[0][0] = 1;
        levelTable[1][0] = 1;
        florilegiumSprite1.draw(graphics, -Metrics.stagePositions[gameState][0], -Metrics.stagePositions[gameState][1]);
        keySprite.draw(graphics, 0, 207, 1);
        keySprite.draw(graphics, 175, 207, 0);
    }

    /**
      * Score screen. It plays the button animation first, then counts each value up in turn, and adds
      * the level score to the running total once.
      */
    static void drawScoreBreakdown(Graphics graphics, SceneNode node){
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.setColor(0);
        graphics.fillRect(0, 0, CANVAS_W, CANVAS_H);
        graphics.drawImage(bgImage, 0, 0, 20);
        LevelData player = slots[17].next;
        if (!buttonDown.finished) {
            bossSprite.draw(graphics, 0, 0);
            buttonDown.draw(graphics, 0, 0);
        } else {
            buttonUp.draw(graphics, 88, 104, 23);
            bossSprite.draw(graphics, 88, 104, 13);
            selectionRow = LevelData.stats[player.kind][1];
            int timeBonus = 0;
            // The time bonus is 40 points per unit under 180, where a unit is playTime / 10. Worked
            // example: playTime 1200 gives 120 units, so (180 - 120) * 40 = 2400. At 180 units or more
            // the bonus is 0.
            if (180 - playTime / 10 >= 0) {
                timeBonus = Math.abs(180 - playTime / 10) * 40;
            }
            if (menuIdle && buttonDown.finished) {
                // the level score is computed and added to the total only once
                if (node.status == 0) {
                    node.status = -1;
                    // Worked example: 5 kills, 2 hits, 10 crystals, 3 bonus and a 2400 time bonus give 500 -
                    // 400 + 200 + 30 + 2400 = 2730. A negative result is clamped to 0.
                    levelScore = killCount * 100 + -deathCount * 200 + coinCount * 20 + selectionRow * 10 + timeBonus;
                    if (levelScore < 0) {
                        levelScore = 0;
                    }
                    int nextStage = gameState;
                    // a stage that was already cleared adds nothing to the total
                    if (++nextStage < 8 && levelTable[currentLevel2][nextStage] == 1 && clearedFlags[currentLevel2] == 1) {
                        choiceIds[currentLevel2] = choiceIds[currentLevel2];
                    } else {
                        choiceIds[currentLevel2] += levelScore;
                    }
                }
                // inputCode counts frames of the count-up. It is a short that is bumped every frame.
                inputCode++;
                // each value counts up for five frames per digit, one after the other
                int killTicks = digitCount(killCount) * 5;
                int hitTicks = digitCount(deathCount) * 5;
                int crystalTicks = digitCount(coinCount) * 5;
                int bonusTicks = digitCount(selectionRow) * 5;
                int timeTicks = digitCount(playTime / 10) * 5;
                int levelTicks = digitCount(levelScore) * 5;
                int totalTicks = digitCount(choiceIds[currentLevel2]) * 5;
                int killShown = 0;
                int hitShown = 0;
                int crystalShown = 0;
                int bonusShown = 0;
                int timeShown = 0;
                int levelShown = 0;
                int totalShown = 0;
                if (inputCode < killTicks) {
                    // Drawn right-aligned to x = 154 by shifting left one digit width per digit.
                    drawDigits(backBuffer, killCount, 154 - digitCount(killCount) * Metrics.digitWidth, 50 + Metrics.lineHeight * 0, Metrics.digitWidth);
                } else {
                    killShown = 1;
                }
                if (inputCode >= killTicks) {
                    if (inputCode - killTicks < hitTicks) {
                        drawDigits(backBuffer, deathCount, 154 - digitCount(deathCount) * Metrics.digitWidth, 50 + Metrics.lineHeight * 1, Metrics.digitWidth);
                    } else {
                        hitShown = 1;
                    }
                }
                if (inputCode - killTicks >= hitTicks) {
                    if (inputCode - killTicks - hitTicks < crystalTicks) {
                        drawDigits(backBuffer, coinCount, 154 - digitCount(coinCount) * Metrics.digitWidth, 50 + Metrics.lineHeight * 2, Metrics.digitWidth);
                    } else {
                        crystalShown = 1;
                    }
                }
                if (inputCode - killTicks - hitTicks >= crystalTicks) {
                    if (inputCode - killTicks - hitTicks - crystalTicks < bonusTicks) {
                        drawDigits(backBuffer, selectionRow, 154 - digitCount(selectionRow) * Metrics.digitWidth, 50 + Metrics.lineHeight * 3, Metrics.digitWidth);
                    } else {
                        bonusShown = 1;
                    }
                }
                if (inputCode - killTicks - hitTicks - crystalTicks >= bonusTicks) {
                    if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks < timeTicks) {
                        drawDigits(backBuffer, playTime / 10, 154 - digitCount(playTime / 10) * Metrics.digitWidth, 50 + Metrics.lineHeight * 4, Metrics.digitWidth);
                    } else {
                        timeShown = 1;
                    }
                }
                if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks >= timeTicks) {
                    if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks - timeTicks < levelTicks) {
                        drawDigits(backBuffer, levelScore, 154 - digitCount(levelScore) * Metrics.digitWidth, 50 + Metrics.lineHeight * 5, Metrics.digitWidth);
                    } else {
                        levelShown = 1;
                    }
                }
                if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks - timeTicks >= levelTicks) {
                    if (inputCode - killTicks - hitTicks - crystalTicks - bonusTicks - timeTicks - levelTicks < totalTicks) {
                        drawDigits(backBuffer, choiceIds[currentLevel2], 154 - digitCount(choiceIds[currentLevel2]) * Metrics.digitWidth, 50 + Metrics.lineHeight * 6, Metrics.digitWidth);
                    } else {
                        totalShown = 1;
                    }
                }
                // a key press skips the count-up
                if (isKeyPressed(262144) || isKeyPressed(2080)) {
                    // Jumps the frame counter past the end of every row so that all rows are shown as final
                    // values.
                    inputCode = (short) (killTicks + hitTicks + crystalTicks + bonusTicks + timeTicks + levelTicks + totalTicks + 1);
                    killShown = 1;
                    hitShown = 1;
                    crystalShown = 1;
                    bonusShown = 1;
                    timeShown = 1;
                    levelShown = 1;
                    totalShown = 1;
                    menuIdle = false;
                }
                // Final values are revealed in a cascade: kills, hits, crystals and bonus require every
                // earlier row to be done. Once menuIdle is false, the block below draws them all every
                // frame.
                if (killShown != 0) {
                    // Anchor 40 is BOTTOM|RIGHT, so the numbers end at x = 155.
                    drawStringColored(graphics, "" + killCount, 155, 50 + Metrics.lineHeight * 0, 40, 16777215);
                    if (hitShown != 0) {
                        drawStringColored(graphics, "" + deathCount, 155, 50 + Metrics.lineHeight * 1, 40, 16777215);
                        if (crystalShown != 0) {
                            drawStringColored(graphics, "" + coinCount, 155, 50 + Metrics.lineHeight * 2, 40, 16777215);
                            if (bonusShown != 0) {
                                drawStringColored(graphics, "" + selectionRow, 155, 50 + Metrics.lineHeight * 3, 40, 16777215);
                                if (timeShown != 0) {
                                    drawStringColored(graphics, "" + playTime / 10, 155, 50 + Metrics.lineHeight * 4, 40, 16777215);
                                }
                                if (levelShown != 0) {
                                    drawStringColored(graphics, "" + levelScore, 155, 50 + Metrics.lineHeight * 5, 40, 16777215);
                                }
                                if (totalShown != 0) {
                                    drawStringColored(graphics, "" + choiceIds[currentLevel2], 155, 50 + Metrics.lineHeight * 6, 40, 16777215);
                                    menuIdle = false;
                                }
                            }
                        }
                    }
                }
            }
            drawStringColored(graphics, "\u51fb\u6bc1\u654c\u673a", 20, 50 + Metrics.lineHeight * 0, 36, 16777215);
            drawStringColored(graphics, "\u88ab\u51fb\u4e2d", 20, 50 + Metrics.lineHeight * 1, 36, 16777215);
            drawStringColored(graphics, "\u84dd\u8272\u6676\u4f53", 20, 50 + Metrics.lineHeight * 2, 36, 16777215);
            drawStringColored(graphics, "\u5956\u91d1", 20, 50 + Metrics.lineHeight * 3, 36, 16777215);
            drawStringColored(graphics, "\u6240\u7528\u65f6\u95f4", 20, 50 + Metrics.lineHeight * 4, 36, 16777215);
            drawStringColored(graphics, "\u5173\u5361\u5f97\u5206", 20, 50 + Metrics.lineHeight * 5, 36, 16777215);
            drawStringColored(graphics, "\u7d2f\u8ba1\u603b\u5206", 20, 50 + Metrics.lineHeight * 6, 36, 16777215);
            if (!menuIdle) {
                drawStringColored(graphics, "" + killCount, 155, 50 + Metrics.lineHeight * 0, 40, 16777215);
                drawStringColored(graphics, "" + deathCount, 155, 50 + Metrics.lineHeight * 1, 40, 16777215);
                drawStringColored(graphics, "" + coinCount, 155, 50 + Metrics.lineHeight * 2, 40, 16777215);
                drawStringColored(graphics, "" + selectionRow, 155, 50 + Metrics.lineHeight * 3, 40, 16777215);
                drawStringColored(graphics, "" + playTime / 10, 155, 50 + Metrics.lineHeight * 4, 40, 16777215);
                drawStringColored(graphics, "" + levelScore, 155, 50 + Metrics.lineHeight * 5, 40, 16777215);
                drawStringColored(graphics, "" + choiceIds[currentLevel2], 155, 50 + Metrics.lineHeight * 6, 40, 16777215);
            }
        }
        // The soft-key icons are shown once the count-up has ended or a key is held. The right icon
        // also requires the first choice flag to be set.
        if (isKeyPressed(262144) || isKeyPressed(2048) || !menuIdle) {
            keySprite.draw(graphics, 0, 207, 1);
            if (choiceFlags[0] == 1) {
                keySprite.draw(graphics, 175, 207, 7);
            }
        }
    }

    /**
      * Closing wipe for states 8 to 10. Black bars grow from the top and bottom, and state 10 also
      * shows the end image centred horizontally.
      */
    private static void drawWipeTransition(Graphics gr){
        if (gameState == 8 || gameState == 9 || gameState == 10) {
            // The bar height grows 10 per frame up to 30. Worked example: at 30 the bottom bar starts at
            // y = 278 - 150 = 128 and is 150 + menuStep tall.
            if (burstHeight < 30 && gameState != 10) {
                burstHeight += 10;
            }
            if (gameState == 10) {
                gr.setColor(0);
                gr.setClip(0, 0, CANVAS_W, CANVAS_H);
                gr.fillRect(0, 0, CANVAS_W, CANVAS_H);
                gr.drawImage(endImage, (CANVAS_W - endImage.getWidth()) / 2, 30, 20);
            }
            gr.setColor(0);
            if (gameState != 10) {
                gr.fillRect(0, 0, CANVAS_W, burstHeight + menuStep);
            }
            // In state 10 the bar height is no longer grown, but this bottom bar is still drawn over the
            // end image.
            gr.fillRect(0, 278 - burstHeight * 5 - menuStep, CANVAS_W, burstHeight * 5 + menuStep);
            int kind;
            // menuStep extends both bars by one pixel per frame, only while the current enemy row is of
            // kind 7 and its field 8 is set. The length check guards the row index before it is read.
            if (gameState == 8 && scriptPos < currentScript.length && (kind = currentScript[scriptPos][5]) == 7 && currentScript[scriptPos][8] == 1) {
                menuStep++;
            }
            paintGameState(gr);
        }
    }

    private static void processSceneExit() {
        // Only stage modes 8, 9 and 10 have an exit screen; the other modes return at once.
        if (gameState != 8 && gameState != 9 && gameState != 10) {
            return;
        }

        if (loadingOutroSprite.finished) {
            handleKey(0);
        }

        // Mode 8 also marks the boss flag; modes 8 and 9 then go to adventure play in state 7.
        if (menuCursor == 1) {
            if (gameState == 8 || gameState == 9) {
                if (gameState == 8) {
                    battleMode = true;
                }

                bossSpawned = true;
                gameState = 0;
                changeState((byte) 7);
            } else if (gameState == 10) {
                // final screen -> back to menu screen
                stopMusic();
                changeState(PHASE_SELECT);

                // Only image loading can throw here; a failure leaves map null and the return to
                // the menu continues anyway.
                try {
                    if (bgImage == null) {
                        bgImage = Image.createImage("/BG.png");
                    }

                    if (interfaceImage != null) {
                        interfaceImage = null;
                        interfaceSprite = null;
                    }

                    if (png18Widget != null || png18Image != null) {
                        png18Widget = null;
                        png18Image = null;
                    }
                } catch (Exception ex) {
                    // image creation failure kept ignored
                }

                releaseItemImages();
                releaseLevelImages();

                frameImages = null;
                isSelecting = true;
                showDialog(29, 0, 0, CANVAS_W, CANVAS_H);

                if (endImage != null) {
                    endImage = null;
                }
            } else {
                bossSpawned = true;
                gameState = 0;
                initLoadingSprites();
                changeState((byte) 5);
            }
        }

        // while final screen active and key held -> also go main menu
        if (isKeyHeld(524288) != false && gameState == 10) {
            stopMusic();
            changeState(PHASE_SELECT);

            try {
                if (bgImage == null) {
                    bgImage = Image.createImage("/BG.png");
                }

                if (interfaceImage != null) {
                    interfaceImage = null;
                    interfaceSprite = null;
                }

                if (png18Widget != null || png18Image != null) {
                    png18Widget = null;
                    png18Image = null;
                }
            } catch (Exception ex) {
                // keep silently
            }

            releaseItemImages();
            releaseLevelImages();

            frameImages = null;
            isSelecting = true;

            showDialog(29, 0, 0, CANVAS_W, CANVAS_H);

            if (endImage != null) {
                endImage = null;
            }
        }
    }

    private static boolean isOutOfBounds(LevelData spr) {
        // true when the sprite is off screen by more than its margin
        return (spr.actor.x > CANVAS_W + spr.boundsMargin)
                || (spr.actor.x < 0 - spr.boundsMargin)
                || (spr.actor.y < 0 - spr.boundsMargin)
                || (spr.actor.y > CANVAS_H + spr.boundsMargin);
    }

    /**
     * Returns the item index of the first matching drop entry for this enemy row, or -1 when no
     * entry covers the roll.
     */
    private static int rollDrop(int enemyKind) {
        int picked = -1;
        // The roll is compared against table bounds meant for a 0 to 100 scale; how the upper
        // argument is treated depends on randomRange.
        int roll = randomRange(0, 101);
        // up to five drop entries: item id, lower and upper bound of the roll
        for (int i = 14; i <= 26; i += 3) {
            // Each drop entry holds an item id at i, then the lowest and highest roll it covers; a
            // negative id marks an unused entry and is skipped.
            if (objectTable[enemyKind][i] >= 0) {
                // Both bounds are inclusive, so overlapping ranges resolve to the earlier entry
                // because the loop breaks on the first match.
                if (objectTable[enemyKind][i + 1] <= roll && roll <= objectTable[enemyKind][i + 2]) {
                    picked = objectTable[enemyKind][i];
                    break;
                }
            }
        }
        return picked;
    }

    private static void resolveHit(LevelData attacker, LevelData target) {
        // Stage modes 8 and 9 skip hit handling completely, so attacks pass through there.
        if (gameState == 8 || gameState == 9) {
            return;
        }

        // Both boxes are built from the actor position plus rectX and rectY, with size rectW and
        // rectH; other handlers centre some boxes on the position instead, so a change to one
        // must be checked against the others.
        if (!rectsOverlap(attacker.actor.x + attacker.actor.rectX, attacker.actor.y + attacker.actor.rectY,
                attacker.actor.rectW, attacker.actor.rectH, target.actor.x + target.actor.rectX,
                target.actor.y + target.actor.rectY, target.actor.rectW, target.actor.rectH)) {
            return;
        }

        if (target.moveMode == 61) {
            // The target's health is captured before any damage so the end of the method can tell
            // whether this hit lowered it.
            lastPlayerHp = target.hp;
        }

        switch (attacker.kind) {
            case 0: {
                // Attack kind 0 takes 13, kind 1 takes 100 and kind 2 takes 5; kinds 0 and 1 are
                // spent on impact, while kind 2 stays alive and keeps hitting on later frames.
                target.hp -= 13;
                attacker.detach();
                attacker.release();
                addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, attacker.actor.x, attacker.actor.y + attacker.actor.rectY);
                break;
            }

            case 1: {
                target.hp -= 100;
                attacker.detach();
                attacker.release();
                // A kind 1 shot that lands clears cornerCount, the quadrant count that chooseFrame reads.
                cornerCount = 0;
                addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, attacker.actor.x, attacker.actor.y + attacker.actor.rectY);
                break;
            }

            case 2: {
                target.hp -= 5;
                // Kind 2 hits every frame it overlaps, so the spark is limited to attackers whose
                // actor.frame is a multiple of 5 to keep the effect count down.
                if ((attacker.actor.frame % 5) == 0) {
                    addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, attacker.actor.x, target.actor.y);
                }
                break;
            }

            default:
                break;
        }

        // Kill position is stored in deathX and deathY before the target is recycled, because reset
        // clears the visual's position.
        if (target.hp <= 0) {
            killCount++;
            deathX = target.actor.x;
            deathY = target.actor.y;

            if (target.moveMode == 61) {
                // The frame index comes from frameTable, addressed through the enemy row's first
                // column; 11 is subtracted, and only the results 12 and 13 swap in a replacement
                // image.
                int idx = frameTable[objectTable[target.kind][0]][1] - 11;

                if (idx == 12) {
                    target.setFrame(23, 23, 1, iconImages[idx], false);
                    target.moveMode = 53;
                    dragging = true;
                }

                if (idx == 13) {
                    target.setFrame(24, 24, 1, iconImages[idx], false);
                    target.moveMode = 53;
                    dragging = true;
                }

                // The entity is moved to the kill point and drawn once into backBuffer at the
                // opposite offset, so the image lands at the screen origin of the buffer.
                target.actor.setPosition(deathX, deathY);
                target.actor.draw(backBuffer, -deathX, -deathY);
                killAnimPending = true;
            } else {
                addEffect(2, target.actor.x, target.actor.y + target.actor.rectY);

                // Only ordinary enemies roll for a drop; a target of type 61 never drops an item.
                int newSpawnIdx = rollDrop(target.kind);
                if (newSpawnIdx >= 0) {
                    int enemyId = itemTypeTable[newSpawnIdx][2];
                    byte dropKind = (byte) itemTypeTable[newSpawnIdx][1];
                    addItem(newSpawnIdx, enemyId, target.actor.x,
                            target.actor.y + target.actor.rectY, dropKind);
                }

                target.detach();
                target.release();
            }
        }

        // Type 61 targets that lost health but survived get the threshold flag, which is only set
        // outside special stage modes.
        if (target.moveMode == 61
                && target.hp > 0
                && lastPlayerHp > target.hp
                && gameState == 0) {
            target.actor.loop = true;
        }
    }

    private static void killOnContact(LevelData attacker, LevelData target) {
        if (rectsOverlap(attacker.actor.x + attacker.actor.rectX, attacker.actor.y + attacker.actor.rectY,
                attacker.actor.rectW, attacker.actor.rectH, target.actor.x - (target.actor.rectW >> 1),
                target.actor.y - (target.actor.rectH >> 1), target.actor.rectW, target.actor.rectH)) {
            target.detach();
            target.release();
        }
    }

    private static void applyContactDamage(LevelData player, LevelData bullet) {
        if (!rectsOverlap(player.actor.x - (player.actor.rectW >> 1), player.actor.y - (player.actor.rectH >> 1),
                player.actor.rectW, player.actor.rectH, bullet.actor.x + bullet.actor.rectX,
                bullet.actor.y + bullet.actor.rectY, bullet.actor.rectW, bullet.actor.rectH)) {
            return;
        }

        // While the invincibility counter runs, contact is ignored completely, so the counting
        // branch below is never reached from here.
        if (blockTicks != 0) {
            return;
        }

        // Every overlapping frame advances the counter; after 60 steps the grace period ends and
        // hitByEnemy is cleared.
        if (hitByEnemy || hitByBullet || blockTicks != 0) {
            // invincibility tick
            player.hp = player.hp;
            blockTicks++;

            if (blockTicks >= 60) {
                hitByEnemy = false;
                blockTicks = 0;
            }
        }

        if (blockTicks != 0) {
            return;
        }

        flashing = true;
        dragging = true;
        hitByBullet = true;
        // Contact costs the player 25 health; when the player survives, the touching entity is
        // removed as well.
        player.hp -= 25;
        if (player.hp > 0) {
            // player survived contact
            deathCount++;
            // With the matching equipment set in levelTable, each survived hit also uses up one
            // point of stat 0 for the current level state.
            if (LevelData.stats[currentLevel2][0] > 0
                    && levelTable[currentLevel2][0] == 1
                    && levelTable[currentLevel2][1] != 0) {
                LevelData.stats[currentLevel2][0]--;
            }

            // In level state 1, stat 0 drops by one more point on every survived hit.
            if (currentLevel2 == 1 && LevelData.stats[currentLevel2][0] > 0) {
                LevelData.stats[currentLevel2][0]--;
            }

            addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, bullet.actor.x, bullet.actor.y + bullet.actor.rectY);

            bullet.detach();
            bullet.release();
            return;
        }

        if (player.hp <= 0) {
            addEffect(0x2, player.actor.x - (player.actor.rectW >> 1),
                    player.actor.y - (player.actor.rectH >> 1));
        }
    }

    private static void damageHelperByBullet(LevelData helper, LevelData bullet) {
        if (rectsOverlap(helper.actor.x - (helper.actor.rectW >> 1), helper.actor.y - (helper.actor.rectH >> 1),
                helper.actor.rectW, helper.actor.rectH, bullet.actor.x + bullet.actor.rectX,
                bullet.actor.y + bullet.actor.rectY, bullet.actor.rectW, bullet.actor.rectH)
                && bannerTimer == 0) {
            dragging = true;
            // needsRedraw makes this damage apply only once until something clears the flag, so a
            // long overlap counts as a single hit.
            if (!needsRedraw) {
                helper.hp -= 25;
                needsRedraw = true;
            }
        }

        if (helper.hp <= 0) {
            if (helper != null) {
                // The A and B handlers guard each other: A counts only while bannerDone is false
                // and sets helperKilledByBullet, and B counts only while helperKilledByBullet is false and sets bannerDone.
                if (!bannerDone) {
                    fireDelay++;
                    helperKilledByBullet = true;
                }
            }
        }
    }

    private static void damageHelperByEnemy(LevelData helper, LevelData enemy) {
        if (rectsOverlap(helper.actor.x - (helper.actor.rectW >> 1), helper.actor.y - (helper.actor.rectH >> 1),
                helper.actor.rectW, helper.actor.rectH, enemy.actor.x + enemy.actor.rectX,
                enemy.actor.y + enemy.actor.rectY, enemy.actor.rectW, enemy.actor.rectH)
                && bannerTimer == 0) {
            dragging = true;
            if (!needsRedraw) {
                // Variant B takes 50 per hit, twice the 25 of variant A.
                helper.hp -= 50;
                needsRedraw = true;
            }
        }

        if (helper.hp <= 0) {
            if (helper != null) {
                if (!helperKilledByBullet) {
                    fireDelay++;
                    bannerDone = true;
                }
            }
        }
    }

    private static void applySwipeDamage(LevelData player, LevelData enemy) {
        if (gameState == 8 || gameState == 9) {
            return;
        }

        if (!rectsOverlap(player.actor.x - (player.actor.rectW >> 1), player.actor.y - (player.actor.rectH >> 1),
                player.actor.rectW, player.actor.rectH, enemy.actor.x + enemy.actor.rectX,
                enemy.actor.y + enemy.actor.rectY, enemy.actor.rectW, enemy.actor.rectH)) {
            return;
        }

        // The counter advances by one per overlapping frame and resets after 60; as long as it is
        // nonzero, no damage is taken.
        if (hitByEnemy || hitByBullet || blockTicks != 0) {
            // invincibility check
            blockTicks++;
            if (blockTicks >= 60) {
                hitByEnemy = false;
                blockTicks = 0;
            }
        }

        if (blockTicks != 0) {
            return;
        }

        dragging = true;
        // hitByEnemy starts the invincibility window, so the next overlaps only count it down.
        hitByEnemy = true;
        player.hp -= 50;

        if (LevelData.stats[currentLevel2][0] > 0
                && levelTable[currentLevel2][0] == 1
                && levelTable[currentLevel2][1] != 0) {
            LevelData.stats[currentLevel2][0]--;
        }

        if (player.hp > 0) {
            addEffect(randomRange(0, 0x2) == 0 ? 1 : 0, enemy.actor.x, enemy.actor.y + enemy.actor.rectY);
            // Both sides lose 50 when the player survives the swipe; if the player falls to zero,
            // only the death effect is spawned.
            enemy.hp -= 50;
            return;
        }

        if (player.hp <= 0) {
            addEffect(0x2, player.actor.x - (player.actor.rectW >> 1),
                    player.actor.y - (player.actor.rectH >> 1));
        }
    }

    /**
     * Alternates the shake offset between +4 and -4 each frame while dragging and stops after 10
     * ticks.
     */
    private static void updateShake() {
        if (dragging) {
            bobCounter++;
            switch (bobCounter % 2) {
                case 0:
                    scrollY = 4;
                    break;
                case 1:
                    scrollY = -4;
                    break;
                default:
                    break;
            }
        }
        // At 10 ticks dragging is turned off, and the following block then resets the tick count
        // so a new shake starts from zero.
        if (bobCounter == 10) {
            dragging = false;
            scrollY = 0;
        }
        if (!dragging) {
            scrollY = 0;
            bobCounter = 0;
        }
    }

    /**
     * Pickup made by the player; pickupSource 1 makes the popup text rise from the player.
     */
    private static void collectItemByPlayer(LevelData player, LevelData item) {
        if (rectsOverlap(player.actor.x - (player.actor.rectW >> 1), player.actor.y - (player.actor.rectH >> 1),
                player.actor.rectW, player.actor.rectH, item.actor.x + item.actor.rectX,
                item.actor.y + item.actor.rectY, item.actor.rectW, item.actor.rectH)) {
            pickupSource = 1;
            applyItemEffect(item.kind);
            item.detach();
            item.release();
        }
    }

    /**
     * Pickup made by the helper in slot 18; pickupSource 2 makes the popup text rise from that
     * entity.
     */
    private static void collectItemByHelper(LevelData helper, LevelData item) {
        if (rectsOverlap(helper.actor.x - (helper.actor.rectW >> 1), helper.actor.y - (helper.actor.rectH >> 1),
                helper.actor.rectW, helper.actor.rectH, item.actor.x + item.actor.rectX,
                item.actor.y + item.actor.rectY, item.actor.rectW, item.actor.rectH)) {
            pickupSource = 2;
            applyItemEffect(item.kind);
            item.detach();
            item.release();
        }
    }

    /**
     * Axis-aligned box test; each box is given as its left, top, width and height.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // A zero width or height on either box never counts as a hit, so entities with empty
        // bounds are ignored by every contact check.
        boolean disjoint = (w1 == 0 || h1 == 0 || w2 == 0 || h2 == 0);
        // The edges use >= and <=, so boxes that only touch along a border still count as
        // overlapping.
        if (!disjoint && (x1 + w1 >= x2 && x1 <= x2 + w2) && (y1 + h1 >= y2 && y1 <= y2 + h2)) {
            return true;
        }
        return false;
    }

    private static void applyItemEffect(int itemKind) {
        // Slot 17 holds the player; it must not be empty when an item is collected, or the lookups
        // below fail.
        LevelData player = slots[17].next;

        // scan up to 3 reward slots
        for (int i = 3; i <= 0x9; i += 3) {
            if (itemTypeTable[itemKind][i] >= 0) {
                switch (itemTypeTable[itemKind][i]) {
                    case 0: // heal player
                        // Healing adds the amount from the table, and the result is capped at
                        // maxHp.
                        player.hp += itemTypeTable[itemKind][i + 1];
                        if (player.hp > maxHp) {
                            player.hp = maxHp;
                        }
                        break;

                    case 1:
                        LevelData.stats[player.kind][6]++;
                        break;

                    case 2:
                        LevelData.stats[player.kind][0]++;
                        // Stat 0 is capped at 2 here, while a full refill sets it to 3.
                        if (LevelData.stats[player.kind][0] > 2) {
                            LevelData.stats[player.kind][0] = 2; // cap
                        }
                        break;

                    case 3:
                        // Stat 4 holds the special-attack charges and stays at 9 or below.
                        if (LevelData.stats[player.kind][4] < 9) {
                            LevelData.stats[player.kind][4]++;
                        }
                        break;

                    case 4:
                        LevelData.stats[player.kind][5]++;
                        coinCount++;
                        break;

                    default:
                        break;
                }
                // Only set when some reward applies, so an item with no reward reuses the text id
                // of the previous pickup.
                lastPickupId = itemKind;
            }
        }

        // record popup text id if any free slot is available
        for (int i = 0; i < 5; i++) {
            if (popupIds[i] == -1) {
                // base id of the pickup texts
                popupIds[i] = 0xAD8 + lastPickupId;
                popupTimers[i] = 0;
                return;
            }
        }
    }

    private static void drawFloatingTexts(Graphics g) {
        LevelData player = slots[17].next;
        LevelData helper = slots[18].next;
        int dx0 = 0;
        int dy0 = 0;

        // popups rise from whichever entity picked the item up
        if (pickupSource == 2 && helper != null) {
            dx0 = helper.actor.x - (helper.actor.rectW >> 1);
            dy0 = helper.actor.y - (helper.actor.rectH >> 1);
        } else if (pickupSource == 0x1) {
            dx0 = player.actor.x - (player.actor.rectW >> 1);
            dy0 = player.actor.y - (player.actor.rectH >> 1);
        }

        for (int i = 0; i < 5; i++) {
            if (popupIds[i] != -1) {
                // The timer goes up by 2 per frame; when it reaches 10 the slot is freed, so a
                // text stays for about five frames and rises 10 pixels.
                if (popupTimers[i] < 10 && popupIds[i] != -1) {
                    popupTimers[i] += 2;
                } else if (popupTimers[i] >= 10) {
                    popupIds[i] = -1;
                    popupTimers[i] = 0;
                }

                if (popupIds[i] != -1) {
                    // shadow text then main text
                    drawWrappedText(g, popupIds[i], dx0 + 7 + 1, dy0 - popupTimers[i] + 1, 0x41, 0x0, 0x9, 0);
                    drawWrappedText(g, popupIds[i], dx0 + 7, dy0 - popupTimers[i], 0x41, 0xFFDD12, 0x9, 0);
                }
            }
        }
    }

    private static void updatePlayer() {
        LevelData player;
        player = slots[17].next;

        if (gameState != 8 && gameState != 9) {
            if (bannerReady && isKeyPressed(262144) && loadingOutroSprite.finished) {
                changeState(PHASE_SELECT);
                showDialog(8, 0, 0, CANVAS_W, CANVAS_H);
            }

            // The 524288 key opens dialog 27 while choiceFlags[0] is 0; otherwise, if
            // levelTable[0][1] is 1, the player leaves the level.
            if (bannerReady && isKeyPressed(524288) && loadingOutroSprite.finished && choiceFlags[0] == 0) {
                changeState(PHASE_SELECT);
                showDialog(27, 0, 0, CANVAS_W, CANVAS_H);
            } else if (bannerReady && isKeyPressed(524288) && loadingOutroSprite.finished && levelTable[0][0x1] == 1) {
                // remember the player and leave the level
                savedPlayerX = player.actor.x;
                savedPlayerY = player.actor.y;
                savedPlayerHp = player.hp;
                changeState((byte) 28);
                initLoadingSprites();
                loadPortImages();

                if (bgImage == null) {
                    try {
                        bgImage = Image.createImage("/BG.png");
                    } catch (Exception ex) {
                        // ignore image creation failure
                    }
                }
                loadInterfaceImages();
                releaseItemImages();
                releaseResources();
                syncRecordStore(true, 0);
                showDialog(16, 0, 0, CANVAS_W, CANVAS_H);
            } else if (allowAttack != false && bannerReady && isKeyPressed(2080) != false && !attackActive
                    && (chargeTicks == -1 || chargeTicks == 60)) {
                // special attack request
                if (LevelData.stats[player.kind][4] > 0) {
                    animCounter = 0;
                    LevelData.stats[player.kind][4]--;
                    attackActive = true;
                    chargeActive = true;
                } else {
                    // With no charges, animCounter -1 makes the rest of updatePlayer stop early
                    // this frame, which skips the death and exit checks.
                    animCounter = -1;
                    if (choiceFlags[0] == 1) {
                        setGameMode(4);
                    }
                }
            } else if (allowMove != false && bannerReady && isKeyPressed(512) != false) {
                // A helper is spawned only while slot 18 is empty, so only one exists at a time;
                // it uses a charge.
                if (slots[18].next == null && LevelData.stats[player.kind][4] > 0) {
                    LevelData.stats[player.kind][4]--;
                    addMenuItem(player.kind == 0 ? 1 : 0);
                } else if (slots[18].next == null && choiceFlags[0] == 1) {
                    setGameMode(4);
                }
            }
        }

        // full refill
        if (gameOver != false) {
            // Charges are topped up to the cap of 9, health is set to maxHp and stat 0 is set to
            // 3.
            LevelData.stats[player.kind][4] += 9;
            if (LevelData.stats[player.kind][4] >= 9) {
                LevelData.stats[player.kind][4] = 9;
            }
            player.hp = maxHp;
            LevelData.stats[currentLevel2][0] = 3;
            gameOver = false;
        }

        // charge state ticks
        if (chargeActive == false || chargeTicks >= 60) {
            chargeActive = false;
            chargeTicks = -1;
        } else {
            chargeTicks++;
        }

        // attack wave ticks
        if (animCounter != -1 && animCounter < 10 && attackActive != false) {
            animCounter++;
            updateAttackWave();
        } else if (animCounter >= 10) {
            LevelData item;
            attackActive = false;
            for (item = slots[16].next; item != null; item = item.next) {
                if (item.kind == 1 || item.kind == 4) {
                    steer(item, (byte) 59);
                }
            }
            dragging = false;
            flashing = false;
            animCounter = 0;
        } else if (animCounter == -1) {
            return;
        }

        // death handler
        if (player.hp <= 0 && player.hp != -100) {
            if (player.hp <= 0 && player != null) {
                LevelData helperShot = slots[19].next;
                LevelData helper = slots[18].next;

                bannerReady = false;
                // The flash lasts for the first 20 death frames; fireDelay counts those frames.
                if (fireDelay <= 20) {
                    flashing = true;
                }

                // The next pointer is saved before recycle, because recycle unlinks the node.
                while (helper != null) {
                    LevelData nextHelper = helper.next;
                    helper.detach();
                    helper.release();
                    helper = nextHelper;
                }

                while (helperShot != null) {
                    LevelData nextShot = helperShot.next;
                    helperShot.detach();
                    helperShot.release();
                    helperShot = nextShot;
                }

                // lock movement and shake during death sequence
                dragging = true;
                allowMove = false;
                fireDelay++;

                if ((fireDelay % 4) == 0) {
                    addEffect(randomRange(0, 0x2) == 0 ? 1 : 0,
                            randomRange(player.actor.x, player.actor.x + player.actor.rectW),
                            randomRange(player.actor.y, player.actor.y + player.actor.rectH));
                }

                // The dying player gives off random sparks every fourth frame; at 20 frames the
                // game-over dialog opens and state 31 begins.
                if (fireDelay >= 21) {
                    flashing = false;
                }
            }

            if (fireDelay >= 20) {
                fireDelay = 0;
                showDialog(26, 0, 0, CANVAS_W, CANVAS_H);
                changeState((byte) 31);
            }
        }

        // level exit: the player falls off the bottom of the screen
        if (player.hp == -100) {
            if (exitPending == false) {
                changeState((byte) 22);
            } else {
                player.actor.update();
                // Moving the cursor to the end of the script stops further spawns during the fall.
                scriptPos = currentScript.length;
                // fireDelay is forced to 50 so the fall check below always passes.
                fireDelay = 50;

                if (fireDelay >= 20) {
                    player.actor.y += fallSpeed;
                }

                // The exit is complete only when the player has fallen past the bottom edge;
                // resources are freed and progress is saved at that point.
                if (player.actor.y > CANVAS_H) {
                    exitPending = false;
                    fireDelay = 0;
                    showDialog(23, 0, 0, CANVAS_W, CANVAS_H);
                    changeState((byte) 13);
                    releaseItemImages();
                    clearSprites();
                    releaseLevelImages();
                    syncRecordStore(true, 0);
                    LevelData.stats[currentLevel2][0] = 0;
                    initLoadingSprites();
                }
            }
        }
    }

    /**
     * Each call acquires a new dialog node and resets the dialog cursor and arguments, so dialog
     * input starts fresh.
     */
    private static void showDialog(int type, int posX, int posY, int w, int h) {
        activeDialog = SceneNode.acquire();
        activeDialog.configure(type, posX, posY, w, h, true);
        activeDialog.releaseOnCancel = true;
        commandIndex = 0;
        dialogArgs[0] = -1;
        inputEnabled = true;
    }

    private static void updateAttackWave() {
        if (animCounter == -1) {
            return;
        }

        if (animCounter >= 0 && animCounter < 10) {
            dragging = true;
            flashing = true;

            if (gameState == 8) {
                for (int i = 0; i <= 2; i++) {
                    addEffect(0x2, randomRange(0, 0xb0), randomRange(0, 0xd0));
                }
            }
        } else if (animCounter >= 10 && animCounter < 10) {
            int i = animCounter - 9;
            int j = i + 1;

            if (gameState == 8) {
                for (int k = 0; k <= 2; k++) {
                    addEffect(0x2, randomRange(0, 0xb0), randomRange(0xd0 - 20 * j, 0xd0 - 20 * i));
                }
            }
        }

        // With updatePlayer's bounds, animCounter is at most 10 only in the same frame, so this
        // check only sees the last wave step.
        if (gameState == 8 && animCounter == 10) {
            scripted = false;
        }

        LevelData enemy = slots[11].next;

        // On the first wave frame every enemy in slot 11 takes 500 damage and rolls for a drop;
        // the loop stops at the first enemy whose health is already 0 or less.
        if (animCounter == 1) {
            while (enemy != null && enemy.hp > 0) {
                int idx = rollDrop(enemy.kind);
                if (idx >= 0) {
                    int dropTypeId = itemTypeTable[idx][2];
                    byte dropTypeFlag;

                    // Drops with item index 1 or 4 take the type flag from row 5 instead of their
                    // own row.
                    if (idx != 1 && idx != 4) {
                        dropTypeFlag = (byte) itemTypeTable[idx][1];
                    } else {
                        dropTypeFlag = (byte) itemTypeTable[5][1];
                    }

                    addItem(idx, dropTypeId, enemy.actor.x, enemy.actor.y + enemy.actor.rectY, dropTypeFlag);
                }

                addEffect(0x2, enemy.actor.x, enemy.actor.y + enemy.actor.rectY);
                enemy.hp -= 500;

                if (enemy.hp <= 0) {
                    killCount++;
                    deathX = enemy.actor.x;
                    deathY = enemy.actor.y;
                    // The next pointer is read before the dead enemy is recycled.
                    LevelData tmpNext = enemy.next;
                    enemy.detach();
                    enemy.release();
                    enemy = tmpNext;
                    continue;
                }

                enemy = enemy.next;
            }

            LevelData bulletNext;
            // Every shot in slot 14 becomes an item of row 4 and is then removed.
            for (LevelData bulletRoot = slots[14].next; bulletRoot != null; bulletRoot = bulletNext) {
                addItem(4, itemTypeTable[4][2], bulletRoot.actor.x,
                        bulletRoot.actor.y + bulletRoot.actor.rectY, (byte) itemTypeTable[5][1]);
                bulletNext = bulletRoot.next;
                bulletRoot.detach();
                bulletRoot.release();
            }

            LevelData item = slots[16].next;

            while (item != null) {
                if (item.kind == 1 || item.kind == 4) {
                    steer(item, (byte) 53);
                }
                item = item.next;
            }
        }
    }

    /**
     * Update order matters: movement and spawns happen before collisions, and player logic runs
     * after collisions so it sees this frame's damage.
     */
    private static void updateFrame() {
        updateHelper();
        updateHelperShots();
        updateAllEnemies();
        updateBullets();
        movePlayer();
        moveEnemyBullets();
        updateShake();
        resolveCollisions();
        updateExplosions();
        updateItems();
        updatePlayer();
        updatePopup();
    }

    /**
     * The run loop picks up the pause on its next pass and moves to state 15.
     */
    protected final void hideNotify() {
        paused = true;
    }

    protected final void showNotify() {
        paused = false;
    }

    static void stopRunning() {
        active = false;
    }

    /**
     * Each pass paints one frame and then waits until at least 100 ms have passed, which gives
     * about 10 frames per second at most.
     */
    public final void run() {
        while (active) {
            frameStartMs = System.currentTimeMillis();

            if (paused == false) {
                repaint();
                serviceRepaints();
            } else if (suspendedFlag == false) {
                // The state before the pause is stored once, so pausing again while in state 15
                // does not overwrite it.
                if (canvasState != 15) {
                    pausedState = canvasState;
                }
                changeState((byte) 15);
            }

            // fixed delay between frames
            baseTime = System.currentTimeMillis();
            // This busy-wait counts from the end of painting, so a frame takes painting time plus
            // 100 ms.
            while (System.currentTimeMillis() - baseTime < 100L) {
                Thread.yield();
            }
        }
        IMASTG1.instance.destroyApp(true);
    }

    private static void processPendingInput() {
        // Resuming returns to the stored state and restarts the music only if it was playing
        // before.
        if (isKeyPressed(524288) != false) {
            changeState(pausedState);
            if (hasNextWave) {
                loadAndPlayMusic(currentMusic, -1);
                return;
            }
            stopMusic();
        }
    }

    private static void showPauseMenu() {
        fillClippedRect(backBuffer, 0, 0, 0, CANVAS_W, CANVAS_H);
        drawStringColored(backBuffer, "\u6e38\u620f\u5df2\u6682\u505c...",
                CANVAS_W - Metrics.font.stringWidth("\u6e38\u620f\u5df2\u6682\u505c...") >> 1, 104, 0, 16777215);
        drawStringColored(backBuffer, "\u8fd4\u56de", 172, Metrics.footerY, 24, 16777215);
    }

    /**
     * Loads animations, the loading image and the character table; each part has its own try so a
     * failure in one does not stop the rest.
     */
    private static void loadResources() {
        allocateSounds();
        try {
            inputStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            ModelData.frameModules = new short[39][];
            ModelData.modules = new short[39][];
            ModelData.frameRect = new short[39][];
            ModelData.rects = new short[39][];
            ModelData.animStart = new short[39][];
            ModelData.afTime = new byte[39][];
            ModelData.afOffset = new byte[39][];
            ModelData.afFrame = new byte[39][];
            ModelData.frameStart = new short[39][];
            ModelData.frameInfo = new byte[39][][];
            // Animations are read until readAnimation returns false; the arrays hold at most 39
            // entries.
            while (readAnimation(inputStream)) {}
            inputStream.close();
            inputStream = null;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            loadingImage = Image.createImage("/loading.png");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            inputStream = new DataInputStream("".getClass().getResourceAsStream("/cs"));
            if (cosTable != null) {
                cosTable = null;
            }
            // The character table is always read as exactly 2048 shorts; a shorter stream throws
            // and leaves the table partly filled.
            cosTable = new short[2048];
            for (int i = 0; i < 2048; i++) {
                cosTable[i] = inputStream.readShort();
            }
            inputStream.close();
            inputStream = null;
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    // runs one step of the loading sequence per call
    private static void runBootLoadStep() {
        try {
            switch (loadStep) {
                case 10:
                    if (logoImage0 != null) {
                        logoImage0 = null;
                    }
                    if (logoImage1 != null) {
                        logoImage1 = null;
                    }
                    System.gc();
                    break;
                case 11:
                    LevelData.reset();
                    EffectPool.reset();
                    SceneNode.initPool();
                    prepareStage(2);
                    break;
                case 12:
                    System.gc();
                    // All 20 list heads must exist before anything walks slots; the draw code
                    // reads slots 13, 14 and 17 to 19.
                    for (int i = 0; i < 20; i++) {
                        slots[i] = LevelData.obtain();
                    }
                    cursorSprite = LevelData.obtain();
                    LevelData.initPool();
                    levelTable = new int[2][8];
                    choiceIds = new int[2];
                    clearedFlags = new int[2];
                    choiceFlags = new int[10];
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 8; j++) {
                            levelTable[i][j] = 0;
                        }
                    }
                    armorImages = new Image[39];
                    break;
                case 13:
                    armorImage = Image.createImage("/install_armor.png");
                    armorButton = new ModelData(28, 28, 4, armorImage, false);
                    armorButton.setAnimation(4);
                    armorButtonAlt = new ModelData(28, 28, 5, armorImage, false);
                    armorButtonAlt.setAnimation(5);
                    SceneNode.setTileSource(armorButton);
                    break;
                case 14:
                    {
                        initStrings();
                        openResource("/string.pak");
                        seekResource(0);
                        readStrings(dbStream);
                        baseStringCount = stringCount;
                        closeResource();
                        break;
                    }
                case 20:
                    {
                        syncRecordStore(false, -1);
                        // The first level in each row of the table is marked after resetLevel, so
                        // those entries start unlocked.
                        levelTable[0][0] = 1;
                        levelTable[1][0] = 1;
                        break;
                    }
                case 26:
                    loadStageAssets();
                    changeState((byte) 4);
                    break;
                default:
                    break;
            }
            // Steps with no case still advance, so the sequence runs through the gaps until step
            // 26 changes state. An exception leaves loadStep unchanged, so the same step runs
            // again on the next call.
            loadStep++;
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    static void drawTierList(Graphics graphics, SceneNode node) {
        graphics.setClip(20, 58, 163, 84);
        bossSprite.draw(graphics, 88, 104, 17);
        int y = 104 - (3 * Metrics.lineHeight >> 1);
        // the first text is the title, the following ones map to cursor positions
        for (int textId = 2887; textId <= 2889; textId++) {
            int color;
            // The title text id 2887 gives -1 and never matches the cursor, so only the two
            // following rows can be highlighted.
            if (textId - 2888 == cursorPositions[node.cursorSlot]) {
                color = 16768274;
            } else {
                color = 16777215;
            }
            drawStringResource(graphics, textId, 88, y, 17, color);
            y += Metrics.lineHeight;
        }
    }

    static void drawFourItemList(Graphics graphics, SceneNode node) {
        graphics.setClip(20, 58, 163, 84);
        bossSprite.draw(graphics, 88, 104, 17);
        int y = 104 - (4 * Metrics.lineHeight >> 1);
        for (int textId = 2986; textId <= 2989; textId++) {
            int color;
            // As in the option menu, the first text id is the title and cursor 0 maps to 2987.
            if (textId - 2987 == cursorPositions[node.cursorSlot]) {
                color = 16768274;
            } else {
                color = 16777215;
            }
            drawStringResource(graphics, textId, 88, y, 17, color);
            y += Metrics.lineHeight;
        }
        // Once the button animation has finished the node is reconfigured; the -1 arguments are
        // passed as given.
        if (armorButton.finished) {
            node.setBounds(-1, -1, -1, 470887);
        }
    }

    static void drawShopPanel(Graphics graphics, SceneNode node) {
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        // Until the opening animation finishes only the frame and opening sprite are painted and
        // the menu items are skipped.
        if (!buttonDown.finished) {
            bossSprite.draw(graphics, 0, 0);
            buttonDown.draw(graphics, 0, 0);
            return;
        }
        buttonUp.draw(graphics, 88, 104, 23);
        bossSprite.draw(graphics, 88, 104, 13);
        int y = 104 - (4 * Metrics.lineHeight >> 1) - 5;
        for (int textId = 2983; textId <= 2985; textId++) {
            int color;
            if (textId - 2983 == cursorPositions[node.cursorSlot]) {
                color = 16768274;
            } else {
                color = 16777215;
            }
            // The cursor is placed one line height lower per cursor position.
            buttonSelect.draw(graphics, -88, -69 - Metrics.lineHeight * cursorPositions[node.cursorSlot]);
            drawStringResource(graphics, textId, 88, y, 17, color);
            y += Metrics.lineHeight;
        }
    }

    private static void drawTextById(Graphics graphics, int textId, int x, int y, int width, int height, int anchor,
            int color, int reserved, int mode, int scroll) {
        drawTextBox(graphics, strings[textId], x, y, width, height, anchor, color, reserved, mode, scroll);
    }

    // mode 0 scrolls the text horizontally, mode 1 wraps it and scrolls vertically
    private static void drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int anchor,
            int color, int reserved, int mode, int scroll) {
        graphics.setClip(x, y, width, height);
        // Anchor bits move the reference point within the box: right or horizontal centre, then
        // bottom or vertical centre, matching the Graphics anchor constants.
        if ((anchor & 8) != 0) {
            x += width;
        } else if ((anchor & 1) != 0) {
            x += width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y += height;
        } else if ((anchor & 2) != 0) {
            y += height >> 1;
        }
        switch (mode) {
            case 0:
                // In single-line mode each scroll step moves the text 3 pixels left.
                drawStringColored(graphics, text, x - scroll * 3, y, anchor, color);
                break;
            case 1:
                drawWrappedText(graphics, text, x, y - scroll, anchor, color, width / Metrics.cjkWidth, 0, 0);
                break;
            default:
                break;
        }
        // The clip is restored to the full 176 by 208 screen so later drawing is not cut to this
        // box.
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
    }

    private static int layoutText(String text, int width, int height) {
        int charsPerLine = width / Metrics.cjkWidth;
        int linesPerPage = height / Metrics.lineHeight;
        int length = text.length();
        int charsPerPage = charsPerLine * linesPerPage;
        int pages;
        // Pages round up: 25 characters at 10 per page gives 2 + 1 = 3 pages. A width or height
        // smaller than one character or line makes charsPerPage 0 and the division throws.
        return pages = length / charsPerPage + (length % charsPerPage == 0 ? 0 : 1);
    }

    private static void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int color,
            int charsPerLine, int start, int maxLines) {
        int length = text.length();
        // Without a line limit one extra line is allowed so a partial last line is drawn; the
        // start check ends early when the text runs out.
        int lines = maxLines > 0 ? maxLines : length / charsPerLine + 1;
        for (int line = 0; line < lines; line++) {
            if (start >= length) {
                return;
            }
            // The last line is shortened so drawSubstring never reads past the end of the string.
            if (start + charsPerLine >= length) {
                charsPerLine = length - start;
            }
            graphics.setColor(color);
            graphics.drawSubstring(text, start, charsPerLine, x, y + line * Metrics.lineHeight, anchor);
            start += charsPerLine;
        }
    }

    private static void drawStringColored(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static void setSlot(int track, int limit) {
        limitValues[track] = limit;
        textScroll[track] = 0;
        countValues[track] = 0;
    }

    // waits for the delay, then scrolls up to the limit and wraps back
    private static void updateScroll(int track, int visible, int delay) {
        // The counter must pass the delay before scrolling starts, so a delay of d waits d + 1
        // ticks.
        if (countValues[track] <= delay) {
            countValues[track]++;
            return;
        }
        // Text whose limit fits inside the visible size never scrolls.
        if (limitValues[track] > visible) {
            if (textScroll[track] < limitValues[track]) {
                textScroll[track]++;
                return;
            }
            // After reaching the limit the position jumps to minus the visible size, so the text
            // re-enters from the far side instead of snapping back.
            textScroll[track] = -visible;
        }
    }

    private static int measureText(String text, int width, int mode) {
        int size = 0;
        int length = text.length();
        switch (mode) {
            case 0:
                size = length * Metrics.cjkWidth;
                break;
            case 1:
                {
                    int charsPerLine = width / Metrics.cjkWidth;
                    int lines;
                    // Wrapped height rounds lines up: 25 characters at 10 per line gives 3 lines
                    // times Metrics.lineHeight. A width under one character divides by zero.
                    size = (lines = length / charsPerLine + (length % charsPerLine == 0 ? 0 : 1)) * Metrics.lineHeight;
                    break;
                }
            default:
                break;
        }
        return size;
    }

    static void drawCountList(Graphics graphics, SceneNode node) {
        int y = node.clipRect[1] + Metrics.lineHeight;
        backBuffer.setColor(470887);
        backBuffer.fillRect(0, 0, CANVAS_W, CANVAS_H);
        for (int textId = 2939; textId < 2951; textId++) {
            // Each cursor position selects a block of 12 text ids, so cursor 1 shows ids 2951 to
            // 2962.
            drawStringResource(graphics, textId + cursorPositions[node.cursorSlot] * 12, 88, y, 17, 16777215);
            y += Metrics.lineHeight;
        }
        drawTextById(graphics, 2950, 10, 10, 156, 188, 20, 16777215, 0, 1, textScroll[0]);
        keySprite.draw(graphics, 175, 207, 0);
    }

    static void updateSelect(SceneNode node) {
        if (isKeyPressed(524288)) {
            node.dismiss();
            textScroll[0] = 0;
        }
    }

    static void drawListMenu(Graphics graphics, SceneNode node) {
        int y = node.clipRect[1] + Metrics.lineHeight;
        backBuffer.setColor(470887);
        backBuffer.fillRect(0, 0, CANVAS_W, CANVAS_H);
        for (int textId = 2890; textId < 2902; textId++) {
            drawStringResource(graphics, textId + cursorPositions[node.cursorSlot] * 12, 88, y, 17, 16777215);
            y += Metrics.lineHeight;
            int page = cursorPositions[node.cursorSlot];
            page++;
            // The page label counts from 1, showing cursor 0 as "1 / 4".
            drawStringColored(graphics, new StringBuffer().append(page).append(" / ").append(4).toString(), 88, CANVAS_H, 40,
                    16777215);
        }
        keySprite.draw(graphics, 175, 207, 0);
    }

    static void updateHelpPage(SceneNode node) {
        // The cursor cycles over 4 pages, matching the "/ 4" shown on the page.
        cycleCursor(node.cursorSlot, 4, isKeyPressed(284692), isKeyPressed(1290), isKeyPressed(264224), false);
        if (isKeyPressed(524288)) {
            node.status = -1;
            node.dismiss();
        }
    }

    static void drawPriceList(Graphics graphics, SceneNode node) {
        int y = node.clipRect[1] + Metrics.lineHeight;
        backBuffer.setColor(470887);
        backBuffer.fillRect(0, 0, CANVAS_W, CANVAS_H);
        for (int textId = 2999; textId < 3011; textId++) {
            if (textId == 3000) {
                drawStringResource(graphics, 3000, 88 - Metrics.digitWidth * 5, y, 65, 16777215);
                drawStringColored(graphics, new StringBuffer().append("").append(choiceIds[currentLevel2]).toString(),
                        88 + Metrics.digitWidth * 5, y, 65, 16776960);
            } else {
                drawStringResource(graphics, textId + cursorPositions[node.cursorSlot] * 12, 88, y, 65, 16777215);
            }
            y += Metrics.lineHeight;
        }
        keySprite.draw(graphics, 0, 207, 8);
        keySprite.draw(graphics, 175, 207, 10);
    }

    static void updateScoreUploadPage(SceneNode node) {
        SceneNode cancelNode = node.children[0];
        SceneNode confirmNode = node.children[1];
        cycleCursor(node.cursorSlot, 0, isKeyPressed(284692), isKeyPressed(1290), isKeyPressed(264224), false);
        if (isKeyPressed(524288)) {
            gameState = 0;
            clearMenus();
            returnToMenu = true;
            node.dismiss();
        }
        // A successful result only opens the confirm node while a purchase is still pending; the
        // result is then reset to the idle value -250.
        if (dialogTimer == 0 && dialogOpen) {
            confirmNode.visible = true;
            confirmNode.show();
            dialogOpen = false;
            dialogTimer = -250;
        }
        // A failed result opens the cancel node only after the pending flag has been cleared.
        if (dialogTimer == -1 && !dialogOpen) {
            cancelNode.visible = true;
            cancelNode.show();
            dialogOpen = false;
            dialogTimer = -250;
        }
        if (isKeyPressed(262144)) {
            // The price for the current index is sent through the mboxService object when this key
            // is pressed.
            mboxService.a(choiceIds[currentLevel2], "", 0, 0, "", "", "");
            dialogOpen = false;
        }
    }

    // draws the background image twice so that it scrolls seamlessly
    private static void drawScrollBackground(Graphics graphics) {
        if (stageBgImage != null) {
            int height = stageBgImage.getHeight();
            playTime++;
            // The offset wraps once it exceeds the image height, and that frame does not advance,
            // so the two copies stay stacked without a gap.
            if (cameraX > height) {
                cameraX -= height;
            } else if (scrollEnabled > 0) {
                playTime = 0;
                cameraX += frameCount;
            }
            graphics.drawImage(stageBgImage, 0, cameraX + scrollY, 20);
            // The second copy sits one image height above the first to cover the strip that
            // scrolling uncovers at the top.
            graphics.drawImage(stageBgImage, 0, -height + cameraX + scrollY, 20);
            if (dragging) {
                flashRegion(graphics, 16777215, 16711680, 0, 0, CANVAS_W, CANVAS_H, 2);
            }
            // The alarm flash shows only while the timer is between 61 and 69, or whenever
            // flashing is set.
            if (shakeTick > 60 && shakeTick < 70 || flashing) {
                flashRegion(graphics, 16777215, 16711680, 0, 0, CANVAS_W, CANVAS_H, 10);
            }
        }
    }

    private static void drawPlayerShots(Graphics graphics) {
        // The layer nodes are only painted once a background image is loaded.
        currentSlot = slots[13].next;
        if (stageBgImage != null) {
            while (null != currentSlot) {
                currentSlot.actor.draw(graphics, 0, 0 + scrollY);
                currentSlot = currentSlot.next;
            }
        }
    }

    private static void drawHelperShots(Graphics graphics) {
        for (LevelData node = slots[19].next; null != node; node = node.next) {
            node.actor.draw(graphics, 0, 0 + scrollY);
        }
    }

    private static void drawEnemyBullets(Graphics graphics) {
        cachedSprite = slots[14].next;
        while (null != cachedSprite) {
            cachedSprite.actor.draw(graphics, 0, 0 + scrollY);
            cachedSprite = cachedSprite.next;
        }
    }

    // moves each bullet along its angle and removes the ones that left the screen
    private static void moveEnemyBullets() {
        cachedSprite = slots[14].next;
        while (null != cachedSprite) {
            // Cosine and sine are scaled so that shifting by 11 divides by 2048; a speed of 4 at
            // angle 0 moves 4 pixels per tick if cosine there returns 2048.
            int dx = cachedSprite.speed * cosine(cachedSprite.angle) >> 11;
            int dy = cachedSprite.speed * sine(cachedSprite.angle) >> 11;
            cachedSprite.x += dx;
            cachedSprite.y += dy;
            cachedSprite.actor.update();
            cachedSprite.actor.setPosition(cachedSprite.x, cachedSprite.y);
            // The successor is read before unlinking, because unlink and recycle may clear or
            // reuse the node's link.
            LevelData next = cachedSprite.next;
            // Anything leaving the 176 by 208 screen on any side is returned to the pool.
            if (cachedSprite.y > CANVAS_H || cachedSprite.y < 0 || cachedSprite.x > CANVAS_W || cachedSprite.x < 0) {
                cachedSprite.detach();
                cachedSprite.release();
            }
            cachedSprite = next;
        }
    }

    private static void drawScoreBanner(Graphics graphics, boolean drawWhenIdle) {
        // Slot 17 must hold the player node; an empty list makes the field accesses below throw.
        LevelData player = slots[17].next;
        scoreAccum += scoreSteps[currentLevel2];
        scorePrev = scoreCur;
        // Distance is a tenth of a percent of the raw counter: 565 per frame gives 10 * 565 / 1000
        // = 5 after the first frame.
        scoreCur = 10 * scoreAccum / 1000;
        // Delta is the per-frame increase in displayed distance, which can be 0 on frames where
        // integer division does not advance.
        moveSpeed = scoreCur - scorePrev;
        if (dialogShown) {
            bannerReady = false;
            bannerFrames++;
            // While respawning the player gets a very large health so nothing can finish it during
            // the rise; it is reset to maxHp after 30 ticks.
            player.hp = 100000000;
            player.actor.x = 88;
            // The player rises 2 pixels per tick from the bottom edge, reaching 60 pixels above it
            // after 30 ticks.
            player.actor.y = (short) (CANVAS_H - bannerOffset);
            bannerOffset += 2;
            if (bannerFrames >= 30) {
                player.hp = maxHp;
                bannerOffset = 0;
                bannerFrames = 0;
                bannerReady = true;
                allowMove = true;
                dialogShown = false;
            }
        }
        if (player.hp <= 0) {
            player.actor.draw(graphics, 0, 0 + scrollY);
        } else if (!hitByEnemy && !hitByBullet && blockTicks == 0 && !chargeActive) {
            if (drawWhenIdle && stageBgImage != null) {
                player.actor.draw(graphics, 0, 0 + scrollY);
            }
        } else {
            // blink every other frame until the timer runs out
            blockTicks++;
            // Even ticks draw the sprite, odd ticks skip it; the reset check sits in the odd
            // branch, so the blink ends on the first odd tick above 60.
            if (blockTicks % 2 == 0) {
                player.actor.draw(graphics, 0, 0 + scrollY);
            } else if (blockTicks > 60) {
                hitByEnemy = false;
                hitByBullet = false;
                blockTicks = 0;
            }
        }
        player.actor.loop = true;
    }

    private static void drawHelper(Graphics graphics) {
        LevelData helper;
        if ((helper = slots[18].next) != null) {
            if (needsRedraw || bannerTimer != 0) {
                bannerTimer++;
                // Odd ticks skip drawing; the hit and stun flags are only cleared on an odd tick
                // past 60, mirroring the player blink.
                if (bannerTimer % 2 != 0) {
                    if (bannerTimer > 60) {
                        needsRedraw = false;
                        bannerTimer = 0;
                        bannerDone = false;
                        helperKilledByBullet = false;
                        return;
                    }
                    return;
                }
            }
            helper.actor.draw(graphics, 0, 0 + scrollY);
        }
    }

    private static void drawHud(Graphics graphics) {
        // The HUD reads the player from slot 17, so that list must not be empty while a background
        // is set.
        LevelData player = slots[17].next;
        if (stageBgImage != null) {
            interfaceSprite.draw(graphics, 0, CANVAS_H - scrollY, 0);
            drawNumber(graphics, 0, false, LevelData.stats[player.kind][4], 91, 197 - scrollY, 20);
            drawNumber(graphics, 0, false, LevelData.stats[player.kind][5], 122, 197 - scrollY, 20);
            int lastFrame = 0;
            int healthStep = 0;
            if (maxHp == 150) {
                healthStep = 37;
            } else if (maxHp > 150) {
                // Above 150 the step of 1 makes almost any health land in the default case, so no
                // extra segment frames are drawn.
                healthStep = 1;
            } else if (maxHp == 100) {
                healthStep = 25;
            } else if (maxHp == 125) {
                healthStep = 31;
            } else if (maxHp == 75) {
                healthStep = 18;
            }
            // Integer division picks the bar segment count: e.g. with maxHp 100 the step is
            // 25, so health 60 gives 2 and draws frames 2 and 3. A maxHp not listed leaves the
            // step at 0 and the division throws.
            switch (player.hp / healthStep) {
                case 0:
                    lastFrame = 4;
                    break;
                case 1:
                    lastFrame = 4;
                    break;
                case 2:
                    lastFrame = 3;
                    break;
                case 3:
                    lastFrame = 2;
                    break;
                default:
                    break;
            }
            for (int frame = 2; frame <= lastFrame; frame++) {
                interfaceSprite.draw(graphics, 0, CANVAS_H - scrollY, frame);
            }
            graphics.setColor(0);
            // health bar width follows the remaining health
            graphics.setClip(33, 197, 32 * player.hp / maxHp, 6);
            interfaceSprite.draw(graphics, 0, CANVAS_H - scrollY, 1);
        }
    }

    private static void movePlayer() {
        LevelData hero = slots[17].next;
        LevelData helper = slots[18].next;
        int x = hero.actor.x;
        int y = hero.actor.y;
        int zero = 0;
        int limit;
        // limit is 65 on level 0 and 60 otherwise; it bounds vertical movement, e.g. upward moves
        // need y above 27 on level 0 (65 / 2 - 5) and downward moves need y below 143 (208 - 65).
        if (currentLevel2 == 0) {
            limit = 544 - zero - 479;
        } else {
            limit = 544 - zero - 484;
        }

        // The key codes appear to pair a direction key with its alternate key (1032 with 1024,
        // 4112 with 4096, 258 with 256, 16388 with 16384); the single-bit forms are used only in
        // the diagonal checks.
        if (bannerReady) {
            if ((hero.actor.anim == hero.animLeftIn) && hero.actor.finished) {
                hero.actor.setAnimation(hero.animLeftHold);
                hero.actor.loop = true;
            } else if (!isKeyHeld(1032) && (hero.actor.anim == hero.animLeftHold)) {
                hero.actor.setAnimation(hero.animLeftOut);
                hero.actor.loop = false;
            } else if ((hero.actor.anim == hero.animRightIn) && hero.actor.finished) {
                hero.actor.setAnimation(hero.animRightHold);
                hero.actor.loop = true;
            } else if (!isKeyHeld(4112) && (hero.actor.anim == hero.animRightHold)) {
                hero.actor.setAnimation(hero.animRightOut);
                hero.actor.loop = false;
            } else if (((hero.actor.anim == hero.animLeftOut) && hero.actor.finished) || ((hero.actor.anim == hero.animRightOut) && hero.actor.finished)) {
                hero.actor.setAnimation(hero.animIdle);
            }

            if (isKeyHeld(1032) && !isKeyHeld(4112) && (hero.actor.anim == hero.animIdle)) {
                hero.actor.setAnimation(hero.animLeftIn);
                hero.actor.loop = false;
            } else if (isKeyHeld(4112) && !isKeyHeld(1032) && (hero.actor.anim == hero.animIdle)) {
                hero.actor.setAnimation(hero.animRightIn);
                hero.actor.loop = false;
            } else if (!(isKeyHeld(1032) && !isKeyHeld(4112)) && (hero.actor.anim == hero.animLeftIn)) {
                hero.actor.setAnimation(hero.animLeftOut);
                hero.actor.loop = false;
            } else if ((!isKeyHeld(4112) || isKeyHeld(1032)) && (hero.actor.anim == hero.animRightIn)) {
                hero.actor.setAnimation(hero.animRightOut);
                hero.actor.loop = false;
            }

            // bannerReady is true in this whole block, so this reset never runs from here.
            if (!bannerReady) {
                hero.speedX = 0;
                hero.speedY = 0;
            }

            if (isKeyHeld(258) && !isKeyHeld(4112) && !isKeyHeld(1032) && (y > (limit / 2) - 5)) {
                y -= hero.speedY;
            }
            if (isKeyHeld(4112) && !isKeyHeld(258) && !isKeyHeld(16388) && (x > 0) && (x < 155)) {
                x += hero.speedX;
            }
            if (isKeyHeld(16388) && !isKeyHeld(4112) && !isKeyHeld(1032) && (y < CANVAS_H - limit)) {
                y += hero.speedY;
            }
            if (isKeyHeld(1032) && !isKeyHeld(16388) && !isKeyHeld(258) && (x > 21)) {
                x -= hero.speedX;
            }

            // diagonal movement
            if (((isKeyHeld(256) && isKeyHeld(1024)) || (isKeyHeld(258) && isKeyHeld(1032))) && (x > 21) && (y > limit)) {
                x -= moveSpeed;
                y -= moveSpeed;
            } else if ((isKeyHeld(256) && isKeyHeld(1024)) || (isKeyHeld(258) && isKeyHeld(1032))) {
                if (y > (limit / 2) - 5) {
                    y -= hero.speedY;
                }
                if ((x > 21) && (y <= (limit / 2) - 5)) {
                    x -= hero.speedX;
                }
            } else if (((isKeyHeld(256) && isKeyHeld(4096)) || (isKeyHeld(258) && isKeyHeld(4112))) && (x > 0) && (x < 155) && (y > limit)) {
                x += moveSpeed;
                y -= moveSpeed;
            } else if ((isKeyHeld(256) && isKeyHeld(4096)) || (isKeyHeld(258) && isKeyHeld(4112))) {
                if (y > (limit / 2) - 5) {
                    y -= hero.speedY;
                }
                if ((x > 0) && (x < 155)) {
                    x += hero.speedX;
                }
            } else if (((isKeyHeld(1024) && isKeyHeld(16384)) || (isKeyHeld(1032) && isKeyHeld(16388))) && (x > 21) && (y < CANVAS_H - limit)) {
                x -= moveSpeed;
                y += moveSpeed;
            } else if ((isKeyHeld(1024) && isKeyHeld(16384)) || (isKeyHeld(16388) && isKeyHeld(1032))) {
                if ((y > (limit / 2) - 5) && (y < CANVAS_H - limit)) {
                    y += hero.speedY;
                }
                if ((x > 21) && (y < CANVAS_H)) {
                    x -= hero.speedX;
                }
            } else if (((isKeyHeld(4096) && isKeyHeld(16384)) || (isKeyHeld(16388) && isKeyHeld(4112))) && (x > 0) && (x < 155) && (y < CANVAS_H - limit)) {
                x += moveSpeed;
                y += moveSpeed;
            } else if ((isKeyHeld(4096) && isKeyHeld(16384)) || (isKeyHeld(16388) && isKeyHeld(4112))) {
                if ((y > 0) && (y < CANVAS_H - limit)) {
                    y += hero.speedY;
                }
                if ((x > 0) && (x < 155)) {
                    x += hero.speedX;
                }
            }

            // record recent positions for the follower to replay
            if (pageIndex == 7) {
                pageIndex = 0;
                // This assigns the reference, not a copy: savedPath and pathBuffer become the same
                // array, so later writes to pathBuffer are seen at once by updateHelper's replay.
                savedPath = pathBuffer;
                cancelDialog = true;
            }

            pathBuffer[(pageIndex * 2) + 0] = x;
            pathBuffer[(pageIndex * 2) + 1] = y;
            int prevIndex = pageIndex;
            prevIndex--;
            // pageIndex is at most 6 here, so the upper check is always true; only pageIndex 0
            // skips the comparison, because prevIndex would be -1.
            if ((pageIndex > 0) && (pageIndex < (pathBuffer.length - 1))) {
                // The follower is halted when the hero has not moved since the previous sample
                // after the first wrap, or when the helper has negative hp; pageIndex then stays put
                // and keeps overwriting the same pair.
                if ((cancelDialog && (pathBuffer[(pageIndex * 2) + 0] == pathBuffer[(prevIndex * 2) + 0]) && (pathBuffer[(pageIndex * 2) + 1] == pathBuffer[(prevIndex * 2) + 1])) || ((helper != null) && (helper.hp < 0))) {
                    confirmDialog = true;
                } else {
                    confirmDialog = false;
                    pageIndex++;
                }
            } else {
                pageIndex++;
            }
            hero.tick++;

            hero.actor.update();

            hero.actor.setPosition(x, y);
        }

        // The end-of-level sequence starts only once the boss has spawned and every enemy in
        // slots[11] is gone; it then runs each frame, with shakeTick as its clock.
        if (bossSpawned && (slots[11].next == null)) {
            LevelData nextSprite;
            // nextSprite is read before detach, because detach may clear the link and end the walk
            // early.
            for (LevelData sprite = slots[14].next; sprite != null; sprite = nextSprite) {
                nextSprite = sprite.next;
                sprite.detach();
                sprite.release();
            }

            autoFire = 0;
            if (helper != null) {
                helper.tick = 0;
            }

            shakeTick++;
            playBossExplosion();
            dropBossRewards();
            // After 220 ticks the helper, its shots and the hero's control are taken away, and the
            // hero rises faster each frame by the growing bossHits.
            if (shakeTick > 220) {
                bannerReady = false;
                LevelData shot = slots[19].next;

                LevelData nextHelper;
                for (; helper != null; helper = nextHelper) {
                    nextHelper = helper.next;
                    helper.detach();
                    helper.release();
                }

                LevelData nextShot;
                for (; shot != null; shot = nextShot) {
                    nextShot = shot.next;
                    shot.detach();
                    shot.release();
                }

                bossHits++;
                hero.actor.y -= bossHits;
                hero.actor.update();
            }

            // The level ends only once the hero has risen past the top edge.
            if ((shakeTick > 220) && (hero.actor.y < 0)) {
                if (gameState == 7) {
                    try {
                        endImage = Image.createImage("/win.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    gameState = 10;
                    // costs[currentLevel2] is cleared, so currentLevel2 must be 0 or 1, matching
                    // the two-entry costs array.
                    costs[currentLevel2] = 0;
                    setViewport(2998, 0, 5, 5, 0);
                    changeState((byte) 7);
                } else {
                    stopMusic();
                    hero.actor.y -= bossHits;
                    bossSpawned = false;
                    shakeTick = 0;
                    changeState(PHASE_SELECT);
                    loadCharacterImages();
                    loadInterfaceImages();
                    releaseItemImages();
                    frameImages = null;
                    isSelecting = true;
                    firstFrame = false;
                    showDialog(29, 0, 0, CANVAS_W, CANVAS_H);

                    // This loop reads item.next after detach, unlike the other loops here; if
                    // detach clears the link, only the first item is removed.
                    for (LevelData item = slots[16].next; item != null; item = item.next) {
                        item.detach();
                        item.release();
                    }
                }

                if (gameState == 10) {
                    releaseItemImages();
                }

                clearSprites();
                releaseLevelImages();
                if (activeEffect != null) {
                    activeEffect = null;
                }

                syncRecordStore(true, 0);
            }
        }
    }

    private static void playBossExplosion() {
        // For ticks 0 to 59, on every third tick (remainder 2) three random effects of kind 0 or 1
        // spawn in the top 69 pixels.
        if (shakeTick < 60) {
            stopMusic();
            if (shakeTick % 3 > 1) {
                for (int i = 0; i <= 2; i++) {
                    addEffect(randomRange(0, 2) == 0 ? 1 : 0, randomRange(0, CANVAS_W), randomRange(0, 69));
                }
            }
        }

        // Ticks 61 to 69 add a burst of kind-2 effects; tick 60 itself falls in neither window.
        if ((shakeTick > 60) && (shakeTick < 70)) {
            for (int i = 0; i <= 2; i++) {
                addEffect(2, randomRange(0, CANVAS_W), randomRange(0, 69));
                flashing = true;
                dragging = true;
            }

            // With a next wave queued, its music starts and the sound release is skipped.
            if (hasNextWave) {
                playMusic(6, 1);
                return;
            }

            releaseSound(currentMusic);
        }
    }

    private static void dropBossRewards() {
        // gameState 0 gives 13, so 14 items drop, since the loop includes count.
        int count = 10 + (3 * (gameState + 1));
        // This runs only on the exact tick 75, so a single wave spawns per end sequence.
        if (shakeTick == 75) {
            for (int i = 0; i <= count; i++) {
                addItem(4, itemTypeTable[4][2], randomRange(0, CANVAS_W), randomRange(0, 69), (byte) itemTypeTable[4][1]);
            }
        }
    }

    private static void updateHelper() {
        LevelData helper = slots[18].next;
        int zero = 0;
        int limit;
        if (currentLevel2 == 0)
            limit = 480 + zero - 420;
        else
            limit = 480 + zero - 415;
        if (helper != null) {
            helper.tick++;

            // replay the recorded player path
            if (!confirmDialog) {
                // Restart the replay when the writer has just hit 7 or when all 7 stored pairs
                // have been read, so pageCount stays within 0 to 6.
                if (((pageIndex + 0) == 7) || (pageCount == (savedPath.length / 2))) {
                    pageCount = 0;
                }

                // Positions are narrowed to short; values written by movePlayer stay within
                // screen range, so the cast does not truncate them.
                helper.actor.x = (short) savedPath[(pageCount * 2) + 0];
                helper.actor.y = (short) savedPath[(pageCount * 2) + 1];
                pageCount++;
            }

            // While the defeated helper falls, confirmDialog freezes its path replay; it is removed
            // after 40 ticks of fireDelay or once it falls limit pixels below the screen.
            if ((helper.hp <= 0) && !needsRedraw) {
                confirmDialog = true;

                helper.actor.y += fallSpeed;
                if ((fireDelay >= 40) || (helper.actor.y > (CANVAS_H + limit))) {
                    fireDelay = 0;
                    helper.detach();
                    helper.release();

                    LevelData nextShot;
                    for (LevelData shot = slots[19].next; shot != null; shot = nextShot) {
                        nextShot = shot.next;
                        shot.detach();
                        shot.release();
                    }
                }
            }

            if (helper.hp > 0) {
                if (helper.tick % 4 == 0) {
                    spawnHelperShot(0, helper.actor.x, helper.actor.y);
                }

                if (helper.tick % 30 == 0) {
                    spawnHelperShot(1, helper.actor.x, helper.actor.y);
                }

                if (helper.tick % 30 == 0) {
                    spawnHelperShot(2, 42, helper.actor.y);
                }

                // Only one type-3 helper shot exists at a time; it follows the helper, see
                // updateHelperShots.
                if (slots[19].find(3) == null) {
                    spawnHelperShot(3, helper.actor.x, helper.actor.y);
                }
            } else {
                // This removes just the first helper shot each frame, so on defeat the list empties
                // one shot per frame.
                LevelData shot = slots[19].next;
                helper.tick = 0;
                if (shot != null) {
                    shot.detach();
                    shot.release();
                }
            }

            helper.actor.update();
        }
    }

    private static void updateBullets() {
        LevelData hero = slots[17].next;
        // nextBullet is saved before the update, because a bullet can release itself during it.
        LevelData bullet = slots[13].next;

        while (null != bullet) {
            LevelData nextBullet = bullet.next;
            bullet.actor.update();
            switch (bullet.kind) {
                case 0:
                    bullet.x += bullet.speedX;
                    bullet.y += bullet.speedY;

                    bullet.actor.setPosition(bullet.x, bullet.y);
                    if ((bullet.y > CANVAS_H) || (bullet.y < 0) || (bullet.x > CANVAS_W) || (bullet.x < 0)) {
                        bullet.detach();
                        bullet.release();
                    }
                    break;

                case 1:
                    bullet.tick++;

                    if (gameState == 8) {
                        bullet.actor.y -= 12;
                    } else {
                        bullet.moveMode = 58;
                        moveSprite(bullet);
                    }

                    if ((bullet.actor.y > CANVAS_H) || (bullet.actor.y < 0) ||
                            (bullet.actor.x < 0) || (bullet.actor.x > CANVAS_W)) {
                        cornerCount = 0;
                        bullet.detach();
                        bullet.release();
                    }
                    break;

                case 2:
                    // bullet.x stores the side for type 2 (negative left, positive right, zero
                    // centre), not a screen position.
                    if (bullet.x < 0) {
                        bullet.actor.setPosition(hero.actor.x - hero.actor.rectW, hero.actor.y - hero.actor.rectH);
                    } else if (bullet.x > 0) {
                        bullet.actor.setPosition(hero.actor.x + hero.actor.rectW, hero.actor.y - hero.actor.rectH);
                    } else {
                        bullet.actor.setPosition(hero.actor.x, hero.actor.y - 20);
                    }

                    if (bullet.actor.finished) {
                        bullet.detach();
                        bullet.release();
                    }
                    break;

                case 3:
                    bullet.actor.setPosition(hero.actor.x, hero.actor.y);
                    break;

                default:
                    // The default branch skips the advance to nextBullet, so an unknown bullet
                    // type re-enters the loop on the same sprite and never exits; every type
                    // stored in slots[13] must be 0 to 3.
                    continue;
            }
            bullet = nextBullet;
        }

        // Hero-type and level columns of LevelData.stats set the shot pattern; all of them fire only
        // while autoFire is exactly 1.
        switch (LevelData.stats[hero.kind][1]) {
            case 1:
                if (hero.tick % 30 == 0 && autoFire == 1) {
                    spawnShot(1, hero.actor.x, hero.actor.y);
                }
                break;

            case 2:
                if (hero.tick % 30 == 0 && autoFire == 1) {
                    spawnShot(1, hero.actor.x - hero.actor.rectW, hero.actor.y - hero.actor.rectH);
                    spawnShot(1, hero.actor.x + hero.actor.rectW, hero.actor.y - hero.actor.rectH);
                }
                break;

            case 3:
                if (hero.tick % 15 == 0 && autoFire == 1) {
                    spawnShot(1, hero.actor.x - hero.actor.rectW, hero.actor.y - hero.actor.rectH);
                    spawnShot(1, hero.actor.x + hero.actor.rectW, hero.actor.y - hero.actor.rectH);
                }
                break;
        }

        // This lookup and the next one index LevelData.stats by currentLevel2, while the first one uses
        // hero.kind.
        switch (LevelData.stats[currentLevel2][2]) {
            case 1:
                if (hero.tick % 30 == 0 && autoFire == 1) {
                    spawnShot(2, 0, hero.actor.y);
                }
                break;

            case 2:
                if (hero.tick % 30 == 0 && autoFire == 1) {
                    spawnShot(2, -hero.actor.rectW / 2, hero.actor.y);
                    spawnShot(2, hero.actor.rectW / 2, hero.actor.y);
                }
                break;

            case 3:
                if (slots[13].find(2) == null && autoFire == 1) {
                    spawnShot(2, -hero.actor.rectW / 2, hero.actor.y);
                    spawnShot(2, hero.actor.rectW / 2, hero.actor.y);
                }
                break;
        }

        switch (LevelData.stats[currentLevel2][3]) {
            case 0:
                break;

            case 1:
                if (slots[13].find(3) == null && autoFire == 1) {
                    spawnShot(3, hero.actor.x, hero.actor.y);
                }
                break;

            case 2:
                if (slots[13].find(3) == null && autoFire == 1) {
                    // A negative y marks the second type-3 shot, which picks frame 9 instead of 8
                    // in spawnShot.
                    spawnShot(3, hero.actor.x, -hero.actor.y);
                    spawnShot(3, hero.actor.x, hero.actor.y);
                }

            // Case 2 has no break and falls into case 3, so with find(3) still null after the
            // first pair, a second pair of type 3 shots is added in the same call.
            case 3:
                if (slots[13].find(3) == null && autoFire == 1) {
                    spawnShot(3, hero.actor.x, -hero.actor.y);
                    spawnShot(3, hero.actor.x, hero.actor.y);
                }
                break;
        }
    }

    private static void updateHelperShots() {
        LevelData helper = slots[18].next;
        LevelData shot = slots[19].next;

        while (null != shot) {
            LevelData nextShot = shot.next;
            shot.actor.update();
            switch (shot.kind) {
                case 0:
                    shot.x += shot.speedX;
                    shot.y += shot.speedY;
                    shot.actor.setPosition(shot.x, shot.y);
                    if ((shot.y > CANVAS_H) || (shot.y < 0) || (shot.x > CANVAS_W) || (shot.x < 0)) {
                        shot.detach();
                        shot.release();
                    }
                    break;

                case 1:
                    shot.tick++;

                    if (gameState == 8) {
                        shot.actor.y -= 12;
                    } else {
                        shot.moveMode = 58;
                        moveSprite(shot);
                    }

                    // Unlike bullets, helper shots of type 1 have angle reset on every frame.
                    shot.angle = 1535;

                    if ((shot.actor.y > CANVAS_H) || (shot.actor.y < 0) || (shot.actor.x < 0) || (shot.actor.x > CANVAS_W)) {
                        shot.detach();
                        shot.release();
                    }
                    break;

                case 2:
                    // Type 2 and 3 helper shots read helper.actor directly, so none may be left in
                    // slots[19] once the helper is gone; the helper release paths clear this list.
                    shot.actor.setPosition(helper.actor.x, helper.actor.y - helper.actor.rectH);
                    if (shot.actor.finished) {
                        shot.detach();
                        shot.release();
                    }
                    break;

                case 3:
                    shot.actor.setPosition(helper.actor.x, helper.actor.y);
                    break;

                default:
                    // As in updateBullets, continue here bypasses the advance to nextShot, so a
                    // helper shot with a type outside 0 to 3 spins this loop forever.
                    continue;
            }
            shot = nextShot;
        }
    }

    private static void resolveCollisions() {
        LevelData hero = slots[17].next;
        LevelData helper = slots[18].next;

        LevelData enemy;
        LevelData nextEnemy;
        LevelData bullet;
        LevelData nextBullet;
        for (enemy = slots[11].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            // The inner loop stops as soon as the enemy's hp reaches 0, so a dead enemy takes no
            // further hits that frame.
            for (bullet = slots[13].next; (null != bullet) && (enemy.hp > 0); bullet = nextBullet) {
                nextBullet = bullet.next;
                if ((enemy.moveMode == 61) && enemy.actor.finished && (gameState == 0)) {
                    enemy.actor.loop = false;
                    enemy.actor.finished = false;
                }

                resolveHit(bullet, enemy);
            }
        }

        for (enemy = slots[11].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            LevelData nextShot;
            for (LevelData shot = slots[19].next; null != shot && enemy.hp > 0; shot = nextShot) {
                nextShot = shot.next;
                resolveHit(shot, enemy);
            }
        }

        for (enemy = slots[14].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            LevelData heroShot = slots[13].next;
            LevelData helperShot = slots[19].next;

            for (; heroShot != null; heroShot = heroShot.next) {
                if (heroShot.kind == 3) {
                    killOnContact(heroShot, enemy);
                }
            }

            for (; helperShot != null; helperShot = helperShot.next) {
                if (helperShot.kind == 3) {
                    killOnContact(helperShot, enemy);
                }
            }
        }

        for (enemy = slots[14].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            applyContactDamage(hero, enemy);
        }

        for (enemy = slots[14].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            if (helper != null) {
                damageHelperByBullet(helper, enemy);
            }
        }

        for (enemy = slots[11].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            applySwipeDamage(hero, enemy);
            if (helper != null) {
                damageHelperByEnemy(helper, enemy);
            }
        }

        for (enemy = slots[16].next; null != enemy; enemy = nextEnemy) {
            nextEnemy = enemy.next;
            collectItemByPlayer(hero, enemy);
            if (null != helper) {
                collectItemByHelper(helper, enemy);
            }
        }
    }

    private static void updateExplosions() {
        LevelData sprite = slots[15].next;

        while (null != sprite) {
            LevelData nextSprite = sprite.next;
            sprite.actor.update();
            if (sprite.actor.finished) {
                sprite.detach();
                sprite.release();
            }
            sprite = nextSprite;
        }
    }

    private static void updateItems() {
        LevelData item = slots[16].next;

        while (null != item) {
            LevelData nextItem = item.next;
            item.tick++;

            moveSprite(item);

            item.actor.update();

            if (item.actor.y > CANVAS_H) {
                item.detach();
                item.release();
            }

            item = nextItem;
        }
    }

    private static void spawnShot(int type, int x, int y) {
        LevelData hero = slots[17].next;
        LevelData bullets = slots[13];
        LevelData shot;
        (shot = LevelData.obtain()).kind = type;
        switch (type) {
            case 0:
                shot.x = x;
                shot.y = y;
                shot.speedX = 0;
                shot.speedY = -16;
                shot.hp = 0;
                shot.setFrame(26, 26, 19, bulletImage, true);
                // Weapon level 1 adds two angled shots and level 2 adds two wider ones, all of
                // type 0 in the hero bullet list.
                if (LevelData.stats[hero.kind][0] >= 1) {
                    spawnBullet(0, x, y, 6, -15, 22, bullets);
                    spawnBullet(0, x, y, -6, -15, 20, bullets);
                    if (LevelData.stats[hero.kind][0] >= 2) {
                        spawnBullet(0, x, y, 11, -11, 23, bullets);
                        spawnBullet(0, x, y, -11, -11, 21, bullets);
                    }
                }
                break;

            case 1:
                targetNearestEnemy(shot);
                shot.setFrame(26, 26, 17, bulletImage, true);
                shot.actor.setPosition(x, y);
                shot.moveMode = 58;
                shot.angle = 1535;
                shot.tick = 0;
                shot.dx = 0;
                shot.dy = -12;
                break;

            case 2:
                shot.x = x;
                shot.y = y;
                shot.shotDelay = 0;
                shot.hp = 0;
                shot.setFrame(26, 26, 7, bulletImage, false);
                break;

            case 3:
                shot.x = x;
                shot.y = y;
                shot.hp = 0;
                shot.setFrame(26, 26, y >= 0 ? 8 : 9, bulletImage, true);
                break;
        }
        bullets.addChild(shot);
    }

    private static void spawnHelperShot(int type, int x, int y) {
        LevelData slot = slots[19];
        LevelData shot;
        (shot = LevelData.obtain()).kind = type;
        switch (type) {
            case 0:
                shot.x = x;
                shot.y = y;
                shot.speedX = 0;
                shot.speedY = -16;
                shot.hp = 0;
                shot.setFrame(26, 26, 19, bulletImage, true);
                break;

            case 1:
                targetNearestEnemy(shot);
                shot.setFrame(26, 26, 17, bulletImage, true);
                shot.actor.setPosition(x, y);
                shot.moveMode = 58;
                shot.tick = 0;
                shot.dx = 0;
                shot.dy = -12;
                break;

            case 2:
                shot.x = x;
                shot.y = y;
                shot.shotDelay = 0;
                shot.hp = 0;
                shot.setFrame(26, 26, 7, bulletImage, false);
                break;

            case 3:
                shot.x = x;
                shot.y = y;
                shot.hp = 0;
                shot.setFrame(26, 26, y >= 0 ? 8 : 9, bulletImage, true);
                break;
        }
        slot.addChild(shot);
    }

    private static void spawnBullet(int type, int x, int y, int stepX, int stepY, int frame, LevelData parentSlot) {
        LevelData bullet;
        (bullet = LevelData.obtain()).kind = type;
        bullet.x = x;
        bullet.y = y;
        bullet.speedX = stepX;
        bullet.speedY = stepY;
        bullet.hp = 0;
        bullet.setFrame(26, 26, frame, bulletImage, true);
        parentSlot.addChild(bullet);
    }

    private static void spawnFromTemplate(LevelData template, int barrageId) {
        // The new sprite goes under the slot returned by acquire, not under slots[14] directly.
        LevelData slot = slots[14].tail();
        LevelData sprite;
        (sprite = LevelData.obtain()).speed = template.speed;
        sprite.shotRadius = template.shotRadius;
        sprite.x = template.x;
        sprite.angle = template.angle;
        sprite.shotDelay = template.shotDelay;
        sprite.y = template.y;
        sprite.kind = barrageTable[barrageId][16];
        // Kinds outside 1 to 4 and 10 get no frame from here.
        switch (sprite.kind) {
            case 1:
                sprite.setFrame(26, 26, 3, bulletImage, true);
                break;

            case 2:
                sprite.setFrame(26, 26, 4, bulletImage, true);
                break;

            case 3:
                sprite.setFrame(26, 26, 5, bulletImage, true);
                break;

            case 4:
                sprite.setFrame(26, 26, 6, bulletImage, true);
                break;

            case 10:
                sprite.setFrame(26, 26, 19, bulletImage, true);
                break;
        }

        slot.addChild(sprite);
    }

    private static void addEffect(int frame, int x, int y) {
        LevelData list = slots[15].tail();
        LevelData sprite = null;
        sprite = LevelData.obtain();
        sprite.setFrame(26, 26, frame, bulletImage, false);
        sprite.actor.setPosition(x, y);
        list.addChild(sprite);
    }

    private static void addItem(int type, int frame, int x, int y, byte mode) {
        LevelData list = slots[16].tail();
        LevelData sprite = null;
        sprite = LevelData.obtain();
        sprite.kind = type;
        sprite.setFrame(36, 36, frame, dropItemImage, true);
        sprite.actor.setPosition(x, y);
        sprite.moveMode = steer(sprite, mode);
        sprite.angle = 0;
        sprite.tick = 0;
        list.addChild(sprite);
    }

    private static byte steer(LevelData sprite, byte mode) {
        byte state = mode;
        LevelData hero = slots[17].next;
        // Mode 59, on either the sprite or the request, means aim at the player. Any other mode
        // gets a fixed diagonal drift whose horizontal direction is chosen at random.
        if ((sprite.moveMode != (byte) 59) && (state != (byte) 59)) {
            if (state == (byte) 55) {
                // This speed is 2 pixels per tick, while the default branch below moves at 3.
                sprite.dx = (randomRange(0, 2) == 0 ? -1 : 1) * 2;
                sprite.dy = 2;
            } else if (state == (byte) 53) {
                sprite.moveMode = (byte) 53;
            } else {
                sprite.dx = (randomRange(0, 2) == 0 ? -1 : 1) * 3;
                sprite.dy = 3;
            }
        } else {
            // Aim straight at the player; angles use a 2048-step circle
            // dx and dy are absolute, so the angle is first found within one quadrant and then
            // moved into place by the checks below.
            int dx = Math.abs(hero.actor.x - sprite.actor.x);
            int dy = Math.abs(hero.actor.y - sprite.actor.y);
            // dx*360/distance gives a value from 0 up to 360 that grows as the line to the player
            // gets more horizontal. If both sprites share a point, the distance is 0 and this
            // throws ArithmeticException.
            sprite.angle = (dx * 360) / ((int) isqrt((dx * dx) + (dy * dy)));
            // 511 and 1535 are a quarter and three quarters of the 2048-step circle. Each quadrant
            // mirrors or offsets the in-quadrant value around one of these two marks.
            if (hero.actor.x > sprite.actor.x && hero.actor.y > sprite.actor.y) {
                sprite.angle = 511 - sprite.angle;
            } else if (hero.actor.x < sprite.actor.x && hero.actor.y > sprite.actor.y) {
                sprite.angle = 511 + sprite.angle;
            } else if (hero.actor.x < sprite.actor.x && hero.actor.y < sprite.actor.y) {
                sprite.angle = 1535 - sprite.angle;
            } else if (hero.actor.x > sprite.actor.x && hero.actor.y < sprite.actor.y) {
                sprite.angle = 1535 + sprite.angle;
            }
            // Table values are scaled so that 2048 stands for 1. Multiplying by 12 and shifting
            // right by 11 gives a speed of up to 12 pixels per tick along the aim line.
            sprite.dx = (cosine(sprite.angle) * 12) >> 11;
            sprite.dy = (sine(sprite.angle) * 12) >> 11;
            // Mode 59 is stored on the sprite, so every later steer call takes the aiming branch
            // again and re-aims at the player.
            sprite.moveMode = (byte) 59;
        }
        // This returns the mode that was passed in, not the one stored on the sprite. The caller
        // assigns it to moveMode, which overwrites the 59 or 53 that was set above.
        return state;
    }

    private static void targetNearestEnemy(LevelData sprite) {
        LevelData node = slots[11].next;
        // On an empty list, target ends up null.
        sprite.target = node;
        // Each pass compares the next node with the best found so far by Manhattan distance; the
        // first nearest node wins.
        while (node != null && node.next != null) {
            if (Math.abs(sprite.actor.x - sprite.target.actor.x) + Math.abs(sprite.actor.y - sprite.target.actor.y) > Math.abs(sprite.actor.x - node.next.actor.x) + Math.abs(sprite.actor.y - node.next.actor.y)) {
                sprite.target = node.next;
            }
            node = node.next;
        }
    }

    // Advances the level script: timed spawns, scripted moves and events
    private static void runScript() {
        LevelData player = slots[17].next;
        LevelData shot = slots[11].next;
        LevelData helper = slots[18].next;
        if (gameState == (byte) 8 || gameState == (byte) 9) {
            bannerReady = false;
            player.actor.anim = player.animIdle;
        }
        LevelData node = slots[13].next;
        // Key 28 interrupts the script. It clears list 13, plays the player's special action to
        // its end, and only then clears the key so that the script can resume.
        if (previousState == 28) {
            while (node != null) {
                // release runs before node.next is read, so release must leave the next link
                // intact.
                node.release();
                node = node.next;
            }
            slots[13].next = null;
            scripted = true;
            if (player.actor.anim != player.animSpecial) {
                player.actor.setAnimation(player.animSpecial);
            }
            player.actor.update();
            if (player.actor.finished) {
                player.actor.setAnimation(player.animIdle);
                scripted = false;
                previousState = (byte) -1;
            }
        } else {
            if (!(itemSelected)) {
                // cursorStart is the script clock. It stops while an item dialog is open.
                cursorStart++;
            }
            if (levelTable[currentLevel2][0] == 1) {
                if (levelTable[currentLevel2][1] == 0) {
                    if (clearedFlags[0] != 1) {
                        // In a level of type 1/0 that has not been cleared, attacking and moving
                        // are locked for entries below 22 and unlocked for entries above 25.
                        // Entries 22 to 25 keep whatever state they had before.
                        if (scriptPos == 0 || scriptPos < 22) {
                            allowAttack = false;
                            allowMove = false;
                        }
                        if (scriptPos > 25) {
                            allowAttack = true;
                            allowMove = true;
                        }
                    }
                }
            }
            // In a cleared level, the script skips from entry 8 straight to entry 27.
            if (clearedFlags[0] == 1 && gameState == 0 && scriptPos == 8) {
                scriptPos = 27;
            }
            // An entry fires when the clock reaches its due time (cursorPos) or the first entry's
            // time, or at once while a scripted action is still running.
            if (scriptPos < currentScript.length && (((!(itemSelected) && (cursorStart == cursorPos || cursorStart == currentScript[0][1])) || scripted))) {
                if (cursorStart == currentScript[0][1]) {
                    // A start at the first entry's time resets the player's y to 208 +
                    // fallSpeed*4; for example, a fallSpeed of 2 gives y = 216.
                    player.actor.y = (short) (CANVAS_H + (fallSpeed * 4));
                    cursorEnd = currentScript[0][1];
                    cursorPos += cursorEnd;
                }
                maxRetries = 0;
                dialogueEntry = 0;
                int kind = currentScript[scriptPos][0];
                int type = currentScript[scriptPos][5];
                lastScriptEntry = scriptPos;
                dialogueEntry = scriptPos;
                int kind2 = type;
                if (type == 1) {
                    // This counts the run of consecutive type-1 entries from the current one. Case
                    // 1 then jumps past the whole run.
                    for (int idx = scriptPos; idx < currentScript.length && (type = currentScript[idx][5]) == 1; ++idx) {
                        maxRetries++;
                    }
                }
                if (cursorStart == cursorPos || scripted) {
                    if (scripted) {
                        // scriptedTicks counts the ticks a scripted action has run. It is added to the
                        // next entry's delay so that later timings shift by that amount.
                        scriptedTicks++;
                    }
                    switch (kind2) {
                        case 1:
                            // lastScriptEntry points at the last entry of the dialog run. It is
                            // copied into scriptPos below, so the script continues after the run.
                            lastScriptEntry += maxRetries - 1;
                            itemSelected = true;
                            showDialog(10, 0, 0, 0, 0);
                            changeState((byte) 21);
                            break;
                        case 2:
                        case 3:
                            scripted = true;
                            // Types 2 and 3 stay scripted, which blocks the script, until list 16
                            // is empty.
                            if (slots[16].next == null) {
                                autoFire = 1;
                                scripted = false;
                            }
                            break;
                        case 4:
                            changeState((byte) 22);
                            break;
                        case 5:
                            scripted = true;
                            // Type 5 blocks the script until list 11 is empty.
                            if (slots[11].next == null) {
                                scripted = false;
                            }
                            break;
                        case 6:
                            switch (currentScript[scriptPos][7]) {
                                case 3:
                                    frameCount = currentScript[scriptPos][8];
                                    break;
                                case 4:
                                    autoFire = currentScript[scriptPos][8];
                                    break;
                                case 5:
                                    player.homeX = (short) currentScript[scriptPos][8];
                                    player.actor.setPosition(player.homeX, player.homeY);
                                    break;
                                case 6:
                                    player.homeY = (short) currentScript[scriptPos][8];
                                    player.actor.setPosition(player.homeX, player.homeY);
                                    break;
                                case 7:
                                    scripted = true;
                                    if (currentScript[scriptPos][8] < 0) {
                                        player.actor.anim = player.animIdle;
                                        bannerReady = false;
                                        player.homeX -= fallSpeed;
                                    } else if (currentScript[scriptPos][8] > 0) {
                                        player.actor.anim = player.animIdle;
                                        bannerReady = false;
                                        player.homeX += fallSpeed;
                                    }
                                    // Column 1 works as the action's duration here: the move lasts
                                    // until scriptedTicks reaches that many ticks.
                                    if (scriptedTicks >= currentScript[scriptPos][1]) {
                                        bannerReady = false;
                                        scripted = false;
                                    }
                                    player.tick++;
                                    player.actor.update();
                                    player.actor.setPosition(player.homeX, player.homeY);
                                    break;
                                case 8:
                                    scripted = true;
                                    if (currentScript[scriptPos][8] < 0) {
                                        player.homeY -= menuY;
                                        while (shot != null) {
                                            // The helper is repositioned on every pass through the
                                            // loop, although its position depends only on the
                                            // player.
                                            helper.actor.setPosition(player.homeX + 60, player.homeY + player.actor.rectH - 5);
                                            shot.homeY -= menuY;
                                            shot.tick++;
                                            shot.actor.update();
                                            shot.actor.setPosition(shot.homeX, shot.homeY);
                                            shot = shot.next;
                                        }
                                    } else if (currentScript[scriptPos][8] > 0) {
                                        player.homeY += menuY;
                                        while (shot != null) {
                                            helper.actor.setPosition(player.homeX + 60, player.homeY + player.actor.rectH - 5);
                                            shot.homeY += menuY;
                                            shot.tick++;
                                            shot.actor.update();
                                            shot.actor.setPosition(shot.homeX, shot.homeY);
                                            shot = shot.next;
                                        }
                                    }
                                    if (scriptedTicks >= currentScript[scriptPos][1]) {
                                        scripted = false;
                                    }
                                    player.tick++;
                                    player.actor.update();
                                    player.actor.setPosition(player.homeX, player.homeY);
                                    break;
                                case 9:
                                    LevelData.stats[player.kind][0] = currentScript[scriptPos][8];
                                    break;
                                case 10:
                                    LevelData.stats[player.kind][1] = currentScript[scriptPos][8];
                                    break;
                                case 11:
                                    LevelData.stats[player.kind][2] = currentScript[scriptPos][8];
                                    break;
                                case 13:
                                    if (currentScript[scriptPos][8] == 0) {
                                        drawBorder = false;
                                    } else {
                                        drawBorder = true;
                                    }
                                    break;
                                case 14:
                                    if (currentScript[scriptPos][8] == 0) {
                                        slots[11].next = null;
                                    }
                                    if (currentScript[scriptPos][10] == 1) {
                                        // Column 10 set to 1 chains the next entry, which is
                                        // consumed and spawned right away in the same tick.
                                        scriptPos++;
                                        int frame = currentScript[scriptPos][4];
                                        short x = (short) currentScript[scriptPos][2];
                                        short y = (short) currentScript[scriptPos][3];
                                        if (x == -1 && y == -1) {
                                            x = player.homeX;
                                            y = player.homeY;
                                        }
                                        int kind3 = currentScript[scriptPos][0];
                                        int fi = objectTable[kind3][3];
                                        spawnObject(kind3, frame, cursorStart, x, y, fi);
                                        lastScriptEntry = scriptPos;
                                    }
                                    break;
                                case 15:
                                    if (currentScript[scriptPos][8] == 1) {
                                        bannerReady = false;
                                    } else if (currentScript[scriptPos][8] == 5) {
                                        scripted = true;
                                        animCounter++;
                                        updateAttackWave();
                                    } else if (currentScript[scriptPos][8] == 3) {
                                        savedPlayerX = player.actor.x;
                                        savedPlayerY = player.actor.y;
                                        confirmDialog = true;
                                        addMenuItem((player.kind == 0 ? 1 : 0));
                                    } else {
                                        bannerReady = true;
                                    }
                                    break;
                            }
                            break;
                        case 7:
                            switch (currentScript[scriptPos][8]) {
                                case 0:
                                    scripted = true;
                                    bannerReady = false;
                                    if (scriptedTicks < 30) {
                                        int i;
                                        // A player whose upgrade stats 1 to 3 sum to zero uses
                                        // action 1 in place of 0 while rising.
                                        if ((i = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2] + LevelData.stats[currentLevel2][3]) == 0) {
                                            player.actor.setAnimation(1);
                                        } else {
                                            player.actor.setAnimation(0);
                                        }
                                        // For the first 30 ticks the player rises 3 pixels per
                                        // tick, 90 pixels in all, before the special action plays.
                                        player.actor.y -= 3;
                                    } else {
                                        if (player.actor.anim != player.animSpecial) {
                                            player.actor.setAnimation(player.animSpecial);
                                        }
                                        player.actor.update();
                                        if (player.actor.finished) {
                                            player.actor.setAnimation(player.animIdle);
                                            scripted = false;
                                            bannerReady = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    bossSpawned = true;
                                    break;
                            }
                            break;
                        case 0:
                            // Spawn this entry and every entry chained to it
                            int idx = scriptPos;
                            while (idx < currentScript.length) {
                                // Kinds 60 and above are drop enemies, indexed from 0 in
                                // itemTypeTable. Lower kinds are scene objects from objectTable.
                                if ((kind = currentScript[scriptPos][0]) >= 60) {
                                    int k = kind - 60;
                                    if (k >= 0) {
                                        int fi = itemTypeTable[k][2];
                                        // Columns 2 and 3 hold x and y and column 4 holds the
                                        // frame or mode. The pair x = -1 and y = -1 means spawn at
                                        // the player.
                                        byte b1 = (byte) currentScript[scriptPos][4];
                                        addItem(k, fi, (short) currentScript[scriptPos][2], (short) currentScript[scriptPos][3], b1);
                                    }
                                } else {
                                    int frame = currentScript[scriptPos][4];
                                    short x = (short) currentScript[scriptPos][2];
                                    short y = (short) currentScript[scriptPos][3];
                                    if (x == -1 && y == -1) {
                                        x = player.homeX;
                                        y = player.homeY;
                                    }
                                    kind = currentScript[scriptPos][0];
                                    int fi = objectTable[kind][3];
                                    spawnObject(kind, frame, cursorStart, x, y, fi);
                                }
                                // Chained entries advance scriptPos, and the loop spawns them all
                                // in this one tick. An entry without the flag ends the chain.
                                if (currentScript[scriptPos][10] == 1) {
                                    scriptPos++;
                                    lastScriptEntry = scriptPos;
                                } else {
                                    break;
                                }
                                idx++;
                            }
                            break;
                        case 8:
                            // Each queued command uses five int slots, so commandArgs (160 ints)
                            // and commandOps (32 bytes) hold at most 32 commands. Nothing here
                            // checks for that limit.
                            int slot = commandCount * 5;
                            commandOps[commandCount] = (byte) 8;
                            commandArgs[slot + 0] = tmpBuf[0];
                            commandArgs[slot + 1] = tmpBuf[1];
                            commandArgs[slot + 2] = tmpBuf[2];
                            // The fourth argument is offset by the camera position so that it is
                            // stored in level coordinates.
                            commandArgs[slot + 3] = baseStringCount + tmpBuf[3];
                            commandArgs[slot + 4] = tmpBuf[4];
                            eventPending = (byte) 1;
                            dialogueEntry = currentScript.length - 3;
                            maxRetries = 3;
                            commandCount++;
                            break;
                    }
                }
                // The script resumes after the last entry that was consumed, whether by a chain, a
                // dialog run or a single entry.
                scriptPos = lastScriptEntry;
                // While a scripted action runs, the script neither advances nor schedules. The
                // next due time is set only once the action ends, counting its duration.
                if (!(scripted) && (++scriptPos < currentScript.length && abort == false)) {
                    cursorPos += (currentScript[scriptPos][1] + scriptedTicks);
                    lastScriptEntry = 0;
                    scriptedTicks = 0;
                }
            }
            if (abort == true) {
                itemSelected = true;
                frameCount = 0;
            }
            // When autoFire is 1, the player fires every 4 script ticks.
            if (cursorStart % 4 == 0 && autoFire == 1) {
                spawnShot(0, player.actor.x, player.actor.y);
            }
        }
        if (gameState == (byte) 8) {
            if (LevelData.stats[player.kind][1] != 0) {
                player.tick++;
            }
        }
    }

    // Precomputes every point of the enemy barrages: one bullet's start, direction, speed and delay
    private static void buildBarrageTables() {
        // This must run after barrageCount and barrageTable are loaded. Column 1 of barrageTable gives
        // each barrage's number of points.
        totalPoints = 0;
        pathStart = new int[barrageCount];
        for (int k = 0; k < barrageCount; k++) {
            totalPoints += barrageTable[k][1];
        }
        pointBarrage = new int[totalPoints];
        pointOffsetX = new int[totalPoints];
        pointOffsetY = new int[totalPoints];
        pointAngle = new int[totalPoints];
        pointSpeed = new int[totalPoints];
        pointDelay = new int[totalPoints];
        pointRadius = new int[totalPoints];
        pointCycle = new int[totalPoints];
        pointAimMode = new int[totalPoints];
        partMirror = new int[totalPoints];
        pointAimOffset = new int[totalPoints];
        actThresholds = new int[5];
        int pointIndex = 0;
        int delay = 0;
        for (int barrage = 0; barrage < barrageCount; barrage++) {
            // pathStart is always 0 here, and barrages are found by the index stored in pointBarrage.
            pathStart[barrage] = 0;
            for (int step = 0; step < barrageTable[barrage][1]; step++) {
                // the step runs back and forth over the ring positions
                int angleB;
                int pos;
                // Column 6 is the number of distinct positions. The step bounces 0..n-1..0, so n =
                // 4 gives 0,1,2,3,2,1,0… With n = 1 the divisor is 0 and this throws.
                if ((pos = step % (barrageTable[barrage][6] * 2 - 2)) < (barrageTable[barrage][6] - 1)) {
                    angleB = pos;
                } else {
                    angleB = (barrageTable[barrage][6] * 2 - 2) - pos;
                }
                int angleA;
                // Column 8 is the start angle in degrees and column 9 the sweep. The result is
                // scaled to the 2048-step circle; for example, 90 degrees becomes 511.
                int ringAngle = (angleA = barrageTable[barrage][8] + ((barrageTable[barrage][9] * angleB) / (barrageTable[barrage][6] - 1))) * 2047 / 360;
                // Column 7 is the radius and columns 4 and 5 the centre. The shift by 11 undoes
                // the 2048 scale of the table.
                int px = ((barrageTable[barrage][7] * cosine(ringAngle)) >> 11) + barrageTable[barrage][4];
                int py = ((barrageTable[barrage][7] * sine(ringAngle)) >> 11) + barrageTable[barrage][5];
                // The second angle is interpolated from column 11 to column 12 over the same
                // bouncing step.
                int shotAngle = (angleA = barrageTable[barrage][11] + (((barrageTable[barrage][12] - barrageTable[barrage][11]) * angleB) / (barrageTable[barrage][6] - 1))) * 2047 / 360;
                int cycle = barrageTable[barrage][1] * barrageTable[barrage][2];
                int aimMode = barrageTable[barrage][14];
                int aimOffset = barrageTable[barrage][15] * 2047 / 360;
                pointBarrage[pointIndex] = barrage;
                pointOffsetX[pointIndex] = px;
                pointOffsetY[pointIndex] = py;
                pointAngle[pointIndex] = shotAngle;
                pointSpeed[pointIndex] = barrageTable[barrage][3];
                pointDelay[pointIndex] = delay;
                pointRadius[pointIndex] = barrageTable[barrage][7];
                pointCycle[pointIndex] = cycle;
                pointAimMode[pointIndex] = aimMode;
                partMirror[pointIndex] = 0;
                pointAimOffset[pointIndex] = aimOffset;
                // Each point is delayed by column 2 ticks after the one before it. The delay
                // restarts at 0 for each barrage.
                delay += barrageTable[barrage][2];
                ++pointIndex;
            }
            delay = 0;
        }
    }

    private static void spawnPlayer(int type) {
        // The record store is synced before the old player is replaced.
        syncRecordStore(false, -1);
        LevelData node = slots[17].next;
        while (node != null) {
            // detach and release run before node.next is read, so they must leave the next link
            // intact.
            node.detach();
            node.release();
            node = node.next;
        }
        LevelData list = slots[17].tail();
        LevelData sprite = null;
        // The sum of upgrade stats 1 to 3 picks the sprite sheet and its action numbers. Totals
        // outside 0 to 9 leave the sprite without setup.
        int total = LevelData.stats[type][1] + LevelData.stats[type][2] + LevelData.stats[type][3];
        sprite = LevelData.obtain();
        sprite.kind = type;
        sprite.tick = 0;
        sprite.speedX = fallSpeed;
        sprite.speedY = menuY;
        // An uncleared tutorial level (type 0, or type 1/0) gives effectively unlimited hp, 50000,
        // except for type 1.
        if (type != 1 && ((levelTable[type][0] == 0 || (levelTable[type][0] == 1 && levelTable[type][1] == 0)) && clearedFlags[0] != 1)) {
            maxHp = 50000;
        } else if (LevelData.stats[type][3] == 3) {
            if (type == 0) {
                maxHp = 150;
            } else {
                maxHp = 125;
            }
        } else if (type == 0) {
            maxHp = 100;
        } else {
            maxHp = 75;
        }
        switch (type) {
            case 0:
                switch (total) {
                    case 0:
                        if (frameImages[0] != null) {
                            sprite.setFrame(3, 3, 0, frameImages[0], true);
                        } else {
                            try {
                                // This loads the image on first use. If loading fails, the image
                                // stays null and setup still receives null.
                                frameImages[0] = Image.createImage("/png3");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ex.getMessage();
                            }
                            sprite.setFrame(3, 3, 0, frameImages[0], true);
                        }
                        sprite.animIdle = 0;
                        sprite.animLeftHold = 3;
                        sprite.animRightHold = 6;
                        sprite.animLeftIn = 2;
                        sprite.animRightIn = 5;
                        sprite.animRightOut = 7;
                        sprite.animLeftOut = 4;
                        sprite.animSpecial = 8;
                        break;
                    case 1:
                    case 2:
                        sprite.setFrame(4, 4, 0, frameImages[1], true);
                        sprite.animIdle = 1;
                        sprite.animLeftHold = 3;
                        sprite.animRightHold = 6;
                        sprite.animLeftIn = 2;
                        sprite.animRightIn = 5;
                        sprite.animRightOut = 7;
                        sprite.animLeftOut = 4;
                        sprite.animSpecial = 15;
                        break;
                    case 3:
                    case 4:
                        sprite.setFrame(4, 4, 0, frameImages[1], true);
                        sprite.animIdle = 8;
                        sprite.animLeftHold = 10;
                        sprite.animRightHold = 13;
                        sprite.animLeftIn = 9;
                        sprite.animRightIn = 12;
                        sprite.animRightOut = 14;
                        sprite.animLeftOut = 11;
                        sprite.animSpecial = 16;
                        break;
                    case 5:
                    case 6:
                        sprite.setFrame(5, 5, 0, frameImages[2], true);
                        sprite.animIdle = 1;
                        sprite.animLeftHold = 3;
                        sprite.animRightHold = 6;
                        sprite.animLeftIn = 2;
                        sprite.animRightIn = 5;
                        sprite.animRightOut = 7;
                        sprite.animLeftOut = 4;
                        sprite.animSpecial = 15;
                        break;
                    case 7:
                    case 8:
                        sprite.setFrame(5, 5, 0, frameImages[2], true);
                        sprite.animIdle = 8;
                        sprite.animLeftHold = 10;
                        sprite.animRightHold = 13;
                        sprite.animLeftIn = 9;
                        sprite.animRightIn = 12;
                        sprite.animRightOut = 14;
                        sprite.animLeftOut = 11;
                        sprite.animSpecial = 16;
                        break;
                    case 9:
                        sprite.setFrame(6, 6, 0, frameImages[3], true);
                        sprite.animIdle = 1;
                        sprite.animLeftHold = 3;
                        sprite.animRightHold = 6;
                        sprite.animLeftIn = 2;
                        sprite.animRightIn = 5;
                        sprite.animRightOut = 7;
                        sprite.animLeftOut = 4;
                        sprite.animSpecial = 8;
                        break;
                }
                break;
            case 1:
                switch (total) {
                    case 0:
                        if (frameImages[4] != null) {
                            sprite.setFrame(7, 7, 0, frameImages[4], true);
                        } else {
                            try {
                                frameImages[4] = Image.createImage("/png7");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ex.getMessage();
                            }
                            sprite.setFrame(7, 7, 0, frameImages[4], true);
                        }
                        sprite.animIdle = 0;
                        sprite.animLeftHold = 3;
                        sprite.animRightHold = 6;
                        sprite.animLeftIn = 2;
                        sprite.animRightIn = 5;
                        sprite.animRightOut = 7;
                        sprite.animLeftOut = 4;
                        sprite.animSpecial = 8;
                        break;
                    case 1:
                    case 2:
                        sprite.setFrame(8, 8, 0, frameImages[5], true);
                        sprite.animIdle = 1;
                        sprite.animLeftHold = 3;
                        sprite.animRightHold = 6;
                        sprite.animLeftIn = 2;
                        sprite.animRightIn = 5;
                        sprite.animRightOut = 7;
                        sprite.animLeftOut = 4;
                        sprite.animSpecial = 8;
                        break;
                    case 3:
                    case 4:
                        sprite.setFrame(8, 8, 0, frameImages[5], true);
                        sprite.animIdle = 9;
                        sprite.animLeftHold = 11;
                        sprite.animRightHold = 14;
                        sprite.animLeftIn = 10;
                        sprite.animRightIn = 13;
                        sprite.animRightOut = 15;
                        sprite.animLeftOut = 12;
                        sprite.animSpecial = 16;
                        break;
                    case 5:
                    case 6:
                        sprite.setFrame(9, 9, 0, frameImages[6], true);
                        sprite.animIdle = 1;
                        sprite.animLeftHold = 3;
                        sprite.animRightHold = 6;
                        sprite.animLeftIn = 2;
                        sprite.animRightIn = 5;
                        sprite.animRightOut = 7;
                        sprite.animLeftOut = 4;
                        sprite.animSpecial = 8;
                        break;
                    case 7:
                    case 8:
                        sprite.setFrame(9, 9, 0, frameImages[6], true);
                        sprite.animIdle = 9;
                        sprite.animLeftHold = 11;
                        sprite.animRightHold = 14;
                        sprite.animLeftIn = 10;
                        sprite.animRightIn = 13;
                        sprite.animRightOut = 15;
                        sprite.animLeftOut = 12;
                        sprite.animSpecial = 16;
                        break;
                    case 9:
                        sprite.setFrame(10, 10, 0, frameImages[7], true);
                        sprite.animIdle = 1;
                        sprite.animLeftHold = 3;
                        sprite.animRightHold = 6;
                        sprite.animLeftIn = 2;
                        sprite.animRightIn = 5;
                        sprite.animRightOut = 7;
                        sprite.animLeftOut = 4;
                        sprite.animSpecial = 8;
                        break;
                }
                break;
        }
        // Key 28 restores the position and hp saved before the switch. Key 29 keeps the old hp at
        // a fixed start point. Any other key takes full hp at the default start point.
        if (canvasState == (byte) 28) {
            sprite.actor.x = (short) savedPlayerX;
            sprite.actor.y = (short) savedPlayerY;
            sprite.hp = savedPlayerHp;
        } else if (canvasState == (byte) 29) {
            sprite.actor.x = 88;
            sprite.actor.y = 104;
        } else {
            sprite.hp = maxHp;
            sprite.actor.x = 88;
            sprite.actor.y = 143;
        }
        // In a level of type 0 that has not been cleared, stat 0 is reset. Type 0 also gets stat 4
        // set to 5.
        if (levelTable[currentLevel2][0] == 0) {
            if (clearedFlags[0] == 0) {
                LevelData.stats[type][0] = 0;
                if (type == 0) {
                    LevelData.stats[type][4] = 5;
                }
            }
        }
        if (levelTable[currentLevel2][0] == 1 && type == 1 && levelTable[currentLevel2][1] == 0) {
            LevelData.stats[type][4] = 3;
        }
        list.addChild(sprite);
    }

    /**
     * Adds a menu element of the given kind under the layer of slot 18, placed beside slot 17's
     * owner. The offset is fixed while gameState is 8 and relative to that owner otherwise. Kinds
     * other than 0 and 1 get no frame.
     */
    private static void addMenuItem(int kind) {
        LevelData anchor = slots[17].next;
        LevelData parent = slots[18].tail();
        // 向当前菜单添加元素
        LevelData sprite = LevelData.obtain();
        sprite.kind = kind;
        sprite.tick = 0;
        sprite.speedX = fallSpeed;
        sprite.speedY = menuY;
        sprite.hp = 49;

        switch (kind) {
            case 0:
                sprite.setFrame(5, 5, 8, frameImages[2], true);
                break;
            case 1:
                sprite.setFrame(9, 9, 9, frameImages[6], true);
                break;
            default:
                break;
        }

        if (gameState == 8) {
            sprite.actor.x = (short) (savedPlayerX + 60);
            sprite.actor.y = (short) (savedPlayerY + anchor.actor.rectH - 5);
        } else {
            sprite.actor.x = (short) (anchor.actor.x + 10);
            sprite.actor.y = anchor.actor.y;
        }

        needsRedraw = true;
        parent.addChild(sprite);

    }

    /**
     * Builds a scene object from row objectId of objectTable. Column 0 selects the frame set, 1 the
     * hp and 2 the off-screen margin. Columns 4 to 13 hold five pairs: the first value of a pair is
     * a barrage id, the second its act threshold.
     */
    private static void spawnObject(int objectId, int direction, int event, short startX, short startY, int duration) {
        LevelData temp = slots[11].tail();
        // 向当前游戏添加元素
        LevelData sprite = LevelData.obtain();

        // 设置此对象
        sprite.moveMode = (byte) direction;
        sprite.kind = (short) objectId;
        sprite.homeX = startX;
        sprite.homeY = startY;
        sprite.period = duration;
        sprite.step = 0;
        sprite.rowEnd = 0;
        sprite.speedX = (byte) moveTable[direction][2];
        sprite.speedY = (byte) moveTable[direction][3];
        sprite.hp = objectTable[objectId][1];
        sprite.barrageId0 = (byte) objectTable[objectId][2 * 2];
        sprite.barrageId1 = (byte) objectTable[objectId][2 * 3];
        sprite.barrageId2 = (byte) objectTable[objectId][2 * 4];
        sprite.barrageId3 = (byte) objectTable[objectId][2 * 5];
        sprite.barrageId4 = (byte) objectTable[objectId][2 * 6];
        sprite.tick = 0;

        // Each axis starts at speed 2 with a randomly chosen sign.
        sprite.dx = ((randomRange(0, 2) == 0) ? -1 : 1) * 2;
        sprite.dy = ((randomRange(0, 2) == 0) ? -1 : 1) * 2;

        actThresholds[0] = (byte) objectTable[objectId][2 * 2 + 1];
        actThresholds[1] = (byte) objectTable[objectId][2 * 3 + 1];
        actThresholds[2] = (byte) objectTable[objectId][2 * 4 + 1];
        actThresholds[3] = (byte) objectTable[objectId][2 * 5 + 1];
        actThresholds[4] = (byte) objectTable[objectId][2 * 6 + 1];
        // The frame-table value minus 11 picks the icon image. Those cases use set ids from 11
        // upward.
        int iconIndex = frameTable[objectTable[objectId][0]][1] - 11;
        switch (objectTable[objectId][0]) {
            case 0:
                sprite.setFrame(11, 11, 0, iconImages[iconIndex], true);
                break;
            case 1:
                sprite.setFrame(12, 12, 0, iconImages[iconIndex], true);
                break;
            case 2:
                sprite.setFrame(13, 13, 0, iconImages[iconIndex], true);
                break;
            case 3:
                sprite.setFrame(14, 14, 0, iconImages[iconIndex], true);
                break;
            case 4:
                sprite.setFrame(15, 15, 0, iconImages[iconIndex], true);
                break;
            case 5:
                sprite.setFrame(16, 16, 0, iconImages[iconIndex], true);
                break;
            case 6:
                sprite.setFrame(17, 17, 0, iconImages[iconIndex], true);
                break;
            case 7:
                sprite.setFrame(18, 18, 0, iconImages[iconIndex], false);
                break;
            case 8:
                sprite.setFrame(19, 19, 0, iconImages[iconIndex], true);
                break;
            case 9:
                sprite.setFrame(20, 20, 0, iconImages[iconIndex], true);
                break;
            case 10:
                sprite.setFrame(21, 21, 0, iconImages[iconIndex], true);
                break;
            case 11:
                sprite.setFrame(22, 22, 0, iconImages[iconIndex], true);
                break;
            case 12:
                sprite.setFrame(4, 4, 1, frameImages[1], true);
                break;
            case 13:
                sprite.setFrame(4, 4, 15, frameImages[1], false);
                break;
            case 14:
                sprite.setFrame(4, 4, 8, frameImages[1], true);
                break;
            case 15:
                sprite.setFrame(4, 4, 16, frameImages[1], false);
                break;
            case 16:
                sprite.setFrame(5, 5, 1, frameImages[2], true);
                break;
            case 17:
                sprite.setFrame(5, 5, 15, frameImages[2], false);
                break;
            case 18:
                sprite.setFrame(5, 5, 8, frameImages[2], true);
                break;
            case 19:
                sprite.setFrame(5, 5, 16, frameImages[2], false);
                break;
            case 20:
                sprite.setFrame(6, 6, 1, frameImages[3], true);
                break;
            case 21:
                sprite.setFrame(6, 6, 8, frameImages[3], false);
                break;
            case 22:
                sprite.setFrame(8, 8, 1, frameImages[5], true);
                break;
            case 23:
                sprite.setFrame(8, 8, 8, frameImages[5], false);
                break;
            case 24:
                sprite.setFrame(8, 8, 9, frameImages[5], true);
                break;
            case 25:
                sprite.setFrame(8, 8, 16, frameImages[5], false);
                break;
            case 26:
                sprite.setFrame(9, 9, 1, frameImages[6], true);
                break;
            case 27:
                sprite.setFrame(9, 9, 8, frameImages[6], false);
                break;
            case 28:
                sprite.setFrame(9, 9, 9, frameImages[6], true);
                break;
            case 29:
                sprite.setFrame(9, 9, 16, frameImages[6], false);
                break;
            case 30:
                sprite.setFrame(10, 10, 1, frameImages[7], true);
                break;
            case 31:
                sprite.setFrame(10, 10, 8, frameImages[7], false);
                break;
            case 32:
                sprite.setFrame(26, 26, 8, bulletImage, true);
                break;
            case 33:
                sprite.setFrame(26, 26, 10, bulletImage, true);
                break;
            case 34:
                sprite.setFrame(23, 23, 0, iconImages[iconIndex], true);
                break;
            case 35:
                sprite.setFrame(24, 24, 0, iconImages[iconIndex], true);
                break;
            case 36:
                sprite.setFrame(25, 25, 0, iconImages[iconIndex], true);
                break;
            default:
                break;
        }
        // Add Act part
        for (int i = 0; i < 10; i += 2) {
            int currentAct;
            if ((currentAct = objectTable[objectId][2 * 2 + i]) >= 0) {
                int offset = 0;
                // Parts for act n follow the parts of acts 0 to n-1, so the start is the sum of
                // their counts. If act 2 follows acts with 3 and 4 parts, its parts start at index
                // 7.
                if (currentAct > 0) {
                    for (int tt = 0; tt < currentAct; tt++) {
                        offset += barrageTable[tt][1];
                    }
                } else {
                    offset = pathStart[currentAct];
                }
                int total = barrageTable[currentAct][1];
                for (int point = offset; point < offset + total; point++) {
                    sprite.addPart(pointBarrage[point], pointOffsetX[point], pointOffsetY[point],
                             pointAngle[point], pointSpeed[point], pointDelay[point],
                            pointRadius[point], pointCycle[point],  pointAimMode[point], partMirror[point], pointAimOffset[point]);

                }
            }

            sprite.setThresholds(actThresholds[0], actThresholds[1], actThresholds[2], actThresholds[3], actThresholds[4]);

        }

        sprite.boundsMargin = objectTable[objectId][2];

        temp.addChild(sprite);

    }

    /**
     * Reads a column-major table. A row count and a column count come first, then one width code
     * per row (0, 1 or 2, passed to readNumber). Cells of a row whose code is anything else stay
     * 0.
     */
    private static int[][] readIntTable(DataInputStream dis) {
        int rows = readNumber(dis, 1);
        int columns = readNumber(dis, 1);

        // Indexed [column][row]. A row count of 3 and a column count of 5 give data[5][3].
        int[][] data = new int[columns][rows];
        byte[] widthCodes = new byte[rows];
        try {
            dis.readFully(widthCodes);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                switch (widthCodes[i]) {
                    case (byte) 0:
                        data[j][i] = readNumber(dis, 0);
                        break;
                    case (byte) 1:
                        data[j][i] = readNumber(dis, 1);
                        break;
                    case (byte) 2:
                        data[j][i] = readNumber(dis, 2);
                        break;
                }
            }
        }
        return data;
    }

    /**
     * Drops every reference in spriteCache and armorImages and disposes each armorSprites entry before
     * requesting a collection. armorImages itself stays allocated; only its entries are cleared.
     */
    private static void clearSprites() {

        for (int i = 0; i < spriteCache.length; i++) {
            spriteCache[i] = null;
        }
        if (null != armorSprites) {
            for (int i = 0; i < armorSprites.length; i++) {
                if (null != armorSprites[i]) {
                    armorSprites[i].dispose();
                    armorSprites[i] = null;
                }
            }
            armorSprites = null;
        }
        if (null != armorImages) {
            for (int i = 0; i < armorImages.length; i++) {
                if (null != armorImages[i]) {
                    armorImages[i] = null;
                }
            }
        }
        //叫醒gc
        System.gc();
    }

    private static void resetCounter() {
        spawnPlayer(currentLevel2);
        digitTick = 0;

    }

    protected final void keyPressed(int keyCode) {
        pressKey(keyCode);
    }

    /**
     * A key slot is positive while held, negative after release, and 0 when idle. A fresh press
     * starts at 1. While a slot is still positive, later presses are ignored. A pending release is
     * cleared to 0 first so that the press counts as new.
     */
    private static void pressKey(int keyCode) {
        int id = keyToIndex(keyCode);
        if (atlasData[id] > 0) {
            return;
        } else if (atlasData[id] < 0) {
            atlasData[id] = 0;
        }
        if (atlasData[id] < 126) {
            atlasData[id]++;
        }
    }

    protected final void keyRepeated(int keyCode) {

    }

    protected final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    /**
     * Release flips a held count negative so the next updateKeyStates can still see the held state
     * for one frame and then reset it to 0.
     */
    private static void releaseKey(int keyCode) {
        int id = keyToIndex(keyCode);

        if (atlasData[id] > 0) {
            atlasData[id] *= -1;
        }
    }

    // Maps a key code to its key-state slot; unknown keys map to slot 0.
    private static int keyToIndex(int keyCode) {
        int code = Math.abs(keyCode);
        if (code == 1) {
            return 1;
        }
        if (code == 3) {
            return 3;
        }
        if (code == 4) {
            return 4;
        }
        if (code == 2) {
            return 2;
        }
        if (code == 35) {
            return 17;
        }
        if (code == 42) {
            return 16;
        }
        if (code == 48) {
            return 6;
        }
        if (code == 49) {
            return 7;
        }
        if (code == 50) {
            return 8;
        }
        if (code == 51) {
            return 9;
        }
        if (code == 52) {
            return 10;
        }
        if (code == 53) {
            return 11;
        }
        if (code == 54) {
            return 12;
        }
        if (code == 55) {
            return 13;
        }
        if (code == 56) {
            return 14;
        }
        if (code == 57) {
            return 15;
        }
        if (code == 6) {
            return 18;
        }
        if (code == 7) {
            return 19;
        }
        if (code == 5) {
            return 5;
        }
        return 0;
    }

    /**
     * Snapshots the live key states into animBytes for this frame, then ages them. Held keys
     * count up and stop at 126, and released keys drop to 0. A value of 1 in the snapshot marks a
     * first-press frame.
     */
    private static void updateKeyStates() {
        for (int i = 0; i < 20; i++) {
            animBytes[i] = atlasData[i];
            if (atlasData[i] != 0) {
                if (atlasData[i] < 0) {
                    atlasData[i] = 0;
                } else {
                    if (atlasData[i] < 126) {
                        atlasData[i]++;
                        if (i >= 262144) {
                            atlasData[i] *= -1;
                        }
                    }

                }
            }
        }

    }

    private static void clearKeyStates() {

        for (int i = 0; i < 20; i++) {

            animBytes[i] = 0;
            atlasData[i] = 0;

        }
    }

    // True if a key whose bit is set in the mask is held this frame.
    private static boolean isKeyHeld(int keyMask) {
        // Slot 0 is where unknown keys land, so the loop starts at 1 and bit 0 of the mask is
        // ignored.
        for (int i = 1; i < 20; i++) {
            if ((keyMask & (1 << i)) != 0 && animBytes[i] > 0) {
                return true;
            }
        }
        return false;
    }

    // True if a key whose bit is set in the mask was first pressed this frame.
    private static boolean isKeyPressed(int keyMask) {
        for (int i = 1; i < 20; i++) {

            if ((keyMask & (1 << i)) != 0 && animBytes[i] == 1) {

                return true;
            }
        }

        return false;
    }

    private static void openResource(String file) {

        int headerUnit = 1;
        int blockUnit = 0;

        // 指定 stream 位置
        resourcePos = 0L;

        // Open stream
        try {
            // Header layout: one signed count byte, then one variable-length size per entry, seven
            // bits per byte, low group first.
            dbStream = new DataInputStream("".getClass().getResourceAsStream(file));

            // Get header count
            resourceCount = dbStream.readByte();
            resourcePos += headerUnit;
            blockUnit++;


            // One extra slot so that slot 0 can hold the header length and slot i+1 the size of
            // entry i.
            resourceOffsets = new int[resourceCount + 1];

            // Get header size
            for (int i = 0; i < resourceCount; i++) {

                int multi = 0;
                int thebit;
                do {
                    thebit = dbStream.readUnsignedByte() & 0xFF;
                    blockUnit++;
                    resourcePos += headerUnit;
                    // 最高位(0x80)确定由下一个字节继续
                    int check = thebit & 0x7F;
                    // 移位添加并且累加偏移地址
                    resourceOffsets[i + 1] += (check << 7 * multi++);

                } while ((0x80 & thebit) != 0x0);
            }
            // blockUnit counts the count byte plus every size byte, so the first entry starts
            // right after the header.
            resourceOffsets[0] = blockUnit;
            resourceName = file;

        } catch (Exception e) {

            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Positions the open resource stream at the start of entry resId. Returns false on a bad id or
     * an I/O failure.
     */
    private static boolean seekResource(int resId) {

        // Ids at or above the entry count are rejected before any stream work. No stream is opened
        // or moved.
        if (resId >= resourceCount) {
            return false;
        }

        // 指向id指定偏移量
        long offset2 = 0L;
        // Entry resId starts at the header length plus the sizes of entries 0 to resId-1. With a
        // header of 4 and sizes 10 and 20, entry 2 starts at 4 + 10 + 20 = 34.
        for (int i = 0; i < resId + 1; i++) {
            offset2 += resourceOffsets[i];
        }

        // 比较需要的地址
        try {
            if (offset2 != resourcePos) {
                // 相差为正数 代表地址向后偏移
                if (offset2 - resourcePos > 0L) {
                    // 指定相差偏移量位置
                    dbStream.skip(offset2 - resourcePos);
                    resourcePos += offset2 - resourcePos;
                }
                // 相差为负 代表地址向前偏移 重新读取
                else {
                    // The reopen parses the header again, which leaves the stream and resourcePos
                    // at the header length, so only the rest of the offset is skipped.
                    closeResource();
                    openResource(resourceName);
                    // 指定字节位置
                    dbStream.skip(offset2 - resourcePos);
                    resourcePos = offset2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Clears the header state along with the stream, so openResource must run again before the
     * next seekResource.
     */
    private static void closeResource() {
        try {
            dbStream.close();
            dbStream = null;
            resourceCount = 0;
            resourceOffsets = null;
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Syncs save data with the record store. If the store is empty it creates record 1 of 1024
     * zero bytes and record 2 from the zeroed second buffer. When offset is false and address < 1
     * it loads tables from record 1. When offset is true and address >= 0 it writes record
     * address+2, then rewrites record 1 if address < 1. Returns 1 only if the write or close step
     * throws.
     */
    static int syncRecordStore(boolean save, int slot) {
        int rest = 0;

        // 读取数据库
        RecordStore rs = null;
        RecordEnumeration enumRs = null;

        // Record ids in the store start at 1. Record 1 holds the tables, so slot goes to
        // id slot + 2.
        int indexID = slot + 1 + 1;
        byte[] read = recordBufA;
        byte[] data5 = recordBufB;
        // Both shared buffers are zeroed first, so a new store starts all zeros and a save never
        // carries over old bytes.
        for (int i = 0; i < read.length; i++) {
            read[i] = 0;
        }
        for (int i = 0; i < data5.length; i++) {
            data5[i] = 0;
        }
        try {
            rs = RecordStore.openRecordStore("STG1_N7610", true);
            enumRs = rs.enumerateRecords(null, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }

        try {

            // 没有记录
            if (!enumRs.hasNextElement()) {

                rs.addRecord(read, 0, 1024);

                for (int i = 0; i < 1; i++) {
                    rs.addRecord(data5, 0, data5.length);
                }
            } else {
                if (!save) {

                    read = rs.getRecord(1);


                    if (slot < 1) {
                        int unit = 0;
                        // A negative first byte makes the load skip the whole record and keep the
                        // in-memory tables.
                        if (read[0] >= 0) {
                            // 数据正确

                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 8; j++) {
                                    levelTable[i][j] =
                                            readInt(read, unit);
                                    unit += 4;
                                }
                            }
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 7; j++) {
                                    LevelData.stats[i][j] = readInt(read, unit);
                                    unit += 4;
                                }
                            }
                            for (int i = 0; i < 2; i++) {
                                choiceIds[i] = readInt(read, unit);
                                unit += 4;
                            }
                            for (int i = 0; i < 2; i++) {
                                clearedFlags[i] = readInt(read, unit);
                                unit += 4;
                            }
                            for (int i = 0; i < 2; i++) {
                                costs[i] = readInt(read, unit);
                                unit += 4;
                            }
                            for (int i = 0; i < 2; i++) {
                                choiceFlags[i] = readInt(read, unit);
                                unit += 4;
                            }

                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        try {
            if (slot >= 0 && save) {
                rs.setRecord(indexID, data5, 0, data5.length);

                // Record 1 is rewritten with exactly unit bytes, 152 here, not the whole 8192-byte
                // buffer.
                if (slot < 1) {

                    int unit = 0;
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 8; j++) {
                            writeInt(read, unit, levelTable[i][j]);
                            unit += 4;
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 7; j++) {
                            writeInt(read, unit, LevelData.stats[i][j]);
                            unit += 4;
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        writeInt(read, unit, choiceIds[i]);
                        unit += 4;
                    }
                    for (int i = 0; i < 2; i++) {
                        writeInt(read, unit, clearedFlags[i]);
                        unit += 4;
                    }

                    for (int i = 0; i < 2; i++) {
                        writeInt(read, unit, costs[i]);
                        unit += 4;
                    }
                    for (int i = 0; i < 2; i++) {
                        writeInt(read, unit, choiceFlags[i]);
                        unit += 4;
                    }

                    rs.setRecord(1, read, 0, unit);

                }
            }
            if (enumRs != null) {
                enumRs.destroy();
            }

            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }

            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            rest = 1;
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }


        return rest;
    }

    /**
     * Group 0 resets slots 0 to 11, group 1 resets 12 to 15, and group 2 resets all 16. Any other
     * value resets nothing. floatTextFlags returns to -1 rather than 0.
     */
    private static void prepareStage(int slotGroup) {

        int startID = 0, endID = 0;
        switch (slotGroup) {
            case 0:
                startID = 0;
                endID = 12;

                break;
            case 1:
                startID = 12;
                endID = 12 + 4;
                break;
            case 2:
                startID = 0;
                endID = 16;
                break;

            default:
                break;
        }

        for (int i = startID; i < endID; i++) {
            slotX[i] = 0;
            slotY[i] = 0;
            slotFlags[i] = 0;
            floatTextFlags[i] = -1;
        }
    }

    /**
     * A negative id -1 to -4 maps to fixedSprites[0..3], and any lower id maps to the menu. A
     * non-negative id past the end of armorSprites yields null.
     */
    private static ModelData getSprite(int id) {
        ModelData sprite = null;
        if (id < 0) {
            int index;
            if ((index = Math.abs(id) - 1) < 4) {
                sprite = fixedSprites[index];
            } else {
                sprite = menu;
            }
        } else if (id < armorSprites.length) {
            sprite = armorSprites[id];
        }
        return sprite;
    }

    static void setViewport(int titleId, int subId, int offset, int mode, int scroll) {
        titleTextId = titleId;
        subMode = subId;
        nextState = offset;
        menuMode = mode;
        scrollOffset = scroll;
        enterState(0, 0);
    }

    static void paintScreen(Graphics g, int state) {

        switch (state) {
            case 0:
                paintGameState(g);
                return;
            case 1:
                computeLayout();
                break;
            case 2:
                paintItemList(g);
                return;
            default:
                break;
        }

    }

    /**
     * nextState is forced to 5 before the check, so the dialog clip below always takes the case 5
     * area.
     */
    private static void paintGameState(Graphics g) {
        g.setClip(0, 0, CANVAS_W, CANVAS_H);
        nextState = 5;

        if (menuMode == 5) {
            // 裁切dialog 范围内文字
            switch (nextState) {
                case 3:
                    g.setClip(0, 0, CANVAS_W, 104);
                    break;
                case 5:
                    g.setClip(10, 104 + Metrics.lineHeight * 2, 88 + Metrics.cjkWidth * 8, 80);
                    break;
                default:
                    break;
            }

            drawWrappedText(g, titleTextId, 10, scrollPos, 20, 0xFFFFFF, 11, 0);

            g.setClip(0, 0, CANVAS_W, CANVAS_H);

            if (gameState == 10) {
                keySprite.draw(g, 0, 207, 5);
                keySprite.draw(g, 175, 207, 6);
                return;
            }

        } else {

            int curLevelType = currentScript[dialogueEntry][6];

            drawScrollBackground(backBuffer);
            drawScoreBanner(backBuffer, drawBorder);
            drawHelper(g);
            drawEnemies(g, showBanner);
            drawItems(g);

            switch (curLevelType) {
                case 1:
                    characterSprite.draw(g, 12, 160, 1);
                    break;
                case 2:
                    characterSprite.draw(g, 162, 160, 0);
                    break;
                default:
                    break;
            }

            drawTiledFrame(backBuffer, 0xF5E0C1, 13, 158, 154, 42, -1, -1, -1);
            armorButtonAlt.draw(g, -88, -Metrics.bottomY);
            paintText(g, 18, 163, 0);
        }

    }

    private static void paintItemList(Graphics g) {
        int titleLines, underY, phase, color;
        // The title line count is the scaled width in tenths plus one. A width of 25 gives 3
        // lines.
        titleLines = (textWidthInChars(listIndex) / 10) + 1;
        underY = (menuItemCount + titleLines)
                * Metrics.lineHeight;
        // Alternates the highlight colour every 3 ticks over a period of 6.
        phase = (int) ((startTime % 6L));
        if (phase < 3) {
            color = 0xCF7379;
        } else {
            color = 0x915FCD;
        }


        // Centres the title and the items vertically around y = 104, half of the 208-pixel screen
        // height.
        underY = 104 - (underY >> 1);
        drawWrappedText(backBuffer, listIndex,
                88, underY,
                Graphics.HCENTER | Graphics.TOP, 0, 10, 0);


        underY += Metrics.lineHeight * titleLines;

        for (int i = 0; i < menuItemCount; i++) {
            if (cursorPositions[2] == i) {
                drawStringResource(backBuffer, menuLabelIds[i],
                        88, underY + (Metrics.lineHeight * i),
                        Graphics.HCENTER | Graphics.TOP, 0xFF0000);

                drawFrame(g, color,
                        15, underY + ((Metrics.lineHeight * i) - 2), 146, Metrics.lineHeight);


            } else {
                drawStringResource(backBuffer, menuLabelIds[i],
                        88, underY + (Metrics.lineHeight * i),
                        Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);


            }
        }

    }

    private static void computeLayout() {

        layoutX = listWidth + 30;

        layoutY = 175 - 135;

        // Centres the list horizontally around x = 88, half of the 176-pixel screen width.
        layoutLeft = 88 - (listWidth >> 1);

        layoutTop = 104 - (Metrics.lineHeight >> 1);

        paintText(backBuffer, layoutLeft, layoutTop + 0, 0);

    }

    static void handleKey(int mode) {
        boolean confirm = isKeyPressed(264224);
        switch (mode) {
            case 0:
                switch (pendingKey) {
                    case 0:
                        if (isKeyPressed(64)) {
                            menuCursor = 1;
                            pendingKey = -1;
                            return;
                        }
                        return;
                    default:
                        if (previousState == 10) {
                            // Slot 17 heads the player list; the player sprite is its first entry.
                            slots[17].next.actor.update();
                        }

                        if (menuMode == 5) {
                            if (nextState == 1) {
                                menuCursor = confirm ? 1 : 0;
                                return;
                            } else {
                                if (gameState == 10) scrollPos -= isKeyHeld(264224) ? 8 : 2;
                                else
                                    scrollPos -= 2; if (isKeyPressed(524288) && gameState == 10) {
                                    // Jumps the scroll to the point where the loop condition below
                                    // ends the scroll at once.
                                    scrollPos = scrollLimit - scrollHeight - 80;
                                }
                                // The scroll finishes, giving menuCursor 0, once the text's bottom
                                // plus 80 no longer lies below scrollLimit.
                                menuCursor = (scrollPos + scrollHeight + 80 < scrollLimit ? 1 : 0);
                                return;
                            }
                        } else {
                            int textResult = advanceTextLine(confirm);
                            if (confirm) {
                                // Text just ended on confirm: the step completes. The next script
                                // entry is loaded until maxRetries steps have run, then the retry
                                // count is reset and the script outcome decides between game over
                                // and a state change.
                                if (textResult == 0) {
                                    menuCursor = 1;
                                    ++retryCount;
                                    if (retryCount < maxRetries) {
                                        ++dialogueEntry;
                                        if (!updateScript()) drawLevelSelect(backBuffer);
                                        showDialog(10, 0, 0, 0, 0);
                                    } else {
                                        retryCount = 0;
                                        itemSelected = false;
                                        if (!updateScript()) {
                                            eventPending = -1;
                                            scriptFinished = true;
                                            activeDialog.setType(29);
                                        } else {
                                            // State 15 is mapped to state 10 before changeState.
                                            if (previousState == 15) previousState = 10;
                                            activeDialog.cancel();
                                            changeState(previousState);
                                        }
                                    }
                                } else menuCursor = 0;
                                pendingKey = -1;
                            }
                            return;
                        }
                }
            case 1:
                int status = advanceTextLine(confirm);
                if (status == 0) --pauseTimer;
                if (confirm && status == 0) menuCursor = 1;
                if (pauseTimer <= 0) menuCursor = 1;
                return;
            case 2:
                if (confirm) {
                    // Confirm stores the chosen cursor position into levelData at cursorIndex.
                    levelData[cursorIndex] = cursorPositions[2];
                    menuCursor = 1;
                } else cycleCursor(2, menuItemCount, isKeyPressed(16388), isKeyPressed(258), confirm, true);
                return;
            default:
                return;
        }
    }

    private static void enterState(int state, int param) {
        currentState = state;
        menuCursor = 0;
        cursorPositions[2] = 0;

        switch (state) {
            default:
                return;
            case 1:
                startText(titleTextId, CANVAS_W, 1);
                return;
            case 0:
                if (menuMode != 5) {
                    startText(278 + dialogueEntry, 150, 2);
                    loadDatabase();
                    // Reaching the third-from-last entry of stageScript0 awards 100 to stats column
                    // 5 and saves the record store.
                    if (dialogueEntry == stageScript0.length - 3) {
                        LevelData.stats[currentLevel2][5] += 100;
                        syncRecordStore(true, 0);
                    }
                } else initScroll();
                if (menuMode < 0 || menuMode == 5) return;
                switch (subMode) {
                    default:
                        return;
                    case 0:
                        break;
                }
                scrollOffset += 4;
                return;
            case 2:
        }
    }

    private static void initScroll() {
        switch (nextState) {
            case 3:
                scrollPos = 0;
                scrollLimit = -30;
                break;
            case 4:
                scrollPos = 104 - (padding >> 1);
                scrollLimit = 0;
                break;
            case 5:
                scrollPos = CANVAS_H - padding;
                scrollLimit = 74;
        }
        // Height estimate assumes about 12 characters per line: a 30-character title gives 3 lines
        // of lineHeight.
        scrollHeight = ((getString(titleTextId)).length() / 12 + 1) * lineHeight;
    }

    private static void paintPopup(Graphics graphics) {
        if (hitFlag) png18Widget.draw(graphics, -88, -104);
    }

    private static void updatePopup() {
        if (hitFlag) {
            png18Widget.update();
            if (png18Widget.finished) {
                png18Widget.finished = false;
                hitFlag = false;
            }
        }
    }

    private static void paintBlinkIndicator(Graphics graphics) {
        if (stageBgImage != null) {
            int i1 = 0;
            switch (gameState) {
                case 0:
                    i1 = stageScript0.length;
                    break;
                case 1:
                    i1 = stageScript1.length;
                    break;
                case 2:
                    i1 = stageScript2.length;
                    break;
                case 3:
                    i1 = stageScript3.length;
                    break;
                case 4:
                    i1 = stageScript4.length;
                    break;
                case 5:
                    i1 = stageScript5.length;
                    break;
                case 6:
                    i1 = stageScript6.length;
                    break;
                case 7:
                    i1 = stageScript7.length;
                    break;
                case 8:
                    i1 = stageScript8.length;
                    break;
                case 9:
                    i1 = stageScript9.length;
                    break;
            }

            // The check uses > rather than >=, so an index equal to the table length still reaches
            // currentScript.
            if (dialogueEntry > i1) return;
            if (currentScript[dialogueEntry][5] == 3) {
                ++blinkCounter;
                // The caption stays steady for the first 20 ticks, then shows only on multiples of
                // 25. Because blinkCounter resets at 25, it flashes once per cycle.
                if (blinkCounter < 20 || blinkCounter % 25 == 0) {
                    // Drawn black one pixel down-right first, then white on top, giving a drop
                    // shadow.
                    drawWrappedText(graphics, 278 + dialogueEntry, 89, 105, 17, 0, 9, 0);
                    drawWrappedText(graphics, 278 + dialogueEntry, 88, 104, 17, 16777215, 9, 0);
                }
                if (blinkCounter == 25) {
                    blinkCounter = 0;
                }
            }
        }
    }

    private static void paintPlayfield(Graphics graphics) {
        LevelData player = slots[17].next;
        ++blinkCounter;
        if (player.hp <= 0 && idleCounter < 5) {
            drawScrollBackground(backBuffer);
        } else if (idleCounter > 5) {
            playTime = 0;
            cameraX = 0;
            drawScrollBackground(backBuffer);
        }
        if (player.hp > 0) {
            drawScrollBackground(backBuffer);
        }

        drawEnemies(backBuffer, showBanner);
        drawScoreBanner(backBuffer, drawBorder);
        drawHelper(graphics);
        drawEnemyBullets(graphics);
        drawHud(backBuffer);

        // blinking level caption, drawn twice for a shadow
        if (player.hp > 0)
            if (blinkCounter < 20 || blinkCounter % 25 == 0) {
                drawWrappedText(graphics, 278 + dialogueEntry, 89, 105, 17, 0, 9, 0);
                drawWrappedText(graphics, 278 + dialogueEntry, 88, 104, 17, 16777215, 9, 0);
            }
        if (blinkCounter == 25) {
            blinkCounter = 0;
        }
    }

    private static void updateGame() {
        LevelData player = slots[17].next;
        player.actor.update();
        if (allowAttack && bannerReady)
            if (isKeyPressed(2080))
                if (!attackActive) {
                    // Stats column 4 is spent as ammunition: with none left, animCounter -1 stops
                    // the attack animation and makes updateGame return early on later ticks.
                    if (LevelData.stats[player.kind][4] > 0) {
                        LevelData.stats[player.kind][4] -= 1;
                        attackActive = true;
                    } else {
                        animCounter = -1;
                    }
                    changeState((byte) 10);
                }
        if (allowMove && bannerReady)
            if (isKeyPressed(512)) {
                if (slots[18].next == null) {
                    if (LevelData.stats[player.kind][4] > 0) {
                        --LevelData.stats[player.kind][4];
                        addMenuItem(player.kind == 0 ? 1 : 0);
                    }
                }
                changeState((byte) 10);
            }

        // Early-level gating by scriptPos: input is locked below 22, attack is unlocked at 22,
        // and only movement is allowed from 23 to 25.
        if (levelTable[currentLevel2][0] == 1 && levelTable[currentLevel2][1] == 0 && clearedFlags[0] != 1) {
            if (scriptPos == 0 || scriptPos < 22) {
                allowAttack = allowMove = false;
            }
            if (scriptPos == 22) {
                allowAttack = true;
            }
            if (scriptPos > 22 && scriptPos <= 25) {
                allowAttack = false;
                allowMove = true;
            }
        }
        // The attack wave runs for 10 ticks. Afterwards, bullets of kind 1 and 4 are steered with
        // code 59 and the flash state is cleared.
        if (animCounter != -1 && animCounter < 10 && attackActive) {
            ++animCounter;
            updateAttackWave();
        } else if (animCounter >= 10) {
            attackActive = false;
            LevelData firstItem = slots[16].next;

            for (LevelData item = firstItem; item != null; item = item.next) {
                if (item.kind == 1 || item.kind == 4) {
                    steer(item, (byte) 59);
                }
            }
            dragging = flashing = false;
            animCounter = 0;
        } else if (animCounter == -1) {
            return;
        }
        if (player.hp <= 0 && !exitPending) {
            stopMusic();
            ++idleCounter;
            // Death sequence: flash for the first 5 ticks, then on tick 10 reset the counter, set
            // exitPending so this block runs no more, and switch state.
            if (idleCounter <= 5) {
                dragging = flashing = true;
            } else if (idleCounter > 10) {
                dragging = flashing = false;
            }
            if (idleCounter == 10) {
                idleCounter = 0;
                player.tick = 0;
                exitPending = true;
                bannerReady = false;
                autoFire = 0;
                changeState((byte) 10);
            }
        }

    }

    private static void setSlotFromNode(SceneNode node) {
        hoverIndex = -1;
        // A positive actionDelay delays playback; each call spends one tick before the next path
        // step is applied.
        if (SceneNode.actionDelay > 0) {
            --SceneNode.actionDelay;
            return;
        }
        // pathPoints holds pairs of (actionType, actionValue), so at most 64 steps fit in its 128
        // entries.
        if (pathLength > 0 && pathIndex < pathLength && null != node) {
            SceneNode.resetFlag = true;
            SceneNode.actionType = pathPoints[pathIndex * 2];
            SceneNode.actionValue = pathPoints[pathIndex * 2 + 1];
            ++pathIndex;
            node.applyAction();
            if (SceneNode.selectLatch) {
                hoverIndex = cursorPositions[node.cursorSlot];
            }
        }
    }

    static void startText(int id, int maxWidth, int lines) {
        textChars = strings[id].toCharArray();
        textLength = textChars.length;
        textMaxWidth = maxWidth;
        textLines = lines;
        textPos = 0;
        lineStart = 0;
        lineEnd = 0;
        textState = 2;
        textPending = false;

        listWidth = textWidth(id);
    }

    /**
     * Draws the current page of text; "/b" and "/r" switch the colour to black or red.
     */
    private static void paintText(Graphics graphics, int x, int y, int color) {
        if (textChars == null) {
            return;
        } else {
            graphics.setColor(color);
            int drawX = x;
            int drawY = y;
            int wrapCount = 0;
            textPos = lineStart;
            while (true) {
                if (textPos < lineEnd) {
                    // A '/' starts a two-character colour code that is consumed but never drawn.
                    // Only 'b' and 'r' change the colour; any other letter after '/' is skipped
                    // silently. A '/' as the last character would read past the array.
                    if (textChars[textPos] == '/') {
                        textPos++;
                        switch (textChars[textPos]) {
                            case 'b':
                                graphics.setColor(0x000000);
                                break;

                            case 'r':
                                graphics.setColor(0xff0000);
                                break;
                        }

                        textPos++;
                        continue;
                    }
                    graphics.drawChar(textChars[textPos], drawX, drawY, 0);
                    drawX += font.charWidth(textChars[textPos]);
                    textPos++;
                    if (textPos < textLength) {
                        // Wraps when the next glyph would reach textMaxWidth measured from x.
                        // Wrapping is per character, not per word.
                        if (drawX + font.charWidth(textChars[textPos]) < textMaxWidth + x) {
                            continue;
                        }
                        drawX = x;
                        drawY += lineHeight;
                        wrapCount++;
                        // After textLines wrapped lines the page is full: state 1 waits for a key
                        // press before the next page starts.
                        if (wrapCount != textLines) {
                            continue;
                        }
                        textState = 1;
                    } else {
                        // Reaching the end of the text sets state 0, which advanceTextLine treats
                        // as finished.
                        textState = 0;
                        textPos = textLength;
                    }
                }

                if (textState != 2) {
                    break;
                }

                // In state 2 the text is revealed one more character per call, a typewriter
                // effect. When textPending is set by a key press, the loop keeps extending lineEnd
                // until the page fills or the text ends, so the whole page shows at once.
                lineEnd++;
                if (!textPending) {
                    break;
                }
            }

            if (textPending) {
                textPending = false;
            }
        }
    }

    /**
     * Advances the paged text when pressed. Returns the text state;
     * 0 means the text has ended and it is cleared on confirmation.
     */
    private static int advanceTextLine(boolean pressed) {
        // States: 2 means still revealing, 1 means the page is full, 0 means the text has ended. A
        // press while revealing skips ahead, a press on a full page starts the next page at
        // lineEnd, and a press at the end resets every text field and returns 0.
        if (pressed) {
            if (textState == 2) {
                textPending = true;
            } else if (textState == 1) {
                textState = 2;
                lineStart = lineEnd;
            } else if (textState == 0) {
                textChars = null;
                textLength = 0;
                textMaxWidth = 0xb0;
                textLines = 2;
                textPos = 0;
                lineStart = 0;
                lineEnd = 0;
                textState = 2;
                textPending = false;
                return 0;
            }
        }
        return textState;
    }

    private static int textWidth(int id) {
        char[] chars = strings[id].toCharArray();
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            // Skips the '/' and the code letter after it, so colour codes add no width, matching
            // how paintText draws them.
            if (chars[i] == '/')
                i++;
            else
                width += font.charWidth(chars[i]);
        }
        return width;
    }

    private static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Writes the value big-endian, lowest byte into the last slot first; 0x01020304 at
            // offset 0 becomes {0x01, 0x02, 0x03, 0x04}. The unsigned shift keeps negative values
            // from refilling with sign bits, and readInt reads the same layout back.
            data[offset + 3 - i] = (byte) (value & 0xff);
            value >>>= 8;
        }
    }

    private static int readInt(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = value << 8 | data[offset + i] & 0xff;
        return value;
    }

    private static short readShort(byte[] data, int offset) {
        short value = 0;
        for (int i = 0; i < 2; i++)
            value = (short) (value << 8 | data[offset + i] & 0xff);
        return value;
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, CANVAS_W, CANVAS_H);
    }

    private static void drawTiledFrame(Graphics graphics, int color, int startX, int startY, int width, int height, int cornerTile, int edgeH, int edgeV) {
        int cornerWidth = 0;
        int cornerHeight = 0;
        int borderHeight = 0;
        int borderWidth = 0;
        if (cornerTile >= 0) {
            cornerWidth = armorButton.tileWidth(cornerTile);
            cornerHeight = armorButton.tileHeight(cornerTile);
        }
        if (edgeH >= 0) {
            borderHeight = armorButton.tileHeight(edgeH);
        }
        if (edgeV >= 0) {
            borderWidth = armorButton.tileWidth(edgeV);
        }
        // The fill is inset by the border thickness minus one pixel on each side, so it slightly
        // overlaps the edge tiles and leaves no gap.
        fillClippedRect(graphics, color, startX + borderWidth - 1, startY + borderHeight - 1, width - borderWidth * 2 + 2, height - borderHeight * 2 + 2);
        int drawX = startX + cornerWidth;
        int drawY = startY;
        // Clips out the corner areas so the top and bottom edge tiles cannot spill over them; the
        // side edges and the corners are drawn after the clip is reset to the full screen.
        graphics.setClip(startX + cornerWidth, startY, width - cornerWidth * 2, height);
        // top and bottom edges
        if (edgeH >= 0) {
            int segmentLength = armorButton.tileWidth(edgeH);
            for (; drawX < width + startX - segmentLength; drawX += segmentLength) {
                armorButton.drawTile(graphics, edgeH, drawX, drawY, 0);
                // The last argument selects the drawing variant: 0 for the top and left, 1 for the
                // bottom, 2 for the right, and 3 for the bottom-right corner.
                armorButton.drawTile(graphics, edgeH, drawX, drawY + height - borderHeight, 1);
            }
            // A final tile pinned to the far end covers the remainder the loop leaves when the
            // width is not a multiple of the tile width.
            armorButton.drawTile(graphics, edgeH, width + startX - segmentLength, drawY, 0);
            armorButton.drawTile(graphics, edgeH, width + startX - segmentLength, drawY + height - borderHeight, 1);
        }
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        // left and right edges
        if (edgeV >= 0) {
            int edgeX = startX;
            int segmentHeight = armorButton.tileHeight(edgeV);
            for (int edgeY = startY + cornerHeight; edgeY < startY + height - segmentHeight; edgeY += segmentHeight) {
                armorButton.drawTile(graphics, edgeV, edgeX, edgeY, 0);
                armorButton.drawTile(graphics, edgeV, edgeX + width - borderWidth, edgeY, 2);
            }
            armorButton.drawTile(graphics, edgeV, edgeX, startY + height - segmentHeight, 0);
            armorButton.drawTile(graphics, edgeV, edgeX + width - borderWidth, startY + height - segmentHeight, 2);
        }
        if (cornerTile >= 0) {
            armorButton.drawTile(graphics, cornerTile, startX, startY, 0);
            armorButton.drawTile(graphics, cornerTile, startX + width - cornerWidth, startY, 2);
            armorButton.drawTile(graphics, cornerTile, startX, startY + height - cornerHeight, 1);
            armorButton.drawTile(graphics, cornerTile, startX + width - cornerWidth, startY + height - cornerHeight, 3);
        }
    }

    private static int randomRange(int minValue, int maxValue) {
        // The result lies in [minValue, maxValue). maxValue must be greater than minValue, since
        // an equal pair divides by zero. Math.abs of Integer.MIN_VALUE stays negative, so on that
        // one draw the result can fall below minValue.
        return Math.abs(random.nextInt()) % (maxValue - minValue) + minValue;
    }

    private static void drawStringResource(Graphics g, int id, int x, int y, int align,
                                           int color) {
        String str = strings[id];
        g.setColor(color);
        g.drawString(str, x, y, align);
    }

    private static void drawWrappedText(Graphics graphics, int id, int x, int y, int anchor, int color, int chunkSize, int maxLines) {
        String text = strings[id];
        int length = text.length();
        int offset = 0;
        // With no maxLines, the line count is length / chunkSize + 1; a 20-character string in
        // chunks of 9 gives 3 lines of 9, 9 and 2. chunkSize must be positive.
        int lines = maxLines > 0 ? maxLines : length / chunkSize + 1;

        for (int lineNum = 0; lineNum < lines; lineNum++) {
            if (offset >= length) {
                return;
            }
            // Shortens the last chunk so drawSubstring never runs past the end of the string.
            if (offset + chunkSize >= length) {
                chunkSize = length - offset;
            }
            graphics.setColor(color);
            graphics.drawSubstring(text, offset, chunkSize, x, y + lineNum * Metrics.lineHeight, anchor);
            offset += chunkSize;
        }
    }

    private static void fillClippedRect(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
    }

    private static void fillTriangleColored(Graphics graphics, int color, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.setColor(color);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
    }

    private static void flashRegion(Graphics graphics, int color1, int color2, int x, int y,
                                    int width, int height, int duration) {
        graphics.setClip(x, y, width, height);
        if (flashing) {
            ++flashCounter;
            switch (flashCounter % 2) {
                case 0:
                    graphics.setColor(color1);
                    graphics.setClip(x, y, width, height);
                    graphics.fillRect(x, y, width, height);
                    resetClip(graphics);
                    break;

                case 1:
                    graphics.setColor(color2);
                    graphics.setClip(x, y, width, height);
                    graphics.fillRect(x, y, width, height);
                    resetClip(graphics);
                    break;
            }
        }
        resetClip(graphics);
        // flashCounter rises only while flashing. When it reaches duration the flash stops and the
        // counter restarts for the next use.
        if (flashCounter >= duration) {
            flashing = false;
            flashCounter = 0;
        }
    }

    private static void drawFrame(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.drawRect(x, y, width, height);
    }

    private static void drawNumber(Graphics graphics, int fontBase, boolean showSign, int value, int x, int y, int anchor) {
        StringBuffer numStr = new StringBuffer(Integer.toString(value));
        // Only positive values get a '+'; zero shows as a bare 0 and negatives keep their own '-'.
        if (showSign && value > 0) {
            numStr.insert(0, "+");
        }
        char[] digits = numStr.toString().toCharArray();
        ModelData model = interfaceSprite;
        int length = digits.length;
        int digitWidth = 0;
        int glyphIndex = 0;
        // right-aligned: draw from the last digit backwards
        if (anchor != 0 && (anchor & 4) == 0) {
            for (int i = length - 1; i >= 0; i--) {
                char ch = digits[i];
                if (ch == '+') {
                    // Sign glyphs sit just before the digit glyphs: '+' at fontBase - 2, '-' at
                    // fontBase - 1, and digit d at fontBase + d.
                    glyphIndex = fontBase - 2;
                } else if (ch == '-') {
                    glyphIndex = fontBase - 1;
                } else {
                    glyphIndex = (ch - 48 + fontBase);
                }
                digitWidth = model.tileWidth(glyphIndex);
                model.drawTile(graphics, glyphIndex, x - digitWidth, y, 0);
                x -= digitWidth;
            }
        } else {
            for (int i = 0; i < length; i++) {
                char ch = digits[i];
                if (ch == '+') {
                    glyphIndex = fontBase - 2;
                } else if (ch == '-') {
                    glyphIndex = fontBase - 1;
                } else {
                    glyphIndex = (ch - 48 + fontBase);
                }
                digitWidth = model.tileWidth(glyphIndex);
                model.drawTile(graphics, glyphIndex, x, y, 0);
                x += digitWidth;
            }
        }
    }

    private static int readNumber(DataInputStream is, int type) {
        int value = 0;
        try {
            switch (type) {
                case 0:
                    // Type codes: 0 signed byte, 1 signed short, 2 int, 3 unsigned byte, any other
                    // unsigned short. Read errors are printed and give 0.
                    value = is.readByte();
                    break;

                case 1:
                    value = is.readShort();
                    break;

                case 2:
                    value = is.readInt();
                    break;

                case 3:
                    value = is.readUnsignedByte();
                    break;

                default:
                    value = is.readUnsignedShort();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        return value;
    }

    private static byte[] readBytes(DataInputStream is, int length) {
        byte[] buffer = new byte[length];
        try {
            // An error leaves the unread bytes 0.
            is.readFully(buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        return buffer;
    }

    private static short[] readShorts(DataInputStream is, int length) {
        short[] buffer = new short[length];
        try {
            for (int i = 0; i < length; i++)
                buffer[i] = is.readShort();

        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        return buffer;
    }

    // table lookup mirrored around index 512
    private static int sine(int i) {
        // Index 512 maps to cosTable[0] and both 511 and 513 map to cosTable[1], so the table
        // only needs entries up to the largest distance from 512 that callers pass.
        return cosTable[Math.abs(512 - i)];
    }

    private static int cosine(int index) {
        return cosTable[index];
    }

    private static void loadMapImage(int flag, int mapNumber) {
        stageBgImage = null;
        try {
            if (flag != -1) {
                // A flag of -1 leaves no background image, and callers check for null before
                // drawing it. Resources are named "/mapb" plus mapNumber.
                stageBgImage = Image.createImage("/mapb" + mapNumber);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        return;
    }

    private static void resetPlayerFlags() {
        LevelData helper = slots[18].next;
        LevelData helperShot;
        // Both ticks are reset only when slots 18 and 19 both hold a level.
        if ((helperShot = slots[19].next) != null && helper != null) {
            helper.tick = 0;
            helperShot.tick = 0;
        }
    }

    /**
     * Fills slots 0..7 with images /png3../png10 for the current level and progress; each image
     * goes to slot l - 3. Slots that are not chosen stay null, so drawing code must expect gaps.
     * If any load fails, the remaining slots stay null and only the stack trace is printed.
     */
    private static void loadMenuImages() {
        frameImages = null;
        try {
            frameImages = new Image[8];
            // Progress is the sum of three counters for the level. Only 0, 1-4, 5-8 and 9 pick an
            // image. Any other sum, or a level other than 0 or 1, loads nothing here unless
            // gameState is 8.
            int progress = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
                    + LevelData.stats[currentLevel2][3];

            int l;

            for (l = 3; l <= 10; ++l) {
                switch (currentLevel2) {
                    case 0:
                        switch (progress) {
                            case 0:
                                if (l == 3) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 9) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (l == 4) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 9) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (l == 5) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 9) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 9:
                                if (l == 6) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 9) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (progress) {
                            case 0:
                                if (l == 7) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 5) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (l == 8) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 5) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (l == 9) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 5) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                            case 9:
                                if (l == 10) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                if (l == 5) {
                                    frameImages[l - 3] = Image.createImage("/png" + l);
                                }
                                break;
                        }
                        break;

                }
                // State 8 loads the same fixed set (png3-6 and png9) whatever the level or
                // progress, on top of anything loaded above.
                if (gameState == 8) {
                    if (l == 3 || l == 4 || l == 5 || l == 6 || l == 9) {
                        frameImages[l - 3] = Image.createImage("/png" + l);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Fills slots 0..14 with /png11../png25 according to gameState; each image goes to slot l -
     * 11. States not listed load all fifteen, and state 8 loads none of them.
     */
    private static void loadItemImages() {
        iconImages = null;
        try {
            iconImages = new Image[15];
            int l;
            for (l = 11; l <= 25; ++l) {
                if (gameState == 0) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 23 || l == 24 || l == 25) {
                        iconImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 4) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 19) {
                        iconImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 1 || gameState == 5) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 20) {
                        iconImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 2 || gameState == 6) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 21) {
                        iconImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 3) {
                    if (l == 11 || l == 12 || l == 13 || l == 14 || l == 15 || l == 16 || l == 17 || l == 22) {
                        iconImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 7) {
                    if (l == 16 || l == 18 || l == 19 || l == 20 || l == 21 || l == 22) {
                        iconImages[l - 11] = Image.createImage("/png" + l);
                    }
                } else if (gameState == 8) {
                    // state 8 loads none of these icons
                } else {
                    iconImages[l - 11] = Image.createImage("/png" + l);
                }
                // This runs after the state branches for every state, so slot 7 always ends up
                // holding /png11. It replaces the /png18 image that state 7 just loaded into that
                // slot.
                if (l == 18) {
                    iconImages[l - 11] = Image.createImage("/png" + 11);
                }

            }

            // The shared images below are loaded only once. releaseItemImages nulls png18Image and
            // dropItemImage, so the next call loads them again. bulletImage is never cleared there
            // and stays loaded.
            if (png18Image == null) {
                png18Image = Image.createImage("/png18");
            }
            if (png18Widget == null) {
                png18Widget = new ModelData(18, 18, 0, png18Image, true);
            }
            // 道具图片
            if (dropItemImage == null) {
                dropItemImage = Image.createImage("/dropitem.png");
            }
            if (bulletImage == null) {
                bulletImage = Image.createImage("/barrage.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Builds the three system menu buttons and also the boss and confirm actors. Those last two
     * use armorImage as it is at the time of the call, so armorImage has to be loaded first.
     */
    private static void loadSystemButtons() {
        try {
            buttonImage = Image.createImage("/system_menu.png");
            buttonUp = new ModelData(38, 38, -1, buttonImage, true);
            buttonDown = new ModelData(38, 38, 0, buttonImage, true);
            buttonSelect = new ModelData(38, 38, 2, buttonImage, true);
            // Shares its code with loadStageAssets, so calling this replaces any boss or confirm
            // actors built earlier.
            bossSprite = new ModelData(28, 28, 2, armorImage, true);
            buttonConfirm = new ModelData(28, 28, 4, armorImage, false);

        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Rebuilds only the armorImage actors, without reloading system_menu.png.
     */
    private static void loadStageAssets() {
        try {
            bossSprite = new ModelData(28, 28, 2, armorImage, true);
            buttonConfirm = new ModelData(28, 28, 4, armorImage, false);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Moves the cursor kept in slot index by the pressed keys and returns its new position.
     */
    private static int cycleCursor(int index, int count,
                                   boolean next, boolean prev, boolean select, boolean wrap) {
        // Both results hold only for this call. hoverIndex stays -1 unless select was pressed on
        // this call.
        hoverIndex = -1;
        cursorWrapped = false;
        // With no entries the cursor is pinned at 0, and select is ignored.
        if (count == 0) {
            cursorPositions[index] = 0;
        } else {
            if (next) {
                cursorPositions[index]++;

                // Without wrap, the cursor stops at count - 1 going forward and at 0 going back.
                if (!wrap) {
                    cursorPositions[index] = Math.min(
                            cursorPositions[index],
                            count - 1
                    );

                }
            } else if (prev) {
                cursorPositions[index]--;

                if (!wrap) {
                    cursorPositions[index] = Math.max(cursorPositions[index], 0);

                }
            } else if (select) {
                // The chosen index is published before processPending runs, so anything that
                // handler triggers can already see it.
                hoverIndex = cursorPositions[index];
                processPending();
            }

            // Moves are only ±1, so one addition of count brings the cursor back into range. With
            // count 2, -1 becomes (−1 + 2) % 2 = 1 and 2 becomes 4 % 2 = 0. cursorWrapped tells
            // the caller that a wrap happened.
            if (wrap && (cursorPositions[index] < 0 || cursorPositions[index] >= count)) {
                cursorPositions[index] = (cursorPositions[index] + count) % count;
                cursorWrapped = true;
            }
        }
        return cursorPositions[index];
    }

    private static void clearSmallImages() {
        if (opBackgroundImage != null) {
            opBackgroundImage = null;
        }
        if (cardImage != null) {
            cardImage = null;
        }
        if (rainImage0 != null) {
            rainImage0 = null;
        }
        if (rainImage1 != null) {
            rainImage1 = null;
        }
        if (rainImage2 != null) {
            rainImage2 = null;
        }
        if (rainDropImage != null) {
            rainDropImage = null;
        }
        if (cardWidget != null) {
            cardWidget = null;
        }
    }

    /**
     * The button actors are disposed only when buttonImage is set, because loadSystemButtons
     * creates that image and those buttons together. The same pairing holds for splashImage and
     * dialogPanel, which are created together in step 5.
     */
    private static void releaseBigImages() {
        if (buttonImage != null) {
            buttonImage = null;
            buttonUp.dispose();
            buttonDown.dispose();
            buttonSelect.dispose();
        }

        if (interfaceImage != null) {
            interfaceImage = null;
            interfaceSprite = null;
        }
        if (mainBgImage != null) {
            mainBgImage = null;
        }
        if (linkImage != null) {
            linkImage = null;
        }
        if (splashImage != null) {
            splashImage = null;
            dialogPanel.dispose();
        }
        // The collector is asked to run right after the references are dropped, so the memory for
        // the large images can be reclaimed before the next load.
        System.gc();
    }

    /**
     * The overlay is dismissed but still referenced; releaseScreens is what releases it and nulls
     * the field.
     */
    private static void releaseMidImages() {
        if (overlayScreen != null) {
            overlayScreen.dismiss();
        }
        // These images are always cleared as a group, so partly loaded groups are dropped as well.
        if (splashImage != null || opBackgroundImage != null || cardImage != null
                || rainImage0 != null || rainImage1 != null || rainImage2 != null
                || mainBgImage != null) {
            splashImage = null;
            opBackgroundImage = null;
            cardImage = null;
            rainImage0 = null;
            rainImage1 = null;
            rainImage2 = null;
            mainBgImage = null;
        }
        if (dialogPanel != null || cardWidget != null) {
            dialogPanel = null;
            cardWidget = null;
        }
        if (linkImage != null) {
            linkImage = null;
        }

        System.gc();

    }

    private static void releaseHudImages() {
        // bulletImage counts as a trigger here but is left set; the block clears only the
        // backgrounds and the drop-item image.
        if (florilegiumBgImage != null || bulletImage != null || dropItemImage != null) {
            florilegiumImage = null;
            florilegiumBgImage = null;
            dropItemImage = null;
        }
        if (florilegiumSprite1 != null) {
            florilegiumSprite1 = null;
            florilegiumSprite2 = null;
            florilegiumSprite3 = null;
            florilegiumSprite4 = null;
            florilegiumSprite5 = null;
            florilegiumSprite6 = null;
            florilegiumSprite7 = null;
            florilegiumSprite8 = null;
            florilegiumSprite9 = null;
        }
    }

    private static void releaseItemImages() {


        if (iconImages != null || stageBgImage != null || bulletImage != null ||
                dropItemImage != null || png18Image != null) {
            iconImages = null;
            stageBgImage = null;
            png18Image = null;
            png18Widget = null;
            dropItemImage = null;
        }
    }

    /**
     * Clears the images of every pooled sprite and of its linked sprite. Every entry in
     * LevelData.pool must be non-null for this loop to finish.
     */
    private static void releaseLevelImages() {

        int l = 0;
        while (true) {
            if (l >= LevelData.pool.length) {
                break;
            }
            LevelData.pool[l].actor.image = null;
            if (LevelData.pool[l].source != null) {
                LevelData.pool[l].source.actor.image = null;
            }
            ++l;
        }

        if (iconImages != null) {
            iconImages = null;
        }
        if (frameImages != null) {
            frameImages = null;
        }

    }

    /**
     * Runs one loading or unloading step for each call. loadStep goes up on every call, including
     * steps with no case, so the work is spread across frames, and the step after 24 ends the
     * sequence.
     */
    private static void runMenuLoadStep() {
        switch (loadStep) {
            case 0:
                // Key 20 keeps the current music playing through this step; any other last key
                // releases it while sound is on.
                if (hasNextWave && previousState != 20) {
                    releaseSound(currentMusic);
                }
                clearSprites();
                clearSmallImages();
                releaseHudImages();
                break;
            case 2:
                releaseAllSlots();
                releaseResources();
                break;
            case 3:
                if (null != opImage) {
                    opImage = null;
                }
                break;
            case 4:
                overlayScreen = SceneNode.acquire();
                overlayScreen.setType(29);
                overlayScreen.visible = true;
                overlayScreen.releaseOnCancel = true;
                break;
            case 5:
                if (mainBgImage == null) {
                    try {
                        mainBgImage = Image.createImage("/Main_Bg.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                }

                if (splashImage == null) {
                    try {
                        splashImage = Image.createImage("/splashAnim");
                        keyImage = Image.createImage("/key.png");
                        loadSystemButtons();
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }

                    // The actors are built even when the loads above failed. In that case they are
                    // built with whatever images are set.
                    keySprite = new ModelData(30, 30, -1, keyImage, false);
                    dialogPanel = new ModelData(2, 2, 0, splashImage, true);
                    dialogPanel.setAnimation(0);
                }
                break;
            case 6:
                try {
                    linkImage = Image.createImage("/link");
                } catch (IOException e) {
                }
                System.gc();
                break;

            case 24:
                // With sound off, the track number is still recorded so that it can be started
                // once sound is turned on.
                if (hasNextWave) {
                    releaseSound(currentMusic);
                    loadAndPlayMusic(0, -1);
                } else {
                    releaseSound(currentMusic);
                    currentMusic = 0;
                }

                introPlaying = true;
                // Once the intro flag is set, control moves to state 6.
                changeState((byte) 6);
                break;
        }
        ++loadStep;
    }

    static void drawOptionPanel(Graphics graphics, SceneNode node) {
        // Full-screen clip of 176x208, so the panel is not clipped by a region left from earlier
        // drawing.
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.setColor(0);
        graphics.setColor(470887);
        graphics.fillRect(27, 65, 122, 70);


        buttonConfirm.draw(graphics, 0, 0);
        drawWrappedText(graphics, nextTextId, 88, 86, 17, 16777215, 8, 0);
        if (hintVisible) {
            // The second line is the text resource right after nextTextId, drawn one line height
            // lower, and only when hintVisible is set.
            drawWrappedText(graphics, nextTextId + 1, 88, 86 + Metrics.lineHeight, 17, 16777215, 8, 0);
        }
        if (buttonConfirm.finished) {
            node.setBounds(-1, -1, -1, 470887);
        }
    }

    static void releaseScreens() {
        if (null != activeDialog) {
            activeDialog.release();
            activeDialog = null;
            pathLength = 0;
            effectCount = 0;
        }

        if (null != overlayScreen) {
            overlayScreen.release();
            overlayScreen = null;
        }

    }

    static void updateKeyPanel(SceneNode node) {
        // timeout drops by one on each update. The panel closes on the confirm key, or on the
        // first update after the timeout goes below 0.
        --node.timeout;
        if (!buttonConfirm.finished) {
            buttonConfirm.update();
            buttonConfirm.setPosition(88, 104);
        }

        if (isKeyPressed(264224) || node.timeout < 0) {
            // Resets the timeout to 20 so that the next time the panel is shown it counts down
            // from full again.
            node.timeout = 20;
            node.cancel();
            node.visible = false;
            hintVisible = false;
            buttonConfirm.setAnimation(4);
            node.setBounds(-1, -1, -1, -1);
        }

    }

    static void updateMainMenu(SceneNode node) {
        // Restarts the current sequence. loadStep is set to -1 here and increased at the end, so the
        // next call runs step 0.
        if (pendingReset) {
            stopMusic();
            loadStep = -1;
            pendingReset = false;

        }


        // sceneStep picks the sequence and loadStep is the frame step within it. Each call does at
        // most one step. The final step sets loadFinished and cancels the node with status 1.
        switch (sceneStep) {
            case 0:
                switch (loadStep) {
                    case 8:
                        resetSlide();
                        break;
                    case 9:
                        loadCharacterImages();
                        loadPortImages();
                        break;
                    case 10:
                        scrollX = 6;
                        lastSelection = measureText(getString(2995), Metrics.marqueeWidth, 0);
                        setSlot(0, lastSelection);
                        break;
                    case 11:
                        if (hasNextWave) {
                            releaseSound(currentMusic);
                            loadAndPlayMusic(1, -1);
                        } else {
                            releaseSound(currentMusic);
                            currentMusic = 1;
                        }
                        break;

                    case 12:
                        loadFinished = true;
                        node.status = 1;
                        node.cancel();
                        break;
                }
                break;
            case 1:
                // Step 1 and step 3 run different sequences for MODE_PLAY and MODE_MENU. Any
                // other value of loadMode only advances loadStep.
                if (loadMode == MODE_PLAY) {
                    switch (loadStep) {
                        case 8:
                            resetSlide();
                            break;
                        case 9:
                            loadCharacterImages();
                            loadInterfaceImages();
                            break;
                        case 10:
                            if (hasNextWave) {
                                releaseSound(currentMusic);
                                loadAndPlayMusic(1, -1);
                            } else {
                                releaseSound(currentMusic);
                                currentMusic = 1;
                            }
                            break;
                        case 11:
                            drawMedalIcon(cursorPositions[10], currentLevel2);
                            break;
                        case 12:
                            loadFinished = true;
                            node.status = 1;
                            node.cancel();
                            break;
                    }
                }
                if (loadMode == MODE_MENU) {
                    switch (loadStep) {
                        case 8:
                            loadTitleAssets();
                            break;
                        case 9:
                            loadSystemButtons();

                            break;
                        case 10:
                            if (hasNextWave) {
                                releaseSound(currentMusic);
                                loadAndPlayMusic(0, -1);
                            } else {
                                releaseSound(currentMusic);
                                currentMusic = 0;
                            }
                            break;
                        case 11:
                            loadFinished = true;
                            node.status = 1;
                            node.cancel();
                            break;
                    }
                }
                break;
            case 2:
                switch (loadStep) {
                    case 1:
                        loadFlorilegiumImages();
                        break;
                    case 2:
                        hintVisible = false;
                        break;
                    case 3:
                        if (hasNextWave) {
                            releaseSound(currentMusic);
                            loadAndPlayMusic(7, -1);
                        } else {
                            releaseSound(currentMusic);
                            currentMusic = 7;
                        }
                        break;
                    case 4:
                        loadFinished = true;
                        node.status = 1;
                        node.cancel();
                        break;
                }
                break;
            case 3:
                if (loadMode == MODE_MENU) {
                    switch (loadStep) {
                        case 8:
                            loadTitleAssets();
                            break;
                        case 9:
                            loadSystemButtons();
                            if (hasNextWave) {
                                releaseSound(currentMusic);
                                loadAndPlayMusic(0, -1);
                            } else {
                                releaseSound(currentMusic);
                                currentMusic = 0;
                            }
                            break;
                        case 10:
                            loadFinished = true;
                            node.status = 1;
                            node.cancel();
                            break;
                    }
                }
                // In play mode this sequence sets loadFinished and status on separate steps
                // and never calls cancel.
                if (loadMode == MODE_PLAY) {
                    switch (loadStep) {
                        case 3:
                            loadFinished = true;
                            break;
                        case 4:
                            node.status = 1;
                            break;
                    }
                }
                break;
            case 4:
                switch (loadStep) {
                    case 9:

                        syncRecordStore(true, 0);

                        break;
                    case 10:
                        loadInterfaceImages();
                        loadPortImages();
                        break;
                    case 11:
                        if (hasNextWave) {
                            releaseSound(currentMusic);
                            loadAndPlayMusic(1, -1);
                        } else {
                            releaseSound(currentMusic);
                            currentMusic = 1;
                        }
                        break;

                    case 12:
                        loadFinished = true;
                        node.status = 1;
                        node.cancel();
                        break;
                }
                break;
        }
        ++loadStep;
        if (node.status == 2) {
            return;
        }

    }

    static void updateMenuPanel(SceneNode node) {
        // Two options in cursor slot 4 that wrap around. Either of two keys confirms.
        cycleCursor(4, 2, isKeyPressed(258), isKeyPressed(16388), isKeyPressed(264224) | isKeyPressed(262144), true);
        if (!armorButton.finished) {
            armorButton.update();
            armorButton.setPosition(88, 104);
        }

        // hoverIndex is only 0 or 1 on the frame where select was pressed. On any other frame it
        // is -1 and neither case runs.
        switch (hoverIndex) {
            case 0:
                node.dismiss();
                node.status = 2;
                // Clears this node's own cursor slot, so the menu opens on its first option next
                // time.
                cursorPositions[node.cursorSlot] = 0;
                armorButton.setAnimation(4);
                armorButton.finished = false;
                node.setBounds(-1, -1, -1, -1);
                break;
            case 1:
                node.dismiss();
                node.status = 1;
                cursorPositions[node.cursorSlot] = 0;
                armorButton.setAnimation(4);
                node.setBounds(-1, -1, -1, -1);
                break;
        }

        // The back key closes the panel the same way as option 0.
        if (isKeyPressed(524288)) {
            node.dismiss();
            node.status = 2;
            cursorPositions[node.cursorSlot] = 0;
            armorButton.setAnimation(4);
            armorButton.finished = false;
            node.setBounds(-1, -1, -1, -1);
        }
    }

    static void cancelAction(SceneNode node) {
        if (isKeyPressed(524288)) {
            node.status = 0;
            node.dismiss();
        }
    }

    static void closeAction(SceneNode node) {
        if (isKeyPressed(524288)) {
            node.status = 0;
            node.dismiss();
        }
    }

    static void drawKeyScreen(Graphics graphics) {
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.setColor(470887);
        graphics.fillRect(27, 65, 122, 70);
        buttonConfirm.draw(graphics, 88, 104, 17);
        drawWrappedText(graphics, 3055, 88, 84, 17, 16777215, 7, 0);
        keySprite.draw(graphics, 175, 207, 0);
    }

    static void drawFailScreen(Graphics graphics) {
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.setColor(470887);
        graphics.fillRect(27, 65, 122, 70);
        buttonConfirm.draw(graphics, 88, 104, 17);
        drawWrappedText(graphics, 3054, 88, 84, 17, 16777215, 7, 0);
        keySprite.draw(graphics, 175, 207, 0);
    }

    /**
     * 显示菜单选择面板
     */
    static void drawMenuPanel(Graphics graphics, SceneNode node) {
        graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
        graphics.setColor(0);
        graphics.setColor(470887);
        graphics.fillRect(27, 65, 122, 70);
        armorButton.draw(graphics, 0, 0 + scrollY);
        // Centres two option lines on y = 104. With a line height of 16, (−32 >> 2) = −8, so the
        // options sit at 96 and 112 and the title at 80.
        int l = 104 + (-2 * Metrics.lineHeight >> 2);
        drawStringResource(graphics, node.messageId, 88, l - Metrics.lineHeight, 17, 16777215);

        // The option under the cursor uses the first colour and the other option uses the second.
        if (cursorPositions[node.cursorSlot] == 0) {
            drawStringResource(graphics, 2807, 88, l, 17, 16777215);
            drawStringResource(graphics, 2808, 88, l + Metrics.lineHeight, 17, 16768274);

        } else {
            drawStringResource(graphics, 2807, 88, l, 17, 16768274);
            drawStringResource(graphics, 2808, 88, l + Metrics.lineHeight, 17, 16777215);
        }
        // While the button is open, the node's last bound is set to the panel fill colour.
        if (armorButton.finished) {
            node.setBounds(-1, -1, -1, 470887);
        }
    }

    static void updateConfirmPanel(SceneNode node) {
        cycleCursor(4, 2, isKeyPressed(258), isKeyPressed(16388), isKeyPressed(264224) | isKeyPressed(262144), true);
        if (!armorButton.finished) {
            armorButton.update();
            armorButton.setPosition(88, 104);
        }

        // Before the title assets load, item, sprite, level and interface images are all released
        // so their memory is free first.
        if (isKeyPressed(1048575)) {
            initLoadingSprites();
            node.status = 2;
            node.dismiss();
            activeDialog = null;
            // Progress is reset only when the first cleared flag is 0.
            if (clearedFlags[0] == 0) {
                resetProgress();
            }
            releaseItemImages();
            clearSprites();
            releaseLevelImages();

            if (interfaceImage != null) {
                interfaceImage = null;
                interfaceSprite = null;
            }

            fadingOut = true;
            loadTitleAssets();
            // Opens the same type 29 overlay as step 4 of runMenuLoadStep.
            overlayScreen = SceneNode.acquire();
            overlayScreen.setType(29);
            overlayScreen.visible = true;
            overlayScreen.releaseOnCancel = true;
            if (hasNextWave) {
                releaseSound(currentMusic);
                loadAndPlayMusic(0, -1);
            } else {
                releaseSound(currentMusic);
                currentMusic = 0;
            }
            // Moves to state 6, as the end of the intro sequence does.
            changeState((byte) 6);
        }
    }

    static void drawGameOverScreen(Graphics graphics) {
       graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
       graphics.setColor(0);
       graphics.fillRect(0, 0, CANVAS_W, CANVAS_H);
       graphics.setColor(470887);
       graphics.fillRect(27, 65, 122, 70);
       armorButton.draw(graphics, 0, 0 + scrollY);
       drawStringResource(graphics, 2849, 88, 104 - Metrics.lineHeight, 17, 16777215);
    }

   static void drawContinueScreen(Graphics graphics) {
      graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
      graphics.setColor(0);
      graphics.fillRect(0, 0, CANVAS_W, CANVAS_H);
      graphics.setColor(470887);
      graphics.fillRect(27, 65, 122, 70);
      armorButton.draw(graphics, 0, 0 + scrollY);
      drawStringResource(graphics, 2850, 88, 104 - Metrics.lineHeight, 17, 16777215);
   }

   static void drawResultScreen(Graphics gfx) {
      gfx.setColor(470887);
      gfx.fillRect(27, 65, 122, 70);
      armorButton.draw(gfx, 0, 0 + scrollY);
      drawStringResource(gfx, 3047, 88, 104 - Metrics.lineHeight, 17, 0xffffff);
      drawStringResource(gfx, 3048, 88, 104, 17, 0xffffff);
   }

   static void updatePlayMenu(SceneNode node) {
      SceneNode firstChild = node.children[0];
      if (!armorButton.finished) {
         armorButton.update();
         armorButton.setPosition(88, 104);
      }

      if (isKeyPressed(1048575)) {
         if (choiceFlags[1] == 1) {
            dialogShown = true;
            node.dismiss();
            changeState((byte)10);
         } else {
            gameMode = 5;
            firstChild.show();
         }
      }

   }

   static void updateSlotMenu(SceneNode node) {
      boolean confirmed = false;
      node.status = 0;
      if (node.navKeys != null) {
         int previous = cursorPositions[node.cursorSlot];
         // previous is read before the switch so that a change made by cycleCursor or
         // setSlotFromNode can be seen as a move down (state 5) or a move up (state 4).
         int current = 0;
         switch(phase) {
         case 0:
            current = cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(node.navKeys[0]), isKeyPressed(node.navKeys[1]), isKeyPressed(node.navKeys[2]), node.wrapCursor);
            confirmed = isKeyPressed(524288);
            break;
         case 1:
         default:
            break;
         case 2:
            setSlotFromNode(node);
            current = cursorPositions[node.cursorSlot];
            confirmed = SceneNode.confirmLatch;
         }

         if (cursorWrapped) {
            // On exit, scrollTop is put so that the cursor row lands just past the visible window,
            // or at 0 when the cursor is within the first visibleRows rows; for example current 7
            // with visibleRows 5 gives scrollTop 2.
            node.scrollTop = current >= node.visibleRows ? current - node.visibleRows : 0;
            node.status = 6;
            return;
         }

         if (current > previous) {
            if (node.cursorItem != null) {
               node.cursorItem = node.cursorItem.next;
            }

            // The window scrolls by one row only when the cursor moves past its bottom, and
            // topItem follows it so that the linked list stays in step with scrollTop.
            if (cursorPositions[node.cursorSlot] - node.scrollTop >= node.visibleRows) {
               ++node.scrollTop;
               if (node.topItem != null) {
                  node.topItem = node.topItem.next;
               }
            }

            node.status = 5;
            return;
         }

         if (current < previous) {
            if (node.cursorItem != null) {
               node.cursorItem = node.cursorItem.prev;
            }

            // When the cursor moves above the top row, the window moves up one row and topItem
            // goes back with it.
            if (cursorPositions[node.cursorSlot] < node.scrollTop) {
               --node.scrollTop;
               if (node.topItem != null) {
                  node.topItem = node.topItem.prev;
               }
            }

            node.status = 4;
            return;
         }

         // A hover selection counts only when the cursor did not move this tick, because each move
         // returns early.
         if (hoverIndex >= 0) {
            node.selection = hoverIndex;
            return;
         }
      }

      // A node without keys can still be closed by a confirm, and that sets state -1.
      if (confirmed) {
         node.status = -1;
      }

   }

   static void updateExitPrompt(SceneNode node) {
      cycleCursor(node.cursorSlot, 4, isKeyPressed(284692), isKeyPressed(1290), isKeyPressed(264224), false);
      if (isKeyPressed(262144)) {
         pageUrl = "http://portal.example/g/s?aid=g_cp_adver&series=N7610";
         if (hasNextWave) {
            releaseSound(currentMusic);
         }

         changeState((byte)14);
      } else if (isKeyPressed(524288)) {
         if (hasNextWave) {
            releaseSound(currentMusic);
            loadAndPlayMusic(0, -1);
         } else {
            releaseSound(currentMusic);
            currentMusic = 0;
         }

         node.dismiss();
      }

   }

   static void drawConfirmDialog(Graphics gfx) {
      fillClippedRect(gfx, 0, 0, 0, CANVAS_W, CANVAS_H);
      drawWrappedText(gfx, 2951, 88, 104 - Metrics.lineHeight, 65, 0xffffff, 7, 0);
      drawStringColored(gfx, "是", 5, 203, 36, 0xffffff);
      drawStringColored(gfx, "否", 171, 203, 40, 0xffffff);
   }

   static void updateConfirmPrompt(SceneNode node) {
      if (!armorButton.finished) {
         armorButton.update();
         armorButton.setPosition(88, 104);
      }

      if (isKeyPressed(1048575)) {
         node.dismiss();
         activeDialog = null;
         changeState((byte)10);
      }

   }

   static void updateInGameMenu(SceneNode node) {
      SceneNode soundChild = node.children[0];
      SceneNode textChild = node.children[1];
      SceneNode promptChild = node.children[2];
      SceneNode waitChild = node.children[4];
      SceneNode messageChild = node.children[6];
      if (textChild.status == -1) {
         dialogShown = true;
         textChild.status = 0;
      }

      if (!buttonDown.finished) {
         buttonDown.update();
         buttonDown.setPosition(88, 104);
         bossSprite.update();
         bossSprite.setPosition(88, 104);
      }

      buttonSelect.update();
      if (promptChild.status == 1) {
         waitChild.visible = true;
         promptChild.messageId = -1;
         promptChild.status = 0;
      } else if (promptChild.status == 2) {
         promptChild.status = 0;
         promptChild.dismiss();
         return;
      }

      // messageId -1 with the wait child hidden means the prompt was answered, so everything is
      // torn down and the title screen is rebuilt. A cleared first level keeps its progress, and
      // any other case resets it.
      if (promptChild.messageId == -1 && !waitChild.visible) {
         initLoadingSprites();
         activeDialog.dismiss();
         activeDialog = null;
         if (clearedFlags[0] == 0) {
            resetProgress();
         }

         // Images and sprites are freed before loadTitleAssets, so the old and the new assets are
         // never held at the same time.
         releaseItemImages();
         clearSprites();
         releaseLevelImages();
         if (interfaceImage != null) {
            interfaceImage = null;
            interfaceSprite = null;
         }

         fadingOut = true;
         loadTitleAssets();
         overlayScreen = SceneNode.acquire();
         overlayScreen.setType(29);
         overlayScreen.visible = true;
         overlayScreen.releaseOnCancel = true;
         // With music on, the current sound is freed and track 0 loops (-1). With music off, the
         // sound is only freed and currentMusic is set to 0.
         if (hasNextWave) {
            releaseSound(currentMusic);
            loadAndPlayMusic(0, -1);
         } else {
            releaseSound(currentMusic);
            currentMusic = 0;
         }

         changeState((byte)6);
      } else {
         // The chosen row is stored in cursorPositions[1], and drawLevelSelect reads it to light
         // up the selected button.
         cursorPositions[1] = cycleCursor(node.cursorSlot, 6, isKeyPressed(16388), isKeyPressed(258), isKeyPressed(264224), true);
         if (hoverIndex >= 0) {
            switch(hoverIndex) {
            case 0:
               if (choiceFlags[0] == 0) {
                  changeState((byte)25);
                  showDialog(27, 0, 0, 176, 208);
               } else {
                  node.release();
                  setGameMode(1);
               }
               break;
            case 1:
               if (choiceFlags[0] == 0) {
                  changeState((byte)25);
                  showDialog(27, 0, 0, 176, 208);
               }

               // Item 1 leads to mode 6 only when choice 0 is done and choice 1 is not; with both
               // done, a message is shown instead, and promptChild.state 2 closes the prompt on
               // the next tick.
               if (choiceFlags[1] == 0 && choiceFlags[0] == 1) {
                  node.release();
                  setGameMode(6);
               }

               if (choiceFlags[1] == 1 && choiceFlags[0] == 1) {
                  loadSystemButtons();
                  nextTextId = 3046;
                  messageChild.show();
                  promptChild.status = 2;
               }
               break;
            case 2:
               activeDialog.dismiss();
               activeDialog = null;
               changeState((byte)10);
               break;
            case 3:
               // -1 leaves the slot child with no row selected when it opens.
               cursorPositions[6] = -1;
               soundChild.show();
               break;
            case 4:
               lastSelection = layoutText(getString(2938), 156, 188);
               setSlot(0, lastSelection);
               textChild.show();
               cursorPositions[textChild.cursorSlot] = 0;
               break;
            case 5:
               promptChild.messageId = 2991;
               promptChild.show();
            }
         }

         if (isKeyPressed(524288)) {
            activeDialog.dismiss();
            activeDialog = null;
            changeState((byte)10);
         }

      }
   }

   static void updatePromptDialog() {
      if (isKeyPressed(262144)) {
         pageUrl = "http://portal.example/g/s?aid=g_cp_adver&series=N7610";
         overlayScreen.release();
         overlayScreen = null;
         changeState((byte)14);
      } else if (isKeyPressed(524288)) {
         active = false;
      }

   }

   static void updateOptions(SceneNode node) {
      cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(16388), isKeyPressed(258), false, true);
      if (isKeyPressed(524288)) {
         cursorPositions[6] = 0;
         armorButton.setAnimation(4);
         node.dismiss();
      } else if (isKeyPressed(264224)) {
         if (cursorPositions[6] == 0) {
            hasNextWave = true;
            cursorPositions[6] = 0;
            armorButton.setAnimation(4);
            node.dismiss();
         } else {
            hasNextWave = false;
            cursorPositions[6] = 0;
            armorButton.setAnimation(4);
            node.dismiss();
         }
      }

      // This runs on every tick, not only on a confirm, so the music follows hasNextWave for as
      // long as the options screen is open.
      if (hasNextWave) {
         loadAndPlayMusic(currentMusic, -1);
      } else {
         stopMusic();
      }

   }

   /**
    * This clears the progress of currentLevel2 only, then restores the start values: stat 4 of
    * level 0 is set to 5 and the first entry of both levels is unlocked. The result is written at
    * once with syncRecordStore.
    */
   private static void resetProgress() {
      for(int i = 0; i < 8; ++i) {
         levelTable[currentLevel2][i] = 0;
      }

      for(int i = 0; i < 7; ++i) {
         LevelData.stats[currentLevel2][i] = 0;
      }

      choiceIds[currentLevel2] = 0;

      for(int i = 0; i < 2; ++i) {
         clearedFlags[i] = 0;
      }

      battleMode = false;
      LevelData.stats[0][4] = 5;
      levelTable[0][0] = 1;
      levelTable[1][0] = 1;
      cursorPositions[11] = 0;
      syncRecordStore(true, 0);
   }

   static void updateSaveSlot(SceneNode node) {
      SceneNode messageChild = node.children[0];
      // Slot 4 is cycled over 2 items with up and down swapped against the node's own cursor on
      // the next line.
      cycleCursor(4, 2, isKeyPressed(258), isKeyPressed(16388), isKeyPressed(264224) | isKeyPressed(262144), true);
      if (!armorButton.finished) {
         armorButton.update();
         armorButton.setPosition(88, 104);
      }

      cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(16388), isKeyPressed(258), false, true);
      if (isKeyPressed(524288)) {
         cursorPositions[node.cursorSlot] = 1;
         node.dismiss();
      } else if (isKeyPressed(264224)) {
         // Only rows 0 and 1 are save slots. Any other row simply closes the node and leaves
         // cursorPositions set to 1.
         if (cursorPositions[node.cursorSlot] != 0 && cursorPositions[node.cursorSlot] != 1) {
            cursorPositions[node.cursorSlot] = 1;
            node.dismiss();
            armorButton.setAnimation(4);
            node.setBounds(-1, -1, -1, -1);
         } else {
            // The chosen slot index is used directly as the row into levelTable,
            // LevelData.stats, choiceIds and costs, so it must stay 0 or 1.
            for(int i = 0; i < 8; ++i) {
               levelTable[cursorPositions[node.cursorSlot]][i] = 0;
            }

            for(int i = 0; i < 7; ++i) {
               LevelData.stats[cursorPositions[node.cursorSlot]][i] = 0;
            }

            choiceIds[cursorPositions[node.cursorSlot]] = 0;
            if (cursorPositions[node.cursorSlot] == 0) {
               if (clearedFlags[0] == 1) {
                  clearedFlags[0] = 1;
               } else {
                  clearedFlags[0] = 0;
               }
            }

            // A cost of 0 is raised to 1. Nonzero costs are left as they are.
            if (costs[cursorPositions[node.cursorSlot]] == 0) {
               costs[cursorPositions[node.cursorSlot]] = 1;
            }

            // A cleared slot starts with stat 4 at 3, unlike resetProgress, which sets 5 for level
            // 0.
            LevelData.stats[cursorPositions[node.cursorSlot]][4] = 3;
            LevelData.stats[cursorPositions[node.cursorSlot]][0] = 0;
            levelTable[0][0] = 1;
            levelTable[1][0] = 1;
            syncRecordStore(true, 0);
            nextTextId = 2990;
            messageChild.show();
            if (cursorPositions[node.cursorSlot] == 0) {
               cursorPositions[node.cursorSlot] = 0;
            } else {
               cursorPositions[node.cursorSlot] = 1;
            }

            armorButton.setAnimation(4);
            node.setBounds(-1, -1, -1, -1);
         }
      }

   }

   static void updateSettingsMenu(SceneNode node) {
      SceneNode soundChild = node.children[0];
      SceneNode resetSaveChild = node.children[1];
      if (!buttonDown.finished) {
         buttonDown.update();
         buttonDown.setPosition(88, 104);
         bossSprite.update();
         bossSprite.setPosition(88, 104);
      }

      buttonSelect.update();
      cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(16388), isKeyPressed(258), false, true);
      // Back closes the node. Select on row 0 or row 1 opens a child and returns. Select on any
      // other row falls through and also closes the node.
      if (!isKeyPressed(524288)) {
         if (!isKeyPressed(264224)) {
            return;
         }

         if (cursorPositions[node.cursorSlot] == 0) {
            cursorPositions[6] = 1;
            soundChild.show();
            return;
         }

         if (cursorPositions[node.cursorSlot] == 1) {
            cursorPositions[node.cursorSlot] = 2;
            resetSaveChild.show();
            return;
         }
      }

      node.dismiss();
   }

   private static void releaseAllSlots() {
      for(int i = 0; i < 20; ++i) {
         // Each of the 20 slot heads stays in place and only its chain is released, so slots[i]
         // must not be null here.
         for(LevelData sprite = slots[i].next; sprite != null; sprite = sprite.next) {
            sprite.release();
         }

         slots[i].next = null;
      }

      releaseListSprites();
   }

   private static void releaseListSprites() {
      for(LevelData sprite = cursorSprite.next; sprite != null; sprite = sprite.next) {
         sprite.release();
      }

      cursorSprite.next = null;
   }

   static void drawLevelSelect(Graphics graphics, SceneNode node) {
      // The footer is drawn once after a text child finishes, then the flag is cleared.
      if (dialogShown) {
         drawWorld(graphics);
         dialogShown = false;
      }

      if (!buttonDown.finished) {
         bossSprite.draw(graphics, 0, 0);
         buttonDown.draw(graphics, 0, 0);
      } else {
         buttonUp.draw(graphics, 88, 104, 23);
         int selected = cursorPositions[1];
         int frame = 3;
         int y = 40;

         // Rows are 25 pixels apart starting at y 40. The highlighted frame is the normal frame
         // plus 6; for example, item 1 uses frame 4, or frame 10 when it is selected.
         for(int item = 0; item < node.itemCount; y += 25) {
            if (item == 0) {
               bossSprite.draw(graphics, 88, 104, 13);
            }

            if (selected == item) {
               buttonUp.draw(graphics, 88, y, frame + 6);
               // The negated offsets put the selection sprite at (88, y).
               buttonSelect.draw(graphics, -88, -y);
            } else {
               buttonUp.draw(graphics, 88, y, frame);
            }

            ++item;
            ++frame;
         }
      }

      ++slideTicks;
      keySprite.draw(graphics, 0, 207 + bottomOffset, 1);
      keySprite.draw(graphics, 175, 207 + bottomOffset, 0);
   }

   static void drawPlayFooter(Graphics graphics) {
      fillClippedRect(graphics, 0, 0, 0, CANVAS_W, CANVAS_H);
      graphics.drawImage(linkImage, 88, 0, 17);
   }

   static void drawSceneWithSprite(Graphics gfx, SceneNode node) {
      gfx.setClip(0, 0, CANVAS_W, CANVAS_H);
      gfx.drawImage(mainBgImage, 0, 0, 20);
      dialogPanel.draw(gfx, -88, -190);
      dialogPanel.draw(gfx, 88, 190, 3 + cursorPositions[node.cursorSlot]);
   }

   static void drawCurrentScene(Graphics graphics) {
      graphics.setClip(0, 0, CANVAS_W, CANVAS_H);
      graphics.setColor(0);
      graphics.fillRect(0, 0, CANVAS_W, CANVAS_H);
      ++animTick;
      // In day mode the panels slide in for animLimit ticks. With a limit of 10, the left panel
      // moves from -150 to 0 and the right from 150 to 0 in steps of 15, the footer goes from 30
      // to 0, and the sky goes from -10 to 0.
      if (charSelectActive) {
         ++slideTicks;
         if (slideTicks <= animLimit) {
            ++skyOffsetY;
            leftOffsetX += 15;
            rightOffsetX -= 15;
            bottomOffset -= 3;
         }
      }

      graphics.drawImage(bgImage, 0, 0, 20);
      graphics.fillRect(57, 7 + skyOffsetY, 130, 30);
      selArmorSprite.draw(graphics, 86, 31 + skyOffsetY, 7);
      armorButton.draw(graphics, 88, 20 + skyOffsetY, 0);
      int height = characterImage.getHeight();
      graphics.drawImage(portBgImage, 7 + leftOffsetX, 45, 20);
      mProtagonistSprite.draw(graphics, 7 + leftOffsetX, 45, 0);
      characterSprite.draw(graphics, 7 + leftOffsetX, 146 + (height >> 2), 1);
      armorButton.draw(graphics, 42 + leftOffsetX, 120, 3);
      graphics.drawImage(portBgImage, 98 + rightOffsetX, 45, 20);
      fProtagonistSprite.draw(graphics, 99 + rightOffsetX, 45, 0);
      characterSprite.draw(graphics, 169 + rightOffsetX, 146 + (height >> 2), 0);
      armorButton.draw(graphics, 133 + rightOffsetX, 120, 3);
      // After the slide-in, the cloud marker sits over the left panel (x 7) or the right one (x
      // 98), following cursorPositions[9].
      if (slideTicks > animLimit) {
         selArmorSprite.draw(graphics, cursorPositions[9] == 0 ? -7 : -98, -45);
         selArmorSprite.loop = true;
      }

      int textIndex;
      if (cursorPositions[9] == 0) {
         textIndex = 2995;
      } else {
         textIndex = 2996;
      }

      String text = strings[textIndex];
      // The marquee wraps after text.length()*5 scroll units; for example, a 20-character string
      // restarts at 100.
      if (textScroll[0] == text.length() * 5) {
         textScroll[0] = 0;
      }

      // shadow first, then the white text on top
      drawTextById(graphics, textIndex, 1, Metrics.marqueeY + 1, Metrics.marqueeWidth, Metrics.marqueeHeight, 20, 0, 0, 0, textScroll[0]);
      drawTextById(graphics, textIndex, 0, Metrics.marqueeY, Metrics.marqueeWidth, Metrics.marqueeHeight, 20, 0xffffff, 0, 0, textScroll[0]);
      keySprite.draw(graphics, 0, 207 + bottomOffset, 1);
      keySprite.draw(graphics, 175, 207 + bottomOffset, 0);
   }

   static void updateWipeTransition(SceneNode node) {
      SceneNode textChild = node.children[1];
      SceneNode promptChild = node.children[4];
      SceneNode optionsChild = node.children[5];
      SceneNode eventChild = node.children[6];
      dialogPanel.update();
      if (textChild.status == -1) {
         textChild.status = 0;
      }

      if (promptChild.status == 1) {
         promptChild.status = 0;
         promptChild.dismiss();
         changeState((byte)18);
      } else {
         int previous = cursorPositions[node.cursorSlot];
         // hoverIndex is read after cycleCursor, so it shows the result of this tick's input.
         int current = cycleCursor(node.cursorSlot, node.itemCount, isKeyPressed(4112), isKeyPressed(1032), isKeyPressed(264224), true);
         switch(hoverIndex) {
         case 0:
            if (levelData[15] == 1) {
               activeDialog = SceneNode.acquire();
               activeDialog.setType(13);
               activeDialog.releaseOnCancel = true;
               activeDialog.show();
               setPendingState((byte)4);
            } else {
               initLoadingSprites();
               node.status = -1;
               sceneStep = 0;
               pendingReset = true;
               gameStarted = true;
               armorRow0Maxed = false;
               armorRow1Maxed = false;
               armorRow2Maxed = false;
               node.cancel();
            }
            break;
         case 1:
            node.children[0].show();
            cursorPositions[textChild.cursorSlot] = 0;
            break;
         case 2:
            optionsChild.show();
            break;
         case 3:
            eventChild.show();
            reportEvent(10);
            break;
         case 4:
            eventChild.show();
            reportEvent(12);
            break;
         case 5:
            lastSelection = layoutText(getString(2938), 156, 188);
            setSlot(0, lastSelection);
            node.children[1].show();
            cursorPositions[textChild.cursorSlot] = 0;
            break;
         case 6:
            lastSelection = measureText(getString(2950), 156, 1);
            setSlot(0, lastSelection);
            node.children[2].show();
            cursorPositions[textChild.cursorSlot] = 0;
            break;
         case 7:
            promptChild.show();
            promptChild.messageId = 2806;
         }

         // The menu animation restarts only when the cursor row actually changes.
         if (previous != current) {
            dialogPanel.setAnimation(0);
         }

      }
   }

   static void updateFloatingTexts(SceneNode node) {
      SceneNode messageChild = node.children[0];
      if (slideTicks > animLimit) {
         selArmorSprite.update();
      }

      // Left (4112) picks level 1 only from level 0, and right (1032) picks level 0 only from
      // level 1; both set state 1.
      if (!isKeyPressed(4112) || currentLevel2 >= 1) {
         if (isKeyPressed(1032) && currentLevel2 > 0) {
            cursorPositions[9] = 0;
            node.status = 1;
         }
      } else {
         cursorPositions[9] = 1;
         node.status = 1;
      }

      currentLevel2 = cursorPositions[9];
      // Either a level change or the marquee reaching 220 moves the node to state 2 and restores
      // the laid-out text slot.
      if (node.status == 1 || textScroll[0] == 220) {
         node.status = 2;
         setSlot(0, lastSelection);
      }

      updateScroll(0, 100, 0);
      // Input to start a level is taken only once the day-mode intro is running.
      if (charSelectActive) {
         if (isKeyPressed(262144) || isKeyPressed(2080)) {
            // Level 1 stays locked until level 0 has its entry 1 set, unless choice 0 has been
            // made; meanwhile a message is shown.
            if (levelTable[0][1] < 1 && currentLevel2 == 1 && choiceFlags[0] == 0) {
               nextTextId = 2992;
               messageChild.show();
               buttonConfirm.setAnimation(4);
               return;
            }

            initLoadingSprites();
            node.status = -1;
            node.scratch[0] = 2;
            loadMode = MODE_PLAY;
            sceneStep = 1;
            pendingReset = true;
            gameStarted = true;
            // A stat of exactly 3 turns on the matching flag for the run that starts here.
            if (LevelData.stats[currentLevel2][1] == 3) {
               armorRow0Maxed = true;
            }

            if (LevelData.stats[currentLevel2][2] == 3) {
               armorRow1Maxed = true;
            }

            if (LevelData.stats[currentLevel2][3] == 3) {
               armorRow2Maxed = true;
            }

            node.cancel();
         } else if (isKeyPressed(524288)) {
            initLoadingSprites();
            node.status = -1;
            node.scratch[0] = 1;
            loadMode = MODE_MENU;
            sceneStep = 1;
            pendingReset = true;
            gameStarted = true;
            node.cancel();
         }
      }

   }

   private static void drawDownloadScreen(Graphics graphics) {
      fillClippedRect(graphics, 0, 0, 0, CANVAS_W, CANVAS_H);
      Image image = null;
      // cursorPositions[16] must be 0 to 3. Any other value leaves image null, and getHeight would
      // then throw.
      switch(cursorPositions[16]) {
      case 0:
         graphics.drawImage(iconImageD, 88, 0, 17);
         image = iconImageD;
         textId = 3059;
         break;
      case 1:
         graphics.drawImage(iconImageB, 88, 0, 17);
         image = iconImageB;
         textId = 3058;
         break;
      case 2:
         graphics.drawImage(iconImageA, 88, 0, 17);
         image = iconImageA;
         textId = 3057;
         break;
      case 3:
         graphics.drawImage(iconImageC, 88, 0, 17);
         image = iconImageC;
         textId = 3060;
      }

      // The text begins right below the icon, which is drawn with its top at 0.
      drawWrappedText(graphics, textId, 88, image.getHeight(), 17, 0xffffff, 12, 0);
      drawStringColored(graphics, "下载", 5, 203, 36, 0xffffff);
      if (hasReturn) {
         drawStringColored(graphics, "返回", 171, 203, 40, 0xffffff);
      } else {
         drawStringColored(graphics, "退出", 171, 203, 40, 0xffffff);
      }

   }

   private static void updateDownloadScreen() {
      if (isKeyPressed(262144)) {
         switch(cursorPositions[16]) {
         case 0:
            pageUrl = "http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2011072000119&chargeMethod=S&feeType=F&brand=Nokia&series=N7610";
            changeState((byte)14);
            break;
         case 1:
            pageUrl = "http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2010090900070&chargeMethod=S&feeType=F&brand=Nokia&series=N7610";
            changeState((byte)14);
            break;
         case 2:
            pageUrl = "http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2010122400428&chargeMethod=S&feeType=F&brand=Nokia&series=N7610";
            changeState((byte)14);
            break;
         case 3:
            pageUrl = "http://portal.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2011042900064&chargeMethod=S&feeType=F&brand=Nokia&series=N7610";
            changeState((byte)14);
         }
      }

      cycleCursor(16, 4, isKeyPressed(4112), isKeyPressed(1032), isKeyPressed(264224), true);
      // Back returns to state 6 when the screen was reached with hasReturn, and otherwise stops
      // the game by clearing active.
      if (isKeyPressed(524288)) {
         if (hasReturn) {
            hasReturn = false;
            changeState((byte)6);
         } else {
            active = false;
         }
      }

   }

   private static void drawMedalIcon(int medal, int character) {
      if (medal == 0) {
         // The text id is a base plus the character's stat, so each medal needs a group of consecutive
         // ids; for example, a stat of 2 for medal 0 gives 2956.
         startText(2954 + LevelData.stats[character][1], 150, 2);
      } else if (medal == 1) {
         startText(2958 + LevelData.stats[character][2], 150, 2);
      } else if (medal == 2) {
         startText(2962 + LevelData.stats[character][3], 150, 2);
      }

   }

    static void updateArmorShop(SceneNode node) {
        // Everything below runs only when commitStringIndex() returns true; otherwise the frame
        // ignores input entirely.
        if (updateScript()) {
            int upgradeTotal;

            // Child order is fixed by the node that owns this handler: 0 is shown after a
            // purchase, 1 is the confirm/selection prompt, 2 shows a text message, 3 is the admin
            // prompt, 4 is shown when a refused purchase hands off to gameMode 2.
            SceneNode selScr=node.children[1], velScr=node.children[2],
                    admScr=node.children[3], strScr=node.children[4];
            SceneNode admTmp=node.children[0];
            // Reaching this needs three things at once: the prompt was answered with frame 2,
            // choiceFlags[0] is 1 and the last message was 2980 (not enough currency). nextTextId
            // is then reset to -1 so the hand-off fires once.
            if (selScr.status == 2 && choiceFlags[0] == 1 && nextTextId == 2980) {
                gameMode = 2;
                nextTextId = -1;
                strScr.show();
            }
            armorRowSprite.update();
            armorHighlight0.update();
            armorHighlight1.update();
            armorHighlight2.update();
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
                    node.status = -1;

                    gameStarted = true;
                    node.cancel();
                    return; // кнопка зафиксирована
                }
            }else {
                if (GameCanvas.isKeyPressed(524288)) {
                     upgradeTotal = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
                            + LevelData.stats[currentLevel2][3];
                    if (clearedFlags[0] == 0 && upgradeTotal == 0) {
                        loadSystemButtons();
                        nextTextId = 2994;
                        hintVisible = false;
                        velScr.show();
                        selScr.status = 2;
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
                        node.status = -1;

                        gameStarted = true;
                        node.cancel();
                    }else {
                        selScr.show();
                        selScr.messageId = 2967;
                    }
                } else if ((GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(2080))
                        && (clearedFlags[0] == 1 || levelTable[0][1] > 0)) {
                    // Each of the three stats is capped at 3, and a row whose flag is already set
                    // cannot grow; hintVisible records that one step was taken.
                    if (rowIndex == 0 && LevelData.stats[currentLevel2][1] < 3 && !armorRow0Maxed) {
                        LevelData.stats[currentLevel2][1]++;
                        hintVisible = true;
                    } else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] < 3 && !armorRow1Maxed) {
                        LevelData.stats[currentLevel2][2]++;
                        hintVisible = true;
                    } else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] < 3 && !armorRow2Maxed) {
                        LevelData.stats[currentLevel2][3]++;
                        hintVisible = true;
                    }
                     // The sum of the three stats, 0 to 9, is both the price index into
                     // thresholdTable and the prompt image offset: a sum of 4 shows image 2972 and
                     // costs 180.
                     upgradeTotal = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
                            + LevelData.stats[currentLevel2][3];
                    if (hintVisible) {

                        // If the chosen row was already flagged as maxed, the tentative increment
                        // is dropped and message 2982 is shown.
                        if ( (rowIndex == 0 && armorRow0Maxed) || (rowIndex == 1 && armorRow1Maxed)
                                || (rowIndex == 2 && armorRow2Maxed)) {
                            loadSystemButtons();
                            nextTextId = 2982; 
                            velScr.show();
                            selScr.status = 2;
                            hintVisible = false;
                        } else {

                            admScr.status = 0;
                            selScr.show();
                            switch(upgradeTotal) {
                            case 1:selScr.messageId = 2969;break;
                            case 2:selScr.messageId = 2970;break;
                            case 3:selScr.messageId = 2971;break;
                            case 4:selScr.messageId = 2972;break;
                            case 5:selScr.messageId = 2973;break;
                            case 6:selScr.messageId = 2974;break;
                            case 7:selScr.messageId = 2975;break;
                            case 8:selScr.messageId = 2976;break;
                            case 9:selScr.messageId = 2977;break;
                            }
                        }
                    } else {
                        // No stat was raised, so this row is at its cap of 3 and is flagged so
                        // later presses go straight to message 2982.
                        loadSystemButtons();
                        nextTextId = 2982; // ID для строки/картинки
                    velScr.show();
                    selScr.status = 2;
                    hintVisible = false;

                if (rowIndex == 0) armorRow0Maxed = true;
                else if (rowIndex == 1) armorRow1Maxed = true;
                else if (rowIndex == 2) armorRow2Maxed = true;
                    }
                }


                // status 1 on the prompt means confirm and 2 means cancel; 2967 is the prompt
                // that leaves the screen instead of buying.
                if (selScr.status == 1) {

                    if (selScr.messageId == 2967) {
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
                        selScr.status = 2;
                        node.status = -1;
                        firstFrame = true;
                        initLoadingSprites();
                        sceneStep = 2;
                        pendingReset = true;
                        gameStarted = true;
                        node.cancel();
                        return; // кнопка зафиксирована
                    }
                     upgradeTotal = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
                            + LevelData.stats[currentLevel2][3];
                    if (hintVisible) {

                        // A purchase needs stats[5] to be at least the price for the new total.
                        // When it is short the increment stays in stats until the cancel path
                        // below undoes it.
                        if (LevelData.stats[currentLevel2][5] < thresholdTable[upgradeTotal]) {
                            loadSystemButtons();
                            nextTextId = 2980;
                            velScr.show();
                            selScr.status = 2;
                            return;
                        }
                        LevelData.stats[currentLevel2][5] -= thresholdTable[upgradeTotal];
                        drawMedalIcon(cursorPositions[10], currentLevel2);
                        int[] sas;

                        if (currentLevel2 == 0) {
                            sas = stepTableA;
                        } else {
                            sas = stepTableB;
                        }
                        // sas aliases stepTableA or stepTableB, so marking an entry -1 changes the
                        // shared array. Each total then triggers the save, reload and music steps
                        // only once per array.
                        for (int iv = 0; iv < sas.length; iv++) {
                            int[] asds=sas;
                            if (upgradeTotal == sas[iv] ) {
                                syncRecordStore(true, 0);
                                loadMenuImages();
                                loadSystemButtons();
                                spawnPlayer(currentLevel2);
                                admTmp.show();
                                releaseSound(currentMusic);
                                if(hasNextWave){
                                    loadAndPlayMusic(1, -1);
                                }
                                else{
                                    currentMusic = 1;
                                }

                                // Once a stat reaches 3 its row flag is set and saved again, which
                                // locks that row against further increments.
                                if (rowIndex == 0 && LevelData.stats[currentLevel2][1] == 3) {
                                    armorRow0Maxed = true;
                                    syncRecordStore(true, 0);
                                } else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] == 3) {
                                    armorRow1Maxed = true;
                                    syncRecordStore(true, 0);
                                } else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] == 3) {
                                    armorRow2Maxed = true;
                                    syncRecordStore(true, 0);
                                }

                                // the purchased upgrade level is marked as used
                                asds[iv] = (-1);
                                sas[iv]=asds[iv];
                            }
                            // These run on every pass of the loop whether or not an entry matched,
                            // so a purchase always closes the prompt back to frame 1.
                            hintVisible = false;
                            selScr.status = 1;
                        }
                    }
                } else if (selScr.status == 2 && selScr.messageId != 2967) {
                    // Cancel rolls back the increment made when the prompt opened. Rows already
                    // flagged are left untouched. status -1 marks the prompt as handled.
                    if (rowIndex == 0 && LevelData.stats[currentLevel2][1] > 0 && !armorRow0Maxed) {
                        LevelData.stats[currentLevel2][1]--;
                    } else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] > 0 && !armorRow1Maxed) {
                        LevelData.stats[currentLevel2][2]--;
                    } else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] > 0 && !armorRow2Maxed) {
                        LevelData.stats[currentLevel2][3]--;
                    }
                    selScr.status = -1;
                }


            }
        }
    }
}

    /**
     * Same purchase flow as updateArmorShop with no commitStringIndex() gate. Leaving this
     * screen returns straight to the map state 10 rather than starting a scene.
     */
    static void updateMidStageArmorShop(SceneNode node) {
        SceneNode selScr=node.children[1], velScr=node.children[2],
                admScr=node.children[3], strScr=node.children[4];
        SceneNode admTmp=node.children[0];


        int upgradeTotal;
        armorRowSprite.update();
        armorHighlight0.update();
        armorHighlight1.update();
        armorHighlight2.update();
        // Like the gate above, but the refused-purchase hand-off selects gameMode 3.
        if (selScr.status == 2 && choiceFlags[0] == 1 && nextTextId == 2980) {
            gameMode = 3;
            nextTextId = -1;
            strScr.show();
        }
        // Restarts menu music once after the admin prompt closes, unless the last key was 29 or
        // the refusal message is pending. Frame 2 stops it repeating.
        if(admScr.status == 1 && previousState != 29 && nextTextId != 2980){
            releaseSound(currentMusic);
            if(hasNextWave){
                loadAndPlayMusic(1, -1);
            }
            else{
                currentMusic = 1;
            }
            admScr.status = 2;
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
            selScr.messageId = 2967;
        }else {
                stopMusic();
                armorHighlight0.loop = true;
                node.cancel();
                node.dismiss();
                // Column 8 of currentScript holds the x and y passed when the map image is
                // reloaded.
                loadMapImage(currentScript[0][8], currentScript[1][8]);
                loadItemImages();
                releaseBigImages();
                freeCharacterImages();
                freeArmorImages();
                clearImages();
                releaseMidImages();
                loadInterfaceImage();
                spawnPlayer(currentLevel2);
                resetState();
                changeState((byte) 10);
                node.release();
                nextTextId=-1; // ID для строки/картинки
                admScr.status=1;
                releaseSound(currentMusic);
                if(hasNextWave){
                    // The later checks overwrite the earlier ones, except that a gameState of 10
                    // keeps track 9. States 8 and 9 both give 3. For example, gameState 6 gives
                    // track 4.
                    if(gameState==10){
                        currentMusic = 9;
                    }
                    if(gameState%4 == 0){
                        currentMusic = 2;
                    }
                    if(gameState%4 == 1 || gameState==8 || gameState==9){
                        currentMusic = 3;
                    }
                    if(gameState%4 == 2 && gameState!=10){
                        currentMusic = 4;
                    }
                    if(gameState%4 == 3){
                        currentMusic = 5;
                    }
                    loadAndPlayMusic(currentMusic, -1);
                }
                else{
                    if(gameState==10){
                        currentMusic = 9;
                    }
                    if(gameState%4 == 0){
                        currentMusic = 2;
                    }
                    if(gameState%4 == 1 || gameState==8 || gameState==9){
                        currentMusic = 3;
                    }
                    if(gameState%4 == 2 && gameState!=10){
                        currentMusic = 4;
                    }
                    if(gameState%4 == 3){
                        currentMusic = 5;
                    }
                }
            }
        } else if ((GameCanvas.isKeyPressed(262144) || GameCanvas.isKeyPressed(2080))
                && (clearedFlags[0] == 1 || levelTable[0][1] > 0)) {
            if (rowIndex == 0 && LevelData.stats[currentLevel2][1] < 3 && !armorRow0Maxed) {
                LevelData.stats[currentLevel2][1]++;
                hintVisible = true;
            } else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] < 3 && !armorRow1Maxed) {
                LevelData.stats[currentLevel2][2]++;
                hintVisible = true;
            } else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] < 3 && !armorRow2Maxed) {
                LevelData.stats[currentLevel2][3]++;
                hintVisible = true;
            }
             upgradeTotal = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
                    + LevelData.stats[currentLevel2][3];
            if (hintVisible) {

                if ( (rowIndex == 0 && armorRow0Maxed) || (rowIndex == 1 && armorRow1Maxed)
                        || (rowIndex == 2 && armorRow2Maxed)) {
                    loadSystemButtons();
                    nextTextId = 2982;
                    velScr.show();
                    selScr.status = 2;
                    hintVisible = false;
                } else {

                    admScr.status = 0;
                    selScr.show();
                    switch (upgradeTotal) {
                    case 1:selScr.messageId = 2969;break;
                    case 2:selScr.messageId = 2970;break;
                    case 3:selScr.messageId = 2971;break;
                    case 4:selScr.messageId = 2972;break;
                    case 5:selScr.messageId = 2973;break;
                    case 6:selScr.messageId = 2974;break;
                    case 7:selScr.messageId = 2975;break;
                    case 8:selScr.messageId = 2976;break;
                    case 9:selScr.messageId = 2977;break;
                    }
                }
            } else {
                loadSystemButtons();
                nextTextId = 2982; // ID для строки/картинки
                velScr.show();
                selScr.status = 2;
                hintVisible = false;

                if (rowIndex == 0) armorRow0Maxed = true;
                else if (rowIndex == 1) armorRow1Maxed = true;
                else if (rowIndex == 2) armorRow2Maxed = true;
            }
        }

        if (selScr.status == 1) {
            admScr.visible=true;
        }

        if (selScr.status == 1) {
            if (selScr.messageId == 2967) {
                stopMusic();
                admScr.visible=true;
                armorHighlight0.loop = true;
                loadMapImage(currentScript[0][8], currentScript[1][8]);
                loadItemImages();
                freeCharacterImages();
                freeArmorImages();
                clearImages();
                loadInterfaceImage();
                spawnPlayer(currentLevel2);
                resetState();
                initLoadingSprites();
                changeState((byte) 10);
                node.cancel();
                nextTextId = -1; // ID для строки/картинки
                admScr.status = 1;
                releaseSound(currentMusic);
                if(hasNextWave){
                    if(gameState==10){
                        currentMusic = 9;
                    }
                    if(gameState%4 == 0){
                        currentMusic = 2;
                    }
                    if(gameState%4 == 1 || gameState==8 || gameState==9){
                        currentMusic = 3;
                    }
                    if(gameState%4 == 2 && gameState!=10){
                        currentMusic = 4;
                    }
                    if(gameState%4 == 3){
                        currentMusic = 5;
                    }
                    loadAndPlayMusic(currentMusic, -1);
                }
                else{
                    if(gameState==10){
                        currentMusic = 9;
                    }
                    if(gameState%4 == 0){
                        currentMusic = 2;
                    }
                    if(gameState%4 == 1 || gameState==8 || gameState==9){
                        currentMusic = 3;
                    }
                    if(gameState%4 == 2 && gameState!=10){
                        currentMusic = 4;
                    }
                    if(gameState%4 == 3){
                        currentMusic = 5;
                    }
                }
                return; 
            }
            upgradeTotal = LevelData.stats[currentLevel2][1] + LevelData.stats[currentLevel2][2]
                    + LevelData.stats[currentLevel2][3];
            if (hintVisible) {

                if (LevelData.stats[currentLevel2][5] < thresholdTable[upgradeTotal]) {
                    loadSystemButtons();
                    nextTextId = 2980;
                    velScr.show();
                    selScr.status = 2;
                    return;
                }
                LevelData.stats[currentLevel2][5] -= thresholdTable[upgradeTotal];
                drawMedalIcon(cursorPositions[10], currentLevel2);int[] sas;

                if (currentLevel2 == 0) {
                    sas = stepTableA;
                } else {
                    sas = stepTableB;
                }
                // Unlike updateArmorShop, hintVisible is cleared here but status is not
                // reset to 1 after the loop.
                for (int iv = 0; iv < sas.length; iv++) {
                    int[] asds=sas;
                    if (upgradeTotal == sas[iv]) {
                        syncRecordStore(true, 0);
                        loadMenuImages();
                        loadSystemButtons();
                        spawnPlayer(currentLevel2);
                        admTmp.show();
                        asds[iv] = (-1);
                        sas=asds;

                        if (rowIndex == 0 && LevelData.stats[currentLevel2][1] == 3) {
                            armorRow0Maxed = true;
                            syncRecordStore(true, 0);
                        } else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] == 3) {
                            armorRow1Maxed = true;
                            syncRecordStore(true, 0);
                        } else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] == 3) {
                            armorRow2Maxed = true;
                            syncRecordStore(true, 0);
                        }

                    }
                    hintVisible = false;
                }
            }
        } else if (selScr.status == 2 && selScr.messageId != 2967) {
            if (rowIndex == 0 && LevelData.stats[currentLevel2][1] > 0 && !armorRow0Maxed) {
                LevelData.stats[currentLevel2][1]--;
            } else if (rowIndex == 1 && LevelData.stats[currentLevel2][2] > 0 && !armorRow1Maxed) {
                LevelData.stats[currentLevel2][2]--;
            } else if (rowIndex == 2 && LevelData.stats[currentLevel2][3] > 0 && !armorRow2Maxed) {
                LevelData.stats[currentLevel2][3]--;
            }
            selScr.status = -1;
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
    if (stageMapActive || admScr.messageId != 0) {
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
        if (stageMapActive || admScr.messageId != 0) {
            if (GameCanvas.isKeyPressed(264224)) {
                // On a fresh save still at slot 0 with slot 1 open, selecting shows message 2993
                // instead of entering.
                if (clearedFlags[0] == 0 && (gameState == 0 && levelTable[0][1] == 1)) {
                    nextTextId = 2993; // ID для строки/картинки
                    selScr.show();
                    admScr.status=2;
                }else if (cursorPositions[11] == 1 && levelTable[currentLevel2][1] == 1 && choiceFlags[0] == 0) {
                    gameMode = 0;
                    velScr.show();
                }else {
                // scratch[0] tells updateTransitions which path to take: 2 leads to the map, 1
                // leads to the main menu.
                node.status = -1;
                node.scratch[0]=2;
                sceneStep = 3;
                loadMode=MODE_PLAY;
                pendingReset = true;
                gameStarted = true;
                node.cancel();
                }
            }else if (GameCanvas.isKeyPressed(524288)) {
                initLoadingSprites();
                admScr.show();
                admScr.messageId = 2991;
            }
        }
        // Confirming exit prompt 2991 on an uncleared save resets the choice and item 0 before
        // progress is cleared.
        if (admScr.status == 1 && admScr.messageId == 2991) {
                node.dismiss();
                if (clearedFlags[0] == 0) {
                        choiceFlags[0] = 0; // до выбора
                        stepTableA[0]=1;
                        resetProgress();
                }
                node.status = -1;
                node.scratch[0] = 1; // в главное мню
                admScr.status = 2;
                sceneStep = 3;
                loadMode = MODE_MENU;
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
    static void updateTransitions(SceneNode node) {
        SceneNode mainMenuChild = node.children[0];
        SceneNode characterSelectChild = node.children[1];
        SceneNode armorShopChild = node.children[2];
        SceneNode stageMapChild = node.children[3];
        SceneNode resultChild = node.children[4];
        SceneNode loaderChild = node.children[5];
        // gameStarted is consumed here. It shows the overlay and arms needsLoad for the next
        // branch.
        if (gameStarted) {
            loaderChild.show();
            loaderChild.visible = true;
            gameStarted = false;
            needsLoad = true;
        }

        if (fadingOut) {
            fadingOut = false;
            mainMenuChild.show();
            return;
        }
        if (isSelecting) {
            isSelecting = false;
            resultChild.show();
            return;
        }
        if (mainMenuChild.status == -1 && needsLoad && loadFinished) {
            mainMenuChild.visible = false;
            needsLoad = false;
            loadFinished = false;
            charSelectActive = true;
            mainMenuChild.status = 0;
            characterSelectChild.show();
            releaseBigImages();

        } else if (characterSelectChild.status == -1 && characterSelectChild.scratch[0] == 1 && needsLoad && loadFinished) {
            characterSelectChild.visible = false;
            needsLoad = false;
            loadFinished = false;
            charSelectActive = false;
            characterSelectChild.status = 0;
            characterSelectChild.scratch[0] = 0;
            mainMenuChild.show();
            freeCharacterImages();
            clearImages();

        } else if (characterSelectChild.status == -1 && characterSelectChild.scratch[0] == 2 && needsLoad && loadFinished) {
            characterSelectChild.visible = false;
            charSelectActive = false;
            needsLoad = false;
            cloudsVisible = true;
            loadFinished = false;
            characterSelectChild.status = 0;
            armorShopChild.show();

            if (selArmorImage != null) {
                selArmorImage = null;
            }
            if (selArmorSprite != null) {
                selArmorSprite = null;
            }
        } else if (resultChild.status == -1 && needsLoad && loadFinished || wasInput || scriptFinished) {
            resultChild.visible = false;
            charSelectActive = false;
            needsLoad = false;
            scriptFinished = false;
            wasInput = false;
            loadFinished = false;
            cloudsVisible = true;
            resultChild.status = 0;
            armorShopChild.show();
        } else if (resultChild.status == -1 && returnToMenu) {
            resultChild.visible = false;
            charSelectActive = false;
            returnToMenu = false;
            needsLoad = false;
            loadFinished = false;
            cloudsVisible = true;
            if (bgImage != null) {
                bgImage = null;
            }

            resetPlayerFlags();
            resultChild.status = 0;
            mainMenuChild.show();
        } else if (armorShopChild.status == -1 && needsLoad && loadFinished) {
            armorShopChild.visible = false;
            cloudsVisible = false;
            needsLoad = false;
            stageMapActive = true;
            loadFinished = false;
            armorShopChild.status = 0;

            stageMapChild.show();
            freeCharacterImages();
            freeArmorImages();
            clearImages();
        } else if (stageMapChild.scratch[0] == 1 && stageMapChild.status == -1 && needsLoad && loadFinished) {
            stageMapChild.visible = false;
            needsLoad = false;
            loadFinished = false;
            stageMapActive = false;
            stageMapChild.status = 0;
            stageMapChild.scratch[0] = 0;
            mainMenuChild.show();
            freeFlorilegiumImages();

        } else if (stageMapChild.scratch[0] == 2 && stageMapChild.status == -1 && needsLoad) {
            needsLoad = false;
            stageMapChild.scratch[0] = 0;
            stageMapChild.status = 0;
            loadInterfaceImage();
            changeState((byte) 7);
        }

    }

  /**
   * Runs once per tick for the in-level node. Children 1 to 4 of the node must exist, and
   * slots[17] must hold a current level.
   */
  static void processInput(SceneNode node) {
        LevelData player = slots[17].next;
        SceneNode child1 = node.children[1];
        SceneNode child2 = node.children[2];
        SceneNode child3 = node.children[3];
        SceneNode child4 = node.children[4];
        if (returnToMenu) {
            node.cancel();/*取消*/
        }

        // drawStartup hides child 1 and sets its status to 1 when the startup animations end.
        // Setting it to 2 below makes the music switch run only once.
        if (!child1.visible && child1.status == 1) {
      // With hasNextWave the track starts now. Otherwise only the track id goes into
      // currentMusic, and nothing plays.
      if (hasNextWave) {
                releaseSound(currentMusic);
        loadAndPlayMusic(1, -1);
            } else {
                releaseSound(currentMusic);
                currentMusic = 1;
            }
            child1.status = 2;
        }

        // dialogTimer rests at -250. Resetting it to -250 after showing a child means each of
        // these branches fires once per countdown.
        if (dialogTimer == 0 && dialogOpen) {
          child4.visible = true;
          child4.show();
            dialogOpen = false;
            dialogTimer = -250;
        }
        if (dialogTimer == -1 && !dialogOpen) {
            child3.visible = true;
            child3.show();
            dialogOpen = false;
            dialogTimer = -250;
        }

        // Until child 1 is hidden, these two sprites keep animating at the screen centre (88, 104
        // on the 176x208 screen).
        if (!child1.visible) {
            buttonDown.update();
            buttonDown.setPosition(88, 104);
            bossSprite.update();
            bossSprite.setPosition(88, 104);
          }

        if (!menuIdle) {
            // Key masks are single bits passed to isKeyPressed: 262144 is 1 << 18 and 524288 is 1
            // << 19.
            if (isKeyPressed(262144)) {
                inputCode = 0;
                // State 10 is the last one and leads back to state 0 with the menu music. Any
                // other state moves to the next state, marks it unlocked for this level type in
                // levelTable, saves, and restarts loading at sceneStep 4.
                if (gameState == 10) {
                    stopMusic();
                    SceneNode.initPool();
                    gameState = 0;
                    releaseLevelImages();
                    initLoadingSprites();
                    if (hasNextWave) {
                        releaseSound(currentMusic);
                        loadAndPlayMusic(8, -1);
                    } else {
                        releaseSound(currentMusic);
                        currentMusic = 8;
                    }
                    child2.show();
                } else {
                    gameState++;
                    // gameState is incremented before it is used as the column, so the column of
                    // the state just entered is set. levelTable rows need more columns than the
                    // highest state reached.
                    levelTable[player.kind][gameState] = 1;
                    SceneNode.initPool();
                    syncRecordStore(true, 0);
                    initLoadingSprites();
                    node.status = -1;
                    sceneStep = 4;
                    pendingReset = true;
                    gameStarted = true;
                    node.cancel();
                }
            }
            // The second key only works when choiceFlags[0] is 1. It leaves the level the same way
            // state 10 does and reports the current level's choice id to mboxService.
            if (choiceFlags[0] == 1 && isKeyPressed(524288)) {
                stopMusic();
                SceneNode.initPool();
                releaseLevelImages();
                initLoadingSprites();
                if (hasNextWave) {
                    releaseSound(currentMusic);
                    loadAndPlayMusic(8, -1);
                } else {
                    releaseSound(currentMusic);
                    currentMusic = 8;
                }
                mboxService.a(choiceIds[currentLevel2], "", 0, 0, "", "", "");
                dialogOpen = false;
            }
        }
    }

  // 逐位绘制数字，前几帧每位显示随机数字
  private static void drawDigits(Graphics g, int n2, int n3, int n4, int n5) {

    for (int i = 0; i < digitCount(n2); ++i) {

            boolean b2 = animateDigit(g, n2, i, n3 + i * n5, n4);
            if (b2 && i > digitCount(n2) - 1) {
                animateDigit(g, n2, i + 1, n3 + (i + 1) * n5, n4);
            }
        }
    }

  /**
   * For the first four calls the digit is random. After that the computed digit is drawn and
   * digitTick goes back to 0. digitTick is shared across all digits, so the roll-up spans calls
   * rather than one digit.
   */
  private static boolean animateDigit(Graphics graphics, int n, int n2, int n3, int n4) {

    int n7;

        if (digitTick < 4) {
      n7 = randomRange(0, 10);
        } else {
            // Digit n2 of n, counted from the left.
            n7 = Integer.toString(n).charAt(n2) - '0';
        }
        // Clamping keeps the drawn value to a single character from 0 to 9.
        if (n7 >= 10) {
            n7 = 0;
        } else if (n7 < 0) {
            n7 = 0;
        }
        drawStringColored(graphics, new StringBuffer().append("").append(n7).toString(), n3, n4, 40, 16777215);
        if (digitTick >= 4) {
            digitTick = 0;
            return true;
        }
        ++digitTick;
        return false;
    }

  /**
   * Counts characters of the decimal form, so a negative number also counts its '-'. For example,
   * -42 gives 3.
   */
  private static int digitCount(int n) {

    return Integer.toString(n).length();
  }

    /**
     * Tables are read in the exact order they are stored in db.pak. Reordering these reads would
     * load every table into the wrong field. barrageCount is the row count of barrageTable.
     */
    private static void loadDatabase() {

        openResource("/db.pak");
        seekResource(0);
        stageScript8 = readIntTable(dbStream);
        stageScript9 = readIntTable(dbStream);
        stageScript0 = readIntTable(dbStream);
        stageScript1 = readIntTable(dbStream);
        stageScript2 = readIntTable(dbStream);
        stageScript3 = readIntTable(dbStream);
        stageScript4 = readIntTable(dbStream);
        stageScript5 = readIntTable(dbStream);
        stageScript6 = readIntTable(dbStream);
        stageScript7 = readIntTable(dbStream);
        objectTable = readIntTable(dbStream);
        moveTable = readIntTable(dbStream);
        frameTable = readIntTable(dbStream);
        barrageTable = readIntTable(dbStream);
        itemTypeTable = readIntTable(dbStream);
        barrageCount = barrageTable.length;
        closeResource();

    }

    // 分阶段加载，每次调用执行一个阶段
    private static void runStageLoadStep() {
        if (gameState == 8 && levelTable[currentLevel2][1] <= 0) {
            fallSpeed = 8;
            menuY = 8;
        } else {
            fallSpeed = 8;
            menuY = 8;
        }
        try {
            switch (loadStep) {
                case 0:
                    for (int slot = 0; slot < 20; slot++) {
                        slots[slot].next = null;
                    }
                    break;
                case 1:/*清理资源*/
                    releaseLevelImages();
                    break;
                case 15:
                    initLoadingSprites();
                    clearSmallImages();
                    releaseMidImages();
                    freeCharacterImages();
                    releaseHudImages();
                    releaseItemImages();
                    if (hasNextWave) {
                        stopMusic();
                    }
                    clearSprites();
                    break;
                case 17:
                    commitStringIndex();
                    releaseResources();
                    break;
                case 18:
                    // The database is reloaded only when bit 1 of scrollX is set. buildBarrageTables
                    // runs either way.
                    if ((scrollX & 2) != 0) {
                        loadDatabase();
                    }
                    buildBarrageTables();
                    break;
                case 19:
                    // The first entry into level 0 from state 0, outside battleMode, with
                    // levelTable[0][1] not yet positive, is redirected to state 8.
                    if (gameState == 0 && levelTable[currentLevel2][1] <= 0 && currentLevel2 == 0 && !battleMode) {
                        gameState = 8;
                        setViewport(2997, 0, 5, 5, 0);

                    }
                    break;
                case 20:
                    // loadStageScript must run before currentScript is read below. For state 10 it yields
                    // an empty table, which is why the map ids are -1 instead.
                    loadStageScript(gameState);
                    // A nonzero clearedFlags[0] drops the character art. Otherwise it is loaded if
                    // either part is missing.
                    if (clearedFlags[0] != 0) {
                        if (characterImage != null || characterSprite != null) {
                            characterImage = null;
                            characterSprite = null;
                        }
                    } else if (characterImage == null || characterSprite == null) {
                        try {
                            characterImage = Image.createImage("/character.png");
                            characterSprite = new ModelData(33, 33, -1, characterImage, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ex.getMessage();
                        }
                    }
                    // State 1 sets both cleared flags to 1 and saves at once. clearedFlags needs
                    // at least two entries.
                    if (gameState == 1) {
                        darkMode = true;
                        for (int i = 0; i < 2; i++) {
                            if (!darkMode) {
                                clearedFlags[i] = 0;
                            } else {
                                clearedFlags[i] = 1;
                            }
                        }
                        syncRecordStore(true, 0);
                    }
                    int n = 0;
                    int n2 = 0;
                    if (gameState == 10) {
                        n = -1;
                        n2 = -1;
                    } else {
                        n = currentScript[0][8];
                        n2 = currentScript[1][8];
                    }
                    loadMapImage(n, n2);
                    break;
                case 21:
                    loadMenuImages();
                    break;
                case 22:
                    if (gameState != 10) {
                        loadItemImages();
                    }
                    break;
                case 23:
                    if (gameState != 10) {
                        loadSystemButtons();
                    }
                    break;
                case 24:
                    resetCounter();
                    break;
                case 25:
                    // The checks run in order, and a later match overwrites an earlier one. State
                    // 10 gets 9. State 8 gets 2 and then 3. State 9 gets 3.
                    if (hasNextWave) {
                        releaseSound(currentMusic);
                        if (gameState == 10) {
                            currentMusic = 9;
                        }
                        if (gameState % 4 == 0) {
                            currentMusic = 2;
                        }
                        if (gameState % 4 == 1 || gameState == 8 || gameState == 9) {
                            currentMusic = 3;
                        }
                        if (gameState % 4 == 2 && gameState != 10) {
                            currentMusic = 4;
                        }
                        if (gameState % 4 == 3) {
                            currentMusic = 5;
                        }
                        // State 8 picks a track but starts no music. Sound 6 is loaded in every
                        // case.
                        if (gameState != 8) {
                            loadAndPlayMusic(currentMusic, -1);
                        }
                        loadSound(6);
                    } else {
                        releaseSound(currentMusic);
                        if (gameState == 10) {
                            currentMusic = 9;
                        }
                        if (gameState % 4 == 0) {
                            currentMusic = 2;
                        }
                        if (gameState % 4 == 1 || gameState == 8 || gameState == 9) {
                            currentMusic = 3;
                        }
                        if (gameState % 4 == 2 && gameState != 10) {
                            currentMusic = 4;
                        }
                        if (gameState % 4 == 3) {
                            currentMusic = 5;
                        }
                        loadSound(6);
                    }
                    break;
                case 26:
                    // Entering state 0 unlocks column 0 of the first two levelTable rows.
                    if (gameState == 0) {
                        levelTable[0][0] = 1;
                        levelTable[1][0] = 1;
                    }
                    LevelData player = slots[17].next;
                    player.tick = 0;
                    // If the level's entry for this state is still locked, the four flags of its
                    // type are cleared. The player's hp is set back to maxHp either way.
                    if (levelTable[currentLevel2][0] == 0) {
                        LevelData.stats[player.kind][0] = 0;
                        LevelData.stats[player.kind][2] = 0;
                        LevelData.stats[player.kind][1] = 0;
                        LevelData.stats[player.kind][3] = 0;
                    }
                    player.hp = maxHp;
                    break;
                case 27:
                    LevelData helper = slots[18].next;
                    LevelData helperShot;
                    // Both ticks are reset only when slots 18 and 19 both hold a level.
                    if ((helperShot = slots[19].next) != null && helper != null) {
                        helper.tick = 0;
                        helperShot.tick = 0;
                    }
                    break;
                case 32:
                    changeState((byte) 10);
                    setPendingState((byte) 0);
                    break;
            }
            loadStep++;
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
    }

  /**
   * Selects the table for state b and copies the first 11 columns of each row into currentScript.
   * Every row must have at least 11 entries. A state with no case, such as 10, gives zero rows.
   * Column 0 of each row is also kept in scores. Afterwards the per-level state is reset.
   */
  private static void loadStageScript(byte b) {

    int[][] array = new int[0][0];

        switch (b) {
            case 0:
                array = stageScript0;/*关卡数据载入*/
                break;
            case 1:
                array = stageScript1;
                break;
            case 2:
                array = stageScript2;
                break;
            case 3:
                array = stageScript3;
                break;
            case 4:
                array = stageScript4;
                break;
            case 5:
                array = stageScript5;
                break;
            case 6:
                array = stageScript6;
                break;
            case 7:
                array = stageScript7;
                break;
            case 8:
                array = stageScript8;
                break;
            case 9:
                array = stageScript9;
                break;
        }
        // Both references are cleared before allocating, so the old arrays can be collected first
        // on low memory.
        currentScript = null;
        scriptKinds = null;
        currentScript = new int[array.length][11];
    scriptKinds = new int[array.length];

        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < 11; ++j) {
                currentScript[i][j] = array[i][j];
            }
            scriptKinds[i] = currentScript[i][0];
        }
        resetState();

    }

  /**
   * Resets cursors, dialogs and animation counters. In state 10 the kill, death, coin, score,
   * selection and boss counters are kept.
   */
  private static void resetState() {
        cursorStart = 0;
        cursorEnd = 0;
        cursorPos = 0;
        lastScriptEntry = 0;
        scriptedTicks = 0;
        scriptPos = 0;
        autoFire = 0;
        itemSelected = false;
        abort = false;
        bannerReady = false;
        scripted = false;
        bossSpawned = false;
        drawBorder = true;
        pageIndex = 0;
        pageCount = 0;
        confirmDialog = false;
        cancelDialog = false;
        if (gameState != 10) {
            killCount = 0;
            deathCount = 0;
            coinCount = 0;
            selectionRow = 0;
            levelScore = 0;
            menuIdle = true;
            animCounter = 0;
            bossHits = 0;
        }
        playTime = 0;
        cameraX = 0;
        frameCount = 0;
        scrollEnabled = 1;
        allowAttack = true;
        allowMove = true;
        dragging = false;
    flashing = false;
        menuStep = 0;
        hitByEnemy = false;
        hitByBullet = false;
        blockTicks = 0;
        savedPlayerX = 0;
        savedPlayerY = 0;
        savedPlayerHp = 0;

    }

  /**
   * When leftSprites is set, rightSprites must also be set, and both need at least 6 entries.
   * tempSprite must be set whenever tempImage is.
   */
  private static void releaseResources() {

    if (leftSprites != null) {
            for (int n9 = 0; n9 < 6; ++n9) {
                if (leftSprites[n9] != null) {
                    leftSprites[n9].dispose();
                    leftSprites[n9] = null;
                }
                if (rightSprites[n9] != null) {
                    rightSprites[n9].dispose();
                    rightSprites[n9] = null;
                }
            }
            leftSprites = null;
            rightSprites = null;
        }
        if (rainSprite != null) {
            rainSprite.dispose();
            rainSprite = null;
        }
        if (tempImage != null) {
            tempImage = null;
            tempSprite.dispose();
            tempSprite = null;
        }
        // Nulling only drops references. The gc call asks for the memory to be reclaimed now,
        // before the next images load.
        System.gc();

    }

  /**
   * Plays three animations in sequence at (88, 156): loadingIntroSprite, then ornamentSprite, then
   * loadingOutroSprite. It returns early until all three are created. When all finish, it hides sceneNode
   * and sets its status to 1, which processInput reacts to.
   */
  static void drawStartup(Graphics graphics, SceneNode sceneNode) {
        if (loadingIntroSprite == null || ornamentSprite == null || loadingOutroSprite == null) {
            return;
        }
        if (!loadingIntroSprite.finished) {
            // A new value is picked on every frame of the first animation. The last one picked
            // stays fixed for the text drawn in the second phase.
            shakeOffset = randomRange(2859, 2873);
            fillClippedRect(graphics, 0, 0, 0, CANVAS_W, CANVAS_H);
            loadingIntroSprite.draw(graphics, 88, 156);
            loadingIntroSprite.update();
        }
        if (loadingIntroSprite.finished && !ornamentSprite.finished) {
            fillClippedRect(graphics, 0, 0, 0, CANVAS_W, CANVAS_H);
            // The two triangles mirror each other around x = 87, on either side of the centre.
            fillTriangleColored(graphics, 0, 52, 109, 62, 98, 62, 122);
            fillTriangleColored(graphics, 0, 122, 109, 112, 98, 112, 122);
            ornamentSprite.draw(graphics, 88, 156);
            ornamentSprite.update();
            loadingIntroSprite.draw(graphics, 88, 156);
            // The text is drawn black at (89, 151), then white at (88, 150), giving a one-pixel
            // shadow.
            drawWrappedText(backBuffer, shakeOffset, 89, 151, 17, 0, 9, 0);
            drawWrappedText(backBuffer, shakeOffset, 88, 150, 17, 0xffffff, 9, 0);
        }
        if (!loadingOutroSprite.finished && loadingIntroSprite.finished && ornamentSprite.finished) {
            loadingOutroSprite.draw(graphics, 88, 156);
            loadingOutroSprite.update();
        }
        if (loadingOutroSprite.finished && loadingIntroSprite.finished && ornamentSprite.finished && sceneNode != null) {
            sceneNode.visible = false;
            sceneNode.status = 1;
        }
    }

    /**
     * Plays loadingOutroSprite until it finishes, then clears introPlaying. loadingOutroSprite must not be null.
     */
    private static void drawSplash(Graphics graphics) {
        if (!loadingOutroSprite.finished) {
            loadingOutroSprite.draw(graphics, 88, 156);
            loadingOutroSprite.update();
        } else {
            introPlaying = false;
      }
    }

  private static void updateSplash() {
        // After 92 splash ticks, scrollY alternates between -3 and +3 each call. Its net value
        // stays within 3 of where it started, giving a jitter.
        if (titleTimer > 92) {
            bobCounter++;
      if (bobCounter % 2 == 0) {
                scrollY -= 3;
            } else {
                scrollY += 3;
            }
            cardWidget.update();
        }
        // && binds tighter than ||. The key only counts once loadingOutroSprite has finished, but more than
        // 60 frames ends the splash regardless.
        if (fadeStep > 60 || isKeyPressed(64) && loadingOutroSprite.finished) {/*按键*/
            fadingOut = true;
            // Assets are loaded only on the first exit, while splashImage is null. If createImage
            // throws, the sprites below are still built, with a null image.
            if (splashImage == null) {
                try {
                    loadSystemButtons();
                    splashImage = Image.createImage("/splashAnim");
                    keyImage = Image.createImage("/key.png");/*按键图片*/
                    mainBgImage = Image.createImage("/Main_Bg.png");/*背景图片*/
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ex.getMessage();
                }

                keySprite = new ModelData(30, 30, -1, keyImage, false);
                dialogPanel = new ModelData(2, 2, 0, splashImage, true);
                dialogPanel.setAnimation(0);
            }
            System.gc();
            changeState((byte) 6);
            clearSmallImages();
        }
    }

  /**
   * Like runStageLoadStep, it advances loadStep after every call, including steps with no case. Step 4
   * creates the overlay scene, and step 18 starts the intro and switches to screen state 20.
   */
  private static void loadSceneAssets() {

        switch (loadStep) {
            case 0:
                try {
                    opBackgroundImage = Image.createImage("/OP_BackGround.png");
                    cardImage = Image.createImage("/OP_FRONT.png");
          rainImage0 = Image.createImage("/rain0.png");
          rainImage1 = Image.createImage("/rain1.png");
          rainImage2 = Image.createImage("/rain2.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ex.getMessage();
                }
                // cardWidget is built even if loading cardImage failed above.
                cardWidget = new ModelData(34, 34, 0, cardImage, false);
                cardWidget.setAnimation(0);
                break;
            case 3:
                if (null != opImage) {
                    opImage = null;
                }
                break;
            case 4:
                overlayScreen = SceneNode.acquire();
                overlayScreen.setType(29);
                overlayScreen.visible = true;
                overlayScreen.releaseOnCancel = true;
                break;
            case 18:
                introPlaying = true;

                if (hasNextWave) {
                    releaseSound(currentMusic);
                    loadAndPlayMusic(0, -1);
                } else {
                    releaseSound(currentMusic);
                    currentMusic = 0;
                }
                changeState((byte) 20);
                break;
        }
        loadStep++;
    }

  /**
   * Runs only the first two phases of the startup sequence, without clearing the full screen. Only
   * the text band between the triangles is filled.
   */
  private static void drawTransition(Graphics graphics) {
    if (!loadingIntroSprite.finished) {
            loadingIntroSprite.draw(graphics, 88, 156);
            loadingIntroSprite.update();
        }
        if (loadingIntroSprite.finished && !ornamentSprite.finished && !loadingOutroSprite.finished) {
      fillClippedRect(graphics, 0, 62, 98, 50, 24);
      fillTriangleColored(graphics, 0, 52, 109, 62, 98, 62, 122);
            fillTriangleColored(graphics, 0, 122, 109, 112, 98, 112, 122);
            ornamentSprite.draw(graphics, 88, 156);
            ornamentSprite.update();
            drawWrappedText(backBuffer, shakeOffset, 89, 151, 17, 0, 9, 0);
      drawWrappedText(backBuffer, shakeOffset, 88, 150, 17, 0xffffff, 9, 0);
    }
    }

  private static void drawEnteringGame(Graphics graphics) {

    fillClippedRect(graphics, 0, 0, 0, CANVAS_W, CANVAS_H);
        drawStringColored(graphics, "正在进入游戏...", 88, 104, 65, 0xffffff);
    }

    /**
     * All three transition variants draw the same thing onto the back buffer.
     */
    private static void drawTransitionOne() {
      drawTransition(backBuffer);
    }

  private static void drawTransitionTwo() {

    drawTransition(backBuffer);
  }

  private static void drawTransitionThree() {

    drawTransition(backBuffer);
  }

  /**
   * The four armor sprites share armorImage2 and differ only by animation index 2 to 5. A failed
   * load leaves the later fields unset.
   */
  private static void loadInterfaceImages() {
        try {
            interfaceImage = Image.createImage("/interface.png");
            interfaceSprite = new ModelData(35, 35, -1, interfaceImage, true);
      armorImage2 = Image.createImage("/install_armor_1.png");
            armorRowSprite = new ModelData(29, 29, -1, armorImage2, true);
            armorRowSprite.setAnimation(2);
            armorHighlight0 = new ModelData(29, 29, -1, armorImage2, true);
            armorHighlight0.setAnimation(3);
            armorHighlight1 = new ModelData(29, 29, -1, armorImage2, true);
            armorHighlight1.setAnimation(4);
            armorHighlight2 = new ModelData(29, 29, -1, armorImage2, true);
            armorHighlight2.setAnimation(5);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
      }
    }

  /**
   * Clearing these references lets the shared image be collected only once all the sprites that
   * use it are gone too.
   */
  private static void freeArmorImages() {
    if (armorImage2 != null) {
            armorImage2 = null;
        }
        if (armorRowSprite != null) {
            armorRowSprite = null;
        }
        if (armorHighlight0 != null) {
            armorHighlight0 = null;
        }
        if (armorHighlight1 != null) {
            armorHighlight1 = null;
        }
        if (armorHighlight2 != null) {
            armorHighlight2 = null;
        }

    }

  /**
   * selArmorSprite loops its animation 0 from sel_armor.png.
   */
  private static void loadCharacterImages() {
        try {
            characterImage = Image.createImage("/character.png");
            // 角色
      characterSprite = new ModelData(33, 33, -1, characterImage, false);

            bgImage = Image.createImage("/BG.png");
      selArmorImage = Image.createImage("/sel_armor.png");
      selArmorSprite = new ModelData(27, 27, -1, selArmorImage, true);
            selArmorSprite.setAnimation(0);
            selArmorSprite.loop = true;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
      }
    }

  private static void freeCharacterImages() {
    if (characterImage != null) {
            characterImage = null;
        }
        if (characterSprite != null) {
            characterSprite = null;
      }
    if (bgImage != null) {
            bgImage = null;
        }
    if (selArmorImage != null) {
            selArmorImage = null;
        }
    if (selArmorSprite != null) {
            selArmorSprite = null;
        }
    }

  /**
   * All nine sprites share florilegium.png, using animation indices 1 to 9.
   */
  private static void loadFlorilegiumImages() {
        try {
            florilegiumImage = Image.createImage("/florilegium.png");
      florilegiumBgImage = Image.createImage("/Florilegium_BG.png");
      florilegiumSprite1 = new ModelData(37, 37, -1, florilegiumImage, true);
      florilegiumSprite1.setAnimation(1);
            florilegiumSprite2 = new ModelData(37, 37, -1, florilegiumImage, true);
            florilegiumSprite2.setAnimation(2);
            florilegiumSprite3 = new ModelData(37, 37, -1, florilegiumImage, true);
            florilegiumSprite3.setAnimation(3);
            florilegiumSprite4 = new ModelData(37, 37, -1, florilegiumImage, true);
            florilegiumSprite4.setAnimation(4);
            florilegiumSprite5 = new ModelData(37, 37, -1, florilegiumImage, true);
            florilegiumSprite5.setAnimation(5);
            florilegiumSprite6 = new ModelData(37, 37, -1, florilegiumImage, true);
            florilegiumSprite6.setAnimation(6);
            florilegiumSprite7 = new ModelData(37, 37, -1, florilegiumImage, true);
            florilegiumSprite7.setAnimation(7);
            florilegiumSprite8 = new ModelData(37, 37, -1, florilegiumImage, true);
            florilegiumSprite8.setAnimation(8);
            florilegiumSprite9 = new ModelData(37, 37, -1, florilegiumImage, true);
            florilegiumSprite9.setAnimation(9);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

  private static void freeFlorilegiumImages() {
    if (florilegiumImage != null) {
            florilegiumImage = null;
      }
    if (florilegiumBgImage != null) {
            florilegiumBgImage = null;
        }
        if (florilegiumSprite1 != null) {
            florilegiumSprite1 = null;
      }
        if (florilegiumSprite2 != null) {
            florilegiumSprite2 = null;
        }
        if (florilegiumSprite3 != null) {
            florilegiumSprite3 = null;
        }
        if (florilegiumSprite4 != null) {
            florilegiumSprite4 = null;
        }
        if (florilegiumSprite5 != null) {
            florilegiumSprite5 = null;
        }
        if (florilegiumSprite6 != null) {
            florilegiumSprite6 = null;
        }
        if (florilegiumSprite7 != null) {
            florilegiumSprite7 = null;
        }
        if (florilegiumSprite8 != null) {
            florilegiumSprite8 = null;
        }
        if (florilegiumSprite9 != null) {
            florilegiumSprite9 = null;
        }
    }

  /**
   * This overwrites interfaceImage and interfaceSprite, as loadInterfaceImages also does.
   * Whichever loader ran last owns those fields.
   */
  private static void loadPortImages() {
        try {
            interfaceImage = Image.createImage("/interface.png");
            interfaceSprite = new ModelData(35, 35, -1, interfaceImage, true);
      portBgImage = Image.createImage("/Port_Bg.png");
      mProtagonistImage = Image.createImage("/m_protagonist.png");
      mProtagonistSprite = new ModelData(31, 31, -1, mProtagonistImage, false);
      fProtagonistImage = Image.createImage("/f_protagonist.png");
      fProtagonistSprite = new ModelData(32, 32, -1, fProtagonistImage, false);
    } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
      }
    }

    // Releases image and sprite references so they can be garbage collected
    private static void clearImages() {
        if (interfaceImage != null) {
            interfaceImage = null;
        }
        if (interfaceSprite != null) {
            interfaceSprite = null;
        }
        if (portBgImage != null) {
            portBgImage = null;
        }
        if (mProtagonistImage != null) {
            mProtagonistImage = null;
        }
        if (mProtagonistSprite != null) {
            mProtagonistSprite = null;
        }
        if (fProtagonistImage != null) {
            fProtagonistImage = null;
        }
        if (fProtagonistSprite != null) {
            fProtagonistSprite = null;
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
            ex.printStackTrace();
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
            ex.printStackTrace();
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
            currentMusic = index;
            byteArrayInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Reads one model entry from the stream into the ModelData tables; returns false at the end marker or on error
    private static boolean readAnimation(DataInputStream dataInputStream) {
        try {
            if (dataInputStream.available() <= 0) {
                return false;
            }
            int num;
            if ((num = readNumber(dataInputStream, 3)) == 255) {
                return false;
            }
            int vertexCount = readNumber(dataInputStream, 4);
            ModelData.modules[num] = readShorts(dataInputStream, vertexCount << 2);
            int numFaces = readNumber(dataInputStream, 3);
            ModelData.frameStart[num] = new short[numFaces + 1];
            int accumVerts = 0;
            for (int i = 1; i <= numFaces; i++) {
                accumVerts += readNumber(dataInputStream, 3) * 4;
                ModelData.frameStart[num][i] = (short) accumVerts;
            }
            ModelData.frameModules[num] = readShorts(dataInputStream, accumVerts);
            ModelData.frameRect[num] = new short[numFaces];
            ModelData.frameInfo[num] = new byte[numFaces][3];
            int accumIndex = 0;
            for (int i = 0; i < numFaces; i++) {
                for (int i2 = 0; i2 < 3; i2++) {
                    ModelData.frameInfo[num][i][i2] = (byte) readNumber(dataInputStream, 3);
                }
                accumIndex += readNumber(dataInputStream, 3) * 4;
                ModelData.frameRect[num][i] = (short) (accumIndex > 0 ? accumIndex - 4 : 0);
            }
            ModelData.rects[num] = readShorts(dataInputStream, accumIndex);
            System.gc();
            int boneCount = readNumber(dataInputStream, 3);
            ModelData.animStart[num] = new short[boneCount + 1];
            int accumBones = 0;
            for (int i = 1; i <= boneCount; i++) {
                accumBones += readNumber(dataInputStream, 3);
                ModelData.animStart[num][i] = (short) accumBones;
            }
            ModelData.afFrame[num] = readBytes(dataInputStream, accumBones);
            ModelData.afTime[num] = readBytes(dataInputStream, accumBones);
            ModelData.afOffset[num] = readBytes(dataInputStream, accumBones << 1);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    // Advances and redraws the falling particles for one frame, with an occasional white flash
    private static void updateStars() {
        if (!starsInit) {
            for (int i = 0; i < 30; i++) {
                starX[i] = i * 8;
                starY[i] = randomInRange(0, 100) * CANVAS_H / 100;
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
                starY[i] += CANVAS_H;
            }
            while (starY[i] > CANVAS_H) {
                starY[i] -= CANVAS_H;
            }
            while (starX[i] > CANVAS_W) {
                starX[i] -= CANVAS_W;
            }
            while (starX[i] < 0) {
                starX[i] += CANVAS_W;
            }
            starType[i] = randomInRange(0, 3);
            switch (starType[i]) {
                case 0:
                    rainDropImage = rainImage0;
                    break;
                case 1:
                    rainDropImage = rainImage1;
                    break;
                case 2:
                    rainDropImage = rainImage2;
                    break;
                default:
                    break;
            }
            backBuffer.drawImage(rainDropImage, starX[i], starY[i], 0);
        }
        if (randomInRange(0, 50) >= 49 || loadTicks == 5 || loadTicks == 15) {
            backBuffer.setColor(16777215);
            backBuffer.fillRect(0, 0, CANVAS_W, CANVAS_H);
        }
    }

    // Returns a random integer in [min, max)
    private static int randomInRange(int min, int max) {
        if (max != min) {
            return min + (starRandom.nextInt() >>> 1) % (max - min);
        }
        return max;
    }

    // Draws one frame of the intro animation and starts the fade once the card sprite is done
    private static void paintTitleScreen(Graphics g) {
        titleTimer++;
        loadTicks++;
        if (loadTicks > 20 && loadTicks < 77) {
            titleOffset -= 4;
        }
        if (titleTimer > 60 && titleTimer < 88) {
            panelOffset -= 8;
        }
        g.drawImage(opBackgroundImage, 0, titleOffset + scrollY, 20);
        cardWidget.draw(g, 0, -278 - panelOffset + scrollY);
        blinkCounter++;
        if (blinkCounter < 20 || blinkCounter % 25 == 0) {
            drawWrappedText(g, 2952, 89, CANVAS_H, 65, 0, 9, 0);
            drawWrappedText(g, 2952, 88, 207, 65, 16777215, 9, 0);
        }
        if (blinkCounter == 25) {
            blinkCounter = 0;
        }
        updateStars();
        if (cardWidget.finished) {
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
            backBuffer.fillRect(0, 0, CANVAS_W, CANVAS_H);
        }
    }

    // Draws the purchase dialog for the current dialog state
    static void paintDialog(Graphics g, SceneNode sceneNode) {
        g.setClip(0, 0, 176, 208);
        String property = ((MIDlet) IMASTG1.instance).getAppProperty("FeeMode");
        switch (dialogState) {
            case 0:
                buttonUp.draw(g, 88, 104, 23);
                bossSprite.draw(g, 88, 104, 13);
                if (gameMode == 0) {
                    int y = 25;
                    if (property != null && property.equals("1")) {
                        for (int i = 3062; i < 3069 && i <= 3068; i++) {
                            drawStringResource(g, i + cursorPositions[sceneNode.cursorSlot], 93, y, 17, 16777215);
                            y += Metrics.lineHeight;
                        }
                    } else if (purchaseFlags[0] == 1) {
                        for (int i = 3018; i < 3025 && i <= 3024; i++) {
                            drawStringResource(g, i + cursorPositions[sceneNode.cursorSlot], 93, y, 17, 16777215);
                            y += Metrics.lineHeight;
                        }
                    } else {
                        for (int i = 3011; i < 3018 && i <= 3017; i++) {
                            drawStringResource(g, i + cursorPositions[sceneNode.cursorSlot], 93, y, 17, 16777215);
                            y += Metrics.lineHeight;
                        }
                    }
                }
                if (gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 1) {
                    int y = 25;
                    for (int i = 3025; i < 3032 && i <= 3031; i++) {
                        drawStringResource(g, i + cursorPositions[sceneNode.cursorSlot], 93, y, 17, 16777215);
                        y += Metrics.lineHeight;
                    }
                }
                if (gameMode == 5 || gameMode == 6) {
                    int y = 25;
                    for (int i = 3032; i < 3039 && i <= 3038; i++) {
                        drawStringResource(g, i + cursorPositions[sceneNode.cursorSlot], 93, y, 17, 16777215);
                        y += Metrics.lineHeight;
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
                if (fadeActive) {
                    buttonUp.draw(g, 88, 104, 23);
                    bossSprite.draw(g, 88, 104, 13);
                    fadeActive = false;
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
                drawStringResource(g, 3045, 88, 84 + Metrics.lineHeight, 17, 16777215);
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
        LevelData next = sceneNode.topItem;
        int count = 0;
        while (count < sceneNode.itemCount && next != null) {
            drawStringResource(g, next.kind + 2815, left + (width >> 1), 0, 17, 0);
            next = next.next;
            count++;
        }
        if (sceneNode.cursorItem != null) {
            drawWrappedText(g, sceneNode.cursorItem.kind + 2815, left + (width >> 1), 0, 17, 16768274, 9, 3);
        }
    }

    // Processes cursor navigation and selection on a list node
    static void updateSelection(SceneNode sceneNode) {
        SceneNode sceneNode2;
        if ((sceneNode2 = sceneNode.children[0]).status == -1) {
            sceneNode2.status = 0;
            sceneNode2.clearChildren();
            sceneNode2.parent = sceneNode;
            sceneNode.cursorItem = cursorSprite.next;
            sceneNode.topItem = sceneNode.cursorItem;
            return;
        }
        int previous = cursorPositions[sceneNode.cursorSlot];
        int current = cycleCursor(sceneNode.cursorSlot, sceneNode.itemCount, isKeyPressed(sceneNode.navKeys[0]), isKeyPressed(sceneNode.navKeys[1]), isKeyPressed(sceneNode.navKeys[2]), sceneNode.wrapCursor);
        if (previous < current) {
            sceneNode.cursorItem = sceneNode.cursorItem.next;
            return;
        }
        if (previous > current) {
            sceneNode.cursorItem = sceneNode.cursorItem.prev;
            return;
        }
        if (isKeyPressed(524288)) {
            sceneNode.status = -1;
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
            currentState.status = 0;
            dialogState = 0;
            changeState((byte) 10);
        }
        if (gameMode == 5) {
            sceneNode.dismiss();
            currentState.status = 0;
            dialogState = 0;
            sprite.hp = -100;
            changeState((byte) 10);
        }
        if (gameMode == 1 || gameMode == 6) {
            sceneNode.dismiss();
            currentState.status = 0;
            dialogState = 0;
            changeState((byte) 10);
        }
        if (gameMode == 3) {
            sceneNode.dismiss();
            currentState.status = 0;
            dialogState = 0;
        }
        if (gameMode == 0) {
            sceneNode.dismiss();
            currentState.status = 0;
            dialogState = 0;
        }
        if (gameMode == 2) {
            sceneNode.dismiss();
            currentState.status = 0;
            dialogState = 0;
        }
    }

    // Updates one frame of the purchase dialog: builds the SMS, handles keys and grants the reward
    static void updateGameLogic(SceneNode sceneNode) {
        SceneNode currentState = sceneNode.children[0];
        LevelData sprite = slots[17].next;
        String property = ((MIDlet) IMASTG1.instance).getAppProperty("FeeMode");
        if (currentState.status == 2) {
            currentState.dismiss();
            currentState.status = 0;
        }
        if (currentState.status == 1) {
            cursorPositions[sceneNode.cursorSlot] = 0;
            resetLevel(sceneNode);
        }
        if (property != null && property.equals("1")) {
            smsUrl = "sms://10600000000001";
            if (gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4) {
                smsPending = 1;
                smsText = audioManager.a(smsIndexes[1], 91)[0];
            } else if (gameMode == 5 || gameMode == 6) {
                smsPending = 1;
                smsText = audioManager.a(smsIndexes[2], 91)[0];
            } else if (gameMode == 0) {
                smsPending = 1;
                smsText = audioManager.a(smsIndexes[0], 91)[0];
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
            cycleCursor(sceneNode.cursorSlot, smsPending, isKeyHeld(16388), isKeyHeld(258), isKeyPressed(264224), false);
        }
        if (cursorPositions[sceneNode.cursorSlot] > smsPending - 2) {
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
                        fadeActive = true;
                    }
                    if (isKeyPressed(524288)) {
                        currentState.show();
                        currentState.messageId = 3044;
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
                    audioManager.send(smsUrl, smsText);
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
                            LevelData.stats[currentLevel2][5] += 300;
                            if (LevelData.stats[currentLevel2][5] >= 9999) {
                                LevelData.stats[currentLevel2][5] = 9999;
                            }
                            LevelData.stats[sprite.kind][4] += 9;
                            if (LevelData.stats[sprite.kind][4] >= 9) {
                                LevelData.stats[sprite.kind][4] = 9;
                            }
                            sprite.hp = maxHp;
                            LevelData.stats[currentLevel2][0] = 3;
                            break;
                        case 2:
                            LevelData.stats[currentLevel2][5] += 300;
                            if (LevelData.stats[currentLevel2][5] >= 9999) {
                                LevelData.stats[currentLevel2][5] = 9999;
                            }
                            gameOver = true;
                            break;
                        case 3:
                            LevelData.stats[currentLevel2][5] += 300;
                            if (LevelData.stats[currentLevel2][5] >= 9999) {
                                LevelData.stats[currentLevel2][5] = 9999;
                            }
                            gameOver = true;
                            break;
                        case 4:
                            LevelData.stats[currentLevel2][5] += 300;
                            if (LevelData.stats[currentLevel2][5] >= 9999) {
                                LevelData.stats[currentLevel2][5] = 9999;
                            }
                            LevelData.stats[sprite.kind][4] += 9;
                            if (LevelData.stats[sprite.kind][4] >= 9) {
                                LevelData.stats[sprite.kind][4] = 9;
                            }
                            sprite.hp = maxHp;
                            LevelData.stats[currentLevel2][0] = 3;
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
                            LevelData.stats[currentLevel2][5] += 300;
                            if (LevelData.stats[currentLevel2][5] >= 9999) {
                                LevelData.stats[currentLevel2][5] = 9999;
                            }
                            LevelData.stats[sprite.kind][4] += 9;
                            if (LevelData.stats[sprite.kind][4] >= 9) {
                                LevelData.stats[sprite.kind][4] = 9;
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
                purchaseFlags[1] = 0;
                syncRecordStore(true, 0);
                resetLevel(sceneNode);
                return;
            case 4:
                if (isKeyPressed(524288)) {
                    purchaseFlags[0] = 0;
                    purchaseFlags[1] = 0;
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
            dialogTimer = code = result.a();
        }
        if (eventType == 3) {
            int code;
            if ((code = result.a()) == 0) {
                dialogOpen = true;
            } else if (code == -1) {
                dialogOpen = false;
            }
            pendingDialog = true;
            dialogTimer = code;
        }
    }

    // Dismisses the node and clears the exit counter when the mbox check returns false
    public static void updateServiceWait(SceneNode sceneNode) {
        if (!g.a()) {
            sceneNode.dismiss();
            exitCount = 0;
        }
    }

    // Reports an event id to the mbox service
    private static void reportEvent(int id) {
        mboxService.a(1, id);
    }

    /**
     * Per-frame update of a screen node whose child list is [hud, dialog, scene].
     */
    public static void updateDialog(SceneNode node) {
        SceneNode hud    = node.children[0];
        SceneNode dialog = node.children[1];
        SceneNode scene3 = node.children[2];

        if (pendingDialog) {
            if (dialogOpen) { dialog.visible = true; dialog.show(); }
            else    { scene3.visible = true; scene3.show(); }
            pendingDialog = false;
            dialogOpen = false;
        }

        // Status 1 lasts one frame: it is set after a selection and cleared on the next update.
        if (node.status == 1) {
            node.status = 0;
            return;
        }

        if (node.selection >= 0) {
            // Exit counts 2 and 3 show the HUD and report event 0x0A instead of taking the
            // selection.
            if (exitCount == 2 || exitCount == 3) {
                hud.show();
                reportEvent(0x0A);
                return;
            }

            mboxService.a(choiceIds[currentLevel2], "", 0, 0, "", "", "");
            System.currentTimeMillis();
            node.status = 1;

        } else if (node.status == -1) {
            node.dismiss();
            exitCount = 0;
        }
    }

    // ------------------------------------------------------------------
    // string table: strings holds the loaded texts and stringCount is the first
    // free index.
    // ------------------------------------------------------------------
    private static void readStrings(DataInputStream in) {
        int count = 0;
        try {
            count = in.readShort();
            // The header holds count two-byte lengths, read into recordBufA; counts above 4096 or
            // strings longer than 8192 bytes overflow the buffers.
            in.readFully(recordBufA, 0, count * 2);
            for (int i = 0; i < count; i++) {
                short len = readShort(recordBufA, i << 1);
                in.readFully(recordBufB, 0, len);
                // Strings are appended at stringCount, so several loads stack up in one table of 0x2800
                // entries.
                strings[stringCount] = new String(recordBufB, 0, len, "UTF-8");
                stringCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    private static void initStrings() {
        strings     = new String[0x2800];
        baseStringCount    = 0;
        stringCount       = 0;
    }

    private static int textWidthInChars(int stringId) {
        return textWidth(stringId) / Metrics.cjkWidth;
    }

    /**
     * Rolls the free index back to the saved count, dropping strings loaded since the save.
     */
    private static void commitStringIndex() { stringCount = baseStringCount; }

    private static String getString(int offset) { return strings[offset]; }

    // Updates every sprite in the list headed by slot 11.
    private static void updateAllEnemies() {
        // The next link is read before updating because updateSprite may free the node.
        for (LevelData n = slots[0xB].next; null != n; ) {
            LevelData next = n.next;
            updateSprite(n);
            n = next;
        }
    }

    /**
     * Integer square root, computed two bits at a time.
     */
    private static long isqrt(long v) {
        long res = 0L;
        // The highest even bit of a long; each pass settles one result bit. isqrt(50) gives 7.
        long one = 1L << 62;
        while (one > 0L) {
            if (v >= res + one) { v -= res + one; res = (res >> 1) + one; }
            else res >>= 1;
            one >>= 2;
        }
        return res;
    }

    private static void updateSprite(LevelData enemy) {

        LevelData player = slots[0x11].next; // aiming target

        // On the first tick the node takes its saved start position before anything moves it.
        if (enemy.tick == 0) {
            enemy.actor.x = enemy.homeX;
            enemy.actor.y = enemy.homeY;
        }

        // A sprite outside the bounds is freed at once and gets no script, movement or tick update
        // this frame.
        if (isOutOfBounds(enemy)) {
            enemy.detach();
            enemy.release();
            return;
        }
        enemy.tick++;
        enemy.step++;

        // When step reaches period the script cycle restarts from step 0 and rowStart returns to
        // the first entry.
        if (enemy.step == enemy.period) {
            enemy.step = 0;
            rowStart = 0;
        } else {
            int k;
            // The stage checks repeat for all five thresholds; k picks which threshold gates the
            // firing of entries below.
            for (k = 0; k < 5; k++) {
                if (enemy.step == enemy.thresholds[0]) {
                    rowStart = 0;
                    if (enemy.barrageId0 != -1) {
                        enemy.rowEnd = barrageTable[enemy.barrageId0][1];
                    }
                } else if (enemy.step == enemy.thresholds[1]) {
                    if (enemy.barrageId0 != -1) {
                        rowStart = barrageTable[enemy.barrageId0][1];
                    }
                    if (enemy.barrageId1 != -1) {
                        enemy.rowEnd = barrageTable[enemy.barrageId1][1] + rowStart;
                    }
                } else if (enemy.step == enemy.thresholds[2]) {
                    if (enemy.barrageId1 != -1) {
                        rowStart = barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1];
                    }
                    if (enemy.barrageId2 != -1) {
                        enemy.rowEnd = barrageTable[enemy.barrageId2][1] + rowStart;
                    }
                } else if (enemy.step == enemy.thresholds[3]) {
                    if (enemy.barrageId2 != -1) {
                        rowStart = barrageTable[enemy.barrageId2][1] + barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1];
                    }
                    if (enemy.barrageId3 != -1) {
                        enemy.rowEnd = barrageTable[enemy.barrageId3][1] + rowStart;
                    }
                } else if (enemy.step == enemy.thresholds[4]) {
                    if (enemy.barrageId3 != -1) {
                        rowStart = barrageTable[enemy.barrageId3][1] + barrageTable[enemy.barrageId2][1] + barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1];
                    }
                    if (enemy.barrageId4 != -1) {
                        enemy.rowEnd = barrageTable[enemy.barrageId4][1] + rowStart;
                    }
                } else if (enemy.thresholds[1] == -1 && enemy.step >= enemy.thresholds[0] + enemy.data[7]) {
                    enemy.rowEnd = 0;
                }
                // Stage bounds are cumulative: the entries of slot N begin after the counts of
                // slots 0 to N-1. With counts 3 and 2, stage 2 reads rows 3 and 4, so row offsets
                // start at 3 * 12.
                if (enemy.barrageId0 != -1 && enemy.step > enemy.thresholds[0] && enemy.step < enemy.thresholds[0] + enemy.data[7]) {
                    rowStart = 0;
                } else if (enemy.barrageId1 != -1 && enemy.step > enemy.thresholds[1] && enemy.step < enemy.thresholds[1] + enemy.data[barrageTable[enemy.barrageId0][1] * 12 + 7]) {
                    rowStart = barrageTable[enemy.barrageId0][1];
                } else if (enemy.barrageId1 != -1 && enemy.data[barrageTable[enemy.barrageId0][1] * 12 + 7] != 0 && enemy.step >= enemy.thresholds[1] + enemy.data[barrageTable[enemy.barrageId0][1] * 12 + 7] && enemy.barrageId2 == -1) {
                    rowStart = enemy.rowEnd;
                } else if (enemy.barrageId2 != -1 && enemy.step > enemy.thresholds[2] && enemy.step < enemy.thresholds[2] + enemy.data[(barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1]) * 12 + 7]) {
                    rowStart = barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1];
                } else if (enemy.barrageId2 != -1 && enemy.data[(barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1]) * 12 + 7] != 0 && enemy.step >= enemy.thresholds[2] + enemy.data[(barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1]) * 12 + 7] && enemy.barrageId3 == -1) {
                    rowStart = enemy.rowEnd;
                } else if (enemy.barrageId3 != -1 && enemy.step > enemy.thresholds[3] && enemy.step < enemy.thresholds[3] + enemy.data[(barrageTable[enemy.barrageId2][1] + barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1]) * 12 + 7]) {
                    rowStart = barrageTable[enemy.barrageId2][1] + barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1];
                } else if (enemy.barrageId3 != -1 && enemy.data[(barrageTable[enemy.barrageId2][1] + barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1]) * 12 + 7] != 0 && enemy.step >= enemy.thresholds[3] + enemy.data[(barrageTable[enemy.barrageId2][1] + barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1]) * 12 + 7] && enemy.barrageId4 == -1) {
                    rowStart = enemy.rowEnd;
                } else if (enemy.barrageId4 != -1 && enemy.step > enemy.thresholds[4] && enemy.data[(barrageTable[enemy.barrageId3][1] + barrageTable[enemy.barrageId2][1] + barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1]) * 12 + 7] != 0 && enemy.step < enemy.thresholds[4] + enemy.data[(barrageTable[enemy.barrageId3][1] + barrageTable[enemy.barrageId2][1] + barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1]) * 12 + 7]) {
                    rowStart = barrageTable[enemy.barrageId3][1] + barrageTable[enemy.barrageId2][1] + barrageTable[enemy.barrageId1][1] + barrageTable[enemy.barrageId0][1];
                }

                // each script entry takes 12 shorts in data
                for (int i = rowStart; i < enemy.rowEnd; i++) {
                    int row = i * 12;
                    if (enemy.data[row + 8] == 1 && enemy.step >= enemy.thresholds[k] && enemy.thresholds[k] != -1) {
                        short id;
                        // Entries with id -1 skip aiming on frames where tick is not a multiple of
                        // step and instead copy the last computed aimAngle into the source's
                        // table; step is nonzero here because it was just incremented and reset
                        // only when it reaches period.
                        if ((id = enemy.data[row + 0]) == -1 && enemy.tick % enemy.step != 0) {
                            if (id == -1) {
                                enemy.source.data[row + 10] = (short) aimAngle;
                            }
                        } else {
                            int dx = Math.abs(player.actor.x - enemy.actor.x);
                            int dy = Math.abs(player.actor.y - enemy.actor.y);
                            // The squared distance is computed in int before widening, so large
                            // offsets overflow.
                            int distance = (int) isqrt(dx * dx + dy * dy);

                            int aimOffset;
                            if (enemy.data[row + 11] == 0) {
                                aimOffset = 0;
                            } else {
                                aimOffset = enemy.data[row + 11] * -1;
                            }
                            // dx * 360 / distance grows with the horizontal share of the distance: dx
                            // 30, dy 40 gives distance 50 and 30 * 360 / 50 = 216, before the entry's
                            // offset in column 11 is subtracted.
                            aimAngle = dx * 360 / Math.max(distance, 1) + aimOffset;

                            if (player.actor.x < enemy.actor.x - 10) {
                                aimAngle = -aimAngle;
                                enemy.data[row + 10] = (short) aimAngle;
                            }

                            if (player.actor.y < enemy.actor.y) {
                                // When the target is above, this replaces any sign flip made by
                                // the left-of check, so both adjustments can apply in turn on one
                                // angle.
                                aimAngle = -(1023 + aimAngle);
                                enemy.data[row + 10] = (short) aimAngle;
                            }

                            // Column 10 always ends up with the final aimAngle; the stores inside
                            // the two checks above are overwritten here.
                            enemy.data[row + 10] = (short) aimAngle;
                        }
                    } else if (enemy.data[row + 8] == 0) {
                        aimAngle = 0;
                    }

                    // Column 7 is a repeat period: with period 6 and phase 2 in column 5, the
                    // entry fires on steps 2, 8, 14 and so on once its threshold is reached, for
                    // the last threshold passed only; period 0 fires once, exactly at the threshold.
                    if (enemy.data[row + 7] > 0) {
                        int cyclePos = enemy.step % enemy.data[row + 7];
                        short firePhase = enemy.data[row + 5];

                        if (enemy.step >= enemy.thresholds[k] && enemy.thresholds[k] != -1 && (k == 4 || enemy.thresholds[k + 1] == -1 || enemy.step < enemy.thresholds[k + 1]) && cyclePos == firePhase) {
                            enemy.x = enemy.actor.x - enemy.data[row + 1];
                            enemy.y = enemy.actor.y - enemy.data[row + 2];
                            enemy.angle = enemy.data[row + 3] - aimAngle;

                            // Angles are kept within 0..2047: 2047 is added to a negative value,
                            // or taken away from one above 2047.
                            if (enemy.angle < 0) {
                                enemy.angle = 2047 + enemy.angle;
                            } else if (enemy.angle > 2047) {
                                enemy.angle -= 2047;
                            }

                            enemy.speed = enemy.data[row + 4];
                            enemy.shotDelay = enemy.data[row + 5];
                            enemy.shotRadius = enemy.data[row + 6];
                            enemy.shotBarrage = enemy.data[row + 0];

                            spawnFromTemplate(enemy, enemy.shotBarrage);
                        }
                    } else if (enemy.step == enemy.thresholds[k] && enemy.thresholds[k] != -1 && enemy.data[row + 7] == 0) {
                        enemy.x = enemy.actor.x - enemy.data[row + 1];
                        enemy.y = enemy.actor.y - enemy.data[row + 2];
                        enemy.angle = enemy.data[row + 3];
                        enemy.speed = enemy.data[row + 4];
                        enemy.shotDelay = enemy.data[row + 5];
                        enemy.shotRadius = enemy.data[row + 6];
                        enemy.shotBarrage = enemy.data[row + 0];

                        spawnFromTemplate(enemy, enemy.shotBarrage);
                    }
                }
            }
        }

        moveSprite(enemy);
        enemy.actor.update();
        enemy.actor.setPosition(enemy.actor.x, enemy.actor.y);

        // An exit request ends only through a kind 0x35 sprite whose node has timed out and whose
        // cooldown has run down; that clears the fade and frees the sprite.
        if (killAnimPending && enemy.actor.finished && enemy.moveMode == 0x35 && enemy.hp <= 0) {
            fadeActive = false;
            killAnimPending = false;
            enemy.detach();
            enemy.release();
        }

    }

    // Index of the last triple before the -1 terminator (or the end) of a
    // kind's movement table.
    private static int findTerminator(LevelData sprite, int from) {
        // Tables are laid out as a header followed by triples; the scan stops on -1 and steps back
        // one triple so the result is the start of the last full triple.
        int u;
        for (u = from; u < moveTable[sprite.moveMode].length; u += 3) {
            if (moveTable[sprite.moveMode][u] == -1) break;
        }
        return u - 3;
    }

    private static void moveSprite(LevelData sprite) {
        switch (moveTable[sprite.moveMode][1]) {
            case 0: {
                int dx = moveTable[sprite.moveMode][2];
                int dy = moveTable[sprite.moveMode][3];
                // Triples are (tick, dx, dy); each later triple whose tick has passed overrides
                // the velocity, so triples must be sorted by tick.
                for (int w = 4; w <= findTerminator(sprite, 4); w += 3) {
                    if (sprite.tick > moveTable[sprite.moveMode][w]) {
                        dx = moveTable[sprite.moveMode][w + 1];
                        dy = moveTable[sprite.moveMode][w + 2];
                    }
                }
                sprite.actor.x += dx;
                sprite.actor.y += dy;
                return;
            }
            case 1:
                // The sprite is clamped to x 0..176 and bounces by reversing dx.
                if (sprite.actor.x > CANVAS_W) {
                    sprite.actor.x = CANVAS_W;
                    sprite.dx = -sprite.dx;
                }
                if (sprite.actor.x < 0) {
                    sprite.actor.x = 0;
                    sprite.dx = -sprite.dx;
                }
                sprite.actor.x += sprite.dx;
                sprite.actor.y += sprite.dy;
                return;
            case 2:
                // For the first 10 ticks only vertical motion applies, always away from negative
                // dy, so the sprite always enters downward whatever the sign of dy.
                if (sprite.tick < 10) {
                    if (sprite.dy < 0) {
                        sprite.actor.y -= sprite.dy;
                        return;
                    }
                    sprite.actor.y += sprite.dy;
                    return;
                }
                if (sprite.actor.x < 58) {
                    sprite.actor.x = 58;
                    sprite.dx = -sprite.dx;
                }
                if (sprite.actor.x > 117) {
                    sprite.actor.x = 117;
                    sprite.dx = -sprite.dx;
                }
                if (sprite.actor.y < 0) {
                    sprite.actor.y = 0;
                    sprite.dy = -sprite.dy;
                }
                if (sprite.actor.y > 69) {
                    sprite.actor.y = 69;
                    sprite.dy = -sprite.dy;
                }
                sprite.actor.x += sprite.dx;
                sprite.actor.y += sprite.dy;
                // The velocity is shared through velX and velY so that case 7 sprites follow the
                // last case 2 sprite.
                velX = sprite.dx;
                velY = sprite.dy;
                return;

            case 3:
                hitFlag = true;
                sprite.detach();
                sprite.release();
                return;
            case 4:
                if (sprite.target == null || sprite.target.hp <= 0) {
                    sprite.actor.x += sprite.dx;
                    sprite.actor.y += sprite.dy;
                    if (sprite.tick % 3 == 0) {
                        chooseFrame(sprite, 11);
                        return;
                    }
                } else {
                    int slope;
                    int str;
                    int dx2 = Math.abs(sprite.actor.x - sprite.target.actor.x);
                    int dy2 = Math.abs(sprite.actor.y - sprite.target.actor.y);
                    if (dy2 > 0) {
                        // str is the vertical share of a speed of 12: str = sqrt(144 * dy^2 /
                        // (dx^2 + dy^2)), and slope = str * dx / dy gives the matching horizontal
                        // part; dx 3, dy 4 gives str 9 and slope 6.
                        str = (int) isqrt(144 * (dy2 * dy2) / (dx2 * dx2 + dy2 * dy2));
                        slope = str * dx2 / dy2;
                    } else {
                        // When dy2 is zero the target is level and the speed is set to 12 on both
                        // axes.
                        slope = 12;
                        str = 12;
                    }
                    if (sprite.tick % 3 == 0 && slope != 0 && str != 0) {
                        if (sprite.actor.x < sprite.target.actor.x) {
                            sprite.dx = slope;
                            if (sprite.actor.y < sprite.target.actor.y) {
                                sprite.dy = str;
                            } else if (sprite.actor.y > sprite.target.actor.y) {
                                sprite.dy = -str;
                            }
                        } else if (sprite.actor.x > sprite.target.actor.x) {
                            sprite.dx = -slope;
                            if (sprite.actor.y < sprite.target.actor.y) {
                                sprite.dy = str;
                            } else if (sprite.actor.y > sprite.target.actor.y) {
                                sprite.dy = -str;
                            }
                        }
                    }
                    sprite.actor.x += sprite.dx;
                    sprite.actor.y += sprite.dy;
                    // The facing adjusts only on every third tick, and only while dy is nonzero.
                    if (sprite.tick % 3 == 0 && sprite.dy != 0 && (sprite.dx / sprite.dy) * 256 > 414) {
                        if (sprite.actor.x > sprite.target.actor.x && sprite.actor.y < sprite.target.actor.y) {
                            sprite.actor.anim++;
                        } else if (sprite.actor.x < sprite.target.actor.x && sprite.actor.y > sprite.target.actor.y) {
                            sprite.actor.anim--;
                        }
                        // resetFlag is a frame held within 11..18; values that leave that range
                        // snap back to 11.
                        if (sprite.actor.anim <= 18 && sprite.actor.anim >= 11) {
                            break;
                        }
                        sprite.actor.anim = 11;
                        return;
                    } else if (sprite.tick % 3 == 0) {
                        chooseFrame(sprite, 11);
                        return;
                    }
                }
                break;
            case 5:
                if (!attackActive) {
                    sprite.actor.x += sprite.dx;
                    sprite.actor.y += sprite.dy;
                    return;
                }
                break;
            case 6:
                if (sprite.tick >= 10) {
                    // The bounce edges are pulled in by half the node size so the sprite stays
                    // wholly within 176 by 208.
                    if (sprite.actor.x >= CANVAS_W - (sprite.actor.rectW >> 1) || sprite.actor.x <= 0 + (sprite.actor.rectW >> 1)) {
                        sprite.dx = -sprite.dx;
                    }
                    if (sprite.actor.y >= CANVAS_H - (sprite.actor.rectH >> 1) || sprite.actor.y <= 0 + (sprite.actor.rectH >> 1)) {
                        sprite.dy = -sprite.dy;
                    }
                }
                sprite.actor.x += sprite.dx;
                sprite.actor.y += sprite.dy;
                return;

            case 7:
                if (sprite.tick < 10) {
                    if (sprite.dy < 0) {
                        sprite.actor.y -= sprite.dy;
                        return;
                    }
                    sprite.actor.y += sprite.dy;
                    return;
                }
                sprite.actor.x += (short) velX;
                sprite.actor.y += (short) velY;
                break;
            default:
                break;
        }
    }

    // Picks the facing frame (frame .. frame + 7) from the angle toward the target.
    private static void chooseFrame(LevelData sprite, int frame) {
        // The frame here may be replaced by later setFrame calls in the same call; only the last
        // one counts.
        if (sprite.angle < 0) {
            sprite.actor.setAnimation(frame + 7);
        }

        if (sprite.target == null || sprite.target.hp <= 0) {
            sprite.actor.setAnimation(frame + 6);
        } else {
            int distX = Math.abs(sprite.actor.x - sprite.target.actor.x);
            int distY = Math.abs(sprite.actor.y - sprite.target.actor.y);
            int dist = (int) isqrt(distX * distX + distY * distY);
            if (dist != 0) {
                sprite.angle = distX * 360 / dist;
            }
            if (sprite.target.actor.x > sprite.actor.x && sprite.target.actor.y > sprite.actor.y) {
                // cornerCount is static and never reset here, so it counts these quadrant hits
                // across all sprites and calls.
                cornerCount++;
                sprite.angle = 511 - sprite.angle;
                sprite.actor.setAnimation(frame + 5);
                if (sprite.angle > 256) {
                    if (cornerCount == 1) {
                        sprite.actor.setAnimation(frame + 4);
                    }
                    if (cornerCount == 2) {
                        sprite.actor.setAnimation(frame + 3);
                    }
                    if (cornerCount == 3) {
                        sprite.actor.setAnimation(frame + 2);
                    }
                }
            } else if (sprite.target.actor.x < sprite.actor.x && sprite.target.actor.y > sprite.actor.y) {
                sprite.angle = 511 + sprite.angle;
                cornerCount++;
                sprite.actor.setAnimation(frame + 7);
                if (sprite.angle < 256) {
                    if (cornerCount == 1) {
                        sprite.actor.setAnimation(frame + 0);
                    }
                    if (cornerCount == 2) {
                        sprite.actor.setAnimation(frame + 1);
                    }
                    if (cornerCount == 3) {
                        sprite.actor.setAnimation(frame + 2);
                    }
                }
            } else if (sprite.target.actor.x < sprite.actor.x && sprite.target.actor.y < sprite.actor.y) {
                sprite.angle = 1535 - sprite.angle;
                sprite.actor.setAnimation(frame + 7);
            } else if (sprite.target.actor.x > sprite.actor.x && sprite.target.actor.y < sprite.actor.y) {
                sprite.angle = 1535 + sprite.angle;
                sprite.actor.setAnimation(frame + 5);
            }
        }

        // The circle of 0..2047 is split into eight sectors of about 256; exact borders such as
        // 130 or 381 match no sector and keep the frame set before.
        if (sprite.angle < 130 || sprite.angle > 1917) {
            sprite.actor.setAnimation(frame + 4);
            return;
        }
        if (sprite.angle > 130 && sprite.angle < 381) {
            sprite.actor.setAnimation(frame + 3);
            return;
        }
        if (sprite.angle > 381 && sprite.angle < 641) {
            sprite.actor.setAnimation(frame + 2);
            return;
        }
        if (sprite.angle > 641 && sprite.angle < 893) {
            sprite.actor.setAnimation(frame + 1);
            return;
        }
        // A dy of zero picks the base frame whenever no earlier sector matched.
        if (sprite.angle > 893 && sprite.angle < 1153 || sprite.dy == 0) {
            sprite.actor.setAnimation(frame);
            return;
        }
        if (sprite.angle > 1153 && sprite.angle < 1405) {
            sprite.actor.setAnimation(frame + 7);
            return;
        }
        if (sprite.angle > 1405 && sprite.angle < 1665) {
            sprite.actor.setAnimation(frame + 6);
            return;
        }
        if (sprite.angle > 1405 && sprite.angle < 2177) {
            sprite.actor.setAnimation(frame + 5);
        }
    }

    private static boolean updateScript() {
        boolean result = true;
        int j = 0;
        for (j = 0; j < effectCount; j++) {
            effects[j].update();
        }
        // Scripted commands run only when this level's table row reads 1, 1, 0, the level is not 1
        // and the first cleared flag is unset.
        if (currentLevel2 != 1 && levelTable[currentLevel2][0] == 1 && levelTable[currentLevel2][1] == 1 && levelTable[currentLevel2][2] == 0 && clearedFlags[0] != 1) {
            switch (eventPending) {
                case 0:
                    boolean running = true;
                    while (running) {
                        if (commandIndex >= commandCount) {
                            running = false;
                        } else if (!inputEnabled) {
                            running = false;
                        } else {
                            // Each command has five int arguments in commandArgs, so command i
                            // reads from i * 5.
                            int base = commandIndex * 5;
                            switch (commandOps[commandIndex]) {
                                // Command 10 stores the dialog arguments and stops input; the loop
                                // then ends until resumeInput sets inputEnabled again.
                                case 10:
                                    dialogArgs[0] = (byte) commandArgs[base + 0];
                                    dialogArgs[1] = commandArgs[base + 1];
                                    dialogArgs[4] = commandArgs[base + 2];
                                    pauseInput();
                                    running = false;
                                    break;
                                case 11:
                                    dialogArgs[1] = commandArgs[base + 0];
                                    dialogArgs[4] = commandArgs[base + 1];
                                    break;
                                case 8:
                                    // Command 8 opens a viewport and moves to state 1, where keys
                                    // are handled until menuCursor turns nonzero.
                                    setViewport(commandArgs[base + 3], commandArgs[base + 1], commandArgs[base + 2], commandArgs[base + 0], commandArgs[base + 4]);
                                    eventPending = 1;
                                    currentState = 0;
                                    result = false;
                                    running = false;
                                    break;
                                case 9:
                                    ModelData sprite = getSprite(commandArgs[base + 0]);
                                    sprite.setAnimation(commandArgs[base + 1]);
                                    sprite.setPosition(commandArgs[base + 2], commandArgs[base + 3]);
                                    addEffect(sprite);
                                    break;
                                case 12:
                                    // Command 12 waits for the given number of frames in state 2
                                    // before commands resume.
                                    waitFrames = commandArgs[base + 0];
                                    eventPending = 2;
                                    running = false;
                                    break;
                                default:
                                    break;
                            }
                            // The index advances even for commands that stop the loop, so each
                            // runs exactly once.
                            commandIndex++;
                        }
                    }
                    break;
                case 1:
                    handleKey(currentState);
                    if (menuCursor != 0) {
                        eventPending = 0;
                    }
                    result = false;
                    break;
                case 2:
                    if (waitFrames > 0) {
                        waitFrames -= 1;
                    } else {
                        eventPending = 0;
                    }
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static void paintEffects(Graphics graphics) {
        switch (eventPending) {
            case 1:
                paintScreen(graphics, currentState);
                break;
            default:
                break;
        }

        for (int j = 0; j < effectCount; j++) {
            effects[j].draw(graphics, 0, 0);
        }
    }

    private static void processPending() {
        if (dialogArgs[0] >= 0) {
            // Reaching the awaited hover index closes the pending dialog and lets commands run
            // again; any other index opens the viewport.
            if (dialogArgs[0] == hoverIndex) {
                dialogArgs[0] = -1;
                resumeInput();
            } else {
                startPending();
            }
        }
    }

    private static void startPending() {
        setViewport(dialogArgs[4], dialogArgs[2], dialogArgs[3], dialogArgs[1], dialogArgs[5]);
        eventPending = 1;
        currentState = 0;
    }

    private static void addEffect(ModelData md) {
        // No bounds check: more than 16 effects overflows the effects array.
        effects[effectCount] = md;
        effectCount++;
    }

    private static void pauseInput() {
        inputEnabled = false;
    }

    private static void resumeInput() {
        inputEnabled = true;
    }

    static void resetSelection() {
        buttonConfirm.setAnimation(4);
    }

    static void clearMenus() {
        loadTitleAssets();
    }
}
