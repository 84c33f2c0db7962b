/*
 * Sorts SortLetterProvider items by their sort letter, placing empty, "@" and "#" letters
 * specially before falling back to plain string order.
 */
package com.talnodex.util;

import android.text.TextUtils;

import com.talnodex.base.SortLetterProvider;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortLetterProvider> {
	/**
	 * 首字母为空时排在最前，"@"排在前面，"#"排在最后
	 */
    @Override
    public int compare(SortLetterProvider o1, SortLetterProvider o2) { 
        // TextUtils.isEmpty also treats null as empty, so providers returning null sort together
        // with empty ones.
        if(TextUtils.isEmpty(o1.getSortLetter()) && !TextUtils.isEmpty(o2.getSortLetter())){  
            return -1;  
        }else if(!TextUtils.isEmpty(o1.getSortLetter()) && TextUtils.isEmpty(o2.getSortLetter())){  
            return 1;  
        }else if(TextUtils.isEmpty(o1.getSortLetter()) && TextUtils.isEmpty(o2.getSortLetter())){  
            return 0;  
        }  
          
        String str1 = o1.getSortLetter();  
        String str2 = o2.getSortLetter();  
        if(str1.equals(str2))
            return 0;
        // Equal letters already returned 0, so "@" vs "#" yields -1 here. Other letters use
        // String.compareTo, which is case-sensitive: "B" precedes "a".
        if(str1.equals("@")||str2.equals("#"))  
            return -1;  
        else if(str1.equals("#")||str2.equals("@"))  
            return 1;  
          
        return str1.compareTo(str2);  
    }
}
