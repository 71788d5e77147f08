// SACContactManager: persistent sources, contacts, groups, search and device-sync diff.
// The backup schedule/log natives live in the schedule files.
#include "jni_util.h"

#include <algorithm>

namespace {

// Records the result of a manager call for saError().
int finish(Manager* m, int rc) {
    if (rc == SACRetCode_OK) m->clearError();
    else m->setError(rc);
    return rc;
}

// Runs f(db) under the manager lock; 0 or an error code.
template <class F>
int run(JNIEnv* env, jobject thiz, F f) {
    Manager* m = managerOf(env, thiz);
    if (!m) return SACRetCode_Generic_Fail;
    std::lock_guard<std::recursive_mutex> lock(m->mutex());
    if (!m->db()) return finish(m, SACRetCode_Sqlite3_Fail);
    return finish(m, f(m, m->db()));
}

bool sourceExists(sqlite3* db, const std::string& id) {
    Stmt q(db, "SELECT 1 FROM source WHERE id = ?1");
    q.bind(1, id);
    return q.step();
}

// Replaces the memberships of a contact of sourceId by the given group ids.
int setContactGroups(sqlite3* db, const std::string& sourceId, const std::string& contactId,
                     const std::vector<std::string>& groupIds) {
    Stmt c(db, "SELECT 1 FROM contact WHERE id = ?1 AND source_id = ?2");
    c.bind(1, contactId).bind(2, sourceId);
    if (!c.step()) return SACRetCode_Generic_Fail;
    Transaction t(db);
    Stmt del(db, "DELETE FROM grp_member WHERE contact_id = ?1");
    del.bind(1, contactId);
    if (!del.exec()) return SACRetCode_Sqlite3_Fail;
    Stmt ins(db, "INSERT OR IGNORE INTO grp_member(group_id, contact_id)"
                 " SELECT id, ?2 FROM grp WHERE id = ?1 AND source_id = ?3");
    for (const std::string& g : groupIds) {
        ins.bind(1, g).bind(2, contactId).bind(3, sourceId);
        if (!ins.exec()) return SACRetCode_Sqlite3_Fail;
        ins.reset();
    }
    if (dbTouchSource(db, sourceId) != SACRetCode_OK) return SACRetCode_Sqlite3_Fail;
    return t.commit() ? SACRetCode_OK : SACRetCode_Sqlite3_Fail;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL JNI_FN(SACContactManager, initialise)(JNIEnv* env, jobject thiz, jlong db) {
    if (getHandle(env, thiz) != 0) return;
    Manager* m = new Manager();
    m->ldb = db ? Ref<LocalDB>(fromHandle<LocalDB>(db)) : Ref<LocalDB>::adopt(new LocalDB());
    initHandle(env, thiz, m);
}

JNIEXPORT void JNICALL JNI_FN(SACContactManager, dispose)(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}

JNIEXPORT jlong JNICALL JNI_FN(SACContactManager, saErrorHandle)(JNIEnv* env, jobject thiz) {
    Manager* m = managerOf(env, thiz);
    return m ? toHandle(m->lastError()) : 0;
}

// ---- sources

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, addSourceContainerHandle)(JNIEnv* env, jobject thiz, jlong h) {
    return run(env, thiz, [&](Manager* m, sqlite3*) {
        Container* c = fromHandle<Container>(h);
        if (!c) return (int)SACRetCode_Generic_Fail;
        return dbAddContainer(*m->ldb, *c);
    });
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, rewriteSourceContainerHandle)(JNIEnv* env, jobject thiz, jlong h) {
    return run(env, thiz, [&](Manager* m, sqlite3*) {
        Container* c = fromHandle<Container>(h);
        if (!c) return (int)SACRetCode_Generic_Fail;
        return dbRewriteContainer(*m->ldb, *c);
    });
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, deleteContactSourceHandle)(JNIEnv* env, jobject thiz, jlong h) {
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        Source* s = fromHandle<Source>(h);
        if (!s || s->identifier.empty()) return (int)SACRetCode_Generic_Fail;
        return dbDeleteSource(db, s->identifier);
    });
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, updateContactSourceTitle)(JNIEnv* env, jobject thiz, jstring sourceId, jstring title) {
    std::string id = jstr(env, sourceId), t = jstr(env, title);
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        Stmt q(db, "UPDATE source SET title = ?2, modified = ?3 WHERE id = ?1");
        q.bind(1, id).bind(2, t).bind(3, nowSeconds());
        if (!q.exec()) return (int)SACRetCode_Sqlite3_Fail;
        return sqlite3_changes(db) > 0 ? (int)SACRetCode_OK : (int)SACRetCode_Generic_Fail;
    });
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACContactManager, getAllContactSourceHandles)(JNIEnv* env, jobject thiz) {
    std::vector<jlong> out;
    run(env, thiz, [&](Manager*, sqlite3* db) {
        for (Ref<Source>& s : dbLoadAllSources(db)) out.push_back(giveToJava(s));
        return (int)SACRetCode_OK;
    });
    return newLongArray(env, out);
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, getContactSourceHandle)(JNIEnv* env, jobject thiz, jstring id, jobject box) {
    std::string sid = jstr(env, id);
    Ref<Source> found;
    run(env, thiz, [&](Manager*, sqlite3* db) {
        found = dbLoadSource(db, sid);
        return found ? (int)SACRetCode_OK : (int)SACRetCode_Generic_Fail;
    });
    if (!found) return 0;
    setBoxLong(env, box, giveToJava(found));
    return 1;
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, loadSourceContainerHandle)(JNIEnv* env, jobject thiz, jstring id, jobject box) {
    std::string sid = jstr(env, id);
    Ref<Container> found;
    run(env, thiz, [&](Manager*, sqlite3* db) {
        found = dbLoadContainer(db, sid);
        return found ? (int)SACRetCode_OK : (int)SACRetCode_Generic_Fail;
    });
    if (!found) return 0;
    setBoxLong(env, box, giveToJava(found));
    return 1;
}

