// SACMergedContact: merge workspace over duplicate contacts and their groups. The data is copied
// at initialise; single-valued fields offer distinct candidates plus a selected index, list
// fields offer the union of the items, each with a selected flag (default true). Every handle
// getter returns fresh copies (owning).
#include "jni_util.h"

#include <mutex>

namespace {

// Candidates of a single-valued text field and the contact each came from.
struct Choice {
    std::vector<std::string> values;
    std::vector<int> owners;
    int sel = 0;
    void add(const std::string& v, int owner) {
        std::string t = trim(v);
        if (t.empty()) return;
        for (const std::string& x : values)
            if (x == t) return;
        values.push_back(t);
        owners.push_back(owner);
    }
    const std::string* selected() const {
        return values.empty() ? nullptr : &values[sel >= 0 && sel < (int)values.size() ? sel : 0];
    }
    int selectedOwner() const { return values.empty() ? -1 : owners[sel >= 0 && sel < (int)values.size() ? sel : 0]; }
    void select(int i) { if (i >= 0 && i < (int)values.size()) sel = i; }
};

template <class T>
struct Items {
    std::vector<T> items;
    std::vector<bool> sel;
    void set(const std::vector<T>& v) { items = v; sel.assign(v.size(), true); }
    bool selectedAt(int i) const { return i >= 0 && i < (int)sel.size() && sel[i]; }
    void select(bool v, int i) { if (i >= 0 && i < (int)sel.size()) sel[i] = v; }
    std::vector<T> chosen() const {
        std::vector<T> r;
        for (size_t i = 0; i < items.size(); i++)
            if (sel[i]) r.push_back(items[i]);
        return r;
    }
};

template <class T>
jlongArray copies(JNIEnv* env, const std::vector<T>& v) {
    std::vector<jlong> h;
    for (const T& x : v) h.push_back(newCopyForJava(x));
    return newLongArray(env, h);
}

}  // namespace

struct MergedContact : Obj {
    std::mutex mutex;
    std::vector<Contact> contacts;   // copies, in the order given
    Choice fullName, nickName, jobTitle, department, organization, note, image;
    std::vector<Birthday> birthdays;
    int birthdaySel = 0;
    Items<LabeledString> phones, emails, urls, relations;
    Items<LabeledIMAddress> ims;
    Items<LabeledSocialProfile> socials;
    Items<LabeledPostalAddress> postals;
    Items<LabeledDay> dates;
    Items<Group> groups;

    void build() {
        Contact all;   // union of every list, cleaned by the contact rules
        for (int i = 0; i < (int)contacts.size(); i++) {
            const Contact& c = contacts[i];
            fullName.add(c.fullName(), i);
            nickName.add(c.nickName, i);
            jobTitle.add(c.jobTitle, i);
            department.add(c.departmentName, i);
            organization.add(c.organizationName, i);
            note.add(c.note, i);
            image.add(c.imageFilePath, i);
            if (!c.birthday.isEmpty()) {
                bool dup = false;
                for (const Birthday& b : birthdays) dup = dup || b == c.birthday;
                if (!dup) birthdays.push_back(c.birthday);
            }
            auto append = [](auto& to, const auto& from) { to.insert(to.end(), from.begin(), from.end()); };
            append(all.phoneNumbers, c.phoneNumbers);
            append(all.emailAddresses, c.emailAddresses);
            append(all.urlAddresses, c.urlAddresses);
            append(all.contactRelations, c.contactRelations);
            append(all.imAddresses, c.imAddresses);
            append(all.socialProfiles, c.socialProfiles);
            append(all.postalAddresses, c.postalAddresses);
            append(all.associatedDates, c.associatedDates);
        }
        all.clearEmptyAndDupValues();
        phones.set(all.phoneNumbers);
        emails.set(all.emailAddresses);
        urls.set(all.urlAddresses);
        relations.set(all.contactRelations);
        ims.set(all.imAddresses);
        socials.set(all.socialProfiles);
        postals.set(all.postalAddresses);
        dates.set(all.associatedDates);
    }

    bool hasConflict() const {
        for (const Choice* c : {&fullName, &nickName, &jobTitle, &department, &organization, &note, &image})
            if (c->values.size() >= 2) return true;
        return birthdays.size() >= 2;
    }

