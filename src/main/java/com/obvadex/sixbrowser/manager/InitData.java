/*
 * Seeds the rule and site tables from two bundled raw text resources, loading rules first and then
 * sites. Both loaders use "replace into", so running init again overwrites rows that have the same
 * key instead of failing. Site rows are written inside one transaction, but rule rows are written
 * one at a time.
 */
package com.obvadex.sixbrowser.manager;

import android.database.sqlite.SQLiteDatabase;

import com.obvadex.sixbrowser.MyApplication;
import com.obvadex.sixbrowser.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InitData {
	public void init(SQLiteDatabase db) {
		initRules(db);
		initSites(db);
	}

	private void initSites(SQLiteDatabase db) {
		String sql = "replace into site(id,type,url,other,time) values(?,?,?,?,?)";
		db.beginTransaction();
		try{
			InputStream is = MyApplication.getContext().getResources().openRawResource(R.raw.sites);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String readLine = "";
			while((readLine = br.readLine()) != null){
				String[] array = readLine.split(",");
				if(array.length == 3){
					// The id is the hashCode of type plus url, so the same pair always lands on
					// the same row. For example, "1,a.com,x" stores other "x", while "1,a.com"
					// stores other "". Lines with any other field count are skipped.
					int id = (array[0] + array[1]).hashCode();
					db.execSQL(sql, new Object[]{id, array[0], array[1], array[2],System.currentTimeMillis()});
				}else if(array.length == 2){
					int id = (array[0] + array[1]).hashCode();
					db.execSQL(sql, new Object[]{id, array[0], array[1], "",System.currentTimeMillis()});
				}
			}
			br.close();
			// The commit happens only if the whole file has been read. Any exception before this
			// point rolls back every site row.
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}

	private void initRules(SQLiteDatabase db) {
		String sql = "replace into rule(name,url,visibility,content) values(?,?,?,?)";
		String ruleStr = "";
		try{
			InputStream is = MyApplication.getContext().getResources().openRawResource(R.raw.rules);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String readLine = "";
			while((readLine = br.readLine()) != null){
				ruleStr += readLine;
			}
			br.close();
		}catch (IOException e){
			e.printStackTrace();
		}

		//统一字段标签为同一分隔符，每条规则拆成四段
		ruleStr = ruleStr.replace("ruleName:", "").replace("ruleUrl:", "ruleName:")
				.replace("ruleVisibility:", "ruleName:").replace("ruleContent:", "ruleName:");
		
		if (ruleStr != null) {
			// Each HtmlRule chunk must split into exactly four parts. For example,
			// "ruleName:AruleUrl:uruleVisibility:1ruleContent:c" becomes [A, u, 1, c].
			String[] offlineRules = ruleStr.split("HtmlRule");
			for (String element : offlineRules) {
				if(element.contains("ruleName") && element.split("ruleName:").length == 4){
					String[] ruleStrs = element.split("ruleName:");
					// The visibility part must parse as an int. A NumberFormatException here is
					// not caught and leaves init before initSites runs.
					db.execSQL(sql, new Object[]{ruleStrs[0], ruleStrs[1], Integer.parseInt(ruleStrs[2]), ruleStrs[3]});
				}
			}
		}
	}
}
