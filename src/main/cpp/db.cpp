// sqlite schema and persistence of sources, contacts, groups and memberships.
#include "model.h"

#include <cstdio>
#include <fstream>
#include <sys/stat.h>

// ---------------------------------------------------------------------------------------------
// Statement helpers

Stmt::Stmt(sqlite3* db, const char* sql) {
    rc = sqlite3_prepare_v2(db, sql, -1, &st, nullptr);
    if (rc != SQLITE_OK) {
        fprintf(stderr, "javaSAContactsAPI: prepare failed (%s): %s\n", sqlite3_errmsg(db), sql);
        st = nullptr;
    }
}

Stmt::~Stmt() {
    if (st) sqlite3_finalize(st);
}

Stmt& Stmt::bind(int i, const std::string& v) {
    if (st) sqlite3_bind_text(st, i, v.data(), (int)v.size(), SQLITE_TRANSIENT);
    return *this;
}

Stmt& Stmt::bind(int i, int64_t v) {
    if (st) sqlite3_bind_int64(st, i, v);
    return *this;
}

bool Stmt::step() {
    if (!st) return false;
    rc = sqlite3_step(st);
    return rc == SQLITE_ROW;
}

bool Stmt::exec() {
    if (!st) return false;
    do { rc = sqlite3_step(st); } while (rc == SQLITE_ROW);
    return rc == SQLITE_DONE;
}

void Stmt::reset() {
    if (!st) return;
    sqlite3_reset(st);
    sqlite3_clear_bindings(st);
}

std::string Stmt::text(int col) const {
    const unsigned char* t = sqlite3_column_text(st, col);
    if (!t) return "";
    return std::string((const char*)t, sqlite3_column_bytes(st, col));
}

int64_t Stmt::int64(int col) const { return sqlite3_column_int64(st, col); }

bool execSql(sqlite3* db, const char* sql) {
    char* err = nullptr;
    int rc = sqlite3_exec(db, sql, nullptr, nullptr, &err);
    if (rc != SQLITE_OK) {
        fprintf(stderr, "javaSAContactsAPI: %s\n", err ? err : "sqlite error");
        sqlite3_free(err);
        return false;
    }
    return true;
}

Transaction::Transaction(sqlite3* d) : db(d) {
    done = !execSql(db, "BEGIN IMMEDIATE");
}

bool Transaction::commit() {
    if (done) return false;
    done = true;
    if (execSql(db, "COMMIT")) return true;
    execSql(db, "ROLLBACK");
    return false;
}

Transaction::~Transaction() {
    if (!done) execSql(db, "ROLLBACK");
}

// ---------------------------------------------------------------------------------------------
// Schema

static const char* kSchema =
    "CREATE TABLE IF NOT EXISTS source(id TEXT PRIMARY KEY, title TEXT, dev_account_name TEXT,"
    " dev_account_type TEXT, source_type INTEGER, source_from INTEGER, image_folder TEXT, note TEXT,"
    " device_os_type INTEGER, has_icon INTEGER, dev_source_id TEXT, created INTEGER, modified INTEGER);"
    "CREATE TABLE IF NOT EXISTS contact(id TEXT PRIMARY KEY, source_id TEXT, order_no INTEGER,"
    " dev_contact_id TEXT, dev_version TEXT, first TEXT, middle TEXT, last TEXT, ph_first TEXT,"
    " ph_middle TEXT, ph_last TEXT, prefix TEXT, suffix TEXT, nick TEXT, org TEXT, dept TEXT, job TEXT,"
    " ph_org TEXT, note TEXT, contact_type INTEGER, name_order INTEGER, bday_y INTEGER, bday_m INTEGER,"
    " bday_d INTEGER, ngbday_y INTEGER, ngbday_m INTEGER, ngbday_d INTEGER, has_image INTEGER,"
    " image_path TEXT);"
    "CREATE INDEX IF NOT EXISTS contact_source ON contact(source_id, order_no);"
    "CREATE TABLE IF NOT EXISTS contact_value(contact_id TEXT, kind INTEGER, seq INTEGER,"
    " label_type INTEGER, label TEXT, label_key TEXT, value TEXT, service TEXT, street TEXT, city TEXT,"
    " state TEXT, zip TEXT, country TEXT, iso TEXT, day_y INTEGER, day_m INTEGER, day_d INTEGER);"
    "CREATE INDEX IF NOT EXISTS contact_value_contact ON contact_value(contact_id);"
    "CREATE TABLE IF NOT EXISTS grp(id TEXT PRIMARY KEY, source_id TEXT, name TEXT, dev_group_id TEXT,"
    " dev_version TEXT, seq INTEGER);"
    "CREATE INDEX IF NOT EXISTS grp_source ON grp(source_id);"
    "CREATE TABLE IF NOT EXISTS grp_member(group_id TEXT, contact_id TEXT,"
    " PRIMARY KEY(group_id, contact_id));"
    "CREATE INDEX IF NOT EXISTS grp_member_contact ON grp_member(contact_id);"
    "CREATE TABLE IF NOT EXISTS schedule(id TEXT PRIMARY KEY, source_id TEXT, status INTEGER,"
    " created INTEGER, modified INTEGER, start_at INTEGER, next_interval INTEGER, next_unit INTEGER,"
    " keep_interval INTEGER, keep_unit INTEGER, upload_wifi INTEGER, cloud INTEGER, folder TEXT,"
    " prefix TEXT, file_type INTEGER, language INTEGER, photo_in_excel INTEGER, date_format INTEGER);"
    "CREATE TABLE IF NOT EXISTS schedule_log(rowid INTEGER PRIMARY KEY, identifier TEXT,"
    " schedule_id TEXT, start_at INTEGER, end_at INTEGER, status INTEGER, cloud INTEGER, folder TEXT,"
    " filename TEXT, error_message TEXT, progress_message TEXT);";

