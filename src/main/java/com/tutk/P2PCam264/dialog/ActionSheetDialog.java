/*
 * Builds a bottom-anchored, full-width Dialog from view_actionsheet, collects items as
 * addSheetItem is called, and turns them into rows only when show runs. builder must come first,
 * because it creates the dialog and the content layout that setCancelable,
 * setCanceledOnTouchOutside and show all use. Each row calls its item's listener with its position
 * and then dismisses the dialog. The cancel row also dismisses it, but calls no listener.
 */
package com.tutk.P2PCam264.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.Novatek.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of choices that slides up from the bottom of the screen, with a cancel row under them.
 * Call builder() first, then add the items and show it.
 */
public class ActionSheetDialog {

	private Context context;
	/**
	 * Created in builder and null until then.
	 */
	private Dialog dialog;
	private LinearLayout lLayout_content;
	private List<SheetItem> sheetItemList;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		TextView txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
		txt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		// Bottom gravity with a MATCH_PARENT width and a WRAP_CONTENT height makes the sheet span
		// the screen's bottom edge, only as tall as its rows.
		dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
		// The list is created on the first add. show with no items skips the row loop, so only the
		// cancel row appears.
		if (sheetItemList == null) {
			sheetItemList = new ArrayList<SheetItem>();
		}
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	/** Puts one row per item into the sheet, in the order they were added. */
	private void setSheetItems() {
		if (sheetItemList == null) {
			return;
		}
		for (int i = 0; i < sheetItemList.size(); i++) {
			// The index is copied into a final local so each click listener reports its own row.
			// For example, the third item added reports 2.
			final int index = i;
			final SheetItem sheetItem = sheetItemList.get(i);
			TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_actionsheet, lLayout_content, false);
			textView.setText(sheetItem.name);
			// The enum holds a hex color string, which is parsed into a color int here.
			textView.setTextColor(Color.parseColor(sheetItem.color.getName()));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, so it sees the dialog still showing.
					sheetItem.itemClickListener.onClick(index);
					dialog.dismiss();
				}
			});
			lLayout_content.addView(textView);
		}
	}

	public void show() {
		setSheetItems();
		dialog.show();
	}

	public interface OnSheetItemClickListener {
		/** which is the item's position in the sheet, from 0. */
		void onClick(int which);
	}

	private static class SheetItem {
		String name;
		OnSheetItemClickListener itemClickListener;
		SheetItemColor color;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = itemClickListener;
		}
	}

	public enum SheetItemColor {
		Blue("#037BFF");

		private String name;

		SheetItemColor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
