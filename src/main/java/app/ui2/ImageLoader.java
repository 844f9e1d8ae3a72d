/*
 * Loads remote images through Picasso's shared instance into image views and map markers.
 * loadFromSpec parses a pipe-separated spec, sends CDN and untyped entries through
 * BindingResolver.resolveImageUrl, and starts a load only when the resulting url is non-empty.
 * setMarkerIcon turns the loaded bitmap into a marker icon and keeps its Target in a set until a
 * callback fires. A single instance is reached through getInstance, and init stores the
 * application context.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.quaridor.ccmd.ui.SwipeTouchHandler;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

import app.ui.BindingResolver;

public class ImageLoader {
	/**
	 * Set by init to the application context rather than the passed one, so holding it does not
	 * keep an Activity alive.
	 */
	private Context appContext;

	// Picasso holds targets weakly, so marker targets stay referenced here until their load ends.
	private final Set<Target> pendingMarkerTargets = new HashSet<>();

	private ImageLoader() {}

	/**
	 * The instance is created when this holder class is first initialized, on the first
	 * getInstance call, and JVM class initialization makes that creation happen once.
	 */
	private static abstract class LoaderHolder {
		public static final ImageLoader instance;

		static {
			instance = new ImageLoader();
		}
	}

	public static ImageLoader getInstance() {
		return LoaderHolder.instance;
	}

	public void load(String url, ImageView imageView) {
		Picasso.get().load(url).into(imageView);
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
	}

	// The spec is "TYPE|url" or "TYPE|cdnName|url".
	public void loadFromSpec(String spec, SwipeTouchHandler imageView) {
		// The pipe is escaped because split takes a regex. Any part count other than two or three
		// leaves dataSource and url empty, which falls to the default branch.
		String[] imageSetting=spec.split("\\|");
		String url="";
		String dataSource="";
		String cdnName="default";

		if(imageSetting.length==2){
			dataSource=imageSetting[0].trim().toUpperCase();
			url=imageSetting[1];
		}

		if(imageSetting.length==3){
			dataSource=imageSetting[0].trim().toUpperCase();
			cdnName=imageSetting[1].trim();
			// Only the three-part form trims the url; a two-part url keeps any surrounding spaces.
			url=imageSetting[2].trim();
		}

		switch(dataSource){
			case "URL":
				break;
			case "CDN":
				// Example: "CDN|logo.png" gives the key "CDN|default", and "cdn|eu|logo.png" gives
				// "CDN|eu" after upper-casing.
				url=BindingResolver.resolveImageUrl(dataSource+"|"+cdnName,url);
				break;
			default:
				// Any other type, including an empty one, resolves with an empty key.
				url=BindingResolver.resolveImageUrl("",url);
		}

		// An empty resolved url skips the load, so the view keeps what it showed before.
		if(!TextUtils.isEmpty(url)) {
			Picasso.get().load(url).into(imageView);
		}
	}

	public void setMarkerIcon(String iconUrl, Marker marker) {
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// Create a BitmapDescriptor from the Bitmap
				BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

				// Set the icon for the marker
				marker.setIcon(icon);
				pendingMarkerTargets.remove(this);
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				pendingMarkerTargets.remove(this);
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};
		// Added before the load starts, so a callback that runs at once still finds the entry to
		// remove.
		pendingMarkerTargets.add(target);
		Picasso.get().load(iconUrl).into(target);
	}
}
