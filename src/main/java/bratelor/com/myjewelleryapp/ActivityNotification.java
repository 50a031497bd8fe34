/*
 * Builds an order receipt screen from one server message. onCreate looks up every view once, reads
 * the message id from the launching intent and starts FetchFullMessageTask. The task calls the web
 * API off the main thread and, back on the main thread, either flips to the error child or fills
 * the views through showDetails and flips to the message child. Every amount is shown as the
 * currency symbol followed by the value's own text. The payment section shows either the single
 * payment or one row per split payment, never both.
 */
package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;

import bratelor.com.myjewelleryapp.data.ExtendedNotificationDetails;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.utility.MyImageLoader;

/**
 * Shows the full message of an order notification (push types 3, 4, 10, 11 and 12). The push's
 * data arrives as String extras; the message is fetched in the background by its "messageID".
 */
public class ActivityNotification extends AppCompatActivity {

    static final String TAG = "ActNotification";

    /**
     * Extra key of the message id; the id goes to the web API unchanged, so a missing extra is
     * passed on as null.
     */
    public static final String IK_MESSAGE_ID = "messageID";

    // flipper children: loading, full message, could not be loaded
    static final int CHILD_MESSAGE = 1;
    /**
     * Indexes into notif_vf_root's children in layout order; the loading view, child 0, shows from
     * creation because a ViewFlipper starts on its first child.
     */
    static final int CHILD_ERROR = 2;

    /**
     * Looked up once in onCreate and only written to by showDetails.
     */
    ViewFlipper rootVF;
    TextView titleTV, messageTV, warningTitleTV, warningMessageTV, footerTitleTV, footerMessageTV;
    TextView customerNameTV, emailTV, phoneTV, addressTV;
    TextView subTotalTV, prevSubTotalTV, shippingTV, taxTV, grandTotalTV;
    TextView singlePayMessageTV, singlePayAmountTV, singlePayCardTV;
    LinearLayout itemsLL, singlePaymentLL, splitPaymentsLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        rootVF = (ViewFlipper) findViewById(R.id.notif_vf_root);
        titleTV = (TextView) findViewById(R.id.notif_tv_title);
        messageTV = (TextView) findViewById(R.id.notif_tv_message);
        warningTitleTV = (TextView) findViewById(R.id.notif_tv_warningtitle);
        warningMessageTV = (TextView) findViewById(R.id.notif_tv_warningmessage);
        footerTitleTV = (TextView) findViewById(R.id.notif_tv_footertitle);
        footerMessageTV = (TextView) findViewById(R.id.notif_tv_footermessage);
        customerNameTV = (TextView) findViewById(R.id.notif_tv_customername);
        emailTV = (TextView) findViewById(R.id.notif_tv_email);
        phoneTV = (TextView) findViewById(R.id.notif_tv_phone);
        addressTV = (TextView) findViewById(R.id.notif_tv_address);
        subTotalTV = (TextView) findViewById(R.id.notif_tv_subtotal);
        prevSubTotalTV = (TextView) findViewById(R.id.notif_tv_prevsubtotal);
        shippingTV = (TextView) findViewById(R.id.notif_tv_shipping);
        taxTV = (TextView) findViewById(R.id.notif_tv_tax);
        grandTotalTV = (TextView) findViewById(R.id.notif_tv_grandtotal);
        singlePayMessageTV = (TextView) findViewById(R.id.notif_tv_singlepaymessage);
        singlePayAmountTV = (TextView) findViewById(R.id.notif_tv_singlepayamount);
        singlePayCardTV = (TextView) findViewById(R.id.notif_tv_singlepaycard);
        itemsLL = (LinearLayout) findViewById(R.id.notif_ll_items);
        singlePaymentLL = (LinearLayout) findViewById(R.id.notif_ll_singlepayment);
        splitPaymentsLL = (LinearLayout) findViewById(R.id.notif_ll_splitpayments);

