/*
 * Drives the car onto a garage and onto the felony-clearing place, buys from each shop and checks
 * how the GameCanvas cash and counters change. boot enters driving only once and keeps the player
 * object for the tests. The tests run in name order, so the felony test starts from state 17,
 * where the garage test left the game after leaving its shop. driveOnto puts the cursor on row 1
 * before the first purchase, and row moves it to each later row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shops that driving onto a garage or onto the felony-clearing place opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
   private static Object player;

   @BeforeClass
   public static void boot() throws Exception {
      Emulator.toMenu();
      Emulator.toDriving();
      player = Emulator.get("GameCanvas", "player");
   }

   /**
    * Starts two positions short of the target and holds UP until state wanted appears or 5000 ms
    * pass, then resets the cursor to row 1.
    */
   private static void driveOnto(int road, int position, int wanted) throws Exception {
      Emulator.placePlayer(road, position - 2, 2);
      Emulator.press(Emulator.UP);
      Emulator.waitFor(wanted, 5000);
      Emulator.release(Emulator.UP);
      Thread.sleep(300);
      row(1);
   }

   /** Moves the shop's cursor to a row; releasing the accelerator in the shop may have moved it. */
   private static void row(int row) throws Exception {
      while (Emulator.getInt("GameCanvas", "menuIndex") != row) {
         Emulator.key(Emulator.DOWN);
      }
   }

   @Test
   public void a_theGarageRepairsAndUpgradesOnlyForEnoughCash() throws Exception {
      Emulator.call(player, "damage", new Object[]{Integer.valueOf(42)});
      assertEquals(21, Emulator.getInt("GameCanvas", "countdown"));
      Emulator.set("GameCanvas", "accumulatedBonus", Integer.valueOf(50));
      driveOnto(5, 6, 39);
      assertEquals(39, Emulator.waitFor(39, 3000));
      Emulator.key(Emulator.FIRE);
      // With 50 cash the repair is refused, so countdown and cash stay unchanged.
      assertEquals(21, Emulator.getInt("GameCanvas", "countdown"));
      assertEquals(50, Emulator.getInt("GameCanvas", "accumulatedBonus"));
      Emulator.set("GameCanvas", "accumulatedBonus", Integer.valueOf(190));
      Emulator.key(Emulator.FIRE);
      assertEquals(0, Emulator.getInt("GameCanvas", "countdown"));
      // Repair costs 84: cash 190 falls to 106 and countdown goes from 21 to 0.
      assertEquals(106, Emulator.getInt("GameCanvas", "accumulatedBonus"));
      int level = Emulator.getInt("GameCanvas", "charIndex");
      row(2);
      Emulator.key(Emulator.FIRE);
      assertEquals(level + 1, Emulator.getInt("GameCanvas", "charIndex"));
      // The upgrade costs 100, taking cash from 106 to 6.
      assertEquals(6, Emulator.getInt("GameCanvas", "accumulatedBonus"));
      row(3);
      Emulator.key(Emulator.FIRE);
      assertEquals(17, Emulator.waitFor(17, 3000));
   }

   @Test
   public void b_theFelonyIsClearedForCash() throws Exception {
      Emulator.set("GameCanvas", "fadeOutTicks", Integer.valueOf(30));
      Emulator.set("GameCanvas", "accumulatedBonus", Integer.valueOf(200));
      driveOnto(8, 6, 40);
      assertEquals(40, Emulator.waitFor(40, 3000));
      Emulator.key(Emulator.FIRE);
      assertEquals(0, Emulator.getInt("GameCanvas", "fadeOutTicks"));
      // Clearing costs 120: cash 200 falls to 80.
      assertEquals(80, Emulator.getInt("GameCanvas", "accumulatedBonus"));
      row(2);
      Emulator.key(Emulator.FIRE);
      assertEquals(17, Emulator.waitFor(17, 3000));
   }
}
