package battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.text.GCanvas;

/**
 * A party member or an enemy in battle. Its action runs for a number of ticks: an attack or a
 * gadget raises attackReady when it lands, and action 9 collapses the fighter.
 */
public final class Fighter {
    /** The fighters' bodies, /fighter/id.png. */
    public static final ImagePack sharedImage = new ImagePack("fighter");

    /**
     * Per id: hp, mp, attack, defense, magic, speed, exp, gold, job, resistance (0 halves physical
     * hits). Ids 0..2 are the party, 18..20 the bosses.
     */
    static final int[][] STATS = {
        { 160, 30, 44, 36, 30, 12, 0, 0, 0, 1 }, { 130, 50, 36, 30, 42, 16, 0, 0, 1, 1 }, { 200, 20, 52, 40, 18, 8, 0, 0, 2, 1 },
        { 60, 0, 28, 40, 0, 6, 30, 10, 10, 1 }, { 70, 0, 29, 41, 0, 9, 34, 12, 10, 1 }, { 80, 0, 30, 42, 0, 7, 38, 15, 11, 0 },
        { 90, 0, 31, 43, 0, 10, 42, 18, 11, 1 }, { 100, 0, 32, 44, 0, 11, 46, 20, 12, 1 }, { 110, 0, 33, 45, 0, 9, 50, 24, 12, 0 },
        { 120, 0, 34, 46, 0, 12, 54, 28, 13, 1 }, { 130, 0, 35, 47, 0, 13, 58, 30, 13, 1 }, { 140, 0, 36, 48, 0, 10, 62, 34, 14, 0 },
        { 150, 0, 37, 49, 0, 14, 66, 38, 14, 1 }, { 160, 0, 38, 50, 0, 15, 70, 40, 15, 1 }, { 170, 0, 39, 51, 0, 12, 74, 45, 15, 0 },
        { 180, 0, 40, 52, 0, 16, 78, 50, 16, 1 }, { 190, 0, 41, 53, 0, 17, 82, 55, 16, 1 }, { 200, 0, 42, 54, 0, 14, 86, 60, 17, 0 },
        { 350, 0, 44, 48, 0, 10, 150, 200, 26, 1 }, { 380, 0, 40, 50, 0, 11, 180, 260, 25, 1 }, { 400, 0, 34, 46, 0, 9, 240, 400, 24, 0 } };

    public int id;
    public int level;
    public int hp, mp;
    public int attack, defense, magic, speed, resistance;
    /** Experience held (party) or given (enemy). */
    public int exp;
    public int moneyReward;
    public int job;
    /** Courage points to spend in the status screen. */
    public int courage;
    public int hpBonus;
    public int width = 40, height = 48;
    public int offsetX, offsetY;
    public boolean alive = true;
    public int state;
    public int buff = -1;
    public int buffTime;
    public boolean attackReady;
    public boolean showEffect;
    public boolean defending, hidden;
    public int counter;

    private int tick, length, skill, pose, poseTime;
    private int homeX, homeY, aimX, aimY;

    public Fighter(final GameConfig game, final int id, final int level) {
        this.id = id;
        final int[] s = STATS[id];
        this.attack = s[2];
        this.defense = s[3];
        this.magic = s[4];
        this.speed = s[5];
        this.exp = s[6];
        this.moneyReward = s[7];
        this.job = s[8];
        this.resistance = s[9];
        this.level = 1;
        while (this.level < level) grow();
        this.hp = maxHp();
        this.mp = maxMp();
        if (id < 3) this.exp = expForLevel(this.level);
    }

    /** Experience a member needs in all to reach level n. */
    public static int expForLevel(final int n) {
        return 10 * n * (n - 1);
    }

    public final int maxHp() {
        return STATS[this.id][0] * (4 + this.level) / 5 + this.hpBonus;
    }

    public final int maxMp() {
        final int mp = STATS[this.id][1] * (4 + this.level) / 5;
        return mp > 0 ? mp : 1;
    }

    private void grow() {
        this.level++;
        this.attack += STATS[this.id][2] / 8 + 1;
        this.defense += STATS[this.id][3] / 8 + 1;
        this.magic += STATS[this.id][4] / 8;
        this.speed += 1;
    }

    /** One level up: stats grow, hp and mp are full again, and 3 courage points are given. */
    public final void levelUp() {
        grow();
        this.courage += 3;
        this.hp = maxHp();
        this.mp = maxMp();
    }

