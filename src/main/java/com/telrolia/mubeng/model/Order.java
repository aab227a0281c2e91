/*
 * Models an order as parsed from several server JSON shapes, with one wide set of public fields of
 * which each shape fills only a subset. The constructor dispatches on an integer type to a branch
 * listing the keys it reads. The value 9, negatives and anything above 12 match no branch and
 * leave every field at its default. Three static helpers parse arrays with a fixed type each: 7,
 * 11 and 12. Guarded reads turn an absent or JSON null key into null or 0, while the unguarded
 * reads of lines, tracks and driver can throw and end parsing early.
 */
package com.telrolia.mubeng.model;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
	public int category;
	public String phoneNumber;
	public String provinceName;
	public String cityName;
	public String districtName;
	public String address;

	public String uniqueId;
	public String orderNo;
	public String bcaAccountNumber;
	public String bcaAccountName;
	/**
	 * Set only by types 0 and 2, together with rejectDay.
	 */
	public String rejectDate;
	public int rejectDay;

	/**
	 * Read with getLong, unlike most numeric fields, which use getInt; set by types 0 to 4, 6, 11
	 * and 12.
	 */
	public long totalPrice;
	public int confirmationCode;
	public String currency;

	/**
	 * Set only by types 4 and 6 from the lines array through DeliveryOrder.parseArray; null for
	 * every other type.
	 */
	public ArrayList<DeliveryOrder> lines;

	public String supplierName;
	public String supplierIcon;
	public String fullName;

	public String expedition;
	public String creationDate;
	public int orderStatus;
	public String supplierViewUid;

	public int paymentType;
	public int totalItem;
	public int freightCharge;

	public String customerName;
	public String customerViewUid;

	public String paymentSellerNote;

	/**
	 * bookDate, hour and minute are set only by types 4 and 6.
	 */
	public String bookDate;
	public int hour;
	public int minute;

	/**
	 * Set only by type 4.
	 */
	public long subtotal;

	public int useExpedition;
	/**
	 * Set only by type 4, while withdrawalFlag below is set only by type 6.
	 */
	public int reviewFlag;
	public String rejectNote;
	public int useDropshipFlag;

	public String dropshipName;
	public String dropshipPhone;
	public int withdrawalFlag;

	public String note;
	public String waybill;
	public String service;
	public int driverFlag;
	public String customerUsername;
	public String driverAssigned;
	/**
	 * Set only by type 4, and only when driverAssigned is non-null; otherwise null.
	 */
	public UserProfile driver;
	public int driverDriverCancel;
	public int driverCustomerCancel;
	/**
	 * Set only by type 5 and stored in reverse of the JSON array order.
	 */
	public ArrayList<Track> tracks;

	/**
	 * Builds list-row orders with type 7: id, creation date, number, status, supplier icon and
	 * name, and category. Entries that are not objects are skipped with a printed trace, so the
	 * result can be shorter than data.
	 */
	public static ArrayList<Order> parseSummaries(JSONArray data) {
		ArrayList<Order> temp = new ArrayList<>();

		for (int i = 0; i < data.length(); i++) {
			try {
				Order order = new Order(data.getJSONObject(i), 7);
				temp.add(order);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * Same loop with type 11, which reads the type 7 keys without category and adds total price
	 * and currency.
	 */
	public static ArrayList<Order> parseTotals(JSONArray data) {
		ArrayList<Order> temp = new ArrayList<>();

		for (int i = 0; i < data.length(); i++) {
			try {
				Order order = new Order(data.getJSONObject(i), 11);
				temp.add(order);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * Type 12 reads exactly the same keys as type 11, so this and parseTotals yield objects with
	 * the same fields for the same input.
	 */
	public static ArrayList<Order> parseDetails(JSONArray data) {
		ArrayList<Order> temp = new ArrayList<>();

		for (int i = 0; i < data.length(); i++) {
			try {
				Order order = new Order(data.getJSONObject(i), 12);
				temp.add(order);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * The try wraps the whole dispatch, so the constructor itself never throws JSONException. A
	 * JSONException from any read keeps the fields set before it and skips the rest of that
	 * branch.
	 */
	public Order(JSONObject json, int type) {
		try {
			// Types 0 and 2 share the payment-confirmation keys: account number and name, reject
			// date and day, confirmation code, total price and currency. Type 0 adds category, and
			// type 2 adds payment type and seller note.
			if (type == 0) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				bcaAccountNumber = !json.isNull("bca_account_number") ? json.getString("bca_account_number") : null;
				bcaAccountName = !json.isNull("bca_account_name") ? json.getString("bca_account_name") : null;
				rejectDate = !json.isNull("reject_date") ? json.getString("reject_date") : null;
				totalPrice = !json.isNull("total_price") ? json.getLong("total_price") : 0;
				confirmationCode = !json.isNull("confirmation_code") ? json.getInt("confirmation_code") : 0;
				rejectDay = !json.isNull("reject_day") ? json.getInt("reject_day") : 0;
				currency = !json.isNull("currency") ? json.getString("currency") : null;
				category = !json.isNull("category") ? json.getInt("category") : 0;
			} else if (type == 1) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				totalPrice = !json.isNull("total_price") ? json.getLong("total_price") : 0;
				confirmationCode = !json.isNull("confirmation_code") ? json.getInt("confirmation_code") : 0;
				totalItem = !json.isNull("total_item") ? json.getInt("total_item") : 0;
				freightCharge = !json.isNull("freight_charge") ? json.getInt("freight_charge") : 0;
				currency = !json.isNull("currency") ? json.getString("currency") : null;
			} else if (type == 2) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				bcaAccountNumber = !json.isNull("bca_account_number") ? json.getString("bca_account_number") : null;
				bcaAccountName = !json.isNull("bca_account_name") ? json.getString("bca_account_name") : null;
				rejectDate = !json.isNull("reject_date") ? json.getString("reject_date") : null;
				totalPrice = !json.isNull("total_price") ? json.getLong("total_price") : 0;
				confirmationCode = !json.isNull("confirmation_code") ? json.getInt("confirmation_code") : 0;
				rejectDay = !json.isNull("reject_day") ? json.getInt("reject_day") : 0;
				currency = !json.isNull("currency") ? json.getString("currency") : null;
				paymentType = !json.isNull("payment_type") ? json.getInt("payment_type") : 0;
				paymentSellerNote = !json.isNull("payment_seller_note") ? json.getString("payment_seller_note") : null;
			} else if (type == 3) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				totalPrice = !json.isNull("total_price") ? json.getLong("total_price") : 0;
				currency = !json.isNull("currency") ? json.getString("currency") : null;
				orderNo = !json.isNull("order_no") ? json.getString("order_no") : null;
			} else if (type == 4) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				subtotal = !json.isNull("subtotal") ? json.getLong("subtotal") : 0;
				totalPrice = !json.isNull("total_price") ? json.getLong("total_price") : 0;
				currency = !json.isNull("currency") ? json.getString("currency") : null;
				orderNo = !json.isNull("order_no") ? json.getString("order_no") : null;
				orderStatus = !json.isNull("order_status") ? json.getInt("order_status") : 0;
				supplierIcon = !json.isNull("supplier_icon") ? json.getString("supplier_icon") : null;
				supplierName = !json.isNull("supplier_name") ? json.getString("supplier_name") : null;
				supplierViewUid = !json.isNull("supplier_view_uid") ? json.getString("supplier_view_uid") : null;
				customerViewUid = !json.isNull("customer_view_uid") ? json.getString("customer_view_uid") : null;
				// getJSONArray is unguarded. When lines is missing, the catch skips every later
				// key in this branch, so note, address, booking and all driver fields stay null or
				// 0.
				lines = DeliveryOrder.parseArray(json.getJSONArray("lines"));
				note = !json.isNull("note") ? json.getString("note") : null;
				waybill = !json.isNull("waybill") ? json.getString("waybill") : null;
				provinceName = !json.isNull("province_name") ? json.getString("province_name") : null;
				cityName = !json.isNull("city_name") ? json.getString("city_name") : null;
				districtName = !json.isNull("district_name") ? json.getString("district_name") : null;
				phoneNumber = !json.isNull("phone_number") ? json.getString("phone_number") : null;
				fullName = !json.isNull("full_name") ? json.getString("full_name") : null;
				service = !json.isNull("service") ? json.getString("service") : null;
				expedition = !json.isNull("expedition") ? json.getString("expedition") : null;
				address = !json.isNull("address") ? json.getString("address") : null;
				reviewFlag = !json.isNull("review_flag") ? json.getInt("review_flag") : 0;
				rejectNote = !json.isNull("reject_note") ? json.getString("reject_note") : null;
				bookDate = !json.isNull("book_date") ? json.getString("book_date") : null;
				hour = !json.isNull("hour") ? json.getInt("hour") : 0;
				minute = !json.isNull("minute") ? json.getInt("minute") : 0;
				category = !json.isNull("category") ? json.getInt("category") : 0;
				useExpedition = !json.isNull("use_expedition") ? json.getInt("use_expedition") : 0;
				useDropshipFlag = !json.isNull("use_dropship_flag") ? json.getInt("use_dropship_flag") : 0;
				dropshipName = !json.isNull("dropship_name") ? json.getString("dropship_name") : null;
				dropshipPhone = !json.isNull("dropship_phone") ? json.getString("dropship_phone") : null;
				paymentType = !json.isNull("payment_type") ? json.getInt("payment_type") : 0;
				freightCharge = !json.isNull("freight_charge") ? json.getInt("freight_charge") : 0;
				driverFlag = !json.isNull("driver_flag") ? json.getInt("driver_flag") : 0;
				driverAssigned = !json.isNull("driver_assigned") ? json.getString("driver_assigned") : null;
				customerUsername = !json.isNull("customer_username") ? json.getString("customer_username") : null;
				driverDriverCancel = !json.isNull("driver_driver_cancel") ? json.getInt("driver_driver_cancel") : 0;
				driverCustomerCancel = !json.isNull("driver_customer_cancel") ? json.getInt("driver_customer_cancel") : 0;

				// driver is read only when driver_assigned holds a value. getJSONObject then
				// throws if driver is absent, but as the last step of the branch this only leaves
				// driver null.
				if (driverAssigned != null) {
					driver = new UserProfile(json.getJSONObject("driver"), 5);
				}
			} else if (type == 5) {
				waybill = !json.isNull("waybill") ? json.getString("waybill") : null;
				service = !json.isNull("service") ? json.getString("service") : null;
				expedition = !json.isNull("expedition") ? json.getString("expedition") : null;
				// Track.parseList keeps the JSON order, so the reverse makes tracks run from the
				// last array entry to the first. For example, entries A, B, C are stored as C, B,
				// A. A missing tracks array skips the reverse and leaves tracks null.
				tracks = Track.parseList(json.getJSONArray("tracks"));
				Collections.reverse(tracks);
			} else if (type == 6) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				totalPrice = !json.isNull("total_price") ? json.getLong("total_price") : 0;
				currency = !json.isNull("currency") ? json.getString("currency") : null;
				orderNo = !json.isNull("order_no") ? json.getString("order_no") : null;
				orderStatus = !json.isNull("order_status") ? json.getInt("order_status") : 0;
				supplierIcon = !json.isNull("supplier_icon") ? json.getString("supplier_icon") : null;
				supplierName = !json.isNull("supplier_name") ? json.getString("supplier_name") : null;
				supplierViewUid = !json.isNull("supplier_view_uid") ? json.getString("supplier_view_uid") : null;
				
				// As in type 4, a missing lines array skips every key read after it, from note
				// down to useExpedition.
				lines = DeliveryOrder.parseArray(json.getJSONArray("lines"));
				note = !json.isNull("note") ? json.getString("note") : null;
				waybill = !json.isNull("waybill") ? json.getString("waybill") : null;
				provinceName = !json.isNull("province_name") ? json.getString("province_name") : null;
				cityName = !json.isNull("city_name") ? json.getString("city_name") : null;
				districtName = !json.isNull("district_name") ? json.getString("district_name") : null;
				phoneNumber = !json.isNull("phone_number") ? json.getString("phone_number") : null;
				fullName = !json.isNull("full_name") ? json.getString("full_name") : null;
				service = !json.isNull("service") ? json.getString("service") : null;
				expedition = !json.isNull("expedition") ? json.getString("expedition") : null;
				address = !json.isNull("address") ? json.getString("address") : null;
				withdrawalFlag = !json.isNull("withdrawal_flag") ? json.getInt("withdrawal_flag") : 0;
				rejectNote = !json.isNull("reject_note") ? json.getString("reject_note") : null;
				bookDate = !json.isNull("book_date") ? json.getString("book_date") : null;
				hour = !json.isNull("hour") ? json.getInt("hour") : 0;
				minute = !json.isNull("minute") ? json.getInt("minute") : 0;
				category = !json.isNull("category") ? json.getInt("category") : 0;
				useExpedition = !json.isNull("use_expedition") ? json.getInt("use_expedition") : 0;
			} else if (type == 7) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				creationDate = !json.isNull("creation_date") ? json.getString("creation_date") : null;
				orderNo = !json.isNull("order_no") ? json.getString("order_no") : null;
				orderStatus = !json.isNull("order_status") ? json.getInt("order_status") : 0;
				supplierIcon = !json.isNull("supplier_icon") ? json.getString("supplier_icon") : null;
				supplierName = !json.isNull("supplier_name") ? json.getString("supplier_name") : null;
				category = !json.isNull("category") ? json.getInt("category") : 0;
			} else if (type == 8) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				creationDate = !json.isNull("creation_date") ? json.getString("creation_date") : null;
				orderNo = !json.isNull("order_no") ? json.getString("order_no") : null;
				orderStatus = !json.isNull("order_status") ? json.getInt("order_status") : 0;
				supplierIcon = !json.isNull("supplier_icon") ? json.getString("supplier_icon") : null;
				customerName = !json.isNull("customer_name") ? json.getString("customer_name") : null;
				category = !json.isNull("category") ? json.getInt("category") : 0;
			} else if (type == 10) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				orderNo = !json.isNull("order_no") ? json.getString("order_no") : null;
			} else if (type == 11) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				creationDate = !json.isNull("creation_date") ? json.getString("creation_date") : null;
				orderNo = !json.isNull("order_no") ? json.getString("order_no") : null;
				orderStatus = !json.isNull("order_status") ? json.getInt("order_status") : 0;
				supplierIcon = !json.isNull("supplier_icon") ? json.getString("supplier_icon") : null;
				supplierName = !json.isNull("supplier_name") ? json.getString("supplier_name") : null;
				totalPrice = !json.isNull("total_price") ? json.getLong("total_price") : 0;
				currency = !json.isNull("currency") ? json.getString("currency") : null;
			} else if (type == 12) {
				uniqueId = !json.isNull("unique_id") ? json.getString("unique_id") : null;
				creationDate = !json.isNull("creation_date") ? json.getString("creation_date") : null;
				orderNo = !json.isNull("order_no") ? json.getString("order_no") : null;
				orderStatus = !json.isNull("order_status") ? json.getInt("order_status") : 0;
				supplierIcon = !json.isNull("supplier_icon") ? json.getString("supplier_icon") : null;
				supplierName = !json.isNull("supplier_name") ? json.getString("supplier_name") : null;
				totalPrice = !json.isNull("total_price") ? json.getLong("total_price") : 0;
				currency = !json.isNull("currency") ? json.getString("currency") : null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
