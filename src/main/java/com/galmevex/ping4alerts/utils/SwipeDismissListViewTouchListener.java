package com.galmevex.ping4alerts.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touch listener for a ListView that lets a row be swiped away horizontally. A drag past half the
 * list's width, or a fast enough fling in the drag's direction, slides the row out and fades it;
 * when the slide ends, the callbacks are told which positions were dismissed. Shorter swipes spring
 * the row back. Set it with setOnTouchListener and set makeScrollListener() as the list's scroll
 * listener so that swipes are ignored while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Whether the row at this position may be swiped away.
         */
        boolean canDismiss(int position);

        /**
         * Called once the slide-out has ended, with the dismissed positions highest first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        /**
         * Called with true when a horizontal swipe starts and with false when the finger leaves.
         */
        void onStartDismiss(boolean isBeingDismissed);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private int mViewWidth = 1;
    private boolean mPaused;

    // Rows whose slide-out is running; they are reported together when the last one ends, so the
    // positions all refer to the same list contents.
    private final List<Integer> mPendingPositions = new ArrayList<>();
    private final List<View> mPendingViews = new ArrayList<>();
    private int mDismissAnimationRefCount;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * Pauses swiping while the list is being scrolled by touch.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        // The listener sits on the list itself, so the event's coordinates are the list's own.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                mDownX = motionEvent.getX();
                mDownY = motionEvent.getY();
                mDownPosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
                if (mDownPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                    mDownView = mListView.getChildAt(mDownPosition - mListView.getFirstVisiblePosition());
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // Not consumed: the list still draws the pressed row and handles clicks.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getX() - mDownX;
                float deltaY = motionEvent.getY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Cancel the list's own handling of this touch (press state, click, long press).
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    mCallbacks.onStartDismiss(true);
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling only dismisses in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    final View downView = mDownView;
                    mPendingViews.add(downView);
                    mPendingPositions.add(mDownPosition);
                    ++mDismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0f)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView);
                                }
                            });
                } else if (mSwiping) {
                    springBack(mDownView);
                }
                endTouch();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    springBack(mDownView);
                }
                endTouch();
                break;
            }
        }
        return false;
    }

    private void springBack(View view) {
        view.animate()
                .translationX(0)
                .alpha(1f)
                .setDuration(mAnimationTime)
                .setListener(null);
    }

    private void endTouch() {
        if (mSwiping) {
            mCallbacks.onStartDismiss(false);
        }
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    private void performDismiss(View dismissView) {
        // The row's animator keeps its listener, so it is cleared before the row is reused.
        dismissView.animate().setListener(null);
        --mDismissAnimationRefCount;
        if (mDismissAnimationRefCount > 0) {
            return;
        }

        List<Integer> positions = new ArrayList<>(mPendingPositions);
        Collections.sort(positions, Collections.reverseOrder());
        int[] dismissPositions = new int[positions.size()];
        for (int i = 0; i < dismissPositions.length; i++) {
            dismissPositions[i] = positions.get(i);
        }
        mCallbacks.onDismiss(mListView, dismissPositions);

        // The list reuses these rows for other items, so they are put back in place.
        for (View pendingView : mPendingViews) {
            pendingView.setAlpha(1f);
            pendingView.setTranslationX(0);
        }
        mPendingViews.clear();
        mPendingPositions.clear();
    }
}
