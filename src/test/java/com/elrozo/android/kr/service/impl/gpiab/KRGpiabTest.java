/*
 * Tests the in-app purchase service with an RSA key pair the test generates. The public half goes
 * into gpiab_pubkey, so signatures from sign() verify in GPIABSecurity. Each test starts after
 * @Before has offered product "gems", started the activity and synced "gems,missing" to done.
 * status() drains the looper before reading a request's status. The tests cover product and
 * purchase caching, filtering by signature and purchase state, acknowledge and consume, -1 answers
 * before the client is ready, and verifyPurchase's handling of bad input.
 */
package com.elrozo.android.kr.service.impl.gpiab;

import static com.elrozo.android.kingdomrush.alliance.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.elrozo.android.kingdomrush.alliance.MainActivity;
import com.elrozo.android.kingdomrush.alliance.MainActivityTest;
import com.elrozo.android.kr.service.IKRServiceIAP;
import com.elrozo.android.kr.service.KRRequestsManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: in-app purchases, with a key pair of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class KRGpiabTest {
    /**
     * Static, so the 1024-bit pair is generated once per loaded class and reused by every test.
     */
    private static KeyPair sKeys;
    private IKRServiceIAP mIap;

    @Before
    public void startWithTestKey() throws Exception {
        if (sKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            sKeys = generator.generateKeyPair();
        }
        // getEncoded gives the X.509 form of the public key, which verifyPurchase decodes with
        // X509EncodedKeySpec.
        MainActivityTest.metaData().putString("gpiab_pubkey",
                Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded()));
        // The price is in micros: 1990000 / 1000000 = 1.99, which shows up as "$1.99" in the
        // cached product line.
        BillingClient.sellProduct("gems", "Gems", "A pack", 1990000, "USD");
        mIap = MainActivityTest.start().get().getService(IKRServiceIAP.class);
        // "missing" is not offered, yet the sync still ends 0, so an unknown sku does not fail it.
        assertEquals(0, status(mIap.createRequestSyncProducts("gems,missing")));
    }

    private static int status(int id) {
        idle();
        return KRRequestsManager.getInstance().getRequestStatus(id);
    }

    /**
     * Uses the same SHA1withRSA algorithm and UTF-8 bytes as verifyPurchase, so a signature made
     * here verifies there.
     */
    private static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(sKeys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * The order id is built from the token, for example "tok-good" gives "order-tok-good".
     */
    private static String json(String token, int state) {
        return "{\"productId\":\"gems\",\"purchaseToken\":\"" + token + "\",\"orderId\":\"order-" + token
                + "\",\"purchaseState\":" + state + ",\"acknowledged\":false}";
    }

    @Test
    public void syncedProductIsCachedAndItsPurchaseStaysUnpaid() {
        // Product line: sku;title;description;formatted price;price in micros;currency, ending in
        // a newline.
        assertEquals("gems;Gems;A pack;$1.99;1990000;USD\n", mIap.getCachedProducts());

        // With no purchase offered the request still ends 0, but nothing is cached, so the getter
        // returns null.
        assertEquals(0, status(mIap.createRequestPurchaseProduct("gems")));
        assertNull(mIap.getCachedPurchases());
    }

    @Test
    public void purchasesAreCachedOnlyWhenSignedAndPurchased() throws Exception {
        String good = json("tok-good", Purchase.PurchaseState.PURCHASED);
        BillingClient.offerPurchase(new Purchase(good, sign(good)));
        assertEquals(0, status(mIap.createRequestPurchaseProduct("gems")));
        // Purchase line: sku;token;signature;acknowledged;orderId;json, ending in a newline.
        assertEquals("gems;tok-good;" + sign(good) + ";false;order-tok-good;" + good + "\n", mIap.getCachedPurchases());

        String forged = json("tok-forged", Purchase.PurchaseState.PURCHASED);
        // The forged data carries good's signature, so verification fails. The request still ends
        // 0, but the cache now holds only this call's result, which is empty.
        BillingClient.offerPurchase(new Purchase(forged, sign(good)));
        assertEquals(0, status(mIap.createRequestPurchaseProduct("gems")));
        assertEquals("", mIap.getCachedPurchases());

        String pending = json("tok-pending", Purchase.PurchaseState.PENDING);
        BillingClient.offerPurchase(new Purchase(pending, sign(pending)));
        // A purchase in the pending state ends the request with error 22 instead of caching it.
        assertEquals(22, status(mIap.createRequestPurchaseProduct("gems")));

        // A purchase query brings the verified purchase back and leaves the forged one out. The
        // history, by contrast, keeps the pending purchase as sku;token;signature.
        assertEquals(0, status(mIap.createRequestQueryPurchases()));
        assertTrue(mIap.getCachedPurchases().contains("gems;tok-good;"));
        assertFalse(mIap.getCachedPurchases().contains("tok-forged"));
        assertEquals(0, status(mIap.createRequestQueryPurchaseHistory()));
        assertTrue(mIap.getCachedPurchaseHistory().contains("gems;tok-pending;" + sign(pending) + "\n"));
    }

    @Test
    public void acknowledgeAndConsumeOwnedPurchases() throws Exception {
        String owned = json("tok-owned", Purchase.PurchaseState.PURCHASED);
        BillingClient.offerPurchase(new Purchase(owned, sign(owned)));
        status(mIap.createRequestPurchaseProduct("gems"));

        assertEquals(0, status(mIap.createRequestAcknowledgeProduct("tok-owned")));
        // Read without idle: acknowledging an already acknowledged token is answered done at once.
        int repeated = mIap.createRequestAcknowledgeProduct("tok-owned");
        assertEquals(0, KRRequestsManager.getInstance().getRequestStatus(repeated));
        status(mIap.createRequestQueryPurchases());
        // After the query, the acknowledged field of the cached line reads true.
        assertTrue(mIap.getCachedPurchases().contains("tok-owned;" + sign(owned) + ";true;"));

        assertEquals(0, status(mIap.createRequestConsumeProduct("tok-owned")));
        // An unknown token fails consume with 25 and acknowledge with 30.
        assertEquals(25, status(mIap.createRequestConsumeProduct("tok-unknown")));
        assertEquals(30, status(mIap.createRequestAcknowledgeProduct("tok-unknown")));
    }

    @Test
    public void requestsAnswerMinusOneUntilReadyOrForUnknownSku() {
        // An sku not synced gets -1 directly, with no request created; the DRM check also answers
        // -1 while its status reads "pass".
        assertEquals(-1, mIap.createRequestPurchaseProduct("missing"));
        assertEquals(-1, mIap.createRequestCheckDRM());
        assertEquals("pass", mIap.getDRMStatus());
        assertEquals("", mIap.queryPurchases());

        // initService builds the billing client in a task posted to the main looper.
        KRGpiab notReady = new KRGpiab();
        // No idle follows, so the billing client is never built, and every request creator below
        // answers -1.
        notReady.initService(new Hashtable<String, String>(), Robolectric.buildActivity(MainActivity.class).get());
        assertEquals(-1, notReady.createRequestSyncProducts("gems"));
        assertEquals(-1, notReady.createRequestPurchaseProduct("gems"));
        assertEquals(-1, notReady.createRequestConsumeProduct("tok"));
        assertEquals(-1, notReady.createRequestAcknowledgeProduct("tok"));
        assertEquals(-1, notReady.createRequestQueryPurchases());
        assertEquals(-1, notReady.createRequestQueryPurchaseHistory());
    }

    @Test
    public void securityRefusesMissingOrMalformedInput() throws Exception {
        String key = Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded());
        String data = json("tok-sec", 1);
        // A valid triple passes. A null key or an empty signature fails the emptiness check. A
        // Base64 string that is not an X.509 key fails key parsing, and a signature that is not
        // Base64 fails decoding; in both cases the exception is caught and false is returned.
        assertTrue(GPIABSecurity.verifyPurchase(key, data, sign(data)));
        assertFalse(GPIABSecurity.verifyPurchase(null, data, sign(data)));
        assertFalse(GPIABSecurity.verifyPurchase(key, data, ""));
        assertFalse(GPIABSecurity.verifyPurchase("bm90IGEga2V5", data, sign(data)));
        assertFalse(GPIABSecurity.verifyPurchase(key, data, "%%not base64%%"));
    }
}
