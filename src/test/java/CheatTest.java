/*
 * Types the cheat key sequence on the main menu, checks that cheatsUnlocked is set, then drives
 * and works through the '*' menu (state 41) by counting DOWN presses from its first row, so the
 * test depends on the order of the menu's rows. Each entry is checked by a game field it changes.
 * The entries that move the mission on lead through pages back to driving, so the menu is opened
 * again with '*' before the later ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat menu, turned on by its key sequence on the main menu and opened with '*' when driving. */
public class CheatTest {
   @Test
   public void theSequenceTurnsTheCheatsOnAndEachEntryOfTheirMenuDoesWhatItNames() throws Exception {
      Emulator.toMenu();
      String sequence = "64636";
      for (int i = 0; i < sequence.length(); i++) {
         Emulator.key(sequence.charAt(i));
      }
      assertTrue(((Boolean) Emulator.get("GameCanvas", "cheatsUnlocked")).booleanValue());
      Emulator.toDriving();
      Emulator.key('*');
      assertEquals(41, Emulator.waitFor(41, 3000));
      // Damage and a raised fadeOutTicks give the first two entries something to reset: the first
      // must leave countdown at 0, and the second must leave fadeOutTicks at 0.
      Emulator.call(Emulator.get("GameCanvas", "player"), "damage", new Object[]{Integer.valueOf(50)});
      Emulator.set("GameCanvas", "fadeOutTicks", Integer.valueOf(40));
      Emulator.key(Emulator.FIRE);
      assertEquals(0, Emulator.getInt("GameCanvas", "countdown"));
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(0, Emulator.getInt("GameCanvas", "fadeOutTicks"));
      // The bonus is read before the third entry, so the check is relative: whatever the starting
      // cash, it must rise by exactly 123456.
      int cash = Emulator.getInt("GameCanvas", "accumulatedBonus");
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(cash + 123456, Emulator.getInt("GameCanvas", "accumulatedBonus"));
      for (int i = 0; i < 3; i++) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      // After the fires three rows and then one more row further down, the mission counter is 1,
      // and fire through the pages must land back in driving with gameMode 2.
      assertEquals(1, Emulator.getInt("GameCanvas", "currentMission"));
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(2, Emulator.getInt("GameCanvas", "gameMode"));
      Emulator.key('*');
      assertEquals(41, Emulator.waitFor(41, 3000));
      for (int i = 0; i < 3; i++) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      // The fourth row from the top completes the current objective, going through state 34 with
      // currentObjectiveIndex at 1 before the pages return to driving.
      assertEquals(34, Emulator.waitFor(34, 3000));
      assertEquals(1, Emulator.getInt("GameCanvas", "currentObjectiveIndex"));
      assertEquals(17, Emulator.pagesTo(17));
      Emulator.key('*');
      assertEquals(41, Emulator.waitFor(41, 3000));
      for (int i = 0; i < 4; i++) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      // The fifth row from the top ends the mission, and the pages reach state 32.
      assertEquals(32, Emulator.pagesTo(32));
   }
}
