import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Handles the playing and stopping of MIDI music.
 */
public final class MidiPlayer implements PlayerListener
{
  /** ByteArrayInputStream instance. */
  ByteArrayInputStream stream = null;

  /** Array containing all midi data. */
  final byte[][] tracks;

  /** Resource MIDI names. */
  final String[] trackNames;

  /** The current midi track. */
  public static Player player = null;

  /**
   * Construsts a MidiPlayer.
   */
  MidiPlayer()
  {
    // This constructor loads no tracks.
    trackNames = null;
    tracks = null;
  }


  /**
   * Construsts a MidiPlayer with the addition of track names and a
   * corresponding array of integers respresenting the size of each track (in
   * bytes).
   * @param trackNames names of the tracks
   * @param sizes sizes of the tracks (for allocation)
   * @throws Exception an exception may happen during midi data loading
   */
  MidiPlayer(String[] trackNames, int[] sizes) throws Exception
  {
    // sizes must have at least as many entries as trackNames. Each track is read fully into memory
    // here, once.
    this.trackNames = trackNames;
    tracks = new byte[this.trackNames.length][];

    // Load each track into memory
    for (byte n = 0; n < tracks.length; n++)
    {
      tracks[n] = loadResource(this.trackNames[n], sizes[n]);
    }
  }


  /**
   * Start playing one of the midi files in the MIDlet's JAR.
   * @param track index of the track to play
   * @param loopMode 0 if the midi is to be repeated, any other value plays it once
   */
  public final void play(int track, int loopMode)
  {
    // An out-of-range track index is ignored without stopping the current music.
    if ((track >= 0) && (track < tracks.length))
    {
      try
      {
        // player is static, so only one track plays at a time across all instances. The previous
        // one is stopped and closed before the next is created.
        if (player != null)
        {
          player.stop();
          player.close();
          player = null;
        }

        stream = new ByteArrayInputStream(tracks[track]);
        player = Manager.createPlayer(stream, "audio/midi");
        if (loopMode == 0)
        {
          System.out.println("SetLoopCount");
          // In MMAPI a loop count of -1 repeats the track indefinitely. Any other loopMode value plays
          // it once.
          player.setLoopCount(-1);
        }
        player.addPlayerListener(this);

        player.start();
System.out.println("Plasound..");

        // The player was created from the stream and holds its own reference, so this field is no
        // longer needed.
        stream = null;
      }
      catch (Exception e)
      {
        // Playback errors are swallowed, and the music simply does not start.
      }
    }
  }

  /**
   * Restart the first track when the audio device becomes available again.
   * @param source the player
   * @param event the event as a string
   * @param eventData data associated with the event as object
   */
  public final void playerUpdate(Player source, String event, Object eventData)
  {
    // Only devices of type 7, with sound on, restart track 0 looping when the audio device becomes
    // available again.
    if ((event == PlayerListener.DEVICE_AVAILABLE) &&  (GameEngine.deviceType == 7) && GameEngine.soundOn)
    {
      play(0, 0);
    }
  }


  /**
   * Stop any performing midis.
   */
  public static void stopAll()
  {
System.out.println("Main Stop...");
    if (null != player)
    {
      // A failing stop is ignored so the player is still closed and cleared.
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
      }
      player.close();
      player = null;
    }
  }


  /**
   * Load the resource contained in a MIDI file.
   * @param name the name of the MIDI file from which to load
   * @param size the size in bytes of the MIDI resource
   * @return sequence of bytes containing the MIDI resource
   * @throws Exception an exception may happen during MIDI data loading
   */
  private byte[] loadResource(String name, int size) throws Exception
  {
    // The buffer is sized from the caller's value, not from the resource itself.
    byte[] data = new byte[size];
    InputStream in = getClass().getResourceAsStream(name);
    try
    {
      for (int n = 0, r; n < size && (r = in.read(data, n, size - n)) > 0; n += r);
    }
    finally
    {
      // The stream is closed even when read throws.
      in.close();
    }
    return data;
  }
}