static std::string parentDir(const std::string& path) {
    size_t p = path.find_last_of('/');
    return p == std::string::npos || p == 0 ? "" : path.substr(0, p);
}

int dbOpen(LocalDB& ldb, const std::string& path) {
    std::lock_guard<std::recursive_mutex> lock(ldb.mutex);
    if (ldb.db && ldb.dbPath == path) return SACRetCode_OK;
    if (ldb.db) {
        sqlite3_close_v2(ldb.db);
        ldb.db = nullptr;
    }
    std::string dir = parentDir(path);
    if (!dir.empty()) makeDirs(dir);
    if (!ldb.fileRoot.empty()) makeDirs(ldb.fileRoot);
    if (!ldb.tempRoot.empty()) makeDirs(ldb.tempRoot);
    sqlite3* db = nullptr;
    int rc = sqlite3_open_v2(path.c_str(), &db,
                             SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, nullptr);
    if (rc != SQLITE_OK) {
        if (db) sqlite3_close_v2(db);
        return SACRetCode_Sqlite3_Fail;
    }
    sqlite3_busy_timeout(db, 10000);
    if (!execSql(db, kSchema)) {
        sqlite3_close_v2(db);
        return SACRetCode_Sqlite3_Fail;
    }
    ldb.db = db;
    ldb.dbPath = path;
    return SACRetCode_OK;
}

// ---------------------------------------------------------------------------------------------
// Sources

static const char* kSourceCols =
    "id, title, dev_account_name, dev_account_type, source_type, source_from, image_folder, note,"
    " device_os_type, has_icon, dev_source_id, created, modified,"
    " (SELECT COUNT(*) FROM contact WHERE contact.source_id = source.id)";

static Ref<Source> readSource(Stmt& q) {
    Ref<Source> s = Ref<Source>::adopt(new Source());
    s->identifier = q.text(0);
    s->title = q.text(1);
    s->devAccountName = q.text(2);
    s->devAccountType = q.text(3);
    s->sourceType = q.integer(4);
    s->sourceFrom = q.integer(5);
    s->imageFolder = q.text(6);
    s->note = q.text(7);
    s->deviceOSType = q.integer(8);
    s->hasIcon = q.integer(9) != 0;
    s->devSourceId = q.text(10);
    s->created = q.int64(11);
    s->modified = q.int64(12);
    s->contactsCount = q.integer(13);
    return s;
}

int dbInsertSource(sqlite3* db, Source& s) {
    std::string id = newIdentifier();
    int64_t now = nowSeconds();
    Stmt q(db, "INSERT INTO source(id, title, dev_account_name, dev_account_type, source_type,"
               " source_from, image_folder, note, device_os_type, has_icon, dev_source_id, created,"
               " modified) VALUES(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13)");
    q.bind(1, id).bind(2, s.title).bind(3, s.devAccountName).bind(4, s.devAccountType)
        .bind(5, s.sourceType).bind(6, s.sourceFrom).bind(7, s.imageFolder).bind(8, s.note)
        .bind(9, s.deviceOSType).bind(10, s.hasIcon).bind(11, s.devSourceId).bind(12, now).bind(13, now);
    if (!q.exec()) return SACRetCode_Sqlite3_Fail;
    s.identifier = id;
    s.created = s.modified = now;
    return SACRetCode_OK;
}

