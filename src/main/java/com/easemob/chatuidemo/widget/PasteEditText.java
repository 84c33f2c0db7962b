/*
 * Replaces the selection with the first clipboard item as plain text on paste; other menu actions
 * and an empty clipboard fall through to EditText.
 */
package com.easemob.chatuidemo.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The chat input box: pasting inserts the clipboard as plain text at the cursor.
 */
public class PasteEditText extends EditText {

	public PasteEditText(Context context) {
		super(context);
	}

	public PasteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PasteEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.paste) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0) {
				CharSequence text = clip.getItemAt(0).coerceToText(getContext());
				// Clamps a -1 selection to 0 and orders a backwards one: start 7, end 3 replaces
				// characters 3 to 7.
				int start = Math.max(getSelectionStart(), 0);
				int end = Math.max(getSelectionEnd(), 0);
				getEditableText().replace(Math.min(start, end), Math.max(start, end), text.toString());
				// True tells the menu the paste was handled, so the default paste does not run as
				// well.
				return true;
			}
		}
		return super.onTextContextMenuItem(id);
	}
}