// ---- contacts

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, addContactHandle)(JNIEnv* env, jobject thiz, jstring sourceId, jlong h) {
    std::string sid = jstr(env, sourceId);
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        Contact* c = fromHandle<Contact>(h);
        if (!c || !sourceExists(db, sid)) return (int)SACRetCode_Generic_Fail;
        Stmt q(db, "SELECT COALESCE(MAX(order_no) + 1, 0) FROM contact WHERE source_id = ?1");
        q.bind(1, sid);
        int order = q.step() ? q.integer(0) : 0;
        Transaction t(db);
        int rc = dbInsertContact(db, sid, *c, order);
        if (rc == SACRetCode_OK) rc = dbTouchSource(db, sid);
        if (rc == SACRetCode_OK && !t.commit()) rc = SACRetCode_Sqlite3_Fail;
        return rc;
    });
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, updateContactHandle)(JNIEnv* env, jobject thiz, jstring sourceId, jlong h) {
    std::string sid = jstr(env, sourceId);
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        Contact* c = fromHandle<Contact>(h);
        if (!c || c->identifier.empty()) return (int)SACRetCode_Generic_Fail;
        Transaction t(db);
        int rc = dbUpdateContact(db, sid, *c);
        if (rc == SACRetCode_OK) rc = dbTouchSource(db, sid);
        if (rc == SACRetCode_OK && !t.commit()) rc = SACRetCode_Sqlite3_Fail;
        return rc;
    });
}

