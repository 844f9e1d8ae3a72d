/*
 * Maps rewards answers from the server through ResponseManipulator with zipline.json loaded, so
 * the content's maps supply attributions, priorities and category names. The balance test checks
 * offers grouped by attribution and sorted by numeric priority, participants ordered with the
 * default retailer from SettingsData first, and the conversion of points into redeemable amounts.
 * The rewards-in-progress test checks primary categories and their fallback.
 */
package app.zipline;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action2.ApiResponse;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.ResponseManipulator;
import start.AppHarness;
import start.CapturingJobScheduler;

/** Rewards: balance and rewards-in-progress answers, written as the server sends them, mapped by the app's own code with content maps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class RewardsTest {
    @Before
    public void open() throws Exception {
        // Opens zipline.json before each test, since the content maps that the mapping reads come
        // from it.
        AppHarness.open(new File("src/test/resources/content/zipline.json"));
    }

    /**
     * Turns single quotes into double quotes and wraps the text as an ApiResponse, as a network
     * answer would arrive.
     */
    private static JsonData manipulate(String requestType, String response) {
        return ResponseManipulator.manipulateResponse(requestType, new ApiResponse(response.replace('\'', '"')), null);
    }

    @Test
    public void balanceGroupsOffersByAttributionInPriorityOrderAndConvertsPoints() {
        // Set before mapping, because the default retailer decides participant order and the
        // defaultRetailer alias.
        DataStore.getInstance().put("SettingsData", new JsonData("{\"defaultRetailerUdk\":\"R2\"}"), "no");
        // The expected 15.5 for Fuel equals offers A and B together, 10 plus 5.5, while Food is
        // offer C alone with 20. Grouping follows the content's attribution for each offerUdk.
        JsonData b = manipulate("GETMEMBERBALANCE", "{'rewardDetails':{'rewardOffers':["
                + "{'offerUdk':'A','totalRewards':'10','redeemableRewards':'4','unRedeemableRewards':'6'},"
                + "{'offerUdk':'B','totalRewards':'5.5','redeemableRewards':'1','unRedeemableRewards':'4.5'},"
                + "{'offerUdk':'C','totalRewards':'20','redeemableRewards':'20','unRedeemableRewards':'0'}],"
                + "'rewardsByParticipant':[{'participantUdk':'R1','totalRewards':'9'},{'participantUdk':'R2','totalRewards':'3'}],"
                + "'balanceByRewardType':{'POINTS':{'rewardsByParticipant':{'R2':{'redeemableRewards':730,"
                + "'conversion':{'sourceCurrencyValue':'500','sourceCurrencyLimit':'2000','destinationCurrencyValue':'5.0'}}}}}}}");
        // Priority "2" before "10" (numbers, not strings), although Food has more rewards.
        assertEquals("Fuel 15.5 Food", b.getPathValue("derivedData.sortedRewardsByOffer[0].attributionUdk") + " "
                + b.getPathValue("derivedData.sortedRewardsByOffer[0].totalRewards") + " " + b.getPathValue("derivedData.sortedRewardsByOffer[1].attributionUdk"));
        // The default retailer leads; 730 points at 500 a unit give 5.0 with 230 towards the next.
        assertEquals("R2 230 5", b.getPathValue("derivedData.sortedRewardsByParticipants[0].participantUdk") + " "
                + b.getPathValue("derivedData.POINTS.rewardsByParticipant.defaultRetailer.conversion.progress") + " "
                + b.getPathValue("derivedData.POINTS.rewardsByParticipant.R2.conversion.redeemableAmount"));
    }

    /**
     * Shared reward fields, with a trailing comma so more fields can follow.
     */
    private static final String OFFER = "'rewardType':'POINTS','rewardAmount':'5','unitType':'each',";

    @Test
    public void rewardsInProgressGetTheirPrimaryCategoryOrOther() {
        // r1 lists DAIRY before X. r2 lists only SNACK.
        JsonData r = manipulate("GETREWARDSINPROGRESS", "{'offerRewardDetails':[{'id':'r1'," + OFFER + "'offerCategories':['DAIRY','X']},{'id':'r2'," + OFFER + "'offerCategories':['SNACK']}]}");
        assertEquals("DAIRY dairy.png Dairy", r.getPathValue("derivedData.offerRewardDetails[0].primaryCategory") + " "
                + r.getPathValue("derivedData.offerRewardDetails[0].primaryCategoryImageName") + " " + r.getPathValue("derivedData.offerRewardDetails[0].primaryCategoryDisplayName"));
        // SNACK is given the Other image and name, so a category without a display name in the
        // content falls back to Other.
        assertEquals("other.png Other", r.getPathValue("derivedData.offerRewardDetails[1].primaryCategoryImageName") + " "
                + r.getPathValue("derivedData.offerRewardDetails[1].primaryCategoryDisplayName"));
        // r2 is still grouped under its own SNACK key, even though it is shown as Other.
        assertEquals(1, r.getListData("derivedData.categories.SNACK").size());
    }
}
