/*
 * A page component, configured from JSON, that builds a frame layout holding a MapView and
 * optional redo-search and out-of-range overlays, and draws one marker per bound data row.
 * resolveValue reads the row count and coordinate paths. rebuildMapData turns them into positions,
 * per-row pin components and the selected row. populateMap clears the map and adds markers, and
 * fits the camera once after loading while fitPending is set. The selection lives in a
 * VariableStore counter "<binding>[selected]" and is also cached per instance as
 * "mapSelectedIndex". The package's listener and task classes reach private state through static
 * accessors, and the lastEvent string gates both rendering and camera-idle handling.
 */
package com.quaridor.ccmd.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.percentlayout.widget.PercentFrameLayout;

import com.quaridor.rocketrewards.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.action.ActionDispatcher;
import app.action.ViewHelper;
import app.ui.BindingResolver;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import app.location.LocationManager2;
import app.ui2.CryptoUtils;
import app.ui2.DebugLog;
import app.ui2.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Page component that shows bound positions as markers on a Google map.
 */
public class MapElement extends PageComponent {
	/**
	 * Holds the last map event as a literal: "Initialized", "Loaded", "MapMoved", "MapClicked",
	 * "MarkerSelected" or "DataChanged". render proceeds only on Initialized, DataChanged or
	 * MarkerSelected, and the idle listener acts only on MapMoved.
	 */
	private String lastEvent = "";
	/**
	 * Zoom level used when the camera moves to a single position or to the current location.
	 */
	private float zoom = 14;
	private String pinImage = "", selectedPinImage = "", selectedPinImagePath = "";
	protected String latitudeBinding;
	protected String longitudeBinding;

	/**
	 * Parallel lists: positions.get(k) came from data row positionRows.get(k). Rows lacking either
	 * coordinate are skipped, so a list index need not equal the row number.
	 */
	private List<LatLng> positions = new ArrayList<LatLng>();
	private List<Integer> positionRows = new ArrayList<Integer>();
	/**
	 * Hold one pin component and its built view per data row when pinElement is configured. They
	 * are indexed by row number, not by position.
	 */
	private List<PageComponent> markerComponents = new ArrayList<PageComponent>();
	private List<View> markerViews = new ArrayList<View>();
	private MapView mapView;
	/**
	 * The data row drawn with the selected icon, or -1 for none.
	 */
	private int selectedMarkerIndex = -1;
	/**
	 * Row count, parsed from the component's resolved value in resolveValue.
	 */
	private int markerCount;
	/**
	 * dataRequested marks that fetchMapRegion asked for new data. fitPending asks the next map
	 * load to fit the camera to the positions, and fitCamera clears it.
	 */
	private boolean dataRequested, fitPending;
	private JsonData viewData;
	private View pinView, selectedPinView;
	private Bitmap pinBitmap, selectedPinBitmap;
	// Picasso holds targets weakly, so the pin loads keep theirs here until they end.
	private Target pinTarget, selectedPinTarget;

	/**
	 * Static, so it is shared by every MapElement; when true, the next move-started event counts
	 * as a map move even without a gesture.
	 */
	private static boolean programmaticMove;

	/**
	 * Actions for the "MAP" event, read from a "mapActions" array; a single "mapActions" object
	 * goes to mapActionsData instead.
	 */
	public List<JsonData> mapActions;
	private JsonData mapActionsData;

	private PageComponent pinElement, selectedPinElement;

	private String imageSource;
	protected Boolean showCurrentLocation;
	protected int defaultZoomLevelValue;
	// search area params
	private PageComponent redoSearchElement;
	/**
	 * Delay in milliseconds before an automatic region search once the camera settles.
	 */
	private long autoSearchDelay = 2000;
	private String latitudePath;
	private String longitudePath;
	private String pinImagePath;
	private String latitudeValue;
	private String longitudeValue;
	private String resolvedPath;
	private View redoSearchView;
	/**
	 * Limit in meters on the visible span that visibleRadius measures.
	 */
	private int maxZoomOutDistance;
	/**
	 * Taken from the activity in buildView; while it is null, the camera listeners do nothing.
	 */
	private Handler uiHandler;
	/**
	 * RedrawTask runnables posted on uiHandler and not yet cancelled; the list is created in
	 * buildView.
	 */
	private List pendingRedraws;
	private View outOfRangeView;
	private PageComponent outOfRangeElement;

	/**
	 * Configuration is read once here, while the view and the map are built later in buildView.
	 */
	public MapElement(JsonData jsonData, PageComponent parent) {
		super(jsonData, parent);
		applyConfig(jsonData);
	}

