// Macros for plain field getters/setters of wrapper classes.
#pragma once
#include "jni_util.h"

#define STR_GET(CLS, TYPE, name, expr)                                                    \
    JNIEXPORT jstring JNICALL JNI_FN(CLS, name)(JNIEnv* env, jobject thiz) {              \
        TYPE* o = self<TYPE>(env, thiz);                                                  \
        return jnew(env, o ? (expr) : std::string());                                     \
    }
#define STR_SET(CLS, TYPE, name, field)                                                   \
    JNIEXPORT void JNICALL JNI_FN(CLS, name)(JNIEnv* env, jobject thiz, jstring v) {      \
        TYPE* o = self<TYPE>(env, thiz);                                                  \
        if (o) o->field = jstr(env, v);                                                   \
    }
#define STR_PROP(CLS, TYPE, getter, setter, field) \
    STR_GET(CLS, TYPE, getter, o->field) STR_SET(CLS, TYPE, setter, field)

#define INT_GET(CLS, TYPE, name, expr)                                                    \
    JNIEXPORT jint JNICALL JNI_FN(CLS, name)(JNIEnv* env, jobject thiz) {                 \
        TYPE* o = self<TYPE>(env, thiz);                                                  \
        return o ? (jint)(expr) : 0;                                                      \
    }
#define INT_SET(CLS, TYPE, name, field)                                                   \
    JNIEXPORT void JNICALL JNI_FN(CLS, name)(JNIEnv* env, jobject thiz, jint v) {         \
        TYPE* o = self<TYPE>(env, thiz);                                                  \
        if (o) o->field = v;                                                              \
    }
#define INT_PROP(CLS, TYPE, getter, setter, field) \
    INT_GET(CLS, TYPE, getter, o->field) INT_SET(CLS, TYPE, setter, field)

#define BOOL_GET(CLS, TYPE, name, expr)                                                   \
    JNIEXPORT jboolean JNICALL JNI_FN(CLS, name)(JNIEnv* env, jobject thiz) {             \
        TYPE* o = self<TYPE>(env, thiz);                                                  \
        return o && (expr) ? JNI_TRUE : JNI_FALSE;                                        \
    }
#define BOOL_SET(CLS, TYPE, name, field)                                                  \
    JNIEXPORT void JNICALL JNI_FN(CLS, name)(JNIEnv* env, jobject thiz, jboolean v) {     \
        TYPE* o = self<TYPE>(env, thiz);                                                  \
        if (o) o->field = v;                                                              \
    }

#define INIT_DISPOSE(CLS, TYPE)                                                           \
    JNIEXPORT void JNICALL JNI_FN(CLS, initialise)(JNIEnv* env, jobject thiz) {           \
        if (getHandle(env, thiz) != 0) return;                                            \
        initHandle(env, thiz, new TYPE());                                                \
    }                                                                                     \
    JNIEXPORT void JNICALL JNI_FN(CLS, dispose)(JNIEnv* env, jobject thiz) {              \
        disposeHandle(env, thiz);                                                         \
    }

// label()/setLabel of labeled values: fresh copy out, copy in.
#define LABEL_PROP(CLS, TYPE)                                                             \
    JNIEXPORT jlong JNICALL JNI_FN(CLS, labelHandle)(JNIEnv* env, jobject thiz) {         \
        TYPE* o = self<TYPE>(env, thiz);                                                  \
        return o ? newCopyForJava(o->label) : 0;                                          \
    }                                                                                     \
    JNIEXPORT void JNICALL JNI_FN(CLS, setLabelHandle)(JNIEnv* env, jobject thiz, jlong h) { \
        TYPE* o = self<TYPE>(env, thiz);                                                  \
        Label* l = fromHandle<Label>(h);                                                  \
        if (o) o->label = l ? *l : Label();                                               \
    }
