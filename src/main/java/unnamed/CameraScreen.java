package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Preview and snapshot screen over a capture Player. The mode constants are 0 for audio, 1 for
 * image and 2 for video.
 */
public final class CameraScreen extends ChatForm {
    private static int MODE_AUDIO;
    public static int MODE_IMAGE;
    private static int MODE_VIDEO;
    private String encoding;
    private String error;
    private int height;
    private int mode;
    private Player player;
    private boolean running;
    private byte[] snapshot;
    private int width;
    private VideoControl videoControl;

    /**
     * Snapshots are half the screen size in each direction. The second argument is not used.
     */
    public CameraScreen(int screenMode, int unused) {
        super(1057);
        this.player = null;
        this.videoControl = null;
        this.running = false;
        this.snapshot = null;
        this.width = ChatForm.screenWidth / 2;
        this.height = ChatForm.screenHeight / 2;
        this.encoding = null;
        this.error = null;
        this.mode = 0;
        this.mode = screenMode;
        ByteArrayOutputStream unused2 = new ByteArrayOutputStream();
    }

    /**
     * Clears both references so the next startPlayer builds a fresh player.
     */
    private void releasePlayer() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        this.videoControl = null;
    }

    @Override
    public final void refreshContent() {
    }

    /**
     * AppCanvas calls this when the screen is replaced or hidden, so the camera is stopped and
     * released.
     */
    @Override
    public final void onResume() {
        stopPlayer();
    }

    public final String getError() {
        return this.error;
    }

    @Override
    public final void paintScreen(Graphics g) {
        // While running, nothing is drawn here and the video overlay covers the screen.
        if (this.running) {
            return;
        }
        startPlayer();
        super.paintScreen(g);
    }

    @Override
    public final void paintContent(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
        super.paintHeader(g);
        // The preview is stopped while a message box is shown and restarted once it is gone.
        if (MessageBox.isActive()) {
            stopPlayer();
        } else if (!this.running) {
            startPlayer();
        }
    }

    // Creates the capture player on first use, then starts it.
    private synchronized void startPlayer() {
        if (player == null) {
            try {
                // Audio mode gets a player without a VideoControl. Image and video modes both use
                // image capture with a preview.
                if (mode != MODE_IMAGE && mode != MODE_VIDEO) {
                    if (mode == MODE_AUDIO) {
                        player = Manager.createPlayer("capture://audio");
                        player.realize();
                    }
                } else {
                    player = Manager.createPlayer("capture://image");
                    player.realize();
                    player.prefetch();
                    videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
                    if (videoControl == null) {
                        releasePlayer();
                        error = "Can't get video control";
                    } else {
                        videoControl.initDisplayMode(1, DisplayStack.getInstance().getCanvas());
                        videoControl.setDisplayFullScreen(false);
                        // The preview fills the band between header and footer. For example, a 320
                        // pixel screen with a 30 pixel header and a 30 pixel footer gives 260.
                        int viewHeight = ChatForm.screenHeight - headerHeight - ChatForm.footerHeight;
                        int viewWidth = ChatForm.screenWidth;
                        videoControl.setDisplaySize(viewWidth, viewHeight);
                        videoControl.setDisplayLocation(0, headerHeight);
                    }
                }
            } catch (IOException e) {
                releasePlayer();
                error = new StringBuffer().append(error).append(e.getMessage()).toString();
            } catch (MediaException e) {
                releasePlayer();
                error = new StringBuffer().append(error).append(e.getMessage()).toString();
            } catch (SecurityException e) {
                releasePlayer();
                error = new StringBuffer().append(error).append(e.getMessage()).toString();
            }
        }

        // This runs even when creation failed. The resulting exception is only added to error.
        try {
            player.start();
            videoControl.setVisible(true);
        } catch (MediaException e) {
            error = new StringBuffer().append(error).append(e.getMessage()).toString();
            ChatForm.themeManager.showTextTyped(new StringBuffer().append(new String()).append(447).toString(), 2147483647L, 1064, 0);
        } catch (SecurityException e) {
            error = new StringBuffer().append(error).append(e.getMessage()).toString();
        } catch (Exception e) {
            error = new StringBuffer().append(error).append(e.getMessage()).toString();
        }

        // Set even on failure, so paintScreen does not retry on every frame.
        running = true;
    }

    private synchronized void stopPlayer() {
        String newError;
        try {
            videoControl.setVisible(false);
            player.stop();
        } catch (MediaException e) {
            newError = error;
            StringBuffer sb = new StringBuffer();
            newError = sb.append(newError).append(e.getMessage()).toString();
            error = newError;
        } catch (Exception ex) {
            newError = error;
            StringBuffer sb = new StringBuffer();
            newError = sb.append(newError).append(ex.getMessage()).toString();
            error = newError;
        }

        // The player is released after each stop, so each start creates it again.
        running = false;
        releasePlayer();
    }

    /**
     * The requested encoding is kept for getEncoding, but the capture always asks for JPEG. It
     * uses image/jpeg if the platform lists it, otherwise image/jpg.
     */
    public final byte[] takeSnapshot(String encoding) {
        boolean error = false;

        if (player != null) {
            this.encoding = encoding;
            StringBuffer sb = new StringBuffer();
            sb.append("encoding=").append(encoding).append("&");
            sb.append("width=").append(width).append("&");
            sb.append("height=").append(height);

            try {
                String snapshotEncoding;
                // A missing property throws here and is handled as a failed snapshot.
                String supported = System.getProperty("video.snapshot.encodings");
                int jpegIndex = supported.indexOf("encoding=image/jpeg");
                if (jpegIndex >= 0) {
                    snapshotEncoding = "encoding=image/jpeg";
                } else {
                    snapshotEncoding = "encoding=image/jpg";
                }

                this.snapshot = this.videoControl.getSnapshot(snapshotEncoding);
            } catch (MediaException e) {
                this.error = (new StringBuffer()).append(this.error).append(e.getMessage()).toString();
                error = true;
            } catch (SecurityException e) {
                this.error = (new StringBuffer()).append(this.error).append(e.getMessage()).toString();
                error = true;
            } catch (Exception e) {
                this.error = (new StringBuffer()).append(this.error).append(e.getMessage()).toString();
                error = true;
            } catch (Throwable e) {
                this.error = (new StringBuffer()).append(this.error).append(e.getMessage()).toString();
                error = true;
            }
        }

        // On failure the display is cleared and onEnter drops the player and the snapshot, so null
        // is returned.
        if (error) {
            ChatController.getInstance().display.clear();
            this.onEnter();
        }

        return this.snapshot;
    }

    public final String getEncoding() {
        return this.encoding;
    }

    @Override
    public final void onEnter() {
        this.snapshot = null;
        this.releasePlayer();
    }

    @Override
    public final void onExit() {
        this.snapshot = null;
    }

    static {
        MODE_AUDIO = 0;
        MODE_IMAGE = 1;
        MODE_VIDEO = 2;
    }
}
