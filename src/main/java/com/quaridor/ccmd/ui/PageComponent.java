/*
 * Base class for the elements of a page described in JSON. The static create method maps the
 * upper-cased "type" text to a concrete subclass, or expands a reference. The constructor links
 * parent and root, merges inherited static parameters, resolves StaticContent and StaticParameters
 * tags, snapshots the parameters and then reads common, action, layout, style, text and border
 * attributes. Subclasses build the view, and helpers here tag it, give it percent layout
 * parameters, background and text style, and wait for a pre-draw pass before border and text size
 * are applied. A static map shared by all components holds JsonData under "key:index" names, and
 * onLoaded and onFailed push updates to the view holder on the UI thread.
 */
package com.quaridor.ccmd.ui;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.percentlayout.widget.PercentLayoutHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.action.ActionDispatcher;
import app.action.MessageQueue;
import app.action.ViewHelper;
import app.account2.AnalyticsTracker;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.rocketrewards.R;
import app.action2.ContentCache;
import app.action2.ContentListener;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import app.tabs.PercentViewPager;
import app.ui2.ColorValue;
import app.ui2.FieldDefinition;
import app.ui2.GradientBuilder;
import app.ui2.ImageLoader;
import app.ui2.Visibility;
import app.ui2.PercentValue;
import app.ui.HorizontalContainer;
import app.ui.FontLoader;
import app.ui.PercentFrameLayoutParams;
import app.ui.VerticalContainer;

public abstract class PageComponent implements ContentListener {
    /**
     * Source of instanceId. nextId post-increments it at each construction and in refreshParams,
     * and resetIdCounter sets it back to zero, so the next component gets id 0.
     */
    private static int idCounter;
    /**
     * Shared by all components and created lazily by initCache. A full key is the key text, ':'
     * and the index, so ("home", 12) becomes "home:12".
     */
    private static HashMap entryCache;
    protected boolean selected;
    /**
     * Wraps the built view once setViewHolder2 finds a view tagged with this name. It stays null
     * before that and after clearViewHolder, and most view operations here return early while it
     * is null.
     */
    protected SwipeTouchHandler viewHolder;
    protected boolean enabled;
    protected Visibility visibility;
    private CcmdActivity activity;
    private String type;
    private JsonData staticParams;
    private String displayText;
    protected boolean autoSelect;
    /**
     * Single-object form of "actions". readActions fills either this field or clickActions,
     * depending on whether the JSON value is an array, and the other swipe, load and deep-link
     * pairs follow the same pattern.
     */
    private JsonData clickAction;
    private JsonData deepLinkAction;
    private JsonData loadAction;
    private JsonData swipeAction;
    private JsonData swipeLeftAction;
    private JsonData swipeRightAction;
    private JsonData swipeUpAction;
    private JsonData swipeDownAction;
    /**
     * Equals this for a root component, which is built with a null parent, so upward walks such as
     * setMarked stop where parent and root are the component itself.
     */
    protected PageComponent parent;
    protected PercentValue verticalSize;
    /**
     * Copied from the parent in linkParent, so every component in a tree refers to the same
     * topmost component.
     */
    protected PageComponent root;
    protected PercentValue horizontalSize;
    protected PercentValue maxVerticalSize;
    protected PercentValue maxHorizontalSize;
    /**
     * Data path taken from "binding". getBinding returns overrideBinding instead whenever
     * rebindPrefix has set it to a non-empty value.
     */
    private String bindingKey;
    protected PercentValue minVerticalSize;
    private String overrideBinding;
    protected PercentValue minHorizontalSize;
    /**
     * Combined with the binding in resolveValue through ViewHelper.replaceIndexedPaths, but only
     * when the component is bound.
     */
    private String pathPrefix;
    protected PercentValue marginLeft;
    private String resolvedPath;
    protected PercentValue marginRight;
    /**
     * Set by readCommonAttributes when the parent has a binding or is itself bound, and never
     * cleared there. When it is true, onLoaded calls refreshChildren instead of posting a view
     * update.
     */
    protected boolean bound;
    protected PercentValue marginTop;
    /**
     * Set to true by readActions when "visibleActions" is an array, and setMarked carries the flag
     * up to the root.
     */
    protected boolean marked;
    protected PercentValue marginBottom;
    protected boolean debugMode;
    protected GradientBuilder backColor;
    protected String boundActionParam;
    protected GradientBuilder foreColor;
    protected String value;
    protected String backImage;
    protected boolean shadow;
    protected String style;
    /**
     * Integer text read by readStyle, with "10" as the default. applyBorder parses it and scales
     * it by display density when shadow is on.
     */
    protected String elevation;
    /**
     * Value from parseHorizontalAlign; applyLayoutParams ORs it with verticalAlignment into the
     * layout gravity.
     */
    protected int horizontalAlignment;
    private String selectedElement;
    protected int verticalAlignment;
    /**
     * Component named by selectedElement. linkSelectedElement looks it up only while this field is
     * null, and getViewFromParent builds its view.
     */
    protected PageComponent linkedComponent;
    protected ColorValue textColor;
    protected boolean oneTimeContent;
    protected PercentValue textSize;
    protected boolean loggedOutRequired;
    protected boolean loggedOutAllowed;
    protected PercentValue borderSize;
    protected boolean locationRequired;
    protected PercentValue borderRadius;
    protected boolean required;
    protected ColorValue borderColor;
    protected FieldDefinition format = null;
    /**
     * Action lists for each event kind. readActions may point them at the parent's list objects,
     * so a child without its own entry shares the parent's list instance.
     */
    private List clickActions = new ArrayList();
    private List deepLinkActions = new ArrayList();
    private List loadActions = new ArrayList();
    private List swipeActions = new ArrayList();
    private List swipeLeftActions = new ArrayList();
    private List swipeRightActions = new ArrayList();
    private List swipeUpActions = new ArrayList();
    private List swipeDownActions = new ArrayList();
    /**
     * These five lists are replaced only when the JSON value is an array, and otherwise stay the
     * empty lists created here.
     */
    protected List changeActions = new ArrayList();
    protected List focusActions = new ArrayList();
    protected List lostFocusActions = new ArrayList();
    protected List keyActions = new ArrayList();
    protected List visibleActions = new ArrayList();
    protected String analyticsTag = "";
    protected String analyticsValue = "";
    /**
     * Key into FontLoader.typefaces, looked up upper-cased. A root takes the project's default in
     * loadDefaultFont, and readTextStyle falls back to the parent's font.
     */
    protected String textFont = "OPENSANS-REGULAR";

    private Fragment fragment = null;
    /**
     * -1 means not yet measured. getWidth2 and getHeight2 return the view's measured size for -1
     * or 0 once a view exists.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Makes VISIBLE actions fire only once per view. clearViewHolder, clearViewHolder2, onLoaded
     * and onFailed set it back to false.
     */
    private boolean scrollHandled = false;
    private int currentIndex = -1;
    /**
     * Set by ANIMATE: "Started" while a zoom in/out runs, then "Completed".
     */
    private String animationStatus = "";

    /**
     * Static parameters merged into one object by getBaseParams, and used to evaluate "|~
     * StaticParameters." tags in resolveStaticContent.
     */
    protected JsonData baseParams;
    /**
     * Working parameters. putParam, updateParams, resolveValue, rebindPrefix and resolveReference
     * rewrite them, while originalParams keeps the text captured right after static resolution for
     * reloadWith.
     */
    protected JsonData parameters;
    protected String name;
    private JsonData originalParams;

    public Integer instanceId;


    /**
     * Chain of names joined with "-": a parent id "main-home" and the name "btn" give
     * "main-home-btn".
     */
    private String uniqueId;

    /**
     * The order of steps matters. linkParent must come first because readStaticParameters reads
     * parent.staticParams. baseParams must be built before resolveStaticContent, which evaluates
     * StaticParameters tags against it, and readAttributes runs last, on the resolved parameters.
     */
    public PageComponent(JsonData jsonData, PageComponent pageComponent) {

        this.linkParent(pageComponent);
        this.readStaticParameters(jsonData);
        this.baseParams = getBaseParams();
        this.parameters = this.resolveStaticContent(jsonData);
        this.name = this.parameters.getStringOrEmpty("name");
        this.originalParams = new JsonData(this.parameters.toString());
        this.instanceId = nextId();
        this.readAttributes(this.parameters);

        uniqueId = parent.uniqueId + "-" + name;
    }

    /**
     * Returns the current count and then increments it, so ids after a reset start at 0.
     */
    private static int nextId() {
        return idCounter++;
    }

    public static void resetIdCounter(String response) {

        idCounter = 0;
    }

