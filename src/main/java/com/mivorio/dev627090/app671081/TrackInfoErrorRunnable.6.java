/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * retrieved, leaving the track-info fields unchanged.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

/**
 *  Reports that the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable 
{
    final Audio197518 owner;

    TrackInfoErrorRunnable(Audio197518 owner) 
    {
        this.owner = owner;
    }
    
    public final void run() 
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();            
    }
}
