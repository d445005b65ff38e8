/*
 * Counts up to twelve entries over thirteen fixed PathSprite slots; only slot 0 carries a code,
 * drawn from the source's nextCode when the stack goes from empty, on each pop and on reset.
 */
package game.ui;

public final class NodeStack {
   public PathSprite[] slots;
   public int depth;
   public int count = 0;
   private GameCore source;

   public NodeStack(GameCore source) {
      this.source = source;
      this.slots = new PathSprite[13];

      for(int index = 0; index < this.slots.length; ++index) {
         this.slots[index] = new PathSprite(0, this.source);
      }

   }

   public final boolean push(PathSprite node) {
      // A thirteenth push returns false and changes nothing.
      if(this.count < this.slots.length - 1) {
         this.slots[this.count].encodeCode(0);
         if(this.count == 0) {
            int code = this.source.nextCode();
            this.slots[0].encodeCode(code);
         }

         ++this.count;
         return true;
      } else {
         return false;
      }
   }

   public final int peek() {
      return this.slots[0].getCode();
   }

   /**
    * Returns 0 on an empty stack; otherwise returns the code in slot 0 and replaces it with a new
    * one.
    */
   public final int pop() {
      if(this.count == 0) {
         return 0;
      } else {
         --this.count;
         int code = this.slots[0].getCode();
         int nextCode = this.source.nextCode();
         this.slots[0].encodeCode(nextCode);
         return code;
      }
   }

   public final void reset() {
      this.count = 0;

      // Leaves count equal to depth, or 0 for a negative depth.
      for(int index = 0; index < this.depth; ++index) {
         ++this.count;
      }

      this.slots[0].encodeCode(this.source.nextCode());
   }
}
