package game.ui;

import javax.microedition.lcdui.Graphics;

import unnamed.ObrBT;

// The menus' list. Kinds: 0 yes/no or languages, 1 main menu, 2 options, 3 help pages.
// An item that starts with the bytes {1, 2} is a switch that is on, {1, 3} one that is off.
public final class PetScene {
   public static boolean visible = false;
   private static byte[][] items = null;
   private static int kind;
   private static int selected;
   private static boolean centered;
   private static int menuX;
   private static int menuY;

   public static void showMenu(byte[][] list, int listKind, int selection, boolean center, int x, int y) {
      items = list;
      kind = listKind;
      selected = selection >= 0 && selection < list.length ? selection : 0;
      centered = center;
      menuX = x;
      menuY = y;
      visible = true;
   }

   // Moves the choice by the key's game action (UP/DOWN, or also LEFT/RIGHT for the pages) and gives it.
   public static int selectOption(int gameAction) {
      if(items == null) {
         return 0;
      }

      if(visible) {
         if(gameAction == 1 || kind == 3 && gameAction == 2) {
            selected = (selected + items.length - 1) % items.length;
         } else if(gameAction == 6 || kind == 3 && gameAction == 5) {
            selected = (selected + 1) % items.length;
         }
      }

      return selected;
   }

   private static int rowHeight() {
      return ObrBT.instance.settings.lineHeights[0] + 6;
   }

   // The y just under the list.
   public static int getContentHeight() {
      return menuY + items.length * rowHeight() + 4;
   }

   // Turns the chosen item's switch on or off.
   public static void setVisible(boolean on) {
      byte[] item = items[selected];
      if(item.length > 1 && item[0] == 1) {
         item[1] = on ? (byte)2 : (byte)3;
      }
   }

   public static void render(Graphics graphics) {
      BitmapFont2 font = ObrBT.instance.settings;
      if(kind == 3) {
         font.setCurrent(1, 0);
         font.drawLines(graphics, font.wrapText(items[selected], 210, 1), menuX, menuY, 3, 2);
         font.setCurrent(0, 1);
         font.drawText(graphics, BitmapFont2.encodeText("< " + (selected + 1) + "/" + items.length + " >"), menuX, 320 - Layout.faceSpheres[2] - 4, 33);
         return;
      }

      int y = menuY;
      for(int i = 0; i < items.length; ++i) {
         font.setCurrent(0, 0);
         int width = font.measureWidth(items[i]);
         boolean isSwitch = items[i].length > 1 && items[i][0] == 1;
         int x = centered ? menuX - (width >> 1) : menuX;
         if(i == selected) {
            graphics.setColor(5185794);
            graphics.fillRect(x - 4, y - 3, width + (isSwitch ? 24 : 8), rowHeight() - 1);
            font.setCurrent(0, 1);
         }

         font.drawText(graphics, items[i], x, y, 20);
         if(isSwitch) {
            int size = font.getCharHeight() - 2;
            graphics.setColor(16777215);
            graphics.drawRect(x + width + 6, y, size, size);
            if(items[i][1] == 2) {
               graphics.fillRect(x + width + 8, y + 2, size - 3, size - 3);
            }
         }

         y += rowHeight();
      }
   }
}
