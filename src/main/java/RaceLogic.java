/*
 * Game logic of the driving states, run by SceneRenderer.tick after each frame is drawn. State 85
 * is the drive itself: update moves the start countdown and the mission clock, steers the player
 * from the keys, moves the player, the rivals and the traffic through ActorAi and Car, runs the
 * message banner and ends the stage when its mission is won or lost. States 81 to 84 are the shops
 * a stage can open, which SpriteSheet.handleShopMenu runs.
 */
final class RaceLogic {
    /**
     * One frame of shop state 81, 82, 83 or 84.
     */
    static void runState(int state) {
        SpriteSheet.handleShopMenu(state);
    }

    /**
     * One frame of the drive. delta is the frame time in milliseconds, already slowed by
     * SceneRenderer while the scene fades; the car code counts in 4.12 seconds.
     */
    static void update(int delta) throws Exception {
        int dt = (delta << 12) / 1000;
        // The countdown holds every car and every contact while it is 0 or more.
        if (GameState.countdownTimer >= 0) {
            GameState.countdownTimer -= dt;
            if (GameState.countdownTimer < 0) {
                GameState.countdownTimer = -1;
            }
            return;
        }
        // A mission with a time limit counts its clock down to 0 (timer mode 2); any other counts
        // the time taken.
        if (GameState.timerMode == 2) {
            GameState.timerValue -= delta;
            if (GameState.timerValue < 0L) {
                GameState.timerValue = 0L;
            }
        } else {
            GameState.timerValue += delta;
        }
        Car player = GameState.player;
        steerPlayer(player, dt);
        ActorAi.updatePhysics(player, dt);
        player.clampToBounds();
        ActorAi.updateActor(player);
        ActorAi.updateCrash(player, dt);
        player.updateSteering();
        player.updateTimer(dt);
        if (GameState.enemies != null) {
            for (int i = 0; i < GameState.enemies.length; i++) {
                Car enemy = GameState.enemies[i];
                if (enemy != null && enemy.active) {
                    ActorAi.updateBehavior(enemy, dt);
                    ActorAi.updateCollision(enemy);
                }
            }
        }
        updateTraffic(GameState.laneCars, dt);
        updateTraffic(GameState.oncomingCars, dt);
        SpriteSheet.updateMessage(dt);
        // A lost mission shows the failure scene, a reached goal the results.
        if (player.shouldStop()) {
            player.endState = 2;
            GameState.setState(72);
        } else if (player.isNearFinish()) {
            player.endState = 1;
            GameState.setState(70);
        }
    }

    /**
     * Up or 2 asks for the speed of the current gear, down or 8 brakes; left and right, or 4 and
     * 6, move the car across the road at Car.steerRate per second.
     */
    private static void steerPlayer(Car player, int dt) {
        if (player.crashed || player.gearSpeeds == null) {
            return;
        }
        if (GameState.isKeyHeld(1) || GameState.isKeyHeld(8)) {
            player.targetSpeed = player.gearSpeeds[player.gear];
        } else if (GameState.isKeyHeld(2) || GameState.isKeyHeld(14)) {
            player.targetSpeed = 0;
        }
        Car.steerInput = 0;
        if (GameState.isKeyHeld(3) || GameState.isKeyHeld(10)) {
            Car.steerInput = -1;
        } else if (GameState.isKeyHeld(4) || GameState.isKeyHeld(12)) {
            Car.steerInput = 1;
        }
        player.speed += Car.steerInput * (Car.steerRate * dt >> 12);
    }

    /**
     * Moves the traffic of every lane; Car.update leaves inactive cars waiting to respawn.
     */
    private static void updateTraffic(Car[][] lanes, int dt) throws Exception {
        if (lanes == null) {
            return;
        }
        for (int lane = 0; lane < lanes.length; lane++) {
            for (int i = 0; i < lanes[lane].length; i++) {
                if (lanes[lane][i] != null) {
                    lanes[lane][i].update(dt);
                }
            }
        }
    }
}
