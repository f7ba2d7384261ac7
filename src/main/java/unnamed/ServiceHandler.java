package unnamed;

/**
 * The ServiceHandler class is used to process service requests from the event
 * handler.
 */
public final class ServiceHandler implements ResultCallback {

  // Parent handler

  /**
   * Bind to application events.
   */
  public final ConnectionHandler display;

  // External screens

  /**
   * Current service-side screen/form.
   */
  private Screen session;

  /**
   * The channel pertaining to the session.
   */
  private final int channel;

  /**
   * State variable. The path of the image that is shown for the image view command.
   */
  public String pendingPath = null;

  /**
   * Constructor for service-side transaction handler logic. The actual
   * selection of the service is defined by the <i>type</i> parameter.
   * 
   * @param handler event handler
   * @param type service type
   * @param channel the channel of consequence
   * @param data session parameters
   */
  public ServiceHandler(ConnectionHandler handler, int type, int channel, String[] data) {

    this.channel = channel;
    this.display = handler;

    switch (type) {

      case 0: {

        TextScreen mdoc = new TextScreen(ImMidlet.display, this);
        mdoc.showOptions(Localizer.getString(105),
            data, null, 0, false, 0, false, (short) -1);
        session = mdoc.getScreen();

        break;
      }
      case 1: {

        connect(false);
        break;
      }
      case 2: {

        connect(true);
        break;
      }
      case 3: {

        PhotoGallery gallery = new PhotoGallery(this);
        gallery.scanFiles(true);
        session = gallery.listForm;
        break;
      }

    }

  }

  /**
   * Connect / disconnect handler.
   * 
   * @param isConnect flag indicating a connect / disconnect operation
   */
  public final void connect(boolean isConnect) {

    boolean busy = Settings.getInstance().isBusy();

    if (!busy) {

      HomeScreen home = new HomeScreen(this);
      home.showStartScreen(isConnect);

      if (Settings.getInstance().startRequest(home, ItemListScreen.getDefaultForm()) == null) {
        display.showError(null, Localizer.getString(122));
        return;
      }

      MidletApp.app.setCurrent((Screen) home.screen);

    }
    else {

      display.showError(Localizer.getString(122),
          Localizer.getString(205));
    }
  }

  /**
   * Shows the current session screen again.
   */
  public final void reset() {
    MidletApp.app.setCurrent(session);
  }

  // ///////////////////////////////////////////////////////////
  // Accessor Methods
  // ///////////////////////////////////////////////////////////

  /**
   * Retrieves the current session.
   * 
   * @return the current session
   */
  public final Screen getItem() {
    return session;
  }

  // ///////////////////////////////////////////////////////////
  // Result Callback Implementation
  // ///////////////////////////////////////////////////////////

  public final void open(String tag, int type, int cmd, boolean pageFlag) {

    if (cmd == 7) { // view image
      showDialog(pendingPath, "image/jpeg");
    }
    else {
      display.open(tag, channel, pageFlag ? type : -1);
    }
  }
  
  public final void showDialog(String title, String gridId) {
    display.showDialog(title, gridId);
  }
  
  public final void showNotice(String message) {
    display.showNotice(message);
  }

  public final void refresh() {
    display.refresh();
  }

}
