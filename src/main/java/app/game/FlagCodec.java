/*
 * Holds three groups of eight boolean flags plus two single flags in static fields and converts
 * them to and from a byte record with one byte per flag. reset(), which the constructor also runs,
 * must execute before any other method, because it allocates the three arrays the others index.
 * writeFlags emits bytes in the order group1, group2, group3, extraFlag, enabled, giving the 26
 * bytes that getRecordSize() reports, and readFlags walks the same order.
 */
package app.game;

public final class FlagCodec {

    public static boolean[] group1Flags;

    public static boolean[] group2Flags;

    public static boolean[] group3Flags;

    public static boolean extraFlag;

    public static boolean enabled;

    /**
     * Any nonzero byte reads as true. src must hold 25 bytes from pos, because the 26th byte,
     * which writeFlags writes for enabled, is not read here.
     */
    public static  void readFlags(byte src[], int pos) {
        for(int k = 0; k < 8; k++) {
            boolean nonZero = false;
            if(src[pos] != 0) nonZero = true;
            
            group1Flags[k] = nonZero;
            pos++;
        }

        for(int l = 0; l < 8; l++) {
            
             boolean nonZero = false;
            if(src[pos] != 0){
            	
            nonZero = true;
            }
            
            group2Flags[l] = nonZero;
            pos++;
        }

        for(int i1 = 0; i1 < 8; i1++) {
        	
        	boolean nonZero = false;
            if(src[pos] != 0){
            	 nonZero = true;
            	}
        	
            group3Flags[i1] = nonZero;
            pos++;
        }

        // The first flag of the third group is always on
        group3Flags[0] = true;
        
        boolean extraSet = false;
        if(src[pos] != 0){
        extraSet = true;
        }
        
        extraFlag = extraSet;
        
        // enabled is set rather than read, so a record written with enabled false still restores
        // as true.
        enabled = true;
    }

    /**
     * dst must hold 26 bytes from pos, and each flag becomes exactly 1 or 0.
     */
    public static  void writeFlags(byte dst[], int pos) {
        for(int i = 0; i < 8; i++) {
            dst[pos++] = ((byte) (group1Flags[i] ? 1 : 0));
        }

        for(int j = 0; j < 8; j++) {
            dst[pos++] = ((byte) (group2Flags[j] ? 1 : 0));
        }

        for(int k = 0; k < 8; k++) {
            dst[pos++] = ((byte) (group3Flags[k] ? 1 : 0));
        }

        dst[pos++] = ((byte) (extraFlag ? 1 : 0));
        dst[pos++] = ((byte) (enabled ? 1 : 0));
    }

    public static  int getRecordSize() {
        return 26;
    }

    /**
     * Allocates new arrays, so any reference taken earlier to an old array no longer sees later
     * changes. The defaults are group1 indices 0 to 3 true, only index 0 true in group2 and
     * group3, extraFlag false and enabled true.
     */
    public static  void reset() {
        group1Flags = new boolean[8];
        group2Flags = new boolean[8];
        group3Flags = new boolean[8];
        for(int index = 0; index < 8; index++) {
            group1Flags[index] = index < 4;
        }

        for(int fi = 0; fi < 8; fi++) {
            group2Flags[fi] = fi < 1;
        }

        for(int gi = 0; gi < 8; gi++) {
            group3Flags[gi] = gi < 1;
        }

        extraFlag = false;
        enabled = true;
    }

    /**
     * extraFlag is left as it was.
     */
    public static  void setAllTrue() {
        for(int k1 = 0; k1 < 8; k1++) {
            group1Flags[k1] = true;
        }

        for(int l1 = 0; l1 < 8; l1++) {
            group2Flags[l1] = true;
        }

        for(int i2 = 0; i2 < 8; i2++) {
            group3Flags[i2] = true;
        }
        
        enabled = true;
    }

    /**
     * Constructing an instance resets the shared static state for every user of the class.
     */
    public FlagCodec() {
        reset();
    }
}
