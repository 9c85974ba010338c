/*
 * Stand-in for the phone's sound device from the Nokia UI API, which no registry serves. Nothing
 * is ever played, so stopping has nothing to do.
 */
package com.nokia.mid.sound;

public class Sound
{
    /**
     * Empty here; Nokia's Sound.stop halts a playing sound.
     */
    public void stop()
    {
    }
}
