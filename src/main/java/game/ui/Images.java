/*
 * Holds the game's images in static fields and loads them in groups, so a screen loads only what
 * it draws. loadImages(group) fills the fields of one group from resource paths. loadPatchedImage
 * rebuilds the map or town sprite from resource bytes that are changed in place before decoding.
 * Fields that have not been loaded stay null, so a group must be loaded before anything draws from
 * it.
 */
package game.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import unnamed.ObrBT;

public final class Images {
   public static Image oberonImage = null;
   public static Image splashImage = null;
   public static Image bottomImage = null;
   public static SpriteImage mainSprites = null;
   public static SpriteImage mapBackSprite = null;
   public static SpriteImage sidesSprite = null;
   public static SpriteImage bottomSprite = null;
   public static SpriteImage coverSprite = null;
   public static SpriteImage tilesSprite = null;
   public static SpriteImage townSprite = null;
   public static SpriteImage shipSprite = null;
   public static SpriteImage popupSprite = null;

   /**
    * Only groups 0, 1, 2 and 4 load anything; group 3 and any other value do nothing. A failing
    * load stops the group and prints its stack trace: fields set before it keep their new images,
    * and later fields keep their old values.
    */
   public static void loadImages(int group) {
      try {
         switch(group) {
         case 0:
            oberonImage = Image.createImage("/oberon.png");
            splashImage = Image.createImage("/bjw/splash.png");
            mainSprites = new SpriteImage("/graphics3.png");
            return;
         case 1:
            sidesSprite = new SpriteImage("/sides.png");
            bottomSprite = new SpriteImage("/bottom.png");
            popupSprite = new SpriteImage("/pop-c.png");
            tilesSprite = new SpriteImage("/tiles.png");
            coverSprite = new SpriteImage("/gamecover.png");
            return;
         case 2:
            mapBackSprite = new SpriteImage("/map-back.png");
            townSprite = new SpriteImage("/town.png");
            return;
         case 4:
            shipSprite = new SpriteImage("/ship.png");
         default:
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Loads an image resource, overwrites part of its bytes with the patch and decodes it.
   public static void loadPatchedImage(int target, byte[] patch, int offset, String path) {
      DataInputStream input = null;

      try {
         input = new DataInputStream(ObrBT.instance.getClass().getResourceAsStream(path));
         byte[] data = new byte[input.available()];
         input.readFully(data);
         // The patch must fit inside the resource. With a 1000-byte file, offset 990 and a 20-byte
         // patch, the copy throws, the exception is swallowed and the sprite keeps its old image.
         System.arraycopy(patch, 0, data, offset, patch.length);
         // Target 2 replaces the map background and target 3 the town sprite. Any other target
         // reads and patches the data but stores nothing.
         switch(target) {
         case 2:
            mapBackSprite = new SpriteImage(Image.createImage(data, 0, data.length));
            break;
         case 3:
            townSprite = new SpriteImage(Image.createImage(data, 0, data.length));
         }

         System.gc();
      } catch (Exception e) {
         ;
      } finally {
         if(input != null) {
            try {
               input.close();
            } catch (Exception e) {
               ;
            }
         }

      }

   }
}
