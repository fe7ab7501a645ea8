import java.io.DataInputStream;
import java.io.IOException;

/**
 * Despite its name, the controller of the units the player does not move. On such a unit's turn
 * it works through Battle's own commands as the player's would: it picks the nearest living unit
 * of the other side, walks toward it along a path TileMap finds (buildPath, commitMove), then
 * attacks or casts when that unit is in reach (startSpell, startCast) or waits. It also brings in
 * the stage's reinforcement waves and shows new hostiles with the cursor in states 17 and 19.
 */
public final class MapRenderer {

    /**
     * Aim point in pixels for actions 18 to 20, read by Battle.startSpell.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Per unit type (Unit.state): the tiles a controlled unit walks per turn at most.
     */
    private static byte[] steps;
    /**
     * The stage's reinforcements from "/l", five values an entry: wave, unitData index, column,
     * row, and aiMode << 4 | facing. spawnIndex is the next entry to read.
     */
    private static short[] spawns;
    private static int spawnIndex;

    private Battle battle;
    private TileMap map;
    private int columns;
    private int rows;
    private Unit[] party;
    private Unit[] enemies;
    /**
     * The next entry of enemies the cursor shows in states 17 and 19.
     */
    private int next;
    /**
     * The unit whose turn it is.
     */
    private Unit unit;

