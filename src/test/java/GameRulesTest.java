/*
 * Runs the game's own movement, blast, damage and door rules by calling Game's static methods
 * through GameDriver reflection. openLevelOne reaches the pause menu once for the whole class and
 * keeps the player actor. Each test places actors in free slots of Game.actors, calls
 * findNeighbor, canMoveTo, spawnBurst, updateEffects or update, and removes what it placed. All
 * tests share that one level, so those that change health or the item total set them back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a level rests on, checked on level 1 while the pause menu holds the game still: each
 * test puts actors next to the player (cell 1,1) and runs the game's own rules on them.
 */
public class GameRulesTest
{
  static Object player;

  @BeforeClass
  public static void openLevelOne() throws Exception
  {
    GameDriver.start("");
    GameDriver.toMainMenu();
    GameDriver.key(GameDriver.FIRE);
    GameDriver.waitMenu(13);
    GameDriver.key(GameDriver.FIRE);
    assertTrue(GameDriver.waitScreen(10, 20000));
    GameDriver.key(GameDriver.SOFT_LEFT);
    assertTrue(GameDriver.waitScreen(8, 3000));
    player = GameDriver.get("Game", "player");
  }

  /** An actor of a kind at a cell, added to the level's actors. */
  static Object place(int kind, int col, int row, int variant) throws Exception
  {
    // Coordinates are pixels at 20 per cell, so cell (2,3) becomes (40,60); the array is {kind, x,
    // y, variant}.
    Object actor = GameDriver.type("SpriteActor").getConstructor(short[].class)
        .newInstance(new Object[] { new short[] { (short)kind, (short)(col * 20), (short)(row * 20), (short)variant } });
    Object actors = GameDriver.get("Game", "actors");
    // No upper bound: the first empty slot is taken, and a full array ends in an
    // ArrayIndexOutOfBoundsException from Array.get.
    for(int i = 0; ; i++)
      if(Array.get(actors, i) == null)
      {
        Array.set(actors, i, actor);
        return actor;
      }
  }

  static void remove(Object actor) throws Exception
  {
    Object actors = GameDriver.get("Game", "actors");
    for(int i = 0; i < Array.getLength(actors); i++)
      if(Array.get(actors, i) == actor)
        Array.set(actors, i, null);
  }

  static boolean present(Object actor) throws Exception
  {
    Object actors = GameDriver.get("Game", "actors");
    for(int i = 0; i < Array.getLength(actors); i++)
      if(Array.get(actors, i) == actor)
        return true;
    return false;
  }

  static Object neighbor(Object actor, int direction) throws Exception
  {
    return GameDriver.call("Game", "findNeighbor", actor, Integer.valueOf(direction));
  }

  static boolean canMove(Object actor, int direction) throws Exception
  {
    // canMoveTo is asked of the neighbour in the move's direction, not of the mover; null stands
    // for an empty cell.
    return ((Boolean)GameDriver.call("Game", "canMoveTo", actor, Integer.valueOf(direction))).booleanValue();
  }

  /** Runs the effects until every bomb and blast is over. */
  static void runEffects() throws Exception
  {
    for(int i = 0; i < 300; i++)
      GameDriver.call("Game", "updateEffects");
  }

  @Test
  public void wallsAndActorsAreNeighbours() throws Exception
  {
    Object probe = place(110, 1, 3, 0);
    // From (1,3), directions 2 and 0 give a kind-999 neighbour, the test's wall. Direction 3,
    // column + 1, gives nothing until a rock (127) sits at (2,3).
    assertEquals(999, GameDriver.field(neighbor(probe, 2), "kind"));
    assertEquals(999, GameDriver.field(neighbor(probe, 0), "kind"));
    assertNull(neighbor(probe, 3));
    Object rock = place(127, 2, 3, 0);
    assertSame(rock, neighbor(probe, 3));
    remove(rock);
    remove(probe);
  }

  @Test
  public void walkThroughPushAndBlock() throws Exception
  {
    Object probe = place(110, 1, 3, 0);
    assertTrue(canMove(null, 3));
    Object item = place(110, 2, 3, 0);
    assertTrue(canMove(neighbor(probe, 3), 3));
    remove(item);
    Object rock = place(127, 2, 3, 0);
    assertTrue("a rock with room behind it is pushed", canMove(neighbor(probe, 3), 3));
    Object enemy = place(128, 3, 3, 0);
    assertFalse("a rock with an actor behind it blocks", canMove(neighbor(probe, 3), 3));
    remove(rock);
    remove(enemy);
    enemy = place(128, 2, 3, 0);
    assertFalse("an enemy blocks", canMove(neighbor(probe, 3), 3));
    remove(enemy);
    remove(probe);
  }

