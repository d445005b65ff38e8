package game.ui;

// Where the menu's parts lie on the 240x320 screen and in its atlas /graphics3.png.
public final class Layout {
   // heights of the title banner, the gap under it and the soft key bar
   public static final int[] faceSpheres = new int[]{28, 8, 24};
   // the background's pieces: 0 sky, 1 ground, 2 and 3 the houses in turn
   public static final int[] sizes = new int[]{180, 48, 40, 48};
   public static final int[] spans = new int[]{240, 240, 40, 40};
   public static final int[] offsetsX = new int[]{0, 0, 0, 40};
   public static final int[] offsetsY = new int[]{0, 228, 180, 180};
   // top of the menus' lists
   public static final int menuY = 96;
   // room kept under the text of the last screen for its prompt
   public static final int promptOffset = 40;
}