int dbUpdateSource(sqlite3* db, const Source& s) {
    Stmt q(db, "UPDATE source SET title = ?2, dev_account_name = ?3, dev_account_type = ?4,"
               " source_type = ?5, source_from = ?6, image_folder = ?7, note = ?8, device_os_type = ?9,"
               " has_icon = ?10, dev_source_id = ?11, modified = ?12 WHERE id = ?1");
    q.bind(1, s.identifier).bind(2, s.title).bind(3, s.devAccountName).bind(4, s.devAccountType)
        .bind(5, s.sourceType).bind(6, s.sourceFrom).bind(7, s.imageFolder).bind(8, s.note)
        .bind(9, s.deviceOSType).bind(10, s.hasIcon).bind(11, s.devSourceId).bind(12, nowSeconds());
    if (!q.exec()) return SACRetCode_Sqlite3_Fail;
    return sqlite3_changes(db) > 0 ? SACRetCode_OK : SACRetCode_Generic_Fail;
}

int dbTouchSource(sqlite3* db, const std::string& sourceId) {
    Stmt q(db, "UPDATE source SET modified = ?2 WHERE id = ?1");
    q.bind(1, sourceId).bind(2, nowSeconds());
    if (!q.exec()) return SACRetCode_Sqlite3_Fail;
    return sqlite3_changes(db) > 0 ? SACRetCode_OK : SACRetCode_Generic_Fail;
}

int dbDeleteSource(sqlite3* db, const std::string& sourceId) {
    static const char* sqls[] = {
        "DELETE FROM contact_value WHERE contact_id IN (SELECT id FROM contact WHERE source_id = ?1)",
        "DELETE FROM grp_member WHERE group_id IN (SELECT id FROM grp WHERE source_id = ?1)",
        "DELETE FROM grp_member WHERE contact_id IN (SELECT id FROM contact WHERE source_id = ?1)",
        "DELETE FROM contact WHERE source_id = ?1",
        "DELETE FROM grp WHERE source_id = ?1",
        "DELETE FROM schedule_log WHERE schedule_id = ?1 OR identifier IN (SELECT id FROM schedule WHERE source_id = ?1)",
        "DELETE FROM schedule WHERE source_id = ?1",
        "DELETE FROM source WHERE id = ?1",
    };
    Transaction t(db);
    int changed = 0;
    for (const char* sql : sqls) {
        Stmt q(db, sql);
        q.bind(1, sourceId);
        if (!q.exec()) return SACRetCode_Sqlite3_Fail;
        changed = sqlite3_changes(db);
    }
    if (changed == 0) return SACRetCode_Generic_Fail;
    return t.commit() ? SACRetCode_OK : SACRetCode_Sqlite3_Fail;
}

Ref<Source> dbLoadSource(sqlite3* db, const std::string& sourceId) {
    std::string sql = std::string("SELECT ") + kSourceCols + " FROM source WHERE id = ?1";
    Stmt q(db, sql.c_str());
    q.bind(1, sourceId);
    if (!q.step()) return Ref<Source>();
    return readSource(q);
}

std::vector<Ref<Source>> dbLoadAllSources(sqlite3* db) {
    std::vector<Ref<Source>> r;
    std::string sql = std::string("SELECT ") + kSourceCols + " FROM source ORDER BY created, rowid";
    Stmt q(db, sql.c_str());
    while (q.step()) r.push_back(readSource(q));
    return r;
}

// ---------------------------------------------------------------------------------------------
// Contacts

static const char* kContactCols =
    "id, source_id, order_no, dev_contact_id, dev_version, first, middle, last, ph_first, ph_middle,"
    " ph_last, prefix, suffix, nick, org, dept, job, ph_org, note, contact_type, name_order, bday_y,"
    " bday_m, bday_d, ngbday_y, ngbday_m, ngbday_d, has_image, image_path";

