package com.dalvivia;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
	static int placeWidget() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A new app process: the preferences handle of an earlier one is gone.
		ReflectionHelpers.setStaticField(WidgetConfigure.class, "sp", null);
		ComponentName provider = new ComponentName(context, Widget.class);
		PackageManager pm = context.getPackageManager();
		XmlResourceParser parser = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA)
				.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		int[] attrs = {android.R.attr.minWidth, android.R.attr.minHeight,
				android.R.attr.initialLayout, android.R.attr.configure};
		Arrays.sort(attrs);
		TypedArray a = context.getResources().obtainAttributes(Xml.asAttributeSet(parser), attrs);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = provider;
		info.minWidth = a.getDimensionPixelSize(Arrays.binarySearch(attrs, android.R.attr.minWidth), 0);
		info.minHeight = a.getDimensionPixelSize(Arrays.binarySearch(attrs, android.R.attr.minHeight), 0);
		info.initialLayout = a.getResourceId(Arrays.binarySearch(attrs, android.R.attr.initialLayout), 0);
		info.configure = new ComponentName(context,
				a.getString(Arrays.binarySearch(attrs, android.R.attr.configure)));
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int id = manager.getAppWidgetIds(provider).length + 1;
		shadowOf(manager).addBoundWidget(id, info);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	/** The intent a host starts the provider's configure activity with. */
	static Intent configureIntent(int id) {
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())
				.getAppWidgetInfo(id);
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	/** The widget as the home screen shows it. */
	static Bitmap widgetBitmap(int id) {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
		return draw(shadowOf(manager).getViewFor(id), info.minWidth, info.minHeight);
	}

	private static Bitmap draw(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static File write(Bitmap bitmap, String name) throws Exception {
		File file = new File("target", name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void start() throws Exception {
		int id = placeWidget();
		View screen = Robolectric.buildActivity(WidgetConfigure.class, configureIntent(id)).setup().get()
				.getWindow().getDecorView();
		System.out.println("widget id " + id + ": " + write(widgetBitmap(id), "widget.png") + ", "
				+ write(draw(screen, screen.getWidth(), screen.getHeight()), "configure.png"));
	}
}
