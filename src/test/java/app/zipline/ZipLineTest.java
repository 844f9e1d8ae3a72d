/*
 * Drives the ZipLine pay commands and the redeem command through ActionDispatcher on a page opened
 * from zipline.json, then plays the loader's part by putting answers into DataStore and raising
 * their events. Each test alternates run, which executes a command, with answer, which delivers
 * the reply, and reads each pay's state with status. The order of run and answer calls in each
 * test follows the request and reply sequence that the handlers wait for.
 */
package app.zipline;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.melvero.common.event.EventManager;
import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.PageComponent;
import com.quaridor.ccmd.ui.PageFragment;
import androidx.fragment.app.Fragment;

import app.action2.DataStore;
import app.action2.JsonData;
import start.AppHarness;
import start.CapturingJobScheduler;

/** ZipLine and redeem: what the ZipLine handlers send and how they react to the data the loader stores. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class ZipLineTest {
    /**
     * A new harness is opened before every test in open(). page(), run and answer all act on its
     * activity.
     */
    private AppHarness h;

    @Before
    public void open() throws Exception {
        // EventManager is used only through static calls, so its registrations outlive a single
        // test. Clearing them before opening keeps tasks left by an earlier test from reacting to
        // the events raised here.
        EventManager.clearEvents();
        h = AppHarness.open(new File("src/test/resources/content/zipline.json"));
    }

    /**
     * Returns the presenter of the first attached PageFragment that has one, or null when there is
     * none. The commands get this presenter as their page.
     */
    private PageComponent page() {
        for (Fragment f : h.activity().getSupportFragmentManager().getFragments()) {
            if (f instanceof PageFragment && ((PageFragment) f).getPresenter() != null) return ((PageFragment) f).getPresenter();
        }
        return null;
    }

    private ActionDispatcher run(String json) throws Exception {
        // The test JSON is written with single quotes and every one is turned into a double quote
        // here. A value containing an apostrophe would be broken too, so the values in these tests
        // have none.
        ActionDispatcher action = new ActionDispatcher(page(), new JsonData(json.replace('\'', '"')), h.activity(), null);
        // The argument is null, and settling afterwards lets the caller read the returned
        // dispatcher's status and result data after the handler has acted.
        action.execute(null);
        h.settle();
        return action;
    }

    private static void put(String key, String json) {
        // Applies the same quote swap as run and stores the value with the "no" mode.
        DataStore.getInstance().put(key, new JsonData(json.replace('\'', '"')), "no");
    }

    /** Stores a loader answer and raises its event, as the loader does. */
    private void answer(String key, String json, String event) throws Exception {
        // The data must already be stored when the event fires, because the handlers that react to
        // the event look for it in DataStore.
        put(key, json);
        EventManager.executeEvent(event);
        h.settle();
    }

    private static String status(String type) {
        // Each pay keeps its own state under ZipLineTransactionData.<type>.status. In these tests
        // the type is indoorPay or outdoorPay.
        return DataStore.getInstance().getString("ZipLineTransactionData." + type + ".status");
    }

    @Test
    public void userTokenGoesEncryptedWithItsKeyAndPinFromCardData() throws Exception {
        // Generates a new RSA pair so the test can decrypt, with the private key, whatever the
        // handler encrypted with the public key.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        // The public key is handed over as PEM text: its X.509 encoding in MIME base64, placed
        // between the BEGIN and END lines.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----";
        JsonData token = new JsonData();
        token.putString("UserToken", "tok-1");
        token.putString("KeyID", "k7");
        token.putString("PublicKey", pem);
        DataStore.getInstance().put("ZipLineUserTokenData", token, "no");
        // ZipLineGetUserToken below takes the PIN from ZipLineCardData and the email from
        // UserData.
        put("ZipLineCardData", "{'pin':'4321'}");
        put("UserData", "{'emailAddress':'a@b.c'}");

        JsonData sent = run("{'cmd':'ZipLineGetTransactionToken'}").getResultData().getObject("actionsData").getObject("postParams");
        // Decrypting with PKCS#1 v1.5 padding must give back tok-1. This shows the handler
        // encrypted UserToken with the stored PublicKey and sent KeyID in clear beside it.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("tok-1", new String(cipher.doFinal(Base64.getDecoder().decode(sent.getString("EncryptedUserToken"))), "UTF-8"));
        assertEquals("k7", sent.getString("KeyID"));

        // Email and PIN are joined with a space so that a single assert checks both posted values.
        sent = run("{'cmd':'ZipLineGetUserToken'}").getResultData().getObject("actionsData").getObject("postParams");
        assertEquals("a@b.c 4321", sent.getString("Email") + " " + sent.getString("PIN"));
    }

    @Test
    public void indoorPayIsPreAuthorizedPolledUntilCompletedAndStopsOnCancel() throws Exception {
        // No user token is stored, so pre-authorising records UserTokenNotAvailable first. The
        // auth token answer with error ID 0 then moves the state to PreAuthorized.
        run("{'cmd':'ZipLinePreAuthIndoorPay'}");
        assertEquals("UserTokenNotAvailable", status("indoorPay"));
        answer("RalreRoAuthTokenData", "{'Error':{'ID':'0'}}", "RalreRoAuthTokenDataAvailable");
        assertEquals("PreAuthorized", status("indoorPay"));

        // A polled result with TransactionStatus 1 leaves the pay InProgress, and a result with 2
        // makes it Completed.
        run("{'cmd':'ZipLineGetTransactionResultIndoorPay'}");
        answer("ZipLineTransactionResultData", "{'Error':{'ID':'0'},'TransactionResult':{'TransactionStatus':'1'}}", "ZipLineTransactionResultDataAvailable");
        assertEquals("InProgress", status("indoorPay"));
        answer("ZipLineTransactionResultData", "{'Error':{'ID':'0'},'TransactionResult':{'TransactionStatus':'2'}}", "ZipLineTransactionResultDataAvailable");
        assertEquals("Completed", status("indoorPay"));

        // A new pay that the member stops: the poll still pending finds the state cleared and writes nothing.
        run("{'cmd':'ZipLinePreAuthIndoorPay'}");
        answer("RalreRoAuthTokenData", "{'Error':{'ID':'0'}}", "RalreRoAuthTokenDataAvailable");
        run("{'cmd':'ZipLineGetTransactionResultIndoorPay'}");
        run("{'cmd':'ZipLineStopPolling'}");
        answer("ZipLineTransactionResultData", "{'Error':{'ID':'0'},'TransactionResult':{'TransactionStatus':'2'}}", "ZipLineTransactionResultDataAvailable");
        // The whole ZipLineTransactionData entry is null, not only the indoorPay status.
        assertEquals(null, DataStore.getInstance().getData("ZipLineTransactionData"));
    }

    @Test
    public void outdoorPayWithAValidTokenActivatesThePumpAndCanBeCanceled() throws Exception {
        // An expired user token is dropped with the pay state, and a new payment auth token is asked for.
        put("ZipLineUserTokenData", "{'UserToken':'t','TokenExpiration':'20000101'}");
        run("{'cmd':'ZipLinePreAuthOutdoorPay'}");
        assertEquals(null, DataStore.getInstance().getData("ZipLineTransactionData"));
        // Drops the event tasks registered during the expired case so that they do not act during
        // the steps below.
        EventManager.clearEvents();

        put("ZipLineUserTokenData", "{'UserToken':'t','TokenExpiration':'20991231'}");
        run("{'cmd':'ZipLinePreAuthOutdoorPay'}");
        // The token's expiration has not yet passed, so the state starts at UserTokenAvailable
        // instead of UserTokenNotAvailable.
        assertEquals("UserTokenAvailable", status("outdoorPay"));
        // A PIN error drops the stored user token.
        answer("RalreRoAuthTokenData", "{'Error':{'ID':'5'}}", "RalreRoAuthTokenDataError");
        assertEquals("PINError", status("outdoorPay"));
        assertEquals(null, DataStore.getInstance().getData("ZipLineUserTokenData"));

        // The token has to be stored again because the PIN error removed it.
        put("ZipLineUserTokenData", "{'UserToken':'t','TokenExpiration':'20991231'}");
        run("{'cmd':'ZipLinePreAuthOutdoorPay'}");
        answer("RalreRoAuthTokenData", "{'Error':{'ID':'0'}}", "RalreRoAuthTokenDataAvailable");
        assertEquals("PreAuthorized", status("outdoorPay"));
        // Pump activation follows PreAuthorized. Its answer with error ID 0 turns the state into
        // Authorized.
        run("{'cmd':'ZipLineAuthOutdoorPay'}");
        answer("ZipLineActivateStorePumpData", "{'Error':{'ID':'0'}}", "ZipLineActivateStorePumpDataAvailable");
        assertEquals("Authorized", status("outdoorPay"));

        run("{'cmd':'ZipLineCancelTransaction'}");
        // After a cancel, the same status 2 result that produced Completed for indoor pay is read
        // as Canceled.
        answer("ZipLineTransactionResultData", "{'Error':{'ID':'0'},'TransactionResult':{'TransactionStatus':'2'}}", "ZipLineTransactionResultDataAvailable");
        assertEquals("Canceled", status("outdoorPay"));
    }

    @Test
    public void storesAreMergedIntoTheirLocationsOnceLocationsArrive() throws Exception {
        // The command names CUSTOM_ZipLocations as its container. The stores are put without
        // raising an event, so the merge happens only when LocationsDataAvailable fires.
        run("{'cmd':'GETLOCATIONSWITHZIPLINE','dataContainer':'CUSTOM_ZipLocations'}");
        put("ZipLineStoresData", "{'Stores':[{'StoreCode':'S1','Pumps':'8'},{'StoreCode':'S9'}]}");
        answer("LocationsData", "{'locations':[{'udk':'S1'},{'udk':'S2'}]}", "LocationsDataAvailable");
        JsonData merged = DataStore.getInstance().getData("CUSTOM_ZipLocations");
        // Of the stores S1 and S9, only S1 matches a location udk. One store is therefore merged,
        // it keeps Pumps 8, and the matching location is marked zipLinePay true.
        assertEquals("1 8 true", merged.getListData("derivedData.zipLineStores").size() + " "
                + merged.getPathValue("derivedData.zipLineStores[0].derivedData.zipLine.Pumps") + " " + merged.getPathValue("locations[0].zipLinePay"));
    }

    @Test
    public void redeemStopsPollingTheTransactionAfterFiveRetries() throws Exception {
        // Redeem is still waiting when the command returns, because it waits for its loader data.
        ActionDispatcher redeem = run("{'cmd':'REDEEMPOINTS'}");
        assertEquals("waiting", redeem.getStatus());
        answer("RedeemPointsData", "{'authId':'A1'}", "RedeemPointsDataAvailable");
        // Five TransactionDetailDataError events are retried and leave redeem waiting. The sixth
        // ends it with success, which is read without settling.
        for (int i = 0; i < 5; i++) {
            EventManager.executeEvent("TransactionDetailDataError");
            h.settle();
        }
        assertEquals("waiting", redeem.getStatus());
        EventManager.executeEvent("TransactionDetailDataError");
        assertEquals("success", redeem.getStatus());
    }
}
