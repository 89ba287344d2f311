/*
 * Checks how AspectRatioImageView measures itself when its fit attribute is width.
 */
package com.mivorio.dev627090.app671081;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void fittingTheWidthKeepsTheDrawablesAspectRatio() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The fit attribute is given here as a layout file would give it.
		AspectRatioImageView view = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
		GradientDrawable image = new GradientDrawable();
		image.setSize(200, 100);
		view.setImageDrawable(image);

		// The width is fixed at 300 and the height is left free, so the view derives the height
		// from the 200x100 drawable: 300 * 100 / 200 = 150.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
