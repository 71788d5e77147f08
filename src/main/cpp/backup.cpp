// SACContactManager natives of backup schedules and their logs (tables schedule, schedule_log).
#include "jni_util.h"
#include "backup.h"

namespace {

// Records the result of a manager call for saError().
int finish(Manager* m, int rc) {
    if (rc == SACRetCode_OK) m->clearError();
    else m->setError(rc);
    return rc;
}

// Runs f(db) under the manager lock; 0 or an error code.
template <class F>
int run(JNIEnv* env, jobject thiz, F f) {
    Manager* m = managerOf(env, thiz);
    if (!m) return SACRetCode_Generic_Fail;
    std::lock_guard<std::recursive_mutex> lock(m->mutex());
    if (!m->db()) return finish(m, SACRetCode_Sqlite3_Fail);
    return finish(m, f(m->db()));
}

const char* kScheduleCols =
    "id, source_id, status, created, modified, start_at, next_interval, next_unit, keep_interval,"
    " keep_unit, upload_wifi, cloud, folder, prefix, file_type, language, photo_in_excel, date_format";

Ref<Schedule> readSchedule(const Stmt& q) {
    Ref<Schedule> s = Ref<Schedule>::adopt(new Schedule());
    s->identifier = q.text(0);
    s->sourceId = q.text(1);
    s->status = q.integer(2);
    s->created = q.int64(3);
    s->modified = q.int64(4);
    s->startAt = q.int64(5);
    s->nextInterval = q.integer(6);
    s->nextIntervalUnit = q.integer(7);
    s->keepOldsInterval = q.integer(8);
    s->keepOldsIntervalUnit = q.integer(9);
    s->uploadOnWiFi = q.integer(10) != 0;
    s->targetCloudStorage = q.integer(11);
    s->targetFolder = q.text(12);
    s->targetFilenamePrefix = q.text(13);
    s->targetFileType = q.integer(14);
    s->targetFileLanguage = q.integer(15);
    s->targetFilePhotoInExcel = q.integer(16) != 0;
    s->targetDateFormat = q.integer(17);
    return s;
}

// Binds ?1..?18 in the order of kScheduleCols.
void bindSchedule(Stmt& q, const Schedule& s) {
    q.bind(1, s.identifier).bind(2, s.sourceId).bind(3, s.status).bind(4, s.created)
        .bind(5, s.modified).bind(6, s.startAt).bind(7, s.nextInterval).bind(8, s.nextIntervalUnit)
        .bind(9, s.keepOldsInterval).bind(10, s.keepOldsIntervalUnit).bind(11, s.uploadOnWiFi)
        .bind(12, s.targetCloudStorage).bind(13, s.targetFolder).bind(14, s.targetFilenamePrefix)
        .bind(15, s.targetFileType).bind(16, s.targetFileLanguage).bind(17, s.targetFilePhotoInExcel)
        .bind(18, s.targetDateFormat);
}

// Schedules selected by an optional source id, oldest first, as owning handles.
jlongArray scheduleHandles(JNIEnv* env, jobject thiz, const std::string* sourceId) {
    std::vector<jlong> out;
    run(env, thiz, [&](sqlite3* db) {
        std::string sql = std::string("SELECT ") + kScheduleCols + " FROM schedule" +
                          (sourceId ? " WHERE source_id = ?1" : "") + " ORDER BY created, rowid";
        Stmt q(db, sql.c_str());
        if (!q.ok()) return (int)SACRetCode_Sqlite3_Fail;
        if (sourceId) q.bind(1, *sourceId);
        while (q.step()) out.push_back(giveToJava(readSchedule(q)));
        return (int)SACRetCode_OK;
    });
    return newLongArray(env, out);
}

// Binds ?1..?10 of a log, in column order identifier..progress_message.
void bindLog(Stmt& q, const ScheduleLog& l) {
    q.bind(1, l.identifier).bind(2, l.scheduleId).bind(3, l.startAt).bind(4, l.endAt)
        .bind(5, l.status).bind(6, l.targetCloudStorage).bind(7, l.targetFolder)
        .bind(8, l.targetFilename).bind(9, l.errorMessage).bind(10, l.progressMessage);
}

int changed(sqlite3* db) { return sqlite3_changes(db) > 0 ? SACRetCode_OK : SACRetCode_Generic_Fail; }

}  // namespace

