/*
 * Runs application startup on a low-priority worker thread while an optional animated splash
 * canvas plays on its own thread. create stores the single instance; start launches the worker,
 * whose run creates and shows the main client UI, then under the loader's lock marks startup
 * finished, stops and joins the animation thread and hands a command to MsgMidlet.app. showSplash
 * takes the same lock and refuses once startup is finished or a splash is up, so no splash appears
 * after the worker has stopped it.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton controller for the MIDlet's startup splash animation and
 * {@link MobileClient} initialization.
 *
 * <p>A worker thread initializes the client while a separate thread
 * animates the splash frames.</p>
 */
public final class SplashLoader implements Runnable {

    // ================================================================
    // Inner types
    // ================================================================

    private final class SplashCanvas extends Canvas implements Runnable {
        public Image backgroundImage;
        public Image animImage;
        /**
         * Must be positive, since run advances currentFrame modulo frameCount.
         */
        public int frameCount;
        /**
         * Target milliseconds per frame.
         */
        public int frameDelay;
        /**
         * volatile so the animation loop sees stop() set it without taking the canvas lock.
         */
        private volatile boolean stopped = false;
        private int currentFrame = 0;

        /**
         * Paints synchronously each frame, then sleeps whatever is left of frameDelay. Example:
         * frameDelay 100 and a 30 ms paint give a 70 ms sleep; a paint over 100 ms gives 0.
         */
        public final void run() {
            try {
                while (!stopped) {
                    long t = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();

                    long sleep = frameDelay - (System.currentTimeMillis() - t);
                    if (sleep < 0) sleep = 0;
                    Thread.sleep(sleep);

                    currentFrame = (currentFrame + 1) % frameCount;
                }
            } catch (InterruptedException ex) {
                // interrupted — exit the loop
            }
        }

        public final void paint(Graphics g) {
            // Skips drawing once stopped, so a late repaint leaves the screen untouched.
            if (stopped) return;

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

            Misc.drawImage(backgroundImage, g, 1, 0, 1);
            // Centres the animation vertically, then undoes the translation so the title uses
            // untranslated coordinates.
            g.translate(0, (g.getClipHeight() - animImage.getHeight()) / 2);
            Misc.drawImage(animImage, g, frameCount, currentFrame, 1);
            g.translate(0, -(g.getClipHeight() - animImage.getHeight()) / 2);

            g.setColor(0);
            g.setFont(SplashLoader.getTitleFont(SplashLoader.this));
            // The title is centred horizontally with its top three quarters of the way down the
            // clip.
            g.drawString(
                    SplashLoader.getTitle(SplashLoader.this),
                    g.getClipWidth() / 2,
                    3 * (g.getClipHeight() / 4),
                    Graphics.HCENTER | Graphics.TOP);
        }

        public final synchronized void stop() {
            stopped = true;
        }
    }

    // ================================================================
    // Static singleton
    // ================================================================

    private static SplashLoader instance;

    /**
     * Replaces any earlier instance; getInstance returns null until this runs.
     */
    public static SplashLoader create(Display d, MobileClient client) {
        instance = new SplashLoader(d, client);
        return instance;
    }

    public static SplashLoader getInstance() {
        return instance;
    }

    // ================================================================
    // Fields
    // ================================================================

    private Display display;
    private MobileClient client;

    private boolean running = false;
    private Thread mainThread = null;
    private Thread animThread = null;
    private SplashCanvas splashCanvas = null;

    private String title;
    private Font titleFont;

    // ================================================================
    // Construction
    // ================================================================

    private SplashLoader(Display d, MobileClient client) {
        this.display = d;
        this.client = client;
        this.title = Localizer.getString(48);
        this.titleFont = Misc.getSmallProportionalFontB();
    }

    /** Start the low-priority worker thread. */
    public final void start() {
        mainThread = new Thread(this);
        mainThread.setPriority(Thread.MIN_PRIORITY);
        mainThread.start();
    }

    /**
     * Worker thread body: initializes the client, stops the splash and
     * issues the startup command.
     */
    public final void run() {
        // Client setup runs outside the lock, so showSplash can still be called meanwhile.
        client.createMain();
        MobileClient.showMain();

        synchronized (this) {
            // Marking started before stopping keeps showSplash from putting up a new splash
            // between the two steps, since both hold this lock.
            markStarted();
            stopSplash();
            MsgMidlet.app.handle(
                    MsgMidlet.command(
                            MsgMidlet.buildQueryCommand(),
                            MsgMidlet.buildResetCommand(),
                            true,
                            null,
                            true));
        }
    }

    /**
     * Show the animated splash screen.
     *
     * @return {@code true} if the splash was displayed; {@code false} if
     *         startup has finished or the splash is already shown
     */
    public final synchronized boolean showSplash() {
        if (running || splashCanvas != null) return false;

        splashCanvas = createSplashCanvas();
        splashCanvas.setFullScreenMode(true);
        display.setCurrent(splashCanvas);

        animThread = new Thread(splashCanvas);
        animThread.start();

        return true;
    }

    /**
     * Stop the animation thread and wait for it to finish.
     */
    private synchronized boolean stopSplash() {
        // Returns true only when a splash was stopped and its thread joined; an interrupted join
        // leaves false, but the references are cleared either way.
        boolean result = false;
        try {
            if (splashCanvas != null) {
                splashCanvas.stop();
                // The animation thread's paint reaches the loader only through the unsynchronized
                // static getters, so it does not need this lock to finish.
                animThread.join();
                result = true;
            }
        } catch (InterruptedException ex) {
            /* interrupted */
        }
        splashCanvas = null;
        animThread = null;
        return result;
    }

    private synchronized void markStarted() {
        running = true;
    }

    private SplashCanvas createSplashCanvas() {
        SplashCanvas canvas = new SplashCanvas();

        canvas.backgroundImage = Misc.loadImage(8, null, false);
        // Masking reads the stored values as unsigned, giving 0 to 255 frames and a 0 to 65535 ms
        // delay.
        canvas.frameCount = Settings.frameCounts[2] & 0xFF;
        canvas.frameDelay = Settings.frameDelays[2] & 0xFFFF;
        canvas.animImage = Misc.loadImage(1007, Settings.splashResources[2], false);

        return canvas;
    }

    /** Returns the title font. */
    public static Font getTitleFont(SplashLoader loader) {
        // Static accessor used by the canvas's paint.
        return loader.titleFont;
    }

    /** Returns the title string. */
    public static String getTitle(SplashLoader loader) {
        return loader.title;
    }
}
