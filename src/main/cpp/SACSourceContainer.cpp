// SACSourceContainer: in-memory address book. Everything it hands out is a weak pointer to an
// object it owns. Duplicate titles/sets are in dup.cpp.
#include "jni_util.h"

#include <algorithm>

bool contactMissesField(const Container& c, const Contact& ct, int type) {
    switch (type) {
    case SACSourceMissingFieldType_NoName:
        return trim(ct.fullName()).empty();
    case SACSourceMissingFieldType_NoPhone:
        for (const LabeledString& p : ct.phoneNumbers)
            if (!trim(p.value).empty()) return false;
        return true;
    case SACSourceMissingFieldType_NoGroup:
        return c.groupsOf(&ct).empty();
    }
    return false;
}

namespace {

typedef std::lock_guard<std::recursive_mutex> Lock;

bool matches(const Contact& c, const std::string& filter) {
    std::string k = trim(filter);
    return k.empty() || c.matchField(k, nullptr) != SACContactFieldName_None;
}

Contact* contactAt(Container* c, int i) {
    return c && i >= 0 && i < (int)c->contacts.size() ? c->contacts[i].get() : nullptr;
}

Group* groupAt(Container* c, int i) {
    return c && i >= 0 && i < (int)c->groups.size() ? c->groups[i].get() : nullptr;
}

}  // namespace

#define CONTAINER()                              \
    Container* c = self<Container>(env, thiz);  \
    if (!c) return;                              \
    Lock lock(c->mutex)

#define CONTAINER_OR(value)                      \
    Container* c = self<Container>(env, thiz);  \
    if (!c) return value;                        \
    Lock lock(c->mutex)

extern "C" {

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, initialise)(JNIEnv* env, jobject thiz) {
    if (getHandle(env, thiz) != 0) return;
    initHandle(env, thiz, new Container());
}

// The container works on a copy of the source.
JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, initialiseWithContactSource)(JNIEnv* env, jobject thiz, jlong src) {
    if (getHandle(env, thiz) != 0) return;
    Container* c = new Container();
    if (Source* s = fromHandle<Source>(src)) c->source = Ref<Source>::adopt(new Source(*s));
    initHandle(env, thiz, c);
}

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, dispose)(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}

JNIEXPORT jlong JNICALL JNI_FN(SACSourceContainer, sourceHandle)(JNIEnv* env, jobject thiz) {
    CONTAINER_OR(0);
    return toHandle(c->source.get());
}

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, importFromContainerHandle)(JNIEnv* env, jobject thiz, jlong h) {
    CONTAINER();
    Container* from = fromHandle<Container>(h);
    if (!from || from == c) return;
    Lock lock2(from->mutex);
    c->importFrom(*from);
}

// The very object is kept (not a copy): Java reads its index and identifier afterwards.
JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, addContactHandle)(JNIEnv* env, jobject thiz, jlong h) {
    CONTAINER();
    c->addContact(fromHandle<Contact>(h));
}

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, deleteContactWithIndex)(JNIEnv* env, jobject thiz, jint i) {
    CONTAINER();
    c->removeContactAt(i);
}

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, addGroupHandle)(JNIEnv* env, jobject thiz, jlong h) {
    CONTAINER();
    c->addGroup(fromHandle<Group>(h));
}

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, deleteGroupWithIndex)(JNIEnv* env, jobject thiz, jint i) {
    CONTAINER();
    c->removeGroupAt(i);
}

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, clearAll)(JNIEnv* env, jobject thiz) {
    CONTAINER();
    c->clearAll();
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACSourceContainer, getAllContactHandles)(JNIEnv* env, jobject thiz, jstring filter) {
    std::vector<Contact*> r;
    std::string f = jstr(env, filter);
    Container* c = self<Container>(env, thiz);
    if (c) {
        Lock lock(c->mutex);
        for (auto& ct : c->contacts)
            if (matches(*ct, f)) r.push_back(ct.get());
    }
    return weakHandles(env, r);
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACSourceContainer, getAllGroupHandles)(JNIEnv* env, jobject thiz, jstring filter) {
    std::vector<Group*> r;
    std::string f = trim(jstr(env, filter));
    Container* c = self<Container>(env, thiz);
    if (c) {
        Lock lock(c->mutex);
        for (auto& g : c->groups)
            if (containsNoCase(g->name, f)) r.push_back(g.get());
    }
    return weakHandles(env, r);
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACSourceContainer, getAllGroupContactHandles)(JNIEnv* env, jobject thiz, jint gi, jstring filter) {
    std::vector<Contact*> r;
    std::string f = jstr(env, filter);
    Container* c = self<Container>(env, thiz);
    if (c) {
        Lock lock(c->mutex);
        if (Group* g = groupAt(c, gi))
            for (Contact* ct : c->membersOf(g))
                if (matches(*ct, f)) r.push_back(ct);
    }
    return weakHandles(env, r);
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACSourceContainer, getContactGroupHandles)(JNIEnv* env, jobject thiz, jint ci) {
    std::vector<Group*> r;
    Container* c = self<Container>(env, thiz);
    if (c) {
        Lock lock(c->mutex);
        if (Contact* ct = contactAt(c, ci)) r = c->groupsOf(ct);
    }
    return weakHandles(env, r);
}