	/**
	 * Callback for MapsInitializer that only logs which renderer the Maps SDK picked.
	 */
	private static void logRendererVersion(MapsInitializer.Renderer renderer) {
		switch (renderer) {

		case LATEST:
			DebugLog.logDebug("MapElement_", "The latest version of the renderer is used.");

			break;
		case LEGACY:
			DebugLog.logDebug("MapElement_", "The legacy version of the renderer is used.");

			break;
		}
	}

	/**
	 * The pin, selected-pin and out-of-range elements arrive as JSON text and are parsed here,
	 * while mapRedoSearchElement is a nested object.
	 */
	private void applyConfig(JsonData jsonData) {
		defaultZoomLevelValue = jsonData.getInt("defaultZoomLevel", 10);
		showCurrentLocation = jsonData.getBoolean("showCurrentLocation");
		latitudeBinding = jsonData.getStringOrEmpty("latitudeBinding");
		longitudeBinding = jsonData.getStringOrEmpty("longitudeBinding");
		imageSource = jsonData.getStringOrEmpty("imageSource");
		if (jsonData.hasKey("mapRedoSearchElement")) {
			redoSearchElement = PageComponent.create(jsonData.getObject("mapRedoSearchElement"), this);
		}
		maxZoomOutDistance = jsonData.getInt("maxZoomOutDistance", 128000);
		pinImage = jsonData.getStringOrEmpty("pinImage");
		selectedPinImage = jsonData.getStringOrEmpty("selectedPinImage");
		// With imageSource "URL" (in any case), pin names are used as image addresses directly;
		// otherwise BindingResolver derives the paths.
		if (imageSource.equalsIgnoreCase("URL")) {
			pinImagePath = pinImage;
			selectedPinImagePath = selectedPinImage;
		} else {
			pinImagePath = BindingResolver.resolveImageUrl(imageSource, pinImage);
			selectedPinImagePath = BindingResolver.resolveImageUrl(imageSource, selectedPinImage);
		}
		if (jsonData.hasKey("pinElement")) {
			pinElement = PageComponent.create(new JsonData(jsonData.getStringOrEmpty("pinElement")), this);
		}
		if (jsonData.hasKey("selectedPinElement")) {
			String path = jsonData.getStringOrEmpty("selectedPinElement");

			// Every occurrence of the map's binding in the selected-pin text is rewritten, for
			// example "stores" to "stores[selected]".
			path = path.replace(getBinding(), getBinding() + "[selected]");

			selectedPinElement = PageComponent.create(new JsonData(path), this);
		}
		if (jsonData.hasKey("autoSearchDelay")) {
			String autoSearchDelayVal = jsonData.getStringOrEmpty("autoSearchDelay");
			// An empty value keeps the 2000 ms default.
			if (!TextUtils.isEmpty(autoSearchDelayVal)) {
				autoSearchDelay = CryptoUtils.parseDurationMillis(autoSearchDelayVal);
			}
		}
		if (jsonData.hasKey("mapOutOfRangeInfoElement")) {
			outOfRangeElement = PageComponent.create(new JsonData(jsonData.getStringOrEmpty("mapOutOfRangeInfoElement")), this);
		}
	}