// Binds the data columns (4..29 in kContactCols order).
static void bindContactData(Stmt& q, const Contact& c) {
    q.bind(4, c.devContactId).bind(5, c.devVersion).bind(6, c.firstName).bind(7, c.middleName)
        .bind(8, c.lastName).bind(9, c.phoneticFirstName).bind(10, c.phoneticMiddleName)
        .bind(11, c.phoneticLastName).bind(12, c.namePrefix).bind(13, c.nameSuffix).bind(14, c.nickName)
        .bind(15, c.organizationName).bind(16, c.departmentName).bind(17, c.jobTitle)
        .bind(18, c.phoneticOrganizationName).bind(19, c.note).bind(20, c.contactType)
        .bind(21, c.nameOrder).bind(22, c.birthday.year).bind(23, c.birthday.month)
        .bind(24, c.birthday.day).bind(25, c.nonGregorianBirthday.year)
        .bind(26, c.nonGregorianBirthday.month).bind(27, c.nonGregorianBirthday.day)
        .bind(28, c.hasImage).bind(29, c.imageFilePath);
}

static Ref<Contact> readContact(Stmt& q) {
    Ref<Contact> c = Ref<Contact>::adopt(new Contact());
    c->identifier = q.text(0);
    c->devContactId = q.text(3);
    c->devVersion = q.text(4);
    c->firstName = q.text(5);
    c->middleName = q.text(6);
    c->lastName = q.text(7);
    c->phoneticFirstName = q.text(8);
    c->phoneticMiddleName = q.text(9);
    c->phoneticLastName = q.text(10);
    c->namePrefix = q.text(11);
    c->nameSuffix = q.text(12);
    c->nickName = q.text(13);
    c->organizationName = q.text(14);
    c->departmentName = q.text(15);
    c->jobTitle = q.text(16);
    c->phoneticOrganizationName = q.text(17);
    c->note = q.text(18);
    c->contactType = q.integer(19);
    c->nameOrder = q.integer(20);
    c->birthday.year = q.integer(21);
    c->birthday.month = q.integer(22);
    c->birthday.day = q.integer(23);
    c->nonGregorianBirthday.year = q.integer(24);
    c->nonGregorianBirthday.month = q.integer(25);
    c->nonGregorianBirthday.day = q.integer(26);
    c->hasImage = q.integer(27) != 0;
    c->imageFilePath = q.text(28);
    return c;
}

static const char* kValueInsert =
    "INSERT INTO contact_value(contact_id, kind, seq, label_type, label, label_key, value, service,"
    " street, city, state, zip, country, iso, day_y, day_m, day_d)"
    " VALUES(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17)";

static bool writeValue(Stmt& q, const std::string& id, int kind, int seq, const Label& l) {
    q.bind(1, id).bind(2, kind).bind(3, seq).bind(4, l.type).bind(5, l.label).bind(6, l.key);
    bool ok = q.exec();
    q.reset();
    return ok;
}

static bool writeValues(sqlite3* db, const Contact& c) {
    Stmt del(db, "DELETE FROM contact_value WHERE contact_id = ?1");
    del.bind(1, c.identifier);
    if (!del.exec()) return false;
    Stmt q(db, kValueInsert);
    const std::string& id = c.identifier;
    struct L { const std::vector<LabeledString>* v; int kind; };
    for (L l : {L{&c.phoneNumbers, SACLabelType_PhoneNumber}, L{&c.emailAddresses, SACLabelType_EmailAddress},
                L{&c.urlAddresses, SACLabelType_UrlAddress}, L{&c.contactRelations, SACLabelType_ContactRelation}}) {
        int seq = 0;
        for (const LabeledString& s : *l.v) {
            q.bind(7, s.value);
            if (!writeValue(q, id, l.kind, seq++, s.label)) return false;
        }
    }
    int seq = 0;
    for (const LabeledIMAddress& s : c.imAddresses) {
        q.bind(7, s.username).bind(8, s.service);
        if (!writeValue(q, id, SACLabelType_IMAddress, seq++, s.label)) return false;
    }
    seq = 0;
    for (const LabeledSocialProfile& s : c.socialProfiles) {
        q.bind(7, s.username).bind(8, s.service);
        if (!writeValue(q, id, SACLabelType_SocialProfile, seq++, s.label)) return false;
    }
    seq = 0;
    for (const LabeledPostalAddress& s : c.postalAddresses) {
        q.bind(9, s.street).bind(10, s.city).bind(11, s.state).bind(12, s.postalCode)
            .bind(13, s.country).bind(14, s.isoCountryCode);
        if (!writeValue(q, id, SACLabelType_PostalAddress, seq++, s.label)) return false;
    }
    seq = 0;
    for (const LabeledDay& s : c.associatedDates) {
        q.bind(15, s.date.year).bind(16, s.date.month).bind(17, s.date.day);
        if (!writeValue(q, id, SACLabelType_Date, seq++, s.label)) return false;
    }
    return true;
}

