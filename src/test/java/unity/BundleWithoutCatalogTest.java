package unity;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/** A start of its own: the emulator keeps the first start's attributes for the JVM. */
public class BundleWithoutCatalogTest {
    @Test
    public void withoutCatalogPropertyThereIsNoMoreGames() throws Exception {
        // An empty catalog attribute replaces the suite's value and leaves only the five games.
        assertEquals(5, Phone.menu(Collections.singletonMap("UNITYBUNDLECATALOGURL", "")).size());
    }
}
