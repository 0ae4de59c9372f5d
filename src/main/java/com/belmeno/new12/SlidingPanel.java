/*
 * Provides a LinearLayout that can hide itself once. It plays an animation loaded from a resource,
 * and when that animation ends it switches to GONE. The saved state carries the panel's visibility
 * across recreation.
 */
package com.belmeno.new12;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration;
    /**
     * This is true once hide has been called or a GONE visibility has been restored, and it stops
     * hide from starting the animation again.
     */
    private boolean hidden;
	private Animation fadeAnimation;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.duration = 300;
        this.hidden = false;
		this.fadeAnimation = null;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The duration attribute overrides the 300 default and becomes the animation length, which
        // Animation measures in milliseconds.
        this.duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		// animationListener is a field initializer, so it runs before this constructor body and is
		// already non-null here.
		fadeAnimation.setAnimationListener(animationListener);
    }

	/**
	 * Fades the panel out; the listener then sets it GONE.
	 */
	public void hide() {
		if (!hidden) {
			hidden = true;
			// Visibility stays unchanged while the animation plays, and only onAnimationEnd sets
			// GONE.
			startAnimation(fadeAnimation);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		setVisibility(saved.visibility);
		// This keeps the flag consistent with the restored visibility, so a panel restored as GONE
		// ignores later hide calls without replaying anything.
		hidden = saved.visibility == View.GONE;
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override public final void onAnimationRepeat(Animation animation) {
		}

		@Override public final void onAnimationStart(Animation animation) {
		}
	};
	
	static class SavedState extends BaseSavedState {
        int visibility;
        
        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The write order must match the Parcel constructor, which reads visibility after the
            // superclass data.
            out.writeInt(this.visibility);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
