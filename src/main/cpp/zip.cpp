// Zip and unzip with minizip, and whole-file helpers.
#include "files.h"

#include <cstdio>
#include <minizip/unzip.h>
#include <minizip/zip.h>

bool readWholeFile(const std::string& path, std::string* data) {
    FILE* f = fopen(path.c_str(), "rb");
    if (!f) return false;
    data->clear();
    char buf[65536];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) data->append(buf, n);
    bool ok = !ferror(f);
    fclose(f);
    return ok;
}

bool writeWholeFile(const std::string& path, const std::string& data) {
    FILE* f = fopen(path.c_str(), "wb");
    if (!f) return false;
    bool ok = fwrite(data.data(), 1, data.size(), f) == data.size();
    return fclose(f) == 0 && ok;
}

int zipFiles(const std::string& zipPath, const std::vector<ZipEntry>& entries) {
    zipFile zf = zipOpen64(zipPath.c_str(), APPEND_STATUS_CREATE);
    if (!zf) return SACRetCode_CreateZip_Fail;
    bool ok = true;
    for (const ZipEntry& e : entries) {
        std::string data;
        if (!readWholeFile(e.file, &data)) { ok = false; break; }
        zip_fileinfo info = {};
        // Bit 11: the name is UTF-8.
        if (zipOpenNewFileInZip4_64(zf, e.name.c_str(), &info, nullptr, 0, nullptr, 0, nullptr, Z_DEFLATED,
                                    Z_DEFAULT_COMPRESSION, 0, -MAX_WBITS, DEF_MEM_LEVEL, Z_DEFAULT_STRATEGY,
                                    nullptr, 0, 0, 1 << 11, 1) != ZIP_OK) { ok = false; break; }
        if (!data.empty() && zipWriteInFileInZip(zf, data.data(), (unsigned)data.size()) != ZIP_OK) ok = false;
        if (zipCloseFileInZip(zf) != ZIP_OK) ok = false;
        if (!ok) break;
    }
    if (zipClose(zf, nullptr) != ZIP_OK) ok = false;
    if (!ok) remove(zipPath.c_str());
    return ok ? SACRetCode_OK : SACRetCode_CreateZip_Fail;
}

static bool readCurrent(unzFile uf, std::string* data) {
    if (unzOpenCurrentFile(uf) != UNZ_OK) return false;
    data->clear();
    char buf[65536];
    int n;
    while ((n = unzReadCurrentFile(uf, buf, sizeof buf)) > 0) data->append(buf, n);
    return unzCloseCurrentFile(uf) == UNZ_OK && n == 0;
}

int unzipAll(const std::string& zipPath, const std::string& destDir, std::vector<std::string>* names) {
    unzFile uf = unzOpen64(zipPath.c_str());
    if (!uf) return SACRetCode_Unzip_Fail;
    int rc = unzGoToFirstFile(uf) == UNZ_OK ? SACRetCode_OK : SACRetCode_Unzip_Fail;
    while (rc == SACRetCode_OK) {
        char name[1024];
        unz_file_info64 info;
        if (unzGetCurrentFileInfo64(uf, &info, name, sizeof name, nullptr, 0, nullptr, 0) != UNZ_OK) {
            rc = SACRetCode_Unzip_Fail;
            break;
        }
        std::string n = name;
        for (auto& c : n) if (c == '\\') c = '/';
        // Directories and names that leave destDir are skipped.
        if (!n.empty() && n.back() != '/' && n[0] != '/' && n.find("..") == std::string::npos) {
            std::string data;
            if (!readCurrent(uf, &data)) { rc = SACRetCode_Unzip_Fail; break; }
            std::string path = destDir + "/" + n;
            makeDirs(path.substr(0, path.rfind('/')));
            if (!writeWholeFile(path, data)) { rc = SACRetCode_Unzip_Fail; break; }
            if (names) names->push_back(n);
        }
        int r = unzGoToNextFile(uf);
        if (r == UNZ_END_OF_LIST_OF_FILE) break;
        if (r != UNZ_OK) rc = SACRetCode_Unzip_Fail;
    }
    unzClose(uf);
    return rc;
}

bool readZipEntry(const std::string& zipPath, const std::string& name, std::string* data) {
    unzFile uf = unzOpen64(zipPath.c_str());
    if (!uf) return false;
    bool ok = unzLocateFile(uf, name.c_str(), 0) == UNZ_OK && readCurrent(uf, data);
    unzClose(uf);
    return ok;
}

bool zipHasEntry(const std::string& zipPath, const std::string& name) {
    unzFile uf = unzOpen64(zipPath.c_str());
    if (!uf) return false;
    bool ok = unzLocateFile(uf, name.c_str(), 0) == UNZ_OK;
    unzClose(uf);
    return ok;
}
