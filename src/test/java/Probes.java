import static org.junit.Assert.*;

/** Test bodies run inside the emulator's MIDlet class loader (see Emulator). */
final class Probes {

    /** Waits until n more frames have been drawn. */
    static void frames(int n) throws InterruptedException {
        int end = GameCanvasBase.frameCount + n;
        for (int i = 0; i < 1000 && GameCanvasBase.frameCount < end; i++) {
            Thread.sleep(10);
        }
        assertTrue("the game stopped drawing", GameCanvasBase.frameCount >= end);
    }

    static void starts() throws Exception {
        frames(5);
        assertEquals(16, GameState.state);
        assertNotNull(GameState.player);
        System.out.println("player " + GameState.player.x + "," + GameState.player.y);
    }
}
