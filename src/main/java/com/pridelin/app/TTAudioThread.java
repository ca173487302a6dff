package com.pridelin.app;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pridelin.app.Logging.W3_Log;

/**
 * run() creates the track on this thread. Refill notifications are delivered on a separate
 * HandlerThread, and this thread then parks until shutdown().
 */
@SuppressLint("HandlerLeak")
public class TTAudioThread extends Thread implements Handler.Callback
{
    /**
     * m_nBufferSize is in bytes. m_nNotificationPeriod is in frames, and a mono 16-bit frame is 2
     * bytes. Example: a 16384-byte buffer gives a period of 4096 frames, so each notification
     * writes 8192 bytes, about 0.19 s at 22050 Hz.
     */
    private            int           m_nBufferSize;
    private            int           m_nNotificationPeriod;
    private            int           m_bufferSampleRate = 22050;
    private            int           m_bufferChannels   = AudioFormat.CHANNEL_OUT_MONO;
    private            int           m_bufferBitRate    = AudioFormat.ENCODING_PCM_16BIT;

    /**
     *  The audio track object for playing music
     */

    private AudioTrack m_audioTrack = null;

    /**
     * Buffer for storing music being passed onto the m_audioTrack
     */

    private byte[] m_aUncompressedMusic = null;

    private boolean	m_bPlaying = false;

    private boolean running = true;
    private final Object mutex = new Object();
    
    /*

        Simple function that handles updating the audio for the audio mixer
        - The 'length parameter' is the amount of audio data to update
  
     */
    public synchronized void AudioUpdate(int length)
    {
        if (m_audioTrack != null) {
            JAudioUpdate(m_aUncompressedMusic, length);
            m_audioTrack.write(m_aUncompressedMusic, 0, length);
        }
    }

    public void Pause()
    {
        Stop();
    }
    
    // Stop playing the music... (but don't remove the track)
    public void Stop()
    {
        if (m_bPlaying)
        {
            m_bPlaying = false;

            if (m_audioTrack != null){
                // One more period is queued before stop(), which plays out the data already
                // written. The loop then spins until the state reports stopped.
                AudioUpdate(m_nNotificationPeriod*2);
                m_audioTrack.stop();

                W3_Log.Log("TTAudioThread::Stop() -> stop");
                while(m_audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) W3_Log.Log("Stop -> Waiting;");
            }
        }
    }

    // Remove the audio track entirely. Synchronized with AudioUpdate, so no refill writes to the
    // track while it is released.
    public synchronized void Destroy()
    {
        if (m_audioTrack != null)
        {
            W3_Log.Log("TTAudioThread::Destroy -> AudioUpdate()");
            AudioUpdate(m_nBufferSize);
            Stop();
            W3_Log.Log("TTAudioThread::Destroy -> m_audioTrack.stop()");
            m_audioTrack.release();
            W3_Log.Log("TTAudioThread::Destroy -> m_audioTrack = null");
            m_audioTrack = null;
        }
        this.shutdown();
    }

    // Restart playback of the music
    public void Resume()
    {
        try
        {
            m_bPlaying = true;

            // The >= check accepts both STATE_INITIALIZED and STATE_NO_STATIC_DATA. A full buffer
            // is written before play() so playback starts with data queued.
            if (m_audioTrack != null && m_audioTrack.getState() >= AudioTrack.STATE_INITIALIZED)
            {
                // Make sure we have music queued up to play
                AudioUpdate(m_nBufferSize);


                W3_Log.Log("TTAudioThread::Resume() -> play");
                m_audioTrack.play();
            }
        }
        catch (Exception ex)
        {
            W3_Log.Log("Threw exception in TTAudioThread::Resume. '" + ex + "'");
        }
    }
    
    /**
     * Creates the audio track, refills it from a handler thread on every periodic
     * notification, then waits until shutdown() is called.
     */
    public void run(){ 
	   
	    
    	HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
	    handlerThread.start();
	    Looper looper = handlerThread.getLooper();
	    Handler handler = new Handler(looper, this);

        W3_Log.Log("JAVALOG", "W3: JAVA: Initializing TTAudioMixer");
        W3_Log.Log("======== TTAudioMixer, creating audioTrack, thread:"+Thread.currentThread().getId());

    	// API 19 and up use 4x the minimum buffer; older versions use the minimum.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
    	{
    		createAudioBuffer(4);
    	}
    	else
    	{
    		createAudioBuffer(1);
    	}
        // Passing the handler makes these callbacks run on handlerThread's looper. Exceptions are
        // swallowed so one failed refill does not end that thread.
        m_audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
             @Override
             public void onMarkerReached(AudioTrack track){
             }
             
             // Refill the track with the next chunk of audio data
             @Override
             public void onPeriodicNotification(AudioTrack track){
            	 try{
            	 AudioUpdate(m_nNotificationPeriod*2);
            	 }catch(Exception e)
            	 {}
			}
						 
        }, handler);
   
		W3_Log.Log("TTAudioThread.run -> Resume();");
		// The loop rechecks running because wait() can return on interrupt or spuriously.
		while (running)
	    {
	    	synchronized(mutex)
	    	{
	    		try {
	    			// Checked again under the lock, so a shutdown() that came after the loop's
	    			// check isn't missed.
	    			if (running) mutex.wait();
	    		} catch (InterruptedException e) {
	    		}
	    	}
	    }

	    W3_Log.Log("TTAudioThread::run -> shutting down");
	    // Quitting the looper stops further periodic refills.
	    handlerThread.quit();
	    // A track created after an early Destroy() is released here; Destroy() releases any other.
	    if (m_audioTrack != null) m_audioTrack.release();
    }

    public void shutdown() {
        this.running = false;

        synchronized(mutex)
        {
        	mutex.notifyAll();
        }

    }

    private native void JAudioUpdate( byte[] aUncompressedMusic, int length );

	@Override
	public boolean handleMessage(Message msg)
	{
		// Not currently used but if necessary this is where more functionality can be added.
		// No messages are ever sent to this handler.
		return false;
	}
	
	/**
	 * A multiplier of 0 or less leaves m_audioTrack null. run() would then fail at
	 * setPlaybackPositionUpdateListener.
	 */
	public void createAudioBuffer(int iSizeMultiplier)
	{
        if ( iSizeMultiplier <= 0 )
        {
            // Someone called this without a sane iSizeMultiplier
            W3_Log.Log("Invalid buffer size multiplier: " + iSizeMultiplier);
        }
        else
        {
            m_nBufferSize = iSizeMultiplier*AudioTrack.getMinBufferSize( m_bufferSampleRate,
                    m_bufferChannels,
                    m_bufferBitRate );
            W3_Log.Log("TTAudioMixer: Buffer size:"+m_nBufferSize);
        	m_nNotificationPeriod = m_nBufferSize/4;
			m_audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
                    m_bufferSampleRate,
                    m_bufferChannels,
                    m_bufferBitRate,
                    m_nBufferSize,
                    AudioTrack.MODE_STREAM );
            m_audioTrack.setPositionNotificationPeriod(m_nNotificationPeriod);
            // Instantiate a music buffer
            m_aUncompressedMusic = new byte[ m_nBufferSize ];
        }
	}
	
}
