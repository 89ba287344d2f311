package com.mivorio.dev627090.app671081;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that applies a tint color state list as a color filter.
 */
public class TintableImageView extends ImageView
{

    /**
     * The tint list to apply to the ImageView.
     */
    private ColorStateList tintList;

    /**
     * The mode ({@link PorterDuff.Mode}) to apply to the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Creates a new TintableImageView.
     * @param context The context of the TintableImageView.
     */
    public TintableImageView(Context context)
    {
        // With no attributes, tintList stays null, so no filter is applied until setTint is
        // called.
        super(context);
    }

    /**
     * Creates a new TintableImageView.
     * @param context The context of the TintableImageView.
     * @param attrs The attributes for the TintableImageView.
     */
    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    /**
     * Creates a new TintableImageView.
     * @param context The context of the TintableImageView.
     * @param attrs The attributes for the TintableImageView.
     * @param defStyle The default style (integer) for the TintableImageView.
     */
    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * Updates the tint for the TintableImageView.
     */
    private void updateTint()
    {

        // A null list leaves any existing color filter in place. Only setTint clears it.
        if (tintList != null)
        {
            //Apply filter
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }

    }

    /**
     * Loads the attributes from the specified AttributeSet & context.
     * @param context The context of the TintableImageView.
     * @param attrs The attrs of the TintableImageView.
     * @param defStyle The default style (integer) for the TintableImageView.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // A NotFoundException from the steps below ends loading silently, and no tint is applied.
        try
        {

            //No context, nothing to load
            if (context == null)
            {
                return;
            }

            //Obtain styles and attributes
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, ViewAttrs.Styleable.TintableImageView, defStyle, 0);

            //Obtain tint list, can be a resource or color state list
            int listID = a.getResourceId(0, 0);

            // A non-zero id means the attribute points to a resource, which AppCompatResources
            // resolves, including color state list XML. Otherwise the attribute is read as an
            // inline color or list.
            if (listID != 0)
            {
                //Load ColorStateList from resource
                tintList = AppCompatResources.getColorStateList(context, listID);
            }
            else
            {
                //Load color state list from attrs
                tintList = a.getColorStateList(0);
            }

            // Recycled after both reads, since the array must not be used afterwards.
            a.recycle();
            // Applies the loaded tint at once, using the current drawable state.
            updateTint();
        }
        catch (android.content.res.Resources.NotFoundException e)
        {
        }

    }

    /**
     * Sets the image and tint of the specified TintableImageView.
     * @param target The TintableImageView to update the tint of.
     * @param resource The image resource, or 0 to clear the image.
     * @param list The ColorStateList of the tint.
     */
    public static void setTint(TintableImageView target, int resource, ColorStateList list)
    {

        //Null target, invalid
        if (target == null)
        {
            // A null target is rejected before any view call.
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        //Resource
        if (resource != 0)
        {
            target.setImageResource(resource);
        }
        else
        {
            //Clear
            target.setImageDrawable(null);
        }

        //Tint mode
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        //Update values, reset color filter
        target.tintMode = mode;
        // Stored so drawableStateChanged can re-tint when the view state changes later.
        target.tintList = list;

        if (list != null)
        {
            // A list with no color for the current state and no default yields 0, which is
            // transparent.
            target.setColorFilter(list.getColorForState(target.getDrawableState(), 0), mode);
            // Forces a redraw with the new filter.
            target.invalidate();
        }
        else
        {
            // A null list removes any earlier filter, unlike updateTint, which leaves it
            // untouched.
            target.clearColorFilter();
        }

    }

    /**
     * Executed when the drawable state changes to handle ColorFilter statefulness.
     */
    @Override
    protected void drawableStateChanged()
    {
        // The superclass runs first so getDrawableState returns the new state.
        super.drawableStateChanged();

        //If tint is stateful, update it
        if (tintList != null && tintList.isStateful())
        {
            // A stateless list gives the same color in every state, so it is not reapplied.
            updateTint();
        }
    }
}
