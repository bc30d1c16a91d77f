package battle;

import org.junit.Test;

/** The title's more-games entry shows the closing screen, asks for the website and ends the game. */
public class MoreGamesEntryTest {
    @Test
    public void entryEnds() throws Exception {
        GameRun.start();
        GameRun.toTitle();
        GameRun.keys(GameRun.DOWN, 2);
        GameRun.key(GameRun.FIRE);
        GameRun.waitScene(125);
        GameRun.waitForWebsiteAndEnd();
    }
}
