/*
 * Runs the enrollment screen: it takes an enrollment code typed by the user or carried in a launch
 * URI, submits it, shows a chevron progress bar while the device enrolls, and falls back to a
 * username and password screen when authentication fails. doneClicked or usernamePasswordEntered
 * starts an EnrollmentCodeTask, whose outcome arrives in onEnrollmentDataResult; successful seed
 * data is parsed by processEnrollmentData, optionally routed through a user prompt activity, and
 * then an EnrollmentThread runs the enrollment. Progress arrives as handler messages, from the
 * thread and from a local broadcast receiver, and the final result goes through
 * onEnrollmentResult. The layout, inProgress and dialog id fields are shared state that the
 * lifecycle callbacks read to rebuild, block or abandon the flow.
 */
package com.Android.Afaria.enrollment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AppSetup;
import com.Android.Afaria.OrientationLockedActivity;
import com.Android.Afaria.R;
import com.Android.Afaria.SeedData;
import com.Android.Afaria.SkinBehavior;
import com.Android.Afaria.UserPrompt;
import com.Android.Afaria.UserPromptActivity;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.inventory.InventoryAgent;
import com.Android.Afaria.progressbar.DynamicProgressBar;
import com.Android.Afaria.progressbar.ProgressBroadcastReceiver;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.tools.ANotifyDialog;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.XmlUtils;

public class EnrollmentCodeActivity extends OrientationLockedActivity {

    /**
     * Tracks which screen is showing so that restore, cancel and error handling can choose between
     * the code entry and authentication views.
     */
    private enum Layout {
        None, Enroll, Enroll_Progress, Auth, Auth_Progress
    }

    /**
     * Request codes for startActivityForResult, so that onActivityResult can tell which child
     * activity returned.
     */
    public static enum ActivityRequest {

        UNKNOWN(-1),
        NOTIFICATION_REQUEST(1),
        USER_PROMPTS_REQUEST(2),
        ADMIN_REQUEST(3);

        public final int m_ID;
        private static ActivityRequest cachedValues[] = null;

        ActivityRequest(int ID) {
            this.m_ID = ID;
        }

        public int getIntValue() {
            return m_ID;
        }

        // Convert a raw integer to the associated ActivityRequest item.
        public static ActivityRequest fromInt(int value) {
            ActivityRequest request;

            try {
                // The values() array is cached on first use so repeated lookups do not allocate a
                // new array each time.
                if (cachedValues == null) {
                    cachedValues = values();
                }
                request = cachedValues[value];
            } catch (Exception e) {
                request = ActivityRequest.UNKNOWN;
            }
            return request;
        }
    }

    /**
     * Each m_ID is the percentage handed to the progress bar; several steps share a percentage (33
     * and 66), so the bar cannot tell them apart by value alone.
     */
    public static enum Progress {

        Unknown(-1),
        EstablishingConnection(0),
        ProcessingSchedule(10),
        UploadingInventoryPreSession(20),
        EnrollingDevice(33),
        ExecutingSession(33),
        ConfigureDevice(43),
        UploadingInventoryPostSession(53),
        PostSessionProcessing(66),
        InstallingMMEP(66),
        ProcessingRequiredAps(66);

        public final int m_ID;
        private static Progress cachedValues[] = null;

        Progress(int ID) {
            this.m_ID = ID;
        }

        public int getIntValue() {
            return m_ID;
        }

