package app.core;

import javax.microedition.rms.RecordStore;

import app.text.GCanvas;

/**
 * Opens the record store and reads the saved settings. Record 1 holds the settings (byte 0 the
 * music gain, byte 1 the activation flag); later records hold saved games.
 */
public final class Loader {
    public static final String STORE = "battle";
    public static byte[] settings = { 100, 0 };
    public static boolean activated;
    public static RecordStore store;

    public static void init() {
        try {
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(settings, 0, settings.length);
            }
            settings = store.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GCanvas.soundGain = settings[0];
        activated = settings[1] != 0;
    }

    public static void save() {
        activated = settings[1] != 0;
        try {
            store.setRecord(1, settings, 0, settings.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