    // The first contact (identifier, device ids) with the chosen values.
    Contact merged() const {
        Contact m = contacts.empty() ? Contact() : contacts[0];
        int owner = fullName.selectedOwner();
        if (owner >= 0) {
            const Contact& o = contacts[owner];
            m.firstName = o.firstName;
            m.middleName = o.middleName;
            m.lastName = o.lastName;
            m.phoneticFirstName = o.phoneticFirstName;
            m.phoneticMiddleName = o.phoneticMiddleName;
            m.phoneticLastName = o.phoneticLastName;
            m.namePrefix = o.namePrefix;
            m.nameSuffix = o.nameSuffix;
        }
        auto pick = [](const Choice& c) { return c.selected() ? *c.selected() : std::string(); };
        m.nickName = pick(nickName);
        m.jobTitle = pick(jobTitle);
        m.departmentName = pick(department);
        m.organizationName = pick(organization);
        m.note = pick(note);
        m.imageFilePath = pick(image);
        m.hasImage = !m.imageFilePath.empty();
        m.birthday = birthdays.empty() ? Birthday()
                     : birthdays[birthdaySel >= 0 && birthdaySel < (int)birthdays.size() ? birthdaySel : 0];
        m.phoneNumbers = phones.chosen();
        m.emailAddresses = emails.chosen();
        m.urlAddresses = urls.chosen();
        m.contactRelations = relations.chosen();
        m.imAddresses = ims.chosen();
        m.socialProfiles = socials.chosen();
        m.postalAddresses = postals.chosen();
        m.associatedDates = dates.chosen();
        m.updateContactTypeAndNameOrder();
        return m;
    }
};

namespace {

typedef std::lock_guard<std::mutex> Lock;

MergedContact* mc(JNIEnv* env, jobject thiz) { return self<MergedContact>(env, thiz); }

bool sameGroup(const Group& a, const Group& b) {
    return (!a.identifier.empty() && a.identifier == b.identifier) ||
           (!a.devGroupId.empty() && a.devGroupId == b.devGroupId);
}

}  // namespace

#define MERGED_OR(v)                    \
    MergedContact* m = mc(env, thiz);   \
    if (!m) return v;                   \
    Lock lock(m->mutex)

#define MERGED()                        \
    MergedContact* m = mc(env, thiz);   \
    if (!m) return;                     \
    Lock lock(m->mutex)

// Text field: candidates, selected index, select.
#define CHOICE_FIELD(list, getIdx, setIdx, member)                                                   \
    JNIEXPORT jobjectArray JNICALL JNI_FN(SACMergedContact, list)(JNIEnv* env, jobject thiz) {      \
        MERGED_OR(newStringArray(env, {}));                                                          \
        return newStringArray(env, m->member.values);                                                \
    }                                                                                                \
    JNIEXPORT jint JNICALL JNI_FN(SACMergedContact, getIdx)(JNIEnv* env, jobject thiz) {            \
        MERGED_OR(0);                                                                                \
        return m->member.sel;                                                                        \
    }                                                                                                \
    JNIEXPORT void JNICALL JNI_FN(SACMergedContact, setIdx)(JNIEnv* env, jobject thiz, jint i) {    \
        MERGED();                                                                                    \
        m->member.select(i);                                                                         \
    }

// List field: fresh copies of the items, selected flag at i, set flag at i.
#define ITEMS_FIELD(handles, getSel, setSel, member)                                                           \
    JNIEXPORT jlongArray JNICALL JNI_FN(SACMergedContact, handles)(JNIEnv* env, jobject thiz) {               \
        MERGED_OR(newLongArray(env, {}));                                                                      \
        return copies(env, m->member.items);                                                                   \
    }                                                                                                          \
    JNIEXPORT jboolean JNICALL JNI_FN(SACMergedContact, getSel)(JNIEnv* env, jobject thiz, jint i) {          \
        MERGED_OR(JNI_FALSE);                                                                                  \
        return m->member.selectedAt(i) ? JNI_TRUE : JNI_FALSE;                                                         \
    }                                                                                                          \
    JNIEXPORT void JNICALL JNI_FN(SACMergedContact, setSel)(JNIEnv* env, jobject thiz, jboolean v, jint i) {  \
        MERGED();                                                                                              \
        m->member.select(v, i);                                                                                \
    }

