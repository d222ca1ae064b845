package com.sytanor.android.common.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

/**
 * Super klasa dla adapterów bazujących na kompozycji poprzez mergowanie zakresów danych (poziomo) z reużyciem wewnetrznych adapterów.
 * Wrapper pozwalający na całościowe zarzadanie adapterami skladowymi m.in.: dostęp/podmiana/usuwanie. Klasy potomne powinny
 * implementować (poprzez agregacje obiektów adapterów zarządzanych przez {@link MergedAdapter}) wszystkie wymagane konkretną
 * funkcjonalnością metody z interfejsu {@link Adapter}.
 * 
 */
public abstract class MergedAdapter extends BaseAdapter {

	/**
	 * -1 means not computed yet; every notify resets it through clearCache().
	 */
	protected int count = -1;
	protected boolean observingChildAdapters = true;
	/**
	 * Fixed length. Null slots count as empty and keep the indices of later adapters.
	 */
	protected final Adapter[] adapters;

	public MergedAdapter(Adapter... adapters) {
		this.adapters = adapters;
		if (this.adapters != null) {
			for (Adapter adapter : adapters) {
				if (adapter != null) {
					adapter.registerDataSetObserver(observer);
				}
			}
		}
	}

	public MergedAdapter(int size) {
		this(new Adapter[size]);
	}