    /**
     * The type is upper-cased, so "label" and "Label" both give TextPageView. An unknown type is
     * reported and gives null, and so can a REFERENCE that cannot be resolved yet, so callers must
     * handle null.
     */
    public static PageComponent create(JsonData spec, PageComponent parent) {
        String type = spec.getStringOrEmpty("type").toUpperCase();
        switch (type) {
            case "CONTAINERHORIZONTAL":
                return new HorizontalContainer(spec, parent);
            case "CONTAINERVERTICAL":
                return new VerticalContainer(spec, parent);
            case "CONTAINEROVERLAY":
                return new ScrollPageView(spec, parent);
            case "CONTAINERTAB":
                return new TabsWidget(spec, parent);
            case "MAP":
                return new MapElement(spec, parent);
            case "LABEL":
                return new TextPageView(spec, parent);
            case "IMAGE":
                return new ImageElement(spec, parent);
            case "INPUTTEXT":
                return new TextFieldComponent(spec, parent);
            case "DATEPICKER":
                return new DateInputElement(spec, parent);
            case "BUTTON":
                return new ButtonWidget(spec, parent);
            case "TOGGLE":
                return new SwitchWidget(spec, parent);
            case "WEB":
                return new WebPageComponent(spec, parent);
            case "CONTAINERPUNCHES":
                return new PunchesGroup(spec, parent);
            case "SPLITVIEW":
                return new DragSplitView(spec, parent);
            case "CONTAINERPROGRESS":
                return new ProgressBarElement(spec, parent);
            case "REFERENCE": {
                // Works on a copy rebuilt from text, so the keys that resolveReference removes are
                // taken from the copy and not from the caller's spec.
                JsonData data = new JsonData(spec.toString());
                return resolveReference(data, parent);
            }
            case "DYNAMICREFERENCE":
                return new DynamicReferenceElement(spec, parent);
            default:
                // Reports the unknown type together with the element name, then falls through to
                // return null.
                MessageQueue.enqueue(new StringBuilder().append("Invalid Type :").append(type).append("  name").append(spec.getStringOrEmpty("name")).toString());
                break;
        }
        return null;
    }

    /**
     * Removes every entry of the key prefix (full keys are key, ':' and index). Returns false only for an empty
     * prefix. Entries are removed through the iterator so the map can change during the walk.
     */
    public static boolean clearCachedPrefix(String prefix) {

        if (TextUtils.isEmpty(prefix))
            return false;
        initCache();
        for (Iterator<Map.Entry<String, JsonData>> it = entryCache.entrySet().iterator(); it.hasNext(); ) {
            String fullKey = it.next().getKey();
            // Adding ':' keeps the match to whole keys: for the prefix "home", "home:3" is removed
            // but "homepage:3" stays.
            if (fullKey.startsWith(prefix + ':'))
                it.remove();
        }
        return true;
    }

    /**
     * A null key counts as "" and a negative index returns false. Removing a key that is not
     * present still returns true.
     */
    public static boolean removeCached(String key, Integer index) {

        if (key == null)
            key = "";
        if (index < 0)
            return false;
        initCache();
        String fullKey = new StringBuilder().append(key).append(':').append(index).toString();
        entryCache.remove(fullKey);
        return true;
    }

    /**
     * Called only for roots, from linkParent. It keeps "OPENSANS-REGULAR" when the project data is
     * missing or has no "textFont".
     */
    private void loadDefaultFont() {
        JsonData projectData = DataStore.getInstance().getProjectData(null);
        if (projectData != null) {
            textFont = projectData.getString("textFont", "OPENSANS-REGULAR");
        }
    }

    /**
     * When ContentUtils.resolveTag returns content for "reference", that JSON becomes the element
     * and the spec's remaining keys, without reference and type, are merged into it. The parent's
     * parameters text is then rewritten so the reference spec is replaced by the expanded JSON,
     * and create runs again on the result. When nothing is returned yet, the spec is queued with
     * ContentCache for a rebuild and null is returned.
     */
    private static PageComponent resolveReference(JsonData spec, PageComponent parent) {
        String reference = spec.getStringOrEmpty("reference");
        // Captured before the removes below, so it matches the reference as it was serialized,
        // which is the text the replace looks for in the parent's parameters.
        String original = spec.toString();
        if (!TextUtils.isEmpty(reference)) {
            String data = ContentUtils.resolveTag(reference, null);
            if (!TextUtils.isEmpty(data)) { //Content Cache contained the values
                JsonData data2 = new JsonData(data);
                spec.remove("reference");
                spec.remove("type");
                data2.merge(spec);
                String oldParams = parent.getParameters().toString();
                String paramString = oldParams.replace(original, data2.toString());
                parent.parameters = new JsonData(paramString);
                if (!data2.hasKey("staticParameters")) {
                    // Makes sure the expanded element carries a staticParameters key before create
                    // builds it.
                    data2.putObject("staticParameters", new JsonData("{}"));
                }
                return create(data2, parent);
            }
            // not cached yet: queue the reference for rebuilding
            PageComponent mainParentComp = parent.getRoot();
            // The rebuild is queued against the root when there is one, and otherwise against the
            // parent itself.
            if (mainParentComp != null) {
                ContentCache.getInstance().queueRebuild(spec, parent, mainParentComp);
            } else {
                ContentCache.getInstance().queueRebuild(spec, parent, parent);
            }
        }
        return null;
    }

    /**
     * A null parent makes this a root whose parent and root both point to itself. Only roots load
     * the project default font.
     */
    private void linkParent(PageComponent parentComponent) {

        if (parentComponent == null) {
            parent = this;
            root = this;
            loadDefaultFont();
        } else {
            parent = parentComponent;
            root = parentComponent.root;
        }
    }

    /**
     * Returns false for a negative index or a null entry, and replaces any entry already stored
     * under the same "key:index".
     */
    public static boolean putCached(String key, Integer index, JsonData entry) {

        if (key == null)
            key = "";
        if (index < 0)
            return false;
        if (entry == null)
            return false;
        initCache();
        String fullKey = new StringBuilder().append(key).append(':').append(index).toString();
        entryCache.put(fullKey, entry);
        return true;
    }

    /**
     * Returns null for a negative index and also when nothing is stored under the key.
     */
    public static JsonData getCachedParams(String key, Integer index) {

        if (key == null)
            key = "";
        if (index < 0)
            return null;
        initCache();
        StringBuilder builder = new StringBuilder();
        builder.append(key).append(':');
        builder.append(index);
        String fullKey = builder.toString();
        return (JsonData)entryCache.get(fullKey);
    }

    /**
     * Returns null for an empty value name or a missing entry. A field missing from an existing
     * entry gives "" through getStringOrEmpty.
     */
    public static String getCachedString(String key, int index, String valueName) {

        if (key == null)
            key = "";
        if (TextUtils.isEmpty(valueName))
            return null;
        JsonData data = getCachedParams(key, index);
        if (data == null)
            return null;
        return data.getStringOrEmpty(valueName);
    }

    /**
     * Returns null for an empty value name or a missing entry, and otherwise getInt with 0 as its
     * fallback.
     */
    public static Integer getCachedInteger(String key, int index, String valueName) {

        if (key == null)
            key = "";
        if (TextUtils.isEmpty(valueName))
            return null;
        JsonData data = getCachedParams(key, index);
        if (data == null)
            return null;
        return data.getInt(valueName, 0);
    }

    /**
     * Read, modify and write back: ("home", 3, "title", "Hi") loads "home:3", or a new JsonData
     * when there is none, sets title and stores it again, so the entry's other fields are kept.
     */
    public static void putCachedValue(String key, Integer index, String valueName, String valueText) {

        if (key == null)
            key = "";
        if (index < 0)
            return;
        if (TextUtils.isEmpty(valueName))
            return;
        JsonData data = getCachedParams(key, index);
        if (data == null)
            data = new JsonData();
        data.putString(valueName, valueText);
        putCached(key, index, data);
    }

    /**
     * Static bridge in the package that lets PreDrawListener reach the private
     * applyBorderWhenMeasured.
     */
    static void setupViewOf(PageComponent component, int height, View view) {
        component.applyBorderWhenMeasured(height, view);
    }

