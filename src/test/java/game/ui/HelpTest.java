/*
 * Opens help (text 16) from the main menu to reach the topic list (sequence 6), then opens topic
 * text 34 to reach sequence 11. It waits until the shown message equals main-font text 41, then
 * checks that each SOFT_RIGHT press steps back one menu, to the topics and then to the main menu.
 */
package game.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unity.Phone;

public class HelpTest {
    @Test
    public void helpTopicsOpenTheirPageAndBackLeadsToTheMenus() throws Exception {
        JewelPhone.toMainMenu();
        JewelPhone.choose(16);
        JewelPhone.waitFor("the help topics", () -> JewelPhone.atSequence(6), 3000);
        JewelPhone.choose(34);
        JewelPhone.waitFor("the controls page", () -> JewelPhone.atSequence(11), 3000);
        JewelPhone.waitFor("text 41", () -> GameEngine.mainFont.getText(41).equals(GameEngine.messageText.toString()), 2000);
        JewelPhone.key(Phone.SOFT_RIGHT);
        JewelPhone.waitFor("the help topics again", () -> JewelPhone.atSequence(6), 3000);
        JewelPhone.key(Phone.SOFT_RIGHT);
        JewelPhone.waitFor("the main menu again", () -> JewelPhone.atSequence(0), 3000);
    }
}
