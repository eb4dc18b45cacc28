/*
 * ListView with a header row and an optional tappable footer row that turns vertical drags into
 * refresh and load-more callbacks. onTouchEvent compares the finger's raw Y at down and up: a drag
 * of more than 50 pixels downward while position 0 is visible starts a refresh, and one of more
 * than 50 pixels upward at the end starts a load. Each start shows a loading hint and calls the
 * listener; the owner calls stopRefresh or stopLoadMore to restore the normal hint.
 */
package com.example.estateandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

// 下拉刷新、上拉加载的列表：第0行是表头，末行是“更多”
public class XListView extends ListView {
	private final static int PULL_DISTANCE = 50;

	private IXListViewListener mListViewListener;
	private View mHeaderView, mFooterView;
	private TextView mHeaderHint, mHeaderTime, mFooterHint;
	private boolean mEnablePullLoad = false;
	private float mLastY = -1;

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// The header is added as non-selectable, so position 0 is the header and adapter rows
		// start at position 1.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		// Load-more starts off: the footer is hidden, and both its tap and the upward drag do
		// nothing until setPullLoadEnable(true) is called.
		setPullLoadEnable(false);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
	}

	public void stopLoadMore() {
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startRefresh() {
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad) {
			return;
		}
		mFooterHint.setText(R.string.xlistview_footer_hint_ready);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			float deltaY = ev.getRawY() - mLastY;
			// Example: down at y=400 and up at y=470 give deltaY 70 > 50, so a refresh starts when
			// position 0 is visible. An mLastY of -1 means no down was seen, so no gesture fires.
			if (mLastY != -1 && deltaY > PULL_DISTANCE && getFirstVisiblePosition() == 0) {
				startRefresh();
			} else if (mLastY != -1 && -deltaY > PULL_DISTANCE
					&& getLastVisiblePosition() >= getCount() - 1) {
				startLoadMore();
			}
			// The reset after every up keeps a stray up without a down from reusing an old start
			// point.
			mLastY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
