package game.ui;

// Resource names of GameEngine's images by index; a null name is read from the packed /img.bin.
public final class ImageNames {
    public static final String[] names = new String[83];
}
