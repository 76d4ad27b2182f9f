/*
 * Runs one grid-based level on a fixed 360 by 640 screen: it loads map, tile and actor data from
 * resource packs in numbered stages, then each frame moves the player by whole tiles, updates
 * every actor by its type code, resolves bombs and their blasts, scrolls the camera and draws map,
 * actors and HUD. All state is static and shared by every method. changeLevel frees the old level
 * and resets phase, after which loadPhase has to be called with stages 2 through 9 in order,
 * because later stages read tileWidth, layerData, actorData and player that earlier ones set.
 * update and render dereference player, actors, effects and projectiles without null checks, so
 * they assume that sequence finished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one level is in play at a time and callers reach it through the
 * class name.
 */
public class LevelManager {
    public static long timeAccumulator;
    public static int level;
    /**
     * Starts at -1 and is set back to 0, together with subPhase, by changeLevel; this class never
     * advances either value itself.
     */
    public static int phase;
    public static int subPhase;
    /**
     * Holds the level number in force before the most recent changeLevel call.
     */
    public static int previousLevel;
    public static Image screenImage;
    /**
     * Drawn first at (0,0) in render so everything else lands on top; loaded in loadPhase stage 7
     * and cleared in releaseResources.
     */
    public static Image background;
    public static Graphics cachedGraphics;
    /**
     * Index into bonusFrames, taken from the bonusValue of a type 50 record during spawnActors; a
     * level without such a record keeps the previous level's value.
     */
    public static int bonus;
    /**
     * Combined through Utils.intersectRect by clipViewRect and reset to {360, 640, 0, 0} by render
     * after every frame.
     */
    public static int[] viewRect;
    /**
     * Resource pack opened by loadLevelData and loadActorData, indexed by level, so level must lie
     * in 0..9.
     */
    public static String[] levelPaths = {"/2", "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11"};
    /**
     * Entry of the "/12" pack that loadTiles reads as the tile sheet for each level.
     */
    public static int[] resourceIndexes = new int[10];
    /**
     * Entry of "/13" loaded as the background, chosen by bonus, so bonus must be 0, 1 or 2.
     */
    public static int[] bonusFrames;
    public static int[] mapSize;
    /**
     * Set in loadPhase stage 7 from the tile size and set again by updateActors on every player
     * step; worked numbers are at stage 7.
     */
    public static int stepDist;
    public static int fastStepDist;
    /**
     * Entry 0 of the level pack; handed to TileMap.setLayer together with collisionData (entry 2)
     * and layerData (entry 1).
     */
    public static byte[] tileData;
    public static byte[] collisionData;
    public static byte[] layerData;
    /**
     * Pixel size of module 0 of the tile sheet. It stays 0 until loadTiles, and spawnActors,
     * getNeighbor and the snap helpers all divide by it, so none of them may run earlier.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Tile sheet for the map, created in loadTiles and released in releaseResources.
     */
    public static SpriteSheet tileLayer;
    public static int[] bufferIndexes;
    /**
     * Packed actor records from entry 3 of the level pack; spawnActors parses it, and restartLevel
     * parses it again without reloading.
     */
    public static byte[] actorData;
    /**
     * Fixed 300 slots filled in record order; a removed actor leaves a null slot instead of
     * shifting the rest, so every loop over it skips nulls.
     */
    public static SpriteLayer[] actors;
    /**
     * The type 102 actor; it also occupies one of the actors slots, so loops over actors meet it
     * too.
     */
    public static SpriteLayer player;
    /**
     * Bombs the player drops (type 114); updateEffects turns each one into a 3x3 blast once its
     * animation finishes.
     */
    public static Vector effects;
    /**
     * Blast cells (type 117) made by explode; each one acts and is removed on the first update in
     * which it reports being at rest.
     */
    public static Vector projectiles;
    public static int actorCount;
    /**
     * Enemies delivered at a type 115 actor; isLevelComplete compares it with enemyCount.
     */
    public static int collected;
    /**
     * Type 110 actors picked up by the player but not yet delivered; the type 115 case moves them
     * into collected and clears this.
     */
    public static int pendingCoins;
    /**
     * Type 110 actors still in play: counted in spawnActors and lowered when a blast or a falling
     * type 127 actor destroys one, but not when the player picks one up.
     */
    public static int enemyCount;
    /**
     * Snapshot of enemyCount at spawn time; later changes to enemyCount do not touch it.
     */
    public static int totalEnemies;
    /**
     * Pickups of type 110 actors; the HUD shows enemyCount minus killCount.
     */
    public static int killCount;
    /**
     * Reset to startScore on every start or restart, so points from a failed attempt are lost.
     */
    public static int score;
    public static int startScore;
    /**
     * Set to 8 only when level 0 starts and lowered by restartLevel; isGameOver tests it.
     */
    public static int lives;
    /**
     * Health within one life, refilled to 3 on start and restart; drawHud has heart frames only
     * for 1 to 3.
     */
    public static int hearts;
    public static int ammo;
    /**
     * Whole seconds played in this attempt, accumulated by update.
     */
    public static int elapsedSeconds;
    /**
     * Zero means the timer has not started; update replaces it with the current time on its first
     * call.
     */
    public static long stageStartTime;
    /**
     * One flag per key slot, set by type 131 pickups and read by type 132 actors and by the HUD.
     */
    public static boolean[] keysFound;
    /**
     * Maps a key slot to the HUD sheet frame that draws it.
     */
    public static final int[] keyIconIndex;
    /**
     * True while an unsettled blast cell sits on the player's cell; updateActors takes no input
     * while it is set.
     */
    public static boolean blocked;
    /**
     * Sheets from the "/1" pack, one slot per pack entry up to 11; only slot 9 is loaded in this
     * class, for the HUD.
     */
    public static SpriteSheet[] tileLayers;
    /**
     * Scroll offset in pixels, kept equal to the TileMap layer 0 position by setCamera and passed
     * to every actor draw.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Sizes of HUD frames 9 to 12, cached in stage 8 to place the boxes and their numbers in
     * drawHud.
     */
    public static int livesBoxW;
    public static int livesBoxH;
    public static int coinsBoxW;
    public static int coinsBoxH;
    public static int ammoBoxW;
    public static int ammoBoxH;
    public static int scoreBoxW;
    public static int scoreBoxH;
    /**
     * Width of HUD frame 0, used as the gap between key icons; keyOffsetY is that frame's height
     * and sets the icons' distance from the bottom edge.
     */
    public static int keySpacing;
    public static int keyOffsetY;

    /**
     * Saves the current level, frees everything the old level loaded and rewinds the loader to
     * stage 0; nothing for level n is read here, so loadPhase must follow.
     */
    public static final void changeLevel(int n) {
        previousLevel = level;
        // releaseResources does not read level, so the order only matters for previousLevel, which
        // must be copied before level changes.
        releaseResources();
        phase = 0;
        subPhase = 0;
        level = n;
        timeAccumulator = 0L;
    }

