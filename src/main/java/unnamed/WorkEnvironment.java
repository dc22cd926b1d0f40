package unnamed;

import android.content.Context;

import com.Android.Afaria.AfariaCronService;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.remediation.RemediationAlarm;

/**
 * The client's environment in the work profile. The client starts there before the provisioning
 * bundle brings in the settings of the personal side, so what the start sets going from the settings
 * (the cron heartbeat, the remediation alarm) is set going by refresh once they are in.
 */
public class WorkEnvironment {
    private static WorkEnvironment instance = null;

    public static synchronized WorkEnvironment getInstance() {
        if (instance == null) {
            instance = new WorkEnvironment();
        }
        return instance;
    }

    public void refresh() {
        Context context = AfariaMain.getAppContext();
        if (ClientProperties.getBoolean("cronEnabled", false)) {
            AfariaCronService.startHeartbeatIfNeeded(context);
        }
        if (ClientProperties.getBoolean("Remediation_Policy_Processed", false)) {
            RemediationAlarm.startRepeating();
        }
    }
}