// Appends one contact_value row (columns from `kind`) to c.
static void readValue(Stmt& q, int col, Contact& c) {
    int kind = q.integer(col);
    Label l;
    l.type = q.integer(col + 2);
    l.label = q.text(col + 3);
    l.key = q.text(col + 4);
    switch (kind) {
    case SACLabelType_PhoneNumber: case SACLabelType_EmailAddress:
    case SACLabelType_UrlAddress: case SACLabelType_ContactRelation: {
        LabeledString s;
        s.label = l;
        s.value = q.text(col + 5);
        (kind == SACLabelType_PhoneNumber ? c.phoneNumbers : kind == SACLabelType_EmailAddress ? c.emailAddresses
         : kind == SACLabelType_UrlAddress ? c.urlAddresses : c.contactRelations).push_back(s);
        break;
    }
    case SACLabelType_IMAddress: {
        LabeledIMAddress s;
        s.label = l;
        s.username = q.text(col + 5);
        s.service = q.text(col + 6);
        c.imAddresses.push_back(s);
        break;
    }
    case SACLabelType_SocialProfile: {
        LabeledSocialProfile s;
        s.label = l;
        s.username = q.text(col + 5);
        s.service = q.text(col + 6);
        c.socialProfiles.push_back(s);
        break;
    }
    case SACLabelType_PostalAddress: {
        LabeledPostalAddress s;
        s.label = l;
        s.street = q.text(col + 7);
        s.city = q.text(col + 8);
        s.state = q.text(col + 9);
        s.postalCode = q.text(col + 10);
        s.country = q.text(col + 11);
        s.isoCountryCode = q.text(col + 12);
        c.postalAddresses.push_back(s);
        break;
    }
    case SACLabelType_Date: {
        LabeledDay s;
        s.label = l;
        s.date.year = q.integer(col + 13);
        s.date.month = q.integer(col + 14);
        s.date.day = q.integer(col + 15);
        c.associatedDates.push_back(s);
        break;
    }
    }
}

static const char* kValueCols =
    "kind, seq, label_type, label, label_key, value, service, street, city, state, zip, country, iso,"
    " day_y, day_m, day_d";

int dbInsertContact(sqlite3* db, const std::string& sourceId, Contact& c, int orderNo) {
    std::string id = newIdentifier();
    std::string sql = std::string("INSERT INTO contact(") + kContactCols +
                      ") VALUES(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16,"
                      " ?17, ?18, ?19, ?20, ?21, ?22, ?23, ?24, ?25, ?26, ?27, ?28, ?29)";
    Stmt q(db, sql.c_str());
    q.bind(1, id).bind(2, sourceId).bind(3, orderNo);
    bindContactData(q, c);
    if (!q.exec()) return SACRetCode_Sqlite3_Fail;
    std::string old = c.identifier;
    c.identifier = id;
    if (!writeValues(db, c)) {
        c.identifier = old;
        return SACRetCode_Sqlite3_Fail;
    }
    return SACRetCode_OK;
}

int dbUpdateContact(sqlite3* db, const std::string& sourceId, const Contact& c) {
    Stmt q(db, "UPDATE contact SET dev_contact_id = ?4, dev_version = ?5, first = ?6, middle = ?7,"
               " last = ?8, ph_first = ?9, ph_middle = ?10, ph_last = ?11, prefix = ?12, suffix = ?13,"
               " nick = ?14, org = ?15, dept = ?16, job = ?17, ph_org = ?18, note = ?19,"
               " contact_type = ?20, name_order = ?21, bday_y = ?22, bday_m = ?23, bday_d = ?24,"
               " ngbday_y = ?25, ngbday_m = ?26, ngbday_d = ?27, has_image = ?28, image_path = ?29"
               " WHERE id = ?1 AND source_id = ?2 AND ?3 IS NULL");
    q.bind(1, c.identifier).bind(2, sourceId);
    bindContactData(q, c);
    if (!q.exec()) return SACRetCode_Sqlite3_Fail;
    if (sqlite3_changes(db) == 0) return SACRetCode_Generic_Fail;
    return writeValues(db, c) ? SACRetCode_OK : SACRetCode_Sqlite3_Fail;
}

