/*
 * Static toolbox shared across the app: request codes, intent-extra keys and server addresses are
 * built as string fields, and helper methods theme views, format order states and times, scale,
 * encode and save bitmaps. Enums pair tab titles with fragment instances, and category names with
 * numeric codes. The URL fields are computed in declaration order when the class loads, starting
 * from baseUrl and mobiBaseUrl, so each base must stay declared above the fields that use it. The
 * theming helpers read a fresh SessionPrefs on each call and resolve palette entries through
 * ThemeColor. formatDateTime depends on adjustDateToLocal, and saveImageToGallery depends on
 * checkStoragePermission and scanMediaFile.
 */
package com.telrolia.mubeng.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.account.AccountDiscussionFragment;
import com.telrolia.mubeng.account.AccountProfileFragment;
import com.telrolia.mubeng.account.ChangePasswordFragment;
import com.telrolia.mubeng.account.MyUserAddressFragment;
import com.telrolia.mubeng.account.OrderListFragment;
import com.telrolia.mubeng.driver.DriverHistoryFragment;
import com.telrolia.mubeng.driver.DriverRegisterFragment;
import com.telrolia.mubeng.driver.DriverWaitingFragment;
import com.telrolia.mubeng.search.SearchProductFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so callers use AppHelper directly without creating an instance, and any
 * field written by one caller is seen by all others in the process.
 */
public class AppHelper {

    /**
     * Keys and the string form of a true flag. These fields, like the other public static fields
     * here, are not final, so reassigning one changes it for every later reader.
     */
    public static String firebaseTypeKey = "firebase_type";
    public static String trueValue = "1";

    /**
     * If this is read the way getThemeColor reads the stored layout colour, as an index into
     * ThemeColor.values(), then 1 selects BLUE. The index must stay within 0 to 4 while ThemeColor
     * has five constants.
     */
    public static int defaultThemeIndex = 1;

    /**
     * Request codes sent with activity or permission requests. All fourteen listed values are
     * distinct, so a result handler can tell which request answered. checkStoragePermission sends
     * the literal 1 instead of requestCodeStorage, so its answer arrives under that code.
     */
    public static int requestCodeImage = 130;

    /**
     * Filled with String.format from four values in order: origin latitude, origin longitude,
     * destination latitude, destination longitude. For example, origin (1.5, 2.5) and destination
     * (3.5, 4.5) give origin=1.5,2.5 and destination=3.5,4.5 in the query.
     */
    public static String directionsUrlFormat = "https://www.google.com/maps/dir/?api=1&origin=%s,%s&destination=%s,%s";
    /**
     * Regular expression for an order number: the letters JJ followed by at least seven digits.
     * JJ1234567 matches and JJ123456 does not. The backslash is doubled only because this is a
     * Java string literal.
     */
    public static String orderNumberPattern = "JJ\\d{7,}";

    /**
     * Used only as a prefix for the selected...Key names below, so that each of those keys starts
     * with the app's package name.
     */
    private static String packageName = "com.telrolia.mubeng";
    /**
     * Read once, when the class first loads. Setting the mubeng.baseUrl system property later has
     * no effect, because every derived API address below was already built from the value read
     * here.
     */
    private static String baseUrl = System.getProperty("mubeng.baseUrl", "https://www.shop-api.example/");
    /**
     * Base for the pcy, trm and forgot-password addresses, which therefore do not follow a change
     * of baseUrl.
     */
    private static String mobiBaseUrl = "https://shop-links.example/";
    public static int requestCodeCamera = 131;
    public static int requestCodeGallery = 140;
    public static int requestCodeCrop = 141;
    public static int requestCodeLocation = 150;
    public static int requestCodeContacts = 153;
    public static int requestCodeStorage = 170;
    public static int requestCodePayment = 200;
    public static int requestCodeLogin = 215;
    public static int requestCodeOrder = 220;
    public static int requestCodeReview = 221;
    public static int requestCodeChat = 222;
    public static int requestCodeAddress = 230;
    public static int requestCodeDiscussion = 231;

    /**
     * Fixed key and status strings. responseKey and errorStatusKey are upper-case while the others
     * are lower-case, so any string compared against them must match that case exactly.
     */
    public static String messageKey = "message";
    public static String errorKey = "error";
    public static String errorMessageKey = "error_msg";
    public static String responseKey = "RESPONSE";
    public static String errorStatusKey = "ERROR";

    /**
     * Short key names for language, app uid, token and crop image values. Unlike the keys further
     * down, they carry no package prefix.
     */
    public static String languageKey = "hl";
    public static String appUidKey = "appuid";
    public static String tokenKey = "token";
    public static String cropImageKey = "crop_image";

    //broadcast action
    public static String messageBroadcastAction = "message_broadcast";

    /**
     * pngExtension is compared with equals in encodeBitmapBase64 and saveImageToGallery, so only
     * the exact lower-case png selects PNG output; "PNG" or "image.PNG" falls through to JPEG.
     * appSlug is used to name the reference image file.
     */
    public static String appSlug = "jgjk";
    public static String pngExtension = "png";

    /**
     * Each key is packageName plus a suffix, so searchQueryKey becomes
     * com.telrolia.mubeng.search_query. Sender and receiver must use the same field so that the
     * strings match.
     */
    public static String selectedAppViewIdKey = packageName + ".selected_app_view_id";
    public static String selectedDiscussionViewIdKey = packageName + ".selected_discussion_view_id";
    public static String selectedMessageFromViewIdKey = packageName + ".selected_message_from_view_id";
    public static String selectedMessageFromTypeKey = packageName + ".selected_message_from_type";
    public static String selectedMessageToViewIdKey = packageName + ".selected_message_to_view_id";
    public static String selectedMessageToTypeKey = packageName + ".selected_message_to_type";
    public static String selectedMessageContentKey = packageName + ".selected_message_content";
    public static String selectedOrderIdKey = packageName + ".selected_order_id";
    public static String driverFlagKey = packageName + ".driver_flag";
    public static String selectedListOriginProvinceKey = packageName + ".selected_list_origin_province";
    public static String selectedListOriginCityKey = packageName + ".selected_list_origin_city";
    public static String selectedListOriginDistrictKey = packageName + ".selected_list_origin_district";
    public static String selectedListOriginNameDistrictKey = packageName + ".selected_list_origin_name_district";
    public static String selectedListViewIdKey = packageName + ".selected_list_view_id";
    public static String selectedListCourrierFlagKey = packageName + ".selected_list_courrier_flag";
    public static String selectedAppCodenameKey = packageName + ".selected_app_codename";
    public static String selectedListNumberIdKey = packageName + ".selected_list_number_id";
    public static String searchQueryKey = packageName + ".search_query";

    //url
    private static String apiUrl = baseUrl + "api/";
    /**
     * Each of these is mobiBaseUrl followed by a short path segment, used as it stands.
     */
    public static String pcyUrl = mobiBaseUrl + "pcy";
    public static String trmUrl = mobiBaseUrl + "trm";
    /**
     * These image bases end in a slash, so a file name or id can be appended directly to form the
     * full image address.
     */
    public static String userPhotoUrl = apiUrl + "userphoto/";
    public static String appIconUrl = apiUrl + "appicon/";
    public static String appSplashUrl = apiUrl + "appsplash/";
    public static String appSliderUrl = apiUrl + "appslider/";
    /**
     * A complete file address rather than a base: the reference path, then appSlug, a dot and
     * pngExtension, which gives a file name ending in .png.
     */
    public static String referenceImageUrl = apiUrl + "reference/" + AppHelper.appSlug + "." + AppHelper.pngExtension;
    public static String compIconUrl = apiUrl + "compicon/";
    public static String compBackgroundUrl = apiUrl + "compbackground/";
    public static String listImageUrl = apiUrl + "listimage/";
    public static String reviewImageUrl = apiUrl + "reviewimage/";

