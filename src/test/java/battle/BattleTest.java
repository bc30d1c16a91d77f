/*
 * Plays battles on the running game through GameRun: it presses keys, waits on conditions and
 * reads BattleView fields by name. Setup starts one game whose script opens a battle. The tests
 * run in name order and share that game, so each one starts where the one before left off: c ends
 * the first battle by escaping, d and e start missions, and f loses the battle that is open at
 * that point. Private BattleView rules such as calcDamage are called through reflection.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.text.DialogManager;
import lib.core.data.GameData;

/** Battles started from a script and fought with the keys, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameScreen game() {
        return GameScreen.current;
    }

    static BattleView battle() {
        return game().battleController;
    }

    static Fighter[] fighters() {
        return (Fighter[]) GameRun.get(battle(), "fighters");
    }

    static int state() {
        return GameRun.getInt(battle(), "state");
    }

    /**
     * Waiting for state 0 also needs the menu to be open. A bare state 0 shows up before the cross
     * takes keys, and a key sent then would be lost.
     */
    static void waitState(final int state) throws Exception {
        GameRun.waitFor("battle state " + state, new GameRun.Check() {
            public boolean ok() {
                return state() == state && (state != 0 || menuOpen());
            }
        });
    }

    /** The cross menu has opened out and takes keys ("ready" alone is also true as a round begins). */
    static boolean menuOpen() {
        return GameRun.getInt(battle(), "power") == 4 && ((Boolean) GameRun.get(battle(), "ready")).booleanValue()
            && ((Boolean) GameRun.get(battle(), "charging")).booleanValue();
    }

    static boolean inBattle() {
        // The shown field goes back to 0 once the battle is over, as c_itemShopAndEscape checks.
        return GameRun.getInt(game(), "shown") == GameScreen.BATTLE;
    }

    /** Every enemy falls; the victory's boxes are closed until the scene is back. */
    static void winBattle() throws Exception {
        GameRun.inGame(new Runnable() {
            public void run() {
                // Slots 3 to 5 hold the enemies and 0 to 2 the party. f_aLostBattle uses the same
                // hp 0 and action 9 on the party.
                for (int i = 3; i < 6; i++) {
                    if (fighters()[i] != null) {
                        fighters()[i].hp = 0;
                        fighters()[i].setAction((byte) 9);
                    }
                }
            }
        });
        // Allows 30 seconds. Any box shown while the battle ends is answered with FIRE.
        final long end = System.currentTimeMillis() + 30000;
        while (inBattle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the won battle did not end");
            if (DialogManager.isVisible()) GameRun.answer(GameRun.FIRE);
            Thread.sleep(20);
        }
    }

    /** The cross menu: move to an arm, then confirm twice (collapse, carry out). */
    static void choose(final int arm) throws Exception {
        waitState(0);
        // Arm 0 sends no direction key, so the cross stays on its first arm.
        if (arm != 0) GameRun.key(arm);
        GameRun.key(GameRun.FIRE);
        GameRun.waitFor("the menu to close", new GameRun.Check() {
            public boolean ok() {
                return GameRun.getInt(battle(), "power") == 0;
            }
        });
        // A short pause after the collapse, before the second FIRE.
        Thread.sleep(50);
        GameRun.key(GameRun.FIRE);
    }

    /** The active member attacks the first enemy. */
    static void attack() throws Exception {
        choose(0);
        // State 2 is where an enemy target is picked. FIRE takes the first enemy.
        waitState(2);
        GameRun.key(GameRun.FIRE);
    }

    static void mission(final int mission) {
        GameRun.inGame(new Runnable() {
            public void run() {
                GameRun.mainScreen().startMission(mission);
                GameRun.mainScreen().setMenuIndex(0);
            }
        });
    }

    @BeforeClass
    public static void start() throws Exception {
        GameRun.start();
        GameRun.toTitle();
        // A one-entry script run from the title. It loads string table 10, starts stage 0 and
        // mission 0, and shows message 9 before the battle begins.
        GameRun.script("@0\nloadStringTable 10\nstartStage 0 1\nstartMission 0\nsetMenuIndex 0\nshowMessage 9\n");
        GameRun.newGame();
        GameRun.waitFor("the battle", new GameRun.Check() {
            public boolean ok() {
                return inBattle();
            }
        });
    }

    @Test
    public void a_attackThenEnemiesAct() throws Exception {
        final Fighter[] f = fighters();
        // Enemies in slots 3 and 4 get 500 hp each, so they survive the round and their total
        // starts at 1000.
        f[3].hp = f[4].hp = 500;
        final int partyHp = f[0].hp + f[1].hp + f[2].hp;
        // One attack for each of the three party members.
        for (int i = 0; i < 3; i++) attack();
        // State 1 is the enemies' turn. Back at state 0, a new round has begun.
        waitState(1);
        waitState(0);
        assertTrue(f[3].hp + f[4].hp < 1000);
        assertTrue(f[0].hp + f[1].hp + f[2].hp < partyHp);
    }

    @Test
    public void b_gadgetOnAnAllyAndOnAnEnemy() throws Exception {
        final Fighter[] f = fighters();
        f[0].level = 3;
        final int mp0 = f[0].mp;
        final int mp1 = f[1].mp;
        // member 0: slot 1, attack up, on member 2
        choose(GameRun.LEFT);
        // State 6 is the gadget list. DOWN moves to slot 1. State 3 is the ally pick, where two
        // DOWNs reach member 2.
        waitState(6);
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        waitState(3);
        GameRun.keys(GameRun.DOWN, 2);
        GameRun.key(GameRun.FIRE);
        // member 1: slot 0 on an enemy
        choose(GameRun.LEFT);
        waitState(6);
        GameRun.key(GameRun.FIRE);
        waitState(2);
        GameRun.key(GameRun.FIRE);
        // member 2 cannot open the gadgets
        waitState(0);
        // LEFT on member 2 leaves menuIndex at 0, because this member cannot open the gadget arm.
        GameRun.key(GameRun.LEFT);
        assertEquals(0, battle().menuIndex);
        attack();
        waitState(1);
        waitState(0);
        // As these costs show, member 0's slot 1 is skills[1] and member 1's slot 0 is skills[7].
        assertEquals(mp0 - game().skills[1].cost, f[0].mp);
        assertEquals(mp1 - game().skills[7].cost, f[1].mp);
        // Member 2 ends the round with buff 0 and 2 rounds left.
        assertEquals(0, f[2].buff);
        assertEquals(2, f[2].buffTime);
    }

    @Test
    public void c_itemShopAndEscape() throws Exception {
        final Fighter[] f = fighters();
        // Low hp, so that healing from the item can be seen.
        f[0].hp = 10;
        final int bag = game().queued.size();
        final int gold = game().gold;
        // the shop, and back to the cross
        choose(GameRun.UP);
        // State 4 is the shop. FIRE buys its first item for ITEMS[0][3] gold and adds it to the
        // queued bag.
        waitState(4);
        GameRun.key(GameRun.FIRE);
        GameRun.waitFor("the purchase", new GameRun.Check() {
            public boolean ok() {
                return game().gold < gold && !DialogManager.isVisible();
            }
        });
        assertEquals(gold - GameConfig.ITEMS[0][3], game().gold);
        assertEquals(bag + 1, game().queued.size());
        GameRun.key(GameRun.SOFT_RIGHT);
        waitState(0);
        // the first item on member 0
        choose(GameRun.RIGHT);
        // State 5 is the item list. In state 3, FIRE picks member 0, and the two attacks cover
        // members 1 and 2.
        waitState(5);
        GameRun.key(GameRun.FIRE);
        waitState(3);
        GameRun.key(GameRun.FIRE);
        attack();
        attack();
        waitState(1);
        waitState(0);
        assertEquals(bag, game().queued.size());
        // Enemies act after the item is used, so member 0 may also have died.
        assertTrue(f[0].hp > 10 || !f[0].alive);
        // escape until it works; the party is healed so that it outlasts the failed tries
        for (int i = 0; i < 3; i++) f[i].setAmount(f[i].maxHp());
        // Each try ends with the battle left or with the menu open again for another try.
        while (inBattle()) {
            choose(GameRun.DOWN);
            GameRun.waitFor("the escape to be decided", new GameRun.Check() {
                public boolean ok() {
                    return !inBattle() || state() == 0 && menuOpen();
                }
            });
        }
        assertEquals(0, GameRun.getInt(game(), "shown"));
    }

    @Test
    public void d_winGivesExperienceGoldAndLevels() throws Exception {
        mission(1);
        // Exp is set one below the next level, so the won battle's exp gives exactly one level.
        final Fighter member = game().party[0];
        final int gold = game().gold;
        final int level = member.level;
        member.exp = Fighter.expForLevel(level + 1) - 1;
        GameRun.answer(GameRun.FIRE);
        winBattle();
        assertTrue(game().gold > gold);
        assertEquals(level + 1, member.level);
        // After the level-up, courage is 3 and hp is full.
        assertEquals(3, member.courage);
        assertEquals(member.maxHp(), member.hp);
    }

    @Test
    public void e_rules() throws Exception {
        // a story battle of one enemy (slot 4), late in the story, that ends under an open box hides it
        mission(3);
        final int progress = GameData.values[7];
        // Story progress is raised for this check alone and put back right after finish returns.
        GameData.values[7] = 131;
        final Method finish = BattleView.class.getDeclaredMethod("finish");
        finish.setAccessible(true);
        final Fighter enemy = fighters()[4];
        GameRun.inGame(new Runnable() {
            public void run() {
                // Opens a box first, so finish runs while a box is on screen.
                DialogManager.showMessage("", -1);
                try {
                    finish.invoke(battle());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        GameData.values[7] = progress;
        assertTrue(enemy.hidden);
        GameRun.waitFor("the box to close", new GameRun.Check() {
            public boolean ok() {
                return !DialogManager.isVisible();
            }
        });
        mission(1);
        GameRun.answer(GameRun.FIRE);
        // calcDamage is static, so it is invoked with null. The 30 passes cover its random spread.
        final Method damage = BattleView.class.getDeclaredMethod("calcDamage", Fighter.class, Fighter.class);
        damage.setAccessible(true);
        final Fighter a = new Fighter(game(), 3, 1);
        final Fighter d = new Fighter(game(), 4, 1);
        a.attack = 40;
        d.defense = 30;
        for (int i = 0; i < 30; i++) {
            int v = ((Integer) damage.invoke(null, a, d)).intValue();
            // Attack 40 against defense 30 gives 95 to 105. Attacker buff 0 gives 142 to 157.
            // Defender buff 3 with resistance 0 gives 35 to 39.
            assertTrue(v >= 95 && v <= 105);
            a.buff = 0;
            v = ((Integer) damage.invoke(null, a, d)).intValue();
            assertTrue(v >= 142 && v <= 157);
            d.buff = 3;
            d.resistance = 0;
            v = ((Integer) damage.invoke(null, a, d)).intValue();
            assertTrue(v >= 35 && v <= 39);
            a.attack = 0;
            a.job = 26;
            v = ((Integer) damage.invoke(null, a, d)).intValue();
            // With attack 0, job 26 gives 10 to 55 and job 0 gives at most 20.
            assertTrue(v >= 10 && v <= 55);
            a.job = 0;
            assertTrue(((Integer) damage.invoke(null, a, d)).intValue() <= 20);
            a.attack = 40;
            // Restores the values that the next pass's first check expects.
            a.buff = d.buff = -1;
            d.resistance = 1;
        }
        // gadget slots unlock every 3 levels from the battle's start
        final Method unlock = BattleView.class.getDeclaredMethod("canUnlockSkill");
        unlock.setAccessible(true);
        final int[] start = (int[]) GameRun.get(battle(), "startLevels");
        start[0] = 4;
        start[1] = 20;
        fighters()[0].level = 5;
        assertFalse(((Boolean) unlock.invoke(battle())).booleanValue());
        fighters()[0].level = 6;
        // Member 0 started at level 4: level 5 unlocks no slot, level 6 does.
        assertTrue(((Boolean) unlock.invoke(battle())).booleanValue());
        // a dead enemy is skipped as a target
        final Method next = BattleView.class.getDeclaredMethod("nextEnemy", int.class);
        next.setAccessible(true);
        fighters()[4].alive = false;
        // nextEnemy counts enemies from 0 (slot 3). With fighters()[4] dead, the enemy after 0 is
        // 2.
        assertEquals(2, ((Integer) next.invoke(battle(), 0)).intValue());
    }

    @Test
    public void f_aLostBattleShowsDefeatAndBackGoesToTitle() throws Exception {
        GameRun.inGame(new Runnable() {
            public void run() {
                for (int i = 0; i < 3; i++) {
                    fighters()[i].hp = 0;
                    fighters()[i].setAction((byte) 9);
                }
            }
        });
        // Runs last by name. State 9 follows the party's fall, and loseFrame reaching 100 means
        // the defeat image is up before SOFT_RIGHT goes to the title.
        waitState(9);
        GameRun.waitFor("the defeat image", new GameRun.Check() {
            public boolean ok() {
                return GameRun.getInt(battle(), "loseFrame") >= 100;
            }
        });
        GameRun.key(GameRun.SOFT_RIGHT);
        GameRun.waitScene(MainScreen.STATE_TITLE);
    }
}
