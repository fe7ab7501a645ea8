import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game, in the order a player meets its parts: the world map, the training level
 * played by its tutorial, the party setup, a level fought and won, its result, summary, rewards and
 * loot, the battle menu with its confirms, a lost level and its retry, the story choice, the ending
 * with credits and the final score, and last a game over. Levels after the training are ended with
 * the battle's own cheat codes, as a tester would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest extends BattleHarness {

    /** From the party setup: into the battle, onto the trigger, through the stage show, and the
     * party placed on the start area; returns on the first turn. */
    private static void startFight() throws Exception {
        press(LEFT_SOFT);
        waitState(7);
        waitBattle(0);
        // the party walks east onto the trigger in column 4, a step at a time
        for (int i = 0; i < 6 && !Battle.instance.dialogOpen; i++) {
            press(RIGHT);
            Thread.sleep(250);
        }
        closeMessage(25);
        // the stage's banner has risen and is put away as the stage shows its foes
        until("the stage", new Check() {
            public boolean ok() {
                return Battle.state == 17 && !SlotGame.bannerActive && ready();
            }
        });
        assertTrue(SlotGame.bannerShown);
        press(FIRE);
        waitBattle(16);
        // a party of one is placed where the cursor starts, with no cursor step in the battle
        if (((byte[]) get("partySlots"))[1] == -1) {
            press(FIRE);
            Thread.sleep(300);
        }
        for (int row = 5; Battle.state == 16; row++) {
            cursorTo(5, row);
            press(FIRE);
            Thread.sleep(300);
        }
    }

    private static void standAndWait() throws Exception {
        confirmMove();
        press(LEFT, FIRE);
    }

    @Test
    public void a01WorldMapTutorialPanAndBriefing() throws Exception {
        firstStart();
        select(1);
        waitKind(27);
        press(LEFT_SOFT);
        waitKind(15);
        assertTrue(flag("inIntro"));
        for (int i = 0; i < 10 && flag("inIntro"); i++) {
            press(LEFT_SOFT);
        }
        assertTrue(((boolean[]) get("tutorialDone"))[0]);
        waitKind(15);
        // '1' held pans the map
        int x = num("mapScrollX");
        display().keyPressed('1');
        Thread.sleep(400);
        display().keyReleased('1');
        assertTrue(x != num("mapScrollX"));
        press(LEFT_SOFT);
        assertTrue(flag("inBriefing"));
        assertEquals(((String[]) get("levelTexts"))[0].substring(0, 8), ((String[]) get("dialogLines"))[0].substring(0, 8));
    }

    @Test
    public void a02TrainingFollowsItsTutorial() throws Exception {
        for (int i = 0; i < 10 && get("battle") == null; i++) {
            press(LEFT_SOFT);
        }
        waitState(7);
        assertArrayEquals(new byte[] {4, -1, -1, -1}, (byte[]) get("partySlots"));
        Unit leader = Battle.units[4];
        // a retry starts the training over: its prompts come again from the first
        for (int run = 0; run < 2; run++) {
            closeMessage(1);
            press(RIGHT);
            closeMessage(2);
            closeMessage(3);
            waitBattle(16);
            cursorTo(6, 20);
            press(FIRE);
            closeMessage(4);
            // the foe shoots first; the unit then walks to the marked square and heals itself
            waitMessage(5);
            final int hurt = leader.durability;
            assertTrue(hurt < leader.maxDurability);
            press(FIRE);
            waitPartyTurn();
            cursorTo(8, 18);
            confirmMove();
            closeMessage(6);
            press(RIGHT, FIRE);
            waitBattle(14);
            press(FIRE);
            until("the heal", new Check() {
                public boolean ok() {
                    return Battle.units[4].durability > hurt;
                }
            });
            closeMessage(7);
            closeMessage(8);
            waitPartyTurn();
            confirmMove();
            press(FIRE);
            waitBattle(6);
            until("a target", new Check() {
                public boolean ok() {
                    return bflag("actionReady");
                }
            });
            final Unit foe = ((Unit[]) bget("hostileUnits"))[0];
            final int hp = foe.durability;
            press(FIRE);
            until("the hit", new Check() {
                public boolean ok() {
                    return foe.durability < hp;
                }
            });
            if (run == 0) {
                press(LEFT_SOFT);
                waitKind(5);
                select(2);
                waitKind(32);
                press(LEFT_SOFT);
                waitState(7);
            }
        }
        cheat("363");
        waitKind(11);
    }

    @Test
    public void a03TrainingSummaryAndItsTutorial() throws Exception {
        press(LEFT_SOFT);
        waitKind(10);
        assertFalse(((Button) get("summaryScreen")).leftWidget.isEnabled());
        press(RIGHT_SOFT);
        Button rewards = waitKind(28);
        assertEquals(1, rewards.items.size());
        press(LEFT_SOFT);
        assertEquals(0, rewards.items.size());
        press(LEFT_SOFT);
        waitKind(15);
        assertEquals(1, num("chapterIndex"));
        assertEquals(1, num("currentNode"));
    }

    @Test
    public void a04PartySetupGearAndWarnings() throws Exception {
        // the chapter's map tutorial, then right and left move between its two nodes
        for (int i = 0; i < 10 && flag("inIntro"); i++) {
            press(LEFT_SOFT);
        }
        waitKind(15);
        press(RIGHT);
        assertEquals(2, num("currentNode"));
        // the map glides to the node before it takes the next key
        until("the map at rest", new Check() {
            public boolean ok() {
                return !flag("mapScrolling");
            }
        });
        press(LEFT);
        assertEquals(1, num("currentNode"));
        openParty();
        byte[] slots = (byte[]) get("partySlots");
        assertEquals(4, slots[0]);
        press(RIGHT);
        int before = slots[1];
        press(DOWN);
        assertTrue(slots[1] != before && slots[1] != slots[0] && slots[1] != slots[2] && slots[1] != slots[3]);
        press(LEFT, FIRE);
        assertTrue(flag("inSubmenu"));
        Unit unit = Battle.units[4];
        boolean[] unlocked = (boolean[]) get("unlockedItems");
        unlocked[9] = true;
        unlocked[14] = true;
        press(RIGHT);
        assertEquals(9, unit.weapon);
        Thread.sleep(200);
        assertFalse(flag("gearBlocked"));
        press(RIGHT);
        assertEquals(14, unit.weapon);
        Thread.sleep(200);
        assertTrue(flag("gearBlocked"));
        // blocked gear keeps the submenu open and refuses the battle
        press(FIRE, LEFT_SOFT);
        assertTrue(flag("inSubmenu"));
        assertEquals(6, num("state"));
        // auto-equip takes the best usable weapon for the node's element
        press(RIGHT_SOFT);
        assertEquals(9, unit.weapon);
        press(FIRE);
        assertFalse(flag("inSubmenu"));
    }

    @Test
    public void a05PlacementMoveAttackFoeTurnsAndWin() throws Exception {
        startFight();
        waitPartyTurn();
        Unit[] order = (Unit[]) bget("turnOrder");
        Unit unit = active();
        assertEquals(order[0], unit);
        int col = (unit.posX >> 4) + 1;
        cursorTo(col, unit.posY >> 4);
        confirmMove();
        assertEquals(col << 4, unit.posX);
        press(FIRE);
        waitBattle(6);
        until("a target", new Check() {
            public boolean ok() {
                return bflag("actionReady");
            }
        });
        press(FIRE);
        waitBattle(7);
        // the party waits; the foe takes its turns, and a unit that waited answers the foe's shot
        // with its own (counterattacking is up while the counter runs), which may end the level
        final boolean[] seen = new boolean[2];
        for (int turn = 0; turn < 12 && !seen[1]; turn++) {
            until("the next turn", new Check() {
                public boolean ok() {
                    seen[0] |= active().hostile && Battle.state >= 6;
                    seen[1] |= bflag("counterattacking");
                    return Battle.state == 0 || Battle.state == 1 && !Battle.instance.dialogOpen && !bflag("stepping");
                }
            });
            if (Battle.state == 1 && !active().hostile) {
                Thread.sleep(150);
                standAndWait();
            }
        }
        assertTrue(seen[0] && seen[1]);
        if (Battle.state != 0) {
            cheat("5455");
            waitKind(11);
            assertEquals(2000, Battle.kills);
        }
        waitKind(11);
    }

    @Test
    public void a06ResultSummaryLevelUpAndLoot() throws Exception {
        press(LEFT_SOFT);
        waitKind(10);
        press(RIGHT_SOFT);
        waitKind(28);
        Unit unit = Battle.units[4];
        assertEquals(unit.prevLevel + 1, unit.level);
        press(LEFT_SOFT);
        waitKind(30);
        assertEquals(1, num("shownItem"));
        press(LEFT_SOFT);
        assertEquals(20, num("shownItem"));
        press(LEFT_SOFT);
        waitKind(15);
        boolean[] unlocked = (boolean[]) get("unlockedItems");
        assertTrue(unlocked[1] && unlocked[20]);
        assertEquals(2, num("currentNode"));
    }

    @Test
    public void a07BattleMenuPartyViewAndConfirms() throws Exception {
        openParty();
        press(LEFT_SOFT);
        waitState(7);
        waitBattle(0);
        press(RIGHT);
        press(LEFT_SOFT);
        waitKind(5);
        select(1);
        waitKind(17);
        press(RIGHT_SOFT);
        waitKind(5);
        select(2);
        waitKind(32);
        press(LEFT_SOFT);
        waitState(7);
        waitBattle(0);
        assertEquals(32, ((Unit[]) bget("friendlyUnits"))[0].posX);
        press(LEFT_SOFT);
        waitKind(5);
        select(7);
        waitKind(23);
        press(RIGHT_SOFT);
        waitKind(5);
        select(3);
        waitKind(32);
        press(LEFT_SOFT);
        waitKind(15);
        assertNull(get("battle"));
    }

    @Test
    public void a08LostLevelAndRetry() throws Exception {
        openParty();
        // a party of one that stays on its first turn gets its command icons
        byte[] slots = (byte[]) get("partySlots");
        slots[1] = slots[2] = slots[3] = -1;
        startFight();
        waitPartyTurn();
        confirmMove();
        cheat("3245");
        Button result = waitKind(11);
        assertTrue(text(result).indexOf(((String[]) get("statusTexts"))[25].substring(0, 10)) >= 0);
        press(LEFT_SOFT);
        waitKind(15);
        assertTrue(Battle.units[4].durability > 0);
    }

    @Test
    public void a09StoryChoiceAndItsBranch() throws Exception {
        openParty();
        // node 2's reward (item 52) brings unit 8 into the party's reach
        assertEquals(0, Battle.units[8].durability);
        startFight();
        waitPartyTurn();
        // the battle cheat 343 fells the level's two foes, which wins it
        cheat("343");
        Unit[] foes = (Unit[]) bget("hostileUnits");
        assertTrue(foes[0].durability <= 0 && foes[1].durability <= 0);
        waitKind(11);
        assertEquals(Battle.units[8].maxDurability, Battle.units[8].durability);
        press(LEFT_SOFT);
        waitKind(10);
        press(LEFT_SOFT);
        waitKind(29);
        for (int i = 0; i < 4 && !flag("choiceMade"); i++) {
            press(RIGHT_SOFT);
        }
        assertFalse(((boolean[]) get("storyChoices"))[0]);
        assertEquals(2, num("chapterIndex"));
        pageToEnd();
        press(LEFT_SOFT);
        waitKind(15);
        assertEquals(3, num("currentNode"));
    }

    @Test
    public void a10EndingCreditsAndFinalScore() throws Exception {
        openParty();
        press(LEFT_SOFT);
        waitState(7);
        waitBattle(0);
        cheat("34625");
        waitKind(11);
        press(LEFT_SOFT);
        waitKind(33);
        until("the ending's OK", new Check() {
            public boolean ok() {
                return screen().leftWidget.isEnabled();
            }
        });
        press(LEFT_SOFT);
        waitKind(4);
        until("the credits' OK", new Check() {
            public boolean ok() {
                return screen().kind == 4 && screen().leftWidget.isEnabled();
            }
        });
        press(LEFT_SOFT);
        Button summary = waitKind(34);
        assertTrue(text(summary).indexOf(((String[]) get("menuTexts"))[88]) >= 0);
        assertEquals("A", ((String[]) get("highScoreNames"))[0]);
        press(LEFT_SOFT);
        waitKind(2);
        assertEquals(-1, num("currentLevel"));
    }

    @Test
    public void a11GameOverNotice() throws Exception {
        // the finished run left nothing to continue, so a new game starts without a confirm
        select(1);
        startTraining();
        closeMessage(1);
        press(RIGHT);
        closeMessage(2);
        closeMessage(3);
        cursorTo(6, 20);
        press(FIRE);
        closeMessage(4);
        for (int i = 0; i < 10; i++) {
            Battle.units[i].durability = 0;
        }
        Battle.units[4].durability = 30;
        cheat("3245");
        Button result = waitKind(11);
        assertTrue(text(result).indexOf(((String[]) get("statusTexts"))[26].substring(0, 10)) >= 0);
        press(RIGHT_SOFT);
        waitKind(12);
        press(LEFT_SOFT);
        waitKind(2);
    }
}
