/*
 * Static helpers for the page UI: copying array indexes between dotted binding paths, drawing a
 * component's view into a bitmap, flattening page-item JSON into a name/value object, picking a
 * barcode format, and computing component sizes. getSettings caches its result in the "session"
 * cache under "Settings", and getErrorColor reads from it; when the project has no settings,
 * getSettings falls back to parsePageItems. getComponentSize recurses up the parent chain until it
 * reaches a component that is its own parent, and getMinDimension builds on that result.
 */
package app.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.ScrollPageView;
import com.quaridor.ccmd.ui.PageComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;

import app.ui.VerticalContainer;
import app.ui.HorizontalContainer;

import app.ui2.ColorValue;
import app.ui2.DebugLog;

import app.action2.CacheManager;
import app.action2.DataStore;
import app.action2.JsonData;

import auth.AccessTokenStore;

public abstract class ViewHelper
{
	private static final String TAG = "k";

	/**
	 * Copies array indexes from source onto matching segments of sub. For example, source
	 * "order.items[2].name" and sub "items.price" build the map {"items" -> "items[2]"}, so the
	 * result is "items[2].price". If either string is empty, sub comes back unchanged.
	 */
	public static String replaceIndexedPaths(String source, String sub)
	{
		if (TextUtils.isEmpty(source) || TextUtils.isEmpty(sub))
		{
			return sub;
		}

		String[] sourceDots = source.split("\\.");
		// The -1 limit keeps trailing empty segments, so the join below restores any trailing dots
		// in sub.
		String[] subDots = sub.split("\\.", -1);

		// get all array indexes from [source]
		Map<String, String> arrays = new HashMap<>();
		for (int i = 0; i < sourceDots.length; i++)
		{
			if (sourceDots[i].contains("["))
			{
				// This strips every numeric bracket group, so "m[1][3]" is keyed as "m" and maps
				// to "m[1][3]". If two source segments reduce to the same key, the later one wins.
				String substr = sourceDots[i].replaceAll("\\[[0-9]*\\]", "");
				arrays.put(substr, sourceDots[i]);
			}
		}

		for (int i = 0; i < subDots.length; i++)
		{
			if (arrays.containsKey(subDots[i]))
			{
				String replace = subDots[i];
				// Only the whole matching segment is swapped.
				subDots[i] = arrays.get(replace);
			}
		}

		sub = TextUtils.join(".", subDots);

		return sub;
	}

