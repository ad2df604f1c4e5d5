/*
 * A ListView that owns its MainListAdapter and adds two touch gestures on top of normal scrolling
 * and clicks. In delete mode, a press in the right fifth of a row flips that row's selection.
 * Sliding along the same strip then flips each row passed, and mIsDeleteItem ensures a row flips
 * at most once per gesture. In change-order mode, a press at the left edge of an enabled row
 * copies the row into a floating window that follows the finger. Target changes go to DragListener
 * and the final move to DropListener, while the list auto-scrolls near its top and bottom and
 * highlights the target category header. onInterceptTouchEvent sets each gesture up and
 * onTouchEvent carries it on; startDragging and stopDragging own the floating view and its bitmap.
 */
package com.almero.app.beta.todo.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.almero.app.beta.todo.R;

import java.util.HashMap;

public class MainListView extends ListView implements OnItemClickListener {
	private static final String TAG = "AgendaListView";
	private static final boolean DEBUG = false;

	private DropListener mDropListener;
	private DragListener mDragListener;
	private MainListAdapter mWindowAdapter;

	// Change Order On
	private boolean isChangeOrderMode = false;
	// Delete Mode
	private boolean isDeleteMode = false;

	private final Rect mTempRect = new Rect();

	/**
	 * Horizontal place of the floating drag image; only its vertical place follows the finger.
	 */
	private int dragImageX = 0;

	public MainListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		// Touch slop widens the first auto-scroll bounds around the grab point.
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	public void setIsChangeOrderMode(boolean isChangeOrderMode) {
		this.isChangeOrderMode = isChangeOrderMode;
	}

	public void setIsDeleteMode(boolean isDeleteMode) {
		this.isDeleteMode = isDeleteMode;
	}

	/**
	 * Selection state of the row where a sweep began; every row swept gets the opposite state.
	 */
	private boolean mItemSelectedMode = false;
	private boolean mIsItemDownForDeleteMode = false;
	/**
	 * Anchor row of the current delete sweep; rows are filled in between it and the finger.
	 */
	private int mFirstDragItemNumberForDeleteMode = 0;
	/**
	 * Rows already flipped in this sweep, keyed by position.
	 */
	private HashMap mIsDeleteItem;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int itemnum = pointToPosition(x, y);
		View item = getChildAt(itemnum - getFirstVisiblePosition());

		boolean result = false;

