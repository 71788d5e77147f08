// Object model of the native contacts library (javaSAContactsAPI).
// Every object a Java wrapper can hold derives from Obj: an intrusive, thread-safe reference count.
// A handle (jlong) is the Obj* of the object. An owning Java wrapper holds one reference and
// releases it in dispose(); weak wrappers hold none.
//
// Database schema (sacontacts.db, created by dbOpen):
//   source(id TEXT PRIMARY KEY, title, dev_account_name, dev_account_type, source_type INT,
//          source_from INT, image_folder, note, device_os_type INT, has_icon INT, dev_source_id,
//          created INT, modified INT)                                  -- seconds
//   contact(id TEXT PRIMARY KEY, source_id, order_no INT, dev_contact_id, dev_version, first,
//          middle, last, ph_first, ph_middle, ph_last, prefix, suffix, nick, org, dept, job,
//          ph_org, note, contact_type INT, name_order INT, bday_y, bday_m, bday_d,
//          ngbday_y, ngbday_m, ngbday_d, has_image INT, image_path)
//   contact_value(contact_id, kind INT (SACLabelType 0..7), seq INT, label_type INT, label,
//          label_key, value, service, street, city, state, zip, country, iso, day_y, day_m, day_d)
//          value = phone/email/url/relation text, IM or social username
//   grp(id TEXT PRIMARY KEY, source_id, name, dev_group_id, dev_version, seq INT)
//   grp_member(group_id, contact_id, PRIMARY KEY(group_id, contact_id))
//   schedule(id TEXT PRIMARY KEY, source_id, status INT, created INT, modified INT, start_at INT,
//          next_interval INT, next_unit INT, keep_interval INT, keep_unit INT, upload_wifi INT,
//          cloud INT, folder, prefix, file_type INT, language INT, photo_in_excel INT,
//          date_format INT)
//   schedule_log(rowid INTEGER PRIMARY KEY, identifier, schedule_id, start_at INT, end_at INT,
//          status INT, cloud INT, folder, filename, error_message, progress_message)
//          identifier = schedule id, schedule_id = source id
// deleteContactSource removes the source's schedules (schedule.source_id) and their logs
// (schedule_log.schedule_id = source id).
#pragma once

#include <atomic>
#include <cstdint>
#include <map>
#include <mutex>
#include <set>
#include <string>
#include <thread>
#include <vector>
#include <sqlite3.h>

// Return codes shared with Java (SANativeForCSDK).
enum {
    SACRetCode_OK = 0,
    SACRetCode_Generic_Fail = -100,
    SACRetCode_Sqlite3_Fail = -101,
    SACRetCode_CreateZip_Fail = -102,
    SACRetCode_Unzip_Fail = -103,
    SACRetCode_InvalidVCF_Fail = -103,
    SACRetCode_NoExcelFileInZip_Fail = -104,
    SACRetCode_InvalidExcel_Fail = -105,
};

// SACContants values.
enum { SACLabelType_PhoneNumber = 0, SACLabelType_EmailAddress, SACLabelType_PostalAddress,
       SACLabelType_UrlAddress, SACLabelType_ContactRelation, SACLabelType_SocialProfile,
       SACLabelType_IMAddress, SACLabelType_Date };
enum { SACContactSourceType_Local = 0, SACContactSourceType_Phone = 1 };
enum { SACContactSourceFrom_Other = 0, SACContactSourceFrom_Device = 1, SACContactSourceFrom_File = 2 };
enum { SACContactType_Person = 0, SACContactType_Organization = 1 };
enum { SACContactNameOrder_LastName = 0, SACContactNameOrder_FirstName = 1 };
enum { SACSourceDuplicatesType_FullName = 0, SACSourceDuplicatesType_Phonenumber = 1,
       SACSourceDuplicatesType_Emailaddress = 2 };
enum { SACSourceMissingFieldType_NoName = 0, SACSourceMissingFieldType_NoPhone = 1,
       SACSourceMissingFieldType_NoGroup = 2 };
enum { SACContactFieldName_None = 0, SACContactFieldName_Image, SACContactFieldName_FullName,
       SACContactFieldName_DisplayName, SACContactFieldName_NickName,
       SACContactFieldName_OrganizationName, SACContactFieldName_DepartmentName,
       SACContactFieldName_JobTitle, SACContactFieldName_Note, SACContactFieldName_Birthday,
       SACContactFieldName_PhoneNumber, SACContactFieldName_EmailAddress,
       SACContactFieldName_PostalAddress, SACContactFieldName_UrlAddress,
       SACContactFieldName_ContactRelation, SACContactFieldName_SocialProfile,
       SACContactFieldName_IMAddress, SACContactFieldName_Date, SACContactFieldName_Group };

