/*
 * Lets the user arrange six tabs by dragging icons from a fixed palette into six numbered slots,
 * and stores the resulting order. onCreate gives each palette icon a touch listener carrying a
 * content id, and each slot a drag listener carrying its position. A touch records the id in
 * mCurrentDragId and starts a drag. The drop handler reads that id, draws the icon in its slot,
 * records position to id in mPositionMap and position to view in mViewMap, then clears any other
 * slot holding the same id. Once all six slots hold an id, the icons switch to the colour variant
 * for the stored colour and the order is saved through PreferenceDataManager; otherwise plain
 * icons are shown.
 */
package dk.caldetor.android.activities;

import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.HashMap;
import java.util.Map;

public class TabOrderActivity extends BroadcastDialogActivity {

	// Adjust the key NUMBER_OF_TABS to match the number of viable tabs
	private static final int NUMBER_OF_TABS = 6;

	/**
	 * Content id of the icon being dragged, shared by both listener types. Touch listeners write
	 * it when a drag starts and the drop handler reads it, so a drop always uses whichever icon
	 * was touched last. It is -1 until the first touch.
	 */
	public int mCurrentDragId = -1;
	/**
	 * Maps slot position (0 to 5) to content id. A slot emptied because its id moved elsewhere
	 * keeps its key with value -1, so size counts slots ever filled, not slots currently filled.
	 */
	private HashMap<Integer, Integer> mPositionMap = new HashMap<>();
	/**
	 * Filled together with mPositionMap on drop, so every key here is also a key there. The entry
	 * of a slot that removeDuplicate emptied is null.
	 */
	private Map<Integer, ImageView> mViewMap = new HashMap<>();

	/**
	 * Makes the save reminder toast appear only on the first completed arrangement in this
	 * activity instance.
	 */
	private boolean mIsFirstReminder = true;

	/**
	 * Starts a drag from a palette icon and publishes that icon's content id through
	 * mCurrentDragId.
	 */
	final class CustomTouchListener implements View.OnTouchListener {

		private int mDragId;

		public CustomTouchListener(int dragId) {
			mDragId = dragId;
		}

		/**
		 * On ACTION_DOWN this starts a drag with an empty plain-text ClipData and the touched view
		 * as local state, using startDragAndDrop on API 24 and later and startDrag before that;
		 * returning true consumes the touch. Any other action returns false and is left to the
		 * view.
		 */
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				ClipData data = ClipData.newPlainText("", "");
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					view.startDragAndDrop(data, shadowBuilder, view, 0);
				}
				else {
					//noinspection deprecation
					view.startDrag(data, shadowBuilder, view, 0);
				}

