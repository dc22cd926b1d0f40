/*
 * Works out when a device schedule should next fire and keeps one wake-up alarm set for that time.
 * runSchedule sends a version-1 policy to runVersion1Schedule, which finds the last start, walks
 * its repeat slots and otherwise falls back to setScheduleStart; boot handling, retries and clock
 * changes each end by calling setNextEvent or by setting the alarm directly. All times are
 * zone-less wall-clock values and become instants only when an alarm is set. State between runs
 * lives in ClientProperties under keys such as NextEventTime, ScheduleStartTime, RandomOffset and
 * ScheduleRetryCount, and some lookup helpers write that state as they randomize start times.
 */
package com.Android.Afaria.policy.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.OnAlarmReceiver;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.NetworkStatus;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * An instance wraps one policy for one planning pass; the static members work on the application
 * context and the shared alarm request code instead.
 */
public class Scheduler {

    /**
     * Every schedule time stored in ClientProperties is written with print and read back with
     * parseLocalDateTime, so a change to this pattern makes values already saved fail to parse.
     */
    public static final DateTimeFormatter timestampFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Used only to make log lines readable; nothing is parsed with it.
     */
    private static final DateTimeFormatter displayFormatter = DateTimeFormat.forPattern("HH:mm E, MM-dd-yyyy z");
    private SchedulePolicy policy = null;
    /**
     * Set only when the policy is a SchedulePolicyV1. The private planning helpers dereference it,
     * so they are only usable on the version-1 path.
     */
    private SchedulePolicyV1 v1Policy = null;
    private Context context = null;

    public Scheduler(Context context, SchedulePolicy schedulePolicy) {
        this.context = context;
        this.policy = schedulePolicy;
        if (this.policy instanceof SchedulePolicyV1) {
            DebugLogger.logInfo("Schedule", "Scheduler: Setting to SchedulePolicy_v1.");
            this.v1Policy = (SchedulePolicyV1) this.policy;
        }
    }

    /**
     * Takes the calendar date from dateTime and the time of day from timeOnly, ignoring timeOnly's
     * date. For example, a date of Friday 17:40 and a time of 08:00 on any day give Friday 08:00.
     * A null on either side gives null, which callers then pass on to helpers that throw on null.
     */
    private LocalDateTime mergeDateAndTime(LocalDateTime dateTime, LocalDateTime timeOnly) {
        DebugLogger.logDebug("Schedule", "mergeDateAndTime: Start");
        if (dateTime == null || timeOnly == null) {
            DebugLogger.logDebug("Schedule", "mergeDateAndTime: Returning null.");
            return null;
        }
        return dateTime.toLocalDate().toLocalDateTime(timeOnly.toLocalTime());
    }

