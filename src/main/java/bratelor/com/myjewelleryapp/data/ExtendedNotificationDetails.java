/*
 * Holds the data for a payment confirmation as plain values: display texts, customer contact
 * details and delivery address, order totals, single-payment details, the ordered items and any
 * split-payment instalments. Everything comes in through the constructor and is read out only
 * through getters, so the outer fields cannot be reassigned after construction. The two lists,
 * however, are stored and returned by reference and can still be changed by whoever holds them.
 * Money amounts are kept as ready-made strings and no arithmetic is done on them here. The nested
 * OrderItemEntry and SplitPayPaymentEntry types follow the same constructor-and-getter pattern.
 */
package bratelor.com.myjewelleryapp.data;

import java.util.ArrayList;

/**
 * Object model for the notification data of a payment confirmation notification.
 */
public class ExtendedNotificationDetails {

    private String appTitleText;
    private String appMessageText;
    private String warningTitleText;
    private String warningMessageText;
    private String appFooterTitleText;
    private String appFooterMessageText;
    private String emailAddress; //customer's
    private String telephoneNumber;  //customer's
    private String customerName;
    /**
     * Kept exactly as supplied. This class never combines it with subTotal, taxTotal or
     * grandTotal, so those totals must already agree when they arrive.
     */
    private String shippingIncVAT;
    private String currencySymbol;
    private String street;
    private String town;
    private String county;
    private String postCode;
    private String country;
    private String subTotal;
    private String prevSubTotal;
    private String taxTotal;
    private String grandTotal;
    private String singlePaymentMessage;
    private String singlePaymentAmount;
    private String singlePaymentCardID;
    private int orderID;
    private int singlePaymentType;
    /**
     * The caller's list reference is stored, not a copy, so later changes the caller makes to
     * either list show through the getters.
     */
    private ArrayList<OrderItemEntry> orderItems;
    private ArrayList<SplitPayPaymentEntry> splitPays;

    static final String TAG = "ExtendedNotification";

    //Payment Status
    public static final int PAY_STATUS_PAID = 1;
    /**
     * Payment status codes run from 1 to 6. SplitPayPaymentEntry stores its status as a plain int,
     * and nothing here checks that it is one of these values.
     */
    public static final int PAY_STATUS_PENDING = 2;
    public static final int PAY_STATUS_FAILURE = 3;
    public static final int PAY_STATUS_CANCELLED = 4;
    public static final int PAY_STATUS_APPROX = 5;
    public static final int PAY_STATUS_REFUNDED = 6;

    /**
     * All values are passed by position and many adjacent parameters are Strings, so swapping two
     * arguments still compiles; callers must follow the parameter order exactly. No argument is
     * checked, so nulls are stored as given.
     */
    public ExtendedNotificationDetails(String appTitleText, String appMessageText, String warningTitleText,
                                       String warningMessageText, String appFooterTitleText, String appFooterMessageText,
                                       String emailAddress, String telephoneNumber,
                                       String customerName, String shippingIncVAT, String currencySymbol,
                                       String street, String town, String county, String postCode,
                                       String country, String subTotal, String prevSubTotal,
                                       String taxTotal, String grandTotal, String singlePaymentMessage,
                                       String singlePaymentAmount, String singlePaymentCardID, int orderID, int singlePaymentType,
                                       ArrayList<OrderItemEntry> orderItems, ArrayList<SplitPayPaymentEntry> splitPays){
        this.appTitleText = appTitleText;
        this.appMessageText = appMessageText;
        this.warningTitleText = warningTitleText;
        this.warningMessageText = warningMessageText;
        this.appFooterTitleText = appFooterTitleText;
        this.appFooterMessageText = appFooterMessageText;
        this.emailAddress = emailAddress;
        this.telephoneNumber = telephoneNumber;
        this.customerName = customerName;
        this.shippingIncVAT = shippingIncVAT;
        this.currencySymbol = currencySymbol;
        this.street = street;
        this.town = town;
        this.county = county;
        this.postCode = postCode;
        this.country = country;
        this.subTotal = subTotal;
        this.prevSubTotal = prevSubTotal;
        this.taxTotal = taxTotal;
        this.grandTotal = grandTotal;
        this.singlePaymentMessage = singlePaymentMessage;
        this.singlePaymentAmount = singlePaymentAmount;
        this.singlePaymentCardID = singlePaymentCardID;
        this.orderID = orderID;
        this.singlePaymentType = singlePaymentType;
        this.orderItems = orderItems;
        this.splitPays = splitPays;
    }

    public String getAppTitleText(){
        return appTitleText;
    }

