/*
 * Drives the OneStore and Samsung purchase classes against FNThirdSdkFactory and StubServer. pay
 * reaches the order endpoint only after markNextPaymentPaid. The order is then posted to the order
 * URL, and once the server accepts it, the purchase is consumed in FNThirdSdkFactory. A refused
 * order (empty uid) or an unreachable server is detected through log lines, and in those cases no
 * consume takes place. setUp fills the PayParams used by every test.
 */
package com.welvaren.third;

import static com.welvaren.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkFactory;
import com.welvaren.TestSupport;
import com.welvaren.stub.StubServer;
import com.welvaren.third.model.PayParams;
import com.welvaren.third.onestore.core.OneStorePurchaseImpl;
import com.welvaren.third.samsung.core.SamsungPurchaseImpl;
import com.welvaren.utils.data.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private Activity activity;
    /**
     * Each value here is checked later in the posted order, often under another name: token
     * becomes oauth_token, and callbackInfo becomes callback_info.
     */
    private final PayParams payParams = new PayParams();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The refusal tests clear only this field while payParams still holds u100, and that alone
        // gets the order refused with "uid is missing".
        UserInfo.getInstance().uid = "u100";
        payParams.setProductId("gems_100");
        payParams.setToken("tok");
        payParams.setUid("u100");
        payParams.setRoleId("r9");
        payParams.setServerId("s1");
        payParams.setCallbackInfo("cb");
    }

    /**
     * Each helper call makes a new purchase object with its own order URL and passes the activity
     * to setPayListener.
     */
    private OneStorePurchaseImpl oneStore(String orderUrl) {
        OneStorePurchaseImpl purchase = new OneStorePurchaseImpl();
        purchase.setOrderUrl(orderUrl);
        purchase.setPayListener(activity);
        return purchase;
    }

    private SamsungPurchaseImpl samsung(String orderUrl) {
        SamsungPurchaseImpl purchase = new SamsungPurchaseImpl();
        purchase.setOrderUrl(orderUrl);
        purchase.setPayListener(activity);
        return purchase;
    }

    /**
     * ShadowLog keeps the log lines written during the test. A single line containing the text is
     * enough for a match.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void oneStorePaidOrderIsPostedAndConsumed() throws Exception {
        OneStorePurchaseImpl purchase = oneStore(TestSupport.API + StubServer.ORDER_ONESTORE);
        // Without markNextPaymentPaid, FNThirdSdkFactory.pay answers code 1 "payment not
        // completed", and no order is posted.
        purchase.pay(activity, payParams);
        assertTrue(StubServer.received(StubServer.ORDER_ONESTORE).isEmpty());

        // The flag covers one pay call only, because pay clears it as it reads it.
        FNThirdSdkFactory.markNextPaymentPaid();
        purchase.pay(activity, payParams);
        List<Map<String, String>> orders = StubServer.received(StubServer.ORDER_ONESTORE);
        await(() -> orders.size() == 1);
        Map<String, String> order = orders.get(0);
        assertEquals("gems_100", order.get("product_id"));
        assertEquals("u100", order.get("uid"));
        assertEquals("cb", order.get("callback_info"));
        assertEquals("tok", order.get("oauth_token"));
        assertEquals("s1", order.get("server_id"));
        assertEquals("r9", order.get("role_id"));
        // The posted purchaseToken is the purchase id FNThirdSdkFactory made. Consumption happens
        // through the consume_listener in the pay result, and only after the order succeeds.
        await(() -> FNThirdSdkFactory.isConsumed(order.get("purchaseToken")));
    }

    @Test
    public void oneStoreRefusedOrUnreachableOrderIsNotConsumed() throws Exception {
        UserInfo.getInstance().uid = "";
        FNThirdSdkFactory.markNextPaymentPaid();
        // These messages are written under FNThirdSdkFactory's tag, with the callback message
        // after "msg=".
        oneStore(TestSupport.API + StubServer.ORDER_ONESTORE).pay(activity, payParams);
        await(() -> logged("FNThirdSdkStub", "msg=pay failed: order refused: uid is missing"));

        FNThirdSdkFactory.markNextPaymentPaid();
        oneStore(TestSupport.DOWN + StubServer.ORDER_ONESTORE).pay(activity, payParams);
        await(() -> logged("FNThirdSdkStub", "msg=pay internet error"));
        // The trailing space matches the "consume <id> -> code" line and excludes
        // "consume_listener" lines.
        assertFalse(logged("FNThirdSdkStub", "consume "));
    }

    @Test
    public void samsungPaidOrderIsPostedAndConsumed() throws Exception {
        SamsungPurchaseImpl purchase = samsung(TestSupport.API + StubServer.ORDER_SAMSUNG);
        purchase.pay(activity, payParams);
        assertTrue(StubServer.received(StubServer.ORDER_SAMSUNG).isEmpty());

        FNThirdSdkFactory.markNextPaymentPaid();
        purchase.pay(activity, payParams);
        List<Map<String, String>> orders = StubServer.received(StubServer.ORDER_SAMSUNG);
        await(() -> orders.size() == 1);
        Map<String, String> order = orders.get(0);
        assertEquals("gems_100", order.get("product_id"));
        // Samsung posts the role as roleId and sends the receipt under two names with the same
        // value. That value is the purchase id, because non-OneStore payments set original_data to
        // it.
        assertEquals("r9", order.get("roleId"));
        assertEquals(order.get("receipt_data"), order.get("receiptData"));
        // Samsung consumes through invoke with HwSMConsumePurchase, which looks up the purchase by
        // original_data and checks its productId.
        await(() -> FNThirdSdkFactory.isConsumed(order.get("receipt_data")));
    }

    @Test
    public void samsungRefusedOrUnreachableOrderIsNotConsumed() throws Exception {
        UserInfo.getInstance().uid = "";
        FNThirdSdkFactory.markNextPaymentPaid();
        samsung(TestSupport.API + StubServer.ORDER_SAMSUNG).pay(activity, payParams);
        // Samsung failures are logged under SmPay, and the texts must match the purchase class's
        // log lines exactly.
        await(() -> logged("SmPay", "SM下单失败: order refused: uid is missing"));

        FNThirdSdkFactory.markNextPaymentPaid();
        samsung(TestSupport.DOWN + StubServer.ORDER_SAMSUNG).pay(activity, payParams);
        await(() -> logged("SmPay", "SM下单失败，网络异常"));
        // Neither failed Samsung order triggered the consume call.
        assertFalse(logged("FNThirdSdkStub", "invoke HwSMConsumePurchase"));
    }
}
