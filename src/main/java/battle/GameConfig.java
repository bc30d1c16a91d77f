package battle;

import java.util.Vector;

/**
 * 游戏流程: the party, their gadgets, the item bag and the gold of the game being played.
 */
public class GameConfig {
    /** A story battle opens with a message and takes no keys until it is closed. */
    public static boolean interrupted;
    /** Stage music on or off, as the script sets it. */
    public static boolean soundOn = true;
    /** The script waits while this is set. */
    public static boolean paused;

    /** Items: hp restored, mp restored in percent, uses, price. */
    public static final int[][] ITEMS = { { 50, 0, 1, 20 }, { 0, 50, 1, 30 }, { 120, 30, 1, 80 }, { 30, 10, 3, 60 } };
    public static final String[] ITEM_NAMES = { "\u94dc\u9523\u70e7", "\u8bb0\u5fc6\u9762\u5305", "\u590d\u6d3b\u836f", "\u6025\u6551\u7bb1" };

    /**
     * Seven gadget slots a member: id, target, buff kind, rounds, mp cost, power. Slot k opens at
     * level 3k. Buff kinds: 0 attack up, 2 stunned, 3 guard, 4 reflect.
     */
    public static final int[][] SKILLS = {
        { 1, 1, -1, 0, 4, 20 }, { 3, 0, 0, 3, 6, 0 }, { 2, 2, -1, 0, 10, 18 }, { 6, 0, 2, 2, 8, 10 },
        { 4, 0, 3, 3, 8, 0 }, { 5, 1, -1, 0, 16, 45 }, { 7, 2, -1, 0, 30, 70 },
        { 1, 1, -1, 0, 4, 20 }, { 10, 0, 0, 2, 5, 0 }, { 8, 1, -1, 0, 9, 30 }, { 11, 0, 4, 2, 10, 0 },
        { 2, 2, -1, 0, 10, 18 }, { 9, 1, -1, 0, 16, 48 }, { 12, 2, -1, 0, 30, 75 },
        { 1, 1, -1, 0, 4, 20 }, { 4, 0, 3, 3, 6, 0 }, { 2, 2, -1, 0, 10, 18 }, { 3, 0, 0, 3, 8, 0 },
        { 6, 0, 2, 2, 8, 10 }, { 5, 1, -1, 0, 16, 45 }, { 7, 2, -1, 0, 30, 70 } };

    public Fighter[] party;
    public SkillInfo[] skills;
    /** The item bag: QueuedAction entries. */
    public Vector queued;
    public int gold;
    public int stageId;
    /** Set while a battle is being prepared. */
    public boolean waiting;
    public int selectedIndex;
    public GameScreen screen;

    /** A new game's party, gadgets, bag and gold. */
    public final void newGame() {
        this.party = new Fighter[3];
        for (int i = 0; i < 3; i++) this.party[i] = new Fighter(this, i, 1);
        this.skills = new SkillInfo[SKILLS.length];
        for (int i = 0; i < SKILLS.length; i++) this.skills[i] = new SkillInfo(SKILLS[i]);
        this.queued = new Vector();
        this.queued.addElement(new QueuedAction(0));
        this.queued.addElement(new QueuedAction(0));
        this.queued.addElement(new QueuedAction(1));
        this.gold = 100;
        this.stageId = 0;
        this.selectedIndex = 0;
    }
}
