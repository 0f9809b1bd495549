/*
 * Wraps the Google Play Games achievements client in a process-wide singleton. Each request goes
 * through whatever activity ContextConstantUtils reports as current at the time of the call. Most
 * operations come in two forms. The plain form sends the request and ignores the outcome. The
 * Immediate form attaches task listeners that log the outcome and turn success or failure into an
 * SDK callback; each failure is mapped to its own CGError carrying the exception message. Loading
 * copies every buffered Achievement and its Player into CGAchievement and CGPlayer objects before
 * the buffer is released, and showAchievements starts the Play Games achievements screen for a
 * result.
 */
package com.caltanix.sdk.social.googlepgs;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.googlepgs.model.CGAchievement;
import com.caltanix.sdk.social.googlepgs.model.CGPlayer;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-call state; every method fetches a new achievements client for the current
 * activity, so calls do not depend on one another or on call order.
 */
public class CGGoogleAchievementsManager {

    /**
     * Shared tag under which every report from this class is sent to LogUtil.terminal in the
     * social module.
     */
    private static final String LOG_TAG = "CGGoogleAchievements";

    /**
     * volatile so a thread that sees a non-null value in the unlocked first check also sees the
     * fully constructed object.
     */
    private static volatile CGGoogleAchievementsManager instance;

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private CGGoogleAchievementsManager() {
    }

    public static CGGoogleAchievementsManager getInstance() {
        // Double-checked locking: the unsynchronized check keeps later calls lock-free, and the
        // second check inside the lock stops two threads that both saw null from each creating an
        // instance.
        if (instance == null) {
            synchronized (CGGoogleAchievementsManager.class) {
                if (instance == null) {
                    instance = new CGGoogleAchievementsManager();
                }
            }
        }
        return instance;
    }

    // ================== Achievement Operations ==================

