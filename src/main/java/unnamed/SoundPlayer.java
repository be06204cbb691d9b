package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays a sound held in a byte array.
 */
public class SoundPlayer implements PlayerListener {

    /** Most recently played sound. */
    public static Player playing;

    /** The media player. */
    private Player player;

    /** Bytes containing the audio data. */
	private byte[] data = null;

    /** Player's volume. */
    private int volume = 255;

    /** The playing state. */
    private int state = 3;

    /** Number of times to loop the sound. */
    private int loopCount = 1;

    /** Note frequencies with their MIDI note numbers. */
    private static final int[][] noteTable = {
            {28, 21},
            {31, 23},
            {33, 24},
            {37, 26},
            {41, 28},
            {44, 29},
            {49, 31},
            {55, 33},
            {62, 35},
            {65, 36},
            {73, 38},
            {82, 40},
            {87, 41},
            {98, 43},
            {110, 45},
            {123, 47},
            {131, 48},
            {147, 50},
            {165, 52},
            {175, 53},
            {196, 55},
            {220, 57},
            {247, 59},
            {262, 60},
            {294, 62},
            {330, 64},
            {349, 65},
            {392, 67},
            {440, 69},
            {494, 71},
            {523, 72},
            {587, 74},
            {659, 76},
            {698, 77},
            {784, 79},
            {880, 81},
            {988, 83},
            {1047, 84},
            {1175, 86},
            {1319, 88},
            {1397, 89},
            {1568, 91},
            {1760, 93},
            {1976, 95},
            {2093, 96},
            {2349, 98},
            {2637, 100},
            {2793, 101},
            {3136, 103},
            {3520, 105},
            {3951, 107},
            {4186, 108}
    };

    /** Note being played. */
    private int toneNote = 0;
    /** Notes duration. */
    private int toneDuration;

    private SoundListener listener;


    /**
     * The player is created from data immediately, so construction includes decoding.
     */
    public SoundPlayer(byte[] data, int listener) {
        setData(data, listener);
    }

    /** Initialize the player. */
    private void createPlayer() {
        // If Manager.createPlayer throws, player stays null and play() tries again.
        try {

            // detectMimeType reads fixed byte offsets, so data must be long enough for them.
            String mimeType = GameConfig.detectMimeType(this.data);

            ByteArrayInputStream inputStream = new ByteArrayInputStream( data );

            player = Manager.createPlayer( inputStream, mimeType );

            // The listener is added before realize, so events from then on reach playerUpdate.
            player.addPlayerListener(this);
            player.realize();

            player.setLoopCount(1);

            inputStream.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }

    }

    /**
     * Set the SoundPlayers data. i.e. the sound
     *
     * @param data Audio data to play.
     */

	public void setData(byte[] data, int listener) throws IllegalArgumentException {

		this.data = data;
        if (player != null) player.close();
        player = null;
        createPlayer();
        // 1 means opened, matching the codes listed in SoundListener.
        state = 1;
    }


    /** Play the sound. */
    public synchronized void play() {

       try {
           // A non-zero toneNote plays a MIDI note through Manager.playTone instead of the player.
           // toneDuration is in ms, and 100 is the top of playTone's 0-100 volume range.
           if (toneNote != 0) {
               Manager.playTone(toneNote, toneDuration, 100);


           } else {

               if (player == null) {
                   // Create the player if it is missing.
                   createPlayer();
               }

               // Keeps one player allocated: a different previous player is stopped and
               // deallocated, unless already closed, before this one is prefetched.
               if (playing != null && playing != player) {
                   if (playing.getState() != Player.CLOSED) {
                       playing.stop();
                       playing.deallocate();
                   }
                   // Stop the previous sound and prefetch this one.
                   player.prefetch();
               }

               // Depending on the players current state we must act differently
               if (player.getState() != Player.STARTED && player.getState() != Player.CLOSED) {
                   // setLoopCount is not allowed on a started or closed player, so the count
                   // changes only while stopped.
                   player.setLoopCount(loopCount);
               }

               // Start the player unless it is closed.
               if (player.getState() != Player.CLOSED) {
                   player.start();
               }

               // playing is static and shared by every SoundPlayer.
               playing = player;

               state = 0;


           }

       } catch (MediaException e) {
           System.out.println(e.toString());
       } catch (Exception e) {
           System.out.println(e.toString());
       }

    }


    /**
     * Play the sound from the start with the given loop count.
     * @param sndFrom The number of times to loop the clip or 0 to loop forever.
     */
	public void playFrom( int sndFrom) throws IllegalArgumentException  {

        try {
            // Rewinds to the start, but only if the player is not already there.
            if (player != null && player.getMediaTime() != 0) {
				player.setMediaTime(0);
			}
        } catch (MediaException e) {
            System.out.println(e.toString());

        } catch (Exception e) {
            System.out.println(e.toString());
        }
		// 0 becomes -1, the loop-forever value for setLoopCount. For example, 3 plays the clip
		// three times.
		loopCount = (sndFrom == 0) ? -1 : sndFrom;
        play();
        
	}


    /** PlayerListener - Update the state. (non-Javadoc) @see PlayerListener#playerUpdate */
	public void playerUpdate(Player player, String event, Object data) {
        // Events map to the SoundListener codes. Any other event keeps the previous state.
        if (event == "started") {
            // 0 == playing
            state = 0;
		} else if (event == "stopped" || event == "endOfMedia") {
            // 1 == opened
			state = 1;
		} else if (event == "closed") {
            // 3 = closed
			state = 3;
		}

		// The listener hears every event, including ones that leave state unchanged.
		if (listener != null) {
			listener.onStateChanged(this, state);
		}

    }

}
