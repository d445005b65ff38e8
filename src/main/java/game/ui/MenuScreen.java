/*
 * A menu widget that runs a numbered state machine of front-end screens: two timed splash screens,
 * language choice, a sound prompt, the main menu, options, help, about, a quit prompt and a
 * new-game confirmation. tick moves the timed states 9 and 10 forward, and handleKey turns select,
 * back and navigation input into setState calls. setState rebuilds the shared PetScene menu, the
 * three label byte strings and an optional wrapped text layer for the new state. render then draws
 * the cached back buffer, the labels, art for the state, the text layer and the menu, in that
 * order. enter loads the sprite sheets and paints the background into Game.backBuffer before it
 * applies its first state.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

import unity.Bundlet;

import unnamed.ObrBT;

public final class MenuScreen extends Widget {
   /**
    * Current screen id. setState's switch builds each id's content, and ids 1, 5 and 15 change it
    * again before returning.
    */
   private int screenState;
   private Game owner = null;
   /**
    * -1 means the next tick only records the time and resets elapsedMillis, so each timed state
    * counts from its own first tick.
    */
   private long lastTick = -1L;
   /**
    * State at the moment the last key was handled; state 15 returns to it after toggling sound.
    */
   private int previousState = -1;
   /**
    * Wrapped lines drawn by render at drawX/drawY with drawFlags and drawAnchor; setState clears
    * it on every transition.
    */
   private byte[][] layerBytes = null;
   private int drawX = 0;
   private int drawY = 0;
   private int drawFlags = 0;
   private int drawAnchor = 0;
   private int scrollX = 0;
   private int scrollY = 0;
   /**
    * Set to true whenever the screen must be repainted; render sets it back to false when it
    * finishes.
    */
   private boolean drawing = false;
   /**
    * Passed to drawButtons as the banner drawn in the top sprite frame; subtitleBytes becomes the
    * left label of the bottom bar and buttonBytes the right one.
    */
   private byte[] bannerBytes = null;
   private byte[] subtitleBytes = null;
   private byte[] buttonBytes = null;
   private Hud hud;
   /**
    * State that the quit prompt (6) returns to when it is cancelled.
    */
   private int returnState;
   private String catalogUrl;
   private boolean hasCatalogUrl;
   private long elapsedMillis;
   /**
    * -1 while no key sequence is being tracked; otherwise every key is shifted in two bits at a
    * time.
    */
   private int cheatCode = -1;
   private byte cheatIndex = 0;
   private static boolean skipIntro = false;

   /**
    * Starts in splash state 9 and loads image set 0. A missing or empty catalog property counts as
    * no catalog.
    */
   public MenuScreen(Game owner, int mode) {
      super.active = true;
      this.owner = owner;
      this.screenState = 9;
      this.hud = ObrBT.instance.resourceLoader;
      Images.loadImages(0);
      this.catalogUrl = ObrBT.instance.getAppProperty("UNITYGAMECATALOGURL");
      if(this.catalogUrl != null && !this.catalogUrl.equals("")) {
         this.hasCatalogUrl = true;
      } else {
         this.hasCatalogUrl = false;
      }

   }

   public final void tick(long now) {
      // Only states 9 and 10 advance on time. With ticks at 1000, 1600, 2400 and 3100 ms,
      // elapsedMillis goes 0, 600, 1400, 2100, so the switch happens at 3100.
      if(this.screenState == 9 || this.screenState == 10) {
         if(this.lastTick == -1L) {
            this.elapsedMillis = 0L;
            this.lastTick = now;
            return;
         }

         this.elapsedMillis += now - this.lastTick;
         this.lastTick = now;
         if(this.elapsedMillis > 2000L) {
            BitmapFont2 font = ObrBT.instance.settings;
            // Resetting the clock here lets the following timed state begin a fresh 2000 ms count.
            this.lastTick = -1L;
            if(this.screenState == 9) {
               // With more than one language and no stored seat, the language chooser (12) opens.
               // Otherwise the stored language is loaded, or language 0 is loaded and stored when
               // there is none, and the sound prompt (13) follows.
               if(font.getAllGlyphs().length > 1 && this.hud.getSeat() == -1) {
                  this.setState(12, 0);
               } else {
                  if(font.getAllGlyphs().length == 1) {
                     ObrBT.instance.settings.loadLanguage(0);
                     this.hud.setSeat((byte)0);
                  } else if(this.hud.getSeat() == -1) {
                     ObrBT.instance.settings.loadLanguage(0);
                     this.hud.setSeat((byte)0);
                  } else {
                     ObrBT.instance.settings.loadLanguage(this.hud.getSeat());
                  }

                  this.setState(13, 0);
               }

               // The first splash image is released once state 9 is left; state 10 leads to the
               // main menu and releases its own image.
               Images.oberonImage = null;
               System.gc();
            } else if(this.screenState == 10) {
               this.setState(11, 0);
               Images.splashImage = null;
            }
         }
      }

   }

   public final void render(Graphics graphics) {
      this.drawing = true;
      if(this.drawing) {
         graphics.drawImage(Game.backBuffer, 0, 0, 20);
      }

      drawButtons(graphics, this.bannerBytes, this.subtitleBytes, this.buttonBytes);
      BitmapFont2 font;
      (font = ObrBT.instance.settings).setCurrent(0, 0);
      switch(this.screenState) {
      case 2:
      case 11:
         // When the top and bottom bar heights (faceSpheres[0] and [2]) add up to more than 96,
         // the art is placed from faceSpheres[0] and its size argument shrinks to what remains of
         // the 320-pixel screen. For example, 40 + 60 = 100 gives 220. Otherwise it is placed from
         // 96 - faceSpheres[2] at the full 224.
         if(Layout.faceSpheres[0] + Layout.faceSpheres[2] > 96) {
            Images.mainSprites.drawRegion(graphics, 53, 38, 173, Layout.faceSpheres[0], 67, 320 - (Layout.faceSpheres[0] + Layout.faceSpheres[2]));
            Images.mainSprites.drawRegion(graphics, 41, 62, 161, Layout.faceSpheres[0] + 23, 12, 16);
            Images.mainSprites.drawRegion(graphics, 47, 140, 167, 96 - Layout.faceSpheres[2] + 101, 6, 19);
         } else {
            Images.mainSprites.drawRegion(graphics, 53, 38, 173, 96 - Layout.faceSpheres[2], 67, 224);
            Images.mainSprites.drawRegion(graphics, 41, 62, 161, 96 - Layout.faceSpheres[2] + 23, 12, 16);
            Images.mainSprites.drawRegion(graphics, 47, 140, 167, 96 - Layout.faceSpheres[2] + 101, 6, 19);
         }
         break;
      case 9:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(Images.oberonImage, 49, 109, 20);
         break;
      case 10:
         graphics.drawImage(Images.splashImage, 0, 0, 20);
         break;
      case 23: {
         font.setCurrent(1, 0);
         byte[][] lines = font.wrapText(font.getLineBytes(119), 194, 1);
         font.drawLines(graphics, lines, 30, Layout.faceSpheres[0] + font.getCharHeight(), 20, 0);
         // The shift applies to the whole sum, because + binds tighter than >>. With promptOffset
         // 40, a char height of 12 and 3 lines: (320 - 40 + 36) >> 1 = 158.
         int promptY = 320 - Layout.promptOffset + font.getCharHeight() * lines.length >> 1;
         font.setCurrent(0, 0);
         // Centred on x = 120 by subtracting half of the measured width.
         font.drawText(graphics, font.getLineBytes(115), 120 - (font.measureWidth(font.getLineBytes(115)) >> 1), promptY, 20);
         break;
      }
      default:
         break;
      }

      if(this.layerBytes != null) {
         // The layer's stored scrollX/scrollY select the font style before the lines are drawn.
         font.setCurrent(this.scrollX, this.scrollY);
         font.drawLines(graphics, this.layerBytes, this.drawX, this.drawY, this.drawFlags, this.drawAnchor);
      }

      // The menu is drawn last so that it sits above the labels and the layer.
      if(PetScene.visible) {
         PetScene.render(graphics);
      }

      this.drawing = false;
   }

   public final void handleKey(int key) {
      // '#' starts a key sequence that toggles the cheat flag when completed
      if(this.cheatCode == -1 && key == 35) {
         this.cheatIndex = 0;
         this.cheatCode = 0;
      }

      if(this.cheatCode != -1) {
         // The '#' that starts a sequence is packed as its first key. The toggle fires only on
         // exactly the seventh key with a matching value; more keys or a larger value abandon the
         // sequence.
         this.cheatCode <<= 2;
         this.cheatCode |= key;
         ++this.cheatIndex;
         if(this.cheatIndex == 7 && this.cheatCode == 180223) {
            GameCore.cheatUnlocked = !GameCore.cheatUnlocked;
         }

         if(this.cheatIndex > 7 || this.cheatCode > 180223) {
            this.cheatCode = -1;
            this.cheatIndex = 0;
         }
      }

      this.drawing = true;
      Game game = this.owner;
      BitmapFont2 font = ObrBT.instance.settings;
      int keyMode;
      // The item PetScene reports as selected for the current key mode; every branch below reads
      // it.
      int option = PetScene.selectOption(keyMode = Game.keyMode);
      // Recorded before any transition so that state 15 can restore the screen it was entered
      // from.
      this.previousState = this.screenState;
      // Key code -6 or key mode 8 confirms the current screen.
      if(key == -6 || keyMode == 8) {
         byte nextState;
         switch(this.screenState) {
         case 2:
            if(option > 1) {
               this.setFlagByte(1, option);
            }

            // The options menu maps its items onto the states after 14: index 0 goes to 15 (toggle
            // sound) and index 1 to 16 (language list).
            nextState = (byte)(15 + option);
            this.setState(nextState, 0);
            break;
         case 6:
            if(option == 0) {
               ObrBT.instance.quit();
            } else {
               this.setState(this.returnState, this.getFlagByte(0));
            }
            break;
         case 8:
            Hud.mode = 0;
            Game.nextState = 4;
            break;
         case 11:
            this.setFlagByte(0, option);
            // The single-player main menu has no first item, so the index moves up by one to keep
            // the state numbers aligned. For example, item 0 becomes state 1.
            if(Hud.playerCount == 1) {
               ++option;
            }

            // Without a catalog, index 5 (quit) lands on the catalog state, so it is moved to 6.
            // In single player, item 4 becomes 5: setState(6) runs, then setState(6) runs again,
            // and because the old state is then 6, returnState falls back to 11.
            if(!this.hasCatalogUrl && (byte)(0 + option) == 5) {
               this.setState(6, 0);
               ++option;
            }

            skipIntro = false;
            nextState = (byte)(0 + option);
            this.setState(nextState, 0);
            break;
         case 12:
            // The chosen language is stored as the seat and loaded before the sound prompt is
            // built.
            this.hud.setSeat((byte)option);
            font.loadLanguage(option);
            this.setState(13, 0);
            break;
         case 13:
            this.setState(10, 0);
            // Item 0 turns sound on and starts playback; any other item turns it off. Both lead to
            // the second splash (10).
            if(option == 0) {
               game.dialog.enable();
               game.dialog.play(0, true);
            } else {
               game.dialog.disable();
            }
            break;
         case 16:
            // Applies the new language, then returns to the options menu with the selection saved
            // by setFlagByte(1, ...).
            PetScene.visible = true;
            this.hud.setSeat((byte)option);
            font.loadLanguage(option);
            this.setState(2, this.getFlagByte(1));
            break;
         case 23:
            this.setState(11, this.getFlagByte(0));
            break;
         case 31:
            // Item 0 resets the Hud statics to a one-player start and opens state 8. Any other
            // item goes back to the main menu with its saved selection.
            if(option == 0) {
               Hud.playerCount = 1;
               Hud.turn = 0;
               Hud.mode = 0;
               Hud.phase = 0;
               Hud.stage = 1;
               Hud.ready = 1;
               this.hud.reset();
               this.setState(8, 0);
            } else {
               this.setState(11, this.getFlagByte(0));
            }
            break;
         default:
            break;
         }
      }

      // Key code -7 backs out of the current screen.
      if(key == -7) {
         switch(this.screenState) {
         case 2:
         case 3:
         case 4:
         case 31:
            this.setState(11, this.getFlagByte(0));
            break;
         case 6:
            this.setState(this.returnState, this.getFlagByte(0));
            break;
         case 12:
            // Backing out of the language chooser still applies the highlighted language, then
            // falls through to open the quit prompt, as backing out of the main menu or sound
            // prompt does.
            PetScene.visible = true;
            this.hud.setSeat((byte)option);
            font.loadLanguage(option);
            // falls through
         case 11:
         case 13:
            this.setFlagByte(0, option);
            this.setState(6, 0);
            break;
         case 16:
            this.setState(2, this.getFlagByte(1));
            break;
         default:
            break;
         }
      }

      // Navigating a language list previews the highlighted entry: the labels and the layer are
      // taken from that language's glyph strings (3, 0, 1 or 2, and 4), so they show in that
      // language.
      if(keyMode == 1 || keyMode == 6) {
         switch(this.screenState) {
         case 12:
            PetScene.visible = true;
            this.bannerBytes = font.getGlyph(option, 3);
            this.subtitleBytes = font.getGlyph(option, 0);
            this.buttonBytes = font.getGlyph(option, 1);
            this.layerBytes = new byte[][]{font.getGlyph(option, 4)};
            break;
         case 16:
            PetScene.visible = true;
            this.bannerBytes = font.getGlyph(option, 3);
            this.subtitleBytes = font.getGlyph(option, 0);
            this.buttonBytes = font.getGlyph(option, 2);
            this.layerBytes = new byte[][]{font.getGlyph(option, 4)};
            break;
         default:
            break;
         }
      }

   }

   /**
    * Clears the text layer and marks a repaint, then builds the content for the new state. Some
    * cases call setState again or overwrite screenState, so the final state can differ from the
    * argument.
    */
   private void setState(int state, int selection) {
      this.layerBytes = null;
      this.drawing = true;
      BitmapFont2 font = ObrBT.instance.settings;
      int oldState = this.screenState;
      this.screenState = state;
      switch(this.screenState) {
      case 0:
         // Unless Hud.phase is 1, the game is started through Game.nextState and the menu content
         // stays as it was. Phase 1 shows the intro text of state 23 first.
         if(Hud.phase != 1) {
            Game.nextState = 4;
            return;
         }

         this.setState(23, 0);
         break;
      case 1:
         PetScene.visible = false;
         // Multi-player asks for confirmation in state 31, which is set directly because no case
         // of its own exists. Single player goes straight to state 8.
         if(Hud.playerCount != 1) {
            this.screenState = 31;
            this.loadLayer(20, 120, Layout.menuY - (font.getCharHeight() << 1), 210, 3, 0, 0, 0);
            this.bannerBytes = font.getLineBytes(3);
            this.buttonBytes = font.getLineBytes(94);
            PetScene.showMenu(new byte[][]{font.getLineBytes(90), font.getLineBytes(91)}, 0, 0, true, 120, Layout.menuY + font.getCharHeight());
         } else {
            this.setState(8, 0);
         }
         break;
      case 2: {
         int languageCount = font.getAllGlyphs().length;
         byte[][] items;
         if(languageCount > 1 && this.screenState == 2) {
            // The sound item begins with a two-byte prefix chosen by whether dialog is enabled.
            // The language item is added only when more than one language exists.
            items = new byte[][]{font.concat(new byte[]{1, this.owner.dialog.enabled ? (byte)2 : (byte)3}, font.getLineBytes(15)),
                  font.concat(font.getLineBytes(-1), font.getGlyph(this.hud.getSeat(), 5))};
         } else {
            items = new byte[][]{font.concat(new byte[]{1, this.owner.dialog.enabled ? (byte)2 : (byte)3}, font.getLineBytes(15))};
         }

         this.subtitleBytes = font.getLineBytes(93);
         this.bannerBytes = font.getLineBytes(5);
         this.buttonBytes = font.getLineBytes(94);
         PetScene.showMenu(items, 2, selection, false, 86, Layout.menuY);
         break;
      }
      case 3: {
         PetScene.visible = false;
         this.subtitleBytes = null;
         this.layerBytes = null;
         byte[] first = font.appendBreak(font.getLineBytes(50), (byte)70);
         byte[] second = font.appendBreak(font.getLineBytes(53), (byte)70);
         byte[] combined = font.concat(font.appendBreak(first, (byte)70), font.getLineBytes(52));
         PetScene.showMenu(new byte[][]{combined, second}, 3, 0, false, 120, 320 - Layout.faceSpheres[2] >> 1);
         this.bannerBytes = font.getLineBytes(6);
         this.buttonBytes = font.getLineBytes(94);
         break;
      }
      case 4:
         this.setLayerState(font.replaceFirst(font.getLineBytes(18), BitmapFont2.encodeText("%"), BitmapFont2.encodeText(ObrBT.instance.getAppProperty("MIDlet-Version"))), 120, Layout.menuY, 210, 3, 0, 0, 0);
         PetScene.visible = false;
         this.bannerBytes = font.getLineBytes(7);
         this.buttonBytes = font.getLineBytes(94);
         this.subtitleBytes = null;
         break;
      case 5:
         if(this.hasCatalogUrl) {
            boolean opened;

            try {
               this.owner.dialog.disable();
               Bundlet app = ObrBT.instance;
               // Set before platformRequest, so that if the request throws, the break leaves the
               // screen on the main menu id. When the call returns true, the application quits.
               this.screenState = 11;
               opened = app.platformRequest(this.catalogUrl);
            } catch (Exception e) {
               break;
            }

            if(opened) {
               ObrBT.instance.quit();
            }
         }
         break;
      case 6:
         PetScene.showMenu(new byte[][]{font.getLineBytes(90), font.getLineBytes(91)}, 0, 0, true, 120, Layout.menuY + font.getCharHeight());
         this.loadLayer(19, 120, Layout.menuY - (font.getCharHeight() << 1), 210, 3, 0, 0, 0);
         this.bannerBytes = font.getLineBytes(9);
         this.buttonBytes = font.getLineBytes(94);
         // Re-entering 6 from 6 would make the quit prompt return to itself, so 11 is used
         // instead.
         if(oldState != 6) {
            this.returnState = oldState;
         } else {
            this.returnState = 11;
         }
         break;
      case 8:
         font.setCurrent(1, 0);
         this.loadLayer(23, 15, Layout.menuY, 210, 6, 0, 1, 0);
         PetScene.visible = false;
         this.bannerBytes = font.getLineBytes(22);
         this.subtitleBytes = font.getLineBytes(92);
         this.buttonBytes = null;
         break;
      case 10:
         PetScene.visible = false;
         break;
      case 11: {
         byte[][] items;
         if(!this.hasCatalogUrl) {
            if(Hud.playerCount > 1 && Hud.phase == 3) {
               items = new byte[][]{font.getLineBytes(120), font.getLineBytes(3), font.getLineBytes(5), font.getLineBytes(6), font.getLineBytes(7), font.getLineBytes(9)};
               PetScene.showMenu(items, 1, selection, false, 80, Layout.menuY);
            } else if(Hud.playerCount > 1) {
               items = new byte[][]{font.getLineBytes(2), font.getLineBytes(3), font.getLineBytes(5), font.getLineBytes(6), font.getLineBytes(7), font.getLineBytes(9)};
               PetScene.showMenu(items, 1, selection, false, 80, Layout.menuY);
            } else {
               items = new byte[][]{font.getLineBytes(3), font.getLineBytes(5), font.getLineBytes(6), font.getLineBytes(7), font.getLineBytes(9)};
               PetScene.showMenu(items, 1, selection, false, 80, Layout.menuY);
            }
         } else if(Hud.playerCount > 1 && Hud.phase == 3) {
            items = new byte[][]{font.getLineBytes(120), font.getLineBytes(3), font.getLineBytes(5), font.getLineBytes(6), font.getLineBytes(7), font.getLineBytes(8), font.getLineBytes(9)};
            PetScene.showMenu(items, 1, selection, false, 80, Layout.menuY);
         } else if(Hud.playerCount > 1) {
            items = new byte[][]{font.getLineBytes(2), font.getLineBytes(3), font.getLineBytes(5), font.getLineBytes(6), font.getLineBytes(7), font.getLineBytes(8), font.getLineBytes(9)};
            PetScene.showMenu(items, 1, selection, false, 80, Layout.menuY);
         } else {
            items = new byte[][]{font.getLineBytes(3), font.getLineBytes(5), font.getLineBytes(6), font.getLineBytes(7), font.getLineBytes(8), font.getLineBytes(9)};
            PetScene.showMenu(items, 1, selection, false, 80, Layout.menuY);
         }

         this.bannerBytes = font.getLineBytes(4);
         this.subtitleBytes = font.getLineBytes(96);
         this.buttonBytes = font.getLineBytes(9);
         break;
      }
      case 12: {
         this.drawing = true;
         // The background is repainted into the back buffer, and the layer for language 0 is
         // placed below the menu at the height PetScene reports for its content.
         drawBackground(Game.backBuffer.getGraphics());
         PetScene.showMenu(font.getAllGlyphs(), 0, 0, true, 120, Layout.menuY);
         int layerY = PetScene.getContentHeight();
         this.setLayerState(font.getGlyph(0, 4), 120, layerY, 210, 17, 0, 0, 0);
         this.bannerBytes = font.getGlyph(0, 3);
         this.subtitleBytes = font.getGlyph(0, 0);
         this.buttonBytes = font.getGlyph(0, 1);
         break;
      }
      case 13:
         this.drawing = true;
         drawBackground(Game.backBuffer.getGraphics());
         // Resolves the language the same way tick does, so this screen's text uses the loaded
         // language.
         if(font.getAllGlyphs().length <= 1 || this.hud.getSeat() != -1) {
            if(font.getAllGlyphs().length == 1) {
               ObrBT.instance.settings.loadLanguage(0);
               this.hud.setSeat((byte)0);
            } else if(this.hud.getSeat() == -1) {
               ObrBT.instance.settings.loadLanguage(0);
               this.hud.setSeat((byte)0);
            } else {
               ObrBT.instance.settings.loadLanguage(this.hud.getSeat());
            }
         }

         PetScene.showMenu(new byte[][]{font.getLineBytes(90), font.getLineBytes(91)}, 0, 0, true, 120, Layout.menuY);
         this.loadLayer(1, 120, Layout.menuY - (font.getCharHeight() << 1), 210, 3, 0, 0, 0);
         this.bannerBytes = font.getLineBytes(15);
         this.subtitleBytes = font.getLineBytes(96);
         this.buttonBytes = font.getLineBytes(9);
         break;
      case 15:
         // Toggles sound, then returns to previousState without rebuilding its menu; only the
         // options labels are reset.
         if(this.owner.dialog.enabled) {
            this.owner.dialog.stop(false);
            this.owner.dialog.disable();
         } else {
            this.owner.dialog.enable();
            this.owner.dialog.play(0, true);
         }

         PetScene.setVisible(this.owner.dialog.enabled);
         this.screenState = this.previousState;
         this.bannerBytes = font.getLineBytes(5);
         this.subtitleBytes = font.getLineBytes(93);
         this.buttonBytes = font.getLineBytes(94);
         break;
      case 16:
         // Highlights the stored seat's language, and the labels come from that language's glyph
         // strings.
         PetScene.showMenu(font.getAllGlyphs(), 0, this.hud.getSeat(), true, 120, Layout.menuY);
         this.setLayerState(font.getGlyph(this.hud.getSeat(), 4), 120, PetScene.getContentHeight(), 210, 17, 0, 0, 0);
         this.bannerBytes = font.getGlyph(this.hud.getSeat(), 3);
         this.subtitleBytes = font.getGlyph(this.hud.getSeat(), 0);
         this.buttonBytes = font.getGlyph(this.hud.getSeat(), 2);
         break;
      case 23:
         PetScene.visible = false;
         this.subtitleBytes = font.getLineBytes(95);
         this.buttonBytes = null;
         this.bannerBytes = font.getLineBytes(116);
         Hud.phase = 3;
         this.hud.reset();
         break;
      default:
         break;
      }

   }

   public final void enter(int state) {
      // Calling enter while the widget is visible hides it instead.
      if(this.visible) {
         this.setVisible(false);
         return;
      }

      try {
         // Each sprite sheet is loaded once; a load failure is ignored and leaves the field null.
         if(Images.tilesSprite == null) {
            Images.tilesSprite = new SpriteImage("/tiles.png");
         }

         if(Images.mainSprites == null) {
            Images.mainSprites = new SpriteImage("/graphics3.png");
         }
      } catch (Exception e) {
      }

      this.drawing = true;
      drawBackground(Game.backBuffer.getGraphics());
      this.setState((byte)state, 0);
   }

   public final void release() {
      Images.oberonImage = null;
      Images.splashImage = null;
      System.gc();
   }

   public static void drawBackground(Graphics graphics) {
      SpriteImage sprites = Images.mainSprites;
      int top;
      // The top strip is clamped at 0. For example, 320 - 40 - 100 - 80 - 120 = -20 becomes 0.
      if((top = 320 - Layout.faceSpheres[2] - Layout.sizes[0] - Layout.sizes[1] - Layout.sizes[2]) < 0) {
         top = 0;
      }

      graphics.setColor(13122314);
      graphics.fillRect(0, 0, 240, 320);
      Game.drawSprite(graphics, sprites, Layout.offsetsX[0], Layout.offsetsY[0], 0, top, 240, Layout.sizes[0], Layout.spans[0], Layout.sizes[0], Layout.spans[0]);
      int rowY = 320 - Layout.faceSpheres[2] - Layout.sizes[2] - Layout.sizes[1];

      // Paired tiles of widths spans[2] and spans[3] repeat until x reaches 240.
      for(int x = 0; x < 240; x += Layout.spans[2] + Layout.spans[3]) {
         Game.drawSprite(graphics, sprites, Layout.offsetsX[2], Layout.offsetsY[2], x, rowY, 240, Layout.sizes[1], Layout.spans[2], Layout.sizes[1], Layout.spans[2]);
         Game.drawSprite(graphics, sprites, Layout.offsetsX[3], Layout.offsetsY[3], x + Layout.spans[2], rowY, 240, Layout.sizes[1], Layout.spans[3], Layout.sizes[1], Layout.spans[3]);
      }

      int bottomY = rowY + Layout.sizes[3];
      Game.drawSprite(graphics, sprites, Layout.offsetsX[1], Layout.offsetsY[1], 0, bottomY, 240, Layout.sizes[1], Layout.spans[1], Layout.sizes[1], Layout.spans[1]);
      // The bar starts at x -1 and is 242 wide, so its outline's side edges fall off screen.
      short barY = (short)(320 - Layout.faceSpheres[2]);
      graphics.setColor(5185794);
      graphics.fillRect(-1, barY, 242, Layout.faceSpheres[2]);
      graphics.setColor(13717776);
      graphics.drawRect(-1, barY, 242, Layout.faceSpheres[2]);
   }

   /**
    * Anchor 20 is TOP|LEFT, 6 is LEFT|VCENTER and 10 is RIGHT|VCENTER. The labels are inset from
    * each edge by the width of glyph 54 and centred vertically in the bottom bar.
    */
   public static void drawButtons(Graphics graphics, byte[] banner, byte[] leftLabel, byte[] rightLabel) {
      byte[] left = leftLabel;
      byte[] right = rightLabel;
      Game.drawSpriteFrame(graphics, Images.coverSprite, 7, 0, 226, 0, 0, banner);
      BitmapFont2 font = ObrBT.instance.settings;
      short barY = (short)(320 - Layout.faceSpheres[2]);
      graphics.setColor(5185794);
      graphics.fillRect(0, barY + 1, 240, Layout.faceSpheres[2]);
      font.setCurrent(1, 0);
      if(left != null) {
         font.drawText(graphics, left, font.getGlyphWidth(54), barY + (Layout.faceSpheres[2] >> 1), 6);
      }

      if(right != null) {
         font.drawText(graphics, right, 240 - font.getGlyphWidth(54), barY + (Layout.faceSpheres[2] >> 1), 10);
      }

   }

   public final void update() {
   }

   public final void handlePointer(int action) {
   }

   public final void handleKeyRelease(int key) {
      int keyMode;
      // Only key modes 1 and 6 are passed on, so releasing a navigation key also refreshes the
      // language preview.
      if((keyMode = Game.keyMode) == 1 || keyMode == 6) {
         this.handleKey(key);
      }

   }

   public final void setVisible(boolean visible) {
      super.setVisible(visible);
      // Hiding marks a repaint; if the widget was left in the catalog state, it returns to the
      // main menu.
      if(!visible) {
         this.drawing = true;
         if(this.screenState == 5) {
            this.setState(11, 0);
         }
      }

   }

   private void loadLayer(int lineId, int drawX, int drawY, int width, int drawFlags, int drawAnchor, int scrollX, int scrollY) {
      // Position and style are stored with null text, so setLayerState does no wrapping; the layer
      // is then built by wrapping text line lineId at width 210.
      this.setLayerState((byte[])null, drawX, drawY, 210, drawFlags, 0, scrollX, 0);
      this.layerBytes = ObrBT.instance.settings.wrapGlyph(lineId, 210, scrollX);
   }

   private void setLayerState(byte[] text, int drawX, int drawY, int width, int drawFlags, int drawAnchor, int scrollX, int scrollY) {
      this.drawX = drawX;
      this.drawY = drawY;
      this.drawFlags = drawFlags;
      this.scrollX = scrollX;
      this.scrollY = scrollY;
      this.drawAnchor = drawAnchor;
      // With null text, the current layerBytes is kept as it is.
      if(text != null) {
         this.layerBytes = ObrBT.instance.settings.wrapText(text, width, scrollX);
      }
   }
}