		// Disabled rows (category headers) keep the default handling
		if (!mWindowAdapter.isEnabled(itemnum))
			result = super.onInterceptTouchEvent(ev);
		else {
			// DELTE MODE
			if (!mIsItemDownForDeleteMode && mWindowAdapter.getDeleteMode()
					&& itemnum != AdapterView.INVALID_POSITION
					&& x > getWidth() * 4 / 5) {
				// A press right of 4/5 of the width starts a sweep; for a width of 1000 that means
				// x > 800. A new set clears the previous sweep.
				mIsDeleteItem = new HashMap();
				mItemSelectedMode = mWindowAdapter.isItemSelected(itemnum);
				mFirstDragItemNumberForDeleteMode = itemnum;
				mIsDeleteItem.put(itemnum, "true");
				mWindowAdapter.setItemSelected(itemnum, !mItemSelectedMode); // opposite
																	// toggle

				// sound
				item.playSoundEffect(SoundEffectConstants.CLICK);

				// Lets onTouchEvent know the sweep began inside the checkbox strip.
				mIsInnerCheckBoxLayout = true;	// Checkbox Touch Down, onTouchEvent
				// Intercepting keeps the row's child views from handling this press.
				result = true;
			} else if (!isChangeOrderMode) {
				// 삭제 멈추고 스크롤 시작할 때 하부 리스트가 눌리는 것 막기
				if (mWindowAdapter.getDeleteMode()) {
					result = true;
				}
			} else {
				// DND MODE: only the left edge of a row starts a drag
				if (x <= getWidth() / 9) {
					// A drag begins only if a listener is set and x is in the left ninth; for a
					// width of 900 that is x ≤ 100. Presses further right in change-order mode
					// return false.
					if (mDragListener != null || mDropListener != null) {
						switch (ev.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (itemnum != AdapterView.INVALID_POSITION) {
								// mDragPoint is where the finger sits within the row, and
								// mCoordOffset converts view y to screen y. Together they keep the
								// floating image under the finger.
								mDragPoint = y - item.getTop();
								mCoordOffset = ((int) ev.getRawY()) - y;
								View dragHandle = item
										.findViewById(dndViewId);
								if (dragHandle == null)
									dragHandle = item;
								Rect r = mTempRect;
								dragHandle.getDrawingRect(r);

								// The dragHandle might accept the whole item,
								// so contain the touching x,y point
								// this statement protects the interruption in
								// animating item
								if (!mWindowAdapter.isEnabled(itemnum)
										|| (x >= r.right * 3)) {
									// With mDragView null, onTouchEvent falls back to normal list
									// handling.
									mDragView = null;
									break;
								}
								
								item.setDrawingCacheEnabled(true);
								// Create a copy of the drawing cache so that it
								// does not get recycled
								// by the framework when the list tries to clean
								// up memory
								Bitmap bitmap = Bitmap.createBitmap(item
										.getDrawingCache());
								// startDragging first calls stopDragging, so any stale floating
								// view is removed.
								startDragging(bitmap, y);
								mDragPos = itemnum;
								mFirstDragPos = mDragPos;
								mHeight = getHeight();
								int touchSlop = mTouchSlop;
								// Example: height 900, y 200, slop 16 gives upper = min(184, 300)
								// = 184 and lower = max(216, 600) = 600. A grab inside the top
								// third therefore does not start scrolling at once.
								mUpperBound = Math.min(y - touchSlop, mHeight / 3);
								Log.d("y-touchslop", String.valueOf(y - touchSlop));												
								mLowerBound = Math.max(y + touchSlop, mHeight * 2 / 3);
								Log.d("y+touchslop", String.valueOf(y - touchSlop));
								// The superclass is skipped here; onTouchEvent goes on with the
								// drag while mDragView is set.
								return false;
							}
							mDragView = null;
							break;
						}
					}

					Log.d("onInterceptTouchEvent", "onInterceptTouchEvent");
					result = super.onInterceptTouchEvent(ev);
				}
			}
		}
		return result;
	}

	/**
	 * True while a sweep that began in the right strip is still active; cleared once the finger
	 * leaves the strip.
	 */
	private boolean mIsInnerCheckBoxLayout = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;

		if (mWindowAdapter.getDeleteMode()) {
			mIsItemDownForDeleteMode = false;
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// The row is found from y alone by probing at x = 0.
			int itemnumber = pointToPosition(0, y);

			if (itemnumber == AdapterView.INVALID_POSITION
					|| x <= getWidth() * 4 / 5){
				// Leaving the strip or moving off all rows ends the sweep; coming back does not
				// resume it until a new press.
				mIsInnerCheckBoxLayout = false;
			} else {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if(mIsInnerCheckBoxLayout && itemnumber != AdapterView.INVALID_POSITION){
						if(mIsDeleteItem == null) {
							return super.onTouchEvent(ev);
						}
	
						// Example: with anchor 3 and the finger on row 6, rows 4, 5 and 6 flip (3
						// is already in the set). Moving back to row 4 flips nothing, because keys
						// are never removed during the sweep.
						if (mFirstDragItemNumberForDeleteMode <= itemnumber) {
							for (int i = mFirstDragItemNumberForDeleteMode; i <= itemnumber; i++) {
								if (!mIsDeleteItem.containsKey(i)) {
									mIsDeleteItem.put(i, "true");
									mWindowAdapter.setItemSelected(i, !mItemSelectedMode); // opposite
								}
							}
						} else {
							for (int i = itemnumber; i <= mFirstDragItemNumberForDeleteMode; i++) {
								if (!mIsDeleteItem.containsKey(i)) {
									mIsDeleteItem.put(i, "true");
									mWindowAdapter.setItemSelected(i, !mItemSelectedMode); // opposite
								}
							}
						}
					}
					break;
				}
			}
			// The superclass still gets the event, so the list keeps scrolling in delete mode.
			result = super.onTouchEvent(ev);
		} else if ((mDragListener != null || mDropListener != null) && mDragView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				dragView(x, y);
				int itemnum = getItemForPosition(y);

				if (mWindowAdapter.getDeleteMode()) {
					mItemSelectedMode = mWindowAdapter
							.isItemSelected(itemnum);
					mWindowAdapter.setItemSelected(itemnum,
							!mItemSelectedMode); // opposite toggle
				}

				// When no row lies under the image, the current slot is kept. If the slot is 0,
				// itemnum stays INVALID_POSITION and the block below is skipped.
				if (itemnum == AdapterView.INVALID_POSITION && mDragPos!=0)
					itemnum = mDragPos;
				
				if (itemnum >= 0) {
					// The listener fires on the first press and then only when the target row
					// changes.
					if (ev.getAction() == MotionEvent.ACTION_DOWN
							|| itemnum != mDragPos) {
						if (mDragListener != null) {
							mDragListener.drag(mDragPos, itemnum);
						}
						mDragPos = itemnum;
						
						// Marks the target row's category header as focused and resets every other
						// visible header to dark, except no-data spacers.
						int focusCategory = mWindowAdapter.findFocusCategoryForChangeOrder(mDragPos);
						int curViewIdx = focusCategory - getFirstVisiblePosition();
						if(getChildAt(curViewIdx)!= null)
						getChildAt(curViewIdx).setBackgroundResource(R.drawable.separator_focused);
						
						View tempView;
						for(int i=0; i<mWindowAdapter.getCount(); i++){
							if(i!=focusCategory && !mWindowAdapter.isEnabled(i) && !mWindowAdapter.isNoDataSpace(i)){
								tempView = getChildAt(i-getFirstVisiblePosition());
								if(tempView != null)
								tempView.setBackgroundResource(R.drawable.dark_header);
							}
						}
						
					}
					int speed = 0;
					// Once the finger enters the middle band, the bounds narrow back to the
					// thirds.
					adjustScrollBounds(y);
					// Example with height 900 and bounds 300 and 600: y > 750 scrolls by 16 px and
					// 600 < y ≤ 750 by 4 px. y < 150 scrolls by -16 px and 150 ≤ y < 300 by -4 px.
					if (y > mLowerBound) {
						// scroll the list up a bit
						speed = y > (mHeight + mLowerBound) / 2 ? 16 : 4;
					} else if (y < mUpperBound) {
						// scroll the list down a bit
						speed = y < mUpperBound / 2 ? -16 : -4;
					}
					if (speed != 0) {
						// Scrolls by moving the row at mid-height up or down by speed pixels
						// through setSelectionFromTop.
						int ref = pointToPosition(0, mHeight / 2);
						if (ref == AdapterView.INVALID_POSITION) {
							// we hit a divider or an invisible view, check
							// somewhere else
							ref = pointToPosition(0, mHeight / 2
									+ getDividerHeight() + 64);
						}
						View v = getChildAt(ref - getFirstVisiblePosition());
						if (v != null) {
							int pos = v.getTop();
							setSelectionFromTop(ref, pos - speed);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Rect r = mTempRect;
				mDragView.getDrawingRect(r);
				// The floating window is removed and its bitmap recycled before the drop is
				// reported.
				stopDragging();

				if (mDropListener != null && mDragPos >= 0
						&& mDragPos < getCount()) {
					// The drop reports the original and final slots, and only when the final slot
					// is within the list.
					mDropListener.drop(mFirstDragPos, mDragPos);
				}
				
				// Drops the focus highlight by restoring every visible header.
				for(int i=0; i< mWindowAdapter.getCount(); i++){
					int curView = i - getFirstVisiblePosition();
					if(!mWindowAdapter.isEnabled(i) && !mWindowAdapter.isNoDataSpace(i) && getChildAt(curView) != null)
						getChildAt(curView).setBackgroundResource(R.drawable.dark_header);
					
				}
				break;
			default:
				break;
			}
			// While a drag is active, every event is consumed here.
			result = true;
		} else {
			result = super.onTouchEvent(ev);
		}
		return result;
	}

	/**
	 * Presses the checkbox of the row at itemnumber and releases those of other enabled rows. Rows
	 * are reached by their visible child index.
	 */
	private void setCheckBoxPressed(int itemnumber) {
		for (int i = 0; i < mWindowAdapter.getCount(); i++) {
			Log.e("xx", String.valueOf(i));
			if (mWindowAdapter.isEnabled(i)) {
				int curView = i - getFirstVisiblePosition();
				View curV = getChildAt(curView);
				CheckBox box = (CheckBox) curV.findViewById(R.id.selected);
				if (i != itemnumber) {
					if (curV != null) {
						box.setPressed(false);
					}
				} else {
					if (box != null) {
						box.setPressed(true);
					}
				}
			}
		}
	}

	private int getItemForPosition(int y) {
		// Probes 20 px above the top of the floating image. Example: y 500 and grab offset 30 give
		// 450; a negative result means -1.
		int adjusted_y = y - mDragPoint - 20;
		int pos = myPointToPosition(0, adjusted_y);
		if (adjusted_y < 0) {
			pos = -1;
		}
		return pos;
	}

	/**
	 * Checks the hit rect of every child regardless of visibility, starting from the last, and
	 * returns the adapter position.
	 */
	private int myPointToPosition(int x, int y) {
		Rect frame = mTempRect;

		final int count = getChildCount();
		for (int i = count - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			child.getHitRect(frame);
			if (frame.contains(x, y)) {
				return getFirstVisiblePosition() + i;
			}
		}
		return INVALID_POSITION;

	}

	private void adjustScrollBounds(int y) {
		if (y >= mHeight / 3) {
			mUpperBound = mHeight / 3;
		}
		if (y <= mHeight * 2 / 3) {
			mLowerBound = mHeight * 2 / 3;
		}
	}

	/*
	 * startDragging and dragView are used for dragging around a bitmap that was
	 * taken when the ListView item was selected.
	 */
	private int mDragPoint; // at what offset inside the item did the user grab
							// it
	private int mCoordOffset; // the difference between screen coordinates and
								// coordinates in this view
	private ImageView mDragView;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;

	private int mDragPos; // which item is being dragged
	private int mFirstDragPos; // where was the dragged item originally
	private int mHeight;
	private int mUpperBound;
	private int mLowerBound;
	private Bitmap mDragBitmap;
	private final int mTouchSlop;

	/**
	 * The floating window is not touchable, so touches still reach the list underneath it.
	 */
	private void startDragging(Bitmap bm, int y) {
		stopDragging();

		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = Gravity.TOP;
		mWindowParams.x = dragImageX;
		mWindowParams.y = y - mDragPoint + mCoordOffset;

		mWindowParams.height = LayoutParams.WRAP_CONTENT;
		mWindowParams.width = LayoutParams.WRAP_CONTENT;
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mWindowParams.windowAnimations = 0;

		ImageView v = new ImageView(mContext);
		v.setBackgroundResource(R.drawable.pt_list_pressed_holo_light);
		v.setImageBitmap(bm);
		// Kept so stopDragging can recycle it.
		mDragBitmap = bm;

		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(v, mWindowParams);
		mDragView = v;
	}

	private void dragView(int x, int y) {
		// Only the vertical place follows the finger; x is ignored.
		mWindowParams.y = y - mDragPoint + mCoordOffset;
		mWindowManager.updateViewLayout(mDragView, mWindowParams);
	}

	/**
	 * Does nothing when no drag is active. Removes the window before the bitmap is recycled.
	 */
	private void stopDragging() {
		if (mDragView != null) {
			mDragView.setVisibility(GONE);
			mWindowManager.removeView(mDragView);
			mDragView.setImageDrawable(null);
			mDragView = null;
		}
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
	}

	/**
	 * Id of a drag handle inside a row; when findViewById finds none, the whole row serves as the
	 * handle.
	 */
	private int dndViewId;

	private Context mContext;

	private void initView(Context context) {
		mContext = context;

		setOnItemClickListener(this);
		setClickable(true);
		setVerticalScrollBarEnabled(false);

		mWindowAdapter = new MainListAdapter(context);
		setAdapter(mWindowAdapter);

		// A 2 px divider; the auto-scroll probe steps past it when the mid-height point falls on
		// one.
		setDividerHeight(2);
	}

	public void setListFocusable(boolean b) {
		setFocusable(b);
	}

	public void deinitView() {
		mWindowAdapter.recycle();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// An id of -1 and any click in change-order mode are ignored.
		if (id == -1 || isChangeOrderMode)
			return;
		mWindowAdapter.clicked(position);
	}

	/**
	 * Returns the first child whose visible part starts at its own top edge, so it is not clipped
	 * at the top. Returns null when no child passes or there are no children.
	 */
	public View getFirstVisibleView() {
		Rect r = new Rect();
		View listItem = null;
		int listChildCount = getChildCount();
		int i;
		for (i = 0; i < listChildCount; i++) {
			listItem = getChildAt(i);
			listItem.getLocalVisibleRect(r);

			if (r.top >= 0)
				break;
		}

		if (i != listChildCount)
			return listItem;

		return null;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public MainListAdapter getMainListAdater() {
		return mWindowAdapter;
	}
	
	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	/**
	 * Receives the first and last adapter positions of a finished drag.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * Called each time the drag target moves from one position to another.
	 */
	public interface DragListener {
		void drag(int from, int to);
	}

}
