package org.belrito.iris.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Item click and long-click listeners for a RecyclerView; one instance per RecyclerView, hooked to
 * each child view as it is attached.
 */
public class ItemClickSupport {

	/**
	 * Implementers override onItemClick or onItemClicked.
	 */
	public interface OnItemClickListener {
		default void onItemClick(RecyclerView recyclerView, int position, View v) {
			onItemClicked(recyclerView, position, v);
		}

		default void onItemClicked(RecyclerView recyclerView, int position, View v) {
		}
	}

	/**
	 * Implementers override onItemLongClick or onItemLongClicked.
	 */
	public interface OnItemLongClickListener {
		default boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
			return onItemLongClicked(recyclerView, position, v);
		}

		default boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
			return false;
		}
	}

	public interface ItemClickListener extends OnItemClickListener {
	}

	private static final Map<RecyclerView, WeakReference<ItemClickSupport>> supports = new WeakHashMap<RecyclerView, WeakReference<ItemClickSupport>>();

	private final RecyclerView recyclerView;
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onItemClickListener != null) {
				int position = recyclerView.getChildAdapterPosition(v);
				if (position != RecyclerView.NO_POSITION) {
					onItemClickListener.onItemClick(recyclerView, position, v);
				}
			}
		}
	};

	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (onItemLongClickListener != null) {
				int position = recyclerView.getChildAdapterPosition(v);
				if (position != RecyclerView.NO_POSITION) {
					return onItemLongClickListener.onItemLongClick(recyclerView, position, v);
				}
			}
			return false;
		}
	};

	private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
		@Override
		public void onChildViewAttachedToWindow(View view) {
			if (onItemClickListener != null) {
				view.setOnClickListener(clickListener);
			}
			if (onItemLongClickListener != null) {
				view.setOnLongClickListener(longClickListener);
			}
		}

		@Override
		public void onChildViewDetachedFromWindow(View view) {
		}
	};

	private ItemClickSupport(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		recyclerView.addOnChildAttachStateChangeListener(attachListener);
	}

	/**
	 * The RecyclerView's instance, created on first use.
	 */
	public static ItemClickSupport addTo(RecyclerView view) {
		WeakReference<ItemClickSupport> ref = supports.get(view);
		ItemClickSupport support = ref != null ? ref.get() : null;
		if (support == null) {
			support = new ItemClickSupport(view);
			supports.put(view, new WeakReference<ItemClickSupport>(support));
		}
		return support;
	}

	public static ItemClickSupport attachTo(RecyclerView view) {
		return addTo(view);
	}

	public static ItemClickSupport attach(RecyclerView view) {
		return addTo(view);
	}

	public static ItemClickSupport of(RecyclerView view) {
		return addTo(view);
	}

	public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
		hookAttachedChildren();
		return this;
	}

	public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
		onItemLongClickListener = listener;
		hookAttachedChildren();
		return this;
	}

	/**
	 * Children already on screen are not reported to the attach listener again.
	 */
	private void hookAttachedChildren() {
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			attachListener.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
		}
	}
}