				mCurrentDragId = mDragId;
				return true;
			} else {
				return false;
			}

		}
	}

	/**
	 * Drop target for one slot; mTabPosition is the key under which the slot's content is stored
	 * in both maps.
	 */
	class CustomDragListener implements View.OnDragListener {

		private final int mTabPosition;

		public CustomDragListener(int tabPosition) {
			mTabPosition = tabPosition;
		}

		/**
		 * Returns true for every event, including ACTION_DRAG_STARTED, which keeps the container
		 * receiving events for the rest of the drag, the drop included. Only ACTION_DROP does any
		 * work.
		 */
		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_ENTERED:
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					break;
				case DragEvent.ACTION_DROP:
					FrameLayout container = (FrameLayout) v;
					// Clearing first keeps at most one icon per slot, so dropping onto an occupied
					// slot replaces its icon.
					container.removeAllViews();

					// Inflated without attaching so the icon can be set before addView below.
					View view = getLayoutInflater().inflate(R.layout.tab_reorder, container, false);
					ImageView imageView = (ImageView) view.findViewById(R.id.tab_image);

					int resourceId = -1;

					// Maps the content id to its plain icon. For example, a drop after touching
					// tab_3 (id 13) shows ic_latest_36dp.
					switch (mCurrentDragId) {
						case 11:
							resourceId = R.drawable.ic_group_36dp;
							break;
						case 10:
							resourceId = R.drawable.ic_favorite_36dp;
							break;
						case 13:
							resourceId = R.drawable.ic_latest_36dp;
							break;
						case 14:
							resourceId = R.drawable.ic_contact_36dp;
							break;
						case 12:
							resourceId = R.drawable.ic_info_36dp;
							break;
						case 15:
							resourceId = R.drawable.ic_news_36dp;
							break;
					}
					imageView.setImageResource(resourceId);

					// Recorded before removeDuplicate so the new entry exists; removeDuplicate
					// skips it because the position matches. Example: slot 0 holds 11 and 11 is
					// dropped on slot 3, giving {0:11, 3:11}. removeDuplicate then turns this into
					// {0:-1, 3:11} and empties slot 0's container.
					mPositionMap.put(mTabPosition, mCurrentDragId);
					mViewMap.put(mTabPosition, imageView);

					container.addView(view);

					removeDuplicate(mTabPosition, mCurrentDragId);
					// Checked after duplicate removal, so moving an icon from one slot to another
					// counts as leaving a gap.
					if(isComplete()) {
						if(mIsFirstReminder) {
							Toast.makeText(TabOrderActivity.this, R.string.tab_reorder_save_reminder, Toast.LENGTH_LONG).show();
							mIsFirstReminder = false;
						}
						// Highlighting and saving happen on every drop that leaves the arrangement
						// complete, not just the first one.
						highlight(true);
						saveTabOrder();
					}
					else {
						highlight(false);
					}

					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
				case DragEvent.ACTION_DRAG_STARTED:
					break;
			}
			return true;
		}

	}

	/**
	 * Writes every position-to-id pair through PreferenceDataManager. The size guard repeats the
	 * one in isComplete, which is checked before each call, so nothing is written for a partial
	 * arrangement.
	 */
	private void saveTabOrder() {
		if (mPositionMap.size() >= NUMBER_OF_TABS) {
			for (Map.Entry<Integer, Integer> entry : mPositionMap.entrySet()) {
				int id = entry.getValue();
				PreferenceDataManager.saveTabPosition(TabOrderActivity.this, entry.getKey(), id);
			}
		}
	}

	/**
	 * Redraws every slot icon. With on true, each slot gets the variant matching its content id
	 * and the colour returned by PreferenceDataManager.getColor; with on false, each gets the
	 * plain icon. Only the false branch skips null views. The true branch is reached only after
	 * isComplete, when no slot holds -1, so no view entry is null.
	 */
	private void highlight(boolean on) {
		if (on) {
			for (Map.Entry<Integer, ImageView> entry : mViewMap.entrySet()) {
				int key = entry.getKey();
				ImageView imageView = entry.getValue();
				int imageId = -1;
				// The content id selects the icon family, and the stored colour selects the
				// variant within it.
				switch (mPositionMap.get(key)) {
					case 11:
						switch (PreferenceDataManager.getColor(this)) {
							case R.color.blue:
								imageId = R.drawable.ic_group_36dp_blue;
								break;
							case R.color.blackish:
								imageId = R.drawable.ic_group_36dp_black;
								break;
							case R.color.purple:
								imageId = R.drawable.ic_group_36dp_purple;
								break;
							case R.color.orange:
								imageId = R.drawable.ic_group_36dp_orange;
								break;
							case R.color.green:
								imageId = R.drawable.ic_group_36dp_green;
								break;
						}
						break;
					case 10:
						switch (PreferenceDataManager.getColor(this)) {
							case R.color.blue:
								imageId = R.drawable.ic_favorite_36dp_blue;
								break;
							case R.color.blackish:
								imageId = R.drawable.ic_favorite_36dp_black;
								break;
							case R.color.purple:
								imageId = R.drawable.ic_favorite_36dp_purple;
								break;
							case R.color.orange:
								imageId = R.drawable.ic_favorite_36dp_orange;
								break;
							case R.color.green:
								imageId = R.drawable.ic_favorite_36dp_green;
								break;
						}
						break;
					case 13:
						switch (PreferenceDataManager.getColor(this)) {
							case R.color.blue:
								imageId = R.drawable.ic_latest_36dp_blue;
								break;
							case R.color.blackish:
								imageId = R.drawable.ic_latest_36dp_black;
								break;
							case R.color.purple:
								imageId = R.drawable.ic_latest_36dp_purple;
								break;
							case R.color.orange:
								imageId = R.drawable.ic_latest_36dp_orange;
								break;
							case R.color.green:
								imageId = R.drawable.ic_latest_36dp_green;
								break;
						}
						break;
					case 14:
						switch (PreferenceDataManager.getColor(this)) {
							case R.color.blue:
								imageId = R.drawable.ic_contact_36dp_blue;
								break;
							case R.color.blackish:
								imageId = R.drawable.ic_contact_36dp_black;
								break;
							case R.color.purple:
								imageId = R.drawable.ic_contact_36dp_purple;
								break;
							case R.color.orange:
								imageId = R.drawable.ic_contact_36dp_orange;
								break;
							case R.color.green:
								imageId = R.drawable.ic_contact_36dp_green;
								break;
						}
						break;
					case 12:
						switch (PreferenceDataManager.getColor(this)) {
							case R.color.blue:
								imageId = R.drawable.ic_info_36dp_blue;
								break;
							case R.color.blackish:
								imageId = R.drawable.ic_info_36dp_black;
								break;
							case R.color.purple:
								imageId = R.drawable.ic_info_36dp_purple;
								break;
							case R.color.orange:
								imageId = R.drawable.ic_info_36dp_orange;
								break;
							case R.color.green:
								imageId = R.drawable.ic_info_36dp_green;
								break;
						}
						break;
					case 15:
						switch (PreferenceDataManager.getColor(this)) {
							case R.color.blue:
								imageId = R.drawable.ic_news_36dp_blue;
								break;
							case R.color.blackish:
								imageId = R.drawable.ic_news_36dp_black;
								break;
							case R.color.purple:
								imageId = R.drawable.ic_news_36dp_purple;
								break;
							case R.color.orange:
								imageId = R.drawable.ic_news_36dp_orange;
								break;
							case R.color.green:
								imageId = R.drawable.ic_news_36dp_green;
								break;
						}
						break;
				}
				imageView.setImageResource(imageId);
			}
		} else {
			for (Map.Entry<Integer, ImageView> entry : mViewMap.entrySet()) {
				int key = entry.getKey();
				ImageView imageView = entry.getValue();
				// Null marks a slot emptied by removeDuplicate; its value in mPositionMap is -1 at
				// the same time.
				if (imageView != null) {
					int imageId = -1;
					switch (mPositionMap.get(key)) {
						case 11:
							imageId = R.drawable.ic_group_36dp;
							break;
						case 10:
							imageId = R.drawable.ic_favorite_36dp;
							break;
						case 13:
							imageId = R.drawable.ic_latest_36dp;
							break;
						case 14:
							imageId = R.drawable.ic_contact_36dp;
							break;
						case 12:
							imageId = R.drawable.ic_info_36dp;
							break;
						case 15:
							imageId = R.drawable.ic_news_36dp;
							break;
					}
					imageView.setImageResource(imageId);
				}
			}
		}
	}

	/**
	 * True only when all six slot positions have been filled at least once and none is currently
	 * empty (-1). Because keys are limited to 0 to 5, size reaches 6 only after a drop on every
	 * slot.
	 */
	private boolean isComplete() {
		if (mPositionMap.size() >= NUMBER_OF_TABS) {
			for (Map.Entry<Integer, Integer> entry : mPositionMap.entrySet()) {
				if (entry.getValue() == -1) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Finds other slots holding thisDragId, empties their containers and marks them -1 with a null
	 * view. Each drop runs this, so ids stay unique among filled slots and at most one other slot
	 * can match. The puts replace values of keys already present, which HashMap does not treat as
	 * a structural change, so the ongoing iteration stays valid. Putting a new key here could
	 * throw ConcurrentModificationException.
	 */
	private void removeDuplicate(int thisTabPosition, int thisDragId) {
		for (Map.Entry<Integer, Integer> entry : mPositionMap.entrySet()) {
			int thatTabPosition = entry.getKey();
			int thatDragId = entry.getValue();
			if (thatTabPosition != thisTabPosition && thatDragId == thisDragId) {
				// Tab positions are zero-based, matching the drag listeners set in onCreate
				switch (thatTabPosition) {
					case 0:
						((FrameLayout) findViewById(R.id.tab_1_container)).removeAllViews();
						break;
					case 1:
						((FrameLayout) findViewById(R.id.tab_2_container)).removeAllViews();
						break;
					case 2:
						((FrameLayout) findViewById(R.id.tab_3_container)).removeAllViews();
						break;
					case 3:
						((FrameLayout) findViewById(R.id.tab_4_container)).removeAllViews();
						break;
					case 4:
						((FrameLayout) findViewById(R.id.tab_5_container)).removeAllViews();
						break;
					case 5:
						((FrameLayout) findViewById(R.id.tab_6_container)).removeAllViews();
						break;
				}
				mPositionMap.put(entry.getKey(), -1);
				mViewMap.put(entry.getKey(), null);
			}
		}
	}

	/**
	 * Does not call super. Instead it starts InnerMainActivity in a cleared new task, which
	 * removes this activity along with the rest of the task.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, InnerMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null instead of savedInstanceState, so the base class restores no saved state;
		// the maps and slots also start empty after recreation.
		super.onCreate(null);

		// Runs before setContentView, so whatever it applies is in place when the layout inflates.
		ColorFlags.setTheme(this);
		setContentView(R.layout.activity_tab_order);

		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

		// Each palette icon's image matches the content id its touch listener gets below, so what
		// the user drags is what the drop handler draws.
		View tab1 = findViewById(R.id.tab_1);
		ImageView imageView = (ImageView) tab1.findViewById(R.id.tab_image);
		imageView.setImageResource(R.drawable.ic_group_36dp);

		View tab2 = findViewById(R.id.tab_2);
		imageView = (ImageView) tab2.findViewById(R.id.tab_image);
		imageView.setImageResource(R.drawable.ic_favorite_36dp);

		View tab3 = findViewById(R.id.tab_3);
		imageView = (ImageView) tab3.findViewById(R.id.tab_image);
		imageView.setImageResource(R.drawable.ic_latest_36dp);

		View tab4 = findViewById(R.id.tab_4);
		imageView = (ImageView) tab4.findViewById(R.id.tab_image);
		imageView.setImageResource(R.drawable.ic_contact_36dp);

		View tab5 = findViewById(R.id.tab_5);
		imageView = (ImageView) tab5.findViewById(R.id.tab_image);
		imageView.setImageResource(R.drawable.ic_info_36dp);

		View tab6 = findViewById(R.id.tab_6);
		imageView = (ImageView) tab6.findViewById(R.id.tab_image);
		imageView.setImageResource(R.drawable.ic_news_36dp);

		FrameLayout tab1Container = (FrameLayout) findViewById(R.id.tab_1_container);
		FrameLayout tab2Container = (FrameLayout) findViewById(R.id.tab_2_container);
		FrameLayout tab3Container = (FrameLayout) findViewById(R.id.tab_3_container);
		FrameLayout tab4Container = (FrameLayout) findViewById(R.id.tab_4_container);
		FrameLayout tab5Container = (FrameLayout) findViewById(R.id.tab_5_container);
		FrameLayout tab6Container = (FrameLayout) findViewById(R.id.tab_6_container);

		// Drop targets are identified by their slot position
		tab1Container.setOnDragListener(new CustomDragListener(0));
		tab2Container.setOnDragListener(new CustomDragListener(1));
		tab3Container.setOnDragListener(new CustomDragListener(2));
		tab4Container.setOnDragListener(new CustomDragListener(3));
		tab5Container.setOnDragListener(new CustomDragListener(4));
		tab6Container.setOnDragListener(new CustomDragListener(5));

		// Drag ids identify the tab content (10 favorite, 11 group, 12 info, 13 latest, 14 contact, 15 news)
		tab1.setOnTouchListener(new CustomTouchListener(11));
		tab2.setOnTouchListener(new CustomTouchListener(10));
		tab3.setOnTouchListener(new CustomTouchListener(13));
		tab4.setOnTouchListener(new CustomTouchListener(14));
		tab5.setOnTouchListener(new CustomTouchListener(12));
		tab6.setOnTouchListener(new CustomTouchListener(15));
	}
}
