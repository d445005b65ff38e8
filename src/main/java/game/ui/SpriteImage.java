/*
 * Wraps one Image, loaded from a resource path or given already decoded, and draws untransformed
 * sub-rectangles of it.
 */
package game.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {
   public Image image;

   public SpriteImage(String path) throws IOException {
      this.image = Image.createImage(path);
   }

   public final void drawRegion(Graphics graphics, int srcX, int srcY, int destX, int destY, int width, int height) {
      try {
         // Anchor 20 is Graphics.TOP | LEFT; any exception, such as a region outside the image, is
         // dropped and nothing is drawn.
         graphics.drawRegion(this.image, srcX, srcY, width, height, 0, destX, destY, 20);
      } catch (Exception e) {
         ;
      }
   }

   public SpriteImage(Image image) {
      this.image = image;
   }
}
