// Backup schedules and their run logs (SACBackupSchedule, SACBackupScheduleLog), stored in the
// tables `schedule` and `schedule_log` (schema in model.h).
#pragma once

#include "model.h"

struct Schedule : Obj {
    std::string identifier;              // "" until addBackupSchedule
    std::string sourceId;
    int status = 1;                      // 0 unstarted, 1 started, 2 paused
    int64_t created = 0, modified = 0;   // seconds
    int64_t startAt = 0;                 // seconds; first run
    int nextInterval = 1, nextIntervalUnit = 0;     // unit 0 days, 1 weeks, 2 months
    int keepOldsInterval = 1, keepOldsIntervalUnit = 1;
    bool uploadOnWiFi = false;
    int targetCloudStorage = 0;          // 0 Dropbox, 1 Google Drive, 2 Box
    std::string targetFolder, targetFilenamePrefix;
    int targetFileType = 0;              // 0/1 Excel, 2 vCard
    int targetFileLanguage = 0;
    bool targetFilePhotoInExcel = false;
    int targetDateFormat = 0;

    // First run time strictly after now.
    int64_t nextBackupTime(int64_t now) const;
    // Whether now lies within `minutes` minutes of a run time.
    bool isBackupTimeReached(int64_t now, int minutes) const;
    // now minus the keep-old period.
    int64_t retentionThreshold(int64_t now) const;
};

struct ScheduleLog : Obj {
    int64_t rowId = 0;                   // hidden row key, set by addBackupScheduleLog
    std::string identifier;              // schedule id
    std::string scheduleId;              // source id
    int64_t startAt = 0, endAt = 0;
    int status = 0;                      // 0 not started, 1 started, 2 success, 3 failed
    int targetCloudStorage = 0;
    std::string targetFolder, targetFilename, errorMessage, progressMessage;
};

// Adds count units (0 days, 1 weeks, 2 months) to t in local time.
int64_t addIntervalLocal(int64_t t, int64_t count, int unit);