	/**
	 * Returns null if either argument is null. Otherwise the bitmap size comes from the
	 * component's sizes converted with 0 as the reference extent, and the view is forced to
	 * exactly that size before drawing.
	 */
	public static Bitmap captureView(PageComponent component, View view) {
        if (component == null) {
            return null;
        }

        if (view == null) {
            return null;
        }

        int width = component.getHorizontalSize().toPixels(0);
        int height = component.getVerticalSize().toPixels(0);

        // need to measure view to get proper width and height
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
        // Without the layout step the view would keep its old bounds and could draw at zero size.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // Bitmap.createBitmap throws if width or height is not positive.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

	/**
	 * Always returns a non-null object. It is empty when the input is empty or resolves to empty.
	 * Otherwise each child of the resolved JSON contributes its "name" as a key and its "value" as
	 * that key's value.
	 */
	public static JsonData parsePageItems(String pageDataString)
	{
		JsonData pageItemsDataToSend = new JsonData();

		if (TextUtils.isEmpty(pageDataString))
		{
			return pageItemsDataToSend;
		}

		String pageDataJsonString = ContentUtils.resolve(pageDataString);

		if (!TextUtils.isEmpty(pageDataJsonString))
		{
			JsonData pageDataJson = new JsonData(pageDataJsonString);
			pageItemsDataToSend = new JsonData();

			List<JsonData> pageItemsArray = pageDataJson.getChildren();
			if (pageItemsArray != null)
			{
				for (int i = 0; i < pageItemsArray.size(); i++)
				{
					JsonData nextPageItem = pageItemsArray.get(i);
					pageItemsDataToSend.putString(nextPageItem.getStringOrEmpty("name"), nextPageItem.getStringOrEmpty("value"));
				}
			}
			else
			{
				DebugLog.logVerbose(TAG, "No Page Items for this page : " + pageDataString);
				DebugLog.logVerbose(TAG, "pageDataString" + pageDataJsonString);
			}

		}

		return pageItemsDataToSend;
	}

	/**
	 * The part after a single pipe selects the format: "scanner | qrcode" is trimmed and
	 * uppercased to "QRCODE", giving QR_CODE. No pipe gives CODE_128. More than one pipe, an
	 * unknown name, or "a|" (whose trailing empty part split drops) gives null. A null argument
	 * throws.
	 */
	public static BarcodeFormat parseBarcodeFormat(String barcodeType)
	{
		final BarcodeFormat cameraPreference;
		if(barcodeType.contains("|"))
		{
			final String[] splitName = barcodeType.split("\\|");
			if(splitName.length == 2)
			{
				final String preferredBarcodeResult = splitName[1].trim();
				switch(preferredBarcodeResult.toUpperCase())
				{
					case "QRCODE":
						cameraPreference = BarcodeFormat.QR_CODE;
						break;
					case "CODE128":
						cameraPreference = BarcodeFormat.CODE_128;
						break;
					case "EAN13":
						cameraPreference = BarcodeFormat.EAN_13;
						break;
					case "PDF417":
						cameraPreference = BarcodeFormat.PDF_417;
						break;
					case "UPCA":
						cameraPreference = BarcodeFormat.UPC_A;
						break;
					case "UPCE":
						cameraPreference = BarcodeFormat.UPC_E;
						break;
					case "UPCEANEXTENSION":
						cameraPreference = BarcodeFormat.UPC_EAN_EXTENSION;
						break;
					default:
						cameraPreference = null;
				}
			}
			else
				cameraPreference = null;

		}
		else
		{
			cameraPreference = BarcodeFormat.CODE_128;
		}

		return cameraPreference;
	}

	/**
	 * Returns the text before the first dot, so "a.b.c" gives "a". A name with no dot is returned
	 * whole.
	 */
	public static String getRootName(String name)
	{
		String[] paths = name.split("\\.");
		return paths[0];
	}

	/**
	 * Returns null when there are no settings or no "errorColor" key; otherwise the value is read
	 * with "Transparent" as the fallback.
	 */
	public static ColorValue getErrorColor()
	{
		JsonData project = getSettings(null);

		if(project == null)
		{
			return null;
		}

		if(!project.hasKey("errorColor"))
		{
			return null;
		}

		return project.getOptionalValue("errorColor", "Transparent");
	}

	/**
	 * temp is used only on a cache miss, so once settings are cached, later calls ignore it. A
	 * null project returns null and caches nothing.
	 */
	public static JsonData getSettings(JsonData temp) {

        // check cache first
        JsonData cachedData = (JsonData) CacheManager.Companion.getInstance().get("session", "Settings");
        if (cachedData != null) {
            return cachedData;
        }

        JsonData project;
        if (temp == null)
            project = DataStore.getInstance().getProjectData(null);
        else
            project = temp;


        JsonData project_json;

        if (project == null)
            return null;

        boolean hasSettings = project.hasKey("settings");

        if (hasSettings) {
            project_json = project.getObject("settings");
        } else {
            // if the project has no settings, parse the content of the static AppSettings page
            String pageContent = "|~ StaticContent.AppSettings.Container.SettingsContainer ~|";
            project_json = ViewHelper.parsePageItems(pageContent);
        }

        // add data to cache
        CacheManager.Companion.getInstance().put("session", "Settings", project_json);

        return project_json;
    }

	/**
	 * For a component sized 1080 by 1920 this returns 1080.
	 */
	public static int getMinDimension(PageComponent component)
	{
		Integer width_height[] = getComponentSize(component);

		int min_dimension = Math.min(width_height[0], width_height[1]);

		return min_dimension;
	}

	/**
	 * Result is {width, height} in pixels. Each nested level is computed from its parent's
	 * computed size, so the cost grows with depth.
	 */
	public static Integer[] getComponentSize(PageComponent component) {

		Integer ret[] = new Integer[2];

		PageComponent componentParent = component.getParent2();

		// A component whose parent is itself is treated as the root.
		if (component.equals(componentParent)) { // top view, we get width and height from window

			Context context = component.getActivity();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);

			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getRealMetrics(metrics);

			// Explicit sizes are used only when both width and height are something other than 0
			// or -1. If either one is unset, both come from the display size.
			if (component.getWidth2() != 0 && component.getWidth2() != -1 && component.getHeight2() != 0 && component.getHeight2() != -1) {
				ret[0] = component.getWidth2();
				ret[1] = component.getHeight2();
			} else {
				ret[0] = size.x;
				ret[1] = size.y;
			}

		} else { // we get it from size of parent and size ratios

			Integer parent_size[] = getComponentSize(componentParent);

			// For a parent 1080 wide, 50 percent gives 540 and a ratio of 0.5 also gives 540. If a
			// size is neither percent nor ratio, its pixel value is used.
			if (component.getHorizontalSize().isPercent()) {
				ret[0] = (int) (parent_size[0] * (component.getHorizontalSize().getValue()/100f));
			} else if (component.getHorizontalSize().isHorizontalRatio()) {
				ret[0] = (int) (parent_size[0] * component.getHorizontalSize().getValue());
			} else {
				// Other units are converted by toPixels against the parent's extent.
				ret[0] = component.getHorizontalSize().toPixels(parent_size[0]);
			}
			if (component.getVerticalSize().isPercent()) {
				ret[1] = (int) (parent_size[1] * (component.getVerticalSize().getValue()/100f));
			} else if (component.getVerticalSize().isVerticalRatio()) {
				ret[1] = (int) (parent_size[1] * component.getVerticalSize().getValue());
			} else {
				ret[1] = component.getVerticalSize().toPixels(parent_size[1]);
			}

		}

		return ret;
	}

	/**
	 * Searches depth-first and stops at the first match. A vertical container, horizontal
	 * container or scroll page with a non-empty binding matches at once; otherwise any
	 * ContainerElement's children are searched.
	 */
	public static boolean hasInputContent(PageComponent component) {

		if ((component instanceof VerticalContainer || component instanceof HorizontalContainer || component instanceof ScrollPageView) &&
				!TextUtils.isEmpty(component.getBinding())) {
			return true;
		} else if (component instanceof ContainerElement) {
			ContainerElement parent = (ContainerElement) component;
			for (int i = 0; i < parent.getChildren().size(); i++) {
				boolean result = hasInputContent((PageComponent) parent.getChildren().get(i));
				if (result == true) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True only when both the member access token and the refresh token are non-empty.
	 */
	public static boolean hasCredentials() {
		return !(TextUtils.isEmpty(AccessTokenStore.getInstance().getMemberAccessToken())
				|| TextUtils.isEmpty(AccessTokenStore.getInstance().getMemberRefreshToken()));
	}
}
