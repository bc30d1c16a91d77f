package battle;

/**
 * One gadget (skill) slot of a party member. target: 0 an ally, 1 one enemy, 2 every enemy.
 * rangeKind and rangeSize are the buff it gives and its rounds; cost is in mp.
 */
public final class SkillInfo {
    public int id;
    public int target;
    public int rangeKind;
    public int rangeSize;
    public int cost;
    public int power;

    public SkillInfo(final int[] data) {
        this.id = data[0];
        this.target = data[1];
        this.rangeKind = data[2];
        this.rangeSize = data[3];
        this.cost = data[4];
        this.power = data[5];
    }
}
