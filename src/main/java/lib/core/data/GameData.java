package lib.core.data;

/**
 * The script's variables. values[1] holds the last choice on a form, values[2] the last amount
 * picked, and values[7] the story's progress.
 */
public final class GameData {
    public static int[] values = new int[32];
}
