import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a battle rests on, checked on the running training battle (the 40 x 30 map of level
 * 22, wall row 17 open only at columns 33..34) while the game stands paused: damage and its
 * element modifiers, hit chance and scatter, paths and what blocks them, the turn order, area
 * damage, a unit's death, and the story's routes.
 */
public class BattleRulesTest extends BattleHarness {
    static Battle b;

    @BeforeClass
    public static void intoTraining() throws Exception {
        firstStart();
        select(1);
        startTraining();
        // hidden behind another screen the game pauses and the battle stands still
        Display.getDisplay(Main.instance).setCurrent(new Form("paused"));
        until("the pause", new Check() {
            public boolean ok() {
                return screen() != null && screen().kind == 31;
            }
        });
        b = Battle.instance;
    }

    /** A unit of sprite set 0 on tile (col, row). */
    static Unit unit(int state, int col, int row, boolean party) {
        Unit u = new Unit(0, -1);
        u.type = (byte) state;
        u.friendly = party;
        u.hostile = !party;
        u.accessory = -1;
        u.durability = u.maxDurability = 40;
        u.defense = 40;
        u.attack = 20;
        u.posX = col << 4;
        u.posY = row << 4;
        u.prepare();
        return u;
    }

    static int damage(Unit from, Unit to, int item) throws Exception {
        return ((Integer) call(b, "calcDamage", from, to, item, false)).intValue();
    }

    @Test
    public void damageTakesElementArmorAndSide() throws Exception {
        Unit shooter = unit(0, 3, 20, true);
        Unit foe = unit(0, 6, 20, false);
        int power = Battle.itemStats[2].power;
        assertEquals(power, damage(shooter, foe, 2));
        // weapon 2's element is state 1's weak one (WEAK_ELEMENT) and weapon 3's its strong one
        foe.type = 1;
        assertEquals(Battle.itemStats[2].element, Unit.WEAK_ELEMENT[1]);
        assertEquals(power + power / 2, damage(shooter, foe, 2));
        assertEquals(Battle.itemStats[3].element, Unit.RESISTED_ELEMENT[1]);
        int power3 = Battle.itemStats[3].power;
        assertEquals(power3 - power3 / 2, damage(shooter, foe, 3));
        foe.accessory = 31;
        assertEquals(power + power / 2 - Battle.itemStats[31].power, damage(shooter, foe, 2));
        // a unit of the own side takes a third
        foe.hostile = false;
        foe.friendly = true;
        foe.accessory = -1;
        assertEquals((power + power / 2) / 3, damage(shooter, foe, 2));
        // close attacks add half the attack; lobbed shots and charms do no direct damage
        foe.friendly = false;
        foe.hostile = true;
        foe.type = 0;
        assertEquals(shooter.attack / 2 + Battle.itemStats[21].power, damage(shooter, foe, 21));
        assertEquals(0, damage(shooter, foe, 19));
        assertEquals(0, damage(shooter, foe, 28));
    }

    @Test
    public void hitChanceByRangeAndScatterOnAMiss() throws Exception {
        Unit shooter = unit(0, 3, 20, true);
        shooter.facing = 2;
        int range = Battle.itemStats[0].range;
        // from the right edge's middle (x + 16, y + 8): 2 tiles spare give 20 each, too far gives
        // -10 a tile, and the chance never drops below 0
        int x = (3 << 4) + 16 + (range - 2) * 16;
        assertEquals(40 + 2 * 20, ((Integer) call(b, "calcHitChance", shooter, x, 328, 0)).intValue());
        x = (3 << 4) + 16 + (range + 3) * 16;
        assertEquals(40 - 3 * 10, ((Integer) call(b, "calcHitChance", shooter, x, 328, 0)).intValue());
        x = (3 << 4) + 16 + (range + 5) * 16;
        assertEquals(0, ((Integer) call(b, "calcHitChance", shooter, x, 328, 0)).intValue());

        bset("activeUnit", shooter);
        bset("currentSkill", Battle.itemStats[0]);
        shooter.defense = 100;
        call(b, "rollAimPoint", 56, 328, 136, 328, 0, 0);
        assertEquals(136, bnum("destX"));
        // with no chance at all the shot lands off the target along the line, by at most half the
        // distance
        shooter.defense = 0;
        for (int i = 0; i < 5; i++) {
            call(b, "rollAimPoint", 56, 328, 536, 328, 0, 0);
            int miss = Math.abs(bnum("destX") - 536);
            assertTrue("missed by " + miss, miss > 0 && miss <= 240);
            assertEquals(328, bnum("destY"));
        }
    }