        // Convert a raw integer to the enum associated with the provided value.
        public static Progress fromInt(int value) {
            Progress progress;

            try {
                if (cachedValues == null) {
                    cachedValues = values();
                }
                progress = cachedValues[value];
            } catch (Exception e) {
                progress = Progress.Unknown;
            }
            return progress;
        }
    }
    /**
     * The message what code that handleMessage treats as completion of the enrollment thread.
     */
    private static int ENROLLMENT_DONE_MESSAGE = 1000;
    /**
     * Number of chevron segments passed to DynamicProgressBar when it is created.
     */
    private final int chevronCount = 3; // enrollment progress bar
    private EnrollmentCode enrollmentCode;
    private EnrollmentCodeTask enrollmentTask = null;
    private EnrollmentThread enrollmentThread = null;
    private DynamicProgressBar progressBar;
    private ProgressBroadcastReceiver progressReceiver;
    private CallbackAgent callbackAgent = null;
    private Layout layout = Layout.None;
    /**
     * The title and message ids of an open error dialog; both are non-zero only while that dialog
     * is showing, and restoreLayout re-shows it when they are set.
     */
    private int dialogTitleId = 0;
    private int dialogMessageId = 0;
    /**
     * Read from the control layout during onCreate.
     */
    private int topMargin = 0;
    /**
     * True from submission until onEnrollmentResult; while it is set the back button is ignored.
     */
    private boolean inProgress = false;
    /**
     * Lets the first AuthFailed result switch to the credentials screen silently; later failures
     * also show a notification.
     */
    private boolean firstAuthAttempt = true;
    /**
     * Reset to false when the view is replaced by the authentication layout, so that
     * usernamePasswordEntered builds a fresh bar in the new view.
     */
    private boolean progressBarCreated = false;
    private boolean receiverRegistered = false;
    /**
     * Highest step reached so far; the handler only moves the bar forward, never back.
     */
    private Progress currentProgress = Progress.Unknown;
    /**
     * Receives both the thread's completion message and the progress messages that
     * ProgressBroadcastReceiver forwards, all on the thread that created the activity.
     */
    private final Handler handler = new Handler() {
        // Maps the PROCESS name in a message to a Progress step; messages without a PROCESS string
        // are ignored.
        private void processMessage(final Message message) {
            Bundle data;
            String process;
            Progress progress;

            data = message.getData();
            process = data.getString("PROCESS");

            if (process != null) {
                progress = Progress.Unknown;
                if (process.equals(KeyRequestAgent.class.getSimpleName())
                        || process.equals(CheckinAgent.class.getSimpleName())) {
                    progress = Progress.EstablishingConnection;
                } else if (process.equals("ProgressProcessSchedule")) {
                    progress = Progress.ProcessingSchedule;
                } else if (process.equals(InventoryAgent.class.getSimpleName())) {
                    // Inventory is uploaded twice, so the step is chosen from the current
                    // progress: at 20 or below it is the pre-session upload (20), and after
                    // ProgressSession (33) the same message becomes the post-session upload (53).
                    if (currentProgress.getIntValue() > Progress.UploadingInventoryPreSession.getIntValue()) {
                        progress = Progress.UploadingInventoryPostSession;
                    } else {
                        progress = Progress.UploadingInventoryPreSession;
                    }
                } else if (process.equals("ProgressSession")) {
                    progress = Progress.ExecutingSession;
                } else if (process.equals("ProgressProcessConfigFile")) {
                    progress = Progress.ConfigureDevice;
                } else if (process.equals("ProgressProcessMmep")) {
                    progress = Progress.InstallingMMEP;
                }
                // Required app messages bypass the monotonic step logic and move the bar per app
                // through updateRequiredApps, but only when the AES check or the stored activation
                // flag allows it.
                if (process.equals("ProgressProcessRequiredApps")) {
                    Bundle extra = data.getBundle("EXTRA");
                    if (extra != null) {
                        // Only with Samsung support or an activated ELM.
                        if (isSamsungSupported() || ClientProperties.getBoolean("SamsungElmActivated",
                                false)) {
                            String state = data.getString("STATE");
                            String appName = extra.getString("RequiredAppName");
                            int listSize = extra.getInt("RequiredAppListSize");
                            Progress reqAppProgress = Progress.ProcessingRequiredAps;
                            updateRequiredApps(reqAppProgress, state, appName, listSize);
                        }
                    }
                } else if (progress != Progress.Unknown) {
                    // Only a higher percentage is applied; for example a late ProcessingSchedule
                    // (10) arriving after ConfigureDevice (43) leaves the bar at 43.
                    if (progress.getIntValue() > currentProgress.getIntValue()) {
                        currentProgress = progress;
                        updateProgressBar(currentProgress);
                    }
                }
            }
        }

        @Override
        public void handleMessage(Message message) {
            // If the thread reference has already been cleared, the done message falls through to
            // processMessage, which finds no PROCESS entry and does nothing.
            if ((message.what == ENROLLMENT_DONE_MESSAGE)
                    && (enrollmentThread != null)) {
                // A thread that did not succeed passes showError as true, so its result text is
                // shown to the user.
                onEnrollmentResult(enrollmentThread.getResult(), !enrollmentThread.isSucceeded());
            } else {
                processMessage(message);
            }
        }
    };

