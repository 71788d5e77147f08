// SACExportToExcelTask, SACExportToVCFTask, SACImportFromExcelTask, SACImportFromVCFTask:
// background jobs on a std::thread.
#include "files.h"
#include "jni_util.h"

#include <cstdio>
#include <sys/stat.h>

namespace {

struct FileTask : Obj {
    // Export: destination folder, file name without extension, language, header style 1 (labeled
    // headers, .xlsx) or 0 (simple headers, .xls), photos zipped with the workbook.
    // Import: file to read and scratch folder (dir).
    std::string path, dir, name, lang;
    DateFormatter fmt;
    int style = 0;
    bool photos = false;
    std::string exported;

    std::thread thread;
    std::mutex joinMutex;
    std::atomic<bool> running{false}, stopped{false};
    std::atomic<long long> progress{0}, total{0};
    std::atomic<int> result{0};
    Ref<Error> error;

    ~FileTask() { join(); }
    void join() {
        std::lock_guard<std::mutex> l(joinMutex);
        if (thread.joinable()) thread.join();
    }
    int finish(int rc) {
        if (rc != SACRetCode_OK) {
            Ref<Error> e = Ref<Error>::adopt(new Error);
            e->errorCode = rc;
            e->retCode = rc;
            error = e;
        }
        result = rc;
        return rc;
    }
};

std::string joinPath(const std::string& dir, const std::string& name) {
    return dir.empty() || dir.back() == '/' ? dir + name : dir + "/" + name;
}

bool isFile(const std::string& p) {
    struct stat st;
    return stat(p.c_str(), &st) == 0 && S_ISREG(st.st_mode);
}

std::string extensionOf(const std::string& p) {
    size_t dot = p.rfind('.'), slash = p.rfind('/');
    if (dot == std::string::npos || (slash != std::string::npos && dot < slash)) return "";
    return lowerText(p.substr(dot));
}

std::string dirOf(const std::string& p) {
    size_t slash = p.rfind('/');
    return slash == std::string::npos ? "." : p.substr(0, slash);
}

// Selected contacts in display order, copied with their group names.
std::vector<ExportItem> snapshot(Container& c) {
    std::vector<ExportItem> items;
    std::lock_guard<std::recursive_mutex> lock(c.mutex);
    for (auto& ct : c.contacts) {
        if (!ct->selected) continue;
        ExportItem it;
        it.contact = Ref<Contact>::adopt(new Contact(*ct));
        for (Group* g : c.groupsOf(ct.get())) it.groups.push_back(g->name);
        items.push_back(it);
    }
    return items;
}

int runExportExcel(FileTask& t, Ref<Container> c) {
    std::vector<ExportItem> items = snapshot(*c);
    t.total = (long long)items.size();
    std::vector<ZipEntry> images;
    if (t.photos) {
        for (ExportItem& it : items) {
            const Contact& ct = *it.contact;
            if (!ct.hasImage || !isFile(ct.imageFilePath)) continue;
            std::string ext = extensionOf(ct.imageFilePath);
            it.imageName = "images/" + std::to_string(images.size() + 1) + (ext.empty() ? ".jpg" : ext);
            images.push_back({it.imageName, ct.imageFilePath});
        }
    }
    Sheet sheet = contactsToSheet(items, t.lang, t.style == 1, t.fmt);
    std::string bookName = t.name + (t.style == 1 ? ".xlsx" : ".xls");
    std::string book = joinPath(t.dir, bookName);
    int rc = t.style == 1 ? writeXlsx(book, sheet) : writeXls(book, sheet);
    if (rc != SACRetCode_OK) return rc;
    t.progress = t.total.load();
    if (!t.photos) return SACRetCode_OK;
    std::vector<ZipEntry> entries = {{bookName, book}};
    entries.insert(entries.end(), images.begin(), images.end());
    rc = zipFiles(t.exported, entries);
    remove(book.c_str());
    return rc;
}

int runExportVcf(FileTask& t, Ref<Container> c) {
    std::vector<ExportItem> items = snapshot(*c);
    t.total = (long long)items.size();
    std::string text = contactsToVcf(items);
    t.progress = t.total.load();
    return writeWholeFile(t.exported, text) ? SACRetCode_OK : SACRetCode_Generic_Fail;
}

enum { kUnknown, kXls, kXlsx, kZip };

int fileKind(const std::string& path) {
    std::string head;
    FILE* f = fopen(path.c_str(), "rb");
    if (!f) return kUnknown;
    char buf[8];
    size_t n = fread(buf, 1, 8, f);
    fclose(f);
    head.assign(buf, n);
    if (head.compare(0, 8, "\xD0\xCF\x11\xE0\xA1\xB1\x1A\xE1", 8) == 0) return kXls;
    if (head.compare(0, 2, "PK") == 0) return zipHasEntry(path, "xl/workbook.xml") ? kXlsx : kZip;
    return kUnknown;
}

int runImportExcel(FileTask& t, Ref<Container> c) {
    makeDirs(t.dir);
    std::string book = t.path;
    int kind = fileKind(book);
    std::vector<std::string> imageDirs = {t.dir, dirOf(book)};
    if (kind == kZip) {
        std::vector<std::string> names;
        int rc = unzipAll(book, t.dir, &names);
        if (rc != SACRetCode_OK) return rc;
        book.clear();
        for (const std::string& n : names) {
            std::string ext = extensionOf(n);
            if ((ext == ".xlsx" || ext == ".xls") && n.compare(0, 9, "__MACOSX/") != 0) { book = joinPath(t.dir, n); break; }
        }
        if (book.empty()) return SACRetCode_NoExcelFileInZip_Fail;
        imageDirs = {dirOf(book), t.dir};
        kind = fileKind(book);
    } else if (kind == kUnknown && extensionOf(book) == ".zip") {
        return SACRetCode_Unzip_Fail;
    }
    Sheet sheet;
    int rc = kind == kXls ? readXls(book, &sheet) : kind == kXlsx ? readXlsx(book, &sheet) : SACRetCode_InvalidExcel_Fail;
    if (rc != SACRetCode_OK) return rc;
    t.total = sheet.empty() ? 0 : (long long)sheet.size() - 1;
    rc = sheetToContainer(sheet, *c, imageDirs);
    t.progress = t.total.load();
    return rc;
}

int runImportVcf(FileTask& t, Ref<Container> c) {
    std::string text;
    if (!readWholeFile(t.path, &text)) return SACRetCode_InvalidVCF_Fail;
    makeDirs(t.dir);
    int rc = vcfToContainer(text, *c, t.dir);
    t.total = t.progress = (long long)c->contacts.size();
    return rc;
}

typedef int (*Runner)(FileTask&, Ref<Container>);

jint start(JNIEnv* env, jobject thiz, jlong containerHandle, Runner run) {
    FileTask* t = self<FileTask>(env, thiz);
    if (!t) return SACRetCode_Generic_Fail;
    if (t->running) return SACRetCode_Generic_Fail;
    t->join();
    Container* c = fromHandle<Container>(containerHandle);
    if (!c) return t->finish(SACRetCode_Generic_Fail);
    t->error = Ref<Error>();
    t->result = 0;
    t->progress = 0;
    t->running = true;
    Ref<Container> keep(c);
    t->thread = std::thread([t, keep, run] {
        t->finish(run(*t, keep));
        t->running = false;
    });
    return SACRetCode_OK;
}

jint waitTask(JNIEnv* env, jobject thiz) {
    FileTask* t = self<FileTask>(env, thiz);
    if (!t) return SACRetCode_Generic_Fail;
    t->join();
    return t->result;
}

jlong errorOf(JNIEnv* env, jobject thiz) {
    FileTask* t = self<FileTask>(env, thiz);
    if (!t || t->running) return 0;
    return toHandle(t->error.get());
}

FileTask* newImportTask(JNIEnv* env, jstring path, jstring dir) {
    FileTask* t = new FileTask;
    t->path = jstr(env, path);
    t->dir = jstr(env, dir);
    return t;
}

}  // namespace

