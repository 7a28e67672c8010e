import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements Runnable {
    // Default constructor.
    SoundManager() {
        reset();
    }

    // Constructor.
    SoundManager( Sprite sprite, int x, int y ) {
        reset();

        // Set the position.
        offsetX = x;
        offsetY = y;

        // Set the sprite.
        setMap( sprite );
    }

    // Reset the member values to their defaults.
    final void reset() {
        // Reset the member values to defaults.
        offsetX = 0;
        offsetY = 0;
        clip = noClip;
        frame = 0;
        map = null;
        transform = 0;
        elapsed = 0;
        repeatsLeft = 1;
        palette = -1;
        stopped = true;
        if ( Config.BEND_EFFECT ) {
            bendValue = -1;
        }
        if ( Config.PAN_EFFECT ) {
            panValue = -1;
        }
    }

    // Set the x and y offset.
    final void setOffset( int x, int y ) {
        offsetX = x;
        offsetY = y;
    }

    // Set the map to the given pointer.
    final void setMap( Sprite sprite ) {
        map = sprite;

        // If the sprite isn't the null pointer...
        if ( map != null ) {
            // Restart with no clip selected.
            startClip( noClip, -1 );
        }
        // Otherwise, clear the clip...
        else {
            clip = noClip;
        }
    }

    final void playClip( int clip ) {
        startClip( clip, -1 );
    }

    final void playFrom( int clip, int repeats, boolean force ) {
        // If the clip is to be forced, reset to no clip first.
        if ( force ) {
            // Switching to noClip first makes the next startClip see a different clip, so the same
            // clip restarts from frame 0.
            startClip( noClip, 1 );
        }

        startClip( clip, repeats );
    }

    // Begin playback of a clip with the given repeat count.
    final void startClip( int newClip, int repeats ) {
        // If a new clip is found...
        if ( ( stopped ) || ( newClip != clip ) ) {
            clip = newClip;

            seekFrame( 0 );

            // Set the number of times to play the clip.
            repeatsLeft = repeats - 1;

            // Reset the stopped flag.
            stopped = false;
        }
    }

    final int getClip() {
        return clip;
    }

    // Change the frame in the clip that is to be played next.
    private int seekFrame( int frame ) {
        // Return immediately if no clip is selected.
        if ( clip < 0 ) {
            return -1;
        }

        // Wrap the frame value if needed.
        final int numFrames = getFrameCount();
        // Frame numbers above the frame count are reduced by whole clip lengths.
        while ( ( frame > numFrames ) ) {
            frame -= numFrames;
        }
        // Change to the next frame.
        this.frame = frame;

        // Reset the frame duration timer.
        elapsed = 0;

        // Return the new frame.
        return frame;
    }

    final int getFrame() {
        return frame;
    }

    final void setTransform( int transform ) {
        // Input codes 1 and 2, 4 and 5, and 6 and 7 map to swapped internal values. Unknown codes
        // keep the previous transform.
        switch ( transform ) {
            case 0x0: {
                this.transform = 0;
                break;
            }
            case 0x1: {
                this.transform = 2;
                break;
            }
            case 0x2: {
                this.transform = 1;
                break;
            }
            case 0x3: {
                this.transform = 3;
                break;
            }
            case 0x5: {
                this.transform = 4;
                break;
            }
            case 0x4: {
                this.transform = 5;
                break;
            }
            case 0x7: {
                this.transform = 6;
                break;
            }
            case 0x6: {
                this.transform = 7;
                break;
            }
            default: {
                break;
            }

        }
    }

    // Get the number of frames in the clip being played.
    private int getFrameCount() {
        if ( clip >= 0 ) {
            return map.getAnimFrameCount( clip );
        }

        // Return a negative value to indicate failure.
        return -1;
    }

    // Calculate the duration of the current frame of the clip.
    private int getFrameDuration() {
        if ( clip >= 0 ) {
            // Frame durations are in ticks of 1000 / ANIMATION_FPS ms. For example, 20 FPS gives
            // 50 ms, so 3 ticks last 150 ms.
            return ( map.getAnimFrameTime( clip, frame ) * tickMillis );
        }

        // No clip is selected.
        return 0;
    }

    // Returns true if the clip has been stopped.
    final boolean isFinished() {
        if ( clip < 0 ) {
            return true;
        }

        // Return false if the clip loops forever.
        if ( repeatsLeft < 0 ) {
            return false;
        }

        // Return the stopped flag.
        return stopped;
    }

    final void draw() {
        // Don't draw anything if no clip is active.
        if ( clip < 0 ) {
            return;
        }

        // If the clip has ended, don't draw anything.
        if ( !Config.DRAW_STOPPED_CLIPS ) {
            if ( stopped ) {
                return;
            }
        }

        if ( ( Config.BEND_EFFECT ) || ( Config.PAN_EFFECT ) ) {
            if ( ( Config.BEND_EFFECT ) && ( bendValue != -1 ) ) {
                // Effect 11 is used when bend is set, optionally with pan. Effect 10 is used for
                // pan alone.
                GameCanvasBase.setLayer( 11 );
                GameCanvasBase.setLayerValue( 11, 1, bendValue );

                if ( ( Config.PAN_EFFECT ) && ( panValue != -1 ) ) {
                    GameCanvasBase.setLayerValue( 11, 2, panValue );
                }
            }
            // Otherwise, if only the pan value is set...
            else if ( ( Config.PAN_EFFECT ) && ( panValue != -1 ) ) {
                GameCanvasBase.setLayer( 10 );
                GameCanvasBase.setLayerValue( 10, 1, panValue );
            }
        }

        // If the clip has an assigned palette...
        if ( palette != -1 ) {
            // Get the current palette.
            final int lastPalette = map.getPalette();

            // Set the sprite to the assigned palette.
            map.setPalette( palette );

            // Draw the clip's current frame.
            map.drawAnimFrame( GameCanvasBase.currentGraphics, clip, frame, offsetX, offsetY, transform, 0, 0 );

            // Set the sprite back to the last used palette.
            map.setPalette( lastPalette );
        }
        // Otherwise, draw with no assigned palette...
        else {
            // Draw the clip's current frame.
            map.drawAnimFrame( GameCanvasBase.currentGraphics, clip, frame, offsetX, offsetY, transform, 0, 0 );
        }

        // End the drawing effect.
        if ( ( Config.BEND_EFFECT ) || ( Config.PAN_EFFECT ) ) {
            GameCanvasBase.clearLayerMask();
        }
    }

    // Update the timer for the current frame.
    final void update( int t ) {
        // Don't update if the clip is stopped.
        if ( stopped ) {
            return;
        }

        // Don't update if no clip is selected.
        if ( clip < 0 ) {
            return;
        }

        // Get the duration of the current frame.
        int duration = getFrameDuration();

        // Frames of zero duration hold the clip.
        if ( Config.HOLD_ZERO_DURATION ) {
            // A zero-duration frame holds the clip on that frame until the clip changes.
            if ( duration == 0 ) {
                return;
            }
        }

        // If we may pass several frames at once...
        if ( !Config.SINGLE_FRAME_STEP ) {
            // Iterate until all the frames have been passed.
            while ( elapsed >= duration ) {
                elapsed -= duration;

                // If we haven't reached the end of the clip...
                if ( frame < map.getAnimFrameCount( clip ) - 1 ) {
                    ++frame;
                }
                // Otherwise, we have reached the end of the clip...
                else {
                    // Stop the clip after it has played the required number of times.
                    if ( repeatsLeft == 0 ) {
                        // Set the stopped flag.
                        stopped = true;

                        break;
                    }

                    // Decrement the number of times the clip should be repeated.
                    if ( repeatsLeft > 0 ) {
                        --repeatsLeft;
                    }

                    // Rewind to the beginning of the clip.
                    frame = 0;
                }

                // Get the duration of the frame.
                duration = getFrameDuration();

                // Frames of zero duration hold the clip.
                if ( Config.HOLD_ZERO_DURATION ) {
                    // Stopping on a zero-duration frame also ends the loop, since elapsed would
                    // never drop below it.
                    if ( duration == 0 ) {
                        break;
                    }
                }
            }
        }
        // Otherwise, pass at most one frame...
        else {
            // If the elapsed time is higher than the frame's duration...
            if ( elapsed >= duration ) {
                // Subtract the frame's duration from the elapsed time.
                elapsed -= duration;

                // Jump to the next frame.
                if ( frame < map.getAnimFrameCount( clip ) - 1 ) {
                    ++frame;
                }
                // Otherwise, we have reached the end of the clip...
                else {
                    // Stop the clip after it has played the required number of times.
                    if ( repeatsLeft == 0 ) {
                        stopped = true;
                    } else {
                        // Decrement the number of times the clip should be repeated.
                        if ( repeatsLeft > 0 ) {
                            --repeatsLeft;
                        }

                        // Rewind to the beginning of the clip.
                        frame = 0;
                    }
                }
            }
        }

        // Increment the elapsed time with the passed time.
        elapsed += t;
    }
    // The drawing offset.
    int offsetX, offsetY;
    private int clip;
    private int frame;
    // The sprite that holds the clips.
    Sprite map;
    int transform;
    public int elapsed;
    private int repeatsLeft;
    private boolean stopped;
    private int bendValue;
    private int panValue;
    private int palette;
    // The time in milliseconds for each frame.
    private static int tickMillis = ( 1000 / Config.ANIMATION_FPS );
    // The "none" value for the clip.
    public static int noClip = -1;
    private static final int channelCount = Config.SOUND_CHANNELS;
    static int masterVolume;
    private static boolean initialized;
    static int clipCount;
    private static byte[][] clipData;
    private static int[] clipFormat;
    private static int[] clipLength;
    private static String[] clipUrls;
    private static boolean urlLoading = false;
    private static Player[] players;
    private static Player[] preloadedPlayers;
    private static long[] startTimes;
    private static int[] channelClip;
    private static int[] channelPriority;
    private static int[] channelState;
    private static int[] channelVolume;
    private static int[] channelLoopCount;
    private static Thread audioThread;
    private static SoundManager instance;
    // The per-channel command queues. Each command takes five ints:
    //   * [0] is an operation code (0 marks a cancelled command)
    //   * [1] to [4] are the parameters of the operation
    private static int[] commandQueue;
    private static int[] queueHead;
    private static int[] queueCount;
    private static volatile boolean processing;
    private static int[] pendingCommand;
    // AD-PCM table infos.
    static final short adpcmIndexTable[] = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    static final short adpcmStepTable[] = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
            449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
            2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
            13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    private static boolean layersReady = false;
    private static int layerCount = Config.LAYER_COUNT;
    private static int highlightLayer = -1;
    private static int highlightSource = -1;
    private static int overlayMode = 0;
    private static final int regionsPerLayer = Config.MAX_LAYER_REGIONS;
    private static int[] layerParams;
    private static int[][] layerState;
    private static byte[][][] layerData;
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    private static int[][][] regions;
    private static int regionCount;
    private static Sprite[] layerMaps;
    private static Sprite[][] layerTiles;
    private static byte[] tileGrid;
    private static byte[] tileOffsets;
    private static byte[][][][] tileData;

    private static final int wrapSlot( int v ) {
        // For example, with a size of 8, 9 becomes 1 and -1 becomes 7.
        while ( ( v >= Config.SOUND_QUEUE_SIZE ) ) {
            v -= Config.SOUND_QUEUE_SIZE;
        }
        while ( ( v < 0 ) ) {
            v += Config.SOUND_QUEUE_SIZE;
        }
        return v;
    }

    private static final int slotIndex( int ch, int slot ) {
        // Each channel owns SOUND_QUEUE_SIZE slots of five ints, laid out channel after channel.
        // For example, with a queue size of 8, channel 1, slot 2 starts at (1 * 8 * 5) + (2 * 5) =
        // 50.
        return ( ( ( ch * Config.SOUND_QUEUE_SIZE ) * 5 ) + ( slot * 5 ) );
    }

    private static void enqueueCommand( int ch, int op, int a, int b, int c, int d ) {
        // Commands are dropped until init has allocated the queues.
        if ( !initialized ) {
            return;
        }

        final int head = queueHead[ch];
        final int count = queueCount[ch];
        // The free slot follows the last queued command. For example, with a queue size of 8, head
        // 6 and count 3, the tail is slot 1.
        final int tail = wrapSlot( head + count );

        // Cancel the queued commands that the new one replaces.
        for ( int i = 0; i < count; ++i ) {
            final int idx = slotIndex( ch, wrapSlot( ( tail - i ) - 1 ) );
            // A new command cancels every queued command of the same operation on this channel,
            // newest first, so only the latest request of each kind runs. Play (3) and prepare (1)
            // only cancel queued entries whose priority (field 2) is greater than or equal to the
            // new one. A cancelled slot keeps its place in the queue with opcode 0, which
            // processQueue skips through its default case.
            if ( ( ( commandQueue[idx + 0] == op ) && ( ( op == 3 ) || ( op == 1 ) ? ( commandQueue[idx + 2] >= b ) :
                    true ) ) ) {
                commandQueue[idx + 0] = 0;
            }
        }

        final int tailIdx = slotIndex( ch, tail );
        commandQueue[tailIdx + 0] = op;
        commandQueue[tailIdx + 1] = a;
        commandQueue[tailIdx + 2] = b;
        commandQueue[tailIdx + 3] = c;
        commandQueue[tailIdx + 4] = d;
        // A full queue gives its oldest command's slot, which the tail has reached, to the new one.
        if ( count == Config.SOUND_QUEUE_SIZE ) {
            queueHead[ch] = wrapSlot( ( head + 1 ) );
        } else {
            queueCount[ch]++;
        }
    }

    private static synchronized void enqueueCommandSync( int ch, int op, int a, int b, int c, int d ) {
        enqueueCommand( ch, op, a, b, c, d );
    }

    private static void enqueueCommandIfThreaded( int ch, int op, int a, int b, int c, int d ) {
        // Locking is only used when an audio thread runs and synchronized queues are configured.
        if ( ( ( Config.SOUND_THREAD ) && ( Config.SOUND_SYNC_QUEUE ) ) ) {
            enqueueCommandSync( ch, op, a, b, c, d );
        }
        // ...otherwise, queue it up without synchronization locks.
        else {
            enqueueCommand( ch, op, a, b, c, d );
        }
    }

    private static final void enqueueOp( int ch, int op ) {
        enqueueCommandIfThreaded( ch, op, -1, -1, -1, -1 );
    }

    private static void dequeueCommand( int ch, int[] params ) {
        // params[5] receives the count before the dequeue. Callers read a value above zero as
        // "params[0..4] now hold a command", so params must hold at least six ints.
        params[5] = queueCount[ch];

        // If the stack is not empty...
        if ( queueCount[ch] > 0 ) {
            final int idx = slotIndex( ch, queueHead[ch] );

            // ...copy the command from the queue into parameter params.
            System.arraycopy( commandQueue, idx, params, 0, 5 );

            // Increment the queue head.
            queueHead[ch] = wrapSlot( ( queueHead[ch] + 1 ) );

            // Decrement the queue content counter.
            queueCount[ch]--;
        }
    }

    private static synchronized void dequeueCommandSync( int ch, int[] params ) {
        dequeueCommand( ch, params );
    }

    private static void dequeueCommandIfThreaded( int ch, int[] params ) {
        if ( ( ( Config.SOUND_THREAD ) && ( Config.SOUND_SYNC_QUEUE ) ) ) {
            dequeueCommandSync( ch, params );
        }
        // ...otherwise, dequeue it without synchronization.
        else {
            dequeueCommand( ch, params );
        }
    }

    // Allocate resources for sound playback.
    static void init( int nbClips ) throws Exception {
        // If sound is disabled, make sure we do nothing.
        if ( !Config.SOUND_ENABLED ) {
            return;
        }

        players = new Player[channelCount];

        if ( Config.SOUND_PRELOAD ) {
            preloadedPlayers = new Player[nbClips];
        }

        channelClip = new int[channelCount];
        channelPriority = new int[channelCount];
        channelState = new int[channelCount];
        channelVolume = new int[channelCount];
        channelLoopCount = new int[channelCount];

        // Five ints per queued command.
        commandQueue = new int[( ( channelCount * Config.SOUND_QUEUE_SIZE ) * 5 )];

        // Allocate the queue head and queue content counter arrays.
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];

        // Five command fields plus the queue count that dequeueCommand writes into slot 5.
        pendingCommand = new int[6];

        // Clear every channel.
        for ( int i = 0; i < channelCount; ++i ) {
            // -1 marks a channel with no clip, matching what releaseChannel sets.
            channelClip[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }

        clipCount = nbClips;
        clipData = new byte[clipCount][];
        clipFormat = new int[clipCount];

        if ( Config.SOUND_URLS ) {
            clipUrls = new String[clipCount];
        }

        if ( Config.SOUND_TIMED_END ) {
            clipLength = new int[clipCount];
            startTimes = new long[channelCount];
        }

        masterVolume = 100;

        // The sound system is now initialized.
        initialized = true;

        // If we're to use an audio thread...
        if ( Config.SOUND_THREAD ) {
            // The audio thread runs on a separate instance, which uses only the static sound
            // state.
            instance = new SoundManager();

            audioThread = new Thread( instance );
            audioThread.start();
        }
    }

    // Load a sound clip.
    final static void loadSound( String resName, int res ) throws java.lang.Exception {
        loadSoundWithPlayer( resName, res, Config.SOUND_PRELOAD );
    }

    private static void loadSoundWithPlayer( String resName, int res, boolean doPlayer ) throws java.lang.Exception {
        // If sound is disabled, make sure we do nothing.
        if ( !Config.SOUND_ENABLED ) {
            return;
        }

        if ( !initialized ) {
            return;
        }

        // If there is no clip to load then just return.
        if ( res < 0 ) {
            return;
        }

        // Load the new sound clip.
        GameCanvasBase.selectSourceSafe( resName );
        storeClipData( GameCanvasBase.readEntryData( res ), GameCanvasBase.entryHeader, res, doPlayer );
    }

    private static void storeClipData( byte[] data, int mimeIndex, int res, boolean doPlayer ) throws
            java.lang.Exception {
        // If sound is disabled, make sure we do nothing.
        if ( ( !Config.SOUND_ENABLED ) || ( !initialized ) ) {
            return;
        }

        // Empty or null data leaves the slot unchanged.
        if ( ( data != null ) && ( data.length > 0 ) ) {
            // Store the clip's data and format.
            clipData[res] = data;
            clipFormat[res] = mimeIndex;

            // A WAV clip lasts its bytes past the 44 byte header over the byte rate at offset 28.
            if ( ( Config.SOUND_TIMED_END ) && ( GameCanvasBase.getUtf8String( mimeIndex ).compareTo( "audio/x-wav" ) == 0 ) ) {
                clipLength[res] = ( int ) ( ( ( data.length - 44 ) * 1000L ) / GameCanvasBase.readIntAt( data, 28 ) );
            }

            if ( Config.SOUND_PRELOAD && doPlayer ) {
                // WAV data that is not plain PCM is decoded to PCM before the player is built.
                if ( ( ( Config.SOUND_CONVERT_ADPCM ) && ( GameCanvasBase.getUtf8String( clipFormat[res] ).compareTo( "audio/x-wav" ) == 0 ) ) &&
                        ( needsAdpcmConversion( clipData[res] ) ) ) {

                    clipData[res] = convertAdpcm( clipData[res] );
                }

                preloadedPlayers[res] = Manager.createPlayer( new ByteArrayInputStream( clipData[res] ),
                        GameCanvasBase.getUtf8String( clipFormat[res] ) );

                // If we're to realize the player here...
                if ( Config.SOUND_REALIZE_ON_LOAD ) {
                    preloadedPlayers[res].realize();

                    // If we're to prefetch the player as well...
                    if ( Config.SOUND_PREFETCH_ON_LOAD ) {
                        preloadedPlayers[res].prefetch();
                    }
                }

                // The raw bytes are dropped once a preloaded player exists. hasClipData then
                // relies on preloadedPlayers for this clip.
                clipData[res] = null;
            }
        }
    }

    static boolean hasClipData( int res ) {
        // A clip counts as loaded if either its raw bytes or a preloaded player are present.
        if ( ( ( clipData != null ) && ( res < clipData.length ) ) && ( clipData[res] != null ) ) {
            return true;
        } else if ( ( ( preloadedPlayers != null ) && ( res < preloadedPlayers.length ) ) &&
                ( preloadedPlayers[res] != null ) ) {

            return true;
        } else {
            return false;
        }
    }

    // Enqueue a play command.
    static void queuePlay( int ch, int clip, int nbLoops, int vol, int priority ) {
        // If sound is disabled, make sure we do nothing.
        if ( !Config.SOUND_ENABLED ) {
            return;
        }

        // If the sound clip is invalid or the volume is zero...
        if ( ( clip < 0 ) || ( vol == 0 ) ) {
            return;
        }

        // Queued as op 3 with fields clip, priority, volume, loops. processQueue passes them to
        // playChannel in that order.
        enqueueCommandIfThreaded( ch, 3, clip, priority, vol, nbLoops );
    }

    // Enqueue a stop command.
    final static void queueStop( int ch ) {
        // If sound is disabled, make sure we do nothing.
        if ( !Config.SOUND_ENABLED ) {
            return;
        }

        enqueueOp( ch, 4 );
    }

    private static void prepareChannel( int ch, int clip, int priority ) throws java.lang.Exception {
        // If sound is disabled, make sure we do nothing.
        if ( !Config.SOUND_ENABLED ) {
            return;
        }

        // Cancel if the channel is playing with a lower priority value.
        if ( ( channelState[ch] == 2 ) && ( channelPriority[ch] < priority ) ) {
            return;
        }

        // A request for the clip the channel already holds keeps the existing player, whatever its
        // state other than released.
        if ( ( channelClip[ch] == clip ) && ( channelState[ch] != 0 ) ) {
            return;
        }

        // The previous clip must be read before releaseChannel resets channelClip to -1.
        final int lastClip = channelClip[ch];
        releaseChannel( ch );

        // Players are looked for in order: the preloaded player, then a URL player, then a new
        // player built from the stored bytes.
        if ( Config.SOUND_PRELOAD ) {
            players[ch] = preloadedPlayers[clip];
        }

        if ( Config.SOUND_URLS ) {
            if ( ( players[ch] == null ) && ( clipUrls[clip] != null ) ) {
                // urlLoading stays true while the URL player is created, so serviceSound skips
                // queue work during that call.
                urlLoading = true;
                players[ch] = Manager.createPlayer( clipUrls[clip] );
                urlLoading = false;
            }
        }

        if ( players[ch] == null ) {
            if ( clipData[clip] == null ) {
                return;
            }

            players[ch] = Manager.createPlayer( new ByteArrayInputStream( clipData[clip] ),
                    GameCanvasBase.getUtf8String( clipFormat[clip] ) );
        }

        if ( players[ch] == null ) {
            return;
        }

        // If we didn't realize the player earlier...
        if ( !Config.SOUND_REALIZE_ON_LOAD ) {
            players[ch].realize();
        }

        // If we didn't prefetch the player earlier...
        if ( !Config.SOUND_PREFETCH_ON_LOAD ) {
            players[ch].prefetch();
        }

        channelState[ch] = 1;
        channelClip[ch] = clip;

        // When the channel switches away from a preloaded clip, that clip's shared player is
        // stopped if it is still running.
        if ( ( ( lastClip >= 0 ) && ( lastClip < clipCount ) ) && ( Config.SOUND_PRELOAD ) ) {
            if ( getPreloadedState( lastClip ) == Player.STARTED ) {
                preloadedPlayers[lastClip].stop();
            }
        }
    }

    private static void playChannel( int ch, int clip, int priority, int nbLoops, int vol ) throws
            java.lang.Exception {
        // If sound is disabled, make sure we do nothing.
        if ( ( !Config.SOUND_ENABLED ) || ( GameCanvasBase.paused ) ) {
            return;
        }

        prepareChannel( ch, clip, priority );

        // Cancel if the game got paused.
        if ( GameCanvasBase.paused ) {
            return;
        }

        // Only a channel left prepared (1) by prepareChannel is started. A refused or failed
        // prepare leaves another state or a null player.
        if ( ( channelState[ch] != 1 ) || ( players[ch] == null ) ) {
            return;
        }

        // A loop count of 0 means endless playback, which the player expresses as -1.
        if ( nbLoops == 0 ) {
            players[ch].setLoopCount( -1 );
        } else {
            players[ch].setLoopCount( nbLoops );
        }

        // If we are supposed to change the volume of the sound clip...
        if ( Config.SOUND_VOLUME ) {
            ( ( VolumeControl ) players[ch].getControl( "VolumeControl" ) ).setLevel(
                    ( ( vol * masterVolume ) * 100 ) / 10000 );
        }

        // If we have to set the media time to zero...
        if ( Config.SOUND_REWIND ) {
            players[ch].setMediaTime( 0 );
        }

        players[ch].start();

        // The channel only counts as playing (2) after start() returns. If start() throws, the
        // state stays at prepared (1).
        channelState[ch] = 2;
        channelVolume[ch] = vol;
        channelLoopCount[ch] = nbLoops;
        channelPriority[ch] = priority;
        channelClip[ch] = clip;

        if ( Config.SOUND_TIMED_END ) {
            startTimes[ch] = System.currentTimeMillis();
        }
    }

    // Set the master volume to the value stored in volume.
    static void setMasterVolume( int volume ) throws java.lang.Exception {
        // If sound is disabled, make sure we do nothing.
        if ( !Config.SOUND_ENABLED ) {
            return;
        }

        if ( !initialized ) {
            return;
        }

        masterVolume = volume;

        try {
            for ( int ch = 0; ch < channelCount; ++ch ) {
                if ( players[ch] != null ) {
                    if ( Config.SOUND_VOLUME ) {
                        ( ( VolumeControl ) players[ch].getControl( "VolumeControl" ) ).setLevel(
                                ( ( channelVolume[ch] * masterVolume ) * 100 ) / 10000 );
                    }
                }
            }
        } catch ( java.lang.Exception ex ) {
        }
    }

    private static void stopChannel( int ch ) throws java.lang.Exception {
        if ( players[ch] == null ) {
            return;
        }

        players[ch].stop();
        // A stopped channel returns to prepared (1), so a later play of the same clip reuses the
        // player.
        channelState[ch] = 1;

        if ( Config.SOUND_RELEASE_ON_STOP ) {
            releaseChannel( ch );
        }

        if ( Config.SOUND_TIMED_END ) {
            startTimes[ch] = 0;
        }
    }

    private static void pauseChannel( int ch ) throws java.lang.Exception {
        // Only a playing channel can be paused, and only a paused one (3) can be resumed.
        if ( channelState[ch] != 2 ) {
            return;
        }

        // Return if no player is attached to the channel.
        if ( players[ch] == null ) {
            return;
        }

        players[ch].stop();
        channelState[ch] = 3;
    }

    private static void resumeChannel( int ch ) throws java.lang.Exception {
        if ( channelState[ch] != 3 ) {
            return;
        }

        if ( players[ch] == null ) {
            return;
        }

        players[ch].start();
        channelState[ch] = 2;
    }

    static void updateSound() {
        if ( Config.SOUND_THREAD ) {
            if ( ( audioThread != null ) && ( !audioThread.isAlive() ) ) {
                // A dead thread cannot be started again, so a new one runs the instance. Without an
                // audio thread, the queue is processed on the caller's thread instead.
                audioThread = new Thread( instance );
                audioThread.start(); // Restart the audio thread if it isn't running.
            }
        } else {
            processQueue();
        }

    }

    private static void processQueue() {
        // If sound is disabled, make sure we do nothing.
        if ( !Config.SOUND_ENABLED ) {
            return;
        }

        if ( !initialized ) {
            return;
        }

        if ( Config.SOUND_THREAD ) {
            // The processing flag stops processQueue from running again while it is already
            // running, either from the audio thread or from serviceSound.
            synchronized ( SoundManager.class ) {
                if ( processing ) {
                    return;
                } else {
                    processing = true;
                }
            }

        }

        for ( int ch = 0; ch < channelCount; ++ch ) {
            dequeueCommandIfThreaded( ch, pendingCommand );

            // If there is a command to process...
            if ( pendingCommand[5] > 0 ) {
                // Check if the current channel has finished playing.
                if ( channelState[ch] == 2 ) {
                    boolean playing = false;

                    try {
                        playing = isChannelPlaying( ch );
                    } catch ( java.lang.Exception ex ) {
                    }

                    if ( !playing ) {
                        channelState[ch] = 1;
                    }

                }

                // Process all of the commands for this channel.
                do {
                    try {
                        switch ( pendingCommand[0] ) {
                            case 3: {
                                playChannel( ch, pendingCommand[1], pendingCommand[2], pendingCommand[4],
                                        pendingCommand[3] );

                                break;
                            }
                            case 2: {
                                releaseChannel( ch );
                                break;
                            }
                            case 4: {
                                stopChannel( ch );
                                break;
                            }
                            case 6: {
                                resumeChannel( ch );
                                break;
                            }
                            case 5: {
                                pauseChannel( ch );
                                break;
                            }
                            case 1: {
                                prepareChannel( ch, pendingCommand[1], pendingCommand[2] );
                                break;
                            }
                            default: {
                                break;
                            }

                        }
                    } catch ( java.lang.Exception ex ) {
                    }

                    // Advance to the next command.
                    dequeueCommandIfThreaded( ch, pendingCommand );
                } while ( pendingCommand[5] > 0 );
            }
        }

        if ( Config.SOUND_THREAD ) {
            // Re-enable the calling of this method.
            processing = false;
        }

    }

    public final void run() {
        // The loop runs until audioThread is set to null. Each pass processes the queue, then
        // sleeps 1000 / SOUND_THREAD_RATE ms; for example, a rate of 20 gives 50 ms.
        while ( audioThread != null ) {
            // Process the queue of pending commands.
            processQueue();
            // Set the current thread to sleep.
            try {
                // If the thread is to wait while the game is paused...
                if ( ( ( Config.SOUND_THREAD_PAUSE ) && ( !Config.SOUND_NO_PAUSE_WAIT ) ) ) {
                    synchronized ( GameCanvasBase.instance ) {
                        // If the game is currently paused...
                        if ( GameCanvasBase.paused ) {
                            // Wait for the game to resume, which notifies this monitor.
                            GameCanvasBase.instance.wait();
                        }
                    }
                }

                Thread.sleep( ( 1000 / Config.SOUND_THREAD_RATE ) );
            } catch ( java.lang.Exception ex ) {
            }
        }

    }

    // Check if a channel is still playing its sound clip.
    protected static boolean isChannelPlaying( int ch ) throws java.lang.Exception {
        // If sound is disabled, make sure we do nothing.
        if ( ( !Config.SOUND_ENABLED ) || ( !initialized ) ) {
            return false;
        }

        // If the channel or player is out of range...
        if ( ( ch >= channelCount ) || ( players[ch] == null ) ) {
            return false;
        }

        // If the end of playback is determined from the clip length...
        if ( Config.SOUND_TIMED_END ) {
            final int clip = getChannelClip( ch );
            if ( clip < 0 ) {
                return false;
            }

            // With timed end, a loop count of 0 (endless) never ends by time. Otherwise the
            // channel ends once clipLength * loops milliseconds have passed since start. For
            // example, a 1500 ms clip played twice ends after 3000 ms.
            if ( ( channelLoopCount[ch] != 0 ) && ( ( System.currentTimeMillis() - startTimes[ch] ) > ( clipLength[clip] *
                    channelLoopCount[ch] ) ) ) {
                return false;
            }
        }
        // Otherwise, ask the player for its state.
        else if ( players[ch].getState() != Player.STARTED ) {
            return false;
        }

        return true;
    }

    static int getChannelState( int ch ) {
        if ( ( !Config.SOUND_ENABLED ) || ( !initialized ) ) {
            return -1;
        }

        // -1 also covers a channel that has no player.
        if ( ( ( ch < 0 ) || ( ch >= channelCount ) ) || ( players[ch] == null ) ) {
            return -1;
        }

        return players[ch].getState();
    }

    private static int getPreloadedState( int clip ) {
        if ( ( !Config.SOUND_ENABLED ) || ( !initialized ) ) {
            return -1;
        }

        // Out-of-range clips or missing players give -1 instead of a player state.
        if ( ( ( ( ( clip < 0 ) || ( clip >= clipCount ) ) || ( preloadedPlayers == null ) ) ) ||
                ( preloadedPlayers[clip] == null ) ) {

            return -1;
        }

        return preloadedPlayers[clip].getState();
    }

    private static void releaseChannel( int ch ) throws java.lang.Exception {
        // If sound is disabled, make sure we do nothing.
        if ( ( !Config.SOUND_ENABLED ) || ( !initialized ) ) {
            return;
        }

        if ( players[ch] != null ) {
            players[ch].stop();

            if ( !Config.SOUND_PREFETCH_ON_LOAD ) {
                players[ch].deallocate();
            }
            // Preloaded players are kept open for reuse.
            int clip;
            // The assignment inside the condition reads the clip before channelClip is cleared
            // below. A player that is also held in preloadedPlayers is left open so it can be
            // reused.
            if ( !Config.SOUND_PRELOAD || ( clip = channelClip[ch] ) < 0 || preloadedPlayers[clip] == null )
                players[ch].close();
            players[ch] = null;

            // Collect the garbage now.
            GameCanvasBase.collectGarbage();
        }

        // After release, the channel is always in state 0 with no clip, even if it held no player.
        channelState[ch] = 0;
        channelClip[ch] = -1;
    }

    static void stopAll() {
        // Every channel gets a stop request. Without an audio thread, the queue is then processed
        // here at once.
        for ( int ch = 0; ch < channelCount; ++ch ) {
            queueStop( ch );
        }

        if ( !Config.SOUND_THREAD ) {
            updateSound();
            return;
        }

        // While the game is paused, the audio thread may be waiting, so the queue is processed on
        // this thread instead.
        if ( GameCanvasBase.paused ) {
            processQueue();
        }

    }

    //Return the index of the clip associated with a given channel.
    static int getChannelClip( int ch ) {
        if ( !initialized ) {
            return -1;
        }

        if ( channelClip != null ) {
            return channelClip[ch];
        }
        return -1;
    }

    //Return the media time.
    static long getChannelMediaTime( int ch ) {
        if ( !initialized ) {
            return -1;
        }

        try {
            return players[ch].getMediaTime();
        } catch ( java.lang.Exception ex ) {
        }

        return -1;
    }

    static long getChannelDuration( int ch ) throws java.lang.Exception {
        if ( !initialized ) {
            return 0;
        }

        if ( Config.SOUND_DURATION ) {
            return players[ch].getDuration();
        }
        return 0;
    }

    // Stop all channels and process the queue, unless a URL player is being created.
    static void serviceSound() {
        if ( Config.SOUND_SERVICE ) {
            // Queue processing is skipped while a URL player is being created, unless URL sounds
            // are disabled.
            if ( !urlLoading || !Config.SOUND_URLS ) {
                try {
                    stopAll();

                    if ( ( Config.SOUND_THREAD ) && GameCanvasBase.paused ) {
                        processQueue();
                    }
                } catch ( java.lang.Exception ex ) {
                }
            }
        }
    }

    private static byte[] convertAdpcm( byte[] src ) {
        return convertAdpcmToPcm( src, 1 );
    }

    // Convert an IMA ADPCM wave into a PCM wave.
    private static byte[] convertAdpcmToPcm( byte[] src, int bytesPerSample ) {
        // Skip the format chunk and the chunk that follows it to reach the data.
        final int chunkSizePos = 16 + ( GameCanvasBase.readIntAt( src, 16 ) + 8 );
        // dataPos ends up at the first byte of the sample data, just past the data chunk's id and
        // size.
        int dataPos = chunkSizePos + ( GameCanvasBase.readIntAt( src, chunkSizePos ) + 12 );
        // The size field of the data chunk, divided by 256 with >> 8, gives the number of 256 byte
        // ADPCM blocks.
        final int blockCount = GameCanvasBase.readIntAt( src, ( dataPos - 4 ) ) >> 8;

        // Each block yields 505 samples: one from the header and 504 from its nibbles. That is 505
        // bytes at 8 bits or 1010 bytes at 16 bits, plus a 44 byte header. For example, 10 blocks
        // at 1 byte per sample give 5094 bytes.
        final byte dst[] = new byte[( ( bytesPerSample == 1 ? ( blockCount * 505 ) : blockCount * 1010 ) + 44 )];

        GameCanvasBase.writeInt( dst, 0, 0x46464952 );
        // The header size fields are derived from the buffer length, so they always agree with the
        // allocated size.
        GameCanvasBase.writeInt( dst, 4, ( dst.length - 8 ) );
        GameCanvasBase.writeInt( dst, 8, 0x45564157 );

        GameCanvasBase.writeInt( dst, 12, 0x20746d66 );
        GameCanvasBase.writeInt( dst, 16, 0x10 );
        GameCanvasBase.writeShort( dst, 20, ( short ) 1 );
        GameCanvasBase.writeShort( dst, 22, ( short ) 1 );
        // Output is mono at 8000 Hz. 1 byte per sample writes 8-bit samples and 2 write 16-bit ones,
        // with matching byte rate and block align.
        GameCanvasBase.writeInt( dst, 24, 8000 );

        if ( bytesPerSample == 1 ) {
            GameCanvasBase.writeInt( dst, 28, 8000 );
            GameCanvasBase.writeShort( dst, 32, ( short ) 1 );
            GameCanvasBase.writeShort( dst, 34, ( short ) 8 );
        } else if ( bytesPerSample == 2 ) {
            GameCanvasBase.writeInt( dst, 28, 16000 );
            GameCanvasBase.writeShort( dst, 32, ( short ) 2 );
            GameCanvasBase.writeShort( dst, 34, ( short ) 16 );
        }

        GameCanvasBase.writeInt( dst, 36, 0x61746164 );
        GameCanvasBase.writeInt( dst, 40, ( dst.length - 44 ) );

        int j = 44;

        for ( int l = 0; l < blockCount; ++l ) {
            decodeAdpcmBlock( src, dst, dataPos, j, bytesPerSample );
            dataPos += 256;
            if ( bytesPerSample == 1 ) {
                j += 505;
            }
            if ( bytesPerSample == 2 ) {
                j += 1010;
            }
        }

        return dst;
    }

    // Decode one 256 byte ADPCM block.
    private static void decodeAdpcmBlock( byte[] src, byte[] dst, int i, int j, int bytesPerSample ) {
        // Read the block header: the first sample and the step index.
        int sample = GameCanvasBase.readShortAt( src, i );

        // A block header is the first sample as a 16-bit value, then the step index, then one
        // unused byte. That is why the nibbles start at i + 4.
        int stepIndex = src[i + 2];

        if ( bytesPerSample == 1 ) {
            // 8-bit WAV samples are unsigned, so the high byte of the 16-bit sample has its top
            // bit inverted. For example, 0 becomes 0x80 and -32768 becomes 0x00.
            dst[j] = ( byte ) ( sample >> 8 );
            dst[j] = ( byte ) ( ( dst[j] & 0x7f ) | ( ( ~dst[j] ) & 0x80 ) );
            ++j;
        }

        if ( bytesPerSample == 2 ) {
            dst[j++] = ( byte ) ( sample & 0xff );
            dst[j++] = ( byte ) ( sample >> 8 );
        }

        i += 4;

        // Selects the low or the high nibble of the packed byte.
        int highNibble = 0;
        byte packed = 0;

        // 252 data bytes hold 504 nibbles, read low nibble first, then high nibble.
        for ( int k = 504; k > 0; --k ) {
            int nibble;
            if ( highNibble == 0 ) {
                packed = src[i++];
                nibble = packed & 0xf;
            } else {
                nibble = ( packed >> 4 ) & 0xf;
            }
            highNibble = ( highNibble + 1 ) & 1;

            final int sign = nibble & 8;

            final int magnitude = nibble & 7;

            final short step = adpcmStepTable[stepIndex];

            // The difference is step/8, plus step, step/2 and step/4 for each set magnitude bit.
            // For example, step 16 with magnitude 5 gives 2 + 16 + 4 = 22.
            int diff = step >> 3;
            if ( ( magnitude & 0x4 ) != 0 ) {
                diff += step;
            }
            if ( ( magnitude & 0x2 ) != 0 ) {
                diff += step >> 1;
            }
            if ( ( magnitude & 0x1 ) != 0 ) {
                diff += step >> 2;
            }
            if ( sign != 0 ) {
                sample -= diff;
            } else {
                sample += diff;
            }

            // The running sample is clamped to the signed 16-bit range before it is stored.
            if ( sample > 32767 ) {
                sample = 32767;
            } else if ( sample < -32768 ) {
                sample = -32768;
            }
            stepIndex += adpcmIndexTable[magnitude];

            // The step index must stay within 0 to 88, the valid indexes of adpcmStepTable.
            if ( stepIndex < 0 ) {
                stepIndex = 0;
            }
            if ( stepIndex > 88 ) {
                stepIndex = 88;
            }
            if ( bytesPerSample == 1 ) {
                dst[j] = ( byte ) ( sample >> 8 );
                dst[j] = ( byte ) ( ( dst[j] & 0x7f ) | ( ( ~dst[j] ) & 0x80 ) );
                ++j;
            } else {
                dst[j++] = ( byte ) ( sample & 0xff );
                dst[j++] = ( byte ) ( sample >> 8 );
            }
        }
    }

    // Checks to see if the stream needs ADPCM conversion.
    private static boolean needsAdpcmConversion( byte[] audio ) {
        // Any audio format other than PCM (1) needs conversion.
        final short s = GameCanvasBase.readShortAt( audio, 20 );

        if ( s == 0x01 ) {
            return false;
        }
        return true;
    }

    // Initialize the tile layers.
    static void initLayers( int width, int height, int tileWidth, int tileHeight ) {
        // Allocate memory for the layer info and state.
        layerParams = new int[8];
        // layerState slots: 0 and 1 enable flags, 2 and 3 map size in tiles, 4 sprite select bits,
        // 5 and 6 size in pixels, 7 and 8 buffer size, 9 to 12 the tile bounds already drawn into
        // the buffer (start x, start y, end x, end y), 13 and 14 scroll, 15 flags.
        layerState = new int[layerCount][16];
        layerData = new byte[layerCount][2][];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        layerMaps = new Sprite[layerCount];

        if ( Config.LAYER_MULTI_SPRITE ) {
            layerTiles = new Sprite[layerCount][];
        }

        if ( Config.LAYER_REGIONS ) {
            regions = new int[layerCount][regionsPerLayer][4];
        }

        // Store the width and height parameters.
        layerParams[0] = width;
        layerParams[1] = height;

        if ( Config.TILE_SIZE_POW2 ) {
            // Find the shift values.
            final int shiftX = GameCanvasBase.log2Floor( tileWidth );
            final int shiftY = GameCanvasBase.log2Floor( tileHeight );

            // Store the shift values, tile width, tile height and the X
            // and Y masks.
            layerParams[3] = shiftX;
            // The tile size is rebuilt from the shift, so a size that is not a power of two is
            // rounded down. For example, 20 gives a shift of 4 and a size of 16, assuming log2
            // rounds down.
            layerParams[2] = ( 1 << shiftX );
            layerParams[4] = ( layerParams[2] - 1 );
            layerParams[6] = shiftY;
            layerParams[5] = ( 1 << shiftY );
            layerParams[7] = ( layerParams[5] - 1 );
        }
        // Otherwise, we're not using shift operations to find the offsets...
        else {
            // Store the tile width and tile height.
            layerParams[2] = tileWidth;
            layerParams[4] = 0;
            layerParams[5] = tileHeight;
            layerParams[7] = 0;
        }

        // Enable the layers.
        layersReady = true;
    }

    // Checks to see if the passed flag is set.
    private static final boolean hasFlag( int layer, int flag ) {
        // Flag bits are 1 wrap x, 2 wrap y, 4 drawn through a buffer, 8 bottom anchored, 16 clamp
        // x, 32 clamp y and 64 region redraw. A combined mask such as 17 is true when either bit
        // is set.
        if ( ( layerState[layer][15] & flag ) != 0 ) {
            return true;
        }

        // Return false at this point.
        return false;
    }

    // Set or clear the passed flag's bit.
    private static final void setFlag( int layer, int f, boolean set ) {
        if ( set ) {
            layerState[layer][15] |= f;
        } else {
            layerState[layer][15] &= ~f;
        }
    }

    // Load a layer with the passed map data.
    static void setLayerData( int layer, byte[] mapData, byte[] tiles, byte[] flips, Sprite tileMap,
                              boolean buffered, int anchor, int modeX, int modeY ) {
        if ( buffered ) {
            loadLayer( layer, mapData, tiles, flips, tileMap, layer, anchor, modeX, modeY );
        } else {
            loadLayer( layer, mapData, tiles, flips, tileMap, -1, anchor, modeX, modeY );
        }
    }

    // Load a new map layer into memory.
    private static void loadLayer( int layer, byte[] data, byte[] tiles, byte[] flips, Sprite tileMap,
                                   int imageLayer, int anchor, int modeX, int modeY ) {
        // Cancel loading if the layer interface isn't available yet.
        if ( !layersReady ) {
            return;
        }

        // Clear the layer's existing data and state.
        allocLayer( layer, false );

        // If we're to store the maps in separate buffers...
        if ( !Config.LAYER_CHUNKS ) {
            // Store the tile and flip data.
            layerData[layer][0] = tiles;
            layerData[layer][1] = flips;
        }

        // Set the layer's maps' width and height.
        layerState[layer][2] = GameCanvasBase.readShortAt( data, 0 );
        layerState[layer][3] = GameCanvasBase.readShortAt( data, 2 );

        // If we're to get the map auxiliary data...
        if ( ( ( Config.LAYER_MULTI_SPRITE ) && ( data.length > 4 ) ) || ( Config.LAYER_CHUNKS ) ) {
            // Read the number of bits that select the tile's sprite.
            layerState[layer][4] = GameCanvasBase.readShortAt( data, 4 );
        }

        // Set the layer's pixel width and height.
        layerState[layer][5] = ( layerState[layer][2] * layerParams[2] );
        layerState[layer][6] = ( layerState[layer][3] * layerParams[5] );

        // Set the layer's sprite.
        layerMaps[layer] = tileMap;

        // Store the layer's buffer width and height, used for allocating the layer's
        // generated image.
        try {
            if ( imageLayer > -1 ) {
                if ( Config.TILE_SIZE_POW2 ) {
                    layerState[layer][7] = ( layerParams[0] & ( ~layerParams[4] ) ) + 1 * layerParams[2];
                    layerState[layer][8] = ( layerParams[1] & ( ~layerParams[7] ) ) + 1 * layerParams[5];

                    if ( ( layerState[layer][7] - layerParams[0] ) < layerParams[2] ) {
                        layerState[layer][7] += layerParams[2];
                    }

                    if ( ( layerState[layer][8] - layerParams[1] ) < layerParams[5] ) {
                        layerState[layer][8] += layerParams[5];
                    }
                }
                // Otherwise, we're not using shift operations to find the offsets...
                else {
                    final int moduloX = layerParams[0] % layerParams[2];

                    // The buffer is the view size rounded down to whole tiles plus one or two
                    // extra tiles, so a scrolled view always fits. For example, view 100 with tile
                    // 16: 96 + 2 * 16 = 128. View 96: 96 + 16 = 112.
                    layerState[layer][7] =
                            ( layerParams[0] - moduloX ) + ( ( 1 + ( moduloX != 0 ? 1 : 0 ) ) * layerParams[2] );

                    final int i = layerParams[1] % layerParams[5];

                    layerState[layer][8] =
                            ( layerParams[1] - i ) + ( ( 1 + ( i != 0 ? 1 : 0 ) ) * layerParams[5] );

                    // An odd buffer size is grown by one more tile.
                    if ( Config.LAYER_EVEN_SIZE ) {
                        if ( ( layerState[layer][7] & 0x1 ) != 0 ) {
                            layerState[layer][7] += layerParams[2];
                        }

                        if ( ( layerState[layer][8] & 0x1 ) != 0 ) {
                            layerState[layer][8] += layerParams[5];
                        }
                    }
                }

                // If the layer number isn't the same as the image layer number, then share
                // the image layer's buffers...
                if ( imageLayer != layer ) {
                    layerImages[layer][0] = layerImages[imageLayer][0];
                    layerGraphics[layer][0] = layerGraphics[imageLayer][0];
                }
                // Otherwise, create the buffers...
                else {
                    createBuffers: {
                        // Check to see if we can re-use the existing buffers.
                        if ( ( ( layerImages[layer][0] != null ) && ( layerImages[layer][0].getWidth() ==
                                layerState[layer][7] ) ) && ( layerImages[layer][0].getHeight() ==
                                ( layerState[layer][8] ) ) ) {

                            break createBuffers;
                        }

                        if ( ( Config.SCALING ) && ( Sprite.scaled ) ) {
                            layerImages[layer][0] =
                                    Image.createImage( Sprite.scaleX( layerState[layer][7] ), Sprite.scaleY( layerState[layer][8] ) );
                        } else if ( Config.SCREEN_ROTATED ) {
                            // On a rotated screen, the buffer is created with width and height
                            // swapped.
                            layerImages[layer][0] =
                                    Image.createImage( layerState[layer][8], layerState[layer][7] );
                        } else {
                            layerImages[layer][0] =
                                    Image.createImage( layerState[layer][7], layerState[layer][8] );
                        }

                        // Get the graphics for the image.
                        layerGraphics[layer][0] = layerImages[layer][0].getGraphics();

                        // If regional updating is enabled...
                        if ( Config.LAYER_REGIONS ) {
                            // Flag the layer as redraw.
                            setFlag( layer, 64, true );
                        }
                    }
                }

                // Mark the layer as drawn through its buffer.
                setFlag( layer, 4, true );
            }
        } catch ( java.lang.Exception ex ) {
        }

        // Initialize the tile updating bounds.
        layerState[layer][9] = -1;
        layerState[layer][10] = -1;
        layerState[layer][11] = -1;
        layerState[layer][12] = -1;

        // Enable the layer.
        layerState[layer][0] = ( layerState[layer][1] = 1 );

        // Set the layer's x and y scroll values to zero.
        layerState[layer][13] = 0;
        layerState[layer][14] = 0;

        // Set the wrapping, clamping and anchor flags.
        setFlag( layer, 1, ( modeX == 1 ) );
        setFlag( layer, 16, ( modeX == 0 ) );
        setFlag( layer, 2, ( modeY == 1 ) );
        setFlag( layer, 32, ( modeY == 0 ) );
        setFlag( layer, 8, ( anchor == Graphics.BOTTOM ) );
    }

    // Reset a scene layer for dynamic loading.
    static void resetLayer( int layer ) {
        // Clear the layer data.
        allocLayer( layer, true );
    }

    // Allocate the data for a new layer.
    static void allocLayer( int layer, boolean clear ) {
        // Cancel allocating if the layer interface isn't available yet.
        if ( !layersReady ) {
            return;
        }

        // Allocate memory for the layer state and image data if needed.
        layerState[layer] = new int[16];

        if ( clear ) {
            // A reset also drops the buffer images. A reload keeps them so loadLayer can reuse a
            // same-size buffer.
            layerImages[layer] = new Image[1];
            layerGraphics[layer] = new Graphics[1];
        }

        layerData[layer] = new byte[2][];

        // Set the layer sprite to null.
        layerMaps[layer] = null;

        // Release the tile sprites.
        if ( Config.LAYER_MULTI_SPRITE ) {
            if ( layerTiles[layer] != null ) {
                layerTiles[layer] = null;
            }
        }
    }

    // Draw a given layer.
    final static void drawLayers( Graphics g, int layer ) {
        drawLayerAt( g, 0, 0, layer );
    }

    private static void drawLayerAt( Graphics g, int offsetX, int offsetY, int layer ) {
        // Cancel drawing if the system's hasn't been initialized.
        if ( !layersReady ) {
            return;
        }

        // Use local variables for the viewport width and height.
        final int viewWidth = layerParams[0];
        final int viewHeight = layerParams[1];

        // If the layer to be drawn is -1...
        if ( layer == -1 ) {
            // Iterate through all the layers in the scene...
            for ( int i = 0; i < layerCount; ++i ) {
                // If highlighting is not being used or the next layer isn't the highlight
                // source...
                if ( ( !Config.LAYER_OVERLAY ) || ( i != highlightSource ) ) {
                    // Draw the next layer.
                    drawLayerAt( g, offsetX, offsetY, i );
                }
            }
        }
        // Otherwise, we're going to draw only one layer...
        else {
            // Get the layer's data.
            final int[] layerData = layerState[layer];

            // If the layer is enabled...
            if ( ( layerData[0] == 1 ) && ( layerData[1] == 1 ) ) {
                int scrollX = layerData[13];
                int scrollY = layerData[14];

                // If the layer is drawn through its buffer image...
                if ( hasFlag( layer, 4 ) ) {
                    int cx = 0;
                    int cy = 0;
                    int cw = 0;
                    int ch = 0;

                    // If the graphics has a clipping area...
                    if ( GameCanvasBase.hasClip( g ) ) {
                        if ( Config.SCREEN_ROTATED ) {
                            cx = GameCanvasBase.clipX( g );
                            cy = GameCanvasBase.clipY( g );
                            cw = GameCanvasBase.clipHeight( g );
                            ch = GameCanvasBase.clipWidth( g );
                        } else {
                            cx = GameCanvasBase.clipX( g );
                            cy = GameCanvasBase.clipY( g );
                            cw = GameCanvasBase.clipWidth( g );
                            ch = GameCanvasBase.clipHeight( g );
                        }
                    }

                    final int startTileX;
                    final int startTileY;
                    final int endTileX;
                    final int endTileY;

                    if ( Config.TILE_SIZE_POW2 ) {
                        // Find the range of visible tiles.
                        startTileX = ( scrollX >> layerParams[3] );
                        startTileY = ( scrollY >> layerParams[6] );
                        endTileX = ( ( scrollX + layerParams[0] ) >> layerParams[3] );
                        endTileY = ( ( scrollY + layerParams[1] ) >> layerParams[6] );
                    }
                    // Otherwise, we're not using shift operations on the map's data...
                    else {
                        int x = scrollX;
                        int y = scrollY;

                        // If the scroll offset is below zero on either dimension, adjust
                        // to center the negative coordinates within the correct tile.
                        if ( x < 0 ) {
                            x -= layerParams[2];
                        }

                        if ( y < 0 ) {
                            y -= layerParams[5];
                        }

                        // Find the range of tiles to draw on the x-axis and y-axis.
                        startTileX = ( x / layerParams[2] );
                        startTileY = ( y / layerParams[5] );
                        // The end tile is inclusive, so the range covers the whole buffer width in
                        // tiles.
                        endTileX = ( startTileX + layerData[7] / layerParams[2] - 1 );
                        endTileY = ( startTileY + layerData[8] / layerParams[5] - 1 );
                    }

                    // By default, set the updating row bounds to empty.
                    int updateStartY = 0;
                    int updateEndY = 0;

                    // If the visible tiles on the y-axis have changed, then find the
                    // rows to update.
                    if ( ( layerData[10] != startTileY ) || ( layerData[12] != endTileY ) ) {
                        // The view moved up.
                        if ( ( layerData[10] >= startTileY ) && ( layerData[12] >= endTileY ) ) {
                            // Update all the visible rows if none of them was visible.
                            if ( layerData[10] > endTileY ) {
                                updateStartY = startTileY;
                                updateEndY = endTileY;
                            }
                            // Otherwise, update only the newly visible rows at the top.
                            else {
                                updateStartY = startTileY;
                                updateEndY = ( layerData[10] - 1 );
                            }
                        }
                        // Update all the visible rows if none of them was visible.
                        else if ( layerData[12] < startTileY ) {
                            updateStartY = startTileY;
                            updateEndY = endTileY;
                        }
                        // Otherwise, update only the newly visible rows at the bottom.
                        else {
                            updateStartY = ( layerData[12] + 1 );
                            updateEndY = endTileY;
                        }
                    }

                    if ( Config.LAYER_REGIONS ) {
                        if ( hasFlag( layer, 64 ) ) {
                            regionCount = 0;
                        }
                    }

                    // If the visible tiles on the x-axis have changed, then modify the
                    // updating tiles.
                    if ( ( layerData[9] != startTileX ) || ( layerData[11] != endTileX ) ) {
                        int updateStartX;
                        int updateEndX;
                        // The view moved left.
                        if ( ( layerData[9] >= startTileX ) && ( layerData[11] >= endTileX ) ) {
                            // Update all the visible columns if none of them was visible.
                            if ( layerData[9] > endTileX ) {
                                updateStartX = startTileX;
                                updateEndX = endTileX;
                            }
                            // Otherwise, update only the newly visible columns on the left.
                            else {
                                updateStartX = startTileX;
                                updateEndX = ( layerData[9] - 1 );
                            }
                        }
                        // Update all the visible columns if none of them was visible.
                        else if ( layerData[11] < startTileX ) {
                            updateStartX = startTileX;
                            updateEndX = endTileX;
                        }
                        // Otherwise, update only the newly visible columns on the right.
                        else {
                            updateStartX = ( layerData[11] + 1 );
                            updateEndX = endTileX;
                        }

                        // Skip the rows that the y-axis edge update redraws.
                        int rowCount = ( endTileY - startTileY );

                        int rowStart = startTileY;

                        if ( ( layerData[10] != startTileY ) || ( layerData[12] != endTileY ) ) {
                            if ( ( layerData[10] >= startTileY ) && ( layerData[12] >= endTileY ) ) {
                                rowCount -= updateEndY - updateStartY + 1;

                                rowStart += updateEndY - updateStartY + 1;
                            } else {
                                rowCount -= updateEndY - updateStartY + 1;
                            }
                        }

                        if ( rowCount >= 0 ) {
                            // Draw the side edge of tiles.
                            drawTiles( layerGraphics[layer][0], layer, updateStartX, rowStart, updateEndX -
                                    updateStartX, rowCount, 0, 0 );
                        }

                        // Store the updating x-axis coordinates of the layer.
                        layerData[9] = startTileX;
                        layerData[11] = endTileX;
                    }

                    // If we are to update the top or bottom edge of tiles...
                    if ( ( layerData[10] != startTileY ) || ( layerData[12] != endTileY ) ) {
                        // Draw the y-axis "edge" tiles.
                        drawTiles( layerGraphics[layer][0], layer, startTileX, updateStartY, endTileX -
                                startTileX, updateEndY - updateStartY, 0, 0 );

                        // Store the updating y-axis coordinates of the layer.
                        layerData[10] = startTileY;
                        layerData[12] = endTileY;
                    }

                    // If a graphics context is specified, draw the layer on it.
                    if ( g != null ) {
                        boolean translate = false;

                        // If the layer doesn't wrap on the x-axis...
                        if ( !hasFlag( layer, 17 ) ) {
                            // Clamp the range on the left dimension.
                            if ( scrollX < 0 ) {
                                offsetX -= scrollX;
                                scrollX = 0;
                                translate = true;
                            }
                            // Otherwise, clamp the range if the right dimension is too big.
                            else {
                                if ( scrollX > ( layerData[5] - viewWidth ) ) {
                                    offsetX -= scrollX - ( layerData[5] - viewWidth );
                                    scrollX = ( layerData[5] - viewWidth );
                                    translate = true;
                                }
                            }
                        }
                        // Otherwise, wrap the range.
                        else {
                            // Wrap the range on the left dimension.
                            for ( ; scrollX < 0; scrollX += layerData[7] ) {
                                ;
                            }
                        }

                        if ( !hasFlag( layer, 34 ) ) {
                            // Clamp the range on the top dimension.
                            if ( scrollY < 0 ) {
                                offsetY -= scrollY;
                                scrollY = 0;
                                translate = true;
                            }
                            // Otherwise, clamp the range if the bottom dimension is too big.
                            else {
                                if ( scrollY > ( layerData[6] - viewHeight ) ) {
                                    offsetY -= scrollY - ( layerData[6] - viewHeight );
                                    scrollY = ( layerData[6] - viewHeight );
                                    translate = true;
                                }
                            }
                        }
                        // Otherwise, wrap the range.
                        else {
                            // Wrap the range on the top dimension.
                            for ( ; scrollY < 0; scrollY += layerData[8] ) {
                                ;
                            }
                        }

                        // Get the visible area inside the buffer.
                        final int startX = scrollX % layerData[7];
                        final int startY = scrollY % layerData[8];
                        final int endX = ( ( scrollX + viewWidth ) % layerData[7] );
                        final int endY = ( ( scrollY + viewHeight ) % layerData[8] );

                        // Set the bounding area to the visible field.
                        GameCanvasBase.setClipRect( g, cx, cy, cw, ch );

                        // If the area doesn't wrap on the x-axis...
                        if ( endX > startX ) {
                            // If the area doesn't wrap on the y-axis either...
                            if ( endY > startY ) {
                                // Draw the image in one part.
                                drawImageClipped( g, layer, startX, startY, viewWidth, viewHeight, 0 + offsetX,
                                        0 + offsetY, translate );
                            }
                            // Otherwise, the area wraps on the y-axis only.
                            else {
                                // Draw the top of the image.
                                drawImageClipped( g, layer, startX, startY, viewWidth, viewHeight - endY,
                                        0 + offsetX, 0 + offsetY, translate );

                                // Re-set the bounding area to the visible field.
                                GameCanvasBase.setClipRect( g, cx, cy, cw, ch );

                                // Draw the bottom of the image.
                                drawImageClipped( g, layer, startX, 0, viewWidth, endY, 0 + offsetX, viewHeight -
                                        endY + offsetY, translate );
                            }
                        }
                        // Otherwise, the area wraps on the x-axis...
                        else {
                            if ( endY > startY ) {
                                // Draw the left side of the image.
                                drawImageClipped( g, layer, startX, startY, viewWidth - endX, viewHeight, 0 +
                                        offsetX, 0 + offsetY, translate );

                                // Re-set the bounding area to the visible field.
                                GameCanvasBase.setClipRect( g, cx, cy, cw, ch );

                                // Draw the right side of the image.
                                drawImageClipped( g, layer, 0, startY, endX, viewHeight, viewWidth - endX +
                                        offsetX, 0 + offsetY, translate );
                            }
                            // Otherwise, the area wraps on both axes.
                            else {
                                // Draw the top-left corner.
                                drawImageClipped( g, layer, startX, startY, viewWidth - endX, viewHeight -
                                        endY, 0 + offsetX, 0 + offsetY, translate );

                                // Re-set the bounding area to the visible field.
                                GameCanvasBase.setClipRect( g, cx, cy, cw, ch );

                                // Draw the bottom-left corner.
                                drawImageClipped( g, layer, startX, 0, viewWidth - endX, endY, 0 + offsetX,
                                        viewHeight - endY + offsetY, translate );

                                // Re-set the bounding area to the visible field.
                                GameCanvasBase.setClipRect( g, cx, cy, cw, ch );

                                // Draw the top-right corner.
                                drawImageClipped( g, layer, 0, startY, endX, viewHeight - endY, viewWidth -
                                        endX + offsetX, 0 + offsetY, translate );

                                // Re-set the bounding area to the visible field.
                                GameCanvasBase.setClipRect( g, cx, cy, cw, ch );

                                // Draw the bottom-right corner.
                                drawImageClipped( g, layer, 0, 0, endX, endY, viewWidth - endX + offsetX,
                                        viewHeight - endY + offsetY, translate );
                            }
                        }

                        // Reset the bounding area.
                        GameCanvasBase.setClipRect( g, cx, cy, cw, ch );
                    }
                }
                // Otherwise, the layer has no buffer, draw the tiles directly.
                else {
                    if ( g != null ) {
                        final int startTileX;
                        final int startTileY;
                        int tilesVisibleX;
                        int tilesVisibleY;
                        final int cx;
                        final int cy;

                        // If we're to use shift operations to get offsets...
                        if ( Config.TILE_SIZE_POW2 ) {
                            // Find the origin point and number of tiles to draw.
                            startTileX = ( scrollX >> layerParams[3] );
                            startTileY = ( scrollY >> layerParams[6] );
                            tilesVisibleX = ( viewWidth >> layerParams[3] );

                            // One more tile is counted when the view does not end on a tile edge.
                            // For example, view 100 with tile 16 gives 7 tiles.
                            if ( tilesVisibleX << layerParams[3] < viewWidth ) {
                                ++tilesVisibleX;
                            }

                            tilesVisibleY = ( viewHeight >> layerParams[6] );

                            if ( tilesVisibleY << layerParams[6] < viewHeight ) {
                                ++tilesVisibleY;
                            }

                            // Find the offset x and y.
                            cx = ( ( startTileX << layerParams[3] ) ) - scrollX;
                            cy = ( ( startTileY << layerParams[6] ) ) - scrollY;
                        }
                        // Otherwise, we're not using shift operations to get offsets...
                        else {
                            int x = scrollX;
                            int y = scrollY;

                            // If the scroll offset is below zero on either dimension,
                            // adjust to center the negative coordinates within the correct
                            // tile.
                            if ( x < 0 ) {
                                x -= layerParams[2];
                            }

                            if ( y < 0 ) {
                                y -= layerParams[5];
                            }

                            // Find the origin point and number of tiles to draw.
                            startTileX = ( x / layerParams[2] );
                            startTileY = ( y / layerParams[5] );
                            tilesVisibleX = ( viewWidth / layerParams[2] );

                            if ( ( tilesVisibleX * layerParams[2] ) < viewWidth ) {
                                ++tilesVisibleX;
                            }

                            tilesVisibleY = ( viewHeight / layerParams[5] );

                            if ( ( tilesVisibleY * layerParams[5] ) < viewHeight ) {
                                ++tilesVisibleY;
                            }

                            // Find the offset x and y.
                            cx = ( startTileX * layerParams[2] ) - scrollX;
                            cy = ( startTileY * layerParams[5] ) - scrollY;
                        }

                        // Draw the layer's tiles.
                        drawTiles( g, layer, startTileX, startTileY, tilesVisibleX,
                                tilesVisibleY, cx + offsetX, cy + offsetY );
                    }
                }
            }
        }
    }

    // Draw an image with a clipping region.
    private static void drawImageClipped( Graphics g, int layer, int srcX, int srcY, int srcWidth, int srcHeight,
                                          int destX, int destY, boolean clip ) {
        if ( ( Config.SCALING ) && ( Sprite.scaled ) ) {
            srcX = Sprite.scaleX( srcX );

            srcY = Sprite.scaleY( srcY );

            srcWidth = Sprite.scaleX( srcWidth );

            srcHeight = Sprite.scaleY( srcHeight );

            destX = Sprite.scaleX( destX );

            destY = Sprite.scaleY( destY );
        }

        // Get the width and height of the screen.
        int cw = GameCanvasBase.getFrameX();
        int ch = GameCanvasBase.getFrameY();

        // Swap the image's size dimensions and clip dimensions if the screen is rotated.
        if ( Config.SCREEN_ROTATED ) {
            int temp = srcX;
            // On a rotated screen, the source rectangle is turned a quarter in the buffer and the
            // destination is measured from the screen height.
            srcX = layerState[layer][8] - ( srcY + srcHeight );
            srcY = temp;

            temp = destX;
            destX = GameCanvasBase.getFrameY() - ( destY + srcHeight );
            destY = temp;

            temp = srcWidth;
            srcWidth = srcHeight;
            srcHeight = temp;

            cw = GameCanvasBase.getFrameY();
            ch = GameCanvasBase.getFrameX();
        }

        // If we're to clip the image to fit the graphics...
        if ( clip ) {
            // Cancel drawing if the image is outside of the clip region.
            if ( ( destX > cw ) || ( ( destY > ch ) || ( ( destX + srcWidth ) < 0 ) ) ||
                    ( ( destY + srcHeight ) < 0 ) ) {

                return;
            }

            // If we're to draw the image region directly...
            if ( Config.LAYER_DRAW_REGION ) {
                // Draw the source region of the map directly into the clipping region.
                GameCanvasBase.drawRegion( layerImages[layer][0], srcX, srcY, srcWidth, srcHeight, 0, destX, destY,
                        Graphics.TOP | Graphics.LEFT );
            }
            // Otherwise, draw the whole image through a clip...
            else {
                // Set the bounding area to the width and height of the image and draw the
                // image to the desired offset.
                GameCanvasBase.clipRect( g, destX, destY, srcWidth, srcHeight, false );
                GameCanvasBase.clipRect( g, 0, 0, GameCanvasBase.getFrameX(), GameCanvasBase.getFrameY(), false );
                g.drawImage( layerImages[layer][0], destX - srcX, destY - srcY, 0 );
            }
        }
        // Otherwise, the image does not need to be clipped, draw it normally.
        else {
            // If we're to draw the image region directly...
            if ( Config.LAYER_DRAW_REGION ) {
                // Draw the source region of the map directly into the clipping region.
                GameCanvasBase.drawRegion( layerImages[layer][0], srcX, srcY, srcWidth, srcHeight, 0, destX, destY,
                        Graphics.TOP | Graphics.LEFT );
            }
            // Otherwise, draw the whole image through a clip...
            else {
                // Set the bounding area to the width and height of the image and draw the
                // image to the desired offset.
                GameCanvasBase.clipRect( g, destX, destY, srcWidth, srcHeight, false );
                g.drawImage( layerImages[layer][0], destX - srcX, destY - srcY, 0 );
            }
        }
    }

    // Draw the tiles that make up a scene layer.
    private static void drawTiles( Graphics g, int layer, int startTileX, int startTileY, int endX, int endY,
                                   int cx, int cy ) {
        // Check whether the layer is drawn into its buffer image.
        boolean isBuffered = hasFlag( layer, 4 );

        // The saved clip bounds.
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;

        // Copy the map's wrapping flags.
        boolean wrapX = hasFlag( layer, 1 );
        boolean wrapY = hasFlag( layer, 2 );

        // Copy a few grid variables.
        final int tilesX = layerState[layer][2];
        final int tilesY = layerState[layer][3];
        final int tileWidth = layerParams[2];
        final int tileHeight = layerParams[5];

        // If soft clipping is set...
        if ( Config.TILE_CLIP ) {
            // Save the current clip settings.
            clipX = GameCanvasBase.clipX( g );
            clipY = GameCanvasBase.clipY( g );
            clipWidth = GameCanvasBase.clipWidth( g );
            clipHeight = GameCanvasBase.clipHeight( g );
        }

        // If the layer is drawn into its buffer...
        if ( isBuffered ) {
            // Move the cursor to the tile's place in the buffer.
            if ( Config.TILE_SIZE_POW2 ) {
                // When buffered, the cursor starts at the tile's position modulo the buffer size
                // and is moved into the buffer if negative.
                cx += ( ( startTileX << layerParams[3] ) % layerState[layer][7] );
                cy += ( ( startTileY << layerParams[6] ) % layerState[layer][8] );
            } else {
                cx += ( ( ( startTileX * layerParams[2] ) % layerState[layer][7] ) );
                cy += ( ( ( startTileY * layerParams[5] ) % layerState[layer][8] ) );
            }

            // Wrap negative positions into the buffer.
            if ( cx < 0 ) {
                cx += layerState[layer][7];
            }

            if ( cy < 0 ) {
                cy += layerState[layer][8];
            }
        }

        // If the layer wraps on the x-axis...
        if ( wrapX ) {
            // Wrap the starting x tile data if needed.
            for ( ; startTileX < 0; startTileX += tilesX ) {
                ;
            }

            for ( ; startTileX >= tilesX; startTileX -= tilesX ) {
                ;
            }
        }
        // Otherwise, limit the columns to the map boundaries.
        else {
            // Without clamping, tiles left of the map are cut from the range and the cursor moves
            // right to match.
            if ( !hasFlag( layer, 16 ) ) {
                if ( startTileX < 0 ) {
                    cx -= ( startTileX * tileWidth );
                    endX += startTileX;
                    startTileX = 0;

                    // Wrap the cursor inside the buffer.
                    if ( isBuffered ) {
                        if ( cx >= layerState[layer][7] ) {
                            cx = 0;
                        }
                    }
                }

                // If the end column is on or after the width of the layer...
                if ( startTileX + endX >= tilesX ) {
                    // Set the number of columns to draw.
                    endX = ( tilesX - startTileX - 1 );
                }

                // Return if the x range is a bad value.
                if ( endX < 0 ) {
                    // A range that lies wholly outside the map draws nothing.
                    return;
                }
            }
        }

        // Wrap the starting y tile data if needed.
        if ( wrapY ) {
            for ( ; startTileY < 0; startTileY += tilesY ) {
                ;
            }

            for ( ; startTileY >= tilesY; startTileY -= tilesY ) {
                ;
            }
        }
        // Otherwise, limit the rows to the map boundaries.
        else {
            if ( !hasFlag( layer, 32 ) ) {
                // Check the range of the starting row.
                if ( startTileY < 0 ) {
                    cy -= ( startTileY * tileHeight );
                    endY += startTileY;
                    startTileY = 0;

                    // Wrap the cursor inside the buffer.
                    if ( isBuffered ) {
                        if ( cy >= layerState[layer][8] ) {
                            cy = 0;
                        }
                    }
                }

                // If the last row is on or after the height of the layer...
                if ( startTileY + endY >= tilesY ) {
                    // Set the number of rows to draw.
                    endY = ( tilesY - startTileY - 1 );
                }

                // Return if the y range is a bad value.
                if ( endY < 0 ) {
                    return;
                }
            }
        }

        // The drawing cursor.
        int mapOffsetX = cx;
        int curOffsetY = cy;

        // Mask selecting the sprite from a tile value.
        final int spriteMask = ( 1 << layerState[layer][4] ) - 1;

        // Draw the rows.
        while ( endY-- >= 0 ) {
            mapOffsetX = cx;
            int columnsLeft = endX;
            int tileX = startTileX;

            while ( columnsLeft-- >= 0 ) {
                // Get the tile's index.
                final int index = tileX + ( startTileY * tilesX );

                // Skip the tile if it is beyond the map's range.
                if ( index < ( tilesX * tilesY ) ) {
                    int tile;
                    boolean empty;

                    // If the layer uses several sprites...
                    if ( ( Config.LAYER_MULTI_SPRITE ) && ( layerTiles[layer] != null ) ) {
                        tile = getTileSample( layer, 0, index, true );
                        // 0xFFFF for two-byte tiles and 0xFF for one-byte tiles mark an empty
                        // cell.
                        empty = ( tile == 0xFFFF );

                        if ( !empty ) {
                            // Select the sprite to use when drawing the tile.
                            layerMaps[layer] = layerTiles[layer][tile & spriteMask];

                            // Get the actual image number.
                            tile >>= layerState[layer][4];
                        }
                    }
                    // Otherwise, if the tiles are two bytes wide...
                    else if ( Config.TILE_16BIT ) {
                        tile = getTileSample( layer, 0, index, true );
                        empty = ( tile == 0xFFFF );
                    }
                    // Otherwise, the tiles are one byte wide...
                    else {
                        tile = getTileByte( layer, 0, index );
                        empty = ( tile == 0xFF );
                    }

                    if ( !empty ) {
                        // Get the tile's flip flags.
                        final int tileFlag;

                        // A layer without a flag channel draws every tile unflipped.
                        if ( getTileData( layer, 1, index ) == null ) {
                            tileFlag = 0;
                        } else {
                            tileFlag = getTileByte( layer, 1, index );
                        }

                        // If soft clipping is set...
                        if ( Config.TILE_CLIP ) {
                            // Set the bounding area to the tile.
                            GameCanvasBase.clipRectCurrent( g, mapOffsetX, curOffsetY, tileWidth, tileHeight,
                                    layerState[layer][8] );
                        }

                        if ( layerMaps[layer].getDrawMode() == 0 ) {
                            if ( Config.SCREEN_ROTATED ) {
                                layerMaps[layer].draw( g, tile, mapOffsetX, curOffsetY -
                                        ( layerState[layer][8] - GameCanvasBase.getFrameY() ), tileFlag );
                            } else {
                                layerMaps[layer].draw( g, tile, mapOffsetX, curOffsetY, tileFlag );
                            }
                        } else {
                            int subOffsetX = mapOffsetX;
                            int subOffsetY = curOffsetY;

                            if ( Config.TILE_FLIP_OFFSET ) {
                                if ( ( tileFlag & 1 ) != 0 ) {
                                    // In frame mode, a flipped tile may be drawn from its far
                                    // edge, one tile width or height further on.
                                    subOffsetX += tileWidth;
                                }

                                if ( ( tileFlag & 2 ) != 0 ) {
                                    subOffsetY += tileHeight;
                                }
                            }

                            if ( Config.SCREEN_ROTATED ) {
                                subOffsetY -= ( layerState[layer][8] - GameCanvasBase.getFrameY() );
                            }

                            layerMaps[layer].drawFrame( g, tile, subOffsetX, subOffsetY, tileFlag );
                        }

                        // Draw the overlay layer's tile on top.
                        if ( Config.LAYER_OVERLAY && ( layer == highlightLayer ) && ( highlightSource > 0 ) ) {
                            int overlayTile;
                            boolean overlayEmpty;

                            if ( Config.TILE_16BIT ) {
                                overlayTile = getTileSample( highlightSource, 0, index, true );
                                overlayEmpty = ( overlayTile == 0xFFFF );
                            } else {
                                overlayTile = getTileByte( highlightSource, 0, index );
                                overlayEmpty = ( overlayTile == 0xFF );
                            }

                            if ( !overlayEmpty ) {
                                int overlayFlag = 0;

                                if ( getTileData( highlightSource, 1, index ) != null ) {
                                    overlayFlag = getTileByte( highlightSource, 1, index );
                                }

                                if ( layerMaps[highlightSource].getDrawMode() != 0 ) {
                                    overlayTile = layerMaps[highlightSource].getModuleImageIndex( overlayTile, 0 );
                                }

                                // Overlay mode 1 draws the source tile plainly. Modes 2 and 3
                                // blend it with the layer buffer. Other modes draw no overlay.
                                if ( ( overlayMode != 2 ) && ( overlayMode != 3 ) ) {
                                    if ( overlayMode == 1 ) {
                                        layerMaps[highlightSource].draw( g, overlayTile, mapOffsetX,
                                                curOffsetY, overlayFlag );
                                    }
                                } else {
                                    layerMaps[highlightSource].drawTintedImage( g, overlayTile, layerImages[layer][0],
                                            overlayMode, mapOffsetX, curOffsetY, tileWidth, tileHeight, overlayFlag );
                                }
                            }
                        }

                        // If soft clipping is set...
                        if ( Config.TILE_CLIP ) {
                            // Restore the saved clip.
                            GameCanvasBase.setClipRect( g, clipX, clipY, clipWidth, clipHeight );
                        }
                    }
                }

                // Calculate the next x offset to draw at.
                mapOffsetX += tileWidth;

                // Move to the next tile, wrapping if allowed.
                if ( ++tileX >= tilesX ) {
                    if ( !wrapX ) {
                        break;
                    }
                    tileX = 0;
                }

                // Wrap the cursor inside the buffer.
                if ( isBuffered ) {
                    // Buffered drawing wraps the cursor back to 0 at the buffer edge.
                    if ( mapOffsetX >= layerState[layer][7] ) {
                        mapOffsetX = 0;
                    }
                }
            }

            // Move to the next row.
            curOffsetY += tileHeight;

            if ( ++startTileY >= tilesY ) {
                if ( !wrapY ) {
                    break;
                }
                startTileY = 0;
            }

            // Wrap the cursor inside the buffer.
            if ( isBuffered ) {
                if ( curOffsetY >= layerState[layer][8] ) {
                    curOffsetY = 0;
                }
            }
        }

        // If regional updating is enabled and the layer is to be updated...
        if ( Config.LAYER_REGIONS ) {
            if ( hasFlag( layer, 64 ) ) {
                // Find the drawn area, which may wrap around the buffer.
                int rightEdge;
                int wrappedWidth;

                // If the cursor wrapped past the buffer edge, the drawn area is split at that
                // edge, and the wrapped width or height is what lies after it.
                if ( mapOffsetX > cx ) {
                    rightEdge = mapOffsetX;
                    wrappedWidth = 0;
                } else {
                    rightEdge = layerState[layer][7];
                    wrappedWidth = mapOffsetX;
                }

                int bottomEdge;
                int wrappedHeight;

                if ( curOffsetY > cy ) {
                    bottomEdge = curOffsetY;
                    wrappedHeight = 0;
                } else {
                    bottomEdge = layerState[layer][8];
                    wrappedHeight = curOffsetY;
                }

                // Store up to four regions of the drawn area.
                for ( int part = 0; part < 4; part++ ) {
                    // Part 0 is always stored. Parts 1 and 3 need a wrap on x, and parts 2 and 3
                    // need a wrap on y, so up to four rectangles are added per call.
                    if ( ( ( part != 1 && part != 3 ) || wrappedWidth != 0 ) &&
                            ( ( part != 2 && part != 3 ) || wrappedHeight != 0 ) ) {
                        final int[] area = regions[layer][regionCount];

                        area[0] = ( part != 0 && part != 2 ) ? 0 : cx;
                        area[1] = ( part != 0 && part != 1 ) ? 0 : cy;
                        area[2] = ( part != 0 && part != 2 ) ? wrappedWidth : rightEdge - cx;
                        area[3] = ( part != 0 && part != 1 ) ? wrappedHeight : bottomEdge - cy;

                        regionCount++;
                    }
                }
            }
        }
    }

    // Convert bottom-left y-coordinate to top-left y-coordinate.
    private static final int flipY( int layer, int y ) {
        if ( hasFlag( layer, 8 ) ) {
            // Bottom anchored y is turned into top-based scroll. For example, height 480 with view
            // 160: y 0 becomes 320.
            return layerState[layer][6] - layerParams[1] - y;
        }

        // Return the unflipped coordinate.
        return y;
    }

    // Set the scroll offsets of a layer.
    static final void setScroll( int layer, int x, int y ) {
        layerState[layer][13] = x;
        layerState[layer][14] = flipY( layer, y );

        // If the layer is clamped on the x-axis...
        if ( hasFlag( layer, 16 ) ) {
            // Clamp the layer to its minimum value, or maximum value.
            if ( layerState[layer][13] < 0 ) {
                layerState[layer][13] = 0;
            } else if ( ( layerState[layer][13] + layerParams[0] ) >= ( layerState[layer][5] ) ) {
                // The largest clamped scroll is width - view - 1. For example, 640 - 240 - 1 =
                // 399.
                layerState[layer][13] = ( layerState[layer][5] - layerParams[0] - 1 );
            }
        }

        // If the layer is clamped on the y-axis...
        if ( hasFlag( layer, 32 ) ) {
            // Clamp the layer to its minimum value, or maximum value.
            if ( layerState[layer][14] < 0 ) {
                layerState[layer][14] = 0;
            } else if ( ( layerState[layer][14] + layerParams[1] ) >= ( layerState[layer][6] ) ) {
                layerState[layer][14] = ( layerState[layer][6] - layerParams[1] - 1 );
            }
        }

    }

    // Get the X scroll offset.
    static final int getScrollX( int layer ) {
        return layerState[layer][13];
    }

    // Get the Y scroll offset.
    static final int getScrollY( int layer ) {
        // If the layer's y-axis is flipped...
        if ( hasFlag( layer, 8 ) ) {
            // Get the viewport's inverted y coordinate.
            return layerState[layer][6] - layerParams[1] - layerState[layer][14];
        }

        return layerState[layer][14];
    }

    // Get the layer's width.
    static final int getLayerWidth( int layer ) {
        return layerState[layer][5];
    }

    // Get the layer's height.
    static final int getLayerHeight( int layer ) {
        return layerState[layer][6];
    }

    // Retrieve the current layer image.
    static final Image getImage( int layer, int buffer ) {
        return layerImages[layer][buffer];
    }

    // Retrieve the current layer graphics.
    static final Graphics getLayerGraphics( int layer, int buffer ) {
        return layerGraphics[layer][buffer];
    }

    static void resetRegion( int layer ) {
        // Cancel accessing the layer data if the interface hasn't been initialized.
        if ( ( !layersReady ) ) {
            return;
        }

        // Clearing the drawn bounds forces the next draw to redraw the whole buffer.
        layerState[layer][9] = -1;
        layerState[layer][10] = -1;
        layerState[layer][11] = -1;
        layerState[layer][12] = -1;
    }

    static void drawRegion( int layer, Sprite tileMap, int frame, int x, int y, int flip ) {
        drawMapRegion( layer, tileMap, frame, x, y, flip, false );
    }

    // Draw a sprite frame into the layer's buffer.
    private static void drawMapRegion( int layer, Sprite tileMap, int frame, int x, int y, int flip, boolean ignoreRegions ) {
        // Cancel drawing the region if no tiles have changed.
        if ( ( ( Config.LAYER_REGIONS ) && ( regionCount == 0 ) ) && ( !ignoreRegions ) ) {
            // With region updating, nothing is drawn unless tiles were redrawn this frame.
            return;
        }

        // Get the properties of the layer.
        final int[] data = layerState[layer];

        // Get the frame's bounds.
        int regX = tileMap.getFrameLeft( frame );
        int regY = tileMap.getFrameTop( frame );
        int regWidth = tileMap.getFrameWidth( frame );
        int regHeight = tileMap.getFrameHeight( frame );

        // Adjust the bounds to the passed flip flags.
        if ( ( flip & 1 ) != 0 ) {
            // Flip bits: 1 mirrors x, 2 mirrors y, 4 swaps the axes. The frame bounds are adjusted
            // in that order.
            regX = -regX - regWidth;
        }

        if ( ( flip & 2 ) != 0 ) {
            regY = -regY - regHeight;
        }

        if ( ( flip & 4 ) != 0 ) {
            int temp = regX;
            regX = -regY - regHeight;
            regY = temp;

            temp = regWidth;
            regWidth = regHeight;
            regHeight = temp;
        }

        final int layerY = flipY( layer, y );

        // Find the pixel offsets into the tile grid.
        final int scrollX = data[13];
        final int scrollY = data[14];
        // This gives the scroll's offset inside its tile, made non-negative. For example, scroll
        // -5 with tile 16: -5 % 16 = -5, which becomes 11, so the origin is -16.
        int pixelX = scrollX % layerParams[2];
        int pixelY = scrollY % layerParams[5];

        if ( scrollX < 0 ) {
            pixelX = layerParams[2] + pixelX;
        }

        if ( scrollY < 0 ) {
            pixelY = layerParams[5] + pixelY;
        }

        // Find the tile-aligned origin of the view.
        int originX = scrollX - pixelX;
        int originY = scrollY - pixelY;

        // The position relative to that origin.
        final int relX = x - originX;
        final int relY = layerY - originY;

        // Wrap the origin if the layer wraps.
        if ( ( hasFlag( layer, 17 ) ) && ( originX < 0 ) ) {
            // The origin is moved into 0..size-1 of the buffer so it can index the ring buffer.
            originX = data[7] + originX % data[7];
        }

        if ( ( hasFlag( layer, 34 ) ) && ( originY < 0 ) ) {
            originY = data[8] + originY % data[8];
        }

        // The origin's place in the buffer and the space left up to the buffer's edges.
        final int bufferX = originX % data[7];
        final int bufferY = originY % data[8];
        // spanX and spanY are the space from the origin to the buffer's right and bottom edges. A
        // frame reaching past them is also drawn at the wrapped position.
        final int spanX = data[7] - bufferX;
        final int spanY = data[8] - bufferY;

        // Retrieve the graphics context of the layer.
        final Graphics context = layerGraphics[layer][0];

        // Backup the current clip bounds so they can be restored later.
        final int cx = GameCanvasBase.clipX( context );
        final int cy = GameCanvasBase.clipY( context );
        final int cw = GameCanvasBase.clipWidth( context );
        final int ch = GameCanvasBase.clipHeight( context );

        // Draw once, or once for each update region.
        int regionIndex = 1;

        if ( ( Config.LAYER_REGIONS ) && ( !ignoreRegions ) ) {
            regionIndex = regionCount;
        }

        int shiftY = 0;
        final int layerHeight = data[8];

        // Get the value to shift the frame by on a rotated screen.
        if ( Config.SCREEN_ROTATED ) {
            shiftY = -( data[8] - GameCanvasBase.getFrameY() );
        }

        while ( --regionIndex >= 0 ) {
            int[] region = null;

            if ( ( Config.LAYER_REGIONS ) && ( !ignoreRegions ) ) {
                // Skip the regions that the frame doesn't touch.
                region = regions[layer][regionIndex];

                // The region is moved into origin-relative coordinates, and ones behind the origin
                // are shifted by a buffer size. Regions the frame does not touch are skipped.
                int regionX = region[0] - bufferX;

                if ( region[0] < bufferX ) {
                    regionX += data[7];
                }

                if ( ( relX + regX >= regionX + region[2] ) || ( relX + regX + regWidth < regionX ) ) {
                    continue;
                }

                int regionY = region[1] - bufferY;

                if ( region[1] < bufferY ) {
                    regionY += data[8];
                }

                if ( ( relY + regY >= regionY + region[3] ) || ( relY + regY + regHeight < regionY ) ) {
                    continue;
                }
            }

            // Draw the parts that fall before the buffer's right edge.
            if ( relX + regX < spanX ) {
                if ( relY + regY < spanY ) {
                    // The saved clip is restored before every part, so clips from earlier parts do
                    // not narrow later ones.
                    GameCanvasBase.setClip( context, cx, cy, cw, ch, false );
                    GameCanvasBase.clipRectCurrent( context, bufferX, bufferY, spanX, spanY, layerHeight );

                    if ( ( Config.LAYER_REGIONS ) && ( !ignoreRegions ) ) {
                        GameCanvasBase.clipRectCurrent( context, region[0], region[1], region[2], region[3], layerHeight );
                    }

                    tileMap.drawFrame( context, frame, bufferX + relX, bufferY + relY + shiftY, flip );
                }

                if ( ( relY + regY + regHeight >= spanY ) && ( bufferY != 0 ) ) {
                    GameCanvasBase.setClip( context, cx, cy, cw, ch, false );
                    GameCanvasBase.clipRectCurrent( context, bufferX, 0, spanX, bufferY, layerHeight );

                    if ( ( Config.LAYER_REGIONS ) && ( !ignoreRegions ) ) {
                        GameCanvasBase.clipRectCurrent( context, region[0], region[1], region[2], region[3], layerHeight );
                    }

                    tileMap.drawFrame( context, frame, bufferX + relX, relY - spanY + shiftY, flip );
                }
            }

            // Draw the parts that wrap past the buffer's right edge.
            if ( ( relX + regX + regWidth >= spanX ) && ( bufferX != 0 ) ) {
                if ( relY + regY < spanY ) {
                    GameCanvasBase.setClip( context, cx, cy, cw, ch, false );
                    GameCanvasBase.clipRectCurrent( context, 0, bufferY, bufferX, spanY, layerHeight );

                    if ( ( Config.LAYER_REGIONS ) && ( !ignoreRegions ) ) {
                        GameCanvasBase.clipRectCurrent( context, region[0], region[1], region[2], region[3], layerHeight );
                    }

                    tileMap.drawFrame( context, frame, relX - spanX, bufferY + relY + shiftY, flip );
                }

                if ( ( relY + regY + regHeight >= spanY ) && ( bufferY != 0 ) ) {
                    GameCanvasBase.setClip( context, cx, cy, cw, ch, false );
                    GameCanvasBase.clipRectCurrent( context, 0, 0, bufferX, bufferY, layerHeight );

                    if ( ( Config.LAYER_REGIONS ) && ( !ignoreRegions ) ) {
                        GameCanvasBase.clipRectCurrent( context, region[0], region[1], region[2], region[3], layerHeight );
                    }

                    tileMap.drawFrame( context, frame, relX - spanX, relY - spanY + shiftY, flip );
                }
            }
        }

        // Restore the context to the previous clip area.
        GameCanvasBase.setClip( context, cx, cy, cw, ch, false );
    }

    // Get the data array holding the tile at the given index.
    private static final byte[] getTileData( int layer, int channel, int index ) {
        final int tilesX = layerState[layer][2];
        // A linear index splits into column index % tilesX and row index / tilesX.
        return getTileBytes( layer, channel, index % tilesX, index / tilesX );
    }

    // Get the data array holding the tile at the given map coordinates.
    private static byte[] getTileBytes( int layer, int channel, int tileX, int tileY ) {
        if ( Config.LAYER_CHUNKS ) {
            // tileGrid[0] is the number of chunks per row. tileGrid[2] and tileGrid[3] are the
            // chunk width and height in tiles.
            final int tile = ( tileX / tileGrid[2] + ( tileY / tileGrid[3] ) * ( tileGrid[0] ) );

            return tileData[layer][tile][channel];
        }

        // Return the tile data in the array.
        return layerData[layer][channel];
    }

    private static final int getTileByte( int layer, int channel, int tile ) {
        return getTileSample( layer, channel, tile, false );
    }

    // Get the value of a tile at the specified index and channel.
    private static int getTileSample( int layer, int channel, int index, boolean shortType ) {
        if ( Config.LAYER_CHUNKS ) {
            // Get the number of tiles in a map row.
            final int tileWidth = layerState[layer][2];

            return getTileSampleAt( layer, channel, index % tileWidth,
                    index / tileWidth, shortType );
        }

        // If we're supposed to use short tiles...
        if ( shortType ) {
            return ( GameCanvasBase.readShortAt( layerData[layer][channel], ( index << 1 ) ) & 0xFFFF );
        }
        // Otherwise, we're to use unsigned one byte tiles...
        else {

            return ( ( layerData[layer][channel][index] ) & 0xFF );
        }
    }

    // Get the value of a tile at the specified map coordinates and channel.
    private static int getTileSampleAt( int layer, int channel, int tileX, int tileY, boolean shortType ) {
        if ( Config.LAYER_CHUNKS ) {
            final int chunkX = tileX / tileGrid[2];
            final int chunkY = tileY / tileGrid[3];

            final int inChunkX = tileX % tileGrid[2];
            final int inChunkY = tileY % tileGrid[3];

            final int tile = ( chunkX + ( chunkY * ( tileGrid[0] ) ) );
            // Inside a chunk, the row length is taken from tileOffsets at twice the chunk index.
            final int channelTileIndex = ( inChunkX + ( ( inChunkY * tileOffsets[( tile << 1 )] ) ) );

            if ( shortType ) {
                // Get and return the map's data.
                return ( GameCanvasBase.readShortAt( tileData[layer][tile][channel], ( channelTileIndex << 1 ) ) & 0xFFFF );
            }

            return ( ( tileData[layer][tile][channel][channelTileIndex] ) & 0xFF );
        }

        // Get the number of tiles in the map and the tile's index.
        final int tileWidth = layerState[layer][2];
        final int index = tileX + tileY * tileWidth;

        return getTileSample( layer, channel, index, shortType );
    }
}