    /**
     * Remembers the ids in fields so that restoreLayout can re-show the dialog; pressing OK clears
     * them and finishes the activity, which abandons enrollment.
     */
    private void showErrorDialog(int titleId, int messageId) {
        final AlertDialog dialog = new AlertDialog.Builder(EnrollmentCodeActivity.this).create();

        dialog.setTitle(getString(titleId));
        dialog.setMessage(getString(messageId));
        dialogTitleId = titleId;
        dialogMessageId = messageId;
        dialog.setButton(getString(R.string.ID_CAP_OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dia, int which) {
                dialogTitleId = 0;
                dialogMessageId = 0;
                dia.cancel();
                EnrollmentCodeActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Sets the content view from the layout field and handles a restart that was caused by an
     * orientation change.
     */
    private void restoreLayout(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved bundle that carries previousOrientation means the activity was recreated by
            // rotation, so it relaunches the main activity with the saved extras plus falseStart
            // and finishes itself.
            if (savedInstanceState.getInt("previousOrientation", -1) != -1) {
                DebugLogger.logWarning("Enrollment", "Orientation change caused EnrollmentCodeActivity to launch.");
                // Remove any data existing in the pending intent, as we'll
                // relaunch using the saved instance.
                getIntent().setData(null);
                Intent intent = new Intent(EnrollmentCodeActivity.this, AfariaMain.class);
                intent.putExtras(savedInstanceState);
                intent.putExtra("falseStart", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(intent);
            }
        }
        // A content view is still set after a relaunch, because onCreate goes on to call
        // findViewById on the control layout.
        switch (layout) {
            case Enroll:
                setContentView(R.layout.enrollment_code_ui);
                if ((dialogTitleId != 0) && (dialogMessageId != 0)) {
                    showErrorDialog(dialogTitleId, dialogMessageId);
                }
                break;
            case Auth:
                setContentView(R.layout.enroll_authentication);
                if ((dialogTitleId != 0) && (dialogMessageId != 0)) {
                    showErrorDialog(dialogTitleId, dialogMessageId);
                }
                break;
            // The authentication layout is shown with its controls visible and its progress
            // hidden.
            case Auth_Progress:
                setContentView(R.layout.enroll_authentication);
                showProgressLayout(false);
                break;

            default:
                setContentView(R.layout.enrollment_code_ui);
                break;
        }
    }

    /**
     * Builds two text lines for the bar: the first names a band (below 33 enrolling, below 66
     * applying policies, or MMEP install), the second names the exact step. For example,
     * ConfigureDevice (43) gives the applying policies line, the configure device line and a bar
     * value of 43.
     */
    private void updateProgressBar(Progress current) {
        int id;
        String reportL1 = "", reportL2 = "";

        if ((current != Progress.Unknown) && (progressBar != null)) {
            if (current.getIntValue() < Progress.EnrollingDevice.getIntValue()) {
                id = (R.string.enrollment_enrolling_device);
                reportL1 = getString(id);
            } else if (current.getIntValue() < Progress.PostSessionProcessing.getIntValue()) {
                id = (R.string.enrollment_applying_policies);
                reportL1 = getString(id);
            } else if (current == Progress.InstallingMMEP) {
                id = (R.string.enrollment_install_mmep);
                reportL1 = getString(id);
            }

            switch (current) {
                case EstablishingConnection:
                    id = (R.string.enrollment_establishing_connection);
                    reportL2 = getString(id);
                    break;

                case ProcessingSchedule:
                    id = (R.string.enrollment_client_schedule);
                    reportL2 = getString(id);
                    break;

                case UploadingInventoryPreSession:
                case UploadingInventoryPostSession:
                    reportL2 = getString(R.string.enrollment_upload_inventory);
                    break;

                case ExecutingSession:
                    id = (R.string.enrollment_executing_session);
                    reportL2 = getString(id);
                    break;

                case ConfigureDevice:
                    id = (R.string.enrollment_configure_device);
                    reportL2 = getString(id);
                    break;

                default:
                    break;
            }
            progressBar.update(current.getIntValue(), reportL1, reportL2);
        }
    }

    /**
     * Treats 66 as a floor and splits the remaining 34 points evenly across the app list; with
     * four apps a FINISHED message adds 34 / 4 = 8, so a bar at 66 moves to 74. A list size of
     * zero is skipped, which also avoids a division by zero.
     */
    private void updateRequiredApps(Progress currentPhase, String state, String appName, int listSize) {
        if (listSize > 0) {
            int amount, value;

            amount = value = progressBar.getProgressAmount();

            if (Progress.ProcessingRequiredAps.getIntValue() > amount) {
                amount = Progress.ProcessingRequiredAps.getIntValue();
            }
            // Any state other than FINISHED just relabels the bar with the current app name and
            // leaves the amount unchanged.
            if (state.equals("FINISHED")) {
                value = amount + ((100 - Progress.ProcessingRequiredAps.getIntValue()) / listSize);
            } else {
                value = amount;
            }
            progressBar.update(value, getString(R.string.enrollment_required_apps),
                    String.format(getString(R.string.enrollment_processing), appName));
        }
    }

    /**
     * Opens the notify dialog for a result; onActivityResult returns early for this request code,
     * so closing the dialog does not change the enrollment state.
     */
    private void showNotification(String msg) {
        Intent intent = new Intent(this, ANotifyDialog.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NotifyMsg", msg);

        startActivityForResult(intent, ActivityRequest.NOTIFICATION_REQUEST.getIntValue());
    }

    /**
     * The username flag tells the task whether credentials were entered on the authentication
     * screen, and the code's URL is passed to execute.
     */
    private void startEnrollmentTask(boolean username) {
        enrollmentTask = new EnrollmentCodeTask(this, enrollmentCode.getType(), username);
        enrollmentTask.execute(enrollmentCode.getUrl());
    }

    /**
     * Swaps the code entry controls and the progress area, and always resets the bar text to the
     * connection step, whichever way it toggles.
     */
    private void showProgressLayout(boolean showProgress) {
        findViewById(R.id.EnrollmentCodeControlLayout).setVisibility(showProgress ? View.GONE : View.VISIBLE);
        findViewById(R.id.EnrollmentProgressLayout).setVisibility(showProgress ? View.VISIBLE : View.GONE);
        updateProgressBar(Progress.EstablishingConnection);
    }

    /**
     * Returns false when the seed data flag is already set or the data is null; otherwise it
     * returns the result of SeedData.processSeedElement on the AfariaSeedData element.
     */
    private boolean processEnrollmentData(String seedData) {
        boolean ret = false;

        try {
            Document document;
            Element master, configuration, callback;

            // Cleared first so that a failed parse never leaves the callback agent from an earlier
            // attempt to be handed to the next enrollment thread.
            callbackAgent = null;
            if (SeedData.isSeedDataFlagSet()) {
                DebugLogger.logInfo("Enrollment", "Seed Data flag set. No processing of Seed Data allowed.");
                ret = false;
            } else if (seedData != null) {
                document = XmlUtils.parseDocument(seedData);
                master = XmlUtils.getElement(document, "AfariaSeedData");
                configuration = XmlUtils.getElement(document, "UserPrompt");
                callback = XmlUtils.getElement(document, "Callback");
                // CallbackSupport records whether the document had a Callback element at all,
                // separately from whether readCallback produced an agent.
                ClientProperties.setBoolean("CallbackSupport", (callback != null));
                ret = SeedData.processSeedElement(master);
                callbackAgent = CallbackAgent.readCallback(this, callback);
                if (callbackAgent != null) {
                    ClientProperties.removeKey("connectAfterInstall");
                }

                ArrayList<UserPrompt> userPrompts = SeedData.getUserPrompts(configuration);
                // When prompts exist, the enrollment thread is started only after the prompt
                // activity returns RESULT_OK in onActivityResult.
                if (!userPrompts.isEmpty()) {
                    // Start first up the user prompts activity and upon
                    // completion, enrollment is performed.
                    Intent intent = new Intent(AfariaMain.getAppContext(), UserPromptActivity.class);
                    intent.putParcelableArrayListExtra("UserPrompts", userPrompts);
                    intent.putExtra("UserPromptsOrientation", getResources().getConfiguration().orientation);
                    startActivityForResult(intent, ActivityRequest.USER_PROMPTS_REQUEST.getIntValue());
                }
            } else {

                ret = false;
            }
        } catch (Exception e) {
            DebugLogger.logError("Enrollment", e.getMessage());
        }
        return ret;
    }

    private boolean isEnrollLayout() {
        return ((layout == Layout.Enroll) || (layout == Layout.Enroll_Progress));
    }

    /**
     * The thread reports through handler, and the callback agent read from the seed data is passed
     * on to it.
     */
    private void startEnrollmentThread() {
        enrollmentThread = new EnrollmentThread(handler, callbackAgent);
        enrollmentThread.start();
    }

    private boolean isSamsungSupported() {
        SamsungPolicyHelper helper = new SamsungPolicyHelper();
        return helper.isAesSupported();
    }

    /**
     * Adds the bar's view into the progress layout of the current content view, so it must be
     * called again after setContentView replaces that layout.
     */
    private void createProgressBar() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.EnrollmentProgressLayout);
        progressBar = new DynamicProgressBar(this, chevronCount);
        layout.addView(progressBar.getView());
        progressBarCreated = true;
    }

    /**
     * Implements the {@link android.app.Activity#onNewIntent(Intent)}}
     * callback.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            String uri = intent.getDataString(); // get the URI whose scheme and
            // descheme parts identify the
            // caller and the authorization
            // code.
            if (uri != null) {
                uri = uri.replace("afaria://e=", ""); // get
                // authorization
                // code
                ((EditText) findViewById(R.id.clearable_edit)).setText(uri);
            }
        }
    }

    public EnrollmentCode getEnrollmentCode() {
        return enrollmentCode;
    }

    /**
     * Ends a submission: it clears the running state, re-enables whichever done button the current
     * layout holds, then handles success, an authentication failure or any other error.
     */
    protected void onEnrollmentResult(String result, boolean showError) {
        Button button;
        EditText codeText;
        Layout next;

        inProgress = false;
        enrollmentThread = null;
        button = (Button) findViewById(R.id.EnrollDone);

        if (button == null) {
            button = (Button) findViewById(R.id.UsernamePasswordDone);
        }
        if (button != null) {
            button.setEnabled(true);
        }
        // On success the typed code is stored encrypted for the next launch, except when the code
        // has a direct URL.
        if (result.equals("Success")) {
            if (!enrollmentCode.hasDirectUrl()) {
                ClientProperties.setEncryptedString("Enrollment_Code", enrollmentCode.getInput());
            }
            // Policy startup and finish are scheduled only when a progress bar exists; they run
            // 3000 ms later so the completion message stays visible.
            if (progressBar != null) {
                progressBar.complete(getString(R.string.enrollment_successful));
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Records the InCompliance cause only if no remediation policy was
                        // processed during enrollment.
                        if (!ClientProperties.getBoolean("Remediation_Policy_Processed", false)) {
                            ClientProperties.setString("Remediation_Cause", "InCompliance");
                        }
                        PolicyManager.start(AfariaMain.getAppContext());
                        EnrollmentCodeActivity.this.finish();
                    }
                }, 3000);
            }
        } else if (result.equals("AuthFailed")) {
            showProgressLayout(false);
            progressBarCreated = false;
            setContentView(R.layout.enroll_authentication);
            if (firstAuthAttempt) {
                layout = Layout.Auth;
            } else {
                showNotification(getString(R.string.ID_AUTH_FAILED));
            }
            firstAuthAttempt = false;
        } else {
            showProgressLayout(false);
            // Any other failure picks the next screen: an error other than the auth-failed text
            // while not on an enroll layout reloads the code entry UI; on the authentication
            // screens it stays on Auth; otherwise it stays on Enroll.
            if (!result.equals(getString(R.string.ID_AUTH_FAILED)) && !isEnrollLayout()) {
                setContentView(R.layout.enrollment_code_ui);
                next = Layout.Enroll;
            } else if ((layout == Layout.Auth_Progress) || (layout == Layout.Auth)) {
                next = Layout.Auth;
            } else {
                next = Layout.Enroll;
            }
            layout = next;

            codeText = (EditText) findViewById(R.id.clearable_edit);
            // Refills the code box from the last saved code, because doneClicked emptied it on
            // submission.
            codeText.setText(ClientProperties.getDecryptedString("Enrollment_Code", ""));
            if (showError) {
                showNotification(result);
            }
        }
    }

    /**
     * On Success with usable seed data, it either starts the enrollment thread or waits for the
     * user prompts; any failure, including unusable data, becomes the generic enrollment failed
     * message passed to onEnrollmentResult.
     */
    protected void onEnrollmentDataResult(String result, boolean showError, String enrollmentData) {
        if (result.equals("Success")) {
            if (processEnrollmentData(enrollmentData)) {
                SkinBehavior.resetBehavior();
                // When userPrompts is 0 it returns without starting the thread; the other place
                // that starts it is the user prompts result in onActivityResult.
                if (ClientProperties.getString("userPrompts", "-1").equals("0")) {
                    return;
                }
                startEnrollmentThread();
                return;
            } else {

                result = getString(R.string.ID_EC_ENROLLMENT_FAILED);

            }
        }

        onEnrollmentResult(result, showError);
    }

    /**
     * The warning text depends on the screen, and confirming it finishes the activity.
     */
    public void cancelClicked(View view) {
        int error = (isEnrollLayout() ? R.string.enrollment_incomplete : R.string.authentication_incomplete);

        showErrorDialog(R.string.authentication_warning, error);
    }

    /**
     * Clears the box before parsing; an IllegalArgumentException from EnrollmentCode shows its
     * message and leaves the screen editable with an empty box.
     */
    public void doneClicked(View view) {
        EditText codeText = (EditText) findViewById(R.id.clearable_edit);

        try {
            String text = codeText.getText().toString();

            codeText.setText("");
            enrollmentCode = new EnrollmentCode(text);
        } catch (IllegalArgumentException e) {
            showNotification(e.getMessage());
            return;
        }

        ((Button) findViewById(R.id.EnrollDone)).setEnabled(false);
        showProgressLayout(true);
        layout = Layout.Enroll_Progress;
        inProgress = true;
        startEnrollmentTask(false);
    }

    public void help(View view) {
        showNotification(getString(R.string.ID_HELP_SCREEN));
    }

    /**
     * Implements the {@link android.app.Activity#onActivityResult(int, int, Intent)}
     * callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Defaults to the failure text; a declined user prompt uses it, and a declined admin
        // request switches to the cancelled text.
        int message = R.string.ID_EC_ENROLLMENT_FAILED;

        switch (ActivityRequest.fromInt(requestCode)) {

            case USER_PROMPTS_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    startEnrollmentThread();
                    return;
                }
                break;

            case ADMIN_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    startEnrollmentTask(false);
                    return;
                }
                message = R.string.ID_EC_ENROLLMENT_CANCELLED;
                break;

            // Notification and unknown request codes return here, so closing a notify dialog never
            // triggers onEnrollmentResult.
            default:
                return;
        }
        // Passes showError as true, so the failure is also shown as a notification.
        onEnrollmentResult(getString(message), true);
    }

    @Override
    public void onBackPressed() {
        if (!inProgress) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EditText codeText;
        super.onCreate(savedInstanceState);
        // finish only schedules teardown, so the rest of onCreate still runs after it.
        if (SeedData.isSeedDataFlagSet()) {
            this.finish();
        }

        // The receiver forwards status update broadcasts to the same handler as the thread, so
        // both sources drive the one progress bar.
        if (!receiverRegistered) {
            progressReceiver = new ProgressBroadcastReceiver(handler);
            IntentFilter intentFilter = new IntentFilter("com.Android.Afaria.action.STATUS_UPDATE");
            LocalBroadcastManager.getInstance(AfariaMain.getAppContext()).registerReceiver(
                    progressReceiver, intentFilter);
            receiverRegistered = true;
        }
        restoreLayout(savedInstanceState);
        topMargin = ((ViewGroup.MarginLayoutParams) findViewById(R.id.EnrollmentCodeControlLayout).getLayoutParams()).topMargin;
        if (!progressBarCreated) {
            createProgressBar();
        }
        // Code entry formatting and URI handling apply only to the enrollment screens, not to the
        // authentication screen.
        if ((layout == Layout.None) || (layout == Layout.Enroll)
                || (layout == Layout.Enroll_Progress)) {
            codeText = (EditText) findViewById(R.id.clearable_edit);
            // For codes that start with x or X it groups the characters into blocks of four
            // separated by spaces, for example X123 4567 8.
            codeText.addTextChangedListener(new TextWatcher() {

                boolean prefixX = false;
                boolean isInsert = false;
                private boolean insertingSpace = false;
                private boolean removingSpace = false;
                // Count of characters typed, ignoring spaces, taken before any reformatting.
                private int digitCount = 0;

                private String insertSpaceBeforeLast(CharSequence ch) {
                    String s = ch.toString();
                    int size = s.length();
                    char last = s.charAt(size - 1);

                    return s.substring(0, size - 1) + " " + last;
                }

                private String removeLast(CharSequence ch) {
                    String s = ch.toString();

                    return s.substring(0, s.length() - 1);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // prefixX is recalculated on every change, so removing the leading x turns
                    // formatting off for later edits.
                    if (!prefixX) {
                        // do not change format if not an x
                        return;
                    }
                    // isInsert is actually true for deletions, since count is at least after.
                    // Deleting 4 from "X123 4" leaves "X123 " with a count of 4, so the trailing
                    // space is removed to give "X123".
                    if ((digitCount >= 4) && (digitCount % 4 == 0)) {
                        if (isInsert) {
                            if (!removingSpace) {
                                removingSpace = true;
                                String s = removeLast(editable);

                                // clear and append fire this watcher again; the removingSpace
                                // guard stops that nested call from editing the text a second
                                // time.
                                editable.clear();
                                editable.append(s);

                                removingSpace = false;
                            }
                        }
                    }
                    // When typing brings the count to 5, 9 and so on, a space is put before the
                    // new character: typing 4 after "X123" turns "X1234" into "X123 4".
                    if ((digitCount >= 4) && ((digitCount - 1) % 4 == 0)) {
                        if (!isInsert) {
                            if (!insertingSpace) {
                                insertingSpace = true;
                                String s = insertSpaceBeforeLast(editable);

                                editable.clear();
                                editable.append(s);

                                insertingSpace = false;
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if ((!insertingSpace) && (!removingSpace)) {
                        // Only edits made by the user update isInsert; the watcher's own clear and
                        // append calls leave it unchanged.
                        isInsert = (count >= after);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString();

                    if ((str.length() > 0) && ((str.charAt(0) == 'x') || (str.charAt(0) == 'X'))) {
                        prefixX = true;
                    } else {
                        prefixX = false;
                    }
                    if ((!insertingSpace) && (!removingSpace)) {
                        // Likewise, digitCount keeps the value from the user's edit while the
                        // watcher rewrites the text.
                        digitCount = str.replace(" ", "").length();
                    }
                }
            });

            layout = Layout.Enroll;
            // A launch URI supplies the code, which is shown and submitted at once through
            // doneClicked; otherwise the box is refilled from the stored code.
            String uri = getIntent().getDataString(); // get the URI
            // whose
            // scheme and descheme
            // parts identify the
            // caller and the
            // authorization code.
            if (uri != null) { // extract authorization code
                codeText.setText(uri.replace("afaria://e=", ""));
                Toast.makeText(this, getString(R.string.enrollment_data_received),
                        Toast.LENGTH_LONG).show();
                doneClicked(findViewById(R.id.EnrollDone));
            } else { // fill edit box from last saved value
                codeText.setText(ClientProperties.getDecryptedString("Enrollment_Code", ""));
                // The flag is set by onPause when an attempt was abandoned; it triggers the
                // cancelled notice here once.
                if (ClientProperties.getBoolean("Enrollment_Failed_Flag", false)) {
                    showNotification(getString(R.string.ID_EC_ENROLLMENT_CANCELLED));
                }
            }
        }

        // Clean up client properties.
        ClientProperties.removeKey("Enrollment_Failed_Flag");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(AfariaMain.getAppContext()).unregisterReceiver(
                    progressReceiver);
        }
        if (progressBarCreated && progressBar != null) {
            progressBar.stop();
            progressBar = null;
        }
    }

    /**
     * Implements the {@link android.app.Activity#onPause()} callback.
     */
    @Override
    public void onPause() {
        super.onPause();
        boolean badAuth = (layout == Layout.Auth);
        boolean isCanceled = false;

        // Clean up any running tasks, and save them if required.
        if (enrollmentTask != null) {
            enrollmentTask.clearActivity();
            isCanceled = !enrollmentTask.isFinished();
        }
        if (enrollmentThread != null) {
            enrollmentThread.clearHandler();
            // Without the seed data flag the thread is asked to stop and the attempt counts as
            // cancelled; with it set, the code is saved unless it has a direct URL and the
            // activity simply finishes.
            if (!SeedData.isSeedDataFlagSet()) {
                enrollmentThread.requestStop();
                isCanceled = true;
            } else {
                if ((enrollmentCode != null) && (!enrollmentCode.hasDirectUrl())) {
                    ClientProperties.setEncryptedString("Enrollment_Code", enrollmentCode.getInput());
                }
                finish();
            }
        }
        // Pausing on the authentication screen sets the failure flag, re-initializes setup and
        // relaunches a fresh code entry screen, which then shows the cancelled notice.
        if (badAuth) {
            // Stop the activity and restart it.
            ClientProperties.setBoolean("Enrollment_Failed_Flag", true);
            AppSetup.initialize();
            Intent newIntentLoaded = new Intent(getApplicationContext(), EnrollmentCodeActivity.class);
            finish();
            startActivity(newIntentLoaded);
        } else if (isCanceled) {
            ClientProperties.setBoolean("Enrollment_Failed_Flag", true);
            AppSetup.initialize();
            finish();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            enrollmentCode = savedInstanceState.getParcelable("EnrollCode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("EnrollCode", enrollmentCode);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Values are trimmed before storage. The enrollment layout is loaded again, and because the
     * AuthFailed branch cleared progressBarCreated, a bar is rebuilt inside it before the task is
     * retried with the username flag set.
     */
    public void usernamePasswordEntered(View view) {
        EditText usernameText = (EditText) findViewById(R.id.UsernameEditText);
        EditText passwordText = (EditText) findViewById(R.id.PasswordEditText);
        String username = usernameText.getText().toString().trim();
        String password = passwordText.getText().toString().trim();

        Credentials.setUsername(AfariaMain.getAppContext(), username);
        Credentials.setPassword(AfariaMain.getAppContext(), password);
        ((Button) findViewById(R.id.UsernamePasswordDone)).setEnabled(false);
        setContentView(R.layout.enrollment_code_ui);
        if (!progressBarCreated) {
            createProgressBar();
        }
        showProgressLayout(true);
        layout = Layout.Enroll_Progress;
        inProgress = true;
        startEnrollmentTask(true);
    }
}
