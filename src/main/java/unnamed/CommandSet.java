/*
 * Tracks the commands for one Displayable in two groups: primary commands, which stay attached,
 * and item commands, which each refresh attaches or removes according to the listener's
 * isCommandEnabled answer. A parallel Vector of Boolean flags records which item commands are
 * currently attached. Both groups are kept in priority order by a single insertion pass, and
 * refresh reconciles them with the displayable, so setDisplayable must be called before refresh.
 * When it is the displayable's listener, an okCommand builds a ChoiceList menu from the enabled
 * item commands and the primary commands, and the chosen row is mapped back to a command for the
 * real listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Class to keep track of commands for a list or canvas screen. Commands
 * can be dynamically added or removed.
 */
public final class CommandSet implements CommandListener {

  public static Command okCommand;
  public static Command backCommand;
  public static Command cancelCommand;
  public static Command exitCommand;
  public static Command menuCommand;
  public static Command saveCommand;
  public static Command closeCommand;
  /**
   * Created at class load rather than in initCommands, so resetCommands never replaces it;
   * commandAction drops it without forwarding.
   */
  public static Command dummyCommand = new Command("A", Command.SCREEN, 30);

  /**
   * Guards initCommands so the shared commands are built once; resetCommands clears it so the next
   * constructor call builds new Command objects.
   */
  private static boolean initialized;

  private CommandListener listener;
  private Displayable displayable;
  /**
   * Primary commands in ascending priority order; addCommand rejects duplicates, so each command
   * appears at most once.
   */
  private Vector primaryCommands;
  public Command defaultCommand;
  /**
   * Set when the primary set or the displayable changes; refresh re-adds the primary and default
   * commands only while it is set, then clears it.
   */
  private boolean dirty;
  private Vector commands;
  /**
   * Same length and order as commands; element i is a Boolean telling whether commands[i] is
   * attached to the displayable right now, and sortCommands swaps both vectors together to keep
   * that pairing.
   */
  private Vector commandStates;
  /**
   * Starts at 1 and increases with every command this set creates, and is used as that command's
   * priority, so later-created commands sort after earlier ones.
   */
  private int nextId;
  private boolean started;
  /**
   * Non-null only while the pop-up menu is open; row i of currentMenu stands for element i of
   * menuCommands.
   */
  private ChoiceList currentMenu;
  private Vector menuCommands;
  public boolean suspended;
  /**
   * The overrides take precedence over the computed soft-key commands in the getters, and no code
   * here clears them once set.
   */
  private Command leftOverride;
  private Command leftCommand;
  private Command rightOverride;
  private Command rightCommand;

  public CommandSet(CommandListener listener) {
    // Runs first so the shared static commands exist before a caller adds them to this set.
    initCommands();
    this.listener = listener;
    primaryCommands = new Vector();
    commands = new Vector();
    commandStates = new Vector();
    nextId = 1;
    started = false;
  }

  public final void setDisplayable(Displayable displayable) {
    this.displayable = displayable;
    if (listener != null) {
      // The displayable reports through this set's commandAction here, as with
      // setCommandListener.
      this.displayable.setCommandListener(this);
    }
    dirty = true;
    int index = 0;
    // A new displayable has none of the item commands attached, so every flag goes back to false;
    // the next refresh then adds whichever ones are enabled.
    while (index < commands.size()) {
      commandStates.setElementAt(new Boolean(false), index++);
    }
  }

  public final void setCommandListener(CommandListener listener) {
    this.listener = listener;
    if (displayable != null) {
      // Only wired up when a displayable already exists; without that, the new listener takes
      // effect on the next setDisplayable call.
      displayable.setCommandListener(this);
    }
  }

  public final Command addCommand(Command cmd) {
    // A duplicate is ignored and the same command is returned, leaving dirty unchanged.
    if (primaryCommands.indexOf(cmd) != -1) {
      return cmd;
    }
    dirty = true;
    primaryCommands.addElement(cmd);
    // The new command was appended last; sortCommands moves it backward to its place, and null is
    // passed because primaries have no state flags.
    sortCommands(primaryCommands, null);
    return cmd;
  }

