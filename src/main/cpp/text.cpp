// UTF-8 text helpers.
#include "model.h"

#include <chrono>
#include <random>
#include <sys/stat.h>
#include <cerrno>

std::u32string toU32(const std::string& s) {
    std::u32string out;
    out.reserve(s.size());
    size_t i = 0, n = s.size();
    while (i < n) {
        unsigned char c = s[i];
        char32_t cp;
        int extra;
        if (c < 0x80) { cp = c; extra = 0; }
        else if ((c >> 5) == 6) { cp = c & 0x1F; extra = 1; }
        else if ((c >> 4) == 14) { cp = c & 0x0F; extra = 2; }
        else if ((c >> 3) == 30) { cp = c & 0x07; extra = 3; }
        else { out.push_back(0xFFFD); i++; continue; }
        bool bad = false;
        for (int k = 1; k <= extra; k++) {
            if (i + k >= n || ((unsigned char)s[i + k] >> 6) != 2) { bad = true; break; }
            cp = (cp << 6) | ((unsigned char)s[i + k] & 0x3F);
        }
        if (bad) { out.push_back(0xFFFD); i++; continue; }
        out.push_back(cp);
        i += extra + 1;
    }
    return out;
}

std::string fromU32(const std::u32string& u) {
    std::string out;
    out.reserve(u.size());
    for (char32_t cp : u) {
        if (cp < 0x80) out.push_back((char)cp);
        else if (cp < 0x800) {
            out.push_back((char)(0xC0 | (cp >> 6)));
            out.push_back((char)(0x80 | (cp & 0x3F)));
        } else if (cp < 0x10000) {
            out.push_back((char)(0xE0 | (cp >> 12)));
            out.push_back((char)(0x80 | ((cp >> 6) & 0x3F)));
            out.push_back((char)(0x80 | (cp & 0x3F)));
        } else {
            out.push_back((char)(0xF0 | (cp >> 18)));
            out.push_back((char)(0x80 | ((cp >> 12) & 0x3F)));
            out.push_back((char)(0x80 | ((cp >> 6) & 0x3F)));
            out.push_back((char)(0x80 | (cp & 0x3F)));
        }
    }
    return out;
}

static char32_t lowerChar(char32_t c) {
    if (c >= 'A' && c <= 'Z') return c + 32;
    if (c < 0x80) return c;
    if ((c >= 0xC0 && c <= 0xDE && c != 0xD7)) return c + 32;
    if (c >= 0x100 && c <= 0x17F) {
        if ((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17E)) return (c % 2 == 1) ? c + 1 : c;
        if (c == 0x130 || c == 0x131 || c == 0x138 || c == 0x149 || c == 0x17F) return c;
        return (c % 2 == 0) ? c + 1 : c;
    }
    if (c >= 0x391 && c <= 0x3AB && c != 0x3A2) return c + 32;
    if (c >= 0x410 && c <= 0x42F) return c + 32;
    if (c >= 0x400 && c <= 0x40F) return c + 80;
    if (c >= 0xFF21 && c <= 0xFF3A) return c + 32;   // fullwidth Latin
    return c;
}

static std::u32string lowerU32(const std::u32string& u) {
    std::u32string r(u);
    for (auto& c : r) c = lowerChar(c);
    return r;
}

std::string lowerText(const std::string& s) { return fromU32(lowerU32(toU32(s))); }

static bool isCJK(char32_t c) {
    return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) ||
           (c >= 0x20000 && c <= 0x2B81F) || (c >= 0xF900 && c <= 0xFAFF) ||
           (c >= 0x2F800 && c <= 0x2FA1F) || (c >= 0x3040 && c <= 0x30FF) ||
           (c >= 0xAC00 && c <= 0xD7AF) || (c >= 0x1100 && c <= 0x11FF) ||
           (c >= 0x3130 && c <= 0x318F);
}

bool containsCJK(const std::string& s) {
    for (char32_t c : toU32(s))
        if (isCJK(c)) return true;
    return false;
}

bool containsNoCase(const std::string& hay, const std::string& needle) {
    if (needle.empty()) return true;
    return lowerText(hay).find(lowerText(needle)) != std::string::npos;
}

bool equalsNoCase(const std::string& a, const std::string& b) {
    return a == b || lowerText(a) == lowerText(b);
}

std::string digitsOnly(const std::string& s) {
    std::string r;
    for (char c : s)
        if (c >= '0' && c <= '9') r.push_back(c);
    return r;
}

std::string trim(const std::string& s) {
    size_t b = s.find_first_not_of(" \t\r\n");
    if (b == std::string::npos) return "";
    size_t e = s.find_last_not_of(" \t\r\n");
    return s.substr(b, e - b + 1);
}

std::string highlight(const std::string& text, const std::string& word) {
    if (word.empty()) return "";
    std::u32string t = toU32(text), lt = lowerU32(t), lw = lowerU32(toU32(word));
    std::u32string out;
    size_t pos = 0;
    bool found = false;
    static const std::u32string pre = U"<em>", post = U"</em>";
    while (true) {
        size_t f = lt.find(lw, pos);
        if (f == std::u32string::npos) break;
        found = true;
        out += t.substr(pos, f - pos);
        out += pre;
        out += t.substr(f, lw.size());
        out += post;
        pos = f + lw.size();
    }
    if (!found) return "";
    out += t.substr(pos);
    return fromU32(out);
}

std::string newIdentifier() {
    static std::mutex m;
    static std::mt19937_64 rng(std::random_device{}() ^
                               (uint64_t)std::chrono::steady_clock::now().time_since_epoch().count());
    std::lock_guard<std::mutex> lock(m);
    uint64_t a = rng(), b = rng();
    char buf[40];
    snprintf(buf, sizeof buf, "%016llx%016llx", (unsigned long long)a, (unsigned long long)b);
    return buf;
}

int64_t nowSeconds() {
    return std::chrono::duration_cast<std::chrono::seconds>(
               std::chrono::system_clock::now().time_since_epoch()).count();
}

bool makeDirs(const std::string& path) {
    if (path.empty()) return false;
    std::string cur;
    size_t i = 0;
    while (i <= path.size()) {
        size_t j = path.find('/', i);
        if (j == std::string::npos) j = path.size();
        cur = path.substr(0, j);
        if (!cur.empty()) {
            if (mkdir(cur.c_str(), 0755) != 0 && errno != EEXIST) return false;
        }
        i = j + 1;
    }
    struct stat st;
    return stat(path.c_str(), &st) == 0 && S_ISDIR(st.st_mode);
}
