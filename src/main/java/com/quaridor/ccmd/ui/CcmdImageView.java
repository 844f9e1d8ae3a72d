/*
 * Shows one of two images, a normal one and a selected one, and reloads it each time the view's
 * selected state is dispatched. The image values and source are copied from an ImageElement when
 * the view is built, and the setters only take effect at the next selection change. The source
 * string picks how the image is made: a local drawable, a generated barcode bitmap, or a URL
 * handed to the shared ImageLoader. Each dispatch also writes the new selected flag back onto the
 * element.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import barcode.BarcodeGenerator;
import app.ui.BindingResolver;
import app.action.ViewHelper;
import com.google.zxing.BarcodeFormat;
import app.ui2.ImageLoader;

public class CcmdImageView extends androidx.appcompat.widget.AppCompatImageView {
    private final Context context;
    private String imageValue;
    private String selectedImageValue;
    private String imageSource;
    private final ImageLoader imageLoader;
    private ImageElement element;

    public CcmdImageView(ImageElement element) {
        super(element.getActivity());
        context = element.getActivity();
        this.imageValue = element.value;
        this.selectedImageValue = element.selectedImageValue;
        this.imageSource = element.imageSource;
        imageLoader = ImageLoader.getInstance();
        this.element = element;
    }

    @Override
    protected void dispatchSetSelected(boolean selected) {

        element.selected = selected;

        // The selected flag picks which of the two stored values to load, so a null
        // selectedImageValue loads nothing useful once selected.
        String value = selected ? selectedImageValue : imageValue;
        try {
            if (!TextUtils.isEmpty(imageSource)) {
                if (imageSource.equalsIgnoreCase("local")) {
                    Resources resources = context.getResources();
                    // The value is lowercased and looked up as a drawable name, so "Logo" resolves
                    // to "@drawable/logo" in this app's package.
                    final int resourceId = resources.getIdentifier("@drawable/"+value.toLowerCase(), null,
                            this.context.getPackageName());
                    this.setImageDrawable(context.getResources().getDrawable(resourceId));
                }else if(imageSource.toLowerCase().contains("barcode")) {
                    Bitmap bitmap;
                    if(imageSource.equalsIgnoreCase("barcode")) {
                        bitmap = BarcodeGenerator.createBarcode(value, BarcodeFormat.CODE_128, 600, 300);
                    }else{
                        int imageSize = ViewHelper.getMinDimension(element);
                        bitmap = BarcodeGenerator.createColoredBarcode(value, ViewHelper.parseBarcodeFormat(imageSource),
                                imageSize, imageSize, element.foreColor.getFirstColor());
                    }
                    this.setImageBitmap(bitmap);
                }else if(imageSource.toUpperCase().contains("CDN")){
                    String cdnImage = BindingResolver.resolveImageUrl(imageSource,value);
                    imageLoader.load(cdnImage, this);
                }else if(imageSource.equalsIgnoreCase("URL")){
                    // With source "URL" the value itself is the address and is not passed through
                    // BindingResolver.
                    imageLoader.load(value, this);
                }  else{
                    imageLoader.load(BindingResolver.resolveImageUrl(imageSource,value), this);
                }
            } else {
                imageLoader.load(BindingResolver.resolveImageUrl(imageSource,value), this);
            }
        } catch (Exception e) {
        }
    }

    public String getImageSource() {
        return imageSource;
    }

    public String getImageValue() {
        return imageValue;
    }

    public String getSelectedImageValue() {
        return selectedImageValue;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public void setImageValue(String imageValue) {
        this.imageValue = imageValue;
    }

    public void setSelectedImageValue(String selectedImageValue) {
        this.selectedImageValue = selectedImageValue;
    }
}
