/*
 * Stand-in for the Mobile Media API's Manager, replacing the emulator's own (whose
 * createPlayer(String) makes no player): sounds from a stream play as in the emulator (sampled
 * audio and MIDI players, the PC tone), and "capture://" locators get the camera stand-in
 * (CapturePlayer), whose video control previews nothing and snaps blank pictures.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager
{
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol)
    {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType)
    {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (locator != null && locator.startsWith("capture://"))
        {
            return new CapturePlayer(locator);
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
        {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi"))
        {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException
    {
        pcTone.play(note, duration, volume);
    }
}
