import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {

    /** Splash and loading pages end at the sound prompt, with the text table and fonts loaded. */
    @Test
    public void bootReachesTheSoundPrompt() {
        Game.boot();
        // Screen 10 is the sound prompt, where booting ends.
        Game.waitScreen(10);
        assertNotEquals("", GameBase.getText(356));
        assertNotNull(((Object[]) Game.get("fonts"))[0]);
    }
}