extern "C" {

JNIEXPORT jlongArray JNICALL JNI_FN(SACContactManager, getAllBackupScheduleHandles)(JNIEnv* env, jobject thiz) {
    return scheduleHandles(env, thiz, nullptr);
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACContactManager, getSourceBackupScheduleHandles)(JNIEnv* env, jobject thiz, jstring sourceId) {
    std::string sid = jstr(env, sourceId);
    return scheduleHandles(env, thiz, &sid);
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, getBackupScheduleHandle)(JNIEnv* env, jobject thiz, jstring id, jobject box) {
    std::string sid = jstr(env, id);
    Ref<Schedule> found;
    run(env, thiz, [&](sqlite3* db) {
        std::string sql = std::string("SELECT ") + kScheduleCols + " FROM schedule WHERE id = ?1";
        Stmt q(db, sql.c_str());
        q.bind(1, sid);
        if (q.step()) found = readSchedule(q);
        return found ? (int)SACRetCode_OK : (int)SACRetCode_Generic_Fail;
    });
    if (!found) return 0;
    setBoxLong(env, box, giveToJava(found));
    return 1;
}

// Assigns the identifier and created/modified times, written into the passed schedule.
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, addBackupScheduleHandle)(JNIEnv* env, jobject thiz, jlong h) {
    Schedule* s = fromHandle<Schedule>(h);
    return run(env, thiz, [&](sqlite3* db) {
        if (!s) return (int)SACRetCode_Generic_Fail;
        Schedule row = *s;
        row.identifier = newIdentifier();
        row.created = row.modified = nowSeconds();
        std::string sql = std::string("INSERT INTO schedule(") + kScheduleCols +
                          ") VALUES(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18)";
        Stmt q(db, sql.c_str());
        bindSchedule(q, row);
        if (!q.exec()) return (int)SACRetCode_Sqlite3_Fail;
        s->identifier = row.identifier;
        s->created = row.created;
        s->modified = row.modified;
        return (int)SACRetCode_OK;
    });
}

// Writes every field by identifier; created stays, modified = now.
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, updateBackupScheduleHandle)(JNIEnv* env, jobject thiz, jlong h) {
    Schedule* s = fromHandle<Schedule>(h);
    return run(env, thiz, [&](sqlite3* db) {
        if (!s || s->identifier.empty()) return (int)SACRetCode_Generic_Fail;
        Schedule row = *s;
        row.modified = nowSeconds();
        Stmt q(db, "UPDATE schedule SET source_id = ?2, status = ?3, modified = ?5, start_at = ?6,"
                   " next_interval = ?7, next_unit = ?8, keep_interval = ?9, keep_unit = ?10,"
                   " upload_wifi = ?11, cloud = ?12, folder = ?13, prefix = ?14, file_type = ?15,"
                   " language = ?16, photo_in_excel = ?17, date_format = ?18 WHERE id = ?1");
        bindSchedule(q, row);
        if (!q.exec()) return (int)SACRetCode_Sqlite3_Fail;
        int rc = changed(db);
        if (rc == SACRetCode_OK) s->modified = row.modified;
        return rc;
    });
}

// Deletes the schedule and its logs.
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, deleteBackupSchedule)(JNIEnv* env, jobject thiz, jstring id) {
    std::string sid = jstr(env, id);
    return run(env, thiz, [&](sqlite3* db) {
        Transaction t(db);
        Stmt logs(db, "DELETE FROM schedule_log WHERE identifier = ?1");
        logs.bind(1, sid);
        if (!logs.exec()) return (int)SACRetCode_Sqlite3_Fail;
        Stmt q(db, "DELETE FROM schedule WHERE id = ?1");
        q.bind(1, sid);
        if (!q.exec()) return (int)SACRetCode_Sqlite3_Fail;
        int rc = changed(db);
        if (rc != SACRetCode_OK) return rc;
        return t.commit() ? (int)SACRetCode_OK : (int)SACRetCode_Sqlite3_Fail;
    });
}