// Callers pass (sourceId, contactId).
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, deleteContact)(JNIEnv* env, jobject thiz, jstring sourceId, jstring contactId) {
    std::string sid = jstr(env, sourceId), cid = jstr(env, contactId);
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        Transaction t(db);
        int rc = dbDeleteContact(db, sid, cid);
        if (rc == SACRetCode_OK) rc = dbTouchSource(db, sid);
        if (rc == SACRetCode_OK && !t.commit()) rc = SACRetCode_Sqlite3_Fail;
        return rc;
    });
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, getContactHandle)(JNIEnv* env, jobject thiz, jstring id, jobject sourceBox, jobject box) {
    std::string cid = jstr(env, id), sid;
    Ref<Contact> found;
    run(env, thiz, [&](Manager*, sqlite3* db) {
        found = dbLoadContact(db, cid, &sid);
        return found ? (int)SACRetCode_OK : (int)SACRetCode_Generic_Fail;
    });
    if (!found) return 0;
    setBoxString(env, sourceBox, sid);
    setBoxLong(env, box, giveToJava(found));
    return 1;
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, updateContactsOrderNo)(JNIEnv* env, jobject thiz, jstring sourceId, jobjectArray devIds) {
    std::string sid = jstr(env, sourceId);
    std::vector<std::string> ids = jstrArray(env, devIds);
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        if (!sourceExists(db, sid)) return (int)SACRetCode_Generic_Fail;
        std::vector<std::pair<std::string, std::string>> stored;  // (id, devId) in current order
        Stmt q(db, "SELECT id, dev_contact_id FROM contact WHERE source_id = ?1 ORDER BY order_no, rowid");
        q.bind(1, sid);
        while (q.step()) stored.push_back({q.text(0), q.text(1)});
        std::vector<bool> placed(stored.size(), false);
        std::vector<std::string> order;
        for (const std::string& d : ids) {
            for (size_t i = 0; i < stored.size(); i++) {
                if (!placed[i] && stored[i].second == d) { placed[i] = true; order.push_back(stored[i].first); break; }
            }
        }
        for (size_t i = 0; i < stored.size(); i++)
            if (!placed[i]) order.push_back(stored[i].first);
        Transaction t(db);
        Stmt u(db, "UPDATE contact SET order_no = ?2 WHERE id = ?1");
        for (size_t i = 0; i < order.size(); i++) {
            u.bind(1, order[i]).bind(2, (int)i);
            if (!u.exec()) return (int)SACRetCode_Sqlite3_Fail;
            u.reset();
        }
        return t.commit() ? (int)SACRetCode_OK : (int)SACRetCode_Sqlite3_Fail;
    });
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACContactManager, searchAllContactHandles)(JNIEnv* env, jobject thiz, jstring keyword) {
    std::string k = trim(jstr(env, keyword));
    std::vector<jlong> out;
    run(env, thiz, [&](Manager*, sqlite3* db) {
        for (Ref<Source>& s : dbLoadAllSources(db)) {
            Ref<Container> c = dbLoadContainer(db, s->identifier);
            if (!c) continue;
            Ref<SkeletonSource> sk = Ref<SkeletonSource>::adopt(new SkeletonSource());
            sk->identifier = s->identifier;
            sk->title = s->title;
            sk->sourceType = s->sourceType;
            for (auto& ct : c->contacts)
                if (k.empty() || ct->matchField(k, nullptr) != SACContactFieldName_None)
                    sk->contactIds.push_back(ct->identifier);
            if (!k.empty() && sk->contactIds.empty()) continue;
            out.push_back(giveToJava(sk));
        }
        return (int)SACRetCode_OK;
    });
    return newLongArray(env, out);
}

// Device ids/versions against the stored contacts of a source; results kept in the manager.
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, findDifferentDevContacts)(JNIEnv* env, jobject thiz, jstring sourceId,
                                                                          jobjectArray devIds, jobjectArray versions) {
    std::string sid = jstr(env, sourceId);
    std::vector<std::string> ids = jstrArray(env, devIds), vers = jstrArray(env, versions);
    return run(env, thiz, [&](Manager* m, sqlite3* db) {
        m->needDeleteIds.clear();
        m->needUpdateIds.clear();
        m->needUpdateIdVersions.clear();
        m->needInsertIds.clear();
        m->needInsertIdVersions.clear();
        std::map<std::string, std::string> device;
        for (size_t i = 0; i < ids.size(); i++) device[ids[i]] = i < vers.size() ? vers[i] : "";
        std::set<std::string> storedDev;
        Stmt q(db, "SELECT id, dev_contact_id, dev_version FROM contact WHERE source_id = ?1 ORDER BY order_no, rowid");
        q.bind(1, sid);
        while (q.step()) {
            std::string id = q.text(0), dev = q.text(1), ver = q.text(2);
            auto it = device.find(dev);
            if (dev.empty() || it == device.end()) {
                m->needDeleteIds.push_back(id);
            } else {
                storedDev.insert(dev);
                if (it->second != ver) {
                    m->needUpdateIds.push_back(id);
                    m->needUpdateIdVersions.push_back(it->second);
                }
            }
        }
        for (size_t i = 0; i < ids.size(); i++) {
            if (storedDev.count(ids[i])) continue;
            storedDev.insert(ids[i]);
            m->needInsertIds.push_back(ids[i]);
            m->needInsertIdVersions.push_back(i < vers.size() ? vers[i] : "");
        }
        return (int)SACRetCode_OK;
    });
}

#define DIFF_GETTER(name, field)                                                              \
    JNIEXPORT jobjectArray JNICALL JNI_FN(SACContactManager, name)(JNIEnv* env, jobject thiz) { \
        Manager* m = managerOf(env, thiz);                                                    \
        if (!m) return newStringArray(env, {});                                               \
        std::lock_guard<std::recursive_mutex> lock(m->mutex());                               \
        return newStringArray(env, m->field);                                                 \
    }
