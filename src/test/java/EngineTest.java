/*
 * Runs the engine checks by handing a probe class name and a method name to Emulator.run, so each
 * JUnit method here only chooses which body in EngineProbes or SpriteProbes runs. Every test
 * declares Throwable because a failing probe surfaces as whatever Emulator.run throws.
 */
import org.junit.Test;

/** The engine parts: GameCanvasBase, Sprite, SoundManager, TouchButtons (bodies in EngineProbes, SpriteProbes). */
public class EngineTest {

    @Test
    public void packsReadAsTheirTablesSay() throws Throwable {
        // The second string must equal the probe method's name, and the compiler does not check
        // it, so a rename on either side has to be made on both.
        Emulator.run("EngineProbes", "packs");
    }

    @Test
    public void deserializeReadsEachArrayType() throws Throwable {
        Emulator.run("EngineProbes", "deserializes");
    }

    @Test
    public void mathGivesStepsAnglesAndRoots() throws Throwable {
        Emulator.run("EngineProbes", "math");
    }

    @Test
    public void stringsComeFromMimeTableAndTextSets() throws Throwable {
        Emulator.run("EngineProbes", "strings");
    }

    @Test
    public void keysMapToPressedHeldReleased() throws Throwable {
        Emulator.run("EngineProbes", "keys");
    }

    @Test
    public void recordsRoundTrip() throws Throwable {
        Emulator.run("EngineProbes", "records");
    }

    @Test
    public void animationStepsRepeatsAndLoops() throws Throwable {
        Emulator.run("EngineProbes", "animation");
    }

    @Test
    public void tileLayersClampOrWrapAndDraw() throws Throwable {
        Emulator.run("EngineProbes", "layers");
    }

    @Test
    public void touchMapsToWorldAndBack() throws Throwable {
        Emulator.run("EngineProbes", "touchMapping");
    }

    @Test
    public void touchButtonsSendKeys() throws Throwable {
        Emulator.run("EngineProbes", "touchKeys");
    }

    @Test
    public void spriteDecodesItsTables() throws Throwable {
        // From here on the bodies come from SpriteProbes rather than EngineProbes.
        Emulator.run("SpriteProbes", "decodes");
    }

    @Test
    public void spriteDrawsFramesWhereAsked() throws Throwable {
        Emulator.run("SpriteProbes", "drawsFrames");
    }

    @Test
    public void spriteFlipMirrors() throws Throwable {
        Emulator.run("SpriteProbes", "flips");
    }

    @Test
    public void fontMeasuresAndWraps() throws Throwable {
        Emulator.run("SpriteProbes", "font");
    }
}
