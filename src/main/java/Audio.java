/*
 * The minimap of the driving screen, the 48 by 48 window at 3, 2 of GameScene's HUD. play moves
 * the map so that the player's point sits at the window's centre, 27, 26, and draws the map image,
 * the route, the targets, the rivals and the player's arrow through GameScene's map helpers.
 * setEnabled(false) hides it, as the chase missions do.
 */
final class Audio {
    static boolean enabled = true;

    static void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * Follows the player on the map; with redraw the window is also painted. GameScene calls it
     * every frame outside the drive and every twelfth frame while driving.
     */
    static void play(boolean redraw) {
        Car player = GameState.player;
        if (!enabled || player == null || GameState.mapImage == null || GameState.pathX == null) {
            return;
        }
        // With the origin at 0, updateSpritePosition gives the player's map point plus 22.
        GameState.originX = 0;
        GameState.originY = 0;
        GameScene.updateSpritePosition(player);
        GameState.originX = player.gridX - 22;
        GameState.originY = player.gridY - 22;
        if (!redraw) {
            return;
        }
        int mapX = 27 - GameState.originX;
        int mapY = 26 - GameState.originY;
        GameState.graphics.setClip(3, 2, 48, 48);
        GameState.graphics.drawImage(GameState.mapImage, mapX, mapY, 0);
        if (GameState.targetRoute != 255 && GameState.targetRoute >= 0) {
            if (GameState.gameMode != 7) {
                GameScene.drawRoute(GameState.route, GameState.routeSize, mapX, mapY);
            }
            // Mode 5 marks every checkpoint; the others mark the one target.
            if (GameState.gameMode == 5) {
                int mission = GameState.missionIds[GameState.stageGroup][GameState.stageIndex];
                for (int i = 0; i < GameState.routeNodes[mission].length; i++) {
                    GameScene.drawTargetMarker(GameState.routeNodeIds[mission][i], GameState.routeNodes[mission][i], i);
                }
            } else {
                GameScene.drawWaypointIcon(GameState.targetRoute, GameState.targetLane, 9, 9);
            }
        }
        if (GameState.enemies != null) {
            for (int i = 0; i < GameState.enemies.length; i++) {
                if (GameState.enemies[i] != null && GameState.enemies[i].active) {
                    GameScene.updateSpritePosition(GameState.enemies[i]);
                    GameScene.drawSprite(GameState.enemies[i]);
                }
            }
        }
        Car.sprites.drawFrame(GameState.graphics, GameScene.computeTurnDirection(), 27, 26, 0);
    }
}
