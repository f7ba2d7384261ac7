/*
 * Singleton that plays one bundled media resource at a time through the Mobile Media API and
 * triggers device vibration. play opens the resource stream, creates, realizes, prefetches and
 * starts a Player, and registers itself as the listener. playerUpdate then records the start time
 * and keeps stopped and playing current. When playback stops or reaches the end, it runs any
 * vibration queued by vibrateWhenDone. stop closes the player and sets the field to null, which is
 * what lets play run again.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.media.PlayerListener;

/**
 * Audio playback class.
 */
public final class AudioPlayer implements Runnable, PlayerListener {
    private static AudioPlayer instance = null;
    
    private javax.microedition.media.Player player = null;
    private boolean stopped = true;
    private boolean playing = false;
    private boolean vibratePending = false;
    private Thread task = null;
    private long startTime = 0;
    
    /**
     * Create an audio player instance.
     */
    private AudioPlayer() {
        // Reads setting 4 with default 10 and discards the result.
        AppContext.resources.getSettingInt(4, 10);
    }

    /**
     * Get an audio player instance.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Play an audio tone.
     * @param resourceFile media filename
     * @param mimeType MIME type 
     */
    public final void play(String resourceFile, String mimeType) {
        // A second call is ignored while a player exists. Because END_OF_MEDIA does not clear
        // player, play stays blocked after a sound ends until stop is called.
        if (player != null)
            return;
        DataInputStream resource = null;
        try {
            // An empty or null name leaves resource null, so no player is made and nothing plays.
            if (!MiscUtil.isEmptyText(resourceFile)) {
                resource = new java.io.DataInputStream(getClass().getResourceAsStream(
                    resourceFile));
            }
            if (resource != null) {
                player = javax.microedition.media.Manager.createPlayer(resource,
                    mimeType);
            }
            if (player != null) {
                // Realize, then prefetch, then start is the Player lifecycle order. The loop count
                // of 1 plays the media once, and it is set before start because a started player
                // rejects it.
                player.realize();
                player.prefetch();
                player.addPlayerListener(this);
                player.setLoopCount(1);
                
                player.start();
                // Stays true until a STOPPED or END_OF_MEDIA event; vibrateWhenDone checks it to
                // decide whether to defer.
                playing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, stop releases a partly set-up player and the stream is closed. On
            // success, the stream is left open for the player.
            stop();
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception ioe) {
                }
            }
        }
    }

    public final boolean isStopped() {
        return stopped;   
    }

    /**
     * Stop audio playing.
     */
    public final void stop() {
        // Clearing startTime makes isOverdue return false until the next STARTED event.
        startTime = 0;
        
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
        }
        player = null;
        stopped = true;
    }

    public final boolean isOverdue() {
        // True only once a STARTED event has set startTime and more than 2000 ms have passed. For
        // example, a sound started at time t is overdue at t+2001 ms.
        if (startTime > 0) {
            if (System.currentTimeMillis() - startTime > 2000) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Receive callback from audio player
     * 
     * @param player audio player
     * @param event event type
     * @param eventData event data
     */
    public final void playerUpdate(
            final javax.microedition.media.Player player, 
            final String event,
            final Object eventData) {
        
        // Events are compared by reference with the PlayerListener string constants.
        if (event == javax.microedition.media.PlayerListener.STARTED) {
            startTime = System.currentTimeMillis();
            stopped = false;
            
        } else if (event == javax.microedition.media.PlayerListener.STOPPED
                || event == javax.microedition.media.PlayerListener.END_OF_MEDIA) {
            System.gc();
            
            playing = false;
            // A vibration queued while playing runs here, once playback is over.
            if (vibratePending) {
                vibrate();
            }
            stopped = true;
        }
    }

    public final void run() {
        
    }

    /**
     * While a sound plays, the vibration is queued for playerUpdate; otherwise it runs at once.
     */
    public final void vibrateWhenDone() {
        if (playing) {
            vibratePending = true;
        } else {
            vibrate();
        }
    }

    public final void vibrate() {
        // Clearing the flag first makes a queued vibration run only once.
        vibratePending = false;
        
        try {
            // Vibrates only when ChatController.profileVibrates is set, at intensity 50 for 500 ms.
            // Errors from the vibration call are ignored.
            if (ChatController.profileVibrates) {
                com.nokia.mid.ui.DeviceControl.startVibra(50, 500);
            }
        } catch (Exception e) {}
    }
}
