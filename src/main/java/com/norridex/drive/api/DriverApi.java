/*
 * Declares the gateway's Retrofit endpoints: the login pair, the driver profile and bank details,
 * the push token, task lists and each task's steps (accept, start, arrive, fail or complete),
 * payload check-in and check-out, file uploads and the receipt. Each method returns a Call that
 * sends nothing until it is executed or enqueued, and each Call runs once.
 */
package com.norridex.drive.api;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The driver gateway, as ApiSingleton calls it. The auth argument is the "Basic" credential of
 * the device id and the session token. getReceipt is called on the receipt host. Plain strings
 * go in the query or a form field, so the Gson converter does not quote them.
 */
public interface DriverApi {

    /**
     * No Authorization header here, since the driver has no token yet; the body is a Driver with
     * only the phone set.
     */
    @POST("driver/access-code")
    Call<Driver> requestAccessCode(@Body Driver driver);

    /**
     * The body holds the phone and the access code; the token in the reply is what later auth
     * headers are built from.
     */
    @POST("driver/login")
    Call<Driver> logUserIn(@Body Driver driver);

    /**
     * No body: only the header says which session ends.
     */
    @POST("driver/logout")
    Call<Driver> logUserOut(@Header("Authorization") String auth);

    @GET("driver")
    Call<Driver> getDriverInfo(@Header("Authorization") String auth);

    /**
     * Partial update: Driver fields left null are not serialized, so only the fields that were set
     * are sent.
     */
    @PUT("driver")
    Call<Driver> updateDriver(@Header("Authorization") String auth, @Body Driver driver);

    @PUT("driver/bank")
    Call<BankInfoClass> updateDriverBankInfo(@Header("Authorization") String auth, @Body BankInfoClass bankInfo);

    @GET("driver/bank")
    Call<BankInfoClass> checkIfBankInfoEntered(@Header("Authorization") String auth);

    @FormUrlEncoded
    @POST("driver/push-token")
    Call<FCMTokenResponse> sendToken(@Header("Authorization") String auth, @Field("token") String fcmToken);

    @GET("tasks/available")
    Call<List<Task>> getAvailableTasks(@Header("Authorization") String auth);

    @GET("tasks/assigned")
    Call<List<Task>> getAssignedTasks(@Header("Authorization") String auth);

    @GET("tasks/{taskId}")
    Call<Task> getSpecificTask(@Header("Authorization") String auth, @Path("taskId") String taskId);

    /**
     * The body is the Task itself.
     */
    @POST("tasks/accept")
    Call<Task> acceptTask(@Header("Authorization") String auth, @Body Task task);

    @POST("tasks/{taskId}/start")
    Call<Task> startTask(@Header("Authorization") String auth, @Path("taskId") String taskId);

    @POST("tasks/{taskId}/arrive")
    Call<Task> arriveTask(@Header("Authorization") String auth, @Path("taskId") String taskId);

    /**
     * The id goes in the path; the body is a partial Task carrying the reason given through
     * setReason.
     */
    @POST("tasks/{taskId}/fail")
    Call<Task> failTask(@Header("Authorization") String auth, @Path("taskId") String taskId, @Body Task task);

    @POST("tasks/{taskId}/complete")
    Call<Task> completeTask(@Header("Authorization") String auth, @Path("taskId") String taskId, @Body TaskCompleteModel completeModel);

    @GET("tasks/{taskId}/payloads")
    Call<List<TaskPayload>> getPayloadDetails(@Header("Authorization") String auth, @Path("taskId") String taskId);

    /**
     * Keyed by the payload's id, not the task's, though the answer is a Task.
     */
    @POST("payloads/{payloadId}/check-in")
    Call<Task> payloadCheckIn(@Header("Authorization") String auth, @Path("payloadId") String payloadId, @Body Task task);

    @POST("payloads/{payloadId}/check-out")
    Call<Task> payloadCheckOut(@Header("Authorization") String auth, @Path("payloadId") String payloadId, @Body Task task);

    @Multipart
    @POST("files/task")
    Call<ResponseBody> uploadTaskFile(@Header("Authorization") String auth, @Part MultipartBody.Part file);

    @Multipart
    @POST("files/signature")
    Call<ResponseBody> uploadTaskFilePng(@Header("Authorization") String auth, @Part MultipartBody.Part file);

    /**
     * content names the document, e.g. "insurance".
     */
    @Multipart
    @POST("files/driver")
    Call<ResponseBody> uploadDriverFile(@Header("Authorization") String auth, @Query("content") String content, @Part MultipartBody.Part file);

    /**
     * No Authorization header; pounds is sent as a string in the query.
     */
    @GET("receipt")
    Call<ReceiptResponse> getReceipt(@Query("taskId") String taskId, @Query("pounds") String pounds);
}
