package com.quaridor.ccmd.ui;

import action.ActionRunner;
import app.action.ChildActions;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;
import app.ui.AnimationUtil;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.melvero.common.event.EventTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import app.ui2.DebugLog;
import util.ParseUtils;
import app.ui2.TransitionTable;

/**
 * Runs single UI actions for a page. Each handler takes two JsonData arguments and writes "status"
 * into the second, which it returns. Integer.parseInt("0") is always 0, so every test on it takes
 * the same branch each time. The step and flag locals only decide which fixed path runs.
 */
public class ActionDispatcher {

    private static final String TAG = CcmdActivity.class.getSimpleName();
    private PageComponent mPage;
    private String mName;
    private JsonData mActionData;
    private String mCommandName;
    private boolean mCmdInherited;
    private CcmdActivity mCcmdActivity;
    private View mView;
    private JsonData mFormData;
    private String mTarget;
    private HashMap mCache;
    private String mCmdKey = "";
    private String mViewId = "";
    private JsonData mRequestData = new JsonData();
    private int mIndex = -1;

    // Re-posts itself after each run while the action data asks for "repeat".
    private class RepeatingTask implements Runnable {
        int interval;
        JsonData actionData;
        JsonData requestData;
        Handler handler;

        public RepeatingTask(int interval, JsonData actionData, JsonData requestData, Handler handler) {
            this.interval = interval;
            this.actionData = actionData;
            this.requestData = requestData;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (actionData != null) {
                ActionDispatcher dispatcher = ActionDispatcher.this;
                // Always taken, so the response data is replaced on every tick.
                if (Integer.parseInt("0") == 0) {
                    dispatcher.setResponseData(requestData);
                }
                if (actionData.getBoolean("repeat")) {
                    ActionDispatcher outer;
                    handler.postDelayed(Integer.parseInt("0") != 0 ? null
                            : (outer = ActionDispatcher.this).new RepeatingTask(interval, actionData,
                                    ActionDispatcher.getResponseData(outer), handler), interval);
                }
            }
        }
    }

    class SubmitPaymentCardTask implements EventTask {
        private final ActionDispatcher owner;

        SubmitPaymentCardTask(ActionDispatcher owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            ChildActions.Merger merger = ChildActions.instance;
            JsonData params = new JsonData();
            int parseInt = Integer.parseInt("0");
            JsonData merged = null;
            int step;
            JsonData resultData;
            if (parseInt != 0) {
                step = 5;
                resultData = null;
            } else {
                resultData = owner.getResultData();
                step = 12;
            }
            // step is always 12 here, so the merge always happens.
            if (step != 0) {
                merged = merger.mergeParams(params, resultData);
                // "cmd" is written after the merge, so it is the last value put under that key.
                merged.putString("cmd", "SUBMITPAYMENTCARD");
            }
            ActionRunner.runChildAction(owner, merged);
        }
    }

