package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton full-screen canvas. It forwards keys and painting to the current screen or message box
 * and runs a background repaint loop.
 */
public final class AppCanvas extends Canvas implements Runnable, CommandListener {
    private static AppCanvas instance;
    private Image spinnerImage;
    private static ChatForm currentScreen;
    private CommandTarget listener;
    private int frame;
    private boolean animating;
    private boolean threadPending;

    private AppCanvas() {
        this.spinnerImage = null;
        this.animating = false;
        this.frame = 0;

        // Full-screen mode is set before reading the size, so the stored dimensions cover the
        // whole display.
        this.setFullScreenMode(true);
        ChatForm.screenWidth = this.getWidth();
        ChatForm.screenHeight = this.getHeight();
        AppConstants2.setCurrentMode(ChatForm.screenWidth);
        AppConstants2.setLastMode(ChatForm.screenHeight);
        this.setCommandListener(this);
        MiscUtil.resetSession();
        // With skipSplash, the loop thread is deferred until the first showNotify.
        if (!AppContext.skipSplash) {
            Thread thread = new Thread(this);
            thread.start();
        } else {
            this.threadPending = true;
        }

    }

    public static AppCanvas getInstance() {
        if (instance == null) {
            instance = new AppCanvas();
        }

        return instance;
    }

    public final void paint(Graphics g) {
        // Once AppContext.ready is set, nothing is painted and keys are ignored.
        if (!AppContext.ready) {
            if (MessageBox.isActive()) {
                MessageBox.getInstance().paint(g, currentScreen);
                if (ChatForm.menuOpen) {
                    CommandMenu.getInstance().resetRedraw();
                }

                if (this.animating && this.spinnerImage != null) {
                    this.drawSpinner(g, ChatForm.screenHeight);
                }

            } else {
                if (currentScreen != null) {
                    currentScreen.paintScreen(g);
                } else {
                    try {
                        // Anchor 3 is HCENTER|VCENTER, so the splash is centred.
                        g.drawImage(Image.createImage("/splashscrn.png"), this.getWidth() / 2, this.getHeight() / 2, 3);
                    } catch (Exception e) {
                    }
                }

                if (this.animating && this.spinnerImage != null) {
                    this.drawSpinner(g, ChatForm.screenHeight);
                }

            }
        }
    }

    // Draws one square frame of the horizontal spinner strip and advances the frame.
    private void drawSpinner(Graphics g, int y) {
        if (this.spinnerImage != null) {
            // This is the same lock setAnimating holds when it drops the image.
            synchronized(this.spinnerImage) {
                // Subtraction binds before the shift. For example, width 240 and a 32 pixel frame
                // give x = 104.
                int x = AppConstants2.getCurrentMode() - this.spinnerImage.getHeight() >> 1;
                y -= 5 + this.spinnerImage.getHeight();
                g.setClip(x, y, this.spinnerImage.getHeight(), this.spinnerImage.getHeight());
                // The strip is shifted left by one frame per step, and anchor 20 is TOP|LEFT.
                g.drawImage(this.spinnerImage, x - this.frame * this.spinnerImage.getHeight(), y, 20);
                g.setClip(0, 0, AppConstants2.getCurrentMode(), AppConstants2.getLastMode());
                ++this.frame;
                // The frame count is width divided by height. A 256x32 strip cycles through frames
                // 0 to 7.
                this.frame = this.frame > this.spinnerImage.getWidth() / this.spinnerImage.getHeight() - 1 ? 0 : this.frame;
            }

        }
    }

    public final void setCurrentScreen(ChatForm newScreen) {
        // Any running spinner stops on a screen change. The old screen is stopped through onResume
        // before it is deactivated.
        this.setAnimating(false);
        if (newScreen != currentScreen) {
            if (currentScreen != null) {
                currentScreen.onResume();
                currentScreen.setActive(false);
            }

            currentScreen = newScreen;
            if (newScreen != null) {
                newScreen.setActive(true);
                if (!AppContext.skipSplash && AppContext.showHints) {
                    newScreen.refreshContent();
                }
            }
        }

    }

    public final void keyRepeated(int keyCode) {
        if (!MessageBox.isActive()) {
            // Close and open keys auto-repeat only when the centre item is selected.
            if (currentScreen != null && (!ChatForm.isCloseKey(keyCode) && !ChatForm.isOpenKey(keyCode) || currentScreen.isCenterSelected())) {
                currentScreen.handleKey(keyCode);
                this.repaint();
            }

        }
    }

