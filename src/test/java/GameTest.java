/*
 * Drives whole-game scenarios by naming a static method of Probes for Emulator.run. Each Probes
 * body steers the running game with key presses, pointer taps and frame waits. Every body except
 * starts first calls Probes.field to bring the game back to the free field.
 */
import org.junit.Test;

/** One test a job of the game, each run on the game that the emulator started. */
public class GameTest {

    @Test
    public void startsInTheField() throws Throwable {
        Emulator.run("Probes", "starts");
    }

    @Test
    public void keysWalkThePlayerAndWallsStopHim() throws Throwable {
        Emulator.run("Probes", "walks");
    }

    @Test
    public void doorAndGateShowTheirMessagesUntilFire() throws Throwable {
        Emulator.run("Probes", "doorAndGateShowTheirMessages");
    }

    @Test
    public void npcWalksItsRouteAndTalks() throws Throwable {
        Emulator.run("Probes", "npcWalksAndTalks");
    }

    @Test
    public void tapWalksThePlayerToThePoint() throws Throwable {
        Emulator.run("Probes", "touchWalksToThePoint");
    }

    @Test
    public void pickupOpensTheSaveScreenWhichSavesLoadsAndDeletes() throws Throwable {
        Emulator.run("Probes", "pickupAndSave");
    }

    @Test
    public void tapOnAnItemInteracts() throws Throwable {
        Emulator.run("Probes", "tapOnAnItemInteracts");
    }

    @Test
    public void tapsDismissMessagesAndPressTheSaveScreensButtons() throws Throwable {
        // The probe taps the save screen's list three times, because the first two releases only
        // select before delete acts.
        Emulator.run("Probes", "tapsPressTheScreensButtons");
    }

    @Test
    public void timerCountsAndFiresOnItsKey() throws Throwable {
        Emulator.run("Probes", "timerCountsAndFiresOnItsKey");
    }

    @Test
    public void fieldPlaysItsClip() throws Throwable {
        // Beyond playback, the probe checks that pausing stops both sound output and frame
        // drawing.
        Emulator.run("Probes", "soundPlaysUntilPaused");
    }
}
