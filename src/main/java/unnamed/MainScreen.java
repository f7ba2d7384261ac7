/*
 * Builds the start screen and routes its commands. The screen is a form holding an image carousel
 * of the stored entries, or a single message item when there are none. It also carries menu
 * commands for open, create and about, plus a secondary command when the resource status is
 * "basic". handleCommand dispatches first on the command object and then on whether it came from
 * the pending open form. The static mode fields track a pending update flow across calls. Commands
 * whose branch does not return are passed on to the owning midlet's handleCommand, and statics
 * such as owner, statusGroup and settingsGroup are shared by all instances.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class MainScreen implements CommandHandler{
    private ImageCarousel list;
    public ItemListScreen form = new ItemListScreen(this);
    /**
     * Index into Settings.entries picked by cmdBack in carousel mode 0. It is read back when the
     * update flow ends through cmdHelp or cmdNext, and stays -1 until then.
     */
    public int selectedIndex = -1;     
    /**
     * Form opened by openCommand; commands arriving from it are recognised by reference and clear
     * it.
     */
    private ItemListScreen pendingForm;

    public Command openCommand, createCommand, basicCommand;

    /**
     * Color components combined in the constructor; all are zero, so both colors come out as 0.
     */
    private static int bgRed=0, bgGreen=0, bgBlue=0, fgRed=0, fgGreen=0, fgBlue=0;

    private Command aboutCommand;    
    private static BaseItem statusGroup = null, settingsGroup = null;
    /**
     * mode equals updateMode (1) only while the flow started by cmdBack waits on its form; cancel,
     * help or next put it back to savedMode (0).
     */
    private static int mode = 0, savedMode = 0, updateMode = 1;    
    private static ImMidlet owner;
            
    public MainScreen(ImMidlet midlet) throws IOException {
        owner = midlet;

        if(Settings.getEntries().length > 0){
            form.clearItems();
        }   

        form.setPressed(false);
        form.showTicker = false;

        Font preferredFont = Misc.getMediumProportionalFont();
        // Packs 8-bit components as 0xRRGGBB; for example red 0x12, green 0x34 and blue 0x56 give
        // 0x123456.
        int bgColor = (bgRed << 16) + (bgGreen << 8) + bgBlue;
        int fgColor = (fgRed << 16) + (fgGreen << 8) + fgBlue;
        
        // Points the form at icon 0 only when that icon could be loaded, and leaves imageId
        // unchanged otherwise.
        if (Misc.getIcon(0) != null) {
            form.imageId = 0;
        }
        list = new ImageCarousel(form, preferredFont, fgColor, bgColor, 2);
       
        // With no entries the carousel is built but never appended. A message row is shown
        // instead, cmdBack is not registered, and the carousel is not focused.
        if(Settings.getEntries().length == 0){
            form.setPressed(true);
            form.allowCenter = false;
            form.addRow(8, null, 0);
            form.addItem(BaseItem.create(form, Localizer.getString(220),
                         Misc.getSmallProportionalFontB(), false, -1, true, false, false, form.getPageCount(), false, false), true);
        } else {
            form.appendItem(list);
        }   
        
        if(Settings.getEntries().length > 0){
            form.registerCommand(ItemListScreen.cmdBack);
        }   

        // openCommand is created here but registered last, after create, the optional basic
        // command and about.
        openCommand = form.createCommand(Localizer.getString(253), Localizer.getString(100));
        createCommand = form.createCommand(Localizer.getString(254), Localizer.getString(23));        
        form.registerCommand(createCommand);
        
        if ("basic".equals(ResourceCache.getInstance().getStatus())) {
            basicCommand = form.createSecondaryCommand(Localizer.getString(215), Localizer.getString(274));
            form.registerCommand(basicCommand);
        }    
        
        aboutCommand = form.createCommand(Localizer.getString(1143), Localizer.getString(1096));
        form.registerCommand(aboutCommand);        
        
        form.registerCommand(openCommand);
        form.setDefaultCommand(ItemListScreen.cmdSelect);            
        
        if(Settings.getEntries().length > 0){   
            form.focusItem(list);
        }
    }            

    /**
     * Builds a fresh settings form on each call and stores its two groups in the static fields
     * that cmdApply reads back. Applying therefore always uses the groups from the most recently
     * built form.
     */
    private static ItemListScreen buildSettingsForm(final CommandHandler handler) {
        final ItemListScreen form = new ItemListScreen(handler);
        form.imageId = -1;
        form.clearItems();        
        form.appendItem(BaseItem.create(form, Localizer.getString(23)));

        form.setPressed(false);
        int[] statusS = new int[] {4, 3};
        statusGroup = BaseItem.create(form, null, 2,
            new String[] { Localizer.getString(6)}, statusS);
        Settings.getInt((short) 28);
        // The status group has a single entry, checked when int setting 28 is 1 and cleared for
        // any other value.
        if (Settings.getInt((short) 28) == 1) {
            statusGroup.setSelected(0, true);
        } else {
            statusGroup.setSelected(0, false);
        }
        form.appendItem(BaseItem.create(form, 5, false));
        form.appendItem(statusGroup);   
        form.appendItem(BaseItem.create(form, 5, false));
        
        form.appendItem(BaseItem.create(form, 1, form.getPageCount(), true, 0xe0e0e0));
        form.appendItem(BaseItem.create(form, 5, false));        
        
        int[] exitS = new int[] {13, 14};
        // Entry labels come from one localized string split on ';'. The entry at the index held in
        // int setting 27 starts selected.
        String [] splitter = Misc.splitString(Localizer.getString(4), ';', false);
        settingsGroup = BaseItem.create(form, Localizer.getString(5), 1,
                                                   splitter, exitS);
        settingsGroup.setSelected(Settings.getInt((short) 27), true);
        ((Item) settingsGroup).selectMode = 0;
        form.appendItem(settingsGroup);
        
        // cmdHelp is the default here; handleCommand answers it by returning to the main form.
        form.setDefaultCommand(ItemListScreen.cmdHelp);
        form.registerCommand(ItemListScreen.cmdApply);

        return form;
    }    
    
    public final void setStatus(final String status) {
        list.updateItem(status);
    }  
    
    public final void handleCommand(final Command command, final Item item, final ItemListScreen screen) {
        // cmdSelect exits the app unless it comes from the pending open form, which the next test
        // handles instead.
        if (command == ItemListScreen.cmdSelect && screen != pendingForm) {
            ImMidlet.exit();
            return;
        }
        // Cancel, select or help from the pending open form closes it. The reference is dropped
        // before owner.refresh is called.
        if ((command == ItemListScreen.cmdCancel || command == ItemListScreen.cmdSelect || command == ItemListScreen.cmdHelp) && screen == pendingForm) {
            pendingForm = null;
            owner.refresh();
            return;
        }
        if (command == ItemListScreen.cmdCancel) {
            // Outside the update flow, cmdCancel stops at this branch and goes on to the owner.
            // The combined cancel/help/next test further down never sees it.
            if (Settings.isEnabled() && mode == updateMode) {
                mode = savedMode;
                // item must be a BaseItem here. Its selected flags become int setting 123 before
                // the query screen is shown.
                Settings.setInt((short) 123, ((BaseItem) item).getSelectedFlags());
                Screen nextForm = MidletApp.createScreen(MidletApp.buildQueryCommand(), MidletApp.createOptions(true), true, null, false);
                MidletApp.app.setCurrent(nextForm);
                return;
            }
        } else if (command == basicCommand) {
            owner.showMenu();
            return;
        } else if (command == ItemListScreen.cmdBack) {
            // Carousel mode 1 opens the selected entry's URL directly, while mode 0 first makes it
            // the current URL in string setting 0.
            if (list.mode == 1) {
                if(Settings.getEntries().length == 0){
                    return;
                } else {
                    owner.openUrl(Settings.entries[list.getSelectedId()]);
                    return;
                    }
            } else if (list.mode == 0) {
                selectedIndex = list.getSelectedId();
                String url = Settings.entries[selectedIndex];
                // A new screen is built when the entry differs from the current URL or is not yet
                // known to Settings. Otherwise only the query screen is shown, and the command
                // also falls through to the owner.
                if (!url.equals(Settings.getString((short) 0)) || !Settings.contains(url)) {
                    Settings.setString((short) 0, url);
                    // The update flow starts when settings are enabled, string setting 101 is
                    // empty and the URL is unknown. mode becomes updateMode and the form from
                    // ImMidlet.createForm is shown; cancel, help or next on that form end the
                    // flow.
                    if (Settings.isEnabled() && Misc.isEmpty(Settings.getString((short) 101)) && !Settings.contains(url)) {
                        mode = updateMode;
                        ItemListScreen nextForm = ImMidlet.createForm(this);
                        MidletApp.app.setCurrent((Screen) nextForm);
                        return;
                    }
                    Screen nextForm = MidletApp.createScreen(MidletApp.buildQueryCommand(), MidletApp.createOptions(false), true, url, false);
                    MidletApp.app.setCurrent(nextForm);
                    return;
                } else {
                    MidletApp.app.setCurrent(MidletApp.buildQueryCommand());
                }
            }
        } else if (command == ImMidlet.updateCommand) {
            // The update URL comes from an application property, with an empty default. The
            // command is cleared afterwards so it is handled only once, and it still falls through
            // to the owner.
            final String updateUrl = Misc.getAppPropertyOr("Nokia-Update", "");
            if (!Misc.isEmpty(updateUrl)) {
                owner.applyUpdate(updateUrl);
            Settings.getInstance();
            }
            ImMidlet.updateCommand = null;
        } else if (command == openCommand) {
            pendingForm = ImMidlet.createForm(this, false, true);
            MidletApp.app.setCurrent((Screen) pendingForm);
            return;            
        } else if (command == createCommand) {
            ItemListScreen nextForm = buildSettingsForm(this);
            MidletApp.app.setCurrent((Screen) nextForm);
            return;
        } else if (command == ItemListScreen.cmdCancel || command == ItemListScreen.cmdHelp || command == ItemListScreen.cmdNext) {
            MidletApp.app.setCurrent((Screen) form);
            if (Settings.isEnabled() && mode == updateMode) {
                mode = savedMode;
                Settings.setString((short) 0, Settings.entries[selectedIndex]);
                Settings.reset();
                return;
                }
        } else if (command == ItemListScreen.cmdApply) {
            // Both groups are null until buildSettingsForm has run. The checkbox state is stored
            // as 1 or 0 in int setting 28.
            if (settingsGroup != null) {
                Settings.setInt((short) 27, settingsGroup.getSelectedFlags());
            }            
            if (statusGroup != null) {
                    final boolean statusCheck = statusGroup.isSelected(0);
                    if (statusCheck) Settings.setInt((short) 28, 1);
                    else Settings.setInt((short) 28, 0);
                }
            MidletApp.app.setCurrent((Screen) form);
        } else if (command == aboutCommand) {
            ViewHost dialog = createDialog();
            dialog.reset();
            return;
        }
        // Reached by every command whose branch did not return, including commands no branch
        // matched.
        owner.handleCommand(command, item, screen);
    }

  public final Command[] getCommands(final Item item, final ItemListScreen screen) {
    return new Command[0];
  }    
    
    /**
     * Picks message 183 when string setting 199 holds text and 184 when it is empty; 185 is passed
     * in either case.
     */
    private static ViewHost createDialog() {
        final boolean newVersion = !Misc.isEmpty(Settings.getString((short) 199));

        final short message = (short) (newVersion ? 183 : 184);
        return new DialogScreen(ImMidlet.display, owner,
                                    message,
                                    (short) 185);
    }

    public final void onShow(final Item item) {}

    public final boolean isFinished() {
        return false;
    }
}
