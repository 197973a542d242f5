import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet GloftDRVR once per test JVM in MicroEmulator's headless host, which runs and
 * paints it on its own threads. The emulator's MIDlet class loader owns the game's classes, so
 * their static fields are reached by reflection; keys go through the canvas's own handlers.
 */
final class Emulator {
   static ClassLoader loader;
   static Object canvas;

   static synchronized void start() throws Exception {
      if (canvas != null) {
         return;
      }
      Headless.main(new String[]{"--rms", "memory", "--appclasspath", "target/classes", "--propertiesjad", "run/GloftDRVR.jad", "GloftDRVR"});
      while (MIDletBridge.getCurrentMIDlet() == null) {
         Thread.sleep(20);
      }
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      while ((canvas = get("GloftDRVR", "canvas")) == null) {
         Thread.sleep(20);
      }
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
      return object.getClass().getField(field).get(object);
   }

   private static Field field(String className, String field) throws Exception {
      return Class.forName(className, true, loader).getField(field);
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

   static void press(int keyCode) throws Exception {
      canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
   }

   static void release(int keyCode) throws Exception {
      canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
   }

   /** A press and release, then time for the game to take it. */
   static void key(int keyCode) throws Exception {
      press(keyCode);
      Thread.sleep(60);
      release(keyCode);
      Thread.sleep(400);
   }

   static final int FIRE = -5;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
}
