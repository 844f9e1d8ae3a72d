/*
 * Runs raw API response strings through ResponseManipulator and checks the derivedData it adds:
 * offer ranking and display values, aggregated attribute rewards, transaction, member-tier,
 * card-range and user-data views, and the friction and requirement updates applied to offers
 * already held in DataStore. Each test feeds JSON written with single quotes, which manipulate
 * turns into double quotes before parsing, then reads results back with dotted paths such as
 * offers[0].derivedData.displayValue. The content file is opened before every test because the
 * mapping depends on the app state and content that AppHarness loads.
 */
package app.action2;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppHarness;
import start.CapturingJobScheduler;

/** API responses, written here as the server would send them, mapped by the app's own code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class ResponseMappingTest {
    /**
     * Opens a fresh app on data.json before each test, so every mapping runs against the same
     * loaded content.
     */
    @Before
    public void open() throws Exception {
        AppHarness.open(new File("src/test/resources/content/data.json"));
    }

    /**
     * Wraps the text in an ApiResponse, as a network answer would arrive, and passes null as the
     * third argument. Every apostrophe becomes a double quote, so test values must not contain
     * one.
     */
    private static JsonData manipulate(String requestType, String response) {
        return ResponseManipulator.manipulateResponse(requestType, new ApiResponse(response.replace('\'', '"')), null);
    }

    @Test
    public void offersAreRankedAndGetDisplayData() {
        // o1 has rank 2 and o2 has rank 1, so o2 is expected at offers[0]; the output order
        // follows rank, not the order in the input.
        JsonData r = manipulate("GETOFFERSBYCATEGORY", "{'offers':["
                + "{'id':'o1','rank':'2','rewardType':'AMT_OFF','rewardAmount':'1.5','unitType':'each','products':[{'requiredunits':'2','rewardunits':'1'}]},"
                + "{'id':'o2','rank':'1','rewardType':'PERCNT_OFF','rewardAmount':'100','unitType':'each','requirements':{'CCLinked':'No','Age':'Yes'}}]}");
        // o2's CCLinked requirement is No, so not all requirements are met, and a 100 percent
        // PERCNT_OFF reward is shown as FREE.
        assertEquals("o2 No FREE", r.getPathValue("offers[0].id") + " " + r.getPathValue("offers[0].derivedData.allRequirementsMet") + " " + r.getPathValue("offers[0].derivedData.displayValue"));
        // o1 has no requirements, so they count as met. Its display key combines reward type,
        // visit, offer and product-group kinds, and ends in DIFF_REQ_REW because requiredunits 2
        // differs from rewardunits 1.
        assertEquals("Yes AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW AMT_OFF_1_10_EACH", r.getPathValue("offers[1].derivedData.allRequirementsMet")
                + " " + r.getPathValue("offers[1].derivedData.displayValueKey") + " " + r.getPathValue("offers[1].derivedData.offerRewardDisplayUnitType"));
        // Offers nested under categories[].OffersData in a GETFROFFERS answer get the same derived
        // display values; 50 POINTS is shown as 50 PTS.
        JsonData fr = manipulate("GETFROFFERS", "{'categories':[{'OffersData':{'offers':[{'id':'o3','rank':'1','rewardType':'POINTS','rewardAmount':'50','unitType':'each'}]}}]}");
        assertEquals("50 PTS", fr.getPathValue("categories[0].OffersData.offers[0].derivedData.displayValue"));
    }

    @Test
    public void offerDetailsSumAttributeRewardsPerTag() {
        // Tag A appears twice with amounts 2 and 3, and tag B once with 4.
        JsonData d = manipulate("GETOFFERDETAILS", "{'offerDetails':{'id':'o4','rewardType':'TARGET_PRC','rewardAmount':'3','unitType':'each',"
                + "'products':[{'requiredunits':'1','rewardunits':'1'}],'attributeRewards':[{'tag':'A','rewardAmount':2},{'tag':'B','rewardAmount':4},{'tag':'A','rewardAmount':3}]}}");
        // Rewards are summed per tag, giving A 5 and B 4. Ascending order therefore puts B 4
        // before A 5, and descending order starts with A.
        assertEquals("B 4 A 5 A", d.getPathValue("offerDetails.derivedData.aggrAttributeRewardsAscending[0].tag") + " "
                + d.getPathValue("offerDetails.derivedData.aggrAttributeRewardsAscending[0].aggregateRewardAmount") + " "
                + d.getPathValue("offerDetails.derivedData.aggrAttributeRewardsAscending[1].tag") + " "
                + d.getPathValue("offerDetails.derivedData.aggrAttributeRewardsAscending[1].aggregateRewardAmount") + " "
                + d.getPathValue("offerDetails.derivedData.aggrAttributeRewardsDescending[0].tag"));
    }

    @Test
    public void transactionsMembersCardConfigAndUserDataAreDerived() {
        // t1 redeemed 2.5 and has one CPG and one STORE reward, while t2 redeemed 0 and has only a
        // STORE reward.
        JsonData t = manipulate("GETTRANSACTIONSHISTORY", "{'transactions':[{'id':'t1','totalRedeemed':'2.5','rewards':[{'issuanceType':'CPG'},{'issuanceType':'STORE'}]},"
                + "{'id':'t2','totalRedeemed':'0','rewards':[{'issuanceType':'STORE'}]}]}");
        // Of the two transactions, only one is expected in derivedData.transactions.
        assertEquals(1, t.getListData("derivedData.transactions").size());
        // The first CPG-issuance entry is expected to keep a single reward, matching t1's one CPG
        // reward.
        assertEquals(1, t.getListData("derivedData.cpgIssuanceTransactions[0].rewards").size());
        JsonData m = manipulate("GETMEMBERATTRIBUTES", "{'memberAttributes':[{'participantId':'p1','name':'Gold','status':'Active',"
                + "'details':{'progress':[{'nextStatus':'Platinum','purchaseBalance':'8','requirement':'5'}]}}],'thirdPartyAttributes':[{'name':'club','value':'1'}]}");
        // Tiers are keyed by participantId, then by next status or tier name. The expected
        // purchaseBalance of 5 is not the raw 8, so that path reads a derived value. Third-party
        // attributes are keyed by name.
        assertEquals("5 Active 1", m.getPathValue("derivedData.tiers.p1.nextStatus.purchaseBalance") + " " + m.getPathValue("derivedData.tiers.p1.Gold.status")
                + " " + m.getPathValue("derivedData.thirdPartyAttributes.club.value"));
        // Two CardRange entries name the same participant, Visa, with ranges starting at 4000 and
        // 4100.
        JsonData c = manipulate("GETPAYMENTCARDCONFIG", "{'CardRange':[{'participant':{'name':'Visa','image':[{'usage':['MobileLarge'],'url':'img/visa.png'}],'terms':{'url':''}},"
                + "'range':{'start':'4000','end':'4999','length':'16'}},{'participant':{'name':'Visa'},'range':{'start':'4100','end':'4199','length':'16'}}]}");
        // The two entries are expected to merge into one paymentCardConfig item per participant.
        assertEquals(1, c.getListData("derivedData.paymentCardConfig").size());
        // imageName is expected as "visa", the image URL's file name without folder or extension,
        // and the second range appears at ranges[1].
        assertEquals("visa 4100", c.getPathValue("derivedData.paymentCardConfig[0].participant.imageName") + " " + c.getPathValue("derivedData.paymentCardConfig[0].participant.ranges[1].start"));
        // Built as plain JsonData, not an ApiResponse, because maybeDeriveUserData is called
        // directly with the store name UserData.
        JsonData user = new JsonData("{'phoneNumber':[{'category':'S','number':'1'},{'category':'p','number':'2'}],'address':[{'type':'P','zipCode':'10001'}],'preferences':[{'code':'EM','value':'Y'}]}".replace('\'', '"'));
        ResponseManipulator.maybeDeriveUserData("UserData", user);
        // The phone with category "p" is expected as primary, even though the S entry comes first.
        // The address of type P is chosen as primary, and preferences are keyed by their code.
        assertEquals("2 10001 Y", user.getPathValue("derivedData.primaryPhone.number") + " " + user.getPathValue("derivedData.primaryAddress.zipCode") + " " + user.getPathValue("derivedData.preferences.EM.value"));
    }

    /**
     * Shared reward fields for the cached offers below; the trailing comma lets more fields
     * follow.
     */
    private static final String OFFER = "'rewardType':'POINTS','rewardAmount':'5','unitType':'each',";

    /** After an opt-in, as AccountService calls it: stored responses (ApiResponse), stores read back from prefs (plain JsonData) and FR categories. */
    @Test
    public void optInAndMetRequirementsMarkEveryCachedOffer() {
        // The same offer is held three ways: as a stored ApiResponse, as plain JsonData, and as an
        // FR category whose id is written O1 in upper case.
        DataStore.getInstance().put("Offers", new ApiResponse("{'offers':[{'id':'o1'," + OFFER + "'requirements':{'CCLinked':'No'}}]}".replace('\'', '"')), "no");
        DataStore.getInstance().put("Saved", new JsonData("{'offers':[{'id':'o1'," + OFFER + "'requirements':{'CCLinked':'No'}}]}".replace('\'', '"')), "no");
        DataStore.getInstance().put("GETFROFFERS", new ApiResponse("{'categories':[{'OffersData':{'offers':[{'id':'O1'}]}}]}".replace('\'', '"')), "no");
        // The assertion below expects all three copies to be marked optIn, including the
        // upper-case O1.
        ResponseManipulator.updateFrictionStatus("o1");
        assertEquals("optIn optIn optIn", get("Offers.offers[0].frictionOfferStatus") + " " + get("Saved.offers[0].frictionOfferStatus")
                + " " + get("GETFROFFERS.categories[0].OffersData.offers[0].frictionOfferStatus"));
        // updateRequirements reads the current requirement from Internal_FrictionData, so that
        // store must be written before the call.
        DataStore.getInstance().put("Internal_FrictionData", new JsonData("{\"currentRequirement\":\"MCLinked\"}"), "no");
        ResponseManipulator.updateRequirements(null);
        // Both cached copies of o1 are expected to be recomputed as meeting all requirements.
        assertEquals("Yes Yes", get("Offers.offers[0].derivedData.allRequirementsMet") + " " + get("Saved.offers[0].derivedData.allRequirementsMet"));
    }

    /**
     * Reads a value from DataStore by a path whose first segment names the store.
     */
    private static String get(String path) {
        return DataStore.getInstance().getString(path);
    }
}