// Union of the groups of the given contacts, in group order.
JNIEXPORT jlongArray JNICALL JNI_FN(SACSourceContainer, getContactsGroupHandles)(JNIEnv* env, jobject thiz, jlongArray handles) {
    std::vector<Group*> r;
    std::vector<jlong> hs = jlongVec(env, handles);
    Container* c = self<Container>(env, thiz);
    if (c) {
        Lock lock(c->mutex);
        std::set<const Contact*> wanted;
        for (jlong h : hs) wanted.insert(fromHandle<Contact>(h));
        for (auto& g : c->groups) {
            for (const Contact* ct : wanted) {
                if (c->isMember(g.get(), ct)) { r.push_back(g.get()); break; }
            }
        }
    }
    return weakHandles(env, r);
}

JNIEXPORT jboolean JNICALL JNI_FN(SACSourceContainer, contactHasGroups)(JNIEnv* env, jobject thiz, jint ci) {
    CONTAINER_OR(JNI_FALSE);
    Contact* ct = contactAt(c, ci);
    if (!ct) return JNI_FALSE;
    for (auto& m : c->members)
        if (m.second == ct) return JNI_TRUE;
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI_FN(SACSourceContainer, getContactHandleByIndex)(JNIEnv* env, jobject thiz, jint i, jobject box) {
    CONTAINER_OR(0);
    Contact* ct = contactAt(c, i);
    if (!ct) return 0;
    setBoxLong(env, box, toHandle(ct));
    return 1;
}

// Display order is storage order.
JNIEXPORT jint JNICALL JNI_FN(SACSourceContainer, getContactHandleByNo)(JNIEnv* env, jobject thiz, jint no, jobject box) {
    CONTAINER_OR(0);
    Contact* ct = contactAt(c, no);
    if (!ct) return 0;
    setBoxLong(env, box, toHandle(ct));
    return 1;
}

// Second argument is the search text.
JNIEXPORT jlongArray JNICALL JNI_FN(SACSourceContainer, getMissingFieldContactHandles)(JNIEnv* env, jobject thiz, jint type, jstring filter) {
    std::vector<Contact*> r;
    std::string f = jstr(env, filter);
    Container* c = self<Container>(env, thiz);
    if (c) {
        Lock lock(c->mutex);
        for (auto& ct : c->contacts)
            if (contactMissesField(*c, *ct, type) && matches(*ct, f)) r.push_back(ct.get());
    }
    return weakHandles(env, r);
}

JNIEXPORT jint JNICALL JNI_FN(SACSourceContainer, getMissingFieldContactsCount)(JNIEnv* env, jobject thiz, jint type) {
    CONTAINER_OR(0);
    int n = 0;
    for (auto& ct : c->contacts)
        if (contactMissesField(*c, *ct, type)) n++;
    return n;
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACSourceContainer, getContactHandlesByFullName)(JNIEnv* env, jobject thiz, jstring name) {
    std::vector<Contact*> r;
    std::string n = jstr(env, name);
    Container* c = self<Container>(env, thiz);
    if (c) {
        Lock lock(c->mutex);
        for (auto& ct : c->contacts)
            if (ct->fullName() == n) r.push_back(ct.get());
    }
    return weakHandles(env, r);
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACSourceContainer, getGroupHandlesByName)(JNIEnv* env, jobject thiz, jstring name) {
    std::vector<Group*> r;
    std::string n = jstr(env, name);
    Container* c = self<Container>(env, thiz);
    if (c) {
        Lock lock(c->mutex);
        for (auto& g : c->groups)
            if (g->name == n) r.push_back(g.get());
    }
    return weakHandles(env, r);
}

// Each device id takes the first not yet placed contact with that id; the rest keep their
// relative order at the end.
JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, reorderContactsByContactId)(JNIEnv* env, jobject thiz, jobjectArray ids) {
    std::vector<std::string> order = jstrArray(env, ids);
    CONTAINER();
    std::vector<Ref<Contact>> out;
    std::vector<bool> placed(c->contacts.size(), false);
    for (const std::string& d : order) {
        for (size_t i = 0; i < c->contacts.size(); i++) {
            if (!placed[i] && c->contacts[i]->devContactId == d) {
                placed[i] = true;
                out.push_back(c->contacts[i]);
                break;
            }
        }
    }
    for (size_t i = 0; i < c->contacts.size(); i++)
        if (!placed[i]) out.push_back(c->contacts[i]);
    c->contacts.swap(out);
    c->renumber();
}

