// Behaviour of the model objects: contact rules (full name, cleanup, comparison, search),
// container bookkeeping, manager errors.
#include "model.h"

#include <algorithm>
#include <functional>

bool Label::operator==(const Label& o) const {
    return equalsNoCase(label, o.label);
}

// ---------------------------------------------------------------------------------------------
// Contact

bool Contact::lastNameFirst() const {
    return containsCJK(firstName) || containsCJK(middleName) || containsCJK(lastName);
}

std::string Contact::fullName() const {
    std::string r;
    if (lastNameFirst()) {
        r = lastName + middleName + firstName;
    } else {
        for (const std::string* p : {&firstName, &middleName, &lastName}) {
            if (p->empty()) continue;
            if (!r.empty()) r += " ";
            r += *p;
        }
    }
    if (r.empty() && contactType == SACContactType_Organization) r = organizationName;
    return r;
}

void Contact::clearData() {
    std::string id = identifier;
    int idx = index;
    bool sel = selected;
    *this = Contact();
    identifier = id;
    index = idx;
    selected = sel;
}

void Contact::copyDataFrom(const Contact& o) {
    if (&o == this) return;
    std::string id = identifier, ver = devVersion, devId = devContactId;
    int idx = index;
    bool sel = selected;
    // Fields the Android provider cannot carry are kept when the other contact has none.
    std::vector<LabeledSocialProfile> social = socialProfiles;
    Birthday ngb = nonGregorianBirthday;
    std::string phOrg = phoneticOrganizationName;
    *this = o;
    identifier = id;
    index = idx;
    selected = sel;
    devVersion = ver;
    if (o.devContactId.empty()) devContactId = devId;
    if (o.socialProfiles.empty()) socialProfiles = social;
    if (o.nonGregorianBirthday.isEmpty()) nonGregorianBirthday = ngb;
    if (o.phoneticOrganizationName.empty()) phoneticOrganizationName = phOrg;
}

namespace {

bool sameString(const LabeledString& a, const LabeledString& b, bool phone) {
    if (!(a.label == b.label)) return false;
    if (phone) {
        std::string da = digitsOnly(a.value), db = digitsOnly(b.value);
        if (!da.empty() || !db.empty()) return da == db;
    }
    return equalsNoCase(trim(a.value), trim(b.value));
}
bool sameIM(const LabeledIMAddress& a, const LabeledIMAddress& b) {
    return a.label == b.label && a.username == b.username && equalsNoCase(a.service, b.service);
}
bool sameSocial(const LabeledSocialProfile& a, const LabeledSocialProfile& b) {
    return a.label == b.label && a.username == b.username && equalsNoCase(a.service, b.service);
}
bool samePostal(const LabeledPostalAddress& a, const LabeledPostalAddress& b) {
    return a.label == b.label && a.street == b.street && a.city == b.city && a.state == b.state &&
           a.postalCode == b.postalCode && a.country == b.country;
}
bool sameDay(const LabeledDay& a, const LabeledDay& b) {
    return a.label == b.label && a.date == b.date;
}

template <class T>
void dedupe(std::vector<T>& v, std::function<bool(const T&)> empty,
            std::function<bool(const T&, const T&)> same) {
    std::vector<T> out;
    for (const T& x : v) {
        if (empty(x)) continue;
        bool dup = false;
        for (const T& y : out)
            if (same(x, y)) { dup = true; break; }
        if (!dup) out.push_back(x);
    }
    v.swap(out);
}

template <class T>
bool sameSet(const std::vector<T>& a, const std::vector<T>& b, std::function<bool(const T&, const T&)> same) {
    if (a.size() != b.size()) return false;
    std::vector<bool> used(b.size(), false);
    for (const T& x : a) {
        bool found = false;
        for (size_t j = 0; j < b.size(); j++) {
            if (!used[j] && same(x, b[j])) { used[j] = true; found = true; break; }
        }
        if (!found) return false;
    }
    return true;
}

}  // namespace

void Contact::clearEmptyAndDupValues() {
    auto emptyStr = [](const LabeledString& x) { return trim(x.value).empty(); };
    dedupe<LabeledString>(phoneNumbers, emptyStr,
                          [](const LabeledString& a, const LabeledString& b) { return sameString(a, b, true); });
    auto sameStr = [](const LabeledString& a, const LabeledString& b) { return sameString(a, b, false); };
    dedupe<LabeledString>(emailAddresses, emptyStr, sameStr);
    dedupe<LabeledString>(urlAddresses, emptyStr, sameStr);
    dedupe<LabeledString>(contactRelations, emptyStr, sameStr);
    dedupe<LabeledIMAddress>(imAddresses, [](const LabeledIMAddress& x) { return trim(x.username).empty(); }, sameIM);
    dedupe<LabeledSocialProfile>(socialProfiles, [](const LabeledSocialProfile& x) { return trim(x.username).empty(); }, sameSocial);
    dedupe<LabeledPostalAddress>(postalAddresses, [](const LabeledPostalAddress& x) { return x.isEmpty(); }, samePostal);
    dedupe<LabeledDay>(associatedDates, [](const LabeledDay& x) { return x.date.isEmpty(); }, sameDay);
}

