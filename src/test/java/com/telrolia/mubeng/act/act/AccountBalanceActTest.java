/*
 * Tests the balance screen reached from the profile's total. Cases cover the history rows and
 * total as shown, a top-up that creates an order and leads to its payment screen, and a withdrawal
 * that is validated and then booked. Others cover dialogs dismissed while their request is
 * pending, a total beyond int range, and a user without transactions. Each action goes through the
 * shop server, and results are checked both on screen and in the server's records through stored
 * and post.
 */
package com.telrolia.mubeng.act.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.act.ord.ordcpact;
import com.telrolia.mubeng.act.ord.ordetact;
import com.telrolia.mubeng.helper.AppController;
import com.telrolia.mubeng.helper.AppHelper;
import com.telrolia.mubeng.order.PaymentTest;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountBalanceActTest extends AccountTest {

    /** Opens the balance from the profile's total, once its list shows. */
    private static AccountBalanceAct openBalance() throws Exception {
        AcAct account = openAccount("Sari Wulandari");
        account.findViewById(R.id.account_balance_total).performClick();
        // The click only records an intent; Robolectric does not start it, so the balance activity
        // is built from that intent by hand.
        AccountBalanceAct balance = Robolectric.buildActivity(AccountBalanceAct.class, next(account)).setup().get();
        await(() -> balance.findViewById(R.id.balance_list).isShown());
        return balance;
    }

    /** Opens a balance dialog from its button unless it is open, fills its fields and submits it. */
    private static void submit(AccountBalanceAct balance, int button, String tag, String value, String note) throws Exception {
        // A dialog stays open after a rejected input, so the button is pressed only when no
        // fragment with that tag exists and a retry reuses the same dialog.
        if (balance.getSupportFragmentManager().findFragmentByTag(tag) == null) {
            balance.findViewById(button).performClick();
            await(() -> balance.getSupportFragmentManager().findFragmentByTag(tag) != null);
        }
        View dialog = ((DialogFragment) balance.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        // A null note marks a top-up, which has only an amount field; a withdrawal also takes a
        // note, and an empty note is still written.
        boolean topup = note == null;
        ((EditText) dialog.findViewById(topup ? R.id.dialog_topup_type_value : R.id.dialog_withdraw_type_value)).setText(value);
        if (!topup) {
            ((EditText) dialog.findViewById(R.id.dialog_withdraw_note_value)).setText(note);
        }
        // Resetting toasts first lets toast() wait for the toast this submission causes rather
        // than an older one.
        ShadowToast.reset();
        dialog.findViewById(topup ? R.id.dialog_topup_submit : R.id.dialog_withdraw_submit).performClick();
    }

    private static String toast() throws Exception {
        await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String orderOf(Intent started, Class<?> screen) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started.getStringExtra(AppHelper.selectedOrderIdKey);
    }

    @Test
    public void theHistoryIsNewestFirstWithSignedAmountsAndATopUpMakesAnOrderToPay() throws Exception {
        logIn("sari", "secret6");
        AccountBalanceAct balance = openBalance();
        ListView list = (ListView) balance.findViewById(R.id.balance_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row's text is followed by its amount colour in hex; the two positive rows share
            // one colour and the negative row has another.
            rows.append(text(row)).append(Integer.toHexString(((TextView) row.findViewById(R.id.amount)).getCurrentTextColor())).append('\n');
        }
        assertEquals("2026-11-15 11:05:00\nCashback from Demo Market\nRp 250,000\nff2e7d32\n"
                + "2026-11-10 16:20:00\nWithdrawal to BCA\nRp -150,000\nffc62828\n"
                + "2026-11-02 09:00:00\nTop up by bank transfer\nRp 500,000\nff2e7d32\n", rows.toString());
        // The total equals the three rows summed: 250,000 minus 150,000 plus 500,000 is 600,000.
        assertEquals("Rp 600,000", ((TextView) balance.findViewById(R.id.account_balance_total)).getText().toString());

        // A top-up of zero gets the invalid-amount message, while a withdrawal of zero gets its
        // own message below.
        submit(balance, R.id.account_balance_topup, "balance_topup", "0", null);
        assertEquals("Please enter a valid amount.", toast());
        submit(balance, R.id.account_balance_topup, "balance_topup", "100000", null);
        // The server creates the order before the screen moves on, so the test waits until a next
        // activity is started.
        await(() -> shadowOf(balance).peekNextStartedActivity() != null);
        Intent pay = next(balance);
        JSONObject order = stored("orders", "unique_id", orderOf(pay, ordcpact.class));
        // The stored order is checked in one string: category, status, total, shop and user.
        assertEquals("4 1 100000 shop-1 user-6", order.getInt("category") + " " + order.getInt("order_status") + " "
                + order.getInt("total_price") + " " + order.getString("shop") + " " + order.getString("user"));
        // The payment notice must name the order's reject_date exactly as the server stored it.
        PaymentTest.open(ordcpact.class, pay, "Please pay within 2 days (before " + order.getString("reject_date") + ")");
    }

    @Test
    public void aWithdrawalIsCheckedThenBookedAgainstTheBalance() throws Exception {
        logIn("sari", "secret6");
        AccountBalanceAct balance = openBalance();
        submit(balance, R.id.account_balance_withdraw, "balance_withdraw", "abc", "To my BCA");
        assertEquals("Please enter a valid amount.", toast());
        submit(balance, R.id.account_balance_withdraw, "balance_withdraw", "0", "To my BCA");
        assertEquals("The amount must be more than zero.", toast());
        submit(balance, R.id.account_balance_withdraw, "balance_withdraw", "50000", "");
        assertEquals("Please enter a note.", toast());
        // 700,000 is above the 600,000 balance, so it is refused and nothing is booked, as the
        // 550,000 total below confirms.
        submit(balance, R.id.account_balance_withdraw, "balance_withdraw", "700000", "To my BCA");
        assertEquals("The amount is more than your balance", toast());

        submit(balance, R.id.account_balance_withdraw, "balance_withdraw", "50000", "To my BCA");
        await(() -> shadowOf(balance).peekNextStartedActivity() != null);
        JSONObject order = stored("orders", "unique_id", orderOf(next(balance), ordetact.class));
        assertEquals("5 50000 To my BCA", order.getInt("category") + " " + order.getInt("total_price") + " " + order.getString("note"));
        // Reading the balance back from the server shows the booking: 600,000 less 50,000 is
        // 550,000, and the newest entry carries the note and a negative amount.
        JSONObject now = post("account/balance_view");
        assertEquals(550000, now.getJSONObject("profile").getInt("balance_total"));
        assertEquals("To my BCA -50000", now.getJSONArray("balance").getJSONObject(0).getString("note") + " "
                + now.getJSONArray("balance").getJSONObject(0).getInt("amount"));
    }

    /** A dialog closed while its request is out is left alone when the answer comes. */
    @Test
    public void aDialogClosedBeforeItsAnswerIsLeftAlone() throws Exception {
        logIn("sari", "secret6");
        AccountBalanceAct balance = openBalance();
        AtomicInteger answered = new AtomicInteger();
        // Counts finished requests tagged for either dialog, so each wait ends once that request's
        // answer has passed, whatever the screen did with it.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (String.valueOf(request.getTag()).matches("balance_(topup|withdraw)")) {
                answered.incrementAndGet();
            }
        });
        submit(balance, R.id.account_balance_topup, "balance_topup", "100000", null);
        ((DialogFragment) balance.getSupportFragmentManager().findFragmentByTag("balance_topup")).dismiss();
        balance.getSupportFragmentManager().executePendingTransactions(); // closed before the answer is handled
        await(() -> answered.get() == 1);
        submit(balance, R.id.account_balance_withdraw, "balance_withdraw", "50000", "To my BCA");
        ((DialogFragment) balance.getSupportFragmentManager().findFragmentByTag("balance_withdraw")).dismiss();
        balance.getSupportFragmentManager().executePendingTransactions(); // closed before the answer is handled
        await(() -> answered.get() == 2);
        // Neither answer started a screen, so a success for a dismissed dialog is not acted on.
        assertNull(shadowOf(balance).peekNextStartedActivity());
    }

    @Test
    public void aBalanceBeyondTheIntRangeIsShownWhole() throws Exception {
        logIn("sari", "secret6");
        JSONObject cashback = stored("transactions", "user", "user-6");
        // Adds 3,000,000,000 to this user's stored transaction; with the other rows the total
        // becomes 3,000,600,000, past Integer.MAX_VALUE of 2,147,483,647.
        cashback.put("amount", cashback.getLong("amount") + 3000000000L);
        AccountBalanceAct balance = openBalance();
        assertEquals("Rp 3,000,600,000", ((TextView) balance.findViewById(R.id.account_balance_total)).getText().toString());
    }

    @Test
    public void noTransactionsShowNoBalance() throws Exception {
        logIn("tono", "secret7");
        // Built without an intent, unlike openBalance, and waits for no_balance to show instead of
        // the list.
        AccountBalanceAct balance = Robolectric.buildActivity(AccountBalanceAct.class).setup().get();
        await(() -> balance.findViewById(R.id.no_balance).isShown());
        assertTrue(!balance.findViewById(R.id.balance_list).isShown());
    }
}