// ---------------------------------------------------------------------------------------------
// Reference counting

struct Obj {
    std::atomic<int> refs{1};
    Obj() {}
    Obj(const Obj&) : refs(1) {}
    Obj& operator=(const Obj&) { return *this; }
    virtual ~Obj() {}
    void retain() { refs.fetch_add(1, std::memory_order_relaxed); }
    void release() { if (refs.fetch_sub(1, std::memory_order_acq_rel) == 1) delete this; }
};

// Strong pointer: holds one reference.
template <class T>
class Ref {
public:
    Ref() : p_(nullptr) {}
    Ref(T* p) : p_(p) { if (p_) p_->retain(); }          // retains
    Ref(const Ref& o) : p_(o.p_) { if (p_) p_->retain(); }
    Ref(Ref&& o) noexcept : p_(o.p_) { o.p_ = nullptr; }
    ~Ref() { if (p_) p_->release(); }
    Ref& operator=(const Ref& o) { Ref t(o); std::swap(p_, t.p_); return *this; }
    Ref& operator=(Ref&& o) noexcept { std::swap(p_, o.p_); return *this; }
    static Ref adopt(T* p) { Ref r; r.p_ = p; return r; } // takes over a fresh object (refs 1)
    T* get() const { return p_; }
    T* operator->() const { return p_; }
    T& operator*() const { return *p_; }
    explicit operator bool() const { return p_ != nullptr; }
    T* detach() { T* p = p_; p_ = nullptr; return p; }  // hand the reference to Java
private:
    T* p_;
};

// Handle conversion (handle = Obj*).
inline int64_t toHandle(Obj* o) { return (int64_t)(intptr_t)o; }
template <class T> inline T* fromHandle(int64_t h) { return static_cast<T*>((Obj*)(intptr_t)h); }

// ---------------------------------------------------------------------------------------------
// Value objects (copyable; copies start with one reference)

struct Label : Obj {
    int type = 0;          // SACLabelType ordinal
    std::string label;     // lowercase key ("mobile", "home", ...) or custom text
    std::string key;
    bool operator==(const Label& o) const;  // same type, label equal ignoring case
};

struct Birthday : Obj {
    int year = 0;          // <= 0: unknown
    int month = 0;
    int day = 0;
    bool isEmpty() const { return month <= 0 || day <= 0; }
    bool yearIgnored() const { return year <= 0; }
    bool operator==(const Birthday& o) const {
        return isEmpty() ? o.isEmpty() : (!o.isEmpty() && month == o.month && day == o.day &&
                                          (year > 0 ? year : 0) == (o.year > 0 ? o.year : 0));
    }
};

struct LabeledString : Obj {     // phones, emails, urls, relations
    Label label;
    std::string value;
};

struct LabeledIMAddress : Obj {
    Label label;
    std::string username;
    std::string service;
};

struct LabeledSocialProfile : Obj {
    Label label;
    std::string username;
    std::string service;
};

struct LabeledPostalAddress : Obj {
    Label label;
    std::string street, city, state, postalCode, country, isoCountryCode;
    bool isEmpty() const {
        return street.empty() && city.empty() && state.empty() && postalCode.empty() && country.empty();
    }
};

struct LabeledDay : Obj {
    Label label;
    Birthday date;
};

struct Contact : Obj {
    std::string identifier;    // DB id, "" when unsaved
    int index = -1;            // position in its container, -1 when none
    std::string devContactId, devVersion;
    std::string firstName, middleName, lastName;
    std::string phoneticFirstName, phoneticMiddleName, phoneticLastName;
    std::string namePrefix, nameSuffix, nickName;
    std::string organizationName, departmentName, jobTitle, phoneticOrganizationName;
    std::string note;
    int contactType = SACContactType_Person;
    int nameOrder = SACContactNameOrder_FirstName;
    Birthday birthday, nonGregorianBirthday;
    std::vector<LabeledString> phoneNumbers, emailAddresses, urlAddresses, contactRelations;
    std::vector<LabeledIMAddress> imAddresses;
    std::vector<LabeledSocialProfile> socialProfiles;
    std::vector<LabeledPostalAddress> postalAddresses;
    std::vector<LabeledDay> associatedDates;
    bool hasImage = false;
    std::string imageFilePath;
    bool selected = true;      // container selection flag (export)

