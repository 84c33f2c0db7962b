/*
 * Generates Java source text from the database schema and writes it to a file on external storage.
 * getAllCoulumn reads each table's column names from TsSqliteHelper.TAB_NAMES and builds three
 * blocks separated by asterisk lines: put calls mapping each column to itself, HashMap
 * declarations, and else-if branches returning map.get(key). outPutStream joins the blocks into
 * names.java.
 */
package com.talnodex.userdefined.test;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.talnodex.util.db.DbOperator;
import com.talnodex.util.db.TsSqliteHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ReadAllDB {

	private DbOperator operator;

	private Context context;
	
	public ReadAllDB(Context context){
		this.context = context;
		operator = DbOperator.getInstance(context);
	}
	private ArrayList<StringBuilder> getAllCoulumn(){
		String[] tableNames = TsSqliteHelper.TAB_NAMES;
		ArrayList<StringBuilder> sections = new ArrayList<StringBuilder>();
		for (int i = 0; i < tableNames.length; i++) {
			// The whole table is queried only to read its column names, and the cursor is closed
			// at once.
			Cursor cursor = operator.query(tableNames[i], null, null, null, null, null, null); 
			String[] columnNames = cursor.getColumnNames();
			cursor.close();
			StringBuilder builder = new StringBuilder();
			sections.add(builder);
			builder.append("\r\n");
			builder.append("//");
			builder.append(tableNames[i]);
			builder.append("\r\n");
			builder.append("\r\n");
			// The variable name is the table name without underscores, so talnodex_self_info
			// becomes talnodexselfinfo. Two tables differing only in underscores would clash.
			String name = tableNames[i].replace("_", "");
			for (int j = 0; j < columnNames.length; j++) { 
				builder.append(name + ".put(" + "\"" + columnNames[j] + "\""  +
						"," +"\"" + columnNames[j] + "\"" + ");");
				builder.append("\r\n");
			} 
		}
		sections.add(new StringBuilder("***************************************" + "\r\n"));
		for (int i = 0; i < tableNames.length; i++) {
			StringBuilder builder = new StringBuilder();
			sections.add(builder);
			String name = tableNames[i].replace("_", "");
			builder.append("HashMap<String, String> " + name + " = new HashMap<String, String>();");
			builder.append("\r\n");
		}
		sections.add(new StringBuilder("***************************************" + "\r\n"));
		for (int i = 0; i < tableNames.length; i++) {
			StringBuilder builder = new StringBuilder();
			sections.add(builder);
			String name = tableNames[i].replace("_", "");
			builder.append("else if (tablename.equals(" +"\""+ tableNames[i]+ "\")" + "\r\n");
			builder.append("&& " + name + ".containsKey(key)) {");
			builder.append("\r\n");
			builder.append("return " + name + ".get(key);");
			builder.append("\r\n");
			// No line break follows the brace, so the next branch begins as "}else if".
			builder.append("}");
		}
		return sections;
	}

	public void outPutStream(){
		ArrayList<StringBuilder> sections = getAllCoulumn();
		String dir = Environment.getExternalStorageDirectory() + "/haha";
		File file = new File(dir);
		if (!file.exists()) {
			// mkdir creates only the final directory. If it fails, opening the file throws an
			// IOException that is caught below.
			file.mkdir();
		}
		File keyFile = new File(dir+"/names.java");
		BufferedWriter writer = null;
		try {
			// FileWriter replaces any existing names.java rather than appending to it.
			writer = new BufferedWriter(new FileWriter(keyFile));
			String string ="";
			for (int i = 0; i < sections.size(); i++) {
				string += sections.get(i).toString();
			}
			writer.write(string);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