    public String getAppMessageText(){
        return appMessageText;
    }

    public String getWarningTitleText(){
        return warningTitleText;
    }

    public String getWarningMessageText(){
        return warningMessageText;
    }

    public String getAppFooterTitleText(){
        return appFooterTitleText;
    }

    public String getAppFooterMessageText(){
        return appFooterMessageText;
    }

    public String getEmailAddress(){
        return emailAddress;
    }

    public String getTelephoneNumber(){
        return telephoneNumber;
    }

    public String getCustomerName(){
        return customerName;
    }

    public String getShippingIncVAT(){
        return shippingIncVAT;
    }

    public String getCurrencySymbol(){
        return currencySymbol;
    }

    public String getStreet(){
        return street;
    }

    public String getTown(){
        return town;
    }

    public String getCounty(){
        return county;
    }

    public String getPostCode(){
        return postCode;
    }

    public String getCountry(){
        return country;
    }

    public String getSubTotal(){
        return subTotal;
    }

    public String getPrevSubTotal(){
        return prevSubTotal;
    }

    public String getTaxTotal(){
        return taxTotal;
    }

    public String getGrandTotal(){
        return grandTotal;
    }

    public String getSinglePaymentMessage(){
        return singlePaymentMessage;
    }

    public String getSinglePaymentAmount(){
        return singlePaymentAmount;
    }

    public String getSinglePaymentCardID(){
        return singlePaymentCardID;
    }

    public int getOrderID(){
        return orderID;
    }

    public int getSinglePaymentType(){
        return singlePaymentType;
    }

    /**
     * Returns the stored list itself, so changing it changes this object's items.
     */
    public ArrayList<OrderItemEntry> getOrderItems(){
        return orderItems;
    }

    public ArrayList<SplitPayPaymentEntry> getSplitPays(){
        return splitPays;
    }

    /**
     * Joins the five address parts with ", " in the order street, town, county, postcode, country.
     * Example: "1 Main St", "Townville", "Shire", "P1", "Land" gives "1 Main St, Townville, Shire,
     * P1, Land". No part is ever skipped: an empty county leaves ", , " in the result, and a null
     * part appears as the text "null".
     */
    public String getDeliveryAddressString(){
        return (street + ", " + town + ", " + county + ", " + postCode + ", " + country);
    }

    /**
     * Static nested, so it can be created without an outer instance. Its fields are
     * package-private and not final, so code in this package can change them directly without
     * going through the getters.
     */
    public static class OrderItemEntry{

        String productCode;
        String productImageURL;
        String itemPrice;
        String description;
        int itemQty;
        boolean isSplitPayPurchase;

        public OrderItemEntry(String productCode, String productImageURL, String itemPrice, String description, int itemQty, boolean isSplitPayPurchase){
            this.productCode = productCode;
            this.productImageURL = productImageURL;
            this.itemPrice = itemPrice;
            this.description = description;
            this.itemQty = itemQty;
            this.isSplitPayPurchase = isSplitPayPurchase;
        }

        public String getProductCode(){
            return productCode;
        }

        public String getProductImageURL(){
            return productImageURL;
        }

        public String getItemPrice(){
            return itemPrice;
        }

        public String getDescription(){
            return description;
        }

        public int getItemQty(){
            return itemQty;
        }

        /**
         * The getter has the same name as the field, which Java allows because methods and fields
         * have separate namespaces.
         */
        public boolean isSplitPayPurchase(){
            return isSplitPayPurchase;
        }


    }


    /**
     * One instalment of a split payment. paymentNumber and paymentStatus are stored as given, with
     * no check on their range or on uniqueness within the splitPays list, and the fields are
     * package-private and mutable like OrderItemEntry's.
     */
    public static class SplitPayPaymentEntry {
        String paymentCard;
        String paymentAmount;
        String expectedCollectionDate;
        int paymentNumber;
        int paymentStatus;

        public SplitPayPaymentEntry(String paymentCard, String paymentAmount, String expectedCollectionDate, int paymentNumber, int paymentStatus){
            this.paymentCard = paymentCard;
            this.paymentAmount = paymentAmount;
            this.expectedCollectionDate = expectedCollectionDate;
            this.paymentNumber = paymentNumber;
            this.paymentStatus = paymentStatus;
        }

        public String getPaymentCard(){
            return paymentCard;
        }

        public String getPaymentAmount(){
            return paymentAmount;
        }

        public String getExpectedCollectionDate(){
            return expectedCollectionDate;
        }

        public int getPaymentNumber(){
            return paymentNumber;
        }

        public int getPaymentStatus(){
            return paymentStatus;
        }



    }

}
