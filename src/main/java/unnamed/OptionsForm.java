/*
 * Options form with one checkbox that shows config flag 128 inverted, so it is checked when the
 * flag is off. Save writes the inverted choice back, and both commands return to the parent
 * through its close.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class OptionsForm extends BaseScreen
{
    private Form form = new Form(null);

    private ChoiceGroup choices;

    private Command saveCommand;
    private Command backCommand;

    public OptionsForm(Communicator app, WvView parent)
    {
        super(app, parent);

        form.append(UiHelper.createTextImage(Strings.getString(101)));

        String[] options = new String[]{Strings.getString(1057)};

        choices = new ChoiceGroup(null, Choice.MULTIPLE, options, null);

        // For example, flag false shows the box checked, and saving it still checked writes false
        // again.
        choices.setSelectedIndex(0, !Config.readFlag((short) 128));

        saveCommand = new Command(Strings.getString(62), Command.OK, 1);
        backCommand = new Command(Strings.getString(58), Command.CANCEL, 2);

        form.append(choices);

        form.addCommand(saveCommand);
        form.addCommand(backCommand);

        form.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s)
    {
        if (c == saveCommand)
            Config.writeFlag((short) 128, !choices.isSelected(0));

        // The back command also lands here and leaves the flag unchanged.
        parent.close();
    }

    protected void buildForm()
    {
        // The form is built once in the constructor, so each getView reuses it along with the
        // user's current choice.
        screen = form;
    }
}
