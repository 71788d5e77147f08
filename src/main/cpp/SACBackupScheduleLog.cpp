// SACBackupScheduleLog: one run of a backup schedule.
#include "jni_util.h"
#include "backup.h"

static ScheduleLog* logOf(JNIEnv* env, jobject thiz) { return self<ScheduleLog>(env, thiz); }

extern "C" {

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, dispose)(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}

// Callers pass (schedule id, source id).
JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, initialise)(JNIEnv* env, jobject thiz, jstring identifier, jstring scheduleId) {
    ScheduleLog* l = new ScheduleLog();
    l->identifier = jstr(env, identifier);
    l->scheduleId = jstr(env, scheduleId);
    initHandle(env, thiz, l);
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupScheduleLog, identifier)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return jnew(env, l ? l->identifier : "");
}

JNIEXPORT jlong JNICALL JNI_FN(SACBackupScheduleLog, startAtSeconds)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return l ? l->startAt : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, setStartAtSeconds)(JNIEnv* env, jobject thiz, jlong v) {
    if (ScheduleLog* l = logOf(env, thiz)) l->startAt = v;
}

JNIEXPORT jlong JNICALL JNI_FN(SACBackupScheduleLog, endAtSeconds)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return l ? l->endAt : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, setEndAtSeconds)(JNIEnv* env, jobject thiz, jlong v) {
    if (ScheduleLog* l = logOf(env, thiz)) l->endAt = v;
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupScheduleLog, status)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return l ? l->status : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, setStatus)(JNIEnv* env, jobject thiz, jint v) {
    if (ScheduleLog* l = logOf(env, thiz)) l->status = v;
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupScheduleLog, scheduleId)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return jnew(env, l ? l->scheduleId : "");
}

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, setScheduleId)(JNIEnv* env, jobject thiz, jstring v) {
    if (ScheduleLog* l = logOf(env, thiz)) l->scheduleId = jstr(env, v);
}

JNIEXPORT jint JNICALL JNI_FN(SACBackupScheduleLog, targetClouldStorage)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return l ? l->targetCloudStorage : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, setTargetClouldStorage)(JNIEnv* env, jobject thiz, jint v) {
    if (ScheduleLog* l = logOf(env, thiz)) l->targetCloudStorage = v;
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupScheduleLog, targetFolder)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return jnew(env, l ? l->targetFolder : "");
}

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, setTargetFolder)(JNIEnv* env, jobject thiz, jstring v) {
    if (ScheduleLog* l = logOf(env, thiz)) l->targetFolder = jstr(env, v);
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupScheduleLog, targetFilename)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return jnew(env, l ? l->targetFilename : "");
}

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, setTargetFilename)(JNIEnv* env, jobject thiz, jstring v) {
    if (ScheduleLog* l = logOf(env, thiz)) l->targetFilename = jstr(env, v);
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupScheduleLog, errorMessage)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return jnew(env, l ? l->errorMessage : "");
}

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, setErrorMessage)(JNIEnv* env, jobject thiz, jstring v) {
    if (ScheduleLog* l = logOf(env, thiz)) l->errorMessage = jstr(env, v);
}

JNIEXPORT jstring JNICALL JNI_FN(SACBackupScheduleLog, progressMessage)(JNIEnv* env, jobject thiz) {
    ScheduleLog* l = logOf(env, thiz);
    return jnew(env, l ? l->progressMessage : "");
}

JNIEXPORT void JNICALL JNI_FN(SACBackupScheduleLog, setProgressMessage)(JNIEnv* env, jobject thiz, jstring v) {
    if (ScheduleLog* l = logOf(env, thiz)) l->progressMessage = jstr(env, v);
}

}  // extern "C"
