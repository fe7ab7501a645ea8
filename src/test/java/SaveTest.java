import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * One game: progress is saved when a level starts, the game is left through its
 * exit confirm and started again on the same record store, where Continue resumes; a new game then
 * asks before it clears the slot, and a slot saved on a chapter's last level continues to the story
 * choice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends BattleHarness {
    @Test
    public void t1SavedProgressSurvivesARestart() throws Exception {
        firstStart();
        select(1);
        waitKind(27);
        press(LEFT_SOFT);
        waitKind(15);
        // the map's tutorial, then the first node's briefing: its last OK starts the training level
        for (int i = 0; i < 15 && num("state") == 6; i++) {
            press(LEFT_SOFT);
        }
        waitState(7);
        // in a battle, hiding the game pauses it over the game menu
        Display display = Display.getDisplay(Main.instance);
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(game);
        waitKind(31);
        press(FIRE);
        waitKind(5);
        select(8);
        waitKind(22);
        assertEquals(22, record("SLOT_1")[0]);
        press(LEFT_SOFT);
        SlotGame.thread.join(10000);
        assertFalse(SlotGame.thread.isAlive());

        Button menu = restart();
        assertEquals("A", ((String[]) get("slotNames"))[0]);
        assertEquals(0, menu.focus);
        press(FIRE);
        waitKind(15);
        assertEquals(22, SlotGame.currentLevel);
    }

    /** Ends the game as closing the window does and starts it again, up to the main menu. */
    private static Button restart() throws Exception {
        Field exit = SlotGame.class.getDeclaredField("exitNow");
        exit.setAccessible(true);
        exit.setBoolean(game, true);
        SlotGame.thread.join(10000);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 500 && !(Display.getDisplay(Main.instance).getCurrent() instanceof SlotGame); i++) {
            Thread.sleep(20);
        }
        game = (SlotGame) Display.getDisplay(Main.instance).getCurrent();
        waitKind(1);
        press(RIGHT_SOFT);
        return waitKind(2);
    }

    @Test
    public void t2SaveLoadRoundTrip() throws Exception {
        byte[] common = record("COMMON");
        byte[] slot = record("SLOT_1");
        Method load = SlotGame.class.getDeclaredMethod("loadGame", int.class);
        Method save = SlotGame.class.getDeclaredMethod("saveGame", int.class);
        load.setAccessible(true);
        save.setAccessible(true);
        for (int i = 0; i < 2; i++) {
            load.invoke(null, i);
            save.invoke(null, i);
        }
        assertArrayEquals(common, record("COMMON"));
        assertArrayEquals(slot, record("SLOT_1"));
    }

    @Test
    public void t3NewGameAsksFirst() throws Exception {
        press(LEFT_SOFT, LEFT_SOFT);
        waitKind(15);
        press(RIGHT_SOFT);
        waitKind(2);
        select(1);
        waitKind(25);
        press(RIGHT_SOFT);
        waitKind(2);
        select(1);
        waitKind(25);
        press(LEFT_SOFT);
        waitKind(27);
        assertEquals(-1, record("SLOT_1")[0]);
        press(LEFT_SOFT);
        waitKind(15);
        assertTrue(((Widget) get("continueButton")).isEnabled());
    }

    @Test
    public void t4ContinueAfterAChaptersLastLevelAsksTheStoryFirst() throws Exception {
        // the training and chapter 1's two levels, won by the battle cheat 363; the game is closed
        // on the last one's result, which the level end has saved
        for (int i = 0; i < 20 && get("battle") == null; i++) {
            press(LEFT_SOFT);
        }
        for (int level = 0; level < 3; level++) {
            if (level > 0) {
                for (int i = 0; i < 10 && flag("inIntro"); i++) {
                    press(LEFT_SOFT);
                }
                openParty();
                press(LEFT_SOFT);
            }
            waitState(7);
            cheat("363");
            waitKind(11);
            if (level < 2) {
                press(LEFT_SOFT);
                waitKind(10);
                press(RIGHT_SOFT);
                waitKind(28);
                for (int i = 0; i < 5 && screen().kind != 15; i++) {
                    press(LEFT_SOFT);
                }
            }
        }
        assertEquals(0, record("SLOT_1")[2]);
        restart();
        press(FIRE);
        waitKind(29);
        for (int i = 0; i < 4 && !flag("choiceMade"); i++) {
            press(LEFT_SOFT);
        }
        pageToEnd();
        press(LEFT_SOFT);
        waitKind(15);
        assertEquals(3, num("currentNode"));
        // once the choice is made, Continue goes straight to the new chapter's map
        restart();
        press(FIRE);
        waitKind(15);
        assertEquals(3, num("currentNode"));
    }
}