DIFF_GETTER(findDifferentDevContactsNeedDeleteIds, needDeleteIds)
DIFF_GETTER(findDifferentDevContactsNeedUpdateIds, needUpdateIds)
DIFF_GETTER(findDifferentDevContactsNeedUpdateIdVersions, needUpdateIdVersions)
DIFF_GETTER(findDifferentDevContactsNeedInsertIds, needInsertIds)
DIFF_GETTER(findDifferentDevContactsNeedInsertIdVersions, needInsertIdVersions)

// ---- groups

// Callers pass (sourceId, group).
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, addContactGroupHandle)(JNIEnv* env, jobject thiz, jstring sourceId, jlong h) {
    std::string sid = jstr(env, sourceId);
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        Group* g = fromHandle<Group>(h);
        if (!g || !sourceExists(db, sid)) return (int)SACRetCode_Generic_Fail;
        Stmt q(db, "SELECT COALESCE(MAX(seq) + 1, 0) FROM grp WHERE source_id = ?1");
        q.bind(1, sid);
        int seq = q.step() ? q.integer(0) : 0;
        int rc = dbInsertGroup(db, sid, *g, seq);
        if (rc == SACRetCode_OK) rc = dbTouchSource(db, sid);
        return rc;
    });
}

JNIEXPORT jint JNICALL JNI_FN(SACContactManager, updateContactGroupHandle)(JNIEnv* env, jobject thiz, jstring sourceId, jlong h) {
    std::string sid = jstr(env, sourceId);
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        Group* g = fromHandle<Group>(h);
        if (!g || g->identifier.empty()) return (int)SACRetCode_Generic_Fail;
        int rc = dbUpdateGroup(db, sid, *g);
        if (rc == SACRetCode_OK) rc = dbTouchSource(db, sid);
        return rc;
    });
}

// Callers pass (sourceId, groupId).
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, deleteContactGroup)(JNIEnv* env, jobject thiz, jstring sourceId, jstring groupId) {
    std::string sid = jstr(env, sourceId), gid = jstr(env, groupId);
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        Transaction t(db);
        int rc = dbDeleteGroup(db, sid, gid);
        if (rc == SACRetCode_OK) rc = dbTouchSource(db, sid);
        if (rc == SACRetCode_OK && !t.commit()) rc = SACRetCode_Sqlite3_Fail;
        return rc;
    });
}

JNIEXPORT jlongArray JNICALL JNI_FN(SACContactManager, getAllContactGroupHandles)(JNIEnv* env, jobject thiz, jstring sourceId) {
    std::string sid = jstr(env, sourceId);
    std::vector<jlong> out;
    run(env, thiz, [&](Manager*, sqlite3* db) {
        for (Ref<Group>& g : dbLoadGroups(db, sid)) out.push_back(giveToJava(g));
        return (int)SACRetCode_OK;
    });
    return newLongArray(env, out);
}

// Callers pass (sourceId, contactId, groupIds).
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, updateContactGroups)(JNIEnv* env, jobject thiz, jstring sourceId,
                                                                     jstring contactId, jobjectArray groupIds) {
    std::string sid = jstr(env, sourceId), cid = jstr(env, contactId);
    std::vector<std::string> gids = jstrArray(env, groupIds);
    return run(env, thiz, [&](Manager*, sqlite3* db) { return setContactGroups(db, sid, cid, gids); });
}

// Callers pass (sourceId, local contact id, device group ids).
JNIEXPORT jint JNICALL JNI_FN(SACContactManager, updateContactGroupsWithDevId)(JNIEnv* env, jobject thiz, jstring sourceId,
                                                                              jstring contactId, jobjectArray groupDevIds) {
    std::string sid = jstr(env, sourceId), cid = jstr(env, contactId);
    std::vector<std::string> devs = jstrArray(env, groupDevIds);
    return run(env, thiz, [&](Manager*, sqlite3* db) {
        std::vector<std::string> gids;
        Stmt q(db, "SELECT id FROM grp WHERE source_id = ?1 AND dev_group_id = ?2");
        for (const std::string& d : devs) {
            q.bind(1, sid).bind(2, d);
            while (q.step()) gids.push_back(q.text(0));
            q.reset();
        }
        return setContactGroups(db, sid, cid, gids);
    });
}

}  // extern "C"
