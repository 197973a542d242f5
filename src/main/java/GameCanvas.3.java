import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean soundOn = false;
	public static Player player;
	public static int currentSound;
	public static long pausedSound;
	public static int[][] tables;
	public static InputStream resourceStream;
	public static String resourceName;
	public static int originX;
	public static int originY;
	public static int canvasWidth;
	public static int canvasHeight;
	public static int tickCounter;
	public static int blinkCounter;
	public static boolean musicLoaded;
	public static int menuIndex;
	public static int menuOffset;
	public static int menuSize;
	public static int scrollPos;
	public static int loadStep;
	public static Image[] images;
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	public static int speed;
	public static int distance;
	public static boolean boosting;
	public static int position;
	public static int lap;
	public static int laps;
	public static boolean repaintAll;
	public static Graphics graphics;
	public static byte[] frameKeys;
	public static byte[] keyStates;
	public static int keyMask;
	public static boolean paused;
	public static long currentTime;
	public static int frameCount;
	public static int frameDelta;
	public static long lastFrameTime;
	public static long elapsedTime;
	public static String errorText;
	public static String errorState;
	public static int state;
	public static int subState;
	public static boolean stateChanged;
	public static boolean firstFrame;
	public static int stateCounter;
	public static boolean vibrationOn;
	public static int mode;
	public static byte[] bestStage;
	public static boolean gameInProgress;
	public static Painter[] painters;
	public static int raceCounter;
	public static boolean raceFinished;
	public static boolean levelLoaded;
	public static int countdown;
	public static int raceTime;
	public static int stage;
	public static int points;
	public static int carModel;
	public static int carColor;
	public static int difficulty;
	public static int raceIndex;
	public static boolean cupActive;
	public static int controlMode;
	public static int[] slotLimits;
	public static int totalScore;
	public static Painter textPainter;
	public static int currentTimer;
	public static int storedTimer;

	// Fills a triangle row by row; direction selects which way it points.
	private static void fillTriangle(int x, int y, int size, int color, int direction) {
		Painter.graphics.setColor(color);
		for (int row = 0; row < size; row++) {
			if (direction == 0) {
				Painter.graphics.fillRect(x - row, y + row, 2 * row + 1, 1);
			} else if (direction == 1) {
				Painter.graphics.fillRect(x - row, y - row, 2 * row + 1, 1);
			} else if (direction == 2) {
				Painter.graphics.fillRect(x + row, y - row, 1, 2 * row + 1);
			} else if (direction == 3) {
				Painter.graphics.fillRect(x - row, y - row, 1, 2 * row + 1);
			}
		}
	}

	public final void hideNotify() {
		suspend();
		if (currentSound == 0) {
			pausedSound = currentSound;
		}
		stopSound();
	}

	public final void showNotify() {
		resume();
		if (pausedSound != -1L) {
			playSound((int) pausedSound);
			pausedSound = -1L;
		}
	}

	private static void suspend() {
		paused = true;
	}

	private static void resetStateCounter() {
		if (state != 2 && state != 3 && state != 4 && state != 25 && state != 0) {
			stateCounter = -1;
			if (state != 29 && state != 30) {
				subState = 0;
			}
		}
	}

	private static void resume() {
		stateChanged = true;
		resetStateCounter();
		clearKeys();
		lastFrameTime = System.currentTimeMillis();
		paused = false;
		switch (state) {
		case 1:
		case 8:
		case 9:
		case 12:
		case 13:
		case 15:
		case 16:
		case 28:
		case 31:
			currentTimer = storedTimer;
			break;
		case 17:
			resumeState();
			return;
		default:
			break;
		}
	}

	public final void paint(Graphics graphics) {
		render(graphics);
	}

	private static void render(Graphics target) {
		Painter.graphics = target;
		if (paused) {
			return;
		}
		currentTime = System.currentTimeMillis();
		frameDelta = (int) (currentTime - lastFrameTime);
		lastFrameTime = currentTime;
		if (frameDelta > 819) {
			frameDelta = 819;
		}
		elapsedTime += (long) frameDelta;
		frameCount++;
		try {
			graphics = target;
			updateState();
			if (stateCounter < 1) {
				repaintAll = true;
			}
			drawState();
		} catch (Exception e) {
			errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
			errorState = new StringBuffer().append(errorState).append("state ").append(state).append(" sub=").append(subState).append(" cnt=")
					.append(stateCounter).toString();
			state = 42;
		}
		updateKeys();
		firstFrame = false;
		if (state == 42) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setColor(255, 255, 255);
			graphics.drawString(errorText, 0, 20, 20);
			graphics.drawString(errorState, 0, 40, 20);
		}
	}

	public static boolean isKeyDown(int key) {
		if ((1 << key & keyMask) != 0) {
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		byte key = mapKey(keyCode);
		keyMask |= 1 << key;
		if (keyStates[key] > 0) {
			return;
		}
		for (int other = 0; other < 20; other++) {
			if (keyStates[other] > 0 && key != other) {
				keyStates[other] *= -1;
			}
		}
		keyStates[key] = 1;
	}

	public final void keyRepeated(int keyCode) {}

	public final void keyReleased(int keyCode) {
		byte key = mapKey(keyCode);
		keyMask &= ~(1 << key);
		if (keyStates[key] > 0) {
			keyStates[key] *= -1;
		}
	}

	// Maps device key codes to internal key indices 0..19.
	private static byte mapKey(int keyCode) {
		switch (keyCode) {
		case -7:
			return 19;
		case -6:
			return 18;
		case -5:
			return 17;
		case -4:
			return 16;
		case -3:
			return 15;
		case -2:
			return 14;
		case -1:
			return 13;
		case 35:
			return 12;
		case 42:
			return 11;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 3;
		case 51:
			return 4;
		case 52:
			return 5;
		case 53:
			return 6;
		case 54:
			return 7;
		case 55:
			return 8;
		case 56:
			return 9;
		case 57:
			return 10;
		default:
			return 0;
		}
	}

	// Positive values count frames held, negative values mark a release.
	private static void updateKeys() {
		for (int key = 0; key < 20; key++) {
			frameKeys[key] = keyStates[key];
			if (keyStates[key] != 0) {
				if (keyStates[key] < 0) {
					keyStates[key] = 0;
				} else if (keyStates[key] < 126) {
					keyStates[key]++;
					if (key >= 18) {
						keyStates[key] *= -1;
					}
				}
			}
		}
	}

	private static void clearKeys() {
		for (int key = 0; key < 20; key++) {
			frameKeys[key] = 0;
			keyStates[key] = 0;
		}
		keyMask = 0;
	}

	private static boolean wasActionKeyReleased() {
		for (int key = 13; key < 20; key++) {
			if (frameKeys[key] < 0) {
				return true;
			}
		}
		return false;
	}

	public static void setState(int newState) {
		if (state == 17) {
			stopSound();
		}
		state = newState;
		subState = 0;
		stateChanged = true;
		firstFrame = true;
		repaintAll = true;
		stateCounter = -1;
	}

	private static void newGame() {
		Car.sharedTable = (int[][]) null;
		levelLoaded = false;
		resetScene();
		raceCounter = 0;
		raceFinished = false;
		painters = new Painter[9];
		resetProgress();
		resetLevel();
	}

	private static void resetProgress() {
		stage = 0;
		mode = 0;
		points = 0;
		totalScore = 0;
		gameInProgress = false;
		raceIndex = 0;
		cupActive = false;
		slotLimits[0] = 16;
		slotLimits[7] = 16;
		slotLimits[1] = 8;
		slotLimits[2] = 8;
		slotLimits[3] = 8;
		slotLimits[6] = 12;
		slotLimits[4] = 12;
		slotLimits[5] = 12;
		slotLimits[8] = 12;
	}

	private static void drawTextById(int textId, int x, int y, int anchor) {
		drawString(getText(textId), x, y, anchor);
	}

	private static void drawString(String text, int x, int y, int anchor) {
		textPainter.drawString(text, x, y, anchor);
	}

	private static void drawText(byte[] text, int x, int y, int anchor) {
		textPainter.drawText(text, x, y, anchor);
	}

	private static void drawTextLimited(byte[] text, int x, int y, int anchor, int limit) {
		textPainter.drawTextLimited(text, x, y, anchor, limit);
	}

	private static void drawTextByIdLimited(int textId, int x, int y, int anchor, int limit) {
		textPainter.drawTextLimited(getText(textId), x, y, anchor, limit);
	}

	// Writes (save == true) or reads the progress record; marker byte 33 identifies a valid record.
	private static boolean accessSave(boolean save) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			byte[] data = new byte[22];
			enumeration = (store = RecordStore.openRecordStore("Driver", true)).enumerateRecords(null, null, false);
			if (save) {
				data[0] = 33;
				data[2] = (byte) (gameInProgress ? 1 : 0);
				data[3] = (byte) (soundOn ? 1 : 0);
				data[5] = (byte) (vibrationOn ? 1 : 0);
				data[14] = (byte) (totalScore >> 24 & 0xff);
				data[15] = (byte) (totalScore >> 16 & 0xff);
				data[16] = (byte) (totalScore >> 8 & 0xff);
				data[17] = (byte) (totalScore >> 0 & 0xff);
				data[6] = (byte) mode;
				data[7] = (byte) stage;
				data[8] = (byte) points;
				data[9] = (byte) carModel;
				data[10] = (byte) carColor;
				data[11] = (byte) difficulty;
				data[12] = (byte) controlMode;
				if (bestStage[mode] < stage + 1) {
					bestStage[mode] = (byte) (stage + 1);
				}
				System.arraycopy(bestStage, 0, data, 18, 4);
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
					return true;
				}
				store.addRecord(data, 0, data.length);
				return true;
			}
			try {
				byte[] record;
				byte marker;
				if ((marker = (record = store.getRecord(enumeration.nextRecordId()))[0]) == 33) {
					gameInProgress = record[2] != 0;
					soundOn = record[3] != 0;
					vibrationOn = record[5] != 0;
					mode = record[6];
					stage = record[7];
					points = record[8];
					carModel = record[9];
					carColor = record[10];
					difficulty = record[11];
					controlMode = record[12];
					totalScore = (record[14] & 0xff) << 24 | (record[15] & 0xff) << 16 | (record[16] & 0xff) << 8
							| (record[17] & 0xff) << 0;
					System.arraycopy(record, 18, bestStage, 0, 4);
				}
				return true;
			} catch (InvalidRecordIDException e) {
				enumeration.reset();
			}
		} catch (RecordStoreException e) {
			return false;
		} finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {}
			}
			System.gc();
		}
		return false;
	}

	// Reads a car definition from resource "/8"; speeds are converted from km/h to m/s in fixed point.
	private static int loadCar(int entry, Car car) {
		int result = -1;
		try {
			openResource("/8");
			seekEntry(entry);
			if (car.id != 0) {
				car.place(0, 0, 0, 0, 0);
			}
			result = readByte();
			car.mass = readShort() << 12;
			car.grip = scale(readShort(), 8);
			for (int gear = 0; gear < 5; gear++) {
				int value = readShort();
				if (gear == 0) {
					value = -value;
				}
				car.gearSpeeds[gear] = (value << 12) * 10 / 36;
			}
			int stepCount = readByte();
			car.speedTable = new int[stepCount + 1];
			car.speedTable[0] = 0;
			for (int step = 0; step < stepCount; step++) {
				int value = readShort();
				car.speedTable[step + 1] = (value << 12) * 10 / 36;
			}
			car.stats = new short[31];
			int first;
			int firstScaled = ((first = readByte()) * 10 << 12) / 1000;
			car.stats[0] = (short) firstScaled;
			int second;
			int secondScaled = ((second = readByte()) * 10 << 12) / 1000;
			car.stats[1] = (short) secondScaled;
			car.stats[2] = (short) (readByte() * 100);
			car.durability = car.stats[2];
			car.stats[3] = (short) readByte();
			car.stats[14] = (short) readByte();
			car.stats[30] = (short) readByte();
			car.stats[4] = (short) readByte();
			car.stats[5] = (short) readByte();
			car.stats[6] = (short) readByte();
			car.stats[7] = (short) readByte();
			car.stats[8] = (short) readByte();
			car.stats[9] = (short) readByte();
			car.stats[10] = (short) readByte();
			int tenths = readByte();
			car.stats[11] = (short) (tenths * 10);
			if (car.id == 0) {
				Car.tripleData = new byte[11][];
				for (int block = 0; block < 11; block++) {
					int count = readByte();
					Car.tripleData[block] = new byte[count * 3];
					if (count > 0) {
						readBytes(Car.tripleData[block], 0, count * 3);
					}
				}
			} else {
				for (int block = 0; block < 11; block++) {
					int count;
					skipBytes((count = readByte()) * 3);
				}
			}
			car.partCount = (byte) readByte();
			for (int part = 0; part < car.partCount; part++) {
				readByte();
			}
			car.stats[16] = (short) readShort();
			car.stats[17] = (short) readShort();
			car.stats[18] = (short) readShort();
			car.stats[19] = (short) readShort();
			car.stats[20] = (short) readShort();
			car.stats[21] = (short) readShort();
			car.stats[22] = (short) readShort();
			car.stats[23] = (short) readShort();
			car.stats[24] = (short) readShort();
			car.stats[25] = (short) readShort();
			car.stats[26] = (short) readShort();
			car.stats[27] = (short) readShort();
			car.stats[28] = (short) readShort();
			car.stats[29] = (short) readShort();
		} catch (Exception e) {}
		return result;
	}

	private static void initText() {
		openResource("/0");
		Painter.fontData = loadResource(3);
		textPainter = new Painter();
		textPainter.load(loadResource(4));
		Painter.init(3);
		textPainter.selected = -1;
		closeResource();
	}
}
