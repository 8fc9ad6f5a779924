/*
 * Wraps each header in a FrameLayout that is forced to the grid's inner width, and installs an
 * adapter wrapper that places the headers and their filler cells before the caller's items.
 * Positions, ids, enabled state and views are all shifted by that offset before being handed to
 * the wrapped adapter. The column count is read on every call, so the offset always follows
 * getNumColumns().
 */
package com.tortarex.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * 带头部的GridView。每个头部占一行的整个宽度：适配器在每个头部后补(列数-1)个空格子，
 * 空格子与头部同高，item的position从所有头部格子之后算起。
 */
public class HeaderGridView extends GridView {
	ArrayList<View> mHeaders = new ArrayList<View>();

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		FrameLayout fl = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The header is measured at the grid's width minus its horizontal padding,
				// whatever width its cell offers, so it spans all columns.
				int w = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
						- HeaderGridView.this.getPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		fl.addView(v);
		mHeaders.add(fl);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(new BaseAdapter() {
			int cols() {
				// Kept at least 1 so that the offset and the position-to-header division stay
				// valid when getNumColumns() does not yet report a positive count.
				return Math.max(1, getNumColumns());
			}

			int offset() {
				return mHeaders.size() * cols();
			}

			public int getCount() {
				return offset() + adapter.getCount();
			}

			// Header and filler cells have no item and id -1, and they are never enabled, so they
			// ignore clicks.
			public Object getItem(int position) {
				return position < offset() ? null : adapter.getItem(position - offset());
			}

			public long getItemId(int position) {
				return position < offset() ? -1 : adapter.getItemId(position - offset());
			}

			public boolean isEnabled(int position) {
				return position >= offset() && adapter.isEnabled(position - offset());
			}

			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			// 头部和空格子不回收，每次布局重新取
			public int getItemViewType(int position) {
				return position < offset() ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER
						: adapter.getItemViewType(position - offset());
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (position >= offset()) {
					return adapter.getView(position - offset(), convertView, parent);
				}
				// Example with 3 columns and 2 headers: positions 0 to 5 are header cells,
				// position 3 shows header 1 itself, position 4 (4/3 = 1, 4%3 = 1) is a filler for
				// header 1, and position 6 is item 0.
				final View header = mHeaders.get(position / cols());
				if (position % cols() == 0) {
					return header;
				}
				// The filler reads the header's height when it is measured, so it follows whatever
				// height the header has in that layout pass.
				return new View(getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
					}
				};
			}

			// Observers are registered on the wrapped adapter so that its data changes reach the
			// grid.
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}
		});
	}
}