    /**
     * 显示隐藏成就
     *
     * @param achievementID 成就id
     */
    public void revealAchievements(String achievementID) {
        // Only the achievement ID is logged, never the outcome, because this form attaches no
        // listeners.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("revealAchievements： " + achievementID)
                .build());
        // The returned task is discarded, so success or failure never reaches the caller; use
        // revealAchievementsImmediate when the result matters.
        PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity()).reveal(achievementID);
    }

    /**
     * 立即显示隐藏成就
     *
     * @param achievementID 成就id
     * @param callback      显示隐藏成就回调
     */
    public void revealAchievementsImmediate(String achievementID, CGAchievementsCallback callback) {
        // A null callback ends the call before the client is touched, so no reveal request is sent
        // at all, not merely an unreported one.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("revealAchievementsImmediate callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("revealAchievementsImmediate： " + achievementID)
                .build());
        // Exactly one of the two listeners runs when the task completes; the caller's callback is
        // invoked from there, not before this method returns.
        PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity()).revealImmediate(achievementID)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("revealAchievementsImmediate onSuccess")
                                .build());
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("revealAchievementsImmediate onFailure: " + e.getMessage())
                                .build());
                        // The exception message is attached to the error so callers can tell
                        // failures apart under the shared RevealHiddenAchievementFailed code.
                        CGError error = CGError.RevealHiddenAchievementFailed;
                        error.setExtra(e.getMessage());
                        callback.onError(error);
                    }
                });
    }

    /**
     * 解锁标准成就
     *
     * @param achievementID 成就id
     */
    public void unlockAchievements(String achievementID) {
        // Logs the ID before the request, since this form never reports an outcome.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("unlockAchievements： " + achievementID)
                .build());
        // Fire-and-forget unlock; any failure is lost because no listener is attached to the task.
        PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity()).unlock(achievementID);
    }

    /**
     * 立即解锁标准成就
     *
     * @param achievementID 成就id
     * @param callback      解锁标准成就回调
     */
    public void unlockAchievementsImmediate(String achievementID, CGAchievementsCallback callback) {
        // As with the other Immediate methods, a null callback means the unlock is never
        // requested.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("unlockAchievementsImmediate callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("unlockAchievementsImmediate： " + achievementID)
                .build());
        // Success carries no value (Void), so the callback only learns that the unlock request
        // completed.
        PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity()).unlockImmediate(achievementID)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("unlockAchievementsImmediate onSuccess")
                                .build());
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("unlockAchievementsImmediate onFailure: " + e.getMessage())
                                .build());
                        // Unlock failures are reported under UnlockAchievementFailed with the
                        // exception message as extra.
                        CGError error = CGError.UnlockAchievementFailed;
                        error.setExtra(e.getMessage());
                        callback.onError(error);
                    }
                });
    }

    /**
     * 增量成就
     *
     * @param achievementID 成就id
     * @param numSteps      增加的成就值
     */
    public void incrementAchievements(String achievementID, int numSteps) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("incrementAchievements： " + achievementID)
                .build());
        // numSteps is passed through unchecked; the achievements client applies it as a delta to
        // the stored step count.
        PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity()).increment(achievementID, numSteps);
    }

    /**
     * 立即增量成就
     *
     * @param achievementID 成就id
     * @param numSteps      增加的成就值
     * @param callback      增量成就回调
     */
    public void incrementAchievementsImmediate(String achievementID, int numSteps, CGAchievementsResultCallback callback) {
        // A null callback skips the increment entirely, so callers wanting a silent increment must
        // use incrementAchievements instead.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("incrementAchievementsImmediate callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("incrementAchievementsImmediate： " + achievementID)
                .build());
        // Unlike reveal and unlock, this task yields a Boolean, which is why the callback type is
        // CGAchievementsResultCallback.
        PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity()).incrementImmediate(achievementID, numSteps)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("incrementAchievementsImmediate onSuccess: " + aBoolean)
                                .build());
                        // The Boolean from the Play Games task is forwarded unchanged; a null here
                        // would reach the callback as null.
                        callback.onSuccess(aBoolean);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("incrementAchievementsImmediate onFailure: " + e.getMessage())
                                .build());
                        // Increment failures use IncrementAchievementFailed so they can be told
                        // apart from set-steps failures.
                        CGError error = CGError.IncrementAchievementFailed;
                        error.setExtra(e.getMessage());
                        callback.onError(error);
                    }
                });
    }

    /**
     * 设置增量成就步数
     *
     * @param achievementID 成就id
     * @param numSteps      设置的成就步数
     */
    public void setStepsAchievements(String achievementID, int numSteps) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setStepsAchievements： " + achievementID)
                .build());
        // Sets the step count to numSteps as an absolute value, rather than adding to it as
        // increment does; the task is discarded.
        PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity()).setSteps(achievementID, numSteps);
    }

    /**
     * 立即设置增量成就步数
     *
     * @param achievementID 成就id
     * @param numSteps      设置的成就步数
     * @param callback      设置步数回调
     */
    public void setStepsAchievementsImmediate(String achievementID, int numSteps, CGAchievementsResultCallback callback) {
        // A null callback returns before any request, so the steps are left unchanged.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("setStepsAchievementsImmediate callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setStepsAchievementsImmediate： " + achievementID)
                .build());
        PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity()).setStepsImmediate(achievementID, numSteps)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("setStepsAchievementsImmediate onSuccess: " + aBoolean)
                                .build());
                        // The task's Boolean is passed straight to the caller, the same way as in
                        // incrementAchievementsImmediate.
                        callback.onSuccess(aBoolean);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("setStepsAchievementsImmediate onFailure: " + e.getMessage())
                                .build());
                        CGError error = CGError.SetAchievementStepsFailed;
                        error.setExtra(e.getMessage());
                        callback.onError(error);
                    }
                });
    }

    /**
     * 异步加载用户的成就
     *
     * @param forceReload 是否强制重新加载成就(true: 从服务器获取最新数据; false: 从缓存获取数据)
     * @param callback    加载成就回调
     */
    public void loadAchievements(boolean forceReload, CGLoadAchievementsCallback callback) {
        // Without a callback the loaded data would have nowhere to go, so the load is not started.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("loadAchievements callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("loadAchievements： " + forceReload)
                .build());

        // forceReload is handed to load as is: true asks for server data, false lets the client
        // answer from its cache.
        PlayGames.getAchievementsClient(ContextConstantUtils.getCurrentActivity()).load(forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {
                        // Declared outside the try so the finally block can release the buffer on
                        // both the success path and the error path.
                        AchievementBuffer buffer = null;
                        try {
                            List<CGAchievement> achievementList = new ArrayList<>();
                            // get() may return null; that case is handled below and results in an
                            // empty list rather than an error.
                            buffer = achievementBufferAnnotatedData.get();
                            // Staleness belongs to the whole result, so the same flag is copied
                            // into every converted achievement.
                            boolean isStale = achievementBufferAnnotatedData.isStale();

                            // 转换成就数据
                            if (buffer != null) {
                                // Iterates by index up to getCount(); a buffer with zero entries
                                // produces an empty list passed to onSuccess.
                                for (int i = 0; i < buffer.getCount(); i++) {
                                    Achievement achievement = buffer.get(i);
                                    // Conversion must finish here, because the buffer's entries
                                    // are not usable once release() runs in the finally block.
                                    achievementList.add(fromGoogleAchievement(achievement, isStale));
                                }
                            }

                            // The callback runs inside the try, so an exception thrown by the
                            // caller's onSuccess is caught below and reported through onError as
                            // well, and the success log after it is skipped.
                            callback.onSuccess(achievementList);

                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("loadAchievements success, count=" + achievementList.size() + ", stale=" + isStale)
                                    .build());

                        } catch (Exception e) {
                            // Errors raised while reading or converting the buffer share
                            // LoadAchievementDataFailed with task failures; the "parse error"
                            // prefix in the extra tells them apart.
                            CGError error = CGError.LoadAchievementDataFailed;
                            error.setExtra("loadAchievements parse error: " + e.getMessage());
                            callback.onError(error);
                        } finally {
                            if (buffer != null) {
                                // Releasing in finally frees the buffer whether conversion
                                // succeeded or threw.
                                buffer.release();
                            }
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    // Task-level failure; no buffer exists here, so nothing needs releasing.
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("loadAchievements onFailure: " + e.getMessage())
                            .build());
                    CGError error = CGError.LoadAchievementDataFailed;
                    error.setExtra(e.getMessage());
                    callback.onError(error);
                });
    }

    /**
     * 将 Google Play 的 Achievement 对象转换为 CGAchievement
     */
    private CGAchievement fromGoogleAchievement(Achievement googleAchievement, boolean isStale) {
        // Builds a CGAchievement by copying each field out of the Play Games object, so the result
        // stays valid after the source buffer is released.
        CGAchievement achievement = new CGAchievement();
        achievement.achievementId = googleAchievement.getAchievementId();
        achievement.name = googleAchievement.getName();
        achievement.description = googleAchievement.getDescription();
        achievement.type = googleAchievement.getType();
        achievement.state = googleAchievement.getState();

        // 步骤成就需要设置进度
        if (googleAchievement.getType() == Achievement.TYPE_INCREMENTAL) {
            // Only incremental achievements carry meaningful step counts, so both are read just in
            // this branch.
            achievement.currentSteps = googleAchievement.getCurrentSteps();
            achievement.totalSteps = googleAchievement.getTotalSteps();
            // Progress is a fraction from currentSteps and totalSteps: 3 of 10 steps gives 0.3f. A
            // totalSteps of 0 yields 0 instead of dividing by zero, and the cast to float avoids
            // integer division, which would give 0 for 3/10.
            achievement.progress = achievement.totalSteps > 0 ?
                    (float) achievement.currentSteps / achievement.totalSteps : 0;
        } else {
            // Standard achievements have no steps, so both counts are set to 0 and progress
            // depends only on whether the achievement is unlocked.
            achievement.currentSteps = 0;
            achievement.totalSteps = 0;
            // 标准成就：state为0代表已解锁，展示100%进度；否则展示0%进度
            achievement.progress = achievement.state == Achievement.STATE_UNLOCKED ? 1 : 0;
        }

        // XP value and timestamp are copied for both achievement types.
        achievement.xpValue = googleAchievement.getXpValue();
        achievement.lastUpdatedTimestamp = googleAchievement.getLastUpdatedTimestamp();
        // Image URIs are turned into strings, and an absent URI stays null rather than becoming
        // the text "null".
        achievement.revealedImageUrl = googleAchievement.getRevealedImageUri() != null ?
                googleAchievement.getRevealedImageUri().toString() : null;
        achievement.unlockedImageUrl = googleAchievement.getUnlockedImageUri() != null ?
                googleAchievement.getUnlockedImageUri().toString() : null;
        // Records whether this entry came from the stale result reported by the load, not from
        // this achievement alone.
        achievement.isStale = isStale;

        // 将 Player 对象转换为 CGPlayer
        achievement.player = fromGooglePlayer(googleAchievement.getPlayer());

        return achievement;
    }

    /**
     * 将 Google Play 的 Player 对象转换为 CGPlayer
     */
    private CGPlayer fromGooglePlayer(Player googlePlayer) {
        // Copies a Play Games Player into a CGPlayer field by field, with image URIs turned into
        // nullable strings in the same way as for achievements.
        CGPlayer player = new CGPlayer();
        player.playerId = googlePlayer.getPlayerId();
        player.displayName = googlePlayer.getDisplayName();
        player.iconImageUrl = googlePlayer.getIconImageUri() != null ?
                googlePlayer.getIconImageUri().toString() : null;
        player.hiResImageUrl = googlePlayer.getHiResImageUri() != null ?
                googlePlayer.getHiResImageUri().toString() : null;
        // retrievedTimestamp is copied as is, with no conversion.
        player.retrievedTimestamp = googlePlayer.getRetrievedTimestamp();
        return player;
    }

    // ================== Achievement UI ==================

    public static final int RC_ACHIEVEMENT_UI = 9003;

    /**
     * 显示用户所有成就列表
     *
     * @param callback 结果回调
     */
    public void showAchievements(CGAchievementsCallback callback) {
        // A null callback ends the call before anything is shown.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("showAchievements callback is null")
                    .build());
            return;
        }

        // 获取当前 Activity
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        // Unlike the other methods, this one checks for a missing activity and reports it as
        // OpenAchievementUIFailed, since an activity is needed to start the intent.
        if (activity == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("showAchievements failed: current activity is null")
                    .build());
            CGError error = CGError.OpenAchievementUIFailed;
            error.setExtra("Current activity is null");
            callback.onError(error);
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("showAchievements start ")
                .build());
        // The captured activity is used both to obtain the client and to launch the intent, so
        // both steps act on the same activity.
        PlayGames.getAchievementsClient(activity).getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("showAchievements onSuccess: " + intent.toString())
                                .build());
                        // The achievements screen is launched for a result; its closing is
                        // delivered to the activity's onActivityResult, not to this class.
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        // onSuccess signals that the screen was launched, not that the user has
                        // closed it.
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("showAchievements onFailure: " + e.getMessage())
                                .build());
                        // Failure to obtain the intent shares OpenAchievementUIFailed with the
                        // null-activity case; the extra message tells the two apart.
                        CGError error = CGError.OpenAchievementUIFailed;
                        error.setExtra(e.getMessage());
                        callback.onError(error);
                    }
                });
    }

}
