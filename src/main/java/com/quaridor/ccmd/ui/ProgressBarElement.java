/*
 * Shows a numeric progress value against a total in one of three forms, picked by displayType: a
 * rounded bar sized by a width percentage, a horizontal row of child components, or a
 * CircleProgressView. loadConfig reads the literal values, bindings, colours and actions from the
 * JSON parameters, both at construction and again in clearViewHolder. When bindings are set,
 * resolveValue replaces those values with entries from DataStore. buildView creates the root
 * PercentLinearLayout and its SwipeTouchHandler, and render rebuilds the root's children from the
 * current values each time it runs. getPathValue searches the segment children kept in elements,
 * while matchesBinding and isSelectedFor report whether a binding concerns either of this
 * component's two bindings.
 */
package com.quaridor.ccmd.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentLayoutHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.action.ViewHelper;
import app.action2.DataStore;
import app.action2.JsonData;
import app.ui.CircleProgressView;
import app.ui2.ColorValue;
import app.ui2.PercentValue;

/**
 * A PageComponent that draws progress against a total in one of three forms chosen by displayType: a
 * horizontal bar, a row of segment elements, or a circle.
 */
public class ProgressBarElement extends PageComponent {

    /**
     * These literals are the displayType values that render's switch recognises after
     * upper-casing. The case labels there spell the same strings, so a change here must be
     * mirrored there. progressBarType is the default when displayType is absent.
     */
    private final String progressBarType = "PROGRESSBAR";
    private final String segmentedProgressType = "SEGMENTEDPROGRESS";

    private final String fillProgressType      = "FILLPROGRESS";
    /**
     * Border size taken from the superclass in FILLPROGRESS mode and handed to CircleProgressView;
     * it stays null for the other display types.
     */
    private PercentValue image;


    /**
     * loadConfig leaves this non-null, with 0 when absent, so the unboxing in render and
     * getProgressFraction holds after construction.
     */
    private Float totalValue;
    /**
     * Data paths resolved in resolveValue; an empty string means no binding, so the configured
     * value stays.
     */
    private String totalBinding;
    private String progressBinding;
    private Float progressValue;

    /**
     * Hides the superclass's backColor. In the bar form, render paints the track with this one
     * first and then with a rounded drawable made from super.backColor's first colour.
     */
    private ColorValue backColor;
    private ColorValue progressColor;


    /**
     * Kept with its configured case; loadConfig compares it ignoring case, and render upper-cases
     * it.
     */
    private String displayType;
    /**
     * Returned by getActionList for PROGRESS; replaced as a whole when the parameters hold a
     * progressActions array.
     */
    protected List progressActions = new ArrayList();
    /**
     * Children built by the SEGMENTEDPROGRESS form, in display order; render empties the list
     * first, so each pass starts fresh.
     */
    private List elements = new ArrayList();

    public ProgressBarElement(JsonData parameters, PageComponent parent) {
        super(parameters, parent);
        // loadConfig reads super.borderSize, so it has to run after the superclass constructor.
        loadConfig(parameters);
    }

    private void addElement(PageComponent element) {
        if (Integer.parseInt("0") != 0) {
        } else {
            // The size is read before the add, so each child gets its 0-based position: the first
            // child gets 0 and the third gets 2.
            element.setCurrentIndex(this.elements.size());
        }
        this.elements.add(element);
    }

