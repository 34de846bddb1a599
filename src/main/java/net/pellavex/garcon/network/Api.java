/*
 * Declares the backend HTTP endpoints as a Retrofit interface, which
 * ServiceGenerator.createService turns into a working implementation. Each method only builds a
 * Call, and nothing is sent until the caller runs execute or enqueue on it. A call object can run
 * only once. Paths begin with a slash, so Retrofit resolves them against the host of the base URL
 * and drops any path the base URL has. Calls typed Call<Void> discard the body, so callers see
 * only success or the status code. For typed calls, the Gson converter parses the body.
 */
package net.pellavex.garcon.network;

import java.util.List;

import net.pellavex.garcon.model.AboutUsEntity;
import net.pellavex.garcon.model.AreaEntity;
import net.pellavex.garcon.model.BasketEntity;
import net.pellavex.garcon.model.BasketRequest;
import net.pellavex.garcon.model.BranchEntity;
import net.pellavex.garcon.model.ChangePasswordRequest;
import net.pellavex.garcon.model.CheckoutEntity;
import net.pellavex.garcon.model.CheckoutResponse;
import net.pellavex.garcon.model.ContactUsEntity;
import net.pellavex.garcon.model.CuisineEntity;
import net.pellavex.garcon.model.CutleryEntity;
import net.pellavex.garcon.model.CutleryRequest;
import net.pellavex.garcon.model.DeliveryAddressGet;
import net.pellavex.garcon.model.DeliveryAddressPost;
import net.pellavex.garcon.model.DiscountEntity;
import net.pellavex.garcon.model.FAQEntity;
import net.pellavex.garcon.model.FCMRequest;
import net.pellavex.garcon.model.GuestDineInRequest;
import net.pellavex.garcon.model.GuestPickupRequest;
import net.pellavex.garcon.model.GuestPickupResponse;
import net.pellavex.garcon.model.LangRequest;
import net.pellavex.garcon.model.LoginEntity;
import net.pellavex.garcon.model.LoginResponse;
import net.pellavex.garcon.model.NotificationDelRequest;
import net.pellavex.garcon.model.NotificationEntity;
import net.pellavex.garcon.model.OfferEntity;
import net.pellavex.garcon.model.OrderEntity;
import net.pellavex.garcon.model.PasswordResetConfirmRequest;
import net.pellavex.garcon.model.PasswordResetRequest;
import net.pellavex.garcon.model.ProductEntity;
import net.pellavex.garcon.model.ProfileSpecEntity;
import net.pellavex.garcon.model.QRCodeResponse;
import net.pellavex.garcon.model.RecommendedResponse;
import net.pellavex.garcon.model.RegistrationEntity;
import net.pellavex.garcon.model.RegistrationRequest;
import net.pellavex.garcon.model.ReviewEntity;
import net.pellavex.garcon.model.ReviewResponse;
import net.pellavex.garcon.model.SocialLoginEntity;
import net.pellavex.garcon.model.TermsEntity;
import net.pellavex.garcon.model.TutorialEntity;
import net.pellavex.garcon.model.VendorEntity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Api {

    /**
     * Same endpoint as getAreas, but the response is parsed into ProfileSpecEntity instead of
     * AreaEntity.
     */
    @GET("/api/v1/conf/areas/")
    Call<List<ProfileSpecEntity>> getProfileAreas();

    @GET("/api/v1/conf/country/")
    Call<List<ProfileSpecEntity>> getCountry();

    @GET("/api/v1/conf/contact-us/")
    Call<ContactUsEntity> getContactUs();

    @GET("/api/v1/conf/tutorial/")
    Call<List<TutorialEntity>> getTutorials();

    @GET("/api/v1/conf/aboutus/")
    Call<AboutUsEntity> getAboutUs();

    @GET("/api/v1/conf/terms/")
    Call<List<TermsEntity>> getTerms();

    @GET("/api/v1/conf/faq/")
    Call<List<FAQEntity>> getFAQ();

    @GET("/api/v1/conf/areas/")
    Call<List<AreaEntity>> getAreas();

    @GET("/api/v1/conf/cuisines/")
    Call<List<CuisineEntity>> getCuisines();

    //------------------------------------------------------------------------------------------------------------------

    @GET("/api/v1/catalogue/product/special/")
    Call<List<ProductEntity>> getTodaySpecial(@Query("branch") long branch, @Query("delivery_type") String deliveryType);

    /**
     * tableId is boxed, and Retrofit omits a query parameter whose value is null, so passing null
     * sends only branch and delivery_type.
     */
    @GET("/api/v1/catalogue/product/")
    Call<List<ProductEntity>> getProducts(@Query("branch") long branch, @Query("table") Integer tableId, @Query("delivery_type") String deliveryType);

    @GET("/api/v1/catalogue/cutlery/")
    Call<List<CutleryEntity>> getCutlery(@Query("branch") long branch);

    @POST("/api/v1/order/cutlery/")
    Call<CutleryRequest> setCutlery(@Body CutleryRequest cutleryReq);

    //------------------------------------------------------------------------------------------------------------------

    @POST("/api/v1/account/account/")
    Call<Void> registration(@Body RegistrationEntity registration);

    @GET("/api/v1/account/account/{id}/")
    Call<RegistrationEntity> getAccountInformation(@Path("id") long id);

    /**
     * updateUser and updateLang share one PATCH endpoint; Gson skips null fields by default, so
     * each sends only the non-null fields of its body.
     */
    @PATCH("/api/v1/account/account/{id}/")
    Call<Void> updateUser(@Path("id") long id, @Body RegistrationRequest registration);

    @PATCH("/api/v1/account/account/{id}/")
    Call<Void> updateLang(@Path("id") long id, @Body LangRequest langRequest);

    @POST("/api/v1/account/account/set_password/")
    Call<Void> changePassword(@Body ChangePasswordRequest changePassword);

    @POST("/api/v1/password_reset/")
    Call<Void> passwordReset(@Body PasswordResetRequest passwordReset);

    @POST("/api/v1/password_reset/confirm/")
    Call<Void> passwordResetConfirm(@Body PasswordResetConfirmRequest passwordResetConfirm);

    @POST("/api/v2/account/login/")
    Call<LoginResponse> login(@Body LoginEntity loginEntity);

    @POST("/api/v2/account/login/facebook/")
    Call<LoginResponse> loginFacebook(@Body SocialLoginEntity loginEntity);

    /**
     * The is_android=true query is part of the relative URL itself, so it goes with every Google
     * login and the caller cannot change it.
     */
    @POST("/api/v2/account/login/google/?is_android=true")
    Call<LoginResponse> loginGoogle(@Body SocialLoginEntity loginEntity);

    /**
     * The String body goes through the Gson converter, so it is sent as a JSON string literal
     * rather than raw text.
     */
    @POST("/api/v1/account/logout/")
    Call<Void> logout(@Body String none);

    // GUEST-DINE-IN
    @POST("/api/v1/account/guest-dine-in/")
    Call<LoginResponse> guestDineIn(@Body GuestDineInRequest guestDineInRequest);

    /**
     * Same path as guestDineIn but a GET with no body; only the status code carries the result.
     */
    @GET("/api/v1/account/guest-dine-in/")
    Call<Void> checkGuestDineIn();

    @POST("/api/v1/account/guest/")
    Call<GuestPickupResponse> guestPickupRegister(@Body GuestPickupRequest requestBody);

    @DELETE("/api/v2/account/address/{id}/")
    Call<Void> deleteAddress(@Path("id") long id);

    @GET("/api/v2/account/address/")
    Call<List<DeliveryAddressGet>> getAddresses();

    @POST("/api/v2/account/address/")
    Call<DeliveryAddressGet> saveAddress(@Body DeliveryAddressPost addressUpdate);

    /**
     * The request uses DeliveryAddressPost, while the reply is parsed as DeliveryAddressGet, the
     * same type that saveAddress and getAddresses return.
     */
    @PATCH("/api/v2/account/address/{id}/")
    Call<DeliveryAddressGet> updateAddress(@Path("id") long id, @Body DeliveryAddressPost addressUpdate);

    //------------------------------------------------------------------------------------------------------------------

    @GET("/api/v1/vendor/branch/")
    Call<List<BranchEntity>> getVendorBranches(@Query("vendor") long vendor, @Query("area") Integer area, @Query("delivery_type") String deliveryType);

    @GET("/api/v1/vendor/branch/{id}/")
    Call<BranchEntity> getBranch(@Path("id") long branchId, @Query("delivery_type") String deliveryType);

    /**
     * Because of encoded = true, Retrofit does not percent-encode joinedCuisines, so the caller
     * must pass it already encoded; a joined value such as 3,7 goes out as cuisine__in=3,7. A null
     * area or deliveryType drops that parameter.
     */
    @GET("/api/v1/vendor/vendor/")
    Call<List<VendorEntity>> getVendors(@Query("ordering") String ordering, @Query(encoded = true, value = "cuisine__in") String joinedCuisines, @Query("area") Integer area, @Query("delivery_type") String deliveryType);

    @POST("/api/v1/order/checkout/")
    Call<CheckoutResponse> checkout(@Body CheckoutEntity checkoutEntity);

    /**
     * A List query adds one token= pair per element, so [a, b] gives token=a&token=b and an empty
     * list adds none; values are not percent-encoded.
     */
    @GET("/api/v1/order/orders/{id}/")
    Call<OrderEntity> getOrder(@Path("id") long id, @Query(encoded = true, value = "token") List<String> token);

    @GET("/api/v1/order/orders/")
    Call<List<OrderEntity>> getOrders(@Query(encoded = true, value = "token") List<String> token);

    @POST("/api/v2/basket/basket/")
    Call<BasketEntity> addToBasket(@Body BasketRequest addToBasket);

    @GET("/api/v2/basket/basket/")
    Call<List<BasketEntity>> getBasket();

    /**
     * Overload of getBasket that fetches one basket by id, while the no-argument form lists
     * baskets.
     */
    @GET("/api/v2/basket/basket/{basket_id}/")
    Call<BasketEntity> getBasket(@Path("basket_id") long basketId);

    @GET("/api/v2/basket/basket/{basket_id}/recommended-products/")
    Call<RecommendedResponse> getRecommended(@Path("basket_id") long basketId);

    /**
     * Each id in lines becomes its own pair, so [4, 9] gives lines=4&lines=9; a null voucher
     * leaves out voucher_code.
     */
    @GET("/api/v1/discount/calculate_discount")
    Call<DiscountEntity> calculateDiscount(@Query(encoded = true, value = "lines") List<Long> lines, @Query("voucher_code") String voucher);

    @GET("/api/v2/basket/basket/all-in-session/")
    Call<List<BasketEntity>> getTableBaskets();

    @DELETE("/api/v2/basket/basket-line/{id}/")
    Call<Void> deleteBasketLine(@Path("id") long id);

    @DELETE("/api/v2/basket/basket/{id}/")
    Call<Void> deleteBasket(@Path("id") long basketId);

    @POST("/api/v2/basket/basket/{id}/place/")
    Call<Void> placeOrder(@Path("id") long basketId);

    /**
     * Posts with no body to the basket's validate action, and only the status code comes back.
     */
    @POST("/api/v2/basket/basket/{id}/validate/")
    Call<Void> checkBasket(@Path("id") long basketId);

    @GET("/api/v1/notification/my-notification/")
    Call<List<NotificationEntity>> getNotifications();

    /**
     * Uses POST, not DELETE, on the same path getNotifications reads, with a
     * NotificationDelRequest body.
     */
    @POST("/api/v1/notification/my-notification/")
    Call<Void> deleteNotifications(@Body NotificationDelRequest notifications);

    /**
     * GET with no parameters; the only context it carries is the headers ServiceGenerator adds to
     * every request.
     */
    @GET("/api/v1/vendor/call-waiter/")
    Call<Void> callGarcon();

    @GET("/api/v1/review/order/{id}/list/")
    Call<List<ReviewResponse>> getOrderReview(@Path("id") long orderId);

    @POST("/api/v1/review/order/")
    Call<Void> branchReview(@Body ReviewEntity reviewEntity);

    @FormUrlEncoded
    @POST("/api/v1/vendor/checkin/")
    Call<QRCodeResponse> sendQR(@Field("qr") String qr);

    @POST("/api/v1/notification/device/gcm/")
    Call<Void> sendFcmToken(@Body FCMRequest fcmRequest);

    @GET("/api/v1/vendor/offer/")
    Call<List<OfferEntity>> getOffers();
}
