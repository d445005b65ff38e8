package app.game;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

import unity.Phone;

/** The score submit of the online menu, under the CNG deployment (its own JVM: its own attributes). */
public class PoolSubmitTest {
    @After
    public void stop() {
        Pool.stop();
    }

    @Test
    public void aRegisteredPlayerSubmitsTheScoreFromTheOnlineMenu() throws Exception {
        Map<String, String> operator = Phone.operator();
        operator.put("OPERATORCOMMUNITY", "CNG");
        Pool.launch(operator);
        Pool.press('5', Pool.SOUND);
        Pool.press(Phone.SOFT_RIGHT, Pool.SCORES);
        Pool.waitShown("You are not registered yet. Register on Online (CNG) Play offline");
        Phone.pause(1500);
        Phone.press(Phone.FIRE);
        Phone.press('5');
        Phone.pause(1200);
        Phone.press(Phone.SOFT_LEFT);
        Pool.waitShown("J");
        Pool.press(Phone.SOFT_LEFT, Pool.SPLASH_LOGO);
        Pool.press('5', Pool.SPLASH_TITLE);
        Pool.press('5', Pool.MAIN);
        Pool.choose("Online (CNG)", Pool.SCORES);
        Pool.waitShown("Online (CNG) Rankings Rate this game Recommend to a friend Submit score");
        HighScores.playTime = 700;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Pool.waitShown("Rank 1 of 1");
    }
}
