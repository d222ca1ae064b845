package com.sytanor.android.common.adapter;

import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sytanor.android.common.Disposable;

/**
 * Klasa odpowiedzialna za ladowanie listy w formie paczek (strony danych).
 * 
 */
public abstract class LoadingListWrapper<T extends ListAdapter> implements AbsListView.OnScrollListener, Disposable {

	/**
	 * STATUS_LOADING blocks new scroll-triggered loads; the other values allow them.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_LOADING = 1;
	public static final int STATUS_ERROR = -1;
	public static final int STATUS_CANCELLED = -2;

	private boolean disposed;

	/**
	 * Kontrolka sterująca UI cyklu życia ładowania kolejnej strony danych.
	 */
	protected LoadingControl loadingControl;

	protected T dataAdapter;
	protected ListView listView;
	protected int status;

	public LoadingListWrapper() {
		super();
	}

	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void dispose() {
		unbind();
		// The flag is set before cancelling, so loadMore and onLoadSuccess ignore later calls.
		disposed = true;
		cancelLoad();
		listView = null;
		loadingControl = null;
	}

	/**
	 * Zleca wstrzymanie ladowania danych.
	 */
	public abstract void cancelLoad();

	/**
	 * loadingControl and dataAdapter must be set before binding a non-null list. Binding the same
	 * list again does nothing. ListView before API 19 accepts footers only before setAdapter,
	 * hence this order.
	 */
	public void bind(ListView listView) {
		if (this.listView != listView) {
			if (this.listView != null) {
				unbind();
			}

			this.listView = listView;

			if (listView != null) {
				listView.setOnScrollListener(this);
				loadingControl.init(this, listView);
				listView.addFooterView(loadingControl.asView());
				listView.setAdapter(dataAdapter);
			}
		}
	}

	public void unbind() {
		// After dispose this does nothing, since loadingControl is already null.
		if (!isDisposed() && listView != null) {
			listView.setOnScrollListener(null);
			listView.setAdapter(null);
			listView.removeFooterView(loadingControl.asView());
			listView = null;
		}
	}

	public abstract boolean isFullyLoaded();

	/**
	 * Ladowanie danych. Po zakonczeniu powinno zostac wywolane onLoadSuccess, onLoadError lub onLoadCancelled.
	 * 
	 * @param offset
	 *            Numer pierwszego elementu aktualnej strony (kolejnych elementów listView).
	 */
	protected abstract void doLoadMore(int offset);

	public int getLoadedCount() {
		return dataAdapter == null ? 0 : dataAdapter.getCount();
	}

	public T getAdapter() {
		return dataAdapter;
	}

	/**
	 * Uruchamia od zera ladowanie danych tj. czyscie adaper wewnetrzny, start ladowania danych
	 * 
	 * @throws IllegalStateException
	 */
	protected void startLoad() {
		if (listView == null) {
			throw new IllegalStateException("LoadingListWrapper should have allready been bound before calling startLoad()");
		}

		resetAdapter();
		loadMore();
	}

	/**
	 * Czysci adaper z zaladowanych juz danych
	 */
	protected abstract void resetAdapter();

	protected void loadMore() {
		if (!isDisposed()) {
			status = STATUS_LOADING;
			loadingControl.setLoading();
			// The offset is the count loaded so far, e.g. 20 items loaded gives doLoadMore(20).
			doLoadMore(getLoadedCount());
		}
	}

	protected void onLoadSuccess() {
		if (!isDisposed()) {
			status = STATUS_IDLE;
			loadingControl.setLoaded();
		}
	}

	/**
	 * This runs even after dispose and touches the UI only while loadingControl is set.
	 */
	protected void onLoadError(Throwable t, String message) {
		status = STATUS_ERROR;

		if (loadingControl != null) {
			loadingControl.setError(t, message);
		}
	}

	protected void onLoadCancelled() {
		status = STATUS_CANCELLED;

		if (loadingControl != null) {
			loadingControl.setCancelled();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Zaladuj kolejna strone jesli osiagnieto koniec listy i nie ma aktualnie zadnego ladowania.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (!disposed) {
			// listView.getCount() includes the footer, so this triggers when the footer row is
			// visible, the list is not empty, no load is running and more data remains.
			if (scrollState == SCROLL_STATE_IDLE && getAdapter().getCount() > 0 && listView.getLastVisiblePosition() == listView.getCount() - 1 && status != STATUS_LOADING && !isFullyLoaded()) {
				loadMore();
			}
		}
	}

}
