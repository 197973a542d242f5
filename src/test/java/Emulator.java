import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet GloftDRVR once per test JVM in MicroEmulator's headless host, which runs and
 * paints it on its own threads. The emulator's MIDlet class loader owns the game's classes, so
 * their static fields are reached by reflection; keys go through the emulator's event queue.
 */
final class Emulator {
   static ClassLoader loader;
   static Object canvas;

   /** The first start of the JVM clears the record store that an earlier test left. */
   static synchronized void start() throws Exception {
      if (canvas != null) {
         return;
      }
      clear(new File(System.getProperty("user.home"), ".microemulator"));
      launch();
   }

   /** Starts the MIDlet again after it has ended, on the same record store. */
   static void restart() throws Exception {
      waitFor(-1, 5000);
      Thread.sleep(1000);
      launch();
   }

   private static void launch() throws Exception {
      Headless.main(new String[]{"--rms", "file", "--appclasspath", "target/classes", "--propertiesjad", "run/GloftDRVR.jad", "GloftDRVR"});
      Object midlet;
      while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("GloftDRVR")
            || midlet.getClass().getClassLoader() == loader) {
         Thread.sleep(20);
      }
      loader = midlet.getClass().getClassLoader();
      while ((canvas = get("GloftDRVR", "canvas")) == null) {
         Thread.sleep(20);
      }
   }

   private static void clear(File file) {
      File[] files = file.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
         clear(files[i]);
      }
      file.delete();
   }

   static Object get(String className, String field) throws Exception {
      return field(className, field).get(null);
   }

   static int getInt(String className, String field) throws Exception {
      return ((Number) get(className, field)).intValue();
   }

   static void set(String className, String field, Object value) throws Exception {
      field(className, field).set(null, value);
   }

   static Object of(Object object, String field) throws Exception {
      Field declared = object.getClass().getDeclaredField(field);
      declared.setAccessible(true);
      return declared.get(object);
   }

   /** A number or flag of one of the game's objects, flags as 1 or 0. */
   static int number(Object object, String field) throws Exception {
      Object value = of(object, field);
      return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
   }

   private static Field field(String className, String field) throws Exception {
      return Class.forName(className, true, loader).getField(field);
   }

   /** Starts the game and answers its first screens up to the main menu. */
   static void toMenu() throws Exception {
      start();
      waitFor(1, 20000);
      key(FIRE);
      waitFor(5, 20000);
      key('5');
      waitFor(10, 5000);
   }

   /** From the main menu: Play, then fire through the dialogue and briefing pages to driving. */
   static void toDriving() throws Exception {
      key(FIRE);
      pagesTo(17);
   }

   /** Fires at each page, one every second or so, until the wanted state. */
   static int pagesTo(int wanted) throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while (state() != wanted && state() != 42 && System.currentTimeMillis() < end) {
         key(FIRE);
         Thread.sleep(1200);
      }
      return state();
   }

   /**
    * Puts the player's car on a road, at a segment counted from the road's west or south end,
    * heading 0 west, 1 north, 2 east or 3 south, with the game's frames held while it moves.
    */
   static void placePlayer(int road, int position, int heading) throws Exception {
      set("GameCanvas", "paused", Boolean.TRUE);
      Thread.sleep(300);
      call(get("GameCanvas", "player"), "respawnAt", new Object[]{Integer.valueOf(road), Integer.valueOf(position), Integer.valueOf(0),
            Integer.valueOf(0), Integer.valueOf(heading)});
      set("GameCanvas", "paused", Boolean.FALSE);
   }

   /** Calls a method of one of the game's objects, choosing it by name and argument count. */
   static Object call(Object target, String name, Object[] args) throws Exception {
      Method[] methods = target.getClass().getMethods();
      for (int i = 0; i < methods.length; i++) {
         if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
            return methods[i].invoke(target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   static int state() throws Exception {
      return getInt("GameCanvas", "state");
   }

   /** Waits for a state; the game's error screen (42) or the time running out ends the wait. */
   static int waitFor(int wanted, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (state() != wanted && state() != 42 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      return state();
   }

   // Keys go through the emulator's event queue, which hands them to the canvas between paints.
   static void press(int keyCode) throws Exception {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
   }

   static void release(int keyCode) throws Exception {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
   }

   // Called through Canvas, whose class the emulator shares with the tests.
   static Method handler(String name) throws Exception {
      Method method = Canvas.class.getDeclaredMethod(name, new Class[0]);
      method.setAccessible(true);
      return method;
   }

   /** A press and release, then frames of the game to take it before the next key. */
   static void key(int keyCode) throws Exception {
      press(keyCode);
      release(keyCode);
      frames(2);
   }

   /**
    * Waits until the emulator has handed the canvas every key queued so far and the game has then
    * run some frames; gives up after a few seconds, as when the game has ended.
    */
   static void frames(int count) throws Exception {
      int start = handedOn();
      long end = System.currentTimeMillis() + 3000;
      while (getInt("GameCanvas", "frameCount") < start + count && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      handedOn();
   }

   /** The game's frame count once the event queue has run all that it held before this call. */
   private static int handedOn() throws Exception {
      final CountDownLatch done = new CountDownLatch(1);
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null) {
         Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
               done.countDown();
            }
         });
         done.await(3, TimeUnit.SECONDS);
      }
      return getInt("GameCanvas", "frameCount");
   }

   static final int FIRE = -5;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
}