    std::string fullName() const;
    bool lastNameFirst() const;           // any CJK in first/middle/last
    void clearData();                     // reset data fields, keep identifier/index/selected
    void copyDataFrom(const Contact& o);  // copy data fields, keep identifier/index/devVersion
    void clearEmptyAndDupValues();
    void updateContactTypeAndNameOrder();
    bool sameData(const Contact& o) const; // all data fields, lists order-insensitive, no image
    // Search: SACContactFieldName_* of the first field containing keyword (case-insensitive),
    // 0 if none; *text receives that field's display text.
    int matchField(const std::string& keyword, std::string* text) const;
};

struct Group : Obj {
    std::string identifier;
    std::string name;
    int index = -1;
    std::string devGroupId, devVersion;
    bool touched = false;
};

struct Source : Obj {
    std::string identifier, title, devAccountName, devAccountType;
    int sourceType = SACContactSourceType_Local;
    int sourceFrom = SACContactSourceFrom_Other;
    std::string imageFolder, note;
    int deviceOSType = 1;
    bool hasIcon = false;
    int contactsCount = 0;
    bool touched = false;
    int64_t created = 0, modified = 0;   // seconds
    std::string devSourceId;
};

// Search result of SACContactManager.searchAllContacts.
struct SkeletonSource : Obj {
    std::string identifier, title;
    int sourceType = SACContactSourceType_Local;
    std::vector<std::string> contactIds;
};

struct Error : Obj {
    int errorCode = 0;
    int retCode = 0;
    std::string message;   // empty: SACError.localizedMessage asks Java (localizedErrorMessage)
};

// In-memory address book. contacts/groups keep one reference each; element addresses never
// change. Removed elements are kept alive (index -1) until the container dies.
struct Container : Obj {
    std::recursive_mutex mutex;
    Ref<Source> source;
    std::vector<Ref<Contact>> contacts;   // display order == storage order; index == position
    std::vector<Ref<Group>> groups;
    std::vector<Ref<Obj>> removed;        // deleted contacts/groups, kept alive
    std::set<std::pair<const Group*, const Contact*>> members;
    bool dataChanged = false;

    // Duplicate analysis cache, owned by dup.cpp: the sets of the last getDupContactTitles call.
    std::vector<std::string> dupTitles;
    std::vector<std::vector<Contact*>> dupSets;

    Container();
    void addContact(Contact* c);          // retains c, sets c->index
    void addGroup(Group* g);              // retains g, sets g->index
    void removeContactAt(int index);      // memberships dropped, renumbers
    void removeGroupAt(int index);
    void clearAll();                      // contacts, groups, memberships
    void addMember(Group* g, Contact* c) { members.insert({g, c}); }
    void removeMember(Group* g, Contact* c) { members.erase({g, c}); }
    bool isMember(const Group* g, const Contact* c) const { return members.count({g, c}) != 0; }
    std::vector<Group*> groupsOf(const Contact* c) const;   // in group order
    std::vector<Contact*> membersOf(const Group* g) const;  // in contact order
    bool containsContact(const Contact* c) const { return c && c->index >= 0 && c->index < (int)contacts.size() && contacts[c->index].get() == c; }
    void renumber();
    // Deep copy of all contacts (empty identifiers), groups (merged by name) and memberships.
    void importFrom(const Container& from);
};

// Implemented by dup.cpp (dup helper).
int countDuplicates(Container& c, int type);   // contacts that belong to a set of >= 2
void regenDup(Container& c);                    // drop cached analysis

// SACLabel.localizedLabel; label_default.cpp returns the label text ("other" when empty).
// The language helper may give a strong definition elsewhere.
std::string localizeLabel(const Label& l, const std::string& languageCode);

// Missing-field analysis (SACSourceContainer.cpp).
bool contactMissesField(const Container& c, const Contact& ct, int type);

// ---------------------------------------------------------------------------------------------
// Database and manager

struct LocalDB : Obj {
    std::recursive_mutex mutex;   // guards db
    sqlite3* db = nullptr;
    std::string dbPath, fileRoot, tempRoot;
    ~LocalDB();
};

