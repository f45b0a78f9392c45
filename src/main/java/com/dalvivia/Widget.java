/*
 * Draws a home-screen daisy: one leaf for each remaining day of the configured cycle, arranged
 * around a centre circle chosen by day number and the fertile flag. onUpdate schedules an hourly
 * alarm, aligned to the hour, that starts WidgetUpdateService, then redraws all instances. Each
 * redraw reloads the shared drawables, reads that widget's WidgetData through
 * WidgetConfigure.loadWidgetPref and renders one bitmap. It also attaches a click broadcast, which
 * onReceive turns into opening WidgetConfigure for that widget id.
 */
package com.dalvivia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

public class Widget extends AppWidgetProvider {
	/**
	 * Prefix of the per-widget click actions; the widget id is appended as decimal digits and
	 * parsed back in onReceive.
	 */
	public static final String ACTION_CLICKED = "com.graphite.dalvivia.CLICKED_";

	/**
	 * Drawables shared by every widget instance; loadBitmaps fills them at the start of each
	 * updateAppWidget, before drawDaisy and getCircleBitmap read them.
	 */
	private static BitmapDrawable[] mCircles = new BitmapDrawable[3];
	private static BitmapDrawable   mLeaf;

	private PendingIntent service = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Calendar time = Calendar.getInstance();
		// Truncating to the top of the current hour makes the repeating alarm fall on hour
		// boundaries.
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);

		Intent i = new Intent(context, WidgetUpdateService.class);
		if(service == null){
			// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent for this service
			// intent before creating the new one.
			service = PendingIntent.getService(context, 0, i,
					PendingIntent.FLAG_CANCEL_CURRENT);
		}
		Log.d("DalviVia","OnUpdate " + service);
		m.setRepeating(AlarmManager.RTC, time.getTime().getTime(),
				AlarmManager.INTERVAL_HOUR, service);
		updateAppWidgets(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass routes standard widget broadcasts such as updates to onUpdate; the click
		// check below runs in addition.
		super.onReceive(context, intent);
		if (intent != null) {
			String intentAction = intent.getAction();
			if (intentAction.startsWith(ACTION_CLICKED)) {
				
				// For the action ACTION_CLICKED + "42", the substring is "42", so widget 42's
				// configuration opens.
				int appWidgetId = Integer.parseInt(intentAction.substring(ACTION_CLICKED.length()));
				Intent config = new Intent(context,WidgetConfigure.class);
				config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// NEW_TASK is needed because a receiver context has no activity task to start
				// into.
				config.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				config.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(config);
				
			}
		}
	}

	public static void updateAppWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, Widget.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			updateAppWidget(context, appWidgetManager, widgetId);
		}
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);		

		loadBitmaps(context);

		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);

		WidgetData wd =  WidgetConfigure.loadWidgetPref(context, appWidgetId);

		int minWidth = info.minWidth;
		int minHeight = info.minHeight;

		Log.i("Density",context.getResources().getDisplayMetrics().density+"");
		
		drawDaisy(minWidth/2,minHeight/2 -1,updateViews,context,info,wd);

		Intent intent = new Intent(context, Widget.class);
		// Putting the id in the action makes each widget's intent distinct, because request code 0
		// is shared and extras alone would not keep the PendingIntents apart.
		intent.setAction(ACTION_CLICKED + String.valueOf(appWidgetId));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		updateViews.setOnClickPendingIntent(R.id.widget_id, pendingIntent);

		Log.d("DalviVia","updateAppWidget " + appWidgetId);
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);


	}

	private static void drawDaisy(int x, int y, RemoteViews views,Context context, AppWidgetProviderInfo info, WidgetData wd) {

		// Shifts the stored start back one day. With the decrement below, dd is the days elapsed
		// since the start: 0 on the start day and for future starts, 3 when it began three days
		// ago.
		wd.setStartDay(wd.getStartDay() - 1);
		int dd = dayDiff(wd,Calendar.getInstance());

		if(dd > 0){
			dd = dd - 1;
		}

		// dd is zero-based here; getCircleBitmap adds one to get the day number.
		Bitmap circleBmp = getCircleBitmap(dd, wd.getCycleLen(),wd.isFertile());

		Bitmap overlay = Bitmap.createBitmap(info.minWidth,
				info.minHeight, Bitmap.Config.ARGB_8888);
		Bitmap leafBmp = mLeaf.getBitmap();

		Log.i("DalviVia", "leaf height=" + leafBmp.getHeight() + " widht=" + leafBmp.getWidth());
		int h = leafBmp.getHeight();
		int w = leafBmp.getWidth();

		int count =  wd.getCycleLen();
		double angle = 0;

		Bitmap temp;
		Matrix m = new Matrix();

		int x2 = x;
		int y2 = y;

		Canvas canvas = new Canvas(overlay);
		// Rotating the canvas by -90 about the centre turns the leaf's rightward direction upward,
		// so angle 0 starts the ring at the top.
		canvas.rotate(-90, x2, y2);

		for(int i = 0; i < count; i++){

			// Each day gets an equal slice: a 28-day cycle gives about 12.86 degrees per leaf.
			double myAngle = 360.0 / count;

			// Days already passed get no leaf
			if(i < dd){
				// Skipped days still advance the angle, so the remaining leaves keep their fixed
				// positions; if dd reaches count, no leaf is drawn.
				angle += myAngle;
				continue;
			}

			x2 = x;
			y2 = y;

			int midHeight= h/2;

			Log.d("DalviVia", "angle="+angle);

			// The pivot (0, midHeight) is the middle of the leaf's left edge, the end that meets
			// the centre.
			m.setRotate((int)angle, 0, midHeight);

			// The returned bitmap is the rotated leaf cropped to its bounding box, so the pivot's
			// place inside that box is worked out below.
			temp = Bitmap.createBitmap(leafBmp, 0, 0, w, h,
					m, false);

			Log.d("DalviVia",
					"x2=" + x2 + " y2=" + y2);
			int dX = 0;
			int dY = 0;

			//1) Если поворот на угол больше 90 но меньше или равен 180 градусам
			if(angle > 90.0 && angle <= 180.0){
				// The offsets place the pivot on (x, y). Between 0 and 90 degrees it lies
				// midHeight·sin right of the box's left edge and midHeight·cos below its top,
				// hence the negated dX and dY in the last branch. Past 90 degrees the leaf's far
				// end reaches left of or above the pivot, so x2 or y2 also shifts by w·cos or
				// w·sin.
				x2 = x - (int)(-w*Math.cos(ConvertDegreesToRadians(angle)));				
				dX = (int)(-1*midHeight*Math.sin(ConvertDegreesToRadians(angle))) ;
				dY =(int)(midHeight*Math.cos(ConvertDegreesToRadians(angle)));							

			}else
				//2) Если поворот на угол больше 180 градусов но меньше или равен 270 градусам
				if(angle > 180.0 && angle <= 270.0){
					x2 = x - (int)(-w*Math.cos(ConvertDegreesToRadians(angle)));
					y2 = y - (int)(w*-1*Math.sin(ConvertDegreesToRadians(angle)));
					dX =(int)((midHeight)*(Math.sin(ConvertDegreesToRadians(angle))));				
					dY =(int)(midHeight*Math.cos(ConvertDegreesToRadians(angle)));
					Log.d("DalviVia", "dx="+dX+" dy="+dY);
				}else
					//3) Если поворот на угол больше 270 градусов но меньше или равен 360 градусам
					if(angle > 270.0){		
						y2 = y - (int)(w*-1*Math.sin(ConvertDegreesToRadians(angle)));
						dX =(int)((midHeight)*(Math.sin(ConvertDegreesToRadians(angle))));				
						dY =(int)(midHeight*Math.cos(ConvertDegreesToRadians(angle))) *-1;
					}else
					{				
						//4) Если поворот на угол больше 0 но меньше 90 градусов
						dX = (int)(midHeight*Math.sin(ConvertDegreesToRadians(angle)))  * -1;
						dY = (int)(midHeight*Math.cos(ConvertDegreesToRadians(angle))) * -1 ;
					}


			Log.d("DalviVia", "sin=" + Math.sin(ConvertDegreesToRadians(angle)) 
					+ " cos="+ Math.cos(ConvertDegreesToRadians(angle)));

			canvas.drawBitmap(temp, x2 + dX, y2 + dY, null);
			angle+=myAngle;
		}

		// Drawn after the loop so the centre circle covers the inner ends of the leaves.
		canvas.drawBitmap(circleBmp, x - circleBmp.getWidth()/2,  y - circleBmp.getWidth()/2 , null);		
		views.setImageViewBitmap(R.id.imageView1, overlay);		


	}

	/**
	 * Steps a calendar from the stored start date one day at a time until it is no longer before
	 * now. tmp keeps the current time of day and is taken just after now, so the start date counts
	 * 0 and yesterday counts 1. Out-of-range fields such as day 0 are resolved leniently as the
	 * previous month's last day.
	 */
	private static int dayDiff(WidgetData wd,Calendar now) {

		int diff = 0;
		Calendar tmp = Calendar.getInstance();
		tmp.set(wd.getStartYear(), wd.getStartMonth(),wd.getStartDay());
		while(tmp.before(now)){
			diff++;
			tmp.add(Calendar.DAY_OF_YEAR, 1);
		}
		return diff;

	}

	private static void loadBitmaps(Context context) {
		Resources r = context.getResources();

		mCircles[0] = (BitmapDrawable) r.getDrawable(R.drawable.circle1);
		mCircles[1] = (BitmapDrawable) r.getDrawable(R.drawable.circle2);
		mCircles[2] = (BitmapDrawable) r.getDrawable(R.drawable.circle3);

		mLeaf = (BitmapDrawable) r.getDrawable(R.drawable.leaf);
		mLeaf.setAntiAlias(true);	
		mCircles[0].setAntiAlias(true);
		mCircles[1].setAntiAlias(true);
		mCircles[2].setAntiAlias(true);
	}

	/**
	 * Uses the one-based day dayNo + 1. With days 28, days 11 to 17 give circle 2 and days up to 7
	 * give circle 1. Any other day gives circle 0, as does every day when not fertile.
	 */
	private static Bitmap getCircleBitmap(int dayNo,int days, boolean isFertile) {
		if(!isFertile)
			return mCircles[0].getBitmap();

		if((dayNo + 1) >= (days - 17) && (dayNo + 1) < (days - 10)) //ovulation
			return mCircles[2].getBitmap();

		if((dayNo + 1) <= (days - 21))
			return mCircles[1].getBitmap();

		return mCircles[0].getBitmap();

	}

	public static double ConvertDegreesToRadians(double degrees)  
	{  
		double radians = (Math.PI / 180) * degrees;  
		return (radians);  
	}


}
