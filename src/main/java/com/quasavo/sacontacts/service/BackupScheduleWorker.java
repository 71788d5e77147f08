/*
 * Runs one scheduled contact backup as a WorkManager job, using the schedule id in its input data
 * to load the schedule. It then either skips the run, or exports the source's contacts to a VCF or
 * Excel file in a per-schedule cache folder, uploads it to Google Drive, Box or Dropbox, and
 * prunes old cloud files and old logs. One log record is inserted at the start and updated after
 * each stage. It gets status 1 at the start, 3 with an error message on failure, and 2 with an end
 * time on success. Afterwards the worker enqueues itself again under the unique name
 * "backup_schedule_<id>" with REPLACE. The delay is the schedule's next backup time, or five
 * minutes when a failure payload carries "retry": true.
 */
package com.quasavo.sacontacts.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quasavo.sacontacts.AppArrays;
import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.cloudstorage.CloudBoxHelper;
import com.quasavo.sacontacts.cloudstorage.CloudDropboxHelper;
import com.quasavo.sacontacts.cloudstorage.CloudGoogleDriveHelper;
import com.quasavo.sacontacts.cloudstorage.CloudStorageFile;
import com.quasavo.sacontacts.cloudstorage.CloudStorageHelper;
import com.quasavo.sacontacts.csdk.SACBackupSchedule;
import com.quasavo.sacontacts.csdk.SACBackupScheduleLog;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACDateFormatter;
import com.quasavo.sacontacts.csdk.SACError;
import com.quasavo.sacontacts.csdk.SACExportToExcelTask;
import com.quasavo.sacontacts.csdk.SACExportToVCFTask;
import com.quasavo.sacontacts.csdk.SACLanguage;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.utils.DateUtil;
import com.quasavo.sacontacts.utils.FileAndLineUtil;
import com.quasavo.sacontacts.utils.FileUtil;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.NetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 自动备份Worker
 * <p>
 * 根据备份计划信息进行备份，完成后创建下一次备份计划
 */
public class BackupScheduleWorker extends Worker {
    private static final String TAG = "BackupScheduleWorker";
    /**
     * Application context handed in by WorkManager; used for string resources, the cloud name
     * lookup and WorkManager.getInstance when re-enqueueing.
     */
    private Context mContext;

