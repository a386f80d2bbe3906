/*
 * Reports device and reading activity to a remote HTTP service and pulls back account flags. Each
 * public method starts its own background thread that builds a GET URL from ParamsUtils values and
 * its arguments, then opens an HttpURLConnection. Only verify and tempVip read the response body,
 * and they write the results back into ParamsUtils. Because every call returns before its request
 * finishes, callers cannot assume ParamsUtils has been updated when the method returns. I/O errors
 * are printed and otherwise dropped.
 */
package com.obvadex.sixbrowser.manager;

import com.obvadex.sixbrowser.bean.SearchBean;
import com.obvadex.sixbrowser.utils.ParamsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnManager {
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static ConnManager connManager;
	//渠道
	public final static int CHANNEL_LUOMI = 1;
	public final static int CHANNEL_YOUMI = 2;
	/**
	 * The TYPE_, READ_ and CACHE_ codes are plain ints whose ranges overlap (CACHE_PREVIEW and
	 * TYPE_SPLASH are both 1), so a code means something only within its own group.
	 */
	public final static int TYPE_FREE=0;
	public final static int TYPE_SPLASH=1;
	public final static int TYPE_CLICK=2;
	public final static int TYPE_SHOW=3;
	public final static int READ_CACHE=5;
	public final static int READ_PAGE=6;
	public final static int READ_LOCAL=7;
	public final static int READ_OPEN=8;
	public final static int READ_SEND=9;
	public final static int CACHE_PREVIEW=1;
	public final static int CACHE_DOWNLOAD=2;
	public final static int CACHE_SAVE=3;
	
	public static ConnManager getInstance(){
		if(connManager==null)
			connManager=new ConnManager();
		return connManager;
	}
	
	public void verify() {
		new Thread() {
			 public void run(){
				 String strUrl="http://server.example:8080/Downloader/Verify?"+ParamsUtils.getBaseInfo();
				 // An empty imei followed by another parameter shows up as "imei=&", and in that
				 // case no request is sent at all.
				 if(strUrl.contains("imei=&"))
					 return;
				 try{
					 URL url=new URL(strUrl);
					 HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
					 InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
					 BufferedReader bufferedReader = new BufferedReader(in);  
					 String inputLine = ""; 
					 String result="";
					 // Lines are joined with no separator, so a JSON body split over several lines
					 // still parses as one string.
					 while ((inputLine = bufferedReader.readLine()) != null) {
						 result += inputLine;
					 } 
					 try {
						 // getInt and getLong throw JSONException when a key is missing, so any
						 // setters before the missing key have already run. For example, if
						 // "update" is absent, closead and needpoint are stored but update and
						 // deadline keep their old values.
						 JSONObject jsonObject=new JSONObject(result);
						 int closead=jsonObject.getInt("closead");
						 ParamsUtils.setCloseAd(closead);
						 int needpoint=jsonObject.getInt("needpoint");
						 // Only the value 1 means true; 0, 2 or any other number stores false.
						 ParamsUtils.setNeedPoint(needpoint==1);
						 int update=jsonObject.getInt("update");
						 ParamsUtils.setUpdate(update==1);
						 long deadline=jsonObject.getLong("deadline");
						 ParamsUtils.setDeadLine(deadline);
					 } catch (JSONException e) {
						 e.printStackTrace();
					 }
				 }catch(IOException e){
					 e.printStackTrace();
				 }
			 }
		}.start();
	}
	
	public void tempVip(){
		new Thread() {
			 public void run(){
				 String strUrl="http://server.example:8080/Downloader/TempVip?imei="+ParamsUtils.getImei();
				 try{
					 URL url=new URL(strUrl);
					 HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
					 InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
					 BufferedReader bufferedReader = new BufferedReader(in);  
					 String inputLine = ""; 
					 String result="";
					 while ((inputLine = bufferedReader.readLine()) != null) {
						 result += inputLine;
					 } 
					 // The "0" test runs first, so a body such as "10" that holds both digits sets
					 // 0. A body with neither digit leaves the flag unchanged.
					 if(result.contains("0"))
						 ParamsUtils.setCloseAd(0);
					 else if(result.contains("1"))
						 ParamsUtils.setCloseAd(1);
				 }catch(IOException e){
					 e.printStackTrace();
				 }
			 }
		}.start();
	}
	
	public void adCount(int company, int type) {
		new Thread() {
			 public void run(){
				 // The query string comes entirely from ParamsUtils.getAdInfo, and the same
				 // empty-imei guard applies.
				 String strUrl="http://server.example:8080/Downloader/AdCount?"+ParamsUtils.getAdInfo(company, type);
				 if(strUrl.contains("imei=&"))
					 return;
				 try{
					 URL url=new URL(strUrl);
					 HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
					 // getInputStream is what actually sends the request. The body is never read,
					 // and the stream is closed straight away.
					 InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
					 in.close();
					 urlConn.disconnect();
				 }catch(IOException e){
					 e.printStackTrace();
				 }
			 }
		}.start();
	}
	
	public void bookInfo(String url,SearchBean searchBean) {
		new Thread() {
			 public void run(){
				 try{
					 // Every field is percent-encoded as UTF-8. A null field makes encode throw
					 // NullPointerException, which the IOException handler does not catch.
					 String title= URLEncoder.encode(searchBean.getTitle(),"UTF-8");
					 String author= URLEncoder.encode(searchBean.getAuthor(),"UTF-8");
					 String bookUrl=URLEncoder.encode(url,"UTF-8");
					 String image=URLEncoder.encode(searchBean.getImage(),"UTF-8");
					 String content=URLEncoder.encode(searchBean.getContent(),"UTF-8");
					 String recent=URLEncoder.encode(searchBean.getRecent(),"UTF-8");
					 // The query starts with "?&", so the first parameter pair is empty and the
					 // named pairs follow it.
					 String strUrl="http://server.example:8080/Downloader/BookInfo?"
							 +"&name="+title
							 +"&author="+author
							 +"&url="+bookUrl
							 +"&image="+image
							 +"&content="+content
							 +"&recent="+recent;
					 URL urls=new URL(strUrl);
					 HttpURLConnection urlConn=(HttpURLConnection)urls.openConnection();
					 InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
					 in.close();
					 urlConn.disconnect();
				 }catch(IOException e){
					 e.printStackTrace();
				 }
			 }
		}.start();
	}
	
	public void keywords(String name, int litenum, int pagenum) {
		new Thread() {
			 public void run(){
				 try{
					 String imei=ParamsUtils.getImei();
					 String title= URLEncoder.encode(name,"UTF-8");
					 // imei is inserted as is, while name is percent-encoded.
					 String strUrl="http://server.example:8080/Downloader/Keywords?"
							 +"&imei="+imei
							 +"&name="+title
							 +"&litenum="+litenum
							 +"&pagenum="+pagenum;
					 URL urls=new URL(strUrl);
					 HttpURLConnection urlConn=(HttpURLConnection)urls.openConnection();
					 InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
					 in.close();
					 urlConn.disconnect();
				 }catch(IOException e){
					 e.printStackTrace();
				 }
			 }
		}.start();
	}
	
	public void bookRecords(int type ,int length,String name,String author,String url) {
		new Thread() {
			 public void run(){
				 try{
					 String imei=ParamsUtils.getImei();
					 String title= URLEncoder.encode(name,"UTF-8");
					 String bookAuthor= URLEncoder.encode(author,"UTF-8");
					 String bookUrl= URLEncoder.encode(url,"UTF-8");
					 String strUrl="http://server.example:8080/Downloader/Records?"
							 +"&imei="+imei
							 +"&type="+type
							 +"&length="+length
							 +"&name="+title
							 +"&author="+bookAuthor
							 +"&url="+bookUrl;
					 URL newurl=new URL(strUrl);
					 HttpURLConnection urlConn=(HttpURLConnection)newurl.openConnection();
					 // The request goes out when getInputStream is called, and the response is
					 // left unread.
					 InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
				 }catch(IOException e){
					 e.printStackTrace();
				 }
			 }
		}.start();
	}
	
	public void invite(String code) {
		new Thread() {
			 public void run(){
				 try{
					 String imei=ParamsUtils.getImei();
					 // verify is the signed decimal of String.hashCode over "hash" plus the code,
					 // so it may start with a minus sign.
					 int hash=("hash"+code).hashCode();
					 String verify=String.valueOf(hash);
					 String strUrl="http://server.example:8080/Downloader/Invite?"
							 +"&imei="+imei
							 +"&code="+code
							 +"&verify="+verify;
					 URL newurl=new URL(strUrl);
					 HttpURLConnection urlConn=(HttpURLConnection)newurl.openConnection();
					 InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
				 }catch(IOException e){
					 e.printStackTrace();
				 }
			 }
		}.start();
	}
	
	/**
	 * host and other are percent-encoded before they are added, and a null value for either throws
	 * before any connection is made.
	 */
	public void sites(int type,String host, String other) {
		new Thread() {
			 public void run(){
				 try{
					 String imei=ParamsUtils.getImei();
					 String strUrl="http://server.example:8080/Downloader/Sites?"
							 +"&imei="+imei
							 +"&type="+type
							 +"&host="+URLEncoder.encode(host,"UTF-8")
							 +"&other="+URLEncoder.encode(other,"UTF-8");
					 URL newurl=new URL(strUrl);
					 HttpURLConnection urlConn=(HttpURLConnection)newurl.openConnection();
					 InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
				 }catch(IOException e){
					 e.printStackTrace();
				 }
			 }
		}.start();
	}
}
