/*
 * Shows the books of a content provider in a grid, lets the user open one, and hosts the home
 * screen's menu and exit dialog. A CursorLoader queries the books URI, and onLoadFinished hands
 * the cursor to the adapter, whose getView decrypts each name and highlights the last opened book.
 * State is shared through the "BiblePreferences" file: the book count is written on load,
 * "lastBook" on a tap, and the launch count and night mode in onCreate and the menu. The loader
 * callbacks use the adapter and preferences that onCreate assigns after it starts the loader.
 */
package telugu.baibil;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Row count of the most recent books cursor, also saved under "bookTotal" after every finished
	 * load.
	 */
	public int bookTotal;
	
	GridView bookList;
	CursorListAdapter bookAdapter;
	SharedPreferences preferences;
	
	TextView selectedBookName;
	TextView selectedBookId;
	TextView toolbarTitle;
	
	/**
	 * reference starts as "none" but becomes null when extras exist without a "Ref" key, since
	 * Bundle.getString returns null for a missing key, which is why the splash check tests for
	 * null.
	 */
	String textKey, reference="none";
	/**
	 * Loaded from preferences in onCreate; modType holds an AppCompatDelegate night-mode constant.
	 */
	int fontSize, lastBook, runCount, modType;
	
	/**
	 * Columns map to views by position: "_id" fills libro_id and "nombre" fills libro_name, and
	 * getView later parses the id text back into an int.
	 */
	String[] fromColumns = {"_id", "nombre"};
	int[] toViews = {R.id.libro_id, R.id.libro_name};
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // No projection, selection or sort order is given, so every row comes back in the
	    // provider's default order.
	    return new CursorLoader(this, BibleData.booksUri, null, /*selection*/null, /*selection args*/null, null);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so rows are no longer bound from it.
		bookAdapter.swapCursor(null); 
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		bookAdapter.swapCursor(data);
		// Reloads overwrite the stored count as well, so the saved value always tracks the latest
		// query.
		bookTotal = data.getCount();
      	SharedPreferences.Editor editor = preferences.edit();
      	editor.putInt("bookTotal", bookTotal);
  		editor.apply();			
			}
  	
	@Override
	public void onBackPressed() {
		// A new dialog is built on every back press, and super.onBackPressed is never called, so
		// back alone never closes the activity; only the dialog's buttons do.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout view = (RelativeLayout) inflater.inflate( R.layout.exit_menu, null);
		
		Button yes = view.findViewById(R.id.yes);
		Button more = view.findViewById(R.id.more);
		Button no = view.findViewById(R.id.no);
		dialog.setContentView(view);
		dialog.show();
           
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {
				dialog.dismiss();		
    			// An interstitial is tried only when the exit_inter resource is "1", the device is
    			// online, canShowInterstitial allows it and getCurrent() is above 1; in that
    			// branch finish is not called here, and every other case finishes at once.
    			if (getString(R.string.exit_inter).equals("1") && BibleUtils.isNetworkConnected(MainActivity.this)) {
    				if (BibleUtils.canShowInterstitial(MainActivity.this) && ((Bible)getApplication()).getCurrent() > 1) {
	    				InterstitialAdManager.getInstance(MainActivity.this).exitAfterAd = true;
	        			InterstitialAdManager.getInstance(MainActivity.this).showInterstitial(2);
    				} else
    					finish();	
    				} else 
    					finish();   			    		
				}

        	});
            
        	more.setOnClickListener(new View.OnClickListener() {
    			@Override
	            public void onClick(View v) {
        			dialog.dismiss();
        			// Logs the tap, opens the exit_url address in a viewer, and then closes this
        			// activity.
        			InterstitialAdManager.getInstance(MainActivity.this).trackEvent("Exit menu", "Button", "More");
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    		        intent.setData(Uri.parse(getString(R.string.exit_url)));
    		        startActivity(intent);
        			finish();
        			} 
          		});
            
        	no.setOnClickListener(new View.OnClickListener() {
        		@Override
	            public void onClick(View v) {
        			// Only dismisses the dialog, leaving the user on the home screen.
        			dialog.dismiss();		
	            } 
        	});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	   	setContentView(R.layout.activity_main);

		// Prepare the loader
  	 	getSupportLoaderManager().initLoader(0, null, this);
  	 	
		// Preferences
       	preferences = this.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
		// The stored key is what decryptRc4 uses in getView to turn stored book names into
		// readable text; "DEFAULT" is used when nothing is saved.
		textKey = preferences.getString("pazMundial", "DEFAULT");
		fontSize = preferences.getInt("fontSize", 0);
		lastBook = preferences.getInt("lastBook", 0);
		runCount = preferences.getInt("numRun", 0);
		// Day is the default when nothing is stored.
		modType = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
		// With readAgain set to false, defaults from the pref XML are written only if they have
		// never been applied.
		PreferenceManager.setDefaultValues(this, R.xml.pref, false);  
		AppCompatDelegate.setDefaultNightMode(modType);
		
   		// Reference        
   		Bundle extras = getIntent().getExtras();
   		if(extras !=null)
   		    reference =  extras.getString("Ref"); 
   		   		   		
   		// Analytics
   		if (InterstitialAdManager.getInstance(MainActivity.this).tracker != null)
   			InterstitialAdManager.getInstance(MainActivity.this).tracker.setScreenName("Home");	
  		
  		// Count launches coming from the splash screen
   		if (BibleUtils.isNetworkConnected(getApplicationContext()) && reference != null && reference.equals("Splash")) {
   			// Only online launches coming from the splash are counted, and the rate prompt appears
   			// on the 2nd, 4th, 6th, 9th, 12th and 15th of them; for example, a third counted
   			// launch gives runCount 3 and no prompt, and nothing prompts after 15.
   			++runCount;
   			if (runCount == 2 || runCount == 4 || runCount == 6 || runCount == 9 || runCount == 12 || runCount == 15)
   		    	BibleUtils.showRatePrompt(MainActivity.this); 		
   		}
   		// The count is written on every onCreate, even when it did not change.
   		preferences.edit().putInt("numRun", runCount).apply();
        
   		// ToolBar
		ActionBar bar = getSupportActionBar();
		
		// The custom toolbar view replaces the default title, and toolbarTitle is assigned only
		// inside this block.
		if (bar != null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate( R.layout.toolbar, null);
			toolbarTitle = view.findViewById(R.id.toolbar_title);
			bar.setDisplayShowTitleEnabled(false);
			bar.setCustomView(view);
			bar.setDisplayShowCustomEnabled(true);
			toolbarTitle.setText(getResources().getString(R.string.title));
		}			
		
   		// GridView
    	bookList = findViewById(R.id.librosList);
    	
    	// The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
    	bookAdapter = new CursorListAdapter(this, R.layout.list_books, null, fromColumns, toViews) {
    	    @Override
    	    public View getView(int position, View convertView, ViewGroup parent) {
    	        View row = super.getView(position, convertView, parent);
    	    	TextView libroId = row.findViewById(R.id.libro_id);
    			TextView libroName = row.findViewById(R.id.libro_name);
    			ImageView libroImage = row.findViewById(R.id.book);
    			
    			// The id text comes from the "_id" column, and parseInt throws if it is not
    			// numeric.
    			int bookId = Integer.parseInt(libroId.getText().toString());
    			
    			// Names are stored encoded and are decrypted with textKey each time a row is
    			// bound.
    			libroName.setText(BibleUtils.decryptRc4(libroName.getText().toString(), textKey));
    			// Both branches set the colour filter because rows are recycled; leaving out the
    			// else would let the highlight stick to reused rows.
    			if (bookId == lastBook) {
    		    	bookList.setItemChecked(position, true);
    		    	libroImage.setColorFilter(getResources().getColor(R.color.colorDarkGray));
    			} else 
		    		libroImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
    	        return row;
    	    }
    	}; 
    	
    	bookList.setAdapter(bookAdapter); 
		
   		// Zero means no book has been opened yet. post defers the scroll until the grid has been
   		// laid out, and the target is lastBook minus 2, so lastBook 10 scrolls to position 8.
   		if (lastBook != 0) { 		   			
   			bookList.post(new Runnable() {
			    @Override
			    public void run() {
   					bookList.setSelection(lastBook-2);
			    }
			});
    	} 
		
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view,	int position, long id) {
				// Id and name are read back from the row's text views, so the name passed on is
				// the decrypted one set in getView.
				selectedBookId = view.findViewById(R.id.libro_id);
				Integer bookId = Integer.valueOf(selectedBookId.getText().toString());
				selectedBookName = view.findViewById(R.id.libro_name);
				String bookName = selectedBookName.getText().toString();
				
				SharedPreferences.Editor editor = preferences.edit();
	    		// Saving lastBook here is what lets getView highlight this book and onCreate
	    		// scroll to it on the next start.
	    		editor.putInt("lastBook", bookId);
				editor.apply();
				view.setSelected(true);
				
				Intent intent = new Intent(MainActivity.this, Chapters.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Chapters receives the numeric book id as "Book" and the display name as
				// "BookName".
				intent.putExtra("Book", bookId);
		        intent.putExtra("BookName", bookName);
		        startActivity(intent);
			}
		});
		
		toolbarTitle.setOnClickListener(new View.OnClickListener() {
			@Override
	            public void onClick(View v) {
				// A title tap logs an event and shows the rate prompt.
				InterstitialAdManager.getInstance(MainActivity.this).trackEvent("Home title", "Click", "Play");
        		BibleUtils.showRatePrompt(MainActivity.this); 
	            	}
				});
         	}
    
	// Create activity menu			
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same menu, so the home items and overflow
        // items appear together.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        getMenuInflater().inflate(R.menu.overflow_menu, menu);
        MenuItem night = menu.findItem(R.id.menu_night);
        MenuItem notes = menu.findItem(R.id.notes);
        // In night mode the toggle item shows the day label; notes are hidden when the notary
        // resource is "0".
        if (modType == AppCompatDelegate.MODE_NIGHT_YES)
        	night.setTitle(getResources().getString(R.string.menu_day));
        if(getResources().getString(R.string.notary).equals("0"))
         	notes.setVisible(false);
		return true;
	}
		
	// Activity menu options
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every branch, including unknown items, falls through to return true, so the item is
	    // always reported as handled.
	    switch (item.getItemId()) {
	    	case R.id.menu_more:
    			InterstitialAdManager.getInstance(MainActivity.this).trackEvent("Home menu", "Click", "More apps");
    			Intent i = new Intent(Intent.ACTION_VIEW);
   		        i.setData(Uri.parse(MainActivity.this.getResources().getString(R.string.exit_url)));
   		        startActivity(i);    			
   		        break;
	    	case R.id.notes:
	    		Intent intentNotes = new Intent(this, Notes.class);
	    		intentNotes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(intentNotes);
	    		break;
		    case R.id.favorites:
		    	Intent intent = new Intent(MainActivity.this, Favorites.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MainActivity.this.startActivity(intent);
				break;
		    case R.id.menu_settings:
		    	InterstitialAdManager.getInstance(MainActivity.this).trackEvent("Home menu", "Click", "Settings");
		    	Intent intentSettings = new Intent(MainActivity.this, Settings.class);
		    	intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	MainActivity.this.startActivity(intentSettings);
		    	break;
		    case R.id.menu_share:
		    	InterstitialAdManager.getInstance(MainActivity.this).trackEvent("Home menu", "Click", "Share app");
		    	Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
				// The share text ends with a store page address built from this app's package
				// name.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.menu_share)));
		    	break;
			case R.id.menu_rateus:
				InterstitialAdManager.getInstance(MainActivity.this).trackEvent("Home menu", "Click", "Rate Us");
				Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				// The market scheme opens this package's page in an installed store app.
				rateIntent.setData(Uri.parse("market://details?id="
						+ getPackageName()));
				startActivity(rateIntent);
				break;
			case R.id.menu_feedback:
				InterstitialAdManager.getInstance(MainActivity.this).trackEvent("Home menu", "Click", "Feedback");
				Intent e = new Intent(Intent.ACTION_SEND);
				e.putExtra(
						Intent.EXTRA_EMAIL,
						new String[] { MainActivity.this.getResources().getString(
								R.string.email) });
				e.putExtra(
						Intent.EXTRA_SUBJECT,
						MainActivity.this.getResources().getString(R.string.feedback_title)
								+ ": " + getPackageName());
				// The message/rfc822 type limits the chooser to apps that handle email messages.
				e.setType("message/rfc822");
				startActivity(Intent.createChooser(
						e, MainActivity.this.getResources().getString(
								R.string.feedback_client)));
				break;
			case R.id.menu_night:
				InterstitialAdManager.getInstance(MainActivity.this).trackEvent("Home menu", "Click", "Night");
				// Night switches to day, and day switches to night. Any other stored value
				// resets to day.
				if (modType == AppCompatDelegate.MODE_NIGHT_YES) { // Night
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					modType = AppCompatDelegate.MODE_NIGHT_NO;
					} else if (modType == AppCompatDelegate.MODE_NIGHT_NO) { // Day
						AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
						modType = AppCompatDelegate.MODE_NIGHT_YES;
						} else {
							AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
							modType = AppCompatDelegate.MODE_NIGHT_NO;
							}
					// The new mode is saved before recreate so that the next onCreate reads it and
					// applies it.
					preferences.edit().putInt("modType", modType).apply();
					recreate();
					break;	
		    default:
		    	break;
	    }
	    return true;
	}
	
   	@Override
   	public void onResume() {
   		// Only delegates to the superclass.
   		super.onResume();
   	}
   	
	@Override 
    public void onDestroy() {
        // Facebook app events are deactivated here and also in onPause.
        AppEventsLogger.deactivateApp(this);
        super.onDestroy();
 	}
	
	@Override
    public void onPause(){ 
		AppEventsLogger.deactivateApp(this);
      	super.onPause();
    }
}
