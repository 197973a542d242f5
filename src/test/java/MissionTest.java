/*
 * Plays the missions of both cities in name order during one run of the MIDlet, each test starting
 * where the last one stopped, and checks gameMode after each mission to confirm which one is
 * loaded. Cars are placed shortly before a target and driven there with UP. Otherwise the game's
 * own fields (heat, deadline, energy, health) are set directly to force a failure or a win. After
 * a failure, retry() returns to driving on the same objective.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The missions of both cities played through: each objective's car is put just before where the
 * objective is decided, and the game decides it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
   /**
    * Read once driving starts and read again in g_ after the second city loads.
    */
   private static Object player;

   @BeforeClass
   public static void boot() throws Exception {
      Emulator.toMenu();
      Emulator.toDriving();
      player = Emulator.get("GameCanvas", "player");
   }

   /** Puts the player on a road some segments before a place, as seen along its heading. */
   private static void placeBefore(int road, int position, int heading, int segments) throws Exception {
      // Headings 0 and 3 run towards lower positions, so the start is the given number of segments
      // higher; for headings 1 and 2 it is lower. For example, road 7, position 6, heading 2 and 3
      // segments starts the car at segment 3.
      Emulator.placePlayer(road, heading == 0 || heading == 3 ? position + segments : position - segments, heading);
   }

   /**
    * Puts the player on a road a few segments before a place and drives it there, until the
    * wanted state or, where that is driving, for two seconds.
    */
   private static void driveTo(int road, int position, int heading, int wanted) throws Exception {
      // The car starts three segments back with UP held. Driving is state 17, which gives no
      // change to wait on, so the car simply drives for 2 s; otherwise the method waits up to 10 s
      // for the wanted state. UP is released either way, even when the state never comes.
      placeBefore(road, position, heading, 3);
      Emulator.press(Emulator.UP);
      if (wanted == 17) {
         Thread.sleep(2000);
      } else {
         Emulator.waitFor(wanted, 10000);
      }
      Emulator.release(Emulator.UP);
   }

   @Test
   public void a_reachingTheTargetCompletesTheObjectiveAndTheNextOneFollows() throws Exception {
      // Driving east onto road 7 at segment 6 completes the first objective (state 34), moving
      // currentObjectiveIndex to 1 with cameraTilt above 0. The pages then lead back to driving in
      // gameMode 5.
      driveTo(7, 6, 2, 34);
      assertEquals(34, Emulator.waitFor(34, 3000));
      assertEquals(1, Emulator.getInt("GameCanvas", "currentObjectiveIndex"));
      assertTrue(Emulator.getInt("GameCanvas", "cameraTilt") > 0);
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(5, Emulator.getInt("GameCanvas", "gameMode"));
   }

   @Test
   public void b_checkpointsCountInTheirOrderAndTheLastEndsTheMission() throws Exception {
      // The first checkpoint target is road 4. Reaching road 11 first is out of order and leaves
      // hitCount at 0. Road 4 counts as 1 and moves the target to road 11, then to road 16.
      // Reaching road 16 at segment 6 ends the mission in state 30.
      assertEquals(4, Emulator.getInt("GameCanvas", "currentTargetRoad"));
      driveTo(11, 8, 1, 17);
      Thread.sleep(500);
      assertEquals(0, Emulator.number(player, "hitCount"));
      driveTo(4, 3, 2, 17);
      Thread.sleep(500);
      assertEquals(1, Emulator.number(player, "hitCount"));
      assertEquals(11, Emulator.getInt("GameCanvas", "currentTargetRoad"));
      driveTo(11, 8, 1, 17);
      Thread.sleep(500);
      assertEquals(16, Emulator.getInt("GameCanvas", "currentTargetRoad"));
      driveTo(16, 6, 1, 30);
      assertEquals(30, Emulator.waitFor(30, 3000));
   }

   @Test
   public void c_theResultsLeadToTheNextMissionWhichIsSaved() throws Exception {
      // After the results (32), a 1.5 s wait and the pages lead to driving in mission 1. The
      // "Driver" record store is opened directly, and byte 7 of the first record enumerated must
      // hold that mission index.
      assertEquals(32, Emulator.pagesTo(32));
      Thread.sleep(1500);
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(1, Emulator.getInt("GameCanvas", "currentMission"));
      RecordStore store = RecordStore.openRecordStore("Driver", false);
      byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
      store.closeRecordStore();
      assertEquals(1, record[7]);
   }

   /** On the failure screen: Retry, then through the pages back to driving. */
   private static void retry() throws Exception {
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      assertEquals(17, Emulator.pagesTo(17));
   }

   private static void damage(Object car, int amount) throws Exception {
      Emulator.call(car, "damage", new Object[]{Integer.valueOf(amount)});
   }

   @Test
   public void d_aWreckedCarFailsTheObjectiveAndARetryStartsItAgain() throws Exception {
      // In gameMode 2, 500 damage wrecks the player's car and fails the objective (state 31);
      // after the retry, countdown is 0 again.
      assertEquals(2, Emulator.getInt("GameCanvas", "gameMode"));
      damage(player, 500);
      assertEquals(31, Emulator.waitFor(31, 3000));
      retry();
      assertEquals(0, Emulator.getInt("GameCanvas", "countdown"));
   }

   /** Holds fire until a frame of the game has run with it held. */
   private static void fire() throws Exception {
      // Two more frames after the release let the shot take effect before the caller checks.
      Emulator.press(Emulator.FIRE);
      Emulator.frames(1);
      Emulator.release(Emulator.FIRE);
      Emulator.frames(2);
   }

   @Test
   public void e_theArmedPlayerHitsACarInRangeAndDestroyingEveryCarWins() throws Exception {
      // A first shot from where the player stands leaves the state at driving and actor 1's health
      // at 200. Actor 1 is then stopped (enabled false, speed 0), and the player is put one
      // segment before it on its road and heading, where a shot must lower its health. Wrecking
      // actor 0 alone keeps the game driving. Wrecking actor 1 as well completes the objective
      // (34), and the next one runs in gameMode 1.
      Object[] actors = (Object[]) Emulator.get("GameCanvas", "actors");
      fire();
      assertEquals(17, Emulator.state());
      assertEquals(200, Emulator.number(actors[1], "health"));
      actors[1].getClass().getField("enabled").setBoolean(actors[1], false);
      actors[1].getClass().getField("speed").setInt(actors[1], 0);
      placeBefore(Emulator.number(actors[1], "trackId"), Emulator.number(actors[1], "progress"), Emulator.number(actors[1], "direction"), 1);
      Thread.sleep(300);
      fire();
      assertTrue(Emulator.number(actors[1], "health") < 200);
      damage(actors[0], 500);
      Thread.sleep(500);
      assertEquals(17, Emulator.waitFor(17, 3000));
      damage(actors[1], 500);
      assertEquals(34, Emulator.waitFor(34, 3000));
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(1, Emulator.getInt("GameCanvas", "gameMode"));
   }

   @Test
   public void f_aTailedCarLostFailsAndOneThatArrivesWins() throws Exception {
      // Setting the current objective's heat to one below its objectiveValues entry fails it
      // within 3 s (31). After the retry, setting actor 0's state to 5 wins it and the pages reach
      // the results (32).
      int[] heat = (int[]) Emulator.get("GameCanvas", "heatValues");
      int objective = Emulator.getInt("GameCanvas", "currentObjective");
      int[] target = (int[]) Emulator.get("GameCanvas", "objectiveValues");
      heat[objective] = target[objective] - 1;
      assertEquals(31, Emulator.waitFor(31, 3000));
      retry();
      Object[] actors = (Object[]) Emulator.get("GameCanvas", "actors");
      actors[0].getClass().getField("state").setInt(actors[0], 5);
      assertEquals(32, Emulator.pagesTo(32));
   }

   @Test
   public void g_theLastMissionOfTheFirstCityLeadsToTheSecond() throws Exception {
      // After the pages, currentLevel is 1, the second city, and its player car is read again.
      // Driving north onto road 10 at segment 5 leads to the results, after which gameMode is 3.
      Thread.sleep(1500);
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(1, Emulator.getInt("GameCanvas", "currentLevel"));
      player = Emulator.get("GameCanvas", "player");
      driveTo(10, 5, 1, 32);
      assertEquals(32, Emulator.pagesTo(32));
      Thread.sleep(1500);
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(3, Emulator.getInt("GameCanvas", "gameMode"));
   }

   @Test
   public void h_chasersCloseForTooLongFailTheEscapeAndReachingTheTargetWinsIt() throws Exception {
      // An energyLevel of 8 * 1000 - 1 fails the escape within 10 s. After the retry, reaching
      // road 7 at segment 6 heading east wins it, and gameMode 4 follows.
      Emulator.set("GameCanvas", "energyLevel", Integer.valueOf(8 * 1000 - 1));
      assertEquals(31, Emulator.waitFor(31, 10000));
      retry();
      driveTo(7, 6, 2, 34);
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(4, Emulator.getInt("GameCanvas", "gameMode"));
   }

   @Test
   public void i_objectsCrashedIntoOnTheGroupsRoadsCountAndTheLastEndsTheMission() throws Exception {
      // Heat counts the objects still to hit, and each object is approached by heading east from
      // three segments before it. For example, i = 0 starts on road 2 at segment 8 and waits up to
      // 3 s for heat to fall to 2. laneOffset is set to 290 for each run. After the third object,
      // the mission ends (32).
      int[] heat = (int[]) Emulator.get("GameCanvas", "heatValues");
      int objective = Emulator.getInt("GameCanvas", "currentObjective");
      int[] roads = {2, 5, 8};
      int[] segments = {11, 8, 5};
      for (int i = 0; i < roads.length; i++) {
         Emulator.placePlayer(roads[i], segments[i] - 3, 2);
         player.getClass().getField("laneOffset").setInt(player, 290);
         Emulator.press(Emulator.UP);
         for (long end = System.currentTimeMillis() + 3000; heat[objective] > 2 - i && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
         }
         Emulator.release(Emulator.UP);
         assertEquals(2 - i, heat[objective]);
      }
      assertEquals(32, Emulator.waitFor(32, 3000));
   }

   @Test
   public void j_theLoadSuffersWithTheCarAndArrivingWithItWins() throws Exception {
      // In gameMode 6, 60 damage to the car leaves the current objective's heat at 70. Reaching
      // road 13 at segment 6 heading north then wins, and gameMode 7 follows.
      Thread.sleep(1500);
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(6, Emulator.getInt("GameCanvas", "gameMode"));
      damage(player, 60);
      Thread.sleep(500);
      assertEquals(70, ((int[]) Emulator.get("GameCanvas", "heatValues"))[Emulator.getInt("GameCanvas", "currentObjective")]);
      driveTo(13, 6, 1, 34);
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(7, Emulator.getInt("GameCanvas", "gameMode"));
   }

   @Test
   public void k_passingTheTargetIsNotEnoughAndStoppingOnItWins() throws Exception {
      // Two seconds of driving from three segments before road 11, segment 6, carries the car past
      // segment 6 without a win. Placing it on segment 6 with UP released wins (34), and gameMode
      // 8 follows.
      driveTo(11, 6, 1, 17);
      assertEquals(17, Emulator.state());
      assertTrue(Emulator.number(player, "segment") > 6);
      Emulator.placePlayer(11, 6, 1);
      assertEquals(34, Emulator.waitFor(34, 3000));
      assertEquals(17, Emulator.pagesTo(17));
      assertEquals(8, Emulator.getInt("GameCanvas", "gameMode"));
   }

   @Test
   public void l_runningOutOfTimeFailsAndGettingFarEnoughFromTheTargetEndsTheLastMissionAndTheGame() throws Exception {
      // A deadline of 1 fails the mission within 3 s (31). After the retry, UP is held for up to
      // 15 s until the results (32), and the pages then pass state 24 on the way to the main menu
      // (10).
      Emulator.set("GameCanvas", "deadline", Long.valueOf(1));
      assertEquals(31, Emulator.waitFor(31, 3000));
      retry();
      assertEquals(8, Emulator.getInt("GameCanvas", "gameMode"));
      Emulator.press(Emulator.UP);
      assertEquals(32, Emulator.waitFor(32, 15000));
      Emulator.release(Emulator.UP);
      assertEquals(32, Emulator.pagesTo(32));
      Thread.sleep(1500);
      assertEquals(24, Emulator.pagesTo(24));
      assertEquals(10, Emulator.pagesTo(10));
   }

   @Test
   public void m_reachingTheSecondCityOpensTheCitySelect() throws Exception {
      // levelSelectUnlocked must be true at this point. Fire on the main menu's current row opens
      // the city select (11), and the right soft key goes back.
      assertTrue(((Boolean) Emulator.get("GameCanvas", "levelSelectUnlocked")).booleanValue());
      Emulator.key(Emulator.FIRE);
      assertEquals(11, Emulator.waitFor(11, 3000));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(10, Emulator.waitFor(10, 3000));
   }
}
