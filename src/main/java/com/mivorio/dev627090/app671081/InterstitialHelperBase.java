/*
 * Holds an action to run after an interstitial. show stores the action. It runs at once if nothing
 * will be shown, or later from onInterstitialClosed or onInterstitialFailed, depending on the
 * state that subclasses report through getState. Every one of these paths calls
 * AdManager.interstitialFinished. Separately, static fields and at most one registered receiver
 * capture the playback item sent with a Paused broadcast while awaitingCurrentItem is set.
 */
package com.mivorio.dev627090.app671081;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	static AudioItem currentItem;
	/**
	 * While true, the next Paused broadcast copies its item into currentItem and clears this flag,
	 * so later broadcasts leave currentItem unchanged.
	 */
	static boolean awaitingCurrentItem;
	static Context appContext;
	static boolean wasPlayingBeforeAd;
	
	private static AudioServiceReceiver audioReceiver;
	/**
	 * Registers at most one receiver; a second call while one is held does nothing, so each
	 * broadcast is handled once.
	 */
	static void registerAudioReceiver(Context context)
	{
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}
	static void unregisterAudioReceiver(Context context)
	{
		if (audioReceiver != null) {
			// Unregistering a receiver the context does not hold throws IllegalArgumentException;
			// it is printed, and the field is still cleared so a later register call creates a new
			// receiver.
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	/**
	 * Set by show and cleared after running, so each stored action runs at most once.
	 */
	private Runnable pendingAction;
	boolean enabled = true;

	private void runPendingAction() {
		if(pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract int getState();

	protected abstract boolean isShowable(Activity activity);

	protected abstract boolean isReady();

	protected void onAdShown(Activity activity) {
	};

	protected final void onInterstitialClosed() {
        // At close, the action runs only in LOADING or SHOWING; in other states it stays stored
        // until the next show replaces it.
        if(getState() == AdState.LOADING || getState() == AdState.SHOWING) {
            runPendingAction();
        }
        AdManager.interstitialFinished();
    }
	
	protected final void onInterstitialFailed() {
		// Unlike a close, a failure runs the action only from SHOWING.
		if(getState() == AdState.SHOWING) {
			runPendingAction();
		}
		AdManager.interstitialFinished();
	}
	
	public final boolean show(Activity context, Runnable action) {
		this.pendingAction = action;

		// NOT_READY skips canShowOn entirely, running the action and finishing before returning
		// false.
		if(getState() == AdState.NOT_READY) {
			runPendingAction();
			AdManager.interstitialFinished();
			return false;
		}

		boolean show = canShowOn(context);
		// Nothing will be shown, so continue with the pending action right away
		if(!show || getState() == AdState.FAILED) {
			runPendingAction();
			AdManager.interstitialFinished();
		}
		// If canShowOn is true but the state is FAILED, the action has already run, yet this still
		// returns true.
		return show;
	}

	protected abstract boolean canShowOn(Activity activity);

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
                    // The STATE extra must name a PlaybackState constant; only Paused is acted on.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Paused:
                            if (awaitingCurrentItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev627090.app671081.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
            }
        }
    }
}