    public BackupScheduleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Both rescheduling methods below put the id under "schedule_id", so every re-enqueued run
        // carries the same key.
        String scheduleId = getInputData().getString("schedule_id");
        LogUtil.d("TAG0605", "进入备份Worker，scheduleId = " + scheduleId);
        try {
            // performBackupTask turns its own exceptions into error results, so a failed backup
            // still ends in Result.success() here. Repeats come from the work it re-enqueues, not
            // from WorkManager's retry.
            SAOperationResult result = performBackupTask(scheduleId);
            if (result.success) {
                LogUtil.d("TAG0605", "备份Worker执行成功，scheduleId = " + scheduleId);
            } else {
                LogUtil.d("TAG0605", "备份Worker执行失败，scheduleId = " + scheduleId + ", " + result.localizedMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.d("TAG0605", "备份Worker出现异常，scheduleId = " + scheduleId + ", " + ex.getLocalizedMessage());
            // Reached only for an exception that escapes performBackupTask's own catch;
            // Result.retry() lets WorkManager run the job again with its backoff policy.
            return Result.retry();
        }
        return Result.success();
    }

    /**
     * 执行备份任务
     *
     * @param scheduleId 备份计划的id
     * @return 是否成功
     */
    private SAOperationResult performBackupTask(String scheduleId) {
        try {
            // A missing schedule returns an error without enqueueing anything, so the chain of
            // runs for that id ends here.
            SACBackupSchedule backupSchedule = Globals.contactManager().getBackupSchedule(scheduleId);
            if (backupSchedule == null) {
                return SAOperationResult.error(
                        "未找到备份计划(scheduleId:" + scheduleId + ")",
                        FileAndLineUtil.getFileAbbrAndLine());
            }
            // 检查是否到了备份时间
            boolean isInDBTimeRange = backupSchedule.isBackupTimeReached(30);
            // When the time check fails, nothing is exported; the worker is re-enqueued for
            // nextBackupTime() and the run counts as a success.
            if (!isInDBTimeRange) {
                LogUtil.d("TAG0605", "未到备份时间点，scheduleId = " + scheduleId);
                // 发送下一次的备份计划
                processExecutedBackupSchedule(backupSchedule);
                return SAOperationResult.success();
            }

            // 判断是否已经备份过了
            boolean isDBDone = false;
            // A run counts as already done when a log for this source has this schedule's
            // identifier, status 2 (the value doBackup writes on completion) and a start under 25
            // minutes ago. For example, 25 * 60 * 1000 = 1,500,000 ms, so a log started 20 minutes
            // ago (1,200,000 ms) matches and one started 30 minutes ago does not. This keeps a
            // second run shortly after a finished one from uploading again.
            SACBackupScheduleLog[] scheduleLogs = Globals.contactManager().getSourceBackupScheduleLogs(backupSchedule.sourceId());
            Date now = new Date();
            for (int i = 0; scheduleLogs != null && i < scheduleLogs.length; i++) {
                // 25分钟内已经完成过备份
                if (scheduleLogs[i].identifier().compareTo(scheduleId) == 0
                        && scheduleLogs[i].status() == 2
                        && (now.getTime() - scheduleLogs[i].startAt().getTime()) < 25 * 60 * 1000) {
                    isDBDone = true;
                    break;
                }
            }
            // A skipped run still enqueues the next regular run, so the chain continues.
            if (isDBDone) {
                LogUtil.d("TAG0605", "已经备份过了，scheduleId = " + scheduleId);
                // 发送下一次的备份计划
                processExecutedBackupSchedule(backupSchedule);
                return SAOperationResult.success();
            }

            // Like a missing schedule, a missing source container returns an error with no
            // rescheduling.
            SACSourceContainer container = Globals.contactManager()
                    .loadSourceContainer(backupSchedule.sourceId());
            if (container == null) {
                return SAOperationResult.error(
                        "未找到通讯录" + "(sourceId:" + backupSchedule.sourceId() + ")",
                        FileAndLineUtil.getFileAbbrAndLine());
            }

            // Selecting every contact makes the export tasks below include the whole source.
            container.setAllContactsSelected(true);
            SAOperationResult result = doBackup(backupSchedule, container);
            // Only failures whose JSONObject payload has "retry" true are retried after 5 * 60 *
            // 1000 = 300,000 ms. That return skips the regular next-time scheduling. Other
            // failures fall through and the next regular run is enqueued as if the backup had
            // succeeded.
            if (!result.success) {
                LogUtil.d("TAG0605", "执行备份失败, scheduleId = " + scheduleId + ", " + result.localizedMessage());
                // 失败结果要求重试时，5分钟后重试
                if (result.payload != null && result.payload instanceof JSONObject) {
                    boolean retry = ((JSONObject) result.payload).optBoolean("retry", false);
                    if (retry) {
                        retrySchedule(backupSchedule, 5 * 60 * 1000);
                        return result;
                    }
                }
            } else {
                LogUtil.d("TAG0605", "执行备份成功, scheduleId = " + scheduleId);
            }

            // 发送下一次的备份计划
            return processExecutedBackupSchedule(backupSchedule);
        } catch (Exception ex) {
            // An exception here returns an error without enqueueing any further run for this
            // schedule.
            return SAOperationResult.error(ex);
        }
    }

    /**
     * 执行备份
     *
     * @param backupSchedule 备份计划
     * @param container      待备份通讯录
     * @return 是否执行成功
     */
    private SAOperationResult doBackup(SACBackupSchedule backupSchedule, SACSourceContainer container) {
        // Each stage returns early on failure. Stages after the log insert first try to store
        // status 3 and the error message. If that update itself fails, the contact manager's error
        // is returned instead and carries no retry payload.
        try {
            //创建备份日志
            SACBackupScheduleLog scheduleLog = new SACBackupScheduleLog(backupSchedule.identifier(), backupSchedule.sourceId());
            // This start time is what performBackupTask's 25-minute duplicate check reads from the
            // stored logs.
            scheduleLog.setStartAt(new Date());
            scheduleLog.setStatus(1);
            scheduleLog.setTargetClouldStorage(backupSchedule.targetClouldStorage());
            scheduleLog.setTargetFolder(backupSchedule.targetFolder());
            String progressMessageStart = mContext.getString(R.string.msg_progress_start_backup);
            scheduleLog.setProgressMessage(progressMessageStart);
            // The contact manager's add and update calls return 0 on success; any other code is
            // reported through saError().
            if (Globals.contactManager().addBackupScheduleLog(scheduleLog) != 0) {
                return SAOperationResult.error(
                        Globals.contactManager().saError().localizedMessage(),
                        FileAndLineUtil.getFileAbbrAndLine());
            }

            // 判断是否是只能WiFi能够上传备份的
            int reachabilityStatus = NetUtil.currentReachabilityStatus(SAContactsApplication.sContext);
            // When the schedule requires WiFi, any reachability status other than 1 fails the run
            // with a retry payload, so it is tried again five minutes later.
            if (backupSchedule.uploadOnWiFi() && reachabilityStatus != 1) {
                String message = SAContactsApplication.sContext.getString(R.string.msg_no_wifi_for_backup);
                scheduleLog.setStatus(3);
                scheduleLog.setErrorMessage(message);
                if (Globals.contactManager().updateBackupScheduleLog(scheduleLog) != 0) {
                    return SAOperationResult.error(
                            Globals.contactManager().saError().localizedMessage(),
                            FileAndLineUtil.getFileAbbrAndLine());
                }
                // The "retry" key is read by performBackupTask, which then calls retrySchedule
                // instead of scheduling the next regular run.
                JSONObject payload = new JSONObject();
                payload.put("retry", true);
                return SAOperationResult.error(message, FileAndLineUtil.getFileAbbrAndLine(), payload);
            }

            // 判断是否有网络
            if (reachabilityStatus == 0) {
                String message = SAContactsApplication.sContext.getString(R.string.msg_no_network_for_backup);
                scheduleLog.setStatus(3);
                scheduleLog.setErrorMessage(message);
                if (Globals.contactManager().updateBackupScheduleLog(scheduleLog) != 0) {
                    return SAOperationResult.error(
                            Globals.contactManager().saError().localizedMessage(),
                            FileAndLineUtil.getFileAbbrAndLine());
                }
                JSONObject payload = new JSONObject();
                payload.put("retry", true);
                return SAOperationResult.error(message, FileAndLineUtil.getFileAbbrAndLine(), payload);
            }

            // 创建导出文件，包含所有通讯录信息
            SAOperationResult exportResult = createExportFile(container, backupSchedule, scheduleLog);
            // Export failures return without a retry flag, so the schedule moves on to its next
            // regular time.
            if (!exportResult.success) {
                scheduleLog.setStatus(3);
                scheduleLog.setErrorMessage(exportResult.localizedMessage());
                if (Globals.contactManager().updateBackupScheduleLog(scheduleLog) != 0) {
                    return SAOperationResult.error(
                            Globals.contactManager().saError().localizedMessage(),
                            FileAndLineUtil.getFileAbbrAndLine());
                }
                return exportResult;
            }
            String destFolderPath = "";
            String exportedFilePath = "";
            // createExportFile passes both paths back under these keys. optString yields "" for a
            // missing key, which the empty check below rejects.
            if (exportResult.payload != null && exportResult.payload instanceof JSONObject) {
                JSONObject payloadObj = (JSONObject) exportResult.payload;
                destFolderPath = payloadObj.optString("dest_folder_path");
                exportedFilePath = payloadObj.optString("exported_file_path");
            }
            // This error return does not update the log, so the record keeps the status 1 written
            // at the start.
            if (destFolderPath.isEmpty() || exportedFilePath.isEmpty()) {
                return SAOperationResult.error(
                        SAContactsApplication.sContext.getString(R.string.error_message_internal_fail),
                        FileAndLineUtil.getFileAbbrAndLine());
            }
            File destFolder = new File(destFolderPath);
            File exportedFile = new File(exportedFilePath);
            // Only the file name is stored in the log, not the cache path.
            scheduleLog.setTargetFilename(exportedFile.getName());

            // 开始上传文件到网盘
            String progressMessageUploadStart = mContext.getString(R.string.msg_progress_start_upload);
            scheduleLog.setProgressMessage(progressMessageUploadStart);
            // The progress message is saved before uploading so the stored log shows the upload
            // stage while it runs.
            if (Globals.contactManager().updateBackupScheduleLog(scheduleLog) != 0) {
                return SAOperationResult.error(
                        Globals.contactManager().saError().localizedMessage(),
                        FileAndLineUtil.getFileAbbrAndLine());

            }
            LogUtil.d("TAG0605", scheduleLog.progressMessage());
            LogUtil.d("TAG0605", "filename = " + exportedFile.getName());
            // The absolute path is passed, so the upload does not depend on the working directory.
            SAOperationResult uploadResult = uploadToCloudStorage(
                    exportedFile.getAbsolutePath(), backupSchedule, scheduleLog);
            // Unlike an export failure, an upload failure gets a retry payload; it replaces
            // whatever payload uploadResult had.
            if (!uploadResult.success) {
                scheduleLog.setStatus(3);
                scheduleLog.setErrorMessage(uploadResult.localizedMessage());
                if (Globals.contactManager().updateBackupScheduleLog(scheduleLog) != 0) {
                    return SAOperationResult.error(
                            Globals.contactManager().saError().localizedMessage(),
                            FileAndLineUtil.getFileAbbrAndLine());
                }
                JSONObject payload = new JSONObject();
                payload.put("retry", true);
                uploadResult.payload = payload;
                return uploadResult;
            }

            // 删除备份状态表中超过保存时长的备份日志
            Date retentionThresholdDate = backupSchedule.backupRetentionThresholdDate();
            // Runs only after a successful upload. It removes this schedule's stored logs against
            // the same retention threshold date that uploadToCloudStorage uses for cloud files. A
            // non-zero code fails the run without a retry flag.
            int errCode = Globals.contactManager().deleteBackupScheduleLogs(
                    backupSchedule.identifier(), retentionThresholdDate);
            if (errCode != 0) {
                scheduleLog.setStatus(3);
                String message = Globals.contactManager().saError().localizedMessage();
                scheduleLog.setErrorMessage(message);
                if (Globals.contactManager().updateBackupScheduleLog(scheduleLog) != 0) {
                    return SAOperationResult.error(
                            Globals.contactManager().saError().localizedMessage(),
                            FileAndLineUtil.getFileAbbrAndLine());
                }
                return SAOperationResult.error(message, FileAndLineUtil.getFileAbbrAndLine());
            }

            // 标记备份完成
            scheduleLog.setStatus(2);
            // The end time is set with status 2; the duplicate check in performBackupTask depends
            // on status 2 logs.
            scheduleLog.setEndAt(new Date());
            String progressMessageFinished = mContext.getString(R.string.msg_progress_backup_completed);
            scheduleLog.setProgressMessage(progressMessageFinished);
            // The local folder is deleted only after this final update succeeds. On any earlier
            // return it stays in the cache until the next run of the same schedule empties it in
            // createExportFile.
            if (Globals.contactManager().updateBackupScheduleLog(scheduleLog) != 0) {
                return SAOperationResult.error(
                        Globals.contactManager().saError().localizedMessage(),
                        FileAndLineUtil.getFileAbbrAndLine());
            }
            // 删除本地备份文件
            FileUtil.deleteDir(destFolder);
        } catch (Exception ex) {
            return SAOperationResult.error(ex);
        }
        // Success carries no payload, so performBackupTask goes on to schedule the next regular
        // run.
        return SAOperationResult.success();
    }

    /**
     * 创建导出文件
     *
     * @param container      待导出通讯录
     * @param backupSchedule 备份计划
     * @param scheduleLog    备份日志
     * @return 是否执行成功
     */
    private SAOperationResult createExportFile(
            SACSourceContainer container,
            SACBackupSchedule backupSchedule,
            SACBackupScheduleLog scheduleLog) {
        // Output goes to <cache root>/backup_tmp/<schedule id>/, created if absent and then
        // emptied. A schedule "abc" always reuses <cache root>/backup_tmp/abc/, and files left by
        // its previous run are removed first.
        try {
            String destFolder = Globals.getCacheRootPath() +
                    "/backup_tmp/" + backupSchedule.identifier() + "/";
            File destFolderFile = new File(destFolder);
            destFolderFile.mkdirs();
            FileUtil.clearDir(destFolderFile);

            // The name is the schedule's prefix, a hyphen and today's date as yyyyMMdd. It has no
            // extension; the final path is read back from task.exportedFilePath().
            String filename = String.format("%s-%s",
                    backupSchedule.targetFilenamePrefix(),
                    DateUtil.format(new Date(), "yyyyMMdd"));
            File exportedFile;
            // File type 2 exports a VCF; any other value goes to the Excel branch.
            if (backupSchedule.targetFileType() == 2) {
                // 导出为vcf格式
                SACExportToVCFTask task = new SACExportToVCFTask(destFolderFile.getAbsolutePath(), filename);
                // A return of 0 means the task started. Completion is detected by polling
                // running() every 200 ms; an interrupted sleep is ignored and polling simply
                // continues.
                int ret = task.exportFromContainer(container);
                if (ret == 0) {
                    while (true) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception ignored) {
                        }
                        if (!task.running()) {
                            break;
                        }
                    }
                    // Once running() is false, waitTillFinish() supplies the final result code.
                    // task.error() is preferred for the message, with a generic failure string
                    // when it is null.
                    ret = task.waitTillFinish();
                    if (ret != 0) {
                        SACError mError = task.error();
                        if (mError != null) {
                            return SAOperationResult.error(
                                    mError.localizedMessage(),
                                    FileAndLineUtil.getFileAbbrAndLine());
                        } else {
                            return SAOperationResult.error(
                                    Globals.getString(R.string.error_operation_fail),
                                    FileAndLineUtil.getFileAbbrAndLine());
                        }
                    }
                }
                // The task, not this method, decides the file extension, so the path is taken from
                // it.
                exportedFile = new File(task.exportedFilePath());
            } else {
                // 根据备份计划中的信息，执行导出操作
                // 是否只能导出到同一个Excel文件
                int exportToSingleSheetExcel =
                        (backupSchedule.targetFileType() == 1) ? 1 : 0;

                // A language id with no match gives null, and the task then receives an empty
                // language code.
                SACLanguage language = AppArrays.getLanguage(backupSchedule.targetFileLanguage());
                String languageCode = (language != null) ? language.languageCode() : "";
                // The date format id from the schedule is mapped to a formatter that the Excel
                // task uses for date fields.
                SACDateFormatter dateFormatter =
                        AppArrays.getDateFormatter(backupSchedule.targetDateFormat());
                // Whether contact photos go into the Excel file comes straight from the schedule.
                boolean bExportPhoto = backupSchedule.targetFilePhotoInExcel();

                LogUtil.d("TAG0612", "destFolder = " + destFolderFile.getAbsolutePath() + ", filename = " + filename);
                //测试是否容器中有联系人
                SACContact[] gContacts = container.getAllContacts("");
                for (int i = 0; gContacts != null && i < gContacts.length; i++) {
                    SACContact gContact = gContacts[i];
                }

                // Type 1 passes 1 for a single-sheet workbook; every other non-VCF type passes 0.
                SACExportToExcelTask task = new SACExportToExcelTask(
                        destFolderFile.getAbsolutePath(),
                        filename,
                        languageCode,
                        dateFormatter,
                        exportToSingleSheetExcel,
                        bExportPhoto);
                int ret = task.exportFromContainer(container);
                // Same 200 ms polling as the VCF branch, followed by waitTillFinish() for the
                // final code.
                if (ret == 0) {
                    while (true) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception ignored) {
                        }
                        if (!task.running()) {
                            break;
                        }
                    }
                    ret = task.waitTillFinish();
                }
                // In this branch the check covers both a failed start and a failed finish, because
                // ret holds whichever code came last.
                if (ret != 0) {
                    SACError mError = task.error();
                    if (mError != null) {
                        return SAOperationResult.error(
                                mError.localizedMessage(),
                                FileAndLineUtil.getFileAbbrAndLine());
                    } else {
                        return SAOperationResult.error(
                                Globals.getString(R.string.error_operation_fail),
                                FileAndLineUtil.getFileAbbrAndLine());
                    }
                }
                exportedFile = new File(task.exportedFilePath());
            }
            // Both paths are returned as absolute paths. doBackup uploads the file and later
            // deletes the whole folder.
            JSONObject payload = new JSONObject();
            payload.put("dest_folder_path", destFolderFile.getAbsolutePath());
            payload.put("exported_file_path", exportedFile.getAbsolutePath());
            return SAOperationResult.success(payload);
        } catch (Exception ex) {
            return SAOperationResult.error(ex);
        }
    }

    /**
     * 上传到网盘
     *
     * @param localFilePath  备份文件的本地路径
     * @param backupSchedule 备份计划
     * @param scheduleLog    备份日志
     * @return 是否执行成功
     */
    private SAOperationResult uploadToCloudStorage(
            String localFilePath,
            SACBackupSchedule backupSchedule,
            SACBackupScheduleLog scheduleLog) {
        // The display name of the target storage is used only to fill the "not linked" message
        // below.
        String cloudStorageName = AppArrays.getBackupToString(
                mContext, backupSchedule.targetClouldStorage());
        try {
            CloudStorageHelper cloudStorageHelper;
            // Storage 1 selects Google Drive and 2 selects Box; every other value, including
            // unexpected ones, falls to Dropbox.
            if (backupSchedule.targetClouldStorage() == 1) {
                cloudStorageHelper = new CloudGoogleDriveHelper(SAContactsApplication.sContext);
            } else if (backupSchedule.targetClouldStorage() == 2) {
                cloudStorageHelper = new CloudBoxHelper(SAContactsApplication.sContext);
            } else {
                cloudStorageHelper = new CloudDropboxHelper(SAContactsApplication.sContext);
            }
            // initSession() must run before isLinked() can be checked. An unlinked account fails
            // without touching the cloud, and doBackup then marks it for a five-minute retry.
            cloudStorageHelper.initSession();
            if (!cloudStorageHelper.isLinked()) {
                String message = SAContactsApplication.sContext.getString(
                        R.string.msg_no_connection_to_cloud_storage_with_param);
                message = String.format(message, cloudStorageName);
                return SAOperationResult.error(message, FileAndLineUtil.getFileAbbrAndLine());
            }

            // 创建或者获取网盘上的目标文件夹
            String targetFolderId = cloudStorageHelper.createFolder(backupSchedule.targetFolder());
            // createFolder reports failure through getLastErrorCode() rather than its return
            // value. The returned folder id is used for both the upload and the listing below.
            if (cloudStorageHelper.getLastErrorCode() != 0) {
                return SAOperationResult.error(
                        cloudStorageHelper.getLastError(),
                        FileAndLineUtil.getFileAbbrAndLine());
            }
            File localFile = new File(localFilePath);
            // uploadFile returns 0 on success; its error text comes from getLastError().
            if (cloudStorageHelper.uploadFile(localFile, localFile.getName(), targetFolderId) != 0) {
                return SAOperationResult.error(
                        cloudStorageHelper.getLastError(),
                        FileAndLineUtil.getFileAbbrAndLine());
            }

            //删除网盘上逾期的备份文件
            ArrayList<CloudStorageFile> cloudStorageFiles = cloudStorageHelper.getFilesInFolder(targetFolderId);
            // Cleanup runs only after a successful upload, so a failed upload never removes older
            // backups.
            String backupFilenamePrefix = backupSchedule.targetFilenamePrefix();
            Date backupRetentionThresholdDate = backupSchedule.backupRetentionThresholdDate();
            // Formatting the threshold as yyyyMMdd makes plain string comparison follow date
            // order, since both strings are eight digits.
            String thresholdDateStr = DateUtil.format(backupRetentionThresholdDate, "yyyyMMdd");
            // Folders are skipped; only files in the target folder are checked.
            for (CloudStorageFile cloudStorageFile : cloudStorageFiles) {
                if (cloudStorageFile.isDir) continue;
                String fileName = cloudStorageFile.fileName;
                // A candidate must start with the prefix and end in .xlsx, .xls, .zip or .vcf. It
                // must also be at least the prefix length plus 12 characters, enough for eight
                // digits and the shortest extension.
                if (fileName.startsWith(backupFilenamePrefix)
                        // *20180604.xlsx, *20180604.xls, *20180604.vcf, *20180604.zip
                        && fileName.length() >= (backupFilenamePrefix.length() + "20180604.xls".length())
                        && (fileName.endsWith(".xlsx") || fileName.endsWith(".xls")
                        || fileName.endsWith(".zip") || fileName.endsWith(".vcf"))) {
                    // The eight characters before the extension are taken. For
                    // "backup-12345678.xlsx" (length 20), substring(7, 15) gives "12345678". For
                    // "backup-12345678.vcf" (length 19), substring(19 - 12, 19 - 4) = substring(7,
                    // 15) gives the same digits, because .xls, .zip and .vcf are all four
                    // characters.
                    String dateSuffix = fileName.endsWith(".xlsx")
                            ? fileName.substring(fileName.length() - "20180604.xlsx".length(), fileName.length() - ".xlsx".length())
                            : fileName.substring(fileName.length() - "20180604.xls".length(), fileName.length() - ".xls".length());
                    // Only dates strictly before the threshold are deleted; a file dated on the
                    // threshold day is kept.
                    if (dateSuffix.compareTo(thresholdDateStr) < 0) {
                        LogUtil.d("TAG0605", "删除旧的备份文件: " + cloudStorageFile.fileName);
                        // A failed delete is only logged and does not change this method's success
                        // result.
                        if (cloudStorageHelper.deleteFile(cloudStorageFile.fileId) == 0) {
                            LogUtil.d("TAG0605", "删除旧的备份文件成功，文件名: " + cloudStorageFile.fileName);
                        } else {
                            LogUtil.d("TAG0605", "删除旧的备份文件失败，文件名: " + cloudStorageFile.fileName
                                    + ", " + cloudStorageHelper.getLastError());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return SAOperationResult.error(ex);
        }
        return SAOperationResult.success();
    }

    /**
     * 处理已经执行过的下次备份计划，创建下一次备份计划
     *
     * @param backupSchedule 备份计划
     * @return 是否处理成功
     */
    private SAOperationResult processExecutedBackupSchedule(SACBackupSchedule backupSchedule) {
        // The delay is the next backup time minus now. For example, a next time 90 minutes ahead
        // gives 5,400,000 ms, logged as 90. Using the unique name with REPLACE leaves a single
        // piece of work under "backup_schedule_<id>", replacing any earlier one for the same
        // schedule.
        try {
            Date nextDate = backupSchedule.nextBackupTime();
            long nextDelay = nextDate.getTime() - System.currentTimeMillis();
            LogUtil.d("TAG0605", "下一次备份: " + nextDelay / (60 * 1000) + "分钟后");

            // 到下一次备份时间时再次执行
            String workTag = "backup_schedule_" + backupSchedule.identifier();
            Data inputData = new Data.Builder()
                    .putString("schedule_id", backupSchedule.identifier())
                    .build();
            OneTimeWorkRequest work = new OneTimeWorkRequest
                    .Builder(BackupScheduleWorker.class)
                    .setInputData(inputData)
                    .setInitialDelay(nextDelay, TimeUnit.MILLISECONDS)
                    .build();
            WorkManager.getInstance(mContext).enqueueUniqueWork(workTag, ExistingWorkPolicy.REPLACE, work);
            return SAOperationResult.success();
        } catch (Exception ex) {
            return SAOperationResult.error(ex);
        }
    }

    /**
     * 处理已经执行失败的下次备份计划，创建下一次备份计划
     *
     * @param backupSchedule 备份计划
     * @param nextDelayMills 本次备份失败，多少毫秒后再执行
     * @return 是否处理成功
     */
    private SAOperationResult retrySchedule(SACBackupSchedule backupSchedule, long nextDelayMills) {
        // Same unique name and REPLACE policy as the regular rescheduling, but with a fixed delay.
        // For 300,000 ms it logs 5 minutes, and the pending regular run for this schedule is
        // replaced by the retry.
        try {
            LogUtil.d("TAG0605", "下一次备份: " + nextDelayMills / (60 * 1000) + "分钟后");

            // 延迟指定时间后再次执行
            String workTag = "backup_schedule_" + backupSchedule.identifier();
            Data inputData = new Data.Builder()
                    .putString("schedule_id", backupSchedule.identifier())
                    .build();
            OneTimeWorkRequest work = new OneTimeWorkRequest
                    .Builder(BackupScheduleWorker.class)
                    .setInputData(inputData)
                    .setInitialDelay(nextDelayMills, TimeUnit.MILLISECONDS)
                    .build();
            WorkManager.getInstance(mContext).enqueueUniqueWork(workTag, ExistingWorkPolicy.REPLACE, work);
            return SAOperationResult.success();
        } catch (Exception ex) {
            return SAOperationResult.error(ex);
        }
    }
}
