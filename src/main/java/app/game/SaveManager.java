/*
 * Persists the save data as one record in the record store WSC2007.rms. saveGame writes progress,
 * levels, bonuses, inventory and options back to back into one byte array and stores it. loadGame
 * and loadPart read the same layout at the same offsets, so the write and read orders must match.
 * Each public operation opens the store and closes it at the end. When reading fails, the parts
 * are reset and saved. saveGame returns at once when record storage is off.
 */
package app.game;

import com.ixtatec.WCP2007.BIGPoolMIDP1;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class SaveManager {

    private static int recordId = 1;

	private static RecordStore stor;
	private static boolean opened;

	/**
	 * Counts opens since the last close, because closeRecordStore must be called once per open
	 * before the store actually closes.
	 */
	private static int openedCount;
	public static Record progress = new Record();
	public static HighScores inventory = new HighScores();
	public static Progress levels = new Progress();
	public static GameState options = new GameState();
	public static FlagCodec bonuses = new FlagCodec();
	
	private static byte[] blob;
	
	
	public static final void deleteStore() {
		 try {
             RecordStore.deleteRecordStore("WSC2007.rms");
		  } catch (RecordStoreException e) {}
	}
	
	
	/**
	 * Creates the store with one empty record and writes default data into it. It then opens the
	 * store again, since saveGame closes it.
	 */
	private static final void createStore() {

		try {
            SaveManager.stor = RecordStore.openRecordStore("WSC2007.rms", true);
            
			openedCount++;
            SaveManager.recordId = SaveManager.stor.addRecord( null, 0, 0 );
		} catch ( RecordStoreException e ) {
			opened = false;
		}
		
		saveAll();
		openStore();
	}
	
	
	private static void openStore() {
		try {
            SaveManager.stor = RecordStore.openRecordStore( "WSC2007.rms", false ); //true automatically create
			opened = true;
			openedCount++;
            // The record id is taken as the last id handed out, so the save must be the most
            // recently added record.
            recordId = SaveManager.stor.getNextRecordID()-1;
		} catch (RecordStoreException e) {
			opened = false;
			// A missing store is created instead, which also writes the defaults.
			createStore();
		}
	}
	
	
	/**
	 * Resets every part except options and writes the result over the stored data.
	 */
	public static final void saveAll() {
		
		progress.reset();
		levels.reset();
		bonuses.reset();
		inventory.reset();
		saveGame();
		
	}

	
	private static void commitAll() {
		
		progress.reset();
		levels.reset();
		bonuses.reset();
		inventory.reset();
		
	}

	
	public static final void clearLog() {
		bonuses.setAllTrue();
	}

	
	public static final boolean saveGame() {

		if (!BIGPoolMIDP1.rmsEnabled) return true;
		if (!opened)
			openStore();
		
		try {
			
			// The size is the sum of each part's size. Inventory's size comes from getFormatId,
			// and the same getter sets the offsets on reading.
			blob = new byte[ progress.getSize() +
							 levels.getSize() + bonuses.getRecordSize() +
							 inventory.getFormatId() + options.getRecordSize() ];
			// Progress sits at offset 0, followed by levels, bonuses, inventory and options in
			// that order.
			int i = 0;
			progress.writeTo( blob, i );
			levels.writeTo( blob, i += progress.getSize());
			
			int tmp = i + levels.getSize();
			bonuses.writeFlags( blob, tmp );
			inventory.save( blob, tmp += bonuses.getRecordSize() );
			options.writeState( blob, tmp += inventory.getFormatId() );
			
		} catch (Exception e){
		    // A failure while building the array skips the write and still returns true.
		    return true;
		}

        try {
    		stor.setRecord( SaveManager.recordId, blob, 0, blob.length );
    		blob = null;
        } catch (RecordStoreFullException e) {
            // A full store is closed, storeFull is set and false is returned. Other write errors
            // are ignored and return true.
            closeStore();
            BIGPoolMIDP1.storeFull = true;
            opened = false;
            return false;
        } catch (Exception e){
        } finally {
    		closeStore();
        }    
        return true;
	}

	
	public static final void loadGame() {
		
		// Parts are reset before reading, so a null record leaves them at their reset values. A
		// read error resets them again and saves.
		commitAll();

		openStore();
		try {
			blob = stor.getRecord( SaveManager.recordId );						
			if (blob == null) return;

			int i = 0;
			progress.readFrom( blob, i );
			levels.readFrom( blob, i += progress.getSize());

			int tmp = i + levels.getSize();
			bonuses.readFlags( blob, tmp );
			inventory.load( blob, tmp += bonuses.getRecordSize() );
			options.readState( blob, tmp += inventory.getFormatId() );
			
			blob = null;
			
		} catch (Exception e){
			
			saveAll();
			
		} finally {
			closeStore();
		}
		
	}
	
	
    public static final void loadPart(int where) {
		openStore();
		try {
			blob = stor.getRecord( SaveManager.recordId );						
			if (blob == null) return;

			int i = 0;
			// where = 0 reads every part, 1 reads only options and 3 reads only levels, each at
			// its offset in the full layout. Any other value reads nothing.
			switch(where) {
				case 0: //load everything
					progress.readFrom( blob, i );
					levels.readFrom( blob, i += progress.getSize());
				    int tmp = i + levels.getSize();
				    bonuses.readFlags( blob, tmp );
				    inventory.load( blob, tmp += bonuses.getRecordSize() );
				    options.readState( blob, tmp += inventory.getFormatId() );
					break;
				case 1:
					int b = i + progress.getSize() + levels.getSize()+ bonuses.getRecordSize() + inventory.getFormatId();
					options.readState( blob, b );
					break;
				case 3:
					int o = i + progress.getSize();
					levels.readFrom( blob, o );
					break;
				default:break;
			}
			blob = null;
			
		} catch (Exception e){
			saveAll();
		} finally {
			closeStore();
		}
		
	}

	
	private static void closeStore() {
        // Closes once per counted open, then marks the store closed.
        for (int cnt = 0; cnt < openedCount; cnt++) {
            try {
                SaveManager.stor.closeRecordStore();
            } catch (RecordStoreException e) { }
        }
		opened = false;
		openedCount = 0;
	}
	
} //SaveManager