struct Manager : Obj {
    Ref<LocalDB> ldb;
    std::recursive_mutex& mutex() { return ldb->mutex; }
    sqlite3* db() { return ldb->db; }

    // Last error per calling thread; the Error objects live as long as the manager.
    std::mutex errMutex;
    std::map<std::thread::id, std::pair<bool, Ref<Error>>> errors;
    void clearError();                                  // call on success
    int setError(int retCode, const std::string& message = "");  // returns retCode
    Error* lastError();                                 // null if the last call succeeded

    // findDifferentDevContacts results.
    std::vector<std::string> needDeleteIds, needUpdateIds, needUpdateIdVersions,
        needInsertIds, needInsertIdVersions;
};

// sqlite statement with bind helpers (1-based indexes, as sqlite3_bind_*).
struct Stmt {
    sqlite3_stmt* st = nullptr;
    int rc = SQLITE_OK;
    Stmt(sqlite3* db, const char* sql);
    ~Stmt();
    bool ok() const { return st != nullptr; }
    Stmt& bind(int i, const std::string& v);
    Stmt& bind(int i, int64_t v);
    Stmt& bind(int i, int v) { return bind(i, (int64_t)v); }
    Stmt& bind(int i, bool v) { return bind(i, (int64_t)(v ? 1 : 0)); }
    bool step();        // true on SQLITE_ROW
    bool exec();        // runs to completion; true on SQLITE_DONE
    void reset();
    std::string text(int col) const;
    int64_t int64(int col) const;
    int integer(int col) const { return (int)int64(col); }
};
bool execSql(sqlite3* db, const char* sql);   // plain statement without values

// Transaction guard: BEGIN IMMEDIATE; commit() or rollback on destruction.
struct Transaction {
    sqlite3* db;
    bool done = false;
    explicit Transaction(sqlite3* d);
    bool commit();
    ~Transaction();
};

std::string newIdentifier();
int64_t nowSeconds();
bool makeDirs(const std::string& path);

// Persistence (db.cpp). Callers hold Manager::mutex(). Return 0 or SACRetCode_*.
int dbOpen(LocalDB& ldb, const std::string& path);
int dbInsertSource(sqlite3* db, Source& s);                           // assigns id, created, modified
int dbUpdateSource(sqlite3* db, const Source& s);
int dbTouchSource(sqlite3* db, const std::string& sourceId);          // modified = now
int dbDeleteSource(sqlite3* db, const std::string& sourceId);         // with all its data
Ref<Source> dbLoadSource(sqlite3* db, const std::string& sourceId);   // contactsCount live
std::vector<Ref<Source>> dbLoadAllSources(sqlite3* db);
int dbInsertContact(sqlite3* db, const std::string& sourceId, Contact& c, int orderNo); // assigns id
int dbUpdateContact(sqlite3* db, const std::string& sourceId, const Contact& c);      // by id, keeps order
int dbDeleteContact(sqlite3* db, const std::string& sourceId, const std::string& contactId);
Ref<Contact> dbLoadContact(sqlite3* db, const std::string& contactId, std::string* sourceId);
int dbInsertGroup(sqlite3* db, const std::string& sourceId, Group& g, int seq);        // assigns id
int dbUpdateGroup(sqlite3* db, const std::string& sourceId, const Group& g);
int dbDeleteGroup(sqlite3* db, const std::string& sourceId, const std::string& groupId);
std::vector<Ref<Group>> dbLoadGroups(sqlite3* db, const std::string& sourceId);
Ref<Container> dbLoadContainer(sqlite3* db, const std::string& sourceId);  // null if not found
int dbAddContainer(LocalDB& ldb, Container& c);       // new source + everything; ids written back
int dbRewriteContainer(LocalDB& ldb, Container& c);   // replace contacts/groups/members of source

// ---------------------------------------------------------------------------------------------
// Text helpers (UTF-8)

std::u32string toU32(const std::string& s);
std::string fromU32(const std::u32string& s);
std::string lowerText(const std::string& s);        // Unicode-aware for Latin/Greek/Cyrillic
bool containsCJK(const std::string& s);
bool containsNoCase(const std::string& hay, const std::string& needle);
bool equalsNoCase(const std::string& a, const std::string& b);
std::string digitsOnly(const std::string& s);
std::string trim(const std::string& s);
// Wraps every case-insensitive match of word in <em>...</em>; "" when there is no match.
std::string highlight(const std::string& text, const std::string& word);
