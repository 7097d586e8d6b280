package com.b.header;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 *
 * @param <HeaderViewHolder> A ViewHolder that extends RecyclerView.ViewHolder
 */
public interface HeaderAdapter<HeaderViewHolder extends RecyclerView.ViewHolder> {

  /**
   * Returns a unique Id for this header.
   *
   * @param position Gets an id matching the position
   * @return the header id
   */
  long getHeaderId(int position);

  /**
   * Creates a new header view holder.
   */

  HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent);

  /**
   * Binds the header at the given position to the holder.
   */
  public void onBindHeaderViewHolder(HeaderViewHolder holder, int position);

}