	/**
	 * With no map view, nothing is drawn.
	 */
	private void loadMapAsync(MapView mapView) {
		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap map) {
					populateMap(map);
				}
			});
		}
	}

	/**
	 * Turns on the my-location layer and button once the map is ready, but only when
	 * showCurrentLocation is set and LocationManager2.getLocation returns a positive integer
	 * string.
	 */
	private void setupMyLocation() {
		MapView mapView = findMapView();
		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap map) {
					if (showCurrentLocation && Integer.parseInt(LocationManager2.getLocation(getActivity())) > 0) {
						map.setMyLocationEnabled(showCurrentLocation);
						map.getUiSettings().setMyLocationButtonEnabled(true);
						applyRecenterIcon();
					}
				}
			});
		}
	}

	private View buildOverlayView(JsonData pinJsonData) {
		// Builds a fresh component from the given JSON against the page data kept since buildView.
		PageComponent pin = PageComponent.create(pinJsonData, this);
		return pin.buildView(getActivity(), viewData);
	}

	private void populateMap(GoogleMap map) {
		// Positions and selection are recomputed before the map is cleared, so the markers always
		// follow the current data.
		rebuildMapData();
		map.clear();

		if (positions.size() > 0) {
			// Replaces the load callback set in MapSetupCallback, so when positions exist, the
			// first load fits the camera to them rather than centering on the current location.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					fitCamera(map);
					lastEvent = "Loaded";
				}
			});
			if (positions.size() >= 1) {
				for (int index = 0; index < positions.size(); index++) {
					Marker marker = map.addMarker(new MarkerOptions().position(positions.get(index)));
					int row = positionRows.get(index);
					// The row index is stored as a string tag. handleMarkerClick reads it back to
					// select the row.
					marker.setTag(row + "");
					// The selected row gets the selected icon; every other row gets the normal
					// pin.
					if (selectedMarkerIndex != -1 && row == selectedMarkerIndex) {
						applyPinIcon(marker, row);
					} else {
						applyMarkerIcon(marker, row);
					}
				}
			}
		}
	}

	private void fitCamera(GoogleMap map) {
		// Acts at most once per setting of fitPending, which buildView, resetMarkersAll,
		// clearViewHolder and PageLoadTask set.
		if (!fitPending) {
			return;
		}
		// A single position is centered at the fixed zoom, while several positions are framed by
		// their bounds with map_padding pixels of margin.
		if (positions.size() == 1) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(positions.get(positions.size() - 1).latitude, positions.get(positions.size() - 1).longitude), zoom));
		}
		if (positions.size() > 1) {
			LatLngBounds bounds = buildBounds();

			int padding = (int) getActivity().getResources().getDimension(R.dimen.map_padding); // offset from edges of the
																								// map in pixels
			if (bounds != null) {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
				map.moveCamera(cameraUpdate);
			}
		}
		// Cleared even when no bounds could be built, so a failed fit is not retried until
		// something sets fitPending again.
		fitPending = false;
	}

	private void loadPinBitmaps(final CcmdActivity activity) {
		// Each bitmap is fetched only while it is still null and a path exists. Loads are
		// asynchronous, so markers drawn earlier fall back to ImageLoader, and a failed load
		// leaves the bitmap null for the next buildView to retry.
		if (pinBitmap == null && !TextUtils.isEmpty(pinImagePath)) {
			Picasso.get().load(pinImagePath).into(pinTarget = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					pinBitmap = bitmap;
				}
			});
		}
		if (selectedPinBitmap == null && !TextUtils.isEmpty(selectedPinImagePath)) {
			Picasso.get().load(selectedPinImagePath).into(selectedPinTarget = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					selectedPinBitmap = bitmap;
				}
			});
		}
	}

	private void applyPinIcon(Marker marker, int index) {
		// Icon precedence: first a snapshot of the built selected-pin view, then the preloaded
		// selected bitmap, then loading selectedPinImagePath onto the marker.
		if (selectedPinElement != null && selectedPinView != null) {
			Bitmap bitmap = ViewHelper.captureView(selectedPinElement, selectedPinView);
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		} else if (selectedPinBitmap != null) {
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(selectedPinBitmap));
		} else {
			// load image URL
			ImageLoader.getInstance().setMarkerIcon(selectedPinImagePath, marker);
		}
	}

	private void applyMarkerIcon(Marker marker, int index) {
		// index is the data row, and markerComponents has one entry per row, so the two line up
		// even when rows were skipped. For example, with markerCount 3 and row 1 lacking a
		// latitude, positions hold rows 0 and 2, and the second marker uses
		// markerComponents.get(2).
		if (markerComponents != null && markerComponents.size() > 0 && markerViews != null && markerViews.size() > 0) {
			PageComponent pin = markerComponents.get(index);
			View pinView = markerViews.get(index);
			Bitmap bitmap = ViewHelper.captureView(pin, pinView);

			marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		} else if (pinBitmap != null) {
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
		} else {
			// load image URL
			ImageLoader.getInstance().setMarkerIcon(pinImagePath, marker);
		}
	}

	private void centerOnLocation(GoogleMap map, boolean mapMoved) {
		// Asks for a fresh location, then uses whatever "CurrentLocation" entry the data store
		// holds. With no entry, the camera stays put and programmaticMove is untouched.
		LocationManager2.fetchCurrentLocation();
		JsonData locationData = DataStore.getInstance().getData("CurrentLocation");
		if (locationData != null && !locationData.isEmpty()) {
			// Set before the move, so CameraMoveListener counts this move as a map move when
			// mapMoved is true.
			programmaticMove = mapMoved;
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(locationData.getStringOrEmpty("latitude")),
					Double.parseDouble(locationData.getStringOrEmpty("longitude"))), zoom));
		}
	}

	private MapView findMapView() {
		// Prefers the cached view; otherwise it looks in the layout, which buildView creates as a
		// PercentFrameLayout.
		if (mapView != null) {
			return mapView;
		}
		PercentFrameLayout viewGroup = (PercentFrameLayout) viewHolder.getView();
		if (viewGroup != null) {
			MapView subView = (MapView) viewGroup.findViewById(R.id.mapView);

			return subView;
		}
		return null;
	}

	private int getSelectedIndex() {
		// For example, binding "stores" with counter "2" gives 2, and an empty counter gives -1.
		String key = getBinding();
		key = key + "[selected]";

		String selectedIndexVal = VariableStore.getInstance().getCounterValue(key);
		if (!TextUtils.isEmpty(selectedIndexVal)) {
			return Integer.parseInt(selectedIndexVal);
		}
		return -1;
	}

	private LatLngBounds buildBounds() {
		LatLngBounds bounds = null;

		// LatLngBounds.Builder.build throws when no point was included; that failure, or any
		// other, yields null, which fitCamera skips.
		try {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			for (LatLng position : positions) {
				builder.include(position);
			}

			bounds = builder.build();
		} catch (Exception ex) {
		}

		return bounds;
	}

	private float visibleRadius(VisibleRegion visibleRegion) {

		LatLng farRight = null, farLeft = null, nearRight = null, nearLeft = null;

		farLeft = visibleRegion.farLeft;
		farRight = visibleRegion.farRight;
		nearRight = visibleRegion.nearRight;
		nearLeft = visibleRegion.nearLeft;

		float[] distanceWidth = new float[2];
		Location.distanceBetween((farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2,
				(farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, distanceWidth);

		float[] distanceHeight = new float[2];
		Location.distanceBetween((farLeft.latitude + farRight.latitude) / 2, (farLeft.longitude + farRight.longitude) / 2,
				(nearRight.latitude + nearLeft.latitude) / 2, (nearRight.longitude + nearLeft.longitude) / 2, distanceHeight);

		return distanceWidth[0] > distanceHeight[0] ? distanceWidth[0] : distanceHeight[0];

	}

	private void handleMapClick() {
		// A map tap clears the selection counter and sets "MapClicked", which keeps rebuildMapData
		// from auto-selecting row 0 again.
		lastEvent = "MapClicked";
		String key = getBinding();
		VariableStore.getInstance().removeCounter(key + "[selected]");

		// Actions are read lazily from the original parameters the first time they are needed.
		if (mapActions == null || mapActions.size() == 0 || mapActionsData == null) {
			readActions(getOriginalParams());
		}

		List<JsonData> actionList = getActionList("MAP");
		JsonData mapAction = getAction("MAP");

		// Dispatch is skipped only when the list exists and is empty and no single map action
		// exists; a null list still dispatches.
		if (actionList != null && actionList.size() <= 0 && mapAction == null) {
			return;
		}
		ActionDispatcher.handleEvent(this, "MAP", getActivity(), viewHolder.getView());

	}

	private void handleMarkerClick(Marker marker) {
		if (mapActions == null || mapActions.size() == 0 || mapActionsData == null) {
			readActions(getOriginalParams());
		}
		// Tags are the row strings set in populateMap; an untagged marker yields null and is
		// ignored.
		String index = (String) marker.getTag();
		if (!TextUtils.isEmpty(index)) {
			selectMarker(index);
		}
	}

	private void hideRedoSearch() {
		// Acts only once the element has a view holder.
		if (redoSearchElement != null && redoSearchElement.getViewHolder() != null) {
			redoSearchElement.hide();
		}
	}

	private void showRedoSearch() {
		if (redoSearchElement != null && redoSearchElement.getViewHolder() != null) {
			redoSearchElement.show();
		}
	}

	private void fetchMapRegion() {
		// Marks the binding with "no" in the data store, then runs a FetchDataForMapRegion command
		// naming this element, through the package's own ActionDispatcher rather than the imported
		// one.
		DataStore.getInstance().registerKey(getBinding(), "no");
		String script = "{\"cmd\":\"FetchDataForMapRegion\",\"target\":\"" + getName() + "\"}";

		com.quaridor.ccmd.ui.ActionDispatcher loader = new com.quaridor.ccmd.ui.ActionDispatcher(this, new JsonData(script), getActivity(), getViewHolder().getView());

		loader.execute(null);
		// Tells the following PageLoadTask to keep the camera where the user moved it instead of
		// refitting.
		dataRequested = true;
	}

	private void selectMarker(String index) {
		// The selection is stored twice: in the component cache for withPreviousState restores,
		// and as the counter "<binding>[selected]:<index>" (for example "stores[selected]:2").
		// Only then is CLICK dispatched.
		PageComponent.putCachedValue(getRoot().getName(), instanceId, "mapSelectedIndex", "" + index);

		VariableStore instance = VariableStore.getInstance();
		instance.parseCounter(getBinding() + "[selected]:" + index);
		ActionDispatcher.handleEvent(this, "CLICK", getActivity(), viewHolder.getView());
	}

	/**
	 * Package-level accessors and forwarders through which the listener and task classes read and
	 * change this element's private state.
	 */
	static boolean isDataRequested(MapElement element) {
		return element.dataRequested;
	}

	static long getAutoSearchDelay(MapElement element) {
		return element.autoSearchDelay;
	}

	static List getPendingRedraws(MapElement element) {
		return element.pendingRedraws;
	}

	static int getMarkerCount(MapElement element) {
		return element.markerCount;
	}

	static String getLastEvent(MapElement element) {
		return element.lastEvent;
	}

	static Handler getHandler(MapElement element) {
		return element.uiHandler;
	}

	static PageComponent getOutOfRangeElement(MapElement element) {
		return element.outOfRangeElement;
	}

	static View getOutOfRangeView(MapElement element) {
		return element.outOfRangeView;
	}

	static PageComponent getRedoSearchElement(MapElement element) {
		return element.redoSearchElement;
	}

	static int getMaxZoomOutDistance(MapElement element) {
		return element.maxZoomOutDistance;
	}

	static List<PageComponent> getMarkerComponents(MapElement element) {
		return element.markerComponents;
	}

	static View getRedoSearchView(MapElement element) {
		return element.redoSearchView;
	}

	static JsonData getViewData(MapElement element) {
		return element.viewData;
	}

	static void setDataRequested(MapElement element, boolean dataRequested) {
		element.dataRequested = dataRequested;
	}

	static void setFitPending(MapElement element, boolean fitPending) {
		element.fitPending = fitPending;
	}

	static void setLastEvent(MapElement element, String lastEvent) {
		element.lastEvent = lastEvent;
	}

	static void centerOnLocationFor(MapElement element, GoogleMap map, boolean mapMoved) {
		element.centerOnLocation(map, mapMoved);
	}

	static float visibleRadiusFor(MapElement element, VisibleRegion visibleRegion) {
		return element.visibleRadius(visibleRegion);
	}

	static void handleMapClickFor(MapElement element) {
		element.handleMapClick();
	}

	static void handleMarkerClickFor(MapElement element, Marker marker) {
		element.handleMarkerClick(marker);
	}

	static void hideRedoSearchFor(MapElement element) {
		element.hideRedoSearch();
	}

	static void selectMarkerFor(MapElement element, String index) {
		element.selectMarker(index);
	}

	static void populateMapFor(MapElement element, GoogleMap map) {
		element.populateMap(map);
	}

	static void showRedoSearchFor(MapElement element) {
		element.showRedoSearch();
	}

	static void fetchMapRegionFor(MapElement element) {
		element.fetchMapRegion();
	}

	static boolean isProgrammaticMove() {
		return programmaticMove;
	}

	static void setProgrammaticMove(boolean moved) {
		programmaticMove = moved;
	}

	@Override
	public boolean matchesBinding(String binding) {
		// Also reports a match when the first dot segment of the binding appears anywhere in the
		// pinElement or selectedPinElement text; for example, "stores.name" is checked as
		// "stores". Because this is a substring test, "mystores" matches too.
		boolean matches = super.matchesBinding(binding);

		String[] bindingParts = binding.split("\\.");
		JsonData data = null;
		data = getParameters();
		if (!TextUtils.isEmpty(data.getStringOrEmpty("pinElement")))
			if (data.getStringOrEmpty("pinElement").contains(bindingParts[0])) {
				return true;
			}
		if (!TextUtils.isEmpty(data.getStringOrEmpty("selectedPinElement")))
			if (data.getStringOrEmpty("selectedPinElement").contains(bindingParts[0])) {
				return true;
			}
		return matches;
	}

	@Override
	public JsonData getAction(String eventName) {
		// Names are upper-cased first, so "map" and "Map" also return the single map action.
		switch (eventName.toUpperCase()) {
		case "MAP":
			return mapActionsData;
		default:
			return super.getAction(eventName);
		}
	}

	@Override
	public boolean isSelectedFor(String binding) {
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(getBinding());
		keyBuilder.append("[selected]");
		String key = keyBuilder.toString();
		// Only bindings contained in "<binding>[selected]" can concern the selection.
		if (!key.contains(binding)) {
			return false;
		}
		int selectedIndex = getSelectedIndex();
		// A missing selection counts only right after a map tap, so that the cleared selection
		// gets redrawn.
		if (selectedIndex < 0 && lastEvent != "MapClicked") {
			return false;
		}
		// An unchanged selection needs no redraw. For example, with row 1 drawn, counter 3 caches
		// 3 and returns true, while counter 1 returns false. After a tap clears the counter, -1
		// differs from a drawn row 2, so it returns true.
		if (selectedMarkerIndex == getSelectedIndex()) {
			return false;
		}
		PageComponent.putCachedValue(getRoot().getName(), instanceId, "mapSelectedIndex", "" + selectedIndex);
		return true;

	}

	@Override
	public boolean hasActions() {
		// True when either form of map action is present; otherwise the base class decides.
		// readActions must have run first, so that mapActions is non-null.
		if (mapActions.size() <= 0 && mapActionsData == null) {
			return super.hasActions();
		}
		return true;
	}

	/**
	 * Drops the drawn marker state and sets fitPending, so the next populate frames the new data.
	 */
	public void resetMarkersAll() {
		positions.clear();
		markerComponents.clear();
		markerViews.clear();
		pinView = null;
		selectedPinView = null;
		selectedMarkerIndex = -1;
		fitPending = true;
	}

	private void rebuildMapData() {
		// resolveValue refreshes resolvedPath, the coordinate values and markerCount before
		// anything is rebuilt.
		resolveValue();
		positions.clear();
		positionRows.clear();
		markerComponents.clear();
		markerViews.clear();
		selectedPinView = null;

		selectedMarkerIndex = -1;

		// single position from the bound latitude and longitude
		if (!TextUtils.isEmpty(resolvedPath) && !resolvedPath.endsWith("[selected]")) {
		} else if (!TextUtils.isEmpty(latitudeValue) && !TextUtils.isEmpty(longitudeValue)) {
			// Reached only when resolvedPath is empty or ends with "[selected]"; the point is
			// recorded as row 0, and non-numeric coordinates throw NumberFormatException.
			LatLng position = new LatLng(Double.parseDouble(latitudeValue), Double.parseDouble(longitudeValue));
			positions.add(position);
			positionRows.add(0);
		}

		if (!TextUtils.isEmpty(resolvedPath) && markerCount > 0) {
			// replace with index
			String rootKey = getBinding().substring(getBinding().lastIndexOf(".") + 1);

			for (int i = 0; i < markerCount; i++) {
				VariableStore.getInstance().setValue(rootKey, i);
				// Row paths combine "<resolvedPath>[i]" with each coordinate binding, for example
				// "stores[2]" for row 2.
				String resolvedPathKey = resolvedPath + "[" + i + "]";
				resolvedPathKey = ViewHelper.replaceIndexedPaths(resolvedPathKey, latitudeBinding);
				String rowLat = DataStore.getInstance().getString(resolvedPathKey);
				resolvedPathKey = resolvedPath + "[" + i + "]";
				resolvedPathKey = ViewHelper.replaceIndexedPaths(resolvedPathKey, longitudeBinding);
				String rowLng = DataStore.getInstance().getString(resolvedPathKey);

				// Rows missing either coordinate add no position, so positions can be shorter than
				// markerCount; positionRows keeps each position's row.
				if (!TextUtils.isEmpty(rowLat) && !TextUtils.isEmpty(rowLng)) {
					LatLng position = new LatLng(Double.parseDouble(rowLat), Double.parseDouble(rowLng));
					positions.add(position);
					positionRows.add(i);
				}

				// create pin element if defined
				if (pinElement != null) {
					// Each row gets its own copy of the pin definition, named "<name>_<i>" and
					// prefixed with that row's path.
					PageComponent pinComponent = PageComponent.create(new JsonData(pinElement.getOriginalParams().toString()), this);
					pinComponent.setName(pinComponent.getName() + "_" + i);
					markerComponents.add(pinComponent);
					View pinView = pinComponent.buildView(getActivity(), viewData);
					markerViews.add(pinView);

					pinComponent.setPathPrefix(resolvedPath + "[" + i + "]");
				}
			}
		}
		// Selection is tracked only when a selected pin image or element is configured.
		boolean isImageSetup = !TextUtils.isEmpty(selectedPinImage) || this.selectedPinElement != null;
		if (isImageSetup) {
			selectedMarkerIndex = getSelectedIndex();
			// Selects row 0 when autoSelect is on, no selection is stored and rows exist, unless
			// the last event was a marker selection or a map tap. Note that selectMarker also
			// dispatches CLICK.
			if (autoSelect && lastEvent != "MarkerSelected" && lastEvent != "MapClicked" && selectedMarkerIndex == -1
					&& markerCount > 0) {
				selectedMarkerIndex = 0;
				selectMarker("0");
			}
			// The selected pin is rebuilt under a name ending in "_Selected_<index>" and points at
			// "<resolvedPath>[<index>]".
			if (selectedPinElement != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(selectedPinElement.getName());
				sb.append("_Selected_");
				sb.append(selectedMarkerIndex);
				selectedPinElement.setName(sb.toString());
				selectedPinView = selectedPinElement.buildView(getActivity(), viewData);

				StringBuilder pathPrefixBuilder = new StringBuilder();
				pathPrefixBuilder.append(resolvedPath);
				pathPrefixBuilder.append("[");
				pathPrefixBuilder.append(selectedMarkerIndex);
				pathPrefixBuilder.append("]");
				String pathPrefix = pathPrefixBuilder.toString();
				selectedPinElement.setPathPrefix(pathPrefix);
			}
		}
	}

	@Override
	public View buildView(CcmdActivity activity, JsonData pageData) {
		// "Initialized" lets the first render through.
		lastEvent = "Initialized";
		// Requests the latest renderer; the callback only logs which renderer is used.
		MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, MapElement::logRendererVersion);

		PercentFrameLayout mapLayout = new PercentFrameLayout(activity);
		this.viewData = pageData;
		viewHolder = new SwipeTouchHandler(mapLayout, this);
		setActivity(activity);
		loadPinBitmaps(activity);
		uiHandler = getActivity().getUiHandler();

		pendingRedraws = new ArrayList();

		LayoutInflater mapInflater = activity.getLayoutInflater();
		View mapView = mapInflater.inflate(R.layout.view_map, null);
		this.mapView = mapView.findViewById(R.id.mapView);
		// MapView needs its lifecycle calls forwarded by hand, and onCreate must come before
		// getMapAsync.
		this.mapView.onCreate(null);
		this.mapView.onResume();

		// The first load after building frames the positions.
		fitPending = true;

		// MapSetupCallback configures the map and its listeners once the map is ready.
		this.mapView.getMapAsync(new MapSetupCallback(this, mapLayout));

		// Overlays are added after the map, so the frame layout draws them on top. The redo-search
		// view starts gone and the out-of-range view invisible, and CameraIdleListener toggles
		// them.
		mapLayout.addView(mapView);

		if (redoSearchElement != null) {
			redoSearchView = redoSearchElement.buildView(activity, pageData);
			redoSearchView.setVisibility(View.GONE);
			mapLayout.addView(redoSearchView);

		}
		if (outOfRangeElement != null) {
			outOfRangeView = outOfRangeElement.buildView(activity, pageData);
			outOfRangeView.setVisibility(View.INVISIBLE);
			mapLayout.addView(outOfRangeView);

		}
		applyRecenterIcon();
		// Restores a cached selection.
		if (pageData.hasKey("withPreviousState") && pageData.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {

			Integer selectedIndex = PageComponent.getCachedInteger(getRoot().getName(), instanceId, "mapSelectedIndex");
			if (selectedIndex != null && selectedIndex >= 0) {
				selectedMarkerIndex = selectedIndex;
			}
		}
		dispatchUpdate(pageData);

		if (pinElement != null) {
			// pinView is a standalone build of the pin definition.
			pinView = buildOverlayView(new JsonData(pinElement.getOriginalParams().toString()));
		}

		return viewHolder.getView();
	}

	@Override
	public void resolveValue() {
		super.resolveValue();
		// Bound elements resolve the binding and coordinate paths against the path prefix, while
		// unbound ones use them as given.
		if (isBound()) {
			this.resolvedPath = ViewHelper.replaceIndexedPaths(getPathPrefix(), getBinding());
			this.latitudePath = ViewHelper.replaceIndexedPaths(getPathPrefix(), latitudeBinding);
			this.longitudePath = ViewHelper.replaceIndexedPaths(getPathPrefix(), longitudeBinding);
		} else {
			this.resolvedPath = getBinding();
			this.latitudePath = latitudeBinding;
			this.longitudePath = longitudeBinding;
		}
		// Coordinates are refreshed only for non-empty paths, so an empty path keeps the earlier
		// value.
		if (!TextUtils.isEmpty(latitudePath)) {
			latitudeValue = DataStore.getInstance().getString(latitudePath);
		}
		if (!TextUtils.isEmpty(longitudePath)) {
			longitudeValue = DataStore.getInstance().getString(longitudePath);
		}
		String countValue = value;
		// value holds the row count. A non-numeric value is logged and leaves markerCount
		// unchanged, while an empty one gives 0.
		if (!TextUtils.isEmpty(countValue)) {
			try {
				markerCount = Integer.parseInt(countValue);
			} catch (NumberFormatException e) {
				DebugLog.logError("MapElement_", "NumberFormatException : " + e.getMessage());
			}
		} else {
			markerCount = 0;
		}
	}

	@Override
	public void onLoaded(String inbinding) {
		// Ignored until buildView has created the view holder.
		if (getViewHolder() == null) {
			return;
		}
		// Redraws only when isSelectedFor reports a changed selection; "MarkerSelected" lets
		// render through.
		if (isSelectedFor(inbinding)) {
			lastEvent = "MarkerSelected";
			render();
		}
	}

	@Override
	public void onFailed(String inbinding) {
		if (getViewHolder() == null) {
			return;
		}
		// A failure report also sets up the location layer, and for matching bindings it reloads
		// through PageLoadTask on the UI thread.
		setupMyLocation();
		if (matchesBinding(inbinding)) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new PageLoadTask(this));
			}
		}
	}

	@Override
	public void render() {
		// render if dataset or selection has changed
		boolean shouldRender = lastEvent.equalsIgnoreCase("Initialized")
				|| lastEvent.equalsIgnoreCase("DataChanged")
				|| lastEvent.equalsIgnoreCase("MarkerSelected");
		if (!shouldRender) {
			return;
		}
		// Uses the cached map view or else looks it up in the layout; either way, populateMap runs
		// once the map is ready.
		if (mapView != null) {
			loadMapAsync(mapView);
		} else {
			PercentFrameLayout viewGroup = (PercentFrameLayout) viewHolder.getView();
			if (viewGroup != null) {
				MapView subView = (MapView) viewGroup.findViewById(R.id.mapView);
				loadMapAsync(subView);

			}
		}

	}

	@Override
	public void clearViewHolder() {
		try {
			// Skipped while the activity is finishing or once the map view is gone. Otherwise it
			// detaches the map view and resets marker state so that a later buildView starts
			// fresh; exceptions are printed and swallowed.
			if (mapView != null && !getActivity().isFinishing()) {

				if (viewHolder != null && viewHolder.getView() != null) {
					ViewGroup viewGroup = (PercentFrameLayout) viewHolder.getView();
					if (viewGroup != null) {
						viewGroup.removeView(mapView);
						mapView = null;
					}
					positions.clear();
					markerComponents.clear();
					markerViews.clear();
					pinView = null;
					selectedPinView = null;
					selectedMarkerIndex = -1;
					fitPending = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyRecenterIcon() {

		// Replaces the my-location button image only when the app defines a drawable named
		// btn_recenter, since getIdentifier returns 0 otherwise.
		if (showCurrentLocation && LocationManager2.isLocationSettingsEnabled(getActivity())) {
			int id = getActivity().getResources().getIdentifier("btn_recenter", "drawable", getActivity().getPackageName());
			if (id != 0) {
				// try to apply custom setting
				ImageView imageView = null;
				try {
					// The button is looked up by the map's view tag and then by a fixed view id;
					// if neither lookup finds an ImageView, the default image stays.
					imageView = (ImageView) mapView.findViewWithTag("GoogleMapMyLocationButton");
				} catch (ClassCastException e) {
				}
				if (imageView == null) {
					try {
						imageView = mapView.findViewById(Integer.parseInt("2"));
					} catch (ClassCastException e) {
					}
				}
				if (imageView != null) {

					imageView.setImageResource(R.drawable.btn_recenter);
				}
			}

		}
	}

	@Override
	protected void readActions(JsonData pageData) {
		super.readActions(pageData);
		// mapActions is reset on every read; an array fills it, while an object goes to
		// mapActionsData.
		this.mapActions = new ArrayList<JsonData>();
		if (pageData.hasKey("mapActions")) {
			if (pageData.isArray("mapActions")) {
				this.mapActions = pageData.getList("mapActions");
			} else {
				mapActionsData = pageData.getObject("mapActions");
			}
		}
	}

	@Override
	public List<JsonData> getActionList(String eventName) {
		// "MAP", in any case, returns the map action list; other events use the base class.
		switch (eventName.toUpperCase()) {
		case "MAP":
			return mapActions;
		default:
			return super.getActionList(eventName);
		}
	}

}
