// JNI helpers: handles, strings, arrays, boxes, JavaVM and callbacks into SANativeForCSDK.
#include "jni_util.h"

#include <mutex>

namespace {

JavaVM* g_vm = nullptr;
jclass g_nativeClass = nullptr;
std::mutex g_handleMutex;

jfieldID handleField(JNIEnv* env, jobject thiz) {
    jclass cls = env->GetObjectClass(thiz);
    jfieldID f = env->GetFieldID(cls, "nativeHandle", "J");
    env->DeleteLocalRef(cls);
    return f;
}

// Detaches threads that currentEnv attached, when they end.
struct ThreadDetacher {
    bool attached = false;
    ~ThreadDetacher() {
        if (attached && g_vm) g_vm->DetachCurrentThread();
    }
};
thread_local ThreadDetacher t_detacher;

bool clearException(JNIEnv* env) {
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return true;
    }
    return false;
}

jmethodID staticMethod(JNIEnv* env, const char* name, const char* sig) {
    jclass cls = nativeForCSDKClass();
    if (!cls) return nullptr;
    jmethodID m = env->GetStaticMethodID(cls, name, sig);
    if (clearException(env)) return nullptr;
    return m;
}

std::string takeString(JNIEnv* env, jobject o) {
    if (clearException(env) || !o) return "";
    std::string s = jstr(env, (jstring)o);
    env->DeleteLocalRef(o);
    return s;
}

}  // namespace

jint JNI_OnLoad(JavaVM* vm, void*) {
    g_vm = vm;
    JNIEnv* env = nullptr;
    if (vm->GetEnv((void**)&env, JNI_VERSION_1_6) == JNI_OK) cacheJavaClasses(env);
    return JNI_VERSION_1_6;
}

JavaVM* javaVM() { return g_vm; }

JNIEnv* currentEnv() {
    if (!g_vm) return nullptr;
    JNIEnv* env = nullptr;
    if (g_vm->GetEnv((void**)&env, JNI_VERSION_1_6) == JNI_OK) return env;
    if (g_vm->AttachCurrentThread((void**)&env, nullptr) != JNI_OK) return nullptr;
    t_detacher.attached = true;
    return env;
}

void cacheJavaClasses(JNIEnv* env) {
    if (g_nativeClass) return;
    jclass cls = env->FindClass("com/quasavo/sacontacts/csdk/SANativeForCSDK");
    if (clearException(env) || !cls) return;
    g_nativeClass = (jclass)env->NewGlobalRef(cls);
    env->DeleteLocalRef(cls);
}

jclass nativeForCSDKClass() { return g_nativeClass; }

jlong getHandle(JNIEnv* env, jobject thiz) {
    if (!thiz) return 0;
    return env->GetLongField(thiz, handleField(env, thiz));
}

void setHandle(JNIEnv* env, jobject thiz, jlong h) {
    env->SetLongField(thiz, handleField(env, thiz), h);
}

void initHandle(JNIEnv* env, jobject thiz, Obj* obj) {
    std::lock_guard<std::mutex> lock(g_handleMutex);
    jfieldID f = handleField(env, thiz);
    if (env->GetLongField(thiz, f) != 0) {
        obj->release();
        return;
    }
    env->SetLongField(thiz, f, toHandle(obj));
}

void disposeHandle(JNIEnv* env, jobject thiz) {
    Obj* o;
    {
        std::lock_guard<std::mutex> lock(g_handleMutex);
        jfieldID f = handleField(env, thiz);
        jlong h = env->GetLongField(thiz, f);
        if (h == 0) return;
        env->SetLongField(thiz, f, 0);
        o = fromHandle<Obj>(h);
    }
    o->release();
}

std::string jstr(JNIEnv* env, jstring s) {
    if (!s) return "";
    jsize n = env->GetStringLength(s);
    const jchar* c = env->GetStringChars(s, nullptr);
    std::u32string u;
    u.reserve(n);
    for (jsize i = 0; i < n; i++) {
        char32_t ch = c[i];
        if (ch >= 0xD800 && ch <= 0xDBFF && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] <= 0xDFFF) {
            ch = 0x10000 + ((ch - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        }
        u.push_back(ch);
    }
    env->ReleaseStringChars(s, c);
    return fromU32(u);
}

jstring jnew(JNIEnv* env, const std::string& s) {
    std::u32string u = toU32(s);
    std::vector<jchar> w;
    w.reserve(u.size());
    for (char32_t ch : u) {
        if (ch >= 0x10000) {
            ch -= 0x10000;
            w.push_back((jchar)(0xD800 + (ch >> 10)));
            w.push_back((jchar)(0xDC00 + (ch & 0x3FF)));
        } else {
            w.push_back((jchar)ch);
        }
    }
    return env->NewString(w.data(), (jsize)w.size());
}

std::vector<std::string> jstrArray(JNIEnv* env, jobjectArray a) {
    std::vector<std::string> v;
    if (!a) return v;
    jsize n = env->GetArrayLength(a);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring)env->GetObjectArrayElement(a, i);
        v.push_back(jstr(env, s));
        if (s) env->DeleteLocalRef(s);
    }
    return v;
}

jobjectArray newStringArray(JNIEnv* env, const std::vector<std::string>& v) {
    jclass cls = env->FindClass("java/lang/String");
    jobjectArray a = env->NewObjectArray((jsize)v.size(), cls, nullptr);
    for (size_t i = 0; i < v.size(); i++) {
        jstring s = jnew(env, v[i]);
        env->SetObjectArrayElement(a, (jsize)i, s);
        env->DeleteLocalRef(s);
    }
    env->DeleteLocalRef(cls);
    return a;
}

