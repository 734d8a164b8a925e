/*
 * Lets a list item report and change whether it accepts clicks.
 */
package com.tutk.P2PCam264.utils.UITable;

public interface IListItem {

	void setClickable(boolean b);

	boolean isClickable();
}