    /**
     * Performs one loading stage per call. Stages 0 and 1 do nothing, and any exception thrown in
     * a stage is swallowed, so a failed stage leaves the fields it had not reached at their old
     * values and later stages run on them.
     */
    public static final void loadPhase(int stage) {
        try {
            if (stage == 0) {
            } else if (stage == 2) {
                loadLevelData();
            } else if (stage == 3) {
                loadTiles();
            } else if (stage == 4) {
                loadActorData();
            } else if (stage == 5) {
                prepareStage();
            } else if (stage == 1) {
            } else if (stage == 6) {
                prepareExtras();
            } else if (stage == 7) {
                // spawnActors only adds to enemyCount, so it has to be cleared first or a reload
                // would count the same enemies twice.
                enemyCount = 0;
                spawnActors();
                collected = 0;
                pendingCoins = 0;
                killCount = 0;
                // Only level 0 resets the score base and lives; later levels start from whatever
                // startScore and lives hold when they load.
                if (level == 0) {
                    startScore = 0;
                    lives = 8;
                }
                hearts = 3;
                ammo = 4;
                score = startScore;
                stageStartTime = 0L;
                elapsedSeconds = 0;
                // With a 40-pixel tile, stepDist is 8 and fastStepDist is 4. fastStepDist also
                // serves as the landing window in the type 112 and 127 cases of updateActors.
                stepDist = tileWidth / 5;
                fastStepDist = tileWidth / 10;
                // Must follow spawnActors in this stage, since bonus comes from the level's type
                // 50 record.
                background = Utils.loadImage("/13", bonusFrames[bonus]);
                keysFound = new boolean[]{false, false, false, false, false, false};
                blocked = false;
            } else if (stage == 8) {
                // The HUD sheet is loaded once and kept; if it is missing, the box sizes keep
                // their earlier values and drawHud returns before using them.
                prepareHud();
                loadHudSheet(9);
                SpriteSheet hudSheet = tileLayers[9];
                if (hudSheet != null) {
                    livesBoxW = hudSheet.getFrameWidth(9);
                    livesBoxH = hudSheet.getFrameHeight(9);
                    coinsBoxW = hudSheet.getFrameWidth(10);
                    coinsBoxH = hudSheet.getFrameHeight(10);
                    ammoBoxW = hudSheet.getFrameWidth(11);
                    ammoBoxH = hudSheet.getFrameHeight(11);
                    scoreBoxW = hudSheet.getFrameWidth(12);
                    scoreBoxH = hudSheet.getFrameHeight(12);
                    keySpacing = hudSheet.getFrameWidth(0);
                    keyOffsetY = hudSheet.getFrameHeight(0);
                }
            } else if (stage == 9) {
                // Centres the player's tile on the 360 by 640 screen without clamping;
                // followCamera clamps on the next update. With tileWidth 40 and player.x 400 the
                // camera x is 400 - 160 = 240. A level with no type 102 record leaves player null,
                // and the exception that follows is swallowed by the catch below.
                resetCamera();
                setCamera(player.x - (360 - tileWidth) / 2, player.y - (640 - tileHeight) / 2);
            }
        } catch (Exception exception) {}
    }

    /**
     * Draws back to front: background, map, actors, then the HUD on top. Passing true widens the
     * clip to the whole 360 by 640 screen first; either way viewRect is reset at the end for the
     * next frame.
     */
    public static void render(Graphics graphics, boolean resetClip) {
        if (resetClip) {
            graphics.setClip(0, 0, 360, 640);
        }
        graphics.drawImage(background, 0, 0, 0);
        drawMap(graphics);
        LevelManager.drawActors(graphics);
        drawHud(graphics);
        resetViewRect();
    }

    /**
     * Advances the play timer, then runs one game step and moves the camera after the player.
     */
    public static void update() {
        if (stageStartTime == 0L) {
            stageStartTime = System.currentTimeMillis();
        }
        // Only whole seconds are added and the start time then jumps to now, so the remainder is
        // dropped: a frame arriving 1.7 s after the last reset adds 1 and loses 0.7 s.
        int seconds = (int)((System.currentTimeMillis() - stageStartTime) / 1000L);
        if (seconds >= 1) {
            elapsedSeconds += seconds;
            stageStartTime = System.currentTimeMillis();
        }
        // The camera moves after the actors so it uses this step's positions.
        updateActors();
        LevelManager.followCamera(player);
    }

    /**
     * Frees every per-level resource: images, actors with their effect lists, HUD sheets and the
     * tile sheet. update and render cannot run again until the level is loaded anew.
     */
    public static void releaseResources() {
        screenImage = null;
        cachedGraphics = null;
        background = null;
        releaseExtras();
        releaseActors();
        releaseHudSheets();
        player = null;
        if (tileLayer != null) {
            tileLayer.release();
        }
        tileLayer = null;
    }

    /**
     * Reads the three map arrays from the current level's pack and closes it before returning;
     * layerData comes from entry 1 and collisionData from entry 2.
     */
    public static void loadLevelData() {
        ResourcePack.open(levelPaths[level]);
        tileData = ResourcePack.read(0);
        collisionData = ResourcePack.read(2);
        layerData = ResourcePack.read(1);
        ResourcePack.close();
    }

    /**
     * Loads the tile sheet, takes the tile size from its module 0 and builds TileMap layer 0 from
     * the arrays loadLevelData read, so stage 2 must already have run.
     */
    public static void loadTiles() {
        tileLayer = new SpriteSheet();
        ResourcePack.open("/12");
        tileLayer.load(ResourcePack.read(resourceIndexes[level]), 0);
        tileLayer.prepare(0, 0, -1, 0);
        ResourcePack.close();
        tileWidth = tileLayer.getModuleWidth(0);
        tileHeight = tileLayer.getModuleHeight(0);
        TileMap.init(360, 640, tileWidth, tileHeight);
        TileMap.setLayer(0, layerData, tileData, collisionData, tileLayer, -1, 16, 0, 0);
        // This starting position is replaced by setCamera in stage 9.
        TileMap.setPosition(0, 30, 100);
    }

    /**
     * Draws map layer 0 at the position setCamera last gave TileMap.
     */
    private static void drawMap(Graphics graphics) {
        TileMap.draw(graphics, 0);
    }

    private static void releaseExtras() {
    }

    /**
     * Reads only the actor records, from entry 3 of the same level pack that loadLevelData uses.
     */
    public static void loadActorData() {
        ResourcePack.open(levelPaths[level]);
        actorData = ResourcePack.read(3);
        ResourcePack.close();
    }