    @Test
    public void pathsGoAroundUnitsAndNotThroughWalls() throws Exception {
        Unit walker = unit(0, 3, 20, true);
        bset("activeUnit", walker);
        b.buildPath(6 << 4, 20 << 4);
        assertArrayEquals(new byte[] {-1, 1, 1, 1}, java.util.Arrays.copyOfRange(Battle.commandQueue, 20, 24));
        // a unit on (4, 20) is walked around: 5 steps, never onto its tile
        b.tiles[20 * 40 + 4] = 4;
        try {
            b.buildPath(6 << 4, 20 << 4);
            TileMap map = (TileMap) bget("tileMap");
            assertEquals(5, map.path.size());
            assertTrue(map.path.indexOf(new Short((short) (20 << 8 | 4))) < 0);
            assertTrue(!map.canMoveTo(4 << 4, 20 << 4));
            // row 17 is a wall but for columns 33..34: further than a walk's 23 steps
            b.buildPath(3 << 4, 16 << 4);
            assertEquals(0, map.path.size());
            assertEquals(-1, Battle.commandQueue[23]);
            assertTrue(!map.canMoveTo(3 << 4, 16 << 4));
        } finally {
            b.tiles[20 * 40 + 4] = -1;
        }
    }

    @Test
    public void turnOrderFollowsWaitTime() throws Exception {
        Object party = bget("friendlyUnits");
        Object foes = bget("hostileUnits");
        Unit slow = unit(0, 3, 20, true);
        slow.defense = 30;
        Unit mid = unit(0, 3, 21, true);
        Unit quick = unit(1, 10, 20, false);
        quick.defense = 50;
        // gear wanting more attack than the unit has slows it by the gap
        Unit heavy = unit(1, 10, 21, false);
        heavy.weapon = 14;
        try {
            bset("friendlyUnits", new Unit[] {slow, mid});
            bset("hostileUnits", new Unit[] {quick, heavy});
            call(b, "updateTurnOrder", true);
            Unit[] order = (Unit[]) bget("turnOrder");
            assertArrayEquals(new Unit[] {quick, mid, slow, heavy}, order);
            assertEquals(0, quick.waitTime);
            assertEquals(10, mid.waitTime);
            assertEquals(20, slow.waitTime);
            assertEquals(10 + Battle.itemStats[14].minAttack - heavy.attack, heavy.waitTime);
            // after its turn the first unit queues by its rating, behind units that come no later
            bset("activeUnit", quick);
            quick.nextWaitTime = 15;
            bset("unitDied", false);
            call(b, "arrangeSlots", -1, false, false);
            assertArrayEquals(new Unit[] {mid, quick, slow, heavy}, (Unit[]) bget("turnOrder"));
            assertEquals(0, mid.waitTime);
            assertEquals(5, quick.waitTime);
        } finally {
            bset("friendlyUnits", party);
            bset("hostileUnits", foes);
        }
    }

    @Test
    public void areaDamageFallsOffByRing() throws Exception {
        Object party = bget("friendlyUnits");
        Unit[] units = {unit(0, 10, 22, true), unit(0, 11, 22, true), unit(0, 12, 21, true), unit(0, 13, 22, true)};
        Unit far = unit(0, 30, 25, true);
        try {
            bset("friendlyUnits", units);
            for (int i = 0; i < 4; i++) {
                b.tiles[(units[i].posY >> 4) * 40 + (units[i].posX >> 4)] = (byte) i;
            }
            bset("activeUnit", far);
            bset("activeTileCode", (byte) -1);
            bset("currentSkill", Battle.itemStats[19]);
            int power = Battle.itemStats[19].power;
            call(b, "applyAreaDamage", (10 << 4) + 8, (22 << 4) + 8);
            assertEquals(40 - power, units[0].durability);
            assertEquals(40 - power / 2, units[1].durability);
            assertEquals(40 - power / 3, units[2].durability);
            assertEquals(40, units[3].durability);
        } finally {
            for (int i = 0; i < 4; i++) {
                b.tiles[(units[i].posY >> 4) * 40 + (units[i].posX >> 4)] = -1;
            }
            bset("friendlyUnits", party);
        }
    }