    public static ChatForm getCurrentScreen() {
        return currentScreen;
    }

    public final void keyPressed(int keyCode) {
        AppContext.notifyActivity();
        if (!AppContext.ready) {
            if (MessageBox.isActive()) {
                MessageBox.getInstance().onKey(keyCode);
            } else if (currentScreen != null) {
                currentScreen.keyPressed(keyCode);
            }

            MiscUtil.resetSession();
            this.repaint();
        }
    }

    public final void keyReleased(int keyCode) {
        AppContext.notifyActivity();
        if (!AppContext.ready) {
            MiscUtil.resetSession();
            this.repaint();
        }

    }

    public final void setAnimating(boolean state) {
        this.animating = state;
        // The spinner strip is loaded on first use and released when animation stops.
        if (state && this.spinnerImage == null) {
            this.spinnerImage = AppContext.resources.getImage("/banim", false);
        } else if (!state && this.spinnerImage != null) {
            synchronized(this.spinnerImage) {
                this.spinnerImage = null;
            }
        }

    }

    public final void showNotify() {
        if (currentScreen != null) {
            // On reshow, message box, menus and screen are all forced into a full redraw.
            if (MessageBox.isActive()) {
                MessageBox.getInstance().needsRedraw = true;
            }

            if (ChatForm.menuOpen) {
                CommandMenu.fullRedraw = true;
                CommandMenu.submenuRedraw = true;
            }

            currentScreen.dirty = true;
            currentScreen.refreshContent();
        }

        // The loop exits while threadPending is true, so the flag is cleared before the deferred
        // thread starts.
        if (this.threadPending) {
            this.threadPending = false;
            Thread thread = new Thread(this);
            thread.start();
        }

    }

    public final void hideNotify() {
        if (currentScreen != null) {
            currentScreen.onResume();
        }

    }

    public final void setListener(CommandTarget newListener) {
        this.listener = newListener;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands for any other displayable go to the registered listener, if there is one.
        if (displayable instanceof AppCanvas) {
            if (currentScreen != null) {
                if (command == null) {
                    currentScreen.navigator.handleCommand(currentScreen.leftItem, currentScreen);
                } else if (command == null) {
                    currentScreen.navigator.handleCommand(currentScreen.rightItem, currentScreen);
                }
            }
        } else if (this.listener != null) {
            this.listener.handleCommand(command, displayable);
        }

        MiscUtil.resetSession();
        this.repaint();
    }

    public final void run() {
        // The loop runs until the app is ready or a restart is deferred. The sleep is 250 ms while
        // animating, 2500 ms after 90 s without a session reset, otherwise 200 ms with the menu
        // open or the screen's own timeout.
        int waitFor = 2500;

        while (!AppContext.ready && !this.threadPending) {
            try {
                if (currentScreen != null && currentScreen.dirty) {
                    waitFor = currentScreen.timeoutMillis;
                }

                if (this.animating) {
                    this.repaint();
                    waitFor = 250;
                } else if (System.currentTimeMillis() - MiscUtil.getSessionStart() > 90000L) {
                    // Idle for a while: poll slowly.
                    waitFor = 2500;
                } else {
                    if (this.isShown()) {
                        if (ChatForm.menuOpen) {
                            CommandMenu.getInstance().stopMarquee();
                            waitFor = 200;
                        } else if (currentScreen != null && currentScreen.dirty) {
                            currentScreen.tick();
                            waitFor = currentScreen.timeoutMillis;
                        } else {
                            waitFor = 250;
                        }
                    }

                    // An enabled visible screen or an active message box forces a repaint every
                    // 250 ms, overriding the interval above.
                    if (currentScreen != null && currentScreen.enabled && this.isShown() || MessageBox.isActive()) {
                        this.repaint();
                        waitFor = 250;
                    }
                }
            } catch (Exception e) {
                System.out.println("basecanvas run-----------");
                e.printStackTrace();
            }

            try {
                Thread.sleep(waitFor);
            } catch (Exception e) {
            }
        }

    }

    public static final void refreshCanvas() {
        // getInstance must have been called first.
        if (instance.isShown()) {
            instance.repaint();
        }

    }

    static {
        Runtime.getRuntime();
    }
}
