/*
 * Acts as the widget host in Robolectric tests. placeWidget reads the provider's meta-data into an
 * AppWidgetProviderInfo, binds it under a fresh id on the shadow AppWidgetManager and broadcasts
 * an update so the provider supplies its views. configureIntent and widgetBitmap read that bound
 * info back, one to address the configure activity and the other to draw the widget's views at the
 * minimum size. The start test chains these and writes both images as PNGs.
 */
package com.dalvivia;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.*;
import android.graphics.*;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen's part under Robolectric: places a Widget as the system's widget service and a
 * launcher do, opens its configure screen and writes both to target/. Run: mvn test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

	/** Binds a new id to Widget's provider info, read from its meta-data, and sends APPWIDGET_UPDATE. */
	static int placeWidget() {
		// Wraps checked exceptions so tests can call this without throws clauses.
		try {
			return placeWidget(RuntimeEnvironment.getApplication());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int placeWidget(Context context) throws Exception {
		// A new app process: the preferences handle of an earlier one is gone.
		ReflectionHelpers.setStaticField(WidgetConfigure.class, "sp", null);
		ComponentName provider = new ComponentName(context, Widget.class);
		PackageManager pm = context.getPackageManager();
		XmlResourceParser parser = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA)
				.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Advances past the prolog to the root element, so the attribute set below reads the
		// provider tag's own attributes.
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		// In ascending order, as obtainAttributes wants them.
		TypedArray a = context.getResources().obtainAttributes(Xml.asAttributeSet(parser),
				new int[] {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.configure});
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = provider;
		info.minWidth = a.getDimensionPixelSize(0, 0);
		info.minHeight = a.getDimensionPixelSize(1, 0);
		// The configure attribute holds a class name, resolved against this context's package.
		info.configure = new ComponentName(context, a.getString(2));
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// The next id is one more than the count already bound: 1 for the first call in a test, 2
		// for the second.
		int id = manager.getAppWidgetIds(provider).length + 1;
		shadowOf(manager).addBoundWidget(id, info);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// Runs the queued broadcast, so the provider has handled the update before the id is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	static Intent configureIntent(int id) {
		// Reads the configure component from the bound info, so placeWidget must already have run
		// for this id.
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).getAppWidgetInfo(id);
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	static Bitmap widgetBitmap(int id) {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
		// Draws at the provider's minimum size, which fixes the centre that the pixel checks in
		// the tests sample around.
		return draw(shadowOf(manager).getViewFor(id), info.minWidth, info.minHeight);
	}

	private static Bitmap draw(View view, int width, int height) {
		// EXACTLY specs force the given size; layout then places the view at the origin so the
		// draw fills the whole bitmap.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static File write(Bitmap bitmap, String name) throws IOException {
		// The target folder is resolved against the working directory and must already exist, or
		// opening the stream throws.
		File file = new File("target", name).getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void start() throws Exception {
		int id = placeWidget();
		// setup carries the activity through to resumed, so its decor view is laid out and has a
		// size to draw.
		View screen = Robolectric.buildActivity(WidgetConfigure.class, configureIntent(id)).setup().get()
				.getWindow().getDecorView();
		System.out.println("widget id " + id + ": " + write(widgetBitmap(id), "widget.png") + ", "
				+ write(draw(screen, screen.getWidth(), screen.getHeight()), "configure.png"));
	}
}