    /**
     * Second base for the server scripts. The fields below join it with a group folder and a
     * script name, so one change to baseUrl moves every endpoint together.
     */
    private static String apiV3Url = baseUrl + "api/v3/";
    /**
     * Endpoints are grouped by the folder after api/v3/: basic, rajaongkir, myuser, item, message,
     * cart, app, order, account and search. Each field is a full address, ready to use without
     * adding anything.
     */
    public static String registerUrl = apiV3Url + "basic/register.php";
    public static String loginUrl = apiV3Url + "basic/login.php";
    public static String verifyEmailUrl = apiV3Url + "basic/verify_email.php";
    public static String getProvinceUrl = apiV3Url + "rajaongkir/get_province.php";
    public static String getCityUrl = apiV3Url + "rajaongkir/get_city.php";
    public static String getDistrictUrl = apiV3Url + "rajaongkir/get_district.php";
    public static String getExpeditionUrl = apiV3Url + "rajaongkir/get_expedition.php";
    public static String getExpeditionCourrierUrl = apiV3Url + "rajaongkir/get_expedition_courrier.php";
    public static String getExpeditionTypeUrl = apiV3Url + "rajaongkir/get_expedition_type.php";
    public static String viewAddressUrl = apiV3Url + "myuser/view_address.php";
    public static String updateAddressUrl = apiV3Url + "myuser/update_address.php";
    public static String itemViewUrl = apiV3Url + "item/view.php";
    public static String itemViewDriverUrl = apiV3Url + "item/view_driver.php";
    public static String itemViewDirectionUrl = apiV3Url + "item/view_direction.php";
    public static String itemLikeUrl = apiV3Url + "item/like.php";
    public static String addCartUrl = apiV3Url + "item/add_cart.php";
    public static String itemReviewUrl = apiV3Url + "item/review.php";
    public static String messageSendUrl = apiV3Url + "message/send.php";
    public static String messageUploadImageUrl = apiV3Url + "message/upload_image.php";
    public static String messageRemoveUrl = apiV3Url + "message/remove_message.php";
    public static String cartHeaderUrl = apiV3Url + "cart/header.php";
    public static String cartViewUrl = apiV3Url + "cart/view.php";
    public static String cartViewAddressUrl = apiV3Url + "cart/view_address.php";
    public static String cartDeleteUrl = apiV3Url + "cart/delete.php";
    public static String cartCheckoutUrl = apiV3Url + "cart/checkout.php";
    public static String cartPaymentTypeUrl = apiV3Url + "cart/payment_type.php";
    public static String appViewUrl = apiV3Url + "app/view.php";
    public static String appViewDriverUrl = apiV3Url + "app/view_driver.php";
    public static String appViewListUrl = apiV3Url + "app/view_list.php";
    public static String orderCheckoutUrl = apiV3Url + "order/checkout.php";
    public static String orderDriverFindUrl = apiV3Url + "order/driver_find.php";
    public static String itemDiscussionUrl = apiV3Url + "item/discussion.php";
    public static String itemDiscussionAddUrl = apiV3Url + "item/discussion_add.php";
    public static String itemDiscussionChildUrl = apiV3Url + "item/discussion_child.php";
    public static String itemDiscussionChildAddUrl = apiV3Url + "item/discussion_child_add.php";
    public static String messageGetUrl = apiV3Url + "message/get.php";
    public static String orderCheckoutServiceUrl = apiV3Url + "order/checkout_service.php";
    public static String orderViewCheckoutUrl = apiV3Url + "order/view_checkout.php";
    public static String orderViewCheckPaymentUrl = apiV3Url + "order/view_check_payment.php";
    public static String orderViewAcceptedPaymentUrl = apiV3Url + "order/view_accepted_payment.php";
    public static String orderViewDetailUrl = apiV3Url + "order/view_detail.php";
    public static String orderViewDetailDriverUrl = apiV3Url + "order/view_detail_driver.php";
    public static String orderConfirmPaymentUrl = apiV3Url + "order/confirm_payment.php";
    public static String orderViewDetailPaymentUrl = apiV3Url + "order/view_detail_payment.php";
    public static String orderViewTrackUrl = apiV3Url + "order/view_track.php";
    public static String orderReceiveUrl = apiV3Url + "order/receive.php";
    public static String orderCancelUrl = apiV3Url + "order/cancel.php";
    public static String orderConfirmDriverUrl = apiV3Url + "order/confirm_driver.php";
    public static String orderDriverCancelUrl = apiV3Url + "order/driver_cancel.php";
    public static String orderDriverDoneUrl = apiV3Url + "order/driver_done.php";
    public static String orderGiveReviewUrl = apiV3Url + "order/give_review.php";
    public static String orderGiveComplainUrl = apiV3Url + "order/give_complain.php";
    public static String orderUploadReviewImageUrl = apiV3Url + "order/upload_review_image.php";
    public static String orderUploadComplainImageUrl = apiV3Url + "order/upload_complain_image.php";
    public static String orderCheckoutCourrierUrl = apiV3Url + "order/checkout_courrier.php";
    public static String orderCheckoutTopupUrl = apiV3Url + "order/checkout_topup.php";
    public static String orderCheckoutWithdrawUrl = apiV3Url + "order/checkout_withdraw.php";
    public static String accountProfileUrl = apiV3Url + "account/profile.php";
    public static String accountProfileViewUrl = apiV3Url + "account/profile_view.php";
    public static String accountProfileUpdateUrl = apiV3Url + "account/profile_update.php";
    public static String accountPasswordUpdateUrl = apiV3Url + "account/password_update.php";
    public static String accountShoppingViewUrl = apiV3Url + "account/shopping_view.php";
    public static String accountBalanceViewUrl = apiV3Url + "account/balance_view.php";
    public static String accountUploadPhotoUrl = apiV3Url + "account/upload_photo.php";
    public static String accountShipmentViewUrl = apiV3Url + "account/shipment_view.php";
    public static String accountShipmentUpdateUrl = apiV3Url + "account/shipment_update.php";
    public static String accountPasswordViewUrl = apiV3Url + "account/password_view.php";
    public static String accountDiscussionViewUrl = apiV3Url + "account/discussion_view.php";
    public static String accountDriverUpdateUrl = apiV3Url + "account/driver_update.php";
    public static String accountDriverCancelUrl = apiV3Url + "account/driver_cancel.php";
    public static String accountDriverUpdateOrderUrl = apiV3Url + "account/driver_update_order.php";
    public static String accountDriverUpdateLocationUrl = apiV3Url + "account/driver_update_location.php";
    public static String accountDriverViewUrl = apiV3Url + "account/driver_view.php";
    public static String accountDriverWaitingViewUrl = apiV3Url + "account/driver_waiting_view.php";
    public static String accountDriverHistoryViewUrl = apiV3Url + "account/driver_history_view.php";
    public static String firebaseRefreshTokenUrl = apiV3Url + "basic/firebase_refresh_token.php";
    /**
     * Unlike its neighbours, this address is built from mobiBaseUrl rather than apiV3Url and ends
     * in a slash, so it does not move when baseUrl changes.
     */
    public static String forgotPasswordUrl = mobiBaseUrl + "fgt/";
    public static String searchProductAppUrl = apiV3Url + "search/product_app.php";
    public static String openOrderUrl = apiV3Url + "basic/open_order.php";
    public static String locationUpdateOrderUrl = apiV3Url + "basic/location_update_order.php";