#define TASK_COMMON(cls)                                                                                    \
    JNIEXPORT void JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_dispose(JNIEnv* env, jobject thiz) {     \
        disposeHandle(env, thiz);                                                                           \
    }                                                                                                       \
    JNIEXPORT jint JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_waitTillFinish(JNIEnv* env, jobject thiz) { \
        return waitTask(env, thiz);                                                                         \
    }                                                                                                       \
    JNIEXPORT jboolean JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_running(JNIEnv* env, jobject thiz) { \
        FileTask* t = self<FileTask>(env, thiz);                                                            \
        return t && t->running ? JNI_TRUE : JNI_FALSE;                                                      \
    }                                                                                                       \
    JNIEXPORT jboolean JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_isStopped(JNIEnv* env, jobject thiz) { \
        FileTask* t = self<FileTask>(env, thiz);                                                            \
        return t && t->stopped ? JNI_TRUE : JNI_FALSE;                                                      \
    }                                                                                                       \
    JNIEXPORT jint JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_stop(JNIEnv* env, jobject thiz) {       \
        FileTask* t = self<FileTask>(env, thiz);                                                            \
        if (t) t->stopped = true;                                                                           \
        return 0;                                                                                           \
    }                                                                                                       \
    JNIEXPORT jlong JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_errorHandle(JNIEnv* env, jobject thiz) { \
        return errorOf(env, thiz);                                                                          \
    }

