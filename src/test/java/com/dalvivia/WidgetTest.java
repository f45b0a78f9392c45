/*
 * Exercises the widget end to end on top of HomeScreen's helpers. Each test places widgets,
 * changes their stored preferences or drives WidgetConfigure, then checks the alarm, the started
 * intents, the saved preferences, the toasts or the drawn widget. Drawn state is read from pixels:
 * leaves samples a ring 45 pixels around the centre, one point per day, and assertDisc compares
 * the centre pixel with a disc drawable. Preferences are keyed by name plus widget id, so two
 * widgets in one test keep separate settings.
 */
package com.dalvivia;

import static com.dalvivia.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** The jobs of shared/jobs.md and the rules they rest on, through HomeScreen's host part. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

	private static Calendar day(int fromToday) {
		Calendar c = Calendar.getInstance();
		// Adding to DAY_OF_YEAR rolls over month and year boundaries, so -29 from early January
		// lands in the previous December.
		c.add(Calendar.DAY_OF_YEAR, fromToday);
		return c;
	}

	private static String date(int fromToday) {
		return new SimpleDateFormat("dd MMMM yyyy").format(day(fromToday).getTime());
	}

	private void startDaysAgo(int id, int days) {
		Calendar c = day(-days);
		// Writes the start under the per-id keys with Calendar's 0-based month, then redraws all
		// widgets so later bitmaps show the new start.
		mPrefs.edit().putInt("start_year" + id, c.get(Calendar.YEAR)).putInt("start_month" + id, c.get(Calendar.MONTH))
				.putInt("start_day" + id, c.get(Calendar.DAY_OF_MONTH)).commit();
		Widget.updateAppWidgets(mApp);
	}

	/** Counts the leaves along each day's slot of the drawn daisy, clockwise from the top of its centre. */
	private static int leaves(int id, int days) {
		Bitmap daisy = widgetBitmap(id);
		// y sits one pixel above the middle, the same point assertDisc samples.
		int x = daisy.getWidth() / 2, y = daisy.getHeight() / 2 - 1, count = 0;
		for (double i = 0; i < days; i++) {
			// Slot i sits at i/days of a turn: with 28 days, slot 7 is at 90 degrees, 45 pixels
			// right of the centre.
			double angle = Math.toRadians(i * 360 / days);
			// Any non-zero pixel counts as a leaf, so only a fully transparent slot is left
			// uncounted.
			count += daisy.getPixel((int) (x + 45 * Math.sin(angle)), (int) (y - 45 * Math.cos(angle))) != 0 ? 1 : 0;
		}
		return count;
	}

	private void assertDisc(int drawable, int id) {
		Bitmap disc = BitmapFactory.decodeResource(mApp.getResources(), drawable), daisy = widgetBitmap(id);
		// Both sample points are at the centres, so equality means the widget shows that disc's
		// colour there.
		assertEquals(disc.getPixel(disc.getWidth() / 2, disc.getHeight() / 2),
				daisy.getPixel(daisy.getWidth() / 2, daisy.getHeight() / 2 - 1));
	}

	private static ActivityController<WidgetConfigure> open(int id) {
		return Robolectric.buildActivity(WidgetConfigure.class, configureIntent(id)).setup();
	}

	private static void touch(View view) {
		// A down and up pair at the view's origin reaches touch listeners as well as any click
		// they lead to; idling the main looper runs the posted work.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void placingSetsHourlyAlarmAndDrawsDaisy() {
		int id = placeWidget();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		// The hourly alarm must start WidgetUpdateService, which redraws every widget.
		assertEquals(WidgetUpdateService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// A fresh widget starts today with 28 days, so no leaf is missing.
		assertEquals(28, leaves(id, 28));
		assertDisc(R.drawable.circle2, id);
	}

	@Test
	public void updateServiceRedrawsEveryWidget() {
		int first = placeWidget(), second = placeWidget();
		// With fertile off, a fresh widget shows circle1 instead of circle2, so the disc proves
		// the service redrew both.
		mPrefs.edit().putBoolean("fertile" + first, false).putBoolean("fertile" + second, false).commit();
		Service service = Robolectric.buildService(WidgetUpdateService.class).create().startCommand(0, 1).get();
		assertDisc(R.drawable.circle1, first);
		assertDisc(R.drawable.circle1, second);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void tapOpensConfigureForThatWidget() {
		int id = placeWidget();
		shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(id).findViewById(R.id.widget_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(WidgetConfigure.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
	}

	@Test
	public void passedDaysLoseLeavesAndDiscFollowsPhase() {
		int id = placeWidget();
		// Each case is days since start, expected leaves and disc. Three days ago leaves 25 of 28,
		// and -3, a start in the future, leaves all 28. The disc is circle3 from day 10 through at
		// least 16 and circle1 from day 17, and at 28 every leaf is gone.
		int[][] cases = {{3, 25, R.drawable.circle2}, {-3, 28, R.drawable.circle2}, {6, 22, R.drawable.circle2},
				{10, 18, R.drawable.circle3}, {16, 12, R.drawable.circle3}, {17, 11, R.drawable.circle1}, {28, 0, R.drawable.circle1}};
		for (int[] c : cases) {
			startDaysAgo(id, c[0]);
			assertEquals(c[1], leaves(id, 28));
			assertDisc(c[2], id);
		}
	}

	@Test
	public void configureLoadsDefaultsAndSavesThem() {
		int id = placeWidget();
		WidgetConfigure configure = open(id).get();
		assertEquals("28", text(configure, R.id.cycle_len));
		assertEquals(date(0), text(configure, R.id.cycle_start));
		assertEquals(date(28), text(configure, R.id.next_cycle_date));
		assertTrue(((CheckBox) configure.findViewById(R.id.show_fertile_days)).isChecked());
		assertTrue(((CheckBox) configure.findViewById(R.id.useDark)).isChecked());
		assertEquals(28, mPrefs.getInt("cycle_len" + id, 0));
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// Without an appwidget id extra, the screen finishes cancelled and saves nothing under the
		// invalid id.
		WidgetConfigure noId = Robolectric.buildActivity(WidgetConfigure.class).create().get();
		assertTrue(noId.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
		assertFalse(mPrefs.contains("cycle_len" + AppWidgetManager.INVALID_APPWIDGET_ID));
	}

	@Test
	public void cycleLengthStopsAt24And35() {
		WidgetConfigure configure = open(placeWidget()).get();
		View dec = configure.findViewById(R.id.length_dec), inc = configure.findViewById(R.id.length_inc);
		// Four decrements from 28 reach 24, where dec disables itself; eleven increments from
		// there reach 35.
		for (int i = 0; i < 4; i++) {
			dec.performClick();
		}
		assertEquals(date(24), text(configure, R.id.next_cycle_date));
		assertFalse(dec.isEnabled());
		for (int i = 0; i < 11; i++) {
			inc.performClick();
		}
		assertEquals("35", text(configure, R.id.cycle_len));
		assertFalse(inc.isEnabled());
	}

	@Test
	public void pickerTakesOnlyDatesWithinOneCycleOfToday() {
		WidgetConfigure configure = open(placeWidget()).get();
		configure.findViewById(R.id.cycle_start).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// -29 and 29 are one day beyond a 28-day cycle on either side, so both are refused: the
		// start stays today and the picker resets to it, while -10 is kept. The first refusal
		// shows one toast, 29 a second, and -10 adds none.
		for (int days : new int[] {-29, 29, -10}) {
			Calendar c = day(days);
			picker.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
			int shown = days == -10 ? days : 0;
			assertEquals(date(shown), text(configure, R.id.cycle_start));
			assertEquals(day(shown).get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
			assertEquals(days == -29 ? 1 : 2, ShadowToast.shownToastCount());
		}
		assertEquals(configure.getString(R.string.first_day_of_cycle_incorrect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startTodayMovesTheStartToToday() {
		int id = placeWidget();
		startDaysAgo(id, 5);
		ActivityController<WidgetConfigure> controller = open(id);
		controller.get().findViewById(R.id.start_today).performClick();
		assertEquals(date(0), text(controller.get(), R.id.cycle_start));
		// The widget is checked only after pause, the point by which these tests expect the
		// screen's changes saved and drawn.
		controller.pause();
		assertEquals(28, leaves(id, 28));
	}

	@Test
	public void fertileTouchFlipsBoxAndWidgetDisc() {
		int id = placeWidget();
		startDaysAgo(id, 10);
		ActivityController<WidgetConfigure> controller = open(id);
		CheckBox box = controller.get().findViewById(R.id.show_fertile_days);
		touch(box);
		assertFalse(box.isChecked());
		controller.pause();
		assertFalse(mPrefs.getBoolean("fertile" + id, true));
		assertDisc(R.drawable.circle1, id);
	}

	@Test
	public void darkTouchRecreatesUnderLightTheme() {
		int id = placeWidget();
		ActivityController<WidgetConfigure> controller = open(id);
		touch(controller.get().findViewById(R.id.useDark));
		assertFalse(mPrefs.getBoolean("useDark" + id, true));
		assertEquals(android.R.style.Theme_Light, controller.get().getThemeResId());
		assertEquals(Color.WHITE, ((TextView) controller.get().findViewById(R.id.textView1)).getCurrentTextColor());
	}

	@Test
	public void instructionsStopOnlyAfterTickedOk() {
		int id = placeWidget();
		// An unticked OK leaves instructions on, so the dialog shows again on the second open;
		// only a ticked OK stores false.
		for (boolean tick : new boolean[] {false, true}) {
			ActivityController<WidgetConfigure> controller = open(id);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof InstructionDialog && dialog.isShowing());
			((CheckBox) dialog.findViewById(R.id.instructions_checkBox1)).setChecked(tick);
			dialog.findViewById(R.id.instruction_ok).performClick();
			assertFalse(dialog.isShowing());
			controller.pause();
			assertEquals(!tick, mPrefs.getBoolean("show_instructions" + id, true));
		}
	}

	@Test
	public void aboutTouchOpensAbout() {
		touch(open(placeWidget()).get().findViewById(R.id.aboutLayout));
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(1, ((ViewGroup) about.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void backSavesReturnsOkAndRedraws() {
		int id = placeWidget();
		WidgetConfigure configure = open(id).get();
		configure.findViewById(R.id.length_dec).performClick();
		// Back after one decrement saves a 27-day cycle, returns OK with the id and redraws, so
		// all 27 slots hold leaves.
		configure.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(27, leaves(id, 27));
	}

	@Test
	public void loadWidgetPrefKeepsEachWidgetApart() {
		int first = placeWidget(), second = placeWidget();
		ActivityController<WidgetConfigure> controller = open(first);
		// Only the first widget's length moves to 29; the second keeps the default 28 under its
		// own key.
		controller.get().findViewById(R.id.length_inc).performClick();
		controller.pause();
		assertEquals(29, WidgetConfigure.loadWidgetPref(mApp, first).getCycleLen());
		assertEquals(28, WidgetConfigure.loadWidgetPref(mApp, second).getCycleLen());
	}
}
