// SACLabel, the labeled values and SACBirthday: value objects copied in and out.
#include "props.h"

extern "C" {

// ---- SACLabel

INIT_DISPOSE(SACLabel, Label)
STR_PROP(SACLabel, Label, label, setLabel, label)
INT_SET(SACLabel, Label, setType, type)

JNIEXPORT jstring JNICALL JNI_FN(SACLabel, localizedLabel)(JNIEnv* env, jobject thiz, jstring lang) {
    Label* o = self<Label>(env, thiz);
    return jnew(env, o ? localizeLabel(*o, jstr(env, lang)) : std::string());
}

// ---- SACLabeledString

INIT_DISPOSE(SACLabeledString, LabeledString)
LABEL_PROP(SACLabeledString, LabeledString)
STR_PROP(SACLabeledString, LabeledString, value, setValue, value)

// ---- SACLabeledIMAddress

INIT_DISPOSE(SACLabeledIMAddress, LabeledIMAddress)
LABEL_PROP(SACLabeledIMAddress, LabeledIMAddress)
STR_PROP(SACLabeledIMAddress, LabeledIMAddress, username, setUsername, username)
STR_PROP(SACLabeledIMAddress, LabeledIMAddress, service, setService, service)

// ---- SACLabeledSocialProfile

JNIEXPORT void JNICALL JNI_FN(SACLabeledSocialProfile, dispose)(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}
STR_GET(SACLabeledSocialProfile, LabeledSocialProfile, username, o->username)
STR_GET(SACLabeledSocialProfile, LabeledSocialProfile, service, o->service)

// ---- SACLabeledPostalAddress

INIT_DISPOSE(SACLabeledPostalAddress, LabeledPostalAddress)
LABEL_PROP(SACLabeledPostalAddress, LabeledPostalAddress)
STR_PROP(SACLabeledPostalAddress, LabeledPostalAddress, street, setStreet, street)
STR_PROP(SACLabeledPostalAddress, LabeledPostalAddress, city, setCity, city)
STR_PROP(SACLabeledPostalAddress, LabeledPostalAddress, state, setState, state)
STR_PROP(SACLabeledPostalAddress, LabeledPostalAddress, postalCode, setPostalCode, postalCode)
STR_PROP(SACLabeledPostalAddress, LabeledPostalAddress, country, setCountry, country)
STR_PROP(SACLabeledPostalAddress, LabeledPostalAddress, ISOCountryCode, setISOCountryCode, isoCountryCode)

// ---- SACLabeledDay

INIT_DISPOSE(SACLabeledDay, LabeledDay)
LABEL_PROP(SACLabeledDay, LabeledDay)

JNIEXPORT jlong JNICALL JNI_FN(SACLabeledDay, dateHandle)(JNIEnv* env, jobject thiz) {
    LabeledDay* o = self<LabeledDay>(env, thiz);
    return o ? newCopyForJava(o->date) : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACLabeledDay, setDateHandle)(JNIEnv* env, jobject thiz, jlong h) {
    LabeledDay* o = self<LabeledDay>(env, thiz);
    Birthday* b = fromHandle<Birthday>(h);
    if (o) o->date = b ? *b : Birthday();
}

// ---- SACBirthday

INIT_DISPOSE(SACBirthday, Birthday)
INT_PROP(SACBirthday, Birthday, year, setYear, year)
INT_PROP(SACBirthday, Birthday, month, setMonth, month)
INT_PROP(SACBirthday, Birthday, day, setDay, day)
BOOL_GET(SACBirthday, Birthday, isEmpty, o->isEmpty())
BOOL_GET(SACBirthday, Birthday, yearIgnored, o->yearIgnored())

}  // extern "C"
