/*
 * Runs a game search screen for TV remotes and gamepads. A search starts from the IME search
 * action or a click on the search icon, and the query goes to SearchGameList. Results are split
 * into two stacked pagers, upper and lower, and each pager has its own CategoryPageAdapter.
 * Page-change listeners copy pager positions into mUpPageIndex and mDownPageIndex. mCurFocus
 * chooses which pager the shoulder buttons turn, and isFast tells the next page change that a
 * shoulder button caused it. A FocusView frame follows the focused view and is hidden just before
 * a page turn. Every result set, empty or not, recycles both adapters and replaces them.
 */
package com.xu.xutvgame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixvatra.OnResponseListener;
import com.ixvatra.SearchGameList;
import com.ixvatra.api.GameInfo;
import com.xu.xutvgame.adapter.CategoryPageAdapter;
import com.xu.xutvgame.base.BaseActivity;
import com.xu.xutvgame.base.BaseViewPager;
import com.xu.xutvgame.dialog.LoadDialog;
import com.xu.xutvgame.view.FocusView;
import com.xu.xutvgame.widget.OnGameIconFocusChangeListner;
import com.xu.xutvgame.widget.OutOfPageListener;
import com.xu.xutvgame.widget.PageType;
import com.xu.xutvgame.widget.PromptView;
import com.xu.xutvgame.widget.WarningLayout;

