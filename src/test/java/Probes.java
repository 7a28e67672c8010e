import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;

/**
 * Job tests: bodies that run inside the emulator's MIDlet class loader (see Emulator), on the game
 * that the emulator started, driving it with the phone's keys and the pointer.
 */
final class Probes {

    /**
     * These are the key codes passed to keyPressed and keyReleased. Soft key 1 is next on the save
     * screen (state 12) and the timer's key in the field.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    /** Waits until n more frames have been drawn. */
    static void frames(int n) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, so a stalled game fails after about 10 s
        // instead of hanging the test.
        int end = GameCanvasBase.frameCount + n;
        for (int i = 0; i < 1000 && GameCanvasBase.frameCount < end; i++) {
            Thread.sleep(10);
        }
        assertTrue("the game stopped drawing", GameCanvasBase.frameCount >= end);
    }

    static void hold(int key, int n) throws InterruptedException {
        GloftDOD2.canvas.keyPressed(key);
        frames(n);
        // Two frames after the release let the game see it before the next key or tap arrives.
        GloftDOD2.canvas.keyReleased(key);
        frames(2);
    }

    static void press(int key) throws InterruptedException {
        hold(key, 2);
    }

    static void tap(int x, int y) throws InterruptedException {
        GloftDOD2.canvas.pointerPressed(x, y);
        frames(2);
        GloftDOD2.canvas.pointerReleased(x, y);
        // Waits four frames so whatever the release starts has finished before the caller asserts.
        frames(4);
    }

    /** Back to the free field with the player standing at world pixel (x, y). */
    static void field(int x, int y) throws InterruptedException {
        frames(2);
        // Up to ten presses: soft key 1 leaves the save screen (12) and fire dismisses a message,
        // until the field (16) runs with no event left.
        for (int i = 0; i < 10 && (GameState.state != 16 || GameState.activeEventCount() > 0); i++) {
            press(GameState.state == 12 ? SOFT1 : FIRE);
        }
        assertEquals(16, GameState.state);
        assertEquals(0, GameState.activeEventCount());
        // Positions hold 8 fraction bits, so world pixel 160 is stored as 160 << 8 = 40960. px and
        // py shift it back.
        GameState.player.x = x << 8;
        GameState.player.y = y << 8;
        frames(3);
    }

    static int px() {
        return GameState.player.x >> 8;
    }

    static int py() {
        return GameState.player.y >> 8;
    }

    static void starts() throws Exception {
        frames(3);
        assertEquals(16, GameState.state);
        assertEquals(0, GameState.battleState);
        assertNotNull(GameState.player);
        assertEquals(1, GameState.inputFlags & 1);
        assertEquals(640, SoundManager.getLayerWidth(0));
        int count = GameCanvasBase.frameCount;
        frames(5);
        assertTrue(GameCanvasBase.frameCount > count);
    }

    static void walks() throws Exception {
        field(160, 160);
        hold(RIGHT, 10);
        // Ten frames of walking from x 160 must pass x 190, which is at least 30 pixels, and y
        // must not change.
        assertTrue("right key walks right", px() > 190);
        assertEquals(160, py());
        field(300, 160);
        int scroll = SoundManager.getScrollX(0);
        hold(RIGHT, 15);
        assertTrue("the view scrolls with the player", SoundManager.getScrollX(0) > scroll);
        // Sixty frames left from about x 300 reach the left border, so the scroll must end back at
        // 0.
        hold(LEFT, 60);
        assertTrue("the border wall stops him", px() >= 16 && px() < 40);
        assertEquals("the view stays in the level", 0, SoundManager.getScrollX(0));
        field(200, 300);
        hold(DOWN, 20);
        assertTrue("wall A (y 320..336) stops him", py() < 336);
    }

    static void doorAndGateShowTheirMessages() throws Exception {
        field(112, 500);
        hold(UP, 20);
        assertTrue("walking into the door fires its event", GameState.activeEventCount() > 0);
        assertEquals(12, GameState.battleState);
        // The saved y shows the message holds him: five frames of up must leave it unchanged.
        int y = py();
        hold(UP, 5);
        assertEquals("the message holds the player", y, py());
        press(FIRE);
        assertEquals(0, GameState.activeEventCount());
        assertEquals(0, GameState.battleState);
        hold(DOWN, 10);
        assertTrue("he walks on", py() > y);
        // the gate fires while he stands inside; dismissing its message puts him back out
        field(592, 280);
        hold(DOWN, 12);
        assertTrue("standing in the gate fires its event", GameState.activeEventCount() > 0);
        press(FIRE);
        assertTrue("he is put back out", py() < 304);
    }

    static void npcWalksAndTalks() throws Exception {
        field(200, 800);
        Actor npc = Actor.findById(10);
        int x = npc.x, y = npc.y;
        frames(60);
        assertTrue("the NPC walks its route", npc.x != x || npc.y != y);
        // Placing the player 20 pixels below the NPC puts him where fire talks to it.
        GameState.player.x = npc.x;
        GameState.player.y = npc.y + (20 << 8);
        frames(2);
        press(FIRE);
        assertEquals("talking holds the NPC", 1, GameState.gameMode);
        assertEquals(10, GameState.activeNpcId);
        x = npc.x;
        y = npc.y;
        // Twenty frames with no movement show that talking stops the route, not just slows it.
        frames(20);
        assertEquals(x, npc.x);
        assertEquals(y, npc.y);
        press(FIRE);
        assertEquals(0, GameState.gameMode);
        assertEquals(0, GameState.activeEventCount());
        // reaching its target while its route is gone, the NPC stops there; then it walks on
        int route = npc.params[15];
        npc.params[15] = 99;
        npc.params[10] = npc.x >> 8;
        npc.params[11] = npc.y >> 8;
        npc.setState(1);
        frames(3);
        assertEquals("without its route the NPC stands", 0, npc.params[9]);
        GameState.queueEvent(120, 10, route, -1, -1);
        // of five NPCs queued as spawn candidates, one is activated
        Actor.clearSpawnQueue();
        Actor[] queued = new Actor[5];
        int activated = 0;
        for (int i = 0; i < 5; i++) {
            // Only slots 0, 1 and 17 of the 23 are set; the rest stay 0.
            int[] data = new int[23];
            data[0] = 4;
            data[1] = 70 + i;
            data[17] = 9;
            queued[i] = Actor.create(2, data);
        }
        Actor.flushSpawnQueue();
        for (int i = 0; i < 5; i++) {
            // The sum of params[18] counts the activated candidates. Unlinking each one keeps them
            // out of later probes.
            activated += queued[i].params[18];
            queued[i].unlink();
        }
        assertEquals("one in five queued NPCs is activated", 1, activated);
    }

    static void touchWalksToThePoint() throws Exception {
        field(120, 200);
        int sx = GameState.player.screenX, sy = GameState.player.screenY;
        // From a start at (120, 200), adding (100, 60) to his screen position aims at world (220,
        // 260). The tolerance is 12 pixels in x and 32 in y.
        tap(sx + 100, sy + 60);
        frames(40);
        assertTrue("walked right to the tap", Math.abs(px() - 220) < 12);
        assertTrue("walked down to the tap", Math.abs(py() - 260) < 32);
        // the cursor's clip (2 frames of 250 ms) runs at the game's pace, not once per actor
        SoundManager cursor = new SoundManager(GameState.spriteTable[11], 0, 0), shown = GameState.cursorAnim;
        // A fresh clip replaces the cursor's own and is put back below, so the field's cursor is
        // left as it was.
        GameState.cursorAnim = cursor;
        int time = GameCanvasBase.totalTime;
        cursor.startClip(34, 1);
        frames(3);
        // Either the clip has not stepped yet or at least 250 ms of game time passed. A step any
        // sooner would mean it ran faster than the game.
        assertTrue("the cursor keeps the game's pace", cursor.getFrame() == 0 || GameCanvasBase.totalTime - time >= 250);
        GameState.cursorAnim = shown;
    }

    /** Picking up an item removes it and opens the save screen; next saves, load and delete act. */
    static void pickupAndSave() throws Exception {
        field(160, 160);
        Actor first = Actor.findById(40), second = Actor.findById(41);
        GameState.player.x = first.x;
        // Standing 16 pixels below the item puts it within reach of fire.
        GameState.player.y = first.y + (16 << 8);
        frames(3);
        press(FIRE);
        assertEquals("a pickup opens the save screen", 12, GameState.state);
        assertEquals("the item left the field", -1, first.listIndex);
        GloftDOD2.canvas.keyPressed(SOFT1);
        GloftDOD2.canvas.keyReleased(SOFT1);
        frames(3);
        assertEquals("next returns to the field", 16, GameState.state);
        assertNotNull(GameCanvasBase.readRecords("progress"));
        // This puts him where he stood when the save was written, so savedX and savedY are the
        // saved spot.
        field(first.x >> 8, (first.y >> 8) + 16);
        int savedX = px(), savedY = py();
        GameState.player.x = second.x;
        GameState.player.y = second.y + (16 << 8);
        frames(3);
        press(FIRE);
        assertEquals(12, GameState.state);
        assertEquals(-1, second.listIndex);
        // On the save screen, down then fire picks load; further below, up then fire picks delete.
        hold(DOWN, 2);
        press(FIRE);
        assertEquals("load returns to the field", 16, GameState.state);
        assertTrue("load puts the player back", Math.abs(px() - savedX) < 24 && Math.abs(py() - savedY) < 24);
        assertTrue("the second item is back", second.listIndex != -1);
        // The first item was picked up before the save, so loading keeps it gone.
        assertEquals(-1, first.listIndex);
        // delete, then load is refused and the screen stays
        GameState.changeState(12);
        frames(2);
        hold(UP, 2);
        press(FIRE);
        assertNull(GameCanvasBase.readRecords("progress"));
        hold(DOWN, 2);
        press(FIRE);
        assertEquals("loading nothing is refused", 12, GameState.state);
        press(SOFT1);
        // an item with no sprite slot (-1) stands in the field and fires its event
        field(300, 160);
        Actor item = Actor.create(new int[] {16, 80, 300, 150, 1, -1, 0, 1, 0, 1, 0, 0, -1, 0, 1});
        Actor.updateStates();
        frames(3);
        press(FIRE);
        assertTrue("the item fires its event", GameState.activeEventCount() > 0);
        press(FIRE);
        // Unlinking keeps the extra item out of later probes.
        item.unlink();
    }

    /** A tap on an item beside the player picks it up; on one out of his reach he walks to it. */
    static void tapOnAnItemInteracts() throws Exception {
        field(160, 160);
        Actor item = Actor.findById(41);
        // Standing 150 pixels below the item is out of reach, so the first tap walks him toward it
        // instead of picking it up.
        field(item.x >> 8, (item.y >> 8) + 150);
        tap(item.screenX, item.screenY);
        frames(20);
        assertEquals(16, GameState.state);
        assertTrue("he walks to it", py() < (item.y >> 8) + 60);
        tap(item.screenX, item.screenY);
        assertEquals("a tap on it beside him picks it up", 12, GameState.state);
        assertEquals(-1, item.listIndex);
        press(SOFT1);
    }

    /** Taps dismiss a message and press the save screen's buttons: next, delete and load. */
    static void tapsPressTheScreensButtons() throws Exception {
        field(160, 160);
        press(SOFT1);
        assertTrue(GameState.activeEventCount() > 0);
        tap(180, 100);
        assertEquals("a tap dismisses the message", 0, GameState.activeEventCount());
        GameState.changeState(12);
        frames(2);
        // The offset (40, 45) from the next button's origin lands inside the button.
        tap(Strings.nextButtonX + 40, Strings.nextButtonY + 45);
        assertEquals("next saves and returns to the field", 16, GameState.state);
        assertNotNull(GameCanvasBase.readRecords("progress"));
        field(160, 160);
        GameState.changeState(12);
        frames(2);
        // the first two releases on the list only select (TouchButtons' skip count after a layout)
        for (int i = 0; i < 3; i++) {
            tap(180, 289);
        }
        assertNull("delete removes the progress", GameCanvasBase.readRecords("progress"));
        tap(180, 347);
        assertEquals("load with nothing saved is refused", 12, GameState.state);
        tap(Strings.nextButtonX + 40, Strings.nextButtonY + 45);
        assertEquals(16, GameState.state);
    }

    static void timerCountsAndFiresOnItsKey() throws Exception {
        field(160, 160);
        int value = GameState.timerValue;
        frames(3);
        // Three frames are enough for the timer value to change.
        assertTrue("the timer counts down", GameState.timerValue != value);
        press(SOFT1);
        assertTrue("its key fires its event", GameState.activeEventCount() > 0);
        assertEquals(12, GameState.battleState);
        press(FIRE);
        assertEquals(0, GameState.activeEventCount());
    }

    /** The clip plays while the field runs (timed end: for its length), stops while the game is paused (an audio thread waits), and plays on resume. */
    static void soundPlaysUntilPaused() throws Throwable {
        field(160, 160);
        File sink = new File("target/sound.raw");
        long size = sink.length();
        // 2.5 s of field play must make the output file grow.
        Thread.sleep(2500);
        assertTrue("the field's clip is written to the sound stand-in", sink.length() > size);
        // timed end: a clip played once counts as playing for its length, 1 s
        EngineProbes.hold();
        // Through reflection, a new clip length table and new start times per channel are
        // installed, so the timed end starts from zero.
        EngineProbes.field(SoundManager.class, "clipLength").set(null, new int[1]);
        EngineProbes.field(SoundManager.class, "startTimes").set(null, new long[Config.SOUND_CHANNELS]);
        Config.SOUND_TIMED_END = true;
        try {
            SoundManager.loadSound("/snd", 0);
            EngineProbes.free();
            SoundManager.queuePlay(1, 0, 1, 100, 0);
            frames(2);
            assertTrue("timed end: the clip plays for its length", SoundManager.isChannelPlaying(1));
        } finally {
            Config.SOUND_TIMED_END = false;
            GameCanvasBase.paused = false;
        }
        GloftDOD2.instance.pauseApp();
        // what the stand-in had taken in before the pause drains at its pace
        for (int i = 0; i < 8 && size != sink.length(); i++) {
            size = sink.length();
            Thread.sleep(1500);
        }
        assertEquals("paused: no sound", size, sink.length());
        int count = GameCanvasBase.frameCount;
        // A second with no new frames shows that the draw loop is held as well.
        Thread.sleep(1000);
        assertEquals("paused: no frames", count, GameCanvasBase.frameCount);
        GloftDOD2.instance.startApp();
        frames(5);
        Thread.sleep(2500);
        assertTrue("resumed: the clip plays again", sink.length() > size);
        // an audio thread that waits while the game is paused idles, and resume wakes it
        GloftDOD2.instance.pauseApp();
        Field audio = EngineProbes.field(SoundManager.class, "audioThread");
        // A separate SoundManager runnable is set as the audio thread so its CPU time can be
        // measured.
        Thread thread = new Thread(new SoundManager());
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        audio.set(null, thread);
        Config.SOUND_THREAD = Config.SOUND_THREAD_PAUSE = true;
        Config.SOUND_NO_PAUSE_WAIT = false;
        try {
            thread.start();
            Thread.sleep(100);
            long used = cpu.getThreadCpuTime(thread.getId());
            Thread.sleep(500);
            // Under 50 ms of CPU (50,000,000 ns) across 500 ms means the thread waits rather than
            // spins.
            assertTrue("paused: the audio thread waits", cpu.getThreadCpuTime(thread.getId()) - used < 50000000L);
            GloftDOD2.instance.startApp();
            frames(2);
            assertNotEquals("resumed: the audio thread runs", Thread.State.WAITING, thread.getState());
        } finally {
            // Clears the slot and joins for at most 1 s, then sets the flags back to the values
            // the other probes use.
            audio.set(null, null);
            thread.join(1000);
            Config.SOUND_THREAD = Config.SOUND_THREAD_PAUSE = false;
            Config.SOUND_NO_PAUSE_WAIT = true;
        }
    }
}
