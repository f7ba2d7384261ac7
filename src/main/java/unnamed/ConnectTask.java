package unnamed;

// Runs the App's connect (mode 1) or disconnect (mode 2) routine; errors are ignored.
public final class ConnectTask extends ConnectionWorker {
	private final App controller;

	public final void run() {
		try {
			switch (mode) {
				case 1: {
					App.connect(controller, this);
					break;
				}

				case 2: {
					App.disconnect(controller, this);
					break;
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	public ConnectTask(App p_controller, int p_mode) {
		super(p_mode);
		controller = p_controller;
	}
}
