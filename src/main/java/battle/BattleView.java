/*
 * Runs one turn-based battle from start to finish, using six fighter slots: slots 0–2 hold the
 * party taken from the game and slots 3–5 hold enemies built from the id list. The outer screen
 * drives paint, update and onKey each frame. onKey steps each living party member through a
 * five-arm command menu and a target picker, storing the choice in orders. advanceTurn then hands
 * over to the next living member, and once the search wraps around, setState(1) sorts living
 * fighters by speed. update then plays one fighter's action over a fixed stretch of frames before
 * moving on, and checks every frame whether one side is wiped out, which switches to the victory
 * phases (state 8) or the defeat fade (state 9). finish writes the party back into the game,
 * releases the battle assets and returns control to the outer screen.
 */
package battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.core.data.GameData;
import app.text.DialogManager;
import app.text.GCanvas;

/**
 * 战斗
 */
public final class BattleView {
    /** 游戏流程 */
    private GameConfig game;
    /** 战斗背景类型 */
    private int       kind;
    /** 队伍人数 */
    private int partySize;
    /** 怪物数量 */
    private int enemyCount;
    /** 怪物等级 */
    private int enemyLevel;
    /** 玩家与怪物集合 */
    private Fighter[] fighters;

    /** 初始等级 */
    private int[] startLevels;

    /** 伤害 */
    private int[] damage;
    /** 是否受伤 */
    private boolean[] hit;
    /** 受伤计时器 */
    private int[] hitTimer;
    /** 我方行动集合 */
    private int[][] orders;

    /** 当前状态 */
    private int state;
    /** 上一状态 */
    public int prevState;

    /** 当前我方行动人编号 */
    private int activeIndex;
    /** 当前选中的我方目标编号 */
    private int targetIndex;

    /** 当前选中的敌方目标编号 */
    private int selectedEnemy;
    /** 行动队列(按先手排序的角色编号) */
    private int[] sortedIndex;
    /** 行动值 */
    private int[] initiative;
    /** 当前行动队列位置 */
    private int turnIndex;
    /** 战斗帧数计数器 */
    private int frame;
    /** 敌人编号集 */
    private int[] enemyIds;

    /** 逃跑判定随机值 */
    private int escapeRoll;

    /** 阶段 */
    private int phase;

    /**
     * Horizontal slide of the two victory banner halves. Phase 0 of state 8 adds 20 per frame and
     * clamps at 180, so the halves reach the screen center after 9 frames (9 × 20 = 180).
     */
    private int slideX;
    /** 获得经验 */
    private int totalExp;
    /** 获得金钱 */
    private int totalMoney;
    /** 人物行动震动计时器 */
    private int shakeTimer;
    /** 背景上下震动 */
    private int bobOffset;
    /** 震动状态 */
    private boolean bobbing;
    /** 震动帧数计数器 */
    private int bobFrame;
    /** 震动持续时间 */
    private int bobLength;

    // cursor animation frames
    private int pulseFrame;
    /**
     * Bounce counter for the enemy-target arrow in state 2. update cycles it through 0–3 and paint
     * adds aimFrame / 2, so the arrow moves between 0 and 1 pixel down.
     */
    private int aimFrame;
    /**
     * Same bounce counter as aimFrame, but for the arrow over the chosen party member in state 3.
     */
    private int selectFrame;

    // player positions (fixed)
    private static int[] leftX  = { 70, 100, 70 };
    /**
     * Row y of each side's slot i. Party slot i and enemy slot i + 3 share a row, which is why
     * enemy code indexes rowY with i - 3.
     */
    public static final int[] rowY = { 220, 260, 300 };

    // enemy positions (fixed)
    private static int[] rightX = { 290, 260, 290 };

    /**
     * Color of the full-screen overlay. startMask sets it to 0, so the overlay is black.
     */
    private int           maskColor;
    /**
     * True while the overlay is drawn. paint clears it once maskFrame passes maskDuration.
     */
    private boolean showMask;
    /**
     * Counts the paints since the overlay started. It is reset to 0 only when the overlay ends.
     */
    private int           maskFrame;
    /**
     * Extra paints the overlay lasts beyond the first, as set by the second argument of startMask.
     */
    private int           maskDuration;

    /**
     * Frame of the looping icon in the open command menu. It moves only while power is held at 4
     * and wraps modulo 7. The arm glow is drawn only while cycle is below 4, so the glow is on for
     * 4 of every 7 frames.
     */
    private int   cycle;
    /**
     * Open/close progress of the command menu, from 0 to 4. paint raises it while charging and
     * lowers it afterwards, and picks how far the four arms sit from the center from it.
     */
    private int   power;

    /**
     * Highlighted command arm: 0 center (attack), 1 left (skills, state 6), 2 right (items, state
     * 5), 3 top (state 4 screen), 4 bottom (escape). The value -1, set when the battle starts
     * interrupted, highlights no arm.
     */
    public int  menuIndex;

    /**
     * charging is true while the menu opens and accepts arrow keys. Confirming clears it so paint
     * closes the menu. ready turns true only when power has hit a bound, 4 while opening or 0
     * while closing. After closing, the next key press of any kind commits menuIndex.
     */
    private boolean charging = true, ready = false;

    /**
     * Frames the victory banner has sat at the center. Phase 0 ends once it exceeds 15, and paint
     * flashes white while it is 2 or less.
     */
    private int winFrame;
    /**
     * Opacity of the defeat fade. paint adds 5 per paint and stops at 100, which is when the
     * defeat image appears and onKey accepts key -7.
     */
    private int loseFrame;

    /**
     * Party slot the acting enemy attacks, or -1 for the area attack of jobs 24 and 25. It is
     * chosen on the enemy's frame 0 and read again when attackReady fires.
     */
    private int target;

