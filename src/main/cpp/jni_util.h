// JNI helpers shared by every wrapper file.
#pragma once

#include <jni.h>
#include <string>
#include <vector>
#include "model.h"

#define JNI_FN(cls, name) JNIEXPORT JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_##name

// nativeHandle field of a wrapper.
jlong getHandle(JNIEnv* env, jobject thiz);
void setHandle(JNIEnv* env, jobject thiz, jlong h);
template <class T> inline T* self(JNIEnv* env, jobject thiz) { return fromHandle<T>(getHandle(env, thiz)); }
// initialise: keeps an existing handle, otherwise stores obj (a fresh object with one reference).
void initHandle(JNIEnv* env, jobject thiz, Obj* obj);
// dispose: null-safe and double-call-safe; releases the wrapper's reference and zeroes the field.
void disposeHandle(JNIEnv* env, jobject thiz);

// Hand a new reference to Java (owning wrappers): returns the handle of a fresh +1 reference.
template <class T> inline jlong giveToJava(Ref<T> r) { return toHandle(r.detach()); }
template <class T> inline jlong newCopyForJava(const T& v) { return toHandle(new T(v)); }

// Strings (UTF-8 <-> UTF-16 done here, never modified UTF-8). Null jstring -> "".
std::string jstr(JNIEnv* env, jstring s);
jstring jnew(JNIEnv* env, const std::string& s);
std::vector<std::string> jstrArray(JNIEnv* env, jobjectArray a);
jobjectArray newStringArray(JNIEnv* env, const std::vector<std::string>& v);
std::vector<jlong> jlongVec(JNIEnv* env, jlongArray a);
jlongArray newLongArray(JNIEnv* env, const std::vector<jlong>& v);
template <class T> inline jlongArray weakHandles(JNIEnv* env, const std::vector<T*>& v) {
    std::vector<jlong> h; for (T* p : v) h.push_back(toHandle(p)); return newLongArray(env, h);
}

// Out-boxes NativeObjectLong/String/Integer/Boolean: field `value`.
void setBoxLong(JNIEnv* env, jobject box, jlong v);
void setBoxString(JNIEnv* env, jobject box, const std::string& v);
void setBoxInt(JNIEnv* env, jobject box, jint v);
void setBoxBool(JNIEnv* env, jobject box, bool v);

// JavaVM saved in JNI_OnLoad; env for the current thread, attaching it if needed (detached when
// the thread ends).
JavaVM* javaVM();
JNIEnv* currentEnv();
// SANativeForCSDK class (global ref), cached in JNI_OnLoad / setJNIEnv.
jclass nativeForCSDKClass();
void cacheJavaClasses(JNIEnv* env);

// Callbacks into SANativeForCSDK static helpers (pending exceptions cleared).
int javaHzStringCompare(const std::string& a, const std::string& b);   // Chinese collator
std::string javaLocalizedErrorMessage(int code);                       // falls back to English
std::string javaConvertToUTF8String(const std::string& bytes);
std::string javaGetStringFromYMD(const std::string& pattern, int y, int m, int d);
std::string javaGetStringFromMD(const std::string& pattern, int m, int d);
std::string javaGetYMDFromString(const std::string& pattern, const std::string& date); // "yyyyMMdd" or ""
std::string javaGetMDFromString(const std::string& pattern, const std::string& date);  // "00MMdd" or ""

// Manager of a SACContactManager wrapper.
inline Manager* managerOf(JNIEnv* env, jobject thiz) { return self<Manager>(env, thiz); }
