package unnamed;

import static unnamed.MyDog2Play.press;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import unity.Phone;

// the trick course in the garden, for the trick and timed mini-game tests
final class MyDog2Tricks {
    /**
     * Reads a field of the current scene by reflection; getDeclaredField finds only fields
     * declared in GameScene itself, not inherited ones.
     */
    static Object get(String name) throws Exception {
        Field f = GameScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameScreen.world);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScene.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GameScreen.world, value);
    }

    /**
     * Only methods taking no arguments can be called this way.
     */
    static Object call(String name) throws Exception {
        Method m = GameScene.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(GameScreen.world);
    }

    static void dismissMessages() {
        // At most four presses; a chain of more than four messages leaves one shown.
        for (int i = 0; i < 4 && MainScreen.messageShown; i++) {
            Phone.press(Phone.SOFT_LEFT);
        }
    }

    // the garden's training course (its first tab, jumping tricks), the dog walks there and stands ready: the round's time runs
    static void startTrick() throws Exception {
        toGarden(36);
        press(Phone.FIRE, "the training's tabs", () -> GameScene.animStep == -6);
        press(Phone.FIRE, "the first tab's hint", () -> MainScreen.messageShown);
        dismissMessages();
        Phone.waitFor("the dog ready at the course", () -> GameScene.game.phase == 103 && GameScreen.world.isActive(), 6000);
        Phone.waitFor("the time running", () -> {
            try {
                // The lambda cannot throw checked exceptions, so a reflection failure is rethrown
                // unchecked.
                return (Integer) get("fireCooldown") == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 4000);
    }

    // a new game, the title menu's second entry (the timed game: the garden), the selection on the garden's item
    static void toGarden(int item) throws Exception {
        MyDog2Play.toTitle(Collections.<String, String>emptyMap());
        Phone.pause(300);
        press(Phone.RIGHT, "the timed game entry", () -> GameScene.menuIndex == 1);
        press(Phone.FIRE, "the garden", () -> GameScreen.screenState == 9 && GameScene.game.frameTarget == 3);
        Phone.waitFor("the dog's call", () -> MainScreen.messageShown, 3000);
        dismissMessages();
        Phone.waitFor("a thing selected", () -> GameScene.animStep == 1, 3000);
        // Room 3 is the garden, as the frameTarget wait above shows.
        select(item, 3);
    }

    // the selection moved to the room's item, a key towards it at a time
    static void select(int item, int room) {
        // At most eight presses, one step at a time along the axis with the larger distance; a tie
        // goes vertical.
        for (int i = 0; i < 8 && GameScene.cellGrid[room][GameScene.cellIndex].typeId != item; i++) {
            Sprite at = GameScene.cellGrid[room][GameScene.cellIndex];
            Sprite to = GameScene.cellGrid[room][GameScene.findSlot(item, room)];
            int dx = to.offsetX - at.offsetX;
            int dy = to.offsetY - at.offsetY;
            Phone.press(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP));
        }
    }
}