  public final void removeCommand(Command cmd) {
    primaryCommands.removeElement(cmd);
    // Detaches it at once, so a displayable must already be set.
    removeFromDisplay(cmd);
  }

  public final Command setDefaultCommand(Command cmd) {
    // Kept outside both vectors; refresh attaches it each time the primaries are re-added.
    defaultCommand = cmd;
    return cmd;
  }

  /**
   * Register a selectable command for a list of items or a canvas calling
   * {@link ScreenHost#isCommandEnabled(Command)} to determine if a command
   * is enabled or disabled (i.e. if it's an option applicable to the current
   * selected item).
   */
  public final Command addItemCommand(Command cmd)
      throws IllegalStateException {
    commands.addElement(cmd);
    // False means not yet attached, so the next refresh adds it if the listener reports it
    // enabled.
    commandStates.addElement(new Boolean(false));
    sortCommands(commands, commandStates);
    return cmd;
  }

  public final Command addTextCommand(int textId) {
    // These helpers only create the command with a fresh priority; the caller must still pass it
    // to addCommand or addItemCommand. The types are SCREEN here, ITEM for the two back variants
    // and BACK for the cancel variant.
    return createCommand(textId, Command.SCREEN);
  }

  public final Command addTextCommandWithType(int textId, int labelId) {
    return createCommandWithLabels(textId, labelId, Command.SCREEN);
  }

  public final Command addBackCommand(int textId) {
    return createCommand(textId, Command.ITEM);
  }

  public final Command addBackCommandWithType(int textId, int labelId) {
    return createCommandWithLabels(textId, labelId, Command.ITEM);
  }

  public final Command addCancelCommand(int textId) {
    return createCommand(textId, Command.BACK);
  }

  public final void refresh() {

    // With no displayable there is nothing to attach to, and a suspended set leaves the displayed
    // commands as they are.
    if ((displayable == null) || (suspended)) {
      return;
    }

    if (dirty && started) {
      if ((displayable instanceof List) && ((List)displayable).size() > 0) {
        addToDisplay(okCommand);
      }
      if (defaultCommand != null) {
        addToDisplay(defaultCommand);
      }
      dirty = false;
      return;
    }

    // add or remove the item commands whose enabled state has changed
    if (listener instanceof ScreenHost) {
      int index = 0;
      while (index < commands.size()) {
        // The stored flag is compared with the listener's current answer, and only a change
        // touches the display: a flag of false with the command now enabled adds it and flips the
        // flag to true, while an unchanged command is left alone.
        boolean enabled = getStateAt(commandStates, index);
        Command cmd = getCommandAt(commands, index);
        boolean selected = ((ScreenHost)listener).isCommandEnabled(cmd);
        if (enabled != selected) {
          if (selected) {
            addToDisplay(cmd);
          } else {
            removeFromDisplay(cmd);
          }
          commandStates.setElementAt(new Boolean(!enabled), index);
        }
        index++;
      }
    }

    // process primary commands
    if (dirty) {
      int index = 0;
      while (index < primaryCommands.size()) {
        addToDisplay(getCommandAt(primaryCommands, index++));
      }
      if (defaultCommand != null) {
        addToDisplay(defaultCommand);
      }
      dirty = false;
    }
  }

