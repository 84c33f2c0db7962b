package com.talnodex.exreport.widget.draggridview;

/**
 * An adapter whose items a DragGridView can move by dragging.
 */
public interface DragGridBaseAdapter {

	/** Moves the item at oldPosition to newPosition. */
	void reorderItems(int oldPosition, int newPosition);

	/** Hides the cell at hidePosition (the one being dragged); -1 shows every cell. */
	void setHideItem(int hidePosition);
}
