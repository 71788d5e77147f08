// SACBackupSchedule: an automatic backup plan of one source, and its run times.
#include "jni_util.h"
#include "backup.h"

#include <ctime>

namespace {

int daysInMonth(int year, int month0) {
    static const int days[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    if (month0 == 1 && ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)) return 29;
    return days[month0];
}

int validUnit(int unit) { return unit >= 0 && unit <= 2 ? unit : 0; }

}  // namespace

int64_t addIntervalLocal(int64_t t, int64_t count, int unit) {
    time_t tt = (time_t)t;
    struct tm tm;
    localtime_r(&tt, &tm);
    unit = validUnit(unit);
    if (unit == 2) {
        int64_t months = (int64_t)tm.tm_year * 12 + tm.tm_mon + count;
        int year = (int)(months >= 0 ? months / 12 : (months - 11) / 12);
        int month0 = (int)(months - (int64_t)year * 12);
        tm.tm_year = year;
        tm.tm_mon = month0;
        int dim = daysInMonth(year + 1900, month0);
        if (tm.tm_mday > dim) tm.tm_mday = dim;
    } else {
        tm.tm_mday += (int)(count * (unit == 1 ? 7 : 1));
    }
    tm.tm_isdst = -1;
    return (int64_t)mktime(&tm);
}

// Run k is at startAt + k intervals (k >= 0). Returns the first k whose time is after now.
static int64_t firstRunAfter(const Schedule& s, int64_t now, int64_t* when) {
    int n = s.nextInterval > 0 ? s.nextInterval : 1;
    int unit = validUnit(s.nextIntervalUnit);
    int64_t k = 0;
    if (now > s.startAt) {
        if (unit == 2) {
            time_t a = (time_t)s.startAt, b = (time_t)now;
            struct tm ta, tb;
            localtime_r(&a, &ta);
            localtime_r(&b, &tb);
            int64_t months = ((int64_t)tb.tm_year - ta.tm_year) * 12 + (tb.tm_mon - ta.tm_mon);
            k = months / n;
        } else {
            int64_t period = (int64_t)n * (unit == 1 ? 7 : 1) * 86400;
            k = (now - s.startAt) / period;
        }
        k = k > 1 ? k - 1 : 0;   // estimate from below, then step forward
    }
    int64_t t = addIntervalLocal(s.startAt, k * n, unit);
    while (t <= now) {
        k++;
        t = addIntervalLocal(s.startAt, k * n, unit);
    }
    *when = t;
    return k;
}

int64_t Schedule::nextBackupTime(int64_t now) const {
    int64_t t;
    firstRunAfter(*this, now, &t);
    return t;
}

bool Schedule::isBackupTimeReached(int64_t now, int minutes) const {
    int64_t window = (int64_t)minutes * 60;
    int64_t next;
    int64_t k = firstRunAfter(*this, now, &next);
    if (next - now <= window) return true;
    if (k == 0) return false;
    int n = nextInterval > 0 ? nextInterval : 1;
    int64_t prev = addIntervalLocal(startAt, (k - 1) * n, nextIntervalUnit);
    return now - prev <= window;
}

int64_t Schedule::retentionThreshold(int64_t now) const {
    int n = keepOldsInterval > 0 ? keepOldsInterval : 1;
    return addIntervalLocal(now, -n, keepOldsIntervalUnit);
}

static Schedule* sched(JNIEnv* env, jobject thiz) { return self<Schedule>(env, thiz); }

extern "C" {

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, dispose)(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}

// The argument is the source identifier; identifier stays "" until saved.
JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, initialise)(JNIEnv* env, jobject thiz, jstring sourceId) {
    Schedule* s = new Schedule();
    s->sourceId = jstr(env, sourceId);
    s->startAt = nowSeconds();
    initHandle(env, thiz, s);
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupSchedule, identifier)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return jnew(env, s ? s->identifier : "");
}

JNIEXPORT jlong JNICALL JNI_FN(SACBackupSchedule, createdSeconds)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->created : 0;
}

JNIEXPORT jlong JNICALL JNI_FN(SACBackupSchedule, modifiedSeconds)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->modified : 0;
}

JNIEXPORT jlong JNICALL JNI_FN(SACBackupSchedule, startAtSeconds)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->startAt : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setStartAtSeconds)(JNIEnv* env, jobject thiz, jlong v) {
    if (Schedule* s = sched(env, thiz)) s->startAt = v;
}