int dbDeleteContact(sqlite3* db, const std::string& sourceId, const std::string& contactId) {
    Stmt q(db, "DELETE FROM contact WHERE id = ?1 AND source_id = ?2");
    q.bind(1, contactId).bind(2, sourceId);
    if (!q.exec()) return SACRetCode_Sqlite3_Fail;
    if (sqlite3_changes(db) == 0) return SACRetCode_Generic_Fail;
    Stmt v(db, "DELETE FROM contact_value WHERE contact_id = ?1");
    v.bind(1, contactId);
    Stmt m(db, "DELETE FROM grp_member WHERE contact_id = ?1");
    m.bind(1, contactId);
    return v.exec() && m.exec() ? SACRetCode_OK : SACRetCode_Sqlite3_Fail;
}

Ref<Contact> dbLoadContact(sqlite3* db, const std::string& contactId, std::string* sourceId) {
    std::string sql = std::string("SELECT ") + kContactCols + " FROM contact WHERE id = ?1";
    Stmt q(db, sql.c_str());
    q.bind(1, contactId);
    if (!q.step()) return Ref<Contact>();
    Ref<Contact> c = readContact(q);
    if (sourceId) *sourceId = q.text(1);
    std::string vsql = std::string("SELECT ") + kValueCols + " FROM contact_value WHERE contact_id = ?1 ORDER BY kind, seq";
    Stmt v(db, vsql.c_str());
    v.bind(1, contactId);
    while (v.step()) readValue(v, 0, *c);
    return c;
}

// ---------------------------------------------------------------------------------------------
// Groups

int dbInsertGroup(sqlite3* db, const std::string& sourceId, Group& g, int seq) {
    std::string id = newIdentifier();
    Stmt q(db, "INSERT INTO grp(id, source_id, name, dev_group_id, dev_version, seq) VALUES(?1, ?2, ?3, ?4, ?5, ?6)");
    q.bind(1, id).bind(2, sourceId).bind(3, g.name).bind(4, g.devGroupId).bind(5, g.devVersion).bind(6, seq);
    if (!q.exec()) return SACRetCode_Sqlite3_Fail;
    g.identifier = id;
    return SACRetCode_OK;
}

int dbUpdateGroup(sqlite3* db, const std::string& sourceId, const Group& g) {
    Stmt q(db, "UPDATE grp SET name = ?3, dev_group_id = ?4, dev_version = ?5 WHERE id = ?1 AND source_id = ?2");
    q.bind(1, g.identifier).bind(2, sourceId).bind(3, g.name).bind(4, g.devGroupId).bind(5, g.devVersion);
    if (!q.exec()) return SACRetCode_Sqlite3_Fail;
    return sqlite3_changes(db) > 0 ? SACRetCode_OK : SACRetCode_Generic_Fail;
}

int dbDeleteGroup(sqlite3* db, const std::string& sourceId, const std::string& groupId) {
    Stmt q(db, "DELETE FROM grp WHERE id = ?1 AND source_id = ?2");
    q.bind(1, groupId).bind(2, sourceId);
    if (!q.exec()) return SACRetCode_Sqlite3_Fail;
    if (sqlite3_changes(db) == 0) return SACRetCode_Generic_Fail;
    Stmt m(db, "DELETE FROM grp_member WHERE group_id = ?1");
    m.bind(1, groupId);
    return m.exec() ? SACRetCode_OK : SACRetCode_Sqlite3_Fail;
}

std::vector<Ref<Group>> dbLoadGroups(sqlite3* db, const std::string& sourceId) {
    std::vector<Ref<Group>> r;
    Stmt q(db, "SELECT id, name, dev_group_id, dev_version FROM grp WHERE source_id = ?1 ORDER BY seq, rowid");
    q.bind(1, sourceId);
    while (q.step()) {
        Ref<Group> g = Ref<Group>::adopt(new Group());
        g->identifier = q.text(0);
        g->name = q.text(1);
        g->devGroupId = q.text(2);
        g->devVersion = q.text(3);
        r.push_back(g);
    }
    return r;
}

// ---------------------------------------------------------------------------------------------
// Containers