  @Test
  public void aBurstCoversThreeByThreeAndChainsThroughABombRock() throws Exception
  {
    // This is the game's own Vector, read before the burst, so its later size shows what
    // updateEffects left queued.
    Vector queue = (Vector)GameDriver.get("Game", "spawnQueue");
    GameDriver.call("Game", "spawnBurst", Integer.valueOf(100), Integer.valueOf(60));
    assertEquals(9, queue.size());
    int cells = 0;
    for(int i = 0; i < 9; i++)
    {
      Object blast = queue.elementAt(i);
      int dx = ((Integer)GameDriver.field(blast, "destX")).intValue() - 100, dy = ((Integer)GameDriver.field(blast, "destY")).intValue() - 60;
      assertTrue(Math.abs(dx) <= 20 && Math.abs(dy) <= 20);
      // Each offset gets one bit, (dx/20+1)*3 + dy/20+1 in 0..8; for example, dx -20 with dy 20
      // gives bit 2. 511, all nine bits from nine blasts, means each cell of the 3x3 was hit once.
      cells |= 1 << ((dx / 20 + 1) * 3 + dy / 20 + 1);
    }
    assertEquals(511, cells);
    // The centre (100,60) is cell (5,3). The bomb rock (112) at (6,3) lies inside that burst,
    // while the rock at (7,4) is two columns out and lies only inside the bomb rock's own 3x3.
    Object bombRock = place(112, 6, 3, 0);
    Object rock = place(127, 7, 4, 0);
    runEffects();
    assertFalse(present(bombRock));
    assertFalse("the bomb rock's own burst reaches past the first", present(rock));
    assertEquals(0, queue.size());
  }

  @Test
  public void anItemLostInABlastLowersTheTotal() throws Exception
  {
    int total = GameDriver.getInt("Game", "totalItems");
    Object item = place(110, 8, 3, 0);
    // (160,80) is cell (8,4), one row below the item at (8,3).
    GameDriver.call("Game", "spawnBurst", Integer.valueOf(160), Integer.valueOf(80));
    runEffects();
    assertFalse(present(item));
    assertEquals(total - 1, GameDriver.getInt("Game", "totalItems"));
    GameDriver.set("Game", "totalItems", Integer.valueOf(total));
    GameDriver.set("Game", "health", Integer.valueOf(3));
  }

  @Test
  public void thornsHurtOnceAHurtAnimationFacingEitherWay() throws Exception
  {
    for(int facing = 2; facing <= 3; facing++)
    {
      GameDriver.type("SpriteActor").getMethod("setMoveMode", new Class[] { int.class }).invoke(player, new Object[] { Integer.valueOf(facing) });
      GameDriver.type("SpriteActor").getMethod("setAnimation", new Class[] { int.class, int.class }).invoke(player, new Object[] { Integer.valueOf(0), Integer.valueOf(-1) });
      GameDriver.set("Game", "health", Integer.valueOf(3));
      // Thorns (134) go on the player's own cell (1,1), with health set to 3 just before.
      Object thorns = place(134, 1, 1, 0);
      for(int i = 0; i < 5; i++)
        GameDriver.call("Game", "update");
      // Five updates must cost exactly one point, 3 to 2.
      assertEquals("facing " + (facing == 2 ? "left" : "right"), 2, GameDriver.getInt("Game", "health"));
      remove(thorns);
    }
    GameDriver.set("Game", "health", Integer.valueOf(3));
  }

  @Test
  public void eachKeyOpensTheDoorOfItsSlot() throws Exception
  {
    // This is the game's own array, so writing it gives or takes keys directly.
    boolean[] keys = (boolean[])GameDriver.get("Game", "keysFound");
    for(int slot = 0; slot < 6; slot++)
    {
      Object door = place(132, 2, 1, slot);
      for(int other = 0; other < 6; other++)
        keys[other] = other != slot;
      for(int i = 0; i < 30; i++)
        GameDriver.call("Game", "update");
      assertTrue("door " + slot + " stays shut without its key", present(door));
      keys[slot] = true;
      for(int i = 0; i < 30; i++)
        GameDriver.call("Game", "update");
      assertFalse("door " + slot + " opens with its key", present(door));
    }
  }
}
