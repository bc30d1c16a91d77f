package app.script;

import java.util.Hashtable;

import lib.core.data.GameData;

/**
 * The script commands: each public hook of MainScreen is one command, with its arguments, beside
 * the commands of the script language itself.
 */
public final class ScriptHost {
    /** Name to command number. */
    public static Hashtable commands;
    /** The player that runs the game's script. */
    public static ScriptPlayer player;

    static final String[] NAMES = {
        // the language
        "set", "add", "if", "goto", "wait", "end",
        // MainScreen's hooks
        "stopScript", "pauseScript", "restartScript", "startFunction", "loadStringTable", "startStage",
        "showMessage", "confirmLabel", "showOptions", "openForm", "transitionTo", "updateSprite",
        "addSpriteWithLayer", "addSpriteFull", "removeSprite", "setSpriteFrame", "setSpritePos",
        "setSpriteAlpha", "setLayersVisible", "setSpriteFlag", "removeLayer", "openAmountScreen", "showItem",
        "removeSpriteAt", "setOverlay", "setSpriteVisible", "moveLayer", "setSpriteTile", "setOverlayFlag",
        "showScreen", "setCamera", "setSoundOn", "setLooping", "setSceneLevel", "setFastForward", "setAutoRun",
        "setLocked", "setKey", "setScale", "setRect", "setOffset", "setGameEnabled", "startMission",
        "setMenuIndex", "clearPaused", "unfreezeHud", "requestRefresh", "requestSave", "startPayment", "spriteCount" };

    public static void init() {
        commands = new Hashtable();
        for (int i = 0; i < NAMES.length; i++) commands.put(NAMES[i], new Integer(i));
        GameData.values = new int[GameData.values.length];
    }
}
