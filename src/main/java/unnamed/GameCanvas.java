package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.qq.sms.a_2;
import com.tencent.mbox.g;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, Metrics {
    static Actor2 activeDialog = null;
    static Actor2 overlayScreen = null;
    static Actor2 pauseScreen = null;
    static Actor menu = null;
    static Sprite[] slots = new Sprite[20];
    static Sprite cursorSprite;
    static int[][] levelData2;
    static int[] scores;
    static Sprite cachedSprite = null;
    static Sprite currentSlot = null;
    static boolean busy2 = false;
    static boolean paused2 = false;
    static boolean needsRedraw = false;
    static boolean bannerDone = false;
    static boolean dirty2 = false;
    static int counterP = 0;
    static byte[] animBytes;
    static byte[] atlasData;
    static Graphics backBuffer = null;
    static int[] slotX = new int[16];
    static int[] slotY = new int[16];
    static byte[] slotFlags = new byte[16];
    static short[] floatTextFlags = new short[16];
    static int scrollX = 0;
    static int cameraY2 = 0;
    static int combo = 0;
    static long startTime = 0;
    static boolean dialogShown = false;
    static boolean gameOver = false;
    static boolean fadeActive = false;
    static Image backgroundImage = null;
    static int frameCount = 0;
    static int currentLevel = 1;
    static boolean dragging = false;
    static int scrollY = 0;
    static int bobCounter = 0;
    static boolean flashing = false;
    static int flashCounter = 0;
    static Image[] frameImages;
    static Image bulletImage = null;
    static Image[] iconImages;
    static Actor activeEffect = null;
    static Image interfaceImage = null;
    static Image buttonImage = null;
    static Image dropItemImage = null;
    static Actor interfaceSprite = null;
    static Actor buttonUp = null;
    static Actor buttonDown;
    static Actor buttonSelect;
    static Actor bossSprite;
    static Actor buttonConfirm;
    static Random random = new Random();
    static DataInputStream inputStream;
    static boolean paused = false;
    static boolean active = true;
    static int stage = -1;
    static boolean exitRequested = false;
    static byte prevKey = 0;
    static byte lastKey = -1;
    static byte activeCommand = 0;
    static int[] levelData = new int[222];
    static Actor[] armorSprites = null;
    static Image[] armorImages = null;
    static Image backgroundImage2 = null;
    static Actor armorButton = null;
    static Actor armorButtonAlt = null;
    static Actor ornamentSprite = null;
    static Actor buttonWidget = null;
    static Actor activeHud = null;
    static Image loadingImage = null;
    static boolean gameStarted = false;
    static boolean needsLoad = false;
    static boolean wasInput = false;
    static boolean gameOver2 = false;
    static boolean fadingOut = false;
    static boolean dayMode = false;
    static boolean cloudsVisible = false;
    static boolean busy = false;
    static boolean isSelecting = false;
    static boolean firstFrame = true;
    static int MODE_IDLE = 0;
    static int MODE_PLAY = 1;
    static int MODE_PAUSE = 2;
    static int MODE_NONE = MODE_IDLE;
    static boolean dialogOpen = false;
    static Actor[] spriteCache = new Actor[256];
    static Image opImage = null;
    static Actor[] fixedSprites = null;
    static Image tempImage = null;
    static Actor tempSprite = null;
    static Image linkImage = null;
    static String pageUrl = "";
    static Actor[] leftSprites = null;
    static Actor[] rightSprites = null;
    static Actor rainSprite = null;
    static Image cardImage = null;
    static Actor cardWidget = null;
    static Image currentFrame;
    static int[] starType = new int[30];
    static int[] starX = new int[30];
    static int[] starY = new int[30];
    static byte[] starDX = new byte[30];
    static byte[] starDY = new byte[30];
    static Image cloudImageA = null;
    static Image cloudImageB = null;
    static Image cloudImageC = null;
    static Image frameImageD = null;
    static Image keyImage = null;
    static Actor keySprite = null;
    static Image characterImage = null;
    static Actor characterSprite = null;
    static Image selArmorImage = null;
    static Actor cloudSpriteB = null;
    static Image bgImage = null;
    static Image armorImage = null;
    static Image bgImage2 = null;
    static Actor florilegiumSprite1 = null;
    static Image florilegiumBgImage = null;
    static Actor florilegiumSprite2 = null;
    static Actor florilegiumSprite3 = null;
    static Actor florilegiumSprite4 = null;
    static Actor florilegiumSprite5 = null;
    static Actor florilegiumSprite6 = null;
    static Actor florilegiumSprite7 = null;
    static Actor florilegiumSprite8 = null;
    static Actor florilegiumSprite9 = null;
    static Image armorImage2 = null;
    static Actor armorSprite2 = null;
    static Actor armorSprite3 = null;
    static Actor armorSprite4 = null;
    static Actor armorSprite5 = null;
    static Image portBgImage = null;
    static Image logoImage = null;
    static Actor leftPlayer = null;
    static Image fProtagonistImage = null;
    static Actor fProtagonistSprite = null;
    static Image endImage = null;
    static Image fontImage = null;
    static Actor png18Widget = null;
    static int[][] levelTable;
    static int[][] levelLayer1;
    static int[][] levelLayer2;
    static int[][] itemTable;
    static int[][] levelLayer4;
    static int[][] levelLayer5;
    static int[][] eventTable;
    static int[][] levelLayer7;
    static int[][] dropTable;
    static int[][] levelLayer9;
    static int[][] levelLayer10;
    static int[][] sceneTable;
    static int[][] scriptTable;
    static int[][] frameTable;
    static int[][] enemyTable;
    static int pathCount = 0;
    static int[][] dropTable2;
    static int sceneStep = 0;
    static int lastDropId;
    static Image iconImageA = null;
    static Image iconImageB = null;
    static Image iconImageC = null;
    static Image iconImageD = null;
    static boolean pendingDialog = false;
    static boolean flagA = false;
    static boolean flagB = false;
    static boolean flagC = false;
    static Image cacheImageA = null;
    static Image cacheImageB = null;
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
    static int animTimer = 0;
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
    static boolean exitRequested2 = false;
    static int lastPlayerHp = 0;
    static int fireDelay = 0;
    static int[] popupIds = {-1, -1, -1, -1, -1};
    static int[] popupTimers = {0, 0, 0, 0, 0};
    static int animTimer2 = 0;
    static int animFrame = 0;
    static int animStep = 0;
    static int animCounter = 0;
    static boolean attackActive = false;
    static int deathX = 0;
    static int deathY = 0;
    static int chargeTicks = -1;
    static boolean chargeActive = false;
    static long frameStartMs = System.currentTimeMillis();
    static long baseTime = frameStartMs;
    static byte savedKey = 0;
    static boolean suspendedFlag = false;
    static boolean darkMode = false;
    static int[] clearedFlags;
    static int[] choiceFlags;
    static int lastSelection;
    static int[] textScroll = new int[100];
    static int[] limitValues = new int[100];
    static int[] countValues = new int[100];
    static boolean dirty = false;
    static int[] tmpBuf = new int[8];
    static int cameraX;
    static int cameraY = 0;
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
    static int currentLevelIndex;
    static int lastPressedA = 0;
    static int counter = 0;
    static int shakeTick = 0;
    static int bannerFrames = 0;
    static int bannerOffset = 0;
    static int enemyCount = 0;
    static int enemyCount2 = 0;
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
    static int[] partX;
    static int[] partY;
    static int[] partWidth;
    static int[] partHeight;
    static int[] partSource;
    static int[] partFlag;
    static int[] partAnim;
    static int[] partPalette;
    static int[] pathStart;
    static int[] extraBytes;
    static int[] partRotation;
    static int[] partMirror;
    static int[] partAlpha;
    static int[] scoreSteps = {565, 566};
    static int scoreAccum = 0;
    static int moveSpeed = 0;
    static int scorePrev = 0;
    static int scoreCur = 0;
    static int blockTicks = 0;
    static int bannerTimer = 0;
    static int lastScore;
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
    static short[] charTable;
    static int phase = 0;
    static int[] cursorPositions = new int[17];
    static int hoverIndex = -1;
    static boolean exitRequested3;
    static int nextTextId;
    static boolean pendingReset = false;
    static Image splashImage;
    static Actor dialogPanel;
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
    static int currentFrame2;
    static int starCount = 20;
    static boolean starsInit = false;
    static Random random2 = new Random();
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
    static g analytics;
    static int exitCount = 0;
    static String[] strings;
    static int baseOffset = 0;
    static int angleTemp = 0;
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
    static Actor[] effects = new Actor[16];
    static boolean inputEnabled = true;

    public GameCanvas() {
        display = Display.getDisplay(IMASTG1.instance);
        setFullScreenMode(true);
        animBytes = new byte[20];
        atlasData = new byte[20];
        audioManager = new a_2(IMASTG1.instance);
        analytics = new g(IMASTG1.instance, display, this, this, 176, 208, -6, -7, 7, 143, "");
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
            // Case 4 leaves offsetX and offsetY at 0, so the image is drawn at the origin rather
            // than at (dstX, dstY).
            case 4:
                transform = 8462;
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
     * Advances the state held in prevKey by one step per frame. States with no case here do
     * nothing in the update pass.
     */
    private static void updateState() {
        label106:
        {
            updateKeyStates();
            // prevKey is the current state id, not a key code. changeState writes it, and
            // renderState reads the same value to pick what to draw.
            switch (prevKey) {
                case 0:
                    // Failure to load either logo image is ignored. The logo states still run, and
                    // the image left null is drawn as it is.
                    try {


                        cacheImageA = Image.createImage("/logo_0.png");
                        cacheImageB =Image.createImage("/logo_1.png");
                    } catch (Exception ignored) {

                    }

                    changeState((byte) 2);
                    break label106;
                case 1:
                    loadResources();
                    changeState((byte) 3);
                    break label106;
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
                            break label106;
                        }
                    }
                    break;
                case 3:
                    runStage();
                    break label106;
                case 4:
                    // Either of the two keys leads to state 19. The choice only sets hasNextWave,
                    // which state 26 later reads to decide whether music plays.
                    if (isKeyPressed(262144)) {
                        initLoadingSprites();
                        hasNextWave = true;
                        changeState((byte) 19);
                        break label106;
                    } else {
                        if (isKeyPressed(524288)) {
                            initLoadingSprites();
                            hasNextWave = false;
                            changeState((byte) 19);
                            break label106;
                        }
                    }
                    break;
                case 5:
                    runStepHandler();
                    break label106;
                case 6:
                    if (null != overlayScreen) {
                        overlayScreen.update();
                        break label106;
                    }
                    break;
                case 7:
                    runStep();
                    break label106;
                case 9:
                    scrollX = 6;
                    changeState((byte) 7);
                    break label106;
                case 10:
                    runScript();
                    updateFrame();
                    processSceneExit();
                    break label106;
                case 11:
                    break label106;
                case 12:
                    // This mask covers the low 20 key bits, so any of those keys leaves state 12.
                    if (isKeyPressed(1048575)) {
                        changeState((byte) 5);
                        break label106;
                    }
                    break;
                case 13:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break label106;
                    }
                    break;
                case 14:
                    // The page request is made once, and the canvas stops running whether it
                    // succeeds or throws.
                    try {
                        ((MIDlet) IMASTG1.instance).platformRequest(pageUrl);
                        stopRunning();
                        break label106;
                    } catch (Exception exception) {
                        stopRunning();
                        break label106;
                    }
                case 15:
                    processPendingInput();
                    break label106;
                case 16:
                    stopRunning();
                    break label106;
                case 17:
                    // ornamentSprite and activeDialog are dereferenced without a null check here.
                    // They must exist while the state is 17.
                    if (ornamentSprite.finished) {
                        activeDialog.state = 1;
                        break label106;
                    }
                    break;
                // This case uses a plain break, unlike its neighbours. The result is the same,
                // because the labelled block ends straight after the switch.
                case 18:
                    updateDownloadScreen();
                    break;
                case 19:
                    loadSceneAssets();
                    break label106;
                case 20:
                    updateSplash();
                    break label106;
                case 21:
                    handleKey(0);
                    break label106;
                case 22:
                    updateGame();
                    break label106;
                case 25:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break label106;
                    }
                    break;
                case 26:
                    if (pauseScreen != null) {
                        // This runs on every update while pauseScreen exists. The current sound is
                        // released and music is reloaded each frame when hasNextWave is set.
                        if (hasNextWave) {
                            releaseSound(currentFrame2);
                            loadAndPlayMusic(1, -1);
                        } else {
                            releaseSound(currentFrame2);
                            currentFrame2 = 1;
                        }

                        pauseScreen.update();
                        break label106;
                    }
                    break;
                case 28:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break label106;
                    }
                    break;
                case 29:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break label106;
                    }
                    break;
                case 30:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break label106;
                    }
                    break;
                case 31:
                    if (activeDialog != null) {
                        activeDialog.update();
                        break label106;
                    }
            }
        }

    }

    /**
     * Draws the frame for the state that updateState just advanced. The states that show
     * introPlaying return early after drawing the splash over the screen.
     */
    private static void renderState() {
        switch (prevKey) {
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
                fillClippedRect(backBuffer, 0, 0, 0, 176, 208);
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
            case 25:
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
        fillClippedRect(graphics, 0, 0, 0, 176, 208);
        drawStringColored(graphics, "正在加载资源...", 88, 104, 65, 16777215);
    }

    private static void drawSplashScreen() {
        fillClippedRect(backBuffer, 0, 0, 0, 176, 208);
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
                fillClippedRect(graphics, 16748544, 0, 0, 176, 208);
                graphics.drawImage(cacheImageA, 88, 104, 3);
                break;
            case 2:
                fillClippedRect(graphics, 16777215, 0, 0, 176, 208);
                graphics.drawImage(cacheImageB, 88, 104, 3);
        }

    }

    /**
     * Records a command for later handling and resets stage to -1 without changing the current
     * state.
     */
    private static void setPendingState(byte state) {
        activeCommand = state;
        stage = -1;
    }

    /**
     * The previous state is kept in lastKey before the switch. stage is reset to -1 on every
     * transition, so the new state's staged work starts over.
     */
    private static void changeState(byte state) {
        lastKey = prevKey;
        prevKey = state;
        switch (prevKey) {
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

                    if (backgroundImage2 != null) {
                        backgroundImage2 = null;
                    }

                    if (keyImage != null) {
                        keyImage = null;
                        keySprite = null;
                    }

                    if (loadingImage != null) {
                        loadingImage = null;
                        ornamentSprite = null;
                        activeHud = null;
                        buttonWidget = null;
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
                        // Clearing Actor2.current together with the armor assets stops the shared
                        // current reference from keeping them reachable.
                        Actor2.current = null;
                    }
                } catch (IOException ignored) {
                }
        }

        stage = -1;
    }

    /**
     * The draw order sets the stacking: the background comes first, then the sprite layers, the
     * score banner, the floating texts, the popup and the blink indicator on top.
     */
    private static void drawWorld(Graphics graphics) {
        drawScrollBackground(graphics);
        drawLayer11(graphics, showBanner);
        drawLayer15(graphics);
        drawLayer18(graphics);
        drawScoreBanner(graphics, drawBorder);
        drawLayer19(graphics);
        drawLayer13(graphics);
        drawLayer14(graphics);
        drawLayer16(graphics);
        drawFloatingTexts(graphics);
        paintPopup(graphics);
        paintBlinkIndicator(graphics);
    }

    private static void drawLayer15(Graphics graphics) {
        // slots[n] is a list head whose own actor is never drawn. Drawing starts from its next
        // node, and each actor is shifted vertically by scrollY.
        for (Sprite node = slots[15].next; null != node; node = node.next) {
            node.actor.draw(graphics, 0, 0 + scrollY);
        }

    }

    private static void drawLayer16(Graphics graphics) {
        for (Sprite node = slots[16].next; null != node; node = node.next) {
            node.actor.draw(graphics, 0, 0 + scrollY);
        }

    }

    /**
     * When showLayer is false, the list is still walked but nothing is drawn.
     */
    private static void drawLayer11(Graphics graphics, boolean showLayer) {
        for (Sprite node = slots[11].next; node != null; node = node.next) {
            if (showLayer) {
                node.actor.draw(graphics, 0, 0 + scrollY);
            }
        }

        // Once the boss has spawned and layer 11 is empty, a death effect is drawn for the first
        // 60 shake ticks.
        if (bossSpawned && slots[11].next == null && shakeTick < 60) {
            int index;
            if (gameState == 0) {
                // The row of levelData2 depends on gameState: enemyCount - 7 when it is 0,
                // otherwise enemyCount - 2. enemyCount must be large enough that this index is not
                // negative.
                index = levelData2[enemyCount - 4 - 3][0];
            } else {
                index = levelData2[enemyCount - 2][0];
            }

            int kind;
            // The frame id from the table is moved down by 11 so that it indexes iconImages. For
            // example, an id of 19 gives kind 8.
            switch (kind = frameTable[sceneTable[index][0]][1] - 11) {
                case 8:
                    activeEffect = new Actor(19, 19, 0, iconImages[kind], true);
                    break;
                case 9:
                    activeEffect = new Actor(20, 20, 0, iconImages[kind], true);
                    break;
                case 10:
                    activeEffect = new Actor(21, 21, 0, iconImages[kind], true);
                    break;
                case 11:
                    activeEffect = new Actor(22, 22, 0, iconImages[kind], true);
                    break;
                case 12:
                case 13:
                default:
                    break;
                case 14:
                    // Only case 14 passes false as the last Actor argument.
                    activeEffect = new Actor(25, 25, 0, iconImages[kind], false);
            }

            // For kinds with no case, activeEffect keeps its previous value, which is null if no
            // effect has been made yet. It is drawn at the negated death position.
            activeEffect.draw(graphics, -deathX, -deathY);
        }

    }

}