    /**
     * 构造方法
     * @param game 游戏流程
     * @param partySize 队伍人数
     * @param enemyIds 怪物编号集
     * @param enemyLevel 怪物等级
     */
    public BattleView(GameConfig game, int partySize, int[] enemyIds, int enemyLevel) {
        this.game = game;
        this.partySize = partySize;
        this.enemyIds = enemyIds;

        // A -1 entry marks an empty enemy slot. setup places enemies by this count and reads
        // enemyIds from index 0 upward, so the ids in use are expected at the front of the array.
        int enemyCount = 0;
        for (int i = 0; i < this.enemyIds.length; i++) {
            if (this.enemyIds[i] != -1) enemyCount += 1;
        }

        this.enemyCount = enemyCount;
        this.enemyLevel = enemyLevel;

        // setup reads enemyCount and enemyLevel to build the enemies and the rewards, so both must
        // be assigned before this call.
        this.setup();
    }
    // 判断敌人中是否有编号 18 ~ 20 的怪物
    private boolean hasBoss() {
        // Scans every entry for ids 18, 19 and 20. onKey uses the result to refuse skills the
        // screen reports as too strong.
        for (int i = 0; i < enemyIds.length; i++) {
            if (enemyIds[i] == 18 || enemyIds[i] == 19 || enemyIds[i] == 20) return true;
        }
        return false;
    }
    /** 初始化变量 */
    private void setup() {
        // Loads the shared battle images. finish releases them, so each BattleView pairs one load
        // with one release.
        Assets.loadBattleAssets();

        // 选择战斗背景
        switch (game.stageId) {
            // kind picks the background image that paint selects from Assets.images. Several stage
            // ids share one background.
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
            case 18:
                this.kind = 0;
                break;

            case 0:
            case 1:
            case 2:
                this.kind = 2;
                break;

            case 11:
                this.kind = 4;
                break;

            case 20:
                this.kind = 3;
                break;

            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 19:
            // Any stage id not listed falls through to kind 1 together with the ids listed here.
            default:
                this.kind = 1;
                break;
        }

        this.game.waiting = false;

        // Every array has one entry per slot (3 party, 6 total). orders[i] holds the command (0
        // attack, 1 escape, 2 item, 3 skill), then an enemy, queue or skill index, then a target
        // slot.
        this.startLevels = new int[3];
        this.initiative = new int[6];
        this.sortedIndex = new int[6];
        this.orders = new int[3][3];
        this.fighters = new Fighter[6];
        this.damage = new int[6];
        this.hit = new boolean[6];
        this.hitTimer = new int[6];

        // 我方
        // 判断队伍人数
        switch (this.partySize) {
            // Three members fill slots 0–2 in party order.
            case 3:
                for (int i = 0; i < 3; i++) {
                    this.fighters[i] = this.game.party[i];
                }
                break;

            // A lone member is placed in the middle slot 1 and slots 0 and 2 stay null. The status
            // bar, the defeat check, the experience split and the skill index math therefore all
            // special-case partySize 1.
            case 1:
                this.fighters[1] = this.game.party[0];
                break;

            // Two members take slots 0 and 1, so slot 2 stays empty.
            case 2:
                this.fighters[0] = this.game.party[0];
                this.fighters[1] = this.game.party[1];
                break;

            // Other party sizes leave every party slot null.
            default:
                break;
        }

        // 敌方
        switch (this.enemyCount) {
            // Three enemies fill slots 3–5, and their experience and money are summed into the
            // battle's rewards.
            case 3:
                for (int i = 0; i < 3; i++) {
                    this.fighters[i + 3] = new Fighter(this.game, this.enemyIds[i], this.enemyLevel);
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.totalExp += this.fighters[i + 3].exp;
                    this.totalMoney += this.fighters[i + 3].moneyReward;
                }
                break;

            // Two enemies use slots 3 and 4, leaving slot 5 empty.
            case 2:
                this.fighters[3] = new Fighter(this.game, this.enemyIds[0], this.enemyLevel);
                this.fighters[4] = new Fighter(this.game, this.enemyIds[1], this.enemyLevel);
                for (int i = 0; i < this.enemyCount; i++) {
                    this.totalExp += this.fighters[i + 3].exp;
                    this.totalMoney += this.fighters[i + 3].moneyReward;
                }
                break;

            // A single enemy goes in the middle slot 4. update's victory check reads slot 4
            // directly when enemyCount is 1.
            case 1:
                this.fighters[4] = new Fighter(this.game, this.enemyIds[0], this.enemyLevel);
                this.totalExp += this.fighters[4].exp;
                this.totalMoney += this.fighters[4].moneyReward;
                break;

            default:
                break;
        }

        // Experience is cut to two thirds and then raised to the next multiple of partySize, so
        // the even split in victory phase 1 leaves no remainder. For example, a sum of 101 with
        // three members gives 202 / 3 = 67, which rises to 69, or 23 each. partySize must be
        // non-zero because the modulo divides by it.
        this.totalExp = (this.totalExp << 1) / 3;
        while (this.totalExp % this.partySize != 0) this.totalExp += 1;

        // Every occupied slot, on both sides, is put into action 3 before the first frame.
        for (int i = 0; i < this.fighters.length; i++) {
            if (this.fighters[i] != null) {
                this.fighters[i].setAction((byte) 3);
            }
        }

        // Records each party member's level at battle start. canUnlockSkill compares current
        // levels against these after level-ups.
        for (int i = 0; i < 3; i++) {
            if (this.fighters[i] != null) {
                this.startLevels[i] = this.fighters[i].level;
            }
        }

        // The first living party slot chooses first. With a lone member this is slot 1.
        for (int i = 0; i < 3; i++) {
            if (this.fighters[i] != null && this.fighters[i].alive) {
                this.activeIndex = i;
                break;
            }
        }

        // 如果战斗被中断
        if (GameConfig.interrupted) {
            // If a dialog is already showing, the interrupted flag is cleared and setup returns
            // without touching the menu. Otherwise the flag stays set, so onKey ignores input and
            // paint hides the status bar until something else clears it.
            if (DialogManager.isVisible()) {
                GameConfig.interrupted = false;
                return;
            }

            // Shows message 101 through the main screen. menuIndex is then set to -1 so no arm is
            // highlighted.
            this.game.screen.main.showMessage(101, -1);

            // 不选中任何菜单项
            this.menuIndex = -1;
        }
    }
    /** 结束战斗(返回主界面) */
    private void finish() {
        // Image release happens before the party is written back, and the fighters still hold
        // their own state.
        Assets.releaseBattleAssets();

        // 释放资源
        if (Fighter.sharedImage != null) Fighter.sharedImage.clear();

        // Defeated members come back with 1 HP, lose any buff and are reset to action 0. In every
        // case the party array in the game receives the fighter object from this battle.
        for (int i = 0; i < 3; i++) {
            if (this.fighters[i] != null) {
                if (this.fighters[i].hp <= 0) this.fighters[i].hp = 1;
                this.fighters[i].buff = -1;
                // A lone member sits in slot 1 but is party[0].
                this.game.party[this.partySize == 1 ? 0 : i] = this.fighters[i];
                this.fighters[i].setAction((byte) 0);
            }
        }

        // Index 0 is excluded by the > 0 test, so only a later selected member has its defending,
        // hidden and counter flags reset.
        if (this.game.screen.battleKind == -1 && this.game.selectedIndex > 0) {// 重置选中队员状态
            this.game.party[game.selectedIndex].defending = false;
            this.game.party[game.selectedIndex].hidden = false;
            this.game.party[game.selectedIndex].counter = 0;
        }

        // battleKind 4 leaves through a screen transition. Every other kind sets the screen phase
        // to 2 instead.
        if (this.game.screen.battleKind == 4) {
            this.game.screen.setTransition(2);

        } else {
            this.game.screen.setPhase(2);

            // A dialog still open at finish is dismissed. When GameData.values[7] is above 130,
            // every remaining enemy is also marked hidden.
            if (this.game.screen.battleKind != -1 && DialogManager.isVisible()) {
                DialogManager.dismiss();

                // 隐藏敌方角色
                if (GameData.values[7] > 130) {
                    for (int i = 0; i < 3; i++) {
                        if (this.fighters[i + 3] != null) this.fighters[i + 3].hidden = true;
                    }
                }
            }
        }
    }
    /** 按先手排序 */
    private void sortByInitiative() {
        // Empty, dead or state-9 slots get -1 both as speed and as index, so they sink to the end.
        // update stops the round at the first -1 index.
        for (int i = 0; i < 6; i++) {
            this.initiative[i] = -1;
            this.sortedIndex[i] = -1;
            if (this.fighters[i] != null && (this.fighters[i].alive) && (this.fighters[i].state != 9)) {
                this.initiative[i] = this.fighters[i].speed;
                this.sortedIndex[i] = i;
            }
        }

        // Exchange sort, descending by speed. For example, speeds [5, -1, 8, 5, -1, 3] in slots
        // 0–5 produce the order slots 2, 0, 3, 5, then -1, -1. In this case slot 0 stays ahead of
        // slot 3, which has the same speed.
        for (int i = 0; i < 6 - 1; i++) {
            for (int j = i; j < 6; j++) {
                if (this.initiative[j] > this.initiative[i]) {
                    int temp = this.initiative[j];
                    this.initiative[j] = this.initiative[i];
                    this.initiative[i] = temp;

                    temp = this.sortedIndex[j];
                    this.sortedIndex[j] = this.sortedIndex[i];
                    this.sortedIndex[i] = temp;
                }
            }
        }
    }
    /**
     * 全屏遮罩效果
     * @param value 未使用
     * @param duration 持续帧数
     */
    private void startMask(int value, int duration) {
        // The first argument is ignored and the color is set to black. maskFrame is not reset
        // here, because paint already resets it when an overlay ends.
        this.maskColor = 0;
        this.maskDuration = duration;
        this.showMask = true;
    }
    /**
     * Draws in a fixed order: background, overlay, enemies, party, damage numbers, the per-state
     * overlay, the status bar and the defeat fade. maskFrame, power, cycle, ready and loseFrame
     * advance here, so they move once per paint rather than once per update.
     */
    public final void paint(Graphics g) {
        // 绘制背景
        Assets.images.select(this.kind);
        // The background is shifted down by bobOffset, which update alternates between 0 and 2
        // while shaking. Every fighter's y uses the same offset so the whole scene shakes
        // together.
        g.drawImage(Assets.images.current, 0, this.bobOffset, Graphics.TOP | Graphics.LEFT);

        // maskDuration d keeps the overlay for d + 1 paints. startMask(0, 2) shows it for 3
        // frames, and (0, 0) for one.
        if (this.showMask) {
            this.maskFrame++;
            if (this.maskFrame > this.maskDuration) {
                this.maskFrame = 0;
                this.showMask = false;
            }

            // 全屏遮罩
            GameScreen.fillTranslucent(0, 0, 360, 360, this.maskColor, 75);
        }

        // 敌方(先画)
        for (int i = 0; i < 3; i++) {
            // An enemy is drawn while it is present and alive and either not in state 9 or of job
            // 26. Enemy sprites are centered by subtracting half their width from rightX, while
            // party sprites add half their width to leftX.
            if (this.fighters[i + 3] != null && ((this.fighters[i + 3].job == 26) || (this.fighters[i + 3].state != 9))
                    && (this.fighters[i + 3].alive)) {
                // 立绘
                this.fighters[i + 3].drawBody(g, rightX[i] - this.fighters[i + 3].width / 2, rowY[i]
                        + this.bobOffset);
                // 状态
                this.fighters[i + 3].drawStatus(g, rightX[i] - this.fighters[i + 3].width / 2, rowY[i]
                        + this.bobOffset);
                // 特效
                if (this.fighters[i + 3].showEffect) this.fighters[i + 3].drawEffect(g);
            }
        }

        // 我方(后画)
        for (int i = 0; i < 3; i++) {
            // A party member is drawn whenever its slot is filled, including when defeated, with
            // shadow, status, HP/MP bar and effect.
            if (this.fighters[i] != null) {
                // 阴影
                Fighter.drawShadow(g, leftX[i] + this.fighters[i].width / 2, rowY[i] + this.bobOffset);
                // 状态
                this.fighters[i].drawStatus(g, leftX[i] + this.fighters[i].width / 2, rowY[i] + this.bobOffset);
                // 血量 魔力量
                this.fighters[i].drawBar(leftX[i] + this.fighters[i].width / 2, rowY[i] + this.bobOffset);
                // 特效
                if (this.fighters[i].showEffect) {
                    this.fighters[i].drawEffect(g);
                }
            }

        }

        // 伤害数字
        for (int i = 0; i < 6; i++) {
            // Each damage number lasts while hit[i] is set, which update limits to 6 frames. The
            // number climbs 2 pixels per hitTimer step, so it moves up to 10 pixels above its
            // start.
            if (this.hit[i]) {
                Image digits = Assets.icons.select(17);
                int number = this.damage[i];
                int offsetX = 0;
                if (i < 3) {
                    offsetX = leftX[i] + this.fighters[i].width / 2;
                } else {
                    offsetX = rightX[i - 3] - this.fighters[i].width / 2;
                    offsetX -= this.fighters[i].offsetX;
                }

                // The y value is rowY - height - 5 - 2 × hitTimer. For example, row 260, height 60
                // and hitTimer 3 give 260 - 60 - 5 - 6 = 189. Enemy numbers also shift left by the
                // enemy's offsetX.
                MainScreen.drawNumber(g, digits, 12, number, 0, offsetX, rowY[i < 3 ? i : i - 3]
                        - this.fighters[i].height - 5 - (this.hitTimer[i] << 1), Graphics.HCENTER | Graphics.TOP);
            }
        }

        switch (this.state) {
            /** 选择行动 */
            case 0:
                // 箭头
                g.drawImage(Assets.images.select(5), leftX[activeIndex] + this.fighters[activeIndex].width / 2
                        + 3, rowY[activeIndex] - 35 + this.pulseFrame / 2, Graphics.BOTTOM | Graphics.HCENTER);

                // Arm distance from the center depends on power: 1 → 30, 2 → 40, 3 → 50, 4 → 47.
                // The arms overshoot to 50 and settle at 47 once open, and power 0 leaves them on
                // the center.
                int offset = 0;
                switch (this.power) {
                    case 1:
                        offset = 30;
                        break;

                    case 2:
                        offset = 40;
                        break;

                    case 3:
                        offset = 50;
                        break;

                    case 4:
                        offset = 47;
                        break;

                    default:
                        break;
                }

                // Dims the whole screen behind the command menu while state 0 is active.
                GameScreen.fillTranslucent(0, 0, 360, 360, 0, 50);

                // 菜单触发动画
                if (this.power >= 4) {
                    // The frame, cross pieces and label are drawn only when the menu is fully open
                    // (power 4). The cross pieces reuse image 9 four times, drawn flipped,
                    // mirrored or aligned through GCanvas.
                    g.drawImage(Assets.images.selectTinted(10, (byte) 0xFF, 50), 180, 180, Graphics.HCENTER | Graphics.VCENTER);

                    Assets.images.select(9);
                    g.drawImage(Assets.images.current, 180 - 60, 180 + 13, Graphics.TOP | Graphics.LEFT);
                    GCanvas.drawImageFlipped(Assets.images.current, 180 + 12, 180 + 13, Graphics.TOP | Graphics.LEFT);
                    GCanvas.drawImageMirrored(Assets.images.current, 180 - 60, 180 - 53, Graphics.TOP | Graphics.LEFT);
                    GCanvas.drawImageAligned(Assets.images.current, 180 + 12, 180 - 53, Graphics.HCENTER | Graphics.VCENTER, 3);

                    g.drawImage(Assets.images.select(20), 180, 180 - 100, Graphics.HCENTER | Graphics.VCENTER);

                    // Picks the label image of the highlighted command. The label is drawn
                    // centered 100 pixels above the menu.
                    switch (this.menuIndex) {
                        case 0:
                            Assets.images.select(29);
                            break;
                        case 1:
                            Assets.images.select(33);
                            break;
                        case 2:
                            Assets.images.select(31);
                            break;
                        case 3:
                            Assets.images.select(32);
                            break;
                        case 4:
                            Assets.images.select(30);
                            break;
                    }

                    g.drawImage(Assets.images.current, 180, 180 - 100, Graphics.HCENTER | Graphics.VCENTER);
                }

                // 战斗菜单
                g.drawImage(Assets.images.selectTinted(27, (byte) (this.activeIndex == 2 ? 100 : 255)),
                        180 - offset, 180, Graphics.HCENTER | Graphics.VCENTER);
                // The left arm, drawn just above, is tinted 100 instead of 255 when activeIndex is
                // 2. This matches onKey, which will not move to or confirm command 1 for slot 2.
                g.drawImage(Assets.images.select(21), 180 + offset, 180, Graphics.HCENTER | Graphics.VCENTER);
                // The bottom escape arm is at full tint only when battleKind is -1. onKey enforces
                // the same rule when moving and confirming.
                g.drawImage(Assets.images.selectTinted(23, (byte) (this.game.screen.battleKind == -1 ? 255 : 100)), 180, 180 + offset, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(Assets.images.select(25), 180, 180 - offset - 3, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(Assets.images.select(8), 180, 180, Graphics.HCENTER | Graphics.VCENTER);

                // 循环动画图标
                g.drawImage(Assets.images.select(11 + (this.menuIndex == 0 ? this.cycle : 0)), 180, 180, Graphics.HCENTER | Graphics.VCENTER);

                g.drawImage(Assets.images.select(7), 180, 180, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(Assets.images.select(18), 180, 180, Graphics.HCENTER | Graphics.VCENTER);

                // 光显效果
                if (this.charging && this.power >= 4 && this.cycle < 4) {
                    // Draws the glow over the highlighted arm at the same offsets as the arms. The
                    // condition cycle < 4 makes it blink, visible on cycle frames 0–3 and hidden
                    // on 4–6.
                    switch (this.menuIndex) {
                        case 0:
                            g.drawImage(Assets.images.select(19), 180, 180, Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        case 1:
                            g.drawImage(Assets.images.select(28), 180 - offset, 180, Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        case 2:
                            g.drawImage(Assets.images.select(22), 180 + offset, 180, Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        case 3:
                            g.drawImage(Assets.images.select(26), 180, 180 - offset - 3, Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        case 4:
                            g.drawImage(Assets.images.select(24), 180, 180 + offset, Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        default:
                            break;
                    }
                }

                // While opening, power climbs by one per paint and ready is false until the paint
                // that would pass 4. From then on power stays at 4, ready is true and cycle
                // advances. Starting from power 0, the menu accepts keys on the fifth paint.
                if (this.charging) {
                    this.power++;
                    if (this.power > 4) {
                        this.power = 4;
                        this.ready = true;
                        this.cycle++;
                        this.cycle %= 7;
                    } else {
                        this.ready = false;
                    }
                } else {
                    // While closing, power drops by one per paint. ready turns true on the paint
                    // that would go below 0, which is the point where the next key press commits
                    // menuIndex.
                    this.power--;
                    if (this.power < 0) {
                        this.power = 0;
                        this.ready = true;
                    } else {
                        this.ready = false;
                    }
                }
                break;

            /** 选择对象 */
            case 2:
                // The state 2 arrow sits above the selected enemy's head, corrected by the enemy's
                // offsetX and offsetY, and bobs by aimFrame / 2.
                int ox = rightX[this.selectedEnemy] - this.fighters[3 + this.selectedEnemy].width / 2
                        - this.fighters[3 + this.selectedEnemy].offsetX;
                int oy = rowY[this.selectedEnemy] - this.fighters[3 + this.selectedEnemy].height - 1
                        - this.fighters[3 + this.selectedEnemy].offsetY;
                g.drawImage(Assets.images.select(34), ox, oy + this.aimFrame / 2, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 3:
                // The state 3 arrow uses the same placement for the chosen party member, with
                // leftX plus half width because party sprites are centered that way.
                g.drawImage(Assets.images.select(34), leftX[this.targetIndex]
                        + this.fighters[this.targetIndex].width / 2 - this.fighters[this.targetIndex].offsetX, rowY[this.targetIndex]
                        - this.fighters[this.targetIndex].height - 1 - this.fighters[this.targetIndex].offsetY
                        + this.selectFrame / 2, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 4:
                // In state 4 the menu drawing is handed to the screen, which setState prepared
                // with initShop(0).
                this.game.screen.drawShopMenu(g);
                break;
            /** 道具与技能 */
            case 5:
            case 6:
                // Item and skill choice share the screen's party menu. setState distinguishes them
                // through subState 2 for items and subState 1 for skills.
                this.game.screen.drawPartyMenu(g);
                break;
            /** 胜利 */
            case 8:
                if (this.phase == 0) {
                    // 白色闪光
                    if (slideX == 180 && winFrame <= 2) {
                        GameScreen.fillTranslucent(0, 0, 360, 360, 0xFFFFFF, 80);
                    }

                    // 绘制从左和右滑入的图像
                    Assets.images.select(37);
                    // Image 37 is split in two. The left half is drawn right-aligned at slideX and
                    // the right half left-aligned at 360 - slideX, so they meet at x = 180. For
                    // example, with slideX 100 the left half ends at x = 100 and the right half
                    // starts at x = 260.
                    int imgWidth = Assets.images.current.getWidth();
                    int height = Assets.images.current.getHeight();

                    // 从左滑入
                    MainScreen.drawImageClipped(Assets.images.current, 0 + slideX,
                            360 - 180, 0, 0, imgWidth / 2, height, Graphics.BOTTOM | Graphics.RIGHT);

                    // 从右滑入
                    MainScreen.drawImageClipped(Assets.images.current, 360 - slideX,
                            360 - 180, imgWidth / 2, 0, imgWidth / 2, height, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
        }

        // 状态栏
        if (this.state != 5 && this.state != 6 && this.state != 4) {
            // The status bar is hidden while the battle is interrupted and in the menu states 4, 5
            // and 6.
            if (!GameConfig.interrupted) {
                // The 240-pixel bar is clipped to one third per member: 80 pixels for one member,
                // 160 for two and 240 for three.
                int width = 240;
                Assets.images.select(36);

                MainScreen.drawImageClipped(Assets.images.current, 0, 360,
                        0, 0, width * this.partySize / 3, Assets.images.current.getHeight(),
                        Graphics.BOTTOM | Graphics.LEFT);

                // 绘制队员状态
                if (this.partySize == 1) {
                    // A lone member is read from slot 1 but drawn in the first column. The HP bar
                    // is 25 × hp / maxHp pixels wide, so 30 of 120 HP gives 6 pixels. The MP bar
                    // uses 23 in the same way.
                    MainScreen.drawImageClipped(Assets.images.select(6), 48 + (width * 0) / 3, 339,
                            0, 0, 25 * this.fighters[1].hp / this.fighters[1].maxHp(), 4,
                            Graphics.TOP | Graphics.LEFT);

                    MainScreen.drawImageClipped(Assets.images.select(35), 48 + (width * 0) / 3, 353,
                            0, 0, 23 * this.fighters[1].mp / this.fighters[1].maxMp(), 3,
                            Graphics.TOP | Graphics.LEFT);

                    GameScreen.drawNumberIcon(49, 323, 0);
                    MainScreen.drawNumber(g, Assets.icons.select(26), 7, this.fighters[1].level, 0, 49 + 13, 323,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    // Columns start 80 pixels apart (240 / 3), so member i's bars begin at x = 48
                    // + 80i and its level at 49 + 80i.
                    for (int i = 0; i < this.partySize; i++) {
                        MainScreen.drawImageClipped(Assets.images.select(6), 48 + (width * i) / 3, 339,
                                0, 0, 25 * this.fighters[i].hp / this.fighters[i].maxHp(), 4,
                                Graphics.TOP | Graphics.LEFT);
                        MainScreen.drawImageClipped(Assets.images.select(35), 48 + (width * i) / 3, 353,
                                0, 0, 23 * this.fighters[i].mp / this.fighters[i].maxMp(), 3,
                                Graphics.TOP | Graphics.LEFT);

                        // 等级
                        GameScreen.drawNumberIcon(width / 3 * i + 49, 323, 0);
                        MainScreen.drawNumber(g, Assets.icons.select(26), 7, this.fighters[i].level, 0, width / 3
                                * i + 49 + 13, 323, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // This switch runs after the status bar so the defeat fade covers it. Starting from 0 the
        // fade needs 20 paints to reach 100, and only then are the defeat image and bottom bar
        // drawn.
        switch (this.state) {
            case 9:
                GameScreen.fillTranslucent(0, 0, 360, 360, 0, this.loseFrame);
                this.loseFrame += 5;
                if (this.loseFrame >= 100) {
                    this.loseFrame = 100;
                    g.drawImage(Assets.icons.select(91), 180, 180,
                            Graphics.HCENTER | Graphics.BOTTOM);

                    MainScreen.drawBottomBar(g);
                }
                break;
        }
    }
    /** 更新战斗逻辑状态 */
    public final void update() {
        // 背景震动
        if (bobbing) {
            // bobOffset alternates 0, 2, 0, 2 for bobLength frames, after which all shake counters
            // return to 0. The job-24 area attack starts it with length 12, which gives six
            // 2-pixel jumps.
            bobOffset = (bobFrame % 2) << 1;
            bobFrame++;
            if (bobFrame >= bobLength) {
                bobbing = false;
                bobLength = bobFrame = 0;
                shakeTimer = 0;
                bobOffset = 0;
            }
        }

        // 受击效果
        for (int i = 0; i < 6; i++) {
            // Every occupied slot ticks once per frame, whatever the battle state.
            if (fighters[i] != null) fighters[i].tick();

            // A damage number expires after 6 frames. At that point any fighter at hp ≤ 0 gets
            // action 9. Party attacks and skills lower enemy hp without setting action 9
            // themselves, so defeated enemies get it here.
            if (hit[i]) {
                hitTimer[i]++;
                if (hitTimer[i] >= 6) {
                    hitTimer[i] = 0;
                    hit[i] = false;
                    damage[i] = 0;
                    if (fighters[i].hp <= 0) {
                        fighters[i].setAction((byte) 9);
                    }
                }
            }
        }

        // 胜负判定
        if (state != 8 && state != 9) {
            // 全部死亡
            boolean enemyAllDead;
            // With a single enemy only slot 4 is checked, matching where setup placed it.
            // Otherwise empty slots count as dead, so every one of slots 3–5 must be null, dead or
            // in state 9. Victory is tested first, so a frame where both sides fall counts as a
            // win.
            if (this.enemyCount == 1) {
                enemyAllDead = !this.fighters[3 + 1].alive || (this.fighters[3 + 1].state == 9);
            } else {
                int deadCount = 0;
                for (int i = 0; i < 3; i++) {
                    if (this.fighters[i + 3] == null || !this.fighters[i + 3].alive || (this.fighters[i + 3].state == 9)) {
                        deadCount++;
                    }
                }

                enemyAllDead = deadCount == 3;
            }

            if (enemyAllDead) {
                setState(8);
            } else {
                boolean playerAllDead;
                // A lone member lives in slot 1. Otherwise only the first partySize slots are
                // counted, and the party loses when all of them are null, dead or in state 9.
                if (partySize == 1) {
                    playerAllDead = !fighters[1].alive || (fighters[1].state == 9);
                } else {
                    int deadPlayers = 0;
                    for (int i = 0; i < partySize; i++) {
                        if (fighters[i] == null || !fighters[i].alive || (fighters[i].state == 9)) {
                            deadPlayers++;
                        }
                    }
                    playerAllDead = deadPlayers == partySize;
                }

                // 失败
                if (playerAllDead) setState(9);
            }
        }
        switch (this.state) {
            // State 1 plays one fighter at a time from sortedIndex, and turnIndex moves on when
            // that fighter's frames run out. Passing the sixth entry or reaching a -1 entry ends
            // the round through setState(0), which ticks buffs down because prevState is then 1.
            case 1:
                if (this.turnIndex >= 6) {
                    setState(0);
                    break;
                }
                int index = this.sortedIndex[this.turnIndex];

                if (index == -1) {
                    setState(0);
                    break;
                }

                // Dead, state-9 and buff-2 fighters are skipped. Each skip costs one update call.
                if (!this.fighters[index].alive || (this.fighters[index].state == 9) || this.fighters[index].buff == 2) {
                    this.turnIndex++;
                    break;
                }

                // 逃跑失败时我方跳过行动
                if (this.escapeRoll > 0 && this.escapeRoll <= 50 && index < 3) {
                    // escapeRoll lies between 1 and 50 only after a failed escape. setState(0)
                    // resets it to 0, so party turns are skipped for that one round only. frame is
                    // zeroed so the next fighter starts its animation from frame 0.
                    this.frame = 0;
                    this.turnIndex++;
                    break;
                }
                // 敌方
                if (index >= 3) {
                    // An enemy sets up on frame 0: it moves to its own center, starts action 4 and
                    // picks its target. The hit lands later, when the fighter raises attackReady.
                    if (this.frame == 0) {
                        this.fighters[index].moveTo(rightX[index - 3]
                                - this.fighters[index].width / 2, rowY[index - 3]
                                - (this.fighters[index].height / 2));
                        this.fighters[index].setAction((byte) 4);

                        // Jobs 24 and 25 hit the whole party, with target -1. Only job 24 aims its
                        // effect, at the middle party slot 50 pixels above its row.
                        if (this.fighters[index].job == 24 || this.fighters[index].job == 25) {
                            this.target = -1;
                            if (this.fighters[index].job == 24) {
                                this.fighters[index].aimAt(leftX[1], rowY[1] - 50);
                            }
                        } else {
                            boolean found = false;
                            // Draws random party slots until a living one turns up. The defeat
                            // check earlier in the same update leaves state 1 when no party member
                            // is left standing, so this loop only runs while a living target
                            // exists.
                            if (this.partySize == 1) {
                                this.target = 1;
                            } else {
                                this.target = GCanvas.random(0, this.partySize - 1);
                            }

                            while (!found) {
                                if (this.fighters[this.target] != null && this.fighters[this.target].alive
                                        && this.fighters[this.target].state != 9) {
                                    found = true;
                                } else {
                                    this.target = GCanvas.random(0, this.partySize - 1);
                                }
                            }

                            this.fighters[index].aimAt(leftX[this.target]
                                    + this.fighters[this.target].width / 2, rowY[this.target]
                                    - (this.fighters[this.target].height / 2));
                        }
                    }

                    // 对目标造成伤害
                    if (this.fighters[index].attackReady) {
                        // 范围攻击判定
                        if (this.target == -1) {
                            // An area attack hits every living party member with its own damage
                            // roll. Unlike party attacks, it clamps hp at 0 and sets action 9 at
                            // once.
                            for (int i = 0; i < 3; i++) {
                                if (this.fighters[i] != null && (this.fighters[i].alive)
                                        && (this.fighters[i].state != 9)) {

                                    this.fighters[i].setPose((byte) 0, 3);

                                    this.damage[i] = calcDamage(this.fighters[index], this.fighters[i]);
                                    this.hit[i] = true;

                                    this.hitTimer[i] = 0;
                                    this.fighters[i].hp -= this.damage[i];
                                    if (this.fighters[i].hp <= 0) {
                                        this.fighters[i].hp = 0;
                                        this.fighters[i].setAction((byte) 9);
                                    }
                                }
                            }
                        } else {
                            // A target with buff 4 redirects the blow, and the attacking enemy
                            // takes the damage instead.
                            if (this.fighters[this.target].buff == 4) this.target = index;

                            this.fighters[this.target].setPose((byte) 0, 3);

                            this.damage[this.target] = calcDamage(this.fighters[index], this.fighters[this.target]);
                            this.hit[this.target] = true;

                            this.hitTimer[this.target] = 0;
                            this.fighters[this.target].hp -= this.damage[this.target];
                            if (this.fighters[this.target].hp <= 0) {
                                this.fighters[this.target].hp = 0;
                                this.fighters[this.target].setAction((byte) 9);
                            }
                        }

                        // Clearing attackReady makes each action deal damage once, even though the
                        // frame loop keeps running.
                        this.fighters[index].attackReady = false;
                    }

                    // 群体攻击时的屏幕效果
                    if (this.target == -1) {
                        // Job 24 flashes a one-paint black overlay on frames 18, 20, 22, 24 and
                        // 26, and starts the 12-frame shake on frame 18 if no shake is running.
                        // Other area attackers flash a single three-paint overlay on frame 1.
                        if (this.fighters[index].job == 24) {
                            switch (this.frame) {
                                case 18:
                                case 20:
                                case 22:
                                case 24:
                                case 26:
                                    this.startMask(0, 0);
                                    break;

                                default:
                                    break;
                            }

                            if (this.frame == 18) {
                                // 震动
                                if (!this.bobbing) {
                                    this.bobbing = true;
                                    this.bobFrame = 0;
                                    this.bobLength = 12;
                                }
                            }
                        } else if (this.frame == 1) {
                            this.startMask(0, 2);
                        }
                    }

                    // 更新主循环frame
                    this.frame++;
                    // An enemy turn lasts 15 update frames (frames 0–14), or 35 for job 24, before
                    // the next fighter in the queue acts.
                    if (this.frame > 14 + (this.fighters[index].job == 24 ? 20 : 0)) {
                        this.frame = 0;
                        this.turnIndex++;
                    }
                    break;
                }
                // 我方
                else {
                    // 道具已用完时改为直接攻击
                    if ((this.orders[index][0] == 2)
                            && (game.queued.isEmpty() || (this.orders[index][1] >= game.queued.size()))) {
                        // If the queue is empty, or the stored queue index is now past its end,
                        // the item order becomes a plain attack on enemy index 0. The attack code
                        // below then moves on to a living enemy.
                        this.orders[index][0] = 0;
                        this.orders[index][1] = 0;
                    }
                    switch (this.orders[index][0]) {
                        /** 直接攻击 */
                        case 0:
                            // If the chosen enemy fell after it was picked, nextEnemy steps
                            // forward to the next living one. The victory check guarantees at
                            // least one living enemy here.
                            if (this.frame == 0) {
                                this.fighters[index].setAction((byte) 4);

                                // 防止直接攻击击中死亡人物
                                while ((!this.fighters[3 + this.orders[index][1]].alive)
                                        || (this.fighters[3 + this.orders[index][1]].state == 9)) {
                                    this.orders[index][1] = nextEnemy(this.orders[index][1]);
                                }
                            }

                            if (this.fighters[index].attackReady) {
                                // The enemy's hp may drop below 0 here. It gets action 9 only when
                                // its damage number expires in update.
                                this.fighters[3 + this.orders[index][1]].setPose((byte) 0, 5);

                                this.fighters[index].attackReady = false;

                                this.damage[3 + this.orders[index][1]] = calcDamage(this.fighters[index], this.fighters[3 + this.orders[index][1]]);
                                this.hit[3 + this.orders[index][1]] = true;

                                this.hitTimer[3 + this.orders[index][1]] = 0;
                                this.fighters[3 + this.orders[index][1]].hp -= this.damage[3 + this.orders[index][1]];
                            }

                            // Like an enemy's turn, a party attack lasts 15 update frames.
                            this.frame++;
                            if (this.frame > 14) {
                                this.frame = 0;
                                this.turnIndex++;
                            }
                            break;
                        /** 逃跑 */
                        case 1:
                            return;
                        /** 使用道具 */
                        case 2:
                            // An item targeted at a fallen ally is turned onto the user. The user
                            // passed the living check above, so this loop finishes after one pass.
                            // Setting attackReady on frame 4 makes the item take effect on that
                            // frame.
                            if (this.frame == 0) {
                                this.fighters[index].prepare();

                                // 目标已死亡时改为自己
                                while ((!this.fighters[this.orders[index][2]].alive)
                                        || (this.fighters[this.orders[index][2]].state == 9)) {
                                    this.orders[index][2] = index;
                                }
                            } else if (this.frame == 4) {
                                this.fighters[index].attackReady = true;
                            }

                            if (this.fighters[index].attackReady) {
                                this.fighters[index].attackReady = false;

                                // The queued entry's amount is shown as the number and applied
                                // with setAmount, and its param is passed to setRate.
                                int amount = ((QueuedAction) this.game.queued.elementAt(this.orders[index][1])).amount;
                                int rate = ((QueuedAction) this.game.queued.elementAt(orders[index][1])).param;

                                this.damage[this.orders[index][2]] = amount;
                                this.hit[this.orders[index][2]] = true;

                                this.hitTimer[this.orders[index][2]] = 0;
                                this.fighters[this.orders[index][2]].setAmount(amount);
                                this.fighters[this.orders[index][2]].setRate(rate);

                                ((QueuedAction) this.game.queued.elementAt(this.orders[index][1])).uses--;
                                if (((QueuedAction) this.game.queued.elementAt(this.orders[index][1])).uses <= 0) this.game.queued.removeElementAt(this.orders[index][1]);
                            }

                            this.frame++;
                            if (this.frame > 14) {
                                this.frame = 0;
                                this.turnIndex++;
                            }
                            break;
                        /** 使用技能 */
                        case 3:
                            // Skills are stored 7 per party member. A lone member uses row 0
                            // because slot 1 is party[0]. For example, slot 2 choosing its fourth
                            // skill reads entry 2 × 7 + 3 = 17.
                            int skillId = this.game.skills[(this.partySize == 1 ? 0 : index) * 7
                                    + this.orders[index][1]].id;
                            int skillTarget = this.game.skills[(this.partySize == 1 ? 0 : index) * 7
                                    + this.orders[index][1]].target;

                            // The caster prepares on frame 0. On frame 4 it moves, aims, sets any
                            // range, starts action 10 and pays the skill's cost.
                            if (this.frame == 0) {
                                this.fighters[index].prepare();
                            } else if (this.frame == 4) {
                                this.fighters[index].moveTo(leftX[index]
                                        + this.fighters[index].width / 2, rowY[index]
                                        - (this.fighters[index].height / 2));

                                int aim = this.orders[index][2];
                                // Skills with target 1 or 2, or skill id 6, are aimed at enemies.
                                // Target 2 hits every enemy and needs no aim. Other target-0
                                // skills are aimed at allies.
                                if ((skillTarget != 0) || (skillId == 6)) {
                                    if (skillTarget != 2) {
                                        // 适用单个技能
                                        // 选择目标时，自动选择存活对象
                                        while ((!this.fighters[3 + this.orders[index][2]].alive)
                                                || (this.fighters[3 + this.orders[index][2]].state == 9)) {
                                            this.orders[index][2] = nextEnemy(this.orders[index][2]);
                                        }

                                        // 右边敌方
                                        aim = this.orders[index][2];
                                        int offsetY;
                                        // Skills 5–9 aim at the enemy's row baseline. Every other
                                        // skill aims at the enemy's mid-height.
                                        switch (skillId) {
                                            case 5:
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 9:
                                                offsetY = rowY[aim];
                                                break;

                                            default:
                                                offsetY = rowY[aim]
                                                        - (this.fighters[aim + 3].height / 2);
                                                break;
                                        }

                                        this.fighters[index].aimAt(rightX[aim]
                                                - this.fighters[aim + 3].width / 2, offsetY);
                                    }
                                    // 范围技能
                                } else {
                                    // 左侧我方
                                    // 选择目标时，自动选择存活对象
                                    while ((!this.fighters[this.orders[index][2]].alive)
                                            || (this.fighters[this.orders[index][2]].state == 9)) {
                                        // An ally target that fell is replaced by the next living
                                        // ally. Skill 10 aims at the caster itself, whatever
                                        // target is stored.
                                        this.orders[index][2] = nextAlly(this.orders[index][2]);
                                    }

                                    aim = this.orders[index][2];
                                    if (skillId == 10) {
                                        aim = index;
                                    }

                                    this.fighters[index].aimAt(leftX[aim]
                                            + this.fighters[aim].width / 2, rowY[aim]);
                                }

                                // Target-0 skills pass the skill's rangeKind and rangeSize to the
                                // affected fighter. For skill 6 that fighter is enemy slot 3 +
                                // aim, otherwise party slot aim.
                                if (skillTarget == 0) {
                                    this.fighters[skillId == 6 ? 3 + aim : aim].setRange(this.game.skills[(this.partySize == 1 ? 0 : index) * 7
                                            + this.orders[index][1]].rangeKind, this.game.skills[(this.partySize == 1 ? 0
                                            : index) * 7 + this.orders[index][1]].rangeSize);
                                }
                                this.fighters[index].setSkill(skillId);
                                this.fighters[index].setAction((byte) 10);

                                // The skill's cost is taken from mp, and mp is clamped at 0 so it
                                // cannot go negative.
                                this.fighters[index].mp -= this.game.skills[(this.partySize == 1 ? 0 : index) * 7
                                        + this.orders[index][1]].cost;
                                if (this.fighters[index].mp <= 0) {
                                    this.fighters[index].mp = 0;
                                }
                            }

                            if (this.fighters[index].attackReady) {
                                this.fighters[index].attackReady = false;

                                // 造成伤害
                                if (skillTarget == 2) {
                                    // An all-enemy skill rolls separate damage for each living
                                    // enemy and leaves their hp unclamped, like a party attack.
                                    for (int i = 0; i < 3; i++) {
                                        if (this.fighters[3 + i] != null && (this.fighters[3 + i].alive) && (this.fighters[3 + i].state != 9)) {

                                            this.fighters[3 + i].setAction((byte) 1, skillId, 11);

                                            this.damage[3 + i] = calcSkillDamage(this.fighters[index], this.game.skills[(this.partySize == 1
                                                    ? 0
                                                    : index) * 7 + this.orders[index][1]]);
                                            this.hit[3 + i] = true;

                                            this.hitTimer[3 + i] = 0;
                                            this.fighters[3 + i].hp -= this.damage[3 + i];
                                        }
                                    }
                                } else if (skillTarget != 0 || skillId == 6) {
                                    // Gadgets aimed at an ally (target 0, but for skill 6) hurt no enemy.
                                    if (skillId == 6) {
                                        // Skill 6 puts the enemy into action 2 with 10, and other
                                        // single-target skills use action 1 with 11.
                                        this.fighters[3 + this.orders[index][2]].setAction((byte) 2, skillId, 10);
                                    } else {
                                        this.fighters[3 + this.orders[index][2]].setAction((byte) 1, skillId, 11);
                                    }

                                    this.damage[3 + this.orders[index][2]] = calcSkillDamage(this.fighters[index], this.game.skills[(this.partySize == 1
                                            ? 0
                                            : index) * 7 + this.orders[index][1]]);
                                    this.hit[3 + this.orders[index][2]] = true;

                                    this.hitTimer[3 + this.orders[index][2]] = 0;
                                    this.fighters[3 + this.orders[index][2]].hp -= this.damage[3 + this.orders[index][2]];
                                }
                            }
                            this.frame++;

                            // Skills 3, 4, 10 and 11 end after 21 update frames (frames 0–20), and
                            // every other skill after 51.
                            int skillCompleteFrame;
                            switch (skillId) {
                                case 3:
                                case 4:
                                case 10:
                                case 11:
                                    skillCompleteFrame = 20;
                                    break;

                                default:
                                    skillCompleteFrame = 50;
                                    break;
                            }

                            if (this.frame > skillCompleteFrame) {
                                this.frame = 0;
                                this.turnIndex++;
                            }
                            break;
                    }
                }
                break;

            case 0:
                // Bounce counter, cycling 0–3, for the arrow above the member who is choosing.
                this.pulseFrame++;
                this.pulseFrame %= 4;
                break;

            case 2:
                this.aimFrame++;
                this.aimFrame %= 4;
                break;

            case 3:
                this.selectFrame++;
                this.selectFrame %= 4;
                break;

            /** 逃跑 */
            case 7:
                // The escape result is applied once its dialog closes. On failure the round runs
                // with every party turn skipped, and on success the battle ends through finish
                // with no rewards.
                if (!DialogManager.isVisible()) {
                    if (this.escapeRoll <= 50) {
                        setState(1);
                    } else {
                        this.finish();
                    }
                }
                break;

            case 8:
                // With battleKind 4 the normal victory phases never run: no experience, gold or
                // level-ups are given, and only the message and finish happen.
                if (this.game.screen.battleKind == 4) {
                    switch (this.phase) {
                        case 0:
                            DialogManager.setColor(0xFF0A0A);
                            DialogManager.showMessage("大雄，决战了！拔枪！！", -1);
                            this.phase = 1;
                            break;
                        case 1:
                            if (!DialogManager.isVisible()) {
                                this.finish();
                                // The dialog color is restored after finish, once the battleKind 4
                                // message has been closed.
                                DialogManager.setColor(0x004f80);
                            }
                            break;
                    }
                    return;
                }

                switch (this.phase) {
                    case 0:
                        // The banner slides in 20 pixels per frame, then holds at the center for
                        // 16 more frames before phase 1.
                        this.slideX += 20;
                        if (this.slideX > 180) {
                            this.slideX = 180;
                            this.winFrame++;
                            if (this.winFrame > 15) this.phase++;
                        }
                        break;

                    case 1:
                        // 显示对话框
                        DialogManager.showMessage("获得经验" + this.totalExp + "\n获得金钱" + this.totalMoney, -1);

                        // Each member gets totalExp / partySize, which divides exactly because of
                        // the rounding done in setup. A lone member is credited in slot 1.
                        if (partySize == 1) {
                            this.fighters[1].exp += this.totalExp / this.partySize;
                        } else {
                            for (int i = 0; i < this.partySize; i++) {
                                this.fighters[i].exp += this.totalExp / this.partySize;
                            }
                        }

                        // Gold is added in the same frame as the experience, and the reward dialog
                        // opens at the same time.
                        game.gold += this.totalMoney;

                        this.phase++;

                        break;
                    case 2:
                        if (!DialogManager.isVisible()) {
                            this.phase++;
                        }
                        break;
                    case 3:
                        // Names are collected only for members over their next threshold. levelUp
                        // then repeats while exp still meets the following threshold, so one
                        // battle can raise a member several levels.
                        if (canLevelUp()) {
                            String levelAlarm = "";
                            for (int i = 0; i < 3; i++) {
                                if ((this.fighters[i] == null)) continue;

                                if (this.fighters[i].exp >= Fighter.expForLevel(this.fighters[i].level + 1)) {
                                    levelAlarm = levelAlarm + "【" + (this.partySize == 1 ? Assets.partyNames[0] : Assets.partyNames[i]) + "】";
                                }
                                while (this.fighters[i].exp >= Fighter.expForLevel(this.fighters[i].level + 1)) {
                                    this.fighters[i].levelUp();
                                }
                            }

                            String text = levelAlarm + "升级了，获得了3点勇气点，请到游戏菜单下的人物状态界面分配勇气点。";

                            // 显示对话框
                            DialogManager.showMessage(text, -1);

                            this.phase++;

                        } else {
                            // With no level-up the battle ends here, so canUnlockSkill is only
                            // consulted after a level-up message.
                            this.finish();
                        }
                        break;

                    case 4:
                        if (!DialogManager.isVisible()) {
                            // Waits for the level-up dialog to close before checking for unlocks.
                            // Phase 5 then waits for the unlock message to close in the same way.
                            if (this.canUnlockSkill()) {
                                DialogManager.showMessage("百宝袋中有新的道具解锁了。", -1);
                                this.phase++;
                            } else {
                                this.finish();
                            }
                        }
                        break;

                    case 5:
                        if (!DialogManager.isVisible()) {
                            this.finish();
                        }
                        break;
                }
                break;
            case 6:
                break;

            case 9:
                break;
        }
    }
    /**
     * 战斗工具方法：设置战斗当前状态
     * @param state
     */
    public final void setState(int state) {
        // The previous state is recorded before switching. Cancel in states 2 and 3 returns to it,
        // and onKey states 5 and 6 overwrite it with the target-picking state to use next.
        this.prevState = this.state;
        this.state = state;

        switch (this.state) {
            case 0:
                // 战斗菜单动画效果
                escapeRoll = 0;
                charging = true;
                menuIndex = 0;
                power = 0;
                cycle = 0;

                // 回合结束后
                if (this.prevState == 1) {
                    for (int i = 0; i < 3; i++) {
                        if (fighters[i] != null && fighters[i].alive && fighters[i].state != 9) {
                            activeIndex = i;
                            break;
                        }
                    }

                    // 更新buff持续回合
                    for (int i = 0; i < fighters.length; i++) {
                        if (fighters[i] != null && (fighters[i].alive) && (fighters[i].state != 9)) {
                            if (fighters[i].buff != -1) {
                                fighters[i].buffTime--;
                                if (fighters[i].buffTime <= 0) fighters[i].buff = -1;
                            }
                        }
                    }
                }
                break;

            // 执行回合
            case 1:
                // The action queue is rebuilt at the start of each round, so speed changes and
                // deaths take effect from the next round.
                this.sortByInitiative();
                this.turnIndex = 0;
                break;

            // 选择敌方目标
            case 2:
                // Preselects the first living enemy so the arrow never starts over an empty or
                // defeated slot.
                for (int i = 0; i < 3; i++) {
                    if (this.fighters[3 + i] != null && (this.fighters[3 + i].alive)
                            && (this.fighters[3 + i].state != 9)) {
                        this.selectedEnemy = i;
                        break;
                    }
                }
                break;

            // 选择我方玩家
            case 3:
                // Preselects the first living party member in the same way.
                for (int i = 0; i < 3; i++) {
                    if (this.fighters[i] != null && (this.fighters[i].alive)
                            && (this.fighters[i].state != 9)) {
                        this.targetIndex = i;
                        break;
                    }
                }
                break;

            case 4:
                // State 4 opens the screen built by initShop(0) and flags its menu as open.
                this.game.screen.initShop(0);
                this.game.screen.menuOpen = true;
                break;

            // 打开道具菜单界面
            case 5:
                // Opens the screen's menu in subState 2 at page 0 with no entry selected. onKey
                // state 5 later reads page as the queue index of the chosen item.
                this.game.screen.initGameScreen();

                this.game.screen.subState = 2;
                this.game.screen.page = 0;
                this.game.screen.index = -1;
                break;

            // 打开技能菜单
            case 6:
                this.game.screen.initGameScreen();

                this.game.screen.subState = 1;
                // The skill menu starts on the chooser's party position, which is 0 for a lone
                // member since that member is party[0].
                if (this.partySize == 1) {
                    this.game.screen.cursor = 0;
                } else {
                    this.game.screen.cursor = this.activeIndex;
                }
                this.game.screen.ready = true;
                this.game.screen.selected = 0;
                this.game.screen.pending = -1;
                break;

            /** 逃跑 */
            case 7:
                // A roll of 50 or less fails. The roll is kept in escapeRoll so both update and
                // the next round can tell a failed escape apart.
                this.escapeRoll = GCanvas.random(1, 100);

                if (this.escapeRoll <= 50) {
                    DialogManager.showMessage("逃跑失败！", 15);
                } else DialogManager.showMessage("逃跑成功！", 15);
                break;

            case 8:
                if (this.game.screen.battleKind != 4) {
                    MainScreen.playLoop("win");
                }
                // Clears the banner counters so the victory sequence restarts. battleKind 4 skips
                // the win music as well as the rewards.
                this.phase = this.slideX = this.winFrame = 0;
                break;

            case 9:
                MainScreen.playLoop("lose");
                this.loseFrame = 0;
                break;

            case 10:
                // 10 is a passing state: advanceTurn immediately sets state 0 or 1, so update
                // never sees state 10.
                this.advanceTurn();
                break;
        }
    }
    /** 选择我方下一个存活队员 */
    private int nextAlly(int curIndex) {
        // Searches forward from the slot after curIndex, wrapping from 2 to 0, for a living party
        // slot. If curIndex is the only living slot it returns curIndex itself. At least one
        // living party slot is required, or the loop does not end. For example, with slots 0 and 2
        // alive, 0 gives 2 and 2 gives 0.
        int enabledIndex = -1;

        int index = curIndex + 1;
        if (index > 2) index = 0;

        // 直到选中存活角色
        while (enabledIndex == -1) {
            if (fighters[index] != null && (fighters[index].alive) && (fighters[index].state != 9)) {
                enabledIndex = index;
                break;
            }

            index++;
            if (index > 2) index = 0;
        }

        return enabledIndex;
    }
    /** 选择我方上一个存活队员 */
    private int prevAlly(int curIndex) {
        // The backward version of nextAlly: it steps from curIndex - 1 down, wrapping from 0 to 2,
        // and needs a living slot in the same way.
        int enabledIndex = -1;

        int index = curIndex;

        index--;
        if (index < 0) index = 2;

        // 直到选中存活角色
        while (enabledIndex == -1) {
            if (fighters[index] != null && (fighters[index].alive) && (fighters[index].state != 9)) {
                enabledIndex = index;
                break;
            }

            index--;
            if (index < 0) index = 2;
        }

        return enabledIndex;
    }

    /** 选择下一个存活的敌方 */
    private int nextEnemy(int curIndex) {
        // Works like nextAlly but over enemy indices 0–2, which stand for slots 3–5. The result is
        // that index, not the slot number.
        int enabledIndex = -1;

        int index = curIndex;

        index++;
        if (index > 2) index = 0;

        // 比较对象有效
        while (enabledIndex == -1) {
            if (fighters[3 + index] != null && (fighters[3 + index].alive)
                    && (fighters[3 + index].state != 9)) {
                enabledIndex = index;
                break;
            }

            index++;
            if (index > 2) index = 0;
        }

        return enabledIndex;
    }
    public final void onKey(int key) {
        // All input is ignored while the battle is interrupted.
        if (GameConfig.interrupted) return;

        switch (this.state) {
            case 0:
                // Keys are ignored while the menu is still opening or closing. 50, 52, 53, 54 and
                // 56 are the character codes of keypad 2, 4, 5, 6 and 8, and each is paired with a
                // negative key code.
                if (!this.ready) break;
                if (this.charging) {
                    switch (key) {
                        case -3:
                        case 52:
                            // The arms form a plus sign around the center. A direction moves to
                            // that arm, and pressing toward the center from the opposite arm
                            // returns to 0. Moving left is refused for slot 2, matching the dimmed
                            // skill arm.
                            if (this.menuIndex == 0 || this.menuIndex == 3 || this.menuIndex == 4) {
                                if (this.activeIndex != 2) this.menuIndex = 1;
                            } else if (this.menuIndex == 2) this.menuIndex = 0;
                            break;

                        case -2:
                        case 56:
                            if (this.menuIndex == 0 || this.menuIndex == 1 || this.menuIndex == 2) {
                                // Escape can only be picked when battleKind is -1. paint dims the
                                // bottom arm otherwise.
                                if (this.game.screen.battleKind == -1) this.menuIndex = 4;
                            } else if (this.menuIndex == 3) this.menuIndex = 0;
                            break;

                        case -1:
                        case 50:
                            if (this.menuIndex == 0 || this.menuIndex == 1 || this.menuIndex == 2) {
                                this.menuIndex = 3;
                            } else if (this.menuIndex == 4) this.menuIndex = 0;
                            break;

                        case -4:
                        case 54:
                            if (this.menuIndex == 0 || this.menuIndex == 3 || this.menuIndex == 4) {
                                this.menuIndex = 2;
                            } else if (this.menuIndex == 1) this.menuIndex = 0;
                            break;

                        case -5:
                        case 53:
                            // Confirming a dimmed arm is ignored. Otherwise charging is cleared,
                            // paint closes the menu, and the next key press after that commits the
                            // choice below.
                            if ((menuIndex == 1 && activeIndex == 2) || (menuIndex == 4 && game.screen.battleKind != -1)) break;

                            charging = false;
                            break;
                        case 48:
                            break;
                    }
                } else switch (this.menuIndex) {
                    case 0:
                        this.orders[this.activeIndex][0] = 0;
                        setState(2);
                        break;

                    case 1:
                        this.orders[this.activeIndex][0] = 3;
                        setState(6);
                        break;

                    case 2:
                        this.orders[this.activeIndex][0] = 2;
                        setState(5);
                        break;

                    case 3:
                        setState(4);
                        break;

                    case 4:
                        this.orders[this.activeIndex][0] = 1;
                        this.setState(7);
                        break;
                }
                break;

            // 选择敌方目标
            case 2:
                switch (key) {
                    case -5: // 确定
                    case 53:
                        // For an attack the chosen enemy index goes in orders[1]; for a skill it
                        // goes in orders[2], because orders[1] already holds the skill index.
                        switch (this.orders[this.activeIndex][0]) {
                            case 0:
                                this.orders[this.activeIndex][1] = this.selectedEnemy;
                                break;

                            case 3:
                                this.orders[this.activeIndex][2] = this.selectedEnemy;
                                break;
                        }

                        advanceTurn();
                        break;

                    // 上一个敌人
                    case -1:
                    case 50: {
                        // Steps backward through enemy indices, wrapping from 0 to 2, past empty,
                        // dead or state-9 slots.
                        int index = selectedEnemy - 1;
                        if (index < 0) index = 2;

                        while (fighters[index + 3] == null || !fighters[index + 3].alive
                                || fighters[index + 3].state == 9) {
                            index--;
                            if (index < 0) index = 2;
                        }

                        selectedEnemy = index;
                        break;
                    }

                    // 下一个敌人
                    case -2:
                    case 56:
                        this.selectedEnemy = nextEnemy(this.selectedEnemy);
                        break;

                    case -7: // 取消
                        // Returns to the recorded previous state. From the command menu this
                        // reopens it through setState(0), which resets the highlight to attack.
                        setState(prevState);
                        break;

                    default:
                        break;
                }
                break;

            // 选择我方角色对象
            case 3:
                switch (key) {
                    case -5:
                    case 53:
                        // 选取的角色
                        this.orders[this.activeIndex][2] = this.targetIndex;
                        advanceTurn();
                        break;

                    // 选择上一个角色
                    case -1:
                    case 50:
                        this.targetIndex = prevAlly(this.targetIndex);
                        break;

                    // 选择下一个角色
                    case -2:
                    case 56:
                        this.targetIndex = nextAlly(this.targetIndex);
                        break;

                    // 取消
                    case -7:
                        setState(prevState);
                        break;
                }
                break;
            // 道具
            case 5:

                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        // Confirm is accepted only when the screen reports a usable item. The page
                        // becomes the queue index and prevState is set to 3 so an ally is picked
                        // next. Any other key except -7 returns before the menu is closed.
                        if (this.game.screen.hasUsableItem()) {
                            this.orders[this.activeIndex][1] = this.game.screen.page;
                            this.prevState = 3;
                        } else return;
                        break;

                    case -7:
                        break;

                    default:
                        return;
                }
                this.game.screen.menuOpen = false;
                break;
            // 技能
            case 6:

                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        // The checks run in order: locked, not enough mp, then too strong while a
                        // boss id is present. Each shows a message and returns with the menu still
                        // open.
                        if (this.game.screen.menuOpen) {
                            // 解锁技能判定
                            if (this.game.screen.isSelectedSkillLocked()) {
                                DialogManager.showMessage("尚未解锁。", -1);
                                return;
                            }
                            // SP判定
                            else if (this.game.screen.lacksMpForSelectedSkill()) {
                                DialogManager.showMessage("SP不足。", -1);
                                return;
                            } else if (this.game.screen.isSelectedSkillTooStrong() && hasBoss()) {
                                DialogManager.showMessage("不能使用那么强大的道具哦！", -1);
                                return;
                            }

                            this.orders[this.activeIndex][1] = this.game.screen.selected;

                            // Skills are stored 7 per member, so this index uses the same row rule
                            // as update's skill case.
                            int index = (this.partySize == 1 ? 0 : this.activeIndex) * 7 + this.game.screen.selected;

                            // 设置对象选择类型
                            switch (this.game.skills[index].target) {
                                // Target-0 skills 3, 4 and 11 pick an ally next (3), skill 6 picks
                                // an enemy (2), and skill 10 goes straight on (10). Any other id
                                // leaves prevState unchanged.
                                case 0:
                                    switch (this.game.skills[index].id) {
                                        case 3:
                                        case 4:
                                        case 11:
                                            this.prevState = 3;
                                            break;

                                        case 6:
                                            this.prevState = 2;
                                            break;

                                        case 10:
                                            this.prevState = 10;
                                            break;

                                        default:
                                            break;
                                    }
                                    break;

                                // 选择对方技能
                                case 1:
                                    this.prevState = 2;
                                    break;

                                // 范围技能
                                case 2:
                                    this.prevState = 10;
                                    break;
                            }

                            this.game.screen.menuOpen = false;
                        }

                        break;

                    case -7:
                        this.game.screen.menuOpen = false;
                        break;

                    default:
                        return;
                }
                break;

            case 9:
                switch (key) {
                    case -7:
                        // Key -7 works only after the fade has reached 100. It queues scene 2 and
                        // clears the loaded images.
                        if (this.loseFrame >= 100) {
                            MainScreen.queueScene(2);
                            Assets.images.clear();
                        }
                        break;
                }
                break;
            case 8:
                break;
        }

    }
    /** 行动结束 进入下一人行动 */
    private void advanceTurn() {
        // 判断勇者的行动是否结束
        if (nextAlly(activeIndex) <= activeIndex) {
            setState(1);
        } else {
            // 选择下一个行动的勇者
            this.activeIndex = nextAlly(this.activeIndex);
            setState(0);
        }
    }
    /** 物理伤害计算公式 */
    private static int calcDamage(Fighter attacker, Fighter defender) {
        // Damage is (attack / 2 - defense / 3) × 10 plus a random spread, all in integer math. For
        // example, attack 40 and defense 30 give (20 - 10) × 10 = 100, plus up to ±5.
        int damage = (attacker.attack / 2 - defender.defense / 3) * 10 + (GCanvas.random(-5, 5));
        // A defender with resistance 0 takes half. For example, 103 becomes 51.
        if (defender.resistance == 0) {
            damage /= 2;
        }

        // 状态修正
        if (attacker.buff == 0) damage = (damage * 150) / 100;
        if (defender.buff == 3) damage = damage / 2;

        // 职业 26 修正
        if (attacker.job == 26) {
            // Job 26 attackers never land below 35 before the random spread. A result under 35 is
            // replaced by 35 plus random(-10, 20).
            if (damage < 35) {
                damage = 35 + (GCanvas.random(-10, 20));
            }
        }

        // Any result still under 15 is replaced by 15 plus random(-5, 5).
        if (damage < 15) {
            damage = 15 + (GCanvas.random(-5, 5));
        }

        return damage;
    }
    /** 法术伤害计算
     * @param attacker 施法者
     * @param skill 技能
     * @return 伤害 */
    private static int calcSkillDamage(Fighter attacker, SkillInfo skill) {
        // Skill damage ignores the defender and scales magic by the skill's power divided by 15.
        // For example, magic 30 and power 10 give 300 / 15 = 20, plus random(-5, 20).
        int damage = (attacker.magic * skill.power) / 15 + (GCanvas.random(-5, 20));

        return damage;
    }
    /** 检测当前有无角色可以升级了 */
    private boolean canLevelUp() {
        // Returns true as soon as any filled party slot has enough exp for its next level.
        for (int i = 0; i < 3; i++) {
            if (this.fighters[i] == null) continue;

            if (this.fighters[i].exp >= Fighter.expForLevel(this.fighters[i].level + 1)) return true;
        }

        return false;
    }
    // 百宝袋奖励解锁 每 3 级解锁一个
    private boolean canUnlockSkill() {
        // Only slots 0 and 1 are checked. A member counts when its level has reached the next
        // multiple of 3 above its starting level and is still below 16. For example, starting
        // level 5 gives 5 / 3 = 1 and a threshold of 6, so levels 6–15 count.
        int slotCount = 2;
        int interval = 3;

        for (int i = 0; i < slotCount; i++) {
            if (this.fighters[i] == null) continue;

            int baseLv = startLevels[i]; // 初始等级
            int lv2 = baseLv / interval;

            if (this.fighters[i].level >= interval * (lv2 + 1) && this.fighters[i].level < 16) {
                return true;
            }
        }

        return false;
    }
}