Ref<Container> dbLoadContainer(sqlite3* db, const std::string& sourceId) {
    Ref<Source> s = dbLoadSource(db, sourceId);
    if (!s) return Ref<Container>();
    Ref<Container> c = Ref<Container>::adopt(new Container());
    c->source = s;
    std::map<std::string, Contact*> byId;
    std::string sql = std::string("SELECT ") + kContactCols +
                      " FROM contact WHERE source_id = ?1 ORDER BY order_no, rowid";
    Stmt q(db, sql.c_str());
    q.bind(1, sourceId);
    while (q.step()) {
        Ref<Contact> ct = readContact(q);
        c->addContact(ct.get());
        byId[ct->identifier] = ct.get();
    }
    std::string vsql = std::string("SELECT v.contact_id, ") + kValueCols +
                       " FROM contact_value v JOIN contact c ON c.id = v.contact_id"
                       " WHERE c.source_id = ?1 ORDER BY v.contact_id, v.kind, v.seq";
    Stmt v(db, vsql.c_str());
    v.bind(1, sourceId);
    while (v.step()) {
        auto it = byId.find(v.text(0));
        if (it != byId.end()) readValue(v, 1, *it->second);
    }
    std::map<std::string, Group*> groupById;
    for (Ref<Group>& g : dbLoadGroups(db, sourceId)) {
        c->addGroup(g.get());
        groupById[g->identifier] = g.get();
    }
    Stmt m(db, "SELECT m.group_id, m.contact_id FROM grp_member m JOIN grp g ON g.id = m.group_id"
               " WHERE g.source_id = ?1");
    m.bind(1, sourceId);
    while (m.step()) {
        auto g = groupById.find(m.text(0));
        auto ct = byId.find(m.text(1));
        if (g != groupById.end() && ct != byId.end()) c->addMember(g->second, ct->second);
    }
    c->source->contactsCount = (int)c->contacts.size();
    c->dataChanged = false;
    return c;
}

static bool isUnder(const std::string& path, const std::string& dir) {
    return !dir.empty() && path.compare(0, dir.size(), dir) == 0 &&
           (path.size() == dir.size() || path[dir.size()] == '/');
}

static bool copyFile(const std::string& from, const std::string& to) {
    std::ifstream in(from, std::ios::binary);
    if (!in) return false;
    std::ofstream out(to, std::ios::binary | std::ios::trunc);
    if (!out) return false;
    out << in.rdbuf();
    return (bool)out;
}

// Local sources keep their photos in <files>/localcontacts/<source id>; photos that live
// elsewhere (unzip, cache or device image folders) are copied there.
static void keepImage(const Source& s, Contact& c) {
    if (s.sourceType != SACContactSourceType_Local || !c.hasImage || c.imageFilePath.empty()) return;
    if (s.imageFolder.empty() || isUnder(c.imageFilePath, s.imageFolder)) return;
    std::string name = c.imageFilePath.substr(c.imageFilePath.find_last_of('/') + 1);
    std::string target = s.imageFolder + "/" + newIdentifier().substr(0, 8) + "_" + name;
    if (copyFile(c.imageFilePath, target)) c.imageFilePath = target;
}

static void ensureLocalImageFolder(LocalDB& ldb, Source& s) {
    if (s.sourceType != SACContactSourceType_Local || ldb.fileRoot.empty()) return;
    if (!s.imageFolder.empty() && isUnder(s.imageFolder, ldb.fileRoot)) return;
    std::string dir = ldb.fileRoot + "/localcontacts/" + s.identifier;
    if (makeDirs(dir)) s.imageFolder = dir;
}

static int writeMembers(sqlite3* db, Container& c) {
    Stmt q(db, "INSERT OR IGNORE INTO grp_member(group_id, contact_id) VALUES(?1, ?2)");
    for (auto& m : c.members) {
        if (m.first->identifier.empty() || m.second->identifier.empty()) continue;
        if (m.first->index < 0 || m.second->index < 0) continue;
        q.bind(1, m.first->identifier).bind(2, m.second->identifier);
        if (!q.exec()) return SACRetCode_Sqlite3_Fail;
        q.reset();
    }
    return SACRetCode_OK;
}