    /**
     * helper functions
     */
    public static int darkenColor(int color) {
        // Alpha is kept, and each colour channel is multiplied by 0.8 and rounded. For example,
        // channels (100, 150, 200) become (80, 120, 160), and 255 becomes 204.
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * 0.8f);
        int green = Math.round(Color.green(color) * 0.8f);
        int blue = Math.round(Color.blue(color) * 0.8f);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Resolves the current theme colour as an ARGB int. The stored custom colour is returned only
     * when the custom flag equals 1 and the premium flag is set. In every other case the stored
     * layout index picks a ThemeColor constant by ordinal, and that constant's colour resource is
     * resolved.
     */
    public static int getThemeColor(Context context) {
        SessionPrefs sessionPrefs = new SessionPrefs(context);
        int layoutColor = sessionPrefs.getLayoutColor();
        int customFlag = sessionPrefs.getLayoutColorCustomFlag();
        int customColor = sessionPrefs.getLayoutColorCustom();
        boolean premiumFlag = sessionPrefs.getLayoutPremiumFlag();

        ThemeColor themeColor;

        // The custom colour is returned as it stands, with no resource lookup. The other branches
        // hold a resource id, which must go through ContextCompat.
        if (customFlag == 1) {
            if (premiumFlag) {
                return customColor;
            } else {
                // The layout index must be 0 to 4. Any other stored value makes the array access
                // throw ArrayIndexOutOfBoundsException. With index 2, for example, GREEN is chosen
                // and R.color.app_green is resolved.
                themeColor = ThemeColor.values()[layoutColor];
            }
        } else {
            themeColor = ThemeColor.values()[layoutColor];
        }

        return ContextCompat.getColor(context, themeColor.getColor());
    }

    /**
     * Shrinks the bitmap to fit inside maxWidth by maxHeight while keeping its aspect ratio. It
     * never enlarges: when both limits are already met, the same Bitmap object is returned
     * unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // The smaller of the two ratios is the one that makes both sides fit. For a 2000x1000
        // image with limits 1000x1000, the ratios are 0.5 and 1.0, and 0.5 gives 1000x500.
        double ratio = Math.min((double) maxWidth / (double) width, (double) maxHeight / (double) height);
        if (ratio < 1) {
            // The int cast truncates, so a 333.33-pixel result becomes 333.
            int finalWidth = (int) (width * ratio);
            int finalHeight = (int) (height * ratio);
            bm = Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, true);
        }
        return bm;
    }

    /**
     * Builds new Glide options on each call: R.drawable.loading shows while the image loads, and
     * R.drawable.not_found shows if loading fails.
     */
    public static com.bumptech.glide.request.RequestOptions defaultImageOptions() {
        return new com.bumptech.glide.request.RequestOptions()
                .placeholder(R.drawable.loading)
                .error(R.drawable.not_found);
    }

    /**
     * Maps an order status to its display text. getOrderStatusText, getOrderStatusTitle,
     * getOrderStatusHeader and getOrderStatusDetail share the same nine cases, -4 to 4, and send
     * any other value to a _null resource. A new status therefore needs a case in all four methods
     * to show consistently.
     */
    public static String getOrderStatusText(int status, Context context) {
        String statusText;
        switch (status) {
            case -4:
                statusText = context.getResources().getString(R.string.order_status_customer_not_received);
                break;
            case -3:
                statusText = context.getResources().getString(R.string.order_status_supplier_canceled);
                break;
            case -2:
                statusText = context.getResources().getString(R.string.order_status_customer_canceled);
                break;
            case -1:
                statusText = context.getResources().getString(R.string.order_status_supplier_rejected);
                break;
            case 0:
                statusText = context.getResources().getString(R.string.order_status_waiting_supplier_confirmation);
                break;
            case 1:
                statusText = context.getResources().getString(R.string.order_status_supplier_confirm);
                break;
            case 2:
                statusText = context.getResources().getString(R.string.order_status_customer_confirm);
                break;
            case 3:
                statusText = context.getResources().getString(R.string.order_status_supplier_send);
                break;
            case 4:
                statusText = context.getResources().getString(R.string.order_status_customer_received);
                break;
            default:
                statusText = context.getResources().getString(R.string.order_status_null);
                break;
        }

        return statusText;
    }

