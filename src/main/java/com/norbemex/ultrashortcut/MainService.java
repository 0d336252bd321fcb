/*
 * Runs as a foreground service that shows a draggable floating icon over other apps and, on tap, a
 * side popup listing saved shortcuts to apps or contacts. A background thread checks
 * Util.GetState2 every TICK and posts GO or REMOVE to mHandler, which adds or removes the icon on
 * the main thread. The icon's offset lives in nMovX and nMovY. It is loaded on each start command
 * and saved when a drag ends and in onDestroy. onDestroy arms a repeating alarm to BootReceiver
 * while the state is still on, and onCreate cancels that alarm. A broadcast with ACTION ends the
 * polling thread and stops the service.
 */
package com.norbemex.ultrashortcut;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MainService extends Service {
	/**
	 * Broadcast action that ApplicationsIntentReceiver listens for; receiving it ends polling and
	 * closes the service.
	 */
	public static final String ACTION = "com.norbemex.ultrashortcut.END";
	/**
	 * Set in onStartCommand and used when saving the icon position, so it is null until the first
	 * start command.
	 */
	public Context ctx = null;

	private Runnable runnable = null;
	/**
	 * First delay and repeat interval of the restart alarm, in milliseconds.
	 */
	private static final int REBOOT_DELAY_TIMER = 10 * 1000;
	Thread thr = null;
	/**
	 * Pause between state checks in the polling thread, in milliseconds.
	 */
	final int TICK = 3000;
	Handler mHandler = null; // 핸들러이벤트
	/**
	 * Message codes handled by mHandler: GO adds the icon, REMOVE takes it away.
	 */
	final int GO = 0;
	final int REMOVE = 1;
	/**
	 * Set by onDestroy and by the ACTION receiver; the polling thread reads it to stop re-adding
	 * the icon and to leave its loop.
	 */
	boolean bForceTerminate = false;
	long lastPressTime;
	boolean mHasDoubleClicked = false;
	@Override
	public void onCreate() {
		super.onCreate();
		// Cancels the restart alarm that an earlier onDestroy may have armed, since the service is
		// running again; any failure is ignored.
		try{unregisterRestartAlarm();}catch (Exception e){}//알람제거
	}
	/**
	 * Created only once, so repeated start commands reuse it. Built on the thread that calls it,
	 * the main thread here, so FloatingTag and removeHead run there.
	 */
	public void SetHandler(){
		if(mHandler!=null)
			return;
		mHandler = new Handler() { // 핸들러
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case GO: {
						FloatingTag();
						break;
					}
					case REMOVE: {
						removeHead();
						break;
					}
				}
			}
		};
	}

	/**
	 * Thread.sleep clears the interrupt flag when it throws, and the exception is swallowed, so an
	 * interrupt during the sleep is not seen by the isInterrupted check; the loop then ends
	 * through bForceTerminate.
	 */
	private void Wait(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}

	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ctx = this;
		boolean flag = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			flag = true;
		}
		// The typed form exists only from Q. The foreground type is passed only from R on; Q gets 0.
		Notification noti = Util.ForegroundyNoti(getApplicationContext(),getString(R.string.app_name),"floating button mode on");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			startForeground(Util.NOTI_ID_FOREGROUND_INFO,noti ,flag ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
		else
			startForeground(Util.NOTI_ID_FOREGROUND_INFO,noti);

		// Must run before the polling thread starts, because that thread posts to mHandler on its
		// first pass.
		SetHandler();
		try{
			// Loaded before the icon is first added so it appears at the saved spot; on failure
			// the defaults 0 and 350 stay.
			MovePos mvPos = Util.LoadDataPos(ctx);
			nMovX =  mvPos.x;
			nMovY = mvPos.y;
			AppListManager.getInstance(getApplicationContext()).LoadApplistData(ctx);
		}catch (Exception e){}
		// Guards against a second polling thread and a second receiver registration when the start
		// command arrives again.
		if (runnable == null) {
			Log.d("PSW", "Service Started");
			registerIntentReceivers();
			runnable = new Runnable() {
				public void run() {
					while(true) 
					{
						if (Thread.currentThread().isInterrupted()) break;
						boolean bFlag = Util.GetState2(getApplicationContext());
						AppListManager.getInstance(getApplicationContext());

						// FloatingTag returns early while the icon exists, so posting GO every
						// tick adds it only once. The icon is added and removed on the main thread,
						// and is not added again once the service is ending.
						if(bFlag && !bForceTerminate)//on state
							mHandler.sendMessage(Message.obtain(mHandler, GO));
						else
							mHandler.sendMessage(Message.obtain(mHandler, REMOVE));
							
						// After the flag is seen, one more REMOVE is posted and the thread exits
						// without sleeping again.
						if(bForceTerminate) {
							mHandler.sendMessage(Message.obtain(mHandler, REMOVE));
							break;
						}
						Wait(TICK);
					}
				}
			};
			thr = new Thread(runnable);
			thr.start();
		}
		
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// not read, so a null redelivery is harmless.
		return START_STICKY;
	}
	
	
	/**
	 * The null check makes repeated calls harmless, and nulling the field lets FloatingTag add a
	 * new icon later.
	 */
	public void removeHead(){
		if(chatHead!=null){
			windowManager.removeView(chatHead);
			chatHead = null;
		}
	}

	public void CloseService(){
		removeHead();
		this.stopSelf();
	}

	@Override
	public void onDestroy() {
		// The polling thread ends with the service, however the service is stopped.
		bForceTerminate = true;
		// Wakes the thread if it is sleeping in Wait, so it reaches the flag check without waiting
		// out the rest of the TICK.
		if(thr!=null) thr.interrupt();
		removeHead();
		
		if(menuWindow!=null)
			RemoveMenuWindow();
		
		// While the state is still on, arm the restart alarm so BootReceiver can bring the
		// service back.
		try{
			if(Util.GetState2(getApplicationContext())){
				registerRestartAlarm();
			}
			// The last drag position is saved so the next start places the icon in the same spot.
			MovePos mvPos = new MovePos();
			mvPos.x = nMovX;
			mvPos.y = nMovY;
			Util.SaveDataPos(ctx,mvPos);
			unregisterReceiver(mApplicationsReceiver);
		}catch (Exception e){}
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
    /**
     * Non-null exactly while the icon is attached to windowManager.
     */
    private ImageView chatHead;
    private WindowManager windowManager;
    public void FloatingTag()
    {
    	// Fetched before the early return so removeHead and RemoveMenuWindow have a window
    	// manager.
    	windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    	if(chatHead!=null)
    		return;
    	chatHead = new ImageView(this);
   		chatHead.setImageResource(R.drawable.ic_baseline_assignment_24);
   		
		WindowManager.LayoutParams paramsF;

		// From O on, overlays must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is used on older
		// releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			paramsF = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		} else {
			paramsF = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		}
		
		
        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner.
        paramsF.gravity = Gravity.TOP | Gravity.LEFT;
        paramsF.x = nMovX;
        paramsF.y = nMovY;
        
        windowManager.addView(chatHead, paramsF);
       try{
       final WindowManager.LayoutParams para = paramsF;
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private WindowManager.LayoutParams paramsF = para;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The start offset and the raw touch point are kept so each move is
                        // applied relative to where the drag began.
                        initialX = paramsF.x;
                        initialY = paramsF.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();



                        break;
                    case MotionEvent.ACTION_UP:
                    	try{
                    		// On release the current offsets are written out, so the position
                    		// survives a restart.
                    		MovePos mvPos = new MovePos();
                    		mvPos.x = nMovX;
                    		mvPos.y = nMovY;
                    		Util.SaveDataPos(ctx,mvPos);
						}catch (Exception e){}

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The offset grows by how far the finger moved: starting at x 0 with the
                        // finger down at raw x 50, a move to raw x 170 gives x 120.
                        paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                        paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                        // Lets the popup open at the icon's height. It starts at 0 and changes
                        // only during a drag.
                        nYPositionMenu = paramsF.y;
                        windowManager.updateViewLayout(chatHead, paramsF);

						nMovX = paramsF.x;
						nMovY = paramsF.y;
                        break;
                }
                // Returning false leaves the event to the view, so a plain tap still reaches the
                // click listener.
                return false;
            }
        });

       }catch (Exception e){}


        chatHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// bShowMenuWindow tracks whether the popup is shown, so a tap toggles it.
            	if(!bShowMenuWindow)
            		StartPopupWindow();
            	else
            		RemoveMenuWindow();
            }
        });
        
    }
	int nYPositionMenu = 0;
    int nMovX = 0;
	/**
	 * Default offsets in pixels, used until a saved position is loaded.
	 */
	int nMovY = 350;

    public void RemoveMenuWindow(){
    	// The flag is cleared first so the next tap reopens the popup even if removal fails.
    	// menuWindow is not nulled, so a second removeView throws and is swallowed.
    	bShowMenuWindow = false;

		if(menuWindow!=null) {
			try {
				windowManager.removeView(menuWindow);
			} catch (Exception e) {
			}
		}
    }
	boolean bShowMenuWindow = false;
	LinearLayout menuWindow = null;
    public void StartPopupWindow(){
    	// Set before the try, so if adding the popup fails, the next tap calls RemoveMenuWindow,
    	// which clears it.
    	bShowMenuWindow = true;
    	try{
    		// The popup is 200 dp wide, converted to pixels, and spans the full height at the left
    		// edge.
    		int nWidth = Util.convertDipToPixels(getApplicationContext(), 200);
    		WindowManager.LayoutParams mWindowParams = null;


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mWindowParams = new WindowManager.LayoutParams(
						nWidth,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
						PixelFormat.TRANSLUCENT);
			} else {
				mWindowParams = new WindowManager.LayoutParams(
						nWidth,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
						PixelFormat.TRANSLUCENT);
			}

            mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
            mWindowParams.x = 0;
            mWindowParams.y = nYPositionMenu;
            
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        	menuWindow = (LinearLayout) inflater.inflate(R.layout.popup_navigation, null);
        	
        	windowManager =( WindowManager ) getSystemService(WINDOW_SERVICE); 
        	windowManager.addView(menuWindow, mWindowParams); 
        	// Runs after addView because it fills views inside menuWindow.
        	setUpUI();
    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Converts density-independent pixels to pixels with the display density, e.g. 200 dp at
     * density 2.0 gives 400.
     */
    public float dipToPixels(Context ctx, float dipValue) { 
    	DisplayMetrics metrics = ctx.getResources().getDisplayMetrics(); 
    	float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dipValue, metrics);
    	return pixels;
    	
	}
	ListView lstView;
    TextView txtTitle;
	Button btnClose;
	public void setUpUI()
	{
		// Reloaded each time the popup opens, so shortcuts added or removed since then are shown.
		LoadItemsData();

		lstView = (ListView) menuWindow.findViewById(R.id.lstMain);
		lstView.setAdapter(new ImageAdapter(this,Items));
		lstView.setItemsCanFocus(false);
		lstView.setOnItemClickListener(ListViewClickListener);

		btnClose = (Button) menuWindow.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoveMenuWindow();//close popup window
			}
		});
		txtTitle = (TextView) menuWindow.findViewById(R.id.txtTitle);
		int size = Items.size();
		String sNewTitle = "";
		 
		// Only counts above one are plural: 3 gives "3 shortcuts", while 1 and 0 give "1 shortcut"
		// and "0 shortcut".
		if(size>1){
			sNewTitle = " shortcuts";
		}else{
			sNewTitle = " shortcut";
		}
		sNewTitle = Integer.toString(size) + sNewTitle;
		txtTitle.setText(sNewTitle);
	}
	ArrayList<DisplayData> Items;
	public void LoadItemsData()
	{
		try{
			Items = Util.LoadData(getApplicationContext());
		}catch(Exception ex)
		{
			// On a load failure an empty list keeps the adapter and the title working.
			Items = new ArrayList<DisplayData>();
			ex.printStackTrace();
		}
	}
	/**
	 * Shows one row per DisplayData, with its title and an app icon or contact photo.
	 */
	class ImageAdapter extends BaseAdapter 
	{
	    private Context context;
	    ArrayList<DisplayData> Items;

	    public ImageAdapter(Context context,ArrayList<DisplayData> items) {
	        this.context = context;
	        Items = items;
	    }
	    public View getView(final int position, View convertView, ViewGroup parent) {
    	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    	View view = convertView;
	        // A recycled row is reused, and only a new row is inflated.
	        if (convertView == null) {
	            view = inflater.inflate(R.layout.item3, null);
	        }
	        TextView txt = (TextView) view.findViewById(R.id.txtAppName);
	        txt.setText(Items.get(position).sTitle);
	        txt.setFocusable(false);
	        txt.setTextColor(Color.parseColor("#FFFFFF"));

	        ImageView imgView = (ImageView) view.findViewById(R.id.imgIcon);
	        // An app shows its icon by package name. Otherwise it shows the contact's photo, or the
	        // call icon when there is no photo URI.
	        if(Items.get(position).spec==ITEMTYPE.APPS){
	        	imgView.setImageDrawable(Util.getAppImage(getApplicationContext(),Items.get(position).packagename));
	        	imgView.setFocusable(false);
	        }else{
	        	Uri uri = Util.getPhotoUriFromID(context, Long.toString(Items.get(position).contact_id));
	        	if(uri==null)
	        		imgView.setImageResource(android.R.drawable.ic_menu_call);
	        	else
	        		imgView.setImageURI(Util.getPhotoUriFromID(getApplicationContext(), Long.toString(Items.get(position).contact_id)));
	        }
	        
	        return view;
	    }


	     @Override
	     public int getCount() {
	                
	     		return Items.size();
	           
	     }

	     @Override
	     public Object getItem(int position) {
	          return Items.get(position);
	     }

	     @Override
	     public long getItemId(int position) {
	          // The position doubles as the row id.
	          return position;
	     }

	}

	/**
	 * Starts the saved package's launch activity. NEW_TASK is needed to start an activity from a
	 * service. If the package has no launch intent, addFlags throws on null, and nothing starts.
	 */
	public void ProcessAppCommand(DisplayData item){
		String packagename = item.packagename;

		try{
			PackageManager manager = getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(packagename);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}catch(Exception e){}
	}
	AdapterView.OnItemClickListener ListViewClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The position indexes the service's Items, the same list the adapter was given when
			// the popup opened.
			DisplayData item = Items.get(position);
			if(item.spec == ITEMTYPE.APPS)
				ProcessAppCommand(item);
			else
				ProcessContactCommand(position);
			// The popup closes after either kind of item is started.
			RemoveMenuWindow();
		}
	};

	/**
	 * Starts CallActivity and passes only the list position, as a decimal string under the extra
	 * "DO".
	 */
	public void ProcessContactCommand(int nPosition){
		try{
			Intent intent = new Intent(this,CallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			String sDO = Integer.toString(nPosition);
			intent.putExtra("DO",sDO);

			startActivity(intent);
		}catch (Exception e){}
	}




    private void registerRestartAlarm(){
        Log.d("PersistentService", "registerRestartAlarm()");
        Intent intent = new Intent(MainService.this, BootReceiver.class);
        intent.setAction("ACTION.Restart.PersistentService");
        // The same target, action and request code 0 give a matching PendingIntent, so
        // unregisterRestartAlarm can cancel this alarm.
        PendingIntent sender = PendingIntent.getBroadcast(MainService.this, 0, intent, 0);
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += REBOOT_DELAY_TIMER; // 10초 후에 알람이벤트 발생
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm wakes the device and keeps firing every 10 seconds until onCreate cancels it.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, REBOOT_DELAY_TIMER, sender);
    }

    private void unregisterRestartAlarm(){
        Log.d("PersistentService", "unregisterRestartAlarm()");
        Intent intent = new Intent(MainService.this, BootReceiver.class);
        intent.setAction("ACTION.Restart.PersistentService");
        PendingIntent sender = PendingIntent.getBroadcast(MainService.this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }


	private void registerIntentReceivers()
	{
		IntentFilter endFilter = new IntentFilter();
		endFilter.addAction(ACTION);
		// The receiver is registered only from O on; RECEIVER_EXPORTED lets broadcasts from other
		// apps reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(mApplicationsReceiver, endFilter, Context.RECEIVER_EXPORTED);
		}
	}
	private BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();

	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			bForceTerminate = true;
			thr.interrupt();
			// stopSelf leads to onDestroy, which saves the position and arms the restart alarm if
			// the state is still on.
			CloseService();
		}
	}
}
