/*
 * Shows an image bound to page data. Settings read once from the node fix the image source and
 * scale type, resolveValue pulls the image value, selected image, selected flag and size tag from
 * the DataStore, and render pushes them onto a CcmdImageView. The view is wrapped in a
 * SwipeTouchHandler when it is built, and render does nothing until that holder exists. A failed
 * binding that matches this element clears its selected state before the inherited failure
 * handling runs.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView.ScaleType;
import app.action.MessageQueue;
import app.action.ViewHelper;
import app.action2.DataStore;
import app.action2.JsonData;

public class ImageElement extends PageComponent {

	protected String imageSource;

	protected String selectedBinding;
	protected String selectedImageValue;

	protected String imageSizeBinding;

	protected String isSelectedBinding;
	protected boolean selectedFlag;

	private PageComponent selfElement = this;

	private JsonData nodeData;

	protected ScaleType scaleType;

	ImageElement(JsonData node, PageComponent parent) {
		super(node, parent);
		this.nodeData = node;

		loadImageSettings(node);
	}

	/**
	 * Returns the same view after applying the scale type when one is given, tagging it with the
	 * size path, and setting its selected state through both setSelected and dispatchSetSelected.
	 */
	private CcmdImageView configureImage(CcmdImageView image, CcmdActivity activity, String path, boolean isSelected, ScaleType scaleType) {
		if (scaleType != null) {
			image.setScaleType(scaleType);
		}

		setViewTags(image, path);

		image.setSelected(isSelected);
		image.dispatchSetSelected(isSelected);

		return image;
	}

	private ScaleType parseScaleType(JsonData node) {
		String scale = node.getStringOrEmpty("scale");

		// Matching ignores case, and an unknown or missing scale falls through to FIT_XY, the same
		// as FILL; for example "fit" gives CENTER_CROP and "" gives FIT_XY.
		switch (scale.toUpperCase()) {
			case "FIT":
				return ScaleType.CENTER_CROP;
			case "GAP":
				return ScaleType.CENTER_INSIDE;
			case "FILL":
				return ScaleType.FIT_XY;
			default:
				// Default is Fill
				break;
		}

		return ScaleType.FIT_XY;
	}

	private void loadImageSettings(JsonData node) {
		this.imageSource = node.getString("imageSource", "CDN");
		this.selectedBinding = node.getStringOrEmpty("selectedBinding");
		this.isSelectedBinding = node.getStringOrEmpty("isSelectedBinding");
		this.selectedImageValue = node.getStringOrEmpty("selectedValue");

		this.scaleType = parseScaleType(node);

		// Accepted sources are CDN, local and url matched exactly while ignoring case, or any
		// value containing CDN| or BARCODE. Anything else, for example "ftp", queues "Invalid
		// image source : ftp" and falls back to CDN.
		if (!imageSource.equalsIgnoreCase("CDN") && !imageSource.toUpperCase().contains("CDN|") && !imageSource.toUpperCase().contains("BARCODE") && !imageSource
				.equalsIgnoreCase("local") && !imageSource.equalsIgnoreCase("url")) {
			StringBuilder msg = new StringBuilder();
			msg.append("Invalid image source : ");
			msg.append(imageSource);
			MessageQueue.enqueue(msg.toString());
			this.imageSource = "CDN";
		}
	}

	public boolean isSelectedFlag() {
		return selectedFlag;
	}

	@Override
	public View buildView(CcmdActivity activity, JsonData params) {
		this.setActivity(activity);
		final CcmdImageView image = new CcmdImageView(this);
		this.viewHolder = new SwipeTouchHandler(image, this);

		dispatchUpdate(params);

		return viewHolder.getView();
	}

	@Override
	public void resolveValue() {
		super.resolveValue();

		// Resolve the main value binding (the value).
		if (!TextUtils.isEmpty(getBinding())) {
			String path = getPathPrefix();

			// Each of the four lookups resolves its binding against the element's path prefix, and
			// only a non-empty stored string replaces the current field.
			path = ViewHelper.replaceIndexedPaths(path, getBinding());

			final String binding = DataStore.getInstance().getString(path);

			if (!TextUtils.isEmpty(binding)) {
				value = binding;
			}
		}

		// Resolve the image value binding on the supplied action path (the selected image).
		if (!TextUtils.isEmpty(selectedBinding)) {
			String path = getPathPrefix();

			path = ViewHelper.replaceIndexedPaths(path, selectedBinding);

			final String binding = DataStore.getInstance().getString(path);

			if (!TextUtils.isEmpty(binding)) {
				selectedImageValue = binding;
			}
		}

		// Resolve the binding on the supplied selected action path (same idea, flag for selected or not).
		if (!TextUtils.isEmpty(isSelectedBinding)) {
			String path = getPathPrefix();

			path = ViewHelper.replaceIndexedPaths(path, isSelectedBinding);

			final String binding = DataStore.getInstance().getString(path);

			// Boolean.parseBoolean accepts only "true" ignoring case, so "yes" counts as false;
			// because the result is OR-ed, this binding can set selected but never clear it.
			boolean isSelected = !TextUtils.isEmpty(binding) ? Boolean.parseBoolean(binding) : false;

			selected = selected || isSelected;
		}

		// Resolve the actionParam for the Image Size attribute.
		if (!TextUtils.isEmpty(boundActionParam)) {
			String path = getPathPrefix();

			path = ViewHelper.replaceIndexedPaths(path, boundActionParam);

			final String binding = DataStore.getInstance().getString(path);

			if (!TextUtils.isEmpty(binding)) {
				// This string becomes the path passed to setViewTags during render.
				imageSizeBinding = binding;
			}
		}
	}

	@Override
	public void onFailed(String bindingPath) {
		if (getViewHolder() == null) {
			return;
		}

		if (matchesBinding(bindingPath)) {
			selected = false;
		}

		super.onFailed(bindingPath);
	}

	@Override
	public void render() {
		if (viewHolder != null) {
			CcmdImageView image = ((CcmdImageView) viewHolder.getView());

			image.setImageValue(value);
			image.setSelectedImageValue(selectedImageValue);
			image.setImageSource(imageSource);

			viewHolder.setView(configureImage(image, getActivity(), imageSizeBinding, selected, scaleType));
		}
	}

	@Override
	public void onReset() {

	}
}