extern "C" {

JNIEXPORT void JNICALL JNI_FN(SACMergedContact, dispose)(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}

// Copies the given contacts and groups (handles are weak container views).
JNIEXPORT void JNICALL JNI_FN(SACMergedContact, initialise)(JNIEnv* env, jobject thiz, jlongArray contactHandles, jlongArray groupHandles) {
    MergedContact* m = new MergedContact();
    for (jlong h : jlongVec(env, contactHandles))
        if (Contact* c = fromHandle<Contact>(h)) m->contacts.push_back(*c);
    std::vector<Group> groups;
    std::vector<Group*> seen;
    for (jlong h : jlongVec(env, groupHandles)) {
        Group* g = fromHandle<Group>(h);
        if (!g) continue;
        bool dup = false;
        for (Group* x : seen) dup = dup || x == g;
        for (const Group& x : groups) dup = dup || sameGroup(x, *g);
        if (dup) continue;
        seen.push_back(g);
        groups.push_back(*g);
    }
    m->groups.set(groups);
    m->build();
    initHandle(env, thiz, m);
}

JNIEXPORT jboolean JNICALL JNI_FN(SACMergedContact, hasConflict)(JNIEnv* env, jobject thiz) {
    MERGED_OR(JNI_FALSE);
    return m->hasConflict() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL JNI_FN(SACMergedContact, getMergedContactHandle)(JNIEnv* env, jobject thiz) {
    MERGED_OR(0);
    if (m->contacts.empty()) return 0;
    return newCopyForJava(m->merged());
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACMergedContact, getMergedGroupHandles)(JNIEnv* env, jobject thiz) {
    MERGED_OR(newLongArray(env, {}));
    return copies(env, m->groups.chosen());
}

CHOICE_FIELD(fullNames, fullNameSelIdx, setFullNameSelIdx, fullName)
CHOICE_FIELD(nickNames, nickNameSelIdx, setNickNameSelIdx, nickName)
CHOICE_FIELD(jobTitles, jobTitleSelIdx, setJobTitleSelIdx, jobTitle)
CHOICE_FIELD(departmentNames, departmentNameSelIdx, setDepartmentNameSelIdx, department)
CHOICE_FIELD(organizationNames, organizationNameSelIdx, setOrganizationNameSelIdx, organization)
CHOICE_FIELD(notes, noteSelIdx, setNoteSelIdx, note)
CHOICE_FIELD(imageFilePaths, imageSelIdx, setImageSelIdx, image)

JNIEXPORT jint JNICALL JNI_FN(SACMergedContact, birthdaySelIdx)(JNIEnv* env, jobject thiz) {
    MERGED_OR(0);
    return m->birthdaySel;
}

JNIEXPORT void JNICALL JNI_FN(SACMergedContact, setBirthdaySelIdx)(JNIEnv* env, jobject thiz, jint i) {
    MERGED();
    if (i >= 0 && i < (int)m->birthdays.size()) m->birthdaySel = i;
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACMergedContact, birthdayHandles)(JNIEnv* env, jobject thiz) {
    MERGED_OR(newLongArray(env, {}));
    return copies(env, m->birthdays);
}

ITEMS_FIELD(phoneNumberHandles, getPhoneNumberSelectedAt, setPhoneNumberSelected, phones)
ITEMS_FIELD(emailAddressHandles, getEmailAddressSelectedAt, setEmailAddressSelected, emails)
ITEMS_FIELD(postalAddressHandles, getPostalAddressSelectedAt, setPostalAddressSelected, postals)
ITEMS_FIELD(urlAddressHandles, getUrlAddressSelectedAt, setUrlAddressSelected, urls)
ITEMS_FIELD(contactRelationHandles, getContactRelationSelectedAt, setContactRelationSelected, relations)
ITEMS_FIELD(imAddressHandles, getIMAddressSelectedAt, setIMAddressSelected, ims)
ITEMS_FIELD(socialProfileHandles, getSocialProfileSelectedAt, setSocialProfileSelected, socials)
ITEMS_FIELD(dateHandles, getDateSelectedAt, setDateSelected, dates)
ITEMS_FIELD(groupHandles, getGroupSelectedAt, setGroupSelected, groups)

}  // extern "C"
