package unnamed;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
   private final SelectionBar owner;

    /** Creates a new instance of RepaintTask */
   public RepaintTask(SelectionBar owner, SelectionBar selection) {
      this.owner = owner;
   }
   
   /**
    * Refreshes the listener while its state keeps changing, else stops the timer.
    */
    public final void run() {
      // Does nothing while the listener is missing or hidden, so the timer keeps running until the
      // listener is shown again.
      if (SelectionBar.getListener(owner) != null && 
          SelectionBar.getListener(owner).isShown()) {
         if (SelectionBar.getListener(owner).hasProgress()) {
            SelectionBar.getListener(owner).refresh();
         } else {
            owner.stopTimer();
         }
      }
   }
}