import debug.XuDebug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements
		OnGameIconFocusChangeListner, View.OnFocusChangeListener,
		TextView.OnEditorActionListener, View.OnClickListener, View.OnKeyListener {

	private final String TAG = "SearchActivity";

	/**
	 * Size of each block of games placed in one pager; parseGameList sends alternate blocks of
	 * this size to the upper and lower pagers.
	 */
	private final int COUNT_PER_PAGE = 5;

	private LoadDialog mLoadDialog;

	private ImageView mImvUpArrowLeft;
	private ImageView mImvDownArrowLeft;
	private ImageView mImvUpArrowRight;
	private ImageView mImvDownArrowRight;
	private FocusView mFocusView;
	/**
	 * Id of the last focused view. dispatchKeyEvent compares it with the first and fifth item ids
	 * to tell when a left or right press will turn the page.
	 */
	private int mFocusViewID;

	private ArrayList<GameInfo> mGameInfosUp;
	private ArrayList<GameInfo> mGameInfosDown;
	private CategoryPageAdapter mPageAdapterUp;
	private CategoryPageAdapter mPageAdapterDown;

	private BaseViewPager mBaseViewPagerUp;
	private BaseViewPager mBaseViewPagerDown;

	private ViewPager.OnPageChangeListener mOnPageChangeListenerUp;
	private ViewPager.OnPageChangeListener mOnPageChangeListenerDown;
	private OutOfPageListener mOutOfPageListenerUp;
	private OutOfPageListener mOutOfPageListenerDown;

	private int mUpPageIndex = 0;
	private int mDownPageIndex = 0;

	/**
	 * 0 means the upper pager and 1 the lower; the search row sets -1. Shoulder buttons act on the
	 * upper pager only when this is 0, so the -1 state acts on the lower pager.
	 */
	private int mCurFocus = -1;

	/**
	 * Set just before a shoulder button calls setCurrentItem; the next onPageSelected of either
	 * pager clears it and takes the fast path.
	 */
	private boolean isFast = false;

	private int mIndex = 0;

	private ImageView mImvSearch;
	private EditText mEdtInput;
	private WarningLayout mWarningLayout;
	private PromptView mPromptView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPromptView.update(getGameHandleCount());
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		mPageAdapterDown.recycle();
		mPageAdapterUp.recycle();
		super.onDestroy();
	}

	@Override
	public void onGameHandleCountChange(int count) {
		if (mPromptView != null) {
			mPromptView.update(count);
		}
	}

	private void init() {
		setContentView(R.layout.search_activity);

		mLoadDialog = new LoadDialog(this);

		mPromptView = new PromptView(this,
				findViewById(R.id.SearchActivityPromptView));

		mFocusView = (FocusView) findViewById(R.id.SearchFocusView);
		mFocusView.setInvisible();
		mImvSearch = (ImageView) findViewById(R.id.ImvSearchActivitySearchIcon);
		mEdtInput = (EditText) findViewById(R.id.EdtSearchActivityInput);

		mFocusView.setInvisible();

		mEdtInput.setOnFocusChangeListener(this);
		mEdtInput.setOnEditorActionListener(this);
		mEdtInput.setOnKeyListener(this);
		mImvSearch.setOnFocusChangeListener(this);
		mImvSearch.setOnClickListener(this);
		mImvSearch.setOnKeyListener(this);

		mWarningLayout = new WarningLayout(
				findViewById(R.id.SearchActivityWarningLayout));
		mPromptView = new PromptView(this,
				findViewById(R.id.SearchActivityPromptView));

		mImvDownArrowLeft = (ImageView) findViewById(R.id.ImvSearchDownLeftArrow);
		mImvDownArrowRight = (ImageView) findViewById(R.id.ImvSearchDownRightArrow);
		mImvUpArrowLeft = (ImageView) findViewById(R.id.ImvSearchUpLeftArrow);
		mImvUpArrowRight = (ImageView) findViewById(R.id.ImvSearchUpRightArrow);

		mBaseViewPagerUp = (BaseViewPager) findViewById(R.id.SearchActivityViewPager01);
		mBaseViewPagerDown = (BaseViewPager) findViewById(R.id.SearchActivityViewPager02);

		// Must run before the adapters are built, because their constructors take these listeners
		// and would otherwise get null.
		initOutOfPageListener();

		mPageAdapterUp = new CategoryPageAdapter(this, this, PageType.UpPage,
				mOutOfPageListenerUp, mImvUpArrowLeft, mImvUpArrowRight);

		mPageAdapterDown = new CategoryPageAdapter(this, this,
				PageType.DownPage, mOutOfPageListenerDown, mImvDownArrowLeft,
				mImvDownArrowRight);

		// The listeners read the adapter fields when they are called, so they keep working with
		// the adapters that parseGameList and noGame create later.
		initOnPageChangeListener();

		mBaseViewPagerUp.setOnPageChangeListener(mOnPageChangeListenerUp);
		mBaseViewPagerDown.setOnPageChangeListener(mOnPageChangeListenerDown);
		// Posted with a short delay so the input asks for focus after onCreate has finished, not
		// during layout setup.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mEdtInput.requestFocus();
			}
		}, 100);

		mBaseViewPagerDown.setOnFocusChangeListener(this);
		mBaseViewPagerUp.setOnFocusChangeListener(this);
	}

	private void initOutOfPageListener() {
		// When the cursor leaves the upper pager, the lower pager becomes the target of the
		// shoulder buttons, and pageType is handed to the lower adapter.
		mOutOfPageListenerUp = new OutOfPageListener() {
			@Override
			public void onOutOfPage(int pageType) {
				mCurFocus = 1;
				mPageAdapterDown.onPageSelect(pageType);
			}
		};

		// Mirror of the upper listener: leaving the lower pager gives control back to the upper
		// one.
		mOutOfPageListenerDown = new OutOfPageListener() {
			@Override
			public void onOutOfPage(int pageType) {
				mCurFocus = 0;
				mPageAdapterUp.onPageSelect(pageType);
			}
		};
	}

	private void initOnPageChangeListener() {

		mOnPageChangeListenerUp = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mUpPageIndex = position;
				// A page change caused by a shoulder button uses onPageChangedFast, and the flag
				// resets here. A swipe or D-pad turn leaves the flag false and uses onPageChanged.
				if (isFast) {
					isFast = false;
					mPageAdapterUp.onPageChangedFast(position);
				} else {
					mPageAdapterUp.onPageChanged(position);
				}
			}
		};

		mOnPageChangeListenerDown = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mDownPageIndex = position;
				if (isFast) {
					isFast = false;
					mPageAdapterDown.onPageChangedFast(position);
				} else {
					mPageAdapterDown.onPageChanged(position);
				}
			}
		};
	}

	/**
	 * Places the frame around the view, grown by 5% of its size on each side plus 15 px. For a
	 * 200x100 view at (100,50) the frame is at (75,30) and is 250x140.
	 */
	private void moveCursor(View view) {
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		mFocusView.bringToFront();
		mFocusView.move(rect.left - rect.width() * 0.05f - 15, rect.top
				- rect.height() * 0.05f - 15, rect.width() * 1.1f + 30,
				rect.height() * 1.1f + 30);
	}

	/**
	 * Same frame without the 5% growth. The search row uses this, so a 200x100 view at (100,50)
	 * gets a 230x130 frame at (85,35).
	 */
	private void moveCursorWithoutZoom(View view) {
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		mFocusView.bringToFront();
		mFocusView.move(rect.left - 15, rect.top - 15, rect.width() + 30,
				rect.height() + 30);
	}

	private Animation getFocusAnimation() {
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_focus);
	}

	private Animation getUnFocusAnimation() {
		return AnimationUtils.loadAnimation(this, R.anim.anim_item_unfocus);
	}

	/**
	 * Called by the adapters for game icons. A focused icon is drawn on top, animated and framed;
	 * an icon that loses focus only plays the unfocus animation.
	 */
	@Override
	public void onFocusChanged(View view, boolean hasFocus, GameInfo gameInfo) {
		if (hasFocus) {
			mFocusViewID = view.getId();
			view.bringToFront();
			view.startAnimation(getFocusAnimation());
			moveCursor(view);
		} else {
			view.startAnimation(getUnFocusAnimation());
		}
	}

	/**
	 * Handles focus for the input, the search icon and both pagers. Any view that gains focus is
	 * framed without zoom.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		XuDebug.d(TAG, "onFocusChange");
		if (hasFocus) {
			mFocusViewID = view.getId();
			if (view.getId() == R.id.EdtSearchActivityInput) {
				// Key translation is off while the input has focus. Losing focus or starting a
				// search turns it back on.
				super.translateKey(false);
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				mCurFocus = -1;
			} else if (view.getId() == R.id.ImvSearchActivitySearchIcon) {
				mCurFocus = -1;
			}
			mFocusViewID = view.getId();
			view.bringToFront();
			moveCursorWithoutZoom(view);
		} else {
			if (view.getId() == R.id.EdtSearchActivityInput) {
				super.translateKey(true);
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Starts a search only for the IME search action. Returning false lets the system go on with
	 * its default handling of every action.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		XuDebug.d(TAG, "actionId: " + actionId);
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			search();
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		search();
	}

	private String mLastSearchKey = "";

	/**
	 * Synchronized because it runs from both the editor action and the click handler. It does
	 * nothing for empty or whitespace-only text, and it shows a network warning when there is no
	 * connection.
	 */
	@SuppressLint("NewApi")
	public synchronized void search() {
		super.translateKey(true);
		if (mEdtInput.getText().toString().trim().isEmpty()) {
			return;
		}
		if (!XuActivityManager.isNetworkConnected(this)) {
			mWarningLayout.show(R.string.warning_net_error);
		} else {

			mWarningLayout.dismiss();

			// Only text that differs from the last one sent starts a request. The key is stored
			// before any response arrives, and an error clears it so the same text can be retried.
			if (!mEdtInput.getText().toString().equals(mLastSearchKey)) {
				mLastSearchKey = mEdtInput.getText().toString();
				mLoadDialog.show();

				XuDebug.d(TAG, "search");

				SearchGameList search = new SearchGameList(this);
				// Both callbacks replace the adapters or dismiss the load dialog, so the spinner
				// that was shown above is closed on either path.
				search.setOnResponseListener(new OnResponseListener<List<GameInfo>>() {

					@Override
					public void onError(int code, VolleyError error) {
						mLastSearchKey = "";
						noGame();
						mLoadDialog.dismiss();
						mWarningLayout.show(R.string.warning_net_error);
					}

					@Override
					public void onComplete(List<GameInfo> games) {

						XuDebug.d(TAG, "onComplete");
						// An empty result clears both pagers and shows a no-game warning instead
						// of an error.
						if (games.size() == 0) {
							noGame();
							mWarningLayout.show(R.string.search_no_game);
						} else {
							// parseGameList dismisses the load dialog.
							mWarningLayout.dismiss();
							parseGameList(games);
						}
					}
				});
				// The query is URL-encoded as UTF-8. Every Java platform must support UTF-8, so
				// the raw-text fallback is not expected to run.
				try {
					search.startSearch(URLEncoder.encode(mEdtInput.getText()
							.toString(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					search.startSearch(mEdtInput.getText().toString());
				}
			}
		}
	}

	/**
	 * Splits the results between the two pagers and installs fresh adapters, so no page state
	 * carries over from an earlier search.
	 */
	private void parseGameList(List<GameInfo> games) {
		XuDebug.d(TAG, "len: " + games.size());
		mGameInfosUp = new ArrayList<GameInfo>();
		mGameInfosDown = new ArrayList<GameInfo>();

		// Blocks of five games alternate between the upper and the lower pager
		for (int i = 0; i < games.size(); i++) {
			// Block number is i / 5. Even blocks go up and odd blocks go down, so 12 games put
			// indices 0-4 and 10-11 in the upper pager and 5-9 in the lower one.
			if (i / COUNT_PER_PAGE % 2 == 0) {
				mGameInfosUp.add(games.get(i));
			} else {
				mGameInfosDown.add(games.get(i));
			}
		}
		// The old adapters are recycled before the new ones replace them in the fields and the
		// pagers.
		mPageAdapterDown.recycle();
		mPageAdapterUp.recycle();

		mPageAdapterUp = new CategoryPageAdapter(this, this, PageType.UpPage,
				mOutOfPageListenerUp, mImvUpArrowLeft, mImvUpArrowRight);

		mPageAdapterDown = new CategoryPageAdapter(this, this,
				PageType.DownPage, mOutOfPageListenerDown, mImvDownArrowLeft,
				mImvDownArrowRight);

		mPageAdapterUp.setData(mGameInfosUp);
		mPageAdapterDown.setData(mGameInfosDown);
		mBaseViewPagerUp.setAdapter(mPageAdapterUp);
		mBaseViewPagerDown.setAdapter(mPageAdapterDown);
		// The new adapters start on their first pages.
		mUpPageIndex = 0;
		mDownPageIndex = 0;
		mLoadDialog.dismiss();
	}

	/**
	 * Empties both pagers for a failed or empty search. The lists are cleared in place, and
	 * created first if no search has filled them yet.
	 */
	private void noGame() {
		mPageAdapterDown.recycle();
		mPageAdapterUp.recycle();

		mPageAdapterUp = new CategoryPageAdapter(this, this, PageType.UpPage,
				mOutOfPageListenerUp, mImvUpArrowLeft, mImvUpArrowRight);

		mPageAdapterDown = new CategoryPageAdapter(this, this,
				PageType.DownPage, mOutOfPageListenerDown, mImvDownArrowLeft,
				mImvDownArrowRight);

		if (mGameInfosUp == null) {
			mGameInfosUp = new ArrayList<GameInfo>();
		}
		if (mGameInfosDown == null) {
			mGameInfosDown = new ArrayList<GameInfo>();
		}
		mGameInfosUp.clear();
		mGameInfosDown.clear();
		mPageAdapterUp.setData(mGameInfosUp);
		mPageAdapterDown.setData(mGameInfosDown);
		mBaseViewPagerUp.setAdapter(mPageAdapterUp);
		mBaseViewPagerDown.setAdapter(mPageAdapterDown);
		// The new adapters start on their first pages.
		mUpPageIndex = 0;
		mDownPageIndex = 0;
		mLoadDialog.dismiss();
		// Focus goes back to the search icon, because the emptied pagers have nothing to focus.
		mImvSearch.requestFocus();
	}

	/**
	 * D-pad down from the input or the search icon moves into the upper pager. The key is
	 * consumed, so default focus search does not also run.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& (v.getId() == R.id.EdtSearchActivityInput || v.getId() == R.id.ImvSearchActivitySearchIcon)
				&& mPageAdapterUp != null) {
			mCurFocus = 0;
			mPageAdapterUp.onPageSelect(0);
			return true;
		}
		return false;
	}

	/**
	 * Hides the focus frame on any key press that is about to turn a page. For shoulder buttons it
	 * also turns the page itself.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Left on the first item of a page that is not the first one will scroll back, so the
			// frame is hidden before the page moves.
			if (mFocusViewID == R.id.CategoryUpPageItem01
					&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
					&& mUpPageIndex > 0) {
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();

			} else if (mFocusViewID == R.id.CategoryUpPageItem05
					&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					&& mUpPageIndex < mPageAdapterUp.getCount()- 1) {
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();

			} else if (mFocusViewID == R.id.CategoryDownPageItem05
					&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					&& mDownPageIndex < mPageAdapterDown.getCount() - 1) {
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();

			} else if (mFocusViewID == R.id.CategoryDownPageItem01
					&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
					&& mDownPageIndex > 0) {
				mFocusView.setAlpha(0);
				mFocusView.setInvisible();

			} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2 || event
					.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1)) {
				if (mCurFocus == 0) {
					if (mUpPageIndex > 0) {
						int index = mUpPageIndex - 1;
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerUp.setCurrentItem(index, true);
					}
				} else {
					if (mDownPageIndex > 0) {
						int index = mDownPageIndex - 1;
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerDown.setCurrentItem(index, true);
					}
				}
			} else if ((event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2 || event
					.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1)) {
				if (mCurFocus == 0) {
					if (mUpPageIndex < mPageAdapterUp.getCount() - 1) {
						int index = mUpPageIndex + 1;
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerUp.setCurrentItem(index, true);
					}
				} else {
					if (mDownPageIndex < mPageAdapterDown.getCount() - 1) {
						int index = mDownPageIndex + 1;
						isFast = true;
						mFocusView.setAlpha(0);
						mFocusView.setInvisible();
						mBaseViewPagerDown.setCurrentItem(index, true);
					}
				}
			}
		}

		// Every key still reaches the superclass, so none of the branches above consume the event.
		return super.dispatchKeyEvent(event);
	}
}