        Intent i = getIntent();
        String messageID = i.getStringExtra(IK_MESSAGE_ID);
        Log.e(TAG, "messageID = " + messageID);
        // The task is an inner class, so when it finishes it writes straight into this activity's
        // views.
        new FetchFullMessageTask(messageID).execute();
    }

    /**
     * Fills every section from one fetched message, on the main thread. Both row containers are
     * emptied before rows are added, so a second call replaces the rows instead of appending to
     * them.
     */
    void showDetails(ExtendedNotificationDetails details) {
        // Prefixed to each amount by plain string concatenation, e.g. symbol "$" and sub-total
        // "12.50" give "$12.50" inside the notif_subtotal format.
        String currency = details.getCurrencySymbol();

        titleTV.setText(details.getAppTitleText());
        messageTV.setText(details.getAppMessageText());
        warningTitleTV.setText(details.getWarningTitleText());
        warningMessageTV.setText(details.getWarningMessageText());
        footerTitleTV.setText(details.getAppFooterTitleText());
        footerMessageTV.setText(details.getAppFooterMessageText());

        customerNameTV.setText(details.getCustomerName());
        emailTV.setText(getString(R.string.notif_email, details.getEmailAddress()));
        phoneTV.setText(getString(R.string.notif_phone, details.getTelephoneNumber()));
        addressTV.setText(getString(R.string.notif_delivery_address, details.getDeliveryAddressString()));

        LayoutInflater inflater = getLayoutInflater();

        itemsLL.removeAllViews();
        for (ExtendedNotificationDetails.OrderItemEntry entry : details.getOrderItems()) {
            // Inflated against itemsLL so the row gets LinearLayout layout parameters, but not
            // attached yet; it is added only after its fields are set.
            View row = inflater.inflate(R.layout.notif_item_row, itemsLL, false);
            ((NetworkImageView) row.findViewById(R.id.notif_item_iv_image))
                    .setImageUrl(entry.getProductImageURL(), MyImageLoader.getInstance(this).getImageLoader());
            ((TextView) row.findViewById(R.id.notif_item_tv_description)).setText(entry.getDescription());
            ((TextView) row.findViewById(R.id.notif_item_tv_code)).setText(getString(R.string.notif_item_code, entry.getProductCode()));
            ((TextView) row.findViewById(R.id.notif_item_tv_qty)).setText(getString(R.string.notif_item_qty, entry.getItemQty()));
            ((TextView) row.findViewById(R.id.notif_item_tv_price)).setText(currency + entry.getItemPrice());
            // The split-pay badge takes no space on rows that were not split-pay purchases.
            row.findViewById(R.id.notif_item_tv_splitpay).setVisibility(entry.isSplitPayPurchase() ? View.VISIBLE : View.GONE);
            itemsLL.addView(row);
        }

        subTotalTV.setText(getString(R.string.notif_subtotal, currency + details.getSubTotal()));
        prevSubTotalTV.setText(getString(R.string.notif_prev_subtotal, currency + details.getPrevSubTotal()));
        shippingTV.setText(getString(R.string.notif_shipping, currency + details.getShippingIncVAT()));
        taxTV.setText(getString(R.string.notif_tax, currency + details.getTaxTotal()));
        grandTotalTV.setText(getString(R.string.notif_grand_total, currency + details.getGrandTotal()));

        // an order paid in one go has no split payments
        splitPaymentsLL.removeAllViews();
        // An empty split-pay list selects the single-payment panel and hides the split list;
        // otherwise the reverse, so exactly one of the two is visible.
        if (details.getSplitPays().isEmpty()) {
            singlePaymentLL.setVisibility(View.VISIBLE);
            splitPaymentsLL.setVisibility(View.GONE);
            singlePayMessageTV.setText(details.getSinglePaymentMessage());
            singlePayAmountTV.setText(currency + details.getSinglePaymentAmount());
            singlePayCardTV.setText(getString(R.string.notif_payment_card, details.getSinglePaymentCardID()));
        } else {
            singlePaymentLL.setVisibility(View.GONE);
            splitPaymentsLL.setVisibility(View.VISIBLE);
            for (ExtendedNotificationDetails.SplitPayPaymentEntry payment : details.getSplitPays()) {
                View row = inflater.inflate(R.layout.notif_splitpay_row, splitPaymentsLL, false);
                ((TextView) row.findViewById(R.id.notif_sp_tv_number)).setText(getString(R.string.notif_split_payment_number, payment.getPaymentNumber()));
                ((TextView) row.findViewById(R.id.notif_sp_tv_amount)).setText(currency + payment.getPaymentAmount());
                ((TextView) row.findViewById(R.id.notif_sp_tv_date)).setText(getString(R.string.notif_split_payment_date, payment.getExpectedCollectionDate()));
                ((TextView) row.findViewById(R.id.notif_sp_tv_card)).setText(getString(R.string.notif_payment_card, payment.getPaymentCard()));
                ((TextView) row.findViewById(R.id.notif_sp_tv_status)).setText(paymentStatusText(payment.getPaymentStatus()));
                splitPaymentsLL.addView(row);
            }
        }
    }

    /**
     * Maps a payment status code to a string resource id, which setText resolves to text. Any code
     * outside the six listed constants shows the unknown-status text instead of failing.
     */
    static int paymentStatusText(int paymentStatus) {
        switch (paymentStatus) {
            case ExtendedNotificationDetails.PAY_STATUS_PAID:
                return R.string.notif_pay_status_paid;
            case ExtendedNotificationDetails.PAY_STATUS_PENDING:
                return R.string.notif_pay_status_pending;
            case ExtendedNotificationDetails.PAY_STATUS_FAILURE:
                return R.string.notif_pay_status_failure;
            case ExtendedNotificationDetails.PAY_STATUS_CANCELLED:
                return R.string.notif_pay_status_cancelled;
            case ExtendedNotificationDetails.PAY_STATUS_APPROX:
                return R.string.notif_pay_status_approx;
            case ExtendedNotificationDetails.PAY_STATUS_REFUNDED:
                return R.string.notif_pay_status_refunded;
            default:
                return R.string.notif_pay_status_unknown;
        }
    }

    /**
     * Fetches the message off the main thread. It touches the activity's views only in
     * onPostExecute, which runs on the main thread.
     */
    private class FetchFullMessageTask extends AsyncTask<Void, Void, ExtendedNotificationDetails> {

        final String messageID;

        FetchFullMessageTask(String messageID) {
            this.messageID = messageID;
        }

        @Override
        protected ExtendedNotificationDetails doInBackground(Void... params) {
            // Blocking call on the background thread; its result, possibly null, is handed
            // unchanged to onPostExecute.
            return WebAPI.API_getNotificationFullMessage(messageID);
        }

        @Override
        protected void onPostExecute(ExtendedNotificationDetails details) {
            // null when the server has no such message or could not be reached
            if (details == null) {
                // The error child replaces the loading view, and nothing here retries the fetch.
                rootVF.setDisplayedChild(CHILD_ERROR);
                return;
            }
            // Views are filled before the flip, so the message child never appears half empty.
            showDetails(details);
            rootVF.setDisplayedChild(CHILD_MESSAGE);
        }
    }
}
