package com.draderen.linkinparkofflinealbums;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private static int exactly( int size )
    {
        return View.MeasureSpec.makeMeasureSpec( size, View.MeasureSpec.EXACTLY );
    }

    @Test
    public void coverTakesItsHeightFromTheDrawableAndIsCappedByTheAncestorsWidth()
    {
        // The album layout: a 300x200 cover, width fixed, at most 0.6 of album_root's width.
        FrameLayout parent = new FrameLayout( RuntimeEnvironment.getApplication() );
        View root = LayoutInflater.from( parent.getContext() ).inflate( R.layout.album, parent, false );
        AspectRatioImageView cover = root.findViewById( R.id.cover );

        // The ancestor is not measured yet, so the cap is ignored: 1000 * 200 / 300.
        root.measure( exactly( 1000 ), exactly( 2000 ) );
        assertEquals( 1000, cover.getMeasuredWidth() );
        assertEquals( 667, cover.getMeasuredHeight() );

        // Measured at 1000, the ancestor caps the width used for the ratio at 600.
        root.measure( exactly( 1000 ), exactly( 2000 ) );
        assertEquals( 400, cover.getMeasuredHeight() );

        // With no drawable it measures as a plain ImageView with wrap_content.
        cover.setImageDrawable( null );
        root.measure( exactly( 1000 ), exactly( 2000 ) );
        assertEquals( 0, cover.getMeasuredHeight() );
    }
}