std::vector<jlong> jlongVec(JNIEnv* env, jlongArray a) {
    std::vector<jlong> v;
    if (!a) return v;
    v.resize(env->GetArrayLength(a));
    if (!v.empty()) env->GetLongArrayRegion(a, 0, (jsize)v.size(), v.data());
    return v;
}

jlongArray newLongArray(JNIEnv* env, const std::vector<jlong>& v) {
    jlongArray a = env->NewLongArray((jsize)v.size());
    if (!v.empty()) env->SetLongArrayRegion(a, 0, (jsize)v.size(), v.data());
    return a;
}

static jfieldID boxField(JNIEnv* env, jobject box, const char* sig) {
    jclass cls = env->GetObjectClass(box);
    jfieldID f = env->GetFieldID(cls, "value", sig);
    env->DeleteLocalRef(cls);
    return f;
}

void setBoxLong(JNIEnv* env, jobject box, jlong v) {
    if (box) env->SetLongField(box, boxField(env, box, "J"), v);
}

void setBoxString(JNIEnv* env, jobject box, const std::string& v) {
    if (!box) return;
    jstring s = jnew(env, v);
    env->SetObjectField(box, boxField(env, box, "Ljava/lang/String;"), s);
    env->DeleteLocalRef(s);
}

void setBoxInt(JNIEnv* env, jobject box, jint v) {
    if (box) env->SetIntField(box, boxField(env, box, "I"), v);
}

void setBoxBool(JNIEnv* env, jobject box, bool v) {
    if (box) env->SetBooleanField(box, boxField(env, box, "Z"), v ? JNI_TRUE : JNI_FALSE);
}

int javaHzStringCompare(const std::string& a, const std::string& b) {
    JNIEnv* env = currentEnv();
    if (!env) return a.compare(b);
    jmethodID m = staticMethod(env, "hzStringCompare", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (!m) return a.compare(b);
    jstring ja = jnew(env, a), jb = jnew(env, b);
    jint r = env->CallStaticIntMethod(nativeForCSDKClass(), m, ja, jb);
    env->DeleteLocalRef(ja);
    env->DeleteLocalRef(jb);
    if (clearException(env)) return a.compare(b);
    return r;
}

std::string javaLocalizedErrorMessage(int code) {
    std::string fallback = code == SACRetCode_Sqlite3_Fail ? "Internal failure." : "The operation failed.";
    JNIEnv* env = currentEnv();
    if (!env) return fallback;
    jmethodID m = staticMethod(env, "localizedErrorMessage", "(I)Ljava/lang/String;");
    if (!m) return fallback;
    std::string s = takeString(env, env->CallStaticObjectMethod(nativeForCSDKClass(), m, (jint)code));
    return s.empty() ? fallback : s;
}

std::string javaConvertToUTF8String(const std::string& bytes) {
    JNIEnv* env = currentEnv();
    if (!env) return bytes;
    jmethodID m = staticMethod(env, "convertToUTF8String", "([B)Ljava/lang/String;");
    if (!m) return bytes;
    jbyteArray a = env->NewByteArray((jsize)bytes.size());
    env->SetByteArrayRegion(a, 0, (jsize)bytes.size(), (const jbyte*)bytes.data());
    std::string s = takeString(env, env->CallStaticObjectMethod(nativeForCSDKClass(), m, a));
    env->DeleteLocalRef(a);
    return s;
}

std::string javaGetStringFromYMD(const std::string& pattern, int y, int mo, int d) {
    JNIEnv* env = currentEnv();
    if (!env) return "";
    jmethodID m = staticMethod(env, "getStringFromYMD", "(Ljava/lang/String;III)Ljava/lang/String;");
    if (!m) return "";
    jstring p = jnew(env, pattern);
    std::string s = takeString(env, env->CallStaticObjectMethod(nativeForCSDKClass(), m, p, (jint)y, (jint)mo, (jint)d));
    env->DeleteLocalRef(p);
    return s;
}

std::string javaGetStringFromMD(const std::string& pattern, int mo, int d) {
    JNIEnv* env = currentEnv();
    if (!env) return "";
    jmethodID m = staticMethod(env, "getStringFromMD", "(Ljava/lang/String;II)Ljava/lang/String;");
    if (!m) return "";
    jstring p = jnew(env, pattern);
    std::string s = takeString(env, env->CallStaticObjectMethod(nativeForCSDKClass(), m, p, (jint)mo, (jint)d));
    env->DeleteLocalRef(p);
    return s;
}

static std::string callParse(const char* name, const std::string& pattern, const std::string& date) {
    JNIEnv* env = currentEnv();
    if (!env) return "";
    jmethodID m = staticMethod(env, name, "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (!m) return "";
    jstring p = jnew(env, pattern), d = jnew(env, date);
    std::string s = takeString(env, env->CallStaticObjectMethod(nativeForCSDKClass(), m, p, d));
    env->DeleteLocalRef(p);
    env->DeleteLocalRef(d);
    return s;
}

std::string javaGetYMDFromString(const std::string& pattern, const std::string& date) {
    return callParse("getYMDFromString", pattern, date);
}

std::string javaGetMDFromString(const std::string& pattern, const std::string& date) {
    return callParse("getMDFromString", pattern, date);
}
