package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyDog2NeedsTest {
    // playing with a thing adds its row of the item table to the dog's fun and to its other need;
    // a need that comes into its top third scores 50 for each need that is there
    @Test
    public void playingRaisesTheNeedsAndAFullNeedScores() {
        Actor dog = new Actor();
        dog.chargeX = 30000;
        dog.chargeZ = 20000;
        GameScreen.lastScore = 0;
        dog.playFromTable(-1, 27);
        // The fun rose by row 27 of altShortTable.
        assertEquals(20000 + Actor.altShortTable[27], dog.chargeZ);
        // The other need caps at 32767.
        assertEquals(32767, dog.chargeX);
        // Two needs entered their top third, 50 each.
        assertEquals(100, GameScreen.lastScore);
        dog.playFromTable(-1, 27);
        // Nothing newly entered its top third, so no more score.
        assertEquals(100, GameScreen.lastScore);
    }

    // grooming adds to the energy needs; a need below the top third scores nothing
    @Test
    public void groomingRaisesTheEnergyNeeds() {
        Actor dog = new Actor();
        GameScreen.lastScore = 0;
        dog.adjustRight(20, false);
        assertEquals(Actor.sharedShortTable[20], dog.energyD);
        assertEquals(Actor.altShortTable[20], dog.energyE);
        // From zero, grooming leaves both needs below their top third.
        assertEquals(0, GameScreen.lastScore);
    }
}
