/*
 * Checks the bank calls that UnityProxy forwards to the SDK (transactions, items, balance and
 * market code) by the messages Unity receives back. Each test sets up a shop and the logged-in
 * user u1 through addShop, drives UnityProxy, and reads each reply with expect. Transactions are
 * compared against the JSON that transaction builds, with timestamps blanked by noTime.
 */
package com.ralnevan.android.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.stub.NativeCore;

import java.util.ArrayList;

import org.junit.Test;

/** Debit, Inventory, balance and market code through UnityProxy. */
public class BankProxyTest extends UnityProxyTestBase {

    /**
     * Request text in the proxy's "key::value" form: an item group, then a group with the comment.
     * Quantity 2 at price 100 makes each buy cost 200 coins.
     */
    private static final String BUY = "{id::sword,name::Sword,price::100,description::Sharp,"
            + "imageUrl::http://img/sword.png,quantity::2},{Comment::first buy}";

    private static void addShop() {
        login("u1");
        NativeCore.addItem("sword", "Sword", 100);
    }

    /** The transaction as Unity receives it, timestamps as "T". */
    private static String transaction(String id, String state) {
        // The item fields come from the shop's item, not from BUY, so description and imageUrl are
        // empty even though BUY gives them.
        return "{\"id\":\"" + id + "\",\"items\":[{\"quantity\":2,\"item\":{\"id\":\"sword\",\"name\":\"Sword\","
                + "\"price\":100,\"description\":\"\",\"imageUrl\":\"\"}}],\"comment\":\"first buy\",\"state\":\""
                + state + "\",\"published\":\"T\",\"updated\":\"T\"}";
    }

    @Test
    public void createTransactionIsCancelledUntilTheUserHasCoins() {
        addShop();
        // u1 has no coins yet, so the purchase ends on the cancel callback with the text
        // "CreateTransaction cancel".
        UnityProxy.CreateTransaction(BUY);
        assertEquals("CreateTransaction cancel", expect("TransactionWithDialogCompleteCancel"));
        NativeCore.giveCoins("u1", 500);
        UnityProxy.CreateTransaction(BUY);
        // Transaction ids are numbered from t1 in order of creation, and a new transaction is
        // reported as authorized.
        assertEquals(transaction("t1", "authorized"), noTime(expect("TransactionWithDialogCompleteSuccess")));
    }

    @Test
    public void paidTransactionsGoThroughTheirStates() {
        addShop();
        NativeCore.giveCoins("u1", 500);
        UnityProxy.CreateTransaction(BUY);
        expect("TransactionWithDialogCompleteSuccess");
        UnityProxy.CreateTransaction(BUY);
        expect("TransactionWithDialogCompleteSuccess");
        // The two buys made t1 and t2; the pending transaction reported is t1, the first one.
        UnityProxy.GetPendingTransaction();
        assertEquals(transaction("t1", "authorized"), noTime(expect("TransactionCompleteSuccess")));
        UnityProxy.ContinueTransaction("t1");
        assertEquals(transaction("t1", "authorized"), noTime(expect("TransactionWithDialogCompleteSuccess")));
        UnityProxy.OpenTransaction("t1");
        assertEquals(transaction("t1", "open"), noTime(expect("TransactionCompleteSuccess")));
        UnityProxy.CloseTransaction("t1");
        assertEquals(transaction("t1", "closed"), noTime(expect("TransactionCompleteSuccess")));
        UnityProxy.GetTransaction("t1");
        assertEquals(transaction("t1", "closed"), noTime(expect("TransactionCompleteSuccess")));
        UnityProxy.CancelTransaction("t2");
        assertEquals(transaction("t2", "canceled"), noTime(expect("TransactionCompleteSuccess")));
        UnityProxy.getBalance();
        // 500 coins less 200 for the closed t1 leaves 300; the canceled t2 costs nothing.
        assertEquals("300,0,active", expect("JPOnGetBalanceCompleteSuccess"));
    }

    @Test
    public void transactionRepliesListEveryItem() {
        addShop();
        NativeCore.addItem("bow", "Bow", 50);
        NativeCore.giveCoins("u1", 500);
        ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
        for (String id : new String[] {"sword", "bow"}) {
            Debit.BillingItem item = new Debit.BillingItem();
            item.getItem().setId(id);
            item.setQuantity(1);
            items.add(item);
        }
        // The transaction is made straight through Debit with an empty listener, so only the later
        // GetTransaction reply is checked. drain lets the request finish first.
        Debit.createTransaction(items, "two", new Debit.OnProcessTransactionWithDialogComplete() {
            public void onSuccess(Debit.Transaction transaction) {
            }

            public void onCancel() {
            }

            public void onError(com.ralnevan.android.Error error) {
            }
        });
        drain();
        UnityProxy.GetTransaction("t1");
        String reply = expect("TransactionCompleteSuccess");
        assertTrue(reply, reply.contains("\"id\":\"sword\"") && reply.contains("\"id\":\"bow\""));
    }

    @Test
    public void getItemFindsAKnownItemOnly() {
        addShop();
        UnityProxy.GetItem("sword");
        assertEquals("{\"id\":\"sword\",\"name\":\"Sword\",\"price\":100,\"description\":\"\",\"imageUrl\":\"\"}",
                expect("GetItemCompleteSuccess"));
        UnityProxy.GetItem("bow");
        // An item not in the shop is answered on the error callback with code 404 and the item id.
        assertEquals("{\"code\":404,\"description\":\"unknown item: bow\"}", expect("GetItemCompleteError"));
    }

    @Test
    public void getMarketCodeGivesTheRegionsMarketNumber() {
        // Before start is called the market code is 0; after switching to the KR region in
        // production it is 2.
        assertEquals(0, UnityProxy.GetMarketCode());
        start(Ralnevan.Region.KR, Ralnevan.ServerMode.PRODUCTION);
        assertEquals(2, UnityProxy.GetMarketCode());
    }
}