    private JsonData submitRewardCode(JsonData jsonData, JsonData jsonData1) {
        if (validateForm(mView)) {
            JsonData formData = this.mFormData;
            if (formData != null) {
                String flag = "0";
                int parseInt = Integer.parseInt("0");
                String altFlag = "31";
                JsonData noRequest = null;
                int step;
                String current;
                String encoded;
                if (parseInt != 0) {
                    step = 15;
                    current = "0";
                    encoded = null;
                } else {
                    encoded = ContentUtils.urlEncode(formData.getStringOrEmpty("RewardCodeInput"));
                    current = "31";
                    step = 12;
                }
                // The branches below always take one path. The encoded code replaces
                // "RewardCodeInput" in mFormData, mFormData is stored under "formData" in
                // mRequestData, and SUBMITREWARDCODEACTIVATION is loaded with mRequestData.
                int step3 = 0;
                JsonData target;
                int step2;
                if (step != 0) {
                    target = this.mFormData;
                    current = "0";
                    step2 = 0;
                } else {
                    step2 = step + 12;
                    target = null;
                    encoded = null;
                }
                if (Integer.parseInt(current) != 0) {
                    step2 += 6;
                } else {
                    // This writes into mFormData itself, not a copy. Running the method again on
                    // the same form encodes the stored value a second time.
                    target.putString("RewardCodeInput", encoded);
                    step2 += 12;
                    current = "31";
                }
                JsonData request;
                String key;
                if (step2 != 0) {
                    request = mRequestData;
                    current = "0";
                    key = "formData";
                    step2 = 0;
                } else {
                    step2 += 4;
                    request = null;
                    key = null;
                }
                JsonData form;
                if (Integer.parseInt(current) != 0) {
                    step2 += 12;
                    form = null;
                    altFlag = current;
                } else {
                    form = this.mFormData;
                    step2 += 2;
                }
                DataLoader2 loader;
                if (step2 != 0) {
                    request.putObject(key, form);
                    loader = DataLoader2.companion.getInstance();
                } else {
                    step3 = step2 + 9;
                    flag = altFlag;
                    loader = null;
                }
                CcmdActivity activity;
                String command;
                if (Integer.parseInt(flag) != 0) {
                    step3 += 9;
                    activity = null;
                    command = null;
                } else {
                    activity = mCcmdActivity;
                    step3 += 5;
                    command = "SUBMITREWARDCODEACTIVATION";
                }
                loader.loadData(activity, command, step3 != 0 ? mRequestData : noRequest);
                // Success means the request was started, not that it succeeded. reportStatus is
                // called only on the failure path.
                jsonData1.putString("status", "success");
                return jsonData1;
            }
        }
        // Reached when the form fails validation or mFormData is null.
        reportStatus("failed");
        jsonData1.putString("status", "failed");
        return jsonData1;
    }