    public final void setAction(final byte action) {
        setAction(action, this.skill, action == 4 ? 13 : action == 10 ? 16 : action == 9 ? 6 : action == 5 ? 4 : 0);
    }

    /**
     * 0 at rest, 3 ready in battle, 4 attack, 5 wind-up, 10 gadget, 1 hit by a gadget, 2 stunned by
     * one, 9 collapse.
     */
    public final void setAction(final byte action, final int skill, final int ticks) {
        this.state = action;
        this.skill = skill;
        this.length = ticks;
        this.tick = 0;
        this.offsetX = this.offsetY = 0;
        this.showEffect = action == 10 || action == 1 || action == 2;
        if (action != 9 && this.hp > 0) this.alive = true;
    }

    public final void prepare() {
        setAction((byte) 5);
    }

    public final void tick() {
        if (this.poseTime > 0) this.poseTime--;
        if (this.length == 0) return;
        this.tick++;
        // enemies lunge left, members right; the blow lands halfway
        final int dir = this.id < 3 ? -1 : 1;
        switch (this.state) {
            case 4:
                this.offsetX = dir * 6 * (this.tick <= 6 ? this.tick : 12 - this.tick);
                if (this.tick == 6) this.attackReady = true;
                break;
            case 10:
                if (this.tick == 8) this.attackReady = true;
                break;
            case 1:
            case 2:
                this.offsetX = (this.tick % 2) * 4 - 2;
                break;
            case 9:
                this.offsetY = -this.tick * 4;
                break;
        }
        if (this.tick >= this.length) {
            this.length = 0;
            this.offsetX = this.offsetY = 0;
            this.showEffect = false;
            if (this.state == 9) {
                this.alive = false;
            } else if (this.state != 0) {
                this.state = 3;
            }
        }
    }

    public final void moveTo(final int x, final int y) {
        this.homeX = x;
        this.homeY = y;
    }

    public final void aimAt(final int x, final int y) {
        this.aimX = x;
        this.aimY = y;
    }

    /** Pose 0 is the hurt flash, held for the given ticks. */
    public final void setPose(final byte pose, final int ticks) {
        this.pose = pose;
        this.poseTime = ticks;
    }

    public final void setSkill(final int skill) {
        this.skill = skill;
    }

    /** Gives buff kind for the given rounds. */
    public final void setRange(final int kind, final int rounds) {
        this.buff = kind;
        this.buffTime = rounds;
    }

    /** An item restores this much hp. */
    public final void setAmount(final int amount) {
        this.hp = Math.min(maxHp(), this.hp + amount);
        if (this.hp > 0) this.alive = true;
    }

    /** An item restores this percent of the mp. */
    public final void setRate(final int rate) {
        this.mp = Math.min(maxMp(), this.mp + maxMp() * rate / 100);
    }

    public final void drawBody(final Graphics g, final int x, final int y) {
        if (this.hidden) return;
        final Image body = sharedImage.select(this.id);
        this.width = body.getWidth();
        this.height = body.getHeight();
        if (this.poseTime > 0 && this.poseTime % 2 == 1) return;
        g.drawImage(body, x - this.offsetX, y - this.offsetY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** A member's body, and the mark of a buff over any fighter. */
    public final void drawStatus(final Graphics g, final int x, final int y) {
        if (this.id < 3) drawBody(g, x, y);
        if (this.buff >= 0) {
            g.setColor(this.buff == 2 ? 0x808080 : this.buff == 0 ? 0xff4000 : 0x2080ff);
            g.fillArc(x - 4 - this.offsetX, y - this.height - 12, 8, 8, 0, 360);
        }
    }

    public final void drawBar(final int x, final int y) {
        final Graphics g = GCanvas.graphics;
        g.setColor(0x400000);
        g.fillRect(x - 15, y + 2, 30, 3);
        g.setColor(0xff2020);
        g.fillRect(x - 15, y + 2, 30 * this.hp / maxHp(), 3);
    }

    /** The gadget's flash at the point aimed at. */
    public final void drawEffect(final Graphics g) {
        g.setColor(this.skill % 2 == 0 ? 0xffe040 : 0x40c0ff);
        final int r = 6 + this.tick * 2;
        g.drawArc(this.aimX - r, this.aimY - r, r * 2, r * 2, 0, 360);
        g.drawLine(this.homeX, this.homeY, this.aimX, this.aimY);
    }

    public static void drawShadow(final Graphics g, final int x, final int y) {
        g.setColor(0x303030);
        g.fillArc(x - 18, y - 4, 36, 8, 0, 360);
    }
}
