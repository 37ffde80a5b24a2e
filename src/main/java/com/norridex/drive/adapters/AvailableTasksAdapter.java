/*
 * Fills the rows of one task card and lets the driver claim a task by holding a row for a full
 * second. getView binds a fresh or recycled row and installs a touch listener. On press, a
 * ValueAnimator widens an overlay across the row, and its listeners turn the adapter-wide
 * isAnimating and taskAccepted flags into a verdict when it ends. On release after a completed
 * hold, an accept request is sent after a short delay. A successful reply removes the view and the
 * task and asks the API for a fresh list of available tasks.
 */
package com.norridex.drive.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norridex.drive.R;
import com.norridex.drive.api.ApiSingleton;
import com.norridex.drive.api.Task;
import com.norridex.drive.api.TaskToAccept;
import com.norridex.drive.interfaces.IAvailableTasksAdapterCallbacks;
import com.norridex.drive.ui.activities.TaskActivity;
import com.norridex.drive.utils.DialogUtils;
import com.norridex.drive.utils.OttoUtils.OttoMessage;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvailableTasksAdapter extends ArrayAdapter<Task>
{
    private static final String TAG = "AvailableTasksAdapter";
    /**
     * Gradient backgrounds are indexed by cardColor, and mSecondaryResources holds the darker
     * overlays in the same order, so both arrays must keep the same length and colour order.
     */
    private static final int[] mResources = new int[]{R.drawable.task_item_gradient_background_green, R.drawable.task_item_gradient_background_orange, R.drawable.task_item_gradient_background_pink, R.drawable.task_item_gradient_background_blue, R.drawable.task_item_gradient_background_purple};
    private static final int[] mSecondaryResources = new int[]{R.drawable.task_item_background_solid_green_dark,
            R.drawable.task_item_background_solid_orange_dark, R.drawable.task_item_background_solid_pink_dark,
            R.drawable.task_item_background_solid_blue_dark, R.drawable.task_item_background_solid_purple_dark};
    private final Context mContext;
    private final ArrayList<Task> taskList;
    private final int cardPosition;
    private final int cardColor;
    private final IAvailableTasksAdapterCallbacks iAvailableTasksAdapterCallbacks;
    /**
     * Time of the last ACTION_DOWN, used to spot taps too short to be a hold.
     */
    private long time = 0;
    /**
     * Shared by every row of this adapter. It is true from ACTION_DOWN until release, cancel or
     * the animator's end.
     */
    private boolean isAnimating;
    /**
     * Set only when the animator ran to its end while the press was still held. ACTION_UP reads it
     * to decide whether to send the claim.
     */
    private boolean taskAccepted;
    private Call<Task> mTaskCall;

    /**
     * The id of the card's ListView is passed where ArrayAdapter expects a layout resource, which
     * the lint suppression allows. getView inflates available_task_card_item itself, so rows are
     * not built from that value.
     */
    @SuppressLint("ResourceType")
    AvailableTasksAdapter(Context context, ArrayList<Task> objects, int cardIndex, IAvailableTasksAdapterCallbacks callback)
    {
        super(context, R.id.availableTasksCardListView, objects);
        this.mContext = context;
        this.taskList = objects;
        this.cardPosition = cardIndex;
        // Picks one of five colours from the card index. For example, index 7 gives 7 % 5 = 2,
        // which selects the pink gradient and the pink dark overlay.
        this.cardColor = cardIndex % mResources.length;
        iAvailableTasksAdapterCallbacks = callback;
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent)
    {
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.available_task_card_item, parent, false);
        }

        final Task task = taskList.get(position);

        final RelativeLayout taskItemContainer = (RelativeLayout) convertView.findViewById(R.id.taskItemContainer);
        final ImageView taskBackground = (ImageView) convertView.findViewById(R.id.taskBackground);
        final ImageView taskBackgroundOverlay = (ImageView) convertView.findViewById(R.id.taskBackgroundOverlay);
        final ImageView acceptedTaskBackground = (ImageView) convertView.findViewById(R.id.acceptedTaskBackground);
        final ImageView acceptedCheckbox = (ImageView) convertView.findViewById(R.id.acceptedCheckbox);
        final TextView acceptedTaskText = (TextView) convertView.findViewById(R.id.acceptedTaskText);
        final TextView taskAddress = (TextView) convertView.findViewById(R.id.taskAddress);
        final TextView taskLabel = (TextView) convertView.findViewById(R.id.taskLabel);
        TextView taskDate = (TextView) convertView.findViewById(R.id.taskDate);
        taskBackground.setImageResource(mResources[cardColor]);
        taskBackgroundOverlay.setImageResource(mSecondaryResources[cardColor]);
        taskAddress.setText(task.getAddress().getStreet());
        taskLabel.setText(task.getUser().getCompany());
        taskDate.setText(task.getFormattedDateToDisplay());
        // These resets matter because convertView may be a recycled row whose container was
        // hidden, and whose accepted-state views were shown, by an earlier claim.
        taskItemContainer.setVisibility(View.VISIBLE);
        acceptedTaskBackground.setVisibility(View.GONE);
        acceptedCheckbox.setVisibility(View.GONE);
        acceptedTaskText.setVisibility(View.GONE);

        taskItemContainer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, MotionEvent event)
            {
                // A new animator is built on every touch event, but only the one made on
                // ACTION_DOWN is started. It runs linearly from 0 to the background's measured
                // width over 1000 ms, so on a 600 px row the overlay grows 0.6 px per millisecond.
                int endWidth = taskBackground.getMeasuredWidth();
                final ValueAnimator taskAnimation = ValueAnimator.ofInt(0, endWidth);
                taskAnimation.setDuration(1000);
                taskAnimation.setInterpolator(new LinearInterpolator());

                // The slide-out is loaded here so the response callback can play it on the
                // container once the claim succeeds.
                final Animation slideOffAnimator = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left);
                slideOffAnimator.setInterpolator(new AccelerateInterpolator());

                // The overlay grows across the card while the finger is held down
                taskAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        // Once a release clears isAnimating, the next frame collapses the overlay
                        // to zero width and cancels the animator, which ends it early.
                        if (isAnimating)
                        {
                            taskBackgroundOverlay.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                        } else
                        {
                            taskBackgroundOverlay.getLayoutParams().width = 0;
                            taskAnimation.cancel();
                        }
                        taskBackgroundOverlay.requestLayout();
                    }
                });

                taskAnimation.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        // A cancel also reaches onAnimationEnd, and by then isAnimating is false,
                        // so only an animator that ran the full second while still held marks the
                        // task accepted.
                        if (isAnimating)
                        {
                            Log.d(TAG, "onAnimationEnd: taskAccepted true");
                            taskAccepted = true;
                        } else
                        {
                            Log.d(TAG, "onAnimationEnd: action_up before animation filled");
                            taskAccepted = false;
                        }
                        // Clearing isAnimating here lets the ACTION_UP branch see a finished hold,
                        // that is, not animating and accepted.
                        isAnimating = false;
                    }
                });

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "onTouch: ACTION DOWN");
                        time = SystemClock.uptimeMillis();
                        taskBackgroundOverlay.setVisibility(View.VISIBLE);
                        isAnimating = true;
                        taskAnimation.start();
                        // Returning true keeps this view receiving the rest of the gesture,
                        // including ACTION_UP. Every other case ends in return false.
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e(TAG, "onTouch:  SystemClock.uptimeMillis() - time < 90: " + (SystemClock.uptimeMillis() - time));
                        // A press held under 90 ms is a tap, not a hold.
                        if ((SystemClock.uptimeMillis() - time) < 90)
                        {
                            DialogUtils.showDialog(mContext, "Hey there!", "Press and hold the Task image claim that task!");
                        }

                        // A release before the second has elapsed clears the flags, which makes
                        // the running animator collapse the overlay on its next frame.
                        if (isAnimating)
                        {
                            Log.d(TAG, "onTouch: ACTION_UP before animation ended, cancel accepting");
                            isAnimating = false;
                            taskAccepted = false;
                        } else if (!isAnimating && taskAccepted)
                        {
                            Log.d(TAG, "onTouch: not animating and taskAccepted is true, accept task (<- FINAL VALIDATION STEP)");
                            // The loading indicator is shown first, and the request goes out 800
                            // ms later on a Handler bound to the looper of the thread delivering
                            // the touch.
                            startLoading();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The request is built from the task captured for this row at
                                    // bind time.
                                    TaskToAccept taskToAccept = new TaskToAccept(task);
                                    mTaskCall = ApiSingleton.getInstance().acceptTask(taskToAccept);
                                    Log.d(TAG, "run: mTaskCall = " + mTaskCall);
                                    mTaskCall.enqueue(new Callback<Task>()
                                    {
                                        @Override
                                        public void onResponse(Call<Task> call, Response<Task> response)
                                        {
                                            // The loading indicator is dismissed for every reply
                                            // before its code is checked.
                                            DialogUtils.responseDone();
                                            if (response.code() == 200)
                                            {
                                                Log.d(TAG, "onResponse: mTaskCall got a response: " + response);

                                                acceptedTaskBackground.setVisibility(View.VISIBLE);
                                                acceptedCheckbox.setVisibility(View.VISIBLE);
                                                acceptedTaskText.setVisibility(View.VISIBLE);
                                                // The container is hidden right after its slide-out
                                                // starts, and the touched view is then detached from
                                                // the parent.
                                                taskItemContainer.startAnimation(slideOffAnimator);
                                                taskItemContainer.setVisibility(View.GONE);
                                                parent.removeViewInLayout(v);
                                                // The size is read before remove(task) below, so a
                                                // card holding only this one task still shrinks its
                                                // parent by the touched view's measured height.
                                                if (taskList.size() > 0)
                                                {
                                                    parent.getLayoutParams().height -= v.getMeasuredHeight();
                                                }
                                                // The claimed task leaves this card's list too, so
                                                // a rebind of the rows does not show it again.
                                                remove(task);
                                                // Loading is shown again while the list of available
                                                // tasks is fetched anew.
                                                startLoading();
                                                ApiSingleton.getInstance().getAvailableTasks();
                                            } else
                                            {

                                                Log.d(TAG, "onResponse: response " + response);
                                                String errorMessage = null;
                                                // A 250 reply carries a Task body whose error reason
                                                // is broadcast through Otto. Any other non-200 code
                                                // goes to the shared error handler.
                                                if (response.code() == 250)
                                                {
                                                    Log.d(TAG, "onResponse: setting response errorMessage to " + errorMessage);
                                                    Task task = response.body();
                                                    OttoMessage.sendOttoMessage(task.getError().getReason());
                                                } else
                                                {
                                                    Log.d(TAG, "onResponse: response code = " + response.code());
                                                    ApiSingleton.handleError(response.code(), errorMessage);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Task> call, Throwable t)
                                        {
                                            Log.d(TAG, "onFailure: mTaskCall failed = " + call);
                                            Log.d(TAG, "onFailure: throwable = " + t);
                                            // Failures of the call itself also close the loading
                                            // indicator before the error dialog appears.
                                            DialogUtils.responseDone();
                                            DialogUtils.showErrorDialog(mContext, "Accepting task failed!");
                                        }
                                    });
                                }
                            }, 800);
                        } else
                        {
                            // Any other release, one that is neither mid-hold nor after a
                            // completed hold, just clears both flags.
                            Log.d(TAG, "onTouch: isAnimating is false and/or taskAccepted is false, cancel accepting task");
                            isAnimating = false;
                            taskAccepted = false;
                        }

                        break;
                    // Other actions, such as ACTION_CANCEL when a parent takes over the gesture,
                    // hide the overlay and drop any pending claim.
                    default:
                        {
                            Log.d(TAG, "onTouch: event.getAction() in default " + event.getAction());
                            taskBackgroundOverlay.setVisibility(View.INVISIBLE);
                            isAnimating = false;
                            taskAccepted = false;
                            Log.d(TAG, "onTouch: taskAccepted = " + taskAccepted);
                            Log.d(TAG, "onTouch: isAnimating = " + isAnimating);
                        }
                        break;
                }
                return false;
            }
        });

        return convertView;
    }


    /**
     * Shows the loading indicator only when the adapter's context is a TaskActivity. Any other
     * context only logs.
     */
    private void startLoading()
    {
        if (mContext instanceof TaskActivity)
        {
            ((TaskActivity) mContext).startLoading("Accepting task...");
        } else
        {
            Log.e(TAG, "startLoading: mContext is not instance of TaskActivity");
        }
    }

}
