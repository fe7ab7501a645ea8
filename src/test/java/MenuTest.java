/*
 * Drives one running game through its menus, with tests run in name order so that each test builds
 * on what the earlier ones left behind: the save slots named, the options set and the cheats
 * typed. Each test sends keys with press and type, waits for a screen kind with waitKind or for a
 * game state, and then checks the game's fields through num, flag and get, or the stored bytes
 * through record. visible turns a menu into the text of its shown entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus on one running game, in order: each test starts and ends on the main
 * menu, whose entries are 0 Continue (hidden on a fresh slot), 1 New game, 2 Encyclopedia, 3 Options,
 * 4 Scores, 5 About, 6 Credits, 7 Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness {

    @Test
    public void a01SplashThenLoading() throws Exception {
        // Polls the game state every 10 ms until it reaches 6 and records each new value once;
        // last starts at -2 so that the first state, -1, is also recorded.
        StringBuffer states = new StringBuffer();
        boolean progress = false;
        int last = -2;
        while (num("state") != 6) {
            if (num("state") != last) {
                last = num("state");
                states.append(last).append(' ');
            }
            // The |= keeps progress true once any polled frame shows the bar with a fill above
            // zero.
            progress |= flag("showingProgress") && num("progressFill") > 0;
            Thread.sleep(10);
        }
        assertEquals("-1 0 1 2 4 ", states.toString());
        assertTrue(progress);
        assertTrue(SlotGame.images[1] != null && SlotGame.images[0] == null);
    }

    @Test
    public void a02FirstStartCreatesASlot() throws Exception {
        Button slots = waitKind(13);
        assertFalse(slots.rightWidget.isEnabled());
        press(LEFT_SOFT);
        waitKind(14);
        // FIRE types the focused letter A, RIGHT FIRE adds B, and LEFT LEFT wraps from A to the
        // last cell, whose FIRE confirms the name.
        press(FIRE, RIGHT, FIRE, LEFT, LEFT, FIRE);
        waitKind(1);
        assertEquals("AB", ((String[]) get("slotNames"))[0]);
        assertEquals(0, num("selectedSlot"));
        // The COMMON bytes checked here are the selected slot at 3 and a 1 at 4, then at 5 the
        // name's length, with the name's characters from 6 on.
        byte[] common = record("COMMON");
        assertEquals(0, common[3]);
        assertEquals(1, common[4]);
        assertEquals("AB", new String(common, 6, common[5]));
    }

    @Test
    public void a03SoundQuestion() throws Exception {
        press(LEFT_SOFT);
        waitKind(2);
        assertTrue(SlotGame.soundOn);
        assertEquals(4, ((Widget) get("volumeOption")).value);
    }

    @Test
    public void a04MainMenu() throws Exception {
        // Continue is disabled on the fresh slot, so visible leaves it out and focus starts on
        // entry 1.
        Button menu = screen();
        assertEquals("New game\nCollection\nOptions\nHigh scores\nAbout\nCredits\nExit\n", visible(menu));
        assertEquals(1, menu.focus);
        press(UP);
        // UP from the first shown entry wraps to the last, entry 7.
        assertEquals(7, menu.focus);
        // a tap released before the game loop's next frame is still taken
        display().keyPressed(DOWN);
        display().keyReleased(DOWN);
        // The pause gives the game loop time to handle the tap.
        Thread.sleep(200);
        assertEquals(1, menu.focus);
    }

    @Test
    public void a05Options() throws Exception {
        select(3);
        waitKind(6);
        // volume steps of 25 wrap around; 0 ("Off") turns the sound off, any other value on
        press(LEFT, LEFT, LEFT, LEFT);
        assertFalse(SlotGame.soundOn);
        press(LEFT);
        assertTrue(SlotGame.soundOn);
        press(LEFT, LEFT);
        // Four LEFT steps from 4 reach 0, one more wraps back to 4, and two more leave 2.
        assertEquals(2, ((Widget) get("volumeOption")).value);
        press(DOWN, RIGHT);
        assertEquals(1, SoundPlayer.mode);
        press(RIGHT_SOFT);
        waitKind(2);
        byte[] common = record("COMMON");
        // The stored volume is the step times 25, so step 2 is stored as 50.
        assertEquals(50, common[1]);
        assertEquals(1, common[2]);
    }

    @Test
    public void a06SlotManagerAndNameEntry() throws Exception {
        select(3);
        waitKind(6);
        select(2);
        Button slots = waitKind(13);
        assertEquals(0, slots.focus);
        // DOWN moves from used slot 0 to the empty slot 1.
        press(DOWN, LEFT_SOFT);
        waitKind(14);
        // nine letters, the ninth refused; then the delete cell (second to last) takes one back
        press(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals("AAAAAAAA", get("inputText"));
        press(LEFT, LEFT, FIRE, RIGHT, FIRE);
        waitKind(6);
        assertEquals("AAAAAAA", ((String[]) get("slotNames"))[1]);
        assertEquals(1, num("selectedSlot"));
        assertEquals(-1, record("SLOT_2")[0]);
        // the used slot 1 is overwritten after a confirm; an empty name is refused
        select(2);
        waitKind(13);
        // UP goes back to used slot 0; RIGHT_SOFT on it opens the overwrite confirm, kind 35.
        press(UP, RIGHT_SOFT);
        waitKind(35);
        press(LEFT_SOFT);
        waitKind(14);
        // From the first cell, LEFT wraps to the confirm cell, so FIRE here confirms an empty name
        // and the screen stays on kind 14.
        press(LEFT, FIRE);
        assertEquals(14, screen().kind);
        press(RIGHT, FIRE, LEFT, FIRE);
        waitKind(6);
        assertEquals("A", ((String[]) get("slotNames"))[0]);
        assertEquals(0, num("selectedSlot"));
        // picking another used slot switches to it
        select(2);
        waitKind(13);
        press(DOWN, LEFT_SOFT);
        waitKind(6);
        assertEquals(1, record("COMMON")[3]);
        press(RIGHT_SOFT);
        waitKind(2);
    }

    @Test
    public void a07Scores() throws Exception {
        select(4);
        Button scores = waitKind(7);
        // An index above zero means each ranked name follows some text on the screen.
        assertTrue(text(scores).indexOf("1. ROVER") > 0);
        assertTrue(text(scores).indexOf("5. EMBER") > 0);
        press(RIGHT_SOFT);
        waitKind(2);
    }

    @Test
    public void a08AboutAndCreditsWithTheBuildTag() throws Exception {
        select(5);
        waitKind(3);
        type("#28453*");
        press(RIGHT_SOFT);
        waitKind(2);
        select(6);
        Button credits = waitKind(4);
        int y = credits.y;
        Thread.sleep(500);
        // Credits scroll upward on their own, so y drops during the half second.
        assertTrue(credits.y < y);
        String text = text(credits);
        assertTrue(text, text.indexOf(" 1.0") > 0 && text.indexOf("EXAMPLE STUDIO TEST") > 0);
        press(RIGHT_SOFT);
        waitKind(2);
    }

    @Test
    public void a09ExitAsksFirst() throws Exception {
        select(7);
        waitKind(22);
        press(RIGHT_SOFT);
        waitKind(2);
    }

    @Test
    public void a10Encyclopedia() throws Exception {
        select(2);
        Button categories = waitKind(18);
        // Reads the available flag of each of the eight category entries, in menu order.
        boolean[] available = new boolean[8];
        for (int i = 0; i < 8; i++) {
            available[i] = ((Widget) categories.items.elementAt(i)).available;
        }
        assertEquals("[true, false, false, true, true, true, false, false]", java.util.Arrays.toString(available));
        select(3);
        Button page = waitKind(19);
        // The page opens on the item at itemIndex in category 3, which must be item 19.
        assertEquals(19, ((byte[][]) SlotGame.itemCategories)[3][num("itemIndex")]);
        assertTrue(page.leftWidget.isEnabled());
        press(RIGHT);
        Thread.sleep(500);
        // RIGHT moves itemIndex on within category 3, to the entry holding item 21.
        assertEquals(21, SlotGame.itemCategories[3][num("itemIndex")]);
        press(RIGHT_SOFT);
        waitKind(18);
        press(RIGHT_SOFT);
        waitKind(2);
    }

    @Test
    public void a11PauseOnHide() throws Exception {
        Display display = Display.getDisplay(Main.instance);
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the game canvas, and when the canvas returns the game
        // shows its pause screen, kind 31.
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(canvas);
        waitKind(31);
        press(FIRE);
        waitKind(2);
    }

    @Test
    public void a12CheatCodesOnAbout() throws Exception {
        type("#4636633*");
        assertTrue(SlotGame.debugMode);
        select(5);
        waitKind(3);
        type("#865625*#48367*#723342*");
        assertTrue(flag("cheatUnlockedAll"));
        boolean[] discovered = (boolean[]) get("discoveredItems");
        assertTrue(((boolean[]) get("unlockedItems"))[56] && discovered[56]);
        byte[] slot = record("SLOT_2");
        // Slot 1 was selected in a06, so the unlock is checked in SLOT_2's last byte.
        assertEquals(1, slot[slot.length - 1]);
        press(RIGHT_SOFT);
        waitKind(2);
    }

    @Test
    public void a13PlayTimeAndPercentages() throws Exception {
        select(1);
        waitKind(27);
        press(LEFT_SOFT);
        waitKind(15);
        // the map's tutorial: OK shows the whole page, OK again closes it
        press(LEFT_SOFT, LEFT_SOFT);
        waitKind(15);
        Thread.sleep(1500);
        press(RIGHT_SOFT);
        waitKind(2);
        long time = ((long[]) get("slotTimes"))[1];
        // The time must cover the 1.5 s waited on the map, while the 30 s upper bound keeps a
        // stale or unset value from passing.
        assertTrue(time >= 1500 && time < 30000);
        select(3);
        waitKind(6);
        select(2);
        waitKind(13);
        // The expected text puts whole seconds after "00:00:0", so it fits only times under 10 s;
        // for example, 2300 ms gives "00:00:02".
        assertEquals("00:00:0" + time / 1000, get("hoursText") + ":" + get("minutesText") + ":" + get("secondsText"));
        assertEquals(0, ((byte[]) get("slotPercents"))[1]);
        assertEquals(10, ((byte[]) get("slotCompletion"))[1]);
        press(RIGHT_SOFT);
    }

    static String visible(Button b) {
        // Joins, in menu order, the text of each enabled item followed by a newline; disabled
        // items add nothing.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.items.size(); i++) {
            Widget w = (Widget) b.items.elementAt(i);
            if (w.isEnabled()) {
                s.append(w.text).append('\n');
            }
        }
        return s.toString();
    }
}
