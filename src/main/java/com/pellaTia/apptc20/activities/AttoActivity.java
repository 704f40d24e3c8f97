/*
 * Plays a talk's audio stream and shows the slide image that matches the playback time. onCreate
 * loads header and sponsor images, then fetches an XML plist describing the talk. init parses the
 * plist into slide entries and four info strings, and downloadAllSlides fetches the slides one
 * after another into the timeSlide map. displayInfo sets the speaker and title and prepares the
 * MediaPlayer. onPrepared starts playback and a 200 ms scheduled task that posts to a main-thread
 * Handler, which calls mediaPlayerMonitor to move the seek bar, the clock and the slide. onStop
 * deletes the plist and the slides.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AttoActivity extends Activity implements View.OnClickListener, MediaPlayer.OnPreparedListener , SeekBar.OnSeekBarChangeListener{

	public static final String URL = "http://www.eventportal.example/tcplusdocs/";
	public static final String INFO_URL = "http://www.eventportal.example/ios/v4/tc_dr.asp?id=";
	private String idEvento;
	private MediaPlayer mediaPlayer;
	private File currentSlide;
	private long currentPos;
	
	private SeekBar progressBar;
	private ImageView slideView;
	private TextView slideNTxt ;
	private TextView timeTxt;
	
	private ScheduledExecutorService playbackObserver;
	private Monitorhandler monitorHandler;
	private SharedPreferences prefs;
	private int verdone;

	private String first,second,third,fourth;
	private int start=0;

	private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
	private ImageView sponsor ;
	private Handler timerSponsorHandler;
	private Runnable timerSponsorRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Picks the compact layout when the "device" extra contains PHONE.
		if(this.getIntent().getStringExtra("device").contains("PHONE"))
			setContentView(R.layout.activity_player_small);
		else
			setContentView(R.layout.activity_player);

		getActionBar().hide();
		currentSlide = new File(getFilesDir().getAbsolutePath()+ File.separator + idEvento +File.separator+"slides");

		prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The accent colour is read under a per-event key, then the shared MULTI key, then the
		// system light background colour. It tints the close text, the seek bar and the player
		// buttons.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
		ImageView banner = (ImageView)findViewById(R.id.header);
		sponsor = (ImageView)findViewById(R.id.sponsor); 
		if(sponsor != null && banner != null){
			new FileFinder(this){
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (result != null) {
						try {
							WauXMLDomParser wxdp = new WauXMLDomParser(new FileInputStream(result));
							// Passes in the same sponsorList that the rotation runnable below
							// reads.
							ContainerActivity.impostaImmaginiBanner(wxdp, AttoActivity.this, idEvento, banner, sponsorList);
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}
				}
			}.execute("HOME");
			// The runnable is only posted from onResume. After that it reposts itself every 10 s,
			// and onPause removes it.
			timerSponsorHandler = new Handler();
			timerSponsorRunnable = new Runnable() {
				@Override
				public void run() {
					int num = sponsorList.size();
					if(num!=0){
						sponsor.setImageBitmap(sponsorList.get(start));
						// Cycles through the images, e.g. with 3 sponsors start goes 0→1→2→0, one
						// step every 10 s.
						start = (start+1)%num;
					}
					// Reposts even while the list is empty, so sponsors that arrive later start
					// rotating without a restart.
					timerSponsorHandler.postDelayed(this, 10000);
				}
			};

		}

		try {
			TextView v = ((TextView)findViewById(R.id.player_control_header).findViewById(R.id.player_close_btn));
			v.setTextColor(verdone);
			v.setOnClickListener(this);
			// These tags drive the switch in onClick: 0 closes the screen and 1 toggles the
			// control bars.
			v.setTag(0);
			View iv = findViewById(R.id.player_slide_img);
			iv.setOnClickListener(this);
			iv.setTag(1);

			getActionBar().hide();
		} catch (NullPointerException e) {
			ContainerActivity.handleException(e);
		}

		try {
			String serialNumber=prefs.getString("serialNumber"," ");

			new FileFinder(this){
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					String errore ="tempiRelazione File does not exists!";
					try {
						if( result!= null && !errore.equals(result)){
							Log.w("GIULIO", "Scaricata plist relazione");
							init(result);
						}
						else {
							Log.w("GIULIO", "ERRORE RELAZIONE");
							AlertDialog.Builder builder = new AlertDialog.Builder(AttoActivity.this);
							builder.setMessage(R.string.errore_download)
							.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.cancel();
									finish();
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						}

					} catch (final XmlPullParserException xmlpe) {
						xmlpe.printStackTrace();
					} catch (final IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}.execute(getFilesDir().getAbsolutePath()+File.separator+"audioTemp.xml", INFO_URL+getIntent().getStringExtra("idRelazioneOld")+"&s="+serialNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the main thread every 200 ms while playing. e.g. pos 125400 ms gives secs 125, mins
	 * 2, secs 5, shown as "02:05".
	 */
	protected void mediaPlayerMonitor() {

		if(mediaPlayer!= null && mediaPlayer.isPlaying()){
			int pos = mediaPlayer.getCurrentPosition();
			progressBar.setProgress(pos);
			int secs = pos/1000;
			int mins = secs/60;
			secs = secs % 60;
			timeTxt.setText(new StringBuilder().append(mins<10 ? "0":"").append(mins).append(":").append(secs<10 ? "0":"").append(secs).toString());
			// Keys are whole seconds, so with keys 0, 30 and 75 and pos 50000 the lookup of 50
			// returns the slide at 30. Before the first key, nothing changes.
			Map.Entry<Long,File> floorEntry = timeSlide.floorEntry(Long.valueOf(pos)/1000);

			if(floorEntry!=null){
				File slide =floorEntry.getValue();
				if(slide!=null && !slide.equals(currentSlide)){
					// currentPos records the current second, and prevSlide and nextSlide look up
					// neighbouring keys from it.
					currentPos = Long.valueOf(pos)/1000;
					synchronized (currentSlide) {
						currentSlide = slide;	
					}
					slideView.setImageBitmap(BitmapFactory.decodeFile(slide.getAbsolutePath()));
					slideNTxt.setText(Html.fromHtml(slide.getName()).toString());
				}
			}	
		}
	}

	/**
	 * Reads the fixed audioTemp.xml path, the same path the finder in onCreate was given, not the
	 * file argument.
	 */
	protected void init(File file) throws XmlPullParserException, IOException {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		slideView = (ImageView)findViewById(R.id.player_slide_img);
		progressBar = (SeekBar) findViewById(R.id.player_seek_bar);
		progressBar.setOnSeekBarChangeListener(this);

		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar));
		Drawable thumb = getResources().getDrawable(android.R.drawable.radiobutton_off_background);
		thumb.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
		progressBar.setThumb(thumb);

		ImageView play = (ImageView) findViewById(R.id.player_play_btn);
		ImageView back = (ImageView)findViewById(R.id.player_back_btn);
		ImageView next = (ImageView)findViewById(R.id.player_next_btn);

		play.getDrawable().setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		back.getDrawable().setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		next.getDrawable().setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);

		LayerDrawable ld = (LayerDrawable) progressBar.getProgressDrawable();
		ClipDrawable d1 = (ClipDrawable) ld.findDrawableByLayerId(R.id.progressshape);
		d1.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);

		slideNTxt = (TextView) findViewById(R.id.player_slide_n_txt);
		timeTxt = (TextView) findViewById(R.id.player_time_txt);

		// nArray counts <array> start tags. Strings in the second array are slide entries, and the
		// first four strings in the third array are first to fourth.
		int nArray=0,nString=0;
		final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		File f = new File(getFilesDir().getAbsolutePath()+File.separator+"audioTemp.xml");
		BufferedReader br =  new BufferedReader(new FileReader(f));
		// the first four lines of the plist are skipped before parsing
		br.readLine();br.readLine();br.readLine();br.readLine();
		parser.setInput(br);
		for (int evtType = parser.getEventType(); evtType != XmlPullParser.END_DOCUMENT; evtType = parser.next()) {
			if (parser.getEventType() == XmlPullParser.START_TAG ) {
				String tagName = parser.getName();
				if(tagName.equals("array"))
				{
					++nArray;
					if(nArray == 2)
						nString=0;					
				}
				else if(tagName.equals("string"))
				{
					// Advances the parser from the <string> start tag to its text event before
					// reading it.
					for (evtType = parser.getEventType(); evtType != XmlPullParser.TEXT; evtType = parser.next());
					if(nArray ==2)
					{ 
						// Each entry is split on "-": index 0 is the slide file name and index 1
						// is its start time in milliseconds.
						String[] strAr = parser.getText().split("\\-");
						tempsList.add(strAr);
					}
					else if(nArray == 3)
					{
						switch(++nString)
						{
						case 1: first = parser.getText(); 
						break;
						case 2: second = parser.getText();
						break;
						case 3: third = parser.getText();
						break;
						case 4: fourth = parser.getText();
						break;
						}	
					}
				}
			}
		}
		br.close();
		// The downloads chain asynchronously, so displayInfo starts preparing audio while slides
		// may still be arriving.
		downloadAllSlides(0);
		displayInfo();
	}

	/**
	 * Fetches one slide per call and recurses from the callback, so downloads run one at a time in
	 * plist order.
	 */
	private void downloadAllSlides(int slideScaricate){
		// The chain stops after the last entry, or once onStop has deleted the plist.
		if(slideScaricate< tempsList.size() && new File(getFilesDir().getAbsolutePath()+File.separator+"audioTemp.xml").exists() ){
			final String[] strAr = tempsList.get(slideScaricate);
			String slidesPath = getFilesDir().getAbsolutePath() +File.separator+idEvento+File.separator+"slides";
			// Entries whose name resolves outside the slides folder are skipped without a
			// download.
			if(!isInsideFolder(new File(slidesPath), new File(slidesPath+File.separator+strAr[0]))){
				downloadAllSlides(slideScaricate+1);
				return;
			}

			new FileFinder(this){
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					Log.i("SLIDE SCARICATA",String.valueOf(result));
					if(result!=null){
						// Stored under its start second, e.g. "x-45000" gives key 45. A failed
						// download adds no key, so the previous slide stays on screen through that
						// span.
						timeSlide.put(Long.parseLong(strAr[1])/1000, result);
					}
					downloadAllSlides(slideScaricate+1);
				}
			}.execute(slidesPath+File.separator+strAr[0],URL+first+strAr[0]+".jpg");
		}
	}

	private boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator rejects the folder itself and siblings such as "slides2".
			// e.g. "../x" resolves outside /…/slides and returns false.
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void displayInfo() {
		// The speaker image loads only when a "url" extra is present, saved to the "path" extra.
		String imgUrl = getIntent().getStringExtra("url");
		String path = getIntent().getStringExtra("path");
		if(imgUrl != null){
			new FileFinder(this){
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					Log.i(this.getClass().toString(), "Inserimento immagine relatore");
					if(result!=null){
						Bitmap myBitmap;
						ImageView relatoreImg = (ImageView)findViewById(R.id.player_speaker_img);
						myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());	
						relatoreImg.setImageBitmap(myBitmap);
					}
				}
			}.execute(path,imgUrl);			
		}
		((TextView)findViewById(R.id.player_speaker_nome)).setText(Html.fromHtml(third).toString());
		((TextView)findViewById(R.id.player_title)).setText(Html.fromHtml(fourth).toString());

		try {
			// The audio URL shares the first prefix with the slide URLs, followed by second and
			// "_a.mp3".
			mediaPlayer.setDataSource(URL + first+second+"_a.mp3");
			// prepareAsync buffers the stream in the background, and onPrepared then starts
			// playback, the slide timer and the polling.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.w("GIULIO","pronto MP3");
		// Shows the slide keyed at second 0 if it has downloaded. Otherwise the monitor shows it
		// once it is in the map.
		File slide = timeSlide.get(0L);
		if(slide != null){
			synchronized (currentSlide) {
				currentSlide = slide;	
			}
			currentPos = 0;
			slideView.setImageBitmap(BitmapFactory.decodeFile(slide.getAbsolutePath()));
			slideNTxt.setText(Html.fromHtml(slide.getName()).toString());
		}
		// The max is the duration in ms, matching the millisecond progress set by the monitor and
		// the seek.
		progressBar.setMax(mediaPlayer.getDuration());
		Drawable pause = getResources().getDrawable(R.drawable.pause);
		pause.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		((ImageButton)findViewById(R.id.player_play_btn)).setImageDrawable(pause);
		mediaPlayer.start();
		// Created here on the main thread, so its messages are handled on the UI thread, where the
		// views may be touched.
		monitorHandler = new Monitorhandler();
		startPlaybackObserver();
	}

	private void startPlaybackObserver() {
		playbackObserver = Executors.newScheduledThreadPool(1);
		// Fixed-delay polling starts 200 ms after the call. The executor thread only posts
		// messages and never touches views.
		playbackObserver.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				monitorHandler.sendMessage(monitorHandler.obtainMessage());
			}
		}, 200, 200, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void onPause() {
		if (playbackObserver != null) {
			// Stops polling while hidden. onResume restarts it only if onPrepared has created it.
			playbackObserver.shutdownNow();
		}
		super.onPause();
		if(mediaPlayer!= null && mediaPlayer.isPlaying())
			mediaPlayer.pause();
		if(timerSponsorHandler!=null)
			timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
		
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTitle = (TextView) findViewById(titleId);
		abTitle.setTextColor(verdone);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The sponsor rotation restarts from the first image on each resume.
		start=0;
		if(sponsorList.size()!=0)
			sponsor.setImageBitmap(sponsorList.get(start));
		if(timerSponsorHandler!=null)
			timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
		if(playbackObserver != null && playbackObserver.isShutdown())
			startPlaybackObserver();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Seeks only while playing. While paused, a drag moves only the bar, and the monitor snaps
		// it back to the real position once playback resumes.
		if (fromUser && mediaPlayer.isPlaying())
			mediaPlayer.seekTo(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The secondary progress marks where the user released the thumb.
		seekBar.setSecondaryProgress(seekBar.getProgress());
	}

	public void playTouched(View view){
		// The icon is chosen before toggling: a playing player is about to pause, so it gets the
		// play icon.
		Drawable btnDraw = getResources().getDrawable(mediaPlayer.isPlaying()? R.drawable.play:R.drawable.pause) ;
		btnDraw.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		ImageButton btn = (ImageButton) view;
		if(mediaPlayer.isPlaying() )
			mediaPlayer.pause();
		else
			mediaPlayer.start();
		btn.setImageDrawable(btnDraw);
	}

	public void prevSlide(View view){
		Log.i("Scorri slide","Premuto pulsante slide precedente");
		// With keys 0, 30 and 75 and currentPos 75, floorKey gives 75 and lowerKey gives 30, so
		// playback seeks to 30000 ms.
		Long nextPos = timeSlide.floorKey(currentPos);
		Long nextPos1 = nextPos == null ? null : timeSlide.lowerKey(nextPos);
		if(nextPos1 != null && mediaPlayer.isPlaying()){
			mediaPlayer.seekTo(Integer.valueOf(nextPos1.toString())*1000);
		}
	}
	
	public void nextSlide(View view){
		Log.i("Scorri slide","Premuto pulsante slide successiva");
		// With currentPos 75 and no higher key, nothing happens.
		Long nextPos = timeSlide.higherKey(currentPos);
		if(nextPos != null && mediaPlayer.isPlaying()){
			mediaPlayer.seekTo(Integer.valueOf(nextPos.toString())*1000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playbackObserver != null) {
			playbackObserver.shutdownNow();
		}
		// Deleting the plist also ends any pending downloadAllSlides chain at its next step.
		File xml = new File(getFilesDir().getAbsolutePath()+File.separator+"audioTemp.xml");
		xml.delete();
		File dir =  new File(getFilesDir().getAbsolutePath() +File.separator+idEvento+File.separator+"slides");
		if(dir.isDirectory()){
			String[] children = dir.list();
			// Deletes the slide files first, because the folder is removed only after it is empty.
			for(int i = 0; i< children.length;i++){
				File file = new File(dir,children[i]);
				boolean deleted = file.delete();
				Log.i("CANCELLATO"+file.toString(), String.valueOf(deleted));
			}
			dir.delete();
		}

	}

	@Override
	public void onClick(View v) {
		// Tags come from onCreate: 0 for the close text, 1 for the slide image.
		int tag = (Integer)v.getTag();
		switch(tag){
		case 0:
			finish();
			break;
		case 1:
			showHideControl();
			break;
		default:
			break;
		}
	}

	private void showHideControl() {
		// The header and footer are always shown or hidden together, keyed on the header's
		// visibility.
		if(findViewById(R.id.player_control_header).getVisibility()==View.VISIBLE){
			findViewById(R.id.player_control_header).setVisibility(View.GONE);
			findViewById(R.id.player_control_footer).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.player_control_header).setVisibility(View.VISIBLE);
			findViewById(R.id.player_control_footer).setVisibility(View.VISIBLE);

		}
	}

	@SuppressLint("HandlerLeak") 
	private class Monitorhandler extends Handler {
		public void handleMessage(Message msg) {
			mediaPlayerMonitor();
		}
	};
	/**
	 * Slide entries from the plist, each a name and a millisecond time, in document order.
	 */
	private ArrayList<String[]> tempsList = new ArrayList<String[]>();
	/**
	 * Maps a slide's start second to its downloaded file. Sorted keys allow the floor, lower and
	 * higher lookups.
	 */
	private TreeMap<Long, File> timeSlide = new TreeMap<Long, File>();
	@Override
	protected void onDestroy() {
		// Stops the polling before the player is released, so no later monitor tick finds it.
		if(playbackObserver != null)
			playbackObserver.shutdown();
		if(mediaPlayer!= null ){
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}


}
