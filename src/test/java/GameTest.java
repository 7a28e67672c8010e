import org.junit.Test;

public class GameTest {

    @Test
    public void startsInTheField() throws Throwable {
        Emulator.run("Probes", "starts");
    }
}