// The argument is the source id: logs whose schedule_id column holds it, newest first.
JNIEXPORT jlongArray JNICALL JNI_FN(SACContactManager, getSourceBackupScheduleLogHandles)(JNIEnv* env, jobject thiz, jstring sourceId) {
    std::string sid = jstr(env, sourceId);
    std::vector<jlong> out;
    run(env, thiz, [&](sqlite3* db) {
        Stmt q(db, "SELECT rowid, identifier, schedule_id, start_at, end_at, status, cloud, folder,"
                   " filename, error_message, progress_message FROM schedule_log"
                   " WHERE schedule_id = ?1 ORDER BY start_at DESC, rowid DESC");
        if (!q.ok()) return (int)SACRetCode_Sqlite3_Fail;
        q.bind(1, sid);
        while (q.step()) {
            ScheduleLog* l = new ScheduleLog();
            l->rowId = q.int64(0);
            l->identifier = q.text(1);
            l->scheduleId = q.text(2);
            l->startAt = q.int64(3);
            l->endAt = q.int64(4);
            l->status = q.integer(5);
            l->targetCloudStorage = q.integer(6);
            l->targetFolder = q.text(7);
            l->targetFilename = q.text(8);
            l->errorMessage = q.text(9);
            l->progressMessage = q.text(10);
            out.push_back(toHandle(l));
        }
        return (int)SACRetCode_OK;
    });
    return newLongArray(env, out);
}

// Gives the log its hidden row key.
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, addBackupScheduleLogHandle)(JNIEnv* env, jobject thiz, jlong h) {
    ScheduleLog* l = fromHandle<ScheduleLog>(h);
    return run(env, thiz, [&](sqlite3* db) {
        if (!l) return (int)SACRetCode_Generic_Fail;
        Stmt q(db, "INSERT INTO schedule_log(identifier, schedule_id, start_at, end_at, status, cloud,"
                   " folder, filename, error_message, progress_message)"
                   " VALUES(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10)");
        bindLog(q, *l);
        if (!q.exec()) return (int)SACRetCode_Sqlite3_Fail;
        l->rowId = sqlite3_last_insert_rowid(db);
        return (int)SACRetCode_OK;
    });
}

// Updates by the row key given at addBackupScheduleLog.
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, updateBackupScheduleLogHandle)(JNIEnv* env, jobject thiz, jlong h) {
    ScheduleLog* l = fromHandle<ScheduleLog>(h);
    return run(env, thiz, [&](sqlite3* db) {
        if (!l || l->rowId == 0) return (int)SACRetCode_Generic_Fail;
        Stmt q(db, "UPDATE schedule_log SET identifier = ?1, schedule_id = ?2, start_at = ?3,"
                   " end_at = ?4, status = ?5, cloud = ?6, folder = ?7, filename = ?8,"
                   " error_message = ?9, progress_message = ?10 WHERE rowid = ?11");
        bindLog(q, *l);
        q.bind(11, l->rowId);
        if (!q.exec()) return (int)SACRetCode_Sqlite3_Fail;
        return changed(db);
    });
}

// Deletes every log of the schedule id (logs share it).
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, deleteBackupScheduleLog)(JNIEnv* env, jobject thiz, jstring id) {
    std::string sid = jstr(env, id);
    return run(env, thiz, [&](sqlite3* db) {
        Stmt q(db, "DELETE FROM schedule_log WHERE identifier = ?1");
        q.bind(1, sid);
        return q.exec() ? (int)SACRetCode_OK : (int)SACRetCode_Sqlite3_Fail;
    });
}

// Callers pass the schedule id; logs started before the cut-off are deleted.
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, deleteBackupScheduleLogs)(JNIEnv* env, jobject thiz, jstring id, jlong cutOff) {
    std::string sid = jstr(env, id);
    return run(env, thiz, [&](sqlite3* db) {
        Stmt q(db, "DELETE FROM schedule_log WHERE (identifier = ?1 OR schedule_id = ?1) AND start_at < ?2");
        q.bind(1, sid).bind(2, (int64_t)cutOff);
        return q.exec() ? (int)SACRetCode_OK : (int)SACRetCode_Sqlite3_Fail;
    });
}

}  // extern "C"
