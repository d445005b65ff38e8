package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import unity.Phone;

public class MyDog2Test {
    // the demo gate stands first; its right soft key starts the game, whose loop then loads
    @Test
    public void gateThenGameLoads() throws Exception {
        Phone.launch(4, Collections.<String, String>emptyMap());
        Phone.waitFor("the demo gate", () -> Phone.current() instanceof AppMidlet.SplashCanvas, 5000);
        Phone.pause(1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the game screen", () -> Phone.current() instanceof GameScreen, 5000);
        GameScreen game = (GameScreen) Phone.current();
        Phone.waitFor("the loading past its first state", () -> game.getCurrentState() != 0, 5000);
        assertEquals(1, game.getCurrentState());
    }
}
