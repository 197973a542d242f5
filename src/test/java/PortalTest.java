/*
 * Opens the portal from the main menu, checks its entry count and cursor, backs out to state 10,
 * then reopens it and expects FIRE to end in state -1 with the chosen address in errorMessage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The "More games" row opens the portal of the suite's URL-* entries (run/GloftDRVR.jad). */
public class PortalTest {
   private static void openPortal() throws Exception {
      // DOWN then FIRE picks the row below the menu's starting row, which this test treats as More
      // games.
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(22, Emulator.waitFor(22, 3000));
      Thread.sleep(2500);
   }

   @Test
   public void listsTheEntriesGoesBackAndHandsTheChosenAddressOn() throws Exception {
      Emulator.toMenu();
      openPortal();
      assertTrue(Emulator.getInt("GameCanvas", "paletteIndex") > 1);
      Emulator.key(Emulator.RIGHT);
      assertEquals(1, Emulator.getInt("GameCanvas", "ammo"));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(10, Emulator.waitFor(10, 10000));
      openPortal();
      Emulator.key(Emulator.FIRE);
      assertEquals(-1, Emulator.waitFor(-1, 3000));
      assertEquals("http://localhost/portal/1", Emulator.get("GameCanvas", "errorMessage"));
   }
}