    /**
     * Reverse-geocodes a coordinate into the first address line of the first match, in the
     * device's default locale. The Geocoder call runs on the calling thread.
     */
    public static String getAddressFromLocation(Activity activity, double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

        try {
            // Only one result is requested, because only the first address line is used.
            List<Address> listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (listAddresses != null && listAddresses.size() > 0) {
                return listAddresses.get(0).getAddressLine(0);
            }
            // Null means that no address was found. The IOException path below also returns null,
            // but it additionally shows the exception message in a toast, so callers must handle
            // null either way.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Compresses the bitmap at quality 100 and returns the bytes as Base64 text. Android's
     * Base64.DEFAULT flag wraps lines, so the result contains newline characters.
     */
    public static String encodeBitmapBase64(Bitmap bitmap, String extension) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // Only an extension equal to pngExtension gives PNG. Anything else, including an empty
        // string, gives JPEG. PNG is lossless, so the quality value only affects the JPEG case.
        bitmap.compress(extension.equals(AppHelper.pngExtension) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Shifts a time by the difference between the device's standard offset and seven hours, so a
     * value meant as UTC+7 reads as device local time. getRawOffset leaves out daylight saving.
     */
    public static Date adjustDateToLocal(Date date) {
        int timeZoneOffset = TimeZone.getDefault().getRawOffset();
        // The conversion truncates to whole hours. A +9:00 zone gives 9 and a shift of +2, so
        // 10:00 becomes 12:00. A UTC zone gives 0 and a shift of -7, so 10:00 becomes 03:00. A
        // +5:30 zone gives 5, so its half hour is not applied.
        long hours = TimeUnit.HOURS.convert(timeZoneOffset, TimeUnit.MILLISECONDS);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hourShift = (int) hours - 7; //shift from UTC+7 to the local time zone
        calendar.add(Calendar.HOUR, hourShift);
        return calendar.getTime();
    }

    /**
     * Rebuilds the rating row as five star images. Stars numbered up to ratingValue are filled and
     * the rest are transparent, so a value of 0 or below shows five empty stars and 5 or above
     * shows five full ones.
     */
    public static void showRatingStars(Activity activity, LinearLayout linearLayout, int ratingValue) {
        //set rating stars
        linearLayout.removeAllViews();

        // Sizes come from dimension resources, converted to pixels for the current screen, so the
        // stars scale with density.
        int itemViewRatingStarWidth = activity.getResources().getDimensionPixelSize(R.dimen.item_view_rating_star_width);
        int itemViewRatingStarHeight = activity.getResources().getDimensionPixelSize(R.dimen.item_view_rating_star_height);
        int itemViewRatingStarMarginEnd = activity.getResources().getDimensionPixelSize(R.dimen.item_view_rating_star_margin_end);

        // One LayoutParams object is shared by all five stars. They get the same size and the same
        // end margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemViewRatingStarWidth, itemViewRatingStarHeight);
        layoutParams.setMargins(0, 0, itemViewRatingStarMarginEnd, 0);
        ImageView imageViewStar;
        for (int i = 1; i <= 5; i++) {
            imageViewStar = new ImageView(activity);
            imageViewStar.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageViewStar.setLayoutParams(layoutParams);
            imageViewStar.setImageResource(i <= ratingValue ? R.drawable.star : R.drawable.star_transparant);
            linearLayout.addView(imageViewStar);
        }
    }

    /**
     * Sends the media-scanner broadcast for one file path, so gallery apps index a file that was
     * written directly to storage.
     */
    private static void scanMediaFile(Context context, String path) {
        //show photo on gallery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Writes the bitmap under the public Pictures folder, in a subfolder named after the app, and
     * ends with a toast showing success or one of two failure messages. A file with the same name
     * in that folder is replaced, because FileOutputStream truncates an existing file.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap, String fileName) {
        String outputFileName = fileName;

        boolean isSaved;
        // Starts as the generic failure message. It is changed to the permission message when
        // permission is missing, and to the success message only after a successful write.
        int outputMessage = R.string.list_download_failed;
        // The subfolder name is the app name with each run of whitespace turned into one
        // underscore, then upper-cased. For example, My  Shop becomes MY_SHOP.
        File outputStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + context.getString(R.string.app_name).replaceAll("\\s+", "_").toUpperCase());

        // When permission is missing, checkStoragePermission starts the system request and returns
        // false at once. This call then fails with the permission message, and the user has to
        // save again after granting.
        if (checkStoragePermission(context)) {
            if (!outputStorage.exists()) {
                // mkdirs returns false if the folder could not be created. The write is then
                // skipped and the generic failure toast is shown.
                isSaved = outputStorage.mkdirs();
            } else {
                isSaved = true;
            }
        } else {
            isSaved = false;
            outputMessage = R.string.list_download_failed_permission;
        }

        if (isSaved) {
            File file = new File(outputStorage, outputFileName);
            String filePath = file.getAbsolutePath();

            try {
                FileOutputStream stream = new FileOutputStream(file);
                // This holds the index of the last '.'. A value of 0 (a
                // leading-dot name) or -1 (no dot) leaves the extension empty, which gives JPEG
                // output.
                int dotIndex = fileName.lastIndexOf('.');
                String extension = "";
                // The part after the last dot decides the format: photo.png gives PNG, and
                // photo.jpg gives JPEG.
                if (dotIndex > 0) {
                    extension = fileName.substring(dotIndex + 1);
                }
                // compress returns false when it cannot encode. That result becomes isSaved, so a
                // failed encode also skips the media scan and reports failure.
                isSaved = bitmap.compress(extension.equals(AppHelper.pngExtension) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
                isSaved = false;
            }

            // Only when the write above succeeded is the media scanner notified, so the file
            // appears in gallery apps without a rescan, and success reported.
            if (isSaved) {
                scanMediaFile(context, filePath);
                outputMessage = R.string.list_download_success;
            }
        }

        // A toast is shown on every path, so the user always gets one of the three outcomes.
        Toast.makeText(context, context.getString(outputMessage), Toast.LENGTH_LONG).show();
    }

    /**
     * Paints the view's background in the theme colour. For a TextView with opacity enabled, it
     * also sets the text colour from getOpacity through setThemedTextAlpha.
     */
    public static void setThemedBackground(Context context, View view) {
        view.setBackgroundColor(getThemeColor(context));
        if (view instanceof TextView) {
            if (new SessionPrefs(context).isOpacityEnabled()) {
                setThemedTextAlpha(context, (TextView) view);
            }
        }
    }

    /**
     * Tints a checkbox- or radio-style button: black when disabled, theme colour when enabled.
     * Before API 21 the button is left unchanged.
     */
    public static void setButtonThemeTint(Context context, CompoundButton compoundButton) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The first state set that matches is used. A disabled view matches the first entry,
            // which requires state_enabled to be off, and an enabled view matches the second.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled}, //disabled
                            new int[]{android.R.attr.state_enabled} //enabled
                    },
                    new int[]{
                            Color.BLACK //disabled
                            , getThemeColor(context) //enabled
                    }
            );
            compoundButton.setButtonTintList(colorStateList);
            compoundButton.invalidate();
        }
    }

    /**
     * Sets the text to the theme colour. When opacity is enabled, it also sets the background from
     * getOpacity through setAlphaBackground.
     */
    public static void setThemedTextColor(Context context, TextView textView) {
        textView.setTextColor(getThemeColor(context));
        SessionPrefs sessionPrefs = new SessionPrefs(context);
        if (sessionPrefs.isOpacityEnabled()) {
            setAlphaBackground(context, textView);
        }
    }

    /**
     * Returns true only when there is an active network and it reports connected. No active
     * network gives null, which counts as offline.
     */
    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Null gives false. Otherwise Patterns.WEB_URL must match the whole sequence, so a URL
     * embedded inside other text does not pass.
     */
    public static final boolean isValidUrl(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.WEB_URL.matcher(target).matches();
        }
    }

    /**
     * Returns true when Integer.parseInt accepts the text as a base-10 int. "42", "-7" and "+5"
     * pass. "1.5", an empty string, null and "2147483648", which exceeds the int range, all return
     * false.
     */
    public static boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Integer arithmetic that multiplies before dividing, so precision is kept until the final
     * step. 50 gives 12750 / 100 = 127, and 100 gives 255. The input is not clamped, so 200 gives
     * 510.
     */
    public static int percentToAlpha(int percent) {
        return 255 * percent / 100;
    }

    /**
     * Returns the stored font-colour value for premium layouts, and -1 otherwise. Callers pass the
     * result to setTextColor or setBackgroundColor, where -1 is the ARGB int 0xFFFFFFFF, which is
     * opaque white.
     */
    public static int getOpacity(Context context) {
        SessionPrefs sessionPrefs = new SessionPrefs(context);
        int opacity = sessionPrefs.getLayoutColorFont();
        boolean premiumFlag = sessionPrefs.getLayoutPremiumFlag();

        if (premiumFlag) {
            return opacity;
        } else {
            return -1;
        }
    }

    /**
     * Same placeholder and error images as defaultImageOptions, plus center cropping, so the image
     * fills its view and any overflow is cut off.
     */
    public static com.bumptech.glide.request.RequestOptions centerCropImageOptions() {
        return new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.loading)
                .error(R.drawable.not_found);
    }

    /**
     * Title form of the status. It uses the same nine cases as getOrderStatusText and has its own
     * default resource for any other value.
     */
    public static String getOrderStatusTitle(int status, Context context) {
        String statusTitle;
        switch (status) {
            case -4:
                statusTitle = context.getResources().getString(R.string.order_status_title_customer_not_received);
                break;
            case -3:
                statusTitle = context.getResources().getString(R.string.order_status_title_supplier_canceled);
                break;
            case -2:
                statusTitle = context.getResources().getString(R.string.order_status_title_customer_canceled);
                break;
            case -1:
                statusTitle = context.getResources().getString(R.string.order_status_title_supplier_rejected);
                break;
            case 0:
                statusTitle = context.getResources().getString(R.string.order_status_title_waiting_supplier_confirmation);
                break;
            case 1:
                statusTitle = context.getResources().getString(R.string.order_status_title_supplier_confirm);
                break;
            case 2:
                statusTitle = context.getResources().getString(R.string.order_status_title_customer_confirm);
                break;
            case 3:
                statusTitle = context.getResources().getString(R.string.order_status_title_supplier_send);
                break;
            case 4:
                statusTitle = context.getResources().getString(R.string.order_status_title_customer_received);
                break;
            default:
                statusTitle = context.getResources().getString(R.string.order_status_title_null);
                break;
        }
        return statusTitle;
    }

    /**
     * Turns a server time string such as 10:15:00 on some day into a short label. If the shifted
     * time falls on today's date, the label is HH:mm. Otherwise it is MM/dd. A string that cannot
     * be parsed is returned unchanged.
     */
    public static String formatDateTime(String dateTimeString) {
        // This parser uses the device's default time zone. adjustDateToLocal then applies its
        // whole-hour shift to the parsed instant.
        SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = null;
        try {
            date = sdfFormat.parse(dateTimeString);
        } catch (ParseException e) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", e);
            // Shown as sent, since there is no date to shift or format.
            return dateTimeString;
        }

        // With the device at UTC+7 the shift is 0, so a parse of 10:15 today prints as 10:15. With
        // the device at UTC+8, the same input prints as 11:15.
        Date localTime = AppHelper.adjustDateToLocal(date);
        long localTimeMillis = localTime.getTime();
        long timeInMilliSeconds = System.currentTimeMillis();
        Date dateNow = new Date(timeInMilliSeconds);


        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat simpleMonthDateFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());

        // Comparing both times as yyyyMMdd strings checks year, month and day together. A time
        // with today's month and day but an earlier year still counts as a different day and shows
        // as MM/dd.
        String dateNowString = simpleDateFormat.format(dateNow);
        String localDateString = simpleDateFormat.format(localTime);

        return dateNowString.equals(localDateString) ? simpleTimeFormat.format(localTimeMillis) : simpleMonthDateFormat.format(localTimeMillis);
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. If nothing has focus,
     * there is no token and the call does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Applies the theme colour as the view's background tint on API 21 and above, through a single
     * enabled-state entry. Before API 21 the view is left as it is.
     */
    public static void setThemedBackgroundTint(Context context, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_enabled} //enabled
                    },
                    new int[]{
                            getThemeColor(context) //enabled
                    }
            );
            view.setBackgroundTintList(colorStateList);
            view.invalidate();
        }
    }

    /**
     * The value set here is the getOpacity result, so the text takes the stored premium value, or
     * opaque white when the layout is not premium.
     */
    public static void setThemedTextAlpha(Context context, TextView textView) {
        textView.setTextColor(getOpacity(context));
    }

    /**
     * Header form of the status, using the same nine cases and its own default resource.
     */
    public static String getOrderStatusHeader(int status, Context context) {
        String statusHeader;
        switch (status) {
            case -4:
                statusHeader = context.getResources().getString(R.string.order_status_header_customer_not_received);
                break;
            case -3:
                statusHeader = context.getResources().getString(R.string.order_status_header_supplier_canceled);
                break;
            case -2:
                statusHeader = context.getResources().getString(R.string.order_status_header_customer_canceled);
                break;
            case -1:
                statusHeader = context.getResources().getString(R.string.order_status_header_supplier_rejected);
                break;
            case 0:
                statusHeader = context.getResources().getString(R.string.order_status_header_waiting_supplier_confirmation);
                break;
            case 1:
                statusHeader = context.getResources().getString(R.string.order_status_header_supplier_confirm);
                break;
            case 2:
                statusHeader = context.getResources().getString(R.string.order_status_header_customer_confirm);
                break;
            case 3:
                statusHeader = context.getResources().getString(R.string.order_status_header_supplier_send);
                break;
            case 4:
                statusHeader = context.getResources().getString(R.string.order_status_header_customer_received);
                break;
            default:
                statusHeader = context.getResources().getString(R.string.order_status_header_null);
                break;
        }
        return statusHeader;
    }

    /**
     * Puts the getOpacity result on the background, so the background becomes opaque white when
     * the layout is not premium.
     */
    public static void setAlphaBackground(Context context, View view) {
        view.setBackgroundColor(getOpacity(context));
    }

    /**
     * On API 23 and above, returns true only if write-storage permission is already granted.
     * Otherwise it starts the system request and returns false without waiting for the answer.
     * Below API 23, permissions are granted at install time, so it returns true.
     */
    public static boolean checkStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // The context must be an Activity. Any other context makes this cast throw
                // ClassCastException. The answer arrives with request code 1.
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Detail form of the status, using the same nine cases and its own default resource.
     */
    public static String getOrderStatusDetail(int status, Context context) {
        String statusDetail;
        switch (status) {
            case -4:
                statusDetail = context.getResources().getString(R.string.order_status_detail_customer_not_received);
                break;
            case -3:
                statusDetail = context.getResources().getString(R.string.order_status_detail_supplier_canceled);
                break;
            case -2:
                statusDetail = context.getResources().getString(R.string.order_status_detail_customer_canceled);
                break;
            case -1:
                statusDetail = context.getResources().getString(R.string.order_status_detail_supplier_rejected);
                break;
            case 0:
                statusDetail = context.getResources().getString(R.string.order_status_detail_waiting_supplier_confirmation);
                break;
            case 1:
                statusDetail = context.getResources().getString(R.string.order_status_detail_supplier_confirm);
                break;
            case 2:
                statusDetail = context.getResources().getString(R.string.order_status_detail_customer_confirm);
                break;
            case 3:
                statusDetail = context.getResources().getString(R.string.order_status_detail_supplier_send);
                break;
            case 4:
                statusDetail = context.getResources().getString(R.string.order_status_detail_customer_received);
                break;
            default:
                statusDetail = context.getResources().getString(R.string.order_status_detail_null);
                break;
        }
        return statusDetail;
    }

    /**
     * enums
     */
    public enum SearchSortTab {
        /**
         * Each constant builds its fragment once, when the enum class is first used, and
         * getFragment returns that same instance every time. The argument passed to newInstance, 0
         * to 3, equals the constant's ordinal.
         */
        POPULAR(R.string.menu_tab_search_popular, SearchProductFragment.newInstance(0))
        , LATEST(R.string.menu_tab_search_latest, SearchProductFragment.newInstance(1))
        , CHEAPEST(R.string.menu_tab_search_cheapest, SearchProductFragment.newInstance(2))
        , MOST_EXPENSIVE(R.string.menu_tab_search_most_expensive, SearchProductFragment.newInstance(3));

        private int nameResId;
        private Fragment fragment;

        SearchSortTab(int nameResId, Fragment fragment) {
            this.nameResId = nameResId;
            this.fragment = fragment;
        }

        public int getNameResId() {
            return this.nameResId;
        }

        public Fragment getFragment() {
            return this.fragment;
        }
    }

    /**
     * Pairs each category's name resource with its numeric code. Codes rise in declaration order
     * from 55 to 197 but do not follow ordinal + 55 throughout: HEALTH_OTHER has ordinal 37 and
     * code 93. Map a code back to a constant by comparing getCode, not by ordinal.
     */
    public enum ProductCategory {
        FASHION_WOMEN_TOPS(R.string.ca_fashion_women_tops, 55)
        , FASHION_WOMEN_PANTS(R.string.ca_fashion_women_pants, 56)
        , FASHION_WOMEN_DRESS(R.string.ca_fashion_women_dress, 57)
        , FASHION_WOMEN_OVERALL(R.string.ca_fashion_women_overall, 58)
        , FASHION_WOMEN_BAG(R.string.ca_fashion_women_bag, 59)
        , FASHION_WOMEN_SHOES(R.string.ca_fashion_women_shoes, 60)
        , FASHION_WOMEN_WATCHES(R.string.ca_fashion_women_watches, 61)
        , FASHION_WOMEN_GLASSES(R.string.ca_fashion_women_glasses, 62)
        , FASHION_WOMEN_ACCESSORIES(R.string.ca_fashion_women_accessories, 63)
        , FASHION_WOMEN_BATIK(R.string.ca_fashion_women_batik, 64)
        , FASHION_WOMEN_MUSLIM(R.string.ca_fashion_women_muslim, 65)
        , FASHION_WOMEN_MATERNITY(R.string.ca_fashion_women_maternity, 66)
        , FASHION_WOMEN_SPORTS(R.string.ca_fashion_women_sports, 67)
        , FASHION_WOMEN_UNDERWEAR(R.string.ca_fashion_women_underwear, 68)
        , FASHION_MEN_TOPS(R.string.ca_fashion_men_tops, 69)
        , FASHION_MEN_PANTS(R.string.ca_fashion_men_pants, 70)
        , FASHION_MEN_FORMAL(R.string.ca_fashion_men_formal, 71)
        , FASHION_MEN_BAG(R.string.ca_fashion_men_bag, 72)
        , FASHION_MEN_SHOES(R.string.ca_fashion_men_shoes, 73)
        , FASHION_MEN_WATCHES(R.string.ca_fashion_men_watches, 74)
        , FASHION_MEN_GLASSES(R.string.ca_fashion_men_glasses, 75)
        , FASHION_MEN_ACCESSORIES(R.string.ca_fashion_men_accessories, 76)
        , FASHION_MEN_BATIK(R.string.ca_fashion_men_batik, 77)
        , FASHION_MEN_MUSLIM(R.string.ca_fashion_men_muslim, 78)
        , FASHION_MEN_SPORTS(R.string.ca_fashion_men_sports, 79)
        , FASHION_MEN_UNDERWEAR(R.string.ca_fashion_men_underwear, 80)
        , BEAUTY_MAKE_UP(R.string.ca_beauty_make_up, 81)
        , BEAUTY_FACIAL_CARE(R.string.ca_beauty_facial_care, 82)
        , BEAUTY_BODY_CARE(R.string.ca_beauty_body_care, 83)
        , BEAUTY_HAIR_CARE(R.string.ca_beauty_hair_care, 84)
        , BEAUTY_NAIL_CARE(R.string.ca_beauty_nail_care, 85)
        , BEAUTY_MEN_CARE(R.string.ca_beauty_men_care, 86)
        , BEAUTY_PERFUME(R.string.ca_beauty_perfume, 87)
        , HEALTH_MEDICINE(R.string.ca_health_medicine, 88)
        , HEALTH_VITAMIN(R.string.ca_health_vitamin, 89)
        , HEALTH_DIET(R.string.ca_health_diet, 90)
        , HEALTH_MEDICAL(R.string.ca_health_medical, 91)
        , HEALTH_OTHER(R.string.ca_health_other, 93)
        , HANDPHONE_SMARTPHONE(R.string.ca_handphone_smartphone, 94)
        , HANDPHONE_PHONE(R.string.ca_handphone_phone, 95)
        , HANDPHONE_ACCESSORIES(R.string.ca_handphone_accessories, 96)
        , HANDPHONE_TABLET(R.string.ca_handphone_tablet, 97)
        , HANDPHONE_BATTERIES(R.string.ca_handphone_batteries, 98)
        , HANDPHONE_CHARGER(R.string.ca_handphone_charger, 99)
        , HANDPHONE_POWER_BANK(R.string.ca_handphone_power_bank, 100)
        , COMPUTER_COMPUTER(R.string.ca_computer_computer, 101)
        , COMPUTER_LAPTOP(R.string.ca_computer_laptop, 102)
        , COMPUTER_COMPONENT(R.string.ca_computer_component, 103)
        , COMPUTER_ACCESSORIES(R.string.ca_computer_accessories, 104)
        , COMPUTER_NETWORK(R.string.ca_computer_network, 105)
        , COMPUTER_PRINTER(R.string.ca_computer_printer, 106)
        , COMPUTER_PRINTER_INK(R.string.ca_computer_printer_ink, 107)
        , COMPUTER_FAX(R.string.ca_computer_fax, 108)
        , COMPUTER_PROJECTOR(R.string.ca_computer_projector, 109)
        , COMPUTER_MODEM(R.string.ca_computer_modem, 110)
        , COMPUTER_HARDISK(R.string.ca_computer_hardisk, 111)
        , COMPUTER_SOFTWARE(R.string.ca_computer_software, 112)
        , CAMERA_ANALOG(R.string.ca_camera_analog, 113)
        , CAMERA_DIGITAL(R.string.ca_camera_digital, 114)
        , CAMERA_INSTANT(R.string.ca_camera_instant, 115)
        , CAMERA_VIDEO(R.string.ca_camera_video, 116)
        , CAMERA_LENS(R.string.ca_camera_lens, 117)
        , CAMERA_FLASH(R.string.ca_camera_flash, 118)
        , CAMERA_BATTERIES(R.string.ca_camera_batteries, 119)
        , CAMERA_ACCESSORIES(R.string.ca_camera_accessories, 120)
        , CAMERA_BAG(R.string.ca_camera_bag, 121)
        , ELECTRONICS_TV(R.string.ca_electronics_tv, 122)
        , ELECTRONICS_AUDIO_VIDEO(R.string.ca_electronics_audio_video, 123)
        , ELECTRONICS_LAUNDRY(R.string.ca_electronics_laundry, 124)
        , ELECTRONICS_FREEZER(R.string.ca_electronics_freezer, 125)
        , ELECTRONICS_AC(R.string.ca_electronics_ac, 126)
        , ELECTRONICS_KITCHEN(R.string.ca_electronics_kitchen, 127)
        , ELECTRONICS_OTHER(R.string.ca_electronics_other, 128)
        , BABY_AND_KIDS_BOY_CLOTHES(R.string.ca_baby_and_kids_boy_clothes, 129)
        , BABY_AND_KIDS_GIRL_CLOTHES(R.string.ca_baby_and_kids_girl_clothes, 130)
        , BABY_AND_KIDS_BABY_CLOTHES(R.string.ca_baby_and_kids_baby_clothes, 131)
        , BABY_AND_KIDS_BOY_SHOES(R.string.ca_baby_and_kids_boy_shoes, 132)
        , BABY_AND_KIDS_GIRL_SHOES(R.string.ca_baby_and_kids_girl_shoes, 133)
        , BABY_AND_KIDS_BABY_SHOES(R.string.ca_baby_and_kids_baby_shoes, 134)
        , BABY_AND_KIDS_BOY_ACCESSORIES(R.string.ca_baby_and_kids_boy_accessories, 135)
        , BABY_AND_KIDS_GIRL_ACCESSORIES(R.string.ca_baby_and_kids_girl_accessories, 136)
        , BABY_AND_KIDS_TOOLS(R.string.ca_baby_and_kids_tools, 137)
        , BABY_AND_KIDS_BABY_CARE(R.string.ca_baby_and_kids_baby_care, 138)
        , BABY_AND_KIDS_TOYS(R.string.ca_baby_and_kids_toys, 139)
        , BABY_AND_KIDS_DIAPER(R.string.ca_baby_and_kids_diaper, 140)
        , FOOD_AND_DRINK_FAST_FOOD(R.string.ca_food_and_drink_fast_food, 141)
        , FOOD_AND_DRINK_CANNED(R.string.ca_food_and_drink_canned, 142)
        , FOOD_AND_DRINK_SNACK(R.string.ca_food_and_drink_snack, 143)
        , FOOD_AND_DRINK_DRINK(R.string.ca_food_and_drink_drink, 144)
        , FOOD_AND_DRINK_ADULT_MILK(R.string.ca_food_and_drink_adult_milk, 145)
        , FOOD_AND_DRINK_CHILDREN_MILK(R.string.ca_food_and_drink_children_milk, 146)
        , FOOD_AND_DRINK_COFFE_TEA(R.string.ca_food_and_drink_coffe_tea, 147)
        , FOOD_AND_DRINK_FAST_DRINK(R.string.ca_food_and_drink_fast_drink, 148)
        , FOOD_AND_DRINK_INGREDIENTS(R.string.ca_food_and_drink_ingredients, 149)
        , FOOD_AND_DRINK_SEASONING(R.string.ca_food_and_drink_seasoning, 150)
        , FOOD_AND_DRINK_COMPLEMENTARY(R.string.ca_food_and_drink_complementary, 151)
        , HOME_FURNITURE(R.string.ca_home_furniture, 152)
        , HOME_HOME_CARE(R.string.ca_home_home_care, 153)
        , HOME_TOOLS(R.string.ca_home_tools, 154)
        , HOME_BED(R.string.ca_home_bed, 155)
        , HOME_BATH(R.string.ca_home_bath, 156)
        , HOME_KITCHEN(R.string.ca_home_kitchen, 157)
        , HOME_DINING(R.string.ca_home_dining, 158)
        , HOME_GARDEN(R.string.ca_home_garden, 159)
        , HOME_DECORATION(R.string.ca_home_decoration, 161)
        , SPORT_FITNESS(R.string.ca_sport_fitness, 162)
        , SPORT_TOOLS(R.string.ca_sport_tools, 163)
        , SPORT_ACCESSORIES(R.string.ca_sport_accessories, 164)
        , AUTOMOTIVE_CAR(R.string.ca_automotive_car, 165)
        , AUTOMOTIVE_MOTORCYCLE(R.string.ca_automotive_motorcycle, 166)
        , AUTOMOTIVE_OIL(R.string.ca_automotive_oil, 167)
        , AUTOMOTIVE_MAINTENANCE(R.string.ca_automotive_maintenance, 168)
        , AUTOMOTIVE_CAR_ACCESSORIES(R.string.ca_automotive_car_accessories, 169)
        , AUTOMOTIVE_MOTORCYCLE_ACCESSORIES(R.string.ca_automotive_motorcycle_accessories, 170)
        , AUTOMOTIVE_WHEEL(R.string.ca_automotive_wheel, 171)
        , OFFICE_AND_STATIONARY_STATIONARY(R.string.ca_office_and_stationary_stationary, 172)
        , OFFICE_AND_STATIONARY_DRAWING(R.string.ca_office_and_stationary_drawing, 173)
        , OFFICE_AND_STATIONARY_PAPER(R.string.ca_office_and_stationary_paper, 174)
        , OFFICE_AND_STATIONARY_MAILING(R.string.ca_office_and_stationary_mailing, 175)
        , OFFICE_AND_STATIONARY_MAP(R.string.ca_office_and_stationary_map, 176)
        , OFFICE_AND_STATIONARY_OFFICE(R.string.ca_office_and_stationary_office, 177)
        , HOBBY_BOOK(R.string.ca_hobby_book, 178)
        , HOBBY_MUSIC(R.string.ca_hobby_music, 179)
        , HOBBY_GAME(R.string.ca_hobby_game, 180)
        , HOBBY_COLLECTION(R.string.ca_hobby_collection, 181)
        , HOBBY_TOYS(R.string.ca_hobby_toys, 182)
        , HOBBY_PET(R.string.ca_hobby_pet, 183)
        , HOBBY_OTHER(R.string.ca_hobby_other, 184)
        , SERVICE_RESTAURANT(R.string.ca_service_restaurant, 185)
        , SERVICE_HOTEL(R.string.ca_service_hotel, 186)
        , SERVICE_REPAIR(R.string.ca_service_repair, 187)
        , SERVICE_WASH(R.string.ca_service_wash, 188)
        , SERVICE_SPA(R.string.ca_service_spa, 189)
        , SERVICE_SALON_MUA(R.string.ca_service_salon_mua, 190)
        , SERVICE_KARAOKE(R.string.ca_service_karaoke, 191)
        , SERVICE_HEALTH(R.string.ca_service_health, 192)
        , SERVICE_CLEANING(R.string.ca_service_cleaning, 193)
        , SERVICE_COURSE(R.string.ca_service_course, 194)
        , SERVICE_PHOTOGRAPHY(R.string.ca_service_photography, 195)
        , SERVICE_FREELANCER(R.string.ca_service_freelancer, 196)
        , SERVICE_OTHER(R.string.ca_service_other, 197);

        private int nameResId;
        private int code;

        /**
         * The code is stored as given. Nothing here checks that codes are unique, so any new
         * constant must pick an unused number.
         */
        ProductCategory(int nameResId, int code) {
            this.nameResId = nameResId;
            this.code = code;
        }

        public int getNameResId() {
            return this.nameResId;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Groups the categories under sixteen parent entries with codes 39 to 54. These do not overlap
     * ProductCategory's codes, 55 to 197, so a single code names either a group or a category.
     * Between them, the groups list every ProductCategory once, in declaration order.
     */
    public enum CategoryGroup {
        FASHION_WOMEN(R.string.ca_fashion_women, 39, new ProductCategory[]{
                ProductCategory.FASHION_WOMEN_TOPS,
                ProductCategory.FASHION_WOMEN_PANTS,
                ProductCategory.FASHION_WOMEN_DRESS,
                ProductCategory.FASHION_WOMEN_OVERALL,
                ProductCategory.FASHION_WOMEN_BAG,
                ProductCategory.FASHION_WOMEN_SHOES,
                ProductCategory.FASHION_WOMEN_WATCHES,
                ProductCategory.FASHION_WOMEN_GLASSES,
                ProductCategory.FASHION_WOMEN_ACCESSORIES,
                ProductCategory.FASHION_WOMEN_BATIK,
                ProductCategory.FASHION_WOMEN_MUSLIM,
                ProductCategory.FASHION_WOMEN_MATERNITY,
                ProductCategory.FASHION_WOMEN_SPORTS,
                ProductCategory.FASHION_WOMEN_UNDERWEAR
        })
        , FASHION_MEN(R.string.ca_fashion_men, 40, new ProductCategory[]{
                ProductCategory.FASHION_MEN_TOPS,
                ProductCategory.FASHION_MEN_PANTS,
                ProductCategory.FASHION_MEN_FORMAL,
                ProductCategory.FASHION_MEN_BAG,
                ProductCategory.FASHION_MEN_SHOES,
                ProductCategory.FASHION_MEN_WATCHES,
                ProductCategory.FASHION_MEN_GLASSES,
                ProductCategory.FASHION_MEN_ACCESSORIES,
                ProductCategory.FASHION_MEN_BATIK,
                ProductCategory.FASHION_MEN_MUSLIM,
                ProductCategory.FASHION_MEN_SPORTS,
                ProductCategory.FASHION_MEN_UNDERWEAR
        })
        , BEAUTY(R.string.ca_beauty, 41, new ProductCategory[]{
                ProductCategory.BEAUTY_MAKE_UP,
                ProductCategory.BEAUTY_FACIAL_CARE,
                ProductCategory.BEAUTY_BODY_CARE,
                ProductCategory.BEAUTY_HAIR_CARE,
                ProductCategory.BEAUTY_NAIL_CARE,
                ProductCategory.BEAUTY_MEN_CARE,
                ProductCategory.BEAUTY_PERFUME
        })
        , HEALTH(R.string.ca_health, 42, new ProductCategory[]{
                ProductCategory.HEALTH_MEDICINE,
                ProductCategory.HEALTH_VITAMIN,
                ProductCategory.HEALTH_DIET,
                ProductCategory.HEALTH_MEDICAL,
                ProductCategory.HEALTH_OTHER
        })
        , HANDPHONE(R.string.ca_handphone, 43, new ProductCategory[]{
                ProductCategory.HANDPHONE_SMARTPHONE,
                ProductCategory.HANDPHONE_PHONE,
                ProductCategory.HANDPHONE_ACCESSORIES,
                ProductCategory.HANDPHONE_TABLET,
                ProductCategory.HANDPHONE_BATTERIES,
                ProductCategory.HANDPHONE_CHARGER,
                ProductCategory.HANDPHONE_POWER_BANK
        })
        , COMPUTER(R.string.ca_computer, 44, new ProductCategory[]{
                ProductCategory.COMPUTER_COMPUTER,
                ProductCategory.COMPUTER_LAPTOP,
                ProductCategory.COMPUTER_COMPONENT,
                ProductCategory.COMPUTER_ACCESSORIES,
                ProductCategory.COMPUTER_NETWORK,
                ProductCategory.COMPUTER_PRINTER,
                ProductCategory.COMPUTER_PRINTER_INK,
                ProductCategory.COMPUTER_FAX,
                ProductCategory.COMPUTER_PROJECTOR,
                ProductCategory.COMPUTER_MODEM,
                ProductCategory.COMPUTER_HARDISK,
                ProductCategory.COMPUTER_SOFTWARE
        })
        , CAMERA(R.string.ca_camera, 45, new ProductCategory[]{
                ProductCategory.CAMERA_ANALOG,
                ProductCategory.CAMERA_DIGITAL,
                ProductCategory.CAMERA_INSTANT,
                ProductCategory.CAMERA_VIDEO,
                ProductCategory.CAMERA_LENS,
                ProductCategory.CAMERA_FLASH,
                ProductCategory.CAMERA_BATTERIES,
                ProductCategory.CAMERA_ACCESSORIES,
                ProductCategory.CAMERA_BAG
        })
        , ELECTRONICS(R.string.ca_electronics, 46, new ProductCategory[]{
                ProductCategory.ELECTRONICS_TV,
                ProductCategory.ELECTRONICS_AUDIO_VIDEO,
                ProductCategory.ELECTRONICS_LAUNDRY,
                ProductCategory.ELECTRONICS_FREEZER,
                ProductCategory.ELECTRONICS_AC,
                ProductCategory.ELECTRONICS_KITCHEN,
                ProductCategory.ELECTRONICS_OTHER
        })
        , BABY_AND_KIDS(R.string.ca_baby_and_kids, 47, new ProductCategory[]{
                ProductCategory.BABY_AND_KIDS_BOY_CLOTHES,
                ProductCategory.BABY_AND_KIDS_GIRL_CLOTHES,
                ProductCategory.BABY_AND_KIDS_BABY_CLOTHES,
                ProductCategory.BABY_AND_KIDS_BOY_SHOES,
                ProductCategory.BABY_AND_KIDS_GIRL_SHOES,
                ProductCategory.BABY_AND_KIDS_BABY_SHOES,
                ProductCategory.BABY_AND_KIDS_BOY_ACCESSORIES,
                ProductCategory.BABY_AND_KIDS_GIRL_ACCESSORIES,
                ProductCategory.BABY_AND_KIDS_TOOLS,
                ProductCategory.BABY_AND_KIDS_BABY_CARE,
                ProductCategory.BABY_AND_KIDS_TOYS,
                ProductCategory.BABY_AND_KIDS_DIAPER
        })
        , FOOD_AND_DRINK(R.string.ca_food_and_drink, 48, new ProductCategory[]{
                ProductCategory.FOOD_AND_DRINK_FAST_FOOD,
                ProductCategory.FOOD_AND_DRINK_CANNED,
                ProductCategory.FOOD_AND_DRINK_SNACK,
                ProductCategory.FOOD_AND_DRINK_DRINK,
                ProductCategory.FOOD_AND_DRINK_ADULT_MILK,
                ProductCategory.FOOD_AND_DRINK_CHILDREN_MILK,
                ProductCategory.FOOD_AND_DRINK_COFFE_TEA,
                ProductCategory.FOOD_AND_DRINK_FAST_DRINK,
                ProductCategory.FOOD_AND_DRINK_INGREDIENTS,
                ProductCategory.FOOD_AND_DRINK_SEASONING,
                ProductCategory.FOOD_AND_DRINK_COMPLEMENTARY
        })
        , HOME(R.string.ca_home, 49, new ProductCategory[]{
                ProductCategory.HOME_FURNITURE,
                ProductCategory.HOME_HOME_CARE,
                ProductCategory.HOME_TOOLS,
                ProductCategory.HOME_BED,
                ProductCategory.HOME_BATH,
                ProductCategory.HOME_KITCHEN,
                ProductCategory.HOME_DINING,
                ProductCategory.HOME_GARDEN,
                ProductCategory.HOME_DECORATION
        })
        , SPORT(R.string.ca_sport, 50, new ProductCategory[]{
                ProductCategory.SPORT_FITNESS,
                ProductCategory.SPORT_TOOLS,
                ProductCategory.SPORT_ACCESSORIES
        })
        , AUTOMOTIVE(R.string.ca_automotive, 51, new ProductCategory[]{
                ProductCategory.AUTOMOTIVE_CAR,
                ProductCategory.AUTOMOTIVE_MOTORCYCLE,
                ProductCategory.AUTOMOTIVE_OIL,
                ProductCategory.AUTOMOTIVE_MAINTENANCE,
                ProductCategory.AUTOMOTIVE_CAR_ACCESSORIES,
                ProductCategory.AUTOMOTIVE_MOTORCYCLE_ACCESSORIES,
                ProductCategory.AUTOMOTIVE_WHEEL
        })
        , OFFICE_AND_STATIONARY(R.string.ca_office_and_stationary, 52, new ProductCategory[]{
                ProductCategory.OFFICE_AND_STATIONARY_STATIONARY,
                ProductCategory.OFFICE_AND_STATIONARY_DRAWING,
                ProductCategory.OFFICE_AND_STATIONARY_PAPER,
                ProductCategory.OFFICE_AND_STATIONARY_MAILING,
                ProductCategory.OFFICE_AND_STATIONARY_MAP,
                ProductCategory.OFFICE_AND_STATIONARY_OFFICE
        })
        , HOBBY(R.string.ca_hobby, 53, new ProductCategory[]{
                ProductCategory.HOBBY_BOOK,
                ProductCategory.HOBBY_MUSIC,
                ProductCategory.HOBBY_GAME,
                ProductCategory.HOBBY_COLLECTION,
                ProductCategory.HOBBY_TOYS,
                ProductCategory.HOBBY_PET,
                ProductCategory.HOBBY_OTHER
        })
        , SERVICE(R.string.ca_service, 54, new ProductCategory[]{
                ProductCategory.SERVICE_RESTAURANT,
                ProductCategory.SERVICE_HOTEL,
                ProductCategory.SERVICE_REPAIR,
                ProductCategory.SERVICE_WASH,
                ProductCategory.SERVICE_SPA,
                ProductCategory.SERVICE_SALON_MUA,
                ProductCategory.SERVICE_KARAOKE,
                ProductCategory.SERVICE_HEALTH,
                ProductCategory.SERVICE_CLEANING,
                ProductCategory.SERVICE_COURSE,
                ProductCategory.SERVICE_PHOTOGRAPHY,
                ProductCategory.SERVICE_FREELANCER,
                ProductCategory.SERVICE_OTHER
        })
        ;
        private int nameResId;
        private int code;
        private ProductCategory[] categories;

        CategoryGroup(int nameResId, int code, ProductCategory[] categories) {
            this.nameResId = nameResId;
            this.code = code;
            this.categories = categories;
        }

        public int getNameResId() {
            return this.nameResId;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Returns the stored array itself, not a copy. Writing into it changes the group for every
         * later caller.
         */
        public ProductCategory[] getCategories() {
            return this.categories;
        }
    }

    /**
     * Tab order follows declaration order. Each tab's title and fragment are fixed when the enum
     * first loads, and getFragment always hands back that single fragment instance.
     */
    public enum DriverInfoTab {
        REGISTER(R.string.driver_info_tab_information, DriverRegisterFragment.newInstance()), WAITING(R.string.driver_info_tab_waiting, DriverWaitingFragment.newInstance()), HISTORY(R.string.driver_info_tab_history, DriverHistoryFragment.newInstance());

        private int titleResId;
        private Fragment fragment;

        DriverInfoTab(int titleResId, Fragment fragment) {
            this.titleResId = titleResId;
            this.fragment = fragment;
        }

        public int getTitleResId() {
            return this.titleResId;
        }

        public Fragment getFragment() {
            return this.fragment;
        }
    }

    /**
     * Two settings tabs, each holding one fragment instance created when the enum first loads and
     * reused on every later getFragment call.
     */
    public enum AccountSettingTab {
        SHIPMENT(R.string.menu_tab_account_setting_shipment, MyUserAddressFragment.newInstance())
        , PASSWORD(R.string.menu_tab_account_setting_password, ChangePasswordFragment.newInstance());

        private int titleResId;
        private Fragment fragment;

        AccountSettingTab(int titleResId, Fragment fragment) {
            this.titleResId = titleResId;
            this.fragment = fragment;
        }

        public int getTitleResId() {
            return this.titleResId;
        }

        public Fragment getFragment() {
            return this.fragment;
        }
    }

    /**
     * Three account tabs, each paired with one fragment created at enum load. The same instance is
     * returned for the lifetime of the enum.
     */
    public enum AccountTab {
        PROFILE(R.string.menu_tab_account_profile, AccountProfileFragment.newInstance())
        , SHOPPING(R.string.menu_tab_account_shopping, OrderListFragment.newInstance())
        , DISCUSSION(R.string.menu_tab_account_discussion, AccountDiscussionFragment.newInstance());

        private int titleResId;
        private Fragment fragment;

        AccountTab(int titleResId, Fragment fragment) {
            this.titleResId = titleResId;
            this.fragment = fragment;
        }

        public int getTitleResId() {
            return this.titleResId;
        }

        public Fragment getFragment() {
            return this.fragment;
        }
    }

    /**
     * getThemeColor picks a constant by ordinal from the stored layout index, so the declaration
     * order defines what each stored index means. Each id field equals its constant's ordinal, 0
     * to 4.
     */
    public enum ThemeColor {
        RED(0, R.color.app_red, R.color.app_red_selected)
        , BLUE(1, R.color.app_blue, R.color.app_blue_selected)
        , GREEN(2, R.color.app_green, R.color.app_green_selected)
        , YELLOW(3, R.color.app_yellow, R.color.app_yellow_selected)
        , PURPLE(4, R.color.app_purple, R.color.app_purple_selected);
        private int id;
        private int normalColor;
        private int selectedColor;

        ThemeColor(int id, int normalColor, int selectedColor) {
            this.id = id;
            this.normalColor = normalColor;
            this.selectedColor = selectedColor;
        }

        /**
         * Returns a colour resource id, not an ARGB value. getThemeColor resolves it through
         * ContextCompat before use.
         */
        public int getColor() {
            return this.normalColor;
        }
    }
}
