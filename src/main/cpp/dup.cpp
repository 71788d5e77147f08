// Duplicate analysis of a container: contacts sharing a full name (case-insensitive, trimmed),
// a phone number (digits) or an email address (case-insensitive). Contacts linked through shared
// values form one set (a contact is in at most one set per type); a set has >= 2 contacts.
#include "jni_util.h"

#include <algorithm>
#include <map>
#include <numeric>

namespace {

typedef std::lock_guard<std::recursive_mutex> Lock;

struct DupSet {
    std::vector<std::string> values;   // shared values as first written
    std::vector<Contact*> contacts;    // in container order
    std::string title;
};

// (normalised key, text as written) of every value of c for the type.
std::vector<std::pair<std::string, std::string>> keysOf(const Contact& c, int type) {
    std::vector<std::pair<std::string, std::string>> r;
    if (type == SACSourceDuplicatesType_FullName) {
        std::string name = trim(c.fullName());
        if (!name.empty()) r.push_back({lowerText(name), name});
    } else if (type == SACSourceDuplicatesType_Phonenumber) {
        for (const LabeledString& p : c.phoneNumbers) {
            std::string d = digitsOnly(p.value);
            if (!d.empty()) r.push_back({d, trim(p.value)});
        }
    } else if (type == SACSourceDuplicatesType_Emailaddress) {
        for (const LabeledString& e : c.emailAddresses) {
            std::string v = trim(e.value);
            if (!v.empty()) r.push_back({lowerText(v), v});
        }
    }
    return r;
}

int findRoot(std::vector<int>& parent, int i) {
    while (parent[i] != i) i = parent[i] = parent[parent[i]];
    return i;
}

// Sets in order of their first contact.
std::vector<DupSet> findSets(const Container& c, int type) {
    int n = (int)c.contacts.size();
    std::vector<int> parent(n);
    std::iota(parent.begin(), parent.end(), 0);
    struct KeyInfo { std::string text; std::vector<int> owners; };
    std::map<std::string, KeyInfo> keys;
    std::vector<std::string> keyOrder;
    for (int i = 0; i < n; i++) {
        for (auto& k : keysOf(*c.contacts[i], type)) {
            auto it = keys.find(k.first);
            if (it == keys.end()) {
                keys[k.first] = KeyInfo{k.second, {i}};
                keyOrder.push_back(k.first);
                continue;
            }
            std::vector<int>& owners = it->second.owners;
            if (owners.back() == i) continue;   // same value twice in one contact
            parent[findRoot(parent, i)] = findRoot(parent, owners.front());
            owners.push_back(i);
        }
    }
    std::vector<int> size(n, 0);
    for (int i = 0; i < n; i++) size[findRoot(parent, i)]++;
    std::map<int, int> setOfRoot;
    std::vector<DupSet> sets;
    std::vector<int> setOfContact(n, -1);
    for (int i = 0; i < n; i++) {
        int r = findRoot(parent, i);
        if (size[r] < 2) continue;
        auto it = setOfRoot.find(r);
        if (it == setOfRoot.end()) {
            it = setOfRoot.insert({r, (int)sets.size()}).first;
            sets.push_back(DupSet());
        }
        sets[it->second].contacts.push_back(c.contacts[i].get());
        setOfContact[i] = it->second;
    }
    for (const std::string& k : keyOrder) {
        const KeyInfo& info = keys[k];
        if (info.owners.size() < 2) continue;
        sets[setOfContact[info.owners.front()]].values.push_back(info.text);
    }
    for (DupSet& s : sets) {
        for (const std::string& v : s.values) {
            if (!s.title.empty()) s.title += ", ";
            s.title += v;
        }
    }
    return sets;
}

bool setMatches(const DupSet& s, const std::string& filter) {
    if (filter.empty()) return true;
    if (containsNoCase(s.title, filter)) return true;
    for (const Contact* ct : s.contacts)
        if (containsNoCase(ct->fullName(), filter)) return true;
    return false;
}

}  // namespace

int countDuplicates(Container& c, int type) {
    Lock lock(c.mutex);
    int count = 0;
    for (const DupSet& s : findSets(c, type)) count += (int)s.contacts.size();
    return count;
}

void regenDup(Container& c) {
    Lock lock(c.mutex);
    c.dupTitles.clear();
    c.dupSets.clear();
}

extern "C" {

// Second argument is a search text ("" = all). Keeps the sets for
// getDupContactContactHandles.
JNIEXPORT jobjectArray JNICALL JNI_FN(SACSourceContainer, getDupContactTitles)(JNIEnv* env, jobject thiz, jint type, jstring searchText) {
    Container* c = self<Container>(env, thiz);
    if (!c) return newStringArray(env, {});
    std::string filter = trim(jstr(env, searchText));
    Lock lock(c->mutex);
    std::vector<DupSet> sets = findSets(*c, type);
    std::vector<DupSet> kept;
    for (DupSet& s : sets)
        if (setMatches(s, filter)) kept.push_back(std::move(s));
    std::stable_sort(kept.begin(), kept.end(), [](const DupSet& a, const DupSet& b) {
        return javaHzStringCompare(a.title, b.title) < 0;
    });
    c->dupTitles.clear();
    c->dupSets.clear();
    for (DupSet& s : kept) {
        c->dupTitles.push_back(s.title);
        c->dupSets.push_back(s.contacts);
    }
    return newStringArray(env, c->dupTitles);
}

// Members of the i-th set of the last getDupContactTitles call, as weak views; contacts removed
// from the container since are left out.
JNIEXPORT jlongArray JNICALL JNI_FN(SACSourceContainer, getDupContactContactHandles)(JNIEnv* env, jobject thiz, jint i) {
    Container* c = self<Container>(env, thiz);
    std::vector<Contact*> out;
    if (c) {
        Lock lock(c->mutex);
        if (i >= 0 && i < (int)c->dupSets.size())
            for (Contact* ct : c->dupSets[i])
                if (c->containsContact(ct)) out.push_back(ct);
    }
    return weakHandles(env, out);
}

}  // extern "C"
