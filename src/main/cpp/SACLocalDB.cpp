// SACLocalDB: the database file and the file roots.
#include "jni_util.h"

extern "C" {

JNIEXPORT void JNICALL JNI_FN(SACLocalDB, initialise)(JNIEnv* env, jobject thiz) {
    if (getHandle(env, thiz) != 0) return;
    initHandle(env, thiz, new LocalDB());
}

JNIEXPORT jint JNICALL JNI_FN(SACLocalDB, setFileRootPath)(JNIEnv* env, jobject thiz, jstring path) {
    LocalDB* l = self<LocalDB>(env, thiz);
    if (!l) return SACRetCode_Generic_Fail;
    std::lock_guard<std::recursive_mutex> lock(l->mutex);
    l->fileRoot = jstr(env, path);
    return makeDirs(l->fileRoot) ? SACRetCode_OK : SACRetCode_Generic_Fail;
}

JNIEXPORT jint JNICALL JNI_FN(SACLocalDB, setTempFileRootPath)(JNIEnv* env, jobject thiz, jstring path) {
    LocalDB* l = self<LocalDB>(env, thiz);
    if (!l) return SACRetCode_Generic_Fail;
    std::lock_guard<std::recursive_mutex> lock(l->mutex);
    l->tempRoot = jstr(env, path);
    return makeDirs(l->tempRoot) ? SACRetCode_OK : SACRetCode_Generic_Fail;
}

JNIEXPORT jint JNICALL JNI_FN(SACLocalDB, open)(JNIEnv* env, jobject thiz, jstring path) {
    LocalDB* l = self<LocalDB>(env, thiz);
    if (!l) return SACRetCode_Generic_Fail;
    return dbOpen(*l, jstr(env, path));
}

JNIEXPORT jstring JNICALL JNI_FN(SACLocalDB, getDevContactsImageFolder)(JNIEnv* env, jobject thiz, jstring name) {
    LocalDB* l = self<LocalDB>(env, thiz);
    if (!l) return jnew(env, "");
    std::string dir = l->fileRoot + "/devcontacts/" + jstr(env, name);
    makeDirs(dir);
    return jnew(env, dir);
}

}  // extern "C"