    private JsonData updateSingleSwipeCards(JsonData jsonData, JsonData jsonData1) {
        if (mActionData == null) {
            mActionData = new JsonData();
        }
        JsonData postParams = mActionData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }
        DataStore store = DataStore.getInstance();
        String flag = "0";
        JsonData retailerCards;
        if (Integer.parseInt("0") != 0) {
            retailerCards = null;
        } else {
            retailerCards = store.getData("RetailerCardsData");
        }
        // The global toggle is flipped: currently off means every card gets opted in
        int optIn;
        // Boolean.parseBoolean is true only for "true" in any case. A missing status or any other
        // value counts as off, so every eligible card is opted in.
        if (!Boolean.parseBoolean(retailerCards.getPathString("derivedData.paymentCards.globalSingleSwipeToggleStatus"))) {
            optIn = 1;
        } else {
            optIn = 0;
        }
        List paymentCards = retailerCards.getList("paymentCards");
        List cards;
        if (Integer.parseInt("0") != 0) {
            paymentCards = null;
            cards = null;
        } else {
            cards = new ArrayList<>();
        }
        Iterator iterator = paymentCards.iterator();
        while (true) {
            boolean hasNext = iterator.hasNext();
            // Reset on each card, then raised to 7, so "retailerId" is always set.
            int step = 6;
            if (!hasNext) {
                break;
            }
            Object item = iterator.next();
            JsonData card;
            String swipeStatus;
            if (Integer.parseInt("0") != 0) {
                card = null;
                swipeStatus = null;
            } else {
                card = (JsonData) item;
                swipeStatus = card.getPathString("enrollmentStatus.SingleSwipe");
            }
            // Cards whose single swipe is INPROGRESS, or whose toggle is not enabled, are left out
            // entirely.
            if (!swipeStatus.equalsIgnoreCase("INPROGRESS")
                    && card.getPathString("derivedData.singleSwipeToggleEnabled").equalsIgnoreCase("true")) {
                JsonData cardUpdate = new JsonData();
                if (Integer.parseInt("0") != 0) {
                    cardUpdate = null;
                } else {
                    cardUpdate.putString("virtualCardNumber", card.getStringOrEmpty("virtualCardNumber"));
                    step = 7;
                }
                if (step != 0) {
                    cardUpdate.putString("retailerId", card.getStringOrEmpty("orgRetailerId"));
                }
                JsonData enrollment = new JsonData("{}");
                // A card already at the target state adds nothing. Only cards whose status would
                // change are sent.
                if (optIn != 0 && !card.getPathString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTIN")) {
                    enrollment.putString("singleSwipe", "OPTIN");
                    if (Integer.parseInt("0") == 0) {
                        cardUpdate.putObject("enrollmentStatus", enrollment);
                    }
                    cards.add(cardUpdate);
                    continue;
                }
                if (optIn == 0 && !card.getPathString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTOUT")) {
                    enrollment.putString("singleSwipe", "OPTOUT");
                    if (Integer.parseInt("0") == 0) {
                        cardUpdate.putObject("enrollmentStatus", enrollment);
                    }
                    cards.add(cardUpdate);
                }
            }
        }
        // When no card changes, no request is sent, but the result still reports success.
        if (cards.size() > 0) {
            postParams.putList("cards", cards);
            int parseInt = Integer.parseInt("0");
            String altFlag = "29";
            int step;
            String current;
            JsonData target;
            String key;
            if (parseInt != 0) {
                step = 9;
                current = "0";
                target = null;
                key = null;
            } else {
                // postParams is written back to mActionData, so a freshly created "{}" is kept
                // there for later reads.
                target = mActionData;
                current = "29";
                step = 10;
                key = "postParams";
            }
            if (step != 0) {
                target.putObject(key, postParams);
                current = "0";
                step = 0;
            } else {
                step += 14;
            }
            int step2;
            JsonData request;
            String key2;
            if (Integer.parseInt(current) != 0) {
                step2 = step + 10;
                altFlag = current;
                request = null;
                key2 = null;
            } else {
                // The whole mActionData, including the new postParams, goes to
                // OPTCARDFORSINGLESWIPE under "actionsData".
                request = mRequestData;
                step2 = step + 9;
                key2 = "actionsData";
            }
            JsonData actionData;
            if (step2 != 0) {
                actionData = mActionData;
                step2 = 0;
            } else {
                step2 += 8;
                flag = altFlag;
                actionData = null;
            }
            DataLoader2 loader;
            if (Integer.parseInt(flag) != 0) {
                step2 += 14;
                loader = null;
            } else {
                request.putObject(key2, actionData);
                loader = DataLoader2.companion.getInstance();
                step2 += 6;
            }
            CcmdActivity activity;
            String command;
            if (step2 != 0) {
                activity = mCcmdActivity;
                command = "OPTCARDFORSINGLESWIPE";
            } else {
                command = null;
                activity = null;
            }
            loader.loadData(activity, command, mRequestData);
        }
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    private JsonData scheduleTimedAction(JsonData jsonData, JsonData jsonData1) {
        JsonData actionData = mActionData;
        int parseInt = Integer.parseInt("0");
        ActionDispatcher dispatcher = null;
        int step;
        String flag;
        String intervalText;
        if (parseInt != 0) {
            step = 5;
            flag = "0";
            intervalText = null;
        } else {
            intervalText = actionData.getStringOrEmpty("timeInterval");
            flag = "23";
            step = 3;
        }
        int interval;
        if (step != 0) {
            // The parsed "timeInterval" serves as both the first delay and the repeat period, in
            // milliseconds. The first run comes one interval after scheduling, not at once.
            interval = ParseUtils.toInt(intervalText);
            flag = "0";
        } else {
            interval = 1;
        }
        String mode;
        if (Integer.parseInt(flag) != 0) {
            mode = null;
            interval = 1;
        } else {
            mode = "page";
        }
        Handler handler;
        // Only the "page" command uses the main handler. Every other command name, including null,
        // uses the UI handler.
        if (mode.equalsIgnoreCase(mCommandName)) {
            handler = mCcmdActivity.getMainHandler();
        } else {
            handler = mCcmdActivity.getUiHandler();
        }
        handler.postDelayed(new RepeatingTask(interval, mActionData, jsonData, handler), interval);
        String status;
        if (Integer.parseInt("0") != 0) {
            status = null;
        } else {
            dispatcher = this;
            status = "success";
        }
        // Success is reported when the task is scheduled, before it has run.
        dispatcher.reportStatus(status);
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    private JsonData playTargetEffect(JsonData jsonData, JsonData jsonData1) {
        // The page, its view holder and its view must all exist. Otherwise nothing animates and
        // the status is "failed".
        if (resolveTargetPage() == null) {
            jsonData1.putString("status", "failed");
            return jsonData1;
        }
        if (resolveTargetPage().getViewHolder() == null) {
            jsonData1.putString("status", "failed");
            return jsonData1;
        }
        if (resolveTargetPage().getViewHolder().getView() == null) {
            jsonData1.putString("status", "failed");
            return jsonData1;
        }
        String effect = getActionValue("targetEffect");
        if (TextUtils.isEmpty(effect)) {
            jsonData1.putString("status", "failed");
            return jsonData1;
        }
        String flag = "0";
        JsonData actionData;
        String key;
        if (Integer.parseInt("0") != 0) {
            actionData = null;
            key = null;
        } else {
            actionData = mActionData;
            key = "duration";
        }
        String durationText = actionData.getStringOrEmpty(key);
        int duration;
        if (!TextUtils.isEmpty(durationText)) {
            duration = ParseUtils.toInt(durationText);
        } else {
            // Default duration in milliseconds when the action gives none.
            duration = 500;
        }
        // Effect names match in any letter case. An unknown name animates nothing and still
        // reports success.
        String effectName = effect.toUpperCase();
        int offset = 1;
        int stepA = 0;
        int stepB = 6;
        int stepC = 8;
        int stepD = 15;
        int stepE = 12;
        String altFlag = "39";
        float startValue = 0.0F;
        float endValue = 1.0F;
        switch (effectName) {
            case "ZOOMINOUT":
                {
                    // Skip while a previous zoom in/out is still running
                    if (!TextUtils.isEmpty(resolveTargetPage().getAnimationStatus())
                            && !resolveTargetPage().getAnimationStatus().equalsIgnoreCase("Completed")) {
                        break;
                    }
                    // An empty status counts as idle, as does "Completed".
                    PageComponent page = resolveTargetPage();
                    String current;
                    CcmdActivity activity;
                    String animationName;
                    if (Integer.parseInt("0") != 0) {
                        current = "0";
                        activity = null;
                        animationName = null;
                    } else {
                        activity = page.getActivity();
                        animationName = "ZoomInOut";
                        stepC = 13;
                        current = "39";
                    }
                    Animation animation;
                    ActionDispatcher dispatcher;
                    if (stepC != 0) {
                        animation = AnimationUtil.loadAnimation(activity, animationName);
                        dispatcher = this;
                        current = "0";
                        stepC = 0;
                    } else {
                        stepC += 15;
                        animation = null;
                        dispatcher = null;
                    }
                    View view;
                    if (Integer.parseInt(current) != 0) {
                        stepC += 7;
                        altFlag = current;
                        view = null;
                    } else {
                        view = dispatcher.resolveTargetPage().getViewHolder().getView();
                        stepC += 14;
                    }
                    ActionDispatcher dispatcher2;
                    if (stepC != 0) {
                        view.startAnimation(animation);
                        dispatcher2 = this;
                    } else {
                        stepA = stepC + 6;
                        flag = altFlag;
                        dispatcher2 = null;
                    }
                    int stepF;
                    PageComponent page2;
                    String status;
                    if (Integer.parseInt(flag) != 0) {
                        stepF = stepA + 6;
                        page2 = null;
                        status = null;
                    } else {
                        page2 = dispatcher2.resolveTargetPage();
                        stepF = stepA + 5;
                        status = "Started";
                    }
                    CcmdActivity activity2;
                    if (stepF != 0) {
                        // "Started" blocks further ZOOMINOUT requests until the delayed reset
                        // below runs.
                        page2.setAnimationStatus(status);
                        activity2 = mCcmdActivity;
                    } else {
                        activity2 = null;
                    }
                    // The reset waits twice the loaded animation's duration. For example, a 300 ms
                    // animation is unlocked after 600 ms.
                    activity2.getUiHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActionDispatcher.this.resolveTargetPage().setAnimationStatus("Completed");
                        }
                    }, animation.getDuration() * 2L);
                    break;
                }
            // ZOOMIN and ZOOMOUT have no running check, so a repeat request restarts the
            // animation.
            case "ZOOMIN":
                {
                    PageComponent page = resolveTargetPage();
                    CcmdActivity activity;
                    String animationName;
                    if (Integer.parseInt("0") != 0) {
                        activity = null;
                        animationName = null;
                    } else {
                        activity = page.getActivity();
                        animationName = "ZoomIn";
                        stepE = 11;
                    }
                    Animation animation;
                    ActionDispatcher dispatcher;
                    if (stepE != 0) {
                        animation = AnimationUtil.loadAnimation(activity, animationName);
                        dispatcher = this;
                    } else {
                        animation = null;
                        dispatcher = null;
                    }
                    dispatcher.resolveTargetPage().getViewHolder().getView().startAnimation(animation);
                    break;
                }
            case "ZOOMOUT":
                {
                    PageComponent page = resolveTargetPage();
                    CcmdActivity activity;
                    String animationName;
                    if (Integer.parseInt("0") != 0) {
                        stepB = 12;
                        activity = null;
                        animationName = null;
                    } else {
                        activity = page.getActivity();
                        animationName = "ZoomOut";
                    }
                    Animation animation;
                    ActionDispatcher dispatcher;
                    if (stepB != 0) {
                        animation = AnimationUtil.loadAnimation(activity, animationName);
                        dispatcher = this;
                    } else {
                        animation = null;
                        dispatcher = null;
                    }
                    dispatcher.resolveTargetPage().getViewHolder().getView().startAnimation(animation);
                    break;
                }
            case "PROGRESSFILL":
                {
                    // This uses mPage, not the target page, and only a ProgressBarElement with a
                    // progress view animates.
                    PageComponent page = mPage;
                    if (page instanceof ProgressBarElement) {
                        View view = ((ProgressBarElement) page).getProgressView();
                        if (view == null) {
                            break;
                        }
                        AnimatorSet set = new AnimatorSet();
                        ObjectAnimator animator;
                        if (Integer.parseInt("0") != 0) {
                            altFlag = "0";
                            stepB = 14;
                            animator = null;
                            set = null;
                        } else {
                            // Scales the progress view's width from 0 to full over the action's
                            // duration.
                            animator = ObjectAnimator.ofFloat(view, View.SCALE_X, new float[]{0.0F, 1.0F});
                        }
                        // Grow from the left edge
                        if (stepB != 0) {
                            view.setPivotX(0.0F);
                            stepB = 0;
                        } else {
                            stepB += 15;
                            flag = altFlag;
                            animator = null;
                        }
                        int stepF;
                        if (Integer.parseInt(flag) != 0) {
                            stepF = stepB + 5;
                        } else {
                            view.setPivotY(0.0F);
                            stepF = stepB + 4;
                        }
                        if (stepF != 0) {
                            animator.setDuration(duration);
                        }
                        set.playTogether(animator);
                        set.start();
                    }
                    break;
                }
            case "PROGRESSMOVE":
                // mPage supplies the progress fraction, while the target page is the view that
                // moves.
                if (mPage instanceof ProgressBarElement) {
                    // A width of -1 is treated as not yet measured.
                    if (resolveTargetPage().getParentComponent().getWidth() != -1 && resolveTargetPage().getWidth() != -1) {
                        PageComponent page = resolveTargetPage();
                        ActionDispatcher dispatcher;
                        if (Integer.parseInt("0") != 0) {
                            altFlag = "0";
                            dispatcher = null;
                        } else {
                            // The travel is the parent's width less the target's width, scaled by
                            // the progress fraction. For example, parent 400, target 40 and
                            // fraction 0.25 give a translation of 90.
                            offset = page.getParentComponent().getWidth();
                            stepC = 10;
                            dispatcher = this;
                        }
                        if (stepC != 0) {
                            offset -= dispatcher.resolveTargetPage().getWidth();
                        } else {
                            stepA = stepC + 6;
                            flag = altFlag;
                        }
                        PageComponent progressPage;
                        if (Integer.parseInt(flag) != 0) {
                            stepA += 5;
                            progressPage = null;
                        } else {
                            progressPage = mPage;
                            stepA += 12;
                            endValue = offset;
                        }
                        AnimationUtil.animateTranslationX(
                                stepA != 0 ? endValue * ((ProgressBarElement) progressPage).getProgressFraction() : endValue,
                                resolveTargetPage(), duration);
                        break;
                    }
                    // Sizes are not known yet: wait for the next layout pass
                    PageComponent page = resolveTargetPage();
                    (Integer.parseInt("0") != 0 ? null : page.getViewHolder().getView().getViewTreeObserver())
                            .addOnGlobalLayoutListener(new LayoutSizeListener(this, duration));
                }
                break;
            case "PROGRESSCOUNTER":
                {
                    PageComponent page = mPage;
                    if (page instanceof ProgressBarElement) {
                        float total;
                        float progress;
                        // Always true here, since the outer check already required a
                        // ProgressBarElement.
                        if (page instanceof ProgressBarElement) {
                            if (Integer.parseInt("0") != 0) {
                                stepB = 7;
                                total = 1.0F;
                            } else {
                                total = ((ProgressBarElement) page).getTotalValue();
                            }
                            PageComponent progressPage;
                            if (stepB != 0) {
                                progressPage = mPage;
                            } else {
                                total = 1.0F;
                                progressPage = null;
                            }
                            progress = ((ProgressBarElement) progressPage).getProgressValue();
                        } else {
                            JsonData data = mActionData;
                            if (Integer.parseInt("0") != 0) {
                                total = 1.0F;
                            } else {
                                total = data.getFloat("totalValue");
                                stepB = 9;
                            }
                            JsonData data2;
                            if (stepB != 0) {
                                data2 = mActionData;
                            } else {
                                total = 1.0F;
                                data2 = null;
                            }
                            progress = data2.getFloat("progressValue");
                        }
                        // Counts down from total to total minus progress. For example, total 100
                        // and progress 30 count from 100 to 70.
                        AnimationUtil.animateValue(total, Integer.parseInt("0") == 0 ? total - progress : endValue,
                                resolveTargetPage(), duration);
                    }
                    break;
                }
            case "COUNTER":
                {
                    ActionDispatcher dispatcher;
                    if (Integer.parseInt("0") != 0) {
                        dispatcher = null;
                    } else {
                        dispatcher = this;
                        // Without an end value and without a numeric page value, the counter runs
                        // from start to 0.
                        endValue = 0.0F;
                        stepD = 7;
                    }
                    JsonData data;
                    String startKey;
                    if (stepD != 0) {
                        data = dispatcher.mActionData;
                        startKey = "start";
                    } else {
                        data = null;
                        startKey = null;
                    }
                    String startText = data.getStringOrEmpty(startKey);
                    if (!TextUtils.isEmpty(startText)) {
                        // Float.parseFloat throws NumberFormatException on a non-numeric "start".
                        // The same holds for "end" below.
                        startValue = Float.parseFloat(startText);
                    }
                    JsonData data2 = mActionData;
                    String endText;
                    if (Integer.parseInt("0") != 0) {
                        endText = null;
                    } else {
                        endText = data2.getStringOrEmpty("end");
                    }
                    // Without an explicit end value, count up to the page's own numeric value
                    if (!TextUtils.isEmpty(endText)) {
                        endValue = Float.parseFloat(endText);
                    } else if (ContentUtils.isFloat(resolveTargetPage().getValueText())) {
                        endValue = Float.parseFloat(resolveTargetPage().getValueText());
                    }
                    AnimationUtil.animateValue(startValue, endValue, resolveTargetPage(), duration);
                    break;
                }
            default:
                break;
        }
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    private JsonData navigateToTarget(JsonData jsonData, JsonData jsonData1) {
        CcmdActivity activity = mCcmdActivity;
        int parseInt = Integer.parseInt("0");
        String none = null;
        String currentPage;
        JsonData actionData;
        if (parseInt != 0) {
            currentPage = null;
            actionData = null;
        } else {
            currentPage = activity.getCurrentPageName();
            actionData = mActionData;
        }
        // The page name matches the target in any letter case. When the activity is already on the
        // target, the action is marked successful without navigating.
        if (currentPage.equalsIgnoreCase(actionData.getStringOrEmpty("target"))) {
            ActionRunner.updateActionStatus(mActionData, "success");
            return jsonData1;
        }
        // Do not start another navigation while one is still running
        TransitionTable.Companion companion = TransitionTable.Companion;
        if (companion.getTable().getTransition("GOTOINPROGRESS") != null) {
            TransitionTable table = companion.getTable();
            // While a navigation is running, the method returns without setting any status.
            if ((Integer.parseInt("0") == 0 ? table.getTransition("GOTOINPROGRESS") : none).equalsIgnoreCase("running")) {
                return jsonData1;
            }
        }
        CcmdActivity activity2 = mCcmdActivity;
        if (Integer.parseInt("0") == 0) {
            // Popups are cleared before the navigation is posted, on the calling thread.
            activity2.clearPopups();
            activity2 = mCcmdActivity;
        }
        // The navigation itself runs on the UI thread. No status is written here on this path.
        activity2.runOnUiThread(new GoToInProgressRunnable(this));
        return jsonData1;
    }

    private JsonData showToast(JsonData jsonData, JsonData jsonData1) {
        JsonData actionData = mActionData;
        int step;
        String message;
        if (Integer.parseInt("0") != 0) {
            step = 4;
            message = null;
        } else {
            message = actionData.getStringOrEmpty("message");
            step = 7;
        }
        if (step != 0) {
            // The message is resolved through ContentUtils before display.
            message = ContentUtils.resolve(message);
        }
        CcmdActivity activity = mCcmdActivity;
        if (activity != null) {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(activity, message, 0).show();
        } else {
            DebugLog.log(TAG, "Could not show toast as mCcmdActivity is null");
        }
        // Success is reported even when no toast could be shown.
        reportStatus("success");
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    private JsonData refreshOnUiThread(JsonData jsonData, JsonData jsonData1) {
        Activity activity = mCcmdActivity;
        int step;
        if (Integer.parseInt("0") != 0) {
            step = 8;
        } else {
            ActionDispatcher self = this;
            // runOnUiThread runs at once when called on the UI thread and is queued otherwise. So
            // the status below can be reported before dispatchResult has run.
            activity.runOnUiThread(() -> self.dispatchResult());
            step = 5;
        }
        ActionDispatcher dispatcher;
        String status;
        if (step != 0) {
            dispatcher = this;
            status = "success";
        } else {
            dispatcher = null;
            status = null;
        }
        dispatcher.reportStatus(status);
        jsonData1.putString("status", "success");
        return jsonData1;
    }

    private JsonData dismissView(JsonData jsonData, JsonData jsonData1) {
        PageComponent page = resolveTargetPage();
        int dismissed = 1;
        if (page != null) {
            // The runnable resolves the target page again when it runs, not when it is posted.
            mCcmdActivity.runOnUiThread(Integer.parseInt("0") != 0 ? null : new Runnable() {
                @Override
                public void run() {
                    ActionDispatcher.this.resolveTargetPage().hide();
                }
            });
        } else {
            // Without a page, the view is found by its tag, mViewId.
            View view = mCcmdActivity.findViewByTag(mViewId);
            if (view != null) {
                // 4 is View.INVISIBLE, so the view keeps its layout space.
                view.setVisibility(4);
            } else {
                // Neither a page nor a tagged view was found, so the action fails.
                dismissed = 0;
            }
        }
        if (dismissed != 0) {
            reportStatus("success");
            jsonData1.putString("status", "success");
        } else {
            reportStatus("failed");
            jsonData1.putString("status", "failed");
        }
        return jsonData1;
    }
}
