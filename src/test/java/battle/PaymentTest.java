/*
 * Drives the payment gate on one running game whose tests must run in name order: test a leaves
 * the game back at the prompt, scene 120, and test b pays from there. The exit tests reuse
 * toPrompt to reach the same prompt in a fresh run.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Loader;
import app.text.Payment;
import lib.core.data.GameData;

/** The payment gate at the trial's end: unpaid tries come back to the prompt; a paid one goes on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
    /**
     * Each gate is followed by a set of v1, so GameData value 1 shows how far the script got: 0
     * while the first gate holds, 8 once both have passed.
     */
    static final String TRIAL = "@0\nloadStringTable 10\nstartPayment\nset v1 7\nstartPayment\nset v1 8\n";

    /** A new game whose script comes to the gate at once. */
    static void toPrompt() throws Exception {
        GameRun.start();
        GameRun.toTitle();
        GameRun.script(TRIAL);
        GameRun.key(GameRun.FIRE);
        GameRun.waitScene(120);
    }

    @BeforeClass
    public static void start() throws Exception {
        toPrompt();
    }

    @Test
    public void a_anActivationTryComesBackUnpaid() throws Exception {
        // The help text (122), then its left soft key starts an activation (121) that goes back to
        // the prompt unpaid.
        GameRun.key(GameRun.SOFT_LEFT);
        GameRun.waitScene(122);
        GameRun.key(GameRun.SOFT_LEFT);
        GameRun.waitScene(121);
        GameRun.waitFor("the dots", new GameRun.Check() {
            public boolean ok() {
                return GameRun.getInt(GameRun.mainScreen(), "dotTimer") >= 10;
            }
        });
        GameRun.waitScene(120);
        assertEquals("202", Payment.params.get("sender"));
        assertEquals(0, GameData.values[1]);
    }

    @Test
    public void b_aPaidActivationGoesOnAndIsKept() throws Exception {
        Payment.paid = true;
        GameRun.key(GameRun.FIRE);
        GameRun.waitScene(MainScreen.STATE_GAME);
        GameRun.waitFor("the story to go on", new GameRun.Check() {
            public boolean ok() {
                return GameData.values[1] == 8;
            }
        });
        assertTrue(Loader.activated);
        // The activation is kept in record 1 of the loader's store, whose second byte is expected
        // to be 49.
        assertEquals(49, RecordStore.openRecordStore(Loader.STORE, false).getRecord(1)[1]);
        // paid is static, so it is reset for any later test in the same JVM.
        Payment.paid = false;
    }
}
