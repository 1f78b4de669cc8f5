/*
 * Lets the last child, the surface, be dragged aside with a ViewDragHelper to reveal the first
 * child, the swipe view, which sits just past the surface's edge on the drag side.
 * onInterceptTouchEvent and onTouchEvent record the down point and let checkCanDrag decide whether
 * a move starts a drag. They then feed the helper, whose callback clamps positions and shifts the
 * other child by the same offset. On release, processHandRelease picks open or close from velocity
 * or position, and showSwipeView slides there while computeScroll advances the animation. Each
 * layout pass resets the drag distance from the swipe view's measured size and snaps both children
 * closed.
 */
package com.melmevia.ctrls;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * class SwipeLayout - add swipe functionality.
 * Self defined container
 * It has two parts, one is surface view (visible), and the other is the action view (hide, drag by gesture)
 */
public class SwipeLayout extends FrameLayout {
    /**
     * Edge the swipe view is revealed from; the constructor sets mDragEdge to it.
     */
    private static final DragEdge DefaultDragEdge = DragEdge.Right;
    /**
     * getSwipeViewStatus derives this from the surface position: Close at the padding origin, Open
     * when the surface's left is mDragDistance left of the left padding, and Middle for anything
     * else.
     */
    public static enum Status {
        Middle,
        Open,
        Close
    };

    // class: support drag edge and size, this class is used to manage drag edges.
    public static enum DragEdge {
        Left,
        Top,
        Right,
        Bottom
    }

    // class: support drag edge and size, this class is used to compute size conveniently.
    private class Size {
        private final int mWidth;
        private final int mHeight;

        public Size(int w, int h) {
            mWidth = w;
            mHeight = h;
        }
        public int getWidth() { return mWidth; }
        public int getHeight() { return mHeight; }
    }

    /**
     * How far the surface travels between closed and open. It is the swipe view's measured width
     * for Left and Right and its height for Top and Bottom, and it stays 0 until the first layout
     * that has a swipe view.
     */
    private int mDragDistance = 0;
    private DragEdge mDragEdge;
    private Size mSwipeViewSize;
    private Size mSurfaceViewSize;

    private ViewDragHelper.Callback mDragHelperCallback = new ViewDragHelper.Callback() {
		// Recorded when a child is captured, so the release can use the 25% threshold for a drag
		// that began closed and 75% otherwise.
		private boolean isCloseBeforeDrag;

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
        	// Only the surface and swipe views can be captured by the helper.
        	boolean bRes = (child == getSurfaceView() || child == getSwipeView());
        	if (bRes) {
        		isCloseBeforeDrag = (getSwipeViewStatus() == Status.Close);
        	}
            return bRes;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A zero range, as before the first layout, makes ViewDragHelper's slop check treat
            // the child as not draggable on that axis.
            return mDragDistance;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return mDragDistance;
        }