    private Drawable createRoundedDrawable(int color) {
        int step = 7;
        float[] radii = null;
        GradientDrawable gradientDrawable = new GradientDrawable();
        if (Integer.parseInt("0") != 0) {
            step = 6;
        } else {
            // The eight values are four corners, each with an x and a y radius in pixels, so every
            // corner is rounded by 30 px.
            radii = new float[]{30.0f, 30.0f, 30.0f, 30.0f, 30.0f, 30.0f, 30.0f, 30.0f};
        }
        if (step != 0) {
            gradientDrawable.setCornerRadii(radii);
        }
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    private void loadConfig(JsonData jsonData) {
        // Integer.parseInt("0") yields 0, so the else branches below run. The step and state
        // values only route the assignments in this order: displayType, totalBinding,
        // progressBinding, backColor, progressColor, then the two numbers.
        String value = jsonData.getString("displayType", progressBarType);
        String lastState = "0";
        int parseInt = Integer.parseInt("0");
        String altState = "18";
        int step;
        String state;
        if (parseInt != 0) {
            step = 4;
            state = "0";
        } else {
            this.displayType = value;
            value = jsonData.getStringOrEmpty("totalBinding");
            step = 9;
            state = "18";
        }
        int lastStep = 0;
        if (step != 0) {
            this.totalBinding = value;
            value = jsonData.getStringOrEmpty("progressBinding");
            state = "0";
            step = 0;
        } else {
            step += 6;
        }
        String[] paramValues = null;
        ColorValue color;
        if (Integer.parseInt(state) != 0) {
            step += 13;
            color = null;
        } else {
            this.progressBinding = value;
            // Both colours default to the name Transparent when their key is absent.
            color = jsonData.getOptionalValue("backColor", "Transparent");
            step += 2;
            state = "18";
        }
        if (step != 0) {
            this.backColor = color;
            color = jsonData.getOptionalValue("progressColor", "Transparent");
            state = "0";
        }
        String totalText;
        if (Integer.parseInt(state) != 0) {
            totalText = null;
        } else {
            this.progressColor = color;
            totalText = jsonData.getStringOrEmpty("totalValue");
        }
        // Empty or absent text gives 0, and "12.5" parses to 12.5. Non-numeric text makes
        // Float.valueOf throw NumberFormatException, which is not caught here.
        if (!TextUtils.isEmpty(totalText)) {
            this.totalValue = Float.valueOf(totalText);
        } else {
            this.totalValue = Float.valueOf(0.0f);
        }
        String progressText = jsonData.getStringOrEmpty("progressValue");
        if (!TextUtils.isEmpty(progressText)) {
            this.progressValue = Float.valueOf(progressText);
        } else {
            this.progressValue = Float.valueOf(0.0f);
        }

        // FILLPROGRESS draws its own ring, so once the border size is saved, the superclass
        // border, background colour and background image are overridden through updateParams.
        if (this.displayType.equalsIgnoreCase(this.fillProgressType)) {
            String fillState;
            int count;
            int fillStep;
            if (Integer.parseInt("0") != 0) {
                fillStep = 5;
                fillState = "0";
                count = 1;
            } else {
                // The border size is kept as the circle's image value before updateParams sets
                // borderSize to "0m", backColor to Transparent and backImage to empty. It is read
                // once, so a reload from the rewritten parameters keeps the configured value.
                if (this.image == null) this.image = super.borderSize;
                fillStep = 8;
                count = 3;
                fillState = "18";
            }
            String[] paramNames;
            if (fillStep != 0) {
                paramNames = new String[count];
                fillState = "0";
                count = 3;
                fillStep = 0;
            } else {
                fillStep += 12;
                paramNames = null;
            }
            if (Integer.parseInt(fillState) != 0) {
                fillStep += 15;
            } else {
                paramValues = new String[count];
                // Names and values pair up by index: borderSize becomes "0m", backColor becomes
                // Transparent and backImage becomes empty.
                paramNames[0] = "borderSize";
                fillStep += 10;
                fillState = "18";
            }
            if (fillStep != 0) {
                paramValues[0] = "0m";
                fillState = "0";
                fillStep = 0;
            } else {
                fillStep += 12;
            }
            if (Integer.parseInt(fillState) != 0) {
                fillStep += 13;
                altState = fillState;
            } else {
                paramNames[1] = "backColor";
                fillStep += 14;
            }
            if (fillStep != 0) {
                paramValues[1] = "Transparent";
            } else {
                lastStep = fillStep + 12;
                lastState = altState;
            }
            if (Integer.parseInt(lastState) != 0) {
                lastStep += 10;
            } else {
                paramNames[2] = "backImage";
                lastStep += 13;
            }
            if (lastStep != 0) {
                paramValues[2] = "";
            }
            updateParams(paramNames, paramValues);
        }

        // The old list is cleared before it is replaced, so a caller still holding it from
        // getActionList sees it emptied. When the key is not an array, the previous actions stay.
        if (jsonData.isArray("progressActions")) {
            this.progressActions.clear();
            this.progressActions = jsonData.getList("progressActions");
        }
    }

    @Override
    public boolean matchesBinding(String binding) {
        boolean bindings = super.matchesBinding(binding);
        int parseInt = Integer.parseInt("0");
        boolean fallback = false;
        int found;
        if (parseInt != 0) {
            bindings = true;
            found = 1;
        } else {
            found = 0;
        }
        // Only the first dot-separated segment is compared, as a substring of each binding. For
        // "order.total", "order" matches a totalBinding of "order.total" and also one of
        // "orders.count". An empty binding splits to [""], which any non-empty binding contains.
        String[] split = binding.split("\\.");
        // totalFound feeds progressFound, so the result is true when the superclass matches or
        // when either binding matches.
        int totalFound = !TextUtils.isEmpty(this.totalBinding) && this.totalBinding.contains(split[0]) ? 1 : found;
        int progressFound = !TextUtils.isEmpty(this.progressBinding) && this.progressBinding.contains(split[0]) ? 1 : totalFound;
        return bindings || progressFound != 0 ? true : fallback;
    }

    public float getProgressFraction() {
        float value;
        // Both zero checks return 0 before dividing, so a zero total never yields NaN or infinity.
        // Otherwise the ratio is not clamped: 3 of 4 gives 0.75 and 5 of 4 gives 1.25.
        if (this.totalValue.floatValue() == 0.0f) {
            value = 0.0f;
        } else if (this.progressValue.floatValue() == 0.0f) {
            value = 0.0f;
        } else {
            value = this.progressValue / this.totalValue;
        }
        return value;
    }

    public Float getProgressValue() {
        return this.progressValue;
    }

    /**
     * Walks the bar layout that render builds: the root, then the track, then the bar inside it.
     * Returns null when there is no view yet or when a level has no child. The casts need each
     * level to be a PercentLinearLayout.
     */
    public View getProgressView() {
        SwipeTouchHandler holder = this.viewHolder;
        if (holder == null) {
            return null;
        }
        if (holder.getView() == null) {
            return null;
        }
        SwipeTouchHandler currentHolder = this.viewHolder;
        ViewGroup group;
        if (Integer.parseInt("0") != 0) {
            group = null;
        } else {
            group = (PercentLinearLayout) currentHolder.getView();
        }
        if (group.getChildAt(0) == null) {
            return null;
        }
        ViewGroup childAt = (PercentLinearLayout) group.getChildAt(0);
        if (childAt.getChildAt(0) == null) {
            return null;
        }
        return (PercentLinearLayout) childAt.getChildAt(0);
    }

    public Float getTotalValue() {
        return this.totalValue;
    }

    @Override
    public boolean isSelectedFor(String binding) {
        boolean selected = super.isSelectedFor(binding);
        int parseInt = Integer.parseInt("0");
        boolean fallback = false;
        int step;
        int found;
        if (parseInt != 0) {
            step = 7;
            selected = true;
            found = 1;
        } else {
            found = 0;
            step = 8;
        }
        String[] split;
        if (step != 0) {
            split = binding.split("\\.");
        } else {
            split = null;
        }
        // Works like matchesBinding, but a binding also has to contain the literal [selected]
        // marker to count.
        int totalFound = !TextUtils.isEmpty(this.totalBinding) && this.totalBinding.contains(split[0]) && this.totalBinding.contains("[selected]") ? 1 : found;
        int progressFound = !TextUtils.isEmpty(this.progressBinding) && this.progressBinding.contains(split[0]) && this.progressBinding.contains("[selected]") ? 1 : totalFound;
        return selected || progressFound != 0 ? true : fallback;
    }


    @Override
    public String getPathValue(String binding) {
        String str = "";
        // The prefix is the text before the first dot; a binding without a dot has no prefix and
        // skips the name check.
        if (binding.contains(".")) {
            str = binding.split("\\.")[0];
        }
        boolean emptyFlag = TextUtils.isEmpty(str);
        // A prefix that names another component yields "" at once, so the children are never
        // asked.
        if (!emptyFlag && !getName().equalsIgnoreCase(str)) {
            return "";
        }

        String value = super.getPathValue(binding);
        if (TextUtils.isEmpty(value)) {
            // replaceFirst takes a regular expression, so the dot after the name matches any
            // character. With the name "bar", "bar.segment.value" becomes "segment.value".
            String childBinding = binding.replaceFirst(getName() + ".", "");
            Iterator it = this.elements.iterator();
            // the first child element that resolves the binding supplies the value
            do {
                if (!it.hasNext()) {
                    // When no child resolves the binding, the last empty result is returned, or
                    // the superclass's value when there are no children.
                    return value;
                }
                Object next = it.next();
                if (Integer.parseInt("0") != 0) {
                    value = null;
                } else {
                    value = ((PageComponent) next).getPathValue(childBinding);
                }
            } while (TextUtils.isEmpty(value));
        }
        return value;
    }

    @Override
    public View buildView(CcmdActivity ccmdActivity, JsonData jsonData) {
        // The activity is set first because the layout below is created from getActivity().
        setActivity(ccmdActivity);
        String state = "0";
        int parseInt = Integer.parseInt("0");
        PageComponent owner = null;
        int step;
        String nextState;
        PercentLinearLayout percentLinearLayout;
        if (parseInt != 0) {
            step = 11;
            nextState = "0";
            percentLinearLayout = null;
        } else {
            percentLinearLayout = new PercentLinearLayout(getActivity(), null);
            nextState = "14";
            step = 12;
        }
        if (step != 0) {
            tagView(percentLinearLayout);
            step = 0;
        } else {
            step += 15;
            percentLinearLayout = null;
            state = nextState;
        }
        SwipeTouchHandler holder;
        if (Integer.parseInt(state) != 0) {
            step += 7;
            holder = null;
        } else {
            // The holder owns the root layout; render and getProgressView reach that layout only
            // through viewHolder.
            holder = new SwipeTouchHandler(percentLinearLayout, this);
            step += 8;
            owner = this;
        }
        if (step != 0) {
            // viewHolder is assigned before dispatchUpdate, so whatever that call leads to finds
            // the holder in place.
            owner.viewHolder = holder;
            dispatchUpdate(jsonData);
        }
        return this.viewHolder.getView();
    }

    @Override
    public void resolveValue() {
        // Each binding has its own try block, so a failed total lookup does not stop the progress
        // lookup.
        super.resolveValue();
        try {
            if (!TextUtils.isEmpty(this.totalBinding)) {
                String str = getPathPrefix();
                int step;
                if (Integer.parseInt("0") != 0) {
                    step = 15;
                } else {
                    // The path prefix and the binding go through ViewHelper.replaceIndexedPaths to
                    // form the key looked up in the shared DataStore.
                    str = ViewHelper.replaceIndexedPaths(str, this.totalBinding);
                    step = 8;
                }
                if (step != 0) {
                    str = DataStore.getInstance().getString(str);
                }
                // An empty stored value keeps the previous total, whether configured or resolved
                // earlier. A non-numeric value throws, and the catch resets the total to 0.
                if (!TextUtils.isEmpty(str)) {
                    this.totalValue = Float.valueOf(str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.totalValue = Float.valueOf(0.0f);
        }
        try {
            if (!TextUtils.isEmpty(this.progressBinding)) {
                String str = getPathPrefix();
                int step;
                if (Integer.parseInt("0") != 0) {
                    step = 13;
                } else {
                    str = ViewHelper.replaceIndexedPaths(str, this.progressBinding);
                    step = 14;
                }
                if (step != 0) {
                    str = DataStore.getInstance().getString(str);
                }
                // Same rule for progress: empty keeps the previous value, and unparsable text
                // lands in the catch, which sets 0.
                if (!TextUtils.isEmpty(str)) {
                    this.progressValue = Float.valueOf(str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.progressValue = Float.valueOf(0.0f);
        }
    }

    @Override
    public void render() {
        List elementList = this.elements;
        String state = "0";
        int parseInt = Integer.parseInt("0");
        String altState = "6";
        CircleProgressView emptyView = null;
        Float fraction = null;
        String nextState;
        int step;
        SwipeTouchHandler holder;
        if (parseInt != 0) {
            nextState = "0";
            step = 5;
            holder = null;
        } else {
            // Children from an earlier segmented pass are dropped before any new ones are built.
            elementList.clear();
            holder = this.viewHolder;
            step = 13;
            nextState = "6";
        }
        PercentLinearLayout progressLayout;
        if (step != 0) {
            progressLayout = (PercentLinearLayout) holder.getView();
            nextState = "0";
        } else {
            progressLayout = null;
        }
        String type;
        if (Integer.parseInt(nextState) != 0) {
            type = null;
        } else {
            // Upper-casing makes the match case-insensitive; any other value falls to default and
            // leaves the layout untouched.
            type = this.displayType.toUpperCase();
        }
        int filledCount = 1;
        int index = 0;
        int fillStep = 10;
        int barStep = 3;
        float operand = 1.0f;
        int segmentStep = 11;
        int addStep = 9;
        switch (type) {
            case "PROGRESSBAR": {
                // a rounded track holding a bar whose width follows progress / total
                GradientDrawable drawable = new GradientDrawable();
                String barState;
                if (Integer.parseInt("0") != 0) {
                    barState = "0";
                    barStep = 15;
                    drawable = null;
                } else {
                    // Colour 0 is fully transparent, which replaces any earlier root background.
                    drawable.setColor(0);
                    barState = "6";
                }
                if (barStep != 0) {
                    progressLayout.setBackground(drawable);
                    barState = "0";
                    barStep = 0;
                } else {
                    barStep += 6;
                }
                PercentLinearLayout linearLayout;
                if (Integer.parseInt(barState) != 0) {
                    barStep += 14;
                    linearLayout = null;
                } else {
                    linearLayout = new PercentLinearLayout(getActivity(), null);
                    barStep += 2;
                    barState = "6";
                }
                if (barStep != 0) {
                    // setBackground below replaces this plain colour with a rounded drawable made
                    // from super.backColor's first colour.
                    linearLayout.setBackgroundColor(this.backColor.getValue());
                    barState = "0";
                    barStep = 0;
                } else {
                    barStep += 14;
                    linearLayout = null;
                }
                if (Integer.parseInt(barState) != 0) {
                    barStep += 6;
                } else {
                    // -1 is MATCH_PARENT in both directions, so the track fills the root.
                    linearLayout.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(-1, -1));
                    barStep += 10;
                    barState = "6";
                }
                if (barStep != 0) {
                    linearLayout.setBackground(createRoundedDrawable(super.backColor.getFirstColor()));
                    barState = "0";
                    barStep = 0;
                } else {
                    barStep += 6;
                }
                View linearLayout2;
                if (Integer.parseInt(barState) != 0) {
                    barStep += 15;
                    linearLayout2 = null;
                } else {
                    linearLayout2 = new PercentLinearLayout(getActivity(), null);
                    barStep += 12;
                    barState = "6";
                }
                if (barStep != 0) {
                    linearLayout2.setBackgroundColor(this.progressColor.getValue());
                    barState = "0";
                    barStep = 0;
                } else {
                    barStep += 8;
                    linearLayout2 = null;
                }
                int paramsStep;
                PercentLinearLayout.PercentLayoutParams layoutParams;
                if (Integer.parseInt(barState) != 0) {
                    paramsStep = barStep + 11;
                    layoutParams = null;
                } else {
                    // The bar starts at full size, and its percent info then narrows its width to
                    // the progress share.
                    layoutParams = new PercentLinearLayout.PercentLayoutParams(-1, -1);
                    paramsStep = barStep + 15;
                    barState = "6";
                }
                PercentLayoutHelper.PercentLayoutInfo percentInfo;
                if (paramsStep != 0) {
                    percentInfo = layoutParams.getPercentLayoutInfo();
                    barState = "0";
                } else {
                    index = paramsStep + 4;
                    percentInfo = null;
                    layoutParams = null;
                }
                Float progress;
                if (Integer.parseInt(barState) != 0) {
                    index += 9;
                    altState = barState;
                    progress = null;
                    percentInfo = null;
                } else {
                    progress = this.progressValue;
                    index += 6;
                }
                Float total;
                if (index != 0) {
                    operand = progress;
                    total = this.totalValue;
                    altState = "0";
                } else {
                    total = null;
                }
                if (Integer.parseInt(altState) == 0) {
                    // Plain float division: 3 of 4 gives 0.75, a bar 75% as wide as the track, and
                    // 0 of 0 gives NaN, which becomes zero width below. The value is not clamped.
                    fraction = operand / total;
                }
                if (!Float.isNaN(fraction.floatValue())) {
                    percentInfo.widthPercent = fraction;
                } else {
                    percentInfo.widthPercent = 0.0f;
                }
                linearLayout2.setLayoutParams(layoutParams);
                if (Integer.parseInt("0") == 0) {
                    // The rounded drawable replaces the plain progress colour set earlier.
                    linearLayout2.setBackground(createRoundedDrawable(this.progressColor.getValue()));
                    addStep = 4;
                }
                if (addStep != 0) {
                    linearLayout.addView(linearLayout2);
                }
                // The root is emptied before the track is added, so repeated renders do not stack
                // tracks.
                progressLayout.removeAllViews();
                progressLayout.addView(linearLayout);
                break;
            }
            case "SEGMENTEDPROGRESS": {
                // one progress element per reached unit, then default elements up to the total
                JsonData jsonData3 = new JsonData();
                String segmentState;
                if (Integer.parseInt("0") != 0) {
                    segmentState = "0";
                    jsonData3 = null;
                } else {
                    // Passed to each child's buildView, marking the build as not the first page
                    // load.
                    jsonData3.putBoolean("isFirstTimePageLoad", false);
                    segmentState = "6";
                    segmentStep = 4;
                }
                int countStep;
                if (segmentStep != 0) {
                    // Orientation 0 is horizontal, so the segments sit side by side.
                    progressLayout.setOrientation(0);
                    segmentState = "0";
                    countStep = 0;
                } else {
                    countStep = segmentStep + 5;
                }
                ProgressBarElement progressBarElement;
                if (Integer.parseInt(segmentState) != 0) {
                    countStep += 4;
                    progressBarElement = null;
                } else {
                    progressLayout.removeAllViews();
                    countStep += 13;
                    progressBarElement = this;
                    segmentState = "6";
                }
                int totalCount;
                int valueStep;
                if (countStep != 0) {
                    // intValue truncates, so a total of 5.9 gives 5. With total 5 and progress 2,
                    // the loops add 2 progressElement children and then 3 defaultElement ones.
                    totalCount = progressBarElement.totalValue.intValue();
                    segmentState = "0";
                    valueStep = 0;
                } else {
                    valueStep = countStep + 5;
                    totalCount = 1;
                }
                int progressCount;
                if (Integer.parseInt(segmentState) != 0) {
                    valueStep += 9;
                    progressCount = 1;
                } else {
                    progressCount = this.progressValue.intValue();
                    valueStep += 5;
                }
                if (valueStep != 0) {
                    filledCount = progressCount;
                } else {
                    totalCount = progressCount;
                    progressCount = 1;
                }
                // When progress exceeds the total, emptyCount is negative and only progress
                // children are built; 7 of 5 gives 7 segments.
                int emptyCount = totalCount - filledCount;
                for (int i = 0; i < progressCount; i++) {
                    JsonData elementParams = this.parameters;
                    if (Integer.parseInt("0") == 0) {
                        // Each reached unit is built from the same progressElement template, with
                        // this as parent, and is indexed through addElement in display order.
                        elementParams = elementParams.getObject("progressElement");
                    }
                    PageComponent element = PageComponent.create(elementParams, this);
                    if (Integer.parseInt("0") == 0) {
                        addElement(element);
                    }
                    progressLayout.addView(element.buildView(getActivity(), jsonData3));
                }
                // index is still 0 in this branch, so the default children count from 0 up to
                // emptyCount.
                for (; index < emptyCount; index++) {
                    JsonData elementParams = this.parameters;
                    String elementState;
                    int elementStep;
                    if (Integer.parseInt("0") != 0) {
                        elementState = "0";
                        elementStep = 9;
                    } else {
                        // defaultElement is the template used for each unit not yet reached.
                        elementParams = elementParams.getObject("defaultElement");
                        elementState = "6";
                        elementStep = 4;
                    }
                    PageComponent element;
                    if (elementStep != 0) {
                        element = PageComponent.create(elementParams, this);
                        elementState = "0";
                    } else {
                        element = null;
                    }
                    if (Integer.parseInt(elementState) == 0) {
                        addElement(element);
                    }
                    progressLayout.addView(element.buildView(getActivity(), jsonData3));
                }
                break;
            }
            case "FILLPROGRESS": {
                progressLayout.removeAllViews();
                float progress;
                if (Integer.parseInt("0") != 0) {
                    altState = "0";
                    progress = 1.0f;
                } else {
                    progress = this.progressValue;
                    fillStep = 3;
                }
                if (fillStep != 0) {
                    operand = this.totalValue;
                } else {
                    index = fillStep + 13;
                    state = altState;
                }
                Float ratio;
                if (Integer.parseInt(state) != 0) {
                    index += 11;
                    ratio = null;
                } else {
                    // The ratio is passed on unclamped; 1 of 4 gives 0.25.
                    ratio = progress / operand;
                    index += 12;
                }
                // this.backColor is this class's own field, not the superclass one set to
                // Transparent. borderColor comes from the superclass, and image is the saved
                // border size.
                progressLayout.addView(index != 0
                        ? new CircleProgressView(getActivity(), this.backColor.getValue().intValue(), this.progressColor.getValue().intValue(),
                        this.borderColor.getValue().intValue(), ratio.floatValue(), this.image) : emptyView);
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void clearViewHolder() {
        super.clearViewHolder();
        // Reloading the config resets the total and progress to their configured values, dropping
        // those set by resolveValue, and re-reads the action list.
        loadConfig(this.parameters);
    }

    @Override
    public List getActionList(String str) {
        // The name is upper-cased, so "progress" and "Progress" both select progressActions.
        switch (str.toUpperCase()) {
            case "PROGRESS":
                return this.progressActions;
            default:
                return super.getActionList(str);
        }

    }

}