JNIEXPORT jlong JNICALL JNI_FN(SACBackupSchedule, nextBackupTimeSeconds)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->nextBackupTime(nowSeconds()) : 0;
}

JNIEXPORT jlong JNICALL JNI_FN(SACBackupSchedule, backupRetentionThresholdDateSeconds)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->retentionThreshold(nowSeconds()) : 0;
}

JNIEXPORT jboolean JNICALL JNI_FN(SACBackupSchedule, isBackupTimeReached)(JNIEnv* env, jobject thiz, jint minutes) {
    Schedule* s = sched(env, thiz);
    return s && s->isBackupTimeReached(nowSeconds(), minutes) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupSchedule, status)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->status : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setStatus)(JNIEnv* env, jobject thiz, jint v) {
    if (Schedule* s = sched(env, thiz)) s->status = v;
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupSchedule, sourceId)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return jnew(env, s ? s->sourceId : "");
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setSourceId)(JNIEnv* env, jobject thiz, jstring v) {
    if (Schedule* s = sched(env, thiz)) s->sourceId = jstr(env, v);
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupSchedule, targetClouldStorage)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->targetCloudStorage : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setTargetClouldStorage)(JNIEnv* env, jobject thiz, jint v) {
    if (Schedule* s = sched(env, thiz)) s->targetCloudStorage = v;
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupSchedule, targetFolder)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return jnew(env, s ? s->targetFolder : "");
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setTargetFolder)(JNIEnv* env, jobject thiz, jstring v) {
    if (Schedule* s = sched(env, thiz)) s->targetFolder = jstr(env, v);
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupSchedule, targetFilenamePrefix)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return jnew(env, s ? s->targetFilenamePrefix : "");
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setTargetFilenamePrefix)(JNIEnv* env, jobject thiz, jstring v) {
    if (Schedule* s = sched(env, thiz)) s->targetFilenamePrefix = jstr(env, v);
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupSchedule, targetFileType)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->targetFileType : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setTargetFileType)(JNIEnv* env, jobject thiz, jint v) {
    if (Schedule* s = sched(env, thiz)) s->targetFileType = v;
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupSchedule, targetFileLanguage)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->targetFileLanguage : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setTargetFileLanguage)(JNIEnv* env, jobject thiz, jint v) {
    if (Schedule* s = sched(env, thiz)) s->targetFileLanguage = v;
}

JNIEXPORT jboolean JNICALL JNI_FN(SACBackupSchedule, targetFilePhotoInExcel)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s && s->targetFilePhotoInExcel ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setTargetFilePhotoInExcel)(JNIEnv* env, jobject thiz, jboolean v) {
    if (Schedule* s = sched(env, thiz)) s->targetFilePhotoInExcel = v;
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupSchedule, targetDateFormat)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->targetDateFormat : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setTargetDateFormat)(JNIEnv* env, jobject thiz, jint v) {
    if (Schedule* s = sched(env, thiz)) s->targetDateFormat = v;
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupSchedule, nextInterval)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->nextInterval : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setNextInterval)(JNIEnv* env, jobject thiz, jint v) {
    if (Schedule* s = sched(env, thiz)) s->nextInterval = v;
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupSchedule, nextIntervalUnit)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->nextIntervalUnit : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setNextIntervalUnit)(JNIEnv* env, jobject thiz, jint v) {
    if (Schedule* s = sched(env, thiz)) s->nextIntervalUnit = v;
}

JNIEXPORT jboolean JNICALL JNI_FN(SACBackupSchedule, uploadOnWiFi)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s && s->uploadOnWiFi ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setUploadOnWiFi)(JNIEnv* env, jobject thiz, jboolean v) {
    if (Schedule* s = sched(env, thiz)) s->uploadOnWiFi = v;
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupSchedule, keepOldsInterval)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->keepOldsInterval : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setKeepOldsInterval)(JNIEnv* env, jobject thiz, jint v) {
    if (Schedule* s = sched(env, thiz)) s->keepOldsInterval = v;
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupSchedule, keepOldsIntervalUnit)(JNIEnv* env, jobject thiz) {
    Schedule* s = sched(env, thiz);
    return s ? s->keepOldsIntervalUnit : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupSchedule, setKeepOldsIntervalUnit)(JNIEnv* env, jobject thiz, jint v) {
    if (Schedule* s = sched(env, thiz)) s->keepOldsIntervalUnit = v;
}

}  // extern "C"
