/*
 * Shows a competition calendar, read from an RSS feed, in a WebView and keeps only the items whose
 * gren matches MainActivity.grenar. On start it either downloads the feed to a private file, when
 * the last download is more than ten days old, or goes straight to rendering that cached file.
 * After a download, DownloadWebPageTask always starts a ProcessWebPageTask, whose ProcessXML turns
 * the cached file into an HTML table. Each table row has a favourite button whose page script
 * calls WebAppInterface.showToast, which shows the text and stores it in the favourites file. The
 * lastCache preference, the cache file and MainActivity's static fields carry state between runs
 * and between activities.
 */
package selnelio.kspsoft.se;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalviewActivity extends Activity {

	/**
	 * Private file the feed is downloaded into. It is written through a .tmp file and read by
	 * ProcessXML.
	 */
	private static final String minFil = "cachedSelneLio.xml";
    /**
     * Favourites file written by WebAppInterface. It is protected, so classes in this package can
     * reach the name.
     */
    protected static final String minFilFavo = "SvemoTKfavo.xml";
    /**
     * Feed address. The feed.url system property overrides the built-in default.
     */
    private static final String URL = System.getProperty("feed.url", "http://www.svemo.se/sv/Tavlingskalender/?RSS=1");
	private ProgressDialog progressDialog;
	
	
	//Här kommer koden som körs när aktiviteten skapas.
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calview);   
		
	    // lastCache holds the time in milliseconds of the last complete download. It is 0 when
	    // nothing has been downloaded yet, so the first start always downloads.
	    SharedPreferences settings = getSharedPreferences("lastCache", Context.MODE_PRIVATE);
	    long lastCache = settings.getLong("lastCache", 0);


	      try{
		    enableHttpResponseCache();
			disableConnectionReuseIfNecessary();
			
			
			// Ads load only when PAID_VERSION is false. An exception here is logged so that the
			// rest of onCreate still runs.
			if(!MainActivity.PAID_VERSION){
		      	AdView mAdView = (AdView) findViewById(R.id.ad);		      	
		      	mAdView.setAdListener(new MyAdListener());
		      	AdRequest adRequest = new AdRequest();
		      	mAdView.loadAd(adRequest);	      	
	    	  }
			
		}catch(Exception e){
			Log.e("Fel","Fel i onCreate"+e.getMessage());
		}
			try{
				// The dialog stays up until ProcessWebPageTask.onPostExecute dismisses it.
				progressDialog = ProgressDialog.show(this, "", "Laddar...");

			    // 864000000 ms is ten days. For example, a cache written 11 days ago gives
			    // 950400000 ms, so the feed is downloaded again; a younger cache is rendered
			    // directly.
			    if((System.currentTimeMillis()-lastCache)>864000000){   	
			    	DownloadWebPageTask task = new DownloadWebPageTask();  		
			    	task.execute(URL);
			    }else{
			    	ProcessWebPageTask task = new ProcessWebPageTask();   		
			    	task.execute(URL);
			    }        	
				
		    // The tasks above deliver their page on the UI thread only after onCreate returns, so
		    // the JavaScript interface below is registered before any page that calls it is
		    // loaded.
		    WebView wv = (WebView) findViewById(R.id.webView1);
		    WebSettings ws = wv.getSettings();
		    
		    wv.setBackgroundColor(Color.TRANSPARENT);
		    ws.setJavaScriptEnabled(true);
		    // Exposed to page script as the global Android object, which the generated page's
		    // showAndroidToast calls.
		    wv.addJavascriptInterface(new WebAppInterface(this), "Android");
	

	
		}catch(Exception e){
			Log.e("Fel", "Fel i OnCreate:"+e.getMessage());
			
		}
		
	}
	
	
	/**
	 * Build.VERSION.SDK is the API level as a string. Below FROYO, the process-wide http.keepAlive
	 * property is turned off, so HTTP connections are not reused.
	 */
	private void disableConnectionReuseIfNecessary() {
		
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
		    System.setProperty("http.keepAlive", "false");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_calview, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item){

		switch(item.getItemId())
		{
		case R.id.menu_update:
			// Downloads whatever the cache age is. The task's onPostExecute then renders the page
			// again.
			DownloadWebPageTask task = new DownloadWebPageTask();
			task.execute(URL);
			return true;

		case R.id.menu_choose_gren:
			Intent myIntent = new Intent(this, SelectGren.class);
			startActivity(myIntent);
			return true;

		case R.id.menu_about:
			Intent aboutIntent = new Intent(this, Activity_about.class);
			startActivity(aboutIntent);
			return true;

		case R.id.menu_quit:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The empty body makes the back key do nothing, so this screen is left through menu_quit or
	 * another activity.
	 */
	public void onBackPressed(){
		//Disable back button	
		
	}
	
	/**
	 * Coming back to this activity renders the cached file again without downloading, using the
	 * current MainActivity.grenar.
	 */
	protected void onRestart(){
		super.onRestart();
		
		ProcessWebPageTask task = new ProcessWebPageTask();   		
    	task.execute(URL);
	}


	/**
	 * Finishes this activity as well when the finishing child is a SelectGren.
	 */
	public void finishFromChild(Activity child){
         
        if(child instanceof SelectGren)
        {
            finish();
        }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}
	
	private class MyAdListener implements AdListener {
		public void onFailedToReceiveAd(Ad ad) {
			Log.d("Reklam", "Ingen annons mottagen");
		}
	}

	public class WebAppInterface {
	    Context mContext;

	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    @JavascriptInterface
	    public void showToast(String toast) {
	        // Shows the text passed from the page's favourite button before saving it.
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	        
	        FileOutputStream os = null;
	        BufferedWriter buffWriter = null;
	        try{
	       		os = openFileOutput(minFilFavo, Context.MODE_PRIVATE);
	       		// FileWriter without append truncates the file, so each tap leaves the file
	       		// holding only the latest favourite string.
	       		FileWriter fileWrt = new FileWriter(new File(getFilesDir(), minFilFavo));      		
        		buffWriter = new BufferedWriter(fileWrt);
        		buffWriter.write(toast);
        		       		
      		}catch(Exception e){
      			Log.e("Fel","Fel i skriv favorit"+e.getMessage());
      		}finally{
        		// Close failures are ignored. Closing buffWriter flushes the written text to the
        		// file.
        		try{
        			if(os != null){
        				os.close();
        			}
        			if(buffWriter != null){
        				buffWriter.close();
        			}
        		}catch(Exception e){
        			
        		}
        		
        	}    
	    }
	}
	
	
	/**
	 * Reads the cached feed file line by line and returns the rendered HTML page; myurl is not
	 * fetched. When an exception stops it, it returns whatever had been built so far, which is
	 * empty if the header was not yet written.
	 */
	private String ProcessXML(String myurl) throws IOException {		

		StringBuilder strOut = new StringBuilder();
		StringBuilder itemStr = new StringBuilder();
		String tmpGren = "",tmpStr="";
		// Sized from the feed's recordcount line. If that line never appears, it stays null and
		// the first item throws into the outer catch.
		String[] itemArr = null;
		// Next free slot in itemArr, advanced only for kept items.
		int i=0;
		FileInputStream is = null;
		
		
		try{
		
  		    			
		File f = getFilesDir();
		Log.d("Debug","fil:"+f.getPath());
		is = openFileInput(minFil);		
		
        InputStreamReader inputStreamR = new InputStreamReader(is);
        BufferedReader buf = new BufferedReader(inputStreamR);

                
          while((tmpStr = buf.readLine()) != null){
        	 		           
        	  if(tmpStr.contains("<recordcount")){
        		  int recordcountEnd = tmpStr.indexOf("</recor");
        		  // The count is the text from index 13 of the trimmed line up to four characters
        		  // before the closing tag's index in the raw line, plus 5 spare slots. More kept
        		  // items than slots throw into the outer catch.
        		  itemArr = new String[Integer.parseInt(tmpStr.trim().substring(13, recordcountEnd-4))+5];
        		  continue;
        	  }
	
              if(tmpStr.contains("<item>")){                   
          		 // Joins every line up to </item> into one string. The line after a line
          		 // containing Gren holds the item's gren value and is consumed without being
          		 // appended.
          		 while((tmpStr = buf.readLine()) != null && tmpStr.contains("</item>") == false){
        			itemStr.append(tmpStr);
          			if(tmpStr.contains("Gren")){
          				tmpStr = buf.readLine();        				
          				if(tmpStr == null){
          					break;
          				}
        				// The gren text runs from index 5 of the trimmed line up to two characters
        				// before the closing tag's index in the untrimmed line.
        				tmpGren = tmpStr.trim().substring(5,tmpStr.indexOf("</")-2);      				
        			}
        		 }
        		
	  			// A rejected item is set back to null and i stays put, so the next item overwrites
	  			// the same slot and kept items stay packed at the front.
	  			itemArr[i] = itemStr.toString();
	  			itemStr = new StringBuilder();		       		
	
	  			// Keep the item only if its gren is among the selected ones
	  			if(MainActivity.grenar.contains(tmpGren)){
	  				// grenar is a single string, so the test above is a substring match: an item
	  				// is kept when its gren text appears anywhere in it.
	  				i++;
	  			}else{
	  				itemArr[i] = null;
	  			}
              }    
   		}  		
          
          // The page script wraps the Android bridge so that row buttons can call it by name.
          strOut.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type=\"text/css\">body{color: #CCC; background-color: #000;}</style><script type=\"text/javascript\">\n" +
      		"    function showAndroidToast(toast) {\n" +
      		"        Android.showToast(toast);\n" +
      		"    }\n" +
      		"</script></head><body><table border=1>");          	
      		 
           
          	 // Null slots, and rows with too few cells or no link, throw inside the per-row try
          	 // and are skipped without output.
          	 for(String row:itemArr){
          		try{
          		String link = row.substring(row.indexOf("<link>")+6, row.indexOf("</link>"));      	
          		String freeTxt = link.substring(link.indexOf("freetextsearch=")+15);
          		// Cells come from splitting on </td>. Cells 3, 6, 9 and 12 are shown with their
          		// first 7 characters dropped, and only characters 7 to 16 of cell 3 are kept.
          		String cells[] = row.split("</td>");
          		  
          		// The link is entity-decoded first. Any scheme other than http or https, including
          		// none, becomes #.
          		String linkText = Html.fromHtml(link).toString().trim();
          		String linkScheme = Uri.parse(linkText).getScheme();
          		if(linkScheme == null || !(linkScheme.equalsIgnoreCase("http") || linkScheme.equalsIgnoreCase("https"))){
          			linkText = "#";
          		}
          		// favo is the decoded plain text of cells 3, 6 and 9 joined by commas. It is the
          		// string that showToast stores.
          		String favo = Html.fromHtml(cells[3].substring(7,17)).toString()
          				+ "," + Html.fromHtml(cells[6].substring(7)).toString()
          				+ "," + Html.fromHtml(cells[9].substring(7)).toString();
          		  
  	            // htmlText decodes the feed's cell text and encodes it again, so any markup in the
  	            // feed is shown as text.
  	            strOut.append("<tr nowrap=\"nowrap\"><td nowrap=\"nowrap\">")
          		.append(htmlText(cells[3].substring(7,17)))
          		.append(", &nbsp; ")
  	            .append(htmlText(cells[6].substring(7)))
  	            .append(",&nbsp;")
                .append(htmlText(cells[9].substring(7)))
                .append(", &nbsp; ") 
                .append(htmlText(cells[12].substring(7))+"</td>")
                .append("<td><input type=\"image\" src=\"favourite32.png\" onClick=\"showAndroidToast('")
                .append(jsText(favo)+"');\"/>")
                .append("<a href=\"")
          		.append(TextUtils.htmlEncode(linkText))
          		.append("\"><input type=\"image\" src=\"arrow32.png\" /></a>")
                .append("</td></tr>\n");     			
      			}catch(Exception e){
      				}
  	             
          }               
          strOut.append("</table></body></html>");
          
          buf.close();
          is.close();
          inputStreamR.close();
         
        }catch(Exception e){
        	Log.e("Fel", "Fel i ProcessXML"+e.getMessage());
        }finally{
        	// Closed again here so the stream is released even when reading throws.
        	if(is != null){
        		is.close();
        	}
        }

		return strOut.toString();

	}

	/**
	 * Decodes entities and strips tags, then encodes what remains, so <, >, & and quotes come out
	 * as entities.
	 */
	private static String htmlText(String s){
		return TextUtils.htmlEncode(Html.fromHtml(s).toString());
	}

	/**
	 * Escapes for a single-quoted JavaScript string, then HTML-encodes because the result sits
	 * inside an onClick attribute, which is decoded before the script runs. Backslashes are
	 * doubled first, so the backslashes added by later replacements are not doubled again.
	 * Example: O'Neil becomes O\'Neil, then O\&#39;Neil.
	 */
	private static String jsText(String s){
		String js = s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		return TextUtils.htmlEncode(js);
	}

	/**
	 * Opens the built-in feed address in another app through ACTION_VIEW. It ignores the feed.url
	 * override.
	 */
	public void onOpenWeb(View v){
		try{
	      Intent wp = new Intent(Intent.ACTION_VIEW);
	      
	      String url = "http://www.svemo.se/sv/Tavlingskalender/?RSS=1";
	      wp.setData(Uri.parse(url));
	      startActivity(wp);
	     
		}catch(Exception e){
			e.printStackTrace();
			Log.e("fel","Kan inte öppna webben");
		}
		
	}
	
	public String pubDateFix(String d){

		//Hantera formatet på pubDateXML
		
		String s = d.replace(" ", "");
		Log.d("ï¿½ï¿½ï¿½",s);
		SimpleDateFormat curFormater = new SimpleDateFormat("EEE,ddMMMyyyyHH:mm:ssZ", Locale.ENGLISH);	
		SimpleDateFormat curFormater2 = new SimpleDateFormat("EEE,ddMMMyyyyHH:mm:ssz", Locale.ENGLISH);		
		SimpleDateFormat outFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	   
		Date dateObj = null;
		try {     	
		    // The ParsePosition form returns null instead of throwing, which lets the zone-name
		    // pattern be tried next. That one throws on failure, leaving dateObj null so that
		    // format throws.
		    dateObj = curFormater.parse(s, new ParsePosition(0));
		    if(dateObj == null){
	    	    	   dateObj = curFormater2.parse(s);
	    	   }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return outFormater.format(dateObj);
	}

	
	private void enableHttpResponseCache() {
	    // 2097152 bytes is 2 × 1024 × 1024.
	    long httpCacheSize = 2097152; // 2 mB
		try {
	        File httpCacheDir = new File(getCacheDir(), "http");
	        // Looked up by reflection, so on API levels without HttpResponseCache the call ends in
	        // the catch.
	        Class.forName("android.net.http.HttpResponseCache")
	        	.getMethod("install", File.class, long.class)
	        	.invoke(null, httpCacheDir, httpCacheSize);          
	    } catch (Exception httpResponseCacheNotAvailable) {
	        Log.d("fel", "HTTP response cache is unavailable.");
	    }
	}
	
	/**
	 * Returns the open response stream, and the caller must close it. The timeouts are 10 s per
	 * read and 15 s to connect.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
		  URL url = new URL(urlString);	
			    
		  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		  conn.setReadTimeout(10000 /* milliseconds */);
		    conn.setConnectTimeout(15000 /* milliseconds */);
		    conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
    
	    return conn.getInputStream();
	}
	
	
    /**
     * Renders the cached file off the UI thread and loads the result into the WebView.
     */
    private class ProcessWebPageTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... urls) {
		
			String output = null;
			
			try {
				output = ProcessXML(urls[0]);
			} catch (IOException e) {				
				e.printStackTrace();			
				Log.e("Error", "Error:"+e.getMessage());
				output = "Fel"+e.getMessage();
			}
			
			
			return output;
		}
		
					
		 protected void onProgressUpdate(Integer... progress) { 		           
			try{
				ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar2);
				pb.setVisibility(View.VISIBLE);			
			    // The new value is (current + step) / 8, kept below 100; for example, 0 and 40
			    // give 5.
			    pb.setProgress((pb.getProgress()+progress[0])/8 % 100);            
	
				}catch(Exception e){	
					Log.e("Error", "Error in onProgressUpdate:"+e.getMessage());
				}
		}
        
		@Override
		protected void onPostExecute(String output){
	
			ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar2);
			WebView wv = (WebView) findViewById(R.id.webView1);

			try{
            progressDialog.dismiss();
            pb.setVisibility(View.INVISIBLE);
            // The asset base URL lets the relative image names favourite32.png and arrow32.png
            // load from the app's assets.
            wv.loadDataWithBaseURL("file:///android_asset/",output, "text/html", "utf-8", null);
   
            MainActivity.dataLoaded = true;

            // A result under 100 characters means ProcessXML failed, because the page header alone
            // is longer. In that case the raw cached file is shown instead.
            if(output.length() < 100)
            {
            	wv.loadUrl("file:///data/data/selnelio.kspsoft.se/files/"+minFil);
            }         
			
			}catch(Exception e){
				Log.e("Fel"," fel i onPostExecute ProcessXML"+e.getMessage());		
			}
		   }
		
    }
	
    //Ladda ner och spara xmlfilen lokalt...
    private class DownloadWebPageTask extends AsyncTask<String, Integer, Integer>{

		/**
		 * Downloads into minFil.tmp and renames it over minFil only after the body has been read
		 * to the end, so a failed download leaves the earlier cache in place. Returns 0 on success
		 * and -1 on failure; only success updates lastCache.
		 */
		@Override
		protected Integer doInBackground(String... urls) {			
			
		        InputStream is = null;
		        FileOutputStream os= null;
		       
		        try{
		       		// If this fails, os stays null and the first write throws into the inner
		       		// catch, which returns -1.
		       		os = openFileOutput(minFil + ".tmp", Context.MODE_PRIVATE);
		      	
		        }catch(Exception e){
		        	Log.e("Fel","Fel"+e.getMessage());
		        }
		 
		        int len = 8192;
		        
		    try {        	
		    	try {
		    	URL url = new URL(urls[0]);
			    		    	
			    // NO_PROXY bypasses any configured proxy. Keep-alive is switched off both for this
			    // request and for the whole process.
			    HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			    conn.setRequestProperty("Connection", "close");
			    System.setProperty("http.keepAlive", "false");
			    conn.setReadTimeout(10000 /* milliseconds */);
			    conn.setConnectTimeout(15000 /* milliseconds */);
			    conn.setRequestMethod("GET");
			    conn.setDoInput(true);
			    conn.connect();
		       	int response = conn.getResponseCode();
		        Log.d("debug", "The response is: " + response);
    
		       	
		       	
			    // Falls back to 65536 when the header is missing, and percent can then pass 100.
			    // Example: 32768 bytes of 65536 gives 50.
			    int  content_len = conn.getHeaderFieldInt("Content-Length",65536);
			    
			    is = conn.getInputStream();   
		   

		       byte[] buffer = new byte[len];
		       int read = 0;
		       int total = 0;
		       try{				       	 							
			    	
		       	  while( (read = is.read(buffer)) != -1){
		       		  os.write(buffer, 0,read);
		       		  total += read;		 

		       		    				       		  
		       		  int percent = (int)(((float)total/(float)content_len)*100.0F);
		       		  
		       		  publishProgress(percent);		       		  
		       	  }	  
		        
		       }catch(Exception e){
		            	Log.e("Fel", "Fel i DownloadWeb:"+e.getMessage());
		            	return -1;
		       }
			    
		        
        
		       }finally {
		        	
		           if (is != null) {
		               is.close();
		          }
		           if(os != null){
		        	   os.close();
		           }
		       }			
		    
		    }catch(IOException e){
		    	return -1;
		    }
		    // Reached only when the read loop ended at end of stream.
		    getFileStreamPath(minFil + ".tmp").renameTo(getFileStreamPath(minFil));

		    //spara senste läsning
		    SharedPreferences.Editor editor = getSharedPreferences("lastCache", Context.MODE_PRIVATE).edit();
		    // Stored after the rename, so onCreate's ten-day check counts from the last complete
		    // download.
		    editor.putLong("lastCache", System.currentTimeMillis());
		    editor.commit();
		    return 0;
		}
		
        
		@Override
        protected void onProgressUpdate(Integer... progress) {
           try{  
        	ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
        	pb.setVisibility(View.VISIBLE);

        	TextView tv = ((TextView)findViewById(R.id.textViewProgress));

            if (pb != null) {
               pb.setProgress(progress[0]);  
               
            }
            if (tv != null){
        	   tv.setText(progress[0].toString()+" %");
           
            }
        
           }catch(Exception e){
        	   e.printStackTrace();
           }
        }
        
        /**
         * Runs for both 0 and -1. The ProcessWebPageTask started below renders whatever cached
         * file exists, so after a failed download the earlier data is shown.
         */
        @Override
		protected void onPostExecute(Integer output){
			  
            ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
            TextView tvP = (TextView)findViewById(R.id.textViewProgress);
            
            WebView wv = (WebView) findViewById(R.id.webView1); 
            if (wv != null) {
            	try{
                     // Replaces the page until the processing task loads the rendered calendar.
                     wv.loadData("<h3>test</h3>", "text/html", null); 
                    
            	}catch(Exception e){
            		Log.e("Fel"," fel i PostEx DownloadWeb"+e.getMessage());
            	}
            }
            //Gör om börjar synliga o nollställda...
            pb.setVisibility(View.INVISIBLE);
            tvP.setText("");
            
            //Render web page content...
            ProcessWebPageTask task = new ProcessWebPageTask();   		
	    	task.execute(URL);
		}
	
	}
	


	

}
