/*
 * Runs one level of a tile-grid game from static state. setLevel tears the old level down, then
 * loadPart is called stage by stage to read the level package, build the tile map, parse actors,
 * reset counters, load the HUD sprite and place the camera. Each frame, update adds elapsed
 * seconds, applies input and per-kind actor rules in updateGame, steps bombs and blasts, and
 * scrolls the camera; paint then draws background, map, actors and HUD. Grid logic works on
 * destX/destY cells, while posX/posY trail them during a move, so most steps wait until the two
 * match.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game
{    
    public static long timer = 0L;
    /**
     * level indexes levelFiles and resourceIndex, so it must stay in 0..9. prevLevel holds the
     * level that was current before the last setLevel call.
     */
    public static int level = 0, state = -1, progress = 0, prevLevel = 0;
    public static Image screenImage, background;
    public static Graphics screenGraphics;
    public static int backgroundIndex = 0;
    /**
     * Dirty rectangle merged by setViewport through Renderer.unionRect and reset to {176, 220, 0,
     * 0} after every paint.
     */
    public static int[] viewport = {0, 0, 0, 0};
    /**
     * Package path per level, opened by both loadLevelData and loadActorData.
     */
    public static String[] levelFiles = {"/2", "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11"};
    /**
     * Entry of the tileset package read for each level; with every value 0, each level uses entry
     * 0.
     */
    public static int[] resourceIndex = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Entries of package "/13", picked by backgroundIndex in loadPart stage 7.
     */
    public static int[] backgroundEntries = {2, 3, 4};
    public static int[] scratch = new int[2];
    /**
     * Both are derived from tileWidth in stage 7. With tileWidth 20 they start as 4 and 2; a tile
     * narrower than 5 pixels gives 0 by integer division. Each player move sets moveSpeed again.
     */
    public static int moveSpeed = 0;
    public static int slowSpeed = 0;
    /**
     * Filled from entries 0, 2 and 1 of the level package and handed to ViewHost.setupMap.
     */
    public static byte[] mapData, collisionData, tileData;
    public static int tileWidth = 0, tileHeight = 0;
    public static Sprite tilemap;
    public static int[] reserved = {0, 0, 0, 0};
    public static byte[] actorData;
    /**
     * Fixed 300 slots. Removed actors are set to null rather than compacted, so every loop over it
     * must check for null.
     */
    public static SpriteActor[] actors;
    public static SpriteActor player;
    /**
     * Kind 114 actors added by the fire input; each one is replaced by a burst once it stops.
     */
    public static Vector effects;
    /**
     * Kind 117 actors queued by spawnBurst; each removes itself after its animation finishes.
     */
    public static Vector spawnQueue;
    public static int actorCount = 0;
    /**
     * Pickups credited at a kind 115 actor; isLevelCleared compares this with totalItems.
     */
    public static int handedIn = 0;
    /**
     * totalItems counts kind 110 actors and drops by one whenever one is destroyed. pendingPickups
     * are collected but not yet credited.
     */
    public static int pendingPickups = 0, totalItems = 0, remaining = 0, collected = 0;
    /**
     * score is reset to initialScore at each start or restart; initialScore and lives are only
     * reset on level 0.
     */
    public static int score = 0, initialScore = 0, lives = 0, health = 0, ammo = 0;
    public static long startTime = 0L;
    public static int time = 0;
    /**
     * Six key flags. Kind 131 sets them from animIndex 14..19 and kind 132 reads them for
     * animIndex 1..6. The pairs are 14 with 1 (slot 0), 15 with 4 (slot 1), 16 with 3 (slot 2), 18
     * with 2 (slot 3), 17 with 6 (slot 4), and 19 with 5 (slot 5).
     */
    public static boolean[] keysFound = null;
    /**
     * HUD frame for each key slot; slot 2 draws frame 4, and slots 3 and 4 draw frames 2 and 3.
     */
    public static final int[] iconOrder = {0, 1, 4, 2, 3, 5};
    /**
     * True while a blast animation is running on the player's cell. While it is set, updateGame
     * skips all input.
     */
    public static boolean playerBlocked = false;
    /**
     * Eleven slots loaded from package "/1", where the slot number is also the package entry. Only
     * slot 9, the HUD, is loaded here.
     */
    public static Sprite[] sprites;
    public static int cameraX = 0, cameraY = 0;
    /**
     * Frame sizes of the HUD sprite, measured in stage 8 and used for the layout in drawHud.
     */
    public static int hudLivesW = 0, hudLivesH = 0, hudItemsW = 0, hudItemsH = 0, hudAmmoW = 0, hudAmmoH = 0, hudScoreW = 0, hudScoreH = 0, hudKeySpacing = 0, hudKeyH = 0;

    public static final void setLevel(int newLevel)
    {
        prevLevel = level;
        // Tears down the old level before level changes. loadPart then rebuilds it stage by stage.
        unloadLevel();
        state = 0; 
        progress = 0;
        level = newLevel;
        timer = 0L;
    }

    /**
     * Runs one load stage. Stages depend on earlier ones: 3 needs the bytes from 2, 7 needs
     * actorData from 4 and tileWidth from 3, and 9 needs the player from 7. Every exception is
     * caught and dropped here, so a stage run out of order does not throw. Its fields are simply
     * left unset.
     */
    public static final void loadPart(int stage)
    {
        try {
            switch (stage) {
                // Stages 0 and 1 do no work.
                case 0:
                {
                    break;
                }
                case 2:
                {
                    // Load level assets
                    loadLevelData();
                    break;
                }
                // Sets tileWidth and tileHeight, which stage 7 divides by when snapping actors.
                case 3:
                {
                    loadMap();
                    break;
                }
                // Reads only the actor bytes; stage 7 parses them.
                case 4:
                {
                    loadActorData();
                    break;
                }
                // Stages 5 and 6 call empty hooks.
                case 5:
                {
                    onPause();
                    break;
                }
                case 1:
                {
                    break;
                }
                case 6:
                {
                    onResume();
                    break;
                }
                case 7:
                {
                    // parseActors adds to totalItems, so the count must be cleared first.
                    totalItems = 0;
                    parseActors();
                    handedIn = 0;
                    pendingPickups = 0;
                    collected = 0;
                    // Only the first level resets the score base and the lives. Later levels keep
                    // the lives left over and start from whatever initialScore holds.
                    if (level == 0) {
                        initialScore = 0;
                        lives = 8;
                    }
                    health = 3;
                    ammo = 4;
                    score = initialScore;
                    startTime = 0L;
                    time = 0;
                    moveSpeed = tileWidth / 5;
                    slowSpeed = tileWidth / 10;
                    // backgroundIndex is set by parseActors from a kind 50 actor, so it must run
                    // first. It indexes backgroundEntries and must be 0..2.
                    background = Renderer.loadImageResource("/13", backgroundEntries[backgroundIndex]);
                    // Keys do not carry over between levels.
                    keysFound = new boolean[]{false, false, false, false, false, false};
                    playerBlocked = false;
                    break;
                }
                case 8:
                {
                    // Loads HUD sprite entry 9. Frames 9 to 12 are the lives, items, ammo and
                    // score panels, and frame 0 sets the key icon spacing and height.
                    onReady();
                    loadSprite(9);
                    Sprite hud = sprites[9];
                    if (hud != null) {
                        hudLivesW  = hud.getFrameWidth(9);
                        hudLivesH  = hud.getFrameHeight(9);
                        hudItemsW  = hud.getFrameWidth(10);
                        hudItemsH  = hud.getFrameHeight(10);
                        hudAmmoW   = hud.getFrameWidth(11);
                        hudAmmoH   = hud.getFrameHeight(11);
                        hudScoreW  = hud.getFrameWidth(12);
                        hudScoreH  = hud.getFrameHeight(12);
                        hudKeySpacing = hud.getFrameWidth(0);
                        hudKeyH       = hud.getFrameHeight(0);
                    }
                    
                    break;
                }
                // Puts the player's tile in the middle of the 176x220 screen. With destX 100 and
                // tileWidth 20, x is 100 - 78 = 22, so the tile covers screen pixels 78..98 around
                // the centre 88. There is no clamping here; centerCamera clamps on the first
                // update.
                case 9:
                {
                    resetCamera();
                    setCamera(player.destX - (176 - tileWidth) / 2, 
                                            player.destY - (220 - tileHeight) / 2);
                    break;
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Draws the layers in order so that later ones cover earlier ones. A drawImage anchor of 0 is
     * treated as top-left under MIDP.
     */
    public static void paint(Graphics graphics, boolean fullClip)
    {
        if (fullClip) {
            graphics.setClip(0, 0, 176, 220);
        }
        graphics.drawImage(background, 0, 0, 0);
        drawMap(graphics);
        drawActors(graphics);
        drawHud(graphics);
        resetViewport();
    }

    /**
     * startTime 0 marks a timer that has not started yet. Stage 7 and restartLevel both set it to
     * 0.
     */
    public static void update()
    {
        if (startTime == 0) startTime = System.currentTimeMillis();
        // Counts whole seconds only. After 1.3 s, timeDiff is 1, time gains 1, and resetTimer
        // restarts from now, so the 0.3 s fraction is dropped.
        int timeDiff = (int)((System.currentTimeMillis() - startTime) / 1000L);

        if (timeDiff >= 1) {
            time += timeDiff;
            resetTimer();
        }
        
        updateGame();
        // Runs after updateGame so the view follows the position just changed.
        centerCamera(player);
    }

    /* ===== level data ===== */

    public static void unloadLevel()
    {
        screenImage = null;
        screenGraphics = null;
        background = null;
        releaseHud();
        clearLists();
        freeSprites();
        player = null;
        if (tilemap != null) tilemap.release();
        tilemap = null;
    }

    public static void loadLevelData()
    {
        // The package must stay open for the reads and is closed afterwards. Entries are read in
        // the order 0, 2, 1.
        BaseCanvas.openPackage(levelFiles[level]);
        mapData = BaseCanvas.readPackageEntry(0);
        collisionData = BaseCanvas.readPackageEntry(2);
        tileData = BaseCanvas.readPackageEntry(1);
        BaseCanvas.closePackage();
    }

    public static void loadMap()
    {
        tilemap = new Sprite();
        BaseCanvas.openPackage("/12"); // tilesets
        // The tileset entry comes from resourceIndex[level]. Tile size is the size of frame 0 of
        // that image.
        tilemap.setImage(BaseCanvas.readPackageEntry(Game.resourceIndex[Game.level]), 0);
        tilemap.setRegion(0, 0, -1, 0);
        BaseCanvas.closePackage();
        tileWidth = tilemap.getWidth(0);
        tileHeight = tilemap.getHeight(0);
        ViewHost.setScreenSize(176, 220, tileWidth, tileHeight);
        ViewHost.setupMap(0, tileData, mapData, collisionData, tilemap, -1, 16, 0, 0);
        // This starting view is replaced when stage 9 calls setCamera.
        ViewHost.setView(0, 30, 100);
    }

    private static void drawMap(Graphics g)
    {
        ViewHost.paintLayer(g, 0);
    }
    
    private static void releaseHud() {}

    public static void loadActorData()
    {
        // Opens the same level package again, this time for entry 3.
        BaseCanvas.openPackage(levelFiles[level]);
        actorData = BaseCanvas.readPackageEntry(3);
        BaseCanvas.closePackage();
    }
    
    /**
     * Each record is one count byte followed by count-1 little-endian 16-bit values. Two bytes are
     * skipped after the first value. A record with count 6 takes 1 + 2 + 2 + 4*2 = 13 bytes.
     */
    public static void parseActors()
    {
        actors = new SpriteActor[300];
        // params is reused across records, so slots past a record's count keep the values from the
        // previous record.
        short[] params = new short[10];
        int parsed = 0;
        int pos = 0;
        int length = actorData.length;
        for (actorCount = 0; pos < length; ++parsed) {
            byte paramCount = actorData[pos++];

            for (int p = 0; p < paramCount - 1; ++p) {
                if (p == 1) {
                    pos += 2;
                }

                // The low byte is masked to unsigned and the high byte keeps its sign, so the sum
                // cast to short is the signed value. Bytes 0x10 and 0xFF give 16 - 256 = -240.
                params[p] = (short)((actorData[pos++] & 255) + (actorData[pos++] << 8));
                Renderer.trace("PARAM[" + p + "]:" + params[p]);
            }

            SpriteActor actor;
            // snap the spawn position to the nearest tile
            (actor = new SpriteActor(params)).destX = (actor.destX / tileWidth + (actor.destX % tileWidth >= tileWidth / 2 ? 1 : 0)) * tileWidth;
            actor.destY = (actor.destY / tileHeight + (actor.destY % tileHeight >= tileHeight / 2 ? 1 : 0)) * tileHeight;
            // Copying pos from dest makes each actor start settled, so the move checks pass on the
            // first frame.
            actor.posX = actor.destX;
            actor.posY = actor.destY;
            if (actor.kind == 102) {
                player = actor;
            }

            // Kind 50 is never stored and only sets backgroundIndex. The player actor (kind 102) is
            // stored in actors like any other, so loops over actors must skip it where needed.
            if (actor.kind == 50) {
                backgroundIndex = actor.variant;
            } else if (actorCount >= 300) {
                Renderer.trace("MAX actors reached!!");
            } else {
                actors[actorCount++] = actor;
            }

            // totalItems becomes the target checked by isLevelCleared.
            if (actor.kind == 110) {
                ++totalItems;
            }
        }

        // New lists for each parse; clearLists has already nulled the old ones on a restart.
        effects = new Vector();
        spawnQueue = new Vector();
        remaining = totalItems;
    }
    
    /**
     * True when actor2's cell is exactly one tile from actor1's in the given direction: 0 up, 1
     * down, 2 left, 3 right. It compares destX/destY, so an actor still moving counts at its
     * target cell. With tileHeight 20, actors at (40,60) and (40,80) match direction 1.
     */
    public static boolean isNeighbor(SpriteActor actor1, SpriteActor actor2, int direction)
    {
        if (actor1 == null || actor2 == null) return false;

        if (direction == 1) {
            return actor1.destX == actor2.destX && actor1.destY + tileHeight == actor2.destY;
        } 
        
        if (direction == 0)
        {
            return actor1.destX == actor2.destX && actor1.destY - tileHeight == actor2.destY;
        }
        
        if (direction == 2) {
            return actor1.destX - tileWidth == actor2.destX && actor1.destY == actor2.destY;
        } 
        
        if (direction == 3) {
            return actor1.destX + tileWidth == actor2.destX && actor1.destY == actor2.destY;
        }
        
        return false;
    }
    
    /**
     * Reports what fills the next cell in a direction. A map tile check comes first, then actors,
     * then effects, and the first match wins. Blasts in spawnQueue are never found. The player
     * sits in actors, so it can be returned. Null means the cell is open.
     */
    public static SpriteActor findNeighbor(SpriteActor actor, int direction)
    {
        int col = actor.destX / tileWidth;
        int row = actor.destY / tileHeight;

        short[] wall;
        if (direction == 1) {
            // Any tile value other than 0xFF counts as solid. A new kind 999 actor is built at
            // that cell on each call and is not stored anywhere.
            if (ViewHost.getTile(0, col, row + 1) != 0xFF) {
                wall = new short[]{999, (short)actor.destX, (short)(actor.destY + tileHeight), 0, 0};
                return new SpriteActor(wall);
            }

            for(int i = 0; i < actors.length; ++i) {
                SpriteActor other = actors[i];
                if (other != null && actor.destX == other.destX && actor.destY + tileHeight == other.destY) {
                    return other;
                }
            }
            
            for(int i = 0; i < effects.size(); ++i) {
                SpriteActor effect = (SpriteActor)effects.elementAt(i);
                if (effect != null && actor.destX == effect.destX && actor.destY + tileHeight == effect.destY) {
                    return effect;
                }
            }
            
        } else if (direction == 0) {
            if (ViewHost.getTile(0, col, row - 1) != 0xFF) {
                wall = new short[]{999, (short)actor.destX, (short)(actor.destY - tileHeight), 0, 0};
                return new SpriteActor(wall);
            }

            for(int i = 0; i < actors.length; ++i) {
                SpriteActor other = actors[i];
                if (other != null && actor.destX == other.destX && actor.destY - tileHeight == other.destY) {
                    return other;
                }
            }
            
            for(int i = 0; i < effects.size(); ++i) {
                SpriteActor effect = (SpriteActor)effects.elementAt(i);
                if (effect != null && actor.destX == effect.destX && actor.destY - tileHeight == effect.destY) {
                    return effect;
                }
            }
            
        } else if (direction == 2) {
            if (ViewHost.getTile(0, col - 1, row) != 0xFF) {
                wall = new short[]{999, (short)(actor.destX - tileWidth), (short)actor.destY, 0, 0};
                return new SpriteActor(wall);
            }

            for(int i = 0; i < actors.length; ++i) {
                SpriteActor other = actors[i];
                if (other != null && actor.destX - tileWidth == other.destX && actor.destY == other.destY) {
                    return other;
                }
            }
            
            for(int i = 0; i < effects.size(); ++i) {
                SpriteActor effect = (SpriteActor)effects.elementAt(i);
                if (effect != null && actor.destX - tileWidth == effect.destX && actor.destY == effect.destY) {
                    return effect;
                }
            }
            
        } else if (direction == 3) {
            if (ViewHost.getTile(0, col + 1, row) != 0xFF) {
                wall = new short[]{999, (short)(actor.destX + tileWidth), (short)actor.destY, 0, 0};
                return new SpriteActor(wall);
            }

            for(int i = 0; i < actors.length; ++i) {
                SpriteActor other = actors[i];
                if (other != null && actor.destX + tileWidth == other.destX && actor.destY == other.destY) {
                    return other;
                }
            }
            
            for(int i = 0; i < effects.size(); ++i) {
                SpriteActor effect = (SpriteActor)effects.elementAt(i);
                if (effect != null && actor.destX + tileWidth == effect.destX && actor.destY == effect.destY) {
                    return effect;
                }
            }
            
        }

        return null;
    }
    
    /**
     * The argument is the occupant that findNeighbor returned, not the mover. To push a block
     * right, findNeighbor(player, 3) finds the block, and this then checks findNeighbor(block, 3)
     * beyond it.
     */
    public static boolean canMoveTo(SpriteActor actor, int direction)
    {
        // A null neighbour means a free cell. passMode 1 can be walked through, passMode 2 can be
        // pushed only if the cell beyond it is free, and anything else blocks.
        if (actor != null && actor.passMode != 1) {
            if (actor != null && actor.passMode == 2)
                return findNeighbor(actor, direction) == null;
            return false;
        }
        return true;
    }

    /**
     * Queues nine kind 117 actors over the 3x3 cells around (x, y): the centre first, then left
     * and right, then the row above and the row below, each from left to right. Cells off the map
     * are queued as well. Coordinates are cast to short.
     */
    public static void spawnBurst(int x, int y)
    {
        short[] params = new short[]{117, (short)x, (short)y, 0, 0};
        SpriteActor blast = new SpriteActor(params);
        spawnQueue.addElement(blast);
        params = new short[]{117, (short)(x - tileWidth), (short)y, 0, 0};
        blast = new SpriteActor(params);
        spawnQueue.addElement(blast);
        params = new short[]{117, (short)(x + tileWidth), (short)y, 0, 0};
        blast = new SpriteActor(params);
        spawnQueue.addElement(blast);
        params = new short[]{117, (short)(x - tileWidth), (short)(y - tileHeight), 0, 0};
        blast = new SpriteActor(params);
        spawnQueue.addElement(blast);
        params = new short[]{117, (short)x, (short)(y - tileHeight), 0, 0};
        blast = new SpriteActor(params);
        spawnQueue.addElement(blast);
        params = new short[]{117, (short)(x + tileWidth), (short)(y - tileHeight), 0, 0};
        blast = new SpriteActor(params);
        spawnQueue.addElement(blast);
        params = new short[]{117, (short)(x - tileWidth), (short)(y + tileHeight), 0, 0};
        blast = new SpriteActor(params);
        spawnQueue.addElement(blast);
        params = new short[]{117, (short)x, (short)(y + tileHeight), 0, 0};
        blast = new SpriteActor(params);
        spawnQueue.addElement(blast);
        params = new short[]{117, (short)(x + tileWidth), (short)(y + tileHeight), 0, 0};
        blast = new SpriteActor(params);
        spawnQueue.addElement(blast);
    }
    
    /**
     * Runs after the actor rules each frame.
     */
    public static void updateEffects()
    {
        for(int i = 0; i < effects.size(); ++i) {
            SpriteActor effect;
            (effect = (SpriteActor)effects.elementAt(i)).update();
            if (effect.isStopped()) {
                spawnBurst(effect.destX, effect.destY);
                // Decrementing i keeps the loop on the element that shifted into slot i after the
                // removal.
                effects.removeElementAt(i--);
            }
        }

        // size() is read again on each pass, so bursts queued during this loop by a kind 112 chain
        // are stepped in the same frame.
        for(int i = 0; i < spawnQueue.size(); ++i) {
            SpriteActor blast;
            (blast = (SpriteActor)spawnQueue.elementAt(i)).update();
            // While a blast plays on the player's cell, input is blocked. On the frame its
            // animation ends, one health is lost and the hurt animation runs, 6 when moveMode is 3
            // and 3 otherwise. The blast is removed in that same pass, so each blast hits once.
            if (blast.destX == player.destX && blast.destY == player.destY) {
                if (blast.isAnimationDone()) {
                    --health;
                    player.setAnimation(player.moveMode == 3 ? 6 : 3, 1);
                    playerBlocked = false;
                } else {
                    playerBlocked = true;
                }
            }

            // A finished blast clears every actor on its cell except kinds 115, 131 and 132. Kind
            // 102 is never nulled.
            if (blast.isAnimationDone()) {
                for(int index = 0; index < actors.length; ++index) {
                    SpriteActor target;
                    if ((target = actors[index]) != null && blast.destX == target.destX && blast.destY == target.destY && target.kind != 115 && target.kind != 132 && target.kind != 131) {
                        // Destroying a kind 110 costs health and lowers totalItems, so
                        // isLevelCleared then needs one fewer hand-in. A kind 112 sets off another
                        // burst.
                        if (target.kind == 110) {
                            --health;
                            player.setAnimation(player.moveMode == 3 ? 6 : 3, 1);
                            --totalItems;
                        } else if (target.kind == 112) {
                            spawnBurst(target.destX, target.destY);
                        }

                        if (target.kind != 102) {
                            actors[index] = null;
                        }
                    }
                }

                spawnQueue.removeElementAt(i--);
            }
        }

    }
    
    /**
     * Input is read only when no hurt animation is running, or it has finished or stopped, and no
     * blast is blocking. The else-if chain tries up, down, left and right, then fire, then idle. A
     * pressed direction that fails its test falls through, so with up blocked, a held right still
     * moves.
     */
    private static final void updateGame()
    {
        int col = player.destX / tileWidth;
        int row = player.destY / tileHeight;
        SpriteActor below;
        if (player.animIndex != 3 && player.animIndex != 6 || player.isAnimationDone() || !player.isAnimating()) {
            if (!playerBlocked) {
                SpriteActor above;
                // Every move requires the player to be settled (dest equal to pos), so at most one
                // tile step is pending. Upward moves never push; they only pass into free cells or
                // passMode 1 cells.
                if (GameScreen.isUpPressed() && ((above = findNeighbor(player, 0)) == null || above.passMode == 1) && player.destX == player.posX && player.destY == player.posY) {
                    player.setAnimation(1, -1);
                    // Only dest changes here. pos catches up inside update(), and the settled
                    // check holds back the next move until it does.
                    player.destY -= tileHeight;
                    player.setMoveMode(0);
                    moveSpeed = above != null && above.passMode == 2 ? slowSpeed : tileHeight / 5;
                    // The new dest is clamped to the top edge of the map.
                    if (player.destY < 0) {
                        player.destY = 0;
                    }
                } else {
                    SpriteActor down;
                    if (GameScreen.isDownPressed() && canMoveTo((down = findNeighbor(player, 1)), 1) && player.destX == player.posX && player.destY == player.posY) {
                        player.setAnimation(1, -1);
                        player.destY += tileHeight;
                        player.setMoveMode(1);
                        moveSpeed = down != null && down.passMode == 2 ? slowSpeed : tileHeight / 5;
                        if (player.destY > ViewHost.getMapHeight(0)) {
                            player.destY = ViewHost.getMapHeight(0) - 20;
                        }
                    } else {
                        SpriteActor left;
                        if (GameScreen.isLeftPressed() && canMoveTo((left = findNeighbor(player, 2)), 2) && player.destX == player.posX && player.destY == player.posY) {
                            // The walk frames, 2 for left and 5 for right, are used only when
                            // something lies below. Otherwise the check at the end of the input
                            // block sets animation 1.
                            below = findNeighbor(player, 1);
                            if (below != null) {
                                player.setAnimation(2, -1);
                            }

                            player.destX -= tileWidth;
                            player.setMoveMode(2);
                            // A pushable neighbour is shifted one tile in the same direction, and
                            // the move uses the slower slowSpeed.
                            if (left != null && left.passMode == 2) {
                                left.destX -= tileWidth;
                                left.setMoveMode(2);
                                moveSpeed = slowSpeed;
                            } else {
                                moveSpeed = tileHeight / 5;
                            }

                            if (player.destX < 0) {
                                player.destX = 0;
                            }
                        } else {
                            SpriteActor right;
                            if (GameScreen.isRightPressed() && canMoveTo((right = findNeighbor(player, 3)), 3) && player.destX == player.posX && player.destY == player.posY) {
                                below = findNeighbor(player, 1);
                                if (below != null) {
                                    player.setAnimation(5, -1);
                                }

                                player.destX += tileWidth;
                                player.setMoveMode(3);
                                if (right != null && right.passMode == 2) {
                                    right.destX += tileWidth;
                                    right.setMoveMode(3);
                                    moveSpeed = slowSpeed;
                                } else {
                                    moveSpeed = tileHeight / 5;
                                }

                                if (player.destX > ViewHost.getMapWidth(0)) {
                                    player.destX = ViewHost.getMapWidth(0) - 20;
                                }
                            } else if (GameScreen.isFirePressed() && ammo > 0) {
                                short[] params = new short[]{114, (short)player.destX, (short)player.destY, 0, 0};
                                SpriteActor bomb = new SpriteActor(params);
                                effects.addElement(bomb);
                                --ammo;
                            } else if (findNeighbor(player, 1) != null && player.destX == player.posX && player.destY == player.posY) {
                                // The idle frame is 4 when moveMode is 3 and 0 otherwise, matching
                                // the hurt pair 6 and 3.
                                player.setAnimation(player.moveMode == 3 ? 4 : 0, -1);
                            }
                        }
                    }
                }

                // With nothing below the player, animation 1 replaces whatever frame was chosen
                // above.
                if (findNeighbor(player, 1) == null) {
                    player.setAnimation(1, -1);
                }
            }
        }

        // Runs after input so a dest changed this frame starts moving at once.
        player.update();

        for(int i = 0; i < actors.length; ++i) {
            SpriteActor actor;
            if ((actor = actors[i]) != null && actor != player) {
                // Truncates each dest to its tile's top-left corner before stepping, so grid
                // comparisons keep lining up.
                actor.destX = actor.destX / tileWidth * tileWidth;
                actor.destY = actor.destY / tileHeight * tileHeight;
                actor.update();
                SpriteActor neighbor;
                switch(actor.kind) {
                    case 103:
                        // tileCenterX rounds to the nearest tile edge, so the two meet once the
                        // actor is within half a tile of the player. With tileWidth 20, posX 45
                        // and 52 round to 40 and 60.
                        if (tileCenterX(actor.posX) == tileCenterX(player.posX) && tileCenterY(actor.posY) == tileCenterY(player.posY)) {
                            actors[i] = null;
                            score += 100;
                        } else if (actor.destX == actor.posX && actor.destY == actor.posY && ((neighbor = findNeighbor(actor, 1)) == null || neighbor == player)) {
                            actor.destY += tileHeight;
                            actor.setMoveMode(1);
                        } else if (actor.destX == actor.posX && actor.destY == actor.posY && (neighbor = findNeighbor(actor, 1)) != null && findNeighbor(actor, 2) == null && findNeighbor(neighbor, 2) == null) {
                            actor.destX -= tileWidth;
                            actor.setMoveMode(2);
                        } else if (actor.destX == actor.posX && actor.destY == actor.posY && (neighbor = findNeighbor(actor, 1)) != null && findNeighbor(actor, 3) == null && findNeighbor(neighbor, 3) == null) {
                            actor.destX += tileWidth;
                            actor.setMoveMode(3);
                        }
                        break;
                    case 110:
                        // Pickup needs exact pixel overlap, not just the same target cell.
                        if (actor.posX == player.posX && actor.posY == player.posY) {
                            actors[i] = null;
                            pendingPickups += 1;
                            collected += 1;
                        }
                        break;
                    case 112:
                        // Falls into empty cells. It bursts only while finishing a fall onto
                        // something, with posY in [destY - slowSpeed, destY). With destY 100 and
                        // slowSpeed 2, that is posY 98 or 99, so an actor already resting does not
                        // burst.
                        if (actor.destX == actor.posX && actor.destY == actor.posY && findNeighbor(actor, 1) == null) {
                            actor.destY += tileHeight;
                            actor.setMoveMode(1);
                        } else if (findNeighbor(actor, 1) != null && actor.posX == actor.destX && actor.posY >= actor.destY - slowSpeed && actor.posY < actor.destY) {
                            spawnBurst(actor.destX, actor.destY);
                            actors[i] = null;
                        }
                        break;
                    case 115:
                        // With items in hand and the player settled beside it on any side, it
                        // plays animation 11 once.
                        if (pendingPickups > 0 && (isNeighbor(actor, player, 2) || isNeighbor(actor, player, 3) || isNeighbor(actor, player, 0) || isNeighbor(actor, player, 1)) && player.destX == player.posX && player.destY == player.posY) {
                            actor.setAnimation(11, 1);
                        }

                        // The credit is 110 points per item, so 3 pending give 330. If
                        // isAnimationDone stays true on later frames, each adds nothing because
                        // pendingPickups is already 0.
                        if (actor.isAnimationDone()) {
                            handedIn += pendingPickups;
                            score += pendingPickups * 110;
                            pendingPickups = 0;
                        }
                        break;
                    case 126:
                    case 129:
                        if (actor.destX == player.destX && actor.destY == player.destY) {
                            actors[i] = null;
                        }
                        break;
                    case 127:
                        // Landing on the player or a kind 110 costs health. A kind 110 is also
                        // removed from actors and from totalItems.
                        if (actor.posX == actor.destX && actor.posY >= actor.destY - slowSpeed && actor.posY < actor.destY && (neighbor = findNeighbor(actor, 1)) != null && (neighbor.kind == 102 || neighbor.kind == 110)) {
                            --health;
                            player.setAnimation(player.moveMode == 3 ? 6 : 3, 1);
                            if (neighbor.kind == 110) {
                                for(int index = 0; index < actors.length; ++index) {
                                    if (actors[index] != null && actors[index] == neighbor) {
                                        actors[index] = null;
                                        break;
                                    }
                                }

                                --totalItems;
                            }
                        }

                        // Same fall and roll rules as kind 103, except that it falls only into an
                        // empty cell, never into the player's.
                        if (actor.destX == actor.posX && actor.destY == actor.posY && (neighbor = findNeighbor(actor, 1)) == null && actor.destX == actor.posX && actor.destY == actor.posY) {
                            actor.destY += tileHeight;
                            actor.setMoveMode(1);
                        } else if (actor.destX == actor.posX && actor.destY == actor.posY && (neighbor = findNeighbor(actor, 1)) != null && findNeighbor(actor, 2) == null && findNeighbor(neighbor, 2) == null) {
                            actor.destX -= tileWidth;
                            actor.setMoveMode(2);
                        } else if (actor.destX == actor.posX && actor.destY == actor.posY && (neighbor = findNeighbor(actor, 1)) != null && findNeighbor(actor, 3) == null && findNeighbor(neighbor, 3) == null) {
                            actor.destX += tileWidth;
                            actor.setMoveMode(3);
                        }
                        break;
                    case 128:
                        // Short-circuit: if the player is on the left, facingRight stays false and
                        // animation 2 plays; it becomes true only when the left test fails and the
                        // right one holds.
                        boolean facingRight = false;
                        // Animations 1 and 2 are one-shot strikes started beside the player. The
                        // walking rules below run only while neither is playing.
                        if (actor.animIndex != 2 && actor.animIndex != 1 && actor.destX == actor.posX && actor.destY == actor.posY && (isNeighbor(actor, player, 2) || (facingRight = isNeighbor(actor, player, 3)))) {
                            actor.setAnimation(facingRight ? 1 : 2, 1);
                        } else if (actor.animIndex != 2 && actor.animIndex != 1) {
                            // Falls first. Otherwise it turns back when the next cell in its
                            // moveMode direction is filled, or steps one tile that way. With any
                            // other moveMode it starts heading right as mode 3.
                            if (actor.destX == actor.posX && actor.destY == actor.posY && findNeighbor(actor, 1) == null) {
                                actor.destY += tileHeight;
                                actor.setMoveMode(1);
                                actor.setAnimation(3, -1);
                            } else if (actor.destX == actor.posX && actor.destY == actor.posY && actor.moveMode == 2 && findNeighbor(actor, 2) != null) {
                                actor.setMoveMode(3);
                            } else if (actor.destX == actor.posX && actor.destY == actor.posY && actor.moveMode == 3 && findNeighbor(actor, 3) != null) {
                                actor.setMoveMode(2);
                            } else if (actor.destX == actor.posX && actor.destY == actor.posY && actor.moveMode == 3) {
                                actor.destX += tileWidth;
                                actor.setAnimation(0, -1);
                            } else if (actor.destX == actor.posX && actor.destY == actor.posY && actor.moveMode == 2) {
                                actor.destX -= tileWidth;
                                actor.setAnimation(0, -1);
                            } else if (actor.destX == actor.posX && actor.destY == actor.posY) {
                                actor.setMoveMode(3);
                            }
                        } else if (actor.isAnimationDone()) {
                            actor.setAnimation(0, -1);
                            if (isNeighbor(actor, player, 2) || isNeighbor(actor, player, 3)) {
                                --health;
                                player.setAnimation(player.moveMode == 3 ? 6 : 3, 1);
                            }
                        }
                        break;
                    case 130:
                        if (actor.destX == player.destX && actor.destY == player.destY) {
                            actors[i] = null;
                            // Each pickup adds 2 ammo, with no upper limit.
                            ammo += 2;
                        }
                        break;
                    case 131:
                        if (actor.destX == player.destX && actor.destY == player.destY) {
                            actors[i] = null;
                            // animIndex picks the key slot; the pairing with kind 132 is listed at
                            // keysFound.
                            switch(actor.animIndex) {
                                case 14:
                                    keysFound[0] = true;
                                    break;
                                case 15:
                                    keysFound[1] = true;
                                    break;
                                case 16:
                                    keysFound[2] = true;
                                    break;
                                case 17:
                                    keysFound[4] = true;
                                    break;
                                case 18:
                                    keysFound[3] = true;
                                    break;
                                case 19:
                                    keysFound[5] = true;
                            }
                        }
                        break;
                    case 132:
                        // Removed once it stops after being opened.
                        if (actor.isStopped()) {
                            actors[i] = null;
                        } else if ((isNeighbor(actor, player, 2) || isNeighbor(actor, player, 3) || isNeighbor(actor, player, 0) || isNeighbor(actor, player, 1)) && player.destX == player.posX && player.destY == player.posY) {
                            boolean hasKey = false;
                            switch(actor.animIndex) {
                                case 1:
                                    hasKey = keysFound[0];
                                    break;
                                case 2:
                                    hasKey = keysFound[3];
                                    break;
                                case 3:
                                    hasKey = keysFound[2];
                                    break;
                                case 4:
                                    hasKey = keysFound[1];
                                    break;
                                case 5:
                                    hasKey = keysFound[5];
                                    break;
                                case 6:
                                    hasKey = keysFound[4];
                            }

                            if (hasKey) {
                                // Replays its own animIndex once as the opening animation. It
                                // needs the player settled beside it and the matching key.
                                actor.setAnimation(actor.animIndex, 1);
                            }
                        }
                        break;
                    case 133:
                        if (actor.destX == player.destX && actor.destY == player.destY) {
                            actors[i] = null;
                            // Health is capped at 3, the value set at start.
                            if (health < 3) {
                                ++health;
                            }
                        }
                        break;
                    case 134:
                        // Hurts on every frame the player shares the cell, except while the
                        // player's hurt animation (3 or 6) is on.
                        if (actor.destX == player.destX && actor.destY == player.destY && player.animIndex != 3 && player.animIndex != 6) {
                            --health;
                            player.setAnimation(player.moveMode == 3 ? 6 : 3, 1);
                        }
                }
            }
        }

        // Runs after the actor loop, so blasts see actor cells that have already moved.
        updateEffects();
    }
    
    /**
     * The player is drawn after the actors so it covers anything on its cell, and effects and then
     * blasts are drawn over both.
     */
    public static void drawActors(Graphics g)
    {
        for(int i = 0; i < actors.length; ++i) {
            SpriteActor actor;
            if ((actor = actors[i]) != null) {
                actor.render(g, cameraX, cameraY);
            }
        }

        if (player != null) {
            player.render(g, cameraX, cameraY);
        }

        int i;
        for(i = 0; i < effects.size(); ++i) {
            ((SpriteActor)effects.elementAt(i)).render(g, cameraX, cameraY);
        }

        for(i = 0; i < spawnQueue.size(); ++i) {
            ((SpriteActor)spawnQueue.elementAt(i)).render(g, cameraX, cameraY);
        }
    }

    /**
     * Releases the lists before a reparse or an unload; System.gc() asks the VM to reclaim the old
     * level's objects.
     */
    private static void clearLists()
    {
        actors = null;
        if (effects != null) {
            effects.removeAllElements();
            effects = null;
        }

        if (spawnQueue != null) {
            spawnQueue.removeAllElements();
            spawnQueue = null;
        }
        System.gc();
    }

    public static void onPause() {}
      
    /**
     * Creates the slot array if it is missing, then releases each of the 11 slots. Any exception
     * is ignored.
     */
    public static void freeSprites()
    {
        try {
            if (sprites == null) sprites = new Sprite[11];
            for (int i = 0; i < 11; ++i)
                freeSprite(i);
        } catch (Exception ex) { }
    }
     
    public static void onResume() {}
       
    /**
     * Loads a slot once and caches it; spriteIndex must be 0..10.
     */
    public static void loadSprite(int spriteIndex)
    {
        if (sprites == null) {
            sprites = new Sprite[11];
        }

        if (sprites[spriteIndex] == null) {
            BaseCanvas.openPackage("/1");
            sprites[spriteIndex] = new Sprite();
            sprites[spriteIndex].setImage(BaseCanvas.readPackageEntry(spriteIndex), 0);
            BaseCanvas.closePackage();
        }
    }
    
    public static void freeSprite(int index)
    {
        if (sprites != null && sprites[index] != null) {
            sprites[index].release();
            sprites[index] = null;
        }
    }
    
    public static void onReady() {}
    
    public static void resetCamera()
    {
        cameraX = 0;
        cameraY = 0;
    }
    
    /**
     * Keeps cameraX/cameraY equal to the ViewHost view, because actors draw with the former and
     * the map draws with the latter.
     */
    public static void setCamera(int x, int y)
    {
        cameraX = x;
        cameraY = y;
        ViewHost.setView(0, cameraX, cameraY);
    }
    
    // scrolls the view so the actor stays inside a box around the screen centre
    public static void centerCamera(SpriteActor actor)
    {
        int viewX = ViewHost.getViewX(0);
        int viewY = ViewHost.getViewY(0);
        int actorX = actor.posX;
        int actorY = actor.posY;
        int mapWidth = ViewHost.getMapWidth(0);
        int mapHeight = ViewHost.getMapHeight(0);
        int centerX = viewX + 88;
        int centerY = viewY + 110;
        int offsetX = centerX - actorX;
        int limitX = 44 - (offsetX >= 0 ? 0 : tileWidth);
        if (Math.abs(offsetX) > limitX) {
            viewX += -offsetX + (offsetX >= 0 ? 1 : -1) * limitX;
        }

        int offsetY = centerY - actorY;
        int limitY = 55 - (offsetY >= 0 ? 0 : tileHeight);
        if (Math.abs(offsetY) > limitY) {
            viewY += -offsetY + (offsetY >= 0 ? 1 : -1) * limitY;
        }

        // Clamping keeps the view inside the map, so the box rule gives way near the map edges.
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX > mapWidth - 176) {
            viewX = mapWidth - 176;
        }

        if (viewY < 0) {
            viewY = 0;
        } else if (viewY > mapHeight - 220) {
            viewY = mapHeight - 220;
        }

        setCamera(viewX, viewY);
    }
    
    public static void setViewport(int[] rect)
    {
        viewport = Renderer.unionRect(viewport, rect);
    }
    
    public static void resetViewport()
    {
        // Values that Renderer.unionRect merges into on the next setViewport call.
        viewport = new int[]{176, 220, 0, 0};
    }

    public static void fullViewport()
    {
        setViewport(new int[]{0, 0, 176, 220});
    }

    /**
     * Draws nothing until stage 8 has loaded sprite 9. The top row shows lives with the health
     * frame (6, 7 or 8 for health 1..3, none otherwise) and the remaining item count. The row
     * above GameScreen.panelY shows ammo, score and keys.
     */
    public static void drawHud(Graphics graphics)
    {
        Sprite hud = sprites[9];

        if (hud == null) return;

        graphics.setClip(0, 0, 176, 220);

        Renderer.setFont(2);
        hud.paintFrame(graphics, 9, 0, 0, 0);
        Renderer.drawText(lives + "", graphics, hudLivesW, hudLivesW * 2 / 5, hudLivesH / 2, 0);
        
        if (health == 1) {
            hud.paintFrame(graphics, 6, hudLivesW / 2, hudLivesH / 5, 0);
        } else if (health == 2) {
            hud.paintFrame(graphics, 7, hudLivesW / 2, hudLivesH / 5, 0);
        } else if (health == 3) {
            hud.paintFrame(graphics, 8, hudLivesW / 2, hudLivesH / 5, 0);
        }
        
        hud.paintFrame(graphics, 10, 176 - hudItemsW, 0, 0);
        Renderer.drawText((totalItems - collected) + "", graphics, hudItemsW, 176 - hudItemsW * 4 / 5, hudItemsH * 4 / 10, 0);
        hud.paintFrame(graphics, 11, 0, GameScreen.panelY - hudAmmoH, 0);
        Renderer.drawText(ammo + "", graphics, hudAmmoW, hudAmmoW * 2 / 3, GameScreen.panelY - hudAmmoH * 4 / 10, 0);
        hud.paintFrame(graphics, 12, 176 - hudScoreW, GameScreen.panelY - hudScoreH, 0);
        Renderer.drawText(score + "", graphics, hudScoreW, 176 - hudScoreW * 4 / 5, GameScreen.panelY - hudScoreH * 4 / 10, 0);

        // Centres six key slots. With a spacing of 20, keyX starts at 28. A missing key leaves its
        // slot empty, so the icons keep fixed positions.
        int keyX = (176 - 6 * hudKeySpacing) / 2;
        for(int i = 0; i < keysFound.length; ++i) {
            if (keysFound[i]) {
                hud.paintFrame(graphics, iconOrder[i], keyX, GameScreen.panelY - hudKeyH, 0);
            }
            keyX += hudKeySpacing;
        }
    }
    
    /**
     * Repeats the stage 7 reset but costs one life. It reparses the same actorData and keeps the
     * background, map and lives already loaded.
     */
    public static void restartLevel()
    {
        clearLists();
        totalItems = 0;
        parseActors();
        handedIn = 0;
        pendingPickups = 0;
        collected = 0;
        score = initialScore;
        --lives;
        health = 3;
        ammo = 4;
        startTime = 0L;
        time = 0;
        resetCamera();
        setCamera(player.destX - (176 - tileWidth) / 2, player.destY - (220 - tileHeight) / 2);
        keysFound = new boolean[]{false, false, false, false, false, false};
        playerBlocked = false;
    }

    /**
     * A level with no kind 110 actors counts as cleared at once, since 0 equals 0.
     */
    public static boolean isLevelCleared()
    {
        return handedIn == totalItems;
    }
    
    /**
     * Waits for the player's current animation to end, so the last hurt animation plays out before
     * the level is lost.
     */
    public static boolean isLost()
    {
        return health <= 0 && player.isAnimationDone();
    }

    public static boolean isOutOfLives()
    {
        return lives <= 0;
    }
    
    public static void pause() {}
    
    public static void resetTimer()
    {
        startTime = System.currentTimeMillis();
    }

    /**
     * Floors x to its tile's left edge for x >= 0.
     */
    public static int snapX(int x)
    {
        return x / tileWidth * tileWidth;
    }

    public static int snapY(int y)
    {
        return y / tileHeight * tileHeight;
    }

    /**
     * Returns x rounded to the nearest multiple of tileWidth, with halves rounding up. With
     * tileWidth 20, x 29 gives 20 and x 31 gives 40.
     */
    public static int tileCenterX(int x)
    {
        return snapX(x) + (x % tileWidth >= tileWidth / 2 ? tileWidth : 0);
    }

    public static int tileCenterY(int y)
    {
        return snapY(y) + (y % tileHeight >= tileHeight / 2 ? tileHeight : 0);
    }
}
