// SANativeForCSDK: caches the Java class used for callbacks.
#include "jni_util.h"

extern "C" JNIEXPORT void JNICALL JNI_FN(SANativeForCSDK, setJNIEnv)(JNIEnv* env, jobject) {
    cacheJavaClasses(env);
}
