// SACContactSource: address book metadata.
#include "props.h"

extern "C" {

INIT_DISPOSE(SACContactSource, Source)
STR_PROP(SACContactSource, Source, identifier, setIdentifier, identifier)
STR_PROP(SACContactSource, Source, title, setTitle, title)
STR_PROP(SACContactSource, Source, devAccountName, setDevAccountName, devAccountName)
STR_PROP(SACContactSource, Source, devAccountType, setDevAccountType, devAccountType)
INT_PROP(SACContactSource, Source, sourceType, setSourceType, sourceType)
INT_SET(SACContactSource, Source, setSourceFrom, sourceFrom)
STR_PROP(SACContactSource, Source, imageFolder, setImageFolder, imageFolder)
INT_SET(SACContactSource, Source, setDevOSType, deviceOSType)
BOOL_SET(SACContactSource, Source, setHasIcon, hasIcon)
INT_PROP(SACContactSource, Source, contactsCount, setContactsCount, contactsCount)
STR_SET(SACContactSource, Source, setDevSourceId, devSourceId)

JNIEXPORT jlong JNICALL JNI_FN(SACContactSource, modifiedSeconds)(JNIEnv* env, jobject thiz) {
    Source* o = self<Source>(env, thiz);
    return o ? o->modified : 0;
}

// ---- SACSkeletonSource (search result)

JNIEXPORT void JNICALL JNI_FN(SACSkeletonSource, dispose)(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}
STR_GET(SACSkeletonSource, SkeletonSource, title, o->title)
INT_GET(SACSkeletonSource, SkeletonSource, sourceType, o->sourceType)
INT_GET(SACSkeletonSource, SkeletonSource, getContactsCount, o->contactIds.size())

JNIEXPORT jstring JNICALL JNI_FN(SACSkeletonSource, getContactId)(JNIEnv* env, jobject thiz, jint i) {
    SkeletonSource* o = self<SkeletonSource>(env, thiz);
    if (!o || i < 0 || i >= (jint)o->contactIds.size()) return jnew(env, "");
    return jnew(env, o->contactIds[i]);
}

// ---- SACContactGroup

INIT_DISPOSE(SACContactGroup, Group)
STR_GET(SACContactGroup, Group, identifier, o->identifier)
STR_PROP(SACContactGroup, Group, name, setName, name)
INT_GET(SACContactGroup, Group, index, o->index)
STR_PROP(SACContactGroup, Group, devGroupId, setDevGroupId, devGroupId)
STR_PROP(SACContactGroup, Group, devVersion, setDevVersion, devVersion)
BOOL_GET(SACContactGroup, Group, touched, o->touched)
BOOL_SET(SACContactGroup, Group, setTouched, touched)

// ---- SACError (owned by the manager or a task; Java wrappers are weak)

JNIEXPORT void JNICALL JNI_FN(SACError, dispose)(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}
STR_GET(SACError, Error, localizedMessage, o->message.empty() ? javaLocalizedErrorMessage(o->retCode) : o->message)

}  // extern "C"