    /**
     * Builds the actor list from actorData. Each record is a count byte n followed by n - 1
     * little-endian 16-bit values, with two bytes skipped before the second value: a count of 4
     * reads 3 values from 1 + 2 + 2 + 2 + 2 = 9 bytes. The values go to the SpriteLayer
     * constructor as one array.
     */
    public static void spawnActors() {
        actors = new SpriteLayer[300];
        // params is reused across records and never cleared. A record with fewer params than the
        // one before it keeps that record's trailing values. Only 10 params fit, so a count byte
        // above 11 overflows the array.
        short[] params = new short[10];
        int paramCount = 0;
        int pos = 0;
        int end = actorData.length;
        actorCount = 0;
        while (pos < end) {
            paramCount = actorData[pos++];
            for (int i = 0; i < paramCount - 1; ++i) {
                if (i == 1) {
                    pos += 2;
                }
                // Java evaluates the left operand first, so the first byte read is the low byte;
                // the high byte keeps its sign, and the cast to short keeps the right 16 bits.
                params[i] = (short)((actorData[pos++] & 0xFF) + (actorData[pos++] << 8));
                Utils.log(new StringBuffer().append("PARAM[").append(i).append("]:").append(params[i]).toString());
            }
            SpriteLayer spriteLayer = new SpriteLayer(params);
            // round the spawn position to the nearest tile
            spriteLayer.x = (spriteLayer.x / tileWidth + (spriteLayer.x % tileWidth >= tileWidth / 2 ? 1 : 0)) * tileWidth;
            // Example of the rounding with tileHeight 40: y 59 gives 59 / 40 = 1 and 19 < 20 adds
            // nothing, so y becomes 40; y 61 gives 1 + 1, so 80.
            spriteLayer.y = (spriteLayer.y / tileHeight + (spriteLayer.y % tileHeight >= tileHeight / 2 ? 1 : 0)) * tileHeight;
            // Equal start and target positions mark the actor as not mid-step, which every move
            // check in updateActors requires before starting a new step.
            spriteLayer.startX = spriteLayer.x;
            spriteLayer.startY = spriteLayer.y;
            // The player stays in actors as well, so the loops in updateActors and drawActors meet
            // it.
            if (spriteLayer.type == 102) {
                player = spriteLayer;
            }
            // Type 50 records only carry bonus and are never stored. Records past the 300-slot
            // limit are dropped, but a dropped type 110 is still counted below.
            if (spriteLayer.type == 50) {
                bonus = spriteLayer.bonusValue;
            } else if (actorCount >= 300) {
                Utils.log("MAX actors reached!!");
            } else {
                actors[actorCount++] = spriteLayer;
            }
            if (spriteLayer.type == 110) {
                ++enemyCount;
            }
        }
        // Fresh lists on each spawn, so restartLevel also clears all bombs and blasts.
        effects = new Vector();
        projectiles = new Vector();
        totalEnemies = enemyCount;
    }

    /**
     * Tests whether other sits exactly one tile from spriteLayer in direction dir: 0 above, 1
     * below, 2 left, 3 right. Positions must match to the pixel, and any other dir or a null
     * argument gives false.
     */
    public static boolean isAdjacent(SpriteLayer spriteLayer, SpriteLayer other, int dir) {
        if (spriteLayer == null || other == null) {
            return false;
        }
        if (dir == 1) {
            return spriteLayer.x == other.x && spriteLayer.y + tileHeight == other.y;
        }
        if (dir == 0) {
            return spriteLayer.x == other.x && spriteLayer.y - tileHeight == other.y;
        }
        if (dir == 2) {
            return spriteLayer.x - tileWidth == other.x && spriteLayer.y == other.y;
        }
        if (dir == 3) {
            return spriteLayer.x + tileWidth == other.x && spriteLayer.y == other.y;
        }
        return false;
    }

    // Returns what occupies the neighbouring cell: a blocker for solid tiles, an actor or effect, or null if free.
    public static SpriteLayer getNeighbor(SpriteLayer spriteLayer, int dir) {
        // A tile value other than 255 counts as solid and yields a new type 999 actor at that
        // cell, made on each call and not added to actors. Otherwise actors are searched before
        // effects and the first match by x and y wins; projectiles are not checked. The four
        // direction branches differ only in the cell offset.
        SpriteLayer occupant = null;
        // Cell of the actor's own position, e.g. x 85 with tileWidth 40 gives column 2.
        int col = spriteLayer.x / tileWidth;
        int row = spriteLayer.y / tileHeight;
        if (dir == 1) {
            if (TileMap.getTile(0, col, row + 1) != 255) {
                short[] wall = new short[]{999, (short)spriteLayer.x, (short)(spriteLayer.y + tileHeight), 0, 0};
                return new SpriteLayer(wall);
            }
            for (int i = 0; i < actors.length; ++i) {
                occupant = actors[i];
                if (occupant == null) continue;
                if (!(spriteLayer.x == occupant.x && spriteLayer.y + tileHeight == occupant.y)) continue;
                return occupant;
            }
            for (int i = 0; i < effects.size(); ++i) {
                occupant = (SpriteLayer)effects.elementAt(i);
                if (occupant == null) continue;
                if (!(spriteLayer.x == occupant.x && spriteLayer.y + tileHeight == occupant.y)) continue;
                return occupant;
            }
            return null;
        }
        if (dir == 0) {
            if (TileMap.getTile(0, col, row - 1) != 255) {
                short[] wall = new short[]{999, (short)spriteLayer.x, (short)(spriteLayer.y - tileHeight), 0, 0};
                return new SpriteLayer(wall);
            }
            for (int i = 0; i < actors.length; ++i) {
                occupant = actors[i];
                if (occupant == null) continue;
                if (!(spriteLayer.x == occupant.x && spriteLayer.y - tileHeight == occupant.y)) continue;
                return occupant;
            }
            for (int i = 0; i < effects.size(); ++i) {
                occupant = (SpriteLayer)effects.elementAt(i);
                if (occupant == null) continue;
                if (!(spriteLayer.x == occupant.x && spriteLayer.y - tileHeight == occupant.y)) continue;
                return occupant;
            }
            return null;
        }
        if (dir == 2) {
            if (TileMap.getTile(0, col - 1, row) != 255) {
                short[] wall = new short[]{999, (short)(spriteLayer.x - tileWidth), (short)spriteLayer.y, 0, 0};
                return new SpriteLayer(wall);
            }
            for (int i = 0; i < actors.length; ++i) {
                occupant = actors[i];
                if (occupant == null) continue;
                if (!(spriteLayer.x - tileWidth == occupant.x && spriteLayer.y == occupant.y)) continue;
                return occupant;
            }
            for (int i = 0; i < effects.size(); ++i) {
                occupant = (SpriteLayer)effects.elementAt(i);
                if (occupant == null) continue;
                if (!(spriteLayer.x - tileWidth == occupant.x && spriteLayer.y == occupant.y)) continue;
                return occupant;
            }
            return null;
        }
        if (dir == 3) {
            if (TileMap.getTile(0, col + 1, row) != 255) {
                short[] wall = new short[]{999, (short)(spriteLayer.x + tileWidth), (short)spriteLayer.y, 0, 0};
                return new SpriteLayer(wall);
            }
            for (int i = 0; i < actors.length; ++i) {
                occupant = actors[i];
                if (occupant == null) continue;
                if (!(spriteLayer.x + tileWidth == occupant.x && spriteLayer.y == occupant.y)) continue;
                return occupant;
            }
            for (int i = 0; i < effects.size(); ++i) {
                occupant = (SpriteLayer)effects.elementAt(i);
                if (occupant == null) continue;
                if (!(spriteLayer.x + tileWidth == occupant.x && spriteLayer.y == occupant.y)) continue;
                return occupant;
            }
            return null;
        }
        return null;
    }