	/**
	 * Field initializers run before any constructor body, so the constructor can register this
	 * observer although it is declared below.
	 */
	protected final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			// With forwarding off, cached counts stay stale until this adapter itself is notified.
			if (observingChildAdapters) {
				notifyDataSetChanged();
			}
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			if (observingChildAdapters) {
				notifyDataSetInvalidated();
			}
		}
	};

	@Override
	public int getCount() {
		if (count == -1) {
			count = 0;
			if (adapters != null) {
				for (Adapter adapter : adapters) {
					if (adapter != null) {
						count += adapter.getCount();
					}
				}
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		// Positions run through the adapters in order, e.g. sizes 3 and 5: position 4 maps to the
		// second adapter at 1. Past the end this returns null.
		int aggr = 0;
		if (adapters != null) {
			for (Adapter adapter : adapters) {
				if (adapter != null) {
					int count = adapter.getCount();
					if (position < aggr + count) {
						return adapter.getItem(position - aggr);
					} else {
						aggr += count;
					}
				}
			}
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// tutaj zawsze zwracamy position
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int aggr = 0;
		// Unlike getItem, a position past the end throws here.
		for (Adapter adapter : adapters) {
			if (adapter != null) {
				int count = adapter.getCount();
				if (position < aggr + count) {
					return adapter.getView(position - aggr, convertView, parent);
				} else {
					aggr += count;
				}
			}
		}

		throw new ArrayIndexOutOfBoundsException("Illegal position value");
	}

	/**
	 * The slot is emptied rather than removed, so later indices do not shift.
	 */
	public Adapter removeAdapterAt(int index) {
		if (adapters != null) {
			Adapter a = adapters[index];

			if (a != null) {
				a.unregisterDataSetObserver(observer);
				adapters[index] = null;
				notifyDataSetChanged();

				return a;
			}
		}

		return null;
	}

	public boolean removeAdapter(Adapter adapter) {
		int index = getAdapterIndex(adapter);
		if (index == -1) {
			return false;
		} else {
			removeAdapterAt(index);
			return true;
		}
	}

	public void setAdapterAt(int index, Adapter a) {
		if (adapters == null || index < 0 || index >= adapters.length) {
			throw new ArrayIndexOutOfBoundsException("Illegal insert index");
		}

		// Swapping moves the observer to the new adapter; the same instance does nothing.
		if (adapters[index] != a) {
			if (adapters[index] != null) {
				adapters[index].unregisterDataSetObserver(observer);
			}
			adapters[index] = a;
			if (a != null) {
				a.registerDataSetObserver(observer);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * UWAGA: moze zwracać also null jesli adapter w tej pozycji jest usunięty (tzn. setAdapterAt(index, null))
	 */
	public Adapter getAdapterAt(int index) {
		return adapters[index];
	}

	public int getAdaptersCount() {
		return adapters.length;
	}

	@Override
	public void notifyDataSetChanged() {
		// The cache is cleared before observers are told, so they read the new totals.
		clearCache();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		clearCache();
		super.notifyDataSetInvalidated();
	}

	/**
	 * Jesli zwraca true, zmiany zgloszone przez adaptery skladowe sa przekazywane dalej przez {@link MergedAdapter}.
	 */
	public boolean isObservingChildAdapters() {
		return observingChildAdapters;
	}

	public void observeChildAdapters(boolean observingChildAdapters) {
		this.observingChildAdapters = observingChildAdapters;
	}

	/**
	 * Identity match; returns the first slot holding this instance, or -1.
	 */
	int getAdapterIndex(Adapter adapter) {
		if (adapters != null) {
			for (int i = 0; i < adapters.length; i++) {
				if (adapter == adapters[i]) {
					return i;
				}
			}
		}

		return -1;
	}

	void clearCache() {
		count = -1;
	}

	/**
	 * Agregacja adapterow. Kazdy skladowy adapter obsluguje wylacznie swoje viewType. Przeciecie zbiorow jego viewTypów i
	 * viewTypów kolejnego adaptera jest puste. Moze byc sumowane wiec viewTypeCount (eliminacja kolizji viewTypow
	 * wykonywana jest poprzez translacje w adapterze)
	 */
	public static class ExclusiveViewTypesImpl extends MergedAdapter {

		int viewTypeCount = -1;

		public ExclusiveViewTypesImpl(int size) {
			super(size);
		}

		public ExclusiveViewTypesImpl(Adapter... adapters) {
			super(adapters);
		}

		@Override
		public int getViewTypeCount() {
			// Sum of the child counts, e.g. 2 and 3 give 5.
			if (viewTypeCount == -1) {
				viewTypeCount = 0;
				for (Adapter adapter : adapters) {
					if (adapter != null) {
						viewTypeCount += adapter.getViewTypeCount();
					}
				}
			}

			// A zero total falls back to BaseAdapter's single type, since ListView needs at least
			// one.
			return viewTypeCount > 0 ? viewTypeCount : super.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			int typesBefore = 0;
			int aggr = 0;
			for (Adapter adapter : adapters) {
				if (adapter != null) {
					int count = adapter.getCount();
					if (position < aggr + count) {
						// Types are shifted by the counts of the earlier adapters, e.g. with 2 and
						// 3 types, the second adapter's type 1 becomes 3.
						return adapter.getItemViewType(position - aggr) + typesBefore;
					} else {
						typesBefore += adapter.getViewTypeCount();
						aggr += count;
					}
				}
			}

			return super.getItemViewType(position);
		}

		@Override
		void clearCache() {
			super.clearCache();
			viewTypeCount = -1;
		}

	}

	/**
	 * Agregacja adapterow. Skladowe adaptery moga miec zbior viewTypow zachodzący na siebie z viewTypow pozostałych adapterów.
	 * viewTypeCount jest w tym wypadku wyznaczane jako maksimum z viewTypeCount poszczegolnych adapterów.
	 */
	public static class SharedViewTypesImpl extends MergedAdapter {

		int viewTypeCount = -1;

		public SharedViewTypesImpl(int size) {
			super(size);
		}

		public SharedViewTypesImpl(Adapter... adapters) {
			super(adapters);
		}

		@Override
		public int getViewTypeCount() {
			// The maximum of the child counts, e.g. 2 and 3 give 3. The types themselves pass
			// through unchanged.
			if (viewTypeCount == -1) {
				viewTypeCount = 0;
				for (Adapter adapter : adapters) {
					if (adapter != null) {
						final int ac = adapter.getViewTypeCount();
						if (ac > viewTypeCount) {
							viewTypeCount = ac;
						}
					}
				}
			}

			return viewTypeCount > 0 ? viewTypeCount : super.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			int aggr = 0;
			for (Adapter adapter : adapters) {
				if (adapter != null) {
					int count = adapter.getCount();
					if (position < aggr + count) {
						return adapter.getItemViewType(position - aggr);
					} else {
						aggr += count;
					}
				}
			}

			return super.getItemViewType(position);
		}

		@Override
		void clearCache() {
			super.clearCache();
			viewTypeCount = -1;
		}

	}

}
