package battle;

import org.junit.Test;

/** The title's more-games entry shows the closing screen and ends the game. */
public class MoreGamesEntryTest {
    @Test
    public void entryEnds() throws Exception {
        GameRun.start();
        GameRun.toTitle();
        GameRun.keys(GameRun.DOWN, 2);
        GameRun.key(GameRun.FIRE);
        GameRun.waitScene(125);
        GameRun.waitFor("the game to end", new GameRun.Check() {
            public boolean ok() {
                return GameRun.ended();
            }
        });
    }
}