JNIEXPORT jint JNICALL JNI_FN(SACSourceContainer, getContactsCount)(JNIEnv* env, jobject thiz) {
    CONTAINER_OR(0);
    return (jint)c->contacts.size();
}

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, setAllContactsSelected)(JNIEnv* env, jobject thiz, jboolean v) {
    CONTAINER();
    for (auto& ct : c->contacts) ct->selected = v;
}

JNIEXPORT jint JNICALL JNI_FN(SACSourceContainer, getGroupsCount)(JNIEnv* env, jobject thiz) {
    CONTAINER_OR(0);
    return (jint)c->groups.size();
}

JNIEXPORT jint JNICALL JNI_FN(SACSourceContainer, getGroupContactsCount)(JNIEnv* env, jobject thiz, jint gi) {
    CONTAINER_OR(0);
    Group* g = groupAt(c, gi);
    return g ? (jint)c->membersOf(g).size() : 0;
}

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, regenDupNoContacts)(JNIEnv* env, jobject thiz) {
    CONTAINER();
    regenDup(*c);
}

JNIEXPORT jint JNICALL JNI_FN(SACSourceContainer, getDupContactsCount)(JNIEnv* env, jobject thiz, jint type) {
    CONTAINER_OR(0);
    return countDuplicates(*c, type);
}

// Second argument is the contact index.
JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, addGroupMember)(JNIEnv* env, jobject thiz, jint gi, jint ci) {
    CONTAINER();
    Group* g = groupAt(c, gi);
    Contact* ct = contactAt(c, ci);
    if (g && ct) c->addMember(g, ct);
}

JNIEXPORT void JNICALL JNI_FN(SACSourceContainer, deleteGroupMember)(JNIEnv* env, jobject thiz, jint gi, jint ci) {
    CONTAINER();
    Group* g = groupAt(c, gi);
    Contact* ct = contactAt(c, ci);
    if (g && ct) c->removeMember(g, ct);
}

JNIEXPORT jint JNICALL JNI_FN(SACSourceContainer, getIndexByDevContactId)(JNIEnv* env, jobject thiz, jstring id) {
    std::string s = jstr(env, id);
    CONTAINER_OR(-1);
    for (auto& ct : c->contacts)
        if (!s.empty() && ct->devContactId == s) return ct->index;
    return -1;
}

}  // extern "C"
