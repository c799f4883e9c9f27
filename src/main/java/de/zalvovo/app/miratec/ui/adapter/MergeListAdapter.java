/*
 * Joins several list adapters into one list, in the order they are added. An outer position is
 * mapped to a child by subtracting each child's count in turn until it falls inside one. View
 * types are offset per child so that recycled rows go back only to the child that made them.
 * Section indexes are merged the same way. A data change in any child is forwarded as a change of
 * the whole list, and a single view can be added as a one-row part.
 */
package de.zalvovo.app.miratec.ui.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public class MergeListAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Add order fixes both the position ranges and the view-type offsets of the children.
	 */
	private List<ListAdapter> adapters = new ArrayList<ListAdapter>();

	public MergeListAdapter(ListAdapter ...adapter) {
		for (ListAdapter a : adapter) {
			addAdapter(a);
		}
	}
	
	public void addAdapter(ListAdapter adapter) {
		adapters.add(adapter);
		// Every child gets its own observer, so a change in any one child refreshes the merged
		// list.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Adds a part of one row that shows the given view.
	 */
	public void addView(View view) {
		addAdapter(new ViewAdapter(view));
	}

	/**
	 * The part that owns the position, or null past the total count.
	 */
	public ListAdapter getAdapter(int position) {
		// For child counts 2 and 3, position 3 skips the first child (3 >= 2, leaving 1) and lands
		// in the second child.
		for (ListAdapter adapter : adapters) {
			int count = adapter.getCount();
			if (position < count)
				return adapter;
			position -= count;
		}

		return null;
	}

	/**
	 * Each part keeps its own view types, so a recycled row only goes back to the part that made it.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 0;

		for (ListAdapter adapter : adapters)
			count += adapter.getViewTypeCount();

		// Kept at least 1, since a list view needs one view type even when there are no children.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;

		for (ListAdapter adapter : adapters) {
			int count = adapter.getCount();
			if (position < count) {
				int type = adapter.getItemViewType(position);
				// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted. With
				// children of 2 and 1 types, type 0 in the second child becomes 2.
				return type < 0 ? type : typeOffset + type;
			}
			position -= count;
			typeOffset += adapter.getViewTypeCount();
		}

		// A position past the total count maps to no child.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public int getCount() {
		int count = 0;
		
		for (ListAdapter adapter : adapters)
			count += adapter.getCount();

		return count;
	}

	@Override
	public Object getItem(int position) {
		for (ListAdapter adapter : adapters) {
			int count = adapter.getCount();
			if (position < count)
				return adapter.getItem(position);
			position -= count;
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter adapter : adapters) {
			int count = adapter.getCount();
			if (position < count)
				return adapter.getItemId(position);
			position -= count;
		}

		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter adapter : adapters) {
			int count = adapter.getCount();
			if (position < count)
				return adapter.getView(position, convertView, parent);
			position -= count;
		}

		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// For a first indexer with 3 sections over 10 rows, section 4 becomes section 1 of the
		// next indexer, plus 10.
		int position = 0;
		
		for (ListAdapter adapter : adapters) {
			int count = adapter.getCount();
			
			// Children that do not index sections still add their rows to the position offset.
			if (adapter instanceof SectionIndexer) {
				SectionIndexer indexer = (SectionIndexer) adapter;
				Object[] sections = indexer.getSections();
				int numSections = sections == null ? 0 : sections.length;
				if (section < numSections)
					return indexer.getPositionForSection(section) + position;
				section -= numSections;
			}
			
			position += count;
		}
		
		// A section past all children maps to position 0.
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		
		for (ListAdapter adapter : adapters) {
			int count = adapter.getCount();
			
			if (position >= count) {
				if (adapter instanceof SectionIndexer) {
					SectionIndexer indexer = (SectionIndexer) adapter;
					Object[] sections = indexer.getSections();
					section += sections == null ? 0 : sections.length;
				}
				
				position -= count;
			} else {
				if (adapter instanceof SectionIndexer) {
					SectionIndexer indexer = (SectionIndexer) adapter;
					return indexer.getSectionForPosition(position) + section;
				}
				
				// Rows in a child that does not index sections report section 0.
				return 0;
			}
		}
		
		return 0;
	}

	@Override
	public Object[] getSections() {
		ArrayList<Object> sections = new ArrayList<Object>();
		
		for (ListAdapter adapter : adapters) {
			if (adapter instanceof SectionIndexer) {
				SectionIndexer indexer = (SectionIndexer) adapter;
				Object[] curSections = indexer.getSections();
				if (curSections != null)
					for (Object section : curSections)
						sections.add(section);
			}
		}
		
		// Returns null rather than an empty array when no child has sections.
		return sections.isEmpty() ? null : sections.toArray(new Object[0]);
	}

	/**
	 * One row showing a fixed view.
	 */
	private static class ViewAdapter extends BaseAdapter {

		private View view;

		public ViewAdapter(View view) {
			this.view = view;
		}

		/**
		 * Always one row, and getView returns the same view instance whatever convertView is
		 * passed.
		 */
		public int getCount() {
			return 1;
		}

		public Object getItem(int position) {
			return view;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}
	}

}
