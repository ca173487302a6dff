/*
 * Wraps one TTAudioThread, which starts at construction. Pause, Stop and Destroy set m_bPaused,
 * and Resume clears it. Each one calls the thread only while a reference is held. Destroy drops
 * the reference, so later calls no longer reach any thread.
 */
package com.pridelin.app;

import com.pridelin.app.Logging.W3_Log;

// Owns the audio thread and forwards pause, stop, resume and destroy requests to it.

public class TTAudioMixer
{
    private TTAudioThread m_audioThread;
    private boolean m_bPaused;

    public void Pause()
    {
    	m_bPaused = true;
        if (m_audioThread != null){
        	W3_Log.Log("audio paused");
            m_audioThread.Pause();
        }
    }
    
    public void Stop()
    {
    	m_bPaused = true;
        if (m_audioThread != null){
        	W3_Log.Log("audio stopped");
            m_audioThread.Stop();
        }
    }
    
    public void Destroy()
    {
    	m_bPaused = true;
        if (m_audioThread != null)
        {
        	W3_Log.Log("audio destroyed");
            m_audioThread.Destroy();
            // Cleared after Destroy, which also ends the thread's wait loop through shutdown.
            m_audioThread = null;
        }
    }

    public void Resume()
    {
		W3_Log.Log("TTAudioMixer::Resume()");
        m_bPaused = false;
        if (m_audioThread != null){
        	W3_Log.Log("TTAudioMixer::Resume() -> m_audioThread.Resume();");
            m_audioThread.Resume();
        }
    }
    
    public TTAudioMixer()
    {
    	W3_Log.Log("Re-initializing TTAudioMixer!?");
        // The thread creates its AudioTrack inside run, so a Resume arriving before that only sets
        // the playing flag.
        m_audioThread = new TTAudioThread();
        m_audioThread.start();

        m_bPaused = false;
    }

}