    @Test
    public void aFallenFoeLeavesTheOrderAndCounts() throws Exception {
        Object order = bget("turnOrder");
        Unit own = unit(0, 3, 20, true);
        Unit foe = unit(1, 10, 20, false);
        Unit fallen = unit(1, 11, 20, false);
        fallen.durability = 0;
        int kills = Battle.kills;
        byte foes = b.foeCount;
        try {
            bset("turnOrder", new Unit[] {own, fallen, foe});
            bset("activeCount", (byte) 3);
            bset("friendlyCount", (byte) 1);
            bset("slotsArranged", false);
            call(b, "arrangeSlots", 1, true, true);
            assertArrayEquals(new Unit[] {own, foe}, (Unit[]) bget("turnOrder"));
            assertEquals(kills + 1, Battle.kills);
            assertEquals(foes - 1, b.foeCount);
            assertEquals(0, Battle.deaths);
        } finally {
            bset("turnOrder", order);
            b.foeCount = foes;
            Battle.kills = kills;
        }
    }

    @Test
    public void aUnitAddedMidStageCountsAmongTheLiving() throws Exception {
        Object order = bget("turnOrder");
        Object party = bget("friendlyUnits");
        byte players = b.playerCount;
        byte living = (byte) bnum("friendlyCount");
        byte slot = SlotGame.partySlots[players];
        int deaths = Battle.deaths;
        Unit fallen = unit(1, 11, 20, true);
        fallen.durability = 0;
        try {
            bset("friendlyCount", (byte) 1);
            b.addFriendlyUnit(1, 5, 22);
            bset("turnOrder", new Unit[] {Battle.units[1], fallen});
            bset("activeCount", (byte) 2);
            bset("slotsArranged", false);
            call(b, "arrangeSlots", 1, true, true);
            // the added unit still stands, so the level is not lost
            assertEquals(1, bnum("friendlyCount"));
            assertEquals(deaths + 1, Battle.deaths);
        } finally {
            bset("turnOrder", order);
            bset("friendlyUnits", party);
            b.playerCount = players;
            bset("friendlyCount", living);
            SlotGame.partySlots[players] = slot;
            Battle.deaths = deaths;
        }
    }

    @Test
    public void objectsBesideAUnitOnTheTopRow() throws Exception {
        Unit top = unit(0, 5, 0, true);
        byte tile = b.tiles[6];
        b.tiles[6] = 30;
        try {
            call(b, "checkNearObject", top, false);
            assertTrue(top.nearObject);
        } finally {
            b.tiles[6] = tile;
        }
    }

    @Test
    public void storyAnswersPickTheRoute() throws Exception {
        boolean[] answers = (boolean[]) get("storyChoices");
        int[][] cases = {
            // chapter, earlier answers 0 and 3, the answer, the route; chapter 5's answer is answer 3
            {3, 1, 0, 0, 3}, {3, 0, 0, 1, 4}, {5, 1, 0, 1, 8}, {5, 0, 0, 0, 7}, {6, 0, 0, 0, 11}, {9, 0, 0, 0, 18}};
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            setGame("chapterNumber", (byte) c[0]);
            answers[0] = c[1] == 1;
            answers[3] = c[2] == 1;
            Battle.units[11].durability = Battle.units[12].durability = 30;
            call(game, "makeChoice", c[3] == 1);
            assertEquals("chapter " + c[0], c[4], num("chapterIndex"));
            assertEquals(c[3] == 1, answers[c[0] - 2]);
        }
        // yes in chapter 6 sends unit 11 away, no in chapter 9 unit 12
        assertEquals(30, Battle.units[11].durability);
        assertEquals(0, Battle.units[12].durability);
        setGame("chapterNumber", (byte) 6);
        call(game, "makeChoice", true);
        assertEquals(0, Battle.units[11].durability);
    }

    static void setGame(String name, Object value) throws Exception {
        java.lang.reflect.Field f = SlotGame.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }
}
