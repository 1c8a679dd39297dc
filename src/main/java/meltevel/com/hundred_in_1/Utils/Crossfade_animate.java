/*
 * Runs alpha animations on Android views: crossfade fades one view in while another fades out, and
 * justfadeout only fades a view out. Each faded-out view is set to GONE once its animation ends.
 * The views and the duration are kept in fields that each call overwrites.
 */
package meltevel.com.hundred_in_1.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class Crossfade_animate 
{
	  private int mAnimationDuration;
	    View mfadingIn;
	    View mfadingOut;
	    
	    public void crossfade(View fadingout, View fadingIn, int AnimationDuration)
	      {
	    	mAnimationDuration=AnimationDuration;
	    	mfadingOut=fadingout;
	    	 mfadingIn=fadingIn;
	          // Starting at alpha 0 and VISIBLE lets the view be drawn while it fades in; clearing
	          // the listener drops any end action left on this view's animator, such as an earlier
	          // GONE.
	          mfadingIn.setAlpha(0f);
	          mfadingIn.setVisibility(View.VISIBLE);

	          mfadingIn.animate()
	                  .alpha(1f)
	                  .setDuration(mAnimationDuration)
	                  .setListener(null);

	          // Animate the loading view to 0% opacity. After the animation ends,
	          // set its visibility to GONE as an optimization step (it won't
	          // participate in layout passes, etc.)
	          mfadingOut.animate()
	                  .alpha(0f)
	                  .setDuration(mAnimationDuration)
	                  .setListener(new AnimatorListenerAdapter() {
	                      @Override
	                      public void onAnimationEnd(Animator animation) {
	                    	  mfadingOut.setVisibility(View.GONE);
	                      }
	                  });
	      }
	    
	    
	    /**
	     * Fades from whatever alpha the view has now; afterwards it is GONE at alpha 0, so showing
	     * it again needs its alpha reset, as crossfade does.
	     */
	    public void justfadeout(View fadingout, int AnimationDuration)
	      {
	    	mAnimationDuration=AnimationDuration;
	    	mfadingOut=fadingout;

	        mfadingOut.animate()
	                  .alpha(0f)
	                  .setDuration(mAnimationDuration)
	                  .setListener(new AnimatorListenerAdapter() {
	                      @Override
	                      public void onAnimationEnd(Animator animation) {
	                    	  mfadingOut.setVisibility(View.GONE);
	                      }
	                  });
	      }

}
