/*
 * Keeps the game's state in static fields of a canvas that also serves as a thread body.
 * Per-object data lives in parallel 16-entry slot arrays that share one index. initSlots allocates
 * these arrays and clearSlots drops them, so slot access is only valid between those two calls.
 * Small helpers randomize cornerAngles, scale values by a factor that depends on musicOn, and
 * bucket relAngle into sectors.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {
    static final int[] stageIds = {25, 26, 27, 28, 29};
    static final int[] cellTypes;
    static final int[] bandTable;

    static boolean demoMode;

    static boolean hasMenu;

    static boolean mapLoaded;

    static int cashIndex;

    static boolean musicOn;

    static int relAngle;

    static int[][] cornerAngles;

    /**
     * Entry i of every slot array below describes the same object; initSlots sizes each array to
     * 16.
     */
    static int slotCount;
    static int[] slotState;
    static int[] slotX;
    static int[] slotY;
    static int[] slotVelX;
    static int[] slotVelY;
    static int[] slotFrame;
    static int[] slotTimer;
    static int[] slotHealth;
    static int[] slotAngle;
    static boolean[] slotActive;
    static int[] slotColor;
    static int[] slotSize;
    static int[] slotLayer;
    static int[] slotScore;
    static int[] slotOwner;
    static int[] slotFlags;
    static boolean[] slotDead;
    static int[] slotGroup;

    private static void initSlots() {
        slotCount = 0;
        slotState = new int[16];
        slotX = new int[16];
        slotY = new int[16];
        slotVelX = new int[16];
        slotVelY = new int[16];
        slotFrame = new int[16];
        slotTimer = new int[16];
        slotHealth = new int[16];
        slotAngle = new int[16];
        slotActive = new boolean[16];
        slotColor = new int[16];
        slotSize = new int[16];
        slotLayer = new int[16];
        slotScore = new int[16];
        slotOwner = new int[16];
        slotFlags = new int[16];
        slotDead = new boolean[16];
        slotGroup = new int[16];
        clearSpriteTimers();
    }

    private static void clearSlots() {
        slotState = null;
        slotX = null;
        slotY = null;
        slotVelX = null;
        slotVelY = null;
        slotFrame = null;
        slotTimer = null;
        slotHealth = null;
        slotAngle = null;
        slotActive = null;
        slotColor = null;
        slotSize = null;
        slotLayer = null;
        slotScore = null;
        slotOwner = null;
        slotFlags = null;
        slotDead = null;
        slotGroup = null;
    }

    private static void resetRanges() {
        for(int i = 0; i < 5; ++i) {
            // Requires cornerAngles to have at least five rows of two entries each; nothing shown
            // allocates it.
            cornerAngles[i][0] = MathUtil.randomBetween(0, 2048);
            cornerAngles[i][1] = MathUtil.randomBetween(0, 50);
        }

    }

    static final int toScaled(int value) {
        // Multiplies before shifting, so 4096 gives 3 with musicOn (147456/10 = 14745, then >>12)
        // and 2 without (9162 >> 12); large inputs can overflow int.
        return value == 0 ? 0 : (musicOn ? value * 36 / 10 >> 12 : value * 2237 / 1000 >> 12);
    }

    // Maps relAngle to one of four direction sectors, or -1 when it lies outside them.
    static final int getDirection() {
        int direction = -1;
        if (relAngle > 256 && relAngle <= 768) {
            direction = 0;
        } else if (relAngle > -256 && relAngle <= 256) {
            direction = 1;
        } else if (relAngle > -768 && relAngle <= -256) {
            direction = 2;
        } else if ((relAngle > -1280 && relAngle <= -768) || (relAngle > 768 && relAngle <= 1280)) {
            direction = 3;
        }

        return direction;
    }
}