void Contact::updateContactTypeAndNameOrder() {
    contactType = (firstName.empty() && middleName.empty() && lastName.empty() && !organizationName.empty())
                      ? SACContactType_Organization : SACContactType_Person;
    nameOrder = lastNameFirst() ? SACContactNameOrder_LastName : SACContactNameOrder_FirstName;
}

bool Contact::sameData(const Contact& o) const {
    if (firstName != o.firstName || middleName != o.middleName || lastName != o.lastName ||
        phoneticFirstName != o.phoneticFirstName || phoneticMiddleName != o.phoneticMiddleName ||
        phoneticLastName != o.phoneticLastName || namePrefix != o.namePrefix ||
        nameSuffix != o.nameSuffix || nickName != o.nickName ||
        organizationName != o.organizationName || departmentName != o.departmentName ||
        jobTitle != o.jobTitle || note != o.note || !(birthday == o.birthday))
        return false;
    auto phone = [](const LabeledString& a, const LabeledString& b) { return sameString(a, b, true); };
    auto str = [](const LabeledString& a, const LabeledString& b) { return sameString(a, b, false); };
    return sameSet<LabeledString>(phoneNumbers, o.phoneNumbers, phone) &&
           sameSet<LabeledString>(emailAddresses, o.emailAddresses, str) &&
           sameSet<LabeledString>(urlAddresses, o.urlAddresses, str) &&
           sameSet<LabeledString>(contactRelations, o.contactRelations, str) &&
           sameSet<LabeledIMAddress>(imAddresses, o.imAddresses, sameIM) &&
           sameSet<LabeledPostalAddress>(postalAddresses, o.postalAddresses, samePostal) &&
           sameSet<LabeledDay>(associatedDates, o.associatedDates, sameDay);
}

namespace {

bool keywordIsNumber(const std::string& k) {
    bool digit = false;
    for (char c : k) {
        if (c >= '0' && c <= '9') digit = true;
        else if (c != ' ' && c != '+' && c != '-' && c != '(' && c != ')' && c != '.') return false;
    }
    return digit;
}

// Highlights the digits of text that spell the digits of keyword.
std::string highlightDigits(const std::string& text, const std::string& keyword) {
    std::u32string t = toU32(text);
    std::string digits;
    std::vector<size_t> pos;
    for (size_t i = 0; i < t.size(); i++)
        if (t[i] >= '0' && t[i] <= '9') { digits.push_back((char)t[i]); pos.push_back(i); }
    std::string kd = digitsOnly(keyword);
    size_t f = digits.find(kd);
    if (kd.empty() || f == std::string::npos) return "";
    size_t b = pos[f], e = pos[f + kd.size() - 1] + 1;
    return fromU32(t.substr(0, b)) + "<em>" + fromU32(t.substr(b, e - b)) + "</em>" + fromU32(t.substr(e));
}

}  // namespace

int Contact::matchField(const std::string& keyword, std::string* text) const {
    std::string k = trim(keyword);
    if (k.empty()) return SACContactFieldName_None;
    std::string full = fullName();
    std::string h = highlight(full, k);
    if (!h.empty()) { if (text) *text = h; return SACContactFieldName_DisplayName; }
    for (const std::string* p : {&firstName, &middleName, &lastName}) {
        h = highlight(*p, k);
        if (!h.empty()) { if (text) *text = h; return SACContactFieldName_DisplayName; }
    }
    std::string phonetic;
    for (const std::string* p : {&phoneticLastName, &phoneticMiddleName, &phoneticFirstName}) {
        if (p->empty()) continue;
        if (!phonetic.empty()) phonetic += " ";
        phonetic += *p;
    }
    h = highlight(phonetic, k);
    if (!h.empty()) { if (text) *text = h; return SACContactFieldName_FullName; }
    struct F { const std::string* v; int field; };
    for (F f : {F{&nickName, SACContactFieldName_NickName}, F{&organizationName, SACContactFieldName_OrganizationName},
                F{&departmentName, SACContactFieldName_DepartmentName}, F{&jobTitle, SACContactFieldName_JobTitle}}) {
        h = highlight(*f.v, k);
        if (!h.empty()) { if (text) *text = h; return f.field; }
    }
    bool number = keywordIsNumber(k);
    for (const LabeledString& p : phoneNumbers) {
        h = highlight(p.value, k);
        if (h.empty() && number) h = highlightDigits(p.value, k);
        if (!h.empty()) { if (text) *text = h; return SACContactFieldName_PhoneNumber; }
    }
    for (const LabeledString& e : emailAddresses) {
        h = highlight(e.value, k);
        if (!h.empty()) { if (text) *text = h; return SACContactFieldName_EmailAddress; }
    }
    return SACContactFieldName_None;
}

