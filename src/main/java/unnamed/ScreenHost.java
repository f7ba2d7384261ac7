/*
 * Callbacks between screens and their host: supplying the Displayable, opening pages, dismissing,
 * receiving dialog results and deciding command state.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public interface ScreenHost {

    public Displayable getDisplay();
    public void     openPage(boolean pop, ParsedDocument item, int opCount);
    public void     dismiss();
    public void     handleResult(String line, int externalId, int groupId, boolean confirmed);
    public boolean  isCommandEnabled(Command command);
}