    public MapRenderer(Battle battle, TileMap map, int columns, int rows) {
        this.battle = battle;
        this.map = map;
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Reads the last section of "/d": a count, then the steps of each unit type.
     */
    public static void readData(DataInputStream in) throws IOException {
        steps = new byte[in.readUnsignedByte()];
        in.readFully(steps);
    }

    public static void loadSpawns(short[] list) {
        spawns = list;
    }

    /**
     * Sets the next reinforcement entry to read; 0 before each stage's placement.
     */
    public static void reset(int index) {
        spawnIndex = index;
    }

    /**
     * A new stage: its hostiles are shown from the first.
     */
    public void setParty(Unit[] units) {
        party = units;
        next = 0;
    }

    public void setEnemies(Unit[] units) {
        enemies = units;
    }

    /**
     * Moves the controller on by Battle's state. After a turn (10) it spawns the next wave once
     * no hostile is left and raises needsReload; while Battle shows the stage (17) or new hostiles
     * (19) each call glides the cursor to the next hostile not yet shown, then back to u, where
     * state 20 resumes the turns.
     */
    public void update(Unit u) {
        if (Battle.state == 17 || Battle.state == 19) {
            if (next < enemies.length) {
                battle.setCursor(enemies[next].posX, enemies[next].posY, 16);
            } else if (Battle.state == 19) {
                Battle.state = 20;
                battle.setCursor(u.posX, u.posY, 16);
            } else if (next == enemies.length) {
                battle.setCursor(u.posX, u.posY, 16);
            }
            next++;
        } else if (Battle.state == 10) {
            next = enemies.length;
            if (battle.foeCount == 0 && spawnIndex < spawns.length) {
                for (int wave = spawns[spawnIndex]; spawnIndex < spawns.length && spawns[spawnIndex] == wave; spawnIndex += 5) {
                    battle.spawnHostileUnit(spawns[spawnIndex + 1], spawns[spawnIndex + 2], spawns[spawnIndex + 3],
                            (byte) (spawns[spawnIndex + 4] & 15), (byte) (spawns[spawnIndex + 4] >> 4));
                }
                battle.needsReload = true;
            }
            // the cursor arrives in state 19 and starts the show
            if (battle.needsReload) {
                battle.setCursor(u.posX, u.posY, 16);
            }
        }
    }

    /**
     * Starts a controlled unit's turn. The target is the nearest living unit of the other side
     * in the turn order. Unless the unit holds its tile (aiMode not 0) or already reaches the
     * target, it heads for the free tile beside the target with the shortest path and stops
     * where its weapon reaches, or after its steps. commitMove then walks it like a confirmed move.
     */
    public void startTurn(Unit unit, Unit[] order) {
        this.unit = unit;
        Unit target = null;
        for (int i = 0; i < order.length; i++) {
            if (foe(order[i]) && (target == null || distance(order[i]) < distance(target))) {
                target = order[i];
            }
        }
        Battle.commandQueue[23] = -1;
        map.path.removeAllElements();
        int reach = unit.weapon >= 0 && unit.weapon < 21 ? Battle.itemStats[unit.weapon].range & 0xff : 0;
        if (target != null && unit.aiMode == 0 && steps[unit.type] > 0 && !reaches(target, unit.posX, unit.posY, reach)) {
            int best = 0;
            int goalX = 0;
            int goalY = 0;
            for (int side = 0; side < 4; side++) {
                int x = target.posX + (side == 0 ? -16 : side == 1 ? 16 : 0);
                int y = target.posY + (side == 2 ? -16 : side == 3 ? 16 : 0);
                if (x >= 0 && y >= 0 && x >> 4 < columns && y >> 4 < rows) {
                    map.findPath(unit.posX, unit.posY, x, y);
                    int length = map.path.size();
                    if (length > 0 && (best == 0 || length < best)) {
                        best = length;
                        goalX = x;
                        goalY = y;
                    }
                }
            }
            if (best > 0) {
                map.findPath(unit.posX, unit.posY, goalX, goalY);
                int stopX = 0;
                int stopY = 0;
                // the path is read from its last entry, the tile next to the unit
                for (int i = map.path.size(), left = steps[unit.type]; --i >= 0 && --left >= 0; ) {
                    int cell = ((Short) map.path.elementAt(i)).shortValue();
                    stopX = (cell & 0xff) << 4;
                    stopY = (cell >> 8 & 0xff) << 4;
                    if (reaches(target, stopX, stopY, reach)) {
                        break;
                    }
                }
                battle.buildPath(stopX, stopY);
            }
        }
        // A unit that stays acts at once: a walk is confirmed through the move check, which on the
        // training level takes only the tutorial's tiles.
        if (map.path.size() == 0) {
            act();
        } else {
            battle.commitMove();
        }
    }

    /**
     * The unit's walk has ended (state 3). As the command menu's top and right icons would, it
     * uses its weapon, else its armor action, on the nearest unit that action fits; with none it
     * waits, as the left icon does.
     */
    public void act() {
        int action = unit.weapon;
        Unit target = nearest(action);
        if (target == null) {
            action = unit.armor;
            target = nearest(action);
        }
        if (target == null) {
            unit.fortified = true;
            Battle.setUnitAnimation(unit, 0);
            battle.endUnitTurn();
            if (Battle.state != 19) {
                battle.setCursor(unit.posX, unit.posY, 16);
            }
        } else if (action >= 28) {
            battle.startCast(target, action);
        } else {
            cursorX = target.posX;
            cursorY = target.posY;
            battle.startSpell(target, action);
        }
    }

    private Unit nearest(int action) {
        Unit best = null;
        for (int i = party.length + enemies.length; --i >= 0; ) {
            Unit other = i < party.length ? party[i] : enemies[i - party.length];
            if (fits(action, other) && (best == null || distance(other) < distance(best))) {
                best = other;
            }
        }
        return best;
    }

    /**
     * Whether the action can be used on the other unit from the unit's tile, by the rules of the
     * player's menu (Battle.selectAction, moveSelection): 36 to 44 on a suitable ally beside the
     * unit or on itself, attacks and 28 to 29 on the other side within reach.
     */
    private boolean fits(int action, Unit other) {
        int dx = other.posX - unit.posX;
        int dy = other.posY - unit.posY;
        boolean hurt = other.durability < other.maxDurability;
        if (action >= 36) {
            return other.durability > 0 && !foe(other) && Math.abs(dx) + Math.abs(dy) <= 16
                    && (action <= 39 ? other.type == 0 && hurt : action == 41 ? other.type == 1 && hurt
                    : action == 44 ? other.type == 4 && hurt : action != 40 && other.type != 4 && other.type < 15);
        }
        if (action < 0 || action >= 30 || !foe(other) || (action == 19 || action == 20) && unit.charges <= 0
                || action == 28 && (other.charmed || (other.type < 1 || other.type >= 4) && (other.type < 9 || other.type >= 15))
                || action == 29 && (other.charmed || other.type != 4 && other.type < 15)) {
            return false;
        }
        return reaches(other, unit.posX, unit.posY, action >= 21 && action < 28 ? 0 : Battle.itemStats[action].range & 0xff);
    }

    /**
     * A living unit of the other side; a unit's side is hostile, flipped while charmed.
     */
    private boolean foe(Unit other) {
        return other.durability > 0 && (other.hostile != other.charmed) != (unit.hostile != unit.charmed);
    }

    /**
     * Range 0 reaches the four tiles beside (x, y), a range of n tiles up to n * 16 pixels away.
     */
    private static boolean reaches(Unit other, int x, int y, int range) {
        int dx = other.posX - x;
        int dy = other.posY - y;
        if (range == 0) {
            return Math.abs(dx) + Math.abs(dy) == 16;
        }
        return dx * dx + dy * dy <= range * range * 256;
    }

    private int distance(Unit other) {
        return Math.abs(other.posX - unit.posX) + Math.abs(other.posY - unit.posY);
    }
}
