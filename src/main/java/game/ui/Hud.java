/*
 * Loads and stores a small block of settings and progress. init sets every static to its default
 * and then, when record 1 of the store begins with this instance's version string, overwrites them
 * in turn with the saved values. reset writes the same fields in the same order back as record 1.
 * The statics are shared by every caller, and only reset makes a change last, whether called
 * directly or through setSeat or release. The read order in init and the write order in reset must
 * stay identical, or saved values land in the wrong fields.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The saved settings and progress, kept in the record store "BubbleTown" with the version
// that wrote them; a record of another version is not read.
public final class Hud {
   public static int mode;
   // 1: no progress yet
   public static int playerCount;
   public static int turn;
   // 1: game complete, 3: its end seen
   public static int phase;
   // the level reached
   public static int stage;
   public static int ready;
   private String version;
   private byte seat = -1;

   public Hud(String version) {
      this.version = version;
   }

   /**
    * Defaults are set before anything is read. A missing store, a missing record or a version
    * mismatch therefore leaves them in place, and a read that fails partway keeps the fields read
    * so far with defaults for the rest.
    */
   public final void init() {
      playerCount = 1;
      turn = 0;
      mode = 0;
      phase = 0;
      stage = 1;
      ready = 1;
      this.seat = -1;
      RecordStore store = null;
      try {
         // Passing false means a store that does not exist yet is not created; the exception that
         // follows is swallowed and the defaults stand.
         store = RecordStore.openRecordStore("BubbleTown", false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         if(in.readUTF().equals(this.version)) {
            this.seat = in.readByte();
            mode = in.readInt();
            playerCount = in.readInt();
            turn = in.readInt();
            phase = in.readInt();
            stage = in.readInt();
            ready = in.readInt();
         }
      } catch (Exception e) {
      } finally {
         close(store);
      }
   }

   public final void release() {
      this.reset();
   }

   // The language chosen, -1 none yet.
   public final byte getSeat() {
      return this.seat;
   }

   public final void setSeat(byte seat) {
      this.seat = seat;
      this.reset();
   }

   // Writes the record anew from the statics.
   public final void reset() {
      RecordStore store = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(this.version == null ? "" : this.version);
         out.writeByte(this.seat);
         out.writeInt(mode);
         out.writeInt(playerCount);
         out.writeInt(turn);
         out.writeInt(phase);
         out.writeInt(stage);
         out.writeInt(ready);
         byte[] data = bytes.toByteArray();
         store = RecordStore.openRecordStore("BubbleTown", true);
         // Record ids start at 1, so addRecord on an empty store creates record 1, which every
         // later save then overwrites in place.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
      } finally {
         close(store);
      }
   }

   /**
    * Errors on closing are ignored so that a failed close never undoes a read or write that
    * already succeeded.
    */
   private static void close(RecordStore store) {
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }
}
