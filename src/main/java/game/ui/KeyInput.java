/*
 * Collects key events on a full-screen Canvas into static bitmasks and turns them into per-frame
 * input. keyPressed and keyReleased only OR bits into pending masks. snapshotKeys, called once per
 * frame, latches the presses into the frame mask and updates the held mask, so every query between
 * two snapshots sees the same keys. The class also keeps a hint state for each soft key, drawn
 * through GameScreen, and opens URLs through the platform.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class KeyInput extends Canvas {
   private static int releasedKeys = 0;
   private static int pressedKeys = 0;
   protected static int heldKeys = 0;
   /**
    * Keys pressed between the two most recent snapshots; isKeyHeld and getDigitKey read only this
    * mask.
    */
   private static int frameKeys = 0;
   /**
    * -1 means no hint is drawn for that soft key, and the same holds for rightSoftState.
    */
   private static int leftSoftState = -1;
   private static int rightSoftState = -1;

   public KeyInput() {
      this.setFullScreenMode(true);
   }

   // Latches the keys pressed since the last frame and updates the held set.
   public static final void snapshotKeys() {
      frameKeys = pressedKeys;
      // Example: a key pressed and released within one frame appears in frameKeys for that frame
      // but never enters heldKeys, because its release bit removes it in this same step.
      heldKeys = (heldKeys | pressedKeys) & ~releasedKeys;
      releasedKeys = 0;
      pressedKeys = 0;
   }

   /**
    * Returns the bits of the mask found in frameKeys, which is nonzero when any of those keys was
    * pressed before the last snapshot; heldKeys is not consulted.
    */
   public static final int isKeyHeld(int mask) {
      return frameKeys & mask;
   }

   /**
    * Codes 1 to 5 and -1 to -5 set a high bit (1<<20 to 1<<23, or 1<<28) plus a low bit 1, 2, 4, 8
    * or 16. Keypad 2, 8, 4, 6 and 5 (codes 50, 56, 52, 54, 53) set those same low bits next to
    * their digit bit. For example, 50 gives 513 = 512 | 1, so testing bit 1 matches either code 1
    * or keypad 2. Codes ±6 and ±7 set 1<<17 and 1<<18, and 35 and 42 are Canvas KEY_POUND and
    * KEY_STAR. Unknown codes set nothing.
    */
   public void keyPressed(int keyCode) {
      switch(keyCode) {
      case -7:
      case 7:
         pressedKeys |= 262144;
         break;
      case -6:
      case 6:
         pressedKeys |= 131072;
         break;
      case -5:
      case 5:
         pressedKeys |= 268435472;
         break;
      case -4:
      case 4:
         pressedKeys |= 8388616;
         break;
      case -3:
      case 3:
         pressedKeys |= 4194308;
         break;
      case -2:
      case 2:
         pressedKeys |= 2097154;
         break;
      case -1:
      case 1:
         pressedKeys |= 1048577;
         break;
      case 35:
         pressedKeys |= 128;
         return;
      case 42:
         pressedKeys |= 32;
         return;
      case 48:
         pressedKeys |= 64;
         return;
      case 49:
         pressedKeys |= 256;
         return;
      case 50:
         pressedKeys |= 513;
         return;
      case 51:
         pressedKeys |= 1024;
         break;
      case 52:
         pressedKeys |= 2052;
         return;
      case 53:
         pressedKeys |= 4112;
         return;
      case 54:
         pressedKeys |= 8200;
         return;
      case 55:
         pressedKeys |= 16384;
         break;
      case 56:
         pressedKeys |= 32770;
         return;
      case 57:
         pressedKeys |= 65536;
      }

   }

   /**
    * Uses the same masks as keyPressed, so snapshotKeys removes from heldKeys exactly the bits
    * that the press added.
    */
   public void keyReleased(int keyCode) {
      switch(keyCode) {
      case -7:
      case 7:
         releasedKeys |= 262144;
         return;
      case -6:
      case 6:
         releasedKeys |= 131072;
         return;
      case -5:
      case 5:
         releasedKeys |= 268435472;
         return;
      case -4:
      case 4:
         releasedKeys |= 8388616;
         return;
      case -3:
      case 3:
         releasedKeys |= 4194308;
         return;
      case -2:
      case 2:
         releasedKeys |= 2097154;
         return;
      case -1:
      case 1:
         releasedKeys |= 1048577;
         return;
      case 35:
         releasedKeys |= 128;
         return;
      case 42:
         releasedKeys |= 32;
         return;
      case 48:
         releasedKeys |= 64;
         return;
      case 49:
         releasedKeys |= 256;
         return;
      case 50:
         releasedKeys |= 513;
         return;
      case 51:
         releasedKeys |= 1024;
         return;
      case 52:
         releasedKeys |= 2052;
         return;
      case 53:
         releasedKeys |= 4112;
         return;
      case 54:
         releasedKeys |= 8200;
         return;
      case 55:
         releasedKeys |= 16384;
         return;
      case 56:
         releasedKeys |= 32770;
         return;
      case 57:
         releasedKeys |= 65536;
      }

   }

   /**
    * Also drops events still pending, so no key from before this call shows up after the next
    * snapshot.
    */
   public static void clearAllKeys() {
      pressedKeys = 0;
      heldKeys = 0;
      frameKeys = 0;
      releasedKeys = 0;
   }

   /**
    * Checks digits 1 to 9 in order and then 0, and returns the first one pressed this frame, or -1
    * if none. A frame with both 3 and 7 gives 3. Keypad 2 also sets direction bit 1, but only its
    * digit bit 512 is tested here.
    */
   public static final int getDigitKey() {
      if(isKeyHeld(256) != 0) {
         return 1;
      } else if(isKeyHeld(512) != 0) {
         return 2;
      } else if(isKeyHeld(1024) != 0) {
         return 3;
      } else if(isKeyHeld(2048) != 0) {
         return 4;
      } else if(isKeyHeld(4096) != 0) {
         return 5;
      } else if(isKeyHeld(8192) != 0) {
         return 6;
      } else if(isKeyHeld(16384) != 0) {
         return 7;
      } else if(isKeyHeld(32768) != 0) {
         return 8;
      } else if(isKeyHeld(65536) != 0) {
         return 9;
      } else {
         return isKeyHeld(64) != 0?0:-1;
      }
   }

   /**
    * State -2 is stored as -1, so it hides the hint just as -1 does. Side 0 is the left soft key
    * and side 1 the right; other sides are ignored.
    */
   public static void setSoftState(int state, int side) {
      if(state == -2) {
         state = -1;
      }

      switch(side) {
      case 0:
         leftSoftState = state;
         return;
      case 1:
         rightSoftState = state;
      default:
      }
   }

   public static void drawSoftKeys(Graphics graphics) {
      // The clip is reset to the whole screen so the hints draw even when a narrower clip was left
      // set.
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(leftSoftState != -1) {
         GameScreen.drawHint(graphics, true, leftSoftState);
      }

      if(rightSoftState != -1) {
         GameScreen.drawHint(graphics, false, rightSoftState);
      }

   }

   public static void clearSoftStates() {
      leftSoftState = -1;
      rightSoftState = -1;
   }

   public static int getSoftState(int side) {
      switch(side) {
      case 0:
         return leftSoftState;
      case 1:
         return rightSoftState;
      default:
         return -1;
      }
   }

   // Returns 0 on failure, 1 if the request was accepted as is, 2 if the app must exit first.
   public static int openUrl(String url) {
      try {
         // platformRequest returns true when the MIDlet must exit before the request can be
         // served.
         boolean mustExit = GameScreen.app.platformRequest(url);
         if(!mustExit) {
            return 1;
         }
      } catch (Exception e) {
         // Any exception from the request, such as an unsupported URL, yields 0.
         return 0;
      }

      return 2;
   }
}
