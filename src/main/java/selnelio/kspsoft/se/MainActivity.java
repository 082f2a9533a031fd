/*
 * Start-up activity that loads saved settings into static fields shared with CalviewActivity, then
 * opens the calendar screen at once. grenar is read from the SelneLio preferences, defaults to
 * "fake", and is the filter that ProcessXML matches gren text against. PAID_VERSION hides ads, and
 * dataLoaded is set once a calendar page has been shown. The calendar is started for a result, and
 * onActivityResult then finishes this activity, so leaving the calendar ends this screen too.
 */
package selnelio.kspsoft.se;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity {

	    
	/**
	 * Set by CalviewActivity after it loads a page. displayContentLoaded shows it as a green or
	 * red label.
	 */
	protected static boolean dataLoaded = false;
	protected static boolean PAID_VERSION = false; 
	
	
	private static int isContentLoaded;    
    private static int showMyProgressBar;  
    private static int myProgress;    
	/**
	 * Gren filter string. CalviewActivity keeps a feed item only when its gren text occurs in this
	 * string.
	 */
	protected static String grenar;

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);  
		
		setContentView(R.layout.activity_main);
		try{
			SharedPreferences settings = getSharedPreferences("SelneLio", Context.MODE_PRIVATE);
		    boolean silent = settings.getBoolean("silentMode", false);
		    grenar = settings.getString("Gren", "fake");
		    
		    // The debug field shows the silentMode flag followed by the gren string.
		    EditText et = (EditText)findViewById(R.id.editTextDebug);
		    if(silent){
		    	et.append("true");
		    }else{
		    	et.append("false");
		    }
		    
		    et.append(grenar);
		    if(grenar == "fake"){
		    	Intent myIntent = new Intent(this, SelectGren.class);
			    startActivity(myIntent);
		    }		
		    // Started for a result, so onActivityResult runs when the calendar finishes.
		    Intent myIntent = new Intent(this, CalviewActivity.class);	  
		    startActivityForResult(myIntent, 0);
		}catch(Exception e){	
			
		}
	}
		
	
		@Override
		protected void onStop() {
			super.onStop();
		}

		//Disable back button
		public void onBackPressed(){
			//Disable back button	
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();	
		}
		
		@Override
		public void onLowMemory(){
			super.onLowMemory();
		   ((TextView)findViewById(R.id.textViewBanga1)).setText("Ont om minne i systemet, försöker frigöra minne...");	
		}
		
		/**
		 * Finishes this activity when the finishing child is the calendar.
		 */
		public void finishFromChild(Activity child){
	         
	        if(child instanceof CalviewActivity)
	        {
	        	finish();
	        }    
		}
		
		/**
		 * Any result from the calendar, whatever its codes, ends this activity.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			  		
			finish();
		}
		
	
	/**
	 * Takes no View argument, so a layout onClick attribute cannot call it.
	 */
	public void onAvsluta(){
		isContentLoaded = 0;
    	myProgress = 10000;
    	finish();
    }
	
	public void displayContentLoaded(){
	
		try{
		TextView txtBanga2 = ((TextView)findViewById(R.id.textViewBanga2));
		if(dataLoaded){
		txtBanga2.setTextColor(Color.GREEN);
		}else{
		txtBanga2.setTextColor(Color.RED);
		}
		}catch(Exception e){
			Log.e("fel", "onStart()");
		}
   
    }
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item){
		
		// Handle item selection
		
		switch(item.getItemId())
		{
		case R.id.menu_choose_gren:
			Intent myIntent = new Intent(this, SelectGren.class);
		    startActivity(myIntent);	
		    return true;
			    
		case R.id.menu_about:
			Intent aboutIntent = new Intent(getBaseContext(), Activity_about.class);
			startActivity(aboutIntent);		
			return true;
  
		case R.id.menu_quit:
			  finish();  
			return true;
		
		}
		    	   
		return super.onOptionsItemSelected(item);

	}
	
	
	public void onAction(View v){
		Intent myIntent = new Intent(getBaseContext(), CalviewActivity.class);
		startActivity(myIntent);		
	}

	public void openCalView(View v){   	
    	try{
    		Intent myIntent = new Intent(this, CalviewActivity.class);
  		    startActivity(myIntent);
  		}catch(Exception e){
  			Log.e("fel","Kan inte öppna...");
  		}	
    }
    
	  
    public void openSavedFav(View v){   	
    	try{
  		    Intent myIntent = new Intent(this, SavedFavActivity.class);
  		    startActivity(myIntent);
  		}catch(Exception e){
  			Log.e("fel","Kan inte öppna sparade fav.");
  		}	
    }

}