    /**
     * From KitKat on, AlarmManager.set may be delivered late in a batch, so setExact is used there
     * to fire at the planned minute; older releases already treat set as exact.
     */
    public static void setAlarm(AlarmManager am, int type, long trigger, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(type, trigger, operation);
        } else {
            am.set(type, trigger, operation);
        }
    }

    /**
     * Passes true for onBootEvent, so run-if-missed and retry resumption are checked before normal
     * planning. The cause is only logged, and nothing is planned when the factory yields no
     * policy.
     */
    public static void initializeScheduler(String cause) {
        DebugLogger.logDebug("Schedule", "Initialize scheduler: " + cause);
        SchedulePolicy policy = SchedulePolicyFactory.getSchedulePolicy(AfariaMain.getAppContext());
        if (policy != null) {
            new Scheduler(AfariaMain.getAppContext(), policy).runSchedule(true);
        } else {
            DebugLogger.logDebug("Schedule", "initializeScheduler: SchedulePolicy is null");
        }
    }

    /**
     * Persists nextTime as NextEventTime and sets the schedule alarm for it. schedule = true tags
     * the broadcast as a "Start Event", false as an "Event". A null time only removes
     * NextEventTime and does not cancel an alarm that is already set.
     */
    private void setNextEvent(LocalDateTime nextTime, boolean schedule) {
        if (nextTime != null) {
            DebugLogger.logDebug("Schedule", "setNextEvent: There is another start time.");
            ClientProperties.setString("NextEventTime", timestampFormatter.print(nextTime));
            DebugLogger.logInfo("Schedule", "setNextEvent: Setting alarm. NextEventTime: (DT)=" + displayFormatter.print(nextTime.toDateTime()));
            DebugLogger.logInfo("Schedule", "setNextEvent: Setting alarm. NextEventTime: (LDT)=" + displayFormatter.print(nextTime));
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, OnAlarmReceiver.class);
            intent.putExtra("name", "onSchedule");
            intent.putExtra("cause", schedule ? "Start Event" : "Event");
            // Every schedule, retry and run-if-missed alarm uses this same request code and
            // component, and the extras do not count toward matching. FLAG_CANCEL_CURRENT
            // therefore replaces whatever alarm was pending, so only one exists at a time.
            PendingIntent sender = PendingIntent.getBroadcast(context, 824598922, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Schedule times are wall-clock local times, and the trigger is their instant in the
            // current default zone. A time in a daylight-saving gap is moved forward past the gap.
            DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            // Worked through: 09:00 local in a UTC+2 zone gives local = 09:00 read as UTC millis,
            // the offset is 2 h, and the trigger is 07:00 UTC, which is 09:00 on the device.
            long local = nextTime.toDateTime(DateTimeZone.UTC).getMillis();
            setAlarm(am, AlarmManager.RTC_WAKEUP, local - zone.getOffsetFromLocal(local), sender);
            return;
        }
        DebugLogger.logDebug("Schedule", "setNextEvent: Clearing NextEventTime. No Schedule set");
        ClientProperties.removeKey("NextEventTime");
    }

    /**
     * Returns true only if a PendingIntent with the shared request code existed and was cancelled,
     * false when there was nothing to cancel.
     */
    public static boolean cancelSchedule() {
        Intent intent = new Intent(AfariaMain.getAppContext(), OnAlarmReceiver.class);
        // Only looks up an existing schedule alarm, never creates one
        PendingIntent pi = PendingIntent.getBroadcast(AfariaMain.getAppContext(), 824598922, intent, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            AlarmManager am = (AlarmManager) AfariaMain.getAppContext().getSystemService(Context.ALARM_SERVICE);
            // Cancelling the PendingIntent itself removes it from the system, so a later
            // FLAG_NO_CREATE lookup, as in isScheduleRunning, returns null and reports no
            // schedule.
            pi.cancel();
            am.cancel(pi);
            DebugLogger.logDebug("Schedule", "cancelSchedule: Schedule cancelled.");
            return true;
        }
        DebugLogger.logDebug("Schedule", "cancelSchedule: No schedule to cancel");
        return false;
    }

    /**
     * Used when no further start time exists. ScheduleProcessTime is not in this list, so the
     * anchor for cycle schedules survives a clear.
     */
    public static void clearVariables() {
        DebugLogger.logDebug("Schedule", "clearVariables: Clearing all schedule related variables.");
        ClientProperties.remove("NextEventTime", "ScheduleRetryCount", "RandomOffset", "PreviousRandomOffset", "ScheduleStartTime", "PreviousScheduleStartTime");
    }

    /**
     * Plans the next alarm for a version-1 policy. On boot it first lets handleOnBoot fire a
     * missed event or resume retries. Otherwise it scans repeat slots of the most recent start and
     * schedules the first future one, or defers to setScheduleStart. It always returns true,
     * including when it sets nothing because the active window has ended.
     */
    private boolean runVersion1Schedule(boolean isOnBootEvent) {
        DebugLogger.logInfo("Schedule", "runVersion1Schedule: Start");
        DebugLogger.logInfo("Schedule", "runVersion1Schedule: onBoot=" + isOnBootEvent);
        if (isOnBootEvent && handleOnBoot()) {
            DebugLogger.logInfo("Schedule", "runVersion1Schedule: Boot handler did the work");
            return true;
        }
        DebugLogger.logInfo("Schedule", "runVersion1Schedule: Moving past the boot handler.");
        // Normal planning restarts retry numbering. handleOnBoot has already read the old count by
        // the time this runs.
        ClientProperties.removeKey("ScheduleRetryCount");
        LocalDateTime ldtLastScheduleStartTime = getLastScheduleStartTimeNow();
        if (ldtLastScheduleStartTime == null) {
            DebugLogger.logInfo("Schedule", "runVersion1Schedule: LastScheduleStartTime=null");
        } else {
            DebugLogger.logInfo("Schedule", "runVersion1Schedule: There is a LastScheduleStartTime.");
            // An interval of 0 gives no repeat slots past the start, so it is run as no repeat.
            if (this.v1Policy.isRepeatEnabled() && this.v1Policy.getIntervalMinutes() > 0) {
                LocalDateTime ldtRepeatEndTime = determineRepeatEndTime(ldtLastScheduleStartTime);
                LocalDateTime ldtScheduleStartTime = getNextStartTimeNow();
                LocalDateTime ldtNow = getNowLocal();
                LocalDateTime ldtNextEventTime = ldtLastScheduleStartTime;
                // Slots are lastStart, lastStart+interval, and so on, up to the repeat end
                // inclusive. For example, with start 08:00, interval 30, end 10:00 and now 08:40,
                // the 08:00 and 08:30 slots are skipped and 09:00 is the first candidate.
                while (!ldtNextEventTime.isAfter(ldtRepeatEndTime)) {
                    if (ldtNextEventTime.isAfter(ldtNow)) {
                        if (!ldtNextEventTime.isBefore(ldtRepeatEndTime) && !ldtNextEventTime.isEqual(ldtRepeatEndTime)) {
                            DebugLogger.logInfo("Schedule", "runVersion1Schedule: Outside the RepeatEndTime.");
                            setScheduleStart();
                            return true;
                        }
                        if (isValidEventDay(ldtNextEventTime)) {
                            // A repeat slot is used only if it comes before the next regular
                            // start. Otherwise the next start, with its random offset, takes
                            // priority.
                            if (ldtScheduleStartTime != null) {
                                DebugLogger.logInfo("Schedule", "runVersion1Schedule: There is a NextStartTime.");
                                if (ldtNextEventTime.isBefore(ldtScheduleStartTime)) {
                                    DebugLogger.logInfo("Schedule", "runVersion1Schedule: The NextEventTime is before the NextStartTime.");
                                    scheduleNextEvent(ldtNextEventTime);
                                } else {
                                    DebugLogger.logInfo("Schedule", "runVersion1Schedule: The NextEventTime is past the NextStartTime.");
                                    setScheduleStart();
                                }
                                return true;
                            }
                            DebugLogger.logInfo("Schedule", "runVersion1Schedule: There is no NextStartTime.");
                            // With no further start in the active window, a remaining repeat slot
                            // is still used unless it falls past the active end, in which case no
                            // alarm is set and NextEventTime is left unchanged.
                            if (!isPastActiveEndTime(ldtNextEventTime)) {
                                DebugLogger.logDebug("Schedule", "runVersion1Schedule: Not past ActiveEndTime.");
                                scheduleNextEvent(ldtNextEventTime);
                            } else {
                                DebugLogger.logDebug("Schedule", "runVersion1Schedule: Past ActiveEndTime. Killing the scheduler.");
                            }
                            return true;
                        }
                        DebugLogger.logWarning("Schedule", "runVersion1Schedule: NextEventTime is not a valid event day.");
                    }
                    DebugLogger.logVerbose("Schedule", "runVersion1Schedule: Continue searching.");
                    ldtNextEventTime = ldtNextEventTime.plusMinutes(this.v1Policy.getIntervalMinutes());
                }
                // The loop exits only after stepping past the repeat end. Every slot up to the end
                // was at or before now or on a day that is not valid, so the next regular start is
                // planned instead.
                DebugLogger.logWarning("Schedule", "runVersion1Schedule: The NextEventTime is after now.");
                setScheduleStart();
                return true;
            }
            DebugLogger.logInfo("Schedule", "runVersion1Schedule: Repeats are not enabled.");
        }
        // Reached when no last start exists, for example before the active start or with no
        // matching day, or when repeats are off or the interval is 0.
        setScheduleStart();
        DebugLogger.logInfo("Schedule", "runVersion1Schedule: " + true);
        return true;
    }

    /**
     * Reports only whether a PendingIntent with the shared request code currently exists.
     * FLAG_NO_CREATE makes this a lookup with no side effect.
     */
    public static boolean isScheduleRunning() {
        Intent intent = new Intent(AfariaMain.getAppContext(), OnAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(AfariaMain.getAppContext(), 824598922, intent, PendingIntent.FLAG_NO_CREATE);
        boolean result = pi != null;
        if (result) {
            DebugLogger.logDebug("Schedule", "isScheduleRunning: Schedule IS Running.");
        } else {
            DebugLogger.logDebug("Schedule", "isScheduleRunning: Schedule NOT Running.");
        }
        return result;
    }

    /**
     * Drops the zone so the result compares directly with the zone-less schedule times kept by the
     * policy and in ClientProperties.
     */
    public static LocalDateTime getNowLocal() {
       return getNow().toLocalDateTime();
    }

    public static DateTime getNow() {
        // Reads the default zone on each call, so results follow a time-zone change without
        // restarting the app.
        return DateTime.now(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    private void scheduleNextEvent(LocalDateTime nextEventTime) {
        setNextEvent(nextEventTime, false);
    }

    /**
     * Returns the first regular start strictly after startTime that is past the active start and
     * before the active end, or null if none exists. Cycle policies count from the stored
     * ScheduleProcessTime in steps of cycleDays; day-mask policies try one day at a time, starting
     * from startTime's own date.
     */
    private LocalDateTime getNextStartTime(LocalDateTime startTime) {
        LocalDateTime ldtNextStartTime;
        DebugLogger.logDebug("Schedule", "getNextStartTime: Start");
        if (this.v1Policy == null || startTime == null) {
            DebugLogger.logDebug("Schedule", "getNextStartTime: No policy detected. Returning null.");
            return null;
        }
        DebugLogger.logDebug("Schedule", "getNextStartTime: Get NextStartTime from: " + displayFormatter.print(startTime));
        if (!isPastActiveEndTime(startTime)) {
            if (this.v1Policy.getCycleDays() != 0) {
                DebugLogger.logDebug("Schedule", "getNextStartTime: Schedule is a cycle based schedule.");
                // Cycle mode needs ScheduleProcessTime to be stored. Without it, the merge yields
                // null and isPastActiveEndTime throws IllegalArgumentException.
                ldtNextStartTime = mergeDateAndTime(getScheduleProcessedTime(), this.v1Policy.getTime());
                while (!isPastActiveEndTime(ldtNextStartTime)) {
                    // Steps forward until a slot is both strictly after startTime and past the
                    // active start. Slots not after startTime are skipped even when the active
                    // start allows them.
                    if (!ldtNextStartTime.isAfter(startTime) || !isPastActiveStartTime(ldtNextStartTime)) {
                        DebugLogger.logVerbose("Schedule", "getNextStartTime: Incrementing the day of the year by the cycle days.");
                        ldtNextStartTime = ldtNextStartTime.plusDays(this.v1Policy.getCycleDays());
                    } else {
                        return ldtNextStartTime;
                    }
                }
            } else {
                DebugLogger.logVerbose("Schedule", "getNextStartTime: This is a day mask schedule.");
                // Example: policy time 08:00, days Monday to Friday, startTime Friday 09:00.
                // Friday 08:00 is not after the start, Saturday and Sunday are not valid, so
                // Monday 08:00 is returned.
                ldtNextStartTime = mergeDateAndTime(startTime, this.v1Policy.getTime());
                while (!isPastActiveEndTime(ldtNextStartTime)) {
                    if (!isValidEventDay(ldtNextStartTime) || !isPastActiveStartTime(ldtNextStartTime) || !startTime.isBefore(ldtNextStartTime)) {
                        DebugLogger.logVerbose("Schedule", "getNextStartTime: Moving to the next day.");
                        ldtNextStartTime = ldtNextStartTime.plusDays(1);
                    } else {
                        return ldtNextStartTime;
                    }
                }
            }
        }
        DebugLogger.logDebug("Schedule", "getNextStartTime: Past the EndActiveTime. Returning null.");
        return null;
    }

    /**
     * Returns the first repeat slot after startTime, measured from the last randomized start, if
     * it is on a valid day, within the repeat end and earlier than the next regular start;
     * otherwise it returns the next regular start. With no last start or no repeating, this is
     * just the next regular start, which may be null.
     */
    private LocalDateTime getNextEventTime(LocalDateTime startTime) {
        DebugLogger.logInfo("Schedule", "getNextEventTime: Start");
        LocalDateTime ldtLastStartTime = getLastScheduleStartTime(startTime);
        LocalDateTime ldtNextStartTime = getNextStartTime(startTime);
        if (ldtLastStartTime == null) {
            DebugLogger.logInfo("Schedule", "getNextEventTime: ldtLastScheduleStartTime is null.");
            return ldtNextStartTime;
        } else if (this.v1Policy.isRepeatEnabled() && this.v1Policy.getIntervalMinutes() > 0) {
            LocalDateTime ldtRepeatEndTime = determineRepeatEndTime(ldtLastStartTime);
            LocalDateTime ldtEventTime = ldtLastStartTime;
            // Starts one interval after the last start, so the start itself is never returned. For
            // example, with last start 08:00, interval 15, startTime 08:20 and repeat end 09:00,
            // the slot 08:15 is skipped and 08:30 is returned if it comes before the next start.
            while (true) {
                ldtEventTime = ldtEventTime.plusMinutes(this.v1Policy.getIntervalMinutes());
                if (ldtEventTime.isAfter(startTime)) {
                    if (!ldtEventTime.isBefore(ldtRepeatEndTime) && !ldtEventTime.isEqual(ldtRepeatEndTime)) {
                        DebugLogger.logInfo("Schedule", "getNextEventTime: Returning NextEventTime=" + (ldtNextStartTime == null ? "null" : displayFormatter.print(ldtNextStartTime)));
                        return ldtNextStartTime;
                    }
                    if (isValidEventDay(ldtEventTime)) {
                        // With no next regular start, a slot is returned only while it falls
                        // inside the active window; a slot past the active end yields null.
                        if (ldtNextStartTime == null) {
                            if (!isPastActiveEndTime(ldtEventTime)) {
                                DebugLogger.logInfo("Schedule", "getNextEventTime: Returning NextEventTime=" + displayFormatter.print(ldtEventTime));
                                return ldtEventTime;
                            }
                            DebugLogger.logInfo("Schedule", "getNextEventTime: Returning null.");
                            return null;
                        } else if (!ldtEventTime.isBefore(ldtNextStartTime)) {
                            DebugLogger.logInfo("Schedule", "getNextEventTime: Returning NextEventTime=" + displayFormatter.print(ldtNextStartTime));
                            return ldtNextStartTime;
                        } else {
                            DebugLogger.logInfo("Schedule", "getNextEventTime: Returning NextEventTime=" + displayFormatter.print(ldtEventTime));
                            return ldtEventTime;
                        }
                    }
                }
            }
        } else {
            DebugLogger.logInfo("Schedule", "getNextEventTime: Repeat not enabled.");
            DebugLogger.logInfo("Schedule", "getNextEventTime: Returning NextEventTime=" + (ldtNextStartTime == null ? "null" : displayFormatter.print(ldtNextStartTime)));
            return ldtNextStartTime;
        }
    }

    /**
     * Finds the most recent regular start at or before startTime and returns it shifted by its
     * random offset through randomizeScheduleStart. That call may draw and store a new offset, so
     * this lookup can write ClientProperties. It returns null when startTime is not past the
     * active start or no such start exists.
     */
    private LocalDateTime getLastScheduleStartTime(LocalDateTime startTime) {
        LocalDateTime ldtLastSchedule;
        DebugLogger.logDebug("Schedule", "getLastScheduleStartTime: Start");
        if (this.v1Policy == null || startTime == null) {
            DebugLogger.logDebug("Schedule", "getLastScheduleStartTime: Returning null.");
            return null;
        }
        DebugLogger.logDebug("Schedule", "Get Last Start Time from: " + displayFormatter.print(startTime));
        if (!isPastActiveStartTime(startTime)) {
            return null;
        }
        if (this.v1Policy.getCycleDays() != 0) {
            ldtLastSchedule = mergeDateAndTime(getScheduleProcessedTime(), this.v1Policy.getTime());
            int cycleDays = this.v1Policy.getCycleDays();
            // Cycle mode walks forward by cycleDays while both this start and the next one are
            // before startTime and the next is inside the active end. It then steps back while the
            // current start is after startTime and the one before it is still past the active
            // start.
            while (isPastActiveStartTime(ldtLastSchedule)) {
                if (!ldtLastSchedule.isBefore(startTime) || !ldtLastSchedule.plusDays(cycleDays).isBefore(startTime) || isPastActiveEndTime(ldtLastSchedule.plusDays(cycleDays))) {
                    if (!ldtLastSchedule.isAfter(startTime) || !isPastActiveStartTime(ldtLastSchedule.minusDays(cycleDays))) {
                        return randomizeScheduleStart(ldtLastSchedule);
                    }
                    ldtLastSchedule = ldtLastSchedule.minusDays(this.v1Policy.getCycleDays());
                } else {
                    ldtLastSchedule = ldtLastSchedule.plusDays(cycleDays);
                }
            }
            return null;
        }
        // Day-mask mode steps back from startTime's date. Example: policy time 08:00, days Monday
        // to Friday, startTime Monday 07:00. Monday 08:00 is later than the start, so Sunday and
        // Saturday are skipped and Friday 08:00 is used.
        ldtLastSchedule = mergeDateAndTime(startTime, this.v1Policy.getTime());
        while (isPastActiveStartTime(ldtLastSchedule)) {
            if (!isValidEventDay(ldtLastSchedule) || isPastActiveEndTime(ldtLastSchedule) || (!startTime.isAfter(ldtLastSchedule) && !startTime.equals(ldtLastSchedule))) {
                ldtLastSchedule = ldtLastSchedule.minusDays(1);
            } else {
                return randomizeScheduleStart(ldtLastSchedule);
            }
        }
        return null;
    }

    /**
     * Returns the latest event, start or repeat slot, at or before startTime by walking
     * getNextEventTime forward from the last start. It returns the last start as is when that
     * start is not before startTime, and returns now when there is no last start.
     */
    private LocalDateTime getLastEventTime(LocalDateTime startTime) {
        DebugLogger.logDebug("Schedule", "getLastEventTime: Start");
        LocalDateTime ldtLastEventTime = getLastScheduleStartTime(startTime);
        if (ldtLastEventTime != null) {
            if (ldtLastEventTime.isBefore(startTime)) {
                while (true) {
                    LocalDateTime ldtNextEventTime = getNextEventTime(ldtLastEventTime);
                    if (ldtNextEventTime == null) {
                        break;
                    } else if (ldtNextEventTime.isAfter(startTime)) {
                        break;
                    } else {
                        ldtLastEventTime = ldtNextEventTime;
                    }
                }
            } else {
                return ldtLastEventTime;
            }
        } else {
            return getNowLocal();
        }
        return ldtLastEventTime;
    }

    /**
     * Stores dateTime, without an offset, as ScheduleStartTime after moving the old value to
     * PreviousScheduleStartTime. This happens even when randomMinutes is 0 or less, in which case
     * dateTime comes back unchanged and RandomOffset is not touched.
     */
    private LocalDateTime randomizeLocalDateTime(LocalDateTime dateTime) {
        DebugLogger.logDebug("Schedule", "randomizeLocalDateTime: Start");
        if (dateTime == null) {
            throw new IllegalArgumentException("LocalDateTime argument can not be null.");
        }
        int minutes;
        ClientProperties.setString("PreviousScheduleStartTime", ClientProperties.getString("ScheduleStartTime", null));
        ClientProperties.setString("ScheduleStartTime", timestampFormatter.print(dateTime));
        int randomMinutes = this.v1Policy.getRandomMinutes();
        if (randomMinutes > 0) {
            // Math.random lies in [0,1), so the truncated product runs from 0 to R-1 and the +1
            // gives 1..R. For example, R = 10 gives an offset of 1 to 10 minutes.
            minutes = ((int) (Math.random() * ((double) randomMinutes))) + 1;
            DebugLogger.logDebug("Schedule", "Randomizing Schedule Start by: " + minutes + " minutes");
            LocalDateTime ldtRandomizedTime = dateTime.plusMinutes(minutes);
            if (isValidEventDay(ldtRandomizedTime) && !isPastActiveEndTime(ldtRandomizedTime)) {
                // The old offset moves to PreviousRandomOffset so randomizeScheduleStart can still
                // rebuild the randomized time of the prior start.
                ClientProperties.setInt("PreviousRandomOffset", ClientProperties.getInt("RandomOffset", 0));
                ClientProperties.setInt("RandomOffset", minutes);
                return ldtRandomizedTime;
            }
            // The offset would cross into another day; clamp it to 23:59 of the same day
            minutes = Minutes.minutesBetween(dateTime.toLocalTime(), new LocalTime().withHourOfDay(23).withMinuteOfHour(59)).getMinutes();
            DebugLogger.logDebug("Schedule", "Random offset was greater than offset maximum of " + minutes + " minutes");
            DebugLogger.logDebug("Schedule", "Randomizing Schedule Start by: " + minutes + " minutes");
            ClientProperties.setInt("PreviousRandomOffset", ClientProperties.getInt("RandomOffset", 0));
            ClientProperties.setInt("RandomOffset", minutes);
            // Example: base 23:50 and a draw of 20 would give 00:10 on the next day. If that
            // result fails the day or active-end check, the stored offset becomes 9 and the start
            // is 23:59 on the base date.
            return dateTime.withHourOfDay(23).withMinuteOfHour(59);
        }
        return dateTime;
    }

    /**
     * Returns the randomized form of a base start. If startTime matches the stored
     * ScheduleStartTime, the saved RandomOffset is reused; if it matches
     * PreviousScheduleStartTime, PreviousRandomOffset is used; otherwise a new offset is drawn and
     * stored. Reusing offsets keeps the same randomized time across repeated planning passes.
     */
    private LocalDateTime randomizeScheduleStart(LocalDateTime startTime) {
        DebugLogger.logDebug("Schedule", "randomizeScheduleStart: Start");
        if (startTime != null) {
            String key = "RandomOffset";
            String existingScheduleString = ClientProperties.getString("ScheduleStartTime", null);
            // With no ScheduleStartTime stored, this is skipped, and the start is shifted by any
            // stored RandomOffset, or by 0 when none is stored, without drawing a new one.
            if (existingScheduleString != null && !startTime.isEqual(timestampFormatter.parseLocalDateTime(existingScheduleString))) {
                String prevScheduleTime = ClientProperties.getString("PreviousScheduleStartTime", null);
                if (prevScheduleTime == null) {
                    return randomizeLocalDateTime(startTime);
                }
                LocalDateTime prevScheduleDateTime = timestampFormatter.parseLocalDateTime(prevScheduleTime);
                if (prevScheduleDateTime == null || !prevScheduleDateTime.isEqual(startTime)) {
                    return randomizeLocalDateTime(startTime);
                }
                key = "PreviousRandomOffset";
            }
            // Example: stored ScheduleStartTime 08:00 with RandomOffset 7 makes a base of 08:00
            // return 08:07.
            return startTime.plusMinutes(ClientProperties.getInt(key, 0));
        }
        return null;
    }

    private boolean runVersion2Schedule() {
        DebugLogger.logInfo("Schedule", "Scheduler(v2) started");
        throw new IllegalArgumentException("Version 2 Scheduler is not implemented");
    }

    /**
     * Returns the end of the repeat window for a start, or null when repeats are off. Absolute
     * mode uses the policy's until time of day on the start's date. Relative mode adds forMinutes,
     * which must be 0 to 1439, so the window never reaches a full day.
     */
    private LocalDateTime determineRepeatEndTime(LocalDateTime scheduleStartTime) {
        DebugLogger.logDebug("Schedule", "determineRepeatEndTime: Start");
        if (scheduleStartTime == null || !this.v1Policy.isRepeatEnabled()) {
            return null;
        }
        LocalDateTime ldtRepeatEnd;
        if (this.v1Policy.isUntilAbsolute()) {
            LocalDateTime repeatEndTimeLocal = this.v1Policy.getUntilTime();
            if (repeatEndTimeLocal == null) {
                throw new IllegalArgumentException("Schedule Policy cannot Repeat until an Absolute, and not have an Repeat End Time.");
            }
            LocalDateTime ldtSchedule = scheduleStartTime;
            // An until time earlier in the day than the start means the window crosses midnight.
            // For example, a start at 22:00 with until 02:00 ends at 02:00 the next day.
            if (repeatEndTimeLocal.toLocalTime().isBefore(scheduleStartTime.toLocalTime())) {
                ldtSchedule = scheduleStartTime.plusDays(1);
            }
            ldtRepeatEnd = mergeDateAndTime(ldtSchedule, repeatEndTimeLocal);
        } else {
            int repeatForMinutes = this.v1Policy.getForMinutes();
            // Example: a start at 08:00 with forMinutes 90 repeats until 09:30 inclusive. A value
            // of 1440 or more, or a negative value, throws instead.
            if (repeatForMinutes < 0 || repeatForMinutes > 1439) {
                throw new IllegalArgumentException("Schedule Policy cannot have a Repeat For value outside of the range: 0->1439");
            }
            ldtRepeatEnd = scheduleStartTime.plusMinutes(repeatForMinutes);
        }
        return ldtRepeatEnd;
    }

    /**
     * Returns true when it has set an alarm itself, which makes runVersion1Schedule stop. With
     * run-if-missed on, a stored NextEventTime already in the past fires a session right away;
     * otherwise, interrupted retries are resumed. With run-if-missed on and no NextEventTime
     * stored, nothing is resumed.
     */
    private boolean handleOnBoot() {
        if (this.v1Policy.getRunIfMissed()) {
            DebugLogger.logInfo("Schedule", "handleOnBoot: Run if missed is ENABLED");
            String nextEventTime = ClientProperties.getString("NextEventTime", null);
            if (nextEventTime != null) {
                DebugLogger.logInfo("Schedule", "handleOnBoot: NextEventTime=" + nextEventTime);
                if (timestampFormatter.parseLocalDateTime(nextEventTime).isBefore(getNowLocal())) {
                    DebugLogger.logInfo("Schedule", "handleOnBoot: Missed the event, Starting a session");
                    int count = 0;
                    boolean completed = false;
                    do {
                        boolean running = NetworkStatus.isNetworkAvailable();
                        count++;
                        if (running) {
                            completed = true;
                            continue;
                        }
                    } while (!completed && count < 9);
                    DebugLogger.logInfo("Schedule", "handleOnBoot: Scheduling for right now.");
                    AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(this.context, OnAlarmReceiver.class);
                    intent.putExtra("name", "onSchedule");
                    intent.putExtra("cause", "Run if Missed");
                    PendingIntent sender = PendingIntent.getBroadcast(this.context, 824598922, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    setAlarm(am, AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), sender);
                    return true;
                } else if (needResumeRetries() && checkRetries()) {
                    DebugLogger.logDebug("Schedule", "handleOnBoot: needResumeRetries=true checkRetries=true");
                    return true;
                }
            }
            return false;
        } else {
            DebugLogger.logInfo("Schedule", "handleOnBoot: Run if missed DISABLED");
            if (!needResumeRetries() || !checkRetries()) {
                return false;
            }
            DebugLogger.logDebug("Schedule", "handleOnBoot: needResumeRetries=true checkRetries=true");
            return true;
        }
    }

    /**
     * True only when the policy allows retries and a stored ScheduleRetryCount above 0 shows that
     * a retry sequence was underway.
     */
    private boolean needResumeRetries() {
        if (this.v1Policy == null || this.v1Policy.getRetryCount() <= 0 || ClientProperties.getInt("ScheduleRetryCount", 0) <= 0) {
            DebugLogger.logDebug("Schedule", "needResumeRetries: false");
            return false;
        }
        DebugLogger.logDebug("Schedule", "needResumeRetries: true");
        return true;
    }

    /**
     * Runs a retry only if one more attempt stays within the policy limit. For example, with a
     * limit of 3, a stored count of 2 runs one more attempt, and a stored count of 3 returns
     * false.
     */
    private boolean checkRetries() {
        if (ClientProperties.getInt("ScheduleRetryCount", 0) + 1 <= this.v1Policy.getRetryCount()) {
            DebugLogger.logDebug("Schedule", "checkRetries: Running retry.");
            runRetryNow();
            DebugLogger.logDebug("Schedule", "checkRetries: true");
            return true;
        }
        DebugLogger.logDebug("Schedule", "checkRetries: false");
        return false;
    }

    private LocalDateTime getNextStartTimeNow() {
        return getNextStartTime(getNowLocal());
    }

    private LocalDateTime getNextEventTimeNow() {
        return getNextEventTime(getNowLocal());
    }

    private LocalDateTime getLastScheduleStartTimeNow() {
        return getLastScheduleStartTime(getNowLocal());
    }

    private LocalDateTime getLastEventTimeNow() {
        return getLastEventTime(getNowLocal());
    }

    /**
     * Anchor date for cycle schedules, stored by setScheduleProcessedTime. It is null until that
     * has been called once.
     */
    private  LocalDateTime getScheduleProcessedTime() {
        DebugLogger.logDebug("Schedule", "getScheduleProcessedTime: Start");
        String dailySchedTimeString = ClientProperties.getString("ScheduleProcessTime", null);
        if (dailySchedTimeString != null) {
            return timestampFormatter.parseLocalDateTime(dailySchedTimeString);
        }
        return null;
    }

    /**
     * Plans the next regular start from now. A base start that differs from the stored
     * ScheduleStartTime gets a new random offset, and the same base reuses its stored one. If no
     * start remains, all schedule state is cleared and no alarm is set.
     */
    private void setScheduleStart() {
        LocalDateTime nextStartTime;
        boolean future = true;
        DebugLogger.logDebug("Schedule", "setScheduleStart: Start");
        LocalDateTime startTime = getNextStartTimeNow();
        if (startTime != null) {
            String previousScheduleStartTime = ClientProperties.getString("ScheduleStartTime", null);
            // The stored value is the base start without its offset, as saved by
            // randomizeLocalDateTime, so base is compared with base.
            if (previousScheduleStartTime == null || !timestampFormatter.parseLocalDateTime(previousScheduleStartTime).isEqual(startTime)) {
                nextStartTime = randomizeLocalDateTime(mergeDateAndTime(startTime, this.v1Policy.getTime()));
            } else {
                nextStartTime = randomizeScheduleStart(startTime);
            }
            // A randomized start already in the past gives way to the next event from now, and
            // that alarm is tagged "Event" rather than "Start Event".
            if (nextStartTime.isBefore(getNowLocal())) {
                nextStartTime = getNextEventTimeNow();
                future = false;
            }
            setNextEvent(nextStartTime, future);
        } else {
            clearVariables();
        }
        DebugLogger.logDebug("Schedule", "setScheduleStart: Done");
    }

    /**
     * Sets the next retry alarm. Retry slots are lastEvent + k × interval for k from 1 to the
     * policy's retry count; the first slot after startTime is used, and its k is stored as
     * ScheduleRetryCount. When the slots run out, or the chosen slot is not earlier than the next
     * event, normal planning takes over through runSchedule(false).
     */
    public void runRetry(LocalDateTime startTime) {
        DebugLogger.logDebug("Schedule", "runRetry: Start: startTime=" + (startTime == null ? "null" : displayFormatter.print(startTime)));
        LocalDateTime lastEventTime = getLastEventTimeNow();
        LocalDateTime nextEventTime = getNextEventTimeNow();
        if (lastEventTime != null) {
            DebugLogger.logInfo("Schedule", "runRetry: Last event time is not null.");
            int retryInterval = this.v1Policy.getRetryIntervalMinutes();
            // Example: last event 08:00, interval 10, limit 3, startTime 08:25. Slots 08:10 (k =
            // 1) and 08:20 (k = 2) are skipped, and 08:30 becomes retry 3 if it is earlier than
            // the next event.
            LocalDateTime retryTime = lastEventTime.plusMinutes(retryInterval);
            int retryCount = 1;
            while (true) {
                if (retryCount > this.v1Policy.getRetryCount()) {
                    DebugLogger.logDebug("Schedule", "runRetry: No longer within the retry counts. Running schedule.");
                    runSchedule(false);
                    break;
                }
                DebugLogger.logInfo("Schedule", "runRetry: Still within the retry count.");
                if (retryTime.isAfter(startTime) || retryInterval == 0) {
                    DebugLogger.logDebug("Schedule", "runRetry: RetryTime is after startTime or retryInterval is 0.");
                    // With an interval of 0, slots cannot advance, so the retry fires at startTime
                    // and is numbered one past the stored count.
                    if (retryInterval == 0) {
                        DebugLogger.logDebug("Schedule", "runRetry: retryInterval is 0. Setting retryTime=startTime.");
                        retryTime = startTime;
                        retryCount = ClientProperties.getInt("ScheduleRetryCount", 0) + 1;
                        if (retryCount > this.v1Policy.getRetryCount()) {
                            DebugLogger.logDebug("Schedule", "runRetry: No longer within the retry counts. Running schedule.");
                            runSchedule(false);
                            break;
                        }
                    }
                    // A retry never goes at or after the next planned event; that event takes over
                    // instead.
                    if (nextEventTime != null) {
                        if (!retryTime.isBefore(nextEventTime)) {
                            DebugLogger.logDebug("Schedule", "runRetry: This retry is past the next event. Running schedule.");
                            runSchedule(false);
                            break;
                        }
                        DebugLogger.logDebug("Schedule", "runRetry: RetryTime is before NextEventTime. retryCount=" + retryCount);
                    } else {
                        DebugLogger.logDebug("Schedule", "runRetry: NextEventTime is null.");
                        // With no next event, a retry past the active end sets no alarm and leaves
                        // the stored state unchanged.
                        if (isPastActiveEndTime(retryTime)) {
                            DebugLogger.logDebug("Schedule", "runRetry: Past active end time, kill scheduler");
                            break;
                        }
                        DebugLogger.logInfo("Schedule", "runRetry: RetryTime is not past ActiveEndTime. retryCount=" + retryCount);
                    }
                    // The count is stored before the alarm, so checkRetries and needResumeRetries
                    // see this attempt after a reboot.
                    ClientProperties.setInt("ScheduleRetryCount", retryCount);
                    DebugLogger.logDebug("Schedule", "runRetry: Setting retry alarm. retryTime=" + displayFormatter.print(retryTime));
                    AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(this.context, OnAlarmReceiver.class);
                    intent.putExtra("name", "onSchedule");
                    intent.putExtra("cause", "Retry");
                    PendingIntent sender = PendingIntent.getBroadcast(this.context, 824598922, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    long local = retryTime.toDateTime(DateTimeZone.UTC).getMillis();
                    setAlarm(am, AlarmManager.RTC_WAKEUP, local - DateTimeZone.forTimeZone(TimeZone.getDefault()).getOffsetFromLocal(local), sender);
                    break;
                }
                DebugLogger.logDebug("Schedule", "runRetry: RetryTime is not after startTime or retryInterval is not 0.");
                DebugLogger.logDebug("Schedule", "runRetry: Incrementing retryCount by 1 and incrementing the startTime by retryInterval.");
                retryTime = retryTime.plusMinutes(this.v1Policy.getRetryIntervalMinutes());
                retryCount++;
            }
        }
        DebugLogger.logDebug("Schedule", "runRetry: Done)");
    }

    /**
     * Sends the policy to the planner for its version. For a policy of neither type, nothing runs
     * and false is returned.
     */
    public boolean runSchedule(boolean onBootEvent) {
        boolean result = false;
        if (this.policy instanceof SchedulePolicyV1) {
            DebugLogger.logDebug("Schedule", "runSchedule: SchedulePolicy_v1");
            result = runVersion1Schedule(onBootEvent);
        } else if (this.policy instanceof SchedulePolicyV2) {
            DebugLogger.logDebug("Schedule", "runSchedule: SchedulePolicy_v2");
            result = runVersion2Schedule();
        }
        DebugLogger.logDebug("Schedule", "runSchedule: " + result);
        return result;
    }

    /**
     * Reacts to clock, date or time-zone broadcasts. If the stored next event is still ahead, or
     * none is stored, the schedule is simply planned again from the new time.
     */
    public void checkTimeChange(String action) {
        DebugLogger.logDebug("Schedule", "checkTimeChange: action=" + (action == null ? "null" : action));
        String nextEventTimeString = ClientProperties.getString("NextEventTime", null);
        if (nextEventTimeString != null) {
            DebugLogger.logInfo("Schedule", "checkTimeChange: NextEventTime=" + nextEventTimeString);
            LocalDateTime nextEventTime = timestampFormatter.parseLocalDateTime(nextEventTimeString);
            LocalDateTime now = getNowLocal();
            DebugLogger.logInfo("Schedule", "checkTimeChange: CurrentDateTime=" + (now != null ? displayFormatter.print(now) : "null"));
            if (nextEventTime.isBefore(now)) {
                DebugLogger.logDebug("Schedule", "checkTimeChange: NextEventTime is before CurrentTime.");
                // An alarm already set for an instant that is now in the past is delivered by the
                // system, so nothing more is done here.
                if ("android.intent.action.TIME_SET".equals(action) || "android.intent.action.DATE_CHANGED".equals(action)) {
                    DebugLogger.logDebug("Schedule", "checkTimeChange: Time or Date changed past the next event, let the OS handle the trigger");
                } else if ("android.intent.action.TIMEZONE_CHANGED".equals(action)) {
                    DebugLogger.logInfo("Schedule", "checkTimeChange: Missed the event because of the timezone change, triggering the schedule for now.");
                    AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(this.context, OnAlarmReceiver.class);
                    intent.putExtra("name", "onSchedule");
                    intent.putExtra("cause", "Event");
                    PendingIntent sender = PendingIntent.getBroadcast(this.context, 824598922, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    setAlarm(am, AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), sender);
                }
                // For a past event and any other action, nothing is planned again.
                return;
            }
        }
        DebugLogger.logDebug("Schedule", "checkTimeChange: Running schedule");
        runSchedule(false);
    }

    /**
     * In cycle mode every day is valid. Otherwise the day must be in the policy's day set. The
     * null checks come first, so a policy with no day set throws even in cycle mode.
     */
    boolean isValidEventDay(LocalDateTime dateTime) {
        if (this.v1Policy == null) {
            throw new NullPointerException("m_SchedulePolicy1 can not be null.");
        } else if (this.v1Policy.getScheduleDays() == null) {
            throw new NullPointerException("dailySchedDayMask can not be null.");
        } else if (dateTime == null) {
            throw new IllegalArgumentException("dateTime argument can not be null.");
        } else {
            DebugLogger.logDebug("Schedule", "Is Valid Event Day for: " + displayFormatter.print(dateTime));
            if (this.v1Policy.getCycleDays() != 0) {
                return true;
            }
           // Joda numbers days from 1 for Monday to 7 for Sunday, so value 6, Saturday, is the one
           // that reaches default.
           switch (dateTime.dayOfWeek().get()) {
               case 1:
                   return this.v1Policy.getScheduleDays().contains(DayOfWeek.Monday);
               case 2:
                   return this.v1Policy.getScheduleDays().contains(DayOfWeek.Tuesday);
               case 3:
                   return this.v1Policy.getScheduleDays().contains(DayOfWeek.Wednesday);
               case 4:
                   return this.v1Policy.getScheduleDays().contains(DayOfWeek.Thursday);
               case 5:
                   return this.v1Policy.getScheduleDays().contains(DayOfWeek.Friday);
               case 7:
                   return this.v1Policy.getScheduleDays().contains(DayOfWeek.Sunday);
               default:
                   return this.v1Policy.getScheduleDays().contains(DayOfWeek.Saturday);
           }
        }
    }

    /**
     * Treats the whole day of activeEnd as still active when activeEnd falls at midnight. A time
     * counts as past once it is at or after activeEnd plus one day. Active-always policies never
     * end; any other policy must have an activeEnd or this throws.
     */
    boolean isPastActiveEndTime(LocalDateTime dateTime) {
        if (this.v1Policy == null) {
            throw new NullPointerException("m_SchedulePolicy1 can not be null.");
        } else if (dateTime == null) {
            throw new IllegalArgumentException("dateTime argument can not be null.");
        } else {
            DebugLogger.logDebug("Schedule", "Is Past Active END Time for: " + displayFormatter.print(dateTime));
            if (this.v1Policy.isActiveAlways()) {
                return false;
            }
            if (this.v1Policy.getActiveEnd() == null) {
                throw new NullPointerException("activeEnd can not be null.");
            } else if (dateTime.isAfter(this.v1Policy.getActiveEnd().plusDays(1)) || dateTime.isEqual(this.v1Policy.getActiveEnd().plusDays(1))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Strictly after: a time equal to activeStart does not count as past it. There are no null
     * checks here, unlike the sibling method.
     */
    boolean isPastActiveStartTime(LocalDateTime dateTime) {
        DebugLogger.logDebug("Schedule", "Is Past Active START Time for: " + displayFormatter.print(dateTime));
        return this.v1Policy.isActiveAlways() || dateTime.isAfter(this.v1Policy.getActiveStart());
    }

    /**
     * Uses the current local time as the point after which the next retry slot must fall.
     */
    public void runRetryNow() {
        runRetry(getNowLocal());
    }

    /**
     * Sets the schedule alarm for the current time, tagged "Event", replacing any pending alarm
     * and storing now as NextEventTime.
     */
    public void runRetryAfterDoze() {
        DebugLogger.logDebug("Schedule", "runRetryBecauseDozeKilledTheSession: Setting nextEventTime to now.");
        scheduleNextEvent(getNowLocal());
    }

    /**
     * Records now as the anchor that cycle schedules count cycleDays from in getNextStartTime and
     * getLastScheduleStartTime.
     */
    public void setScheduleProcessedTime() {
        DebugLogger.logDebug("Schedule", "setScheduleProcessedTime: Start");
        ClientProperties.setString("ScheduleProcessTime", timestampFormatter.print(getNowLocal()));
    }

    boolean isValidEventDayNow() {
        return isValidEventDay(getNowLocal());
    }

    boolean isPastActiveEndTimeNow() {
        return isPastActiveEndTime(getNowLocal());
    }
}