    private JsonData resolveStaticContent(JsonData jsonData) {

        // Cheap filter on the whole text: JSON with neither marker is returned unchanged.
        if (!jsonData.toString().contains("StaticContent") && !jsonData.toString().contains("StaticParameters"))
            return jsonData;
        Iterator keyIter = jsonData.keys();
        while (keyIter.hasNext()) {
            String key = (String)keyIter.next();
            // Only top-level keys are rewritten. "children" is skipped, so nested element specs
            // are left as they are here.
            if (!key.equalsIgnoreCase("children")) {
                //try replacing the paths
                String origValue = jsonData.getStringOrEmpty(key);
                if (origValue.contains("StaticContent")) {
                    String value = ContentUtils.resolveStaticContent(origValue);
                    if (!TextUtils.isEmpty(value)) {
                        // The resolved text is stored by its first character: "{" as an object,
                        // "[" as an array, and anything else as a plain string.
                        if (value.startsWith("{")) {
                            JsonData data = new JsonData(value);
                            jsonData.putObject(key, data);
                        } else if (value.startsWith("[")) {
                            jsonData.putArrayFromString(key, value);
                        } else {
                            jsonData.putString(key, value);
                        }
                    } else { //maybe it has not been cached yet
                        // No content yet: the element is handed to ContentCache.queueDereference
                        // by its name, together with this component and its parent, and the value
                        // stays unresolved.
                        ContentCache.getInstance().queueDereference(jsonData.getStringOrEmpty("name"), this, this.parent);
                    }
                }
                if (origValue.contains("StaticParameters")) {
                    // Without static parameters anywhere up the chain, baseParams is null and
                    // StaticParameters tags are left as they are.
                    if (baseParams != null) {
                        String value = ContentUtils.evaluateTags("|~ StaticParameters.", origValue, baseParams);
                        // A static parameter's value may itself hold StaticContent tags, so those
                        // are evaluated in a second pass on the first result.
                        if (value.contains("StaticContent")) {
                            value = ContentUtils.evaluateTags("|~ StaticContent.", value, null);
                            if (!TextUtils.isEmpty(value)) {
                                if (value.startsWith("{")) {
                                    JsonData data = new JsonData(value);
                                    jsonData.putObject(key, data);
                                } else if (value.startsWith("[")) {
                                    jsonData.putArrayFromString(key, value);
                                } else {
                                    jsonData.putString(key, value);
                                }                            } else { //maybe it has not been cached yet
                                ContentCache.getInstance().queueDereference(jsonData.getStringOrEmpty("name"), this, this.parent);                            }
                        }
                        // Stores the evaluated value with the same object, array or string rule as
                        // above, and an empty result leaves the key unchanged.
                        if (!TextUtils.isEmpty(value)) {
                            if (value.startsWith("{")) {
                                JsonData data = new JsonData(value);
                                jsonData.putObject(key, data);
                            } else if (value.startsWith("[")) {
                                jsonData.putArrayFromString(key, value);
                            } else {
                                jsonData.putString(key, value);
                            }
                        }
                    }
                }
            }
        }
        return jsonData;
    }

    /**
     * The defaults give a zero-size border with zero radius in Transparent, and applyBorder draws
     * nothing while borderSize's percent is not above zero.
     */
    private void readBorder(JsonData jsonData) {

        borderSize = jsonData.getValueObject("borderSize", "0m");
        borderRadius = jsonData.getValueObject("borderRadius", "0m");
        borderColor = jsonData.getOptionalValue("borderColor", "Transparent");
    }

    /**
     * Runs before readLayout in both readAttributes and updateParams. readLayout reads "selected"
     * again with a default of false, so its value is the one that remains.
     */
    private void readCommonAttributes(JsonData jsonData) {

        if (jsonData.hasKey("value")) {
            value = jsonData.getStringOrEmpty("value");
        } else {
            value = "";
        }
        debugMode = jsonData.getBoolean("debugMode", false);
        // setBinding runs before the bound check below. A root whose parent is itself therefore
        // counts as bound as soon as it has its own binding.
        if (jsonData.hasKey("binding")) {
            setBinding(jsonData.getStringOrEmpty("binding"));
        }
        if (jsonData.hasKey("selected")) {
            selected = Boolean.parseBoolean(jsonData.getStringOrEmpty("selected"));
        }
        // Inherits the bound state: a child of a component with a binding, or of a bound one,
        // becomes bound as well.
        if (getParent2().hasBinding() || getParent2().isBound()) {
            bound = true;
        }
        if (jsonData.hasKey("analyticsTag")) {
            analyticsTag = jsonData.getStringOrEmpty("analyticsTag");
        }
        if (jsonData.hasKey("boundedActionParam")) {
            boundActionParam = jsonData.getStringOrEmpty("boundedActionParam");
        }
        if (jsonData.hasKey("format")) {
            format = new FieldDefinition(jsonData.getStringOrEmpty("format"));
        }
        if (jsonData.hasKey("style")) {
            style = jsonData.getStringOrEmpty("style");
        }
        if (jsonData.hasKey("oneTimeContent")) {
            oneTimeContent = jsonData.getBoolean("oneTimeContent");
        }
        if (jsonData.hasKey("locationRequired")) {
            locationRequired = jsonData.getBoolean("locationRequired");
        }
        if (jsonData.hasKey("loggedOutAllowed")) {
            loggedOutAllowed = jsonData.getBoolean("loggedOutAllowed");
        }
        if (jsonData.hasKey("loggedOutRequired")) {
            loggedOutRequired = jsonData.getBoolean("loggedOutRequired");
        }
        if (jsonData.hasKey("type")) {
            type = jsonData.getStringOrEmpty("type");
        }
        if (jsonData.hasKey("selectedElement")) {
            selectedElement = jsonData.getStringOrEmpty("selectedElement");
        }
        if (jsonData.hasKey("autoSelect")) {
            String autoSelectValue = jsonData.getStringOrEmpty("autoSelect");
            // An empty "autoSelect" value leaves the current flag unchanged instead of parsing it
            // as false.
            if (!TextUtils.isEmpty(autoSelectValue)) {
                autoSelect = Boolean.parseBoolean(autoSelectValue);
            }
        }
        if (jsonData.hasKey("required")) {
            required = jsonData.getBoolean("required");
        }
    }

