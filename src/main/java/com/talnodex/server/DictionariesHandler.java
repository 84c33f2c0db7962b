package com.talnodex.server;

import android.content.Context;
import android.database.Cursor;

/** Reads the enterprise's dictionary (v30_md_ent_dictionary): the text of a dictionary code. */
public class DictionariesHandler extends BaseHandler {

    public DictionariesHandler(Context context) {
        super(context);
    }

    /** The text of the dictionary entry with this code; "" when there is none. */
    public String getDictValue(String code) {
        if (code == null || code.length() == 0) {
            return "";
        }
        String text = "";
        Cursor c = mDbOperator.querySql("select text from v30_md_ent_dictionary where code=?",
                new String[] {code});
        if (c != null) {
            if (c.moveToFirst()) {
                text = c.getString(0);
            }
            c.close();
        }
        return text == null ? "" : text;
    }
}