// ---------------------------------------------------------------------------------------------
// Container

Container::Container() : source(Ref<Source>::adopt(new Source())) {}

void Container::renumber() {
    for (size_t i = 0; i < contacts.size(); i++) contacts[i]->index = (int)i;
    for (size_t i = 0; i < groups.size(); i++) groups[i]->index = (int)i;
}

void Container::addContact(Contact* c) {
    if (!c || containsContact(c)) return;
    contacts.push_back(Ref<Contact>(c));
    c->index = (int)contacts.size() - 1;
    dataChanged = true;
}

void Container::addGroup(Group* g) {
    if (!g) return;
    if (g->index >= 0 && g->index < (int)groups.size() && groups[g->index].get() == g) return;
    groups.push_back(Ref<Group>(g));
    g->index = (int)groups.size() - 1;
    dataChanged = true;
}

void Container::removeContactAt(int i) {
    if (i < 0 || i >= (int)contacts.size()) return;
    Contact* c = contacts[i].get();
    for (auto it = members.begin(); it != members.end();) {
        if (it->second == c) it = members.erase(it); else ++it;
    }
    removed.push_back(Ref<Obj>(c));
    contacts.erase(contacts.begin() + i);
    c->index = -1;
    renumber();
    dataChanged = true;
}

void Container::removeGroupAt(int i) {
    if (i < 0 || i >= (int)groups.size()) return;
    Group* g = groups[i].get();
    for (auto it = members.begin(); it != members.end();) {
        if (it->first == g) it = members.erase(it); else ++it;
    }
    removed.push_back(Ref<Obj>(g));
    groups.erase(groups.begin() + i);
    g->index = -1;
    renumber();
    dataChanged = true;
}

void Container::clearAll() {
    for (auto& c : contacts) { c->index = -1; removed.push_back(Ref<Obj>(c.get())); }
    for (auto& g : groups) { g->index = -1; removed.push_back(Ref<Obj>(g.get())); }
    contacts.clear();
    groups.clear();
    members.clear();
    dupTitles.clear();
    dupSets.clear();
    dataChanged = true;
}

std::vector<Group*> Container::groupsOf(const Contact* c) const {
    std::vector<Group*> r;
    for (auto& g : groups)
        if (isMember(g.get(), c)) r.push_back(g.get());
    return r;
}

std::vector<Contact*> Container::membersOf(const Group* g) const {
    std::vector<Contact*> r;
    for (auto& c : contacts)
        if (isMember(g, c.get())) r.push_back(c.get());
    return r;
}

void Container::importFrom(const Container& from) {
    if (&from == this) return;
    std::map<const Group*, Group*> gmap;
    for (auto& g : from.groups) {
        Group* target = nullptr;
        for (auto& mine : groups)
            if (mine->name == g->name) { target = mine.get(); break; }
        if (!target) {
            Ref<Group> copy = Ref<Group>::adopt(new Group(*g));
            copy->identifier.clear();
            copy->touched = false;
            addGroup(copy.get());
            target = copy.get();
        }
        gmap[g.get()] = target;
    }
    for (auto& c : from.contacts) {
        Ref<Contact> copy = Ref<Contact>::adopt(new Contact(*c));
        copy->identifier.clear();
        copy->index = -1;
        addContact(copy.get());
        for (auto& g : from.groups)
            if (from.isMember(g.get(), c.get())) addMember(gmap[g.get()], copy.get());
    }
}

// ---------------------------------------------------------------------------------------------
// Manager errors

void Manager::clearError() {
    std::lock_guard<std::mutex> lock(errMutex);
    auto it = errors.find(std::this_thread::get_id());
    if (it != errors.end()) it->second.first = false;
}

int Manager::setError(int retCode, const std::string& message) {
    std::lock_guard<std::mutex> lock(errMutex);
    auto& e = errors[std::this_thread::get_id()];
    if (!e.second) e.second = Ref<Error>::adopt(new Error());
    e.second->errorCode = retCode;
    e.second->retCode = retCode;
    e.second->message = message;
    e.first = true;
    return retCode;
}

Error* Manager::lastError() {
    std::lock_guard<std::mutex> lock(errMutex);
    auto it = errors.find(std::this_thread::get_id());
    if (it == errors.end() || !it->second.first) return nullptr;
    return it->second.second.get();
}

LocalDB::~LocalDB() {
    if (db) sqlite3_close_v2(db);
}
