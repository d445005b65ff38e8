/*
 * Launches the game with an operator attribute added, registers a player with a one-letter name,
 * and plays a career match from the main menu. It then submits that match's score from the online
 * menu. It checks the rank message and the high scores list that shows the registered name with
 * the score.
 */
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
    public void aRegisteredPlayerSubmitsTheScoreOfTheMatchesFromTheOnlineMenu() throws Exception {
        // Phone.operator() supplies the deployment's attributes, and the added operator community
        // attribute turns on the online menu and registration prompt checked below.
        Map<String, String> operator = Phone.operator();
        operator.put("OPERATORCOMMUNITY", "CNG");
        Pool.launch(operator);
        Pool.press('5', Pool.SOUND);
        Pool.press(Phone.SOFT_RIGHT, Pool.SCORES);
        Pool.waitShown("You are not registered yet. Register on Online (CNG) Play offline");
        // The pause lets the prompt settle before FIRE opens registration. The '5' is tapped once
        // and the later pause commits it, so the name shown next is J.
        Phone.pause(1500);
        Phone.press(Phone.FIRE);
        Phone.press('5');
        Phone.pause(1200);
        Phone.press(Phone.SOFT_LEFT);
        Pool.waitShown("J");
        Pool.press(Phone.SOFT_LEFT, Pool.SPLASH_LOGO);
        Pool.press('5', Pool.SPLASH_TITLE);
        Pool.press('5', Pool.MAIN);
        // a career match won 2-0: its score is the player's
        Pool.choose("Career", 28);
        Pool.choose("New game", 22);
        Phone.press(Phone.FIRE);
        Pool.frameTo(0);
        Pool.frameTo(0);
        Pool.waitScreen(28);
        Pool.press(Phone.SOFT_RIGHT, Pool.MAIN);
        Pool.choose("Online (CNG)", Pool.SCORES);
        Pool.waitShown("Online (CNG) Rankings Rate this game Recommend to a friend Submit score");
        // Three DOWN presses move from Rankings, the first entry, to Submit score, the fourth.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // With one registered player the submitted score ranks 1 of 1, and the rankings then list
        // J with 1000.
        Pool.waitShown("Rank 1 of 1");
        Phone.press(Phone.SOFT_LEFT);
        Pool.waitShown("Online (CNG) Rankings");
        Phone.press(Phone.FIRE);
        Pool.waitShown("High scores 1\u00a0J 1000");
    }
}