int dbAddContainer(LocalDB& ldb, Container& c) {
    sqlite3* db = ldb.db;
    std::lock_guard<std::recursive_mutex> containerLock(c.mutex);
    Source& s = *c.source;
    Transaction t(db);
    Source saved = s;
    int rc = dbInsertSource(db, s);
    if (rc != SACRetCode_OK) return rc;
    ensureLocalImageFolder(ldb, s);
    if ((rc = dbUpdateSource(db, s)) != SACRetCode_OK) { s = saved; return rc; }
    for (size_t i = 0; i < c.contacts.size(); i++) {
        Contact& ct = *c.contacts[i];
        keepImage(s, ct);
        if ((rc = dbInsertContact(db, s.identifier, ct, (int)i)) != SACRetCode_OK) { s = saved; return rc; }
    }
    for (size_t i = 0; i < c.groups.size(); i++)
        if ((rc = dbInsertGroup(db, s.identifier, *c.groups[i], (int)i)) != SACRetCode_OK) { s = saved; return rc; }
    if ((rc = writeMembers(db, c)) != SACRetCode_OK) { s = saved; return rc; }
    if (!t.commit()) { s = saved; return SACRetCode_Sqlite3_Fail; }
    s.contactsCount = (int)c.contacts.size();
    c.dataChanged = false;
    return SACRetCode_OK;
}

int dbRewriteContainer(LocalDB& ldb, Container& c) {
    sqlite3* db = ldb.db;
    std::lock_guard<std::recursive_mutex> containerLock(c.mutex);
    Source& s = *c.source;
    if (s.identifier.empty()) return SACRetCode_Generic_Fail;
    Transaction t(db);
    Ref<Source> stored = dbLoadSource(db, s.identifier);
    if (!stored) return SACRetCode_Generic_Fail;
    s.imageFolder = stored->imageFolder;
    ensureLocalImageFolder(ldb, s);
    if (s.imageFolder != stored->imageFolder) {
        stored->imageFolder = s.imageFolder;
        if (dbUpdateSource(db, *stored) != SACRetCode_OK) return SACRetCode_Sqlite3_Fail;
    }
    std::set<std::string> oldContacts, oldGroups;
    {
        Stmt q(db, "SELECT id FROM contact WHERE source_id = ?1");
        q.bind(1, s.identifier);
        while (q.step()) oldContacts.insert(q.text(0));
        Stmt g(db, "SELECT id FROM grp WHERE source_id = ?1");
        g.bind(1, s.identifier);
        while (g.step()) oldGroups.insert(g.text(0));
    }
    Stmt delMembers(db, "DELETE FROM grp_member WHERE group_id IN (SELECT id FROM grp WHERE source_id = ?1)"
                        " OR contact_id IN (SELECT id FROM contact WHERE source_id = ?1)");
    delMembers.bind(1, s.identifier);
    if (!delMembers.exec()) return SACRetCode_Sqlite3_Fail;
    int rc;
    Stmt order(db, "UPDATE contact SET order_no = ?2 WHERE id = ?1");
    for (size_t i = 0; i < c.contacts.size(); i++) {
        Contact& ct = *c.contacts[i];
        keepImage(s, ct);
        if (!ct.identifier.empty() && oldContacts.erase(ct.identifier)) {
            if ((rc = dbUpdateContact(db, s.identifier, ct)) != SACRetCode_OK) return rc;
            order.bind(1, ct.identifier).bind(2, (int)i);
            if (!order.exec()) return SACRetCode_Sqlite3_Fail;
            order.reset();
        } else if ((rc = dbInsertContact(db, s.identifier, ct, (int)i)) != SACRetCode_OK) {
            return rc;
        }
    }
    for (const std::string& id : oldContacts)
        if ((rc = dbDeleteContact(db, s.identifier, id)) != SACRetCode_OK) return rc;
    Stmt gseq(db, "UPDATE grp SET seq = ?2 WHERE id = ?1");
    for (size_t i = 0; i < c.groups.size(); i++) {
        Group& g = *c.groups[i];
        if (!g.identifier.empty() && oldGroups.erase(g.identifier)) {
            if ((rc = dbUpdateGroup(db, s.identifier, g)) != SACRetCode_OK) return rc;
            gseq.bind(1, g.identifier).bind(2, (int)i);
            if (!gseq.exec()) return SACRetCode_Sqlite3_Fail;
            gseq.reset();
        } else if ((rc = dbInsertGroup(db, s.identifier, g, (int)i)) != SACRetCode_OK) {
            return rc;
        }
    }
    for (const std::string& id : oldGroups)
        if ((rc = dbDeleteGroup(db, s.identifier, id)) != SACRetCode_OK) return rc;
    if ((rc = writeMembers(db, c)) != SACRetCode_OK) return rc;
    if ((rc = dbTouchSource(db, s.identifier)) != SACRetCode_OK) return rc;
    if (!t.commit()) return SACRetCode_Sqlite3_Fail;
    s.contactsCount = (int)c.contacts.size();
    s.modified = nowSeconds();
    c.dataChanged = false;
    return SACRetCode_OK;
}
