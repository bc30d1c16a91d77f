package battle;

import java.io.IOException;

import app.text.TextView;

/**
 * The game's images and texts. Each image pack reads from the folder of the set loaded into it:
 * the title and the game put different images under the same icon ids.
 */
public final class Assets {
    /** Battle images. */
    public static final ImagePack images = new ImagePack("battle");
    public static final ImagePack icons = new ImagePack("title");
    /** Interface pieces and the scene's sprites and stage backgrounds. */
    public static final ImagePack sprites = new ImagePack("ui");
    /** The on-screen keypad. */
    public static final ImagePack backgrounds = new ImagePack("pad");
    public static final TextPack texts = new TextPack();

    public static String[] labels;
    public static String[] partyNames;
    public static TextView infoText;
    public static TextView hintText;
    public static TextView creditText;
    public static TextView scoreText;

    /** Set 0: keypad and interface; set 1: title; set 2: texts and the help screen. */
    public static void load(final int set) throws IOException {
        switch (set) {
            case 0:
                backgrounds.select(0);
                sprites.select(2);
                break;
            case 1:
                icons.load("title");
                icons.select(7);
                break;
            case 2:
                open();
                labels = texts.lines(4);
                partyNames = texts.lines(5);
                infoText = helpText(0);
                hintText = helpText(1);
                creditText = helpText(2);
                scoreText = helpText(3);
                close();
                break;
        }
    }

    private static TextView helpText(final int id) throws IOException {
        final TextView view = new TextView();
        view.load(texts.get(id));
        view.layout(286, ListLayout.viewHeight);
        return view;
    }

    /** The game's icons replace the title's. */
    public static void loadMenu() {
        icons.load("game");
    }

    /** Back on the title: the title's icons, and nothing of the game or a battle. */
    public static void unload() {
        icons.load("title");
        images.clear();
        sprites.clear();
        Fighter.sharedImage.clear();
    }

    /** The keypad is drawn every frame: keep it loaded. */
    public static void prepare() {
        backgrounds.load("pad");
    }

    /** A new stage drops the sprites and background of the last one. */
    public static void prepareStage() {
        sprites.clear();
    }

    public static void loadBattleAssets() {
        images.load("battle");
        icons.load("game");
    }

    public static void releaseBattleAssets() {
        images.clear();
    }

    public static void open() throws IOException {
        texts.open();
    }

    public static void close() {
        texts.close();
    }
}