  /**
   * Chooses the two soft-key commands from up to three enabled item commands plus all primaries;
   * the item loop stops at three because only "more than two" matters. Example: enabled items A
   * and B plus one primary P give menu 3, so rightCommand is A and leftCommand is okCommand, which
   * opens the menu. With no items and primaries P and Q, rightCommand is P and leftCommand is Q.
   * The listener must be an ScreenHost whenever commands is non-empty, because of the cast.
   */
  private synchronized void updateMenuCommands() {
    // assume left and right commands are empty
    Command left = null;
    Command right = null;

    int menu = 0;
    int index = 0;
    while (index < commands.size()) {
      Command cmd = getCommandAt(commands, index++);
      if (((ScreenHost)listener).isCommandEnabled(cmd)) {
        menu++;
        if (left == null) {
          left = cmd;
        } else if (right == null) {
          right = cmd;
        }
        if (menu > 2) {
          break;
        }
      }
    }

    int primary = primaryCommands.size();
    menu += primary;

    if (left == null) {
      if (primary > 0) {
        left = getCommandAt(primaryCommands, 0);
      }
      if (primary > 1) {
        right = getCommandAt(primaryCommands, 1);
      }
    } else if (right == null) {
      if (primary > 0) {
        right = getCommandAt(primaryCommands, 0);
      }
    }

    // The first chosen command always goes to rightCommand; with more than two, the left key
    // becomes okCommand, which commandAction handles by opening the full menu.
    if (menu > 2) {
      rightCommand = left;
      leftCommand = okCommand;
    } else if (menu == 2) {
      rightCommand = left;
      leftCommand = right;
    } else if (menu == 1) {
      rightCommand = left;
      leftCommand = null;
    } else {
      rightCommand = null;
      leftCommand = null;
    }
  }

  public final Command getLeftCommand(boolean update) {
    // An override is returned without recomputing; with update false, the last computed value is
    // returned, which is null before the first update.
    if (leftOverride != null) {
      return leftOverride;
    }
    // Update the menu commands if requested.
    if (update) {
      updateMenuCommands();
    }
    return leftCommand;
  }

  public final void overrideLeftWithOk() {
    leftOverride = okCommand;
  }

  public final Command getRightCommand(boolean update) {
    if (rightOverride != null) {
      return rightOverride;
    }
    if (update) {
      updateMenuCommands();
    }
    return rightCommand;
  }

  public final void overrideRightWithCancel() {
    // The right override is backCommand, not cancelCommand.
    rightOverride = backCommand;
  }

  // static methods

  public static final void initCommands() {

    if (initialized) {
      return;
    }

    // backCommand has type OK and is the command that confirms a row in the pop-up menu;
    // cancelCommand carries the BACK type. A lower priority sorts earlier, so menuCommand at 98
    // and exitCommand at 99 go to the end.
    backCommand = new Command(StringTable.getString(65),
        Command.OK, 1);

    closeCommand = new Command(StringTable.getString(58),
        Command.EXIT, 9);

    saveCommand = new Command(StringTable.getString(62),
        Command.OK, 1);

    okCommand = new Command(StringTable.getString(1052),
        Command.SCREEN, 1);

    cancelCommand = new Command(StringTable.getString(57),
        Command.BACK, 1);

    menuCommand =
        new Command(StringTable.getString(1030),
        Command.SCREEN, 98);

    exitCommand =
        new Command(StringTable.getString(59),
        Command.EXIT, 99);

    initialized = true;
  }

  public static final void resetCommands() {
    // Only clears the flag; the static fields keep the old objects until the next initCommands,
    // after which identity checks against commands captured earlier no longer match.
    initialized = false;
  }

