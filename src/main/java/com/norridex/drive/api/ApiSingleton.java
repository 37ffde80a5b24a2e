/*
 * Wraps one Retrofit client for the driver gateway in an eagerly built singleton used for sign-in,
 * driver profile, task, payload and upload requests. Authenticated methods read the token that
 * logUserIn stores in "session_management" and join it with the device UUID into a Basic
 * Authorization header. They then either return the unexecuted Call or enqueue it here. Enqueued
 * results go back as strings through OttoMessage and as objects on GlobalBus, while errors pass
 * through handleError, which builds user text and ends the session on a 401. The "task_manager"
 * file holds the "already_started_task" flag.
 */
package com.norridex.drive.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.norridex.drive.Copia_Drive_Android;
import com.norridex.drive.telemetry.TelemetrySingleton;
import com.norridex.drive.ui.fragments.ImageResponse;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.GlobalBus;
import com.norridex.drive.utils.OttoUtils.OttoMessage;
import com.norridex.drive.utils.OttoUtils.ResponseEvent;
import com.norridex.drive.utils.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiSingleton {
    private static final String TAG = "ApiSingleton";

    /**
     * Both limits are in seconds and apply to the shared client and to the receipt client; a
     * request that runs past them fails with SocketTimeoutException, which the callbacks here
     * report as code 503, except sendFCMToken's empty one.
     */
    private static final int CONNECTION_TIMEOUT = 10;
    private static final int READ_TIMEOUT = 10;
    /**
     * Becomes true when requestAccessCode gets a 200; any other result leaves the earlier value in
     * place.
     */
    private static boolean confirmationCodeSent = false;

    /**
     * Holds the most recent driver returned with a 200 by getDriverInfo; that same object is
     * posted on GlobalBus.
     */
    private static Driver responseDriver;
    /**
     * Replaced by the body of each 200 from getAvailableTasks before that list is wrapped and
     * posted.
     */
    private static List<Task> availableTaskList;
    /**
     * Set to null when the assigned-task request fails; the success path posts its list without
     * storing it here.
     */
    private static List<Task> assignedTaskList;
    private static Task task;

    /**
     * This file holds the "already_started_task" flag, kept separate from
     * the session file that logout clears, so the flag survives a logout.
     */
    private static final SharedPreferences managerPref = Copia_Drive_Android.getAppContext().getSharedPreferences("task_manager", Context.MODE_PRIVATE);
    /**
     * One editor shared by completeTask and the all-fresh branch of getAssignedTasks, while
     * failTask and the per-task branch open a fresh editor. Each apply on this shared editor
     * commits whatever it holds, so its users put and apply together.
     */
    private static final SharedPreferences.Editor managerEditor = managerPref.edit();

    /**
     * Instance handle on the session file, which holds "logged_in", "token" and "driverStatus";
     * logUserOut and handleError clear the same file through their own handles.
     */
    private SharedPreferences prefs;

    /**
     * Built during class initialisation, so the private constructor runs once per process and the
     * client, base URL and UUID it sets up stay fixed afterwards.
     */
    private static final ApiSingleton ourInstance = new ApiSingleton();

    public static ApiSingleton getInstance() {
        return ourInstance;
    }

    private DriverApi client;
    private Retrofit retrofit;
    private Retrofit.Builder builder;
    /**
     * Value from Utility.getUUID, used as the user part of every Basic credential built here. For
     * example, UUID "u1" with token "abc" gives "u1:abc", which encodes to the header "Basic
     * dTE6YWJj".
     */
    private String UUID;

    // Interceptor that adds the platform and build headers to every request
    int versionCode = 19;
    private static int status;

    private Interceptor interceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // newBuilder copies the outgoing request, so its URL, method, body and existing
            // headers pass through unchanged and only Platform and Build are appended, Build
            // carrying versionCode as text, e.g. "19".
            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("Platform", "Android")
                    .addHeader("Build", String.valueOf(versionCode));
            Request request = requestBuilder.build();
            return chain.proceed(request);
        }
    };

    /**
     * BASIC logs each request and response line with method, URL, code and size, but not headers,
     * so the Authorization value built by each method does not reach the log.
     */
    private HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BASIC);

    /**
     * Interceptors run in the order they are added, so logging sees each request before Platform
     * and Build are attached. With retry on connection failure turned off, a dropped connection
     * reaches the callback's onFailure instead of being retried inside OkHttp.
     */
    private OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
            .addInterceptor(logging)
            .addInterceptor(interceptor)
            .retryOnConnectionFailure(false)
            .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);

    /**
     * Takes the base URL from the "driver.gateway.url" system property, falling back to the
     * default host, and builds a Gson-converting Retrofit on the shared client; the session
     * preferences and UUID are captured here too.
     */
    private ApiSingleton() {
        prefs = Copia_Drive_Android.getAppContext().getSharedPreferences("session_management", Context.MODE_PRIVATE);
        builder = new Retrofit.Builder()
                .baseUrl(System.getProperty("driver.gateway.url", "https://driver-gateway.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okBuilder.build());
        retrofit = builder.build();
        client = retrofit.create(DriverApi.class);
        UUID = Utility.getUUID(Copia_Drive_Android.getAppContext());
    }

    // Request Access Code
    public void requestAccessCode(Driver driver) {
        // Sends no Authorization header, since no token exists yet. A 200 sends the string "true";
        // 400 and 404 both show the same toast and send "try_mobile_again" so the number can be
        // entered again. Any other code goes to handleError without a body, e.g. 500 yields "(500)
        // Internal Server Error - Please contact us if this happens again."
        Call<Driver> call = client.requestAccessCode(driver);
        call.enqueue(new Callback<Driver>() {
            @Override
            public void onResponse(Call<Driver> call, retrofit2.Response<Driver> response) {
                if (response.code() == 200) {
                    // isSuccessful is true for any 2xx, so inside this branch the flag becomes
                    // true and the message sent is "true".
                    confirmationCodeSent = response.isSuccessful();
                    String sent = String.valueOf(response.isSuccessful());
                    OttoMessage.sendOttoMessage(sent);
                } else if (response.code() == 400) {
                    Toast.makeText(Copia_Drive_Android.getAppContext(), "Phone number invalid, please try again", Toast.LENGTH_SHORT).show();
                    OttoMessage.sendOttoMessage("try_mobile_again");
                } else if (response.code() == 404) {
                    Toast.makeText(Copia_Drive_Android.getAppContext(), "Phone number invalid, please try again", Toast.LENGTH_SHORT).show();
                    OttoMessage.sendOttoMessage("try_mobile_again");
                } else {
                    handleError(response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<Driver> call, Throwable t) {
                // A timeout is reported as 503 so the user sees the connectivity text plus
                // "no_internet"; any other failure gets the two fixed strings from
                // handleUnknownError.
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }

    // Log In with the Access Code
    public void logUserIn(Driver driver) {
        // The token stored on success is what the authenticated calls read; until it exists, they
        // send the literal text null as the password, because Java turns a null String into "null"
        // when concatenating.
        Call<Driver> call = client.logUserIn(driver);
        call.enqueue(new Callback<Driver>() {
            @Override
            public void onResponse(Call<Driver> call, retrofit2.Response<Driver> response) {
                if (response.code() == 200) {
                    Log.e(TAG, "onResponse: token received");
                    // "logged_in" is the key handleError checks before ending a session on a 401,
                    // and it is written in the same apply as the token.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("logged_in", true);
                    editor.putString("token", response.body().getToken());
                    editor.apply();
                    OttoMessage.sendOttoMessage("login_successful");
                } else {
                    // Every non-200 answer, server errors included, is shown as a wrong access
                    // code, and handleError is not called, so a 401 here does not clear the
                    // session.
                    OttoMessage.sendOttoMessage("login_not_successful");
                    Toast.makeText(Copia_Drive_Android.getAppContext(), "Access code incorrect, please click the resend button " +
                            "or try your code again.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Driver> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }

    // Log out current user
    public void logUserOut() {
        // The header is built before the file is cleared below, because clearing removes the token
        // it needs.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);

        // Telemetry is stopped before the session is wiped, the same order handleError uses for a
        // 401.
        TelemetrySingleton single = TelemetrySingleton.getInstance();
        single.stop();

        SharedPreferences prefs = Copia_Drive_Android.getAppContext().getSharedPreferences("session_management", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear removes every key in the session file, so "logged_in" and "driverStatus" go along
        // with the token, and the session ends locally whether or not the server call succeeds.
        editor.clear();
        editor.apply();

        Call<Driver> call = client.logUserOut(authHeader);
        call.enqueue(new Callback<Driver>() {
            @Override
            public void onResponse(Call<Driver> call, retrofit2.Response<Driver> response) {
                // "user_logged_out" is sent for any response code, errors included; only a network
                // failure skips it and reports through handleError or handleUnknownError instead.
                OttoMessage.sendOttoMessage("user_logged_out");
            }

            @Override
            public void onFailure(Call<Driver> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }


    // Driver Information
    public void getDriverInfo() {
        // Fetches the driver, stores its status and announces it twice: the Driver object goes on
        // GlobalBus and its status as a string through OttoMessage, e.g. status 2 is sent as "2".
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<Driver> call = client.getDriverInfo(authHeader);
        call.enqueue(new Callback<Driver>() {
            @Override
            public void onResponse(Call<Driver> call, retrofit2.Response<Driver> response) {
                // The progress dialog is closed for every server response before the code is
                // checked; the failure callback does not close it.
                DialogUtils.responseDone();
                if (response.code() == 200) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("driverStatus", response.body().getStatus());
                    editor.apply();
                    responseDriver = response.body();
                    GlobalBus.getBus().post(responseDriver);
                    String driverStatus = String.valueOf(responseDriver.getStatus());
                    Log.d(TAG, "onResponse: posting driver status of " + driverStatus + " to OttoMessage");
                    OttoMessage.sendOttoMessage(driverStatus);
                } else {
                    // The error body is turned into text here and passed on, because handleError
                    // parses a String, and string() consumes the body stream.
                    String messageBody;
                    if (response.errorBody() != null) {
                        messageBody = errorText(response.errorBody());
                    } else {
                        messageBody = null;
                    }
                    handleError(response.code(), messageBody);
                }
            }

            @Override
            public void onFailure(Call<Driver> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }

    // Driver Information call
    public Call<Driver> getDriverInfoCall() {
        // Returns the request without running it, so the caller chooses execute or enqueue and
        // handles every code itself; handleError is not involved.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        return client.getDriverInfo(authHeader);
    }

    // Update Driver Information
    public Call<Driver> updateDriverInfo(Driver driver) {
        // Like getDriverInfoCall, hands back an unexecuted Call, here carrying the edited driver;
        // the caller handles its result.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        return client.updateDriver(authHeader, driver);
    }

    // Update Driver Bank Information
    public Call<BankInfoClass> updateDriverBankInfo(BankInfoClass bankInfoClass) {
        // Unexecuted Call carrying the bank details; the caller runs it and deals with any error.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        return client.updateDriverBankInfo(authHeader, bankInfoClass);
    }

    // Available Tasks
    public void getAvailableTasks() {
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<List<Task>> call = client.getAvailableTasks(authHeader);
        call.enqueue(new Callback<List<Task>>() {
            @Override
            public void onResponse(Call<List<Task>> call, retrofit2.Response<List<Task>> response) {
                if (response.code() == 200) {
                    Log.d(TAG, "onResponse: response in API SINGLETON");
                    availableTaskList = response.body();
                    // The list is wrapped in AvailableTasksList so GlobalBus subscribers, which
                    // are matched by event type, can tell it apart from the MyTasksList posted for
                    // assigned tasks, since both carry a List<Task>.
                    GlobalBus.getBus().post(new AvailableTasksList(availableTaskList));
                } else {
                    String messageBody;
                    if (response.errorBody() != null) {
                        messageBody = errorText(response.errorBody());
                    } else {
                        messageBody = null;
                    }
                    handleError(response.code(), messageBody);
                }
            }

            @Override
            public void onFailure(Call<List<Task>> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }

    // Assigned Tasks
    public void getAssignedTasks() {
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<List<Task>> call = client.getAssignedTasks(authHeader);
        call.enqueue(new Callback<List<Task>>() {
            @Override
            public void onResponse(Call<List<Task>> call, retrofit2.Response<List<Task>> response) {
                // Closes the progress dialog for any server response, as getDriverInfo does.
                DialogUtils.responseDone();
                if (response.code() == 200) {
                    Log.d(TAG, "onResponse: 200");
                    List<Task> list = response.body();
                    // Derives the "already_started_task" flag from the statuses: any task whose
                    // status is not 1 sets it true, and only a list where all are 1, or an empty
                    // list, writes false. For example, [1, 3, 1] sets true at the second task and
                    // skips the reset, while [1, 1] and [] write false.
                    boolean allFresh = true;
                    for (int i = 0; i < list.size(); i++) {
                        Task t = list.get(i);
                        if (t.getStatus() != 1) {
                            // This local editor shadows the shared static one; the all-fresh
                            // branch below uses the shared one.
                            SharedPreferences.Editor managerEditor = managerPref.edit();
                            allFresh = false;
                            managerEditor.putBoolean("already_started_task", true);
                            managerEditor.apply();
                        }
                    }
                    if (allFresh) {
                        managerEditor.putBoolean("already_started_task", false);
                        managerEditor.apply();
                    }
                    // The flag is written before posting, and apply updates the in-memory
                    // preferences at once, so code reacting to MyTasksList already reads the new
                    // value.
                    GlobalBus.getBus().post(new MyTasksList(response.body()));
                } else {
                    String messageBody;
                    if (response.errorBody() != null) {
                        messageBody = errorText(response.errorBody());
                    } else {
                        messageBody = null;
                    }
                    Log.d(TAG, "onResponse: messageBody = " + messageBody);
                    handleError(response.code(), messageBody);
                }
            }

            @Override
            public void onFailure(Call<List<Task>> call, Throwable t) {
                Log.d(TAG, "onFailure: getAssignedTasks failed");
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
                // Cleared only after the failure has been reported.
                assignedTaskList = null;
            }
        });
    }

    // Specific Task
    public Call<Task> getSpecificTask(String taskId) {
        // Unexecuted Call for one task by its id; callers run it and handle its errors.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        return client.getSpecificTask(authHeader, taskId);
    }

    // Accept Task
    public Call<Task> acceptTask(TaskToAccept taskToAccept) {
        // Only the Task held by the TaskToAccept wrapper is sent; the caller runs the returned
        // Call.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Task task = taskToAccept.getTask();
        return client.acceptTask(authHeader, task);
    }

    // |START| Start Task
    public void startTask(String taskId) {
        // A 200 sends "task_started". The "already_started_task" flag is not written here;
        // getAssignedTasks derives it from task statuses, and failTask and completeTask clear it.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<Task> call = client.startTask(authHeader, taskId);
        call.enqueue(new Callback<Task>() {
            @Override
            public void onResponse(Call<Task> call, retrofit2.Response<Task> response) {

                if (response.code() == 200) {
                    Log.e(TAG, "onResponse: " + response.body().toString());
                    OttoMessage.sendOttoMessage("task_started");
                } else if (response.code() == 250) {
                    // A 250 reply carries a Task whose error reason is passed to handleError,
                    // which shows code-250 text as given instead of parsing it; other codes get
                    // the default text for their code.
                    Task t = response.body();
                    handleError(250, t.getError().getReason());
                    Log.e(TAG, "onResponse: reason string: " + t.getError().getReason());
                } else {
                    handleError(response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<Task> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }

    // |ARRIVE| Arrive Task
    public void arriveAtTask(String taskId) {
        // A 200 sends "ive_arrived"; other codes get the default text for their code, since no
        // error body is passed.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<Task> call = client.arriveTask(authHeader, taskId);
        call.enqueue(new Callback<Task>() {
            @Override
            public void onResponse(Call<Task> call, retrofit2.Response<Task> response) {

                if (response.code() == 200) {
                    OttoMessage.sendOttoMessage("ive_arrived");
                } else {
                    handleError(response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<Task> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });

    }

    // |FAIL| Fail Task
    public void failTask(String taskId, Task task) {
        // On a 200 the flag is cleared and "task_failed" is sent. Any other code only shows a
        // toast with the code and still sends "task_failed", so listeners move on as they do after
        // a 200, and handleError is not called.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<Task> call = client.failTask(authHeader, taskId, task);
        call.enqueue(new Callback<Task>() {
            @Override
            public void onResponse(Call<Task> call, retrofit2.Response<Task> response) {
                if (response.code() == 200) {
                    SharedPreferences.Editor managerEditor = managerPref.edit();
                    managerEditor.putBoolean("already_started_task", false);
                    managerEditor.apply();
                    Log.e(TAG, "onResponse: " + response.body().toString());
                    OttoMessage.sendOttoMessage("task_failed");
                } else {
                    Toast.makeText(Copia_Drive_Android.getAppContext(), "failTask: " + response.code(), Toast.LENGTH_SHORT).show();
                    OttoMessage.sendOttoMessage("task_failed");
                }
            }

            @Override
            public void onFailure(Call<Task> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }

    // Complete current task
    public void completeTask(String taskId, TaskCompleteModel completeModel) {

        // On a 200 the flag is cleared through the shared editor and "task_completed" is sent.
        // Otherwise "task_completion_error" goes out before the handleError message. Both branches
        // pass a null body, so the user sees the default text for the code, e.g. 403 gives "(403)
        // Forbidden - Unable to complete your request."
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<Task> call = client.completeTask(authHeader, taskId, completeModel);
        call.enqueue(new Callback<Task>() {
            @Override
            public void onResponse(Call<Task> call, retrofit2.Response<Task> response) {

                if (response.code() == 200) {
                    managerEditor.putBoolean("already_started_task", false);
                    managerEditor.apply();
                    Log.e(TAG, "onResponse: " + response.body().toString());
                    OttoMessage.sendOttoMessage("task_completed");
                } else {
                    OttoMessage.sendOttoMessage("task_completion_error");
                    if (response.errorBody() != null) {
                        handleError(response.code(), null);
                    } else {
                        handleError(response.code(), null);
                    }
                }

            }

            @Override
            public void onFailure(Call<Task> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });

    }

    // Task Payloads; the returned list is filled asynchronously
    public List<TaskPayload> getPayloads(String taskId) {
        // The list is returned empty at once and the callback fills it later, so callers keep the
        // reference and read it after "payloads_loaded". An empty reply sends "no_payloads" and
        // then "payloads_loaded"; a 250 only shows the toast, sends nothing and leaves the list
        // empty.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        final String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        final List<TaskPayload> list = new LinkedList<>();
        Call<List<TaskPayload>> call = client.getPayloadDetails(authHeader, taskId);
        call.enqueue(new Callback<List<TaskPayload>>() {
            @Override
            public void onResponse(Call<List<TaskPayload>> call, retrofit2.Response<List<TaskPayload>> response) {
                if (response.code() == 200) {
                    list.addAll(response.body());
                    if (list.size() == 0) {
                        OttoMessage.sendOttoMessage("no_payloads");
                    }
                    OttoMessage.sendOttoMessage("payloads_loaded");
                } else if (response.code() == 250) {
                    Toast.makeText(Copia_Drive_Android.getAppContext(), "QR scanning not available for this task. \n" +
                            "Please enter an estimated weight in the details screen.", Toast.LENGTH_SHORT).show();
                } else {
                    handleError(response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<List<TaskPayload>> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
        return list;
    }

    // Payload Check In
    private static boolean payloadCheckedIn;

    public boolean checkInPayload(String payloadId, Task task) {
        // Resets the flag for this check-in. Any server response first sends "payload_uploaded";
        // then a 200 adds "payload_uploaded_success", a 250 forwards the body's reason through
        // handleError, and other codes send a fixed invalid-QR sentence directly as the message.
        payloadCheckedIn = false;

        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<Task> call = client.payloadCheckIn(authHeader, payloadId, task);
        call.enqueue(new Callback<Task>() {
            @Override
            public void onResponse(Call<Task> call, retrofit2.Response<Task> response) {
                OttoMessage.sendOttoMessage("payload_uploaded");
                if (response.code() == 200) {
                    Log.e(TAG, "onResponse: " + response.body().toString());
                    OttoMessage.sendOttoMessage("payload_uploaded_success");
                    // The check-in flag is set only when the returned task has status 1; the
                    // next check-in clears it.
                    if (response.body().getStatus() == 1) {
                        payloadCheckedIn = true;
                        Log.e(TAG, "onResponse: payloadCheckedIn: " + payloadCheckedIn);
                    }
                } else if (response.code() == 250) {
                    Log.e(TAG, "onResponse: isSuccessful: " + response.isSuccessful());
                    Task error = response.body();
                    Log.e(TAG, "onResponse: error.getReason: " + error.getError().getReason());
                    String message = error.getError().getReason();
                    handleError(250, message);
                } else {
                    OttoMessage.sendOttoMessage("Invalid QR code scanned.\nThe code may be damaged, or the camera didn't read correctly.");
                }
            }

            @Override
            public void onFailure(Call<Task> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
        // The call above is enqueued, so this returns false: the payload is not checked in until
        // its response arrives.
        return payloadCheckedIn;
    }

    // Payload Check Out
    private static boolean payloadCheckedOut;

    public void checkOutPayload(String payloadId, Task task) {

        // As with check-in, "payload_uploaded" goes out first for any response, and a 250 sends
        // its reason directly, bypassing handleError. Retrofit leaves body() null on non-2xx
        // replies, so for those codes toString throws, the NullPointerException is caught and
        // "Error checking out payload" is sent. A 2xx other than 200 sends the body's text through
        // sendOttoErrorMessage.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<Task> call = client.payloadCheckOut(authHeader, payloadId, task);
        call.enqueue(new Callback<Task>() {
            @Override
            public void onResponse(Call<Task> call, retrofit2.Response<Task> response) {
                OttoMessage.sendOttoMessage("payload_uploaded");
                if (response.code() == 200) {
                    Log.e(TAG, "onResponse: " + response.body().toString());
                    payloadCheckedOut = true;
                    OttoMessage.sendOttoMessage("payload_uploaded_success");
                } else if (response.code() == 250) {
                    String reason = response.body().getError().getReason();
                    Log.e(TAG, "onResponse: reason " + reason);
                    OttoMessage.sendOttoMessage(reason);
                } else {
                    try {
                        OttoMessage.sendOttoErrorMessage(response.body().toString());
                    } catch (NullPointerException e) {
                        OttoMessage.sendOttoMessage("Error checking out payload");
                    }
                }
            }

            @Override
            public void onFailure(Call<Task> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }

    // Upload File to Task
    private static boolean taskFileUploaded;
    private static String taskPictureId;

    public void uploadTaskFile(File file, String taskID) {
        // Sends the file as a multipart part named "file" under its own name. On a 200 the body is
        // read as JSON into ImageResponse, and its url is stored as both key and value in a file
        // named after the task, e.g. task "T9" writes to "T9_photos", so a repeated url keeps one
        // entry.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        RequestBody reqFile = RequestBody.create(MediaType.parse("form/multipart"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), reqFile);
        Call<ResponseBody> call = client.uploadTaskFile(authHeader, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String jsonString = response.body().string();
                        ImageResponse imageID = new Gson().fromJson(jsonString, ImageResponse.class);
                        Log.e(TAG, "onResponse: imageId: " + imageID.getUrl());
                        // Only a url longer than 5 characters sets the uploaded flag; "abc"
                        // (length 3) leaves the flag as it was, yet the url is still stored below.
                        if (imageID.getUrl().length() > 5) {
                            taskFileUploaded = true;
                        }
                        taskPictureId = imageID.getUrl();
                        String filePrefsKey = taskID + "_photos";
                        Log.d(TAG, "onResponse: filePrefsKey: " + filePrefsKey);
                        SharedPreferences filePrefs = Copia_Drive_Android.getAppContext().getSharedPreferences(filePrefsKey, Context.MODE_PRIVATE);
                        SharedPreferences.Editor filePrefsEditor = filePrefs.edit();
                        filePrefsEditor.putString(taskPictureId, taskPictureId);
                        filePrefsEditor.apply();
                    } catch (IOException e) {
                        // A failure reading the body is reported as an unknown failure, and
                        // nothing is stored for this upload.
                        e.printStackTrace();
                        handleUnknownError();
                    }
                } else {
                    handleError(response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }

    public Call<ResponseBody> uploadSignature(File file, String taskId) {
        // Builds the same multipart part as uploadTaskFile but sends it through uploadTaskFilePng
        // and returns the Call, leaving the result, and any storing of it, to the caller.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        RequestBody reqFile = RequestBody.create(MediaType.parse("form/multipart"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), reqFile);
        return client.uploadTaskFilePng(authHeader, body);
    }

    // Upload Driver File
    private static boolean driverFileUploaded;
    private static boolean driverPictureId;

    public void uploadDriverFile(File file, String content) {
        // content travels as its own argument of the upload call next to the file part. A 200
        // records isSuccessful, which is true there, and sends no message; other codes get the
        // default text for their code.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        RequestBody reqFile = RequestBody.create(MediaType.parse("form/multipart"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), reqFile);
        Call<ResponseBody> call = client.uploadDriverFile(authHeader, content, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.code() == 200) {
                    driverPictureId = response.isSuccessful();
                } else {
                    handleError(response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    handleError(503, null);
                } else {
                    handleUnknownError();
                }
            }
        });
    }

    // Check to see if Bank info is already entered
    public Call<BankInfoClass> checkDriverBankValidity() {
        // Unexecuted Call that asks whether bank details exist; the caller runs it and reads the
        // reply.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        return client.checkIfBankInfoEntered(authHeader);
    }

    // Receipt image, served by a separate host
    public Call getReceipt(String taskId, String pounds) {
        // A new client and Retrofit are built on every call, pointed at the "receipt.url" host. It
        // has logging and the same timeouts but no header interceptor, so neither Platform, Build
        // nor any Authorization header is sent.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .retryOnConnectionFailure(false)
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(System.getProperty("receipt.url", "https://dropoff-receipt.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okBuilder.build());
        Retrofit retrofit = builder.build();
        DriverApi client = retrofit.create(DriverApi.class);
        return client.getReceipt(taskId, pounds);
    }

    public void sendFCMToken(String fcmToken) {
        // A 200 is only logged and other codes go to handleError; network failures reach an empty
        // onFailure, so they produce no message.
        String token = prefs.getString("token", null);
        String base = UUID + ":" + token;
        String authHeader = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
        Call<FCMTokenResponse> call = client.sendToken(authHeader, fcmToken);
        call.enqueue(new Callback<FCMTokenResponse>() {
            @Override
            public void onResponse(Call<FCMTokenResponse> call, retrofit2.Response<FCMTokenResponse> response) {
                if (response.code() == 200) {
                    Log.e(TAG, "onResponse: FCM token sent successfully!");
                } else {
                    handleError(response.code(), null);
                }
            }

            @Override
            public void onFailure(Call<FCMTokenResponse> call, Throwable t) {
            }
        });
    }


    /** The text of an error body, or null when it cannot be read. */
    public static String errorText(ResponseBody body) {
        // string() reads the whole body and closes it, so each body can be turned into text once.
        try {
            return body.string();
        } catch (IOException e) {
            Log.e(TAG, "errorText: " + e);
            return null;
        }
    }

    /*
     * Turns a response code, and an optional message body, into a message for the user and sends it
     * through OttoMessage. For HTTP 250 the body is used as the message itself; otherwise it is parsed
     * as an ErrorResponse.
     */
    public static void handleError(int responseCode, String responseMessageBody) {
        String errorMessage = "";
        Log.d(TAG, "handleError: errorMessage initialized with length of : " + errorMessage.length());

        Log.d(TAG, "handleError: responseCode = " + responseCode);
        // For example, code 404 with body {"error":{"reason":"Bad id"}} yields "Bad id", a body
        // Gson cannot parse yields "An unknown error occurred.", and code 404 with a null body
        // falls through to the switch's 404 text.
        if (responseMessageBody != null) {
            if (responseCode == 250) {
                errorMessage = responseMessageBody;
            } else {
                Log.d(TAG, "handleError: response.errorBody() has value = " + responseMessageBody);
                ResponseEvent.InternalMessage responseEventMessage = null;
                Gson gson = new Gson();
                try {
                    // Only error.reason is read from the body; a syntax error or wrong JSON shape
                    // throws one of the caught exceptions and leaves responseEventMessage null.
                    ErrorResponse gsonObj = gson.fromJson(responseMessageBody, ErrorResponse.class);
                    String msg = gsonObj.getError().getReason();
                    responseEventMessage = new ResponseEvent.InternalMessage(msg);
                } catch (IllegalStateException | JsonSyntaxException e) {
                    Log.e(TAG, "handleError: exception " + e);
                }
                if (responseEventMessage != null) {
                    errorMessage = responseEventMessage.getMessage();
                } else {
                    errorMessage = "An unknown error occurred.";
                }
            }
        }

        // A 401 ends the session in the same way as logUserOut, but without calling the server,
        // then notifies listeners with "user_logged_out" before the error text is sent. The 401s
        // of requests sent together end it once.
        SharedPreferences prefs = Copia_Drive_Android.getAppContext().getSharedPreferences("session_management", Context.MODE_PRIVATE);
        // The file is opened by name here because this method is static and cannot use the
        // instance field.
        if (responseCode == 401 && prefs.contains("logged_in")) {
            TelemetrySingleton single = TelemetrySingleton.getInstance();
            single.stop();

            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
            OttoMessage.sendOttoMessage("user_logged_out");
        }

        // The code-based default text is used only when no message was taken from the body; with a
        // non-null body that is not code 250, errorMessage is never empty, so this switch is
        // skipped.
        if (errorMessage.length() <= 0) {
            // If the message has not been set above, set it depending on the responseCode.
            switch (responseCode) {
                // A 200 sets no text, so the final send carries an empty string.
                case 200:
                    Log.e(TAG, "handleError: 200 was sent to handleError");
                    break;
                case 250:
                    errorMessage = "(250) An unknown run-time error occurred, please try again.";
                    break;
                case 400:
                    errorMessage = "(400) Bad request - Please contact us if this happens again.";
                    break;
                case 401:
                    errorMessage = "(401) Unauthorized - Please log in to use this feature.";
                    break;
                case 403:
                    errorMessage = "(403) Forbidden - Unable to complete your request.";
                    break;
                case 404:
                    errorMessage = "(404) Not Found - Please contact us if this happens again.";
                    break;
                case 500:
                    errorMessage = "(500) Internal Server Error - Please contact us if this happens again.";
                    break;
                // "no_internet" is sent ahead of the text so a listener can show its connectivity
                // notice; timeouts reported by the callbacks arrive here as 503.
                case 503:
                    errorMessage = "(503) Please make sure you are connected to the internet and try again.";
                    String snackbarMsg = "no_internet";
                    Log.d(TAG, "handleError: sending " + snackbarMsg + "to OttoMessage");
                    OttoMessage.sendOttoMessage(snackbarMsg);
                    break;
                // Codes not listed, such as 409 or 502, get this generic text.
                default:
                    errorMessage = "An unknown error occurred, please try again.";
                    break;
            }
        }
        Log.d(TAG, "handleError: sending Otto message with message : (" + responseCode + ") " + errorMessage);
        // Each call ends with one send of the error text, after any "user_logged_out" or
        // "no_internet" sent above.
        OttoMessage.sendOttoMessage(errorMessage);
    }


    /* Handles request failures other than socket timeouts by notifying listeners through OttoMessage. */
    private void handleUnknownError() {
        // Listeners match these fixed strings, so any other failure is reported without detail
        // about the Throwable. The task screens reset their hold buttons on the second one.
        OttoMessage.sendOttoMessage("on_failure_called");
        OttoMessage.sendOttoMessage("on_failure_called_reset");
    }
}
