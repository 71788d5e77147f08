// SACContact: one contact. List getters hand out fresh copies; setters copy what they get.
#include "props.h"

namespace {

template <class T>
jlongArray copiesOut(JNIEnv* env, const std::vector<T>& v) {
    std::vector<jlong> h;
    for (const T& x : v) h.push_back(newCopyForJava(x));
    return newLongArray(env, h);
}

template <class T>
void copiesIn(JNIEnv* env, jlongArray a, std::vector<T>& v) {
    std::vector<T> out;
    for (jlong h : jlongVec(env, a))
        if (T* x = fromHandle<T>(h)) out.push_back(*x);
    v.swap(out);
}

}  // namespace

#define LIST_PROP(getter, setter, TYPE, field)                                              \
    JNIEXPORT jlongArray JNICALL JNI_FN(SACContact, getter)(JNIEnv* env, jobject thiz) {    \
        Contact* o = self<Contact>(env, thiz);                                              \
        return o ? copiesOut(env, o->field) : newLongArray(env, {});                        \
    }                                                                                       \
    JNIEXPORT void JNICALL JNI_FN(SACContact, setter)(JNIEnv* env, jobject thiz, jlongArray a) { \
        Contact* o = self<Contact>(env, thiz);                                              \
        if (o) copiesIn<TYPE>(env, a, o->field);                                            \
    }

#define DAY_PROP(getter, setter, field)                                                     \
    JNIEXPORT jlong JNICALL JNI_FN(SACContact, getter)(JNIEnv* env, jobject thiz) {         \
        Contact* o = self<Contact>(env, thiz);                                              \
        return o ? newCopyForJava(o->field) : 0;                                            \
    }                                                                                       \
    JNIEXPORT void JNICALL JNI_FN(SACContact, setter)(JNIEnv* env, jobject thiz, jlong h) { \
        Contact* o = self<Contact>(env, thiz);                                              \
        Birthday* b = fromHandle<Birthday>(h);                                              \
        if (o) o->field = b ? *b : Birthday();                                              \
    }

extern "C" {

INIT_DISPOSE(SACContact, Contact)
STR_GET(SACContact, Contact, identifier, o->identifier)
STR_GET(SACContact, Contact, fullName, o->fullName())
STR_PROP(SACContact, Contact, firstName, setFirstName, firstName)
STR_PROP(SACContact, Contact, middleName, setMiddleName, middleName)
STR_PROP(SACContact, Contact, lastName, setLastName, lastName)
STR_PROP(SACContact, Contact, phoneticFirstName, setPhoneticFirstName, phoneticFirstName)
STR_PROP(SACContact, Contact, phoneticMiddleName, setPhoneticMiddleName, phoneticMiddleName)
STR_PROP(SACContact, Contact, phoneticLastName, setPhoneticLastName, phoneticLastName)
STR_PROP(SACContact, Contact, namePrefix, setNamePrefix, namePrefix)
STR_PROP(SACContact, Contact, nameSuffix, setNameSuffix, nameSuffix)
STR_PROP(SACContact, Contact, nickName, setNickName, nickName)
STR_PROP(SACContact, Contact, organizationName, setOrganizationName, organizationName)
STR_PROP(SACContact, Contact, departmentName, setDepartmentName, departmentName)
STR_PROP(SACContact, Contact, jobTitle, setJobTitle, jobTitle)
STR_PROP(SACContact, Contact, note, setNote, note)
INT_SET(SACContact, Contact, setContactType, contactType)
INT_GET(SACContact, Contact, index, o->index)
BOOL_GET(SACContact, Contact, hasImage, o->hasImage)
BOOL_SET(SACContact, Contact, setHasImage, hasImage)
STR_PROP(SACContact, Contact, imageFilePath, setImageFilePath, imageFilePath)
STR_PROP(SACContact, Contact, devContactId, setDevContactId, devContactId)
STR_PROP(SACContact, Contact, devVersion, setDevVersion, devVersion)

DAY_PROP(birthdayHandle, setBirthdayHandle, birthday)
LIST_PROP(phoneNumberHandles, setPhoneNumberHandles, LabeledString, phoneNumbers)
LIST_PROP(emailAddressHandles, setEmailAddressHandles, LabeledString, emailAddresses)
LIST_PROP(imAddressHandles, setImAddressHandles, LabeledIMAddress, imAddresses)
LIST_PROP(urlAddressHandles, setUrlAddressHandles, LabeledString, urlAddresses)
LIST_PROP(contactRelationHandles, setContactRelationHandles, LabeledString, contactRelations)
LIST_PROP(associatedDateHandles, setAssociatedDateHandles, LabeledDay, associatedDates)
LIST_PROP(postalAddressHandles, setPostalAddressHandles, LabeledPostalAddress, postalAddresses)

JNIEXPORT void JNICALL JNI_FN(SACContact, updateContactTypeAndNameOrder)(JNIEnv* env, jobject thiz) {
    if (Contact* o = self<Contact>(env, thiz)) o->updateContactTypeAndNameOrder();
}

// Keeps identifier and index.
JNIEXPORT void JNICALL JNI_FN(SACContact, clear)(JNIEnv* env, jobject thiz) {
    if (Contact* o = self<Contact>(env, thiz)) o->clearData();
}

JNIEXPORT void JNICALL JNI_FN(SACContact, clearEmptyAndDupValues)(JNIEnv* env, jobject thiz) {
    if (Contact* o = self<Contact>(env, thiz)) o->clearEmptyAndDupValues();
}

JNIEXPORT jboolean JNICALL JNI_FN(SACContact, isSameAnotherContactHandle)(JNIEnv* env, jobject thiz, jlong h, jboolean) {
    Contact* o = self<Contact>(env, thiz);
    Contact* other = fromHandle<Contact>(h);
    return o && other && o->sameData(*other) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(SACContact, copyFromContactHandle)(JNIEnv* env, jobject thiz, jlong h) {
    Contact* o = self<Contact>(env, thiz);
    Contact* other = fromHandle<Contact>(h);
    if (o && other) o->copyDataFrom(*other);
}

// matchField gets the SACContactFieldName of the match (3 for the name); prefixText gets the
// field's text with <em>...</em> around the match, highlightedText the same text.
JNIEXPORT void JNICALL JNI_FN(SACContact, getHighlightedField)(JNIEnv* env, jobject thiz, jstring target,
                                                               jobject matchBox, jobject highlightedText, jobject prefixText) {
    Contact* o = self<Contact>(env, thiz);
    std::string text;
    int field = o ? o->matchField(jstr(env, target), &text) : SACContactFieldName_None;
    setBoxInt(env, matchBox, field);
    setBoxString(env, highlightedText, text);
    setBoxString(env, prefixText, text);
}

}  // extern "C"