    // Applies the border and shadow once the view height is known.
    private void applyBorderWhenMeasured(int height, View view) {

        // A height of 0 means the view is not measured yet. The listener records the measured
        // height and applies the border on every later layout change, because it is never removed.
        if (height == 0) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {

                    int measuredHeight = v.getMeasuredHeight();
                    setHeight(measuredHeight);
                    applyBorder(measuredHeight, v);
                }
            });
            return;
        }
        applyBorder(height, view);
    }

    /**
     * Size and radius are converted to pixels relative to the view height. The stroke is drawn
     * over a transparent fill, so only the outline shows over the existing background.
     */
    private void applyBorder(int height, View view) {

        // With the BACKGROUND outline, setClipToOutline below clips the content to the
        // background's rounded shape.
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        int strokeWidth = borderSize.toPixels(height);
        int cornerRadius = borderRadius.toPixels(height);
        if (viewHolder != null) {
            viewHolder.setCornerRadius(cornerRadius);
        }
        GradientDrawable border = new GradientDrawable();
        border.setColor(0);
        border.setStroke(strokeWidth, borderColor.getValue().intValue());
        border.setCornerRadius(cornerRadius);
        // The border is installed only when borderSize's percent is above zero; otherwise only the
        // view holder radius and the shadow are applied.
        if (borderSize.getPercent() > 0.0F) {
            Drawable background = view.getBackground();
            Drawable previousBorder = view.getForeground();
            // Repeated calls must not stack borders. If the background is the previous border,
            // which is kept as the foreground, it is dropped; if it is a two-layer drawable with
            // that border on top, its bottom layer is taken back out.
            if (previousBorder != null && background == previousBorder) {
                background = null;
            } else if (previousBorder != null && background instanceof LayerDrawable && ((LayerDrawable)background).getNumberOfLayers() == 2
                    && ((LayerDrawable)background).getDrawable(1) == previousBorder) {
                background = ((LayerDrawable)background).getDrawable(0);
            }
            if (background != null) {
                view.setBackground(new LayerDrawable(new Drawable[]{background, border}));
            } else {
                view.setBackground(border);
            }
            if (background instanceof GradientDrawable) {
                ((GradientDrawable)background).setCornerRadius(cornerRadius);
            } else if (background instanceof RoundedBitmapDrawable) {
                ((RoundedBitmapDrawable)background).setCornerRadius(cornerRadius);
            }
            // Keeping the border as the foreground lets the next call recognize and strip it from
            // the background.
            view.setForeground(border);
            view.setClipToOutline(true);
        }
        if (shadow) {
            AppCompatActivity context = getActivity();
            float density = context.getResources().getDisplayMetrics().density;
            // For example, elevation "10" at density 2.0 gives 10 × 2.0 + 0.5 = 20.5, which is
            // passed as a float.
            view.setElevation(Integer.parseInt(elevation) * density + 0.5F);
        }
    }

    /**
     * A non-empty own "staticParameters" object is used, and the parent's object is merged into
     * it. A missing key or "{}" takes the parent's object itself; for a root that is its own,
     * still null, field.
     */
    private void readStaticParameters(JsonData data) {

        if (data.hasKey("staticParameters") && !data.getStringOrEmpty("staticParameters").equalsIgnoreCase("{}")) {
            this.staticParams = data.getObject("staticParameters");
            if (parent != null && parent.staticParams != null) {
                staticParams.merge(parent.staticParams);
            }
        } else {
            this.staticParams = parent.staticParams;
        }
    }

    /**
     * Searches with findComponent only while linkedComponent is null. A match is passed to the
     * parent's moveToDetached, which requires the parent to be a ContainerElement.
     */
    private void linkSelectedElement() {

        if (!TextUtils.isEmpty(selectedElement)) {
            if (linkedComponent == null)
                linkedComponent = this.findComponent(selectedElement, null);
            if (linkedComponent != null) { //Found it
                ((ContainerElement)(this.getParent2())).moveToDetached(linkedComponent);
            }
        }
    }

    /**
     * Creates the shared map on first use; each static cache method calls this before touching it.
     */
    public static void initCache() {

        if (entryCache == null)
            entryCache = new HashMap();
    }

    public String getDisplayText() {

        return displayText;
    }

    public boolean isContainer() {

        return this instanceof ContainerElement;
    }

    /**
     * Runs VISIBLE actions at most once per view. It does nothing without a view, without such
     * actions, without a scroll view, or while the view is not visible in it.
     */
    public void fireVisibleEvent(ScrollView parentScroll) {

        if (scrollHandled)
            return;
        if (getActionList("VISIBLE").isEmpty())
            return;
        if (getViewHolder() == null)
            return;
        if (getViewHolder().getView() == null)
            return;
        if (parentScroll != null && isVisibleIn(parentScroll)) {
            ActionDispatcher.handleEvent(this, "VISIBLE", activity, getViewHolder().getView());
            scrollHandled = true;
        }
    }

    public String getBinding() {

        // The override set by rebindPrefix wins whenever it is not empty.
        return TextUtils.isEmpty(overrideBinding) ? bindingKey : overrideBinding;
    }

    /**
     * Uses only the first dot segment of the key, so "offers.items" tests "offers". These are
     * plain substring tests on the JSON text: the parameters must contain it, and then either the
     * binding or the loadActions list text must contain it too.
     */
    public boolean matchesBinding(String key) {

        String[] bindKey = key.split("\\.");
        boolean retValue = false;

        if(this.getParameters().toString().contains(bindKey[0])){
            if(!TextUtils.isEmpty(this.getParameters().getStringOrEmpty("binding"))){
                if(this.getParameters().getStringOrEmpty("binding").contains(bindKey[0])){
                    return true;
                }
            }
            if (this.getParameters().getListAsString("loadActions").contains(bindKey[0])) {
                retValue = true;
            }
        }
        return retValue;
    }

    /**
     * Reads the bound value from DataStore again, then has the view holder reattach its view.
     */
    public void refreshView() {

        this.resolveValue();
        if (viewHolder != null) {
            viewHolder.attachView();
        }
    }

    public CcmdActivity getActivity() {

        return activity;
    }

    /**
     * True only when the on-screen rectangle equals the full width and height of the view, so a
     * partly clipped view returns false.
     */
    public boolean isFullyVisible() {

        if (getViewHolder() == null)
            return false;
        if (getViewHolder().getView() == null)
            return false;
        Rect bounds = new Rect();
        return (getViewHolder().getView().getGlobalVisibleRect(bounds)) && getViewHolder().getView().getHeight() == bounds.height() && getViewHolder()
                .getView().getWidth() == bounds.width();
    }

    public SwipeTouchHandler getViewHolder() {

        return viewHolder;
    }

    public void fireViewIfVisible() {

        if (isFullyVisible())
            this.fireViewEvent();
    }

    public String getResolvedPath() {

        return resolvedPath;
    }

    /**
     * getLocalVisibleRect writes into bounds and returns true when some part of the view is
     * visible.
     */
    public boolean isVisibleIn(ScrollView parentScroll) {

        if (getViewHolder() == null)
            return false;
        if (getViewHolder().getView() == null)
            return false;
        Rect bounds = new Rect();
        parentScroll.getHitRect(bounds);
        if (getViewHolder().getView().getLocalVisibleRect(bounds)) {
            return true;
        }
        return false;
    }

    public JsonData getParameters() {

        return parameters;
    }

    /**
     * Returns true if the token appears inside one of the |~ ~| tags of the text.
     */

    protected boolean containsToken(String token, String userText) {

        // Checks only the text between the first "|~" and the first "~|" after the guards. When
        // that text lacks the token, that tag is removed and the rest is searched again.
        if (TextUtils.isEmpty(userText))
            return false;
        if (!userText.contains("|~"))
            return false;
        if (!userText.contains("~|"))
            return false;
        int left = userText.indexOf("|~") + 2;
        int right = userText.indexOf("~|");
        // Also returns false when the first "~|" comes before the first "|~", for example "~| a
        // |~", even if proper tags follow.
        if (left >= right)
            return false;
        String testValue = userText.substring(left, right);
        // Worked case: for the token "offers" in "|~ x ~| and |~ offers.id ~|", " x " fails and is
        // removed, and the recursion then finds "offers" in the next tag.
        if (testValue.contains(token))
            return true;
        String newString = userText.replace(new StringBuilder().append("|~").append(testValue).append("~|").toString(), "");
        return containsToken(token, newString);
    }

    /**
     * Builds a small summary with name, value, the action lists, visibility and keyPress. It reads
     * visibility.toString, so readLayout must have run first; keyPress is "" when absent.
     */
    public JsonData toParams() {

        JsonData retValue = new JsonData();
        retValue.putString("name", this.name);
        retValue.putString("value", this.value);
        if (clickActions != null)
            retValue.putList("actions", clickActions);
        if (loadActions != null)
            retValue.putList("loadActions", loadActions);
        retValue.putString("visibility", this.visibility.toString());
        retValue.putString("keyPress", getParam("keyPress"));
        return retValue;
    }

    /**
     * Compares key names ignoring case, and returns false while there are no parameters.
     */
    boolean hasParam(String name) {

        if (this.parameters == null)
            return false;
        Iterator keyIter = this.parameters.keys();
        while (keyIter.hasNext()) {
            String temp = (String)keyIter.next();
            if (temp.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * Returns the single-object action for one of eight labels, matched ignoring case; other
     * labels, and those with no single object, give null.
     */
    public JsonData getAction(String type) {

        JsonData retValue = null;
        switch (type.toUpperCase()) {
            case "CLICK":
                retValue = clickAction;
                break;
            case "LOAD":
                retValue = loadAction;
                break;
            case "SWIPE":
                retValue = swipeAction;
                break;
            case "SWIPEUP":
                retValue = swipeUpAction;
                break;
            case "SWIPEDOWN":
                retValue = swipeDownAction;
                break;
            case "SWIPELEFT":
                retValue = swipeLeftAction;
                break;
            case "SWIPERIGHT":
                retValue = swipeRightAction;
                break;
            case "DEEPLINK":
                retValue = deepLinkAction;
                break;

        }
        return retValue;
    }

    /**
     * Base elements match only their own name, ignoring case, and otherwise return null.
     */
    public PageComponent findByName(String name, HashSet visited) {

        if (getName().equalsIgnoreCase(name))
            return this;
        else {
            return null;
        }
    }

    /**
     * Walks up from the parent until it reaches a component whose name is the root's name. The
     * first component on the way that has both a view holder and a fragment supplies its child
     * fragment manager; otherwise the activity's current one is returned.
     */
    public FragmentManager getFragmentManager() {

        if (getActivity() == null) {
            return null;
        }

        FragmentManager retManager = getActivity().getCurrentFragmentManager();
        PageComponent childScreen = getRoot();
        PageComponent contextScreen = this.getParent2();
        while (childScreen.getName() != contextScreen.getName()) {
            if (contextScreen.getViewHolder() != null && contextScreen.getFragment() != null) {
                return contextScreen.getFragment().getChildFragmentManager();
            }
            contextScreen = contextScreen.getParent2();
        }

        return retManager;
    }

    public boolean isSelected() {

        return selected;
    }

    public String getUniqueId() {
        return uniqueId;
    }
    /**
     * True when the binding contains both the key's first segment and "[selected]", or when the
     * loadActions text holds both inside |~ ~| tags. For example, "offers.id" matches the binding
     * "offers[selected].title".
     */
    public boolean isSelectedFor(String bindingKey) {

        String[] bindKey = bindingKey.split("\\.");
        if (((!TextUtils.isEmpty(getBinding())) && (getBinding().contains(bindKey[0])) && (getBinding().contains("[selected]")))
                || ((containsToken(bindKey[0], getParameters().getStringOrEmpty("loadActions"))) && (containsToken("[selected]", getParameters().getStringOrEmpty("loadActions"))))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts "name" or "name.param", with the name matched ignoring case. "btn.text" on btn
     * returns its text parameter or "", "btn" returns all parameters as text, and "a.b.c" or
     * another element's name returns "". ".text" skips the name check because its prefix is empty.
     */
    public String getPathValue(String path) {

        String parts = "";
        String prefix = path;
        if (TextUtils.isEmpty(path))
            return "";
        if (path.contains(".")) {
            String[] parts1 = path.split("\\.");
            if (parts1.length == 2) {
                prefix = parts1[0];
                parts = parts1[1];
            } else if (parts1.length == 1) {
                // "btn." splits to the single part "btn", so it returns the whole parameters just
                // like "btn".
                prefix = parts1[0];
            } else {
                return "";
            }
        }
        /* If the prefix doesn't match our name then the path refers to another element */
        if ((!TextUtils.isEmpty(prefix)) && (!getName().equalsIgnoreCase(prefix))) {
            return "";
        }
        if (TextUtils.isEmpty(parts)) {
            return getParameters().toString();
        }

        if (this.hasParam(parts)) {
            return this.getParam(parts);
        } else // people may be actually looking up the label, etc. but only parameters are here so
        {
            return "";
        }

    }

    /**
     * Counts only click and swipe actions, lists or single objects; load, deep-link and the other
     * event lists are not considered.
     */
    public boolean hasActions() {

        return (clickActions.size() > 0)
                || (swipeActions.size() > 0)
                || (swipeLeftActions.size() >0)
                || (swipeUpActions.size()>0)
                || (swipeRightActions.size()>0)
                || (swipeDownActions.size()>0)
                || (clickAction != null)
                || (swipeAction != null)
                || (swipeUpAction != null)
                || (swipeDownAction != null)
                || (swipeLeftAction != null)
                || (swipeRightAction != null);
    }

    /**
     * Builds the view of the component linked through selectedElement, or returns null when none
     * was found.
     */
    public View getViewFromParent(CcmdActivity mainActivity, JsonData data) {

        if (linkedComponent != null) {
            return linkedComponent.buildView(mainActivity, data);
        }
        return null;
    }

    public boolean isCollapsed() {

        return visibility.isCollapsed();
    }

    public boolean isVisible() {

        // Only the VISIBLE mode counts, so both hidden and collapsed give false.
        return visibility.getMode() == Visibility.Mode.VISIBLE;
    }

    public String getAnimationStatus() {

        return animationStatus;
    }

    public void setAnimationStatus(String status) {

        this.animationStatus = status;
    }

    public abstract View buildView(CcmdActivity mainActivity, JsonData jsonData2);

    /**
     * Hands the image spec and the view holder to ImageLoader, and does nothing when no backImage
     * is set.
     */
    protected void registerBackImage() {

        if (!TextUtils.isEmpty(backImage)) {
            ImageLoader.getInstance().loadFromSpec(backImage, this.viewHolder);
        }
    }

    /**
     * Without a view it returns the stored value, even -1. With a view, 0 or -1 gives the measured
     * height instead.
     */
    public int getHeight2() {

        if (getViewHolder() == null)
            return height;
        if (getViewHolder().getView() == null)
            return height;
        if ((height == 0) || (height == -1)) {
            return getViewHolder().getView().getMeasuredHeight();
        } else {
            return height;
        }
    }

    /**
     * Tracks a View event only when getAnalyticsTag("View") gives a non-empty value, which needs
     * resolveAnalyticsTag to have run.
     */
    public void fireViewEvent() {

        if (TextUtils.isEmpty(this.getAnalyticsTag("View")))
            return;
        AnalyticsTracker.companion.getInstance().trackElementEvent("View", this);
    }

    public int getWidth2() {

        if (getViewHolder() == null)
            return width;
        if (getViewHolder().getView() == null)
            return width;
        if ((width == 0) || (width == -1)) {
            return getViewHolder().getView().getMeasuredWidth();
        } else {
            return width;
        }
    }

    /**
     * Works on the text of the parameters. With indexName "p_" and binding "offers.title" the
     * override becomes "p_offers.title", and every occurrence of "offers" that follows a quote or
     * a space turns into "p_offers" before the JSON is parsed again.
     */
    public void rebindPrefix(String indexName) {

        if (bindingKey == null)
            return;
        overrideBinding = indexName + bindingKey;
        String[] parts = bindingKey.split("\\.");
        String firstOne = parts[0];
        String newPrefix = new StringBuilder().append(indexName).append(firstOne).toString();
        String s1 = this.parameters.toString();
        String newParams = s1.replace(new StringBuilder().append("\"").append(firstOne).toString(), new StringBuilder().append("\"").append
                (newPrefix).toString());
        newParams = newParams.replace(new StringBuilder().append(" ").append(firstOne).toString(), new StringBuilder().append(" ").append
                (newPrefix).toString());
        this.parameters = new JsonData(newParams);
    }

    public Fragment getFragment() {

        return fragment;
    }

    /**
     * Tags containing "${" or "|~" are resolved through ContentUtils, and any other tag is used
     * literally. analyticsValue stays "" until this has run.
     */
    public void resolveAnalyticsTag() {

        if (TextUtils.isEmpty(analyticsTag))
            return;
        if ((analyticsTag.contains("${")) || (analyticsTag.contains("|~"))) {
            this.analyticsValue = ContentUtils.resolveWithData(analyticsTag, null);
        } else {
            this.analyticsValue = analyticsTag;
        }
    }

    public PercentValue getVerticalSize() {

        return verticalSize;
    }

    /**
     * With the binding "offers" it checks the counter "offers[selected]" and, when that is empty,
     * parses "offers[selected]:0" to seed it.
     */
    protected void initSelectedState() {

        if (autoSelect) {
            VariableStore vars = VariableStore.getInstance();
            StringBuilder key = new StringBuilder();
            key.append(this.getBinding());
            key.append("[selected]");
            if (vars.getCounterValue(key.toString()).length() == 0) {
                VariableStore vars2 = VariableStore.getInstance();
                StringBuilder parseExp = new StringBuilder();
                parseExp.append(this.getBinding());
                parseExp.append("[selected]:0");
                vars2.parseCounter(parseExp.toString());
            }
        }
    }

    /**
     * MIN gives 3, MAX 5 and MID 1, compared ignoring case. Any other text is reported and gives
     * 3, the same as MIN, so the starting value of 5 is never what remains in that case.
     */
    protected int parseHorizontalAlign(String value) {

        int align = 5;

        switch (value.toUpperCase()) {
            case "MIN":
                align = 3;
                break;
            case "MAX":
                align = 5;
                break;
            case "MID":
                align = 1;
                break;
            default:
                MessageQueue.enqueue(new StringBuilder().append("Invalid Alignment : ").append(value).toString());
                align = 3;
                break;
        }
        return align;
    }

    /**
     * Repeats the constructor's steps after linking on the current parameters. It also takes a new
     * instanceId, so cache keys built from the old id, such as removeFromCache's, no longer match.
     */
    public void refreshParams() {

        this.parameters = resolveStaticContent(this.parameters);
        this.name = this.parameters.getStringOrEmpty("name");
        this.originalParams = new JsonData(this.parameters.toString());
        this.instanceId = nextId();
        readAttributes(this.parameters);
    }

    public int getInstanceId() {

        return instanceId;
    }

    /**
     * A bound component resolves its binding against pathPrefix first. With a non-empty path the
     * value is read from DataStore and written back into the "value" parameter; with an empty path
     * both stay unchanged.
     */
    public void resolveValue() {

        if (this.isBound())
            this.resolvedPath = ViewHelper.replaceIndexedPaths(this.getPathPrefix(), this.getBinding());
        else
            this.resolvedPath = this.getBinding();
        if (!TextUtils.isEmpty(this.resolvedPath)) {
            DataStore store = DataStore.getInstance();
            this.value = store.getString(this.resolvedPath);
            this.parameters.putString("value", this.value);
        }
    }

    public List getLoadActions() {

        return loadActions;
    }

    /**
     * Passes the update to the view holder only while a view exists.
     */
    public void dispatchUpdate(JsonData data) {

        if ((this.viewHolder != null) && (this.viewHolder.getView() != null)) {
            this.viewHolder.bindView(data);
        }
    }

    public String getName() {

        return name;
    }

    /**
     * The cached entry is removed unless params has "withPreviousState" equal to "true", ignoring
     * case, and null params keep it. The view holder is then dropped and the attributes are read
     * from the snapshot, but the parameters field itself is not replaced.
     */
    public void reloadWith(JsonData params) {

        if (params != null) {
            if (!params.hasKey("withPreviousState") || !params.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) removeFromCache();
        }
        this.clearViewHolder();
        this.readAttributes(this.getOriginalParams());
    }

    public JsonData getOriginalParams() {

        return originalParams;
    }

    /**
     * Empty hook that subclasses can override.
     */
    public void onParamsChanged(JsonData data) {

    }

    public PageComponent getParent2() {

        return parent;
    }

    public void select() {

        setSelected(true);
    }

    public String getPathPrefix() {

        return pathPrefix;
    }

    public void setDisplayText(String displayText) {

        this.displayText = displayText;
    }

    public void setBinding(String binding) {

        this.bindingKey = binding;
    }

    @Override
    public void onLoaded(String sentBinding) {  /* The binding that finished loading successfully.
     In this case, only handle events if this is ours */

        if (this.getViewHolder() == null) {
            return;
        }
        if (!isSelectedFor(sentBinding)) {
            return;
        }
        if (bound) {
            this.refreshChildren();
            return;
        }
        scrollHandled = false;
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsonData data = new JsonData();
                    data.putBoolean("isFirstTimePageLoad", true);
                    dispatchUpdate(data);
                }
            });
        }
    }

    @Override
    public void onFailed(String sentBinding) {  /* The binding that failed. In this case,
     the binding may not be the same but the content still failed, so check for every page element
     referencing that content */

        if (this.getViewHolder() == null) {
            return;
        }
        if (!matchesBinding(sentBinding)) {  //If this binding isn't handled by us, then ignore
            return;
        }
        scrollHandled = false;
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsonData data = new JsonData();
                    data.putBoolean("isFirstTimePageLoad", true);
                    dispatchUpdate(data);
                }
            });
        }
    }

    public void setActivity(CcmdActivity activity) {

        this.activity = activity;
    }

    /**
     * Returns "" for missing parameters, a null or empty key, or a key with no value.
     */
    public String getParam(String key) {

        String value = "";
        if (parameters == null)
            return "";
        if ((key == null) || (key.length() == 0))
            return "";
        value = parameters.getStringOrEmpty(key);
        return value;
    }

    /**
     * Stored as text, so 3 becomes "3". updateParams then reads the attributes again and refreshes
     * the view.
     */
    public void setCurrentIndex(int i) {

        this.currentIndex = i;
        updateParams(new String[]{"currentIndex"},
                new String[]{new StringBuilder().append("").append(i).toString()});
    }

    public PageComponent getRoot() {

        return root;
    }

    /**
     * Uses the view itself when its tag equals the name, ignoring case, and otherwise a descendant
     * found with findViewWithTag. If neither matches, viewHolder keeps its previous value.
     */
    public void setViewHolder2(View parent) {

        if ((parent.getTag() != null) && parent.getTag().toString().equalsIgnoreCase(this.name)) {

            this.viewHolder = new SwipeTouchHandler(parent, this);
        } else {
            View target = parent.findViewWithTag(this.name);
            if (target != null) {
                this.viewHolder = new SwipeTouchHandler(target, this);
            }
        }
    }

    /**
     * Creates "{}" on first use and merges staticParams into it on every call. Returns null when
     * there are no static parameters.
     */
    public JsonData getBaseParams() {

        if (this.staticParams != null) {
            if (baseParams == null) {
                baseParams = new JsonData("{}");
            }
            baseParams.merge(this.staticParams);
            return baseParams;
        }
        return null;
    }

    /**
     * Mirrors the flag into the "enabled" parameter, which readLayout reads, so a later
     * updateParams keeps the same state.
     */
    public void setEnabled2(boolean flag) {

        enabled = flag;
        this.putParam("enabled", Boolean.toString(enabled));
        this.refreshView();
    }

    /**
     * Background and text style are applied now. Size-dependent steps, such as the border, shadow,
     * gradient radius and text size, wait for the pre-draw pass once measurements exist.
     */
    protected void addPreDrawListener(final View parent) {

        ViewTreeObserver vto = parent.getViewTreeObserver();
        this.applyBackground(parent);
        this.applyTextStyle(parent, getActivity());
        vto.addOnPreDrawListener(new PreDrawListener(this, parent));
    }

    public String getType() {

        return type;
    }

    public void setHeight(int i) {

        height = i;
    }

    /**
     * Exactly one of the three parameter objects is expected; a later one replaces an earlier one,
     * and at least one must be given because the percent info below is used unconditionally. Pixel
     * margins come from toPixels(0) and are not set on the pager parameters. Any margin marked as
     * set is also given as a fraction, for example 25 becomes 0.25.
     */
    public void applyLayoutParams(PercentFrameLayoutParams lp1, PercentLinearLayout.PercentLayoutParams lp2, PercentViewPager
            .PercentViewPagerLayoutParams lp3, View parent) {

        ViewGroup.LayoutParams lp = null;
        int left = marginLeft.toPixels(0);
        int top = marginTop.toPixels(0);
        int right = marginRight.toPixels(0);
        int bot = marginBottom.toPixels(0);
        int x = this.horizontalAlignment;
        int y = this.verticalAlignment;
        PercentLayoutHelper.PercentLayoutInfo dp = null;
        if (lp1 != null) {
            lp1.setMargins(left, top, right, bot);
            lp1.gravity = x | y;
            dp = lp1.getPercentLayoutInfo();
            lp = lp1;
        }
        if (lp2 != null) {
            lp2.setMargins(left, top, right, bot);
            lp2.gravity = x | y;
            dp = lp2.getPercentLayoutInfo();
            lp = lp2;
        }
        if (lp3 != null) {
            lp3.gravity = x | y;
            dp = lp3.getPercentLayoutInfo();
            lp = lp3;
        }
        if (this.marginLeft.isSet()) {
            float left2 = marginLeft.getPercent()/100;
            dp.leftMarginPercent = left2;
        }
        if (this.marginTop.isSet()) {
            float top2 = marginTop.getPercent()/100;
            dp.topMarginPercent = top2;
        }
        if (this.marginRight.isSet()) {
            float right2 = marginRight.getPercent()/100;
            dp.rightMarginPercent = right2;
        }
        if (this.marginBottom.isSet()) {
            float bot2 = marginBottom.getPercent()/100;
            dp.bottomMarginPercent = bot2;
        }
        // Sizes override the percent info only when they are set with a non-zero percent, so a
        // size given in other units keeps the pixel value passed to the constructor.
        if (this.verticalSize.isSet() && this.verticalSize.getPercent() != 0) { //Only override if specified as percent
            float height1 = verticalSize.getPercent()/100;
            dp.heightPercent = height1;
        }
        if (this.horizontalSize.isSet() && this.horizontalSize.getPercent() != 0) { //Only override if specified as percent
            float width1 = horizontalSize.getPercent()/100;
            dp.widthPercent = width1;
        }

        parent.setLayoutParams(lp);
    }

    public String getValue2() {

        return value;
    }

    public void setWidth(int i) {

        width = i;
    }

    public abstract void render();

    /**
     * MIN gives 48, MAX 80 and MID 16, compared ignoring case. Other text is reported and gives
     * 48, the same as MIN.
     */
    protected int parseVerticalAlign(String value) {

        int align = 80;
        switch (value.toUpperCase()) {
            case "MIN":
                align = 48;
                break;
            case "MAX":
                align = 80;
                break;
            case "MID":
                align = 16;
                break;
            default:
                MessageQueue.enqueue(new StringBuilder().append("Invalid Alignment : ").append(value).toString());
                align = 48;
                break;
        }
        return align;
    }

    /**
     * A percentage size is converted relative to the given dimension, which PreDrawListener passes
     * as the width. When that is 0, a layout listener applies it from the measured width after
     * each layout; other units use toPixels(0) at once.
     */
    protected void applyTextSize(int height, final View parent, CcmdActivity activity) {

        if (parent instanceof TextView) {
            if (this.textSize.getUnitType() == PercentValue.UnitType.PERCENTAGE) {
                if (height == 0) {
                    parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                                   int oldBottom) {

                            int finalWidth = v.getMeasuredWidth();
                            setWidth(finalWidth);
                            ((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toPixels(finalWidth));
                        }
                    });
                } else {
                    ((TextView)parent).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize.toPixels(height));
                }
            } else {
                ((TextView)parent).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize.toPixels(0));
            }
        }
    }

    public PercentValue getHorizontalSize() {

        return horizontalSize;
    }

    /**
     * Looks up the font upper-cased and falls back to the OPENSANS-REGULAR entry when it is
     * missing. Any exception, for instance from the font map, is caught, and the typeface stays
     * unchanged.
     */
    protected void applyTextStyle(View parent, CcmdActivity mainActivity) {

        if (parent instanceof TextView) {

            if (this.textColor != null) {
                ((TextView)parent).setTextColor(this.textColor.getValue().intValue());
            }

            try {
                Map typefaces = FontLoader.typefaces;
                Typeface tf = (Typeface)typefaces.get("OPENSANS-REGULAR");
                if (typefaces.get(textFont.toUpperCase()) != null) {
                    tf = (Typeface)typefaces.get(textFont.toUpperCase());
                }
                ((TextView)parent).setTypeface(tf, 0);
            } catch (Exception e1) {
                // anyway noop
            }
        }
    }

    /**
     * Forgets the view and resets the visible-event guard, so VISIBLE actions can fire again for
     * the next view.
     */
    public void clearViewHolder() {

        this.viewHolder = null;
        this.scrollHandled = false;
    }

    /**
     * Keeps the view holder and forgets only the handled scroll, for a reload in place.
     */
    protected void clearViewHolder2() {
        this.scrollHandled = false;
    }

    public boolean isContainerView() {

        return isContainer();
    }

    public void setFragment(Fragment fragment) {

        this.fragment = fragment;
    }

    public boolean hasBinding() {

        return !TextUtils.isEmpty(this.getBinding());
    }

    /**
     * Recurses up the parents, so marking a leaf marks every ancestor. It stops at the root, whose
     * parent is itself.
     */
    public void setMarked(boolean flag) {

        marked = flag;
        if (this != getRoot())
            getParent2().setMarked(flag);
    }

    public boolean isBound() {

        return this.bound;
    }

    /**
     * Tags the view, applies enabled and visibility, and then picks the parameter type. A
     * ScrollPageView or MapElement parent component, other than itself, gets frame parameters; a
     * PercentViewPager parent view gets pager parameters; everything else gets linear ones. A
     * zero-percent size becomes WRAP_CONTENT, and any other size becomes toPixels(0).
     */
    protected void layoutView(View parent) {

        this.tagView(parent);
        parent.setEnabled(enabled);
        LaunchDataStore.helper.applyVisibility(this, parent);
        int top = this.verticalSize.toPixels(0);
        int left = this.horizontalSize.toPixels(0);
        if (((this.parent instanceof ScrollPageView) || (this.parent instanceof MapElement)) && this.parent != this) {
            PercentFrameLayoutParams lp1 = new PercentFrameLayoutParams((this.horizontalSize.getPercent() == 0) ? ViewGroup.LayoutParams
                    .WRAP_CONTENT : left,
                    (this.verticalSize.getPercent() == 0) ? ViewGroup.LayoutParams.WRAP_CONTENT : top, this.minHorizontalSize,
                    this.minVerticalSize, this.maxHorizontalSize, this.maxVerticalSize);
            applyLayoutParams(lp1, null, null, parent);
        } else if (parent.getParent() instanceof PercentViewPager) {
            PercentViewPager.PercentViewPagerLayoutParams lp3 = new PercentViewPager.PercentViewPagerLayoutParams((this.horizontalSize.getPercent
                    () == 0) ? ViewGroup.LayoutParams
                    .WRAP_CONTENT : left,
                    (this.verticalSize.getPercent() == 0) ? ViewGroup.LayoutParams.WRAP_CONTENT : top, this.minHorizontalSize, this
                    .minVerticalSize, this.maxHorizontalSize,
                    this.maxVerticalSize);
            applyLayoutParams(null, null, lp3, parent);
        } else {
            PercentLinearLayout.PercentLayoutParams lp4 = new PercentLinearLayout.PercentLayoutParams((this.horizontalSize.getPercent() == 0) ?
                    ViewGroup.LayoutParams.WRAP_CONTENT : left,
                    (this.verticalSize.getPercent() == 0) ? ViewGroup.LayoutParams.WRAP_CONTENT : top, this.minHorizontalSize, this
                    .minVerticalSize, this.maxHorizontalSize,
                    this.maxVerticalSize);
            applyLayoutParams(null, lp4, null, parent);
        }
    }

    /**
     * Key is the root name plus the instance id, e.g. "home" and 7 give "home:7".
     */
    public boolean removeFromCache() {

        return PageComponent.removeCached(this.root.name, instanceId);
    }

    public boolean isMarked() {

        return marked;
    }

    /**
     * Asks the parent container to remove this element by instance id, and does nothing when the
     * parent is not a container.
     */
    public void refreshChildren() {

        if (getParent2().isContainer()) {
            ((ContainerElement)getParent2()).removeChildById(this.getInstanceId());
        }
    }

    public void onReset() {

    }

    /**
     * Each visibility change here replaces the Visibility object and then re-resolves and redraws
     * the view.
     */
    public void hide() {

        visibility = new Visibility(false);
        refreshView();
    }

    public void setName(String f) {

        this.name = f;
    }

    public void collapse() {

        visibility = new Visibility("collapsed");
        refreshView();
    }

    public void setPathPrefix(String pathValue) {

        this.pathPrefix = pathValue;
    }

    public void deselect() {

        setSelected(false);
    }

    /**
     * For "actions" and the swipe kinds, an array fills the list and an object fills the single
     * action. A missing key takes both from the parent, so a child without its own click actions
     * runs the parent's; a root copies from itself, which changes nothing.
     */
    protected void readActions(JsonData jsonData) {

        if (jsonData.hasKey("actions")) {
            if (jsonData.isArray("actions")) {
                this.clickActions = jsonData.getList("actions");
            } else {
                this.clickAction = jsonData.getObject("actions");
            }
        } else
        {
            this.clickActions = parent.clickActions;
            this.clickAction = parent.clickAction;
        }
        if (jsonData.hasKey("swipeActions")) {
            if (jsonData.isArray("swipeActions")) {
                this.swipeActions = jsonData.getList("swipeActions");
            } else {
                swipeAction = jsonData.getObject("swipeActions");
            }
        } else {
            swipeActions = parent.swipeActions;
            swipeAction = parent.swipeAction;
        }
        if (jsonData.hasKey("swipeLeftActions")) {
            if (jsonData.isArray("swipeLeftActions")) {
                swipeLeftActions = jsonData.getList("swipeLeftActions");
            } else {
                swipeLeftAction = jsonData.getObject("swipeLeftActions");
            }
        } else {
            swipeLeftActions = parent.swipeLeftActions;
            swipeLeftAction = parent.swipeLeftAction;
        }
        if (jsonData.hasKey("swipeRightActions")) {
            if (jsonData.isArray("swipeRightActions")) {
                swipeRightActions = jsonData.getList("swipeRightActions");
            } else {
                swipeRightAction = jsonData.getObject("swipeRightActions");
            }
        } else {
            swipeRightActions = parent.swipeRightActions;
            swipeRightAction = parent.swipeRightAction;
        }
        if (jsonData.hasKey("swipeUpActions")) {
            if (jsonData.isArray("swipeUpActions")) {
                swipeUpActions = jsonData.getList("swipeUpActions");
            } else {
                swipeUpAction = jsonData.getObject("swipeUpActions");
            }
        } else {
            swipeUpActions = parent.swipeUpActions;
            swipeUpAction = parent.swipeUpAction;
        }
        if (jsonData.hasKey("swipeDownActions")) {
            if (jsonData.isArray("swipeDownActions")) {
                swipeDownActions = jsonData.getList("swipeDownActions");
            } else {
                swipeDownAction = jsonData.getObject("swipeDownActions");
            }
        } else {
            swipeDownActions = parent.swipeDownActions;
            swipeDownAction = parent.swipeDownAction;
        }
        // Load and deep-link actions are never inherited. The old list is cleared before it is
        // replaced.
        if (jsonData.hasKey("loadActions")) {
            if (jsonData.isArray("loadActions")) {
                this.loadActions.clear();
                this.loadActions = jsonData.getList("loadActions");
            } else {
                loadAction = jsonData.getObject("loadActions");
            }
        }
        if (jsonData.hasKey("deepLinkActions")) {
            if (jsonData.isArray("deepLinkActions")) {
                deepLinkActions.clear();
                deepLinkActions = jsonData.getList("deepLinkActions");
            } else {
                deepLinkAction = jsonData.getObject("deepLinkActions");
            }
        }
        // Change, focus and lost-focus actions are read only in array form, and the key and
        // visible lists only when the value is an array.
        if ((jsonData.hasKey("changeActions")) && (jsonData.isArray("changeActions"))) {
            changeActions.clear();
            changeActions = jsonData.getList("changeActions");
        }
        if ((jsonData.hasKey("focusActions")) && (jsonData.isArray("focusActions"))) {
            focusActions.clear();
            focusActions = jsonData.getList("focusActions");
        }
        if ((jsonData.hasKey("lostFocusActions")) && (jsonData.isArray("lostFocusActions"))) {
            lostFocusActions.clear();
            lostFocusActions = jsonData.getList("lostFocusActions");
        }
        if ((jsonData.isArray("keyActions"))) {
            keyActions.clear();
            keyActions = jsonData.getList("keyActions");
        }
        if ((jsonData.isArray("visibleActions"))) {
            visibleActions.clear();
            visibleActions = jsonData.getList("visibleActions");
            // A component with visible actions marks itself and all its ancestors.
            setMarked(true);
        }
    }

    /**
     * backColor is read only when there is no backImage, so an image takes precedence. foreColor
     * and shadow keep their previous values when their keys are absent.
     */
    protected void readStyle(JsonData jsonData) {

        backImage = jsonData.getStringOrEmpty("backImage");
        if (TextUtils.isEmpty(backImage)) {
            backColor = jsonData.getColor("backColor");
        }
        if (jsonData.hasKey("foreColor")) {
            foreColor = jsonData.getColor("foreColor");
        }
        if (jsonData.hasKey("shadow")) {
            shadow = Boolean.parseBoolean(jsonData.getStringOrEmpty("shadow"));
        }
        if (jsonData.hasKey("elevation")) {
            elevation = jsonData.getString("elevation", "10");
        } else {
            elevation = "10";
        }
    }

    /**
     * Ignores an empty name. Unlike updateParams, it neither reads the attributes again nor
     * refreshes the view.
     */
    public void putParam(String name, String value) {

        if (TextUtils.isEmpty(name))
            return;
        parameters.putString(name, value);
    }

    /**
     * Detaches the view, lets a container release its children, and then forgets the view holder.
     */
    public void dispose() {

        if (viewHolder != null) {
            viewHolder.detachView();
        }
        if (this.isContainerView()) {
            (((ContainerElement)this)).releaseChildren();
        }
        this.clearViewHolder();
    }

    /**
     * The arrays must have the same length. Null values become "" in the caller's array as well.
     * The first null or empty name returns false, but the pairs before it are already written.
     */
    public boolean updateParams(String[] name,
                             String[] val) {

        if (parameters == null)
            return false;
        if (name.length != val.length)
            return false;
        for (int i = 0; i < name.length; i++) {
            if ((name[i] == null) || (name[i].length() == 0))
                return false;
            if (val[i] == null) {
                val[i] = "";
            }
            this.parameters.putString(name[i], val[i]);
        }

        // Reads every attribute group again except actions and the selected-element link, then
        // refreshes the view.
        this.readCommonAttributes(parameters);
        this.readLayout(parameters);
        this.readStyle(parameters);
        this.readTextStyle(parameters);
        this.readBorder(parameters);
        this.refreshView();
        return true;
    }

    public void disable() {

        setEnabled2(false);
    }

    protected void readTextStyle(JsonData jsonData) {

        // Defaults to a text size of "10m" and Black, and takes the parent's font, or
        // OPENSANS-REGULAR when there is no parent, unless textFont is given.
        textSize = jsonData.getValueObject("textSize", "10m");
        textColor = jsonData.getOptionalValue("textColor", "Black");
        textFont = jsonData.getString("textFont", parent != null ? parent.textFont : "OPENSANS-REGULAR");
    }

    public void setSelected(boolean state) {

        // Mirrors the flag into the "selected" parameter, so the next attribute read keeps it.
        selected = state;
        putParam("selected", Boolean.toString(selected));
        this.refreshView();
    }

    public void applyBackground(View view) {

        // Does nothing while backColor is unset, for example when readStyle found a backImage.
        if (backColor != null) {
            view.setBackground(backColor.build());
        }
    }

    public void tagView(View parent) {

        setViewTags(parent, null);
    }

    /**
     * The defaults are 0% margins, 100% sizes, null minimum and maximum sizes, MIN alignment,
     * enabled true and VISIBLE. "selected" defaults to false here and replaces the value read
     * earlier.
     */
    protected void readLayout(JsonData jsonData) {

        PercentValue value = jsonData.getValueObject("marginL","0%");
        marginLeft = value;
        value = jsonData.getValueObject("marginT","0%");
        marginTop = value;
        value = jsonData.getValueObject("marginR","0%");
        marginRight = value;
        value = jsonData.getValueObject("marginB","0%");
        marginBottom = value;
        value = jsonData.getValueObject("sizeV","100%");
        verticalSize = value;
        value = jsonData.getValueObject("sizeH","100%");
        horizontalSize = value;
        value = jsonData.getValueObject("maxSizeV", null);
        maxVerticalSize = value;
        value = jsonData.getValueObject("maxSizeH", null);
        maxHorizontalSize = value;
        value = jsonData.getValueObject("minSizeV", null);
        minVerticalSize = value;
        value = jsonData.getValueObject("minSizeH", null);
        minHorizontalSize = value;
        String value2 = jsonData.getString("alignH", "MIN");
        horizontalAlignment = parseHorizontalAlign(value2);
        String value3 = jsonData.getString("alignV", "MIN");
        verticalAlignment = parseVerticalAlign(value3);
        selected = jsonData.getBoolean("selected", false);
        String value4 = jsonData.getString("enabled", "true");
        enabled = Boolean.parseBoolean(value4);
        value4 = jsonData.getString("visibility", "VISIBLE");
        visibility = new Visibility(value4);
    }

    public void setViewTags(View parent, String actionParam) {

        // The plain tag is the name, which setViewHolder2 searches for; the keyed tags carry the
        // instance id, the action parameter and the analytics tag.
        parent.setTag(this.name);
        parent.setTag(R.id.instance_tag, instanceId);
        parent.setTag(R.id.action_param_tag, actionParam);
        parent.setTag(R.id.analytics_tag, analyticsTag);
    }

    public void enable() {

        setEnabled2(true);
    }

    public void readAttributes(JsonData jsonData) {

        // Common attributes come first because they set binding, type and selectedElement. The
        // link to the selected element comes last because it needs selectedElement and a built
        // parent.
        this.readCommonAttributes(jsonData);
        this.readActions(jsonData);
        this.readLayout(jsonData);
        this.readStyle(jsonData);
        this.readTextStyle(jsonData);
        this.readBorder(jsonData);
        this.linkSelectedElement();
    }

    public void show() {

        visibility = new Visibility(true);
        refreshView();
    }

    /**
     * Search scope: this component when it is a container; otherwise its container parent, or the
     * MapElement parent's container, unless the parent or root shares this name. The container's
     * name is checked, then its children with the visited names, and if that fails the search
     * climbs one or two levels. Without a container the result is null.
     */
    public PageComponent findComponent(String targetName, HashSet v) {

        if (v == null)
            v = new HashSet();
        ContainerElement container = null;
        if (this instanceof ContainerElement)
            container = ((ContainerElement)this);
        else if ((parent != null) && (!parent.getName().equalsIgnoreCase(this.getName())) && (!(root.getName().equalsIgnoreCase(this.getName())))
                && ((parent instanceof ContainerElement) || (parent instanceof MapElement)))
            if ((parent instanceof MapElement) && (((MapElement)parent).parent instanceof ContainerElement))
                container = ((ContainerElement)((MapElement)parent).parent);
            else
                container = ((ContainerElement)parent); // Go up the list to try to find matches...
        if (container == null)
            return null;
        PageComponent found = null;
        if (container.getName().equalsIgnoreCase(targetName))
            found = (PageComponent)container;
        if (found == null) {
            found = container.findChildByName(targetName, v);
        }
        v.add(container.getName());
        ContainerElement checkParent = null;
        if (found == null) {
            if ((parent != null) && (!parent.getName().equalsIgnoreCase(this.getName())) && (!(root.getName().equalsIgnoreCase(this.getName())))
                    && (parent instanceof ContainerElement))
                if (container.parent instanceof ContainerElement)
                    checkParent = (ContainerElement)container.parent;
                else if (container.parent.parent instanceof ContainerElement)
                    checkParent = (ContainerElement)container.parent.parent;
            if (checkParent != null)
                found = checkParent.findComponent(targetName, v);
        }
        return found;
    }

    public void invalidateView() {

        if (this.viewHolder != null) {
            (this.viewHolder).invalidate();
        }
    }

    /**
     * Covers thirteen labels, matched ignoring case. Any other label returns null, not an empty
     * list.
     */
    public List getActionList(String label) {

        List retValue = null;
        switch (label.toUpperCase()) {
            case "CLICK":
                retValue = clickActions;
                break;
            case "LOAD":
                retValue = loadActions;
                break;
            case "SWIPE":
                retValue = swipeActions;
                break;
            case "SWIPEUP":
                retValue = swipeUpActions;
                break;
            case "SWIPEDOWN":
                retValue = swipeDownActions;
                break;
            case "SWIPELEFT":
                retValue = swipeLeftActions;
                break;
            case "SWIPERIGHT":
                retValue = swipeRightActions;
                break;
            case "DEEPLINK":
                retValue = deepLinkActions;
                break;
            case "CHANGE":
                retValue = changeActions;
                break;
            case "ON_FOCUS":
                retValue = focusActions;
                break;
            case "LOST_FOCUS":
                retValue = lostFocusActions;
                break;
            case "KEYPRESS":
                retValue = keyActions;
                break;
            case "VISIBLE":
                retValue = visibleActions;
                break;
        }
        return retValue;
    }

    public void toggleSelected() {

        this.setSelected(!(isSelected()));
    }

    /**
     * For "Tap" with an empty tag it asks each parent in turn and stops at the root. Other actions
     * return analyticsValue, which resolveAnalyticsTag fills.
     */
    public String getAnalyticsTag(String action) {

        if ((("Tap".equalsIgnoreCase(action)) && TextUtils.isEmpty(analyticsTag))) {
            if (this.getRoot() == this) {
                return analyticsValue;
            }
            return getParent2().getAnalyticsTag(action);
        }
        return analyticsValue;
    }

    /**
     * Each scroll passes the scroll view to fireVisibleEvent, which fires VISIBLE actions at most
     * once.
     */
    public void onScroll(ScrollView scroll) {

        this.fireVisibleEvent(scroll);
    }
}
