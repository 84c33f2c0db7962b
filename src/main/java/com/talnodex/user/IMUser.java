/*
 * Describes a user by key, icon, name, summary and classification, with a settable sort letter.
 */
package com.talnodex.user;

public interface IMUser extends com.talnodex.base.SortLetterProvider {

	String getKey();
	
	String getIcon();
	
	String getName();
	
	String getSummary();
	
	char getFirstChar();
	
	String getSortLetter();
	
	void setSortLetter(String letter);
	
	int getClassification();
	
}
