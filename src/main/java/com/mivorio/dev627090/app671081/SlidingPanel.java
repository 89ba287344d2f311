package com.mivorio.dev627090.app671081;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout that carries a fade animation and hides itself when an animation ends.
 */
public class SlidingPanel extends LinearLayout
{

    /**
     * Duration of transition effects in milliseconds.
     */
    private int duration = 300; //ms

    /**
     * Indicates if an animation is running.
     */
    private boolean animating = false;

    /**
     * Fade animation.
     */
    private Animation fadeAnimation = null;

    /**
     * Listener that hides the panel when an animation completes.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // Any animation this listener is attached to leaves the panel GONE when it finishes,
            // so it stops taking layout space.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) { }

        @Override
        public final void onAnimationStart(Animation animation) { }
    };

    /**
     * Creates a new Panel.
     * @param context The context in which the panel lives.
     * @param attrs The attributes for the panel.
     */
    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        //Load attrs
        TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.SlidingPanel, 0, 0);
        // Index 0 is the first entry of the SlidingPanel styleable. The default of 300 matches the
        // field initializer, so an absent attribute keeps the same duration.
        duration = a.getInt(0, 300);
        // Recycle only after every read, because the TypedArray must not be used once recycled.
        a.recycle();

        //Fade animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Implements parcelable state behavior.
     */
    static class SavedState extends BaseSavedState
    {
        /**
         * Only CREATOR calls this, so a SavedState is only built by reading a parcel.
         */
        private SavedState(Parcel in)
        {
            super(in);
            // Must read in the same order writeToParcel writes: the superclass state first, then
            // value.
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            // Written after the superclass state to match the read order in the private
            // constructor.
            out.writeInt(value);
        }

        int value;

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>()
                {
                    @Override
                    public SavedState createFromParcel(Parcel source)
                    {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size)
                    {
                        return new SavedState[size];
                    }
                };

    }

}