  /**
   * Handles the creation of the menu of commands if the current screen
   * is a list or canvas, and handles the call to dismiss the menu.
   */
  public final void commandAction(Command c, Displayable d) {
    // The command to forward to the listener; it stays null when the event is fully handled here.
    Command cmd = null;

    if (App.instance != null) {
      // Every command event counts as user activity for the idle timer.
      App.instance.touch();
    }

    if (c == dummyCommand) {
      return;
    }

    // An event from the open menu first restores the owning displayable; only backCommand or
    // SELECT_COMMAND picks a row, and any other command, such as cancel, just closes the menu.
    // When no menu is open, equals(null) is false.
    if (d.equals(currentMenu)) {
      App.showScreen(displayable, false);
      if ((c == backCommand) || (c == List.SELECT_COMMAND)) {
        int index = currentMenu.getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected, so this bound check also covers an
        // empty menu.
        if ((index >= 0) && (index < menuCommands.size())) {
          // get command corresponding to the menu item
          cmd = getCommandAt(menuCommands, index);
        }
      }
      currentMenu = null;
      menuCommands = null;
    } else if (c == okCommand) {
      currentMenu = new ChoiceList(StringTable.getString(1052));
      menuCommands = new Vector();

      // The menu's own CommandSet has this set as its listener, so menu events come back here with
      // d equal to currentMenu.
      CommandSet menuSet = ((TitledCanvas)currentMenu).attachListener(this);
      menuSet.addCommand(backCommand);
      menuSet.setDefaultCommand(cancelCommand);
      menuSet.refresh();

      if (listener instanceof ScreenHost) {
        // add item commands
        int index = 0;
        while (index < commands.size()) {
          Command item = getCommandAt(commands, index);
          // Disabled item commands get no row and no entry, which keeps menuCommands aligned with
          // the menu rows.
          if (!((ScreenHost)listener).isCommandEnabled(item)) {
            index = index + 1;
            continue;
          }
          menuCommands.addElement(item);
          Image icon = null;
          String label = item.getLongLabel();
          // The long label is preferred, and the short label is used when the long one is empty.
          if (Config.isEmpty(label)) {
            label = item.getLabel();
          }
          currentMenu.append(label, icon);
          index++;
        }
      }
      
      // add primary commands
      int index = 0;
      // Primaries are appended after the item commands, in priority order.
      while (index < primaryCommands.size()) {
        Command item = getCommandAt(primaryCommands, index);
        Image icon = null;
        String label = item.getLongLabel();
        if (Config.isEmpty(label)) {
          label = item.getLabel();
        }
        currentMenu.append(label, icon);
        menuCommands.addElement(item);
        index = index + 1;
      }
      
      App.showScreen(currentMenu, false);
    } else if (((rightOverride != null) && (c == backCommand))) {
      if (rightOverride != null) {
        // Update the menu commands to find the right one.
        updateMenuCommands();
        cmd = rightCommand;
      }
    } else if (listener != null) {
      cmd = c;
    }

    // Process deferred command if there is one
    if (cmd != null) {
      listener.commandAction(cmd, d);
      // The listener's action may change which item commands are enabled, so the display is
      // reconciled right after it.
      refresh();
    }
  }

  /**
   * Order the commands based on the priority number. A higher number
   * will get sorted to the end.
   */
  private static final void sortCommands(Vector cmd, Vector state) {
    int start = cmd.size() - 2;
    int index = start;
    while (index >= 0) {
      Command left = getCommandAt(cmd, index);
      Command right = getCommandAt(cmd, index + 1);
      if (left.getPriority() > right.getPriority()) {
        cmd.setElementAt(right, index);
        cmd.setElementAt(left, index + 1);

        // also move the states of the items
        if (state != null) {
          // The state flags are swapped in step with the commands so each flag stays with its
          // command.
          boolean ltmp = getStateAt(state, index);
          state.setElementAt(new Boolean(getStateAt(state, index + 1)),
              index);
          state.setElementAt(new Boolean(ltmp), index + 1);
        }
      } else {
        break;
      }
      index = index - 1;
    }
  }

  /**
   * Helper function to retrieve a command at the specified index. This
   * function handles the cast.
   */
  private static final Command getCommandAt(Vector vec, int index) {
    return (Command)vec.elementAt(index);
  }

  /**
   * Helper function to retrieve a Boolean with the state of a command
   * at the specified index. This function handles the cast.
   */
  private static final boolean getStateAt(Vector vec, int index) {
    return ((Boolean)vec.elementAt(index)).booleanValue();
  }

  // private methods

  private final Command createCommand(int text, int type) {
    Command cmd =
        new Command(StringTable.getString(text), type, nextId++);
    return cmd;
  }

  private final Command createCommandWithLabels(int text, int label, int type) {
    Command cmd =
        new Command(StringTable.getString(text),
        StringTable.getString(label), type, nextId++);
    return cmd;
  }

  /**
   * Add the command to the associated displayable.
   */
  private final void addToDisplay(Command cmd) {
    // Requires a displayable; with none set this throws NullPointerException.
    displayable.addCommand(cmd);
  }

  /**
   * Remove the command from the associated displayable.
   */
  private final void removeFromDisplay(Command cmd) {
    displayable.removeCommand(cmd);
  }
}
