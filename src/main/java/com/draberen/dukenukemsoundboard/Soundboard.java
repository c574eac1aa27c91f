/*
 * Plays short sound clips from a grid of buttons and lets the user save any clip as a ringtone,
 * notification or alarm file. On creation a Task shows a loading dialog and runs startupEvents on
 * the main thread, which fills the button-to-sound map and wires each button's click listener and
 * context menu. Taps go through btnListener, which keeps a single MediaPlayer in mp so that a new
 * clip replaces the one playing. Long presses open a context menu whose choice reaches saveAs,
 * which copies the raw resource to a folder picked by the menu title and registers it with the
 * media store.
 */
package com.draberen.dukenukemsoundboard;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Soundboard extends Activity {
	/**
	 * Used both in each saved file's name and as its media title and artist.
	 */
	private static final String SoundBoardName = "DukeNukem";
	/**
	 * The task started in onCreate is not stored here.
	 */
	public Task mTask;
	/**
	 * Maps a running 1-based index to a raw resource id; addSound fills it and the shown code
	 * never reads it.
	 */
	public Map<Integer, Integer> mSoundPoolMap;
	/**
	 * Holds at most one player at a time, since each button click releases the previous one before
	 * creating the next.
	 */
	public MediaPlayer mp;
	Dialog popupDialog = null;
	public int i = 0;
	ProgressDialog progressDialog;
	/**
	 * Maps button view id to raw resource id; insertion order is kept, so the loop in
	 * startupEvents visits buttons in the order of the put calls below.
	 */
	Map<Integer, Integer> hm = new LinkedHashMap<Integer, Integer>();
	/**
	 * Only onContextItemSelected uses this, as a holder before unboxing.
	 */
	Object rawSoundValue = null;
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The dialog shown by Task is created in Task's field initialisers, on the main thread,
        // since onCreate runs there.
        new Task().execute();
		popupDialog = new Dialog(this);
    }

    @Override
    protected void onDestroy() {
        // The last player is released with the activity.
        if(mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    public void startupEvents() {
        // A fresh map is made on each call, but the counter i is a field, so a second call would
        // number entries from where the first stopped.
        mSoundPoolMap = new HashMap<Integer, Integer>();
        
        hm.put(R.id.aaahhh,R.raw.aaahhh);
        hm.put(R.id.aaahmuchbetter,R.raw.aaahmuchbetter);
        hm.put(R.id.andicannotlie,R.raw.andicannotlie);
        hm.put(R.id.bitchin,R.raw.bitchin);
        hm.put(R.id.blowitoutyourass,R.raw.blowitoutyourass);
        hm.put(R.id.breakaboomhandle,R.raw.breakaboomhandle);
        hm.put(R.id.comegetsome,R.raw.comegetsome);
        hm.put(R.id.comeon,R.raw.comeon);
        hm.put(R.id.damnimgood,R.raw.damnimgood);
        hm.put(R.id.damnimlookinggood,R.raw.damnimlookinggood);
        hm.put(R.id.damnthatwasannoying,R.raw.damnthatwasannoying);
        hm.put(R.id.damnyourugly,R.raw.damnyourugly);
        hm.put(R.id.dieyousonofabitch,R.raw.dieyousonofabitch);
        hm.put(R.id.donthavetimetoplay,R.raw.donthavetimetoplay);
        hm.put(R.id.eatshitanddie,R.raw.eatshitanddie);
        hm.put(R.id.equalopportunityasskicker,R.raw.equalopportunityasskicker);
        hm.put(R.id.gameover,R.raw.gameover);
        hm.put(R.id.getbacktoworkyouslacker,R.raw.getbacktoworkyouslacker);
        hm.put(R.id.getthatcrapouttahere,R.raw.getthatcrapouttahere);
        hm.put(R.id.goaheadmakemyday,R.raw.goaheadmakemyday);
        hm.put(R.id.gonnaripemanewone,R.raw.gonnaripemanewone);
        hm.put(R.id.hailtothekingbaby,R.raw.hailtothekingbaby);
        hm.put(R.id.hellitsmyway,R.raw.hellitsmyway);
        hm.put(R.id.hmmm,R.raw.hmmm);
        hm.put(R.id.hmmmm,R.raw.hmmmm);
        hm.put(R.id.hmmmmykindaparty,R.raw.hmmmmykindaparty);
        hm.put(R.id.holycow,R.raw.holycow);
        hm.put(R.id.holyshit,R.raw.holyshit);
        hm.put(R.id.iaintafraidofno,R.raw.iaintafraidofno);
        hm.put(R.id.ilikebigguns,R.raw.ilikebigguns);
        hm.put(R.id.illbereadyformoreaction,R.raw.illbereadyformoreaction);
        hm.put(R.id.illripyourheadoff,R.raw.illripyourheadoff);
        hm.put(R.id.imdukenukem,R.raw.imdukenukem);
        hm.put(R.id.imgonnakickyourassbitch,R.raw.imgonnakickyourassbitch);
        hm.put(R.id.ithinkillclimbaboard,R.raw.ithinkillclimbaboard);
        hm.put(R.id.ithurtstobeyou,R.raw.ithurtstobeyou);
        hm.put(R.id.itsmywayor,R.raw.itsmywayor);
        hm.put(R.id.ivegotballsofsteel,R.raw.ivegotballsofsteel);
        hm.put(R.id.killme,R.raw.killme);
        hm.put(R.id.letgodsortthemout,R.raw.letgodsortthemout);
        hm.put(R.id.letsrock,R.raw.letsrock);
        hm.put(R.id.lookslikeihavethegun,R.raw.lookslikeihavethegun);
        hm.put(R.id.me,R.raw.me);
        hm.put(R.id.mygunsbiggerthanyours,R.raw.mygunsbiggerthanyours);
        hm.put(R.id.mynamesdukenukem,R.raw.mynamesdukenukem);
        hm.put(R.id.nobodyjackswithourindependance,R.raw.nobodyjackswithourindependance);
        hm.put(R.id.nobodymesseswithmymeat,R.raw.nobodymesseswithmymeat);
        hm.put(R.id.nowayimeatingthisshit,R.raw.nowayimeatingthisshit);
        hm.put(R.id.nowimreallypissedoff,R.raw.nowimreallypissedoff);
        hm.put(R.id.nowthisisaforcetobereckonedwith,R.raw.nowthisisaforcetobereckonedwith);
        hm.put(R.id.ooohineededthat,R.raw.ooohineededthat);
        hm.put(R.id.ooohthatsgottahurt,R.raw.ooohthatsgottahurt);
        hm.put(R.id.quitwastingmytime,R.raw.quitwastingmytime);
        hm.put(R.id.sayhellotomylittlefriend,R.raw.sayhellotomylittlefriend);
        hm.put(R.id.seeyouinhell,R.raw.seeyouinhell);
        hm.put(R.id.shakeitbaby,R.raw.shakeitbaby);
        hm.put(R.id.shithappens,R.raw.shithappens);
        hm.put(R.id.somethingsmellsrottenaroundhere,R.raw.somethingsmellsrottenaroundhere);
        hm.put(R.id.sonofabitch,R.raw.sonofabitch);
        hm.put(R.id.ssshhh,R.raw.ssshhh);
        hm.put(R.id.suckitdown,R.raw.suckitdown);
        hm.put(R.id.thesecondtimetheyshotupmyride,R.raw.thesecondtimetheyshotupmyride);
        hm.put(R.id.thisisktit,R.raw.thisisktit);
        hm.put(R.id.thisreallypissesmeoff,R.raw.thisreallypissesmeoff);
        hm.put(R.id.thissucks,R.raw.thissucks);
        hm.put(R.id.timeformetogopostal,R.raw.timeformetogopostal);
        hm.put(R.id.timetoabortyourspecies,R.raw.timetoabortyourspecies);
        hm.put(R.id.timetokickassandchewbubblegum,R.raw.timetokickassandchewbubblegum);
        hm.put(R.id.wasted,R.raw.wasted);
        hm.put(R.id.wemeetagaindrjones,R.raw.wemeetagaindrjones);
        hm.put(R.id.what,R.raw.what);
        hm.put(R.id.whatsthedifference,R.raw.whatsthedifference);
        hm.put(R.id.whattheresonlyoneofyou,R.raw.whattheresonlyoneofyou);
        hm.put(R.id.whereisit,R.raw.whereisit);
        hm.put(R.id.whistling,R.raw.whistling);
        hm.put(R.id.whoa,R.raw.whoa);
        hm.put(R.id.whowantssome,R.raw.whowantssome);
        hm.put(R.id.yeahpieceofcake,R.raw.yeahpieceofcake);
        hm.put(R.id.yippiehieey,R.raw.yippiehieey);
        hm.put(R.id.you,R.raw.you);
        hm.put(R.id.youguysuck,R.raw.youguysuck);
        hm.put(R.id.youraninspiration,R.raw.youraninspiration);
        hm.put(R.id.yourfaceyourasswhatsthedifference,R.raw.yourfaceyourasswhatsthedifference);
        hm.put(R.id.yourgonnadieforthat,R.raw.yourgonnadieforthat);
        hm.put(R.id.yourpissingmeoff,R.raw.yourpissingmeoff);
        hm.put(R.id.yousonofabitch,R.raw.yousonofabitch);
        hm.put(R.id.youtalkingtome,R.raw.youtalkingtome);
        hm.put(R.id.youwannadance,R.raw.youwannadance);

        // Obtain an Iterator for the map keys
        Set<Integer> keys = hm.keySet();
        Iterator<Integer> itr = keys.iterator();

        // For each key, look up the sound and wire up its button
        while (itr.hasNext()) {
            // The counter is raised before addSound, so the first button gets index 1, the second
            // 2, and so on.
            i++;
            int buttonId = itr.next();
            // The tag holds the raw resource id as a decimal string; btnListener parses it back to
            // an int to create the player.
            String keyValue = hm.get(buttonId).toString();
            int keyVal = Integer.parseInt(keyValue);
            addSound(i, keyVal);
            
            // Get button by ID so as to set Onclick listener and context menu
            final Button soundButton = (Button) findViewById(buttonId);
            soundButton.setTag(keyValue);
            soundButton.setOnClickListener(btnListener);
            // Registering the button makes a long press call onCreateContextMenu with that button
            // as v.
            registerForContextMenu(soundButton);
        }
        
        LinearLayout mainImage = (LinearLayout)findViewById(R.id.mainImage);
        mainImage.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		// Stop active sound from playing
			if(mp != null) {
				// The player is only stopped, not released; it stays in mp until the next button
				// click releases it or the activity is destroyed.
				mp.stop(); 	
			}
		}});
	}
    
	public void addSound(int Index, int SoundID) {
		mSoundPoolMap.put(Index, SoundID);
	}
	
    View.OnClickListener btnListener = new View.OnClickListener() {	
		// Handle clicks for sound buttons
		public void onClick(View v) {
            // Reads the resource id that startupEvents stored as the tag.
            String buttonTag = v.getTag().toString();
			int viewTag = Integer.parseInt(buttonTag);
			if(mp != null) {
				// The previous player is reset and released first, so two clips never play
				// together and its resources are freed.
				mp.reset();
				mp.release();
			}
			mp = MediaPlayer.create(getBaseContext(), viewTag);
			mp.start();
		}
	};
	
	// Sets up the sound buttons in the background while a loading dialog is shown
	public class Task extends AsyncTask<Void, Void, Void> {
		/**
		 * Keeps a reference to the enclosing activity, used from the background method to reach
		 * the main thread.
		 */
		private Soundboard activity = Soundboard.this;   
		/**
		 * Built when the Task is constructed, so the activity must already exist; onCreate
		 * satisfies this.
		 */
		private ProgressDialog myDialog = new ProgressDialog(Soundboard.this);
		@Override  
		protected void onPreExecute() {
        	myDialog.setMessage("Loading....");
        	myDialog.setIndeterminate(true);
        	myDialog.setCancelable(false);
        	// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
        	myDialog.show();
    	}
		@Override
		protected Void doInBackground(Void... unused){
			// Views may only be changed on the main thread, so the setup is posted there. It runs
			// before onPostExecute dismisses the dialog; a failure is logged and shown.
			activity.runOnUiThread(new Runnable() {
			public void run() {
			try {
				activity.startupEvents();
			} 
			catch(Exception e) {
				Log.v("err",e.toString());
				Toast.makeText(activity, "Sounds could not be loaded.", Toast.LENGTH_SHORT).show();
			}
			}});
			return null;
		}
		@Override 
		protected void onPostExecute(Void unused) {
			myDialog.dismiss();
		}
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Save sound as...");
		// All four items share the button's view id as item id, so onContextItemSelected finds the
		// button by id and tells the choices apart by title.
		menu.add(0, v.getId(), 0, "Save as Ringtone");
		menu.add(0, v.getId(), 0, "Save as Notification");
		menu.add(0, v.getId(), 0, "Save as Alarm");
		menu.add(0, v.getId(), 0, "Cancel");
	}
	
    //Context Menu to Save Sound :-)
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	// The item id is the view id of the long-pressed button, as set in onCreateContextMenu.
    	Button theButton = (Button)findViewById(item.getItemId());
    	// The button's visible label becomes the saved file's name, before the " - DukeNukem.ogg"
    	// suffix.
    	String ButtonText = theButton.getText().toString();
		if (item.getTitle()=="Cancel"){}
		else {
			// Looks up the raw resource for the button from the same map startupEvents filled.
			rawSoundValue = hm.get(item.getItemId());
            int rawSound = (Integer) rawSoundValue;
			String selectedOption = item.getTitle().toString();
			boolean saveOperation = saveAs(rawSound, ButtonText, selectedOption);
			if(saveOperation)
			{
				Toast.makeText(this, "Sound saved.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, "Sound could not be saved.", Toast.LENGTH_SHORT).show();
			}	
		}
		// Returns true for every item, Cancel included, so the menu event counts as handled here.
		return true;
	}
	
	//This method creates the option menu, which is displayed when the menu key is pressed
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are 0, 1, 4 and 2 in add order, which is also the display order: Help, More
		// Apps, Post Review, Quit.
		menu.add(0, 0, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, 1, 0, "More Apps").setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, 4, 0, "Post Review").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, 2, 0, "Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);	
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
		// Publisher name used to search the market for more apps
		String publisherName = "Sample Publisher";
				
		// Builds a market: search URI for the publisher, used by the More Apps item.
		String url = "market://search?q=pub:\"" + publisherName + "\"";
		
		switch (item.getItemId()) {
		case 0:
			showPopup();
			return true;
		case 1:
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(url));
		    startActivity(i);
			return true;				
		case 2:
			finish();
			return true;
			
		case 4:
			   // Opens the store page for this app by its own package name.
			   String url_review = "market://details?id=" + getPackageName();
			   Intent i_review = new Intent(Intent.ACTION_VIEW);
			   i_review.setData(Uri.parse(url_review));
			   startActivity(i_review);
			   return true;
			   
        }
		// Ids not handled above go to the default handling.
		return super.onOptionsItemSelected(item);
		
    }
	
	public void showPopup() {
		// The same Dialog, made once in onCreate, is reused on each call; its content and button
		// listener are set again each time.
		popupDialog.setContentView(R.layout.popup);
		popupDialog.setTitle("Help");
		popupDialog.setCancelable(true);
		TextView text = (TextView)popupDialog.findViewById(R.id.helpText);
		text.setText(R.string.helpText);
		Button button = (Button)popupDialog.findViewById(R.id.cancelButton);
		button.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			popupDialog.dismiss();
		}});
		popupDialog.show();
	}
	
	/**
	 * Returns true once the file is written; failing to open the output file or write to it
	 * returns false, and onContextItemSelected shows the matching toast.
	 */
	public boolean saveAs(int ressound, String buttonName, String selectedOption) {
		
		String path="";
		InputStream fIn=null;
		byte[] buffer;
		
		try
		{
		// A failure to open the resource is only logged here, and fIn stays null.
		fIn= getBaseContext().getResources().openRawResource(ressound);
		}
		catch (Exception e)
		{
			Log.v("err",e.toString());
		}		
		
		try 
		{				
			// The buffer is sized from available() and filled by a single read, so the whole clip
			// is held in memory before writing.
			buffer= new byte[fIn.available()];
			fIn.read(buffer);
			fIn.close();
			
			// The folder is chosen by the menu title: for example Save as Alarm selects the alarms
			// folder.
			if(selectedOption == "Save as Ringtone")
			{
				path = "/sdcard/media/audio/ringtones/";
			}
			else if(selectedOption == "Save as Notification")
			{
				path = "/sdcard/media/audio/notifications/";
			}
			else if(selectedOption == "Save as Alarm")
			{
				path = "/sdcard/media/audio/alarms/";
			}
		} catch (IOException e) {
			return false;
		}
		
		// With button text "Come get some" and Save as Ringtone this gives
		// /sdcard/media/audio/ringtones/Come get some - DukeNukem.ogg.
		String filename=buttonName +  " - " + SoundBoardName + ".ogg";
		boolean exists = (new File(path)).exists();
		if (!exists) {
			// Creates the folder and any missing parents before the file is opened.
			new File(path).mkdirs();
		}
		
		// The stream is closed by the try, also when the write fails.
		try (FileOutputStream save = new FileOutputStream(path +
			filename)) {
			save.write(buffer);				
			save.flush();
			
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
		}
			// Asks the media scanner to index the new file by its file: URI.
			this.sendBroadcast(new Intent(
			Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
			Uri.parse("file://" + path + filename)));
		
			File soundFile = new File(path, filename);

		    ContentValues values = new ContentValues();
		    values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());	        
		    values.put(MediaStore.MediaColumns.TITLE, SoundBoardName);
		    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
		    values.put(MediaStore.Audio.Media.ARTIST, SoundBoardName);
		    // All three flags are set true whichever option was chosen; only the target folder
		    // differs between options.
		    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		    values.put(MediaStore.Audio.Media.IS_ALARM, true);
		    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		    // Adds a row for the file to the media store table chosen for its path, so the system
		    // can list it among sounds.
		    getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath()), values);
		    
		    return true;   
	}
}
