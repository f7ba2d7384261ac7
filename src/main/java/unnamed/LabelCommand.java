/*
 * A Command that keeps its own copies of type, priority and label so the label can be replaced at
 * runtime, optionally through a localized string table. setLabel asks lookupStringId for an id
 * when localized is on and, if it gets one, fetches the text from AppContext.resources; otherwise
 * it stores the text as given.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class LabelCommand extends Command {
   private int commandType;
   private String label;
   protected String longLabel;
   private int priority;
   public boolean enabled;
   public boolean selected = false;
   public boolean localized = true;
   /**
    * -1 means no table id, so resolveLabel then leaves the current label untouched.
    */
   private int labelIndex = -1;
   private short extra = -1;

   public LabelCommand(String label, int commandType, int priority) {
      super(label, (String)null, commandType, priority);
      this.setLabel(label);
      this.commandType = commandType;
      this.priority = priority;
   }

   public LabelCommand(String label, int commandType, int priority, short extra) {
      super(label, (String)null, commandType, priority);
      this.setLabel(label);
      this.commandType = commandType;
      this.priority = priority;
      this.extra = extra;
   }

   public final int getCommandType() {
      return this.commandType;
   }

   public final String getLabel() {
      return this.label;
   }

   public final String getLongLabel() {
      return this.longLabel;
   }

   public final int getPriority() {
      return this.priority;
   }

   /**
    * localized is assigned first because setLabel reads it to choose between the id lookup and the
    * literal text.
    */
   public final void setLocalizedLabel(String label, boolean localized) {
      this.localized = localized;
      this.setLabel(label);
   }

   /**
    * With localized off, or when lookupStringId returns -1, the given text is stored literally;
    * any other id makes the label come from the resource table.
    */
   public final void setLabel(String label) {
      if (this.localized) {
         this.labelIndex = MiscUtil.lookupStringId(label);
      } else {
         this.labelIndex = -1;
      }

      if (this.labelIndex != -1) {
         this.resolveLabel();
      } else {
         this.label = label;
      }

   }

   public final void refreshLabel() {
      this.resolveLabel();
   }

   public final void resolveLabel() {
      if (this.labelIndex != -1) {
         this.label = AppContext.resources.getLocalizedText(this.labelIndex);
      }

   }

   public final short getExtra() {
      return this.extra;
   }
}
