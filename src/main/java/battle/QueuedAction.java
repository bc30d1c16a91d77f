package battle;

/**
 * One item in the bag: it restores amount hp and param percent of the mp, uses times.
 */
public final class QueuedAction {
    public int kind;
    public int amount;
    public int param;
    public int uses;

    public QueuedAction(final int kind) {
        this.kind = kind;
        this.amount = GameConfig.ITEMS[kind][0];
        this.param = GameConfig.ITEMS[kind][1];
        this.uses = GameConfig.ITEMS[kind][2];
    }
}
