package battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingCheckLogoTitle() throws Exception {
        GameRun.start();
        GameRun.toTitle();
        assertEquals(2, MainScreen.currentScene);
    }
}