    /**
     * Decides whether a mover may step into a cell, given its occupant. No occupant or kind 1
     * means yes; kind 2 means yes only if the occupant's own next cell in the same direction is
     * free, so it can be pushed; every other kind blocks. For example, the player moving right
     * onto a kind 2 actor succeeds only when getNeighbor(thatActor, 3) is null.
     */
    public static boolean canEnter(SpriteLayer spriteLayer, int dir) {
        if (spriteLayer != null && spriteLayer.kind != 1) {
            if (spriteLayer != null && spriteLayer.kind == 2) {
                if (LevelManager.getNeighbor(spriteLayer, dir) == null) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    // Spawns a 3x3 blast around the given cell.
    public static void explode(int x, int y) {
        short[] sArray = new short[]{117, (short)x, (short)y, 0, 0};
        SpriteLayer spriteLayer = new SpriteLayer(sArray);
        projectiles.addElement(spriteLayer);
        short[] sArray2 = new short[]{117, (short)(x - tileWidth), (short)y, 0, 0};
        spriteLayer = new SpriteLayer(sArray2);
        projectiles.addElement(spriteLayer);
        short[] sArray3 = new short[]{117, (short)(x + tileWidth), (short)y, 0, 0};
        spriteLayer = new SpriteLayer(sArray3);
        projectiles.addElement(spriteLayer);
        short[] sArray4 = new short[]{117, (short)(x - tileWidth), (short)(y - tileHeight), 0, 0};
        spriteLayer = new SpriteLayer(sArray4);
        projectiles.addElement(spriteLayer);
        short[] sArray5 = new short[]{117, (short)x, (short)(y - tileHeight), 0, 0};
        spriteLayer = new SpriteLayer(sArray5);
        projectiles.addElement(spriteLayer);
        short[] sArray6 = new short[]{117, (short)(x + tileWidth), (short)(y - tileHeight), 0, 0};
        spriteLayer = new SpriteLayer(sArray6);
        projectiles.addElement(spriteLayer);
        short[] sArray7 = new short[]{117, (short)(x - tileWidth), (short)(y + tileHeight), 0, 0};
        spriteLayer = new SpriteLayer(sArray7);
        projectiles.addElement(spriteLayer);
        short[] sArray8 = new short[]{117, (short)x, (short)(y + tileHeight), 0, 0};
        spriteLayer = new SpriteLayer(sArray8);
        projectiles.addElement(spriteLayer);
        short[] sArray9 = new short[]{117, (short)(x + tileWidth), (short)(y + tileHeight), 0, 0};
        spriteLayer = new SpriteLayer(sArray9);
        projectiles.addElement(spriteLayer);
    }

    /**
     * Runs bombs and then blasts. A finished bomb is replaced by a blast at its cell; the index
     * steps back after each removal so the element that shifts into that slot is not skipped.
     */
    public static void updateEffects() {
        SpriteLayer spriteLayer;
        int n;
        for (int i = 0; i < effects.size(); ++i) {
            spriteLayer = (SpriteLayer)effects.elementAt(i);
            spriteLayer.update();
            if (spriteLayer.isFinished()) {
                LevelManager.explode(spriteLayer.x, spriteLayer.y);
                effects.removeElementAt(i);
                --i;
            }
        }
        // Blasts added during this loop, from bombs above or chained type 112 actors, land at the
        // end of projectiles and are handled in this same pass because size() is read on every
        // iteration.
        for (n = 0; n < projectiles.size(); ++n) {
            spriteLayer = (SpriteLayer)projectiles.elementAt(n);
            spriteLayer.update();
            // A blast on the player's cell costs one heart once it settles; until then it only
            // sets blocked, which stops input.
            if (spriteLayer.x == player.x && spriteLayer.y == player.y) {
                if (spriteLayer.isAtRest()) {
                    --hearts;
                    player.setAnim(player.dir == 3 ? 6 : 3, 1);
                    blocked = false;
                } else {
                    blocked = true;
                }
            }
            // A blast still animating does nothing else and stays for the next update.
            if (!spriteLayer.isAtRest()) continue;
            for (int i = 0; i < actors.length; ++i) {
                SpriteLayer target = actors[i];
                if (target == null) continue;
                if (!(spriteLayer.x == target.x && spriteLayer.y == target.y)) continue;
                // Types 115, 131 and 132 survive blasts.
                if (target.type == 115 || target.type == 132 || target.type == 131) continue;
                // Destroying a type 110 actor costs the player a heart as well as lowering
                // enemyCount, which shrinks the total isLevelComplete needs.
                if (target.type == 110) {
                    --hearts;
                    player.setAnim(player.dir == 3 ? 6 : 3, 1);
                    --enemyCount;
                } else if (target.type == 112) {
                    // A type 112 actor explodes in turn, adding nine more blasts.
                    LevelManager.explode(target.x, target.y);
                }
                // The player is not removed here; its damage was already taken above.
                if (target.type == 102) continue;
                actors[i] = null;
            }
            // Each blast acts on one update once settled and is then dropped.
            projectiles.removeElementAt(n);
            --n;
        }
    }

    /**
     * One game step: reads input for the player, then updates every other actor by type, then
     * bombs and blasts. At most one input action is taken per step, tried in the order up, down,
     * left, right, fire.
     */
    private static final void updateActors() {
        SpriteLayer spriteLayer;
        boolean playerOnRight;
        SpriteLayer neighbor = null;
        // Input is skipped while blocked, and while the player is grounded, not at rest and has
        // subtype 3 or 6, the same numbers this class passes to setAnim when the player is hurt.
        if (!((player.subtype == 3 || player.subtype == 6) && !player.isAtRest() && player.isGrounded() || blocked)) {
            // Up does not use canEnter: the cell above must be free or kind 1, so nothing is
            // pushed upward. Every move also needs the player at its start position, that is, not
            // mid-step.
            if (GameCanvas.isUpPressed() && ((neighbor = LevelManager.getNeighbor(player, 0)) == null || neighbor.kind == 1) && player.x == player.startX && player.y == player.startY) {
                player.setAnim(1, -1);
                // x and y jump straight to the next tile while startX and startY stay behind, and
                // the next move waits until they match again.
                player.y -= tileHeight;
                player.setDirection(0);
                if (neighbor != null && neighbor.kind == 2) {
                    stepDist = fastStepDist;
                } else {
                    // Plain moves in every direction use tileHeight / 5 here, while stage 7 used
                    // tileWidth / 5; the two agree only for square tiles.
                    stepDist = tileHeight / 5;
                }
                if (player.y < 0) {
                    player.y = 0;
                }
            } else if (GameCanvas.isDownPressed() && LevelManager.canEnter(neighbor = LevelManager.getNeighbor(player, 1), 1) && player.x == player.startX && player.y == player.startY) {
                player.setAnim(1, -1);
                player.y += tileHeight;
                player.setDirection(1);
                if (neighbor != null && neighbor.kind == 2) {
                    stepDist = fastStepDist;
                } else {
                    stepDist = tileHeight / 5;
                }
                // Past the bottom edge the player is put 20 pixels above it, not on a tile
                // boundary.
                if (player.y > TileMap.getHeight(0)) {
                    player.y = TileMap.getHeight(0) - 20;
                }
            } else if (GameCanvas.isLeftPressed() && LevelManager.canEnter(neighbor = LevelManager.getNeighbor(player, 2), 2) && player.x == player.startX && player.y == player.startY) {
                // The walking frames play only with support underneath; without it the falling
                // animation set at the end wins.
                if (LevelManager.getNeighbor(player, 1) != null) {
                    player.setAnim(2, -1);
                }
                player.x -= tileWidth;
                player.setDirection(2);
                if (neighbor != null && neighbor.kind == 2) {
                    // A pushed kind 2 actor moves one tile in the same step; canEnter's check of
                    // the cell beyond it keeps the push from landing on anything.
                    neighbor.x -= tileWidth;
                    neighbor.setDirection(2);
                    stepDist = fastStepDist;
                } else {
                    stepDist = tileHeight / 5;
                }
                if (player.x < 0) {
                    player.x = 0;
                }
            } else if (GameCanvas.isRightPressed() && LevelManager.canEnter(neighbor = LevelManager.getNeighbor(player, 3), 3) && player.x == player.startX && player.y == player.startY) {
                if (LevelManager.getNeighbor(player, 1) != null) {
                    player.setAnim(5, -1);
                }
                player.x += tileWidth;
                player.setDirection(3);
                if (neighbor != null && neighbor.kind == 2) {
                    neighbor.x += tileWidth;
                    neighbor.setDirection(3);
                    stepDist = fastStepDist;
                } else {
                    stepDist = tileHeight / 5;
                }
                if (player.x > TileMap.getWidth(0)) {
                    player.x = TileMap.getWidth(0) - 20;
                }
            } else if (GameCanvas.isFirePressed() && ammo > 0) {
                // Fire drops a type 114 bomb on the player's own cell and spends one ammo; with
                // ammo at 0 the key falls through to the idle check.
                short[] params = new short[]{114, (short)player.x, (short)player.y, 0, 0};
                spriteLayer = new SpriteLayer(params);
                effects.addElement(spriteLayer);
                --ammo;
            } else if (LevelManager.getNeighbor(player, 1) != null && player.x == player.startX && player.y == player.startY) {
                // Idle frame 4 when facing right (dir 3), 0 otherwise.
                player.setAnim(player.dir == 3 ? 4 : 0, -1);
            }
            // Checked after any move, against the new cell, so a step off a ledge shows the
            // falling frame at once.
            if (LevelManager.getNeighbor(player, 1) == null) {
                player.setAnim(1, -1);
            }
        }
        // The player is updated here once and skipped in the loop below.
        player.update();
        for (int i = 0; i < actors.length; ++i) {
            spriteLayer = actors[i];
            if (spriteLayer == null || spriteLayer == player) continue;
            // Truncates each position to its tile before updating, e.g. x 85 with tileWidth 40
            // becomes 80.
            spriteLayer.x = spriteLayer.x / tileWidth * tileWidth;
            spriteLayer.y = spriteLayer.y / tileHeight * tileHeight;
            spriteLayer.update();
            switch (spriteLayer.type) {
                case 110: {
                    // A type 110 actor is picked up when its start position equals the player's
                    // start position; this raises pendingCoins and killCount but leaves enemyCount
                    // alone.
                    if (spriteLayer.startX != player.startX || spriteLayer.startY != player.startY) break;
                    actors[i] = null;
                    ++pendingCoins;
                    ++killCount;
                    break;
                }
                case 112: {
                    // Falls one tile whenever settled with nothing below.
                    if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && LevelManager.getNeighbor(spriteLayer, 1) == null) {
                        spriteLayer.y += tileHeight;
                        spriteLayer.setDirection(1);
                        break;
                    }
                    // Explodes on landing: something below, same column, and its start y within
                    // fastStepDist above its y. With tileHeight 40, fastStepDist 4 and y 120, that
                    // is a start y of 116 to 119; a settled actor has start y 120 and does not
                    // explode.
                    if (LevelManager.getNeighbor(spriteLayer, 1) == null || spriteLayer.startX != spriteLayer.x || spriteLayer.startY < spriteLayer.y - fastStepDist || spriteLayer.startY >= spriteLayer.y) break;
                    LevelManager.explode(spriteLayer.x, spriteLayer.y);
                    actors[i] = null;
                    break;
                }
                case 115: {
                    // The animation starts only when the player carries pending pickups and sits
                    // settled in one of this actor's four neighbouring cells.
                    if (pendingCoins > 0 && (LevelManager.isAdjacent(spriteLayer, player, 2) || LevelManager.isAdjacent(spriteLayer, player, 3) || LevelManager.isAdjacent(spriteLayer, player, 0) || LevelManager.isAdjacent(spriteLayer, player, 1)) && player.x == player.startX && player.y == player.startY) {
                        spriteLayer.setAnim(11, 1);
                    }
                    // The transfer itself needs only this actor to be at rest, not the player
                    // nearby; each pickup adds 110 points, so 3 pending give collected + 3 and
                    // score + 330.
                    if (!spriteLayer.isAtRest()) break;
                    collected += pendingCoins;
                    score += pendingCoins * 110;
                    pendingCoins = 0;
                    break;
                }
                case 129: 
                case 126: {
                    // Removed when the player stands on its cell, with no other effect in this
                    // method.
                    if (spriteLayer.x != player.x || spriteLayer.y != player.y) break;
                    actors[i] = null;
                    break;
                }
                case 127: {
                    // Lands on the player or a type 110 actor when its start y is within
                    // fastStepDist above its y; this costs a heart either way, and a crushed type
                    // 110 actor is also removed from actors and from enemyCount.
                    if (spriteLayer.startX == spriteLayer.x && spriteLayer.startY >= spriteLayer.y - fastStepDist && spriteLayer.startY < spriteLayer.y && (neighbor = LevelManager.getNeighbor(spriteLayer, 1)) != null && (neighbor.type == 102 || neighbor.type == 110)) {
                        --hearts;
                        player.setAnim(player.dir == 3 ? 6 : 3, 1);
                        if (neighbor.type == 110) {
                            for (int j = 0; j < actors.length; ++j) {
                                if (actors[j] == null || actors[j] != neighbor) continue;
                                actors[j] = null;
                                break;
                            }
                            --enemyCount;
                        }
                    }
                    // Falls into a free cell below; otherwise, resting on something, it rolls left
                    // if both the left cell and the cell left of whatever is below are free, else
                    // right under the same test.
                    if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && (neighbor = LevelManager.getNeighbor(spriteLayer, 1)) == null && spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY) {
                        spriteLayer.y += tileHeight;
                        spriteLayer.setDirection(1);
                        break;
                    }
                    if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && (neighbor = LevelManager.getNeighbor(spriteLayer, 1)) != null && LevelManager.getNeighbor(spriteLayer, 2) == null && LevelManager.getNeighbor(neighbor, 2) == null) {
                        spriteLayer.x -= tileWidth;
                        spriteLayer.setDirection(2);
                        break;
                    }
                    if (spriteLayer.x != spriteLayer.startX || spriteLayer.y != spriteLayer.startY || (neighbor = LevelManager.getNeighbor(spriteLayer, 1)) == null || LevelManager.getNeighbor(spriteLayer, 3) != null || LevelManager.getNeighbor(neighbor, 3) != null) break;
                    spriteLayer.x += tileWidth;
                    spriteLayer.setDirection(3);
                    break;
                }
                case 128: {
                    playerOnRight = false;
                    // Because of the short-circuit, playerOnRight is set only when the player is not
                    // on the left. Left adjacency gives anim 2 and right adjacency gives anim 1.
                    if (spriteLayer.subtype != 2 && spriteLayer.subtype != 1 && spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && (LevelManager.isAdjacent(spriteLayer, player, 2) || (playerOnRight = LevelManager.isAdjacent(spriteLayer, player, 3)))) {
                        spriteLayer.setAnim(playerOnRight ? 1 : 2, 1);
                        break;
                    }
                    // Outside subtypes 1 and 2 the actor patrols while settled: it falls when
                    // unsupported, turns around at an obstacle, otherwise steps one tile in its
                    // facing direction, and faces right when it faces neither way.
                    if (spriteLayer.subtype != 2 && spriteLayer.subtype != 1) {
                        if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && LevelManager.getNeighbor(spriteLayer, 1) == null) {
                            spriteLayer.y += tileHeight;
                            spriteLayer.setDirection(1);
                            spriteLayer.setAnim(3, -1);
                            break;
                        }
                        if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && spriteLayer.dir == 2 && LevelManager.getNeighbor(spriteLayer, 2) != null) {
                            spriteLayer.setDirection(3);
                            break;
                        }
                        if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && spriteLayer.dir == 3 && LevelManager.getNeighbor(spriteLayer, 3) != null) {
                            spriteLayer.setDirection(2);
                            break;
                        }
                        if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && spriteLayer.dir == 3) {
                            spriteLayer.x += tileWidth;
                            spriteLayer.setAnim(0, -1);
                            break;
                        }
                        if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && spriteLayer.dir == 2) {
                            spriteLayer.x -= tileWidth;
                            spriteLayer.setAnim(0, -1);
                            break;
                        }
                        if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY) {
                            spriteLayer.setDirection(3);
                        }
                        break;
                    }
                    // With subtype 1 or 2, once at rest it returns to frame 0 and costs a heart if
                    // the player is directly left or right of it.
                    if (spriteLayer.isAtRest()) {
                        spriteLayer.setAnim(0, -1);
                        if (!LevelManager.isAdjacent(spriteLayer, player, 2) && !LevelManager.isAdjacent(spriteLayer, player, 3)) break;
                        --hearts;
                        player.setAnim(player.dir == 3 ? 6 : 3, 1);
                    }
                    break;
                }
                case 134: {
                    // This costs a heart on every frame the player stands here, except while
                    // the player's hurt animation (subtype 3 or 6) is on.
                    if (spriteLayer.x != player.x || spriteLayer.y != player.y || player.subtype == 3 || player.subtype == 6) break;
                    --hearts;
                    player.setAnim(player.dir == 3 ? 6 : 3, 1);
                    break;
                }
                case 130: {
                    // Ammo pickup worth 2, with no upper limit.
                    if (spriteLayer.x != player.x || spriteLayer.y != player.y) break;
                    actors[i] = null;
                    ammo += 2;
                    break;
                }
                case 131: {
                    if (spriteLayer.x == player.x && spriteLayer.y == player.y) {
                        actors[i] = null;
                        // Maps subtypes onto key slots: 14, 15, 16 to slots 0, 1, 2, 18 to slot 3,
                        // 17 to slot 4 and 19 to slot 5. Any other subtype is removed without
                        // setting a slot.
                        if (spriteLayer.subtype == 14) {
                            keysFound[0] = true;
                            break;
                        }
                        if (spriteLayer.subtype == 15) {
                            keysFound[1] = true;
                            break;
                        }
                        if (spriteLayer.subtype == 16) {
                            keysFound[2] = true;
                            break;
                        }
                        if (spriteLayer.subtype == 19) {
                            keysFound[5] = true;
                            break;
                        }
                        if (spriteLayer.subtype == 18) {
                            keysFound[3] = true;
                            break;
                        }
                        if (spriteLayer.subtype == 17) {
                            keysFound[4] = true;
                            break;
                        }
                    }
                    break;
                }
                case 103: {
                    // Collected for 100 points when the rounded start positions of it and the
                    // player fall on the same tile.
                    if (LevelManager.roundX(spriteLayer.startX) == LevelManager.roundX(player.startX) && LevelManager.roundY(spriteLayer.startY) == LevelManager.roundY(player.startY)) {
                        actors[i] = null;
                        score += 100;
                        break;
                    }
                    // Unlike type 127 it may fall into the player's cell, which the test above
                    // then collects.
                    if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && ((neighbor = LevelManager.getNeighbor(spriteLayer, 1)) == null || neighbor == player)) {
                        spriteLayer.y += tileHeight;
                        spriteLayer.setDirection(1);
                        break;
                    }
                    if (spriteLayer.x == spriteLayer.startX && spriteLayer.y == spriteLayer.startY && (neighbor = LevelManager.getNeighbor(spriteLayer, 1)) != null && LevelManager.getNeighbor(spriteLayer, 2) == null && LevelManager.getNeighbor(neighbor, 2) == null) {
                        spriteLayer.x -= tileWidth;
                        spriteLayer.setDirection(2);
                        break;
                    }
                    if (spriteLayer.x != spriteLayer.startX || spriteLayer.y != spriteLayer.startY || (neighbor = LevelManager.getNeighbor(spriteLayer, 1)) == null || LevelManager.getNeighbor(spriteLayer, 3) != null || LevelManager.getNeighbor(neighbor, 3) != null) break;
                    spriteLayer.x += tileWidth;
                    spriteLayer.setDirection(3);
                    break;
                }
                case 132: {
                    if (spriteLayer.isFinished()) {
                        actors[i] = null;
                        break;
                    }
                    // Reacts only when the player is settled in one of the four neighbouring
                    // cells.
                    if (!LevelManager.isAdjacent(spriteLayer, player, 2) && !LevelManager.isAdjacent(spriteLayer, player, 3) && !LevelManager.isAdjacent(spriteLayer, player, 0) && !LevelManager.isAdjacent(spriteLayer, player, 1) || player.x != player.startX || player.y != player.startY) break;
                    // Subtypes 1 to 6 each need one key slot: 1 to slot 0, 4 to 1, 3 to 2, 2 to 3,
                    // 6 to 4 and 5 to 5. Without the key nothing happens; with it the animation
                    // numbered by its subtype plays once, and the actor is removed on the step it
                    // reports finished.
                    boolean hasKey = false;
                    if (spriteLayer.subtype == 1) {
                        hasKey = keysFound[0];
                    } else if (spriteLayer.subtype == 4) {
                        hasKey = keysFound[1];
                    } else if (spriteLayer.subtype == 3) {
                        hasKey = keysFound[2];
                    } else if (spriteLayer.subtype == 6) {
                        hasKey = keysFound[4];
                    } else if (spriteLayer.subtype == 5) {
                        hasKey = keysFound[5];
                    } else if (spriteLayer.subtype == 2) {
                        hasKey = keysFound[3];
                    }
                    if (!hasKey) break;
                    spriteLayer.setAnim(spriteLayer.subtype, 1);
                    break;
                }
                case 133: {
                    if (spriteLayer.x != player.x || spriteLayer.y != player.y) break;
                    actors[i] = null;
                    // The pickup is consumed even at full health; hearts never rise above 3 here.
                    if (hearts >= 3) break;
                    ++hearts;
                    break;
                }
            }
        }
        // Runs after the actors move so blasts test this step's positions.
        updateEffects();
    }

    /**
     * Draws actors in slot order, then the player again so it ends above all of them, then bombs
     * and blasts on top, all offset by the camera.
     */
    public static void drawActors(Graphics graphics) {
        int n;
        SpriteLayer spriteLayer;
        for (int i = 0; i < actors.length; ++i) {
            spriteLayer = actors[i];
            if (spriteLayer == null) continue;
            spriteLayer.draw(graphics, cameraX, cameraY);
        }
        if (player != null) {
            player.draw(graphics, cameraX, cameraY);
        }
        for (n = 0; n < effects.size(); ++n) {
            spriteLayer = (SpriteLayer)effects.elementAt(n);
            spriteLayer.draw(graphics, cameraX, cameraY);
        }
        for (n = 0; n < projectiles.size(); ++n) {
            spriteLayer = (SpriteLayer)projectiles.elementAt(n);
            spriteLayer.draw(graphics, cameraX, cameraY);
        }
    }

    /**
     * Drops the actor list and empties both effect lists; System.gc only requests a collection.
     */
    private static void releaseActors() {
        actors = null;
        if (effects != null) {
            effects.removeAllElements();
            effects = null;
        }
        if (projectiles != null) {
            projectiles.removeAllElements();
            projectiles = null;
        }
        System.gc();
    }

    public static void prepareStage() {
    }

    /**
     * Creates the 11-slot array if needed so the loop always has slots, then releases every slot;
     * any exception is swallowed.
     */
    public static void releaseHudSheets() {
        try {
            if (tileLayers == null) {
                tileLayers = new SpriteSheet[11];
            }
            for (int i = 0; i < 11; ++i) {
                LevelManager.releaseHudSheet(i);
            }
        } catch (Exception exception) {
        }
    }

    public static void prepareExtras() {
    }

    /**
     * Loads entry n of the "/1" pack into slot n only when that slot is empty, so repeated calls
     * reuse the loaded sheet; n must be 0 to 10.
     */
    public static void loadHudSheet(int n) {
        if (tileLayers == null) {
            tileLayers = new SpriteSheet[11];
        }
        if (tileLayers[n] == null) {
            ResourcePack.open("/1");
            tileLayers[n] = new SpriteSheet();
            tileLayers[n].load(ResourcePack.read(n), 0);
            ResourcePack.close();
        }
    }

    /**
     * Does nothing when the array or the slot is already empty.
     */
    public static void releaseHudSheet(int n) {
        if (tileLayers != null && tileLayers[n] != null) {
            tileLayers[n].release();
            tileLayers[n] = null;
        }
    }

    public static void prepareHud() {
    }

    public static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Keeps cameraX and cameraY equal to the TileMap layer position, so the map and the actors
     * scroll together.
     */
    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        TileMap.setPosition(0, cameraX, cameraY);
    }

    // Scrolls the camera so the target stays inside a dead zone around the screen centre, clamped to the map.
    public static void followCamera(SpriteLayer target) {
        // Uses the target's start position rather than its x and y.
        int camX = TileMap.getX(0);
        int camY = TileMap.getY(0);
        int x = target.startX;
        int y = target.startY;
        int mapW = TileMap.getWidth(0);
        int mapH = TileMap.getHeight(0);
        int centerX = camX + 180;
        int centerY = camY + 320;
        int dx = centerX - x;
        // The allowed distance from the centre is 90 pixels horizontally and 160 vertically, less
        // one tile on the right and lower side. With camX 0, target x 300 and tileWidth 40: dx =
        // -120 and the limit is 50, so camX grows by 70 and the target ends 50 pixels right of
        // centre.
        int limitX = 90 - (dx >= 0 ? 0 : tileWidth);
        if (Math.abs(dx) > limitX) {
            camX += -dx + (dx >= 0 ? 1 : -1) * limitX;
        }

        int dy = centerY - y;
        int limitY = 160 - (dy >= 0 ? 0 : tileHeight);
        if (Math.abs(dy) > limitY) {
            camY += -dy + (dy >= 0 ? 1 : -1) * limitY;
        }

        // Clamped to 0 first; otherwise limited to mapW - 360 and mapH - 640.
        if (camX < 0) {
            camX = 0;
        } else if (camX > mapW - 360) {
            camX = mapW - 360;
        }

        if (camY < 0) {
            camY = 0;
        } else if (camY > mapH - 640) {
            camY = mapH - 640;
        }

        setCamera(camX, camY);
    }

    /**
     * Replaces viewRect with what Utils.intersectRect returns for it and rect.
     */
    public static void clipViewRect(int[] rect) {
        viewRect = Utils.intersectRect(viewRect, rect);
    }

    public static void resetViewRect() {
        viewRect = new int[]{360, 640, 0, 0};
    }

    /**
     * Combines viewRect with the full 360 by 640 screen.
     */
    public static void fullViewRect() {
        clipViewRect(new int[]{0, 0, 360, 640});
    }

    /**
     * Draws the HUD from sheet 9 and returns early when it is not loaded, e.g. before stage 8.
     * With 10-pixel margins, frame 9 (lives and hearts) sits top left, frame 10 (enemyCount minus
     * killCount) top right, frame 11 (ammo) bottom left and frame 12 (score) bottom right; 350 is
     * the screen width minus that margin.
     */
    public static void drawHud(Graphics graphics) {
        SpriteSheet layer = tileLayers[9];
        if (layer == null) {
            return;
        }
        // Full-screen clip so an earlier narrower clip cannot cut the HUD off.
        graphics.setClip(0, 0, 360, 640);
        Utils.setFont(2);
        layer.drawFrame(graphics, 9, 10, 10, 0);
        Utils.drawText(new StringBuffer().append("").append(lives).toString(), graphics, livesBoxW, 10 + livesBoxW * 2 / 5, 10 + livesBoxH / 2 + 5, 0);
        // Frames 6, 7 and 8 show 1, 2 and 3 hearts; no heart frame is drawn for 0 or for more than
        // 3.
        if (hearts == 1) {
            layer.drawFrame(graphics, 6, 10 + livesBoxW / 2, 10 + livesBoxH / 5, 0);
        } else if (hearts == 2) {
            layer.drawFrame(graphics, 7, 10 + livesBoxW / 2, 10 + livesBoxH / 5, 0);
        } else if (hearts == 3) {
            layer.drawFrame(graphics, 8, 10 + livesBoxW / 2, 10 + livesBoxH / 5, 0);
        }
        layer.drawFrame(graphics, 10, 350 - coinsBoxW, 10, 0);
        Utils.drawText(new StringBuffer().append("").append(enemyCount - killCount).toString(), graphics, coinsBoxW, 350 - coinsBoxW * 4 / 5, 10 + coinsBoxH * 5 / 10, 0);
        // The bottom row uses GameCanvas.screenHeight rather than 640.
        layer.drawFrame(graphics, 11, 10, GameCanvas.screenHeight - 10 - ammoBoxH, 0);
        Utils.drawText(new StringBuffer().append("").append(ammo).toString(), graphics, ammoBoxW, 10 + ammoBoxW * 2 / 3, GameCanvas.screenHeight - 10 - ammoBoxH * 3 / 10, 0);
        layer.drawFrame(graphics, 12, 350 - scoreBoxW, GameCanvas.screenHeight - 10 - scoreBoxH, 0);
        Utils.drawText(new StringBuffer().append("").append(score).toString(), graphics, scoreBoxW, 350 - scoreBoxW * 4 / 5, GameCanvas.screenHeight - 10 - scoreBoxH * 3 / 10, 0);
        // The six key slots are centred: with keySpacing 40 the first starts at (360 - 240) / 2 =
        // 60.
        int keyX = (360 - 6 * keySpacing) / 2;
        for (int i = 0; i < keysFound.length; ++i) {
            if (keysFound[i]) {
                layer.drawFrame(graphics, keyIconIndex[i], keyX, GameCanvas.screenHeight - keyOffsetY, 0);
            }
            // The position advances for missing keys too, so each key keeps a fixed place.
            keyX += keySpacing;
        }
    }

    /**
     * Retries the current level at the cost of one life, rebuilding actors from the actorData
     * already loaded and resetting the same counters as loadPhase stage 7, without reloading the
     * map, tiles or background. Score falls back to startScore.
     */
    public static void restartLevel() {
        LevelManager.releaseActors();
        enemyCount = 0;
        LevelManager.spawnActors();
        collected = 0;
        pendingCoins = 0;
        killCount = 0;
        score = startScore;
        // lives is not checked here; isGameOver reports when it reaches 0.
        --lives;
        hearts = 3;
        ammo = 4;
        stageStartTime = 0L;
        elapsedSeconds = 0;
        resetCamera();
        setCamera(player.x - (360 - tileWidth) / 2, player.y - (640 - tileHeight) / 2);
        keysFound = new boolean[]{false, false, false, false, false, false};
        blocked = false;
    }

    /**
     * enemyCount drops whenever a type 110 actor is destroyed instead of picked up, so with 5
     * enemies and one blown up, 4 deliveries complete the level.
     */
    public static boolean isLevelComplete() {
        return collected == enemyCount;
    }

    /**
     * Waits for the player to be at rest so the last hurt animation finishes before death is
     * reported.
     */
    public static boolean isPlayerDead() {
        return hearts <= 0 && player.isAtRest();
    }

    public static boolean isGameOver() {
        return lives <= 0;
    }

    public static void pauseTimer() {
    }

    /**
     * Restarting the count from now keeps paused time out of elapsedSeconds, and the part-second
     * before the pause is dropped too.
     */
    public static void resumeTimer() {
        stageStartTime = System.currentTimeMillis();
    }

    /**
     * Floors to the tile for non-negative x; Java division truncates toward zero, so x -10 with
     * tileWidth 40 gives 0 rather than -40.
     */
    public static int snapX(int x) {
        return x / tileWidth * tileWidth;
    }

    public static int snapY(int y) {
        return y / tileHeight * tileHeight;
    }

    /**
     * Rounds to the nearest tile start: x 70 with tileWidth 40 gives 40 + 40 = 80, since 30 is at
     * least 20; x 59 gives 40.
     */
    public static int roundX(int x) {
        return LevelManager.snapX(x) + (x % tileWidth >= tileWidth / 2 ? tileWidth : 0);
    }

    public static int roundY(int y) {
        return LevelManager.snapY(y) + (y % tileHeight >= tileHeight / 2 ? tileHeight : 0);
    }

    static {
        // phase stays -1 until the first changeLevel, and lives stays 0 until level 0 loads.
        phase = -1;
        viewRect = new int[]{0, 0, 0, 0};
        bonusFrames = new int[]{2, 3, 4};
        mapSize = new int[2];
        tileWidth = 0;
        tileHeight = 0;
        bufferIndexes = new int[]{0, 0, 0, 0};
        actorCount = 0;
        collected = 0;
        pendingCoins = 0;
        enemyCount = 0;
        totalEnemies = 0;
        killCount = 0;
        score = 0;
        startScore = 0;
        lives = 0;
        hearts = 0;
        ammo = 0;
        elapsedSeconds = 0;
        stageStartTime = 0L;
        // Key slots 2, 3 and 4 draw HUD frames 4, 2 and 3; the other slots use the frame with
        // their own index.
        keyIconIndex = new int[]{0, 1, 4, 2, 3, 5};
        blocked = false;
        cameraX = 0;
        cameraY = 0;
    }
}