#define EXPORT_COMMON(cls, runner)                                                                          \
    TASK_COMMON(cls)                                                                                        \
    JNIEXPORT jint JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_exportFromContainerHandle(JNIEnv* env,   \
                                                                                    jobject thiz, jlong c) { \
        return start(env, thiz, c, runner);                                                                 \
    }                                                                                                       \
    JNIEXPORT jstring JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_exportedFilePath(JNIEnv* env,         \
                                                                                        jobject thiz) {     \
        FileTask* t = self<FileTask>(env, thiz);                                                            \
        return jnew(env, t ? t->exported : "");                                                             \
    }                                                                                                       \
    JNIEXPORT jlong JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_getProgress(JNIEnv* env, jobject thiz) { \
        FileTask* t = self<FileTask>(env, thiz);                                                            \
        return t ? (jlong)t->progress : 0;                                                                  \
    }                                                                                                       \
    JNIEXPORT jlong JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_getTotal(JNIEnv* env, jobject thiz) {  \
        FileTask* t = self<FileTask>(env, thiz);                                                            \
        return t ? (jlong)t->total : 0;                                                                     \
    }

#define IMPORT_COMMON(cls, runner)                                                                 \
    TASK_COMMON(cls)                                                                                        \
    JNIEXPORT void JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_initialise(JNIEnv* env, jobject thiz,   \
                                                                              jstring path, jstring dir) {  \
        initHandle(env, thiz, newImportTask(env, path, dir));                                      \
    }                                                                                                       \
    JNIEXPORT jint JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_importToContainerHandle(JNIEnv* env,     \
                                                                                  jobject thiz, jlong c) {   \
        return start(env, thiz, c, runner);                                                                 \
    }                                                                                                       \
    JNIEXPORT jint JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_progress(JNIEnv* env, jobject thiz) {   \
        FileTask* t = self<FileTask>(env, thiz);                                                            \
        return t ? (jint)t->progress : 0;                                                                   \
    }                                                                                                       \
    JNIEXPORT jint JNICALL Java_com_quasavo_sacontacts_csdk_##cls##_total(JNIEnv* env, jobject thiz) {      \
        FileTask* t = self<FileTask>(env, thiz);                                                            \
        return t ? (jint)t->total : 0;                                                                      \
    }

extern "C" {

// (destination folder, file name without extension, language code, SACDateFormatter handle,
//  header style, photos in a zip)
JNIEXPORT void JNICALL Java_com_quasavo_sacontacts_csdk_SACExportToExcelTask_initialise(
    JNIEnv* env, jobject thiz, jstring dir, jstring name, jstring lang, jlong formatter, jint style, jboolean photos) {
    FileTask* t = new FileTask;
    t->dir = jstr(env, dir);
    t->name = jstr(env, name);
    t->lang = jstr(env, lang);
    DateFormatter* f = fromHandle<DateFormatter>(formatter);
    if (f) { t->fmt.ymd = f->ymd; t->fmt.md = f->md; t->fmt.name = f->name; }
    else t->fmt = dateFormatters()[0];
    t->style = style;
    t->photos = photos;
    t->exported = joinPath(t->dir, t->name + (photos ? ".zip" : style == 1 ? ".xlsx" : ".xls"));
    initHandle(env, thiz, t);
}

EXPORT_COMMON(SACExportToExcelTask, runExportExcel)

// (destination folder, file name without extension)
JNIEXPORT void JNICALL Java_com_quasavo_sacontacts_csdk_SACExportToVCFTask_initialise(JNIEnv* env, jobject thiz,
                                                                                      jstring dir, jstring name) {
    FileTask* t = new FileTask;
    t->dir = jstr(env, dir);
    t->name = jstr(env, name);
    t->exported = joinPath(t->dir, t->name + ".vcf");
    initHandle(env, thiz, t);
}

EXPORT_COMMON(SACExportToVCFTask, runExportVcf)

IMPORT_COMMON(SACImportFromExcelTask, runImportExcel)
IMPORT_COMMON(SACImportFromVCFTask, runImportVcf)

}  // extern "C"