        // For the Left and Right edges the dragged view keeps its own top.
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (mDragEdge == DragEdge.Left || mDragEdge == DragEdge.Right) {
                return child.getTop();
            }
            // The callback's default returns 0, so for Top and Bottom the dragged view's top is
            // pinned at 0.
            return super.clampViewPositionVertical(child, top, dy);
        }

        @Override
    	public void onViewReleased(View releasedChild, float xvel, float yvel)
    	{
    		super.onViewReleased(releasedChild, xvel, yvel);
    		// Passes the release velocities and the captured closed state to processHandRelease,
    		// which starts the slide to the open or closed spot.
    		processHandRelease(xvel, yvel, isCloseBeforeDrag);

            // when hand released, open or close main view by animation
            SwipeLayout.this.invalidate();
    	}

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
        	// Surface limits: for Right the left stays between paddingLeft - mDragDistance and
        	// paddingLeft, which is -120..0 with padding 0 and distance 120. Left mirrors this as
        	// 0..120, and Top and Bottom pin the left to the left padding.
        	if (child == getSurfaceView()) {
        		switch(mDragEdge) {
        		case Top:
        		case Bottom:
        			left = getPaddingLeft();
        			break;
        		case Left:
        			if (left < getPaddingLeft()) {
        				left = getPaddingLeft();
        			} else if (left > getPaddingLeft() + mDragDistance) {
        				left = getPaddingLeft() + mDragDistance;
        			}
	                break;
        		case Right:
        			if (left > getPaddingLeft()) {
        				left = getPaddingLeft();
        			} else if (left < getPaddingLeft() - mDragDistance) {
        				left = getPaddingLeft() - mDragDistance;
        			}
	                break;
        		}
        	} else if (child == getSwipeView()) {
        		switch (mDragEdge) {
        		case Top:
        		case Bottom:
        			left = getPaddingLeft();
        			break;
        		case Left:
        			// For the Left edge only an upper bound applies: the swipe view's left cannot
        			// pass the left padding.
        			if (left > getPaddingLeft()) {
        				left = getPaddingLeft();
        			}
        			break;
        		case Right:
        			// For the Right edge the swipe view's left stays between its open and closed
        			// spots beside the surface. For example, padding 0, width 400 and distance 120
        			// give 280..400.
        			Size size = computeSurfaceViewSize();
        			// Without a surface size the proposed left passes through unclamped.
        			if (null != size) {
        				if (left < getPaddingLeft() + size.getWidth() - mDragDistance) {
        					left = getPaddingLeft() + size.getWidth() - mDragDistance;
        				} else if (left > getPaddingLeft() + size.getWidth()) {
        					left = getPaddingLeft() + size.getWidth();
        				}
        			}
        			break;
        		}
        	}

        	return left;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        	View surfaceView = getSurfaceView(), swipeView = getSwipeView();
        	// Both children must exist, because each drag step moves the partner view.
        	if (null == surfaceView || null == swipeView) {
        		throw new UnknownError("surface view and swipe view shouldn't be null");
        	}

            if (changedView == surfaceView) {
            	// adjust the position of swipe view when hand drag surface view.
            	if (mDragEdge == DragEdge.Left || mDragEdge == DragEdge.Right) {
            		// Moves the swipe view by the same delta on the drag axis, so it stays against
            		// the surface's edge.
            		swipeView.offsetLeftAndRight(dx);
            	}
            	else {
            		swipeView.offsetTopAndBottom(dy);
            	}
            }
            else if (changedView == swipeView) {
            	// adjust position of surface view when swipe view be dragged directly
            	surfaceView.offsetLeftAndRight(dx);
            	// When the swipe view is dragged, the surface follows on both axes; the clamp
            	// methods have already limited each axis for the edge.
            	surfaceView.offsetTopAndBottom(dy);
            }

            // when position changed, redraw the background
            invalidate();
        }
    };

    // record the touch point and ID
    private int mTouchSlop;
    /**
     * -1 means no pointer is recorded; checkCanDrag does nothing until ACTION_DOWN sets it.
     */
    private int mActivePointerId = -1;
    /**
     * Set only on ACTION_DOWN, so checkCanDrag measures each move from the down point rather than
     * from the previous move.
     */
    private int mLastMotionX = -1, mLastMotionY = -1;

    // if current gesture is drag, it will be set true
    private boolean mIsBeingDragged;

    // drag helper instance
    private ViewDragHelper mDragHelper;

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The helper is bound to this layout and reports drags through mDragHelperCallback.
        // mTouchSlop is the platform's scaled slop for this context.
        mDragHelper = ViewDragHelper.create(this, mDragHelperCallback);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDragEdge = DefaultDragEdge;   // set default drag edge
    }

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public View getSurfaceView() {
        // The last child is the surface, so with a single child that child is the surface and
        // there is no swipe view.
        return (getChildCount() == 0) ? null : getChildAt(getChildCount() - 1);
    }

    public View getSwipeView() {
    	// The first child is the swipe view only when there are at least two children; children
    	// between the first and last are not managed.
    	return (getChildCount() < 2) ? null : getChildAt(0);
    }

    public Status getSwipeViewStatus() {
    	View surfaceView = getSurfaceView();
    	if (null == surfaceView) {
    		return Status.Close;
    	}

        int surfaceLeft = surfaceView.getLeft();
        int surfaceTop = surfaceView.getTop();
        // Example with padding 0 and distance 120: left 0 and top 0 is Close, left -120 is Open,
        // and left -60 is Middle.
        if (surfaceLeft == getPaddingLeft() && surfaceTop == getPaddingTop()) {
            return Status.Close;
        }
        else if (surfaceLeft == (getPaddingLeft() - mDragDistance)) {
            return Status.Open;
        }

        return Status.Middle;
    }

    /**
     * FrameLayout's own child layout is not run. Children are placed only by showSwipeView(false,
     * false), which throws without both children and returns the views to the closed spot on every
     * layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // the drag distance follows the swipe view size, measured again on each pass
    	mSwipeViewSize = null;
    	mSurfaceViewSize = null;
    	Size size = computeSwipeViewSize();
    	// Without a swipe view, mDragDistance keeps its previous value.
    	if (null != size) {
	    	if (mDragEdge == DragEdge.Left || mDragEdge == DragEdge.Right) {
	    		mDragDistance = size.getWidth();
	    	}
	    	else {
	    		mDragDistance = size.getHeight();
	    	}
        }

        // set the good layout parameters of surface and swipe views
        showSwipeView(false, false);
    }

    /**
     * The measured size is cached on first use until the next layout pass, so a re-measure
     * changes the drag distance on that pass.
     */
    private Size computeSwipeViewSize() {
    	View swipeView = getSwipeView();
    	if (null == swipeView) {
    		return null;
    	}

        if (null == mSwipeViewSize) {
	        mSwipeViewSize = new Size(swipeView.getMeasuredWidth(), swipeView.getMeasuredHeight());
        }

        return mSwipeViewSize;
    }

    private Size computeSurfaceViewSize() {
    	View surface = getSurfaceView();
    	if (null == surface) {
    		return null;
    	}

        if (null == mSurfaceViewSize) {
	        mSurfaceViewSize = new Size(surface.getMeasuredWidth(), surface.getMeasuredHeight());
        }
        return mSurfaceViewSize;
    }

    private Rect computeSurfaceLayoutArea(boolean open) {
        // Opening shifts the surface mDragDistance left of the left padding, whatever the edge.
        // Example: padding (10, 0), distance 120 and a 400x80 surface give (10,0,410,80) closed
        // and (-110,0,290,80) open; with no surface the rect is empty at (l, t).
        int l = getPaddingLeft(), t = getPaddingTop();
        if (open) {
            l = getPaddingLeft() - mDragDistance;
        }
        Size measuredSize = computeSurfaceViewSize();
        return (null != measuredSize) ? new Rect(l, t, l + measuredSize.getWidth(), t + measuredSize.getHeight()) : new Rect(l, t, l, t);
    }

    private Rect computeSwipeViewLayoutArea(Rect referSurfaceRect) {
    	if (null == referSurfaceRect) {
    		throw new UnknownError("referred view location shouldn't be null");
    	}

    	View swipeView = getSwipeView();
    	if (null == swipeView) {
    		throw new UnknownError("swipe view shouldn't be null");
    	}

    	// The swipe view keeps the surface's extent on the cross axis and is placed against the
    	// surface edge named by mDragEdge. Continuing the example with a 120-wide swipe view on
    	// the Right edge, the closed rect is (410,0,530,80).
    	int bl = referSurfaceRect.left, bt = referSurfaceRect.top;
        int br = referSurfaceRect.right, bb = referSurfaceRect.bottom;
        if (mDragEdge == DragEdge.Left) {
            bl = referSurfaceRect.left - mDragDistance;
        }
        else if (mDragEdge == DragEdge.Right) {
            bl = referSurfaceRect.right;
        }
        else if (mDragEdge == DragEdge.Top) {
            bt = referSurfaceRect.top - mDragDistance;
        }
        else {
            bt = referSurfaceRect.bottom;
        }

        Size size = computeSwipeViewSize();
        if (null != size) {
            if (mDragEdge == DragEdge.Left || mDragEdge == DragEdge.Right) {
                br = bl + size.getWidth();
            }
            else {
                bb = bt + size.getHeight();
            }
        }
        return new Rect(bl, bt, br, bb);
    }

    // update the visibility of swipe view.
    private void updateSwipeVisibility(boolean bShow) {
    	View swipeView = getSwipeView();
    	if (null == swipeView) {
    		return;
    	}

        // Visibility is set only when it differs. INVISIBLE still keeps the swipe view in layout,
        // so it can be positioned while hidden.
        if (!bShow) {
	    	if (swipeView.getVisibility() != View.INVISIBLE) {
		    	swipeView.setVisibility(View.INVISIBLE);
	    	}
        }
        else if (swipeView.getVisibility() != View.VISIBLE) {
            swipeView.setVisibility(View.VISIBLE);
        }
    }

    // show or hide swipe view.
    public void showSwipeView(boolean open) {
        // Defaults to an animated slide.
        showSwipeView(open, true);
    }

    public void showSwipeView(boolean open, boolean smooth) {
        showSwipeView(open, smooth, true);
    }

    public void showSwipeView(boolean open, boolean smooth, boolean notify) {
    	View surface = getSurfaceView(), swipe = getSwipeView();
    	// Both children are required. onLayout calls this method, so laying out fewer than two
    	// children throws.
    	if (null == surface || null == swipe) {
    		throw new UnknownError("surface view and swipe view shouldn't be null");
    	}

        // Only the surface's target is computed; the swipe view's spot is derived from it.
        Rect surfaceArea = computeSurfaceLayoutArea(open);
        if (smooth) {
            // Only the surface is slid. onViewPositionChanged carries the swipe view along on each
            // step, and computeScroll keeps the slide going after the invalidate below.
            mDragHelper.smoothSlideViewTo(surface, surfaceArea.left, surfaceArea.top);
        }
        else {
            // firstly, change the location.
            // then, reset the swipe view's status.
        	surface.layout(surfaceArea.left, surfaceArea.top, surfaceArea.right, surfaceArea.bottom);
        	Rect swipeArea = computeSwipeViewLayoutArea(surfaceArea);
        	swipe.layout(swipeArea.left, swipeArea.top, swipeArea.right, swipeArea.bottom);

        	// Hidden when the surface landed at the closed spot, shown otherwise.
        	updateSwipeVisibility(getSwipeViewStatus() != Status.Close);
        }

        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling moves the captured view one frame and returns true while the slide is
        // unfinished, so another frame is scheduled until it settles.
        if(mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    // when hand is released, this method can be called to open or close the swipe view if necessary
    protected void processHandRelease(float xvel, float yvel, boolean isCloseBeforeDragged) {
    	// Releases faster than the helper's minimum velocity decide by direction; slower ones
    	// decide by how far the surface is open.
    	float minVelocity = mDragHelper.getMinVelocity();
    	View surfaceView = getSurfaceView();
    	if (null == surfaceView) {
    		return;
    	}

    	// A drag that began closed opens once it is past 25% of the distance; a drag that began
    	// open must stay above 75% or it closes.
    	float willOpenPercent = isCloseBeforeDragged ? .25f : .75f;
        if (mDragEdge == DragEdge.Left) {
            if (xvel > minVelocity) {
                showSwipeView(true);
            }
            else if (xvel < -minVelocity) {
                showSwipeView(false);
            }
            else {
                float openPercent = 1.f * (getSurfaceView().getLeft()) / mDragDistance;
                if (openPercent > willOpenPercent) {
                    showSwipeView(true);
                } else {
                    showSwipeView(false);
                }
            }
        }
        else if (mDragEdge == DragEdge.Right) {
            // For Right, a fast move right closes and a fast move left opens.
            if (xvel > minVelocity) {
                showSwipeView(false);
            }
            else if (xvel < -minVelocity) {
                showSwipeView(true);
            }
            else {
                // Example: distance 120 and surface left -40 give 40 / 120 = 0.33. That opens a
                // drag that began closed (above 0.25) but closes one that began open (below 0.75).
                float openPercent = 1.f * (-getSurfaceView().getLeft()) / mDragDistance;
                if (openPercent > willOpenPercent) {
                    showSwipeView(true);
                } else {
                    showSwipeView(false);
                }
            }
        }
        else if (mDragEdge == DragEdge.Top) {
            if (yvel > minVelocity) {
                showSwipeView(true);
            }
            else if(yvel < -minVelocity) {
                showSwipeView(false);
            }
            else {
                float openPercent = 1.f * (getSurfaceView().getTop()) / mDragDistance;
                if(openPercent > willOpenPercent) {
                    showSwipeView(true);
                } else {
                    showSwipeView(false);
                }
            }
        }
        else if (mDragEdge == DragEdge.Bottom) {
            if (yvel > minVelocity) {
                showSwipeView(false);
            }
            else if(yvel < -minVelocity) {
                showSwipeView(true);
            }
            else {
                float openPercent = 1.f * (-getSurfaceView().getTop()) / mDragDistance;
                if(openPercent > willOpenPercent) {
                    showSwipeView(true);
                } else {
                    showSwipeView(false);
                }
            }
        }
    }

    // update the current drag status and swipe view visibility
    private void updateDragStatus(boolean drag) {
    	// Visibility is updated only on a change of drag state.
    	if (drag == mIsBeingDragged) {
    		return;
    	}

    	if (!drag) {
    		Status status = getSwipeViewStatus();
	    	// Ending a drag hides the swipe view only if the surface is back at the closed spot.
	    	updateSwipeVisibility(status != Status.Close);
    	}
    	else {
    		// Starting a drag shows the swipe view so it is visible as it is revealed.
    		updateSwipeVisibility(true);
    	}

    	mIsBeingDragged = drag;
    }

    /*
     * checkCanDrag: verify and set whether can drag out swipe view
     * @param ev: Motion event instance
     */
    private void checkCanDrag(MotionEvent ev) {
    	// Once dragging starts, the decision stands until updateDragStatus(false) on release or
    	// cancel.
    	if (mIsBeingDragged) {
    		return;
    	}

    	Status status = getSwipeViewStatus();
    	// A surface caught partway open always continues as a drag.
    	if (status == Status.Middle) {
    		updateDragStatus(true);
    	}
		else {
	    	if (mActivePointerId != -1) {
	    		// get the distance that its finger touches
	    		final int activePointerId = mActivePointerId;
	    		final int pointerIndex = ev.findPointerIndex(activePointerId);
	    		// The recorded pointer is not in this event, so no decision is made.
	    		if (pointerIndex == -1) {
	    			return;
	    		}

	    		// record the new coordinate of the touch point
	    		final int x = (int) ev.getX(pointerIndex);
	    		final int y = (int) ev.getY(pointerIndex);

	    		// compute offset between current coordinate of touch point and previous coordinates
	    		final int dx = x - mLastMotionX;
	    		final int dy = y - mLastMotionY;

	    		// compute the intersection angle of offset between moving vector of touch point and horizontal line
	    		float intersectioAngle = Math.abs((1.0f * (float) dy) / dx);
	    		// Turns |dy/dx| into the angle from horizontal: below 45 degrees the move is
	    		// mostly horizontal.
	    		intersectioAngle = (float) Math.toDegrees(Math.atan(intersectioAngle));
	    		// From closed, a move that heads toward the wrong side on its main axis, or has no
	    		// motion on that axis, ends the check early.
	    		if (status == Status.Close) {
	    			if (intersectioAngle < 45) {
	    				// OK, it is suitable to drag left -> right, right -> left
	    				if ((mDragEdge == DragEdge.Left && dx < 0) ||
	    					(mDragEdge == DragEdge.Right && dx > 0) ||
	    					dx == 0) {
	    					return ;
	    				}
	    			}
	    			else {
	    				// well, it is suitable to top -> bottom, bottom -> top
	    				if ((mDragEdge == DragEdge.Top && dy < 0) ||
	    					(mDragEdge == DragEdge.Bottom && dy > 0) ||
	    					dy == 0) {
	    					return ;
	    				}
	    			}
	    		}

	    		boolean doNothing;
	    		// A drag starts only when the move passes the touch slop on the edge's axis, in
	    		// the opening direction from closed or the closing direction from open. Example
	    		// for Right with slop 16, from closed: dx -30 and dy 10 give about 18 degrees and
	    		// start a drag, while dx 30 returns early above.
	    		if (mDragEdge == DragEdge.Right) {
	    			doNothing = ((status == Status.Open && dx > mTouchSlop) ||
	    					     (status == Status.Close && dx < -mTouchSlop));
	    			doNothing = (intersectioAngle > 45) || !doNothing;
	    		}
	    		else if (mDragEdge == DragEdge.Left) {
	    			doNothing = ((status == Status.Open && dx < -mTouchSlop) ||
	    					     (status == Status.Close && dx > mTouchSlop));
	    			doNothing = (intersectioAngle > 45) || !doNothing;
	    		}
	    		else if (mDragEdge == DragEdge.Top) {
	    			doNothing = ((status == Status.Open && dy < -mTouchSlop) ||
				    			 (status == Status.Close && dy > mTouchSlop));
	    			doNothing = (intersectioAngle < 45) || !doNothing;
	    		}
	    		else {
	    			doNothing = ((status == Status.Open && dy > mTouchSlop) ||
				    		 	 (status == Status.Close && dy < -mTouchSlop));
	    			doNothing = (intersectioAngle < 45) || !doNothing;
	    		}

	    		// doNothing false starts the drag. When it is true, updateDragStatus(false) has no
	    		// effect, because no drag is active at this point.
	    		updateDragStatus(!doNothing);
	    	}
    	}
    }

    /*
     * disableParentIntercept: verify and disable the parent, it perhaps has no effects for many containers.
     * @param disallow: false - enable intercept event, true - disable intercept event
     */
    void disableParentIntercept(boolean disallow) {
    	// Walks every ancestor but asks only ViewPager ones, so a ViewPager ancestor stops
    	// intercepting this gesture while disallow is true.
    	ViewParent parent = getParent();
    	while (null != parent) {
    		if (parent instanceof ViewPager) {
    			parent.requestDisallowInterceptTouchEvent(disallow);
    		}

            parent = parent.getParent();
    	}
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Once a drag is active, every move is taken from the children.
        if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }

        // A partly open surface makes every event intercepted, taps included, until the surface
        // reaches Open or Close.
        Status status = getSwipeViewStatus();
        if (status == Status.Middle) {    // yes, it is dragging swipe view
	    	updateDragStatus(true);
	        return true;
	    }

        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        	// get the start coordinates
	            mLastMotionX = (int) ev.getX();
	            mLastMotionY = (int) ev.getY();
	            mActivePointerId = ev.getPointerId(0);
	            // The helper must see the down event to track the later moves it drags with.
	            mDragHelper.processTouchEvent(ev);
	            disableParentIntercept(true);
	            break;

	        case MotionEvent.ACTION_MOVE:
	            checkCanDrag(ev);
	            if(mIsBeingDragged) {
	                // The direct parent is also told not to intercept while the drag runs.
	                getParent().requestDisallowInterceptTouchEvent(true);
	                mDragHelper.processTouchEvent(ev);
	            }
	            break;

	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
        		// Drag state ends before the helper sees the release; the helper then releases any
        		// captured view through onViewReleased, which starts the settling slide.
        		updateDragStatus(false);
        		mDragHelper.processTouchEvent(ev);
        		// ViewPager ancestors may intercept again after the gesture.
        		disableParentIntercept(false);
        		break;

	        default:
	        	mDragHelper.processTouchEvent(ev);
	        	break;
        }
        // Until a drag starts, events keep going to the children.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getActionMasked();
        // Mirrors the intercept path for events that reach this layout directly, such as when no
        // child handles the down.
        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        	// get the start coordinates
	            mLastMotionX = (int) event.getX();
	            mLastMotionY = (int) event.getY();
	            mActivePointerId = event.getPointerId(0);
	            mDragHelper.processTouchEvent(event);
	            break;

	        case MotionEvent.ACTION_MOVE:
	            checkCanDrag(event);
	            if(mIsBeingDragged) {
	                getParent().requestDisallowInterceptTouchEvent(true);
	                mDragHelper.processTouchEvent(event);
	            }
	            break;

	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
        		updateDragStatus(false);
        		mDragHelper.processTouchEvent(event);
        		break;

	        default:
	        	mDragHelper.processTouchEvent(event);
	        	break;
        }

        // Claiming ACTION_DOWN keeps the rest of the gesture coming here even when super does not
        // handle it.
        return (super.onTouchEvent(event) || mIsBeingDragged || action == MotionEvent.ACTION_DOWN);
    }
}
